/*
 * Exercises the mdml Document and element classes: parsing XML into typed elements such as Label
 * and Parameter, editing, copying, saving to a file and parsing again. It also checks typed
 * parameter values with their defaults and fallbacks, duplicate removal, and round trips of
 * Parameter and Array through serialize and their String constructors.
 */
package net.sylerix.mdml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DocumentTest
{
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<message uuid=\"{A1}\">\n  <subject>Hi &amp; bye</subject>\n"
		+ "  <label name=\"Spot\" uuid=\"{L1}\"><title type=\"text\" name=\"Title\">First</title></label>\n"
		+ "  <label name=\"Other\"/>\n</message>";

	@Test
	public void parsedDocumentIsChangedSerializedAndFoundAgain() throws Exception
	{
		Document doc = new Document("message", XML);
		// The &amp; entity in the source is decoded by getText.
		assertEquals("Hi & bye", doc.getFirstChild(Element.class, "subject").getText());
		Element[] labels = doc.getChildElements(Label.class);
		// The cast shows the typed lookup returns an actual Label[] array, not an Element[]
		// holding labels; the two found are "Spot" and "Other".
		assertEquals(2, ((Label[]) labels).length);
		// A null name matches the first Label child whatever its name.
		Label spot = (Label) doc.getFirstChild(Label.class, null);
		assertEquals("First", spot.getParameter("title").getValue());
		// Index 1 is the first label after subject, and even the untyped lookup builds Label
		// objects for label nodes.
		assertSame(Label.class, doc.getChildElements()[1].getClass());

		// a copy is independent of its original
		Label copy = (Label) spot.cloneElement();
		copy.getParameter("title").setValue("Changed");
		assertEquals("First", spot.getParameter("title").getValue());

		// an element of another document is copied in and then stands for the copy
		Label added = new Label();
		added.setName("Added");
		doc.appendChild(added);
		// A parameter added after appendChild still lands in the document, which the next two
		// asserts check through the third label and through the parent chain up to message.
		added.addParameter("isci", "text", "ISCI", "ABC123");
		doc.createChild(Element.class, "status").setAttribute("state", "done");
		assertEquals("ABC123", ((Label) doc.getChildElements(Label.class)[2]).getParameter("isci").getValue());
		assertEquals("message", added.getParameter("isci").getParentElement(Label.class).getParentElement(Element.class).getNodeName());

		File file = File.createTempFile("mdml", ".xml");
		try
		{
			doc.save(file.getPath());
			Document reloaded = new Document("message", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			// The saved file parses back to a document that serializes identically, including the
			// XML declaration.
			assertEquals(doc.serialize(), reloaded.serialize());
			assertTrue(reloaded.serialize().startsWith("<?xml"));
			assertEquals("done", reloaded.getFirstDecendant(Element.class, "status").getAttribute("state"));
			// One isci parameter plus the three labels Spot, Other and Added gives 4.
			assertEquals(4, reloaded.getDecendantElements(Parameter.class, "isci").length
				+ reloaded.getDecendantElements(Label.class, "label").length);
			// Equality holds between elements of two separately parsed documents, so it does not
			// rest on object identity.
			assertEquals(spot, reloaded.getFirstChild(Label.class, "label"));
		}
		finally
		{
			// Runs even when an assert fails, so the temporary file is always removed.
			file.delete();
		}
	}

	@Test
	public void parameterValueFollowsItsType() throws Exception
	{
		Label label = new Label();
		Parameter rate = label.addParameter("frame-rate", "numeric", "Rate", "29.97");
		assertEquals(29.97, rate.getValueAsDouble(), 1e-9);
		// 29.97 gives 30, so the int value is rounded rather than cut off.
		assertEquals(30, rate.getValueAsInt());
		Parameter flag = label.addParameter("enabled", "boolean", "Enabled", null);
		// With neither a value nor a default, the argument true is returned.
		assertTrue(flag.getValueAsBoolean(true));
		flag.setDefault("false");
		// A default of "false" takes over from the argument.
		assertFalse(flag.getValueAsBoolean(true));
		flag.setValue(true);
		assertTrue(flag.getValueAsBoolean(false));
		Parameter port = label.addParameter("port", "numeric", "Port", "none");
		port.setDefault("40455");
		// "none" is not a number, so the default 40455 is used instead.
		assertEquals(40455, port.getValueAsInt());
		assertNull(label.getParameter("missing"));

		// system setting: the tag is the key, the path is the preference node
		Parameter setting = new Parameter("Input Queue Size", "/net/x", "queue", "numeric", "Depth");
		setting.setValue(5);
		// The serialized text is parsed back by the String constructor; key, path and value must
		// all survive.
		Parameter stored = new Parameter(setting.serialize());
		assertEquals("queue", stored.getKey());
		assertEquals("/net/x", stored.getPath());
		assertEquals(5, stored.getValueAsInt());
		assertEquals(setting.serialize(), stored.serialize());

		// choices of a template with the same key collapse to the first
		label.addParameter("frame-rate", "numeric", "Rate", "25");
		ParameterContextDocument.removeDuplicates(label);
		assertEquals(1, label.getParameters("frame-rate").length);
		assertEquals("29.97", label.getParameterValue("frame-rate"));
	}

	@Test
	public void arrayRoundTripKeepsElementsAndTypes() throws Exception
	{
		Label label = new Label();
		label.setUuid("{L2}");
		Parameter p = new Parameter("Limit", "/net/x", "limit", "numeric", "Limit");
		p.setValue(3);
		Array array = new Array();
		Label inArray = (Label) array.addElement(label);
		inArray.setName("In array");
		// addElement puts a copy into the array and returns that copy, so naming the returned
		// label leaves the original unnamed.
		assertNull(label.getName());
		array.addElements(new Element[] { p });

		Array parsed = new Array(array.serialize());
		Element[] elements = parsed.getElements();
		// The label and the parameter come back as two elements, in the order they were added.
		assertEquals(2, elements.length);
		assertEquals("In array", ((Label) elements[0]).getName());
		Parameter[] parameters = (Parameter[]) parsed.getElements(Parameter.class);
		assertEquals("limit", parameters[1].getKey());
		// The key and the numeric value 3 survive the round trip through the array's serialized
		// form.
		assertEquals(3, parameters[1].getValueAsInt());
		assertEquals(1, parsed.getElements(Label.class).length);
	}
}
