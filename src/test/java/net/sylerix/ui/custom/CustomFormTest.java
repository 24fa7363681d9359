/*
 * Serves a schema and a component map from a local HTTP server, has CustomForm build a form for a
 * dom4j clip element, and checks that typing into the form's fields rewrites that element.
 * CustomForm is given the host, the port and both paths, and loadUI returns the top component.
 */
package net.sylerix.ui.custom;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import javax.swing.JLabel;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.sylerix.ui.custom.ui.NodePanel;
import net.sylerix.ui.custom.ui.NodeTextField;

/**
 * The metadata form CustomForm builds from a schema and a map served over HTTP, with the shipped
 * components: a panel per element, a field per string value.
 */
public class CustomFormTest
{
	private static final String SCHEMA = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
		+ "<xs:element name=\"clip\"><xs:complexType><xs:sequence><xs:element name=\"title\" type=\"xs:string\"/>"
		+ "<xs:element name=\"duration\" type=\"xs:string\"/></xs:sequence><xs:attribute name=\"id\" type=\"xs:string\"/>"
		+ "</xs:complexType></xs:element></xs:schema>";

	/**
	 * Elements without a matching type default to NodePanel; values typed xs:string get a
	 * NodeTextField.
	 */
	private static final String MAP = "<map><defaultType class=\"net.sylerix.ui.custom.ui.NodePanel\"/>"
		+ "<type schema-type-name=\"xs:string\" class=\"net.sylerix.ui.custom.ui.NodeTextField\"/></map>";

	@Test
	public void editedValuesGoBackIntoTheElement() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Any path ending in .xsd gets the schema, and every other path gets the map.
			byte[] reply = (exchange.getRequestURI().getPath().endsWith(".xsd") ? SCHEMA : MAP).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try
		{
			Document document = DocumentHelper.parseText("<clip id=\"7\"><title>Old</title><duration>30</duration></clip>");
			CustomForm form = new CustomForm("localhost", server.getAddress().getPort(), "/metadata/schemas/clip.xsd", "/metadata/maps/clip.map");
			NodePanel panel = (NodePanel)form.loadUI(document.getRootElement());

			// the attribute first, then the children, each under its name
			assertEquals(6, panel.getComponentCount());
			// The six components are three label and field pairs for id, title and duration, so
			// each field sits right after its label.
			assertEquals("id", ((JLabel)panel.getComponent(0)).getText());
			assertEquals("title", ((JLabel)panel.getComponent(2)).getText());
			assertEquals("Old", ((NodeTextField)panel.getComponent(3)).getText());
			((NodeTextField)panel.getComponent(1)).setText("8");
			((NodeTextField)panel.getComponent(3)).setText("New");
			// No save call is made: setting the text alone updates the attribute and the child
			// element.
			assertEquals("<clip id=\"8\"><title>New</title><duration>30</duration></clip>", document.getRootElement().asXML());
		}
		finally
		{
			server.stop(0);
		}
	}
}
