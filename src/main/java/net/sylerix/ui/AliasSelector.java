package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import net.sylerix.mdml.Alias;
import net.sylerix.mdml.Container;
import net.sylerix.mdml.Uuid;

/**
 * Radio group offering the capability's aliases plus a "None" choice; a selection is applied to
 * the instance at once.
 */
public class AliasSelector extends JPanel implements ItemListener {
// (package access to allow AliasButton to see)
Viewer viewer;                // viewer using this selector
Container instance;           // instance container editing alias
Container capability;          // capabilities container
ButtonGroup group;            // group of buttons for alias

public AliasSelector(Viewer viewer, Container instance, Container capability) {
super();

this.viewer = viewer;
this.instance = instance;
this.capability = capability;

setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
setBorder(BorderFactory.createCompoundBorder(
BorderFactory.createTitledBorder(instance.getName()),
BorderFactory.createEmptyBorder(3,3,3,3)));

JPanel button_panel, outer_panel;

outer_panel = new JPanel();
outer_panel.setLayout(new BoxLayout(outer_panel,BoxLayout.Y_AXIS));

// Caps height at preferred so the grid does not stretch vertically in the box layout.
button_panel = new JPanel() {
	public Dimension getMaximumSize() {
		return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
	}
};
button_panel.setLayout(new GridLayout(0,2));
button_panel.setBorder(BorderFactory.createCompoundBorder(
BorderFactory.createTitledBorder("Available Redirector Aliases"),
BorderFactory.createEmptyBorder(3,3,3,3)));

group = new ButtonGroup();

// first switch represents removal of current assignment

AliasButton aliasButton = new AliasButton(null);
// "None" starts selected; a matching alias below takes over, since the group keeps one selection.
aliasButton.setSelected(true);
group.add(aliasButton);
aliasButton.addItemListener(this);
button_panel.add(aliasButton);

Uuid uuid;
Alias[] instance_aliases = instance.getAliases();
Alias[] capability_aliases = capability.getAliases();
for (int i = 0; i < capability_aliases.length; ++i)
{
	aliasButton = new AliasButton(capability_aliases[i]);
	group.add(aliasButton);
	try
	{
		uuid = new Uuid(capability_aliases[i].getUuid());
		for (int j = 0; j < instance_aliases.length; ++j)
			if (uuid.equals(instance_aliases[j].getUuid()))
			{
				aliasButton.setSelected(true);
				break;
			}
	} catch(ParseException pe) {}
	aliasButton.addItemListener(this);
	button_panel.add(aliasButton);
}

// end of buttons

outer_panel.add(button_panel);
JScrollPane button_scrollpane = new TScrollPane(outer_panel);
add(button_scrollpane);
}

// apply the alias of a newly selected button

public void itemStateChanged(ItemEvent e) {
AliasButton button = (AliasButton)e.getItem();

// switch on selected
if (e.getStateChange() == ItemEvent.SELECTED) addAlias(button.alias);

// notify the viewer

viewer.childStructureChanged();
return;
}

// set the alias on the instance and drop duplicate parameters

private void addAlias(Alias alias) {
// Duplicate parameters from the newly set alias are removed before the viewer is told of the
// change.
ParameterEditor.removeDuplicates(instance.setAlias(alias));
return;
}

// (package access, viewer uses) this button remembers the alias it
// represents.  a null alias means remove the current alias

public class AliasButton extends JRadioButton {
public Alias alias;                           // alias it holds

public AliasButton(Alias alias) {
this.alias = alias;
if (alias != null)
	setText(alias.getName());
else
	setText("None");
}

}  // end inner class AliasButton

}  // end AliasSelector
