package net.sylerix.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileSystemView;

import net.sylerix.mdml.Notify;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Setup;

/**
 * An editing panel for a single notify plugin of a user instance.
 */
public class NotifyEditor extends JPanel implements ParameterEditor.Context {
	/** the user context that we are part of */
	private ParameterEditor.Context context;

	private Protocol protocol = null;

	/**
	 * Holds the FileParameterEditor children of the protocol panel, whose browse buttons follow
	 * the protocol's browsability.
	 */
	private Vector fileParameterEditors = new Vector();


	/**
	 * Construct an editing context for a single notify
	 * @param context who we will report changes to
	 * @param notify The instance we are to edit
	 * @param instance The default to be applied
	 */
	public NotifyEditor(ParameterEditor.Context context, Notify notify, Notify instance, boolean titled) {
		this.context = context;

		if(titled)
			setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(notify.getName()),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JPanel edits = new JPanel();
		edits.setLayout(new BoxLayout(edits, BoxLayout.Y_AXIS));

		// Show any setup the instance has
		Setup setup = notify.getSetup();
		if (setup != null) {
			if (setup.getParameters().length == 0) {
				edits.setLayout(new BorderLayout());
				JLabel label = new JLabel("This plug-in contains no user changeable settings");
				label.setHorizontalAlignment(SwingConstants.CENTER);
				edits.add(label, BorderLayout.CENTER);
			} else { // Add an editing pane for all the instance parameters
				// The second setup supplies defaults from the instance.
				ParameterEditor.newEditor(edits, context, setup, instance.getSetup());
			}
		}

		// Show the protocol settings (if we have any)
		protocol = notify.getProtocol();
		if (protocol != null) {
			JPanel protocolPanel = new JPanel();
			protocolPanel.setLayout(new BoxLayout(protocolPanel, BoxLayout.Y_AXIS));

			String name = protocol.getName();
			if (name != null)
				protocolPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(name),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			// Add an editing pane for all the protocol parameters
			ParameterEditor.newEditor(protocolPanel, this, protocol.getConnection(),
						  instance.getProtocol().getConnection());

			Component[] c = protocolPanel.getComponents();

			// Only direct children are scanned; editors nested deeper are not collected.
			for (int i = 0; i < c.length; i++)
				if (c[i] instanceof FileParameterEditor)
					fileParameterEditors.addElement(c[i]);
			if (fileParameterEditors.size() > 0)
				browseButtonEnable(protocol);
			edits.add(protocolPanel);
		}

		add(new TScrollPane(edits));
	}

	public void browseButtonEnable(Protocol protocol) {

		int size = fileParameterEditors.size();
		if (size == 0)
			return;

		// Enable and disable the file browser in the file editors
		boolean isEnable = ProtocolFileSystemView.isProtocolBrowsable(protocol);

		for (int i = 0; i < size; i++)
			((FileParameterEditor)fileParameterEditors.elementAt(i)).setBrowseEnabled(isEnable);
	}



	/**
	 * Callback from ParameterToolTip or ParameterEditor.
	 * We assume that all notifications of change require structure changed events up to the main window.
	 */
	public void attributeChanged(Object child) {
// Enable and disable the file browser in the file editors
		browseButtonEnable(protocol);
		if (context != null)
			context.attributeChanged(child);
	}

	public void siblingsChanged() {}

	/**
	 * The argument is ignored; this editor's own protocol is always passed upward. Without a
	 * context the platform default view is used.
	 */
	public FileSystemView getFileSystemView(Protocol protocol) {

		if (context == null) return FileSystemView.getFileSystemView();

		return context.getFileSystemView(this.protocol);

	}
}
