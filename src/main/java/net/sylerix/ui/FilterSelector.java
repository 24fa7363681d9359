/*
 * Builds one tab per filter offered by the capability container, ordered by name without regard to
 * case, each holding an "Enabled" checkbox above a scrollable view of the filter's manual and
 * description. A checkbox starts ticked when the instance container already holds a filter with
 * the same uuid. The selector listens to every checkbox. Ticking one adds its filter to the
 * instance and strips duplicates from the result, and unticking removes the instance filter with a
 * matching uuid. Either way the viewer is then told that its child structure changed.
 */
package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import net.sylerix.mdml.Container;
import net.sylerix.mdml.Filter;
import net.sylerix.mdml.Manual;
import net.sylerix.mdml.Uuid;

public class FilterSelector extends JTabbedPane 
									 implements ItemListener
	{
	/**
	 * The container whose filters are being edited; capability supplies the filters that can be
	 * chosen.
	 */
	Container instance = null;
	Container capability = null;
	UserViewer viewer = null;
	public FilterSelector(UserViewer viewer, Container instance, Container capability) 
		{
		this.viewer = viewer;
		this.instance = instance;
		this.capability = capability;
		Filter[] filters = capability.getFilters();
		
		// Tabs follow case-insensitive name order, so "blur" sorts before "Crop".
		Arrays.sort(filters,new FilterComparator());
		
		for (int i = 0; i < filters.length; i++) 
			{
			JPanel fpane = new JPanel();
			fpane.setLayout(new BoxLayout(fpane,BoxLayout.Y_AXIS));
			fpane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			FilterButton enabled = new FilterButton(filters[i]);
			// Vertical spacing around the FilterButton.
			fpane.add(Box.createVerticalStrut(5));
			fpane.add(enabled);
			fpane.add(Box.createVerticalStrut(5));
			// place the filters description under the FilterButton.
			String description = filters[i].getDescription();
			Manual em = filters[i].getManual();
			ManViewerPane  mvp = new ManViewerPane(em, description);
			JScrollPane   scrl = new JScrollPane(mvp);
			scrl.setPreferredSize(new Dimension(400, 200));
			fpane.add(scrl);
			Filter[] allFilters = instance.getFilters();
			Filter instFilter = null;
			try 
				{
				// If the uuid cannot be parsed, the ParseException is swallowed and the checkbox
				// stays unticked.
				Uuid uuid = new Uuid(filters[i].getUuid());
				for (int j = 0; j < allFilters.length; j++) 
					{
					if (uuid.equals(allFilters[j].getUuid())) 
						{
						enabled.setSelected(true);
						instFilter = allFilters[j];
						break;
						}
					}
				} 
			catch (ParseException e) {}
			
			// The listener is attached only after the initial setSelected, so pre-ticking an
			// already present filter does not run addFilter and add it a second time.
			enabled.addItemListener(this);
			addTab(filters[i].getName(),fpane);
			}
		}
			
	/**
	 * Raw comparator that casts both arguments to Filter, so it only suits arrays of filters.
	 */
	protected class FilterComparator implements Comparator 
		{
		public int compare(Object o1, Object o2) 
			{
			return ((Filter)o1).getName().compareToIgnoreCase(((Filter)o2).getName());
			}
		}


	@Override
	public void itemStateChanged(ItemEvent e) 
		{
		// The cast holds because this listener is registered only on FilterButtons.
		FilterButton fb = (FilterButton)e.getItem();
		int state = e.getStateChange();
		if(state == ItemEvent.SELECTED)
			addFilter(fb.filter);
		if(state == ItemEvent.DESELECTED)
			removeFilter(fb.filter);
		viewer.childStructureChanged();
		}
		
	private void addFilter(Filter filter)
		{
		// After adding, the filter returned by the instance is passed to removeDuplicates.
		Filter nf = instance.addFilter(filter);
		ParameterEditor.removeDuplicates(nf);		
		}
		
	private void removeFilter(Filter filter)
		{
		if(filter == null)
			return;
		try 
			{
			// The button holds the capability's filter, so the instance copy is found by uuid, and
			// only the first match is removed.
			Uuid uuid = new Uuid(filter.getUuid());
			Filter[] allFilters = instance.getFilters();
			for (int i = 0; i < allFilters.length; i++) 
				{
				if (uuid.equals(allFilters[i].getUuid())) 
					{
					instance.removeFilter(allFilters[i]);
					break;
					}
				}
			} 
		catch (ParseException e) {}
		}

	@Override
	public Dimension getMinimumSize()
		{
		// Keeps the natural minimum width but lets the pane shrink to 100 pixels high.
		return new Dimension(super.getMinimumSize().width, 100);
		}


		
	/**
	 * Checkbox that remembers which capability filter it toggles.
	 */
	public class FilterButton extends JCheckBox 
		{
		public Filter filter;
		public FilterButton(Filter pFilter) 
			{
			super("Enabled");
			filter = pFilter;
			}
		}
	}
