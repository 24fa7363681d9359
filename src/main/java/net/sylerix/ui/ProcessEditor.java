/*
 * Builds one tab for each filter the processor capability offers and keeps the processor
 * instance's filter list in step with those tabs. A filter counts as enabled when the instance
 * holds a filter with the same UUID, and its tab then carries a FilterEditor. Each tab's
 * FilterButton remembers its tab and editor, so itemStateChanged can add or remove the instance
 * filter and its editor together. It then lays out the window again and notifies the viewer.
 */
package net.sylerix.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.sylerix.mdml.Filter;
import net.sylerix.mdml.Uuid;

/*
 * Tabbed panel for enabling and editing the filters of a media processor
 */

public class ProcessEditor extends JTabbedPane implements ItemListener
{
    Viewer viewer;
    net.sylerix.mdml.Process instance;
    net.sylerix.mdml.Process capability;
    ParameterEditor.Context context;
    
    public ProcessEditor(Viewer viewer, ParameterEditor.Context context, 
                        net.sylerix.mdml.Process instance, net.sylerix.mdml.Process capability)
    {
        this.viewer = viewer;
        this.context = context;
        this.instance = instance;
        this.capability = capability;
        net.sylerix.mdml.Filter[] capFilters = capability.getFilters();
        for (int i = 0; i < capFilters.length; ++i)
        {
            JPanel tab = new JPanel();
            BoxLayout layout = new BoxLayout(tab, BoxLayout.Y_AXIS);
            tab.setLayout(layout);
            tab.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            FilterButton selector = new FilterButton(capFilters[i]);
            selector.tab = tab;
            selector.editor = null;
            // With a single capability filter the checkbox is never added to the tab, so that
            // filter cannot be toggled here and gets an editor only if the instance already holds
            // it.
            if (capFilters.length > 1) // Only add checkbox when multiple filters
            {
                tab.add(Box.createVerticalStrut(5));
                tab.add(Box.createRigidArea(new Dimension(22,0)));
                tab.add(selector);
                tab.add(Box.createVerticalStrut(5));
            }
            
            Filter[] filters = instance.getFilters();
            FilterEditor filterEd = null;
            Filter filter = null;
            try
            {
                // An unparsable capability UUID is swallowed by the catch below, leaving the tab
                // unticked and without an editor.
                Uuid uuid = new Uuid(capFilters[i].getUuid());
                for (int j = 0; j < filters.length; ++j)
                {
                    if (uuid.equals(filters[j].getUuid()))
                    {
                        // The box is ticked before the item listener is attached at the end of the
                        // loop, so building the tab does not add the filter a second time.
                        selector.setSelected(true);
                        filter = filters[j];
                        break;
                    }
                }
            }
            catch (java.text.ParseException ex) { }
            
            if (filter != null)
            {
                filterEd = new FilterEditor(context, filter, capFilters[i], false);
                tab.add(filterEd);
                selector.editor = filterEd;
            }
            
            selector.addItemListener(this);
            addTab(capFilters[i].getName(), tab);
        }
    }
    
    public class FilterButton extends JCheckBox
    {
        public net.sylerix.mdml.Filter filter;
        public JPanel tab;
        /**
         * Non-null while the checkbox is ticked, which the deselect path relies on when it hides
         * and removes the editor.
         */
        public FilterEditor editor = null;
        
        public FilterButton(net.sylerix.mdml.Filter filter)
        {
            super("Enabled");
            this.filter = filter;
        }
    }
    
    public void itemStateChanged(ItemEvent e)
    {
        FilterButton button = (FilterButton) e.getItem();
        int state = e.getStateChange();
        
        if (state == ItemEvent.SELECTED)
        {
            Filter filter = addFilter(button.filter);
            FilterEditor filterEd = new FilterEditor(context, filter, button.filter, false);
            button.tab.add(filterEd);
            button.editor = filterEd;
        }
        if (state == ItemEvent.DESELECTED)
        {
            removeFilter(button.filter);
            button.editor.setVisible(false);
            button.tab.remove(button.editor);
            button.editor = null;
        }

        // The editor was added to or removed from a tab that is already shown, so the whole window
        // is revalidated to lay it out.
        Container top = getTopLevelAncestor();
        if (top != null)
            top.validate();
        
        viewer.childStructureChanged();
    }
    
    private net.sylerix.mdml.Filter addFilter(Filter filter)
    {
        // The filter returned by the instance, not the capability, is passed through
        // removeDuplicates and then handed to the new editor.
        net.sylerix.mdml.Filter instanceFilter = instance.addFilter(filter);
        
        ParameterEditor.removeDuplicates(instanceFilter);
        
        return instanceFilter;
    }

    private void removeFilter(Filter filter)
    {
        // Removes only the first instance filter whose UUID matches; a null filter or an
        // unparsable UUID leaves the instance unchanged.
        if (filter == null)
            return;
        
        try
        {
            Uuid uuid = new Uuid(filter.getUuid());
            Filter[] filters = instance.getFilters();
            for (int j = 0; j < filters.length; ++j)
            {
                if (uuid.equals(filters[j].getUuid()))
                {
                    instance.removeFilter(filters[j]);
                    return;
                }
            }
        }
        catch (java.text.ParseException ex)
        {
        }
    }

}
