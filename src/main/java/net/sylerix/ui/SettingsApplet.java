/*
 * Shows a Swing window that loads basic and advanced system settings from the server through
 * HttpServletClient, lets the user edit them with ParameterEditor panels, and writes both arrays
 * back on save. The constructor runs init, whose SettingsEditor fetches the outer settings and
 * advSettings arrays, sorts the basic parameters into grouped panels, and lists the advanced ones
 * in a combo box that swaps a single editor into view. When
 * ParameterEditor.Context.attributeChanged is called back, the save action is enabled, and that
 * enabled flag is the unsaved-changes marker that windowClosing checks. A successful save sends
 * both arrays and disables the action again. dispose closes help, stores the window position and
 * clears FlipFactoryMain.systemSettings.
 */
package net.sylerix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileSystemView;

import net.sylerix.mdml.Element;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Protocol;

/**
 * Listens to its own window events so that closing can be vetoed while a save is pending, and so
 * the scroll view can be reset on first activation.
 */
public class SettingsApplet extends FFWindow implements WindowListener 
{
	/**
	 * Content pane captured in init; holds the header image above the centre panel in a vertical
	 * BoxLayout.
	 */
	private Container pane;

	/**
	 * Basic settings fetched by the SettingsEditor constructor, or an empty array if the fetch
	 * fails; SaveSettingsAction sends this same array back, so edits reach the server only through
	 * these element objects.
	 */
	private Element []settings;
	/**
	 * Advanced settings; creatAdvancedPanel sorts this array in place, so the saved order is the
	 * sorted order.
	 */
	private Element []advSettings;
	/**
	 * Its enabled state doubles as the pending-save flag read by isSavePending and windowClosing.
	 */
	protected AbstractAction saveSettings;
	protected AbstractAction emailSupport;
	protected AbstractAction showHelpViewer;
	
	/**
	 * Set only by the SettingsEditor constructor to the scrolling settings panel; init declares a
	 * local of the same name that shadows this field.
	 */
	JPanel mainPanel;
	/**
	 * Assigned at the end of the SettingsEditor constructor and read by itemStateChanged and
	 * windowActivated; it is null until then.
	 */
	JScrollPane scrollPane;
	
	/**
	 * Created after init returns, so nothing built during init may use it; dispose and
	 * ShowHelpViewer rely on it being set.
	 */
	HelpViewer helpViewer;
	
	//........................................................................
	public SettingsApplet()
	{
		super(FlipFactoryMain.getAppName() + " Settings", 670, 350);
		
		// Leaves the close decision to windowClosing; otherwise Swing would hide the window even
		// when the user cancels the unsaved-changes prompt.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		
		// Builds the whole UI, and through SettingsEditor performs the blocking server fetches,
		// before the constructor continues.
		init();
		
		// Uses the same "admin"/"settings" keys that dispose passes to saveWindowPos, so the
		// window reopens where it was last closed.
		Utils.restoreWindowPos("admin", "settings", this);
		
		// Created last; the help page path is a classpath-style resource name handed to
		// HelpViewer.
		helpViewer = new HelpViewer(this,
									"System Settings Help",
									"net/sylerix/ui/SettingsApplet.html", 
									"admin", 
									"settings_help");

	}
	
	//.........................................................................
	public void init()
	{
		// Set before any component is created so that every component built below picks up the
		// look and feel.
		Utils.setLookAndFeel();
		
		MultiLineToolTipUI.init();
		// The delay is in milliseconds, about 65 seconds, and ToolTipManager is shared, so this
		// affects every tooltip in the application.
		ToolTipManager.sharedInstance().setDismissDelay(65535); // keep tooltips visible for about a minute
		
		pane = getContentPane();
		
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		pane.setBackground(Utils.backColor);
		
		// The header image must be on the classpath; getResource returns null for a missing
		// resource.
		JLabel title = new JLabel(new ImageIcon(getClass().getResource("/net/sylerix/ui/images/pop_hdr_sys_set.gif")));
		title.setAlignmentX(Component.LEFT_ALIGNMENT);
		pane.add(title);
		
		JPanel centerPanel = new JPanel();
		centerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
		
		JLabel leftBar = new JLabel(new ImageIcon(getClass().getResource("/net/sylerix/ui/images/pop_left_side.gif")));
		// Top alignment keeps the side image pinned to the top instead of centring it against the
		// taller main panel.
		leftBar.setAlignmentY(Component.TOP_ALIGNMENT);
		
		centerPanel.add(leftBar);
		
		// Local panel holding the toolbar row and the SettingsEditor; distinct from the mainPanel
		// field.
		JPanel mainPanel = new JPanel();
		mainPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		String toolbarButtonGraphicsDir = "toolbarButtonGraphics/general/";
		saveSettings = new SaveSettingsAction(
								"Save Settings",
								Resource.loadIcon(toolbarButtonGraphicsDir + "Save16.gif"));
								 
		emailSupport = new EmailSupportAction(
								"Email Technical Support", 
								Resource.loadIcon(toolbarButtonGraphicsDir + "SendMail16.gif"));
								
		showHelpViewer = new ShowHelpViewer("System Settings Help", 
											Resource.loadIcon(toolbarButtonGraphicsDir + "Help16.gif"));
											
		// Starts disabled so a freshly opened window has no pending save and closes without
		// prompting.
		saveSettings.setEnabled(false);
		
		JPanel toolBarPanel = new JPanel();
		toolBarPanel.setLayout(new BoxLayout(toolBarPanel, BoxLayout.X_AXIS));
		toolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		JToolBar toolBar = new JToolBar();
		// A fixed toolbar cannot be dragged out of the window.
		toolBar.setFloatable(false);
		toolBar.add(new TToolBarButton(saveSettings));
		toolBar.addSeparator();
		toolBar.add(new TToolBarButton(emailSupport));
		toolBar.addSeparator();
		toolBar.add(new TToolBarButton(showHelpViewer));
		toolBarPanel.add(toolBar);
		
		// Glue takes the leftover width so the toolbar stays at its preferred size on the left.
		toolBarPanel.add(Box.createHorizontalGlue());
		
		mainPanel.add(toolBarPanel);
		
		// The SettingsEditor constructor loads the settings from the server and sets the mainPanel
		// and scrollPane fields.
		SettingsEditor settingsEditor = new SettingsEditor();
		settingsEditor.setAlignmentX(Component.LEFT_ALIGNMENT);
		mainPanel.add(settingsEditor);
		
		centerPanel.add(mainPanel);
		
		pane.add(centerPanel);
		
		pane.validate();
	}
	
	
	//---------------------------------------------------------------------------------------------------------

