/*
 * Shows a user account as a tree on the left of a split pane and puts an editor for the selected
 * node on the right. The constructor reads the capability manifest from the host Context once. The
 * open method builds the tree for a User, and each selection in valueChanged installs an editor
 * paired with the node's capability counterpart, which is found by walking the selected TreePath.
 * Editors report changes through attributeChanged and the structure-changed callbacks; these
 * refresh the model and enable the host's save action unless the account is read-only. Cut, copy,
 * paste and delete share one static clipboard, and UpgradeAction upgrades copies of out-of-date
 * factories on a SwingWorker behind a modal dialog.
 */
package net.sylerix.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.sylerix.mdml.Alias;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Codec;
import net.sylerix.mdml.Decode;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Encode;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Filter;
import net.sylerix.mdml.FormatContext;
import net.sylerix.mdml.Manual;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.Notify;
import net.sylerix.mdml.ParameterContext;
import net.sylerix.mdml.Product;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Sample;
import net.sylerix.mdml.Signal;
import net.sylerix.mdml.Source;
import net.sylerix.mdml.UpgradeProgress;
import net.sylerix.mdml.User;
import net.sylerix.mdml.Uuid;

import org.jdesktop.swingworker.SwingWorker;

//  ==============================================================
//
//      Class:  UserViewer
//
//  --------------------------------------------------------------
//
//      Editor for user account and factories information. 
//
//  ==============================================================
public class UserViewer extends JPanel implements Viewer, Actions, ParameterEditor.Context, TreeSelectionListener, MouseListener
{
                    //----------------------------------------------
                    //      Public hosting context
                    //----------------------------------------------
    public interface Context
    {
        /**
         * Called once, from the UserViewer constructor. An IOException here stops the viewer from
         * being built, and every later capability lookup reads the value stored then.
         */
        public Capability getCapability() throws IOException;
        
        public ImageIcon getPreview(net.sylerix.mdml.Container source, String preference, int slot, int session);
        
        /**
         * UserViewer.getFileSystemView forwards to this unchanged, so code that holds the viewer
         * reaches the host's file view through it.
         */
        public FileSystemView getFileSystemView(Protocol protocol);
        
        /**
         * Fetched again each time a Monitor node is selected, and handed to that node's
         * MonitorEditor.
         */
        public Element[] getHosts() throws IOException;
        
        public String getManual(String manual) throws IOException;
        
        public boolean isFeatureLicensed(String feature) throws IOException;
        
        /**
         * Queried on each Monitor selection with the account name, the name of the enclosing
         * factory and the monitor's name. If it fails, the error is printed and a recovery time of
         * 0 is used.
         */
        public long getMonitorRecoveryTime(String accountName, String factoryName, String monitorName) throws IOException;
        
        public void putPref(String path, String name, String value) throws IOException;
        
        public String getPref(String path, String name, String defaultValue) throws IOException;
    }

                    //----------------------------------------------
                    //      Public Constructor
                    //----------------------------------------------
    public UserViewer(Container parent, Context context)
    {
        // Every layout change is followed by a validate on this container. UpgradeProgressDialog
        // also walks three levels up from it to find its owner window, so it must be the container
        // this panel is placed in.
        this.parent  = parent;
        this.context = context;
        
        //  ----------------------------------------------
        //  Read over the protocol capability manifests
        //  ----------------------------------------------
        try
        {
            // Timing output around the capability call goes to standard out only when
            // UserApplet.debugHttp is set.
            if (UserApplet.debugHttp)
            {
                System.out.println("\nManage Factories:\ncalling getCapability: " + new Date());
            }
            // If the capability manifest cannot be read, the viewer is not built.
            capability = context.getCapability();
            if (UserApplet.debugHttp) System.out.println("getCapability returned: " + new Date() + "\n");
        }
        catch (IOException exception)
        {
            // Rethrowing as an unchecked exception lets the constructor declare no throws clause.
            // Callers receive a RuntimeException whose cause is the original IOException.
            throw new RuntimeException(exception.toString(), exception);
        }
                
        // Empty border insets are 2 pixels at the top and left and 7 pixels at the bottom and
        // right.
        setBorder(BorderFactory.createEmptyBorder(2, 2, 7, 7));
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setOneTouchExpandable(true);
        splitPane.setContinuousLayout(true);
        // A resize weight of 0.4 gives the tree side 40 percent of any extra width when the split
        // pane grows, and the editor side the other 60 percent.
        splitPane.setResizeWeight(0.4);
        add(splitPane);
        
        // Until open runs, the left side shows only a placeholder icon and the right side stays
        // empty.
        viewer = new JLabel(Resource.loadIcon("net/sylerix/ui/images/monitor.gif"));
        splitPane.setLeftComponent(viewer);
        
        // Toolbar icons come from a toolbarButtonGraphics resource tree. The general folder
        // supplies most of them; the media folder supplies only the preview icon.
        String rootPath = "toolbarButtonGraphics";
        String subPath = rootPath + "/general/";
        
        // Each action is built once per viewer and handed out through the Actions getters.
        // Enabling or disabling one here therefore affects every menu item or button bound to it.
        cut = new CutAction("Cut", Resource.loadIcon(subPath + "Cut16.gif"));
        copy = new CopyAction("Copy", Resource.loadIcon(subPath + "Copy16.gif"));
        paste = new PasteAction("Paste", Resource.loadIcon(subPath + "Paste16.gif"));
        delete = new DeleteAction("Delete", Resource.loadIcon(subPath + "Delete16.gif"));
        find = new FindAction("Find Factory", Resource.loadIcon(subPath + "Find16.gif"));
        displayhelp = new DisplayHelpAction("Display Help/Manuals", Resource.loadIcon(subPath + "Help16.gif"), this);
        preview = new PreviewAction("Preview...", Resource.loadIcon(rootPath + "/media/" + "Movie16.gif"), this);
        
        // Only Find starts enabled. valueChanged later enables cut, copy, paste, delete and
        // preview to suit the type of the selected node.
        cut.setEnabled(false);
        copy.setEnabled(false);
        paste.setEnabled(false);
        delete.setEnabled(false);
        find.setEnabled(true);
        preview.setEnabled(false);
    }
    
    /**
     * Callers also store the component in editor so that the next selection, cut or delete can
     * take it out of the split pane again.
     */
    protected void setEditor(Component component)
    {
        splitPane.setRightComponent(component);
    }
                    //----------------------------------------------
                    //      Public Methods
                    //----------------------------------------------
    public void open(User root)
    {
        //  ----------------------------------------------
        //  Clean up current display
        //  ----------------------------------------------
        if (editor != null)
        {
            // The old editor is taken out of the split pane directly, because the removeAll below
            // empties only this panel and not the split pane inside it.
            splitPane.remove(editor);
            editor = null;
        }
        viewer = null;
        tree   = null;
        model  = null;
        // removeAll detaches the split pane from this panel. The split pane is added back further
        // down, once the new tree is in place.
        removeAll();
        
        //  ----------------------------------------------
        //  Open controller for new user account
        //  ----------------------------------------------
        user = root;
        // Preferences are kept under a path that ends in the account's user name; for example,
        // user bob gives a path ending in /users/bob.
        prefsPath = "/net/sylerix/ui/users/"+user.getUserName();
        
        // A newly opened account starts with nothing to save.
        if (save != null) 
            save.setEnabled(false);
        
        // Set from the account type. It is checked wherever an edit would otherwise enable the
        // save action.
        if (user.getAccount().isType("readonly"))
            readOnly = true;
   
        // This UserModel instance is also the one that later receives edits through
        // valueForPathChanged.
        model = new UserModel(user);
        tree  = new JTree(model);
        // With single selection, getSelectionPath always names the one node that cut, paste,
        // delete and the editors act on.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        // JTree.lineStyle is a look-and-feel client property; Angled draws connecting lines
        // between parent and child rows.
        tree.putClientProperty("JTree.lineStyle", "Angled");

        //  ----------------------------------------------
        //  Override the default tree icons
        //  ----------------------------------------------
        tree.setCellRenderer(new UserTreeCellRenderer());
        // The viewer itself listens to the tree. Selection changes go to valueChanged, and mouse
        // presses and releases go to the context popup.
        tree.addTreeSelectionListener(this);
        tree.addMouseListener(this);
        
        // Row 0 is the root, so expanding row 1 opens its first child on open. expandRow does
        // nothing if that row does not exist.
        tree.expandRow(1);
        
        // A new help viewer is built for each opened account. DisplayHelpAction falls back to it
        // when no manual is set.
        helpViewer = new HelpViewer(
                this, 
                "Manage Factories Help", 
                "net/sylerix/ui/UserViewer.html", 
                root.getUserName(),  
                "factories_help");
        
        JScrollPane pane = new JScrollPane(tree);
        viewer = pane;
        splitPane.setLeftComponent(viewer);
        
        //  Set a minimum size, to hopefully prevent the
        //  tree from collapsing horizontally
        pane.setMinimumSize(new Dimension(pane.getMinimumSize().width, 50));
        
        add(splitPane);

        // The new scroll pane and split pane were added after the panel may already be showing, so
        // the parent is validated to lay them out.
        parent.validate();
    }

