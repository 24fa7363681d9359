/*
 * Builds a scrolling Swing panel that edits one Monitor in place and reports each change to the
 * owning UserViewer through attributeChanged. The constructor reads the monitor's current settings
 * to preset every control, and attaches the combo box listeners only after those presets so the
 * initial selections do not echo back into the monitor. actionPerformed handles the checkboxes,
 * buttons and time editor, itemStateChanged handles the combo boxes and radio buttons, and the
 * nested AttributeEditor handles the description field; all of them share the monitor, the context
 * and the control fields. Hosts that are absent from the supplied element array are wrapped in
 * OfflineHost so they can still be listed and selected.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;

import net.sylerix.mdml.Element;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Setup;
import net.sylerix.mdml.Store;
import net.sylerix.mdml.Targets;

/**
 * Serves as the ParameterEditor.Context for the setup and protocol editors it creates, so their
 * edits arrive in attributeChanged below.
 */
public
class
MonitorEditor
	extends JPanel
	implements ParameterEditor.Context, ItemListener, ActionListener
{
	/**
	 * Owning viewer; it receives every change notification and supplies the licence check and file
	 * system views.
	 */
	private UserViewer    context;
	private Protocol				protocol = null;
	/**
	 * Holds the FileParameterEditor children found in the protocol panel; browseButtonEnable
	 * switches their browse buttons together.
	 */
	private Vector					fileParameterEditors = new Vector();
	
	private Monitor					monitor = null;
	private JCheckBox				enable = null;
	private JCheckBox				useCollectives = null;
	private JCheckBox				autoTargetNewHost = null;

	private JCheckBox				takeover = null;
	private JComboBox				takeoverHostComboBox = null;
	private JComboBox				hostComboBox = null;
	private JComboBox				storeComboBox = null;
	private JComboBox				priorityComboBox = null;
	// media recovery
	private JCheckBox				recoverMedia = null;
	
	// FlipEngine selectors
	private JPanel					selectFlipEnginesGroup = null;
	private JButton					selectAllFlipEngines = null;
	private JButton					deselectAllFlipEngines = null;
	/**
	 * Every host checkbox, offline ones included, so Select All and Deselect All can walk them and
	 * update the targets.
	 */
	private Vector <HostCheckBox> 	selectFlipEngines = new Vector <HostCheckBox> ();
	//	media recovery time
	private JPanel					recoverTimeGroup = null;
	private TimeDateEditor			recoverTime = null;	
	private JRadioButton 			recoverTimeUser = null;
	private JRadioButton 			recoverTimeDefault = null;
	
	
	/**
	 * Keys that tell an AttributeEditor which monitor property its text writes.
	 */
	protected interface Attribute
	{
		String	USER_DESCRIPTION				= "user_description";
	}

	/**
	 * Each entry of elements must be a Host, because the code below casts them. The array must not
	 * be empty when the monitor has no host or is the special monitor, since element zero is then
	 * used. baseMonitor supplies the base setup and connection that the parameter editors receive.
	 */
	public
	MonitorEditor(UserViewer context,
					Element[] elements,
					Monitor monitor,
					Monitor baseMonitor,
					long systemDefaultMediarecoverytime,
					boolean framed)
	{
		this.context = context;
		this.monitor = monitor;
		
		boolean recoveryLicensed = false;
		
		// A monitor with this fixed UUID is handled apart: its host box offers only the first
		// element, and without collectives support its engine panel is added on its own.
		boolean isSpecialMonitor = monitor.getUuid ().equals ("{668DC658-97D7-42c8-AE72-ED289DD02355}");
	
		try
		{
			// If the licence query throws, recoveryLicensed stays false, so the recovery panel is
			// disabled and an offline bound host is not offered.
			recoveryLicensed = this.context.getContext ().isFeatureLicensed ("FAILOVER_FLIP");
		}
		catch(IOException e)
		{
		}
		
		if(framed)
		{
			setBorder
			(
				BorderFactory.createCompoundBorder
				(
					BorderFactory.createTitledBorder (monitor.getName ()),
					BorderFactory.createEmptyBorder (5, 5, 5, 5)
				)
			);
		}
		
		setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));
		JPanel attribPanel = new JPanel();
		attribPanel.setLayout(new BoxLayout(attribPanel, BoxLayout.Y_AXIS));
		enable = new JCheckBox ("Enable", this.monitor.enabled ());
		enable.addActionListener (this);

		
		{
			// Caps the height at the preferred height while keeping full width, so the vertical
			// BoxLayout does not stretch this row; the same override recurs on the other panels.
			JPanel enablePanel = new JPanel()
			{
				@Override
				public Dimension getMaximumSize ()
				{
					Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

					return result;
				}
			};
			
			enablePanel.setBorder(BorderFactory.createEmptyBorder (5,5,5,5));
			enablePanel.setLayout (new BoxLayout (enablePanel, BoxLayout.X_AXIS));

			enablePanel.add (enable);
			enablePanel.add (Box.createHorizontalGlue ());
			
			attribPanel.add (enablePanel);
		}
		
		attribPanel.add(new AttributeEditor("Description", Attribute.USER_DESCRIPTION, monitor.getUserDescription()));
		
		{
			JPanel priorityPanel = new JPanel()
			{
				@Override
				public Dimension getMaximumSize ()
				{
					Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

					return result;
				}
			};
		
			priorityPanel.setBorder
			(
				BorderFactory.createCompoundBorder
				(
					BorderFactory.createTitledBorder("Priority of Submitted Jobs"),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)
				)
			);
			priorityPanel.setLayout(new BoxLayout (priorityPanel, BoxLayout.Y_AXIS));
			priorityComboBox = new JComboBox(Message.PriorityNames);
			priorityComboBox.setEditable(false);
			priorityComboBox.setAlignmentX(Component.CENTER_ALIGNMENT);
			int priority = this.monitor.getPriority();
			// Monitor priorities start at 1 and combo indices at 0, so priority 3 selects index 2;
			// itemStateChanged adds the 1 back.
			priorityComboBox.setSelectedIndex(priority - 1);
			priorityComboBox.addItemListener(this);
			priorityPanel.add(priorityComboBox);
			
			attribPanel.add (priorityPanel);
		}

		JPanel collectivesPanel;
		{
			JPanel panel = new JPanel()
			{
				@Override
				public Dimension getMaximumSize ()
				{
					Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

					return result;
				}
			};
		
			collectivesPanel = panel;
			panel.setLayout (new BoxLayout (panel, BoxLayout.Y_AXIS));
			panel.setBorder
			(
				BorderFactory.createCompoundBorder
				(
					BorderFactory.createTitledBorder ("FactoryArray"),
					BorderFactory.createEmptyBorder (5, 5, 5, 5)
				)
			);
			
			JPanel flipEngPanel = new JPanel()
			{
				@Override
				public Dimension getMaximumSize ()
				{
					Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

					return result;
				}
			};
		
			flipEngPanel.setLayout (new BoxLayout (flipEngPanel, BoxLayout.Y_AXIS));
			flipEngPanel.setBorder (BorderFactory.createCompoundBorder
			(
				BorderFactory.createTitledBorder ("Run Monitor on Flip Engine"),
				BorderFactory.createEmptyBorder (5, 5, 5, 5)
			)
			);
		
			// select what flip engine/store we run on
			if(!(isSpecialMonitor))
			{
					
				hostComboBox = new JComboBox (elements);
			}
			else
			{
				hostComboBox = new JComboBox ();
				
				// the special monitor only offers the first host
				
				hostComboBox.addItem (elements [0]);

			}
			
			flipEngPanel.add(hostComboBox);
		
			JPanel storePanel = new JPanel();
			storePanel.setLayout (new BoxLayout (storePanel, BoxLayout.Y_AXIS));
			storePanel.setBorder (BorderFactory.createCompoundBorder
			(
				BorderFactory.createTitledBorder ("Store"),
				BorderFactory.createEmptyBorder (5, 5, 5, 5)
			)
			);
		
			storeComboBox = new JComboBox ();
			storePanel.add (storeComboBox);
			
			flipEngPanel.add(Box.createRigidArea(new Dimension(0, 10)));
			flipEngPanel.add(storePanel);
			panel.add(flipEngPanel);
			
			// The collectives panel later also receives the recovery and job distribution panels,
			// so those controls appear only when the monitor supports collectives.
			if(this.monitor.supportsCollectives())
				attribPanel.add (panel);
			else
			{
				if(isSpecialMonitor)
				{
					attribPanel.add(flipEngPanel);
				}
			}
			
		}	
		// add recovery panel
		{
			JPanel recoveryPanel = new JPanel()
			{
				@Override
				public Dimension getMaximumSize ()
				{
					Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

					return result;
				}
			};
			recoveryPanel.setLayout(new BoxLayout (recoveryPanel, BoxLayout.Y_AXIS));
			recoveryPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder ("Monitor Recovery"), BorderFactory.createEmptyBorder (5, 5, 5, 5)));
		
			takeover = new JCheckBox ("Enable Monitor Recovery", this.monitor.takeoverEnabled ());
			takeover.addActionListener (this);
						
			{
				JPanel takeoverPanel = new JPanel()
				{
					@Override
					public Dimension getMaximumSize ()
					{
						Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

						return result;
					}
				};
			
				takeoverPanel.setLayout (new BoxLayout (takeoverPanel, BoxLayout.X_AXIS));
				takeoverPanel.add (takeover);
				takeoverPanel.add (Box.createHorizontalGlue ());
				recoveryPanel.add(takeoverPanel);
				
			}

		
			recoveryPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		
	
		
	            
		
			JPanel takeoverHostPanel = new JPanel()
			{
				@Override
				public Dimension getMaximumSize ()
				{
					Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

					return result;
				}
			};
		
			takeoverHostPanel.setLayout (new BoxLayout (takeoverHostPanel, BoxLayout.Y_AXIS));
			takeoverHostPanel.setBorder
			(
				BorderFactory.createCompoundBorder
				(
					BorderFactory.createTitledBorder ("On failure, assign to Flip Engine"),
					BorderFactory.createEmptyBorder (5, 5, 5, 5)
				)
			);
		
			takeoverHostComboBox = new JComboBox (elements);
			takeoverHostComboBox.insertItemAt ("Any Available", 0);
			takeoverHostComboBox.setEnabled (this.monitor.takeoverEnabled ());
			takeoverHostPanel.add (takeoverHostComboBox);
	
			
			
			recoveryPanel.add(takeoverHostPanel);
			
			if(!recoveryLicensed)
			{
				// recovery is not licensed, keep the whole panel disabled
				Utils.setWidgetEnabled(recoveryPanel, false);
			}

			// This panel goes into collectivesPanel, not attribPanel, so it appears only where
			// collectives are supported.
			collectivesPanel.add (recoveryPanel);
			
			// Index 0 is the inserted "Any Available" entry, so element i sits at i + 1. A
			// takeover host that matches elements[2] by case-insensitive name selects index 3, and
			// a name with no match keeps "Any Available".
			int takeoverHostIndex = 0;

			String takeoverHostName = monitor.getTakeoverHost();

			if(takeoverHostName != null)
			{
				// where on the takeover combobox do we select ... default is any available
		
				for(int i = 0; i < elements.length; i++)
				{
					if(((Host)(elements[i])).getName ().equalsIgnoreCase(takeoverHostName))
					{
						takeoverHostIndex = i + 1;
						break;
					}
				}
			}
		
			// setup values
			takeoverHostComboBox.setSelectedIndex(takeoverHostIndex);
			// The listener is attached after the preset selection, so that selection does not
			// write back into the monitor.
			takeoverHostComboBox.addItemListener(this);
		}
		
		{
			// select what flip engine we run on
			int hostIndex = 0;
		
			Host host = this.monitor.getHost ();
		
			if(host != null)
			{
				// -1 marks a bound host that does not appear in elements; the search uses
				// Host.equals.
				hostIndex = -1;
				for(int i = 0; i < elements.length; i++)
				{
					if(elements[i].equals(host))
					{
						hostIndex = i;
						break;
					}
				}

				if(hostIndex == -1)
				{
					// we have monitor bound to certain host and that
					// host is not in the array ... i.e. its offline
					
					if(recoveryLicensed)
					{
						// The bound host is appended as a labelled offline entry and selected, so
						// the editor keeps showing the monitor's real host.
						OfflineHost offlineHost = new OfflineHost(host);
					
						hostComboBox.addItem (offlineHost);
						hostIndex = hostComboBox.getItemCount () - 1;
					}
				}
			}
			
			hostComboBox.setSelectedIndex (hostIndex);

			if(host == null)
			{
				// A monitor without a host takes the selected host and that host's first store.
				// setStore leaves the host with exactly that one store, and the assignment is
				// reported through this class's attributeChanged.
				monitor.setHost(getSelectedHost());
				setStore(monitor, getSelectedHost().getStores()[0]);
				
				// report the newly assigned host and store
				
				attributeChanged(monitor.getHost());
			}
		
			initStoreComboBox();
			// After setStore the host's only store is element zero, so this selects the store that
			// is in effect.
			storeComboBox.setSelectedItem (this.monitor.getHost().getStores()[0]);

			// initStoreComboBox and the preset selections above run before these listeners exist,
			// so they cannot reach itemStateChanged.
			hostComboBox.addItemListener (this);
			storeComboBox.addItemListener (this);

		}
		
		{
			JPanel panel = new JPanel()
			{
				@Override
				public Dimension getMaximumSize ()
				{
					Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

					return result;
				}
			};
		
			panel.setLayout (new BoxLayout (panel, BoxLayout.Y_AXIS));
			panel.setBorder (BorderFactory.createCompoundBorder
	 		(
		 		BorderFactory.createTitledBorder ("Job Distribution"),
			 	BorderFactory.createEmptyBorder (5, 5, 5, 5)
		 	)
			);
			
			useCollectives = new JCheckBox ("Send jobs to other Flip Engines (when available)", this.monitor.useCollectives ());
			useCollectives.addActionListener (this);

		
			{
				JPanel useCollectivesPanel = new JPanel()
				{
					@Override
					public Dimension getMaximumSize ()
					{
						Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

						return result;
					}
				};
		
				useCollectivesPanel.setLayout (new BoxLayout (useCollectivesPanel, BoxLayout.X_AXIS));
				useCollectivesPanel.add (useCollectives);
				useCollectivesPanel.add (Box.createHorizontalGlue ());
				
				panel.add(useCollectivesPanel);
			}

			
			collectivesPanel.add(panel);
			panel.add(Box.createRigidArea(new Dimension(0, 10)));
		
		
			selectFlipEnginesGroup = new JPanel()
			{
				@Override
				public Dimension getMaximumSize ()
				{
					Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

					return result;
				}
			};
		
			selectFlipEnginesGroup.setLayout (new BoxLayout (selectFlipEnginesGroup, BoxLayout.Y_AXIS));		
			CompoundBorder border = BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder("Select FlipEngines"),
					BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
			selectFlipEnginesGroup.setBorder (border);
				
			{
				JPanel buttonPanel = new JPanel()
				{
					@Override
					public Dimension getMaximumSize ()
					{
						Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

						return result;
					}
				};
			
				buttonPanel.setLayout (new BoxLayout (buttonPanel, BoxLayout.X_AXIS));
			
				selectAllFlipEngines = new JButton ("Select All");
				selectAllFlipEngines.addActionListener (this);
				buttonPanel.add(selectAllFlipEngines);
				
				buttonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
			
				// add deselect
				deselectAllFlipEngines = new JButton ("Deselect All");
				deselectAllFlipEngines.addActionListener (this);
				buttonPanel.add(deselectAllFlipEngines);
				
				selectFlipEnginesGroup.add(buttonPanel);
			}
			
			{
				JPanel selectFlipEnginesCheckboxes = new JPanel ();
				selectFlipEnginesCheckboxes.setLayout (new GridLayout (0, 2));
			 
				// we can populate monitors with initial targets here
				Targets targets = monitor.getTargets ();
			 	Host [] targetHosts = targets.getHosts ();
			 	HostCheckBox checkBox;
			 	Host host;

			 	// An enabled collectives monitor whose target list is empty starts out targeting
			 	// every listed host; the target list is then read again so the checkboxes below
			 	// come up checked.
			 	if(monitor.enabled () && this.monitor.supportsCollectives ())
			 	{
			 		// we have a monitor which supports collectives and we are enabled
			 		// and have no set targets ... set them all
			 		
			 		if(targetHosts.length == 0)
			 		{
			 			// turn on all
			 			
			 			for(int i = 0; i < elements.length; i++)
			 			{
			 				host = (Host) elements [i];
			 			
			 				targets.addHost (host.getName ());
			 			}

			 			// re-get 
			 			targetHosts = targets.getHosts ();
					}
			 	}
			 	
			 	for (int i = 0; i < elements.length; i++)
			 	{
			 		host = (Host) elements [i];

			 		// The check uses Host.equals against the current targets.
			 		boolean checked = Arrays.asList (targetHosts).contains (host);

		 			checkBox = new HostCheckBox (host, checked);
		 			checkBox.addActionListener (this);
				 	selectFlipEnginesCheckboxes.add (checkBox);
					selectFlipEngines.add(checkBox);

			 	}
			 	
			 	// add remainders to the list
			 	
			 	// target hosts that are not from the elements array - essentially hosts that are not in the factory array
			 	// these are offline targets
			 	
			 	for(int i = 0; i < targetHosts.length; i++)
			 	{
			 		// A target that is not among the elements gets a pre-checked checkbox whose
			 		// label carries the offline suffix; its underlying Host is still used for
			 		// target updates.
			 		if(!Arrays.asList(elements).contains(targetHosts[i]))
			 		{
			 			// this is an offline target
			 			
				 		checkBox = new HostCheckBox(new OfflineHost(targetHosts[i]), true);
				 		checkBox.addActionListener(this);
						selectFlipEnginesCheckboxes.add(checkBox);
						selectFlipEngines.add(checkBox);
			 		}
			 	}
			 	
			 	// Orders the tracked list by host name, which fixes the order in which Select All
			 	// and Deselect All visit the boxes.
			 	Collections.sort(selectFlipEngines, new HostCheckBoxComparator());
			 	
				selectFlipEnginesGroup.add(selectFlipEnginesCheckboxes);
			}
			
			{
				selectFlipEnginesGroup.add(Box.createVerticalStrut(5));

				MultiLinePrompt atleastOneFlipEngineNotice = new MultiLinePrompt("NOTE: At least one FlipEngine must be selected for jobs from this monitor to get processed.", 400);
				selectFlipEnginesGroup.add (atleastOneFlipEngineNotice);
			}
			
			// Its panel ends up inside selectFlipEnginesGroup, because Swing moves a component to
			// its most recent parent.
			autoTargetNewHost = new JCheckBox ("Automatically add FlipEngines that join the FactoryArray", this.monitor.autoTargetNewHost());
			
			{
				JPanel panelw = new JPanel()
				{
					@Override
					public Dimension getMaximumSize ()
					{
						Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

						return result;
					}
				};
			
				panelw.setLayout(new BoxLayout (panelw, BoxLayout.X_AXIS));
				panelw.add(autoTargetNewHost);
				panelw.add(Box.createHorizontalGlue ());
			
				panel.add(panelw);

				selectFlipEnginesGroup.add (panelw);
			
				autoTargetNewHost.addActionListener (this);
		 	}	 

 			// The engine selection stays greyed out unless job distribution is on, and
 			// actionPerformed toggles it again when that checkbox changes.
 			Utils.setWidgetEnabled (selectFlipEnginesGroup, useCollectives.isSelected ());
		
			panel.add (selectFlipEnginesGroup);
		}
			
		// media recovery
		{
			JPanel panel = new JPanel()
			{
				@Override
				public Dimension getMaximumSize ()
				{
					Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

					return result;
				}
			};
		
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Media Recovery"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			recoverMedia = new JCheckBox("Enable Media Recovery", this.monitor.mediaRecoveryEnabled ());
			recoverMedia.addActionListener (this);
						
			panel.add (createLeftJustifyPanel (recoverMedia, 0));
			panel.add(Box.createRigidArea(new Dimension(0, 10)));
			
			{
				recoverTimeGroup = new JPanel();
									
				CompoundBorder border_w = BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder("Recovery Time/Date"),
					BorderFactory.createEmptyBorder(5, 5, 5, 5));
					
				recoverTimeGroup.setBorder(border_w);
				recoverTimeGroup.setLayout(new BoxLayout(recoverTimeGroup, BoxLayout.Y_AXIS));
								
				boolean enabled = this.monitor.userDefinedTimeEnabled();
				
				String defaultText = "Default";
				
				// The system default is taken as milliseconds since the epoch; 0 or a negative
				// value gives the plain "Default" label with no date.
				if (systemDefaultMediarecoverytime > 0)
				{
					Date defaultDate_w = new Date(systemDefaultMediarecoverytime);
					defaultText += " (" + defaultDate_w.toString() + ")";
				}
				
				// Exactly one of the two buttons starts selected, following the monitor's
				// user-defined flag.
				recoverTimeDefault = new JRadioButton(defaultText, !enabled);
									
				recoverTimeUser = new JRadioButton("User Defined (will revert to Default after file submission)", enabled);
				
				recoverTimeDefault.addItemListener(this);
				recoverTimeUser.addItemListener(this);
				
				// put in group
				
				ButtonGroup group_w = new ButtonGroup();
				
				group_w.add(recoverTimeDefault);
				group_w.add(recoverTimeUser);
				
				recoverTimeGroup.add(createLeftJustifyPanel(recoverTimeDefault, 0));
				recoverTimeGroup.add(createLeftJustifyPanel(recoverTimeUser, 0));
					                		
				recoverTimeGroup.add(Box.createRigidArea(new Dimension(0, 5)));
				
				// The stored user-defined time is read as epoch milliseconds.
				this.recoverTime = new TimeDateEditor(new Date(monitor.userDefinedTime()));
				this.recoverTime.addActionListener(this);
				
				recoverTimeGroup.add(createLeftJustifyPanel(recoverTime, 25));
									
				panel.add(recoverTimeGroup);
				
				// The whole time group follows the media recovery checkbox, and the time editor
				// also needs "User Defined" to be chosen.
				Utils.setWidgetEnabled(recoverTimeGroup, recoverMedia.isSelected ());
				
				updateRecoverTimeEditorEnable();
			}
		
			// All media recovery controls are built regardless, but they are shown only when the
			// monitor supports media recovery.
			if(this.monitor.supportsMediaRecovery())
		 		attribPanel.add(panel);
		}
		
		{
			Setup setup = monitor.getSetup ();
			
			if (setup != null)
			{
				// A setup editor is created only when the setup has at least one parameter, with
				// the base monitor's setup passed as its base.
				int count = setup.getParameters ().length;

		 		if (count > 0)
				{
					ParameterEditor.newEditor (attribPanel, this, setup, baseMonitor.getSetup ());
				}
			}
		}

		protocol = monitor.getProtocol ();

		if (protocol != null)
		{
			JPanel panel = new JPanel ();
			panel.setLayout (new BoxLayout (panel, BoxLayout.Y_AXIS));
			panel.setAlignmentX (Component.CENTER_ALIGNMENT);

			String enginename = protocol.getName ();

			if (enginename != null)
			{
				panel.setBorder
				(
					BorderFactory.createCompoundBorder
					(
						BorderFactory.createTitledBorder(enginename),
						BorderFactory.createEmptyBorder (5, 5, 5, 5)
					)
				);
			}
			
			// The protocol editor is built into a temporary panel first, so its direct children
			// can be inspected before the panel is shown.
			ParameterEditor.newEditor (panel, this, protocol.getConnection (), baseMonitor.getProtocol ().getConnection ());
			
			Component [] comps = panel.getComponents ();
					
			// collect file editors for browseButtonEnable
			
			for (int i = 0; i < comps.length; i++)
			{
				// Only direct children are examined; FileParameterEditors nested deeper are not
				// collected.
				if (comps [i] instanceof FileParameterEditor)
				{
					fileParameterEditors.addElement (comps [i]);
				}
			}
			
			if (fileParameterEditors.size () > 0)
			{
				browseButtonEnable (protocol);
			}
		
			// An empty protocol panel is left out entirely.
			if (comps.length > 0)
			{
				attribPanel.add (panel);
			}
		}
		
		add (new TScrollPane (attribPanel));
	}
	
	/**
	 * Wraps one component in a full-width row with trailing glue, so it sits at the left edge; a
	 * positive inset adds that many pixels of left padding.
	 */
	private JPanel
	createLeftJustifyPanel
	(
		Component w, 
		int inset
	)
	{
		JPanel panel = new JPanel()
		{
			@Override
			public Dimension getMaximumSize ()
			{
				Dimension result = new Dimension (super.getMaximumSize ().width, super.getPreferredSize ().height);

				return result;
			}
		};
		
		panel.setLayout (new BoxLayout (panel, BoxLayout.X_AXIS));

		if (inset > 0)
		{
	 		panel.setBorder (BorderFactory.createEmptyBorder (0, inset, 0, 0));
		}
		
		panel.add (w);
		panel.add (Box.createHorizontalGlue ());
		
		return panel;
	}

	private void
	updateRecoverTimeEditorEnable ()
	{
		// For example, media recovery on with "Default" chosen leaves the editor disabled; only
		// both conditions together enable it.
		boolean enabled = recoverMedia.isSelected () && 
			this.recoverTimeUser.isSelected ();
		this.recoverTime.setEnabled(enabled);
	}
	
	/* service method */
	
	public
	void
	browseButtonEnable (Protocol protocol)
	{
		// Returns early when there are no file editors, which also skips the browsability check.
		int length = fileParameterEditors.size ();
				
		if (length == 0)
		{
			return;
		}
		
		// Browsing is switched on or off for every file editor at once, according to whether the
		// protocol can be browsed.
		boolean enabled = ProtocolFileSystemView.isProtocolBrowsable (protocol);
		FileParameterEditor edit;
		
		for (int i = 0; i < length; i++)
		{
			edit = (FileParameterEditor) fileParameterEditors.elementAt (i);
			edit.setBrowseEnabled (enabled);
		}
	}
	
	/* ActionListener */
	
	public
	void
	actionPerformed (ActionEvent event)
	{
		// Each branch compares against a different source and writes the matching flag into the
		// monitor. These branches notify the viewer directly, not through this class's
		// attributeChanged, so the browse buttons are not re-evaluated here.
		Object source = event.getSource();
		
		if(source == enable)
		{
			this.monitor.setEnableFlag(enable.isSelected ());
			context.attributeChanged (null);
		}
		
		if(source == useCollectives)
		{
			this.monitor.setUseCollectivesFlag(useCollectives.isSelected ());
			Utils.setWidgetEnabled (selectFlipEnginesGroup, useCollectives.isSelected ());
			context.attributeChanged (null);
		}
		
		// setSelected does not raise an ActionEvent, so the per-checkbox branch below does not
		// run; this loop therefore adds each host to the targets itself, by name.
		if (source == this.selectAllFlipEngines)
		{
			// select all and add to targets
			for (int i = 0; i < this.selectFlipEngines.size (); i++)
			{
				HostCheckBox box = this.selectFlipEngines.get(i);
				box.setSelected(true);
				this.monitor.getTargets().addHost(box.getHost ().getName ());
			}
						
			context.attributeChanged (null);
		}
		
		if (source == this.deselectAllFlipEngines)
		{
			for (int i = 0; i < this.selectFlipEngines.size (); i++)
			{
				HostCheckBox box = this.selectFlipEngines.get(i);
				box.setSelected(false);
				this.monitor.getTargets ().removeHost(box.getHost ().getName ());
			}
			
			context.attributeChanged (null);
		}
		
		// Offline boxes carry the underlying Host, so adding or removing a target works by name
		// the same way for them.
		if (source instanceof HostCheckBox)
		{
			// a single flip engine check box was toggled
			
			HostCheckBox box = (HostCheckBox) source;
			
			if(box.isSelected ())
			{
				this.monitor.getTargets ().addHost(box.getHost ().getName ());
			}
			else
			{
				Targets targets = this.monitor.getTargets ();
				targets.removeHost(box.getHost().getName());
			}
			
			context.attributeChanged (null);
		}
		
		if (source == this.autoTargetNewHost)
		{
			this.monitor.setAutoTargetNewHost (autoTargetNewHost.isSelected ());
			context.attributeChanged (null);
		}
		
		// The failover host choice can be edited only while takeover is enabled.
		if(source == this.takeover)
		{
			this.monitor.setTakeoverFlag(takeover.isSelected ());
			takeoverHostComboBox.setEnabled (this.monitor.takeoverEnabled ());
			context.attributeChanged (null);
		}
		
		// Toggling media recovery re-enables the time group and then re-applies the narrower rule
		// for the time editor itself.
		if (source == recoverMedia)
		{
			boolean selected = recoverMedia.isSelected ();
			this.monitor.setMediaRecoveryFlag (selected);				
			Utils.setWidgetEnabled (recoverTimeGroup, selected);
			updateRecoverTimeEditorEnable();
			context.attributeChanged (null);
		}

		// The edited date is stored as epoch milliseconds.
		if (source == recoverTime)
		{
			long time_w = recoverTime.getTime().getTime();
			monitor.setUserDefinedTime(time_w);
			context.attributeChanged (null);
		}
	}
	
	/* AttributeEditor */
	
	public
	class
	AttributeEditor
		extends JPanel
		implements ActionListener, FocusListener, DocumentListener
	{
		/**
		 * Key from Attribute, compared case-insensitively, that decides which monitor property the
		 * text writes.
		 */
		String															name;
		JTextField													field;
		/**
		 * Text the editor opened with; reportChanges compares against it, and it is never updated
		 * afterwards.
		 */
		String															origValue;
		
		
		/**
		 * Only the description key creates a text field, seeded with the original value.
		 */
		public
		AttributeEditor
		(
			String title, 
			String name,
			String origValue
		)
		{
			this.name = name;
			this.origValue = origValue;
			
			setBorder
			(
				BorderFactory.createCompoundBorder
				(
					BorderFactory.createTitledBorder(title),
					BorderFactory.createEmptyBorder (5, 5, 5, 5)
				)
			);

			setLayout (new BoxLayout (this, BoxLayout.Y_AXIS));

			if(name.equalsIgnoreCase(Attribute.USER_DESCRIPTION))
			{
				field = new JTextField(origValue);
			}
			
			field.addActionListener (this);
            field.addFocusListener (this);
			field.getDocument().addDocumentListener(this);
			
			add (field);
		}

		public
		void
		actionPerformed
		(
			ActionEvent event
		)
		{
			System.out.println(event.getActionCommand ());
		
			// Pressing Enter commits the text into the monitor and reports the monitor as the
			// source.
			String value = field.getText ();
			
			if(name.equalsIgnoreCase(Attribute.USER_DESCRIPTION))
			{
				monitor.setUserDescription(value);
			}
			
		    context.attributeChanged (monitor);
		}
		
		public
		void
		focusGained(FocusEvent event)
		{
			// do nothing
		}
		 
		public
		void
		focusLost(FocusEvent event)
		{
			String value = field.getText ();
			
			// A temporary focus loss, for example when the window is deactivated, does not commit
			// the text.
			if(event.isTemporary ())
				return;
			 
			if(name.equalsIgnoreCase(Attribute.USER_DESCRIPTION))
			{
				monitor.setUserDescription(value);
			 }

		    context.attributeChanged (monitor);
		 }
	
		 protected
		 void
		 reportChanges()
		 {
		 	// Notifies the viewer only while the text differs from the opening value, and it does
		 	// not write to the monitor. Typing back to the original text reports nothing.
		 	if(!field.getText().equals(origValue))
			{
				if(context != null)
				{
					context.attributeChanged (monitor);
				}
			}
		 }
		 
		 public
		 void
		 changedUpdate
		 (
		 	DocumentEvent event
		 )
		 {
		 }
		 
		 public
		 void
		 insertUpdate
		 (
		 	DocumentEvent event
		 )
		 {
		 	// Inserts and removals both report changes; attribute changes to the text arrive
		 	// through changedUpdate and are ignored.
		 	reportChanges();
		 }
		 
		 public
		 void
		 removeUpdate
		 (
		 	DocumentEvent event
		 )
		 {		 	
		 	reportChanges();
		 }
		 
		 /**
		  * Keeps the text row at its preferred height inside the vertical BoxLayout.
		  */
		 @Override
		 public Dimension getMaximumSize() {
			 return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
		 }
	}
	
	/* ItemListener */

	
	public
	void
	itemStateChanged
	(
		ItemEvent event
	)
	{
		// Combo boxes and radio buttons send a DESELECTED event for the old item and a SELECTED
		// event for the new one; only SELECTED events are acted on, so each change is handled
		// once.
		Object value = event.getItem();
		int stateChange = event.getStateChange();
		Object source = event.getSource();
		
		if(source == takeoverHostComboBox)
		{
			// if we changed take over we could change monitor
			if(stateChange == ItemEvent.SELECTED)
			{
				// "Any Available" is a String, not a Host, so choosing it clears the takeover
				// host.
				if(value instanceof Host)
					monitor.setTakeoverHost(((Host)value).getName ());
				else
					monitor.setTakeoverHost(null);
				context.attributeChanged (null);
			}
		}
		else
		if(source == recoverTimeUser || source == recoverTimeDefault)
		{
			// The two radio buttons share a ButtonGroup, so the SELECTED event of whichever one is
			// newly chosen decides the flag.
			if (stateChange == ItemEvent.SELECTED)
			{
				boolean isUserDefined = source == recoverTimeUser;
				monitor.setUserDefinedTimeFlag(isUserDefined);
				updateRecoverTimeEditorEnable();
				context.attributeChanged (null);
			}
		}
		else
		{
		
			// The host, store and priority boxes share this branch and are told apart by item
			// type; anything that is neither a host nor a store is taken as a priority change.
			if(stateChange == ItemEvent.SELECTED)
			{
				if(value instanceof Host || value instanceof OfflineHost)
				{
					// getSelectedHost unwraps an OfflineHost, so the monitor always receives a
					// plain Host.
					Host host = getSelectedHost ();
					monitor.setHost(host);
					attributeChanged(host);
				
					// Refilling the store box can itself fire a SELECTED event for the first
					// store, which arrives back here in the Store branch and calls setStore.
					initStoreComboBox();
					storeComboBox.setSelectedIndex (0);
				}
				else if(value instanceof Store)
				{
					Store store = (Store)value;
					setStore(monitor, store);
					attributeChanged(store);
				}
				else
				{
					// Converts the combo index back to a 1-based priority; index 0 becomes
					// priority 1.
					int priority = priorityComboBox.getSelectedIndex();
					priority++;
					monitor.setPriority(priority);
					context.attributeChanged(null);
				}
			}
		}
	}
	
	private
	void
	initStoreComboBox ()
	{
		// Falls back to the monitor's host when nothing is selected in the host box.
		Host host = getSelectedHost (); 
		if(host == null)
			host = monitor.getHost ();

		Store[] stores = host.getStores();
		
		storeComboBox.removeAllItems();
		
		for(int i = 0; i < stores.length; i++)
			storeComboBox.addItem(stores[i]);
	}

	private
	void    
	setStore
	(
		Monitor monitor, 
		Store store
	)
	{
		// Removes every current store of the monitor's host and then adds the given one, so the
		// host ends up with exactly that store.
		Host host = monitor.getHost();
		Store[] stores = host.getStores();
		
		// replace all stores of the host with the given one
		
		for(int i = 0; i < stores.length; i++)
			host.removeStore(stores[i]);
		
		host.addStore(store);
	}
	
	// ParameterEditor.Context
	
	public
	void
	attributeChanged
	(
		Object source
	)
	{
		// Re-evaluates the browse buttons first, because a parameter change may have altered the
		// protocol, then forwards the change if a viewer is present.
		browseButtonEnable(protocol);

		if (this.context != null)
		{
			this.context.attributeChanged (source);
		}
	}
	
	public
	void
	siblingsChanged ()
	{
	}
	
	public
	FileSystemView
	getFileSystemView
	(
		Protocol new_protocol
	)
	{
		// Without a viewer the platform default view is used. Otherwise an explicitly given
		// protocol wins over the monitor's own protocol.
		if (this.context == null)
		{
			return FileSystemView.getFileSystemView ();
		}
		else if (new_protocol != null)
		{
			return this.context.getFileSystemView (new_protocol);
		}
		else
		{
			return this.context.getFileSystemView (protocol);
		}
	}
	
	public
	Host
	getSelectedHost ()
	{
		// Offline entries are unwrapped to their Host; with nothing selected the cast yields null.
		Object s_host = this.hostComboBox.getSelectedItem ();
		
		if(s_host instanceof OfflineHost)
		{
			Host result = ((OfflineHost)s_host).getHost ();
			
			return result;
		}
		else
		{
			return (Host)(s_host);
		}        
	}
	

	public
	class
	OfflineHost
	{
		/**
		 * Marks a host that is not in the current element list; itemStateChanged and
		 * getSelectedHost recognise it by type.
		 */
		public Host host;
		
		public
		OfflineHost
		(
			Host host
		)
		{
			this.host = host;
		}
		
		public
		Host
		getHost
		()
		{
			return this.host;
		}
		
		public
		String
		toString
		()
		{
			// The label is the host's own text followed by " [OFFLINE]".
			String toString = this.host.toString ();
			
			toString += " [OFFLINE]";
			
			return toString;
		}
	}
	
	public
	class
	HostCheckBox
		extends JCheckBox
	{
		/**
		 * Underlying host whose name is added to or removed from the monitor's targets.
		 */
		Host host;
		
		public HostCheckBox
		(
			Host host,
			boolean selected
		)
		{
			super(host.toString (), selected);
			this.host = host;
		}
		
		public HostCheckBox
		(
			OfflineHost offline,
			boolean selected
		)
		{
			super(offline.toString (), selected);
			// Displays the offline label but stores the unwrapped Host, so target updates use the
			// real host name.
			this.host = offline.getHost ();
		}

		public
		Host
		getHost
		()
		{
			return this.host;
		}
	}
	
	/**
	 * Orders HostCheckBox items by the names of their hosts.
	 */
	protected static class HostCheckBoxComparator implements Comparator
	{
		
		public int compare(Object arg0, Object arg1)
		{
			Host h0 = ((HostCheckBox)arg0).getHost();
			Host h1 = ((HostCheckBox)arg1).getHost();
			// String.compareTo is case-sensitive, so "Beta" sorts before "alpha".
			return h0.getName().compareTo(h1.getName());
		}
		
	}

}
