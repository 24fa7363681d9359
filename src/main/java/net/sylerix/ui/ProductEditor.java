/*
 * Builds the Swing panel that edits one product of a factory: text editors for its description and
 * filename suffix, a radio group of media containers, and a checkbox that marks it as the
 * Resubmit/Forward source. Text edits are written straight into the Product and announced through
 * viewer.attributeChanged. Picking a container goes through itemStateChanged to setContainer,
 * which empties the chosen container's codecs and filters and ends with
 * viewer.childStructureChanged. The checkbox handler clears the flag on every product in the
 * shared Products list before setting it here, so at most one product holds it.
 */
package net.sylerix.ui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.sylerix.mdml.Codec;
import net.sylerix.mdml.Container;
import net.sylerix.mdml.Encode;
import net.sylerix.mdml.Filter;
import net.sylerix.mdml.Product;
import net.sylerix.mdml.Source;
import net.sylerix.mdml.Uuid;

public class ProductEditor extends JPanel implements ItemListener, ActionListener {
//====================================================================
//  Variables
//====================================================================
  Viewer viewer;
  Products products;
  Product product;
  JCheckBox resubmitSource;
  Container selected = null;
  JScrollPane mainScrollPane;
  /**
   * Read once when the editor is built; the container group created later in the constructor uses
   * it to either disable or omit containers without a license parameter.
   */
  boolean hideUnlicensed = Utils.hideUnlicensed();
//====================================================================
//  Methods
//====================================================================
  public ProductEditor(Viewer viewer, Products products, Product product, Encode encode, Source source) {
    this.viewer = viewer;
    this.product = product;
    this.products = products;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Product"), BorderFactory.createEmptyBorder(3,3,3,3)));
    
    JPanel nestedPanel = new JPanel();  
    nestedPanel.setLayout (new BoxLayout(nestedPanel, BoxLayout.Y_AXIS));
    
    // Each AttributeEditor must get one of the two Attribute constants as its name, since its text
    // field is only created for those.
    AttributeEditor ae = new AttributeEditor("Product Name", Attribute.DESCRIPTION, product.getDescription());
    nestedPanel.add(ae);
    
    AttributeEditor name = new AttributeEditor("Append to Filename", Attribute.NAME, product.getName());
    nestedPanel.add(name);
        
    Container container = product.getContainer();
    // The group gets this editor as its ItemListener, so clicks on its buttons arrive in
    // itemStateChanged.
    nestedPanel.add(new ContainerButtonGroup(this, container, encode.getContainers()));
    
    JPanel resubmitPanel = new JPanel();  
    resubmitPanel.setLayout (new BoxLayout(resubmitPanel, BoxLayout.Y_AXIS));
    resubmitPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Resubmit/Forward"), BorderFactory.createEmptyBorder(3,3,3,3)));

    resubmitSource = new JCheckBox("Use this product for Resubmit/Forward", product.getResubmitSource());
    resubmitSource.addItemListener(this);
    
    JPanel jp = new JPanel();
    jp.setLayout(new BoxLayout(jp, BoxLayout.X_AXIS));
    
    jp.add(resubmitSource);
    jp.add(Box.createHorizontalGlue());
    
    resubmitPanel.add(jp);
    resubmitPanel.add(Box.createVerticalStrut(10));
    
    MultiLinePrompt mlp = new MultiLinePrompt("This setting indicates whether this product should be used as the source for Resubmit/Forward operations.  If no product in the current Factory has been selected, FlipFactory will attempt to locate a \"Duplicate Original\" product to use. If one is not present, you will not be able to Resubmit/Forward Jobs from this Factory.");
    
    //  Size
    Dimension mlpd = mlp.getPreferredSize();
    // Halves only the preferred height, truncated to int, and keeps the width; a prompt wanting
    // 100 pixels is asked for at 50.
    mlp.setPreferredSize(new Dimension(mlpd.width, (int)(mlpd.height*0.5)));
    
    jp = new JPanel();
    jp.setLayout(new BoxLayout(jp, BoxLayout.X_AXIS));
    jp.add(mlp);
    jp.add(Box.createHorizontalGlue());
    
    resubmitPanel.add(jp);
    nestedPanel.add(resubmitPanel);
    
    mainScrollPane = new TScrollPane(nestedPanel);
    add(mainScrollPane);
  
    
    //  Do this later...
    //
    EventQueue.invokeLater(
      new Runnable() {
        public void run() {
          mainScrollPane.getViewport().setViewPosition(new Point(0,0));
        }
      }
    );
  }
  
