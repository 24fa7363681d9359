/*
 * Shows a modal dialog that plays a QuickTime movie and lets the user mark a clip's start and end
 * times, then writes them back as the "start" and "end" children of a Parameter. Each constructor
 * finds a movie source, either from the label's content files (the playable one with the highest
 * frame rate) or from a "path" attribute, and hands it to init, which loads the movie and builds
 * the Editor toolbar and Player readout. Player's drawing callback keeps position current, the
 * mark actions turn position into new start and end values, and SaveAction stores them. init must
 * create movie and controller before Editor and Player, because both use them.
 */
package net.sylerix.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import net.sylerix.mdml.Container;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;
import net.sylerix.mdml.TimeValue;
import net.sylerix.mdml.URLParser;
import net.sylerix.mdml.Uuid;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.QTComponent;
import quicktime.app.view.QTFactory;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.MovieDrawingComplete;
import quicktime.std.movies.media.DataRef;

/**
 * This class offers a dialog that plays back movies and allows marking a start and end to clips.
 */
public class PlaybackDialog extends JDialog implements ActionListener, WindowListener {

   /**
    * The parameter being edited; init reads or creates its "start" and "end" children, and
    * SaveAction overwrites them.
    */
   private Parameter dialog;
   private QTComponent qtc = null;
   private Movie movie = null;
   private MovieController controller = null;
   /**
    * Latest playback position, replaced by Player.execute each time the movie finishes drawing a
    * frame; the mark actions read it.
    */
   private TimeValue position;
   /**
    * Frame rate handed to every TimeValue built from position; it is 0 when no frame-rate
    * parameter was found.
    */
   private double rate = 0;
   /**
    * Clip marks held as TimeValues whose getTime is in units of 1E07 per second; init sets both
    * from the parameter before the UI is built.
    */
   private TimeValue start = null;
   private TimeValue end = null;
   private int trimOffset = 0;    // Frames subtracted from marked start and added to marked end

   /**
    * Monitor held while QTSession.open runs in initQT.
    */
   Object lock = new Object();
   boolean qt_released = false;

   /**
    * Owned by a frame; the movie source comes from the label's content through dataRefFromContext.
    * When initQT fails, init is skipped and the dialog holds only the error label that initQT
    * added.
    */
   public PlaybackDialog(Frame frame, ParameterEditor.Context context, Parameter parameter, ParameterContext parameterContext) {
      super(frame);

      if (initQT()) {
         init(parameter, dataRefFromContext(parameterContext));
      }
   }

   /**
    * Same as the frame-owned constructor, but owned by another dialog.
    */
   public PlaybackDialog(Dialog dialog, ParameterEditor.Context context, Parameter parameter, ParameterContext parameterContext) {
      super(dialog);

      if (initQT()) {
         init(parameter, dataRefFromContext(parameterContext));
      }
   }

   /**
    * Ownerless variant of the context-based constructors.
    */
   public PlaybackDialog(ParameterEditor.Context context, Parameter parameter, ParameterContext parameterContext) {

      if (initQT()) {
         init(parameter, dataRefFromContext(parameterContext));
      }
   }

   /**
    * Builds from a parameter with a "path" attribute and an optional "frame-rate" child, and that
    * same parameter receives the saved marks. Unlike the other constructors, it does not call
    * initQT.
    */
   public PlaybackDialog(Dialog dialog, Parameter playerParams) {

      super(dialog);
      java.awt.Container pane;

      try {
         // Get the storage path and convert the quicktime movie data.
         File file = new File(playerParams.getAttribute("path"));
         DataRef dataref = new DataRef(new QTFile(file));

         //get frame-rate
         Parameter frParam = playerParams.getParameter("frame-rate");
         if (frParam != null) {
            // A non-numeric frame-rate throws NumberFormatException, a RuntimeException, which
            // ends up as the label below.
            rate = Float.parseFloat(frParam.getText());
         } else {
            rate = 0;
         }

         init(playerParams, dataref);

      } catch (QTException qte) {

         qte.printStackTrace();

         // init catches its own QTExceptions, so this handler only sees failures from building the
         // QTFile or DataRef.
         pane = getContentPane();
         JLabel label = new JLabel("QuickTime failed: " + qte.getMessage());
         pane.add("Center", label);
      } catch (RuntimeException re) {
         pane = getContentPane();
         JLabel label = new JLabel(re.getMessage());
         pane.add("Center", label);
      }
   }

