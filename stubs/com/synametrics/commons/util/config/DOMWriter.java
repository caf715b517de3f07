/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. Writes a DOM document as XML text in one global
 * encoding (default UTF-8; setWriterEncoding("DEFAULT") goes back to it). The text is written
 * exactly as held in the DOM: an element without children is written as <tag/>, and characters
 * the encoding cannot hold, and carriage returns, as character references.
 */
package com.synametrics.commons.util.config;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DOMWriter {
	private static final String DEFAULT_ENCODING = "UTF-8";
	private static String encoding = DEFAULT_ENCODING;

	public static synchronized String getWriterEncoding() {
		return encoding;
	}

	/** Sets the encoding of written files; "DEFAULT" (or null/blank) restores UTF-8. */
	public static synchronized void setWriterEncoding(String enc) {
		if (enc == null || enc.trim().length() == 0 || enc.equalsIgnoreCase("DEFAULT"))
			encoding = DEFAULT_ENCODING;
		else
			encoding = enc.trim();
	}

	/** Writes node (usually the Document) to out in the writer encoding. */
	static void write(Node node, OutputStream out) throws IOException {
		String enc = getWriterEncoding();
		Writer w = new OutputStreamWriter(out, enc);
		write(node, w, enc);
		w.flush();
	}

	/** The node as XML text. */
	static String print(Node node) {
		StringWriter w = new StringWriter();
		try {
			write(node, w, getWriterEncoding());
		} catch (IOException e) {
			// a StringWriter does not fail
		}
		return w.toString();
	}

	private static void write(Node node, Writer w, String enc) throws IOException {
		CharsetEncoder encoder = Charset.forName(enc).newEncoder();
		if (node.getNodeType() == Node.DOCUMENT_NODE)
			w.write("<?xml version=\"1.0\" encoding=\"" + enc + "\"?>\n");
		writeNode(node, w, encoder);
		if (node.getNodeType() == Node.DOCUMENT_NODE)
			w.write("\n");
	}

	private static void writeNode(Node node, Writer w, CharsetEncoder encoder) throws IOException {
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE:
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child != node.getFirstChild())
					w.write("\n");
				writeNode(child, w, encoder);
			}
			break;
		case Node.ELEMENT_NODE:
			w.write("<" + node.getNodeName());
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				w.write(" " + attr.getNodeName() + "=\"");
				writeText(attr.getNodeValue(), w, encoder, true);
				w.write("\"");
			}
			if (node.getFirstChild() == null) {
				w.write("/>");
			} else {
				w.write(">");
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
					writeNode(child, w, encoder);
				w.write("</" + node.getNodeName() + ">");
			}
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			writeText(node.getNodeValue(), w, encoder, false);
			break;
		case Node.COMMENT_NODE:
			w.write("<!--" + node.getNodeValue() + "-->");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			w.write("<?" + node.getNodeName() + " " + node.getNodeValue() + "?>");
			break;
		default:
			break;
		}
	}

	private static void writeText(String text, Writer w, CharsetEncoder encoder, boolean attribute)
			throws IOException {
		if (text == null)
			return;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '&')
				w.write("&amp;");
			else if (c == '<')
				w.write("&lt;");
			else if (c == '>')
				w.write("&gt;");
			else if (c == '"' && attribute)
				w.write("&quot;");
			else if (c == '\r' || (attribute && (c == '\n' || c == '\t')))
				w.write("&#" + (int) c + ";");
			else if (c < 0x20 && c != '\n' && c != '\t')
				continue; // not allowed in XML 1.0
			else if (Character.isHighSurrogate(c) && i + 1 < text.length()
					&& !encoder.canEncode(text.substring(i, i + 2)))
				w.write("&#" + text.codePointAt(i++) + ";");
			else if (!Character.isSurrogate(c) && !encoder.canEncode(c))
				w.write("&#" + (int) c + ";");
			else
				w.write(c);
		}
	}
}
