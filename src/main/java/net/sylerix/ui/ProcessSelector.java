/*
 * Lists the media processors a factory can run as tabs sorted by name, each with an Enabled
 * checkbox and a scrollable manual view. A box starts ticked when the factory instance already has
 * a processor with the same UUID. Toggling a box adds or removes that processor and notifies the
 * viewer. A capability with a net.sylerix private block that lacks a license parameter is
 * unticked, then either left out or shown as a disabled tab, depending on Utils.hideUnlicensed.
 */
package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Filter;
import net.sylerix.mdml.Manual;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Uuid;

/*
 * Panel for selecting the media processors of a factory
 */

public class ProcessSelector extends JTabbedPane implements ItemListener
{
    UserViewer viewer;
    Factory instance;
    /**
     * Read once when the selector is created, so later changes to the setting do not affect
     * existing tabs.
     */
    boolean hideUnlicensed = Utils.hideUnlicensed();

    public ProcessSelector(UserViewer viewer, Factory instance, net.sylerix.mdml.Process[] capabilities)
    {
        this.viewer = viewer;
        this.instance = instance;
        
        // With nothing to offer, a single message tab is shown and no checkboxes or listeners are
        // created.
        if (capabilities.length == 0)
        {
            JPanel tab = new JPanel();
            JLabel message = new JLabel("(There are no media processors available)");
            tab.add(message);
            addTab("None", tab);
            return;
        }
        
        // Sorts the caller's array in place, case-insensitively by name.
        Arrays.sort(capabilities, new ProcessComparator());
        int i;      // capabilities index
        // Counts only the tabs actually added, so it falls behind i when unlicensed processes are
        // hidden: with sorted A, B (hidden) and C, C sits at tab 1 while i is 2.
        int p = 0;  // tabs index
        for (i = 0; i < capabilities.length; ++i)
        {
            JPanel tab = new JPanel();
            BoxLayout layout = new BoxLayout(tab, BoxLayout.Y_AXIS);
            tab.setLayout(layout);
            tab.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            ProcessButton selector = new ProcessButton(capabilities[i]);
            tab.add(Box.createVerticalStrut(5));
            tab.add(selector);
            tab.add(Box.createVerticalStrut(5));
            
            String doc = capabilities[i].getDescription();
            Manual man = capabilities[i].getManual();

            ManViewerPane manViewPane = new ManViewerPane(man, doc);
            javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(manViewPane);
            scroll.setPreferredSize(new Dimension(400,200));
            tab.add(scroll);
            
            net.sylerix.mdml.Process processes[] = instance.getProcessors();
            net.sylerix.mdml.Process process = null;
            try
            {
                Uuid uuid = new Uuid(capabilities[i].getUuid());
                for (int j = 0; j < processes.length; ++j)
                {
                    if (uuid.equals(processes[j].getUuid()))
                    {
                        // The box is ticked before the listener is attached below, so the
                        // constructor does not add the processor again.
                        selector.setSelected(true);
                        process = processes[j];
                        break;
                    }
                }
            }
            catch (java.text.ParseException ex) { }
            selector.addItemListener(this);
            
            Private priv = capabilities[i].getPrivate("net.sylerix");
            boolean licensed = true;
            // A net.sylerix private block with no license parameter marks the process as
            // unlicensed. Having no private block at all counts as licensed.
            if ((priv != null) && (priv.getParameter("license") == null))
            {
                licensed = false;
                if (selector.isSelected())
                {
                    // The listener is already attached, so this deselection also reaches
                    // itemStateChanged and notifies the viewer.
                    selector.setSelected(false);
                    removeProcess(selector.process);
                }
                if (hideUnlicensed)
                    continue;
            }
            addTab(capabilities[i].getName(), tab);
            if (!licensed)
                setEnabledAt(p, false);
            ++p;
        }
    }
    
    protected static class ProcessComparator implements Comparator
    {
        public int compare(Object obj0, Object obj1)
        {
            String name0 = ((net.sylerix.mdml.Process) obj0).getName();
            String name1 = ((net.sylerix.mdml.Process) obj1).getName();
            
            return name0.compareToIgnoreCase(name1);
        }
    }
    
    /**
     * Besides greying out the tab title, this disables every widget in the tab's panel; every tab
     * added in this class is a JPanel, so the cast holds.
     */
    public void setEnabledAt(int index, boolean enabled)
    {
        super.setEnabledAt(index, enabled);
        JPanel panel = (JPanel) getComponentAt(index);
        Utils.setWidgetEnabled(panel, enabled);
    }
    
    public void itemStateChanged(ItemEvent e)
    {
        ProcessButton button = (ProcessButton) e.getItem();
        int state = e.getStateChange();
        
        if (state == ItemEvent.SELECTED)
            addProcess(button.process);
        if (state == ItemEvent.DESELECTED)
            removeProcess(button.process);

        viewer.childStructureChanged();
    }
    
    /**
     * Each filter of the newly added processor is passed through ParameterEditor.removeDuplicates.
     */
    private void addProcess(net.sylerix.mdml.Process capability)
    {
        net.sylerix.mdml.Process process = instance.addProcess(capability);
        Filter[] filters = process.getFilters();
        for (int i = 0; i < filters.length; i++)
        {
            ParameterEditor.removeDuplicates(filters[i]);
        }
    }

    /**
     * Removes only the first processor equal to the given one, and a null argument is ignored.
     */
    private void removeProcess(net.sylerix.mdml.Process process)
    {
        if (process == null)
            return;
        
        net.sylerix.mdml.Process[] processes = instance.getProcessors();
        for (int i = 0; i < processes.length; ++i)
        {
            if (process.equals(processes[i]))
            {
                instance.removeProcess(processes[i]);
                return;
            }
        }
    }
    
    public java.awt.Dimension getMinimumSize()
    {
        // Keeps the normal minimum width but fixes the minimum height at 100 pixels.
        return new java.awt.Dimension(super.getMinimumSize().width, 100);
    }

    public class ProcessButton extends JCheckBox
    {
        public net.sylerix.mdml.Process process;
        
        public ProcessButton(net.sylerix.mdml.Process process)
        {
            super("Enabled");
            this.process = process;
        }
    }
}
