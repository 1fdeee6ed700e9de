package com.sun.javacard.validator;

import java.io.File;
import java.util.ArrayList;

/**
 * An element of a descriptor file, as the validator reads it.
 */
public class XMLNode {

	private com.sun.javacard.util.XMLNode node;

	public XMLNode(PackageItem owner, File file, String xsdName, String namespace) throws Exception {
		node = new com.sun.javacard.util.XMLNode(owner, file, xsdName, namespace);
	}

	private XMLNode(com.sun.javacard.util.XMLNode node) {
		this.node = node;
	}

	public ArrayList<XMLNode> getChildNodes(String name) {
		ArrayList<XMLNode> ret = new ArrayList<XMLNode>();
		for (com.sun.javacard.util.XMLNode child : node.getChildNodes(name)) {
			ret.add(new XMLNode(child));
		}
		return ret;
	}

	/**
	 * The first child element of that name, or null.
	 */
	public XMLNode getChildNode(String name) {
		com.sun.javacard.util.XMLNode child = node.getChildNode(name);
		return child == null ? null : new XMLNode(child);
	}

	/**
	 * The attribute's value, or null when absent.
	 */
	public String getAttribute(String name) {
		return node.getAttribute(name);
	}

	public String getTextValue() {
		return node.getTextValue();
	}

	public String toString() {
		return node.toString();
	}
}
