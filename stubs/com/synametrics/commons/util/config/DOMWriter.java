/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. Writes a DOM document as XML text, through the JDK's
 * XML transformer, in one global encoding (default UTF-8; setWriterEncoding("DEFAULT") goes back to it).
 */
package com.synametrics.commons.util.config;

import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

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
	static void write(Node node, OutputStream out) throws TransformerException {
		transform(node, new StreamResult(out));
	}

	/** The node as XML text. */
	static String print(Node node) {
		StringWriter w = new StringWriter();
		try {
			transform(node, new StreamResult(w));
		} catch (TransformerException e) {
			return "";
		}
		return w.toString();
	}

	private static void transform(Node node, Result result) throws TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, getWriterEncoding());
		t.transform(new DOMSource(node), result);
	}
}
