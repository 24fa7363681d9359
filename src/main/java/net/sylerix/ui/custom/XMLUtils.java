package net.sylerix.ui.custom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers that parse XML strings and files into W3C DOM documents, look up nodes with Jaxen
 * XPath, and read or set element text.
 */
public class XMLUtils {

	private static Logger log = Logger.getLogger("forminator.XMLUtils");

	/**
	 * returns the text of the element with the given name under //payload
	 */
	public static String getXmlValue(String flscXML, String elementName)
			throws FactoryConfigurationError, JaxenException, ParserConfigurationException,
			SAXException, IOException {
       
		Node n = null;
        // Only the first match under any payload element counts, and null comes back if nothing
        // matches.
        n = getMatchingNode(flscXML, "//payload/"+elementName);
	
        
        if ( n != null )
        {
            String value = getText(n);
        
            return value;
        }
        
        return null;
	}

   /**
    * creates a document from xml
    */
   public static Document createDocument(String flscXML) throws ParserConfigurationException, SAXException, IOException {

		Document doc = null;
		// The parsers here turn off external general and parameter entities, so a document's
		// entity references to outside resources are not fetched.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		StringReader stringreader = new StringReader(flscXML);
		doc = builder.parse(new InputSource(stringreader));
		return doc;
	}

	/**
	 * Adds an element to the root of an xml document.  No attempt is made to
	 * see if it duplicates
	 */
	private static String addElementToRoot(Document doc, Element newElement)
			throws TransformerException 
	{

		Element root = doc.getDocumentElement();
		root.appendChild(newElement);
			
		// Returns the whole document as a string after the append, not just the new element.
		return getDocumentAsString(doc);
	}
	
    /**
     * Adds an element to the root of an xml document.  No attempt is made to
     * see if it duplicates
     */
    public static String addElementToRoot(String flscXML, String name, String value) throws ParserConfigurationException, SAXException, IOException, TransformerException
    {
        // The string is parsed again, so the caller's own Document objects are not changed.
        Document doc = createDocument(flscXML);
        
        Element newElement = doc.createElement(name);
        Text data = doc.createTextNode(value);
        newElement.appendChild(data);
        
        return addElementToRoot(doc, newElement);
    }
	
	/**
	 * given a Document it converts it to the xml string for it -- used by setXmlValue
	 */
	public static String getDocumentAsString(Document doc) throws TransformerConfigurationException,
			TransformerException {

		// The transformer is a default one with no output properties set, so the output format is
		// whatever it does by default.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		DOMSource source = new DOMSource(doc);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(out);
		transformer.transform(source, result);
		
		byte [] barray = out.toByteArray();
		
		// The bytes are decoded as UTF-8, the transformer's default output encoding.
		String xml = new String(barray, Charset.forName("UTF-8"));
		
		
		return xml;
	}

	/**
	 * get the document from the file reference
	 */
	public static Document getFileAsDocument(File sourceFile)
			throws ParserConfigurationException, SAXException, IOException {

		Document doc = null;

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		doc = builder.parse(sourceFile);
		return doc;
	}	
		
	public static Document getFileAsDocument(InputStream in)
    throws ParserConfigurationException, SAXException, IOException {

	    Document doc = null;

	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    // external entities are not resolved
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    doc = builder.parse(in);
	    return doc;
	}

	/**
	 * given an xml string and an xpath, it returns the matching node
	 */
	public static Node getMatchingNode(String flscXML, String xpath)
			throws FactoryConfigurationError, JaxenException, ParserConfigurationException,
			SAXException, IOException {

		Node matchingNode = null;
		XPath path = new DOMXPath(xpath);
		Document doc = createDocument(flscXML);
		// Returns the first node in document order, or null when nothing matches. The string is
		// parsed again on every call.
		matchingNode = (Node) path.selectSingleNode(doc);

		return matchingNode;
	}

	/**
	 * given an xml string and an xpath, it returns all matching nodes
	 */
	public static List getMatchingNodes(String flscXML, String xpath)
			throws FactoryConfigurationError, ParserConfigurationException, JaxenException,
			SAXException, IOException {
		List matchingNodes = null;
		XPath path = new DOMXPath(xpath);
		Document doc = createDocument(flscXML);
		matchingNodes = path.selectNodes(doc);
		return matchingNodes;
	}

	public static List getMatchingNodes(Document doc, String xpath)
			throws FactoryConfigurationError, JaxenException {
		List matchingNodes = null;
		XPath path = new DOMXPath(xpath);
		matchingNodes = path.selectNodes(doc);
		return matchingNodes;
	}

	/**
	 * given a node in the xml document, it returns the value of its first text child
	 */
	public static String getText(Node node) throws JaxenException {
		String text = null;
		
		if ( node == null )
		{
		    log.log(Level.FINEST,"Calling getText(node) with null node");
		    return null;
		}
		NodeList list = node.getChildNodes();
		// Returns only the first text child, so text after a child element, or in later text
		// nodes, is not included. Null comes back if there is no text child.
		for (int i = 0; i < list.getLength(); ++i) {
			Node child = list.item(i);
			if (child.getNodeName().equalsIgnoreCase("#text")) {
				return child.getNodeValue();
			}
		}
		return text;
	}

	/**
	 * finds a child of the passed in element and returns that elements text
	 */
	public static String getTextOfChildWithElementName(Element element, String elementName)
			throws JaxenException {
		String text = null;
		// getElementsByTagName searches all descendants, not only direct children, and the first
		// one in document order is used.
		NodeList list = element.getElementsByTagName(elementName);
		if (list.getLength() > 0) {
			Node node = list.item(0);
			return getText(node);
		}
		return text;
	}

	/**
	 * sets the text of a node
	 */
	public static void setText(Node node, String value, Document doc) throws JaxenException {

		boolean found = false;
		NodeList list = node.getChildNodes();
		// Every direct text child gets the same value, so an element whose text is split by child
		// elements holds the value more than once.
		for (int i = 0; i < list.getLength(); ++i) {
			Node child = list.item(i);

			if (child.getNodeName().equalsIgnoreCase("#text")) {
				found = true;
				child.setNodeValue(value);
			}
		}

		// An element with no text child gets a new text node appended at the end.
		if (!found) {
			//create text node and add
			node.appendChild(doc.createTextNode(value));
		}

	}

	/**
	 * sets the text of the named element, adding it to the root if missing,
	 * and returns the resulting xml string
	 */
	public static String setXmlValue(String flscXML, String elementName, String value)
			throws ParserConfigurationException, SAXException, IOException, TransformerException,
			JaxenException {

		//get the document
		Document doc = createDocument(flscXML);
		if (doc != null) {
			//search for the node
			NodeList list = doc.getElementsByTagName(elementName);
			//if not found add it to the xml string and return it
			if (list.getLength()==0) {
				// A missing element is added as a new child of the root element, built from the
				// original string.
				return addElementToRoot(flscXML, elementName, value);
			}
			else if (list.getLength() == 1) {
				//write the data in the doc
				Node node = list.item(0);
				// String.valueOf turns a null value into the text "null".
				XMLUtils.setText(node, String.valueOf(value), doc);
			}
			else {
				//set the first one and log the failure
				XMLUtils.setText(list.item(0), String.valueOf(value), doc);
				// Only the first of several same-named elements is set; the rest keep their old
				// text and a warning is logged.
				log.log(Level.WARNING, "WARNING:There is more than one occurence of: " + elementName);
			}
		}

		return getDocumentAsString(doc);
	}

}