	public void dispose()
	{
		// Help is closed before the position is stored and the window released.
		helpViewer.close();
		
		Utils.saveWindowPos("admin", "settings", this);
		
		// Clears the static reference FlipFactoryMain holds to this window before the superclass
		// releases it.
		FlipFactoryMain.systemSettings = null;
		
		super.dispose();
	}
	
	//---------------------------------------------------------------------------------------------------------

	public boolean isSavePending()
	{
		// True from the first attributeChanged callback until a save in which both put calls
		// succeed.
		return saveSettings.isEnabled();
	}
	
	//---------------------------------------------------------------------------------------------------------
	
	class SettingsEditor extends JPanel implements ParameterEditor.Context, ItemListener, ActionListener
	{
		
		/**
		 * Holds category header strings and AdvParamComboEntry items interleaved; only entries
		 * open an editor.
		 */
		JComboBox advParamComboBox;
		JButton advParamDefaultAllButton;
		JButton advParamDefaultButton;
		JLabel defaultLabel;
		/**
		 * Emptied and refilled on every combo selection; shows one advanced editor or a
		 * placeholder.
		 */
		JPanel advParamEditPanel;
		/**
		 * Editor of the selected entry; the Default button and Default All use it for the selected
		 * index.
		 */
		JPanel advParamEditor;
		AdvParamComboEntry advParamEntry = null;
		
