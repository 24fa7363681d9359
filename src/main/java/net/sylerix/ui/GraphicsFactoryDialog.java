/*
 * Shows a modal editor for the child parameters of one parameter, alongside a QuickTime preview of
 * the content that owns the editing context. Setup opens a QuickTime session if needed and picks
 * the playable file with the highest frame rate. It then builds three parts: a TrimPanel with
 * start and end marks, a Player that shows a timecode, and an EditorPanel that edits cloned
 * parameters. The three parts share the outer fields. Player's drawing callback writes position,
 * which the mark actions and Mark buttons read. movie and controller serve every seek, and Save
 * writes the clones back and stores the trim marks in a playback label.
 */
package net.sylerix.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileSystemView;

import net.sylerix.flip.engine.Constants;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.TimeValue;
import net.sylerix.mdml.URLParser;
import net.sylerix.mdml.Uuid;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.QTComponent;
import quicktime.app.view.QTFactory;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.MovieDrawingComplete;
import quicktime.std.movies.media.DataRef;

///////////////////////////////////////////////////////////////////////////////////////////////////

public class GraphicsFactoryDialog extends JDialog implements ActionListener, WindowListener
{
	/**
	 * Parameter whose children are edited; EditorPanel receives the same object and replaces its
	 * children on Save.
	 */
	private Parameter dialogParameter;
	private ParameterContext context;
	private QTComponent qtc = null;
	private Movie movie = null;
	private MovieController controller = null;
	/**
	 * Movie time of the most recently drawn frame, set by Player.execute; stays null until the
	 * first drawing callback, and every Mark action reads it.
	 */
	private TimeValue position;
	/**
	 * Frame rate of the chosen file, kept as the highest frame-rate value seen during file
	 * selection; used for every TimeValue built from a mark.
	 */
	private double rate = 0;
	/**
	 * Number subtracted from a marked start and added to a marked end; read from preferences in
	 * init and 0 when the key is absent.
	 */
	private int trimOffset = 0;
	/**
	 * Held only while QTSession.open runs.
	 */
	Object lock = new Object();
	boolean	qt_released = false;	

	public GraphicsFactoryDialog(Frame frame, ParameterEditor.Context c, Parameter p, ParameterContext gf) {
		super(frame);
		init(c, p, gf);
	}

	public GraphicsFactoryDialog(Dialog dialog, ParameterEditor.Context c, Parameter p, ParameterContext gf) {
		super(dialog);
		init(c, p, gf);
	}

	public GraphicsFactoryDialog(ParameterEditor.Context c, Parameter p, ParameterContext gf) {
		init(c, p, gf);
	}

	/**
	 * Shared body of all three constructors; the parent frame or dialog has already been set by
	 * super when it runs.
	 */
	private void init(ParameterEditor.Context c, Parameter p, ParameterContext gf) 
	{
		setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);

        Preferences playPrefs = Preferences.systemRoot().node("/net/sylerix/ui");
        trimOffset = playPrefs.getInt("play_trim_offset_frames", 0);

		dialogParameter = p;
		context = gf;

		setTitle ("Graphics Factory Variable Editor");
		// Modal, so setVisible blocks the caller until Save or Cancel disposes the dialog.
		setModal (true);
		addWindowListener(this);

		// Create the panel to hold the content of the dialog
		Container contentPane = getContentPane();
		BoxLayout boxlayout = new BoxLayout (contentPane, BoxLayout.Y_AXIS);
		contentPane.setLayout (boxlayout);

