package net.sylerix.ui;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import net.sylerix.mdml.Container;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Product;
import net.sylerix.mdml.User;

//  ==============================================================
//
//      Class:  UserModel
//
//  --------------------------------------------------------------
//
//      Tree model over a user's factories:
//
//      User
//      +- Factories
//         +- Factory*
//            +- Monitors -> Monitor*
//            +- Processors -> Process*
//            +- Products -> Product*
//            |  +- Container (when the product has one)
//            |  |  +- Codecs -> Codec*
//            |  |  +- Filters -> Filter*
//            |  |  +- Aliases -> Alias*
//            |  +- Destinations -> Protocol*
//            +- Notifys -> Notify*
//
//      Children are read from the user's document on every call,
//      but a child that is still the same XML node is handed out
//      as the same object as before, so the tree's paths stay
//      valid across edits.
//
//  ==============================================================
public class UserModel implements TreeModel
{
    /**
     * The root is fixed for the model's life; every path starts with it.
     */
    private User                root;
    private EventListenerList   listeners = new EventListenerList();
    /**
     * The children last handed out for each parent object.
     */
    private Map<Object, Object[]> children = new IdentityHashMap<Object, Object[]>();

    public UserModel(User root)
    {
        this.root = root;
    }

                    //----------------------------------------------
                    //      TreeModel interface
                    //----------------------------------------------
    public Object getRoot()
    {
        return root;
    }

    public Object getChild(Object parent, int index)
    {
        Object[] list = getChildren(parent);
        if (list == null || index < 0 || index >= list.length)
            return null;
        return list[index];
    }

    public int getChildCount(Object parent)
    {
        Object[] list = getChildren(parent);
        return list == null ? 0 : list.length;
    }

    /**
     * Only monitors, processes, destinations, notifys, codecs, filters and aliases are leaves; the
     * group nodes stay folders even when they are empty.
     */
    public boolean isLeaf(Object node)
    {
        // Calling this also records the node's current children, as getChildren does.
        return getChildren(node) == null;
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        if (parent == null || child == null)
            return -1;
        Object[] list = getChildren(parent);
        if (list == null)
            return -1;
        for (int i = 0; i < list.length; i++)
        {
            // Compared by identity. This finds a child only because getChildren hands back the
            // earlier objects; an equal but separate object gives -1.
            if (list[i] == child)
                return i;
        }
        return -1;
    }

    /**
     * The viewer's refresh signal. A null value means the children below path changed: the change
     * is reported from the deepest node of path that is still in the tree, so a node that was
     * removed or replaced disappears with its branch. Any other value means the node at the end of
     * path changed its label.
     */
    public void valueForPathChanged(TreePath path, Object newValue)
    {
        // With no path, the change is reported from the root, so the whole tree is reread.
        if (path == null)
            path = new TreePath(root);

        if (newValue == null)
        {
            Object[] nodes = path.getPath();
            // Starts at 1 because the root is always in the tree.
            int valid = 1;
            // Walks down while each node is still a child of the one above. Example: for
            // User/Factories/F1/Products/P1 with P1 deleted, valid stops at 4 and the event names
            // the Products group.
            while (valid < nodes.length && getIndexOfChild(nodes[valid - 1], nodes[valid]) >= 0)
                valid++;
            while (path.getPathCount() > valid)
                path = path.getParentPath();
            fireTreeStructureChanged(new TreeModelEvent(this, path));
        }
        else
        {
            TreePath parentPath = path.getParentPath();
            // The root has no parent path, so its change is sent with no child indices, which
            // means the root itself.
            if (parentPath == null)
            {
                fireTreeNodesChanged(new TreeModelEvent(this, path, null, null));
                return;
            }
            Object node = path.getLastPathComponent();
            int index = getIndexOfChild(parentPath.getLastPathComponent(), node);
            // A node that is no longer under its parent sends no event.
            if (index >= 0)
                fireTreeNodesChanged(new TreeModelEvent(this, parentPath, new int[] { index }, new Object[] { node }));
        }
    }

    public void addTreeModelListener(TreeModelListener listener)
    {
        listeners.add(TreeModelListener.class, listener);
    }

