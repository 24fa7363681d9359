/*
 * Shows an About window split into two vertical panes: the top pane renders an HTML page from the
 * document base's server, and the bottom pane shows a tree built from the server's capability
 * description. The constructor runs init, which loads the capability before building both panes,
 * because createNodes reads it. The tree lists the server version, each server, file and stream
 * decoders and encoders, and monitor, transport and notify plug-ins, each group sorted with its
 * comparator. setInfo adds version and license children and reports whether an entry is licensed;
 * that result, together with showAll, decides whether the entry appears. Activated links go to
 * Utils.openURL, and dispose saves the window position and clears FlipFactoryMain.aboutWindow.
 */
package net.sylerix.ui;

import java.awt.Color;
import java.awt.Container;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.tree.DefaultMutableTreeNode;

import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.Notify;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Stream;

public class AboutApplet extends FFWindow implements HyperlinkListener {
	/**
	 * The content pane, laid out in init as a vertical box holding the single split pane.
	 */
	private Container parent;
	/**
	 * Null when fetching the capability failed; createNodes checks for this before any other use.
	 */
	private Capability capability;
    private JTree tree = null;

    // also list items that are not licensed
    boolean showAll = !Utils.hideUnlicensed();

    /**
     * The UI is built in init first, then the saved position is restored under the "admin"/"about"
     * keys, the same keys dispose saves under.
     */
    public AboutApplet() {
        super("About " + FlipFactoryMain.getAppName(), 640, 480);

        init();

        Utils.restoreWindowPos("admin", "about", this);
    }

    /** Init the panel.
     */
    public void init() {
    	// Set before any Swing component is created, since components take the look and feel that
    	// is current when they are made.
    	Utils.setLookAndFeel();

		setBackground(new Color(0xffffff));

        try {
            // On failure capability stays null, and createNodes, called later in init, then
            // returns only a placeholder node.
            capability = getCapability();
        } catch(IOException e) {
            System.out.println("AboutApplet: problem getting capabilities");
        }

        parent = getContentPane();
        parent.setLayout(new BoxLayout(parent, BoxLayout.Y_AXIS));

        // Stays null if the page URL is malformed or the page cannot be loaded; the split pane is
        // then built with null as its top component.
        JScrollPane scrollPane = null;
        try {
        	URL url = getDocumentBase();
        	// Keeps only the protocol, host and port of the document base and replaces the whole
        	// path, so the page is always read from the server root, whatever page this window was
        	// opened from.
        	url = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/about_info.html");

            // The page is loaded here; any failure to fetch it arrives as the IOException caught
            // below.
            JEditorPane ep = new JEditorPane(url);
            // A non-editable JEditorPane is needed for clicked links to produce ACTIVATED events
            // for hyperlinkUpdate.
            ep.setEditable(false);
            ep.addHyperlinkListener(this);
            scrollPane = new JScrollPane(ep);
		} catch (MalformedURLException e) {
			System.out.println("unable to get about info document: " + e.toString());
		} catch (IOException e) {
			System.out.println("unable to display about info document: " + e.toString());
		}

		// lists
 		tree = new JTree(createNodes());
 		// Root handles let the top-level groups under the root be expanded and collapsed.
 		tree.setShowsRootHandles(true);
        JScrollPane treeScrollPane = new JScrollPane(tree);

        JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, treeScrollPane);
        pane.setOneTouchExpandable(true);
        // The divider starts 300 pixels from the top; a resize weight of 0.5 shares any later
        // change in height equally between both panes.
        pane.setDividerLocation(300);
        pane.setResizeWeight(0.5);