    /**
     * Tears down the tree and editor, clears the account, and shows the placeholder icon. The
     * split pane is not added back, so only a later open restores the two-sided layout.
     */
    public void close()
    {
        //  ----------------------------------------------
        //  Clean up current display
        //  ----------------------------------------------
        if (editor != null) 
        {
            splitPane.remove(editor);
            editor = null;
        }
        viewer = null;
        tree   = null;
        model  = null;
        
        removeAll();    // remove splitPane (could still have viewer&editor)
        
        //  ----------------------------------------------
        //  Close controller for user account
        //  ----------------------------------------------
        user = null;
        
        if (save != null) 
        {
            save.setEnabled(false);
        }
        
        // The placeholder replaces the split pane as this panel's only child until open runs
        // again.
        viewer = new JLabel(new ImageIcon(
                ClassLoader.getSystemResource("net/sylerix/ui/monitor.gif")));
        add(viewer);
        parent.validate();
    }
    
    public Context getContext()
    {
        return context;
    }

    /**
     * The host supplies the save action, and it stays null until set. Most uses check for null
     * first, but saveFirst calls it directly, so it must be set before saveFirst runs.
     */
    public void setSaveAction(Action save)
    {
        this.save = save;
    }
    
    /**
     * Editors call this after changing a value on the selected element. The selected path and the
     * new value go to the model, and then save is enabled unless the account is read-only.
     */
    public void attributeChanged(Object object)
    {

        TreePath path = tree.getSelectionPath();
        model.valueForPathChanged(path, object);

        if (save != null) {
            if (!readOnly)
                save.setEnabled(true);
        }
    }

    /**
     * The name check runs first. If it fails, the monitor check is skipped, so at most one error
     * dialog appears per call.
     */
    public  boolean okayToSave() 
    {
        boolean ok = true;
        
        if (duplicateFactoryNames()) ok = false;
        else if (invalidMonitorSettings()) ok = false;
        
        return ok;
    }

