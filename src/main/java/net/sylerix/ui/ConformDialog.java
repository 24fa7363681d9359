/*
 * A modal dialog that lets the user build an ordered list of movie clips, each with a source file,
 * a frame rate and start and end points, and store them as "clip" parameters of a
 * ParameterContext. Each ClipPanel wraps one QuickTime movie with a small player, seek and mark
 * buttons, and keeps its values in its own settings Parameter. The dialog keeps the panels vector
 * and the clipsPanel box in the same order, and all adding, removing and reordering goes through
 * dialog methods that update both. A drawing callback records the playback position, which the
 * mark buttons copy into start or end. Save replaces every clip parameter in the context with the
 * panels' settings in display order.
 */
package net.sylerix.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.sylerix.mdml.Label;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;
import net.sylerix.mdml.TimeValue;

import quicktime.QTException;
import quicktime.QTRuntimeException;
import quicktime.QTSession;
import quicktime.app.view.QTComponent;
import quicktime.app.view.QTFactory;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.MovieDrawingComplete;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.MediaSample;
import quicktime.std.qtcomponents.TimeCodeDef;
import quicktime.std.qtcomponents.TimeCodeDescription;

/**
 *	Implementation of a dialog that stitches an arbitrary number of movie clips,
 *	each with its own start and end point.
 *	<p/>
 */