        // Any QTException or RuntimeException, such as no compatible file or a load timeout,
        // leaves a single JLabel with the message instead of the editor; pack still runs either
        // way.
        try
		{
			//
			// Open Quicktime
			//
			if (QTSession.isInitialized() == false) {
				System.out.println ("Opening QuickTime session");
				synchronized(lock)
				{
					QTSession.open ();
				}
			}
			//
			// Looking for the videofile with the highest frame-rate which is compatible with quicktime
			//
			net.sylerix.mdml.File[] mfiles = ((Content) ((Label)context).getParentElement(Content.class)).getFiles ();
			// The context must be a Label inside a Content element, because the cast and
			// getParentElement depend on it.
			net.sylerix.mdml.File file = null;
			// Keeps only file or http URLs whose container is playable and has a frame-rate
			// parameter, and retains the highest rate. A rate equal to the current best does not
			// skip, so with rates 25, 29.97, 29.97 the third file wins and rate becomes 29.97.
			for (int i=0; i< mfiles.length; i++)
			{
				URLParser uri = mfiles[i].getURL ();
				if (uri==null) continue;
				String protocol = uri.getProtocol();
				if (protocol.equalsIgnoreCase ("file") || protocol.equalsIgnoreCase ("http"))
				{
					net.sylerix.mdml.Container container = mfiles[i].getContainer ();
					if (isQuicktimePlayable(container))
					{
						Parameter param = container.getParameter ("frame-rate");
						if (param==null) continue;
						if (rate>param.getValueAsDouble()) continue;
						rate = param.getValueAsDouble();
						file = mfiles [i];
					}
				}
			}
			String url = "";
			// Thrown here and caught by the outer handler, which turns the message into a label.
			if (file==null)
			{
				throw new RuntimeException ("Can't find a version of the content that is compatible with Quicktime player");
			}
			else
				url = file.getURL ().toString ();

			//
			// Open QuickTime player w/ URL data reference
			//
			try
			{
				// Decode escaped characters in the URL
				url = URLDecoder.decode(url, "UTF-8");
				System.out.println ("open: " + url);
			} catch (UnsupportedEncodingException e) {
				// The current JVM does not support the UTF-8 encoding type
				System.out.println ("UnsupportedEncodingException url = \"" + url + "\" :" + e.toString ());
			}
			// Rewrite file:// URLs into the form QuickTime accepts on Windows
			if (url.startsWith("file://"))
			{
				url = "file:\\\\" + url.substring(7, url.length());
			}

			DataRef ref = new DataRef(url);
			movie = Movie.fromDataRef (ref, 257);
			// Both preroll calls start at time 0 with rate 1.0.
			movie.prePreroll (0, 1.0f);
			movie.preroll (0, 1.0f);

			//
			// Wait for movie load
			//
			int count;
			// Polls task(100) until some of the movie is loaded, for at most 5000 rounds; reaching
			// 5000 means nothing loaded and aborts setup.
			for (count=0; movie.maxLoadedTimeInMovie()==0 && count<5000; count++) movie.task (100);
			if (count>=5000)
				throw new RuntimeException ("Can't load file into Quicktime player");

			controller = new MovieController(movie);

			// Create a QT component from the movie's controller
			qtc = QTFactory.makeQTComponent (controller);

			//
			// The top panel that contains the trim editor
			//
			TrimPanel editor = new TrimPanel (this);
			
			// Must follow movie creation, because the Player constructor registers its drawing
			// callback on movie.
			Player player = new Player ();
			player.setAlignmentX (Component.CENTER_ALIGNMENT);

			// Create a JPanel and a quicktime component to display the movie
			JPanel panel = new JPanel ();
			panel.setBackground (Color.black);
			panel.setLayout (new BoxLayout (panel, BoxLayout.Y_AXIS));
			panel.add (player);

			JPanel qtPanel = new JPanel ();
			qtPanel.setLayout (new BoxLayout (qtPanel, BoxLayout.Y_AXIS));
			qtPanel.setAlignmentX (Component.CENTER_ALIGNMENT);
			qtPanel.setBackground (Color.black);
			qtPanel.add((Component) qtc);

			panel.add(qtPanel);

			// Its constructor hands its SaveAction to the TrimPanel, so the editor must already
			// exist when this runs.
			EditorPanel panel3 = new EditorPanel (this, dialogParameter, editor);

			JPanel playerBox = new JPanel();
			playerBox.setBackground (Color.black);
			playerBox.setLayout  (new BoxLayout (playerBox, BoxLayout.X_AXIS));
			playerBox.add (Box.createHorizontalGlue ());
			playerBox.add(panel);
			playerBox.add (Box.createHorizontalGlue ());

			contentPane.add (editor);
			contentPane.add (playerBox);
			contentPane.add (panel3);
		} catch (QTException e) {
            e.printStackTrace();
			contentPane.add (new JLabel ("QuickTime failed: "+e.getMessage ()));
		} catch (RuntimeException e) {
			contentPane.add (new JLabel (e.getMessage ()));
		}

