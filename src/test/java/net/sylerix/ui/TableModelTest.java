/*
 * Checks the console's table models and its factory tree model on objects built in memory, with no
 * server. The helpers factory and message build the rows, names reads the column headers, and
 * children lists a tree node's children by their text. JTable and TTable instances are attached
 * only to watch how a model update moves the selection, and a TreeModelListener records the events
 * UserModel fires.
 */
package net.sylerix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import net.sylerix.mdml.Element;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.File;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.User;

import org.junit.Test;

/**
 * The rules the console's own table models and factory tree implement: which columns they show,
 * how their rows are ordered, and the shape of the Manage Factories tree.
 */
public class TableModelTest
{
	private static Factory factory(String name, String description) throws Exception
	{
		Factory factory = new Factory();
		factory.setName(name);
		factory.setDescription(description);
		return factory;
	}

	/**
	 * Monitor and host are optional: the asserts below read a job without a monitor as Manual
	 * Submit and one without a host as localhost; received is in milliseconds since the epoch.
	 */
	private static Message message(String uuid, String subject, String monitor, String host, int priority, long received) throws Exception
	{
		Message message = new Message();
		message.setUuid(uuid);
		message.setPriority(priority);
		message.getEnvelope().setSubject(subject);
		message.getEnvelope().setReceivedDate(new Date(received));
		if (monitor != null)
		{
			Monitor m = new Monitor();
			m.setName(monitor);
			// Every monitor gets the same fixed uuid; these tests read back only its name.
			m.setUuid("{668DC658-97D7-42c8-AE72-ED289DD02355}");
			message.getEnvelope().getFrom().setMonitor(m);
		}
		if (host != null)
		{
			Host h = new Host();
			h.setName(host);
			message.setHost(h);
		}
		return message;
	}