  /**
   * Handles the checkbox on every state change, checked or unchecked, but container buttons only
   * when they become selected; the deselect event the button group sends for the old choice is
   * ignored.
   */
  public void itemStateChanged (ItemEvent ie) {
    int i = ie.getStateChange();

    if (ie.getSource() == this.resubmitSource) {
      changeResubmitSource();  
      return;
    }
    
    if (!(ie.getItem() instanceof ContainerButton))  {
      return;
    }
    
    ContainerButton button = (ContainerButton)ie.getItem();
    if (i == ItemEvent.SELECTED) {
    
      System.out.print("container selected: ");
      System.out.println(button.container != null ? button.container.getName() : "none (Duplicate Original)");
      // The Duplicate Original button carries a null container, so that choice reaches
      // setContainer with null.
      setContainer(button.container);
    }
  }

  private void changeResubmitSource() {
    //  Make this the resubmit source and set all others to false.
    //
    if (resubmitSource.isSelected()) {
      // The array includes this product, so it is cleared as well before being set again below;
      // only this product's change is reported to the viewer.
      Product[] products = this.products.getProducts();
      for (int i = 0; i < products.length; i++) {
        products[i].setResubmitSource(false);
      }
      
      //  Now set this one to true.
      product.setResubmitSource(true);
      viewer.attributeChanged(product);
      
    }
    else {
      //  clear the resubmit source for this one.
      product.setResubmitSource(false);
      viewer.attributeChanged(product);
      
      //  Show warning that bites.
      JOptionPane.showMessageDialog(
        this,
        Utils.wrapString("This product will no longer be used as the source for Resubmit/Forward operations. FlipFactory will attempt to locate a \"Duplicate Original\" product to use instead. If one is not found, you will not be able to Resubmit/Forward Jobs from this Factory.", '\n', 65),
        "Resubmit Changed",
				JOptionPane.INFORMATION_MESSAGE
      );
    }
    
  }
  
  public void actionPerformed(ActionEvent ae) {
    ae.getActionCommand();
  }
  /**
   * Assigns the container, then reads back whatever the product now holds and strips that. The
   * codec and filter arrays are fetched before removal starts, so each loop walks a fixed list
   * while the container shrinks. A null container skips the stripping and the selector but still
   * triggers childStructureChanged.
   */
  private void setContainer(Container container) {
    product.setContainer(container);
    Container c = product.getContainer();
    
    if (c != null) {
      Codec[] codecs = c.getCodecs();
      for (int i = 0; i < codecs.length; i++) {
        c.removeCodec(codecs[i]);
      }
      Filter[] filters = c.getFilters();
      for (int i = 0; i < filters.length; i++) {
        c.removeFilter(filters[i]);
      }
      // Gets both the container read back from the product and the one that was chosen.
      new CodecSelector(viewer, c, container);
    }
    viewer.childStructureChanged();
  }
  
  /**
   * Caps the height at the preferred height so an enclosing vertical BoxLayout does not stretch
   * this panel; the width may still grow.
   */
  public Dimension getMaximumSize() {
    return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
  }
  
  //====================================================================
  //  AttributeEditor
  //====================================================================
    public class AttributeEditor extends JPanel implements ActionListener, FocusListener, DocumentListener {
      /**
       * One of the Attribute constants, compared ignoring case to choose both the field type and
       * which product property is written.
       */
      String name;
      JTextField field;
      /**
       * Text given at construction and never updated, so reportChanges always compares against the
       * starting value.
       */
      String origValue;
      public AttributeEditor(String title, String name, String value){
        this.name = name;
        this.origValue = value;
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(5,5,5,5)));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        // Any name other than the two constants leaves field null, and the listener calls below
        // then throw a NullPointerException.
        if (name.equalsIgnoreCase(Attribute.NAME)) {
          field = new DeniedField(value, " ~`!@#$%^&*()+={}[]|\\\"':;<>,?/", 32);
        }
        
        if (name.equalsIgnoreCase(Attribute.DESCRIPTION)) {
          field = new JTextField(value);
        }
        
        field.addActionListener(this);
        field.addFocusListener(this);
        
        //  To catch deletion of name without hitting return.
        field.getDocument().addDocumentListener(this);
        