		public SettingsEditor()
		{
			setBorder(BorderFactory.createEmptyBorder(2,2,7,7));
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			
			JPanel zpanel = new JPanel();
			zpanel.setLayout(new BoxLayout(zpanel, BoxLayout.Y_AXIS));
			zpanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

			// Both fetches share one handler, so if the advanced fetch throws, the basic settings
			// already fetched are replaced by an empty array as well.
			try
			{
				settings = getSystemSettings();
				advSettings = getAdvancedSystemSettings();
				
			}
			catch(IOException e)
			{
				System.out.println("ERROR getting settings: " + e.toString());
				// Parameter[] is assignable to the Element[] field through array covariance.
				settings = new Parameter[0];
				advSettings = new Parameter[0];
			}
			
			JPanel database = new JPanel();
			JPanel http = new JPanel();
			JPanel incomingEmail = new JPanel();
			JPanel outgoingEmail = new JPanel();
			JPanel outgoingEmail2 = new JPanel();
			JPanel flipServer = new JPanel();
			// One GridBagLayout instance serves five group panels; constraints are stored per
			// component, so each editor keeps its own.
			GridBagLayout zglb = new GridBagLayout();
			GridBagConstraints zgbc1 = new GridBagConstraints();
			GridBagConstraints zgbc2 = new GridBagConstraints();
			
			database.setLayout(zglb);
			http.setLayout(zglb);
			incomingEmail.setLayout(zglb);
			outgoingEmail.setLayout(zglb);
			outgoingEmail2.setLayout(new BoxLayout(outgoingEmail2, BoxLayout.Y_AXIS));
			flipServer.setLayout(zglb);
			
			// Both constraint sets fill both ways with weight 0.5, so two editors in a row split
			// the extra width evenly, placed left to right by the default relative grid position.
			zgbc1.fill = GridBagConstraints.BOTH;
			zgbc1.weightx = 0.5;
			
			zgbc2.fill = GridBagConstraints.BOTH;
			zgbc2.weightx = 0.5;
			
			JPanel spanel;
			Parameter param;
			MultiLinePrompt ll;
			// Known parameter names are routed into group panels; every other name gets its editor
			// added straight to zpanel in the order the server returns.
			for (int i=0; i<settings.length; i++)
			{
				// Every element must be a Parameter or this cast throws ClassCastException.
				param = (Parameter)settings[i];
				if (param.getName().equals("Database Server"))
				{
					// The returned panel is not added here; the container passed to newEditor
					// receives it, as the final else branch also relies on.
					spanel = ParameterEditor.newEditor(database, this, param);
					// Only the width is overridden; 150 for host fields against 250 for port
					// fields sets their starting proportions before the equal weights share the
					// rest.
					spanel.setPreferredSize(new Dimension(150, spanel.getPreferredSize().height));
					((GridBagLayout)(database.getLayout())).setConstraints(spanel, zgbc1);
					// Unlike the other groups, the database panel joins zpanel when its parameter
					// is met, so its place among the ungrouped editors follows the server's order.
					zpanel.add(database);
				}
				else if (param.getName().equals("Flip Engine HTTP Host"))
				{
					spanel = ParameterEditor.newEditor(http, this, param);
					spanel.setPreferredSize(new Dimension(150, spanel.getPreferredSize().height));
					((GridBagLayout)(http.getLayout())).setConstraints(spanel, zgbc1);
				}
				else if (param.getName().equals("HTTP Port"))
				{
					spanel = ParameterEditor.newEditor(http, this, param);
					spanel.setPreferredSize(new Dimension(250, spanel.getPreferredSize().height));
					((GridBagLayout)(http.getLayout())).setConstraints(spanel, zgbc2);
				}
				else if (param.getName().equals("Incoming SMTP Server Domain Name"))
				{
					spanel = ParameterEditor.newEditor(incomingEmail, this, param);
					spanel.setPreferredSize(new Dimension(150, spanel.getPreferredSize().height));
					((GridBagLayout)(incomingEmail.getLayout())).setConstraints(spanel, zgbc1);
				}
				else if (param.getName().equals("Incoming SMTP Port"))
				{
					spanel = ParameterEditor.newEditor(incomingEmail, this, param);
					spanel.setPreferredSize(new Dimension(250,spanel.getPreferredSize().height));
					((GridBagLayout)(incomingEmail.getLayout())).setConstraints(spanel, zgbc2);
				}
				else if (param.getName().equals("Outgoing SMTP Host"))
				{
					spanel = ParameterEditor.newEditor(outgoingEmail, this, param);
					spanel.setPreferredSize(new Dimension(150, spanel.getPreferredSize().height));
					((GridBagLayout)(outgoingEmail.getLayout())).setConstraints(spanel, zgbc1);
				}
				else if (param.getName().equals("Outgoing SMTP Port"))
				{
					spanel = ParameterEditor.newEditor(outgoingEmail, this, param);
					spanel.setPreferredSize(new Dimension(250,spanel.getPreferredSize().height));
					((GridBagLayout)(outgoingEmail.getLayout())).setConstraints(spanel, zgbc2);
				}
				else if (param.getName().equals("Outgoing SMTP Host Requires Authentication"))
				{
					// This panel uses BoxLayout, so no constraints are set; the note is appended
					// inside the editor's own panel after a 10 pixel gap.
					spanel = ParameterEditor.newEditor(outgoingEmail2, this, param);
					spanel.add(Box.createVerticalStrut(10));
					// The note wraps at 550 pixels.
					ll = new MultiLinePrompt(
						  "Note: The Username and Password specified here must pertain to the same email account " 
						+ "on your SMTP Server as the System Administrator Email address specified above." 
						, 550);
					spanel.add(ll);
				}
				else if (param.getName().equals("Flip Server Multiple"))
				{
					// Both flip server editors use the same constraints, giving them equal shares
					// of the row.
					spanel = ParameterEditor.newEditor(flipServer, this, param);
					spanel.setPreferredSize(new Dimension(150,spanel.getPreferredSize().height));
					((GridBagLayout)(flipServer.getLayout())).setConstraints(spanel, zgbc1);
				}
				else if (param.getName().equals("Flip Server Limit"))
				{
					spanel = ParameterEditor.newEditor(flipServer, this, param);
					spanel.setPreferredSize(new Dimension(150,spanel.getPreferredSize().height));
					((GridBagLayout)(flipServer.getLayout())).setConstraints(spanel, zgbc1);
				}
				else
				{
					ParameterEditor.newEditor(zpanel, this, param);
				}
			}
			// Group panels are appended in a fixed order after the ungrouped editors; a group with
			// no matching parameter is still added, but empty.
			zpanel.add(http);
			zpanel.add(incomingEmail);
			zpanel.add(outgoingEmail);
			zpanel.add(outgoingEmail2);
			zpanel.add(flipServer);
			
			zpanel.add(Box.createVerticalStrut(10));
			
			// Built after the basic loop; during this call the combo box fires its first
			// selection, while scrollPane is still null.
			zpanel.add(creatAdvancedPanel());
			
			// itemStateChanged scrolls by this panel's height to bring the advanced editor into
			// view.
			mainPanel = zpanel;
			TScrollPane ajps = new TScrollPane(mainPanel);
			add(ajps);
			// Assigned only now, which is why itemStateChanged tests scrollPane for null during
			// construction.
			scrollPane = ajps;

		} // end constructor
		
	
		//.................................................................................................
		// "ADVANCED" PANEL ---------------------------------------------------------------------------------------
		
		//.................................................................................................

