/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project. Writes a DOM document as XML text, through the JDK's
 * XML transformer, in one global encoding (default UTF-8; setWriterEncoding("DEFAULT") goes back to it).
 */
package com.synametrics.commons.util.config;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Node;

public class DOMWriter {
	private static String encoding = "UTF-8";

	private DOMWriter() {
	}

	public static synchronized String getWriterEncoding() {
		return encoding;
	}

	/** Sets the encoding of written files; "DEFAULT" restores UTF-8. */
	public static synchronized void setWriterEncoding(String enc) {
		encoding = enc.equals("DEFAULT") ? "UTF-8" : enc;
	}

	/** Writes node (the document) to result in the writer encoding. */
	static void write(Node node, Result result) throws TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, getWriterEncoding());
		t.transform(new DOMSource(node), result);
	}
}
