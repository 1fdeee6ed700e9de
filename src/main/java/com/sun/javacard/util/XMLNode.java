package com.sun.javacard.util;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An element of a descriptor file. The root element must be in the given namespace, and the
 * file is validated against the named schema found beside this class.
 */
public class XMLNode {

    private Object owner;
    private Element element;

    public XMLNode(Object owner, File file, String xsdName, String namespace) throws Exception {
        this.owner = owner;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        URL xsd = xsdName == null ? null : XMLNode.class.getResource(xsdName);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Throws on a syntax error and prints nothing.
        builder.setErrorHandler(new DefaultHandler());
        Document document = builder.parse(file);
        element = document.getDocumentElement();
        if (!namespace.equals(element.getNamespaceURI())) {
            throw new RootElementException("InvalidXmlsns", element.getNamespaceURI());
        }
        if (xsd != null) {
            // The root is the schema's first element; the validator throws on the first violation.
            Element root = (Element) builder.parse(xsd.toString())
                    .getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "element").item(0);
            if (!root.getAttribute("name").equals(localName(element))) {
                throw new RootElementException("WrongRootElementName", localName(element));
            }
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator()
                    .validate(new DOMSource(document));
        }
    }

    /**
     * A root element of another namespace or name. The key names the caller's error for it, and
     * the message is the namespace or name found.
     */
    public static class RootElementException extends Exception {

        private String key;

        public RootElementException(String key, String found) {
            super(found);
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private XMLNode(Object owner, Element element) {
        this.owner = owner;
        this.element = element;
    }

    /**
     * The child elements with the given local name, in document order.
     */
    public Vector<XMLNode> getChildNodes(String localName) {
        Vector<XMLNode> result = new Vector<XMLNode>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && localName.equals(localName(child))) {
                result.add(new XMLNode(owner, (Element) child));
            }
        }
        return result;
    }

    /**
     * The first child element with the given local name, or null.
     */
    public XMLNode getChildNode(String localName) {
        Vector<XMLNode> nodes = getChildNodes(localName);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    public String getAttribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public String getTextValue() {
        return element.getTextContent().trim();
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /**
     * The whole document as indented XML text.
     */
    @Override
    public String toString() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element.getOwnerDocument()), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