   /** Creates a quicktime datareference for the given variant and content. */
   private DataRef dataRefFromContext(ParameterContext context) {

      // The context must be a Label nested inside a Content, otherwise the casts or the content
      // lookup fail.
      Label label = (Label)context;
      Content content = (Content)label.getParentElement(Content.class);
      net.sylerix.mdml.File[] files = content.getFiles();

      net.sylerix.mdml.File file = null;
      // Picks, among file or http files whose container is QuickTime playable and has a
      // frame-rate, the highest rate. Because ties fail the strict comparison, a later equal rate
      // wins: rates 25, 30, 30 select the third file and leave rate at 30. Files without a
      // frame-rate parameter are never chosen.
      for (int i=0; i<files.length; i++) {

         //is file a local or http file?
         //obtain URL
         URLParser url = files[i].getURL();
         if (url != null) {
            String protocol = url.getProtocol();
            if (protocol.equalsIgnoreCase("file") || protocol.equalsIgnoreCase("http")) {

               Container c = files[i].getContainer();
               if (!isQuicktimePlayable(c)) {
                  continue;
               }

               Parameter rateParam = c.getParameter("frame-rate");
               if (rateParam != null) {

                  //keep the highest frame-rate
                  if ( (rate>rateParam.getValueAsDouble()) ) {
                     continue;
                  } else {
                     rate = rateParam.getValueAsDouble();
                     file = files[i];
                  }
               }
            }
         }
      }

      // There wasn't a playable source.
      if (file == null) {
         // A null result makes init report that no compatible version of the content exists.
         return null;
      }

      // Get the url.
      String url = file.getURL().toString();

      try {

         // Percent escapes become plain characters, so "%20" becomes a space; if decoding throws,
         // the undecoded URL is used.
         url = URLDecoder.decode(url, "UTF-8");
         System.out.println( "open: "+url);

      } catch (UnsupportedEncodingException e) {
         System.out.println( "UnsupportedEncodingException url = \"" + url + "\" :"+e.toString());
      }

      try {

         //Rewrite file URLs into the windows style form

         if (url.startsWith("file://"))
            url = "file:\\\\" + url.substring(7, url.length());

         // A quicktime data ref.
         return new DataRef(url);

      } catch (QTException qte) {
         // A DataRef failure is treated the same as having no playable source.
         return null;
      }
   }

   /** Does the work of the constructor. */
   private void init(Parameter dialog, DataRef movieref) {

      //get the trim offset from the preferences
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      // Reads the system preferences node, and the offset stays 0 when the key is absent.
      Preferences prefs = Preferences.systemRoot().node("/net/sylerix/ui");
      trimOffset = prefs.getInt("play_trim_offset_frames", 0);

      this.dialog = dialog;
      setTitle("Playback Editor");
      // As a modal dialog, setVisible blocks the caller until Save, Cancel or the window close
      // disposes the dialog.
      setModal(true);
      addWindowListener(this);
      java.awt.Container pane = getContentPane();
      pane.setLayout(new BorderLayout());

      try {

         // Missing children are created at zero time, so SaveAction's getParameter calls always
         // find them. This runs before the source check, so the parameter gains them even when no
         // movie can be opened.
         Parameter startParam = dialog.getParameter("start");
         if (startParam == null) {
            startParam = dialog.addParameter("start", "time", "Start Time (inclusive)",
                                             "00:00:00.0");
         }

         start = new TimeValue(startParam.getValue());

         Parameter endParam = dialog.getParameter("end");
         if (endParam == null) {
            endParam = dialog.addParameter("end", "time", "End Time (exclusive)",
                                           "00:00:00.0");
         }

         end = new TimeValue(endParam.getValue());

         if (movieref == null) {
            throw new RuntimeException("Can't find a version of the content that is compatible with Quicktime player");
         }

         // Movie creation flags.
         this.movie = Movie.fromDataRef(movieref, 257);

         // Preroll the movie to test that we can play it.
         movie.prePreroll(0, 1);
         movie.preroll(0, 1);
         int count = 0;
         // Polls up to 5000 times, letting QuickTime work via task(100), until some of the movie
         // is loaded; hitting the limit is reported as a load failure.
         while (movie.maxLoadedTimeInMovie() == 0 && count < 5000) {
            movie.task(100);
            count++;
         }

         if (count >= 5000) {
            throw new RuntimeException("Can't load file into Quicktime player");
         }

         // The controller and the movie must exist here, because the view, the goto actions and
         // Player's callback registration all use them.
         controller = new MovieController(movie);
         qtc = QTFactory.makeQTComponent(controller);

         Editor editor = new Editor(this);
         pane.add("North", editor);
         pane.add("Center", (Component)qtc);
         // Player's constructor registers the drawing callback, and after that the initial
         // goto-start positions the movie at the saved start mark.
         pane.add("South", new Player());

         // Move to the start mark.
         editor.gotoStart.actionPerformed( null);

      } catch (QTException qte) {

         qte.printStackTrace();

         pane.add("Center", new JLabel("QuickTime failed: " + qte.getMessage()));

      } catch (RuntimeException re) {
         pane.add("Center", new JLabel(re.getMessage()));
      }

      // Sizes the dialog whether it holds the editor or just an error label.
      pack();
   }