        add(field);
      }
      /**
       * Runs when Enter is pressed in the field; writes the text to the matching product property
       * and then reports the product.
       */
      public void actionPerformed(ActionEvent ae){
      	String command = ae.getActionCommand();
        System.out.println(command);
        String value = field.getText();
        if (name.equalsIgnoreCase(Attribute.NAME)) {
          ProductEditor.this.product.setName(value);
        }
        if (name.equalsIgnoreCase(Attribute.DESCRIPTION)) {
          ProductEditor.this.product.setDescription(value);
        }
        ProductEditor.this.viewer.attributeChanged(ProductEditor.this.product);
      }
      public void focusGained(FocusEvent fe) 
      {
        
      }
      public void focusLost(FocusEvent fe) 
      {
        String value = field.getText();
        // Temporary focus loss, such as another window being activated, is skipped, so the value
        // is committed only when focus moves to another component.
        if (fe.isTemporary()) return;
        
        if (name.equalsIgnoreCase(Attribute.NAME)) {
          ProductEditor.this.product.setName(value);
        }
        if (name.equalsIgnoreCase(Attribute.DESCRIPTION)) {
          ProductEditor.this.product.setDescription(value);
        }
        ProductEditor.this.viewer.attributeChanged(ProductEditor.this.product);
      }
    
      /**
       * Runs on every insertion or removal and only tells the viewer the product changed; it does
       * not write the text into the product. With origValue "clip", typing "s" gives "clips" and
       * reports; deleting it back to "clip" reports nothing.
       */
      protected void reportChanges() {
      //  Has it changed?
      //
        String s = field.getText();
        if (!s.equals(origValue) && ProductEditor.this.viewer != null)
          ProductEditor.this.viewer.attributeChanged(ProductEditor.this.product);
      }
      
      //  For DocumentListener
      public void changedUpdate(DocumentEvent de) {}
      public void insertUpdate(DocumentEvent de) {
        reportChanges();
      }
      public void removeUpdate(DocumentEvent de) {
        reportChanges();
      }
      
      public Dimension getMaximumSize() {
        return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
      }
    }
    
    /**
     * Radio button tied to one container; a null container stands for Duplicate Original.
     */
    public class ContainerButton extends JRadioButton {
      public Container container;
      
      public ContainerButton(Container container) {
        this.container = container;
        if (container != null) {
          this.setText(container.getName());
        }
        else {
          this.setText("Duplicate Original");
        }
      }
    }

    /**
     * Lays out one radio button per container in two columns, adding rows as needed, with
     * Duplicate Original first.
     */
    public class ContainerButtonGroup extends JPanel {
      ButtonGroup group;
      
      public ContainerButtonGroup(ItemListener il, Container container, Container[] containers) {
        // Sorts the caller's array in place, by name ignoring case.
        Arrays.sort(containers, new ContainerComparator());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Available Media Formats"), BorderFactory.createEmptyBorder(3,3,3,3)));
        setLayout(new GridLayout(0,2));
        ContainerButton button;
        group = new ButtonGroup();
        
        //  Add option for 'Duplicate Original'
        button = new ContainerButton(null);
        // Duplicate Original starts selected; a later button matching the current container takes
        // the selection because the ButtonGroup keeps only one. Each selection is made before
        // addItemListener, so building the group fires nothing into the editor.
        button.setSelected(true);
        button.addItemListener(il);
        group.add(button);
        add(button);
        
        for (int i = 0; i < containers.length; i++) {
          button = new ContainerButton(containers[i]);
          group.add(button);
          // A container without a license parameter in its "net.sylerix" private data is either
          // shown disabled or left out, depending on hideUnlicensed. It is added to the group
          // before this check.
          if (containers[i].getPrivate("net.sylerix").getParameter("license") == null) {
            if (!hideUnlicensed) {
              button.setEnabled(false);
            }
            else {
              //  Don't add.
              continue;
            }
          }
          // Only enabled buttons can become selected, so a current container that is disabled, or
          // a UUID that fails to parse, leaves Duplicate Original selected.
          if (container != null && button.isEnabled()) {
            try {
              Uuid u = new Uuid(containers[i].getUuid());
              if (u.equals(container.getUuid())) {
                button.setSelected(true);
              }
            }
            catch (ParseException pe){}
          }
          button.addItemListener(il);
          add(button);
        }
      }
      
        
      public Dimension getMaximumSize() {
        return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
      }
    }
    
    /**
     * Orders containers by name ignoring case, so "avi" sorts before "MOV".
     */
    protected static class ContainerComparator implements Comparator {
      public int compare(Object obj1, Object obj2) {
        Container c1 = (Container)obj1;
        Container c2 = (Container)obj2;
        
        return c1.getName().compareToIgnoreCase(c2.getName());
      }
    }
  
  //====================================================================
  //  Attribute
  //====================================================================
    protected interface Attribute {
      /**
       * Keys that AttributeEditor matches with equalsIgnoreCase to pick its field type and product
       * setter.
       */
      String NAME = "name";
      String DESCRIPTION = "description";
    }

    
}
