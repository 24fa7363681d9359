/*
 * Edits a parameter whose value is a pattern path picked from a tree fetched from a controller.
 * Pressing Select reads host, port, username and password from the parameter context, connects
 * through HttpServletClient and builds a tree of pattern nodes inside a busy dialog. It then
 * disconnects and shows the tree in an OK/Cancel dialog. OK is enabled only while a non-group
 * pattern is selected. On OK, the node's path becomes the parameter value and its name is stored
 * as the "patternname" attribute, which the label shows. While building, buildTree records the
 * tree path whose node path equals the current value, and the picker preselects it.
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.sylerix.mdml.Eepatternnode;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.ParameterContext;

public class EEPatternParameterEditor extends JPanel implements ActionListener, TreeSelectionListener
{
    ParameterEditor.Context context;
    Parameter parameter;
    ParameterContext instance;
    JLabel label;
    JButton button;
    JTree tree;
    JButton okButton;
    /**
     * Set by buildTree when it meets a node whose path equals the parameter value; choosePattern
     * uses it to preselect that node and enable OK.
     */
    TreePath selection = null;

    public EEPatternParameterEditor(ParameterEditor.Context context, Parameter parameter, ParameterContext instance)
    {
        this.context = context;
        this.parameter = parameter;
        this.instance = instance;

        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(parameter.getName()), BorderFactory.createEmptyBorder(3,3,3,3)));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        label = new JLabel();
        updateLabel();
        button = new JButton("Select...");
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.addActionListener(this);

        panel.add(label);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(5));
        panel.add(button);

        add(panel);
    }

    private void choosePattern()
    {
        try
        {
            // This local shadows the context field; the field is the editor context notified after
            // OK, while this is the parameter instance holding the connection settings.
            ParameterContext context = instance;

            Parameter hostParameter = context.getParameter("host");
            String host = null;
            if (hostParameter != null)
                host =  hostParameter.getValue();

            // A missing port parameter or a non-numeric port throws, and the catch at the end
            // reports it as a connection problem.
            int port = Integer.parseInt(context.getParameter("port").getValue());

            Parameter usernameParameter = context.getParameter("username");
            String username = null;
            if (usernameParameter != null)
                username = usernameParameter.getValue();

            Parameter passwordParameter = context.getParameter("password");
            String password = null;
            if (passwordParameter != null)
                password = passwordParameter.getValue();

            // An empty result string means the connection succeeded; any other text is the failure
            // reason shown to the user.
            String result = HttpServletClient.connectEpisodeEngine(FlipFactoryMain.getDocumentBase(), host, port, username, password);
            if (result.length() > 0)
            {
                JOptionPane.showMessageDialog(this, "Unable to connect to Controller: " + host + "\n" + result + "\n\nPlease make sure the values you have specified for Controller Host,\nPort, Username and Password are correct.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            final String conn = host;

            // The top-level nodes are fetched with an empty path before the busy dialog; child
            // nodes are fetched inside buildTree while the dialog is up.
            final Element [] nodes = HttpServletClient.getEEPatternNodes(FlipFactoryMain.getDocumentBase(), conn, "");
            final DefaultMutableTreeNode base_node = new DefaultMutableTreeNode("host: " + conn);

            BusyDialog busyDialog = new BusyDialog(this, "Please Wait", "Getting Pattern list...")
            {
                void DoWorkThenGoAway()
                {
                    buildTree(conn, base_node, nodes, "");
                }
            };

            busyDialog.setVisible(true);

            // Disconnecting here means the tree shown below is browsed without a live connection,
            // so it must already be complete.
            HttpServletClient.disconnectEpisodeEngine(FlipFactoryMain.getDocumentBase(), conn);

            tree = new JTree(base_node);
            tree.addTreeSelectionListener(this);
            tree.setShowsRootHandles(true);
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            // JTree cells show tooltips only once registered; the 65535 ms dismiss delay is set on
            // the shared manager, so it applies to every component.
            ToolTipManager.sharedInstance().registerComponent(tree);
            ToolTipManager.sharedInstance().setDismissDelay(65535);
            tree.setCellRenderer(new PatternTreeCellRenderer());

            JScrollPane scroller = new JScrollPane(tree);
            JOptionPane optionPane = new JOptionPane(new Object[] { scroller }, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
            final JDialog dialog = optionPane.createDialog(this, "Select Pattern");
            dialog.setResizable(true);

            // The OK button is looked up by its label so its enabled state can follow the tree
            // selection; without it the picker cannot work and is abandoned.
            okButton = Utils.getButtonByLabel(dialog.getContentPane(), "OK");
            if (okButton == null)
            {
                JOptionPane.showMessageDialog(this, "Unable to locate OK button", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // setSelectionPath fires valueChanged, but the explicit setEnabled just after has the
            // last word on the OK button's initial state.
            boolean okEnable = false;
            if (selection != null)
            {
                tree.setSelectionPath(selection);
                okEnable = true;
            }

            okButton.setEnabled(okEnable);

            dialog.setVisible(true);

            Object value = optionPane.getValue();
            // A value of 0 is OK_OPTION; Cancel or closing the window gives any other value or
            // null and leaves the parameter unchanged.
            if ((value != null) && (value instanceof Integer) && (((Integer)value).intValue() == 0))
            {
                // OK can only be enabled while a non-group pattern node is selected, so the
                // selected node carries an Eepatternnode here.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
                Eepatternnode patternNode = (Eepatternnode)node.getUserObject();
                parameter.setValue(patternNode.getPath());
                parameter.setAttribute("patternname", patternNode.getName());
                updateLabel();

                if (this.context != null)
                    this.context.attributeChanged(parameter);
            }
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(this, "Problem connecting to Controller:\n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Sorts the array in place, case-insensitively by toString, then adds each node under
     * base_node and recurses into groups, fetching their children by group path. If fetching one
     * group's children fails, an error is shown, that group stays empty and its siblings are still
     * processed.
     */
    protected void buildTree(final String conn, final DefaultMutableTreeNode base_node, final Element [] nodes, String level)
    {
        Arrays.sort(nodes, new PatternComparator());

        for (int i = 0; i < nodes.length; i++)
        {
            Eepatternnode node = (Eepatternnode)nodes[i];
            final DefaultMutableTreeNode new_node = new DefaultMutableTreeNode(node);
            base_node.add(new_node);
            if (node.getPath().equals(parameter.getValue()))
                selection = new TreePath(new_node.getPath());
            if (node.isGroup())
            {
                try
                {
                    final Element [] nodes2 = HttpServletClient.getEEPatternNodes(FlipFactoryMain.getDocumentBase(), conn, node.getPath());
                    buildTree(conn, new_node, nodes2, level + "   ");
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(this, "Problem getting Patterns:\n" + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * A null value shows the prompt; otherwise the label shows the stored "patternname" attribute,
     * not the path.
     */
    protected void updateLabel()
    {
        String caption;
        if (parameter.getValue() == null)
            caption = "(Press Select to choose Pattern)";
        else
            caption = parameter.getAttribute("patternname");
        label.setText(caption);
    }

    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == button)
            choosePattern();
    }

    /**
     * The root holds a String, and group nodes are rejected too, so only pattern leaves enable OK.
     */
    public void valueChanged(TreeSelectionEvent event)
    {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
        boolean okEnable = ((node != null) && (node.getUserObject() instanceof Eepatternnode) && (!((Eepatternnode)node.getUserObject()).isGroup()));

        okButton.setEnabled(okEnable);
    }

    @Override
    public Dimension getMaximumSize()
    {
        // Caps the height at the preferred height so a vertical BoxLayout parent does not stretch
        // this editor.
        return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
    }

    /**
     * Non-group pattern nodes get the pattern icon and a tooltip of the name, ":|" and the
     * description passed to Utils.wrapString with '|' and 60. Group nodes and the root keep the
     * default renderer look.
     */
    class PatternTreeCellRenderer extends DefaultTreeCellRenderer
    {
        private ImageIcon patternIcon = Resource.loadIcon("net/sylerix/ui/images/episode_setting16.gif");

        public PatternTreeCellRenderer()
        {
            super();
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            Object object = ((DefaultMutableTreeNode)value).getUserObject();
            if (object instanceof Eepatternnode)
            {
                Eepatternnode node = (Eepatternnode)object;
                if (!node.isGroup())
                {
                    String description = node.getDescription();
                    setToolTipText(node.getName() + ":|" + Utils.wrapString(description, '|', 60));
                    setIcon(patternIcon);
                }
            }

            return this;
        }
    }

    protected static class PatternComparator implements Comparator
    {
        public int compare(Object obj1, Object obj2)
        {
            // Compares by toString ignoring case, so the order is whatever text Eepatternnode
            // produces for display.
            return ((Eepatternnode)obj1).toString().compareToIgnoreCase(((Eepatternnode)obj2).toString());
        }
    }
}
