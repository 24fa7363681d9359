/*
 * Builds User, Account, Factory, Monitor, Capability and Notify objects in code or from XML, and
 * checks what comes back through serialize and parse. It also covers how Notify.sortPriority
 * orders priorities, how components find their counterparts in a capability, and how
 * restructureFactory reorders an old factory in place. The notify helper is shared by the tests
 * that need notifies with or without a priority.
 */
package net.sylerix.mdml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The account and factory model: a user file written and read back, the notify order, the
 * matching of factory components against the server capability, and the factory upgrade.
 */
public class FactoryTest
{
	/**
	 * Only a non-null priority adds a "priority" parameter to the setup, so passing null gives a
	 * notify without one.
	 */
	private static Notify notify(String name, String priority) throws MdmlException
	{
		Notify notify = new Notify();
		notify.setName(name);
		if (priority != null)
			notify.getSetup().addParameter("priority", "variable", "Priority", priority);
		return notify;
	}

	@Test
	public void userWithFactoryReadsBack() throws Exception
	{
		Account account = new Account();
		account.setUserName("jane");
		account.setAddress("jane@example.com");
		account.setPersonal("Jane Doe");
		User user = new User();
		user.setAccount(account);
		user.setVersion("6.1");

		Factory factory = new Factory();
		factory.setName("web");
		Monitor monitor = new Monitor();
		monitor.setUuid("{14EEC080-C81B-11DB-8314-0800200C9A66}");
		Host host = new Host();
		host.setName("engine1");
		host.getSetup().addParameter("rmi", "Remote (RMI) Port", "1099");
		monitor.setHost(host);
		monitor.getTargets().addHost("engine2");
		// The same host name in other case is not added again, so only one target is read back
		// below.
		monitor.getTargets().addHost("ENGINE2");
		factory.addMonitor(monitor);
		Container container = (Container) new Capability("<capability><encode><container name='mp4' extension='mp4 m4v'>"
			+ "<codec uuid='{A}' type='video'/></container></encode></capability>").getEncode().getContainers()[0];
		factory.addProduct().setContainer(container);
		factory.addNotify(notify("Mail", "20"));
		user.addFactory(factory);

		User read = new User(user.serialize());
		assertEquals("jane", read.getUserName());
		assertEquals("Jane Doe", read.getAccount().getMailAddress().getPersonal());
		Factory web = read.getFactory("web");
		Monitor readMonitor = web.getMonitors()[0];
		// The port stored as the text "1099" in the host setup is read back as an int under the
		// key "rmi".
		assertEquals(1099, readMonitor.getHost().getPort("rmi"));
		assertEquals(1, readMonitor.getTargets().getHosts().length);
		// No enabled flag is set above, so a read monitor is enabled by default.
		assertTrue(readMonitor.enabled());
		Container readContainer = web.getProducts()[0].getContainer();
		assertEquals("mp4", readContainer.getExtension());
		assertTrue(readContainer.getCodecs()[0].isType("video"));
		assertEquals("Mail", web.getNotifys()[0].getName());

		// Pasting a monitor into another factory of the same user copies it.
		Factory other = new Factory();
		other.setName("other");
		read.addFactory(other);
		read.getFactory("other").addMonitor(readMonitor);
		assertEquals(1, read.getFactory("other").getMonitors().length);
		// web still holds its one monitor, so the source factory is not changed by the paste.
		assertEquals(1, web.getMonitors().length);

		// setFactory returns the account's own copy: taking monitors out of it leaves the user's
		// factory whole.
		Account local = new Account();
		local.setFactory(web).removeMonitor(local.getFactory().getMonitors()[0]);
		assertEquals(0, local.getFactory().getMonitors().length);
		assertEquals(1, web.getMonitors().length);
	}

	@Test
	public void notifysSortHighestPriorityFirst() throws Exception
	{
		Notify[] notifys = { notify("none", null), notify("low", "20"), null, notify("high", "80") };
		// The input is none (no priority), low at 20, a null slot and high at 80.
		Notify.sortPriority(notifys);
		assertEquals("high", notifys[0].getName());
		assertEquals("low", notifys[1].getName());
		// A notify without a priority sorts after one with priority 20.
		assertEquals("none", notifys[2].getName());
		// The null slot ends up last.
		assertNull(notifys[3]);
	}

	@Test
	public void componentsMatchTheCapability() throws Exception
	{
		Capability capability = new Capability("<capability/>");
		Monitor plugin = new Monitor();
		plugin.setUuid("{14EEC080-C81B-11DB-8314-0800200C9A66}");
		plugin.setName("Pipeline EDL");
		capability.getSignal().addMonitor(plugin);
		Capability server = new Capability("<capability><encode><container uuid='{C1}' name='mov'/></encode></capability>");
		capability.merge(server);
		// Merging the same capability twice leaves one container, so merge does not add
		// duplicates.
		capability.merge(server);
		assertEquals(1, capability.getEncode().getContainers().length);

		Factory factory = new Factory();
		Monitor monitor = new Monitor();
		// This is the lower-case form of the plugin's upper-case uuid; getEquivelent still finds
		// "Pipeline EDL", so uuids are matched ignoring case.
		monitor.setUuid("{14eec080-c81b-11db-8314-0800200c9a66}");
		// The return value of addMonitor is used from here on, not the monitor passed in.
		monitor = factory.addMonitor(monitor);
		assertEquals("Pipeline EDL", monitor.getEquivelent(capability.getSignal()).getName());
		Product product = factory.addProduct();
		product.setContainer(capability.getEncode().getContainers()[0]);
		// The product's container is found again in the capability's encode section.
		assertNotNull(product.getContainer().getEquivelent(capability.getEncode()));
		Monitor gone = new Monitor();
		gone.setUuid("{00000000-0000-0000-0000-000000000000}");
		// A uuid absent from the signal section gives null.
		assertNull(gone.getEquivelent(capability.getSignal()));
	}

	@Test
	public void restructureBringsOldFactoriesToTheCurrentLayout() throws Exception
	{
		User user = new User("<user><account username='bob'/><factory name='old'>"
			+ "<notify name='mail'><setup><priority>20</priority></setup></notify>"
			+ "<product/><notify name='file'><setup><priority>90</priority></setup></notify>"
			+ "<monitor name='watch'/></factory></user>");
		// The user reports not current here, and current once its single factory has been
		// restructured.
		assertFalse(user.isCurrentVersion());

		Factory old = user.getFactories()[0];
		assertFalse(old.isCurrentVersion());
		// The same object is returned, changed in place.
		Factory kept = Factory.restructureFactory(old);
		assertSame(old, kept);
		assertTrue(kept.isCurrentVersion());
		assertTrue(user.isCurrentVersion());

		Element[] children = user.getFactories()[0].getChildElements();
		// New order: the monitor, then the product, then the notifies, with "file" at priority 90
		// ahead of "mail" at 20, although "mail" came first in the XML.
		assertEquals("watch", children[0].getName());
		assertEquals("product", children[1].getNodeName());
		assertEquals("file", children[2].getName());
		assertEquals("mail", children[3].getName());
		// A factory made in code is already in the current layout.
		assertTrue(new Factory().isCurrentVersion());
	}
}
