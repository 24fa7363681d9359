package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Setup;
import net.sylerix.mdml.Uuid;

/**
 * The list of monitors that can be added to a user instance
 */
public class MonitorSelector extends JTabbedPane implements ActionListener {
	/** who to prompt */
	UserViewer viewer;
	/** XML class container */
	Factory instance;

	/** Whether we should hide unlicensed plugins */
	boolean hideUnlicensed = Utils.hideUnlicensed();

	/**
	 * Construct a selector for monitor views
	 * @param monitors The monitors to be displayed
	 */
	public MonitorSelector(UserViewer viewer, Factory instance, Monitor[] monitors) {
		this.viewer = viewer;
		this.instance = instance;

		// An empty array gets a single disabled-looking placeholder tab named "None" so the pane
		// is never left without tabs.
		if (monitors.length == 0) {
			JPanel panel = new JPanel();
			panel.add(new JLabel("(There are no monitor plugins available)"));
			addTab("None", panel);
		} else {
			// Sort the monitors
			Arrays.sort(monitors, new MonitorComparator());

			// Add the monitors to the list
			int currentIndex = 0;
			// currentIndex counts only tabs actually added; it differs from i once an unlicensed
			// monitor is skipped, so setEnabledAt must use currentIndex, not i.
			for (int i = 0; i < monitors.length; i++) {
				JPanel panel = new JPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
				panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

				MonitorButton button = null;
				// Only monitors of type "account" get an Add button; other types show just their
				// description and manual, and button stays null.
				if (monitors[i].getType().equals("account")) {
					button = new MonitorButton(monitors[i]);
					panel.add(Box.createVerticalStrut(5));
					panel.add(button);
					panel.add(Box.createVerticalStrut(5));
				}

				String description = monitors[i].getDescription();
				net.sylerix.mdml.Manual manual = monitors[i].getManual();

				ManViewerPane manViewPane = new ManViewerPane(manual, description);
				JScrollPane scrollPane = new JScrollPane(manViewPane);
				scrollPane.setPreferredSize(new Dimension(400, 200));
				panel.add(scrollPane);

				// Disable any monitors we already have in our instance
				Monitor[] currentMonitors = instance.getMonitors();

				// A monitor already present in the instance (matched by UUID) keeps its tab but
				// its Add button is disabled, so it cannot be added twice.
				try {
					Uuid ourUuid = new Uuid(monitors[i].getUuid());
					for (int j = 0; j < currentMonitors.length; j++) {
						if (ourUuid.equals(currentMonitors[j].getUuid())) {
							if (button != null) {
								button.setEnabled(false);
							}
							break;
						}
					}
				} catch (ParseException e) // Uuid badly formed, will not assess enabling to false
				{
				}

				if (button != null) {
					button.addActionListener(this);
				}

				// A plugin is treated as unlicensed only when it carries a "net.sylerix"
				// private block lacking a "license" parameter; no private block means licensed.
				boolean enabled = true;
				Private p = monitors[i].getPrivate("net.sylerix");
				if (null != p && null == p.getParameter("license")) {
					enabled = false;
					// When hiding is on, the panel is dropped without adding a tab and
					// currentIndex is not advanced.
					if (hideUnlicensed) {
						continue;
					}
				}

				addTab(monitors[i].getName(), panel);
				if (!enabled) {
					// Goes through the override below, so the panel's child widgets are disabled
					// as well as the tab.
					setEnabledAt(currentIndex, false);
				}
				++currentIndex;
			}
		}

	}

	/**
	 * Called to enable or disable a specific tab
	 * @param index the index of the tab to be disable or enabled
	 * @param enabled whether the tab should be enabled (or disabled)
	 */
	@Override
	public void setEnabledAt(int index, boolean enabled) {
		// Disabling the tab alone leaves its contents live; the panel's widgets are toggled too.
		// Assumes every tab component is a JPanel, which holds for tabs added by this class.
		super.setEnabledAt(index, enabled);
		JPanel panel = (JPanel)getComponentAt(index);
		Utils.setWidgetEnabled(panel, enabled);
	}

	/**
	 * Comparator so that the monitors can be sorted by name
	 */
	protected static class MonitorComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			Monitor m1 = (Monitor)o1;
			Monitor m2 = (Monitor)o2;

			// Case-insensitive, so "alpha" and "Beta" sort together; a null name would throw here.
			return m1.getName().compareToIgnoreCase(m2.getName());
		}
	}

	/////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	/////////////////////////////////////////////////////////////////

	/**
	 * Define a minimum size so that resizing is not an issue
	 * @return The minimum size for this component
	 */
	@Override
	public Dimension getMinimumSize() {
		// Keeps the natural minimum width but caps the minimum height at 100 so a surrounding
		// split or layout can shrink this pane.
		return new Dimension(super.getMinimumSize().width, 100);
	}

	/////////////////////////////////////////////////////////////////
	// INTERNAL WIDGETS
	/////////////////////////////////////////////////////////////////

	/**
	 * Button to add a monitor to an instance
	 */
	public class MonitorButton extends JButton {

		/** The monitor that we are associated with */
		public Monitor monitor;

		public MonitorButton(Monitor monitor) {
			super("Add");
			this.monitor = monitor;

		}

	}

	/////////////////////////////////////////////////////////////////
	// LISTENER CALLBACKS
	/////////////////////////////////////////////////////////////////

	/**
	 * Callback for an ActionEvent.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only MonitorButtons register this listener, so the cast holds.
		MonitorButton source = (MonitorButton)e.getSource();

		addMonitor(source.monitor);
		// Disabled straight after adding so the same monitor cannot be added again from this tab.
		source.setEnabled(false);

		viewer.childStructureChanged();
		// Also blocks pasting another copy of this monitor by UUID.
		viewer.disableMonitorPaste(source.monitor.getUuid());
	}

	/////////////////////////////////////////////////////////////////
	// INTERNAL METHODS
	/////////////////////////////////////////////////////////////////

	/**
	 * Add a monitor instance to an instance
	 * Assumes the current instance is valid
	 * Updates the UI and all references
	 * @param monitor The monitor to be added
	 */
	private void addMonitor(Monitor monitor) {
		// Works on the copy returned by the factory, not the template passed in.
		Monitor newMonitor = instance.addMonitor(monitor);

		// Remove common private settings before editing starts
		Setup setup = newMonitor.getSetup();
		// A monitor with no setup needs no duplicate cleanup.
		if (setup == null) {
			return;
		}
		ParameterEditor.removeDuplicates(setup);
	}

	/**
	 * Remove a monitor instance
	 * Assumes the instance is valid.
	 * @param monitor The instance to be removed
	 */
	private void removeMonitor(Monitor monitor) {
		// Removes at most the first equal entry; a monitor not present is ignored.
		if (monitor == null) {
			return;
		}

		Monitor[] monitors = instance.getMonitors();
		for (int i = 0; i < monitors.length; i++) {
			if (monitor.equals(monitors[i])) {
				instance.removeMonitor(monitors[i]);
				return;
			}
		}
	}
}
