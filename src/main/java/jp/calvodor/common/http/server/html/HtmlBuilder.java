/*
 * Builds a small HTML page as a DOM tree and serializes it to a string. The constructor creates an
 * html root holding a header element and a body. Every add method appends a new element to the end
 * of the body, so the page shows them in call order, and toHtml turns the whole tree into text.
 */
package jp.calvodor.common.http.server.html;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * HTML builder.
 */
public final class HtmlBuilder {

	private Document document;

	private Element root;
	private Element header;
	private Element body;

	/**
	 * インスタンス構築.
	 * @throws ParserConfigurationException
	 */
	public HtmlBuilder() throws ParserConfigurationException {
		// CHECKSTYLE:OFF
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		final DocumentBuilder db = dbf.newDocumentBuilder();
		document = db.newDocument();

		root = document.createElement("html");
		document.appendChild(root);

		header = document.createElement("header");
		body = document.createElement("body");

		root.appendChild(header);
		root.appendChild(body);
		// CHECKSTYLE:ON
	}

	/**
	 * Creates the element from this builder's document and appends it as the last child, since DOM
	 * nodes must belong to the same document as their parent.
	 */
	private Element createChild(Element parent, String tagName) {
		final Element result = document.createElement(tagName);
		parent.appendChild(result);
		return result;
	}

	/**
	 * 文字列化する.
	 *
	 * @return 文字列
	 * @throws TransformerException
	 */
	public final String toHtml() throws TransformerException {
		// CHECKSTYLE:OFF
		final StringWriter writer = new StringWriter();
		final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		final Transformer transformer = transformerFactory.newTransformer();
		final DOMSource source = new DOMSource(document);
		final StreamResult result = new StreamResult(writer);
		// A Transformer without a stylesheet copies the tree unchanged into the StringWriter;
		// escaping of text and attribute values is left to it.
		transformer.transform(source, result);

		return writer.toString();
		// CHECKSTYLE:ON
	}

	/**
	 * 見出し追加.
	 *
	 * @param text 見出しテキスト
	 * @return Element
	 */
	public final Element addHeading(String text) {
		final Element result = document.createElement("h1");
		// setTextContent stores the text as a text node, so markup characters in it are escaped on
		// output rather than parsed.
		result.setTextContent(text);
		body.appendChild(result);
		return result;
	}

	/**
	 * 改行追加.
	 * @return Element
	 */
	public final Element addLineBreak() {
		return createChild(body, "br");
	}

	/**
	 * リンク追加.
	 *
	 * @param url URL
	 * @param text リンクテキスト
	 * @return Element
	 */
	public final Element addLink(String url, String text) {
		final Element result = createChild(body, "a");
		result.setAttribute("href", url);
		result.setTextContent(text);
		return result;
	}

}