	private static String[] names(javax.swing.table.TableModel model)
	{
		String[] names = new String[model.getColumnCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = model.getColumnName(i);
		return names;
	}

	@Test
	public void factoriesSortByNameIgnoringCaseAndGetFactoryFollowsTheRows() throws Exception
	{
		FactoryTableModel model = new FactoryTableModel(new Factory[] {
			factory("gamma", "G"), factory("Beta", null), factory("alpha", "A") });

		assertArrayEquals(new String[] { "Name", "Description" }, names(model));
		// Sorting ignores case and gives alpha, Beta, gamma, whereas a plain code-point order
		// would put Beta first.
		assertEquals("alpha", model.getFactory(0).getName());
		assertEquals("Beta", model.getFactory(1).getName());
		assertEquals("gamma", model.getValueAt(2, FactoryTableModel.NAME));
		// A factory without a description shows an empty cell.
		assertEquals("", model.getValueAt(1, FactoryTableModel.DESCRIPTION));

		// New rows are sorted again.
		model.setItems(new Factory[] { factory("b", null), factory("A", null) });
		assertEquals("A", model.getFactory(0).getName());
	}

	@Test
	public void selectionStaysOnItsRowWhenTheListGrowsOrShrinks() throws Exception
	{
		FactoryTableModel model = new FactoryTableModel(new Factory[] { factory("a", null), factory("b", null) });
		JTable table = new JTable(model);
		table.setRowSelectionInterval(1, 1);
		model.setItems(new Factory[] { factory("a", null), factory("b", null), factory("c", null) });
		// Growing the list keeps row 1 selected; shrinking it below that row clears the selection.
		assertEquals(1, table.getSelectedRow());
		model.setItems(new Factory[] { factory("a", null) });
		assertEquals(-1, table.getSelectedRow());
	}

	@Test
	public void jobColumnsValuesAndOrder() throws Exception
	{
		// manual has no monitor or host, priority 2, and was received at 1000 ms; watched has
		// both, priority 3, and was received at 2000 ms.
		Message manual = message("{1}", "zeta", null, null, 2, 1000);
		Message watched = message("{2}", "Alpha", "Watch Folder", "engine2", 3, 2000);

		// The names double as the server's sort keys ("Subject", "Server").
		assertArrayEquals(new String[] { "Source", "Factory", "Server", "Date/Time", "Subject", "Status", "Priority" },
				names(new UserMessageTableModel(new Element[0])));
		assertEquals("Subject", UserMessageTableModel.getColumnNameS(UserMessageTableModel.SUBJECT));

		// Active jobs start oldest first; the complete table's model keeps the server's order.
		UserMessageTableModel model = new UserMessageTableModel(new Element[] { watched, manual });
		// Without an order argument the rows sort by DATE ascending, so manual (1000) comes before
		// watched (2000) although it was passed second.
		assertSame(manual, model.getMessage(0));
		assertEquals(UserMessageTableModel.DATE, model.getSortColumn());
		// With false, the rows stay in the order given, both here and after setMessages.
		UserMessageTableModel unsorted = new UserMessageTableModel(new Element[] { watched, manual }, false);
		assertSame(watched, unsorted.getMessage(0));
		unsorted.setMessages(new Element[] { watched, manual, message("{3}", "a", null, null, 1, 0) });
		assertSame(watched, unsorted.getMessage(0));
		assertEquals("Manual Submit", model.getValueAt(0, UserMessageTableModel.SOURCE));
		assertEquals("Watch Folder", model.getValueAt(1, UserMessageTableModel.SOURCE));
		assertEquals("localhost", model.getValueAt(0, UserMessageTableModel.SERVER));
		assertEquals("engine2", model.getValueAt(1, UserMessageTableModel.SERVER));
		assertEquals(new Date(1000), model.getValueAt(0, UserMessageTableModel.DATE));
		assertEquals(Integer.valueOf(2), model.getValueAt(0, UserMessageTableModel.PRIORITY));
		// A row past the end yields null rather than an exception.
		assertNull(model.getMessage(2));
		assertNull(model.getValueAt(2, UserMessageTableModel.SUBJECT));

		// Sorting by SUBJECT, true gives Alpha before zeta and false reverses that order.
		UserMessageTableModel bySubject = new UserMessageTableModel(new Element[] { manual, watched }, UserMessageTableModel.SUBJECT, true);
		assertSame(watched, bySubject.getMessage(0));
		bySubject = new UserMessageTableModel(new Element[] { watched, manual }, UserMessageTableModel.SUBJECT, false);
		assertSame(manual, bySubject.getMessage(0));

		// A refresh keeps the same jobs selected, wherever their rows move.
		JTable table = new TTable(model);
		table.setRowSelectionInterval(1, 1);
		// Row 1 held {2}. The refresh replaces it with a new object that has the same uuid and
		// adds {3}, received at 0. The date order becomes {3}, manual, {2}, so the selection must
		// move to row 2, and the match cannot rest on object identity.
		model.setMessages(new Element[] { message("{2}", "Alpha", null, null, 3, 2000), manual, message("{3}", "new", null, null, 1, 0) });
		assertArrayEquals(new int[] { 2 }, table.getSelectedRows());
	}

	@Test
	public void filesKeepTheirOrder() throws Exception
	{
		// transcoded is passed first and stays at row 0, because this model does not sort.
		File transcoded = new File("<file name='b.mov' path='/out/b.mov' size='10' description='Web'><container name='QuickTime'/></file>");
		File original = new File("<file name='a.mov' path='/in/a.mov' version='original'/>");
		FileTableModel model = new FileTableModel(new Element[] { transcoded, original });

		assertArrayEquals(new String[] { "Name", "Path", "Size", "Format", "Product" }, names(model));
		assertEquals("b.mov", model.getValueAt(0, FileTableModel.NAME));
		assertEquals("/in/a.mov", model.getValueAt(1, FileTableModel.PATH));
		// Size comes back as text; the format comes from the container's name and the product from
		// the file's description.
		assertEquals("10", model.getValueAt(0, FileTableModel.SIZE));
		assertEquals("QuickTime", model.getValueAt(0, FileTableModel.FORMAT));
		assertEquals("Web", model.getValueAt(0, FileTableModel.PRODUCT));
		// An original has no known size and no format.
		assertEquals("", model.getValueAt(1, FileTableModel.SIZE));
		assertEquals("", model.getValueAt(1, FileTableModel.FORMAT));
	}

	@Test
	public void factoryTreeShapeAndStableNodes() throws Exception
	{
		// One user with factories News and Promos. News holds one monitor, a product web with a
		// container and a destination protocol, a product copy with neither, and one notify.
		User user = new User("<user><account username='bob'/>"
			+ "<factory name='News'><monitor name='Watch'/>"
			+ "<product name='web'><container name='QuickTime' uuid='{C1}'/><protocol name='file'/></product>"
			+ "<product name='copy'/><notify name='Mail'/></factory>"
			+ "<factory name='Promos'/></user>");
		UserModel model = new UserModel(user);
		final List<TreeModelEvent> structure = new ArrayList<TreeModelEvent>();
		final List<TreeModelEvent> nodes = new ArrayList<TreeModelEvent>();
		model.addTreeModelListener(new TreeModelListener()
		{
			public void treeStructureChanged(TreeModelEvent e) { structure.add(e); }
			public void treeNodesChanged(TreeModelEvent e) { nodes.add(e); }
			public void treeNodesInserted(TreeModelEvent e) {}
			public void treeNodesRemoved(TreeModelEvent e) {}
		});

		assertSame(user, model.getRoot());
		// The root's only child is a Factories group, which holds the two factories.
		assertEquals(1, model.getChildCount(user));
		Object factories = model.getChild(user, 0);
		assertTrue(factories instanceof Factories);
		assertEquals(2, model.getChildCount(factories));
		Object news = model.getChild(factories, 0);
		assertEquals("News", news.toString());

		// Factory: monitors, processes, products, notifys; a product: its container, then its
		// destinations; a container: codecs, filters, metafiles. A "Duplicate Original" product has
		// destinations only.
		assertEquals("[Monitors, Process/Analyze, Products, Notifications]", children(model, news));
		Object products = model.getChild(news, 2);
		Object web = model.getChild(products, 0);
		// web has a container, so its children are the container and then the Destinations group.
		assertEquals("[QuickTime, Destinations]", children(model, web));
		assertEquals("[Codecs, Filters, Metafiles]", children(model, model.getChild(web, 0)));
		assertEquals("[file]", children(model, model.getChild(web, 1)));
		// copy has no container, so it shows only Destinations.
		assertEquals("[Destinations]", children(model, model.getChild(products, 1)));

		// Plug-in nodes are leaves; empty groups are not.
		Object monitors = model.getChild(news, 0);
		// The Watch monitor itself is a leaf.
		assertTrue(model.isLeaf(model.getChild(monitors, 0)));
		// Process/Analyze has no children here, yet isLeaf stays false for it.
		assertFalse(model.isLeaf(model.getChild(news, 1)));
		assertEquals(0, model.getChildCount(model.getChild(news, 1)));

		// The same XML node comes back as the same object, so the tree's paths stay valid.
		assertSame(news, model.getChild(factories, 0));
		assertSame(monitors, model.getChild(news, 0));
		// getIndexOfChild finds the group by that same object, at index 1.
		assertEquals(1, model.getIndexOfChild(news, model.getChild(news, 1)));

		// An edit reports the node; a removal reports the branch above the removed node.
		TreePath newsPath = new TreePath(new Object[] { user, factories, news });
		// Passing the node itself reports an edit: one nodes-changed event on the parent path,
		// naming child index 0.
		model.valueForPathChanged(newsPath, news);
		assertEquals(newsPath.getParentPath(), nodes.get(0).getTreePath());
		assertArrayEquals(new int[] { 0 }, nodes.get(0).getChildIndices());

		user.removeFactory((Factory) news);
		// The factory is removed from the user first; valueForPathChanged with null then fires a
		// structure change on the parent path, and the model reads the one factory left.
		model.valueForPathChanged(newsPath, null);
		assertEquals(newsPath.getParentPath(), structure.get(0).getTreePath());
		assertEquals(1, model.getChildCount(factories));
		// -1 means news is no longer among the children.
		assertEquals(-1, model.getIndexOfChild(factories, news));
	}

	private static String children(UserModel model, Object parent)
	{
		// Joins each child's toString in List format, for example [Codecs, Filters, Metafiles].
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < model.getChildCount(parent); i++)
			result.add(model.getChild(parent, i).toString());
		return result.toString();
	}
}
