package com.braberix.api;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The flat XML of the card reader's text messages: a root element holding one element a field.
 */
final class Parser {
	private Parser() {
	}

	/**
	 * Gives &lt;root&gt;&lt;key&gt;value&lt;/key&gt;...&lt;/root&gt;, the values escaped; a null map gives
	 * an empty root.
	 */
	static String mapToXML(String root, Map<String, ?> fields) {
		// The root and the keys go in unescaped, so they must already be valid XML names; only
		// values are escaped.
		StringBuilder xml = new StringBuilder("<").append(root).append(">");
		if (fields != null) {
			for (Map.Entry<String, ?> field : fields.entrySet()) {
				xml.append('<').append(field.getKey()).append('>')
						.append(escape(String.valueOf(field.getValue())))
						.append("</").append(field.getKey()).append('>');
			}
		}
		return xml.append("</").append(root).append(">").toString();
	}

	/**
	 * Gives the root's name under "topLevelElement" and each child element's text under its name.
	 */
	static Map<String, String> xmlToMap(String xml) {
		Map<String, String> map = new HashMap<>();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			// A child element of this name is put later and would overwrite the root's name.
			map.put("topLevelElement", root.getTagName());
			for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					// A repeated child name keeps only the last element's text; a nested element
					// gives all its text joined.
					map.put(child.getNodeName(), child.getTextContent());
				}
			}
		} catch (Exception e) {
			// Any failure, including null, empty or malformed input, comes out as
			// IllegalArgumentException.
			throw new IllegalArgumentException("Unable to read the XML: " + e.getMessage(), e);
		}
		return map;
	}

	private static String escape(String text) {
		// The ampersand goes first so the entities added after it are not escaped twice.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
