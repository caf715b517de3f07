/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. Base class of the XML configuration adapters: holds
 * one JAXP DOM document, reads it from a file or stream, saves it through DOMWriter and looks up
 * element text. Values: an absent element reads as null; an element without text (written with
 * an empty text node) reads as "".
 */
package com.synametrics.commons.util.config;

import com.synametrics.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigurationAdapter {
	protected Document document = null;

	private static DocumentBuilder newBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	/** Parses the XML file into document; false if it cannot be read or parsed. */
	public boolean readConfigFile(String path) {
		try {
			document = newBuilder().parse(new File(path));
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Cannot read configuration file " + path + ": " + e.getMessage());
			return false;
		}
	}

	/** Parses the XML stream into document (the stream is not closed); false on failure. */
	public boolean readConfig(InputStream in) {
		try {
			document = newBuilder().parse(in);
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Cannot read configuration: " + e.getMessage());
			return false;
		}
	}

	/** A new, empty document. */
	public Document createNewDocument() {
		try {
			return newBuilder().newDocument();
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Cannot create an XML document: " + e.getMessage());
			return null;
		}
	}

	/** Writes document to the file in DOMWriter's encoding; true on success. */
	public boolean saveDocument(String path) {
		OutputStream out = null;
		try {
			File parent = new File(path).getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			out = new FileOutputStream(path);
			DOMWriter.write(document, out);
			out.close();
			out = null;
			return true;
		} catch (Exception e) {
			LoggingFW.log(40000, this, "Cannot save " + path + ": " + e.getMessage());
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}

	/** document as XML text. */
	public String printDocument() {
		return document == null ? "" : DOMWriter.print(document);
	}

	/** Whitespace text node (new line, then one tab per level) for laying out the file. */
	public Node extraPadding(int level) {
		StringBuffer buf = new StringBuffer("\n");
		for (int i = 0; i < level; i++)
			buf.append('\t');
		return document.createTextNode(buf.toString());
	}

	/**
	 * First element named tag at most maxDepth levels below the document (level 1 is the root
	 * element, level 2 its children); shallower levels are searched first. null if absent.
	 */
	public Node goDeepAndGetElementNode(String tag, int maxDepth) {
		for (int depth = 1; document != null && depth <= maxDepth; depth++) {
			Node found = findAtDepth(document, tag, depth);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Node findAtDepth(Node parent, String tag, int depth) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (depth == 1) {
				if (child.getNodeName().equals(tag))
					return child;
			} else {
				Node found = findAtDepth(child, tag, depth - 1);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Text of the first element named tag in the document; null if absent. */
	public String getEmbeddedNodeValue(String tag) {
		if (document == null)
			return null;
		return getEmbeddedNodeValue(document.getElementsByTagName(tag).item(0));
	}

	/** Text held by the node ("" when it has none); null for a null node. */
	public String getEmbeddedNodeValue(Node node) {
		if (node == null)
			return null;
		StringBuffer buf = new StringBuffer();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (child.getNodeValue() != null)
					buf.append(child.getNodeValue());
			}
		}
		return buf.toString();
	}

	/** Text of the first element named tag below parent; null if absent. */
	public String getEmbeddedNodeValue(Node parent, String tag) {
		if (parent == null)
			return null;
		NodeList list;
		if (parent instanceof Element)
			list = ((Element) parent).getElementsByTagName(tag);
		else if (parent instanceof Document)
			list = ((Document) parent).getElementsByTagName(tag);
		else
			return null;
		return getEmbeddedNodeValue(list.item(0));
	}

	/** As getEmbeddedNodeValue(parent, tag), dflt if absent. */
	public String getEmbeddedNodeValue(Node parent, String tag, String dflt) {
		String value = getEmbeddedNodeValue(parent, tag);
		return value == null ? dflt : value;
	}

	/** Integer value of the first element named tag; dflt if absent or not a number. */
	public int getEmbeddedNodeValueInt(String tag, int dflt) {
		return toInt(getEmbeddedNodeValue(tag), dflt);
	}

	/** Integer value of the first element named tag below parent; dflt if absent or not a number. */
	public int getEmbeddedNodeValueInt(Node parent, String tag, int dflt) {
		return toInt(getEmbeddedNodeValue(parent, tag), dflt);
	}

	private static int toInt(String value, int dflt) {
		try {
			return value == null ? dflt : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
