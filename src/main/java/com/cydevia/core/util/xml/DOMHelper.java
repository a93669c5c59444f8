package com.cydevia.core.util.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DOMHelper {

    /**
     * @return the first direct child element of the given name, or null
     */
    public static Element getContainedElement(Element parent, String name) {
        List<Element> elements = getContainedElements(parent, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * @return the direct child elements of the given name
     */
    public static List<Element> getContainedElements(Element parent, String name) {
        List<Element> elements = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                elements.add((Element) n);
            }
        }
        return elements;
    }

    /**
     * @return the attribute's value, or null when the element has no such attribute
     */
    public static String getAttributeValue(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * @return the first direct child element of the given name, appended first when there is none
     */
    public static Element getOrCreateChildElement(Element parent, String name) {
        Element child = getContainedElement(parent, name);
        return (child != null) ? child : createChildElement(parent, name);
    }

    /**
     * @return a new element of the given name, appended to the parent
     */
    public static Element createChildElement(Element parent, String name) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
    }

    public static Document parseDocument(File file) throws IOException, ParserConfigurationException, SAXException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }
}
