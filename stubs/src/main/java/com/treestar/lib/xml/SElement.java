// Stand-in for the FensaZa host's XML element class: a plain in-memory XML element with attributes in order and child elements.
package com.treestar.lib.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SElement {
	private String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<SElement> children = new ArrayList<>();
	private SElement parent;
	private String text = "";

	public SElement(String name) {
		this.name = name;
	}

	/** Deep copy: attributes, text and all descendants; the copy has no parent. */
	public SElement(SElement other) {
		this.name = other.name;
		this.attributes.putAll(other.attributes);
		this.text = other.text;
		for (SElement child : other.children)
			addContent(new SElement(child));
	}

	public String getName() {
		return name;
	}

	public SElement getParentSElement() {
		return parent;
	}

	public void addContent(SElement child) {
		if (child.parent != null)
			child.parent.removeContent(child);
		child.parent = this;
		children.add(child);
	}

	public void removeContent(SElement child) {
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) == child) {
				children.remove(i);
				child.parent = null;
				return;
			}
		}
	}

	/** Removes the first child of this name. */
	public void removeChild(String childName) {
		SElement child = getChild(childName);
		if (child != null)
			removeContent(child);
	}

	public SElement getChild(String childName) {
		for (SElement child : children)
			if (child.name.equals(childName))
				return child;
		return null;
	}

	public List<SElement> getChildren() {
		return new ArrayList<>(children);
	}

	public List<SElement> getChildren(String childName) {
		List<SElement> result = new ArrayList<>();
		for (SElement child : children)
			if (child.name.equals(childName))
				result.add(child);
		return result;
	}

	/** Pre-order search of all descendants (not this element itself). */
	public SElement findAnyChildWithName(String childName) {
		for (SElement child : children) {
			if (child.name.equals(childName))
				return child;
			SElement found = child.findAnyChildWithName(childName);
			if (found != null)
				return found;
		}
		return null;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public void setAttribute(String key, String value) {
		if (value == null)
			attributes.remove(key);
		else
			attributes.put(key, value);
	}

	public boolean hasAttribute(String key) {
		return attributes.containsKey(key);
	}

	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	public void copyAttributes(SElement from) {
		attributes.putAll(from.attributes);
	}

	public String getString(String key) {
		String value = attributes.get(key);
		return value == null ? "" : value;
	}

	public void setString(String key, String value) {
		setAttribute(key, value);
	}

	public boolean getBool(String key) {
		return getBool(key, false);
	}

	public boolean getBool(String key, boolean def) {
		String value = attributes.get(key);
		if (value == null || value.trim().isEmpty())
			return def;
		return Boolean.parseBoolean(value.trim());
	}

	public void setBool(String key, boolean value) {
		attributes.put(key, Boolean.toString(value));
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int def) {
		String value = attributes.get(key);
		if (value == null)
			return def;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void setInt(String key, int value) {
		attributes.put(key, Integer.toString(value));
	}

	public double getDouble(String key, double def) {
		String value = attributes.get(key);
		if (value == null)
			return def;
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void setDouble(String key, double value) {
		attributes.put(key, Double.toString(value));
	}

	/** The element as XML text. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, "");
		return sb.toString();
	}

	private void write(StringBuilder sb, String indent) {
		sb.append(indent).append('<').append(name);
		for (Map.Entry<String, String> e : attributes.entrySet())
			sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue(), true)).append('"');
		if (children.isEmpty() && text.isEmpty()) {
			sb.append("/>\n");
			return;
		}
		sb.append('>');
		if (children.isEmpty()) {
			sb.append(escape(text, false)).append("</").append(name).append(">\n");
			return;
		}
		sb.append('\n');
		if (!text.isEmpty())
			sb.append(indent).append('\t').append(escape(text, false)).append('\n');
		for (SElement child : children)
			child.write(sb, indent + "\t");
		sb.append(indent).append("</").append(name).append(">\n");
	}

	private static String escape(String s, boolean attribute) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(attribute ? "&quot;" : "\""); break;
			case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
			case '\r': sb.append(attribute ? "&#13;" : "\r"); break;
			case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Parses XML text into an element tree. */
	public static SElement parse(String xml) throws IOException {
		return parse(new InputSource(new StringReader(xml)));
	}

	/** Reads an XML file into an element tree. */
	public static SElement read(File file) throws IOException {
		return parse(new InputSource(file.toURI().toString()));
	}

	/** Reads XML from a stream into an element tree. */
	public static SElement read(InputStream in) throws IOException {
		return parse(new InputSource(in));
	}

	private static SElement parse(InputSource source) throws IOException {
		// SAX keeps the attributes in document order
		final SElement[] root = new SElement[1];
		DefaultHandler handler = new DefaultHandler() {
			private SElement current;
			private final Deque<StringBuilder> texts = new ArrayDeque<>();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				SElement elem = new SElement(qName);
				for (int i = 0; i < attrs.getLength(); i++)
					elem.attributes.put(attrs.getQName(i), attrs.getValue(i));
				if (current == null)
					root[0] = elem;
				else
					current.addContent(elem);
				current = elem;
				texts.push(new StringBuilder());
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				texts.peek().append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				current.text = texts.pop().toString().trim();
				current = current.parent;
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Cannot parse XML: " + e.getMessage(), e);
		}
		return root[0];
	}
}