public class ConformDialog extends JDialog implements ActionListener,
		WindowListener
{
	/**
	 * Clip panels in display order; kept in step with clipsPanel so an index found here is the
	 * same position in the box.
	 */
	private Vector<ClipPanel> panels = new Vector<ClipPanel>();
	/**
	 * Static, so one lock is shared by every dialog instance to serialize opening the QuickTime
	 * session.
	 */
	static Object lock = new Object();

	private Box clipsPanel;
	private JButton addButton;
	private JButton saveButton;
	private ScrollPane scrollPane;
	private Dimension initialSize = new Dimension( 765, 620 );
	/**
	 * Owns the settings Parameter of each clip created in this dialog until Save copies those
	 * settings into context.
	 */
	private Label conformLabel;
	/**
	 * Both the source of existing "clip" parameters and the destination written on Save; init
	 * reads it, so it must be assigned before init runs.
	 */
	private ParameterContext context;

	/**
	 *	Edit the clip parameters of a context.
	 *	<p/>
	 *	@param contextLabel  Context whose clip parameters are edited.
	 */
	public ConformDialog( Frame parent, ParameterEditor.Context context, Parameter rule, ParameterContext contextLabel )
	{
		super( parent );
		this.context = contextLabel;
		init();
	}

	public ConformDialog( Dialog parent, ParameterEditor.Context context, Parameter rule, ParameterContext contextLabel )
	{
		super( parent );
		this.context = contextLabel;
		init();
	}

	public ConformDialog( ParameterEditor.Context context, Parameter rule, ParameterContext contextLabel )
	{
		this.context = contextLabel;
		init();
	}

	/**	Initialize components. */
	public ConformDialog()
	{
		init();
	}

	/**
	 * Builds the window and then fills it with one panel per existing clip, or with one new clip
	 * chosen by the user when the context holds none.
	 */
	private void init()
	{

		// Label that owns the parameters of newly added clips.
		//
		try
		{
			// On failure the dialog is disposed, but init still goes on to build its components.
			conformLabel = new Label();
			conformLabel.setName( "conform" );
		}
		catch( MdmlException me )
		{
			dispose();
		}

		setTitle( "Stitch Multiple Files" );
		// Being modal, a caller's setVisible(true) returns only once the dialog is closed or
		// disposed by Save.
		setModal( true );
		addWindowListener( this );
		setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

		// Build panels.
		clipsPanel = new Box( BoxLayout.Y_AXIS ); // Display file sections in a single column.

		Container contentPane = getContentPane();
		contentPane.setLayout( new BorderLayout() );


		scrollPane = new ScrollPane( ScrollPane.SCROLLBARS_AS_NEEDED );
		scrollPane.add( clipsPanel );
		scrollPane.setWheelScrollingEnabled( true );
		// Each scroll step moves ten pixels, keeping wheel scrolling smooth through tall stacks of
		// clip panels.
		scrollPane.getVAdjustable().setUnitIncrement( 10 );

		JPanel lowerPanel = new JPanel();
		lowerPanel.setMaximumSize( new Dimension( 300, 36 ) );

		addButton = new JButton();
		addButton.setText( "Add another Clip" );
		addButton.addActionListener( this );
		lowerPanel.add( addButton );

		saveButton = new JButton();
		saveButton.setText( "Save" );
		saveButton.addActionListener( this );
		lowerPanel.add( saveButton );

		// Set content pane.
		addComponentListener(
			new ComponentAdapter()
			{
				// Leaves 36 pixels for the button row, matching the lower panel's maximum height,
				// and gives the rest to the scroll pane.
				public void componentResized( ComponentEvent ev )
				{
					Dimension containerSize = getContentPane().getSize();
					scrollPane.setSize( containerSize.width, containerSize.height - 36 ); // Adjust to fit inside
					validate();
				}
			}
		);

		try
		{
			// A session must be open before ClipPanel builds any Movie.
			if( ! QTSession.isInitialized() )
				synchronized ( lock )
				{
					QTSession.open();
				}

			// Existing clips are rebuilt from their stored settings; with none stored, the user is
			// asked for a first file instead.
			if( context.getParameters( "clip" ).length > 0 )
			{
				for( Parameter clip : context.getParameters( "clip" ) )
				{
					ClipPanel panel = new ClipPanel( this, clip );
					clipsPanel.add( panel );
					panels.add( panel );
				}
			}
			else
			{
				// This constructor shows a FileDialog; if the user cancels, file stays null and
				// the panel is not added.
				ClipPanel panel = new ClipPanel( this );
				if( panel.file != null )
				{
					clipsPanel.add( panel );
					panels.add( panel );
				}
				else
					SwingUtilities.invokeLater( new Runnable()
					{
						// Disposal runs later from the event queue, after the constructor has
						// finished, so an empty dialog closes instead of opening with no clips.
						public void run()
						{
							dispose();
						}
					}
					);
			}
		}
		catch( QTException qte )
		{
			// QuickTime failures are shown as a label in the clip area rather than thrown out of
			// the constructor.
			qte.printStackTrace();
			JLabel errorLabel = new JLabel( "QuickTime failed: " + qte.getMessage() );
			clipsPanel.add( errorLabel );
		}
		catch( Exception e )
		{
			JLabel errorLabel = new JLabel( e.getMessage() );
			clipsPanel.add( errorLabel );
		}

		contentPane.add( scrollPane, BorderLayout.CENTER );
		contentPane.add( lowerPanel, BorderLayout.SOUTH );

		// pack normally resizes to the preferred size, but getPreferredSize returns the current
		// size, so the 765 by 620 size set here survives the pack.
		setSize( initialSize );
		pack();
	}

	/**
	 * Prefers the rate stored in a timecode track and falls back to one estimated from the video
	 * track; any QuickTime error yields 0.0.
	 */
	private double getFrameRate( Movie movie )
	{
		double frameRate = 0.0;
		double videoRate = 0.0;
		double timeCodeRate = 0.0;
		Track videoTrack = null;
		Track timeCodeTrack = null;

		try
		{
			videoTrack = movie.getIndTrackType( 1, StdQTConstants.videoMediaType, StdQTConstants.movieTrackMediaType );
			if( videoTrack != null )
				videoRate = 1.0 * videoTrack.getMedia().getSampleCount() * movie.getTimeScale() / movie.getDuration();

			timeCodeTrack = movie.getIndTrackType( 1, StdQTConstants.timeCodeMediaType, StdQTConstants.movieTrackMediaType );
			if( timeCodeTrack != null )
			{
				MediaSample sample = timeCodeTrack.getMedia().getSample( 6000, 0, 1 );

				if( sample.description instanceof TimeCodeDescription )
				{
					TimeCodeDescription timeCode = (TimeCodeDescription)sample.description;
					TimeCodeDef timeCodeDef = timeCode.getTimeCodeDef();

					// For example a time scale of 2997 with a frame duration of 100 gives 29.97.
					timeCodeRate = 1.0 * timeCodeDef.getTimeScale() / timeCodeDef.getFrameDuration();
				}
			}

			// A timecode rate, when found, wins over the estimate, since the estimate depends on
			// the sample count evenly covering the duration.
			frameRate = ( timeCodeRate != 0.0 ) ? timeCodeRate : videoRate;
		}
		catch( QTException qte )
		{}

		return frameRate;
	}

	private void removeClip( ClipPanel clip )
	{
		// Removes the panel from both the visible box and the ordered list so the two stay
		// aligned.
		clipsPanel.remove( clip );
		panels.remove( clip );
		Dimension size = getSize();
		// Changing the size and restoring it forces the window to lay out and repaint after the
		// removal.
		setSize( size.width, size.height + 1 );                  // Force a repaint by changing the size.
		setSize( size );
	}

	private void moveUp( ClipPanel clip )
	{
		// The same index is used on clipsPanel, which relies on both lists holding the panels in
		// the same order; the first panel cannot move up.
		int index = panels.indexOf( clip );
		if( index > 0 )
		{
			clipsPanel.remove( clip );
			panels.remove( clip );
			clipsPanel.add( clip, index - 1 );
			panels.insertElementAt( clip, index - 1 );

			validate();
		}
	}

	private void moveDown( ClipPanel clip )
	{
		int index = panels.indexOf( clip );
		// Mirror of moveUp; the last panel cannot move down.
		if( index < panels.size() - 1 )
		{
			clipsPanel.remove( clip );
			panels.remove( clip );
			clipsPanel.add( clip, index + 1 );
			panels.insertElementAt( clip, index + 1 );

			validate();
		}
	}

	/**
	 * Reporting the current size as preferred keeps pack from shrinking or growing the dialog.
	 */
	public Dimension getPreferredSize()
	{
		return super.getSize();
	}

	//---------------------------------------------------------------------------------------------
	//	Inner Panel Classes
	//---------------------------------------------------------------------------------------------

	private class ClipPanel extends JPanel implements ActionListener, MovieDrawingComplete, FocusListener
	{
		/**
		 * Both are replaced by loadMovie; controller drives seeking for the go-to buttons.
		 */
		Movie movie;
		MovieController controller;
		/**
		 * Null until a file is chosen; the dialog adds a new panel only when this is set after
		 * construction.
		 */
		File file = null;
		/**
		 * Set only by execute as QuickTime draws frames, so it stays null until the movie has
		 * drawn once.
		 */
		private TimeValue position;

		protected double rate = 0.0;
		/**
		 * In this class TimeValue times are treated as ten million units per second, as the
		 * conversions to and from movie time show.
		 */
		TimeValue start;
		TimeValue end;
		/**
		 * Holds the frame-rate, start and end child parameters plus the file path and name written
		 * by saveSettings.
		 */
		Parameter settings;
		ConformDialog parent;

		private JPanel rootPanel;
		private int panelWidth = 700;              // The panel width does not need to be changed.
		/**
		 * Sets both the row height and the thumbnail height; thumbnails are sized from panelHeight
		 * - 16.
		 */
		private int panelHeight = 140;

		Dimension clipSize;

		private javax.swing.JButton upButton;
		private javax.swing.JButton downButton;
		private javax.swing.Box clipPointPanel;
		/**
		 * The width is recomputed by resize once the movie's aspect ratio is known.
		 */
		private Dimension clipPointPanelSize = new Dimension( 455, 65 );

		private Dimension buttonSize = new Dimension( 22, 22 );
		private javax.swing.JButton rewindButton;
		private javax.swing.JButton clipStartButton;
		private TimeField startField;
		private javax.swing.JComboBox frameRateComboBox;
		private javax.swing.JLabel frameRateLabel;
		private TimeField endField;
		private javax.swing.JButton forwardButton;
		private javax.swing.JButton clipEndButton;
		private javax.swing.Box browsePanel;
		private javax.swing.JButton browseButton;
		private javax.swing.JTextField filePathField;
		private javax.swing.Box extraPanel;
		private javax.swing.JButton playbackButton;
		private javax.swing.JButton removeButton;
		private Component movieComponent;
		private JLabel playerFiller;

		public ClipPanel( ConformDialog parent ) throws MdmlException
		{
			this.parent = parent;
			initComponents();

			// A new clip gets a fresh settings parameter under conformLabel; loadSettings then
			// fills it with default frame-rate, start and end values.
			settings = conformLabel.addParameter( "clip", "fixed", "settings", "" );
			loadSettings();

			if( loadMovie() )
			{
				// ClipPanel has no pack of its own, so this packs the enclosing dialog.
				pack();
			}
		}

		public ClipPanel( ConformDialog parent, Parameter settings ) throws MdmlException
		{
			this.parent = parent;
			initComponents();

			this.settings = settings;
			loadSettings();

			// Stored clips name their file in the "path" attribute.
			file = new File( this.settings.getAttribute( "path" ) );
			loadMovie(); // Resize and reload.
			// loadMovie replaces rate and may replace end with values read from the movie, so
			// loading settings again restores the stored frame rate, start and end.
			loadSettings();
		}

		/** This method is called from within the constructor to
		 * initialize the form.
		 */
		private void initComponents()
		{
			rootPanel = new javax.swing.JPanel();
			clipPointPanel = new javax.swing.Box( BoxLayout.X_AXIS ); // Line of controls

			rewindButton = new javax.swing.JButton();
			clipStartButton = new javax.swing.JButton();
			startField = new TimeField( "00:00:00:00", 0d );
			endField = new TimeField( "00:00:00:00", 0d );
			forwardButton = new javax.swing.JButton();
			clipEndButton = new javax.swing.JButton();
			browsePanel = new Box( BoxLayout.X_AXIS ); // Line of field & button
			filePathField = new javax.swing.JTextField();
			browseButton = new javax.swing.JButton();
			playbackButton = new javax.swing.JButton();

			// JPanel has neither getContentPane nor setDefaultCloseOperation, so these two calls
			// act on the enclosing ConformDialog.
			getContentPane().setLayout( new BoxLayout( getContentPane(), BoxLayout.Y_AXIS ) );

			setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );
			setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );

			setBorder( BorderFactory.createEtchedBorder() );

			rootPanel.setLayout( new BoxLayout( rootPanel, BoxLayout.Y_AXIS ) );

			rootPanel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( 0, 1, 0, 1, Color.gray ), BorderFactory.createMatteBorder( 0, 1, 0, 1, Color.white ) ) );

			// The spaces push the second caption roughly above the end-time field.
			clipPointPanel.setBorder( BorderFactory.createTitledBorder( "Start Time (inclusive)                                                                  End Time (exclusive)" ) );
			clipPointPanel.setMaximumSize( clipPointPanelSize );
			clipPointPanel.setMinimumSize( clipPointPanelSize );
			clipPointPanel.setPreferredSize( clipPointPanelSize );

			clipStartButton.setIcon( Resource.loadIcon( "toolbarButtonGraphics/general/Cut16.gif" ) );
			clipStartButton.setPreferredSize( buttonSize );
			clipStartButton.addActionListener( new MarkStartAction() );
			clipPointPanel.add( clipStartButton );

			rewindButton.setIcon( Resource.loadIcon( "toolbarButtonGraphics/media/Rewind16.gif" ) );
			rewindButton.setPreferredSize( buttonSize );
			rewindButton.addActionListener( new GotoStartAction() );
			clipPointPanel.add( rewindButton );

			clipPointPanel.add( startField );

			clipPointPanel.add( Box.createHorizontalGlue() );

			frameRateComboBox = new JComboBox( rates );
			frameRateComboBox.setMaximumSize( new Dimension( 80, 24 ) );
			frameRateComboBox.setPreferredSize( new Dimension( 70, 24 ) );
			// A heavyweight popup can appear above heavyweight AWT components such as the
			// ScrollPane holding this panel.
			frameRateComboBox.setLightWeightPopupEnabled( false );
			// Typed rates are committed either by Enter (action event) or when focus leaves the
			// box.
			frameRateComboBox.setEditable( true );
			frameRateComboBox.addActionListener( this );
			frameRateComboBox.addFocusListener( this );
			clipPointPanel.add( frameRateComboBox );
			frameRateLabel = new javax.swing.JLabel( "fps" );
			clipPointPanel.add( frameRateLabel );

			clipPointPanel.add( Box.createHorizontalGlue() );

			clipPointPanel.add( endField );

			forwardButton.setIcon( Resource.loadIcon( "toolbarButtonGraphics/media/FastForward16.gif" ) );
			forwardButton.setPreferredSize( buttonSize );
			forwardButton.addActionListener( new GotoEndAction() );
			clipPointPanel.add( forwardButton );

			clipEndButton.setIcon( Resource.loadIcon( "toolbarButtonGraphics/general/Cut16.gif" ) );
			clipEndButton.setPreferredSize( buttonSize );
			clipEndButton.addActionListener( new MarkEndAction() );
			clipPointPanel.add( clipEndButton );

			rootPanel.add( clipPointPanel );

			filePathField.setText( "" );
			filePathField.setMinimumSize( new java.awt.Dimension( 250, 24 ) );
			filePathField.setMaximumSize( new java.awt.Dimension( 450, 24 ) );
			filePathField.addActionListener( this );
			filePathField.addFocusListener( this );
			browsePanel.setMaximumSize( new Dimension( clipPointPanelSize.width, 40 ) );
			// Gives the path row the same width as the time row so the rows line up.
			browsePanel.setPreferredSize( new Dimension( clipPointPanelSize.width, 40 ) ); // Make it fill the same space as the other lines

			browseButton.setText( "Browse..." );
			browseButton.addActionListener( this );
			browsePanel.add( Box.createHorizontalStrut( 4 ) );
			browsePanel.add( filePathField );
			browsePanel.add( browseButton );
			browsePanel.add( Box.createHorizontalStrut( 4 ) );

			rootPanel.add( browsePanel );

			// Add playback button and "remove clip" buttons (upper, lower, center)
			extraPanel = new Box( BoxLayout.X_AXIS );

			removeButton = new JButton( "Remove Clip" );
			removeButton.addActionListener( this );

			playbackButton.setText( "Full-size Preview" );
			playbackButton.addActionListener( this );

			upButton = new JButton( Resource.loadIcon( "toolbarButtonGraphics/navigation/Up16.gif" ) );
			upButton.setPreferredSize( buttonSize );
			upButton.addActionListener( this );

			downButton = new JButton( Resource.loadIcon( "toolbarButtonGraphics/navigation/Down16.gif" ) );
			downButton.setPreferredSize( buttonSize );
			downButton.addActionListener( this );

			extraPanel.add( Box.createHorizontalStrut( 4 ) );
			extraPanel.add( removeButton );
			extraPanel.add( Box.createHorizontalGlue() );
			extraPanel.add( playbackButton );
			extraPanel.add( Box.createHorizontalStrut( 4 ) );

			extraPanel.setMaximumSize( clipPointPanelSize );
			rootPanel.add( extraPanel );


			// Placeholder to take up space in case the file cannot be loaded.
			playerFiller = new JLabel( "File failed to load" );
			Dimension viewSize = new Dimension( 200, panelHeight );
			playerFiller.setMinimumSize( viewSize );
			playerFiller.setMaximumSize( viewSize );
			playerFiller.setPreferredSize( viewSize );

			// Starting with the placeholder lets loadMovie and removeMovie always swap whatever
			// component is current.
			movieComponent = playerFiller;
			// Arrows to let the user reorder clips.
			Box arrows = new Box( BoxLayout.Y_AXIS );
			arrows.setMaximumSize( new Dimension( 26, panelHeight ) );
			arrows.add( Box.createVerticalGlue() );
			arrows.add( upButton );
			arrows.add( Box.createVerticalStrut( 8 ) );
			arrows.add( downButton );
			arrows.add( Box.createVerticalGlue() );

			// Very wide but fixed in height, so the vertical Box stacks panels at one height each.
			setMaximumSize( new Dimension( 1000000, panelHeight + 4 ) );
			add( Box.createHorizontalStrut( 4 ) );
			add( arrows );
			add( Box.createHorizontalStrut( 4 ) );
			add( rootPanel );
			add( Box.createHorizontalGlue() );
			add( movieComponent );
		}

		/**
		 * Narrows the controls column so the controls plus the thumbnail fit within panelWidth.
		 */
		private void resize()
		{
			float aspectRatio = 16f / 12f;            // If the movie is not loaded, assume 4:3
			try
			{
				QDRect naturalBounds = movie.getNaturalBoundsRect();

				aspectRatio = naturalBounds.getWidthF() / naturalBounds.getHeightF();
			}
			catch( Exception e )
			{}

			// For a 16:9 movie, 124 * 1.778 rounds to 220, leaving the controls 700 - 220 = 480
			// pixels.
			int imgWidth = Math.round( ( panelHeight - 16 ) * aspectRatio );

			clipPointPanelSize = new Dimension( panelWidth - imgWidth, clipPointPanelSize.height );
			rootPanel.setMaximumSize( new Dimension( clipPointPanelSize.width + 4, panelHeight ) );
			rootPanel.setMinimumSize( clipPointPanelSize );
		}

		/**
		 * Opens the file, prompting for one first when file is null, then installs a player, reads
		 * the frame rate and seeks to the start; returns false on cancel or QuickTime failure.
		 */
		private boolean loadMovie()
		{
			try
			{
				if( ! QTSession.isInitialized() )
					QTSession.open();

				if( file == null )
				{
					FileDialog chooser = new FileDialog( parent, "Select Source Movie", FileDialog.LOAD );
					chooser.setVisible( true );
					// Cancelling the chooser returns false and leaves file null, which callers use
					// to tell a cancel from a failure.
					if( chooser.getFile() == null )
						return false;

					file = new File( chooser.getDirectory(), chooser.getFile() );
				}

				if( file == null )
					return false;

				filePathField.setText( file.getAbsolutePath() );
				movie = Movie.fromFile( OpenMovieFile.asRead( new QTFile( file ) ) );

				// The old player or placeholder leaves the panel before the new component is
				// added.
				remove( movieComponent );
				controller = new MovieController( movie );

				rate = getFrameRate( movie );
				// The detected rate replaces whatever the combo box showed.
				setFrameRate( frameRateComboBox, rate );

				// The cast makes the multiply run in long arithmetic; a duration of 18000 at time
				// scale 600 becomes 10,000,000 * 18000 / 600 = 300,000,000, which is thirty
				// seconds.
				if( end != null && end.getTime() == 0 )
					end = new TimeValue( (long)10000000 * movie.getDuration() / movie.getTimeScale(), rate, false );

				// end is already set here, because both constructors call loadSettings before
				// loadMovie.
				endField.setText( end.toTimeCode() );

				movieComponent = QTFactory.makeQTComponent( controller ).asComponent();

				// figure out aspect ratio setting.
				QDRect naturalBounds = movie.getNaturalBoundsRect();
				float aspectRatio = naturalBounds.getWidthF() / naturalBounds.getHeightF();

				// Height 140 gives a width of 124 times the aspect ratio, the same width resize
				// subtracts from the controls.
				clipSize = new Dimension( Math.round( ( panelHeight - 16 ) * aspectRatio ), panelHeight );
				movieComponent.setMinimumSize( clipSize );
				movieComponent.setMaximumSize( clipSize );
				movieComponent.setPreferredSize( clipSize );

				add( movieComponent );
				// Registers execute to be called as frames are drawn, which keeps position
				// current.
				movie.setDrawingCompleteProc( 0, this ); // Track the playback position as frames are drawn.

				(new GotoStartAction()).actionPerformed( null );

				resize();

				return true;
			}
			catch( QTException qte )
			{
				removeMovie();
				return false;
			}
			catch( QTRuntimeException qtre )
			{
				removeMovie();
				return false;
			}
			finally
			{
				// Runs on success and failure so the panel's layout reflects whichever component
				// ended up in it.
				forceValidateHack();
				revalidate();
			}
		}

		private void forceValidateHack()
		{
			// Changing the size by one pixel and back forces a new layout pass.
			Dimension size = getSize();
			this.setSize( size.width, size.height + 1 ); // Force a repaint by changing the size.
			this.setSize( size );
		}

		private void removeMovie()
		{
			try
			{
				if( movieComponent != null )
				{
					// Detaching the movie from a QuickTime component before removal releases the
					// player's hold on it.
					if( movieComponent instanceof QTComponent ) // The other object is a placeholder JLabel.
					{
						QTComponent qtc = (QTComponent)movieComponent;
						qtc.setMovie( null );
					}
					remove( movieComponent );
				}
				// The placeholder always ends up in place of the player.
				movieComponent = playerFiller;
				add( playerFiller );
			}
			catch( Exception e )
			{
				System.out.println( "problem while removing clip:" );
				e.printStackTrace();
			}
		}

		/**
		 * Writes the frame-rate, start and end children, then the file path and name; file must be
		 * set.
		 */
		public void saveSettings()
		{
			saveFrameRate();
			saveStartTime();
			saveEndTime();
			settings.setPath( file.getAbsolutePath() );
			settings.setName( file.getName() );
		}

		private void saveFrameRate()
		{
			Parameter parameter = settings.getParameter( "frame-rate" );
			if( parameter == null )
				settings.addParameter( "frame-rate", "fixed", "Frame-rate", Double.toString( rate ) );
			else
				parameter.setText( Double.toString( Math.round( rate * 1000 ) / 1000d ) );
		}

		private void saveStartTime()
		{
			Parameter parameter = settings.getParameter( "start" );
			if( parameter == null )
				settings.addParameter( "start", "fixed", "Start Time (inclusive)", startField.getText() );
			else
				parameter.setText( startField.getText() );
		}

		private void saveEndTime()
		{
			Parameter parameter = settings.getParameter( "end" );
			if( parameter == null )
				settings.addParameter( "end", "fixed", "End Time (exclusive)", endField.getText() );
			else
				parameter.setText( endField.getText() );
		}

		/**
		 * Reads stored values into rate and the time fields, first creating any missing child from
		 * the current field values so later lookups find it.
		 */
		private void loadSettings()
		{
			Parameter parameter = settings.getParameter( "frame-rate" );
			if( parameter == null )
				parameter = settings.addParameter( "frame-rate", "fixed", "Frame-rate", Double.toString( rate ) );
			// The stored text is parsed back into rate; for a new clip it is the 0.0 default.
			rate = Double.parseDouble( parameter.getText() );
			setFrameRate( frameRateComboBox, rate );

			Parameter startParam = settings.getParameter( "start" );
			if( startParam == null )
				startParam = settings.addParameter( "start", "fixed", "Start Time (inclusive)", startField.getText() );
			startField.setText( startParam.getText() );
			// Start and end are built at the rate just loaded, so a rate change changes their
			// frame arithmetic.
			start = new TimeValue( startField.getText(), rate );

			Parameter endParam = settings.getParameter( "end" );
			if( endParam == null )
				endParam = settings.addParameter( "end", "fixed", "End Time (exclusive)", endField.getText() );
			endField.setText( endParam.getText() );
			end = new TimeValue( endField.getText(), rate );
		}

		/**
		 * Selects the entry matching the rate rounded to three decimals, adding it when absent;
		 * for example 12.5 is not listed and is appended as "12.5".
		 */
		private void setFrameRate( JComboBox frameRateComboBox, Double i )
		{
			String text = Double.toString( Math.round( 1000 * i ) / 1000d );
			for( int idx = 0; idx < frameRateComboBox.getItemCount(); idx++ )
			{
				String st = (String)frameRateComboBox.getItemAt( idx );
				if( st.equals( text ) )
				{
					frameRateComboBox.setSelectedIndex( idx );
					return;
				}
			}
			frameRateComboBox.addItem( text );
			frameRateComboBox.setSelectedItem( text );
		}

		/**
		 * Copies the current playback position into start, moving end up to start when start
		 * passes it; position must already have been set by execute.
		 */
		public class MarkStartAction extends javax.swing.AbstractAction
		{
			public MarkStartAction()
			{}

			public void actionPerformed( ActionEvent ae )
			{
				// A semicolon in the timecode marks drop-frame timecode, and the new value keeps
				// that format.
				boolean dropFrame = position.toTimeCode().indexOf( ";" ) > -1;
				start = new TimeValue( position.getBinary(), rate, dropFrame );
				startField.setText( start.toTimeCode() );

				if( start.getTime() > end.getTime() )
				{
					end = start;
					endField.setText( end.toTimeCode() );
				}
			}
		}

		public class GotoStartAction extends javax.swing.AbstractAction
		{
			public void actionPerformed( ActionEvent ev )
			{
				if( start == null )
					return;

				try
				{
					int ts = movie.getTimeScale();
					// Converts to the movie's time scale; a start of 20,000,000 at scale 600
					// becomes 1200.
					long time = Math.round( ( (double)start.getTime() ) * ts / 10000000 );
					TimeRecord tr = new TimeRecord( movie.getTimeScale(), time );
					controller.goToTime( tr );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}

		public class MarkEndAction extends javax.swing.AbstractAction
		{
			public MarkEndAction()
			{}

			public void actionPerformed( ActionEvent ae )
			{
				boolean dropFrame = position.toTimeCode().indexOf( ";" ) > -1;
				// The local name hides the field, hence ClipPanel.this.position for the field.
				TimeValue position = new TimeValue( ClipPanel.this.position.getBinary(), rate, dropFrame );
				end = position;
				endField.setText( end.toTimeCode() );

				// Keeps the range ordered by pulling start back to the new end.
				if( end.getTime() < start.getTime() )
				{
					start = end;
					startField.setText( start.toTimeCode() );
				}
			}
		}

		public class GotoEndAction extends javax.swing.AbstractAction
		{
			public void actionPerformed( ActionEvent ev )
			{
				if( end == null )
					return;

				try
				{
					int ts = movie.getTimeScale();
					// Same conversion as GotoStartAction, using the end time.
					long time = Math.round( ( (double)end.getTime() ) * ts / 10000000 );
					TimeRecord tr = new TimeRecord( movie.getTimeScale(), time );
					controller.goToTime( tr );
				}
				catch( QTException qte )
				{
					qte.printStackTrace();
				}
			}
		}

		public void actionPerformed( ActionEvent ev )
		{
			Object source = ev.getSource();
			if( source == browseButton )
			{
				// Clearing file makes loadMovie prompt; a cancel leaves it null, so the previous
				// file is restored, while a file that fails to load is kept.
				File previousFile = file;
				file = null;
				if( loadMovie() )
				{
					// Warns if the new clip's rate or size differs from the other clips.
					parent.checkForProblems( this );
				}
				else if( file == null )
					file = previousFile;
			}
			else if( source == playbackButton )
			{
				// Settings are saved before the preview so it sees the current values, and
				// reloaded afterwards to pick up whatever they hold when setVisible returns.
				saveSettings();

				PlaybackDialog playbackDialog = new PlaybackDialog( parent, settings );
				playbackDialog.setVisible( true );

				loadSettings();
			}
			else if( source == frameRateComboBox )
			{
				try
				{
					String selected = (String)frameRateComboBox.getSelectedItem();
					// Parsing as float then rounding to three places gives "29.97" for an entry of
					// 29.97; text that is not a number keeps the old rate.
					rate = Float.parseFloat( selected );
				}
				catch( NumberFormatException nfe )
				{} // Ignore

				// Rewrites the box with the normalized rate, replacing any unparseable text.
				setFrameRate( frameRateComboBox, rate );
			}
			else if( source == filePathField )
			{
				File newFile = new File( filePathField.getText() );
				// A path that does not exist is rejected and the field shows the current file
				// again.
				if( newFile.exists() )
				{
					file = newFile;
					loadMovie();
				}
				else
					filePathField.setText( file.getAbsolutePath() );
			}
			else if( source == removeButton )
			{
				parent.removeClip( this );
			}
			else if( source == upButton )
				parent.moveUp( this );
			else if( source == downButton )
				parent.moveDown( this );
		}

		/**
		 * Drawing-complete callback: converts movie time to TimeValue units, so time 1200 at scale
		 * 600 becomes 20,000,000.
		 */
		public int execute( Movie m )
		{
			try
			{
				long currentTime = m.getTime();
				long time = Math.round( ( (double)currentTime ) * 10000000 / m.getTimeScale() );
				position = new TimeValue( time, rate, false );
			}
			catch( StdQTException se )
			{}

			// Zero is returned whether or not the time could be read.
			return 0;
		}

		public void focusGained( FocusEvent e )
		{}

		/**
		 * Leaving a field commits it as if Enter had been pressed; the path is reloaded only when
		 * its text differs from the file's path.
		 */
		public void focusLost( FocusEvent e )
		{
			Object source = e.getSource();
			if( source == frameRateComboBox )
				actionPerformed( new ActionEvent( frameRateComboBox, 0, "lost focus" ) );
			else if( source == filePathField )
			{
				if( ! filePathField.getText().equals( file.getPath() ) )
					actionPerformed( new ActionEvent( filePathField, 0, "lost focus" ) );
			}
		}
	}

	/**
	 * Choices offered in every frame-rate box; rates not listed are appended per box by
	 * setFrameRate.
	 */
	static String[] rates = new String[] { "0.0", "1.0", "3.0", "5.0", "10.0", "15.0", "20.0", "23.976", "24.0", "25.0", "29.97", "30.0", "50.0", "59.94", "60.0" };


	/**
	 * Compares a clip's frame rate and first video track size against every panel, including
	 * itself, and shows one warning listing each kind of mismatch at most once.
	 */
	private void checkForProblems( ClipPanel clip )
	{
		try
		{
			// A clip without a loaded movie has nothing to compare.
			if( clip.movie == null )
				return;

			Track thisVideo = clip.movie.getIndTrackType( 1, StdQTConstants.videoMediaType, StdQTConstants.movieTrackMediaType );
			String title = "Problems detected";
			String message = "";
			boolean frameRateMismatch = false;
			boolean dimensionsMismatch = false;
			boolean trackCountMismatch = false;

			for( int i = 0; i < panels.size(); i++ )
			{
				Movie movie = panels.get( i ).movie;

				// If any panel has no movie the check stops without a warning.
				if( movie == null )
					return;

				Track video = movie.getIndTrackType( 1, StdQTConstants.videoMediaType, StdQTConstants.movieTrackMediaType );

				// The flags make each message appear once, however many clips differ.
				if( ! frameRateMismatch && panels.get( i ).rate != clip.rate )
				{
					message += "The frame rate for this clip does not match the frame rate of the other clip(s) you have selected.\n";
					frameRateMismatch = true;
				}

				if( ! dimensionsMismatch && ! video.getSize().equals( thisVideo.getSize() ) )
				{
					message += "The physical dimensions for this clip do not match those of the other clip(s) you have selected.\n";
					dimensionsMismatch = true;
				}
			}

			if( frameRateMismatch || dimensionsMismatch || trackCountMismatch )
				JOptionPane.showMessageDialog( this, message + "\nThis will likely cause unsatisfactory results.", title, JOptionPane.WARNING_MESSAGE );
			return;
		}
		catch( QTException qe )
		{
			System.out.println( "Quicktime Exception occurred checking for problems:" );
			qe.printStackTrace();
		}
		catch( Exception e )
		{
			System.out.println( "General Exception occurred checking for problems:" );
			e.printStackTrace();
		}
	}

	//---------------------------------------------------------------------------------------------
	//	Event Handling
	//---------------------------------------------------------------------------------------------

	/**
	 *	Invoked when a window activated event occurs.
	 *	<p/>
	 *	@param windowEvent  The event.
	 */
	public void windowActivated( WindowEvent windowEvent )
	{}

	/**
	 *	Invoked when a window closed event occurs.
	 *	<p/>
	 *	@param windowEvent  The event.
	 */
	public void windowClosed( WindowEvent windowEvent )
	{}

	/**
	 *	Invoked when a window closing event occurs.
	 *	<p/>
	 *	@param windowEvent  The event.
	 */
	public void windowClosing( WindowEvent windowEvent )
	{
		// Closing the window discards changes; only Save writes to the context.
		dispose();
	}

	/**
	 *	Invoked when a window deactivated event occurs.
	 *	<p/>
	 *	@param windowEvent  The event.
	 */
	public void windowDeactivated( WindowEvent windowEvent )
	{}

	/**
	 *	Invoked when a window deiconified event occurs.
	 *	<p/>
	 *	@param windowEvent  The event.
	 */
	public void windowDeiconified( WindowEvent windowEvent )
	{}

	/**
	 *	Invoked when a window iconified event occurs.
	 *	<p/>
	 *	@param windowEvent  The event.
	 */
	public void windowIconified( WindowEvent windowEvent )
	{}

	/**
	 *	Invoked when a window opened event occurs.
	 *	<p/>
	 *	@param windowEvent  The event.
	 */
	public void windowOpened( WindowEvent windowEvent )
	{}

	public void actionPerformed( ActionEvent ev )
	{
		// The add button appends a clip the user picks; a cancelled choice adds nothing.
		if( ev.getSource() == addButton )
		{
			try
			{
				ClipPanel newClip = new ClipPanel( this );
				if( newClip.file != null )
				{
					panels.add( newClip );
					// The index matches the panel's place in panels, keeping the box and the list
					// aligned.
					clipsPanel.add( newClip, panels.size() - 1 );
					checkForProblems( newClip );

					validate();
				}
			}
			catch( MdmlException me )
			{}
		}
		else if( ev.getSource() == saveButton )
		{
			// Every existing clip parameter is removed first, so the context ends with exactly the
			// panels now shown, in display order.
			for( Parameter clip : context.getParameters( "clip" ) )
				context.removeParameter( clip );
			for( ClipPanel panel : panels )
			{
				// Each panel writes its fields into its settings before that parameter is added.
				panel.saveSettings();
				context.addParameter( panel.settings );
			}

			dispose();
		}
	}
}
