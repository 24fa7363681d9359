/*
 * Builds a dialog that shows a live QuickTime preview of a capture device, drives its transport
 * over an RTSP/RTP link, and edits the settings of a capture job. The constructor loads the
 * editors from the first label of the selected stream. If a saved path names a device whose status
 * is accepted, updatePipelineSystem resolves its address, opens the movie through setMovie and
 * starts the timecode link through connectTimecode. Each RTP packet reaches RecvUpd, which decodes
 * timecode and status bits into the shared position field, the status labels, the editor rates and
 * the automatic/manual mode. Buttons and the slider become byte commands on the RTSP client.
 * Submit, Save and window close then hand the settings to, or release, the submit panel.
 */
package net.sylerix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.text.NumberFormat;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Stream;
import net.sylerix.mdml.TimeValue;
import net.sylerix.pipeline.RTPClient;
import net.sylerix.pipeline.RTSPClient;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.QTComponent;
import quicktime.app.view.QTFactory;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.MovieDrawingComplete;
import quicktime.std.movies.media.DataRef;

/**
 * The dialog listens to its own window events so that closing tears down the link and re-enables
 * the submit panel. It passes itself to RTPClient as owner, and RecvUpd is the method that takes
 * the received datagrams.
 */
public class PipelineDialog extends JDialog implements ActionListener,
		WindowListener, RTPClient.RtpClientOwner
{
	// Component handles
	private SubmitPanel.SourceEditor sourceEditor = null;
	/**
	 * Assigned through setParameterEditor. windowClosed calls enableButton on it only when it has
	 * been set.
	 */
	private DialogParameterEditor parameterEditor = null;
	/**
	 * Kept from the constructor and handed to EditorPanel, which stores its own reference.
	 */
	private Parameter dialogParameter;
	private ParameterContext context;
	/**
	 * Device part of the current pipeline path, meaning the path up to its last '/'.
	 * updatePipelineSystem compares against it to avoid reconnecting to the same device, and
	 * selectPipeline skips the status checks for it.
	 */
	private String name;
	private String hostname;
	/**
	 * Resolved from hostname in updatePipelineSystem. setMovie builds the preview URL from it and
	 * connectTimecode opens the RTSP and RTP sockets to it.
	 */
	private InetAddress inetAddress;

	/**
	 * Replaced on each setMovie call. The previous component is removed from qtcPanel first so the
	 * panel never holds two previews.
	 */
	private QTComponent qtc = null; // Quicktime Component
	private Movie movie = null;

	// Content Handles
	private JPanel playerPanel;
	private JPanel qtcPanel;
	private TimecodePanel timecodePanel;
	private StatusPanel statusPanel;
	private PlayerControlsPanel playerControlsPanel;
	private InfoPanel infoPanel;
	private EditorPanel editorPanel = null;
	private MovieController controller = null;
	/**
	 * Latest timecode, written by TimecodePanel.updateTimecode on each packet and by
	 * TimecodePanel.execute. Bump and the Mark button read it; it is null until the first write.
	 */
	private TimeValue position;
	/**
	 * Rate passed to TimeValue when TimecodePanel.execute converts the movie time.
	 */
	private double rate = 0;
	/**
	 * Subtracted from position when a TimecodeEditor marks a point, with the result clamped at
	 * zero.
	 */
	private int trimOffset = 0;

	/**
	 * Static, so one monitor is shared by every dialog instance around QTSession.open.
	 */
	static Object lock = new Object();

	/**
	 * Null until connectTimecode gets through its RTSP setup, and set back to null by
	 * disconnectTimecode. The transport methods call it without a null check, so they need a live
	 * session.
	 */
	private RTSPClient m_clientRTSP;
	private RTPClient m_clientRTP;
	
	/**
	 * Preview URL built in setMovie from the device's numeric address.
	 */
	String url;
	
	boolean qt_released = false;

	/**
	 * The three constructors differ only in the owner handed to JDialog. All of them finish in
	 * init.
	 */
	public PipelineDialog(Frame owner, ParameterEditor.Context context,
			Parameter dialogParameter, ParameterContext parameterContext)
	{
		super(owner);
		init(context, dialogParameter, parameterContext);
	}

	public PipelineDialog(Dialog owner, ParameterEditor.Context context,
			Parameter dialogParameter, ParameterContext parameterContext)
	{
		super(owner);
		init(context, dialogParameter, parameterContext);
	}

	public PipelineDialog(ParameterEditor.Context context, Parameter dialogParameter,
			ParameterContext parameterContext)
	{
		init(context, dialogParameter, parameterContext);
	}

	/**
	 * Order matters here: the panels must exist before the stored label values are written into
	 * editorPanel. pack runs before the saved window position is restored. The pipeline status
	 * check comes last because it may connect to the device or open a message box over the
	 * finished dialog.
	 */
	private void init(ParameterEditor.Context context, Parameter dialogParameter,
			ParameterContext parameterContext)
	{
		super.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		super.setResizable(false);

		Preferences.systemRoot().node("/net/sylerix/ui");

		if (context instanceof SubmitPanel.SourceEditor)
		{
			sourceEditor = (SubmitPanel.SourceEditor) context;
			// Tells the submit panel this dialog is open (true); windowClosed makes the matching
			// call with false.
			sourceEditor.getSubmitPanel().pipelineDialog(this, true); // disable
		}

		this.dialogParameter = dialogParameter;
		this.context = parameterContext;

		setTitle("Pipeline Capture Editor");
		addWindowListener(this);

		Container contentPane = getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.X_AXIS));

		try
		{
			// The session is opened at most once per process. Later dialogs see it initialized and
			// reuse it.
			if (!QTSession.isInitialized())
			{
				synchronized (lock)
				{
					QTSession.open();
				}
			}

			timecodePanel = new TimecodePanel();
			statusPanel = new StatusPanel();

			qtcPanel = new JPanel();
			qtcPanel.setBackground(Color.black);
			qtcPanel.setLayout(new BoxLayout(qtcPanel, BoxLayout.X_AXIS));
			// A fixed 320x256 size, with minimum and maximum set to match, so BoxLayout keeps the
			// preview area the same size whatever the movie component asks for.
			qtcPanel.setPreferredSize(new Dimension(320, 256));
			qtcPanel.setMinimumSize(qtcPanel.getPreferredSize());
	    qtcPanel.setMaximumSize(qtcPanel.getPreferredSize());

			playerControlsPanel = new PlayerControlsPanel();
			infoPanel = new InfoPanel();

			playerPanel = new JPanel();
			playerPanel.setLayout(new BoxLayout(playerPanel, BoxLayout.Y_AXIS));

			playerPanel.add(timecodePanel);
			playerPanel.add(qtcPanel);
			playerPanel.add(statusPanel);
			playerPanel.add(playerControlsPanel);
			// Vertical glue pushes the info panel toward the bottom, and the 38-pixel strut below
			// it leaves a gap under it.
			playerPanel.add(Box.createVerticalGlue());
			playerPanel.add(infoPanel);
			playerPanel.add(Box.createVerticalStrut(38));
			// The player column may not shrink below its packed size when the dialog is laid out.
			playerPanel.setMinimumSize(playerPanel.getPreferredSize());

			// The editor receives this dialog as its parent so that its actions can reach the
			// outer fields.
			editorPanel = new EditorPanel(this, this.dialogParameter);

			JPanel embeddedPlayerPanel = new JPanel();
			embeddedPlayerPanel.setLayout(new BoxLayout(embeddedPlayerPanel,
					BoxLayout.Y_AXIS));
			embeddedPlayerPanel.add(playerPanel);

			contentPane.add(embeddedPlayerPanel);
			contentPane.add(editorPanel);
		}
		catch (QTException e)
		{
			// If QuickTime fails, a message label replaces the player and editor panels. init
			// still continues to load labels afterwards.
			e.printStackTrace();
			contentPane.add(new JLabel("QuickTime failed: " + e.getMessage()));
		}
		catch (RuntimeException e)
		{
			// Any runtime failure while the panels are built is shown as a label carrying the
			// exception message.
			contentPane.add(new JLabel(e.getMessage()));
		}

		// pack fixes the final size first, so the restored window position applies to the real
		// dialog bounds.
		pack();
		Utils.restoreWindowPos(sourceEditor.getSubmitPanel().getUsername(),
				"pipeline", this, false);

		// Parse Selected Stream for Label stuff and apply

		Stream stream = sourceEditor.getSelectedStream();
		// Only the first label of the selected stream's protocol is read. Each parameter that is
		// present overwrites its editor; missing ones leave the editor defaults, such as preroll 2
		// and offset 0.
		Protocol protocol = stream.getProtocol();
		Label[] labels = protocol.getLabels();
		String path = "";

		if (labels.length > 0)
		{
			Label label = labels[0];
			Parameter param;

			if ((param = label.getParameter("path")) != null)
				path = param.getValue();

			if ((param = label.getParameter("preroll")) != null)
				editorPanel.settingsPanel.prerollEditor
						.setValue(param.getValueAsDouble());

			if ((param = label.getParameter("offset")) != null)
				editorPanel.settingsPanel.offsetEditor
						.setValue(param.getValueAsDouble());

			if ((param = label.getParameter("abort")) != null)
				editorPanel.settingsPanel.abortCheckbox
						.setSelected(param.getValueAsBoolean(false));

			if ((param = label.getParameter("anamorphic")) != null)
				editorPanel.settingsPanel.anamorphicCheckbox
						.setSelected(param.getValueAsBoolean(false));

			// The automatic flag decides whether mark in/out or duration is loaded. This mirrors
			// SaveAction, which stores marks only in automatic mode and duration only in manual
			// mode.
			boolean markmode = false;

			if ((param = label.getParameter("automatic")) != null)
				markmode = param.getValueAsBoolean(false);

			editorPanel.setAutomaticMode(markmode);

			if (markmode)
			{
				if ((param = label.getParameter("markin")) != null)
					editorPanel.setMarkIn(param.getValue());

				if ((param = label.getParameter("markout")) != null)
					editorPanel.setMarkOut(param.getValue());

				// Nothing else fills the automatic duration at load time, so it is derived here
				// from the loaded marks.
				editorPanel.calcDuration();
			}
			else
			{
				if ((param = label.getParameter("duration")) != null)
					editorPanel.setDuration(param.getValue());
			}

			if ((param = label.getParameter("video")) != null)
				editorPanel.setCaptureVideo(param.getValueAsBoolean(false));

			if ((param = label.getParameter("audio")) != null)
				editorPanel.setCaptureAudio(param.getValueAsBoolean(false));

			if ((param = label.getParameter("field2")) != null)
				editorPanel.setField2(param.getValueAsBoolean(false));

		}

		// The last segment is stripped to get the device name, so for example "deck1/dv" queries
		// the status of "deck1". A path without '/' is used whole.
		if (path.length() > 0)
		{
			// remove channel name

			String tmp = path;
			int i;
			if ((i = tmp.lastIndexOf('/')) >= 0) tmp = tmp.substring(0,i);
			
			String status = sourceEditor.getPipelineStatus(tmp);

			// An empty status means the device is off-line or unknown. The Settings tab is opened
			// so the user can pick another one.
			if (status.length() == 0)
			{
				editorPanel.setSelectedTab(1); // open settings tab
												// to allow user to set pipeline
				JOptionPane.showMessageDialog(this,
						"Pipeline \"" + tmp + "\" off-line or not found.",
						"Status", JOptionPane.INFORMATION_MESSAGE);
			}
			else
			{
				// Only a status starting with 'I' leads to a connection. Any other non-empty
				// status is reported as in use, and no connection is made.
				if (status.charAt(0) == 'I')
				{
					// The full path, channel included, is passed on; updatePipelineSystem strips
					// it again for its own comparison.
					editorPanel.updatePipelineSystem(path);
				}
				else
				{
					editorPanel.setSelectedTab(1); // set correct tab
					JOptionPane.showMessageDialog(this,
							"Pipeline \"" + tmp + "\" is already in use.",
							"Status", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
		else
		{
			// With no saved path, nothing is connected and the user starts on the Settings tab.
			editorPanel.setSelectedTab(1); // open settings tab
												// to allow user to set pipeline
		}

	}

	/**
	 * Lets the owning parameter editor register itself, so its button is re-enabled when the
	 * dialog closes.
	 */
	public void setParameterEditor(DialogParameterEditor parameterEditor)
	{
		this.parameterEditor = parameterEditor;
	}

	/**
	 * Refreshes the factory list shown in the info panel from the submit panel's current
	 * selection.
	 */
	public void updateFactories()
	{
		infoPanel.updateFactories();
	}

	/**
	 * Same lookup as init: returns the "path" parameter of the first label, or an empty string
	 * when the stream has no label or the label has no path.
	 */
	private String getSavedPath()
	{
		Stream stream = sourceEditor.getSelectedStream();
		sourceEditor.getSubmitPanel();

		Protocol protocol = stream.getProtocol();
		Label[] labels = protocol.getLabels();
		Parameter param;

		if (labels.length > 0)
		{
			Label label = labels[0];
			if ((param = label.getParameter("path")) != null)
				return param.getValue();

		}

		return "";

	}

	/**
	 * Replaces the preview with a new movie from the current inetAddress. It then restarts the
	 * timecode link and starts playback.
	 */
	private void setMovie()
	{
		// The old RTSP session is torn down before the new one is opened, so two sessions never
		// run against the transport at once.
		disconnectTimecode();

		if (qtc != null)
			qtcPanel.remove(qtc.asComponent());

		url = "rtsp://" + inetAddress.getHostAddress()
				+ "/quicktime?video=default&realtime=true/video";

		try
		{
			// newMovieActive makes the movie active as soon as it is created, so task can process
			// it in the loop below.
			movie = Movie.fromDataRef(new DataRef(url),
					StdQTConstants.newMovieActive);

			int counter = 0;

			// Gives QuickTime up to 5000 rounds of task(100) and stops as soon as any movie time
			// has loaded. A stream that never loads ends with counter at 5000.
			while (movie.maxLoadedTimeInMovie() == 0 && counter < 5000)
			{
				movie.task(100);
				counter++;
			}

			// This RuntimeException is not caught by the QTException handler. It leaves setMovie,
			// so no component is added and the timecode link is not reconnected.
			if (counter >= 5000)
				throw new RuntimeException("Can't load file into Quicktime player");

			controller = new MovieController(movie);
			qtc = QTFactory.makeQTComponent(controller);
			
		}
		catch (QTException e)
		{
			// On a QuickTime error a message label is appended to the player panel. The method
			// returns before connectTimecode, so the device stays without a timecode link.
			e.printStackTrace();
			JLabel label = new JLabel("QuickTime failed: " + e.getMessage());
			playerPanel.add(label);
			return;
		}
		
		// The new component is added only after the controller exists. validate then lays it out
		// inside the fixed-size panel.
		qtcPanel.add(qtc.asComponent());

		validate();

		// The timecode link is started only after the preview is in place, reusing the same
		// inetAddress.
		connectTimecode();
		
	  try
		{
			// task(1000) gives QuickTime one more round before playback starts. A failure here is
			// only printed, and the preview and timecode link stay up.
			movie.task(1000);
			controller.prerollAndPlay(1.0f);
		}
		catch (QTException e)
		{
			System.out.println("prerollAndPlay failed: " + e.toString());
		}	
	}


	/**
	 * Opens the RTP receiver and RTSP control session for timecode. On an IOException the
	 * transport toolbar is disabled, so no commands can be sent.
	 */
	private void connectTimecode()
	{
		try
		{
			// The RTP client is created first because its local port goes into the RTSP setup. The
			// server's video port learned by that setup is then where RTP receives from, and Play
			// starts the flow.
			m_clientRTP = new RTPClient(this);
			m_clientRTSP = new RTSPClient(inetAddress,
					"quicktime?video=default&ext=timecode", m_clientRTP
							.getLocalPort());
			m_clientRTP.StartAsyncReceive(inetAddress,
					m_clientRTSP.m_nVideoServerPort);
			m_clientRTSP.Play();
		}
		catch (IOException e)
		{
			System.out.println("ERROR creating RTSPClient: " + e.toString());
			playerControlsPanel.enableToolBar(false);
		}

	}

	/**
	 * Sends a three-byte command: two fixed leading bytes and the speed byte. The slider supplies
	 * 0 to 80, and Pause sends 0.
	 */
	public void VarFwd(byte nSpeed)
	{
		byte[] cmd = new byte[3];
		cmd[0] = 0x21;
		cmd[1] = 0x12;
		cmd[2] = nSpeed;

		m_clientRTSP.SendSonyCommand(cmd);
	}

	/**
	 * Same layout as VarFwd but with a different second byte. stateChanged passes the negated
	 * slider value, so the speed byte is always non-negative.
	 */
	public void VarRev(byte nSpeed)
	{
		byte[] cmd = new byte[3];
		cmd[0] = 0x21;
		cmd[1] = 0x22;
		cmd[2] = nSpeed;

		m_clientRTSP.SendSonyCommand(cmd);
	}

	/**
	 * Rewind, Play, FastForward and Stop each send a fixed two-byte command. They share the first
	 * byte and differ only in the second.
	 */
	public void Rewind()
	{
		byte[] cmd = { 0x20, 0x20 };
		m_clientRTSP.SendSonyCommand(cmd);
	}

	public void Play()
	{
		byte[] cmd = { 0x20, 0x01 };
		m_clientRTSP.SendSonyCommand(cmd);
	}

	public void FastForward()
	{
		byte[] cmd = { 0x20, 0x10 };
		m_clientRTSP.SendSonyCommand(cmd);
	}

	/**
	 * Pausing is a forward variable-speed command with speed zero, not a separate command.
	 */
	public void Pause()
	{
		VarFwd((byte) 0);
	}

	public void Stop()
	{
		byte[] cmd = { 0x20, 0x00 };
		m_clientRTSP.SendSonyCommand(cmd);
	}

	public void StepBack()
	{
		Bump(true);
	}

	public void StepForward()
	{
		Bump(false);
	}

	/**
	 * Moves one unit from the last received position and sends a goto with it. For example, a
	 * binary count of 100 gives 99 back or 101 forward; at 0, a step back stays at 0. Rate and
	 * drop-frame state are copied from position, which must already be set by a packet.
	 */
	public void Bump(boolean back)
	{
		int cntr = position.getBinary();

		if (back)
		{
			if (cntr != 0)
				cntr--;
		}
		else
			cntr++;

		TimeValue nt = new TimeValue(cntr, position.getRate(), position
				.isDropFrame());

		// The two fixed bytes select the timecode goto command that the Goto button also uses.
		m_clientRTSP.SendSonyTimecodeCommand((byte) 0x24, (byte) 0x31, nt);
	}

	/**
	 * TearDown is sent only when a session exists. Both client fields are cleared either way, so a
	 * later connectTimecode starts fresh.
	 */
	private void disconnectTimecode()
	{
		if(m_clientRTSP != null)
			m_clientRTSP.TearDown();
		
		m_clientRTSP = null;
		m_clientRTP = null;

	}

	/**
	 * Builds the "Pipeline Metadata" label and a readable summary, then passes both to the submit
	 * panel. In manual mode the dialog closes after success; in automatic mode it stays open and
	 * the clip name is advanced.
	 */
	private void submitMessage()
	{
	  // Submission is refused while no factory is selected in the submit panel.
	  if (sourceEditor.getSubmitPanel().getSelectedFactories().length == 0)
		{
			JOptionPane.showMessageDialog(this,
					"You must select at least one Factory.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		Label[] labels = null;

		// Create "Pipeline" Metadata for stream.
		try
		{
			// A new label is built on every submit from the current editor values. The stream's
			// stored label is not touched here.
			Label label = new Label();
			label.setUuid("{C9E5D677-FE31-419f-A831-F673E4346318}");
			label.setName("Pipeline Metadata");

			label.addParameter("preroll", "numeric", "Preroll", "").setValue(
					editorPanel.settingsPanel.prerollEditor.getValue());
			label.addParameter("offset", "numeric", "Offset", "").setValue(
					editorPanel.settingsPanel.offsetEditor.getValue());
			label.addParameter("abort", "numeric", "Abort on dropped frames",
					"")
					.setValue(editorPanel.settingsPanel.abortCheckbox
							.isSelected());
			label.addParameter("anamorphic", "numeric", "Set anamorphic flag",
					"").setValue(
					editorPanel.settingsPanel.anamorphicCheckbox.isSelected());
			label.addParameter("tapename", "text", "Tape Name",
					editorPanel.capturePanel.tapeName.getValue());
			label.addParameter("clipname", "text", "Clip Name",
					editorPanel.capturePanel.clipName.getValue());
			label.addParameter("description", "text", "Description",
					editorPanel.capturePanel.description.getValue());
			label.addParameter("scene", "text", "Scene",
					editorPanel.capturePanel.scene.getValue());
			label.addParameter("take", "text", "Take",
					editorPanel.capturePanel.take.getValue());
			label.addParameter("notes", "text", "Notes",
					editorPanel.capturePanel.notes.getValue());

			// Marks are always included, but duration is added only in manual mode. The receiver
			// can therefore tell the two modes apart by whether duration is present.
			label.addParameter("markin", "time", "Mark In",
					editorPanel.capturePanel.markin.getTimeValueString());
			label.addParameter("markout", "time", "Mark Out",
					editorPanel.capturePanel.markout.getTimeValueString());

			if (editorPanel.manualMode())
			{
				label.addParameter("duration", "time", "Duration",
						editorPanel.capturePanel.duration.getTimeValueString());
			}

			label.addParameter("audio", "boolean", "Capture Audio", "")
					.setValue(editorPanel.capturePanel.captureAudio.isSelected());
			label.addParameter("video", "boolean", "Capture Video", "")
					.setValue(editorPanel.capturePanel.captureVideo.isSelected());
			label.addParameter("field2", "boolean", "Field 2", "")
					.setValue(editorPanel.capturePanel.field2.isSelected());

			// Reached only when every addParameter succeeded. An MdmlException skips this line and
			// leaves labels null, and submission still goes ahead without metadata.
			labels = new Label[]
			{ label };
		}
		catch (MdmlException e)
		{
		}

		String path = editorPanel.settingsPanel.pipelinePath.getText();
		SubmitPanel submitPanel = sourceEditor.getSubmitPanel();

		// get clip name

		String clipName = editorPanel.capturePanel.clipName.getValue();
		// An empty clip name is passed on as null rather than as an empty string.
		if (clipName.length() == 0)
			clipName = null;

		String msg = "";
		String str[];

		// The first path segment is reported as the device and the second, if present, as the
		// codec. For "deck1/dv" the summary starts "Pipeline Device: deck1" then "Codec: dv".
		str = path.split("/");
		msg += "Pipeline Device: " + str[0] + "\n";
		if (str.length > 1)
			msg += "Codec: " + str[1] + "\n";

		String val = editorPanel.capturePanel.tapeName.getValue();
		if (val.length() > 0)
			msg += "Tape Name: " + val + "\n";

		if (clipName != null)
			msg += "Clip Name: " + clipName + "\n";

		// The summary shows the same timing values the label carries: duration in manual mode,
		// marks in automatic mode.
		if (editorPanel.manualMode())
		{
			msg += "Duration: "
					+ editorPanel.capturePanel.duration.getTimeValueString()
					+ "\n";
		}
		else
		{
			msg += "Mark  In: "
					+ editorPanel.capturePanel.markin.getTimeValueString()
					+ "\n";
			msg += "Mark Out: "
					+ editorPanel.capturePanel.markout.getTimeValueString()
					+ "\n";
		}
		msg += "--\n";

		// The last argument tells the submit panel which mode the job was built in. The follow-up
		// below runs only when that method reports success.
		if (submitPanel.pipelineSubmitMessage(labels, path, clipName, msg,
				editorPanel.manualMode()))
		{
			Component parent = this;
			
		  // In manual mode the dialog is disposed first, so the confirmation is parented to the
		  // submit panel instead of a closed window.
		  if(editorPanel.manualMode())
		  {
		  	dispose();
		    parent = submitPanel;
		  }

			JOptionPane.showMessageDialog(parent, "Job submitted", "Status",
					JOptionPane.INFORMATION_MESSAGE);

			// In automatic mode the next clip gets a fresh name, so repeated queueing does not
			// reuse the same one.
			if (!editorPanel.manualMode())
			{
				// increment clip name
				incrementClipName();
			}
		}
	}

	/**
	 * Appends or bumps a parenthesized counter. "Clip" becomes "Clip(2)" and "Clip(3)" becomes
	 * "Clip(4)". "Clip(a)" fails to parse, keeps inc at 2 and the whole name as root, and becomes
	 * "Clip(a)(2)".
	 */
	private void incrementClipName()
	{
		int i;
		String clipName, root;
		int inc = 2;

		clipName = editorPanel.capturePanel.clipName.getValue();

		// find root name

		root = clipName;
		i = clipName.lastIndexOf("(");

		if (i >= 0)
		{
			// A counter counts only when the last '(' is closed by the very last character.
			// "Clip(3) x" is left whole and becomes "Clip(3) x(2)".
			if (clipName.charAt(clipName.length() - 1) == ')')
			{
				String suffix = clipName.substring(i + 1, clipName.length() - 1);
				try
				{
					inc = Integer.parseInt(suffix);
					inc++;
					root = clipName.substring(0, i);
				}
				catch (NumberFormatException e)
				{
				}
			}
		}

		editorPanel.capturePanel.clipName.setValue(root + '(' + inc + ')');
	}

	/**
	 * Decodes one timecode/status datagram and pushes it into every view. An empty packet is
	 * ignored, and so is one whose payload does not start with the expected two bytes.
	 */
	public void RecvUpd(DatagramPacket packet)
	{
		// Reading starts 12 bytes into the buffer; all offsets below are relative to the
		// datagram's data array.
		int offset = 12;
		boolean pal;
		boolean dropFrame;
		boolean tape;

		if (packet.getLength() > 0)
		{
			byte[] buf = packet.getData();

			int timeCode = 0;

			// When bit 16 of the first byte is set, a little-endian 32-bit timecode is read from
			// bytes 16 to 19. Then buf[15]*4 further bytes are skipped; for buf[15] = 2 the
			// payload starts at offset 24. Without the bit, timeCode stays 0.
			if ((buf[0] & 16) > 0)
			{
				offset += 4;
				timeCode = ((buf[offset + 3] & 0xff) << 24)
				 		+ ((buf[offset + 2] & 0xff) << 16)
				 		+ ((buf[offset + 1] & 0xff) << 8) 
				 		+ ((buf[offset + 0] & 0xff));
				offset += buf[15] * 4;
			}

			// The payload must start with 0x7a or 0x7b followed by 0x20; anything else drops the
			// packet before any view changes.
			if ((buf[offset] != 0x7a && buf[offset] != 0x7b)
					|| buf[offset + 1] != 0x20)
				return;

			// The status bytes used below are indexed from just after those two bytes.
			offset += 2;

			// Byte 10 of the status carries three flags: bit 1 selects a 25 fps rate, bit 4
			// drop-frame, bit 8 the tape flag.
			pal = ((buf[offset + 10] & 1) > 0);
			dropFrame = ((buf[offset + 10] & 4) > 0);
			tape = ((buf[offset + 10] & 8) > 0);

			// Four 2-digit fields come from bits 1-5, 6-11, 12-17 and 18-23 of timeCode. Values 1,
			// 2, 3 and 4 give "01:02:03:04", or "01:02:03;04" when drop-frame is set.
			String tc = makeString((timeCode & 0x3e) >> 1) + ":"
			 			+ makeString((timeCode & 0xfc0) >> 6) + ":"
			 			+ makeString((timeCode & 0x3f000) >> 12)
					+ (dropFrame ? ";" : ":")
				  	+ makeString((timeCode & 0xfc0000) >> 18);

			// The rate is 25 when the flag is set, otherwise 29.97.
			TimeValue tv = new TimeValue(tc, pal ? 25 : 29.97);

			// Update GUI stuff

			timecodePanel.updateTimecode(tv);

			// Bit 1 of status byte 0 is the local/remote flag and bit 32 the tape-out flag.
			// updateLocal also enables or disables the transport controls.
			statusPanel.updateLocal(buf[offset + 0] & 1, tape);
			statusPanel.updateTape(buf[offset + 0] & 32);

			// The first set bit wins, in the order 1, 4, 8, and maps to 0, 2 or 3. With none set,
			// mode 5 matches no case in updateMode, so the label goes blank when the slider is at
			// zero.
			int mode = 5;

			if ((buf[offset + 1] & 1) > 0)
				mode = 0;
			else if ((buf[offset + 1] & 4) > 0)
				mode = 2;
			else if ((buf[offset + 1] & 8) > 0)
				mode = 3;

			statusPanel.updateMode(mode);
			// Both flags come from status byte 8. updateSysAlarm runs after updateLock and writes
			// into the same label, so an alarm replaces "Lost Lock".
			statusPanel.updateLock(buf[offset + 8] & 64);
			statusPanel.updateSysAlarm(buf[offset + 8] & 2);
			statusPanel.updateNtsc(pal);
			// Every packet pushes the decoded rate into all four timecode editors; setRate returns
			// at once when the rate has not changed.
			editorPanel.updateRate(tv.getRate());

			TimeValue nt;
			TimecodeEditor manualEdit;

			if (editorPanel != null)
			{
				// In manual mode the typed duration is re-parsed and given the drop-frame state of
				// the incoming position. Parse failures are silently ignored.
				if (editorPanel.capturePanel.manualButton.isSelected())
				{
					try
					{
						manualEdit = editorPanel.capturePanel.duration;
						nt = new TimeValue(manualEdit.getRawText(), manualEdit
								.getRate());
						editorPanel.capturePanel.updateDropFrameState(
								manualEdit, nt, position.isDropFrame());
					}
					catch (Exception e)
					{
					}
				}
			}

			// Choose automatic/manual mode based on the tape flag when possible.

			if (tape == true)
			{
				// While the tape flag is set, manual mode is forced and the Automatic button
				// cannot be chosen.
				editorPanel.setAutomaticMode(false);
				editorPanel.capturePanel.automaticButton.setEnabled(false);
			}
			else
			{
				editorPanel.capturePanel.automaticButton.setEnabled(true);
			}

			// The first packet without the tape flag after a device change switches to automatic
			// mode once. Later packets leave the user's choice alone until updatePipelineSystem
			// clears modeInited.
			if (editorPanel.modeInited == false)
			{
				if (tape == false)
				{
					editorPanel.setAutomaticMode(true);
					editorPanel.modeInited = true;
				}
			}
		}
	}

	/**
	 * Pads to two digits: 7 gives "07", 12 stays "12". Values of three digits are not cut.
	 */
	private String makeString(int val)
	{
		return (val < 10) ? "0" + val : "" + val;
	}
	
	public void windowOpened(WindowEvent arg0)
	{
	}

	public void windowClosing(WindowEvent event)
	{
	}

	/**
	 * Stops the RTSP session and movie, saves the window position, then releases the parameter
	 * editor and the submit panel. This undoes what init set up.
	 */
	public void windowClosed(WindowEvent event)
	{
		disconnectTimecode();
		
		if (movie != null)
		{
			try
			{
				// Stopping and deactivating the movie stops the preview; a QuickTime error here is
				// ignored so the rest of the cleanup still runs.
				movie.stop();
				movie.setActive(false);
			}
			catch (StdQTException e)
			{
			}
		}

		Utils.saveWindowPos(sourceEditor.getSubmitPanel().getUsername(),
				"pipeline", this);

		if (parameterEditor != null)
		{
			parameterEditor.enableButton();
		}

		if (sourceEditor != null)
		{
			// Pairs with the true call in init, so the submit panel knows this dialog has gone.
			sourceEditor.getSubmitPanel().pipelineDialog(this, false);
		}
	}

	public void actionPerformed(ActionEvent arg0)
	{
	}

	public void windowIconified(WindowEvent arg0)
	{
	}

	public void windowDeiconified(WindowEvent arg0)
	{
	}

	public void windowActivated(WindowEvent arg0)
	{
	}

	public void windowDeactivated(WindowEvent arg0)
	{
	}

	/**
	 * Right-hand panel with the Capture and Settings tabs plus the submit and close buttons. It
	 * also holds the pipeline selection and connection logic that reaches back into the outer
	 * dialog's fields.
	 */
	private class EditorPanel extends JPanel implements ActionListener
	{
		private JDialog parent;
		private JTabbedPane tabPane;
		private SettingsPanel settingsPanel;
		private CapturePanel capturePanel;

		Parameter dialogParameter;

		private SaveAction saveAction;
		private JButton submitButton;
		private JButton closeButton;
		private Component spacer;
	  /**
	   * False until RecvUpd first switches to automatic mode for a device; updatePipelineSystem
	   * resets it for each new device.
	   */
	  public boolean modeInited = false;

		public EditorPanel(JDialog parent, Parameter dialogParameter)
		{
			this.dialogParameter = dialogParameter;
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			tabPane = new JTabbedPane();

			capturePanel = new CapturePanel();
			settingsPanel = new SettingsPanel();

			tabPane.addTab("Capture", capturePanel);
			tabPane.addTab("Settings", settingsPanel);

			add(tabPane);
			
			// The submit button starts disabled. Only handleTimecodeChange enables it, once the
			// timing values make a non-empty clip.
			submitButton = new JButton("Flip It!");
			submitButton.setAlignmentX(0.5f);
			submitButton.addActionListener(this);
			submitButton.setEnabled(false);

			closeButton = new JButton("Close");
			closeButton.setAlignmentX(0.5f);
			closeButton.addActionListener(this);
			// The Close button and the glue before it are shown only in automatic mode, where the
			// dialog stays open after each submit.
			closeButton.setVisible(false);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
			buttonPanel.add(Box.createHorizontalGlue());
			buttonPanel.add(submitButton);
			buttonPanel.add(spacer = Box.createHorizontalGlue());
			spacer.setVisible(false);
			buttonPanel.add(closeButton);
			buttonPanel.add(Box.createHorizontalGlue());
			
			add(Box.createVerticalStrut(10));
			add(buttonPanel);
		}

		/**
		 * Sets both radio buttons, the editor enablement and the bottom buttons. When the
		 * selection really changes, the radio listener also runs and re-checks the submit button
		 * through handleTimecodeChange.
		 */
		public void setAutomaticMode(boolean automatic)
		{
			capturePanel.automaticButton.setSelected(automatic);
			capturePanel.manualButton.setSelected(!automatic);
			capturePanel.updateTimeButtons();
			updateBottomButtons(automatic);
		}

		/**
		 * Automatic mode relabels the submit button "Add to Queue" and shows Close. Manual mode
		 * restores "Flip It!" and hides Close with its spacer.
		 */
		public void updateBottomButtons(boolean automatic)
		{
			if (automatic)
			{
				submitButton.setText("Add to Queue");

				closeButton.setVisible(true);
				spacer.setVisible(true);
			}
			else
			{
				submitButton.setText("Flip It!");
				
				closeButton.setVisible(false);
				spacer.setVisible(false);
			}
		}
		
		/**
		 * Called for each packet. All four editors take the rate, but each one only redraws when
		 * its rate has changed.
		 */
		public void updateRate(double rate)
		{
			capturePanel.markin.setRate(rate);
			capturePanel.markout.setRate(rate);
			capturePanel.autodur.setRate(rate);
			capturePanel.duration.setRate(rate);
		}

		public void setDuration(String val)
		{
			capturePanel.duration.setValue(new TimeValue(val));
		}

		public void setMarkIn(String val)
		{
			capturePanel.markin.setValue(new TimeValue(val));
		}

		public void setMarkOut(String val)
		{
			capturePanel.markout.setValue(new TimeValue(val));
		}

		// Assume same rate
		public void calcDuration()
		{
			// Example: mark in at 10 s and mark out at 5 s give a negative difference, clamped to
			// 0. The result uses the mark out's rate and drop-frame state.
			TimeValue in = capturePanel.markin.getValue();
			TimeValue out = capturePanel.markout.getValue();
			long duration = out.getTime() - in.getTime();

			if (duration <= 0)
				duration = 0;

			TimeValue newval = new TimeValue(duration, out.getRate(), out
					.isDropFrame());
			capturePanel.autodur.setValue(newval);
		}

		public void setCaptureVideo(boolean captureVideo)
		{
			capturePanel.captureVideo.setSelected(captureVideo);
		}

		public void setCaptureAudio(boolean captureAudio)
		{
			capturePanel.captureAudio.setSelected(captureAudio);
		}

		/**
		 * F1 and F2 share a button group, so exactly one of them ends up selected.
		 */
		public void setField2(boolean field2)
		{
			capturePanel.field1.setSelected(field2 ? false : true);
			capturePanel.field2.setSelected(field2);
		}

		public boolean manualMode()
		{
			return (capturePanel.manualButton.isSelected());
		}

		/**
		 * Indices outside the tabs are ignored. Index 0 is Capture and index 1 is Settings.
		 */
		public void setSelectedTab(int tab)
		{
			if (tab >= 0 && tab < tabPane.getTabCount())
			{
				tabPane.setSelectedIndex(tab);
			}
		}

		/**
		 * Capture tab holding the metadata editors, the two timing modes and their timecode
		 * editors. Its item listener and handleTimecodeChange keep the marks, duration and submit
		 * button consistent.
		 */
		public class CapturePanel extends JPanel implements ItemListener
		{

			public StringEditor tapeName;
			public StringEditor clipName;
			public TextEditor description;

			public StringEditor scene;
			public StringEditor take;
			public TextEditor notes;

			JRadioButton automaticButton;
			JRadioButton manualButton;
			ButtonGroup radioGroup;

			ButtonGroup fieldRadioGroup;

			public TimecodeEditor markin;
			public TimecodeEditor markout;
			public TimecodeEditor autodur;
			public TimecodeEditor duration;

			public JCheckBox captureVideo;
			public JCheckBox captureAudio;

			public JRadioButton field1;
			public JRadioButton field2;

			public CapturePanel()
			{
				tapeName = new StringEditor("Tape Name", "Untitled Tape");
				clipName = new StringEditor("Clip Name", "Untitled Clip");
				description = new TextEditor("Description", "");

				scene = new StringEditor("Scene", "");
				take = new StringEditor("Take", "");
				notes = new TextEditor("Notes", "");

				automaticButton = new JRadioButton("Automatic");
				// Manual mode is the starting selection; Automatic stays disabled until RecvUpd
				// sees a packet without the tape flag.
				manualButton = new JRadioButton("Manual", true);

				radioGroup = new ButtonGroup();
				fieldRadioGroup = new ButtonGroup();

				// The flags are connected, allowSetRate and allowSetTime. Mark In gets Mark/Goto
				// buttons and a rate box; Mark Out gets Mark/Goto only; autodur gets an alignment
				// spacer only; manual duration gets only a rate box.
				markin = new TimecodeEditor("Mark In", new TimeValue(0), true,
						true, true);
				markout = new TimecodeEditor("Mark Out", new TimeValue(0),
						true, false, true);
				autodur = new TimecodeEditor("Duration", new TimeValue(0),
						false, false, true);
				duration = new TimecodeEditor("Duration", new TimeValue(0),
						false, true, false);

				captureVideo = new JCheckBox("Video", true);
				captureAudio = new JCheckBox("Audio", true);

				field1 = new JRadioButton("F1", true);
				field2 = new JRadioButton("F2", false);

				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

				JPanel metadataPanel = new JPanel();
				metadataPanel.setAlignmentX(0);
				metadataPanel
						.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory
										.createTitledBorder("Metadata"),
								BorderFactory.createEmptyBorder(3, 3, 3, 3)));
				metadataPanel.setLayout(new BoxLayout(metadataPanel,
						BoxLayout.Y_AXIS));

				metadataPanel.add(tapeName);
				metadataPanel.add(clipName);
				metadataPanel.add(description);
				metadataPanel.add(scene);
				metadataPanel.add(take);
				metadataPanel.add(notes);

				add(metadataPanel);

				// Timecode Fields Panel
				JPanel timePanel = new JPanel();
				timePanel.setAlignmentX(0);
				timePanel
						.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory
										.createTitledBorder("Timecode"),
								BorderFactory.createEmptyBorder(3, 3, 3, 3)));
				timePanel.setLayout(new BoxLayout(timePanel, BoxLayout.Y_AXIS));

				// Set Alignments
				automaticButton.setAlignmentX(0);
				manualButton.setAlignmentX(0);
				markin.setAlignmentX(0);
				markout.setAlignmentX(0);
				autodur.setAlignmentX(0);
				duration.setAlignmentX(0);

				// Attach listener
				automaticButton.addItemListener(this);
				manualButton.addItemListener(this);

				// Automatic/manual radio button group
				radioGroup = new ButtonGroup();
				radioGroup.add(automaticButton);
				radioGroup.add(manualButton);

				// Automatic mode cannot be chosen until RecvUpd enables it from a packet without
				// the tape flag.
				automaticButton.setEnabled(false);

				// Add stuff to panel
				timePanel.add(automaticButton);
				timePanel.add(markin);
				timePanel.add(markout);
				timePanel.add(autodur);
				timePanel.add(manualButton);
				timePanel.add(duration);

				add(timePanel);

				// Capture Panel
				JPanel capturePanel = new JPanel();
				capturePanel.setAlignmentX(0);
				capturePanel
						.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory
										.createTitledBorder("Capture"),
								BorderFactory.createEmptyBorder(3, 3, 3, 3)));
				capturePanel.setLayout(new BoxLayout(capturePanel,
						BoxLayout.X_AXIS));

				fieldRadioGroup = new ButtonGroup();
				fieldRadioGroup.add(field1);
				fieldRadioGroup.add(field2);

				// Runs once so the editors' enabled state matches the initial manual selection.
				updateTimeButtons();
			}

			/**
			 * Exactly one timing mode is editable: the marks and computed duration in automatic
			 * mode, or the typed duration in manual mode.
			 */
			private void updateTimeButtons()
			{
				boolean automode = automaticButton.isSelected();

				Utils.setWidgetEnabled(markin, automode);
				Utils.setWidgetEnabled(markout, automode);
				Utils.setWidgetEnabled(autodur, automode);
				Utils.setWidgetEnabled(duration, !automode);
			}

			/**
			 * Recomputes the dependent timing value after an edit and decides whether submission
			 * is allowed. Any parse error leaves allowFlipIt false, which disables the submit
			 * button.
			 */
			public void handleTimecodeChange(Object source)
			{
				TimeValue in;
				TimeValue out;
				TimeValue dur;
				long value;
				boolean allowFlipIt = false;

				if (automaticButton.isSelected())
				{
					try
					{
						in = new TimeValue(markin.getRawText(), markin.getRate());
						out = new TimeValue(markout.getRawText(), markout.getRate());
						dur = new TimeValue(autodur.getRawText(), autodur.getRate());

						// A change to mark in first copies its drop-frame state to mark out and
						// duration, so the subtraction compares like values. Duration then becomes
						// out minus in, clamped at 0.
						if (source == markin)
						{
							out = updateDropFrameState(markout, out, in.isDropFrame());
							dur = updateDropFrameState(autodur, dur, in.isDropFrame());

							value = out.getTime() - in.getTime();
							if (value <= 0)
								value = 0;

							dur = new TimeValue(value, out.getRate(), out
									.isDropFrame());
							autodur.setValue(dur);
						}

						if (source == markout)
						{
							value = out.getTime() - in.getTime();
							if (value <= 0)
								value = 0;

							dur = new TimeValue(value, out.getRate(), out
									.isDropFrame());
							autodur.setValue(dur);
						}

						// A typed duration moves mark out instead: out = in + duration, keeping
						// out's rate and drop-frame state.
						if (source == autodur)
						{
							long luOut = in.getTime() + dur.getTime();
							out = new TimeValue(luOut, out.getRate(), out
									.isDropFrame());
							markout.setValue(out);
						}


						// Automatic submission needs mark out strictly after mark in. Equal marks
						// leave the button disabled.
						if (in.getTime() < out.getTime())
							allowFlipIt = true;
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					try
					{
						dur = new TimeValue(duration.getRawText(), duration
								.getRate());

						// Manual submission needs a duration above zero.
						if (dur.getTime() > 0)
							allowFlipIt = true;
					}
					catch (Exception e)
					{
					}
				}

				editorPanel.submitButton.setEnabled(allowFlipIt);
			}

			/**
			 * Rebuilds the value with the wanted drop-frame flag and pushes it into the editor
			 * only when the flag differs. It returns whichever value is current, so callers use
			 * the result rather than their old reference.
			 */
			public TimeValue updateDropFrameState(TimecodeEditor editor,
					TimeValue tv, boolean dropFrame)
			{

				if (tv.isDropFrame() != dropFrame)
				{
					tv = new TimeValue(tv.getTime(), tv.getRate(), dropFrame);
					editor.setValue(tv);
				}

				return tv;
			}

			public void itemStateChanged(ItemEvent e)
			{
				Object source = e.getSource();

				// Selecting one radio button also deselects the other. Ignoring the DESELECTED
				// event keeps each change from being handled twice.
				if (e.getStateChange() != ItemEvent.SELECTED)
					return; // only handle clicks.

				if (source == automaticButton || source == manualButton)
				{
					updateTimeButtons();
					updateBottomButtons(source == automaticButton);
					handleTimecodeChange(source);
				}
			}

		}

		/**
		 * Settings tab with the pipeline chooser, the path label and the device protocol values
		 * that SaveAction stores and submitMessage sends.
		 */
		public class SettingsPanel extends JPanel
		{
			private SaveAction saveAction;
			public JLabel pipelinePath;
			public JButton pipelineSelect;
			public NumberEditor prerollEditor;
			public NumberEditor offsetEditor;
			public JCheckBox abortCheckbox;
			public JCheckBox anamorphicCheckbox;

			public SettingsPanel()
			{
				// Defaults are a preroll of 2 seconds and an offset of 0 frames. init overwrites
				// them when the stored label has values.
				prerollEditor = new NumberEditor("Preroll", 2, "seconds");
				offsetEditor = new NumberEditor("Offset", 0, "frames");
				abortCheckbox = new JCheckBox("Abort on dropped frames", false);
				anamorphicCheckbox = new JCheckBox("Set anamorphic flag", false);

				setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

				// Create toolbar
				JToolBar toolbar = new JToolBar();
				toolbar.setAlignmentX(0);
				toolbar.setFloatable(false);

				toolbar.add(saveAction = new SaveAction(
								parent)).setToolTipText("Save as custom source");

				add(toolbar);

				// Add Path
				JPanel pathPanel = new JPanel();
				pathPanel
						.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory
										.createTitledBorder("Pipeline Device"),
								BorderFactory.createEmptyBorder(3, 3, 3, 3)));
				pathPanel.setLayout(new BoxLayout(pathPanel, BoxLayout.Y_AXIS));
				pathPanel.setAlignmentX(0);

				JPanel tmpPanel = new JPanel();
				tmpPanel.setLayout(new BoxLayout(tmpPanel, BoxLayout.X_AXIS));

				pipelineSelect = new JButton("Select...");
				// The button's listener is the enclosing EditorPanel, whose actionPerformed routes
				// this source to selectPipeline.
				pipelineSelect.addActionListener(EditorPanel.this);

				tmpPanel.add(pipelineSelect);
				tmpPanel.add(Box.createRigidArea(new Dimension(10, 0)));

				// Label showing the selected pipeline path
				pipelinePath = new JLabel(
						"Press \"Select\" to choose a Pipeline")
				{
					// The maximum height is capped at the preferred height so BoxLayout stretches
					// the label only horizontally. The same pattern recurs throughout this dialog.
					public Dimension getMaximumSize()
					{
						return new Dimension(super.getMaximumSize().width,
								super.getPreferredSize().height);
					}
				};

				tmpPanel.add(pipelinePath);
				tmpPanel.add(Box.createHorizontalGlue());

				pathPanel.add(tmpPanel);
				add(pathPanel);

				JPanel settingsPanel = new JPanel();
				settingsPanel
						.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory
										.createTitledBorder("Device Protocol"),
								BorderFactory.createEmptyBorder(3, 3, 3, 3)));
				settingsPanel
						.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
				settingsPanel.setAlignmentX(0);

				// Add Preroll and Offset Editors

				settingsPanel.add(prerollEditor);
				settingsPanel.add(offsetEditor);

				settingsPanel.add(Box.createVerticalStrut(10));

				JPanel tmpPanel2 = new JPanel();
				tmpPanel2.setLayout(new BoxLayout(tmpPanel2, BoxLayout.X_AXIS));

				tmpPanel2.add(abortCheckbox);
				tmpPanel2.add(anamorphicCheckbox);
				tmpPanel2.add(Box.createHorizontalGlue());

				settingsPanel.add(tmpPanel2);

				add(settingsPanel);
			}

		}

		/**
		 * Writes the current settings into the first label of the selected stream's protocol,
		 * creating the label and any missing parameter. It then asks the submit panel to save the
		 * stream.
		 */
		public class SaveAction extends AbstractAction
		{
			JDialog parent;

			public SaveAction(JDialog parent)
			{
				super("", Resource
						.loadIcon("toolbarButtonGraphics/general/Save16.gif"));
				this.parent = parent;
			}

			public void actionPerformed(ActionEvent e)
			{
				// Get From Stream
				Stream stream = sourceEditor.getSelectedStream();
				SubmitPanel submitPanel = sourceEditor.getSubmitPanel();
				Protocol protocol = stream.getProtocol();

				// Get Selected Label or Create a new one
				Label[] labels = protocol.getLabels();
				Label label;

				// A stream without labels gets a new "Pipeline Settings" label. Otherwise the
				// first label is updated in place, the same one init reads.
				if (labels.length == 0)
				{
					label = protocol.addLabel();
					label.setName("Pipeline Settings");
				}
				else
				{
					label = labels[0];
				}

				String sValue;
				double nValue;
				boolean bValue;
				boolean automaticMode;
				Parameter param;

				sValue = editorPanel.settingsPanel.pipelinePath.getText();

				// Each value follows the same pattern: look the parameter up, add it with a type
				// and default if missing, then overwrite its value.
				if ((param = label.getParameter("path")) == null)
				{
					param = label.addParameter("path", "text", "Path", "");
				}

				param.setValue(sValue);

				nValue = editorPanel.settingsPanel.prerollEditor.getValue();

				if ((param = label.getParameter("preroll")) == null)
				{
					param = label.addParameter("preroll", "numeric",
							"Preroll", "2");
				}
				param.setValue(nValue);

				nValue = editorPanel.settingsPanel.offsetEditor.getValue();

				if ((param = label.getParameter("offset")) == null)
				{
					param = label.addParameter("offset", "numeric",
							"Offset", "0");
				}
				param.setValue(nValue);

				bValue = editorPanel.settingsPanel.abortCheckbox
						.isSelected();

				if ((param = label.getParameter("abort")) == null)
				{
					param = label.addParameter("abort", "boolean",
							"Offset", "0");
				}
				param.setValue(bValue);

				bValue = editorPanel.settingsPanel.anamorphicCheckbox
						.isSelected();

				if ((param = label.getParameter("anamorphic")) == null)
				{
					param = label.addParameter("anamorphic", "boolean",
							"Offset", "0");
				}
				param.setValue(bValue);

				automaticMode = !editorPanel.manualMode();

				if ((param = label.getParameter("automatic")) == null)
				{
					param = label.addParameter("automatic", "boolean",
							"Automatic", "0");
				}
				param.setValue(automaticMode);

				// Only the active mode's timing is written. Values saved earlier in the other mode
				// stay in the label, and init ignores them.
				if (automaticMode)
				{
					if ((param = label.getParameter("markin")) == null)
					{
						param = label.addParameter("markin", "time",
								"Mark In", "0");
					}
					param
							.setValue(editorPanel.capturePanel.markin
									.getTimeValueString());

					if ((param = label.getParameter("markout")) == null)
					{
						param = label.addParameter("markout", "time",
								"Mark Out", "0");
					}
					param
							.setValue(editorPanel.capturePanel.markout
									.getTimeValueString());

				}
				else
				{
					if ((param = label.getParameter("duration")) == null)
					{
						param = label.addParameter("duration", "time",
								"Duration", "0");
					}
					param
							.setValue(editorPanel.capturePanel.duration
									.getTimeValueString());
				}

				bValue = editorPanel.capturePanel.captureAudio
						.isSelected();

				if ((param = label.getParameter("audio")) == null)
				{
					param = label.addParameter("audio", "boolean",
							"Capture Audio", "true");
				}
				param.setValue(bValue);

				bValue = editorPanel.capturePanel.captureVideo
						.isSelected();

				if ((param = label.getParameter("video")) == null)
				{
					param = label.addParameter("video", "boolean",
							"Capture Video", "true");
				}
				param.setValue(bValue);

				bValue = editorPanel.capturePanel.field2.isSelected();

				if ((param = label.getParameter("field2")) == null)
				{
					param = label.addParameter("field2", "boolean",
							"Field 2", "false");
				}
				param.setValue(bValue);

				// The stream is saved only after every parameter is written, so the save includes
				// all of them.
				submitPanel.saveStream(PipelineDialog.this);
			}
		}

		/**
		 * Shows the protocol's file chooser until the user cancels or picks a device that is
		 * reachable and free, then connects to it.
		 */
		private void selectPipeline()
		{
			// The wait cursor covers building the chooser and its file system view, and is reset
			// before the chooser opens.
			getTopLevelAncestor().setCursor(
					Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Protocol protocol = sourceEditor.getSelectedProtocol();

			JFileChooser chooser = new ProtocolFileChooser(sourceEditor
					.getFileSystemView(protocol));
			chooser.setDialogTitle("Select Pipeline Device");
			chooser.setApproveButtonText("Select");
			chooser.setApproveButtonMnemonic('S');
			chooser.setApproveButtonToolTipText("Select");

			getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());

			// A rejected choice reopens the chooser; only cancel or a successful connection leaves
			// the loop.
			while (true)
			{
				int returnVal = chooser
						.showDialog(PipelineDialog.this, null);

				if (returnVal != JFileChooser.APPROVE_OPTION)
					return;

				chooser.getSelectedFiles();
				File selectedFile = chooser.getSelectedFile();

				String userData;
				// The chooser's result is cast to ProtocolFile. Its user data is preferred as the
				// path, and the absolute path is the fallback.
				userData = ((ProtocolFile) selectedFile).getUserData();
				if (userData == null || userData == "")
				{
					userData = selectedFile.getAbsolutePath();
				}

				String tmp = userData;
				int i;
				
				if ((i = tmp.lastIndexOf('/')) >= 0) tmp = tmp.substring(0,i); 

				String status = PipelineDialog.this.sourceEditor
						.getPipelineStatus(tmp);

				// Both status checks are skipped for the device already connected, so re-selecting
				// it only updates the path and channel.
				if (tmp.equals(PipelineDialog.this.name) == false
						&& status.length() == 0)
				{
					JOptionPane.showMessageDialog(this,
							"Pipeline \"" + tmp + "\" off-line or not found.",
							"Status", JOptionPane.INFORMATION_MESSAGE);
					continue;
				}

				if (tmp.equals(PipelineDialog.this.name) == false
						&& status.charAt(0) != 'I')
				{
					JOptionPane.showMessageDialog(this,
							"Pipeline \"" + tmp + "\" is already in use.",
							"Status", JOptionPane.INFORMATION_MESSAGE);
					continue;
				}

				// The full path including its channel is passed on, so the path label, source
				// field and info panel show the chosen channel.
				updatePipelineSystem(userData);
				break;
			}
		}

		/**
		 * Records the chosen path everywhere it is shown. It reconnects only when the device part
		 * differs from the current name, then resets modeInited so the next packet can pick the
		 * mode again.
		 */
		public void updatePipelineSystem(String path)
		{

			// Temporarily save path ( same as do on select file )
			settingsPanel.pipelinePath.setText(path);
			// The source editor's text field mirrors the path, and the submit panel re-evaluates
			// its metadata button from it.
			sourceEditor.field.setText(path);
			sourceEditor.submitPanel.updateMetaDataButtonEnable();

			// strip channel name

			String tmp = path;
			int i;

			if ((i = tmp.lastIndexOf('/')) >= 0) tmp = tmp.substring(0,i);
			
			// Channel changes on the same device keep the current preview and timecode link.
			if (tmp.equals(name) == false)
			{
				name = tmp;
				hostname = sourceEditor.getPipelineHost(name);

				// netAddress
				inetAddress = sourceEditor.getPipelineInetAddress(
						PipelineDialog.this, hostname);

				// A failed address lookup leaves the dialog without a preview, but name has
				// already been updated.
				if (inetAddress != null)
				{
					// Addresses starting with 169.254 are in the link-local range, so a route for
					// it is added before QuickTime and RTSP connect.
					if (inetAddress.getHostAddress().startsWith("169.254"))
					{
						Utils.addLinkLocalRoute();
					}

					setMovie();
				}

			}

			infoPanel.updatePipelineInfo(path);
			modeInited = false;
		}

		/**
		 * One listener serves three buttons; each branch tests its own source.
		 */
		public void actionPerformed(ActionEvent arg0)
		{
			if (arg0.getSource() == settingsPanel.pipelineSelect)
				selectPipeline();

			if (arg0.getSource() == submitButton)
				submitMessage();

			if (arg0.getSource() == closeButton)
				PipelineDialog.this.dispose();

		}

	}

	/**
	 * Row of colored status labels that RecvUpd refreshes on each packet. GridLayout with one row
	 * puts the five labels side by side at equal width.
	 */
	private class StatusPanel extends JPanel
	{
		private JLabel mode;
		private JLabel local;
		private JLabel tape;
		private JLabel lock;
		private JLabel ntsc;

		class StatusLabel extends JLabel
		{
			public StatusLabel(Color color)
			{
				setOpaque(true);
				setBackground(Color.black);
				setForeground(color);
				setFont(new Font("Helvetica", Font.BOLD, 12));
				setHorizontalAlignment(JLabel.CENTER);
			}

			public Dimension getMaximumSize()
			{
				return new Dimension(super.getMaximumSize().width,
						super.getPreferredSize().height);
			}
		}

		public StatusPanel()
		{
			setLayout(new GridLayout(1, 1));
			setAlignmentX(0.5f);

			mode = new StatusLabel(Color.green);
			local = new StatusLabel(Color.green);
			tape = new StatusLabel(Color.red);
			lock = new StatusLabel(Color.red);
			ntsc = new StatusLabel(Color.green);

			add(mode);
			add(tape);
			add(lock);
			add(ntsc);
			add(local);
		}

		/**
		 * A nonzero slider value is shown as a speed factor: 10^(speed/32 - 2), capped at 3. 64
		 * gives "1.0X", 16 gives "0.032X", -64 gives "-1.0X" and 80 is capped to "3.0X". At zero
		 * the packet mode decides the text.
		 */
		public void updateMode(int m)
		{
			String st = "";
			int speed = playerControlsPanel.getVarSpeed();

			if (speed != 0)
			{
				if (speed < 0)
				{
					st += "-";
					speed = Math.abs(speed);
				}

				double val = Math.pow((double) 10, speed / 32.0 - 2.0);

				if (val > 3)
					val = 3;

				NumberFormat fmt = NumberFormat.getNumberInstance();

				// Slower factors get more decimals: three below 0.2, two below 1.0, otherwise one.
				int numPlaces = val < .2 ? 3 : (val < 1.0 ? 2 : 1);

				fmt.setMaximumFractionDigits(numPlaces);
				fmt.setMinimumFractionDigits(numPlaces);

				st += fmt.format(val) + "X";
			}
			else
			{
				switch (m)
				{

					case 0:
						st = "Play";
						break;

					case 2:
						st = "FastFwd";
						break;

					case 3:
						st = "Rewind";
						break;

				}
			}

			mode.setText(st);
		}

		/**
		 * loc 0 means remote. While the tape is out the label is cleared, and in both cases the
		 * transport controls are enabled only for a remote device with tape in.
		 */
		public void updateLocal(int loc, boolean tape_out)
		{
			boolean remote = (loc == 0);

			if (tape_out)
			{
				local.setText("");
			}
			else
			{
				local.setForeground(remote ? Color.green : Color.red);
				local.setText(remote ? "Remote" : "Local");
			}

			playerControlsPanel.enableToolBar(remote && !tape_out);
		}

		public void updateTape(int t)
		{
			tape.setText(t > 0 ? "Tape Out" : "");
		}

		public void updateLock(int t)
		{
			lock.setText(t > 0 ? "Lost Lock" : "");
		}

		/**
		 * Only ever sets text; when the alarm clears, the next updateLock call blanks or resets
		 * the label.
		 */
		public void updateSysAlarm(int t)
		{
			if (t > 0)
				lock.setText("SysAlarm");
		}

		public void updateNtsc(boolean pal)
		{
			ntsc.setText(pal ? "PAL" : "NTSC");
		}

		public Dimension getMaximumSize()
		{
			return new Dimension(super.getMaximumSize().width,
					super.getPreferredSize().height);
		}

	}

	/**
	 * Shows the connected device, its codec and the factories selected in the submit panel.
	 */
	private class InfoPanel extends JPanel
	{
		private DefaultListModel factoryListModel;
		private JLabel pipelineName;
		private JLabel codec;

		public InfoPanel()
		{
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			JPanel panel = new JPanel();
			panel
					.setBorder(BorderFactory.createCompoundBorder(
							BorderFactory
									.createTitledBorder("Pipeline Device"),
							BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

			pipelineName = new JLabel(
					"Press \"Select\" on Settings Tab to choose a Pipeline");
			panel.add(pipelineName);
			panel.add(Box.createHorizontalGlue());

			codec = new JLabel();
			panel.add(codec);

			add(panel);

			panel = new JPanel();
			panel
					.setBorder(BorderFactory.createCompoundBorder(
							BorderFactory.createTitledBorder("Factory Info"),
							BorderFactory.createEmptyBorder(3, 3, 3, 3)));
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

			factoryListModel = new DefaultListModel();
			JList list = new JList(factoryListModel);
			list.setBackground(panel.getBackground());

			// Don't allow selection
			list.setSelectionModel(new DefaultListSelectionModel()
			{
				public void setSelectionInterval(int index0, int index1)
				{
				}

				public void addSelectionInterval(int index0, int index1)
				{
				}
			});

			JScrollPane scrollPane = new JScrollPane(list);
			scrollPane.setPreferredSize(new Dimension(200, 40));

			panel.add(scrollPane);

			add(panel);

			updateFactories();
		}

		/**
		 * The first path segment is the device and the second the codec. With no second segment
		 * the codec label keeps its previous text.
		 */
		public void updatePipelineInfo(String path)
		{
			String[] str = path.split("/");

			pipelineName.setText("Connected to: " + str[0]);

			if (str.length > 1)
				codec.setText("Codec: " + str[1]);
		}

		/**
		 * With exactly one factory, its name and description get their own rows. Otherwise each
		 * factory is listed by toString, and none leaves the list empty.
		 */
		public void updateFactories()
		{
			Factory[] factories = sourceEditor.getSubmitPanel()
					.getSelectedFactories();
			factoryListModel.clear();

			if (factories.length == 1)
			{
				factoryListModel.addElement("Name: " + factories[0].getName());
				factoryListModel.addElement("Description: "
						+ factories[0].getDescription());
			}
			else
			{
				for (int i = 0; i < factories.length; i++)
				{
					factoryListModel.addElement(factories[i].toString());
				}
			}

		}

		/**
		 * The preferred width is fixed at 200 so long factory strings do not widen the player
		 * column.
		 */
		public Dimension getPreferredSize()
		{
			return new Dimension(200, super.getPreferredSize().height);
		}

		public Dimension getMaximumSize()
		{
			return new Dimension(super.getMaximumSize().width,
					super.getPreferredSize().height);
		}

	}

	/**
	 * Large green timecode readout. updateTimecode fills it from packets and execute fills it from
	 * the movie's current time.
	 */
	private class TimecodePanel extends JPanel implements MovieDrawingComplete
	{
		private JLabel label;

		public TimecodePanel() throws QTException
		{
			setLayout(new GridLayout(1, 1));
			setAlignmentX(0.5f);

			label = new JLabel("00:00:00:00")
			{
				public Dimension getMaximumSize()
				{
					return new Dimension(super.getMaximumSize().width,
							super.getPreferredSize().height);
				}
			};

			label.setOpaque(true);
			label.setBackground(Color.black);
			label.setForeground(Color.green);
			label.setFont(new Font("Helvetica", Font.BOLD, 14));
			label.setHorizontalAlignment(JLabel.CENTER);

			add(label);
		}

		public Dimension getMaximumSize()
		{
			return new Dimension(super.getMaximumSize().width,
					super.getPreferredSize().height);
		}

		/**
		 * Also stores the value as the dialog's position, the point Bump and Mark work from.
		 */
		public void updateTimecode(TimeValue tv)
		{
			position = tv;
			label.setText(position.toTimeCode());
		}

		/**
		 * The movie time is scaled to 100-nanosecond units: at time scale 600, time 600 gives
		 * 10,000,000, or one second. The result replaces position, and the return value is always
		 * 0.
		 */
		public int execute(Movie movie)
		{
			try
			{
				int timeScale = movie.getTimeScale();
				long time = movie.getTime();
	
				// "1E07" converts movie time units to 100 nanosecond units.
				long newtime = Math.round(((double) time * 10000000) / timeScale);
	
				position = new TimeValue(newtime, rate, false);
				label.setText(position.toTimeCodeRate());
			}
			catch (StdQTException e)
			{
	
			}

			return 0;
		}
	}


	/**
	 * Transport buttons and a variable-speed slider that forward to the dialog's command methods.
	 * Both start disabled until a packet reports a remote device with tape in.
	 */
	private class PlayerControlsPanel extends JPanel implements ActionListener,
			ChangeListener
	{
		JToolBar toolbar;
		JButton rewindButton;
		JButton stepBackButton;
		JButton playButton;
		JButton stepForwardButton;
		JButton fastForwardButton;
		JButton pauseButton;
		JButton stopButton;

		JSlider slider;

		public PlayerControlsPanel()
		{
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

			toolbar = new JToolBar();

			toolbar.setFloatable(false);

			String buttonPath = "toolbarButtonGraphics/media/";

			rewindButton = new JButton(Resource
					.loadIcon(buttonPath + "Rewind16.gif"));
			stepBackButton = new JButton(Resource
					.loadIcon(buttonPath + "StepBack16.gif"));
			playButton = new JButton(Resource
					.loadIcon(buttonPath + "Play16.gif"));
			stepForwardButton = new JButton(Resource
					.loadIcon(buttonPath + "StepForward16.gif"));
			fastForwardButton = new JButton(Resource
					.loadIcon(buttonPath + "FastForward16.gif"));
			pauseButton = new JButton(Resource
					.loadIcon(buttonPath + "Pause16.gif"));
			stopButton = new JButton(Resource
					.loadIcon(buttonPath + "Stop16.gif"));

			// Variable speed slider
			slider = new JSlider(-80, 80, 0);

			// Tool tips
			rewindButton.setToolTipText("Rewind");
			stepBackButton.setToolTipText("Step Back");
			playButton.setToolTipText("Play");
			stepForwardButton.setToolTipText("Step Forward");
			fastForwardButton.setToolTipText("Fast Forward");
			pauseButton.setToolTipText("Pause");
			stopButton.setToolTipText("Stop");

			rewindButton.addActionListener(this);
			stepBackButton.addActionListener(this);
			playButton.addActionListener(this);
			stepForwardButton.addActionListener(this);
			fastForwardButton.addActionListener(this);
			pauseButton.addActionListener(this);
			stopButton.addActionListener(this);

			// The slider runs from -80 to 80. Its sign picks forward or reverse and its magnitude
			// is the speed byte.
			slider.addChangeListener(this);

			toolbar.add(rewindButton);
			toolbar.add(stepBackButton);
			toolbar.add(playButton);
			toolbar.add(stepForwardButton);
			toolbar.add(fastForwardButton);
			toolbar.add(stopButton);

			// Disabled at start; StatusPanel.updateLocal enables it once a packet reports a remote
			// device with tape in.
			enableToolBar(false);

			add(Box.createHorizontalGlue());
			add(toolbar);
			add(Box.createHorizontalGlue());

			add(Box.createVerticalStrut(5));

			JPanel sliderPanel = new JPanel();
			sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.X_AXIS));
			int n = 20;
			sliderPanel.add(Box.createHorizontalStrut(n));
			sliderPanel.add(slider);
			sliderPanel.add(Box.createHorizontalStrut(n));

			add(sliderPanel);

			add(Box.createVerticalGlue());
		}

		public boolean playerControlsEnabled()
		{
			return toolbar.isEnabled();
		}

		public void enableToolBar(boolean enabled)
		{
			Utils.setWidgetEnabled(toolbar, enabled);
			slider.setEnabled(enabled);
		}

		public int getVarSpeed()
		{
			return slider.getValue();
		}

		public void actionPerformed(ActionEvent e)
		{
			// A non-zero slider is reset first. Its change event sends a zero-speed command before
			// the button's own command goes out.
			slider.setValue(0);
			if (e.getSource() == rewindButton)
				PipelineDialog.this.Rewind();
			if (e.getSource() == stepBackButton)
				PipelineDialog.this.StepBack();
			if (e.getSource() == playButton)
				PipelineDialog.this.Play();
			if (e.getSource() == stepForwardButton)
				PipelineDialog.this.StepForward();
			if (e.getSource() == fastForwardButton)
				PipelineDialog.this.FastForward();
			if (e.getSource() == pauseButton)
				PipelineDialog.this.Pause();
			if (e.getSource() == stopButton)
				PipelineDialog.this.Stop();
		}

		/**
		 * Each slider move sends a variable-speed command. updateMode(0) then refreshes the speed
		 * text, which takes priority over the mode while the slider is off zero.
		 */
		public void stateChanged(ChangeEvent e)
		{
			int sl = ((JSlider) e.getSource()).getValue();

			if (sl >= 0)
				PipelineDialog.this.VarFwd((byte) sl);
			else
				PipelineDialog.this.VarRev((byte) -sl);

			statusPanel.updateMode(0);
		}

	}

	/**
	 * One labelled timecode field with an optional rate box and Mark/Goto buttons. It keeps a
	 * parsed TimeValue in step with the text, which is committed on Enter, focus loss or getValue.
	 */
	public class TimecodeEditor extends JPanel implements ActionListener,
			ItemListener, DocumentListener, FocusListener
	{
		/**
		 * Index 0, "Time", does not parse as a number, so getRate reports it as rate 0 and values
		 * are shown as plain time rather than timecode.
		 */
		final String rates[] =
		{ "Time", "1", "3", "5", "10", "15", "20", "23.976", "24", "25",
		 "29.97", "30", "50", "59.94", "60.00" };

		TimeValue value;
		private JButton markButton;
		private JButton gotoButton;
		TimeField field;
		JComboBox rateCombo;

		private double rate = 29.97;
		/**
		 * Last rate applied through setRate or a rate-box change. setRate returns early when asked
		 * for this same rate.
		 */
		double oldRate = 0;

		public TimecodeEditor(String label, TimeValue value, boolean connected,
				boolean allowSetRate, boolean allowSetTime)
		{
			this.value = value;

			setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

			add(new JLabel(label + ": ", JLabel.RIGHT)
			{
				final int width = 75;

				public Dimension getPreferredSize()
				{
					return new Dimension(width, super.getPreferredSize().height);
				}

				public Dimension getMaximumSize()
				{
					return new Dimension(width, super.getPreferredSize().height);
				}

				public Dimension getMinimummSize()
				{
					return new Dimension(width, super.getPreferredSize().height);
				}
			});

			// Rows without Mark/Goto but with an editable time get a 105-pixel spacer, so their
			// fields line up with the connected rows.
			if (connected)
			{
				markButton = new JButton("Mark");
				Insets insets = markButton.getMargin();
				// Mark's margins are narrowed by 7 pixels on each side. Goto reuses the same
				// Insets, so both buttons match.
				insets.left -= 7;
				insets.right -= 7;
				markButton.setMargin(insets);

				markButton.addActionListener(this);
				add(markButton);
				add(Box.createRigidArea(new Dimension(5, 0)));

				gotoButton = new JButton("Goto");
				gotoButton.setMargin(insets);

				gotoButton.addActionListener(this);
				add(gotoButton);
				add(Box.createRigidArea(new Dimension(5, 0)));

			}
			else if (allowSetTime)
			{
				add(Box.createRigidArea(new Dimension(105, 0)));
			}

			rate = value.getRate();
			// A rate of 0 shows the value as plain time; any other rate shows timecode.
			String tval = rate == 0 ? value.toString() : value.toTimeCode();
			field = new TimeField(tval, rate)
			{
				public Dimension getMaximumSize()
				{
					return getPreferredSize();
				}

				public Dimension getMinimummSize()
				{
					return getPreferredSize();
				}
			};

			field.addActionListener(this);
			field.addDocumentListener(this);
			field.addFocusListener(this);
			add(field);

			add(Box.createRigidArea(new Dimension(5, 0)));
			// The rate box is created even when it is not shown, because setRate and getRate
			// always read it.
			rateCombo = new JComboBox(rates)
			{
				public Dimension getPreferredSize()
				{
					int width = Utils.isMac() ? 68 : 63;

					return new Dimension(width, super.getPreferredSize().height);
				}

				public Dimension getMaximumSize()
				{
					return getPreferredSize();
				}
			};

			// The initial rate is applied before the item listener is attached, so building the
			// editor does not run a rate conversion.
			setRate(rate);
			rateCombo.addItemListener(this);

			if (allowSetRate)
			{
				add(rateCombo);
				add(Box.createRigidArea(new Dimension(2, 0)));
				add(new JLabel("fps"));

				add(Box.createRigidArea(new Dimension(5, 0)));
			}

			add(Box.createHorizontalGlue());
		}

		/**
		 * Commits the field text first by running the Enter handling, so the returned value
		 * matches what is typed even if Enter was never pressed.
		 */
		public TimeValue getValue()
		{
			ActionEvent event = new ActionEvent(field, 0, "");
			actionPerformed(event);

			return value;
		}

		public String getRawText()
		{
			return field.getText();
		}

		/**
		 * Commits like getValue, then formats as plain time at rate 0 or as timecode with its rate
		 * otherwise.
		 */
		public String getTimeValueString()
		{
			TimeValue nTime = getValue();
			String tval = nTime.getRate() == 0 ? nTime.toString() : nTime
					.toTimeCodeRate();
			return tval;
		}

		public String toString()
		{
			return getTimeValueString();
		}

		/**
		 * The field's rate is set before its text, so the text is taken with the new rate; setRate
		 * then moves the rate box.
		 */
		public void setValue(TimeValue theValue)
		{
			value = theValue;
			double rate = value.getRate();
			String tval = rate == 0 ? value.toString() : value.toTimeCode();
			field.setRate(rate);
			field.setText(tval);

			setRate(rate);
		}

		/**
		 * When the rate is not in the list, rate and oldRate still change but the box keeps its
		 * old selection. Rate 0 selects "Time". Changing the selection fires itemStateChanged with
		 * oldRate already updated.
		 */
		public void setRate(double val)
		{
			if (val == oldRate)
			{ // only update display if the value has changed
				return;
			}

			rate = oldRate = val;
	
			if (val > 0)
			{
				for (int i = 1; i < rates.length; i++)
				{
					if (new Double(rates[i]).doubleValue() == val)
					{
						rateCombo.setSelectedIndex(i);
						return;
					}
				}
			}
			else
			{
				rateCombo.setSelectedIndex(0);
				return;
			}
		}

		/**
		 * Reads the rate from the box rather than the rate field: "29.97" gives 29.97 and "Time"
		 * gives 0.
		 */
		public double getRate()
		{
			String s = (String) rateCombo.getSelectedItem();
			double val;

			try
			{
				val = new Double(s).doubleValue();
			}
			catch (NumberFormatException e)
			{
				val = 0;
			}

			return val;
		}

		/**
		 * Handles Goto, Mark and a commit of the typed text. A commit may fix the rate for
		 * drop-frame text first; otherwise it normalizes, parses and reformats the field.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == gotoButton)
			{
				// With live transport controls, Goto sends the timecode to the device. Otherwise
				// it seeks the QuickTime preview.
				if (playerControlsPanel.playerControlsEnabled())
				{
					m_clientRTSP.SendSonyTimecodeCommand((byte) 0x24,
							(byte) 0x31, value);
				}
				else
				{
					try
					{
						int timeScale = PipelineDialog.this.movie.getTimeScale();
						long time = value.getTime();
	
						// Converts 100-nanosecond units back to movie units: 10,000,000 at time
						// scale 600 gives 600.
						time = Math.round(((double) time * timeScale) / 10000000);
	
						TimeRecord tr = new TimeRecord(PipelineDialog.this.movie
								.getTimeScale(), time);
						PipelineDialog.this.controller.goToTime(tr);
					}
					catch (QTException ee)
					{
						ee.printStackTrace();
					}
				}
				
				return;
			}

			if (e.getSource() == markButton)
			{
				// Marking needs at least one received position; before that the click is ignored.
				if (position == null)
					return;
				// Drop-frame state comes from the ';' separator in the position's timecode text,
				// and the editor's current rate is kept.
				boolean dropFrame = position.toTimeCode().indexOf(";") > -1;
				// Subtract trim offset from position
				int cntr = position.getBinary() - trimOffset;

				if (cntr < 0)
					cntr = 0;

				double rate = this.rate;
				value = new TimeValue(cntr, rate, dropFrame);

				setRate(rate);
				field.setText(value.toTimeCode());

				editorPanel.capturePanel.handleTimecodeChange(this);
				return;
			}

			// Check if need to set another rate

			double rate = getRate();
			String timeString = field.getText();

			// Text with ';' is drop-frame, which is only allowed at 29.97, 59.94 or 23.976.
			// Otherwise the rate switches to the nearest of these: 60 becomes 59.94, 24 becomes
			// 23.976, and any other rate becomes 29.97. The method returns without parsing.
			if (timeString.indexOf(";") != -1)
			{
				if (rate != 29.97 && rate != 59.94 && rate != 23.976)
				{

					int iRate = (int) Math.round(rate);
	
					double newRate = 29.97;
	
					if (iRate == 60)
					{
						newRate = 59.94;
					}
					else if (iRate == 24)
					{
						newRate = 23.976;
					}
	
					setRate(newRate);
					return;
				}
			}

			timeString = TimeUtils.normalizeTimeString(timeString, rate);

			try
			{
				value = new TimeValue(timeString, rate);
			}
			catch (NumberFormatException ex)
			{
				// Bad text is reset to "0" and committed again, so the stored value becomes zero
				// before the error is shown.
				field.setText("0");
				actionPerformed(new ActionEvent(field, 0, ""));
				JOptionPane.showMessageDialog(this, "Invalid time entered!",
						"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			field.setRate(rate);
			field.setText(rate == 0 ? value.toString() : value.toTimeCode());
		}

		/**
		 * When another rate is chosen, the text is read at oldRate into an absolute time and shown
		 * again at the new rate. The drop-frame state comes from the text's separator.
		 */
		public void itemStateChanged(ItemEvent e)
		{
			if (e.getStateChange() == ItemEvent.SELECTED)
			{
				String tval = field.getText();

				tval = TimeUtils.normalizeTimeString(tval, oldRate);
				long value_time = (new TimeValue(tval, oldRate)).getTime();

				double rate = getRate();

				// Use same drop frame state as field displayed.
				boolean dropFrame = tval.indexOf(";") != -1;
				value = new TimeValue(value_time, rate, dropFrame);

				String timeValueString = rate == 0 ? value.toString() : value
						.toTimeCode();
				field.setRate(rate);
				field.setText(timeValueString);
				oldRate = rate;
			}
		}

		public Dimension getMaximumSize()
		{
			return new Dimension(super.getMaximumSize().width,
					super.getPreferredSize().height);
		}

		public void changedUpdate(DocumentEvent e)
		{
		}

		public void insertUpdate(DocumentEvent e)
		{
		}

		public void removeUpdate(DocumentEvent e)
		{
		}

		public void focusGained(FocusEvent arg0)
		{

		}

		/**
		 * Leaving the field commits it and recomputes the related timings and the submit button,
		 * so typed values count without Enter.
		 */
		public void focusLost(FocusEvent evt)
		{
			ActionEvent e = new ActionEvent(field, 0, "");
			actionPerformed(e);
			editorPanel.capturePanel.handleTimecodeChange(this);
		}

	}

	/**
	 * Labelled numeric field with a unit label after it, used for preroll and offset.
	 */
	public class NumberEditor extends JPanel
	{
		DecimalField field;

		public NumberEditor(String label, double value, String accessory)
		{
			setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

			add(new JLabel(label + ": ", JLabel.RIGHT)
			{
				final int width = 75;

				public Dimension getPreferredSize()
				{
					return new Dimension(width, super.getPreferredSize().height);
				}

				public Dimension getMaximumSize()
				{
					return new Dimension(width, super.getPreferredSize().height);
				}

				public Dimension getMinimummSize()
				{
					return new Dimension(width, super.getPreferredSize().height);
				}
			});

			// The formatter given to the field shows no fractional digits and no grouping
			// separators. The field is 4 columns wide.
			NumberFormat f = NumberFormat.getNumberInstance();
			f.setMaximumFractionDigits(0);
			f.setGroupingUsed(false);

			field = new DecimalField(value, 4, f)
			{
				public Dimension getMaximumSize()
				{
					return getPreferredSize();
				}

				public Dimension getMinimummSize()
				{
					return getPreferredSize();
				}
			};

			add(field);
			add(new JLabel(" " + accessory));
			add(Box.createHorizontalGlue());
		}

		public double getValue()
		{
			return field.getValue();
		}

		public void setValue(double val)
		{
			field.setValue(val);
		}

		public Dimension getMaximumSize()
		{
			return new Dimension(super.getMaximumSize().width,
					super.getPreferredSize().height);
		}

	}

	/**
	 * Labelled single-line text field. origValue holds the starting text until resetOrigValue
	 * copies the current text into it.
	 */
	public class StringEditor extends JPanel
	{
		JTextField field;
		String origValue;

		public StringEditor(String label, String value)
		{
			this.origValue = value;

			setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

			add(new JLabel(label + ": ", JLabel.RIGHT)
			{
				final int width = 75;

				public Dimension getPreferredSize()
				{
					return new Dimension(width, super.getPreferredSize().height);
				}

				public Dimension getMaximumSize()
				{
					return new Dimension(width, super.getPreferredSize().height);
				}

				public Dimension getMinimummSize()
				{
					return new Dimension(width, super.getPreferredSize().height);
				}
			});

			field = new JTextField(value);
			// The field's maximum height is set to its preferred height, so it stays one line tall
			// in the vertical metadata box.
			field.setMaximumSize(new Dimension(field.getMaximumSize().width,
					field.getPreferredSize().height));

			this.add(field);
		}

		public void setValue(String value)
		{
			field.setText(value);
		}

		public String getValue()
		{
			return field.getText();
		}

		public void resetOrigValue()
		{
			origValue = getValue();
		}

		public Dimension getMaximumSize()
		{
			return new Dimension(super.getMaximumSize().width,
					super.getPreferredSize().height);
		}

	}

	/**
	 * Labelled multi-line text area that wraps at word boundaries, with no horizontal scrolling.
	 * Label and scroll pane are top-aligned.
	 */
	public class TextEditor extends JPanel
	{
		JTextArea field;
		String origValue;

		public TextEditor(String label, String value)
		{
			this.origValue = value;

			setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

			JLabel lab = new JLabel(label + ": ", JLabel.RIGHT)
			{
				final int width = 75;

				public Dimension getPreferredSize()
				{
					return new Dimension(width, super.getPreferredSize().height);
				}

				public Dimension getMaximumSize()
				{
					return new Dimension(width, super.getPreferredSize().height);
				}

				public Dimension getMinimummSize()
				{
					return new Dimension(width, super.getPreferredSize().height);
				}
			};
			lab.setAlignmentY(0f);
			this.add(lab);

			field = new JTextArea(value);

			field.setLineWrap(true);
			field.setWrapStyleWord(true);
			field.setMargin(new Insets(0, 2, 0, 2));
			JScrollPane sp = new JScrollPane(field);
			sp.setPreferredSize(new Dimension(200, 50));
			// The scroll pane prefers 50 pixels and may grow to 100, so long notes scroll instead
			// of stretching the form.
			sp.setMaximumSize(new Dimension(sp.getMaximumSize().width, 100));
			sp.setAutoscrolls(true);
			sp
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			sp.setAlignmentY(0f);
			this.add(sp);
		}

		public String getValue()
		{
			return field.getText();
		}

		public void resetOrigValue()
		{
			origValue = getValue();
		}

		public Dimension getMaximumSize()
		{
			return new Dimension(super.getMaximumSize().width,
					super.getPreferredSize().height);
		}

	}


}