		private JPanel creatAdvancedPanel()
		{
			// A BoxLayout parent would otherwise stretch this panel vertically to take spare
			// height.
			JPanel advParamPanel = new JPanel() {
			
				//.................................................................................................
			    // Overridden to prevent BoxLayout from stretching this
			    //   panel's height to fill parent.
			    
				public Dimension getMaximumSize() 
				{
					// Keeps the full maximum width but caps the height at the preferred height.
					return( new Dimension(super.getMaximumSize().width, super.getPreferredSize().height));
				}	
				
				// end - getMaximumSize	
			}; // end inner class
			
			
			advParamPanel.setBorder( 
					BorderFactory.createCompoundBorder(
							BorderFactory.createTitledBorder("Advanced Settings (affects all servers sharing the same database)"),
							BorderFactory.createEmptyBorder(5,5,5,5)));
			advParamPanel.setLayout(new BoxLayout(advParamPanel, BoxLayout.Y_AXIS));
			
			// Editor selection
			
			JPanel combps = new JPanel();
			combps.setLayout(new BoxLayout(combps, BoxLayout.X_AXIS));
			
			advParamComboBox = new JComboBox();
			AdvParamComboBoxRenderer advCompComboRenderer = new AdvParamComboBoxRenderer();
			advParamComboBox.setRenderer(advCompComboRenderer);
			// Registered before any item is added, so the automatic selection of the first added
			// item reaches itemStateChanged during construction.
			advParamComboBox.addItemListener(this);
			combps.add(advParamComboBox);
			
			advParamDefaultAllButton = new JButton("Default All...");
			// Both buttons share this editor's actionPerformed, which tells them apart by event
			// source.
			advParamDefaultAllButton.addActionListener(this);
			
			combps.add(Box.createHorizontalStrut(10)); // the amount of gap between cb and button
			combps.add(advParamDefaultAllButton);
			
			advParamPanel.add(combps);
			advParamPanel.add(Box.createVerticalStrut(10)); // the amount of gap between button and panel
			
		    advParamPanel.setLayout(new BoxLayout(advParamPanel, BoxLayout.Y_AXIS));
			
			// Row layout is glue, default-value label, 10 pixel gap, Default button, which
			// right-aligns the label and button.
			JPanel defps = new JPanel();
			defps.setLayout(new BoxLayout(defps, BoxLayout.X_AXIS));
			defps.add(Box.createHorizontalGlue());
			
			defaultLabel = new JLabel();
			defaultLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			// Uses the panel's own font instead of the label's default.
			defaultLabel.setFont(defps.getFont());
			defps.add(defaultLabel);
			
			defps.add(Box.createHorizontalStrut(10));
			
			advParamDefaultButton = new JButton("Default");
			advParamDefaultButton.addActionListener(this);
			defps.add(advParamDefaultButton);
			
			JPanel paramPanel = new JPanel();
			paramPanel.setLayout(new BoxLayout(paramPanel, BoxLayout.Y_AXIS));
			paramPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEtchedBorder(),
					BorderFactory.createEmptyBorder(5,5,5,5)));
		
			paramPanel.add(defps);
			
			// Body that itemStateChanged clears and refills; paramPanel keeps the default row
			// above it.
			advParamEditPanel = new JPanel(); 

			advParamEditPanel.setLayout(new BoxLayout(advParamEditPanel, BoxLayout.Y_AXIS));
			paramPanel.add(advParamEditPanel);
			
			advParamPanel.add(paramPanel);
			
			// Sorting by path and name puts entries with the same path next to each other, which
			// lets createAdvParamComboItem emit a category header only when the category changes.
			Arrays.sort(advSettings, new ParameterComparator());
			for (int i=0; i<advSettings.length; i++)
				createAdvParamComboItem((Parameter)advSettings[i]);

