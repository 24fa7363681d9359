/*
 * Shows one alias in a titled, scrollable panel whose inner vertical panel
 * ParameterEditor.newEditor fills with editors, given both the edited alias and its original.
 */
package net.sylerix.ui;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.sylerix.mdml.Alias;

public class AliasEditor
extends JPanel
{

public AliasEditor(ParameterEditor.Context cxt, Alias alias, Alias originalAlias)
{
super();
// The title is read from the alias name once, at construction, so later name changes do not update
// it.
setBorder(BorderFactory.createCompoundBorder(
	BorderFactory.createTitledBorder(alias.getName()),
	BorderFactory.createEmptyBorder(5,5,5,5)));

JPanel panel = new JPanel();
panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
ParameterEditor.newEditor(panel, cxt, alias, originalAlias);
JScrollPane scrollPane = new TScrollPane(panel);
add(scrollPane);

}
}