    /**
     * Compares every factory name with each later one, ignoring case, so Alpha and ALPHA count as
     * duplicates. The first clash found shows an error dialog and ends the scan. With n factories,
     * up to n(n-1)/2 comparisons are made; for example, 5 factories take at most 10.
     */
    protected  boolean duplicateFactoryNames() 
    {
        Factory factories[] = user.getFactories();
        for (int i = 0; i < factories.length; i++) {
            String name = factories[i].getName();
            for (int j = i+1; j < factories.length; j++) {
                if (name.equalsIgnoreCase(factories[j].getName())) {
                   JOptionPane.showMessageDialog(
                            parent,
                            "There is more than one factory named \"" + name + "\".",
                            "Save Failed", JOptionPane.ERROR_MESSAGE);
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * An enabled monitor that sends jobs to other engines must have
     * at least one target host selected.
     */
    protected boolean invalidMonitorSettings() 
    {
        // Every monitor of every factory is checked. The conditions are tested left to right, so
        // getTargets is reached only for monitors that are enabled, support collectives and use
        // them. The first failing monitor shows a dialog and ends the scan.
        Factory factories[] = user.getFactories();
        for (int i = 0; i < factories.length; i++) 
        {
            Monitor monitors[] = factories[i].getMonitors();
            for (int j = 0; j < monitors.length; j++) 
            {
                if (monitors[j].enabled() &&
                    monitors[j].supportsCollectives() &&
                    monitors[j].useCollectives() &&
                    monitors[j].getTargets().getHosts().length == 0) 
                {
                    String msg = "The \"" + monitors[j].getName() + "\" Monitor in the \"" + factories[i].getName() + "\" Factory\n" +
                                 "is configured to 'Send jobs to other Flip Engines' but no FlipEngines\n" +
                                 "are selected.  At least one FlipEngine must be selected for jobs from the\n" +
                                 "monitor to get processed.";
                    JOptionPane.showMessageDialog(
                            parent,
                            msg,
                            "Save Failed", JOptionPane.ERROR_MESSAGE);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Used after children of the selected node are added or removed. With nothing selected it
     * falls back to row 0, the root, so the refresh still reaches the tree. The path is expanded
     * afterwards so that new children are visible.
     */
    public void childStructureChanged()
    {
        TreePath path = tree.getSelectionPath();
        if (path == null) 
            path = tree.getPathForRow(0);
        model.valueForPathChanged(path, null);
        
        if (save != null & !readOnly) 
        {
            save.setEnabled(true);
        }
        tree.expandPath(path);
    }
 
    /**
     * Refreshes the selected node and can then reselect a child by its toString text. This form
     * needs a selection: unlike the no-argument form, it does not fall back to the root when the
     * path is null.
     */
    public void childStructureChanged(String child, boolean rename)
    {
        TreePath path = tree.getSelectionPath();
        model.valueForPathChanged(path, null);
        
        if (save != null & !readOnly) 
        {
            save.setEnabled(true);
        }
        tree.expandPath(path);
        
        if (child != null) 
        {
            Object parent = path.getLastPathComponent();
            // The search runs from the last child backwards, so when two children share the text
            // the later one is selected.
            for (int i = model.getChildCount(parent) - 1; i >= 0; i--) 
            {
                Object element = model.getChild(parent, i);
                if (child.equals(element.toString())) 
                {
                    // The row is the parent's row plus the child's index plus one, which holds
                    // only while no earlier sibling is expanded. For example, a parent on row 3
                    // and a match at index 2 give row 6.
                    int row = tree.getRowForPath(path) + i + 1;
                    tree.setSelectionRow(row);
                    break;
                }
            } 
        }
        // setSelectionRow above fires valueChanged synchronously, so editor here is already the
        // one built for the new selection. For a FactoryEditor, focus then moves to its name
        // field.
        if (rename)
            if (editor != null && editor instanceof FactoryEditor)
                ((FactoryEditor)editor).focusNameField();
    }

    /**
     * Accepted from editors but takes no action here.
     */
    public void siblingsChanged()
    {
    }

    /**
     * Refreshes the parent of the selected node, as cut and delete need after removing that node.
     * The selection must be set and must lie below the root, or getParentPath yields nothing to
     * refresh.
     */
    public void parentStructureChanged()
    {
        TreePath path = tree.getSelectionPath().getParentPath();
        model.valueForPathChanged(path, null);
        
        if (save != null & !readOnly) 
        {
            save.setEnabled(true);
        }
    }


                    //----------------------------------------------
                    //      Actions interface
                    //----------------------------------------------
    public Action getCutAction()
    {
        return cut;
    }

    public Action getCopyAction()
    {
        return copy;
    }

    public Action getPasteAction()
    {
        return paste;
    }

    public Action getDeleteAction()
    {
        return delete;
    }

    public Action getFindAction()
    {
        return find;
    }

    public Action getPreviewAction()
    {
        return preview;
    }

    public Action getDisplayHelpAction()
    {
        return displayhelp;
    }
    
    /**
     * Delegates to the host context, so editors that are handed this viewer can browse the host's
     * file system view for a protocol.
     */
    public FileSystemView getFileSystemView(Protocol protocol)
    {
        return context.getFileSystemView(protocol);
    }

                    //----------------------------------------------
                    //      TreeSelectionListener interface
                    //----------------------------------------------
    public void valueChanged(TreeSelectionEvent event)
    {
        // Guards direct calls that pass no event.
        if (event == null) 
            return;
        TreePath path = event.getPath();
        // The node is read from the tree rather than from the event, because a deselection event
        // still carries a path while the tree has nothing selected. In that case the method
        // returns before changing anything.
        Object selection = tree.getLastSelectedPathComponent();  
        if (selection == null) 
            return;

        // A wait cursor covers editor construction and is set back to the default at the end of
        // this method.
        getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        // Every per-selection action is disabled first. Only the blocks that match the node's type
        // turn back on what applies, so enables left over from the previous node do not carry
        // over.
        cut.setEnabled(false);
        copy.setEnabled(false);
        paste.setEnabled(false);
        delete.setEnabled(false);
        preview.setEnabled(false);
        
        // The previous editor is removed before a new one is chosen. Node types that build no
        // editor, such as the Factories or Products groups, leave the right side empty.
        if (editor != null) 
        {
            splitPane.remove(editor);
        }
        editor = null;

		// Stays null unless a monitor, process, notify, codec, filter or protocol is selected.
		// Passing null to setManual clears and hides an open manual dialog.
		Manual manual = null;
        
        // The type tests are separate ifs rather than an else-if chain. An object that matches
        // several types runs each matching block in order, and a later block can replace an editor
        // set by an earlier one.
        if (selection instanceof User)
        {
            editor = new AccountEditor(this, ((User)selection).getAccount(), (User)selection, false);
            setEditor(editor);
        } 
        // Paste under a group node is allowed only when the clipboard holds the matching element
        // type, for example a Factory under Factories.
        if (selection instanceof Factories)
        {
            paste.setEnabled(clip instanceof Factory);

        }
        if (selection instanceof Factory)
        {
            cut.setEnabled(true);
            copy.setEnabled(true);
            delete.setEnabled(true);
            Factory factory = (Factory)selection;
            editor = new FactoryEditor(this, factory);
            setEditor(editor);
        }
        if (selection instanceof Monitors)
        {
            // A Monitor may be pasted only if none of the factory's monitors has the clipboard
            // monitor's UUID. If the clipboard UUID fails to parse, that comparison is skipped and
            // does not block the paste.
            boolean legal = false;
            Factory f = ((Monitors)selection).factory;
            if (clip instanceof Monitor)
            {
                Monitor monitors[] = f.getMonitors();
                legal = true;
                for (int u = 0; u < monitors.length; u++)
                {
                    try
                    {
                        Uuid s1 = new Uuid(((Monitor)clip).getUuid());
                        if (s1.equals(monitors[u].getUuid()))
                        {
                            legal = false;
                            break;
                        }
                    }
                    catch (ParseException e) {}
                }
            }
            paste.setEnabled(legal);

            // The capability is loaded once in the constructor.
            Signal signal = capability.getSignal();
            // The selector receives the factory and every monitor declared in the capability's
            // signal section.
            editor = new MonitorSelector(this, f, signal.getMonitors());
            setEditor(editor);
        }
        if (selection instanceof Monitor)
        {
            cut.setEnabled(true);
            copy.setEnabled(true);
            delete.setEnabled(true);
            // The capability counterpart is found by walking the path. It can be null when no
            // entry matches, and it is passed to the editor either way.
            Monitor monitor = getMonitorCapability(path);
            Monitor m = (Monitor)selection;
            
            manual = m.getManual();
            
            //  ----------------------------------------------
            //  Lookup the default recovery time
            //  ----------------------------------------------
            String accountName = user.getUserName();
            // The factory name comes from the Monitors group that is the monitor's parent. It
            // stays empty, and an error is printed, if the parent is of another type.
            String factoryName = "";
            Object parentObject = path.getParentPath().getLastPathComponent();
            
            if (parentObject instanceof Monitors)
                factoryName = ((Monitors)parentObject).factory.getName();
            else
                System.out.println("ERROR: parent is not Monitors!");

            // Defaults to 0 when the host cannot supply a value.
            long recoveryTime = 0;
            try
            {
                recoveryTime = context.getMonitorRecoveryTime(accountName, factoryName, m.getName());
            }
            catch (IOException e) 
            {
                System.out.println("ERROR: unable to get Default Recovery Time: " + e.toString());
            }

            try
            {
                // Because the hosts are fetched here, an IOException from getHosts leaves the
                // right side with no editor for this monitor.
                editor = new MonitorEditor(this, context.getHosts(), m, monitor, recoveryTime, true);
                setEditor(editor);
            }
            catch (IOException exception) {}
        }
        if (selection instanceof Processors)
        {
            Sample sample = capability.getSample();
            Factory f = ((Processors)selection).factory;

            // The selector receives the factory and every processor listed in the capability's
            // sample section.
            editor = new ProcessSelector(this, f, sample.getProcessors());
            setEditor(editor);
        }
        if (selection instanceof net.sylerix.mdml.Process)
        {
            net.sylerix.mdml.Process process = getProcessCapability(path);
            net.sylerix.mdml.Process p = (net.sylerix.mdml.Process)selection;
            
            manual = p.getManual();
            
            editor = new ProcessEditor(this, this, p, process);
            setEditor(editor);
        }
        if (selection instanceof Products)
        {
            paste.setEnabled(clip instanceof Product);
        }
        // The parent path element is cast to Products, so a Product node must sit directly under a
        // Products group.
        if (selection instanceof Product)
        {
            cut.setEnabled(true);
            copy.setEnabled(true);
            delete.setEnabled(true);
            Product product = (Product)selection;
            Encode encode = capability.getEncode();
            Source source = capability.getSource();
            Object p = path.getParentPath().getLastPathComponent();
            editor = new ProductEditor(this, (Products)p, product, encode, source);
            setEditor(editor);
        }
        // Destinations accept a pasted Protocol. The selector receives the product and all
        // protocols from the capability's source section.
        if (selection instanceof Destinations)
        {
            paste.setEnabled(clip instanceof Protocol);
            Source source = capability.getSource();
            Product product = ((Destinations)selection).product;

            editor = new DestinationSelector(this, product, source.getProtocols());
            setEditor(editor);
        }
        if (selection instanceof Notifys)
        {
            paste.setEnabled(clip instanceof Notify);
            Signal signal = capability.getSignal();
            Factory f = ((Notifys)selection).factory;
            editor = new NotifySelector(this, f, signal.getNotifys());
            setEditor(editor);
        }
        if (selection instanceof Notify)
        {
            cut.setEnabled(true);
            copy.setEnabled(true);
            delete.setEnabled(true);
            Notify notify = getNotifyCapability(path);
            Notify n = (Notify)selection;
            
            manual = n.getManual();
            
            editor = new NotifyEditor(this, n, notify, true);
            setEditor(editor);
        }
        // Any Container node enables Preview, whether or not another block also built an editor
        // for it.
        if (selection instanceof net.sylerix.mdml.Container)
        {
            preview.setEnabled(true);
        }
        if (selection instanceof Aliases)
        {
            // Alias, codec and filter groups take their capability from getContainerCapability,
            // which matches the container on the path by UUID against the encode section.
            net.sylerix.mdml.Container container = getContainerCapability(path);
            net.sylerix.mdml.Container c = ((Aliases)selection).container;
            editor = new AliasSelector(this, c, container);
            setEditor(editor);
        }
        if (selection instanceof Alias)
        {
            Alias alias = getAliasCapability(path);
            Alias a = (Alias)selection;
            editor = new AliasEditor(this, a, alias);
            setEditor(editor);
        }
        if (selection instanceof Codecs)
        {
            net.sylerix.mdml.Container container = getContainerCapability(path);
            net.sylerix.mdml.Container c = ((Codecs)selection).container;
            editor = new CodecSelector(this, c, container);
            setEditor(editor);
        }
        if (selection instanceof Codec)
        {
            Codec codec = getCodecCapability(path);
            Codec c = (Codec)selection;
            
            manual = c.getManual();
            
            editor = new CodecEditor(this, c, codec, true);
            setEditor(editor);
        }
        if (selection instanceof Filters)
        {
            net.sylerix.mdml.Container container = getContainerCapability(path);
            net.sylerix.mdml.Container c = ((Filters)selection).container;
            editor = new FilterSelector(this, c, container);
            setEditor(editor);
        }
        if (selection instanceof Filter)
        {
            Filter filter = getFilterCapability(path);
            Filter f = (Filter)selection;
            
            manual = f.getManual();
            
            editor = new FilterEditor(this, f, filter, true);
            setEditor(editor);
        }
        if (selection instanceof Protocol)
        {
            Protocol protocol = getProtocolCapability(path);

            cut.setEnabled(true);
            copy.setEnabled(true);
            delete.setEnabled(true);

            Protocol p = (Protocol)selection;
            
            manual = p.getManual();
            
            editor = new ProtocolEditor(this, p, protocol);
            setEditor(editor);
        }

        // setManual runs on every selection, so moving to a node without a manual hides an open
        // manual dialog instead of leaving old text on screen.
        setManual(manual);
        
        // invalidate followed by validate makes the parent lay out the newly installed editor.
        parent.invalidate();
        parent.validate();
        
        // The first selected row is scrolled into view. getSelectionRows returns a non-empty array
        // here because the selection count is positive.
        if (tree.getSelectionCount() > 0)
            tree.scrollRowToVisible(tree.getSelectionRows()[0]);
        getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Disables paste when the clipboard holds a monitor whose parsed UUID equals the given value.
     * A clipboard UUID that fails to parse leaves paste unchanged.
     */
    public void disableMonitorPaste(String uuid)
    {
        if (clip instanceof Monitor)
        {
            Monitor m = (Monitor)clip;
            try
            {
                Uuid s1 = new Uuid(m.getUuid());
                if (s1.equals(uuid))
                {
                    paste.setEnabled(false);
                }
            }
            catch (ParseException e) {}
        }
    }

                    //----------------------------------------------
                    //      MouseListener interface
                    //----------------------------------------------
    public void mouseClicked(MouseEvent event)
    {
    }

    public void mouseEntered(MouseEvent event)
    {
    }

    public void mouseExited(MouseEvent event)
    {
    }

    /**
     * Platforms differ in whether a popup is triggered on press or on release, so both events are
     * passed to popup, which checks isPopupTrigger.
     */
    public void mousePressed(MouseEvent event)
    {
        popup(event);
    }

    public void mouseReleased(MouseEvent event)
    {
        popup(event);
    }
    
    /**
     * The menu opens only when the click lands on the row that is already selected. Clicks on
     * other rows, or with nothing selected, are ignored, so the menu always acts on the current
     * selection.
     */
    private void popup(MouseEvent event)
    {
        if (!event.isPopupTrigger()) 
        {
            return;
        }
        // getClosestRowForLocation returns the nearest row even for a click below the last row, so
        // such a click still opens the menu when the last row is selected.
        int position = tree.getClosestRowForLocation(event.getX(), event.getY());
        int paths[]  = tree.getSelectionRows();
        if (paths == null || paths.length == 0) 
        {
            return;
        }
        if (position != paths[0]) 
        {
            return;
        }
        Object selection = tree.getSelectionPath().getLastPathComponent();
        
        JPopupMenu popup = null;
        // The type tests are separate ifs, so a later matching block replaces a popup chosen
        // earlier.
        if (selection instanceof Monitors) 
        {
            popup = new NotifysPopup(this, this);
        }
        if (selection instanceof Monitor) 
        {
            popup = new EditPopup(this, this);
        }
        if (selection instanceof Factories )
        {
            popup = new FactoriesPopup(this, this, (Factories)selection);
            // An update entry is added only when the account is not at the current version.
            // UpgradeAction then upgrades every out-of-date factory in the account.
            if (!user.isCurrentVersion())
                popup.add(new UpgradeAction("Update Factories"));
        }
        if (selection instanceof Factory )
        {
            popup = new EditPopup(this, this);
            // For a single factory, the update entry appears only when that factory is out of
            // date, and it acts on that factory alone.
            if (!((Factory)selection).isCurrentVersion())
                popup.add(new UpgradeAction());
        }
        if (selection instanceof Products) 
        {
            popup = new ProductsPopup(this, this, (Products)selection);
        }
        if (selection instanceof Destinations) 
        {
            popup = new DestinationsPopup(this, this);
        }
        if (selection instanceof Protocol) 
        {
            popup = new DestinationPopup(this, this);
        }
        if (selection instanceof Product) 
        {
            popup = new EditPopup(this, this);
        }
        if (selection instanceof net.sylerix.mdml.Container) 
        {
            popup = new ContainerPopup(this, this, (net.sylerix.mdml.Container)selection);
        }
        if (selection instanceof Notifys) 
        {
            popup = new NotifysPopup(this, this);
        }
        if (selection instanceof Notify) 
        {
            popup = new NotifyPopup(this, this);
        }
        
        // Node types without a popup get no menu.
        if (popup != null)
        {
            popup.show(tree, event.getX(), event.getY());
        }
    }
 
    /**
     * Loaded once in the constructor and not refreshed afterwards. Every capability lookup and the
     * upgrade worker read it.
     */
    private Capability capability = null;
    
    /**
     * The account being edited. It is null before open and after close.
     */
    private User        user      = null;
    /**
     * When true, edits do not enable the save action. Only open sets it.
     */
    private boolean		readOnly  = false;
    private JTree       tree      = null;
    private UserModel   model     = null;
    private Container   parent    = null;
    private Context     context   = null;
    /**
     * The left-hand component: the placeholder label, or the scroll pane that holds the tree.
     */
    private Component   viewer    = null;
    /**
     * The right-hand editor for the current selection, or null. It must be removed from splitPane
     * before another takes its place.
     */
    private Component   editor    = null;
    private Action      save      = null;
    private Action      cut;
    private Action      copy;
    private Action      paste;
    private Action      delete;
    private Action      find;
    private Action      preview;
    private Action      displayhelp;
    /**
     * Static, so an element cut or copied in one UserViewer can be pasted into another in the same
     * class loader. It holds the element object itself; copy stores the selected node and not a
     * duplicate.
     */
    private static Object clip = null;


    /**
     * Cut, copy, paste and delete are inner classes, so they act on the outer viewer's tree,
     * editor and the shared clipboard.
     */
    public class  CutAction extends AbstractAction
    {   public CutAction(String name)
        {
            super(name);
        }
        
        public CutAction(String name, Icon icon)
        {
            super(name, icon);
        }
        
        /**
         * Removes the selected element from its parent and keeps it in the clipboard. The editor
         * is taken down first, so it cannot act on the removed element.
         */
        public void actionPerformed(ActionEvent actionEvent)
        {
            TreePath path = tree.getSelectionPath();
            Object p = path.getLastPathComponent();            
            // The selection must lie below the root, since its parent path is read.
            Object h = path.getParentPath().getLastPathComponent();
                
            if (editor != null) 
            {
                splitPane.remove(editor);
                editor = null;
                parent.validate();
            }

            // Each type is stored in the clipboard before removal. Monitor, Protocol and Notify
            // are removed only when the parent is the expected group; Product is cast to a
            // Products parent without a check.
            if (p instanceof Factory)
            {
                clip = p;
                user.removeFactory((Factory)p);
                parentStructureChanged();
            }
                
            if (p instanceof Monitor)
            {
                clip = p;
                if (h instanceof Monitors)
                {
                    ((Monitors)h).factory.removeMonitor((Monitor)p);
                    parentStructureChanged();
                }
            }
                
            if (p instanceof Product)
            {
                clip = p;
                ((Products)h).factory.removeProduct((Product)p);
                parentStructureChanged();
            }
            
            if (p instanceof Protocol)
            {
                clip = p;
                if (h instanceof Destinations)
                {
                    ((Destinations)h).product.removeProtocol((Protocol)p);
                    parentStructureChanged();
                }
            }
            if (p instanceof Notify)
            {
                clip = p;
                if (h instanceof Notifys)
                {
                    ((Notifys)h).factory.removeNotify((Notify)p);
                    parentStructureChanged();
                }
            }
            if (p instanceof net.sylerix.mdml.Container)
            {
            }
        }
    }


    public class  CopyAction extends AbstractAction
    {   public CopyAction(String name)
        {
            super(name);
        }
        
        public CopyAction(String name, Icon icon)
        {
            super(name, icon);
        }
        
        /**
         * Copy only records the selected node. Whether paste is enabled is worked out on the next
         * selection change in valueChanged.
         */
        public void actionPerformed(ActionEvent actionEvent)
        {
            clip = tree.getLastSelectedPathComponent();
        }
    }


    public class  PasteAction extends AbstractAction
    {   public PasteAction(String name)
        {
            super(name);
        }
        
        public PasteAction(String name, Icon icon)
        {
            super(name, icon);
        }
        
        /**
         * Adds the clipboard element under the selected group when the types match, for example a
         * Monitor under Monitors, and then reselects the pasted child by its text.
         */
        public void actionPerformed(ActionEvent actionEvent)
        {
            TreePath path = tree.getSelectionPath();
            Object parent = path.getLastPathComponent();
            // The clipboard text is read before the add. childStructureChanged matches it against
            // each child's toString to find and select the pasted element.
            String clipString = clip.toString();
                
            if (parent instanceof Factories)
            {
                if (clip instanceof Factory)
                {
                    user.addFactory((Factory)clip);
                    childStructureChanged(clipString, false);
                }
            }

            if (parent instanceof Monitors)
            {
                if (clip instanceof Monitor)
                {
                    ((Monitors)parent).factory.addMonitor((Monitor)clip);
                    childStructureChanged(clipString, false);
                }
            }
                
            if (parent instanceof Products)
            {
                if (clip instanceof Product)
                {
                    ((Products)parent).factory.addProduct((Product)clip);
                    childStructureChanged(clipString, false);
                }
            }
                
            if (parent instanceof Destinations)
            {
                if (clip instanceof Protocol)
                {
                    ((Destinations)parent).product.addProtocol((Protocol)clip);
                    childStructureChanged(clipString, false);
                }
            }
                
            if (parent instanceof Notifys)
            {
                    if (clip instanceof Notify)
                {
                    ((Notifys)parent).factory.addNotify((Notify)clip);
                    childStructureChanged(clipString, false);
                }
            }
        }
    }


    public class  DeleteAction extends AbstractAction
    {   public DeleteAction(String name)
        {
            super(name);
        }
        
        public DeleteAction(String name, Icon icon)
        {
            super(name, icon);
        }
        
        /**
         * Works like cut but leaves the clipboard unchanged.
         */
        public void actionPerformed(ActionEvent actionEvent)
        {
            TreePath path = tree.getSelectionPath();
            Object p = path.getLastPathComponent();            
            Object h = path.getParentPath().getLastPathComponent();
                        
            // The Monitor branch casts the parent to Monitors and runs before the editor is taken
            // down; the other branches run after it.
            if (p instanceof Monitor)
            {
                ((Monitors)h).factory.removeMonitor((Monitor)p);
                parentStructureChanged();
            }

            if (editor != null) 
            {
                splitPane.remove(editor);
                editor = null;
                parent.validate();
            }

            if (p instanceof Factory)
            {
                user.removeFactory((Factory)p);
                parentStructureChanged();
            }
                
            if (p instanceof Product)
            {
                ((Products)h).factory.removeProduct((Product)p);
                parentStructureChanged();
            }
            
            // Protocol and Notify are removed only when their parent is the expected group.
            if (p instanceof Protocol && h instanceof Destinations)
            {
                ((Destinations)h).product.removeProtocol((Protocol)p);
                parentStructureChanged();
            }

            if (p instanceof Notify && h instanceof Notifys)
            {
                ((Notifys)h).factory.removeNotify((Notify)p);
                parentStructureChanged();
            }
        }
    }

    /**
     * Offered from the factory popups. The no-argument constructor labels the action Update; the
     * other takes its label from the caller.
     */
    public class UpgradeAction extends AbstractAction 
    {

        public UpgradeAction() 
        {
            super("Update", Resource.loadIcon("toolbarButtonGraphics/general/Refresh16.gif"));
        }

        public UpgradeAction(String name) 
        {
            super(name, Resource.loadIcon("toolbarButtonGraphics/general/Refresh16.gif"));
        }

        /**
         * Picks the factories to upgrade from the selected node: every out-of-date factory when
         * the Factories group is selected, otherwise the selected node, which is cast to Factory.
         */
        public void actionPerformed(ActionEvent e) 
        {
            Package p = getClass().getPackage();
            String specificationVersion = null;
            if (p != null)
                specificationVersion = p.getSpecificationVersion();
            if (specificationVersion == null)
                specificationVersion = "6.1";
            
            Factory factory = null;
            Factory[] all;
            
            Object p2 = UserViewer.this.tree.getSelectionPath().getLastPathComponent();
            if (p2 instanceof Factories)
            {
                // find just those factories needing update
                Vector<Factory> todo = new Vector<Factory>();
                for (Factory s : user.getFactories()) 
                {
                    if (!s.isCurrentVersion()) 
                    {
                        todo.add(s);
                    }
                }
                all = todo.toArray(new Factory[todo.size()]);
            }
            else
            {
                // Any node other than Factories is cast to Factory, which matches the popups that
                // add this action.
                factory = (Factory)p2;
                all = new Factory [] { factory };
            }
            
            // upgrade copies, so the originals stay untouched until OK
            Factory[] upgrades = new Factory[ all.length ];
            for(int i = 0; i < all.length; ++i)
            {
                try {
                    // Each copy is rebuilt from its original's serialized form. If that throws
                    // MdmlException, the slot stays null.
                    upgrades[i] = new Factory(all[i].serialize());
                } catch(MdmlException ex) {
                    //ignore these exceptions
                }
            }             
            
            // The dialog is modal, so setVisible blocks until OK or Cancel hides it. The worker is
            // started first so that it runs while the dialog is showing.
            UpgradeProgressDialog dlg = new UpgradeProgressDialog();
            // The worker writes its restructured factories back into the upgrades array, which is
            // how the OK branch below sees them.
            UpgradeWorker task = new UpgradeWorker(upgrades, dlg);
            dlg.setTask(task);
            task.execute();
            dlg.setVisible(true);
            
            // Only on OK are the originals replaced by their upgraded copies, paired by index.
            // Cancel leaves the account's factories as they were.
            if(dlg.okResponse()) {
                for(int i = 0; i < all.length; ++i) {
                    user.replaceChild(upgrades[i], all[i]);                    
                }
                // The no-argument refresh uses the selected path, or the root if nothing is
                // selected, so the tree redraws the replaced factories.
                UserViewer.this.childStructureChanged();
            }
        }
    }

    /**
     * Asks the user to save pending edits before continuing. It returns false if they decline, and
     * true if nothing was pending or the save ran. The caller supplies the question text.
     */
    public boolean saveFirst(String message)
    {
        if (save.isEnabled()) 
        {
            int response = JOptionPane.showConfirmDialog(parent, message, "Warning", JOptionPane.YES_NO_OPTION);
            // OK_OPTION and YES_OPTION share the value 0, so Yes continues, while No or closing
            // the dialog returns false.
            if (response!= JOptionPane.OK_OPTION) 
            {
                return false;
            }
            // The save action is invoked directly, with a null event.
            save.actionPerformed(null);
        }
        return true;
    }

    
    /**
     * A non-modal search box that selects the next tree row whose text contains the search text
     * and whose node is a Factory.
     */
    public class FindAction extends AbstractAction
    {
        /**
         * Built on the first invocation and then reused, so the last search text and direction are
         * kept between uses.
         */
        JDialog dlg = null;
        JTextField textField = new JTextField();
        JRadioButton down;
        JButton find = new JButton("Find");
        JButton close = new JButton("Close");

        public FindAction(String name, Icon icon)
        {
            super(name, icon);
        }
 
        /**
         * Lays out a row with the label, text field and Find button, then the up and down choices
         * with down selected, then a centred Close button.
         */
        private void createDialog()
        {
                JPanel panel = new JPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                int i = 10;
                panel.setBorder(BorderFactory.createEmptyBorder(i,i,i,i));

                JPanel row = new JPanel();
                row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
                row.setAlignmentX(JPanel.LEFT_ALIGNMENT);

                textField.setPreferredSize(new Dimension(200,textField.getPreferredSize().height));
                
                row.add(new JLabel("Search For:"));
                row.add(Box.createHorizontalStrut(5));
                row.add(textField);
                row.add(Box.createHorizontalStrut(5));
                row.add(find);

                panel.add(row);
                panel.add(Box.createVerticalStrut(10));
                
                JPanel r = new JPanel();
                r.setLayout(new BoxLayout(r, BoxLayout.Y_AXIS));
                r.setAlignmentX(JPanel.LEFT_ALIGNMENT);
                
                ButtonGroup g = new ButtonGroup();
                JRadioButton up = new JRadioButton("Search Up");
                down = new JRadioButton("Search Down", true);
                g.add(up);
                g.add(down);
                
                r.add(up);
                r.add(down);
                
                panel.add(r);
                panel.add(Box.createVerticalStrut(10));
                
                JPanel g2 = new JPanel();
                g2.setLayout(new BoxLayout(g2, BoxLayout.X_AXIS));
                g2.setAlignmentX(JPanel.LEFT_ALIGNMENT);
                g2.add(Box.createHorizontalGlue());
                g2.add(close);
                g2.add(Box.createHorizontalGlue());

                panel.add(g2);
                
                Object contents[] = { panel };
                Container parentContainer = UserViewer.this.getTopLevelAncestor();
                // The top-level ancestor is cast to Frame, so the viewer must be inside a Frame
                // window when Find is first opened.
                dlg = new JDialog((Frame)parentContainer, "Find Factory");
                dlg.getContentPane().add(panel);
                // Non-modal, so the tree stays usable while the search dialog is open.
                dlg.setModal(false);
                dlg.setResizable(false);
                
                // The action itself listens to both buttons, and actionPerformed tells them apart
                // by event source.
                find.addActionListener(this);
                close.addActionListener(this);
                
                // Escape hides the dialog from anywhere inside it, the same as Close.
                KeyStroke stroke = KeyStroke.getKeyStroke(
                        KeyEvent.VK_ESCAPE, 0, false);
                Action escape = new AbstractAction() 
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        dlg.setVisible(false);
                    }
                };
                dlg.getRootPane().getInputMap(
                        JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "ESCAPE");
                dlg.getRootPane().getActionMap().put("ESCAPE", escape);
                // Pressing Enter in the text field triggers Find through the default button.
                dlg.getRootPane().setDefaultButton(find);
                dlg.pack();
        }
        
        /**
         * One handler serves three sources: Find runs a search, Close hides the dialog, and any
         * other source is the menu or toolbar opening it.
         */
        public void actionPerformed(ActionEvent event)
        {
            Object source = event.getSource();
            
            if (source == find)
            {
                String text = textField.getText();
                find(text, down.isSelected());
                return;
            }
            
            if (source == close)
            {
                dlg.setVisible(false);
                return;
            }
            
            if (dlg == null)
            {
                createDialog();
                dlg.setLocationRelativeTo(parent);
            }
            // Rows 0 and 1 are expanded before the dialog is shown, because getNextMatch walks
            // only rows currently visible in the tree.
            tree.expandRow(0);
            tree.expandRow(1);
            dlg.setVisible(true);
            textField.selectAll();
            textField.requestFocus();
        }
  
        /**
         * Starts one row past the selection in the search direction, wrapping at either end. With
         * 10 rows and row 9 selected, a downward search starts at 0; an upward search from row 0
         * starts at 9. With nothing selected it starts at row 0. A miss beeps.
         */
        public void find(String text, boolean down)
        {
            int from = 0;
            int paths[] = tree.getSelectionRows();
            if (paths != null && paths.length > 0)
            {
                from = paths[0];
                if (down) 
                {
                    if (from == (tree.getRowCount()-1))
                    {
                        from = 0;
                    }
                    else
                    {
                        from++;
                    }
                }
                else
                {
                    if (from == 0)
                    {
                        from = tree.getRowCount()-1;
                    }
                    else
                    {
                        from--;
                    }
                }
            }
            TreePath path = getNextMatch(text, from, down);
            if (path != null)
            {
                tree.setSelectionPath(path);
            }
            else
            {
                Toolkit.getDefaultToolkit().beep();
            }
        }
        
        /**
         * Compares text case-insensitively as a substring, not only at the start, and counts only
         * Factory rows. The text compared is what convertValueToText gives for the row's node. A
         * starting row outside the visible rows is rejected.
         */
        public TreePath getNextMatch(String prefix, int startingRow, boolean down)
        {
            int max = tree.getRowCount();
            if (prefix == null) 
            {
                throw new IllegalArgumentException();
            }
            if (startingRow < 0 || startingRow >= max) 
            {
                throw new IllegalArgumentException();
            }
            prefix = prefix.toUpperCase();
    
            // walk the rows from the starting row, wrapping around,
            // and return the first factory whose text contains the prefix
            int increment = down ? 1 : -1;
            int row = startingRow;
            do 
            {
                TreePath path = tree.getPathForRow(row);

                Object value = path.getLastPathComponent();
                boolean selected = tree.isRowSelected(row);
                boolean expanded = tree.isExpanded(row);
                String text = tree.convertValueToText(value, selected, expanded, true, row, false);

                if (text.toUpperCase().indexOf(prefix) != -1 && value instanceof Factory)
                {
                    return path;
                }
                // Adding max before the modulo keeps the index non-negative when stepping up from
                // row 0. With max 10, (0 - 1 + 10) % 10 is 9.
                row = (row + increment + max) % max;
            }
            while (row != startingRow);
            return null;
        }
 
    }
    
    public class PreviewAction extends AbstractAction
    {
        UserViewer viewer;
        
        public PreviewAction(String name, UserViewer viewer)
        {
            super(name);
            this.viewer = viewer;
        }
        
        public PreviewAction(String name, Icon icon, UserViewer viewer)
        {
            super(name, icon);
            this.viewer = viewer;
        }
        
        /**
         * Opens a PreviewDialog for the selected Container. The action is enabled only for
         * Container nodes, and the type check here ignores any other selection.
         */
        public void actionPerformed(ActionEvent actionEvent)
        {
            Object p = tree.getSelectionPath().getLastPathComponent();
                
            if (p instanceof net.sylerix.mdml.Container)
            {
                PreviewDialog dialog = new PreviewDialog(viewer, (net.sylerix.mdml.Container)p);
                dialog.setLocationRelativeTo(UserViewer.this);
                dialog.setVisible(true);
            }
        }
    }
    
    public class DisplayHelpAction extends AbstractAction
    {
        UserViewer viewer;
        
        public DisplayHelpAction(String name, Icon icon, UserViewer viewer)
        {
            super(name, icon);
            this.viewer = viewer;
        }
 
        /**
         * Shows the manual of the most recent selection if it has one, otherwise this viewer's
         * general help. helpViewer exists only after open has run.
         */
        public void actionPerformed(ActionEvent event)
        {
            if (manualViewer.manual != null)
                manualViewer.displayViewer();
            else
                helpViewer.displayViewer();
        }
    }
    
    /**
     * Returns the capability's encode section as soon as a Factory appears on the path, or null if
     * none does. User elements are passed over, and nothing after the Factory is looked at.
     */
    public FormatContext getFormatCapability(TreePath path)
    {
        Object elements[] = path.getPath();
        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i] instanceof User)
            {
                ;
            }
            else 
            if (elements[i] instanceof Factory)
            {
                return capability.getEncode();
            }
        }
        return null;
    }
    
    /**
     * Walks the path from the root. A Factory picks the encode containers, then a Container on the
     * path is matched by UUID against them. Returns null if no Factory comes first, if no UUID
     * matches, or if a UUID fails to parse.
     */
    public net.sylerix.mdml.Container getContainerCapability(TreePath path)
    {
        Object elements[] = path.getPath();
        net.sylerix.mdml.Container containers[] = null;
        Uuid uuid = null;
        try
        {
            for (int i = 0; i < elements.length; i++)
            {
                if (elements[i] instanceof User)
                {
                    ;
                }
                else 
                if (elements[i] instanceof Factory)
                {
                    containers = capability.getEncode().getContainers();
                }
                else 
                if (elements[i] instanceof net.sylerix.mdml.Container)
                {
                    if (containers == null) return null;
                    uuid = new Uuid(((net.sylerix.mdml.Container)elements[i]).getUuid());
                    for (int u = 0; u < containers.length; u++)
                    {
                        if (uuid.equals(containers[u].getUuid()))
                        {
                            return containers[u];
                        }
                    }
                }
            }
        }
        catch (ParseException exception) {}
        return null;
    }
    
    /**
     * Resolves in two steps by UUID: the path's Container against the encode containers, then the
     * path's Alias against that container's aliases. An Alias reached with no resolved container,
     * or with no matching UUID, gives null.
     */
    public Alias getAliasCapability(TreePath path)
    {
        Object elements[] = path.getPath();
        net.sylerix.mdml.Container containers[] = null;
        Alias aliases[] = null;
        Uuid uuid = null;
        try
        {
            for (int i = 0; i < elements.length; i++)
            {
                if (elements[i] instanceof User)
                {
                    ;
                }
                else 
                if (elements[i] instanceof Factory)
                {
                    containers = capability.getEncode().getContainers();
                }
                else 
                if (elements[i] instanceof net.sylerix.mdml.Container)
                {
                    if (containers == null) return null;
                    uuid = new Uuid(((net.sylerix.mdml.Container)elements[i]).getUuid());
                    for (int u = 0; u < containers.length; u++)
                    {
                        if (uuid.equals(containers[u].getUuid()))
                        {
                            aliases = containers[u].getAliases();
                            break;
                        }
                    }
                }
                else 
                if (elements[i] instanceof Alias)
                {
                    if (aliases == null) return null;
                    uuid = new Uuid(((Alias)elements[i]).getUuid());
                    for (int u = 0; u < aliases.length; u++)
                    {
                        if (uuid.equals(aliases[u].getUuid()))
                        {
                            return aliases[u];
                        }
                    }
                    return null;
                }
            }
        }
        catch (ParseException exception) {}
        return null;
    }
    
    /**
     * Same two-step UUID match as getAliasCapability, ending in the matched container's codecs. A
     * parse failure at either step gives null.
     */
    public Codec getCodecCapability(TreePath path)
    {
        Object elements[] = path.getPath();
        net.sylerix.mdml.Container containers[] = null;
        Codec codecs[] = null;
        Uuid uuid = null;
        try
        {
            for (int i = 0; i < elements.length; i++)
            {
                if (elements[i] instanceof User)
                {
                    ;
                }
                else 
                if (elements[i] instanceof Factory)
                {
                    containers = capability.getEncode().getContainers();
                }
                else 
                if (elements[i] instanceof net.sylerix.mdml.Container)
                {
                    if (containers == null) return null;
                    uuid = new Uuid(((net.sylerix.mdml.Container)elements[i]).getUuid());
                    for (int u = 0; u < containers.length; u++)
                    {
                        if (uuid.equals(containers[u].getUuid()))
                        {
                            codecs = containers[u].getCodecs();
                            break;
                        }
                    }
                }
                else 
                if (elements[i] instanceof Codec)
                {
                    if (codecs == null) return null;
                    uuid = new Uuid(((Codec)elements[i]).getUuid());
                    for (int u = 0; u < codecs.length; u++)
                    {
                        if (uuid.equals(codecs[u].getUuid()))
                        {
                            return codecs[u];
                        }
                    }
                    return null;
                }
            }
        }
        catch (ParseException exception) {}
        return null;
    }
    
    /**
     * Protocols are matched with equals rather than by UUID, against the source protocols from the
     * capability once a Factory has been seen on the path.
     */
    public Protocol getProtocolCapability(TreePath path)
    {
        Object elements[] = path.getPath();
        Protocol protocols[] = null;
        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i] instanceof User)
            {
                ;
            }
            else 
            if (elements[i] instanceof Factory)
            {
                protocols = capability.getSource().getProtocols();
            }
            else 
            if (elements[i] instanceof Protocol)
            {
                if (protocols == null) return null;
                Protocol p = (Protocol)elements[i];
                for (int u = 0; u < protocols.length; u++)
                {
                    if (p.equals(protocols[u]))
                    {
                        return protocols[u];
                    }
                }
                return null;
            }
        }
        return null;
    }
    
    /**
     * Same two-step UUID match as the alias lookup, ending in the matched container's filters.
     */
    public Filter getFilterCapability(TreePath path)
    {
        Object elements[] = path.getPath();
        net.sylerix.mdml.Container containers[] = null;
        Filter filters[] = null;
        Uuid uuid = null;
        try
        {
            for (int i = 0; i < elements.length; i++)
            {
                if (elements[i] instanceof User)
                {
                    ;
                }
                else 
                if (elements[i] instanceof Factory)
                {
                    containers = capability.getEncode().getContainers();
                }
                else 
                if (elements[i] instanceof net.sylerix.mdml.Container)
                {
                    if (containers == null) return null;
                    uuid = new Uuid(((net.sylerix.mdml.Container)elements[i]).getUuid());
                    for (int u = 0; u < containers.length; u++)
                    {
                        if (uuid.equals(containers[u].getUuid()))
                        {
                            filters = containers[u].getFilters();
                            break;
                        }
                    }
                }
                else 
                if (elements[i] instanceof Filter)
                {
                    if (filters == null) return null;
                    uuid = new Uuid(((Filter)elements[i]).getUuid());
                    for (int u = 0; u < filters.length; u++)
                    {
                        if (uuid.equals(filters[u].getUuid()))
                        {
                            return filters[u];
                        }
                    }
                    return null;
                }
            }
        }
        catch (ParseException exception) {}
        return null;
    }
    
    /**
     * Processors are matched with equals against the sample processors from the capability once a
     * Factory has been seen on the path.
     */
    public net.sylerix.mdml.Process getProcessCapability(TreePath path)
    {
        Object elements[] = path.getPath();
        net.sylerix.mdml.Process processs[] = null;
        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i] instanceof User)
            {
                ;
            }
            else 
            if (elements[i] instanceof Factory)
            {
                processs = capability.getSample().getProcessors();
            }
            else 
            if (elements[i] instanceof net.sylerix.mdml.Process)
            {
                if (processs == null) return null;
                net.sylerix.mdml.Process p = (net.sylerix.mdml.Process)elements[i];
                for (int u = 0; u < processs.length; u++)
                {
                    if (p.equals(processs [u]))
                    {
                        return processs[u];
                    }
                }
                return null;
            }
        }
        return null;
    }
    
    /**
     * Monitors are matched with equals against the capability's signal monitors. The first Monitor
     * on the path decides the result, returning null if nothing matches.
     */
    public Monitor getMonitorCapability(TreePath path)
    {
        Object elements[] = path.getPath();
        Monitor monitors[] = null;
        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i] instanceof User)
            {
                ;
            }
            else 
            if (elements[i] instanceof Factory)
            {
                monitors = capability.getSignal().getMonitors();
            }
            else 
            if (elements[i] instanceof Monitor)
            {
                if (monitors == null) return null;
                Monitor p = (Monitor)elements[i];
                for (int u = 0; u < monitors.length; u++)
                {
                    if (p.equals(monitors [u]))
                    {
                        return monitors[u];
                    }
                }
                return null;
            }
        }
        return null;
    }
    
    /**
     * Notify elements are matched with equals against the capability's signal notifys once a
     * Factory has been seen on the path.
     */
    public Notify getNotifyCapability(TreePath path)
    {
        Object elements[] = path.getPath();
        Notify notifys[] = null;
        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i] instanceof User)
            {
                ;
            }
            else 
            if (elements[i] instanceof Factory)
            {
                notifys = capability.getSignal().getNotifys();
            }
            else 
            if (elements[i] instanceof Notify)
            {
                if (notifys == null) return null;
                Notify p = (Notify)elements[i];
                for (int u = 0; u < notifys.length; u++)
                {
                    if (p.equals(notifys [u]))
                    {
                        return notifys[u];
                    }
                }
                return null;
            }
        }
        return null;
    }
    
    /**
     * Unlike the other lookups, the container list comes from an Encode or Decode element on the
     * path, taking the matching section of the capability. Either a Codec or a Filter can be
     * resolved, since the matched container supplies both lists.
     */
    public ParameterContext getParameterCapability(TreePath path)
    {
        Object elements[] = path.getPath();
        net.sylerix.mdml.Container containers[] = null;
        Codec codecs[] = null;
        Filter filters[] = null;
        Uuid uuid = null;
        try
        {
            for (int i = 0; i < elements.length; i++)
            {
                if (elements[i] instanceof User)
                {
                    ;
                }
                else 
                if (elements[i] instanceof Encode)
                {
                    containers = capability.getEncode().getContainers();
                }
                else 
                if (elements[i] instanceof Decode)
                {
                    containers = capability.getDecode().getContainers();
                }
                else 
                if (elements[i] instanceof net.sylerix.mdml.Container)
                {
                    if (containers == null) return null;
                    uuid = new Uuid(((net.sylerix.mdml.Container)elements[i]).getUuid());
                    for (int u = 0; u < containers.length; u++)
                    {
                        if (uuid.equals(containers[u].getUuid()))
                        {
                            codecs = containers[u].getCodecs();
                            filters = containers[u].getFilters();
                            break;
                        }
                    }
                }
                else 
                if (elements[i] instanceof Codec)
                {
                    if (codecs == null) return null;
                    uuid = new Uuid(((Codec)elements[i]).getUuid());
                    for (int u = 0; u < codecs.length; u++)
                    {
                        if (uuid.equals(codecs[u].getUuid()))
                        {
                            return codecs[u];
                        }
                    }
                    return null;
                }
                else 
                if (elements[i] instanceof Filter)
                {
                    if (filters == null) return null;
                    uuid = new Uuid(((Filter)elements[i]).getUuid());
                    for (int u = 0; u < filters.length; u++)
                    {
                        if (uuid.equals(filters[u].getUuid()))
                        {
                            return filters[u];
                        }
                    }
                    return null;
                }
            }
        }
        catch (ParseException exception) {}
        return null;
    }
    
    /**
     * Set by open from the account's user name.
     */
    protected String prefsPath;

    /**
     * Created for each account in open, and null before the first open.
     */
    HelpViewer helpViewer;
    
    /**
     * One manual viewer per UserViewer, reused across accounts. Its dialog bounds are saved and
     * restored under the current user name.
     */
    ManualViewer manualViewer = new ManualViewer();

    protected JSplitPane splitPane;
    
    /**
     * Called from valueChanged on every selection change.
     */
    public void setManual(Manual manual)
    {
        manualViewer.setManual(manual);
    }
    
    public void closeManualViewer()
    {
        manualViewer.close();
    }

    /**
     * Needs open to have run, since helpViewer is created there.
     */
    public void closeHelpViewer()
    {
        helpViewer.close();
    }

    /**
     * Owns a non-modal dialog, built on first use, that shows one Manual. The manual field always
     * holds the latest selection's manual. The hide flag records that the dialog was hidden only
     * because the selection had no manual, so it can reappear when a manual is selected again.
     */
    class ManualViewer
    {
        JDialog dialog = null;
        Manual manual = null;
		boolean hide = false;

        ManViewerPane manViewerPane;

        /**
         * Builds the dialog on first use and restores its saved bounds for the current user, then
         * shows the current manual.
         */
        public void displayViewer()
        {
            if (dialog == null)
            {
                manViewerPane = new ManViewerPane(null, "");

				JScrollPane scrollPane = new JScrollPane(manViewerPane);
				scrollPane.setPreferredSize(new Dimension(500, 500));

                // A JOptionPane supplies the dialog frame and a single Done button. The empty
                // string fills the message slot above the scroll pane.
                JOptionPane optionPane = new JOptionPane (
					new Object[] {"", scrollPane},
                 	JOptionPane.PLAIN_MESSAGE,
                	JOptionPane.DEFAULT_OPTION,
                	null, 
					new Object[] {"Done"});

                dialog = optionPane.createDialog(UserViewer.this, "Manual");

                dialog.setResizable(true);
                // Made non-modal after it is created, so the tree stays usable while the manual is
                // open.
                dialog.setModal(false);

                // Reads the user name, so open must have run before the first display.
                Utils.restoreWindowPos(user.getUserName(), "manual", dialog);
            }

            updateManual();

			dialog.setVisible(true);
        }

        /**
         * This does not necessarily display the viewer.
         * It will if is is already visible.
         * <br/>
         * If it is not visible it 'remembers' the new
         * manual for later display.
         */
        public void setManual(Manual manual)
        {
			// The manual is stored first, so a later displayViewer shows it even if the dialog is
			// hidden now.
			this.manual = manual;

            // dialog has already been created
            if (dialog != null && (dialog.isVisible() || hide == true))
            {
                updateManual();
            }

        }

        /**
         * Called from displayViewer and setManual. It does nothing before the dialog exists.
         */
        public void updateManual()
        {
			// it might have been invisible (hide = true), but we haven't
			// created it yet.
			if (dialog == null)
				return;

            // no manual: clear the pane and hide the dialog
            if (manual == null)
            {
                manViewerPane.setManual(null);
                manViewerPane.setDefaultText("");
                manViewerPane.displayHome();

				// Marks this hide as automatic, so a later setManual with a manual shows the
				// dialog again. A dialog closed with Done keeps hide false and stays closed.
				hide = true;
				dialog.setVisible(false);
                return;
            }

            if (manual != null)
            {
                manViewerPane.setManual(manual);
                manViewerPane.displayHome();
                if (hide == true)
                {
					dialog.setVisible(true);
					hide = false;
                }
            }
        }

        /**
         * Saves the dialog's bounds under the current user's name and then disposes it; the next
         * displayViewer builds a new one. It must run while user is still set.
         */
        public void close()
        {
			if (dialog != null)
			{
				// remember last user's window position/size.
	        	Utils.saveWindowPos(user.getUserName(), "manual", dialog);

				dialog.dispose();
				dialog = null;
			}
        }
    }

    /**
     * One interface update posted from the upgrade worker: the component to change and its new
     * text.
     */
    private static class UpgradeComponentChange {
        private final JComponent comp;
        private final String text;
        UpgradeComponentChange(JComponent comp, String text) {
            this.comp = comp;
            this.text = text;
        }
    }

    /**
     * Runs the upgrade of the factory copies off the event thread and reports progress through
     * publish. It also serves as the UpgradeProgress callback passed to each element's upgrade.
     */
    private class UpgradeWorker extends SwingWorker<Void, UpgradeComponentChange>
            implements UpgradeProgress {

        /**
         * Running total of processed nodes, shown in the dialog's item count label.
         */
        int nodeCount = 0;
        int changeCount = 0;
        Factory[] factories;
        UpgradeProgressDialog progress;
        String currentFactory = "";

        public UpgradeWorker(Factory[] factories, UpgradeProgressDialog progress) {
           this.factories = factories;
           this.progress = progress;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // A cancel before work starts ends the run at once. Inside the loops, cancellation is
            // checked before each monitor, process, product and notify.
            if(isCancelled()) return null;
            
            for(int i = 0; i < factories.length; ++i) {
               recordChange("Upgrading factory: " + factories[i].getName());
               // restructureFactory returns a Factory that replaces the entry in the shared array.
               // That array is UpgradeAction's upgrades array, so the OK branch there sees the
               // restructured factories.
               factories[i] = Factory.restructureFactory(factories[i]);
                for (Monitor mon : factories[i].getMonitors()) {
                    if(isCancelled()) return null;

                    recordChange("  processing monitor: " + mon.getName());
                    // Each component is paired with its equivalent in the matching capability
                    // section. A null equivalent makes callUpgrade remove the component.
                    callUpgrade(mon, mon.getEquivelent(capability.getSignal()), this);
                }
                for (net.sylerix.mdml.Process proc : factories[i].getProcessors()) {
                    if(isCancelled()) return null;

                    recordChange("  processing Process/Analyze filter: " + proc.getName());
                    callUpgrade(proc, proc.getEquivelent(capability.getSample()), this);
                }
                for (Product prod : factories[i].getProducts()) {
                    if(isCancelled()) return null;

                    net.sylerix.mdml.Container container = prod.getContainer();
                    if (container != null) {
                        recordChange("  processing product: " + container.getName());
                        callUpgrade(container, container.getEquivelent(capability.getEncode()), this);
                    }

                    for (Protocol prot : prod.getProtocols()) {
                        recordChange("  processing destination protocol: " + prot.getName());
                        callUpgrade(prot, 
                                prot.getEquivelent(capability.getSource()), this);
                    }
                }
                for (Notify notify : factories[i].getNotifys()) {
                    if(isCancelled()) return null;

                    recordChange("  processing notify: " + notify.getName());
                    callUpgrade(notify, notify.getEquivelent(capability.getSignal()), this);
                }

                recordChange("");

                // A factory that is still not current after its pass produces a message naming it.
                boolean isCurrent = factories[i].isCurrentVersion();
                if (isCurrent == false) {
                    JOptionPane.showMessageDialog(parent,
                            "There was a problem upgrading \"" + factories[i].getName() +
                            "\". Please re-build the factory or contact support.");
                }
            }

            // mark every factory changed, even if nothing happened
            for(int i = 0; i < factories.length; ++i)
               factories[i].setChanged(true);

            // A blank line and the completion message are the last lines published to the log.
            recordChange("");
            recordChange("Update Completed");

            return null;
        }

        /**
         * A component with no counterpart is removed from its enclosing Factory, with its name
         * attribute logged. Otherwise it is upgraded in place against the counterpart, with
         * progress passed along for counts and log lines.
         */
        protected void callUpgrade(Element orig, Element upgrade, UpgradeProgress progress) {
            if(upgrade == null) {
                recordChange("  \"" + orig.getAttribute("name") + "\" component is no longer present, and is " + 
                        "being removed from the factory");             
                orig.getParentElement(Factory.class).removeChild(orig);
            } else {
                orig.upgrade(upgrade, progress);
            }
        }

        /** Runs on the EDT with the published changes. */
        @Override
        protected void process(List<UpgradeComponentChange> logEvents) {
            // Text areas collect lines while labels show only the newest text, so the log keeps
            // its history and the count shows the latest total.
            for(UpgradeComponentChange ev : logEvents) {
                if(ev.comp instanceof JTextArea) {
                    ((JTextArea)ev.comp).append(ev.text + "\n");
                } else if(ev.comp instanceof JLabel) {
                    ((JLabel)ev.comp).setText(ev.text);
                }
            }
        }

        /**
         * Runs on the event thread after doInBackground ends. A cancelled run does nothing. An
         * exception from the background work is rethrown by get and reported, leaving OK disabled
         * so that only Cancel closes the dialog. On success OK is enabled.
         */
        @Override
        protected void done() {
            if (isCancelled()) return;
            try {
                get();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(progress, "The update did not complete: " + ex.toString());
                return;
            }
            String msg = "The update process is complete.\nPlease check and verify that the changes to your " +
                    "factories are correct.\nWhen you click 'save', a backup of your old factories will be created in\n" +
                    "the XML\\accounts\\backup folder in the FlipFactory installation directory.";
            progress.okButton.setEnabled(true);
            JOptionPane.showMessageDialog(progress,msg);
        }

        /**
         * Callback from element upgrades that adds to the running change total.
         */
        public void updateChangeCount(int incr) {
            changeCount += incr;
        }

        /**
         * Each increment publishes the new total to the item count label. publish may combine
         * several of these into one process call.
         */
        public void updateNodeCount(int incr) {
            nodeCount += incr;
            publish(new UpgradeComponentChange(progress.itemCountText, Integer.toString(nodeCount)));
        }

        /**
         * Lines reach the log text area on the event thread through process.
         */
        public void recordChange(String change) {
            publish(new UpgradeComponentChange(progress.textArea, change));
        }
    }

    /**
     * Modal dialog that shows the upgrade log and item count. OK becomes available only after the
     * worker finishes cleanly, and okResponse reports which button closed the dialog.
     */
    class UpgradeProgressDialog extends 	javax.swing.JDialog
    {
        int nodeCount = 0;
        int changeCount = 0;
        boolean upgrade = false;
        UpgradeWorker task = null;

        /** Creates the progress dialog */
        public UpgradeProgressDialog() 
        {
            // The owner is the UserApplet found three levels above the viewer's parent container.
            // The cast fails if the containment differs.
            super((UserApplet)parent.getParent().getParent().getParent(),
                    "Update Progress", true);
            initComponents();
        }

        public void setTask(UpgradeWorker task) {
            this.task = task;
        }

        /** Builds the dialog's components. */
        private void initComponents()
        {
            itemCountLabel = new javax.swing.JLabel();
            itemCountText = new javax.swing.JLabel();
            textArea = new javax.swing.JTextArea();
            textArea.setEditable(false);
            jScrollPane1 = new javax.swing.JScrollPane(textArea);
            okButton = new javax.swing.JButton();
            cancelButton = new javax.swing.JButton();
            // Placed a quarter of the owner's width and height in from its top-left corner. For
            // example, an owner at (100,100) sized 800x600 puts the dialog at (300,250).
            Point p = getParent().getLocation();
            p.x += getParent().getWidth()/4;
            p.y += getParent().getHeight()/4;
            this.setLocation(p);
            // The window close box does nothing, so the dialog can be dismissed only with OK or
            // Cancel, and okResponse reflects that choice.
            setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
            setTitle("Upgrading Factories...");
            getContentPane().setLayout(new java.awt.GridBagLayout());

            itemCountLabel.setText("Processed Items:");
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            // The label and the count share the first row, split 30/70 in extra width.
            gridBagConstraints.weightx = .3;
            getContentPane().add(itemCountLabel, gridBagConstraints);

            itemCountText.setText("0");
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.weightx = .7;
            getContentPane().add(itemCountText, gridBagConstraints);

            jScrollPane1.setOpaque(false);

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            // Internal padding adds 400 by 150 pixels to the log area's size, and its weights give
            // it all extra space on resize.
            gridBagConstraints.ipadx = 400;
            gridBagConstraints.ipady = 150;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
            getContentPane().add(jScrollPane1, gridBagConstraints);

            okButton.setText("OK");
            // Stays disabled until done enables it after a successful upgrade.
            okButton.setEnabled(false);
            okButton.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    okButtonActionPerformed(evt);
                }
            });

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.ipadx = 20;
            gridBagConstraints.weightx = 1.0;
            getContentPane().add(okButton, gridBagConstraints);

            cancelButton.setText("Cancel");
            cancelButton.addActionListener(new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    cancelButtonActionPerformed(evt);
                }
            });

            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 2;
            gridBagConstraints.ipadx = 20;
            gridBagConstraints.weightx = 1.0;
            getContentPane().add(cancelButton, gridBagConstraints);

            pack();

        }

        /** Creates the progress dialog */
        public UpgradeProgressDialog(java.awt.Dialog parent) {
            // Lets another dialog act as owner. The rest of the setup is shared through
            // initComponents.
            super(parent, "Update Progress", true);
            initComponents();
        }
        /**
         * Records acceptance and hides the dialog, which returns control to UpgradeAction after
         * its modal setVisible.
         */
        private void okButtonActionPerformed(ActionEvent evt)
    {
            upgrade = true;
            this.setVisible(false);
    }

        /**
         * cancel(true) interrupts the worker if it is running. Its loops also poll isCancelled,
         * and done ignores a cancelled run.
         */
        private void cancelButtonActionPerformed(ActionEvent evt) {
            upgrade = false;
                if (task != null) {
                    task.cancel(true);
                }
            this.setVisible(false);
    }

        /**
         * False unless OK was pressed.
         */
        public boolean okResponse() {
            return upgrade;
        }

        private javax.swing.JButton cancelButton;
        private javax.swing.JLabel itemCountLabel;
        private javax.swing.JLabel itemCountText;
        private javax.swing.JScrollPane jScrollPane1;
        private javax.swing.JTextArea textArea;
        private javax.swing.JButton okButton;
    }
    
}