			return(advParamPanel);

		} // end creatAdvancedPanel

		
		//..................................................................................................

		String lastCategory = "";

		private void createAdvParamComboItem(Parameter param)
		{
			// The raw name becomes the display name through convertName, e.g. "max_retry_count"
			// shows as "Max Retry Count".
			String name = param.getAttribute("name");
			// The category is the last path segment; for "engine/network/timeouts" it is
			// "timeouts", shown as "Timeouts".
			String []nesting = param.getAttribute("path").split("/");
			// An empty path splits to a single empty string, giving an empty category that matches
			// the initial lastCategory, so no header is added and changeBorderTitle shows only the
			// name.
			String category = nesting[nesting.length-1];
			// lastCategory persists across calls, so headers depend on call order; two
			// non-adjacent paths ending in the same segment each produce their own header with the
			// same text.
			if (!category.equals(lastCategory))
			{
				lastCategory = category;
				advParamComboBox.addItem(convertName(category));
			}
			
			// The entry stores display text for both category and name; AdvParamComboBoxRenderer
			// draws its name.
			advParamComboBox.addItem(new AdvParamComboEntry(param, convertName(category), convertName(name)));
			
		} // end createAdvParamComboItem
	
		//..................................................................................................

		private String convertName(String fieldName)
		{
			// Converts e.g. "some_thing" to "Some Thing"
			
			StringBuffer nameBuff = new StringBuffer(fieldName);
			try
			{
				// An empty input throws here and is caught, so "" comes back unchanged.
				nameBuff.setCharAt(0, Character.toUpperCase(nameBuff.charAt(0)));
				
				int underscorePos;
				// Each pass replaces one underscore, so the loop ends; "max_retry" becomes "Max
				// Retry".
				while ((underscorePos = nameBuff.indexOf("_")) != -1)
				{
					nameBuff.setCharAt(underscorePos, ' ');
					// A trailing underscore makes this index out of range; the exception is caught
					// and the partly converted text is returned, e.g. "abc_" gives "Abc " with a
					// trailing space.
					nameBuff.setCharAt(underscorePos+1, Character.toUpperCase(nameBuff.charAt(underscorePos+1)));
				}
			}
			catch(Exception e)
			{
				System.out.println("problem in convertName: \"" + fieldName + "\" : " + e.toString());
			}
			return(nameBuff.toString());
			
		} // end convertName
		
		//..................................................................................................

		public void itemStateChanged(ItemEvent e) 
		{ 
			
			// New complication: combo box will automatically go to the next user-selectable item, so don't
			//   be startled when this method gets called multiple times because of that!
			
			if (e.getSource() == advParamComboBox)
			{
				Object item = e.getItem();
				
				// DESELECTED events are ignored, so each selection change rebuilds the editor
				// once.
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					// Clears the previous editor or placeholder, and the default label, before
					// anything is rebuilt.
					advParamEditPanel.removeAll(); // clear the previous editor
					
					defaultLabel.setText("");
									
					if (!(item instanceof AdvParamComboEntry)) // if category line clicked (categories are usually not user-selectable)
					{
						// A selected header advances to the next index; setSelectedIndex fires a
						// new SELECTED event that re-enters this method and builds the editor, and
						// the return stops this call. For items [Timeouts, Max Retry], picking
						// index 0 moves the selection to 1.
						int selPos = advParamComboBox.getSelectedIndex() + 1;
						if (selPos < advParamComboBox.getItemCount())
						{
							advParamComboBox.setSelectedIndex(selPos); // go to next user-selectable item, since this was an unselectable item
							return;
						}
						
						// Reached only when a header is the last item, so nothing follows to
						// advance to.
						JPanel panel = new JPanel();
						panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
						panel.add(new JLabel("(Select an item from one of the categories in the Advanced Settings list)"));
						panel.add(Box.createHorizontalGlue());
						advParamEditPanel.add(panel);
						
						// Hidden so the Default button cannot act on an editor that was just
						// removed.
						advParamDefaultButton.setVisible(false);
						
						return; 
					}
	
					//-----------------------------------
					// Item was user-selectable...
					
					advParamEntry = (AdvParamComboEntry)item;
					Parameter param = advParamEntry.getParam();
									
					// The new editor is added into advParamEditPanel by newEditor.
					advParamEditor = ParameterEditor.newEditor(advParamEditPanel, this, param);
					// Sets the editor's titled border to "Category: Name", e.g. "Timeouts: Max
					// Retry Count".
					changeBorderTitle(advParamEditor, advParamEntry);
	
					boolean isDefaultable = false;
					if (advParamEditor instanceof ParameterEditor.Defaultable)
					{
						// Editors that are not Defaultable stay non-defaultable and leave the
						// button disabled.
						isDefaultable = ((ParameterEditor.Defaultable)advParamEditor).IsDefaultable();
					}
					
					if (isDefaultable)
					{
						String defaultValue = param.getAttribute("default");
						// An empty default is shown as "(empty)" so the label never ends in a bare
						// colon.
						if (defaultValue.length() == 0)
							defaultValue = "(empty)";
						defaultLabel.setText("Default Value: " + defaultValue);
					}
					
					// Shown for every entry but enabled only when defaultable; actionPerformed
					// relies on this before casting to Defaultable.
					advParamDefaultButton.setVisible(true);
					advParamDefaultButton.setEnabled(isDefaultable);
			
					String description = param.getDescription();
					if (description == null) 
						description = "";
					if (description.length() > 0)
						description += "\n";
					
					// The bracketed path and key are always appended on their own line after any
					// description.
					description += "[" + param.getPath() + "/" + param.getKey() + "]";
					
					if (description.length() > 0)
					{
						advParamEditPanel.add(Box.createVerticalStrut(5));
						
						int descWidth = 550;
						MultiLinePrompt ll = new MultiLinePrompt(description, descWidth);
						advParamEditPanel.add(ll);
					}
					
					// Re-lays out the window after the editor panel's children were swapped.
					validate();
					
					// Both fields are null while the constructor is still building the advanced
					// panel.
					if (scrollPane != null && mainPanel != null)
					{
						// Moves the view toward the bottom, where the advanced panel sits, so the
						// new editor is in sight.
						scrollPane.getViewport().setViewPosition(new Point(0, (int)mainPanel.getBounds().getHeight()));
					}
					
				}// end if selected
			}
		} // end itemStateChanged
	
		//..................................................................................................

		private void changeBorderTitle(JPanel panel, AdvParamComboEntry entry)
		{
			// An empty category adds no prefix, so the title is just the name.
			String fullTitle = "";
			if (entry.getCategory().length() > 0)
				fullTitle += entry.getCategory() + ": ";
			
			fullTitle += entry.getName();
			// The title changes only when the editor's border is compound with a TitledBorder
			// outside; any other border is left unchanged.
			Border b = panel.getBorder();
			if (b instanceof CompoundBorder)
			{
				Border exte = ((CompoundBorder)b).getOutsideBorder();
				if (exte instanceof TitledBorder)
				{
					((TitledBorder)exte).setTitle(fullTitle);
				}
			}
		}
		
		//..................................................................................................

		public class AdvParamComboEntry
		{
			/**
			 * Category and name are display text already passed through convertName.
			 */
			String category;
			String name;
			Parameter parameter;
			
			public AdvParamComboEntry(Parameter p, String c, String n)
			{
				parameter = p;
				category = c;
				name = n;
			}
			public String getCategory() { return(category); }
			public String getName() { return(name); }
			public Parameter getParam() { return(parameter); }
		
		} // end AdvParamComboEntry
		
		//..................................................................................................
		
		class AdvParamComboBoxRenderer extends JLabel implements ListCellRenderer 
		{
			/**
			 * Item font copied from a default JComboBox; the category font is bold italic and two
			 * points larger.
			 */
			Font itemFont = (new JComboBox()).getFont();
			Font categoryFont = new Font(itemFont.getName(), Font.ITALIC | Font.BOLD,
					itemFont.getSize()+2);
			
			public AdvParamComboBoxRenderer() 
			{
				// A JLabel is transparent by default, so without this the backgrounds set below
				// would not be painted.
				setOpaque(true);
			}
			
			public Component getListCellRendererComponent(
					JList list,
					Object value,
					int index,
					boolean isSelected,
					boolean cellHasFocus) 
			{
				// Anything that is not an entry is drawn as a category header.
				boolean isCategory = (value instanceof AdvParamComboEntry) ? false : true;
				if (isCategory)
				{
					// Headers stay grey on the list background even when selected, so they do not
					// look selectable.
					setBorder(new EmptyBorder(4,4,0,0));
					setText(value.toString());
					setFont(categoryFont);
					setBackground(list.getBackground());
					setForeground(Color.GRAY);
				}
				else
				{
					// Entries are indented 20 pixels beneath their header.
					setBorder(new EmptyBorder(0,20,0,0));
					setText(((AdvParamComboEntry)value).getName());
					setFont(itemFont);
					if (isSelected)
					{
						setBackground(list.getSelectionBackground());
						setForeground(list.getSelectionForeground());
					}
					else 
					{
						setBackground(list.getBackground());
						setForeground(list.getForeground());
					}
				}
				
				// One label instance is reconfigured and returned for every cell.
				return this;
			} // end getListCellRendererComponent
			
		} // end AdvParamComboBoxRenderer
		
		// ---------------------------------------------------------------------
		
		public void actionPerformed(ActionEvent e) 
		{
			Object src = e.getSource();
			// The button is enabled only when itemStateChanged found the current editor
			// defaultable, which the cast below depends on.
			if (src == advParamDefaultButton)
			{
				((ParameterEditor.Defaultable)advParamEditor).setToDefault();
			}
			if (src == advParamDefaultAllButton)
			{
				if (JOptionPane.showConfirmDialog(
						this, 
						"You are about to reset ALL Advanced Settings to their \ndefault values, do you wish to continue?",
						"Warning", 
						JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
				{
					// Walks every combo item and skips category headers.
					for (int i=0; i<advParamComboBox.getItemCount(); i++)
					{
						Object item = advParamComboBox.getItemAt(i);
						if (item instanceof AdvParamComboEntry)
						{
							// Use existing editor to set the data member, or, if another item,
							//    create a temporary, hidden editor to set its data member.
							JPanel epanel;
							// The selected entry reuses the visible editor so the value on screen
							// updates too.
							if (i == advParamComboBox.getSelectedIndex())
							{
								epanel = advParamEditor;
							}
							else
							{
								// Every other entry gets a temporary editor on a detached panel
								// that is never shown.
								AdvParamComboEntry curEntry = (AdvParamComboEntry)item;
								Parameter param = curEntry.getParam();
								
								// Construct component, but don't add it to the editor panel
								epanel = ParameterEditor.newEditor(new JPanel(), this, param);
							}
							// Evaluates to false; only a Defaultable editor that reports true gets
							// reset.
							boolean isDefaultable = 0 != 0;
	
							if (epanel instanceof ParameterEditor.Defaultable)
								isDefaultable = ((ParameterEditor.Defaultable)epanel).IsDefaultable();
							if (isDefaultable)
							{
								((ParameterEditor.Defaultable)epanel).setToDefault();
							}										
						}
					}
				}
			}	
		} // end actionPerformed
	
		//..................................................................................................

		public void attributeChanged(Object object)
		{
			// Any change marks a save as pending; nothing compares with the loaded values, so
			// changing a value back still leaves it pending.
			saveSettings.setEnabled(true);
		}
		
		public void siblingsChanged()
		{
		}
		
		public FileSystemView getFileSystemView(Protocol p)
		{
			try
			{
				// File browsing goes through the server at the document base; if that view cannot
				// be built, the local default view is used.
				return new ProtocolFileSystemView(getDocumentBase(), p);
			}
			catch (IOException e)
			{
				return FileSystemView.getFileSystemView();
			}
		}
	}	
	//.........................................................................................
	// Toolbar Actions -----------------------------------------------------------------------

	//.........................................................................................

	public class SaveSettingsAction extends AbstractAction
	{
		public SaveSettingsAction(String name, Icon icon)
		{
			super(name, icon);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// Basic settings are sent first; if the advanced put throws, the basic ones are
				// already written but the save stays pending and the error is shown.
				putSystemSettings(settings);
				putAdvancedSystemSettings(advSettings);
				// Disabled only after both puts succeed, which clears the pending flag.
				saveSettings.setEnabled(false);
				JOptionPane.showMessageDialog(SettingsApplet.this, 
											   "Most of the settings in System Settings require that you restart the Flip Engine\n" +  
											   "Service on your " + FlipFactoryMain.getAppName() + " server for changes to take effect.", 
											   "Important!", 
											   JOptionPane.INFORMATION_MESSAGE);
			}
			catch(IOException ioe)
			{
				JOptionPane.showMessageDialog(SettingsApplet.this, "Error connecting to " + FlipFactoryMain.getAppName() + " server", "Error", JOptionPane.ERROR_MESSAGE);	
			}
		}
	}
	
	//.........................................................................................

	public class EmailSupportAction extends AbstractAction
	{
		public EmailSupportAction(String name, Icon icon)
		{
			super(name, icon);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			String email = "";
			try
			{
				// If the lookup throws, the address field starts empty.
				email = getPref("/net/sylerix/ui", "support_email", "support@vendor.example");
			}
			catch (IOException ioe)
			{
			}
			
			// The field is given the fetched address and the value 256.
			JTextField field = new EmailAddressField(email, 256);
			
			String supportFolderPath = "";
			try
			{
				// Appends "SupportInfo\" to the engine path and turns slashes into backslashes, so
				// "C:/Engine/" becomes "C:\Engine\SupportInfo\"; on failure the label shows an
				// empty path.
				supportFolderPath = getPref("/net/sylerix/flip/engine", "path", "") + "SupportInfo\\";
				supportFolderPath = supportFolderPath.replace('/', '\\');
			}
			catch (IOException ioe)
			{
			}
			
			// "Send email" starts selected, and the ButtonGroup lets only one choice be on at a
			// time.
			JRadioButton send = new JRadioButton("Send email", true);
			JRadioButton copy = new JRadioButton("Copy files to '" + supportFolderPath + "'");
			JRadioButton both = new JRadioButton("Both");
			
			JPanel radioPanel = new JPanel();
			radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.Y_AXIS));
			radioPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			
			ButtonGroup radioGroup = new ButtonGroup();
			radioGroup.add(send);
			radioGroup.add(copy);
			radioGroup.add(both);
			
			radioPanel.add(send);
			radioPanel.add(copy);
			radioPanel.add(both);
			
			// JOptionPane stacks these vertically: label, address field, spacer string, radio
			// panel.
			Object []params = 
			{	
				"Email Address:                                                 ", 
				field, 
				"", 
				radioPanel
			};
			JOptionPane optionPane = new JOptionPane(params, 
											   JOptionPane.PLAIN_MESSAGE, 
											   JOptionPane.OK_CANCEL_OPTION);
			// The dialog from createDialog is modal, so setVisible blocks until the user closes
			// it.
			optionPane.createDialog(SettingsApplet.this, "Email System Info to Tech Support").setVisible(true);
			
			// The choice is read after the dialog closes, whichever way it was closed.
			String options = "send";
			if (copy.isSelected())
			{
				options = "copy";
			}
			else if (both.isSelected())
			{
				options = "both";
			}
			
			Object value = optionPane.getValue();
			// The value is null when the dialog is closed without a button, and OK_OPTION only for
			// OK.
			if (value != null && value instanceof Integer && ((Integer)value).intValue() == JOptionPane.OK_OPTION)
			{
				String message = "Collecting system information.\n";
				if (options.equals("send") || options.equals("both"))
				{
					message += "Email will be sent to " + field.getText() + ".\n";
				}
				if (options.equals("copy") || options.equals("both"))
				{
					message += "Files will be copied to the 'SupportInfo' folder.\n";
				}
				
				message += "This will take a few minutes...";
				
				// Final copies let the local dialog class and its runnables capture these values.
				final String busyMessage = message;
				final String sendOptions = options;
				final String emailAddress = field.getText();
						
				class SysInfoEmailBusyDialog extends BusyDialog
				{
					@SuppressWarnings("synthetic-access")
					SysInfoEmailBusyDialog()
					{
						super(SettingsApplet.this, "Preparing System Info for Technical Support", busyMessage);
					}
		
					void DoWorkThenGoAway()
					{
						try
						{
							// A null result means success; any other string is error text shown
							// with the address.
							String msg = sendSupportEmail(sendOptions, emailAddress);
							if (msg != null)
							{
								// Errors are posted with invokeLater so the message dialog opens
								// on the event dispatch thread whichever thread runs this method.
								SwingUtilities.invokeLater(	
									new Runnable()
									{
										@SuppressWarnings("synthetic-access")
										public void run()
										{
											String message = "Unable to send email to Technical Support:\n\n" + emailAddress;
											message += "\n\n" + msg;
											
											// Wraps the message at about 60 characters per line.
											JOptionPane.showMessageDialog(	
												SettingsApplet.this, 
												Utils.wrapString(message, '\n', 60), 
												"Error", 
												JOptionPane.ERROR_MESSAGE);
										}
									}
								);
							}
						}
						catch (IOException ioException)
						{	
							// Connection failures show a generic message without the server's
							// text.
							SwingUtilities.invokeLater(	
								new Runnable()
								{
									@SuppressWarnings("synthetic-access")
									public void run()
									{
										JOptionPane.showMessageDialog(	SettingsApplet.this, 
																		"Unable to send email to Technical Support", 
																		"Error", 
																		JOptionPane.ERROR_MESSAGE);
									}
								}
							);
						}
					}
				};
				
				(new SysInfoEmailBusyDialog()).setVisible(true);
			}
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------
	
	public class ShowHelpViewer extends AbstractAction
	{
		public ShowHelpViewer(String name, Icon icon)
		{
			super(name, icon);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Opens the viewer created in the constructor.
			helpViewer.displayViewer();
		}
	}
	// Servlet methods --------------------------------------------------------------------
	
	public synchronized Element[] getSystemSettings() throws IOException
	{
		// Each servlet call synchronizes on this window, so calls from the busy dialog's work and
		// from the event thread run one at a time.
		return HttpServletClient.getSystemSettings(context, getDocumentBase());
	}
		
	//---------------------------------------------------------------------------------------------------------

	public synchronized Element[] getAdvancedSystemSettings() throws IOException
	{
		return HttpServletClient.getAdvancedSystemSettings(context, getDocumentBase());
	}
	
	//---------------------------------------------------------------------------------------------------------

	public synchronized void putSystemSettings(Element [] settings) throws IOException
	{
		HttpServletClient.putSystemSettings(context, getDocumentBase(), settings);
	}
	
	//---------------------------------------------------------------------------------------------------------

	public synchronized void putAdvancedSystemSettings(Element[] e) throws IOException
	{
		HttpServletClient.putAdvancedSystemSettings(context, getDocumentBase(), e);
	}
	
	//---------------------------------------------------------------------------------------------------------

	public synchronized String sendSupportEmail(String options, String address) throws IOException
	{
		// Returns null on success or error text, as DoWorkThenGoAway expects.
		return HttpServletClient.sendSupportEmail(getDocumentBase(), options, address);
	}
	
	//---------------------------------------------------------------------------------------------------------
	public String getPref(String path, String key, String defaultValue) throws IOException
	{
		// Unlike the other servlet calls, this one is not synchronized.
		return HttpServletClient.getPref(getDocumentBase(), path, key, defaultValue);
	}	

	//---------------------------------------------------------------------------------------------------------

	public void windowOpened(WindowEvent e) {}
	
	/**
	 * Cancelling the prompt just returns, leaving the window open because the default close
	 * operation does nothing.
	 */
	public void windowClosing(WindowEvent e) 
	{
		if (isSavePending())
		{
			if (JOptionPane.showConfirmDialog(this, 
											   "You have unsaved changes, close anyway?", 
											   "Warning", 
											   JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
				return;
		}
		// Disposing also stores the window position and closes help through the overridden
		// dispose.
		dispose();
			
	}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {};
	public void windowDeiconified(WindowEvent e) {};
	
	/**
	 * Cleared after the first activation so later activations keep the user's scroll position.
	 */
	boolean firstTime = true;
	
	public void windowActivated(WindowEvent e)
	{
		// ScrollPane viewport isn't active at time of init (among others), so this is how we
		//   initialize it so we don't see some weird view of the middle on startup
		
		if (firstTime)
		{
			// Scrolls to the top once the viewport is live, undoing any scroll requested while the
			// advanced panel was built.
			scrollPane.getViewport().setViewPosition(new Point(0, 0));
			firstTime = false;
		}
	}
	public void windowDeactivated(WindowEvent e) {};
	
	//---------------------------------------------------------------------------------------------------------
	/**
	 * Orders parameters by their path and name.
	 */
	protected static class ParameterComparator implements Comparator
	{
	    /**
	     * Called by sort routine to compare two parameters
	     */
	    public int compare(Object a, Object b){
	    	
	    	// Both arguments must be Parameter instances or the cast throws.
	    	Parameter p1 = (Parameter)a;
	    	Parameter p2 = (Parameter)b;
			
			// The full key is path and name, e.g. "engine/net" and "retry" give
			// "engine/net/retry".
			String fullName1 = p1.getAttribute("path") + "/" + p1.getAttribute("name");
			String fullName2 = p2.getAttribute("path") + "/" + p2.getAttribute("name");
			
	        // String.compareTo is case-sensitive, so uppercase keys sort before lowercase ones.
	        return( fullName1.compareTo(fullName2) );
	    }
	} // end ParameterComparator
	
	// for custom HelpViewer
	public void setHelpPath(String helpPath)
	{
		// Forwards the new help page path to the viewer made in the constructor.
		helpViewer.setPath(helpPath);
	}
};
