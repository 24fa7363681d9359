package net.sylerix.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sylerix.mdml.Factory;

/**
 * Editor panel for one factory: its name and description. Every keystroke goes straight into the
 * factory and is reported to the viewer, so the tree label follows the name as it is typed.
 */
public class FactoryEditor extends JPanel {
//====================================================================
//  Variables
//====================================================================
  UserViewer viewer;
  Factory factory;
  AttributeEditor name;
//====================================================================
//  Methods
//====================================================================
  public FactoryEditor(UserViewer viewer, Factory factory) {
    this.viewer = viewer;
    this.factory = factory;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Factory"), BorderFactory.createEmptyBorder(3,3,3,3)));

    // The name editor is kept in a field so focusNameField can reach its text field.
    name = new AttributeEditor("Factory Name", Attribute.NAME, factory.getName());
    add(name);

    AttributeEditor description = new AttributeEditor("Description", Attribute.DESCRIPTION, factory.getDescription());
    add(description);

    add(Box.createVerticalGlue());
  }

  /**
   * Puts the caret in the name field with the whole name selected, so a new factory can be renamed
   * by typing.
   */
  public void focusNameField() {
    // Selecting first means the first key typed replaces the whole name.
    name.field.selectAll();
    name.field.requestFocusInWindow();
  }

  //====================================================================
  //  AttributeEditor
  //====================================================================
    public class AttributeEditor extends JPanel implements DocumentListener {
      String name;
      JTextField field;

      public AttributeEditor(String title, String name, String value){
        this.name = name;
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(5,5,5,5)));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        field = new JTextField(value);
        // Listening starts after the text is set, so building the editor reports no change.
        field.getDocument().addDocumentListener(this);

        add(field);
      }

      protected void reportChanges() {
        String value = field.getText();
        // Only the two Attribute names write to the factory; any other name just reports.
        if (name.equals(Attribute.NAME)) {
          FactoryEditor.this.factory.setName(value);
        }
        if (name.equals(Attribute.DESCRIPTION)) {
          FactoryEditor.this.factory.setDescription(value);
        }
        // The viewer is told after every change, an emptied field included.
        FactoryEditor.this.viewer.attributeChanged(FactoryEditor.this.factory);
      }

      //  For DocumentListener
      public void changedUpdate(DocumentEvent de) {}
      public void insertUpdate(DocumentEvent de) {
        // Replacing the whole text arrives as a removal and then an insertion, so two reports are
        // made.
        reportChanges();
      }
      public void removeUpdate(DocumentEvent de) {
        reportChanges();
      }

      public Dimension getMaximumSize() {
        // Height pinned to the preferred height so a vertical BoxLayout stretches it only
        // sideways.
        return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
      }
    }

  //====================================================================
  //  Attribute
  //====================================================================
    protected interface Attribute {
      /**
       * Keys passed to AttributeEditor to say which factory property it edits.
       */
      String NAME = "name";
      String DESCRIPTION = "description";
    }
}