   //Initialize quicktime player
   private boolean initQT() {
      // Opens a session only when none is open. On failure it fills the dialog with a message and
      // returns false, so the caller skips init.
      if (!QTSession.isInitialized()) {
         synchronized (lock) {
            try {
               QTSession.open();
            } catch (QTException e) {

               setTitle("Playback Editor");
               getContentPane().add(new JLabel("There was a problem initializing Quicktime."));
               pack();
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Accepts a container only when its parsed Uuid equals one of three fixed identifiers; a null
    * container or an unparseable identifier gives false.
    */
   private boolean isQuicktimePlayable(Container c) {

      if (c == null) {
         return false;
      }

      try {

         Uuid uuid = new Uuid(c.getUuid());
         if (uuid.equals("{BAFDDCD2-CF66-4893-8C48-64C50458FBEB}"))
         return true;
         else if (uuid.equals("{6BB0B000-83E4-11d3-BC17-00104BF160DB}"))
         return true;
         else if (uuid.equals("{E35188FC-F12E-11d3-AAAC-00C04FA3671B}"))
         return true;

         return false;

      } catch (ParseException pe) {
         return false;
      }
   }

   // WindowListener interface

   public void windowOpened(WindowEvent e) {

      // On Mac OS, resize the window once it is showing so that it is laid out properly.
      String os = System.getProperty( "os.name");
      if (os.startsWith("Mac OS")) {

         // Jiggle the size one last time (after it is showing).
         Dimension dim = getSize();
         Dimension newsize = new Dimension( dim.width, dim.height+1);
         setSize( newsize);
         setSize( dim);
      }
   }

   /**
    * The remaining callbacks take no action; closing is handled by DISPOSE_ON_CLOSE, set in init.
    */
   public void windowClosing(WindowEvent e) {}
   public void windowClosed(WindowEvent e) {}
   public void windowIconified(WindowEvent e) {}
   public void windowDeiconified(WindowEvent e) {}
   public void windowActivated(WindowEvent e) {}
   public void windowDeactivated(WindowEvent e) {}

   /** Displays end and start times and a bank of editor buttons. */
   private class Editor extends JPanel {

      private JDialog parent;

      private MarkStartAction markStart;

      public GotoStartAction gotoStart;

      private MarkEndAction markEnd;

      private GotoEndAction gotoEnd;

      private ExitAction exitAction;

      private SaveAction saveAction;

      private javax.swing.JLabel startLabel;

      private javax.swing.JLabel endLabel;

      /**
       * The first row holds three toolbars (mark/goto start, cancel/save, goto/mark end), and the
       * REMAINDER width on the last one ends that row. The second row shows the start time, black
       * glue and the end time.
       */
      public Editor(JDialog d) {

         this.parent = d;
         GridBagLayout layout = new GridBagLayout();
         setLayout(layout);
         GridBagConstraints c = new GridBagConstraints();

         // Start tools.

         JToolBar sourceBar = new JToolBar();
         sourceBar.setFloatable( false);
         sourceBar.add( markStart = new MarkStartAction());
         sourceBar.add( gotoStart = new GotoStartAction());
         c.weightx = 0;
         c.fill = GridBagConstraints.VERTICAL;
         layout.setConstraints( sourceBar, c);
         add(sourceBar);

         // Save and exit actions.

         JToolBar controlBar = new JToolBar();
         controlBar.setFloatable( false);
         controlBar.add( exitAction = new ExitAction( parent));
         controlBar.add( saveAction = new SaveAction( parent));
         // Only the middle toolbar and the glue below have weightx 1, so they absorb extra width
         // and push the start and end controls to the edges.
         c.weightx = 1;
         c.weighty = 1;
         c.fill = GridBagConstraints.VERTICAL;
         layout.setConstraints( controlBar, c);
         add(controlBar);

         // End actions.

         JToolBar endBar = new JToolBar();
         endBar.setFloatable( false);
         endBar.setAlignmentX( Component.RIGHT_ALIGNMENT);
         endBar.add( gotoEnd = new GotoEndAction());
         endBar.add( markEnd = new MarkEndAction());
         c.weightx = 0;
         c.fill = GridBagConstraints.VERTICAL;
         c.gridwidth = GridBagConstraints.REMAINDER;
         layout.setConstraints( endBar, c);
         add(endBar);

         // Start mark.

         startLabel = new javax.swing.JLabel(start.toTimeCode());
         startLabel.setOpaque(true);
         startLabel.setBackground( Color.black);
         startLabel.setForeground( Color.green);
         startLabel.setFont( new Font("Helvetica", Font.BOLD, 12));
         startLabel.setHorizontalAlignment( SwingConstants.CENTER);

         c.weightx = 0;
         c.fill = GridBagConstraints.BOTH;
         c.gridwidth = 1;
         layout.setConstraints(startLabel, c);
         add(startLabel);

         // Glue.

         JLabel glue = new javax.swing.JLabel("");
         glue.setOpaque(true);
         glue.setBackground( Color.black);

         c.weightx = 1;
         c.fill = GridBagConstraints.BOTH;
         c.gridwidth = 1;
         layout.setConstraints( glue, c);
         add( glue);

         // End mark.

         endLabel = new javax.swing.JLabel(end.toTimeCode());
         endLabel.setOpaque(true);
         endLabel.setBackground( Color.black);
         endLabel.setForeground( Color.green);
         endLabel.setFont( new Font("Helvetica", Font.BOLD, 12));
         endLabel.setHorizontalAlignment( SwingConstants.CENTER);

         c.weightx = 0;
         c.fill = GridBagConstraints.BOTH;
         c.gridwidth = 1;
         layout.setConstraints(endLabel, c);
         add(endLabel);
      }

      public class MarkStartAction extends AbstractAction {

         public MarkStartAction() {
            super("", Resource.loadIcon("toolbarButtonGraphics/general/Cut16.gif"));
            setToolTipText("Mark start");
         }

         /**
          * Sets start to the current position minus trimOffset. With a position of 100 and an
          * offset of 5, start becomes 95; with an offset of 103 it would be -3 and is clamped to
          * 0.
          */
         public void actionPerformed( ActionEvent e) {

            // A semicolon in the timecode marks drop-frame counting, which the new mark keeps.
            boolean dropframe = position.toTimeCode().indexOf(";") > -1;

            int t = position.getBinary() - trimOffset;

            // Don't let the trim offset move the start before zero.
            if(t < 0 ) t = 0;

            TimeValue s = new TimeValue(t, rate, dropframe);
            start = s;
            startLabel.setText( start.toTimeCode());

            // Keeps start no later than end by pulling end forward to the new start.
            if (start.getTime() > end.getTime()) {
               end = start;
               endLabel.setText( end.toTimeCode());
            }
         }
      }

      public class GotoStartAction extends AbstractAction {

         public GotoStartAction() {
            super("", Resource.loadIcon("toolbarButtonGraphics/media/Rewind16.gif"));
            setToolTipText("Goto start");
         }

         /**
          * Seeks the controller to the start mark. For example, a start of 20,000,000 (two
          * seconds) in a movie with time scale 600 gives a value of 1200.
          */
         public void actionPerformed( ActionEvent e) {

            if (start == null) {
               return;
            }
            try {

               long value = 0;

               // Compute the time in the movie's time units
               int movieTimeScale = movie.getTimeScale();

               // Convert from 1E07 units per second to the movie's time scale.
               double f = (double)start.getTime();

               value = Math.round(f * movieTimeScale / 1E07);
               TimeRecord tr = new TimeRecord(movie.getTimeScale(), value);
               controller.goToTime( tr);

            } catch (QTException qte) {
               qte.printStackTrace();
            }
         }
      }

      public class MarkEndAction extends AbstractAction {

         public MarkEndAction() {
            super("", Resource.loadIcon("toolbarButtonGraphics/general/Cut16.gif"));
            setToolTipText("Mark end");
         }

         /**
          * Sets end to the current position plus trimOffset, with no upper clamp. A position of
          * 100 and an offset of 5 gives 105.
          */
         public void actionPerformed( ActionEvent e) {

            boolean dropframe = position.toTimeCode().indexOf(";") > -1;

            // Extend the end by the trim offset.
            int t = position.getBinary() + trimOffset;

            TimeValue ee = new TimeValue(t, rate, dropframe);
            end = ee;
            endLabel.setText( ee.toTimeCode());

            // Keeps start no later than end by pulling start back to the new end.
            if (end.getTime() < start.getTime()) {
               start = end;
               startLabel.setText( start.toTimeCode());
            }
         }
      }

      public class GotoEndAction extends AbstractAction {

         public GotoEndAction() {
            super("", Resource.loadIcon("toolbarButtonGraphics/media/FastForward16.gif"));
            setToolTipText("Goto end");
         }

         /**
          * Seeks to the end mark the same way. An end of 15,000,000 (1.5 seconds) with time scale
          * 30000 gives 45000.
          */
         public void actionPerformed( ActionEvent e) {

            if (end == null) {
               return;
            }
            try {
               long value = 0;

               // Compute the time in the movie's time units
               int movieTimeScale = movie.getTimeScale();

               // Convert from 1E07 units per second to the movie's time scale.
               double f = (double)end.getTime();
               value = Math.round(f * movieTimeScale / 1E07);
               TimeRecord tr = new TimeRecord(movie.getTimeScale(), value);
               controller.goToTime( tr);

            } catch (QTException qte) {
               qte.printStackTrace();
            }
         }
      }

      public class SaveAction extends AbstractAction {

         JDialog parent;

         public SaveAction(JDialog parent) {
            super("", Resource.loadIcon("toolbarButtonGraphics/general/Save16.gif"));
            this.parent = parent;
         }

         /**
          * Writing the marks back happens only here; Cancel or closing the window leaves the
          * parameter's values unchanged.
          */
         public void actionPerformed( ActionEvent e) {

            // Return parameters and dispose of dialog.
            dialog.getParameter("start").setValue( start.toTimeCodeRate());
            dialog.getParameter("end").setValue( end.toTimeCodeRate());
            parent.dispose();
         }
      }

      public class ExitAction extends AbstractAction {

         JDialog parent;

         public ExitAction(JDialog parent) {
            super("Cancel");
            this.parent = parent;
         }

         /**
          * Closes the dialog without writing the marks back.
          */
         public void actionPerformed( ActionEvent e) {
            parent.dispose();
         }
      }
   }

   /**
    * Timecode readout under the movie; its execute callback is what keeps the shared position
    * field current.
    */
   private class Player extends JPanel implements MovieDrawingComplete {

      private JLabel label;

      public Player() throws QTException {
         super();

         setLayout(new GridLayout(1, 1));
         setBackground( Color.black);
         setAlignmentX( 0.5f);
         label = new JLabel("00:00:00:00");
         label.setOpaque(true);
         label.setBackground( Color.black);
         label.setForeground( Color.green);
         label.setFont( new Font("Helvetica", Font.BOLD, 14));
         label.setHorizontalAlignment( SwingConstants.CENTER);
         add(label);
         // Registers this panel as the movie's drawing-complete callback, so execute runs after
         // the movie draws.
         movie.setDrawingCompleteProc( 0, this);
      }

      /**
       * Turns the movie time into 1E07 units per second. Movie time 1800 at scale 600 becomes
       * 30,000,000, which is three seconds. If QuickTime throws, the previous position and text
       * are kept. The callback returns 0 in every case.
       */
      public int execute( quicktime.std.movies.Movie movie) {

         try {

            // Convert the movie's time to units of 1E07 per second.
            long value = Math.round(movie.getTime() * 1E07 / movie.getTimeScale());

            position = new TimeValue(value, rate, false);
            label.setText( position.toTimeCodeRate());

         } catch (StdQTException e) {}

         return 0;
      }
   }


   /**
    * Required by ActionListener; it only reads the event's command string and changes nothing.
    */
   public void actionPerformed( ActionEvent e) {
      e.getActionCommand();
   }
}
