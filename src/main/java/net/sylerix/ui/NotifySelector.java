package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import net.sylerix.mdml.Manual;
import net.sylerix.mdml.Notify;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Setup;

/**
 * The list of notify plugins that can be added to a user instance
 */
public class NotifySelector extends JTabbedPane implements ActionListener {
	/** who to prompt */
	UserViewer viewer;
	/** XML class container */
	Factory instance;

	/** Whether we should hide unlicensed plugins */
	boolean hideUnlicensed = Utils.hideUnlicensed();

	/**
	 * Construct a selector for notify views
	 * @param notifys The notifys to be displayed
	 */
	public NotifySelector(UserViewer viewer, Factory instance, Notify[] notifys) {
		this.viewer = viewer;
		this.instance = instance;

		// An empty array gets a single "None" tab so the pane always has one.
		if (notifys.length == 0) {
			JPanel panel = new JPanel();
			panel.add(new JLabel("(There are no notify plugins available)"));
			addTab("None", panel);
		} else {
			// Sort the notifys
			Arrays.sort(notifys, new NotifyComparator());

			// Add the notifys to the list
			int currentIndex = 0;
			// currentIndex counts only added tabs, so it lags i once unlicensed notifies are
			// hidden; setEnabledAt must use currentIndex.
			for (int i = 0; i < notifys.length; i++) {
				JPanel panel = new JPanel();
				panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
				panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

				// Unlike monitors, every notify gets an Add button and none is disabled for being
				// present, so the same notify can be added more than once.
				NotifyButton button = new NotifyButton(notifys[i]);
				panel.add(Box.createVerticalStrut(5));
				panel.add(button);
				panel.add(Box.createVerticalStrut(5));

				String description = notifys[i].getDescription();

				Manual manual = notifys[i].getManual();

				ManViewerPane manViewPane = new ManViewerPane(manual, description);
				JScrollPane scrollPane = new JScrollPane(manViewPane);
				scrollPane.setPreferredSize(new Dimension(400, 200));
				panel.add(scrollPane);

				button.addActionListener(this);

				boolean enabled = true;
				Private p = notifys[i].getPrivate("net.sylerix");
				// Unlicensed means a "net.sylerix" private block without a "license" parameter;
				// no private block counts as licensed.
				if (null != p && null == p.getParameter("license")) {
					enabled = false;
					if (hideUnlicensed) {
						// Hidden entries get no tab and do not advance currentIndex.
						continue;
					}
				}

				addTab(notifys[i].getName(), panel);
				if (!enabled) {
					// Via the override, so the panel's widgets are disabled along with the tab.
					setEnabledAt(currentIndex, false);
				}
				++currentIndex;
			}
		}

	}

	/**
	 * Comparator so that the notifys can be sorted by name
	 */
	protected static class NotifyComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			Notify m1 = (Notify)o1;
			Notify m2 = (Notify)o2;

			// Case-insensitive name order; a null name would throw.
			return m1.getName().compareToIgnoreCase(m2.getName());
		}
	}

	/**
	 * Called to enable or disable a specific tab
	 * @param index the index of the tab to be disable or enabled
	 * @param enabled whether the tab should be enabled (or disabled)
	 */
	@Override
	public void setEnabledAt(int index, boolean enabled) {
		super.setEnabledAt(index, enabled);
		// Assumes every tab holds a JPanel, true for tabs added here.
		JPanel panel = (JPanel)getComponentAt(index);
		Utils.setWidgetEnabled(panel, enabled);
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
		// Natural width with a minimum height of 100 so the pane can shrink.
		return new Dimension(super.getMinimumSize().width, 100);
	}

	/////////////////////////////////////////////////////////////////
	// INTERNAL WIDGETS
	/////////////////////////////////////////////////////////////////

	/**
	 * Button to add a notify to an instance
	 */
	public class NotifyButton extends JButton {

		/** The notify that we are associated with */
		public Notify notify;

		public NotifyButton(Notify notify) {
			super("Add");
			this.notify = notify;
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
		// Add the selected notify
		addNotify(((NotifyButton)e.getSource()).notify);

		// Update the viewer
		viewer.childStructureChanged();
	}

	/////////////////////////////////////////////////////////////////
	// INTERNAL METHODS
	/////////////////////////////////////////////////////////////////

	/**
	 * Add a notify instance to an instance
	 * Assumes the current instance is valid
	 * Updates the UI and all references
	 * @param notify The notify to be added
	 */
	private void addNotify(Notify notify) {
		// The factory's returned copy is the one cleaned up, not the template.
		Notify newNotify = instance.addNotify(notify);

		// Remove common private settings before editing starts
		Setup setup = newNotify.getSetup();
		if (setup == null) {
			return;
		}
		ParameterEditor.removeDuplicates(setup);
	}

	/**
	 * Remove a notify instance
	 * Assumes the instance is valid.
	 * @param notify The instance to be removed
	 */
	private void removeNotify(Notify notify) {
		if (notify == null) {
			return;
		}

		// Removes only the first equal entry; absent notifies are ignored.
		Notify[] notifys = instance.getNotifys();
		for (int i = 0; i < notifys.length; i++) {
			if (notify.equals(notifys[i])) {
				instance.removeNotify(notifys[i]);
				return;
			}
		}
	}
}