        // add to pane
        parent.add(pane);
        parent.validate();
    }

	/**
	 * Create nodes for display in the tree.
	 */
	protected DefaultMutableTreeNode createNodes() {
		if (capability == null)
			return new DefaultMutableTreeNode("Capabilities unavailable");
		// Expects a "net.sylerix" private block holding a "version" parameter; the root node
		// shows that server-wide version.
		Private p = capability.getPrivate("net.sylerix");
		Parameter param = p.getParameter("version");
		DefaultMutableTreeNode top = new DefaultMutableTreeNode(param.getName() + ": " + param);

		// servers
		DefaultMutableTreeNode servers = new DefaultMutableTreeNode("Flip Servers");
		// Each server is a private block nested inside the net.sylerix block. Blocks without a
		// "server" parameter are skipped, and a missing "version" parameter shows as "unknown".
		Element[] privateList = p.getChildElements(Private.class, "private");
		for (int i = 0; i < privateList.length; ++i) {
			Private serverPrivate = (Private) privateList[i];
			param = serverPrivate.getParameter("server");
			if (param != null) {
				DefaultMutableTreeNode server = new DefaultMutableTreeNode(param);

				param = serverPrivate.getParameter("version");
				String version = "unknown";
				if (param != null)
					version = param.toString();
				server.add(new DefaultMutableTreeNode("Version: " + version));

				servers.add(server);
			}
		}
		top.add(servers);

		// decoders
		DefaultMutableTreeNode decoders = new DefaultMutableTreeNode("Decoders");
		DefaultMutableTreeNode fileDecode = new DefaultMutableTreeNode("File");
		DefaultMutableTreeNode streamDecode = new DefaultMutableTreeNode("Stream");
		{
			net.sylerix.mdml.Container[] decoderList = capability.getDecode().getContainers();
			net.sylerix.mdml.Stream[] decoderStreamList = capability.getDecode().getStreams();
			net.sylerix.mdml.Container container;
			net.sylerix.mdml.Stream stream;

			// Both arrays are sorted in place before nodes are added, so the tree follows
			// comparator order, not the order the capability returned.
			Arrays.sort(decoderList, new ProductEditor.ContainerComparator());
			Arrays.sort(decoderStreamList, new StreamComparator());

			for (int i = 0; i < decoderList.length; ++i) {
				container = decoderList[i];
				DefaultMutableTreeNode fileDecoder = new DefaultMutableTreeNode(container.getName());
				// setInfo is the left operand, so it always runs and adds its children first; the
				// node itself is attached only if setInfo returns true or showAll is set. For
				// example, with showAll false, a container whose private block has no "license"
				// parameter is left out.
				if (setInfo(fileDecoder, container.getPrivate("net.sylerix")) || showAll)
					fileDecode.add(fileDecoder);
			}
			for (int i = 0; i < decoderStreamList.length; ++i) {
				stream = decoderStreamList[i];
				DefaultMutableTreeNode fileDecoder = new DefaultMutableTreeNode(stream.getName());
				if (setInfo(fileDecoder, stream.getPrivate("net.sylerix")) || showAll)
					streamDecode.add(fileDecoder);
			}
		}
		decoders.add(fileDecode);
		decoders.add(streamDecode);
		top.add(decoders);

		// encoders
		DefaultMutableTreeNode encoders = new DefaultMutableTreeNode("Encoders");
		DefaultMutableTreeNode fileEncode = new DefaultMutableTreeNode("File");
		DefaultMutableTreeNode streamEncode = new DefaultMutableTreeNode("Stream");
		{
			net.sylerix.mdml.Container[] encoderList = capability.getEncode().getContainers();
			net.sylerix.mdml.Stream[] encoderStreamList = capability.getEncode().getStreams();
			net.sylerix.mdml.Container container;
			net.sylerix.mdml.Stream stream;

			// Encoders mirror the decoder section: File holds sorted containers and Stream holds
			// sorted streams, both filtered the same way.
			Arrays.sort(encoderList, new ProductEditor.ContainerComparator());
			Arrays.sort(encoderStreamList, new StreamComparator());

			for (int i = 0; i < encoderList.length; ++i) {
				container = encoderList[i];
				DefaultMutableTreeNode fileEncoder = new DefaultMutableTreeNode(container.getName());
				if (setInfo(fileEncoder, container.getPrivate("net.sylerix")) || showAll)
					fileEncode.add(fileEncoder);
			}
			for (int i = 0; i < encoderStreamList.length; ++i) {
				stream = encoderStreamList[i];
				DefaultMutableTreeNode fileEncoder = new DefaultMutableTreeNode(stream.getName());
				if (setInfo(fileEncoder, stream.getPrivate("net.sylerix")) || showAll)
					streamEncode.add(fileEncoder);
			}
		}
		encoders.add(fileEncode);
		encoders.add(streamEncode);
		top.add(encoders);

		// monitors
		DefaultMutableTreeNode monitors = new DefaultMutableTreeNode("Monitor Plug-ins");
		{
			Monitor[] monitorList = capability.getSignal().getMonitors();
			Monitor monitor;

			// Monitors come from the signal section of the capability, as the notify plug-ins
			// below do.
			Arrays.sort(monitorList, new MonitorSelector.MonitorComparator());
			for (int i = 0; i < monitorList.length; ++i) {
				monitor = monitorList[i];
				DefaultMutableTreeNode monitorNode = new DefaultMutableTreeNode(monitor.getName());
				if (setInfo(monitorNode, monitor.getPrivate("net.sylerix")) || showAll)
					monitors.add(monitorNode);
			}
		}
		top.add(monitors);

		// transport
		DefaultMutableTreeNode transport = new DefaultMutableTreeNode("Transport Plug-ins");
		DefaultMutableTreeNode source = new DefaultMutableTreeNode("Source");
		DefaultMutableTreeNode destination = new DefaultMutableTreeNode("Destination");
		{
			Protocol[] destinationList = capability.getDestination().getProtocols();
			Protocol[] sourceList = capability.getSource().getProtocols();
			Protocol protocol;

			// Destinations are filled before sources, yet Source is attached to the transport node
			// first, so Source is shown above Destination.
			Arrays.sort(destinationList, new DestinationSelector.ProtocolComparator());
			for (int i = 0; i < destinationList.length; ++i) {
				protocol = destinationList[i];
				// Protocol nodes are labelled with toString, not getName as the other groups are.
				DefaultMutableTreeNode destinationNode = new DefaultMutableTreeNode(protocol.toString());
				if (setInfo(destinationNode, protocol.getPrivate("net.sylerix")) || showAll)
					destination.add(destinationNode);
			}
			Arrays.sort(sourceList, new DestinationSelector.ProtocolComparator());
			for (int i = 0; i < sourceList.length; ++i) {
				protocol = sourceList[i];
				DefaultMutableTreeNode sourceNode = new DefaultMutableTreeNode(protocol.toString());
				if (setInfo(sourceNode, protocol.getPrivate("net.sylerix")) || showAll)
					source.add(sourceNode);
			}
		}
		transport.add(source);
		transport.add(destination);
		top.add(transport);

		// notify
		DefaultMutableTreeNode notify = new DefaultMutableTreeNode("Notify Plug-ins");
		{
			Notify[] notifyList = capability.getSignal().getNotifys();
			Notify notifyObj;

			Arrays.sort(notifyList, new NotifySelector.NotifyComparator());
			for (int i = 0; i < notifyList.length; ++i) {
				notifyObj = notifyList[i];
				DefaultMutableTreeNode notifyNode = new DefaultMutableTreeNode(notifyObj.getName());
				if (setInfo(notifyNode, notifyObj.getPrivate("net.sylerix")) || showAll)
					notify.add(notifyNode);
			}
		}
		top.add(notify);

		return top;
	}

	/**
	 * Adds a "Version" child and a "License Status" child to node. It returns true only when priv
	 * has a "license" parameter. With a null priv nothing is added and it returns false, so such
	 * an entry appears only when showAll is set.
	 */
	boolean setInfo(DefaultMutableTreeNode node, Private priv) {
		boolean licensed = false;
		if (priv != null) {
			Parameter param = priv.getParameter("version");
			String version = "unknown";
			if (param != null)
				version = param.toString();
			node.add(new DefaultMutableTreeNode("Version: " + version));

			param = priv.getParameter("license");
			licensed = (param != null);
			String status = "not licensed";
			if (licensed)
				status = "Licensed (" + param + ")";
			node.add(new DefaultMutableTreeNode("License Status: " + status));
		}

		return licensed;
	}

    /** Dispose the component
     */
    public void dispose() {
		// Saved before super.dispose, under the same keys the constructor restores from.
		Utils.saveWindowPos("admin", "about", this);
        FlipFactoryMain.aboutWindow = null;
        super.dispose();
    }

    /**
     * Get current capability
     */
	 public Capability getCapability() throws IOException {
		  // Delegates to HttpServletClient with the inherited context and the document base; an
		  // IOException propagates to init, which leaves capability null.
		  return HttpServletClient.getCapability(context, getDocumentBase());
	 }

	 public void hyperlinkUpdate(HyperlinkEvent event) {
		// Only clicks act here; ENTERED and EXITED hover events are ignored.
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			try {
				// Any Throwable from opening the link is caught and only printed, so it does not
				// propagate out of the listener.
				Utils.openURL(event.getURL().toString());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	 }

	/**
	 * Class used to sort streams by name.
	 */
	protected static class StreamComparator implements Comparator {
		public int compare(Object one, Object two) {
			// Both arguments must be Stream objects; order is case-insensitive on toString, so
			// names differing only in case compare equal.
			return ((Stream)one).toString().compareToIgnoreCase(((Stream)two).toString());
		}
	}

}// End AboutApplet