    public void removeTreeModelListener(TreeModelListener listener)
    {
        listeners.remove(TreeModelListener.class, listener);
    }

                    //----------------------------------------------
                    //      Private Methods
                    //----------------------------------------------
    /**
     * The current children of parent, or null when parent is a leaf. Each fresh child that stands
     * for the same node as a child handed out before is replaced by that earlier object.
     */
    private Object[] getChildren(Object parent)
    {
        Object[] fresh = readChildren(parent);
        if (fresh == null)
            return null;
        // Each fresh child is matched against every child handed out before, so this costs fresh
        // times last comparisons.
        Object[] last = children.get(parent);
        if (last != null)
        {
            for (int i = 0; i < fresh.length; i++)
            {
                for (int j = 0; j < last.length; j++)
                {
                    // The first earlier child that matches wins. Group objects match on class
                    // alone, so each of a parent's groups matches only the earlier group of its
                    // own kind.
                    if (sameNode(last[j], fresh[i]))
                    {
                        fresh[i] = last[j];
                        break;
                    }
                }
            }
        }
        // The array stored here holds the reused objects, so the next call matches against what
        // the tree actually holds.
        children.put(parent, fresh);
        return fresh;
    }

    private Object[] readChildren(Object parent)
    {
        if (parent instanceof User)
            return new Object[] { new Factories((User)parent) };
        if (parent instanceof Factories)
            return ((Factories)parent).getFactories();
        if (parent instanceof Factory)
        {
            Factory factory = (Factory)parent;
            // The order is fixed, so the four groups keep indices 0 to 3.
            return new Object[] { new Monitors(factory), new Processors(factory), new Products(factory), new Notifys(factory) };
        }
        if (parent instanceof Monitors)
            return ((Monitors)parent).getMonitors();
        if (parent instanceof Processors)
            return ((Processors)parent).getProcessors();
        if (parent instanceof Products)
            return ((Products)parent).getProducts();
        if (parent instanceof Product)
        {
            Product product = (Product)parent;
            Container container = product.getContainer();
            // A "Duplicate Original" product has no container, only destinations.
            if (container == null)
                return new Object[] { new Destinations(product) };
            // The container comes first, so Destinations is at index 1 here and at index 0 when
            // there is no container.
            return new Object[] { container, new Destinations(product) };
        }
        if (parent instanceof Container)
        {
            Container container = (Container)parent;
            return new Object[] { new Codecs(container), new Filters(container), new Aliases(container) };
        }
        if (parent instanceof Destinations)
            return ((Destinations)parent).getDestinations();
        if (parent instanceof Notifys)
            return ((Notifys)parent).getNotifys();
        if (parent instanceof Codecs)
            return ((Codecs)parent).getCodecs();
        if (parent instanceof Filters)
            return ((Filters)parent).getFilters();
        if (parent instanceof Aliases)
            return ((Aliases)parent).getAliases();
        // Any other type has no children and is therefore a leaf.
        return null;
    }

    /**
     * Elements are the same when they wrap the same XML node; a group node is the same as the
     * group of its class under the same parent.
     */
    private static boolean sameNode(Object last, Object fresh)
    {
        // Different classes are never the same node, so an element and a group are never taken for
        // each other.
        if (last.getClass() != fresh.getClass())
            return false;
        if (last instanceof Element)
            return ((Element)last).getElement().equals(((Element)fresh).getElement());
        // Same-class group objects count as the same node. This holds only because getChildren
        // compares children of a single parent.
        return true;
    }

    private void fireTreeStructureChanged(TreeModelEvent event)
    {
        Object[] list = listeners.getListenerList();
        // The list holds pairs of class and listener, so the walk steps by two from the end and
        // calls the last-added listener first.
        for (int i = list.length - 2; i >= 0; i -= 2)
        {
            if (list[i] == TreeModelListener.class)
                ((TreeModelListener)list[i + 1]).treeStructureChanged(event);
        }
    }

    private void fireTreeNodesChanged(TreeModelEvent event)
    {
        Object[] list = listeners.getListenerList();
        for (int i = list.length - 2; i >= 0; i -= 2)
        {
            if (list[i] == TreeModelListener.class)
                ((TreeModelListener)list[i + 1]).treeNodesChanged(event);
        }
    }
}
