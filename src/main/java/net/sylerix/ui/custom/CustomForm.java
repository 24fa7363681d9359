/*
 * Loads an XML Schema and a map document over HTTP, merges the schema's includes and follows its
 * imports, then answers questions about instance nodes by matching each node's path against the
 * schema's declarations. loadUI walks an instance element tree and asks getComp for a component
 * per element and attribute, whose class comes from the map document keyed by the declaration's
 * type name. Children are handed to any NodeModel parent. The other public methods use the same
 * path-to-declaration lookup for display names, tooltips, enumerations, pattern checks, occurrence
 * bounds and schema-ordered insertion. The maps filled during construction are shared by every
 * lookup, and getComp caches type names by instance path.
 */
package net.sylerix.ui.custom;

import java.awt.Component;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sylerix.ui.custom.ui.NodeModel;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class CustomForm {
    private Document xsdDocument;
    private Document mapDocument;
    private Map pathToTypeMap;
    /**
     * Keyed by schema Document; each value maps a prefix to a namespace URI from that root's
     * additional namespace declarations. getReferencedElement reads it to turn the prefix of a ref
     * such as "p:addr" into a URI.
     */
    private Map namespaces;
    /**
     * Namespace URI, taken from an import's namespace attribute, to the imported Document. Only
     * documents reached through an import are entered here; the main schema is only in
     * loadedSchemas.
     */
    private Map schemas;
    /**
     * Resolved schema path to its Document, including the main schema under its own path; a
     * location found here is not read or processed again, which also ends import cycles.
     */
    private Map loadedSchemas;

    /**
     * The same value maxNodes returns for maxOccurs="unbounded".
     */
    public static final int UNBOUNDED = Integer.MAX_VALUE;

    /**
     * Both documents are read first; the four maps must exist before importSchemas runs, because
     * it writes to every one of them except pathToTypeMap.
     */
    public CustomForm(String host, int port, String schemaXSD, String mapXML) throws DocumentException {
        xsdDocument = readDocument(host, port, schemaXSD);
        mapDocument = readDocument(host, port, mapXML);
        pathToTypeMap = new HashMap();
        schemas = new HashMap();
        namespaces = new HashMap();
        loadedSchemas = new HashMap();

        importSchemas(host, port, schemaXSD, xsdDocument);
    }

    public Document getMapDocument() {
        return mapDocument;
    }

    /**
     * Writes the whole document that owns e, not just e's subtree, so the result is the same for
     * any element of that document. A detached element has no document, and null is returned.
     */
    public static String serialize(Element e) throws IOException {
        Document doc = e.getDocument();
        if (doc == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        doc.write(sw);
        return sw.toString();
    }

    private static Document readDocument(String host, int port, String docPath) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // Switches off external general and parameter entities and external DTD loading, so
            // entity and DTD references in the fetched document are not resolved. A parser that
            // rejects one of these features stops the read with a DocumentException.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException("Unable to configure XML reader for " + docPath, e);
        }

        Document document;
        try {
            document = reader.read(new URL("http", host, port, docPath));
        } catch (Exception e) {
            // Fall back to localhost if the given host can't be read from.
            try {
                // Only when this second read also fails does the method throw, and the message
                // names both hosts.
                document = reader.read(new URL("http", "localhost", port, docPath));
            } catch (Exception ex) {
                throw new DocumentException("Unable to connect to host:" + host + " or host:localhost for " + docPath);
            }

        }
        return document;
    }

    /**
     * Includes are merged first, so that declarations pulled in from included files take part in
     * this document's lookups. Each imported schema is then loaded, keyed by its target namespace,
     * and processed recursively; a location that was already loaded is reused and not processed
     * again. If two imports share a namespace, the later one replaces the earlier one in the map.
     */
    private void importSchemas(String host, int port, String parentPath, Document document) throws DocumentException {
        // Registered before any recursion, so an import that leads back to this path finds it in
        // loadedSchemas and is not followed again.
        loadedSchemas.put(parentPath, document);
        insertIncludes(host, port, parentPath, document);
        String prefix = prefix(document);
        // Only imports that are direct children of the root schema element are found, using the
        // root's own prefix (for example "xs:").
        List imports = document.selectNodes("/" + prefix + "schema/" + prefix + "import");
        for (Iterator i = imports.iterator(); i.hasNext();) {
            Element importNode = (Element) i.next();
            // Both attributes are required here: attribute() gives null when one is absent, and
            // getValue then throws a NullPointerException.
            String uri = importNode.attribute("namespace").getValue();
            String docPath = importNode.attribute("schemaLocation").getValue();

            // Locations resolve against the parent's directory by plain concatenation: parent
            // "/xsd/main.xsd" with "types/c.xsd" gives "/xsd/types/c.xsd". Segments such as "../"
            // are passed to the URL unchanged.
            String path = parentPath.substring(0, parentPath.lastIndexOf("/") + 1) + docPath;

            Document importDoc = (Document) loadedSchemas.get(path);
            boolean isNew = (importDoc == null);
            if (isNew) {
                importDoc = readDocument(host, port, path);
            }
            // Done even for a document reused from loadedSchemas, so each import's namespace is
            // mapped whether or not the file was read now.
            schemas.put(uri, importDoc);
            if (isNew) {
                importSchemas(host, port, path, importDoc);
            }
        }
        // Runs after all imports of this document have been processed, so a parent's prefix map is
        // added after its children's.
        addNamespaces(document);
    }

    /**
     * Each included file first has its own includes merged into it recursively, then its top-level
     * complexType, simpleType and element declarations are moved under the root of the including
     * document. Includes are not checked against loadedSchemas, so a file included twice is read
     * twice.
     */
    private void insertIncludes(String host, int port, String parentPath, Document document) throws DocumentException {
        String prefix = prefix(document);
        List includes = document.selectNodes("/" + prefix + "schema/" + prefix + "include");
        for (Iterator i = includes.iterator(); i.hasNext();) {
            Element includeNode = (Element) i.next();
            String docPath = includeNode.attribute("schemaLocation").getValue();
            // Resolved against the including file's directory in the same way as imports.
            String path = parentPath.substring(0, parentPath.lastIndexOf("/") + 1) + docPath;
            Document includeDoc = readDocument(host, port, path);
            insertIncludes(host, port, path, includeDoc);

            Element mainRoot = document.getRootElement();
            Element rootNode = includeDoc.getRootElement();
            String includePrefix = prefix(includeDoc);

            // Child-axis union from the included root, so only top-level declarations move; nested
            // ones travel inside their parents.
            List nodes = rootNode.selectNodes(includePrefix + "complexType |"
                    + includePrefix + "simpleType  |"
                    + includePrefix + "element");
            for (Iterator j = nodes.iterator(); j.hasNext();) {
                Element node = (Element) j.next();
                String name = node.getName();
                // A dom4j node can belong to only one parent, so it is detached before being
                // added. Once moved, its getDocument is the including document, and later lookups
                // find it there. The selected list is a separate list, so removing while iterating
                // is fine.
                rootNode.remove(node);
                mainRoot.add(node);
            }
        }
    }

    /**
     * additionalNamespaces returns declarations other than the root element's own namespace, so
     * the prefix of the schema element itself (for example xs) is not in this map.
     */
    private void addNamespaces(Document document) {
        Element rootNode = document.getRootElement();
        Map map = new HashMap();
        List extra = rootNode.additionalNamespaces();
        for (Iterator j = extra.iterator(); j.hasNext();) {
            Namespace n = (Namespace) j.next();
            map.put(n.getPrefix(), n.getURI());
        }
        namespaces.put(document, map);
    }

    /**
     * Builds the component tree depth first. A component is made for the element; if it is a
     * NodeModel, it is initialised before its attribute and child components are added, so init
     * sees the element and this form first. Reflection failures are printed and the element gets
     * no component; the element and its whole subtree then return null. Text and other non-element
     * content is skipped.
     */
    public Component loadUI(Element element) {
        Component comp = null;
        NodeModel model = null;
        if (element != null) {
            try {
                comp = getComp(element);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            if (comp != null) {
                if (comp instanceof NodeModel) {
                    model = (NodeModel) comp;
                    model.init(element, this);
                }
                // An attribute component is created and initialised even when the element's
                // component is not a NodeModel, but it is attached only to a NodeModel parent.
                for (Iterator i = element.attributeIterator(); i.hasNext();) {
                    Attribute attr = (Attribute) i.next();
                    Component compAttr = null;
                    try {
                        compAttr = getComp(attr);
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    if ((compAttr != null) && (compAttr instanceof NodeModel)) {
                        NodeModel attrModel = (NodeModel) compAttr;
                        attrModel.init(attr, this);
                    }
                    if ((compAttr != null) && (model != null)) {
                        model.addChild(compAttr, attr);
                    }
                }
                for (Iterator i = element.elementIterator(); i.hasNext();) {
                    Element child = (Element) i.next();
                    // Recursion returns null for a child without a component, and that child is
                    // left out.
                    Component childUI = loadUI(child);
                    if ((childUI != null) && (model != null)) {
                        model.addChild(childUI, child);
                    }
                }
            } else {
                return null;
            }
        }
        return comp;
    }

    /**
     * Finds the instance node's schema declaration by path and reads its type name. It maps that
     * name to a class through the map document, and instantiates the class reflectively through
     * its no-argument constructor. Because getMatchingMapClass falls back to the map's default
     * type, a node with an unmapped or missing type still gets a component. A class that is not a
     * java.awt.Component makes the cast fail.
     */
    public Component getComp(Node node) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        Object comp = null;
        Class clazz = null;
        String fullPath = node.getPath();

        String schemaTypeName = (String) pathToTypeMap.get(fullPath);
        if (schemaTypeName != null) {
            clazz = getMatchingMapClass(schemaTypeName);
        } else {
            Element schemaNode = getSchemaElementForPath(fullPath);
            // 1: figure out what the schema's type is defined in the xsd
            // 2: find a mapping in the .map to a java component
            //    a: if it's not there, use the .map default
            // 3: return the java component.
            String type = getType(schemaNode);
            clazz = getMatchingMapClass(type);
            // Cached under the instance path, so later calls for the same path skip the schema
            // walk.
            pathToTypeMap.put(fullPath, type);
        }
        if (clazz != null) {
            comp = clazz.newInstance();
        }
        return (Component) comp;
    }

    /**
     * The name must match a map type entry exactly as written in the schema, prefix included; for
     * example "xs:string" does not match an entry for "string". The first element match anywhere
     * in the map wins. With a null name or no match, the class of the first defaultType element is
     * used; a map without one raises a NullPointerException here.
     */
    private Class getMatchingMapClass(String schemaTypeName) throws ClassNotFoundException {
        Class clazz = null;
        if (schemaTypeName != null) {
            String xPath = "//type[@schema-type-name='" + schemaTypeName + "']";
            List typeList = mapDocument.selectNodes(xPath);
            Iterator it = typeList.iterator();
            while (it.hasNext()) {
                Node n = (Node) it.next();
                if (n instanceof Element) {
                    Element classNode = (Element) n;
                    clazz = Class.forName(classNode.attribute("class").getValue());
                    break;
                }
            }
        }
        if (clazz == null) {
            Element defaultType = (Element) mapDocument.selectSingleNode("//defaultType");
            clazz = Class.forName(defaultType.attribute("class").getValue());
        }
        return clazz;
    }

    /**
     * Follows ref chains to the referenced global declaration and returns its raw type attribute,
     * prefix kept. For example ref="p:item" reaching <element name="item" type="p:ItemType"/>
     * gives "p:ItemType". A declaration with no type attribute (such as one with an inline type)
     * gives null, and a null schemaNode gives "".
     */
    public String getType(Element schemaNode) {
        String type = "";
        if (schemaNode != null) {
            String ref = schemaNode.attributeValue("ref");
            if (ref != null) {
                return getType(getReferencedElement(schemaNode.getDocument(), ref));
            }
            type = schemaNode.attributeValue("type");
            if (type != null && type.equals("")) {
            }
        }
        return type;
    }

    /**
     * Tries an md:displayName annotation under the declaration first. With type="xpath", its
     * trimmed text is evaluated as an XPath relative to that annotation element, and the first
     * node's text is returned. Otherwise the trimmed text itself is returned. Failing that, it
     * returns the node's name, qualified when the schema for the node's namespace declares
     * qualified form. Returns null when the path has no declaration.
     */
    public String getDisplayName(Node n) {
        String display = null;
        String fullPath = n.getPath();
        Element schemaNode = getSchemaElementForPath(fullPath);
        if (schemaNode != null) {
            String prefix = prefix(schemaNode);
            Element displayNameNode =
                (Element) schemaNode.selectSingleNode("./"
                + prefix + "annotation/"
                + prefix + "appinfo/md:displayName");
            if (displayNameNode != null) {
                String type = displayNameNode.attributeValue("type");
                if (type != null && type.equals("xpath")) {
                    Node displayNode = displayNameNode.selectSingleNode(displayNameNode.getTextTrim());
                    // An xpath display name that selects nothing falls through to the node's own
                    // name instead of returning empty.
                    if (displayNode != null) {
                        return displayNode.getText();
                    }
                } else {
                    return displayNameNode.getTextTrim();
                }
            }
            display = n.getName();
            if (isQualified(n)) {
                if (n instanceof Element) {
                    Element e = (Element) n;
                    display = e.getQName().getQualifiedName();
                } else if (n instanceof Attribute) {
                    Attribute a = (Attribute) n;
                    display = a.getQName().getQualifiedName();
                }
            }
        }
        return display;
    }

    /**
     * Reads elementFormDefault or attributeFormDefault, depending on the node kind, from the root
     * of the schema registered for the node's namespace. Only the exact value "qualified" gives
     * true. A namespace with no imported schema, or a node that is neither element nor attribute,
     * gives false.
     */
    private boolean isQualified(Node n) {
        boolean isQualified = false;
        String targetNS = null;
        String attrAttr = null;
        if (n instanceof Element) {
            Element e = (Element) n;
            targetNS = e.getQName().getNamespaceURI();
            attrAttr = "elementFormDefault";
        } else if (n instanceof Attribute) {
            Attribute a = (Attribute) n;
            targetNS = a.getQName().getNamespaceURI();
            attrAttr = "attributeFormDefault";
        } else {
            return isQualified;
        }

        Document doc = (Document) schemas.get(targetNS);
        if (doc != null) {
            Element root = doc.getRootElement();
            String name = root.attributeValue(attrAttr);
            if ((name != null) && (name.equals("qualified"))) {
                isQualified = true;
            }
        }

        return isQualified;
    }

    /**
     * Looks only at the declaration's own annotation, not at its named type, and returns the
     * trimmed text or null.
     */
    public String getMDMLSelect(Node n) {
        String fullPath = n.getPath();
        Element schemaNode = getSchemaElementForPath(fullPath);
        Element mdmlSelect = null;
        if (schemaNode != null) {
            String prefix = prefix(schemaNode);
            mdmlSelect = (Element) schemaNode.selectSingleNode("./"
                    + prefix + "annotation/"
                    + prefix + "appinfo/md:mdmlSelect");
            if (mdmlSelect != null) {
                return mdmlSelect.getTextTrim();
            }
        }
        return null;
    }

    private static String getFirstPath(String path) {
        path = path.substring(1);
        if (path.indexOf("/") == -1) {
            return path;
        } else {
            return path.substring(0, path.indexOf("/"));
        }
    }

    private static String getRestPath(String path) {
        path = path.substring(1);
        if (path.indexOf("/") == -1) {
            return "";
        } else {
            return path.substring(path.indexOf("/"));
        }
    }

    /**
     * Follows ref links first, then looks up the named simpleType or complexType by the type's
     * local name among the top-level children of the declaration's own document. It returns null
     * for a declaration without a type attribute, or when no such named type is declared there,
     * for example a built-in type like xs:string.
     */
    private Element getSchemaElementDefinition(Element e) {
        if (e == null) {
            return null;
        }
        Document doc = null;
        String typeName;
        typeName = e.attributeValue("ref");
        if (typeName != null) {
            return getSchemaElementDefinition(getReferencedElement(e));
        } else {
            typeName = e.attributeValue("type");
            String prefix = prefix(e);
            if (typeName != null) {
                doc = e.getDocument();

                if (typeName.indexOf(":") > -1) {
                    typeName = typeName.substring(typeName.indexOf(":") + 1);
                }

                return (Element) doc.selectSingleNode("/" + prefix + "schema/"
                        + prefix + "simpleType[@name='" + typeName + "'] | "
                        + "/" + prefix + "schema/"
                        + prefix + "complexType[@name='" + typeName + "']");
            }
        }
        return null;
    }

    private Element getSchemaElementForPath(String path) {
        Element schemaNode = null;
        String firstPath = getFirstPath(path);
        String restPath = getRestPath(path);
        String prefix = prefix(xsdDocument);
        schemaNode = (Element) xsdDocument.selectSingleNode("/"
                + prefix + "schema/" + prefix + "element[@name='" + firstPath + "']");

        return descendPath(restPath, schemaNode);
    }

    private Element descendPath(String path, Element schemaNode) {
        Document doc = null;
        String typeName = null;
        String ref = null;

        if (path.equals("")) {
            return schemaNode;  // found our target.
        }
        if (schemaNode != null) {
            doc = schemaNode.getDocument();
            typeName = schemaNode.attributeValue("type");
            ref = schemaNode.attributeValue("ref");
            String firstPath = null;
            String restPath = path;
            Element header = null;
            if (ref != null) {  // there's a name link
                header = getReferencedElement(doc, ref);
            } else if (typeName != null) {  // there's a type definition.
                // Looked up in the current declaration's document only, by local name.
                header = getTypeDefElement(doc, typeName);
            } else {  // there's only a path.
                firstPath = getFirstPath(path);
                restPath = getRestPath(path);
                header = getNextSchemaElement(schemaNode, firstPath);
            }
            return descendPath(restPath, header);
        }
        return null;
    }

    /**
     * Searches all descendants (".//"), so the first match in document order wins even if it is
     * nested under another element's declaration. Attributes are tried by name, then by ref with
     * the full name, then by ref with the prefix stripped. Elements are tried by name, then by
     * ref, then by name with the prefix stripped.
     */
    private Element getNextSchemaElement(Element schemaNode, String name) {
        if ((schemaNode == null) || (name == null)) {
            return null;
        }
        Element retElement = null;
        String prefix = prefix(schemaNode);
        if (name.startsWith("@")) {
            name = name.substring(1);
            retElement = (Element) schemaNode.selectSingleNode(".//"
                    + prefix + "attribute[@name='" + name + "']");
            if (retElement == null) {
                retElement = (Element) schemaNode.selectSingleNode(".//"
                        + prefix + "attribute[@ref='" + name + "']");

                if ((retElement == null) && (name.indexOf(":") > -1)) {
                    name = name.substring(name.indexOf(":") + 1);

                    retElement = (Element) schemaNode.selectSingleNode(".//"
                            + prefix + "attribute[@ref='" + name + "']");
                }
            }
        } else {
            retElement = (Element) schemaNode.selectSingleNode(".//"
                    + prefix + "element[@name='" + name + "']");
            if (retElement == null) {
                retElement = (Element) schemaNode.selectSingleNode(".//"
                        + prefix + "element[@ref='" + name + "']");
            }

            int index = name.indexOf(":");
            if ((index > -1) && (retElement == null)) {
                name = name.substring(index + 1);
                retElement = (Element) schemaNode.selectSingleNode(".//"
                        + prefix + "element[@name='" + name + "']");
            }
        }

        return retElement;
    }

    private Element getReferencedElement(Element schemaNode) {
        if (schemaNode != null) {
            Document doc = schemaNode.getDocument();
            String ref = schemaNode.attributeValue("ref");
            if ((doc != null) && (ref != null)) {
                return getReferencedElement(doc, ref);
            }
        }
        return null;
    }

    /**
     * For a prefixed ref, the prefix is turned into a URI through the referencing document's
     * prefix map, and then into the imported document for that URI. For example "p:addr" searches
     * the document imported for p's namespace. The search then finds a top-level element or
     * attribute named by the local part, in whichever document was chosen.
     */
    private Element getReferencedElement(Document doc, String ref) {
        Element header = null;
        String desc = "";
        String refName = ref;

        int index = ref.indexOf(":");

        if (index > -1) {
            String prefix = ref.substring(0, index);
            refName = ref.substring(index + 1);

            String targetNameSpace = (String) ((Map) namespaces.get(doc)).get(prefix);
            Document targetDoc = (Document) schemas.get(targetNameSpace);
            // Fall back to the referencing document if the namespace wasn't imported.
            if (targetDoc != null) {
                doc = targetDoc;
            }
        }
        // The prefix comes from the chosen document's root, since an imported schema may bind the
        // schema namespace to a different prefix.
        String prefix = prefix(doc);
        if (doc != null) {
            header = (Element) doc.selectSingleNode("/" + prefix + "schema/"
                    + prefix + "element[@name='" + refName + "'] |"
                    + "/" + prefix + "schema/"
                    + prefix + "attribute[@name='" + refName + "']");
        }
        return header;
    }

    /**
     * Searches only top-level simpleType and complexType declarations of the given document,
     * matching the local part of the type name.
     */
    private static Element getTypeDefElement(Document doc, String typeName) {
        String prefix = prefix(doc);
        int index = typeName.indexOf(":");
        if (index > -1) {
            typeName = typeName.substring(index + 1);
        }
        return (Element) doc.selectSingleNode("/"
                + prefix + "schema/" + prefix + "simpleType[@name='" + typeName + "'] | "
                + "/" + prefix + "schema/"
                + prefix + "complexType[@name='" + typeName + "']");
    }

    /**
     * Returns false for a node with no schema declaration. For a typed declaration, the pattern is
     * taken from the named type; otherwise it is taken from the declaration itself. A type that
     * cannot be found leaves no definition, and isValidPattern then accepts the value.
     */
    public boolean isValid(Node n) {
        boolean isValid = true;
        String fullPath = n.getPath();

        Element schemaNode = getSchemaElementForPath(fullPath);

        if (schemaNode == null) {
            return false;
        }
        Element typeCheckElement = schemaNode;
        // Taken from the declaration's document but used below against the main schema.
        String prefix = prefix(typeCheckElement);

        // The type name is used without any namespace prefix and is looked up only in the main
        // schema document, so the search runs over that document alone.
        Attribute type = schemaNode.attribute("type");
        if (type != null) {
            String typeName = type.getText();
            if (typeName.indexOf(":") > -1) {
                typeName = typeName.substring(typeName.indexOf(":") + 1);
            }
            typeCheckElement = (Element) xsdDocument.selectSingleNode("/"
                    + prefix + "schema/" + prefix + "simpleType[@name='" + typeName + "'] | "
                    + "/" + prefix + "schema/"
                    + prefix + "complexType[@name='" + typeName + "']");
        }
        isValid = isValidPattern(typeCheckElement, n);
        return isValid;
    }

    /**
     * Only the first pattern directly under a restriction child of validDef is used. The whole
     * text must match, because Matcher.matches anchors both ends: pattern "[0-9]{3}" accepts "123"
     * and rejects "1234". A malformed pattern throws PatternSyntaxException from Pattern.compile.
     */
    private boolean isValidPattern(Element validDef, Node n) {
        String prefix = null;
        boolean isValid = true;
        if (validDef == null) {
            // There's no definition, so anything is valid.
            return isValid;
        }
        prefix = prefix(validDef);

        Element patternDef = (Element) validDef.selectSingleNode("./"
                + prefix + "restriction/" + prefix + "pattern");
        if (patternDef != null) {
            Attribute validValue = patternDef.attribute("value");
            if (validValue != null) {
                String matchStr = validValue.getText();
                Pattern p = Pattern.compile(matchStr);
                // For an element, getText is its own text content; for an attribute, it is the
                // value.
                Matcher m = p.matcher(n.getText());
                isValid = m.matches();
            }
        }
        return isValid;
    }

    /**
     * Concatenates each documentation text node of the declaration on its own line, then a blank
     * separator line, then the documentation of the declaration's named type. Element docs
     * "Customer id" and type docs "Digits only" give "Customer id\n\nDigits only\n". A null node
     * or a path without a declaration gives "".
     */
    public String getToolTipText(Node n) {
        String tooltip = "";
        if (n != null) {
            Element schemaNode = getSchemaElementForPath(n.getPath());
            if (schemaNode != null) {
                String prefix = prefix(schemaNode);
                List documentationNodes = schemaNode.selectNodes("./"
                        + prefix + "annotation/"
                        + prefix + "documentation/text()");
                for (Iterator i = documentationNodes.iterator(); i.hasNext();) {
                    Node docNode = (Node) i.next();
                    tooltip += docNode.getText() + '\n';
                }
                // Added whenever a declaration exists, even if neither part has documentation.
                tooltip += "\n";
                Element definitionNode = getSchemaElementDefinition(schemaNode);
                if (definitionNode != null) {
                    String defPrefix = prefix(definitionNode);
                    documentationNodes = definitionNode.selectNodes("./"
                            + defPrefix + "annotation/"
                            + defPrefix + "documentation/text()");
                    for (Iterator i = documentationNodes.iterator(); i.hasNext();) {
                        Node docNode = (Node) i.next();
                        tooltip += docNode.getText() + '\n';
                    }
                }
            }
        }
        return tooltip;
    }

    /**
     * Returns the allowed values as strings in document order. For a typed declaration, it
     * collects enumerations anywhere inside the named complex or simple type. If there are none,
     * it looks in the type named by the first extension base of that complexType, one level only.
     * An untyped declaration uses enumerations directly under its own restriction. The result is
     * an empty list rather than null when nothing is found.
     */
    public List getEnumerationList(Node n) {
        String fullPath = n.getPath();

        Element schemaNode = getSchemaElementForPath(fullPath);
        List enumerationValues = new ArrayList();

        if (schemaNode != null) {
            String prefix = prefix(schemaNode);
            String typeStr = schemaNode.attributeValue("type");

            if (typeStr != null) {
                if (typeStr.indexOf(":") > -1) {
                    typeStr = typeStr.substring(typeStr.indexOf(":") + 1);
                }
                Document doc = schemaNode.getDocument();

                // Try for a simple type, as well.
                enumerationValues = doc.selectNodes("/"
                        + prefix + "schema/"
                        + prefix + "complexType[@name='" + typeStr + "']//"
                        + prefix + "enumeration[@value] |"
                        + "/" + prefix + "schema/"
                        + prefix + "simpleType[@name='" + typeStr + "']//"
                        + prefix + "enumeration[@value]"
                        );

                if (enumerationValues.isEmpty()) {
                    Element extSchemaNode = (Element) doc.selectSingleNode("/"
                            + prefix + "schema/" +
                            prefix + "complexType[@name='" + typeStr + "']//"
                            + prefix + "extension");
                    if (extSchemaNode != null) {
                        String base = extSchemaNode.attributeValue("base");
                        if (base.indexOf(":") > -1) {
                            base = base.substring(base.indexOf(":") + 1);
                        }
                        enumerationValues = doc.selectNodes("/"
                                + prefix + "schema/"
                                + prefix + "complexType[@name='" + base + "']//"
                                + prefix + "enumeration[@value] |"
                                + "/" + prefix + "schema/"
                                + prefix + "simpleType[@name='" + base + "']//"
                                + prefix + "enumeration[@value]"
                                );
                    }
                }
            } else {
                // Look for inline enumerations
                enumerationValues = schemaNode.selectNodes("./"
                        + prefix + "restriction/"
                        + prefix + "enumeration[@value]");
            }
        }

        Iterator i = enumerationValues.iterator();
        // The selected enumeration elements are replaced by a new list holding only their value
        // strings.
        enumerationValues = new ArrayList();
        while (i.hasNext()) {
            enumerationValues.add(((Element) i.next()).attribute("value").getValue());
        }
        return enumerationValues;
    }

    public static String getNext16DigitValue() {
        return "";
    }

    /**
     * dom4j's content() list is backed by the element, so adding to it inserts the node into
     * target. The position counts all content, including text and whitespace nodes, not just
     * elements. An index outside 0..size throws IndexOutOfBoundsException.
     */
    public static void insertNodeAt(Node n, Element target, int position) {
        target.content().add(position, n);
    }

    /**
     * Places node directly before matchNode within target's content, or appends it when matchNode
     * is not a child of target.
     */
    public static void insertNodeAt(Node node, Element target, Node matchNode) {
        List list = target.content();
        int index = target.indexOf(matchNode);
        if (index > -1) {
            list.add(index, node);
        } else {
            list.add(node);
        }
    }

    /**
     * Inserts node into target in the order the schema declares, using dom4j's backed elements()
     * or attributes() list. A node that is not an Element is treated as an attribute. Nothing is
     * inserted when either argument is null or target's path has no declaration.
     */
    public void insertNode(Node node, Element target) {
        if ((node == null) || (target == null)) {
            return;
        }

        Element schemaNode = getSchemaElementForPath(target.getPath());
        if (schemaNode == null) {
            return;
        }
        boolean found = false;
        // When the declaration has a named type, the order is read from that type's definition
        // instead of the declaration.
        Element definitionNode = getSchemaElementDefinition(schemaNode);
        if (definitionNode != null) {
            schemaNode = definitionNode;
        }
        String defPrefix = prefix(schemaNode);

        List schemaOrder;
        List loadedOrder;
        Element schemaOrderNode;

        if (node instanceof Element) {
            loadedOrder = target.elements();
            schemaOrder = schemaNode.selectNodes("./" + defPrefix + "sequence/" +
                    defPrefix + "element");

        } else {
            loadedOrder = target.attributes();
            schemaOrder = schemaNode.selectNodes("./" + defPrefix + "attribute");
        }

        Iterator it = schemaOrder.iterator();
        if (it.hasNext()) {
            schemaOrderNode = (Element) it.next();
        } else {
            schemaOrderNode = null;
        }
        // Walks existing children while moving a cursor through the schema order. For sequence
        // a,b,c with children a,c, inserting b: child a matches a. For c, the cursor passes b,
        // setting found, and b is inserted before c. With children a,b,c, the existing b is
        // skipped and the new b goes before c. Once found is set, the cursor stops moving.
        for (int i = 0; i < loadedOrder.size(); i++) {
            Node listNode = (Node) loadedOrder.get(i);
            boolean matched = false;
            while ((!matched) && !found && (schemaOrderNode != null)) {
                String listName = listNode.getName();
                String nodeName = node.getName();
                String typeName = schemaOrderNode.attributeValue("name");

                // Reference declarations carry no name, so the local part of the ref is compared
                // instead.
                if (typeName == null) {
                    typeName = schemaOrderNode.attributeValue("ref");
                    int index = typeName.indexOf(":");
                    if (index > -1) {
                        typeName = typeName.substring(typeName.indexOf(":") + 1);
                    }
                }
                if ((typeName != null) && (typeName.equals(nodeName))) {
                    //We've found our typeName, but we haven't added it to the list
                    // in the correct order.  We'll use the next/that typeName in order
                    // to figure out the correct spot.
                    found = true;
                }

                if ((typeName != null) && (typeName.equals(listName))) {
                    matched = true;
                } else {
                    if (it.hasNext()) {
                        schemaOrderNode = (Element) it.next();
                    } else {
                        schemaOrderNode = null;
                    }
                }
            }
            if (found && (!listNode.getName().equals(node.getName()))) {
                loadedOrder.add(i, node);
                return;
            }
        }
        // Reached when the new node's declaration was never passed, or nothing followed it, so the
        // node goes at the end.
        loadedOrder.add(node);
    }

    /**
     * Only elements have occurrence bounds here; attributes and paths without a declaration give
     * 1. A missing maxOccurs gives 1, "unbounded" gives Integer.MAX_VALUE (the same as UNBOUNDED),
     * and "5" gives 5. An unparseable value is reported on standard output and gives 1.
     */
    public int maxNodes(Node n) {
        String fullPath = n.getPath();
        Element schemaNode = getSchemaElementForPath(fullPath);
        if ((schemaNode != null) && (n instanceof Element)) {
            String maxOccurs = schemaNode.attributeValue("maxOccurs");
            if (maxOccurs != null) {
                if (maxOccurs.equals("unbounded")) {
                    return Integer.MAX_VALUE;
                } else {
                    try {
                        return Integer.parseInt(maxOccurs);
                    } catch (NumberFormatException e) {
                        System.out.println("Invalid value for maxOccurs in the schema document. " + e);
                        return 1;
                    }
                }
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * For elements, minOccurs is parsed, with 1 when it is missing, empty or unparseable. For
     * attributes, only use="optional" gives 0; any other or missing use gives 1, as does a path
     * without a declaration.
     */
    public int minNodes(Node n) {
        String fullPath = n.getPath();
        Element schemaNode = getSchemaElementForPath(fullPath);
        if (schemaNode != null) {
            if (n instanceof Element) {
                String minOccurs = schemaNode.attributeValue("minOccurs");
                if ((minOccurs != null) && (!minOccurs.equals(""))) {
                    try {
                        return Integer.parseInt(minOccurs);
                    } catch (NumberFormatException e) {
                        System.out.println("Invalid value for \"minOccurs\" in element: " + n.getName() + '\n' + e);
                        return 1;
                    }
                } else {
                    return 1;
                }
            } else {
                // It's an Attribute
                String use = schemaNode.attributeValue("use");
                if ((use != null) && use.equals("optional")) {
                    return 0;
                } else {
                    return 1;
                }
            }
        } else {
            return 1;
        }

    }

    /**
     * Counts novaNode's child elements with the same name as n, or gives 1 when an attribute of
     * that name is present. Other node kinds and a null novaNode give 0.
     */
    public int countNodes(Node n, Element novaNode) {
        if (novaNode == null) {
            return 0;
        }
        if (n instanceof Element) {
            return novaNode.elements(n.getName()).size();
        } else if (n instanceof Attribute) {
            if (novaNode.attribute(n.getName()) != null) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Turns a namespace prefix into an XPath step prefix: "xs" gives "xs:", while an element in a
     * default namespace gives "" so names stay bare.
     */
    private static String prefix(Element doc) {
        String prefix = doc.getNamespacePrefix();
        if (prefix.length() > 0) {
            prefix += ":";
        }
        return prefix;
    }

    /**
     * A document's prefix is taken from its root element.
     */
    private static String prefix(Document doc) {
        return prefix(doc.getRootElement());
    }
}
