/*
 * Shows one tab per protocol, sorted by name ignoring case, each with an Add button above the
 * protocol's manual. Clicking Add passes the protocol to the product, deduplicates the returned
 * connection's parameters and tells the viewer the child structure changed. A protocol with a
 * "net.sylerix" private section but no "license" parameter gets a disabled tab, or no tab when
 * unlicensed entries are hidden.
 */
package net.sylerix.ui;

import java.awt.Component;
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

import net.sylerix.mdml.Manual;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Product;
import net.sylerix.mdml.Protocol;

public class DestinationSelector
  extends JTabbedPane
  implements ActionListener
{
  UserViewer viewer;
  Product product;
  /**
   * Read once, when the selector is created.
   */
  boolean hideUnlicensed = Utils.hideUnlicensed();

//----------------------------------------------------------------------------

  public DestinationSelector(UserViewer viewer,
                             Product product,
                             Protocol[] protocols)
  {
    this.viewer = viewer;
    this.product = product;

    // With no protocols, the selector shows one "None" tab with a message and no buttons.
    if (protocols.length == 0) {
      JPanel panel = new JPanel();
      panel.add(new JLabel("( There are no destinations available )"));
      addTab("None", panel);
    } else {
      // Arrays.sort works in place, so the caller's array is reordered too.
      Arrays.sort(protocols, new ProtocolComparator());
      // Counts tabs actually added, not protocols. With A, a hidden B and C, C lands at tab 1, not
      // 2.
      int tab = 0;

      for (int i = 0; i < protocols.length; i++) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        ProtocolButton button = new ProtocolButton(protocols[i]);
        panel.add(Box.createRigidArea(new Dimension(0, 5)));
        panel.add(button);
        panel.add(Box.createRigidArea(new Dimension(0, 5)));

        String missing = "";
        Manual manual = protocols[i].getManual();
        ManViewerPane dummy = new ManViewerPane(manual, missing);
        JScrollPane scroll = new JScrollPane(dummy);
        scroll.setPreferredSize(new Dimension(400, 200));
        panel.add(scroll);

        button.addActionListener(this);
        Private priv = protocols[i].getPrivate("net.sylerix");
        boolean enabled = true;
        // Only protocols with a "net.sylerix" private section can be unlicensed; those lacking
        // a "license" parameter are disabled, or hidden if configured.
        if (priv != null) {
          if (priv.getParameter("license") == null) {
            enabled = false;
            if (hideUnlicensed) {
              continue;
            }
          }
        }
        addTab(protocols[i].toString(), panel);
        if (!enabled) {
          // This goes through the override below, so the widgets inside the tab are disabled along
          // with its header.
          setEnabledAt(tab, enabled);
        }
        tab++;
      }
    }
  }

//----------------------------------------------------------------------------

  protected static class ProtocolComparator
    implements Comparator
  {
    public int compare(Object obj0, Object obj1)
    {
      Protocol prot0 = (Protocol)obj0;
      Protocol prot1 = (Protocol)obj1;
      // Orders by toString ignoring case, the same text used as the tab title.
      return prot0.toString().compareToIgnoreCase(prot1.toString());
    }
  }

//----------------------------------------------------------------------------

  public void setEnabledAt(int index, boolean enable)
  {
    // The cast to JPanel holds for every tab this class adds. Utils.setWidgetEnabled then applies
    // the same state to the panel's contents.
    super.setEnabledAt(index, enable);
    Component component = this.getComponentAt(index);
    JPanel panel = (JPanel)component;
    Utils.setWidgetEnabled(panel, enable);
  }
  
  public Dimension getMinimumSize()
  {
    // Minimum height is fixed at 100 pixels while the width follows the superclass.
    return new Dimension(super.getMinimumSize().width, 100);
  }

//----------------------------------------------------------------------------

  public void actionPerformed(ActionEvent e)
  {
    // Each button carries its own protocol, so one listener serves every tab.
    ProtocolButton button = (ProtocolButton)e.getSource();
    Protocol protocol = button.protocol;

    ParameterEditor.removeDuplicates(product.addProtocol(protocol).getConnection());
    viewer.childStructureChanged();
  }

//----------------------------------------------------------------------------

  public class ProtocolButton
    extends JButton
  {
    public Protocol protocol;

    public ProtocolButton(Protocol protocol)
    {
      // Every tab's button reads "Add"; the tab title names the protocol.
      super("Add");
      this.protocol = protocol;
    }
  }
}
