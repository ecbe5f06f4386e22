/*
 * Static DOM helpers: concatenate a node's direct text children, find a node by XPath with Xalan's
 * XPathAPI and return its text, and serialize a Document with Xerces' XMLSerializer.
 */
package com.jallavan.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.TransformerException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

	/**
	 * Only direct TEXT_NODE children count, so nested element text and CDATA are skipped. Example:
	 * <a>x<b>y</b>z</a> gives "xz". A null node gives null, and a node with no text children gives
	 * "".
	 */
	public static String getNodeText(Node node) {
		if (node == null) {
			return null;
		}
		NodeList list = node.getChildNodes();
		StringBuffer sb = new StringBuffer();
		for (int i = 0, size = list.getLength(); i < size; i++) {
			if (list.item(i).getNodeType() == Node.TEXT_NODE) {
				sb.append(list.item(i).getNodeValue());
			}
		}
		return sb.toString();
	}

	public static String findNodeText(Node node, String name) {
		try {
			// No match yields null from selectSingleNode and so null here; a bad expression prints
			// its stack trace and returns null.
			return getNodeText(XPathAPI.selectSingleNode(node, name));
		}
		catch (TransformerException tfe) {
			tfe.printStackTrace();
			return null;
		}
	}

	private XMLUtils() {
	}

	public static final void printDocument(Document doc, OutputStream out, int indent) throws IOException {
		if (out == null) {
			throw new IOException("Cannot write XML Document to null OutputStream.");
		}
		// A null document writes a message to the stream in place of XML.
		if (doc == null) {
			String msg = "Null Document -- cannot write contents.";
			out.write(msg.getBytes(), 0, msg.length());
			return;
		}
		OutputFormat format = new OutputFormat(doc);
		format.setIndent(indent);
		// An indent of zero or less turns indenting off.
		format.setIndenting(indent > 0 ? true : false);

		XMLSerializer serializer = new XMLSerializer(out, format);
		serializer.serialize(doc);
	}

}
