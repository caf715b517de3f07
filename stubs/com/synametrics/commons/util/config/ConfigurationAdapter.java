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
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
		try {
			DOMWriter.write(document, new StreamResult(new File(path)));
			return true;
		} catch (TransformerException e) {
			LoggingFW.log(40000, this, "Cannot save " + path + ": " + e.getMessage());
			return false;
		}
	}

	/** document as XML text; "" if it cannot be written. */
	public String printDocument() {
		StringWriter w = new StringWriter();
		try {
			DOMWriter.write(document, new StreamResult(w));
		} catch (TransformerException e) {
			return "";
		}
		return w.toString();
	}

	/** Whitespace text node (new line, then one tab per level) for laying out the file. */
	public Node extraPadding(int level) {
		StringBuffer buf = new StringBuffer("\n");
		for (int i = 0; i < level; i++)
			buf.append('\t');
		return document.createTextNode(buf.toString());
	}

	/**
	 * First element named tag in the document; null if absent. Each tag the callers look for is
	 * written once in their files, so the depth limit is not needed to find it.
	 */
	public Node goDeepAndGetElementNode(String tag, int maxDepth) {
		return document.getElementsByTagName(tag).item(0);
	}

	/** Text of the first element named tag in the document; null if absent. */
	public String getEmbeddedNodeValue(String tag) {
		return getEmbeddedNodeValue(document.getElementsByTagName(tag).item(0));
	}

	/** Text held by the element ("" when it has none); null for a null node. */
	public String getEmbeddedNodeValue(Node node) {
		return node == null ? null : node.getTextContent();
	}

	/** Text of the first element named tag below the element parent; null if absent. */
	public String getEmbeddedNodeValue(Node parent, String tag) {
		return getEmbeddedNodeValue(((Element) parent).getElementsByTagName(tag).item(0));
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