		pack();
	}

	/**
	 * True only when the container parses to one of three fixed UUIDs; a null container or an
	 * unparsable UUID gives false.
	 */
	private boolean isQuicktimePlayable (net.sylerix.mdml.Container container)
	{
		if (container==null) return false;
		try
		{
			Uuid uuid = new Uuid (container.getUuid ());

			if (uuid.equals ("{BAFDDCD2-CF66-4893-8C48-64C50458FBEB}"))
			{
				return true;
			}
			else if (uuid.equals ("{6BB0B000-83E4-11d3-BC17-00104BF160DB}"))
			{
				return true;
			}
			else if (uuid.equals ("{E35188FC-F12E-11d3-AAAC-00C04FA3671B}"))
			{
				return true;
			}
			else
				return false;
		} catch (ParseException e) {
			return false;
		}
	}

    public void windowOpened   (WindowEvent e) { 
		// The resize nudge runs only when os.name starts with "Mac OS".
		if (System.getProperty("os.name").startsWith("Mac OS")) {
            // Nudge the window size by one pixel and back to force the QuickTime player to redraw
            Dimension size = getSize();
            setSize(new Dimension(size.width, size.height+1));
            setSize(size);
        }
    }
    
    /**
     * The remaining listener callbacks do nothing; closing is handled by DISPOSE_ON_CLOSE set in
     * init.
     */
    public void windowClosing  (WindowEvent e) {}
    public void windowClosed   (WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified (WindowEvent e) {}
    public void windowActivated (WindowEvent e) {}    
    public void windowDeactivated (WindowEvent e) {}

	/**
	 * Holds the trim marks; SaveAction.saveTrimLabel reads start and end directly from this
	 * object.
	 */
	private class TrimPanel extends Box
	{
		Label playbackLabel = null;
		TimeValue start, end;
		private JLabel startLabel;
		private JLabel endLabel;
		private EditorPanel.SaveAction save = null;

		public TrimPanel (JDialog parent)
		{
			super (BoxLayout.Y_AXIS);
			JToolBar toolbar = createToolBar();
			JPanel labels = createTimeLabels ();
			add (toolbar);
			add (labels);
		}

		private JToolBar createToolBar ()
		{
			JToolBar toolbar = new JToolBar();

			// Looks up the playback label by UUID. Without one, both marks start at 0. With one,
			// its "editor" child must exist, and a missing start or end child defaults to 0.
			Content content = ((Content) ((Label)context).getParentElement(Content.class));
			Label[] labels = content.getLabels ();
			for (Label label : labels)
			{
				if (label.getUuid ().equalsIgnoreCase ("{DED3C9D7-7BF4-40cf-A3E6-473742A8757E}"))
				{
					playbackLabel = label;
					break;
				}
			}
			if (playbackLabel==null)
			{
				start = new TimeValue (0);
				end = new TimeValue (0);
			}
			else
			{
				Parameter trimParam = playbackLabel.getParameter ("editor");
				Parameter startParam = trimParam.getParameter ("start");
				if (startParam==null)
					start = new TimeValue (0);
				else
					start = new TimeValue (startParam.getValue ());

				Parameter endParam = trimParam.getParameter ("end");
				if (endParam==null)
					end = new TimeValue (0);
				else
					end = new TimeValue (endParam.getValue ());
			}

			// The glue pushes the end buttons to the right edge, opposite the start buttons.
			toolbar.setFloatable (false);
			toolbar.add (new MarkStartAction());
			toolbar.add (new GotoStartAction());
			toolbar.add (Box.createHorizontalGlue ());
			toolbar.add (new GotoEndAction());
			toolbar.add (new MarkEndAction());

			return toolbar;
		}

		private JPanel createTimeLabels ()
		{
			JPanel panel = new JPanel (new BorderLayout());
			// The height cap of 16 stops the Y-axis box layout from stretching this strip.
			panel.setMaximumSize (new Dimension (10000, 16));

			startLabel = new JLabel(start.toTimeCode ());
			startLabel.setOpaque (true);
			startLabel.setBackground (Color.black);
			startLabel.setForeground (Color.green);
			startLabel.setFont (new Font ("Helvetica",Font.BOLD, 12));
			startLabel.setHorizontalAlignment(JLabel.CENTER);
			panel.add(startLabel, BorderLayout.WEST);

			JLabel label2 = new JLabel("");
			label2.setOpaque (true);
			label2.setBackground (Color.black);
			panel.add(label2, BorderLayout.CENTER);
			
			endLabel = new JLabel(end.toTimeCode ());
			endLabel.setOpaque (true);
			endLabel.setBackground (Color.black);
			endLabel.setForeground (Color.green);
			endLabel.setFont (new Font ("Helvetica",Font.BOLD, 12));
			endLabel.setHorizontalAlignment(JLabel.CENTER);
			panel.add(endLabel, BorderLayout.EAST);
			return panel;
		}

		public class MarkStartAction extends AbstractAction
		{
			public MarkStartAction ()
			{
				super ("", Resource.loadIcon ("toolbarButtonGraphics/general/Cut16.gif"));
				setToolTipText ("Mark start");
			}

			public void actionPerformed (ActionEvent e)
			{
				// A position whose timecode contains ';' is treated as drop-frame, and that flag
				// carries into the new mark.
				boolean drop = (position.toTimeCode().indexOf (";") > -1);
				// Example: a binary value of 10 with offset 3 gives 7; with offset 12 it gives -2,
				// which clamps to 0.
				int binary = position.getBinary () - trimOffset;
				if (binary<0)
					binary = 0;
				TimeValue newTime = new TimeValue (binary, rate, drop);

				start = newTime;
				startLabel.setText (start.toTimeCode ());
				// Keeps start no later than end by dragging end forward to the new start.
				if (start.getTime ()>end.getTime ())
				{
					end = start;
					endLabel.setText (end.toTimeCode ());
				}
				// save stays null until EditorPanel calls setSave.
				if (save!=null) save.setEnabled (true);
			}
		}

		public class GotoStartAction extends AbstractAction
		{
			public GotoStartAction ()
			{
				super ("", Resource.loadIcon ("toolbarButtonGraphics/media/Rewind16.gif"));
				setToolTipText ("Goto start");
			}
			public void actionPerformed (ActionEvent e)
			{
				if (start==null) return;

				try
				{
					// Converts to movie units as the inverse of Player.execute. Example: with
					// scale 600 and a start time of 20,000,000, the result is 20,000,000 × 600 /
					// 10,000,000 = 1200.
					int scale = movie.getTimeScale ();
					long time = Math.round (((double)start.getTime()*(double)scale)/10000000);
					TimeRecord seekTo = new TimeRecord (movie.getTimeScale(), time);
					controller.goToTime (seekTo);
				} catch (QTException ex) {
					ex.printStackTrace ();
				}
			}
		}

		public class MarkEndAction extends AbstractAction
		{
			public MarkEndAction ()
			{
				super ("", Resource.loadIcon ("toolbarButtonGraphics/general/Cut16.gif"));
				setToolTipText ("Mark end");
			}
			public void actionPerformed (ActionEvent e)
			{
				boolean drop = (position.toTimeCode().indexOf (";") > -1);
				// The offset here widens the end mark, and there is no clamp in this direction.
				int binary = position.getBinary () + trimOffset;

				TimeValue newTime = new TimeValue (binary, rate, drop);

				end = newTime;
				endLabel.setText (end.toTimeCode ());
				// Mirrors MarkStartAction: if end moves before start, start is pulled back to it.
				if (end.getTime ()<start.getTime ())
				{
					start = end;
					startLabel.setText (start.toTimeCode ());
				}
				if (save!=null) save.setEnabled (true);
			}
		}

		public class GotoEndAction extends AbstractAction
		{
			public GotoEndAction ()
			{
				super ("", Resource.loadIcon ("toolbarButtonGraphics/media/FastForward16.gif"));
				setToolTipText ("Goto end");
			}
			public void actionPerformed (ActionEvent e)
			{
				if (end==null) return;

				try
				{
					int scale = movie.getTimeScale ();
					long time = Math.round (((double)end.getTime()*(double)scale)/10000000);
					TimeRecord seekTo = new TimeRecord (movie.getTimeScale(), time);
					controller.goToTime (seekTo);
				} catch (QTException ex) {
					ex.printStackTrace ();
				}
			}
		}

		/**
		 * Lets mark actions enable Save; called once from the EditorPanel constructor.
		 */
		public void setSave (EditorPanel.SaveAction save)
		{
			this.save = save;
		}
	}

	/**
	 * Edits clones of the parameter's children, so Cancel leaves the originals untouched and only
	 * Save copies them back.
	 */
	private class EditorPanel extends JPanel implements ParameterEditor.Context
	{
		private JPanel editor;
		private TrimPanel trim;
		private ExitAction exit;
		private SaveAction save;
        Parameter dialogParameter;
        Parameter[] copies;
		private JDialog parent;
		private Label	label;

		public EditorPanel (JDialog parent, Parameter p, TrimPanel trim)
		{

			// Shadows the outer field; init passes the same object, so both refer to one
			// parameter.
			dialogParameter = p;

			this.trim = trim;

			this.setLayout(new BoxLayout (this, BoxLayout.Y_AXIS));
			this.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));

			//
			// Toolbar
			//
			JToolBar tools = new JToolBar();
			tools.setFloatable (false);

			//
			// Toolbar: Cancel
			//
			exit = new ExitAction (parent);
			tools.add (exit)
				.setToolTipText ("Quit without saving changes");

			//
			// Toolbar: Save
			//
			save = new SaveAction (parent);
			tools.add (save)
				.setToolTipText ("Save changes and quit");
			// Disabled until an edit reaches attributeChanged or a trim mark is set.
			save.setEnabled (false);
			trim.setSave (save);

			add (tools);

            //
            // Editor
            //
            editor = new JPanel ();
            editor.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));
            editor.setLayout (new BoxLayout (editor, BoxLayout.Y_AXIS));
           
            // Create a temporary parameter used by the parameter editor
            Parameter[] dialogParams = p.getParameters ();
            // copies stays index-aligned with the original children, which SaveAction relies on
            // when replacing them.
            copies = new Parameter[dialogParams.length];
            for (int i = 0; i < dialogParams.length; i++)
                copies[i] = (Parameter)dialogParams[i].cloneElement ();

			for (int i=0; i<copies.length; i++)
			{
				// Time-typed parameters get the editor with Mark and Goto buttons; every other
				// type goes through the generic factory.
				if (copies[i].getType ().equalsIgnoreCase ("time"))
				{
					GFTimeParameterEditor pe = new GFTimeParameterEditor (this, copies[i]);
					editor.add (pe);
					ParameterEditor.AddToolTip (pe, copies[i]);
				}
				else
					ParameterEditor.newEditor (editor, this, copies[i]);
			}
	
			JScrollPane scrollPane = new TScrollPane (editor);
			// With three or more parameters the height is fixed at 180, so further editors scroll
			// instead of growing the dialog.
			if (dialogParams.length>=3)
			{
				Dimension size = scrollPane.getPreferredSize ();
				size.height = 180;
				scrollPane.setPreferredSize (size);
			}
			add (scrollPane);
		}

		public class SaveAction extends AbstractAction
		{
			JDialog parent;

			public SaveAction (JDialog parent)
			{
				super ("", Resource.loadIcon ("toolbarButtonGraphics/general/Save16.gif"));

				this.parent = parent;
			}

			public void actionPerformed (ActionEvent e)
			{
                // Replaces each original child with the copy at the same index, assuming the child
                // count has not changed since the constructor.
                Parameter[] oParams = dialogParameter.getParameters ();
                for (int i = 0; i < oParams.length; ++i)
                    dialogParameter.replaceParameter (oParams[i], copies[i]);
				// Parameters are written first, then the trim label, and only then is the dialog
				// disposed.
				saveTrimLabel ();
				parent.dispose ();
			}

			public void saveTrimLabel ()
			{
				Label playbackLabel = null;
				TimeValue start = trim.start;
				TimeValue end = trim.end;

				Content content = ((Content) ((Label)context).getParentElement(Content.class));
				Label[] labels = content.getLabels ();
				for (Label label : labels)
				{
					if (label.getUuid ().equalsIgnoreCase ("{DED3C9D7-7BF4-40cf-A3E6-473742A8757E}"))
					{
						playbackLabel = label;
						break;
					}
				}
				// Without a playback label, zero start and end write nothing. Otherwise a new
				// label is added, and an MdmlException becomes a RuntimeException.
				if (playbackLabel==null)
				{
					if (start.getTime ()==0 && end.getTime ()==0)
					{
						return;
					}
					try
					{
						playbackLabel = content.addLabel (Constants.getPlaybackLabel ());
					} catch (MdmlException e) {
						throw new RuntimeException ("Failed to create new Playback/Trim Label",e);
					}
				}

				// Existing start and end values are overwritten in place; missing ones are added
				// as time parameters, both using toTimeCodeRate.
				Parameter trimParam = playbackLabel.getParameter ("editor");
				Parameter startParam = trimParam.getParameter ("start");
				if (startParam==null)
					trimParam.addParameter ("start", "time", "Start Time (inclusive)", start.toTimeCodeRate ());
				else
					startParam.setText (start.toTimeCodeRate ());

				Parameter endParam = trimParam.getParameter ("end");
				if (endParam==null)
					trimParam.addParameter ("end", "time", "End Time (exclusive)", end.toTimeCodeRate ());
				else
					endParam.setText (end.toTimeCodeRate ());
			}
		}

		public class ExitAction extends AbstractAction
		{
			JDialog parent;

			public ExitAction (JDialog parent)
			{
				super ("Cancel");
				this.parent = parent;
			}

			public void actionPerformed (ActionEvent e)
			{
				// Disposing drops the copies, so no edits reach the parameter.
				parent.dispose ();
			}
		}
		
		//
		// Implement the ParameterEditor.Context interface
		//
		public void attributeChanged (Object focussed) { save.setEnabled(true); }
		public void siblingsChanged () {}
		/**
		 * Returns the platform default view whatever protocol is passed.
		 */
		public FileSystemView getFileSystemView (Protocol protocol) { return FileSystemView.getFileSystemView (); }
		
		private class GFTimeParameterEditor extends TimeParameterEditor
		{
			private JButton	markButton;
			private JButton	gotoButton;

			public GFTimeParameterEditor (ParameterEditor.Context context, Parameter parameter)
			{
				super (context, parameter);
				
				// Assumes the base editor's first component is a JPanel; inserting at 0 to 3 puts
				// Mark, gap, Goto and gap ahead of its existing content.
				JPanel panel = (JPanel)getComponent (0);

				markButton = new JButton ("Mark");
				Insets	margin = markButton.getMargin();
				// The same Insets object, narrowed by 7 on each side, is reused for gotoButton.
				margin.left -= 7;
				margin.right -= 7;
				markButton.setMargin (margin);
				markButton.addActionListener (this);
				panel.add (markButton, 0);
				panel.add (Box.createRigidArea (new Dimension (5, 0)), 1);

				gotoButton = new JButton ("Goto");
				gotoButton.setMargin (margin);
				gotoButton.addActionListener (this);
				panel.add (gotoButton, 2);
				panel.add (Box.createRigidArea (new Dimension (5, 0)), 3);
			}

			@Override
			public void actionPerformed (ActionEvent e)
			{
				// Goto converts the parameter's value the same way as GotoStartAction and returns
				// without reaching the base handler.
				if (e.getSource() == gotoButton)
				{
					try
					{
						int scale = movie.getTimeScale ();
						long time = Math.round (((double)new TimeValue (parameter.getValue()).getTime()*(double)scale)/10000000);
						TimeRecord seekTo = new TimeRecord (movie.getTimeScale(), time);
						controller.goToTime (seekTo);
					} catch (QTException ex) {
						ex.printStackTrace ();
					}
					return;
				}
				else if (e.getSource() == markButton)
				{
					// Mark applies the same offset and zero clamp as MarkStartAction, then sets
					// the rate and field text before passing the event to the base handler.
					TimeValue		time;
					boolean			drop = (position.toTimeCode().indexOf (";") > -1);
					int				binary = position.getBinary () - trimOffset;
					if (binary<0)
						binary = 0;

					double rate2 = GraphicsFactoryDialog.this.rate;
					time = new TimeValue (binary, rate2, drop);

					setRate (rate2);
					field.setText (time.toTimeCode());
				}
				super.actionPerformed (e);
			}			
		}				
	}
	
	/**
	 * Timecode display that QuickTime calls back after each frame is drawn; each call refreshes
	 * the label and the shared position.
	 */
	private class Player extends JPanel implements MovieDrawingComplete
	{
		private JLabel label;

		public Player () throws QTException
		{
			setLayout (new GridLayout (1,1));
			setBackground (Color.black);
			setAlignmentX (Component.CENTER_ALIGNMENT);
			label = new JLabel("00:00:00:00");
			label.setOpaque (true);
			label.setBackground (Color.black);
			label.setForeground (Color.green);
			label.setFont (new Font ("Helvetica",Font.BOLD, 14));
			label.setHorizontalAlignment(JLabel.CENTER);
			add(label);

			movie.setDrawingCompleteProc (0, this);
		}

		public int execute (Movie m)
		{
			try
			{
				//
				// Update label
				//
				int scale = m.getTimeScale ();
				// Example: with scale 600 and movie time 1200, 1200 × 10,000,000 / 600 gives
				// 20,000,000, stored with drop-frame off.
				long ltime = Math.round (((double)m.getTime()*10000000)/(double)scale);

				position = new TimeValue (ltime, rate, false);
				label.setText (position.toTimeCodeRate ());
			} catch (StdQTException ex) {
				
			}
			return 0;
		}			
	}

	public void actionPerformed(ActionEvent e)
	{
		e.getActionCommand();
	}
}
///////////////////////////////////////////////////////////////////////////////////////////////////
