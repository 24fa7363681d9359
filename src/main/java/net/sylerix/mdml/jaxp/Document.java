package net.sylerix.mdml.jaxp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The JAXP (org.w3c.dom) document behind jaxp Elements: creates, parses and serializes documents.
 * Serialized text is UTF-8 without indentation; whitespace between child elements is dropped when
 * a document is parsed, so parsing and serializing again gives the same text.
 */
public class Document implements net.sylerix.mdml.dom.Document
{
	private static final DocumentBuilderFactory FACTORY = newFactory();
	private static final TransformerFactory TRANSFORMERS = TransformerFactory.newInstance();

	/** A parser factory that resolves no external entities or DTDs. */
	private static DocumentBuilderFactory newFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
			// A parser without these features fails here, when the class is initialized, rather
			// than parsing without them.
			throw new IllegalStateException(e);
		}
		factory.setXIncludeAware(false);
		return factory;
	}

	private final org.w3c.dom.Document document;

	public Document(org.w3c.dom.Document document)
	{
		this.document = document;
	}

	public String serialize()
	{
		return serialize(document, true);
	}

	/** A new document whose root is an empty element named tag; returns the root. */
	public static Element newDocument(String tag) throws ParserConfigurationException
	{
		org.w3c.dom.Document doc = newBuilder().newDocument();
		// Set on both new and parsed documents so that their declarations are written alike.
		doc.setXmlStandalone(true);
		org.w3c.dom.Element root = doc.createElement(tag);
		doc.appendChild(root);
		return new Element(root);
	}

	/** Parses XML text; returns the root element. */
	public static Element parse(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		return parse(new InputSource(new StringReader(xml)));
	}

	/** Parses an XML file; returns the root element. */
	public static Element parse(File file) throws ParserConfigurationException, SAXException, IOException
	{
		// Passed as a URI, so the parser opens the file itself and takes the encoding from its
		// declaration.
		return parse(new InputSource(file.toURI().toString()));
	}

	private static Element parse(InputSource source) throws ParserConfigurationException, SAXException, IOException
	{
		org.w3c.dom.Document doc = newBuilder().parse(source);
		doc.setXmlStandalone(true);
		// Runs before wrapping, so that getChildElements and serialize never see indentation.
		dropElementWhitespace(doc.getDocumentElement());
		return new Element(doc.getDocumentElement());
	}

	private static DocumentBuilder newBuilder() throws ParserConfigurationException
	{
		// The factory is shared. Each call gets its own builder under the lock, so builders are
		// never shared between threads.
		synchronized (FACTORY)
		{
			return FACTORY.newDocumentBuilder();
		}
	}

	/** Removes whitespace-only text that sits beside child elements (indentation). */
	private static void dropElementWhitespace(org.w3c.dom.Element element)
	{
		NodeList children = element.getChildNodes();
		boolean hasElements = false;
		for (int i = 0; i < children.getLength(); i++)
		{
			// Recursing first cleans every level before this element's own children are checked.
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				hasElements = true;
				dropElementWhitespace((org.w3c.dom.Element) children.item(i));
			}
		}
		// An element with text only keeps its whitespace, so "<a> </a>" keeps the space.
		if (!hasElements)
			return;
		// Going backwards keeps the indices valid while the live NodeList shrinks.
		for (int i = children.getLength() - 1; i >= 0; i--)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
				element.removeChild(child);
		}
	}

	/** The XML text of a node; declaration adds the XML declaration. */
	static String serialize(Node node, boolean declaration)
	{
		StringWriter writer = new StringWriter();
		write(node, declaration, new StreamResult(writer));
		return writer.toString();
	}

	/** Writes the XML text of a node, with the XML declaration, to a file in UTF-8. */
	static void save(Node node, String path) throws IOException
	{
		OutputStream out = new FileOutputStream(path);
		try
		{
			write(node, true, new StreamResult(out));
		}
		finally
		{
			// The stream is closed even when writing fails, so a partly written file is not left
			// open.
			out.close();
		}
	}

	private static void write(Node node, boolean declaration, Result result)
	{
		try
		{
			Transformer transformer;
			// The factory is shared; each call gets its own transformer, which is never shared
			// between threads.
			synchronized (TRANSFORMERS)
			{
				transformer = TRANSFORMERS.newTransformer();
			}
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// The declaration flag only switches the declaration; UTF-8 is always the encoding.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
			transformer.transform(new DOMSource(node), result);
		}
		catch (TransformerException e)
		{
			// Rethrown unchecked, so serialize and save declare no transformer exception.
			throw new IllegalStateException(e);
		}
	}
}
