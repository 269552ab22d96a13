/*
 * Loads XML from a stream or a string, requires its root element to be named Configurations, and
 * exposes the tree through GDXMLElement wrappers around DOM nodes. A stream payload may be a JSON
 * object whose content key holds the XML and whose version key overrides the root's version
 * attribute; any other payload is taken as the XML itself. parse builds the DOM and wraps the
 * root, which isLoaded, attribute and childElement then read. content writes the XML and version
 * back into that JSON shape, so its output can be loaded again.
 */
package com.galvivan.basecomponents;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GDXMLDocument extends GDBase {
	String rootElementName;
	GDXMLElement xmlRootElement = null;

	String xmlContent = null;
	String version = null;

	/**
	 * The wrapped node may be null or a non-Element, such as a text node from
	 * childElements(false). Each accessor then falls back to null, "", false or -1 instead of
	 * failing.
	 */
	public class GDXMLElement extends GDBase {
		Node xmlElement;
		Node parent;
		/**
		 * Position of this node in the parent's getElementsByTagName(name()) list; it is set by
		 * nextSibling and is 0 for wrappers made anywhere else.
		 */
		int index = 0;

		public GDXMLElement(GDSessionContext sessionContext) {
			super(sessionContext);
		}

		public GDXMLElement (GDSessionContext sessionContext, Node element, Node parent) {
			this(sessionContext);
			this.xmlElement = element;
			this.parent = parent;
		}

		public String name() {
			return xmlElement != null ? xmlElement.getNodeName() : null;
		}
		
		public String toString() {
			if (xmlElement == null) {
				return "empty element";
			}
			String str = name();
			// attribute returns "" when the attribute is missing, hence the isEmpty check; an Item
			// with id 7 prints "Item/ID=7".
			String id = attribute("id");
			if (id != null && !id.isEmpty()) {
				str += "/ID=" + id;
			}
			return str;
		}
		
		public boolean hasChildern() {
			return xmlElement != null ? xmlElement.hasChildNodes() : false;
		}
		
		public boolean isElement() {
			return xmlElement instanceof Element;
		}
		
		public short nodeType() {
			return xmlElement != null ? xmlElement.getNodeType() : -1;
		}
		
		public NamedNodeMap attributes() {
			return xmlElement != null ? xmlElement.getAttributes() : null;
		}
		
		public GDXMLElement firstChild() {
			if (xmlElement != null && xmlElement.hasChildNodes()) {
				Node childNode = xmlElement.getFirstChild();
				// Skips text and comment nodes, such as the whitespace between tags, to reach the
				// first real element.
				while (childNode != null && !(childNode instanceof Element)) {
					childNode = childNode.getNextSibling();
				}
				if (childNode != null) {
					return new GDXMLElement(sessionContext, childNode, xmlElement);
				} else {
					sessionContext.LogInfo("Failed getting first child (no element child)");
					return null;
				}
			}
			sessionContext.LogInfo("Failed getting first child");
			return null;
		}

		public GDXMLElement nextSibling() {
			if (parent == null || !(parent instanceof Element)) { 
				return null;
			}
			
			// getElementsByTagName searches every descendant of the parent in document order, not
			// just direct children. From index 0, the call returns item(1) with index 1; with a
			// list of length 2, the next call returns null.
			NodeList fellowElements = ((Element)parent).getElementsByTagName(name());
			if (fellowElements.getLength() <= index + 1) {
				return null;
			} else {
				GDXMLElement e = new GDXMLElement(sessionContext, fellowElements.item(index + 1), parent);
				e.index = index + 1;
				return e;
			}
		}

		public boolean hasAttributes() {
			return xmlElement != null ? xmlElement.hasAttributes() : false;
		}
		
		/**
		 * Returns "" both when the attribute is missing and when the node is not an Element. The
		 * document-level attribute returns null only when nothing is loaded.
		 */
		public String attribute(String key) {
			if (xmlElement != null && xmlElement instanceof Element) {
				Element thisXmlElement = (Element) xmlElement;
				if (thisXmlElement.hasAttribute(key)) {
					return thisXmlElement.getAttribute(key);
				}
			}
			return "";
		}

		public ArrayList<GDXMLElement> childElements() {
			return childElements(null, true);
		}

		public ArrayList<GDXMLElement> childElements(boolean elementsOnly) {
			return childElements(null, elementsOnly);
		}
		
		public ArrayList<GDXMLElement> childElements(String elementName) {
			return childElements(elementName, true);
		}

		/**
		 * With a name, matches come from all descendants at any depth; with null, only direct
		 * children are listed. When elementsOnly is set, whitespace-only text is skipped silently,
		 * and other non-element nodes are logged and dropped. With it off, every node is kept,
		 * whitespace included.
		 */
		public ArrayList<GDXMLElement> childElements(String elementName, boolean elementsOnly) {
			NodeList childNodes = null;
			if (xmlElement != null && xmlElement instanceof Element) {
				Element thisXmlElement = (Element) xmlElement;
				if (elementName != null) {
					childNodes = thisXmlElement.getElementsByTagName(elementName);
				} else {
					childNodes = thisXmlElement.getChildNodes();
				}
			}

			ArrayList<GDXMLElement> list = new ArrayList<GDXMLElement>();
			if (childNodes != null && childNodes.getLength() != 0) {
				Node child;
				for (int i = 0 ; i < childNodes.getLength() ; ++i) {
					child = childNodes.item(i);
					if (elementsOnly && child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
						continue;
					}
					if (elementsOnly && !(child instanceof Element)) {
						sessionContext.LogError("child is not element (parent " + xmlElement.getNodeName() + ") : " + child.getNodeName() + "/" + child.getNodeType() + "/" + child.getNodeValue());
					} else {
						list.add(new GDXMLElement(sessionContext, child, xmlElement));
					}
				}
			}
			
			return list;
		}
		
		public boolean hasChildElement(String elementName) {
			Element thisXmlElement = null;
			if (xmlElement instanceof Element) {
				thisXmlElement = (Element) xmlElement;
			}
			NodeList childElements = thisXmlElement != null ? thisXmlElement.getElementsByTagName(elementName) : null;
			return childElements != null && childElements.getLength() > 0;
		}

		/**
		 * Returns the first match in document order at any depth. Its parent field is set to this
		 * element even when the match sits deeper, so nextSibling searches from here.
		 */
		public GDXMLElement childElement(String elementName) {
			Element thisXmlElement = null;
			if (xmlElement instanceof Element) {
				thisXmlElement = (Element) xmlElement;
			}
			NodeList childElements = thisXmlElement != null ? thisXmlElement.getElementsByTagName(elementName) : null;
			return childElements != null && childElements.getLength() > 0 ? new GDXMLElement(sessionContext, childElements.item(0), xmlElement) : null;
		}
		
		public GDXMLElement nextSibling(String elementName) {
			// Steps only when this element's name equals elementName; otherwise returns null.
			return name().equals(elementName) ? nextSibling() : null;
		}
		
		public String text() {
			// getTextContent joins the text of all descendants, whereas value() is null for
			// element nodes.
			return xmlElement != null ? xmlElement.getTextContent() : "";
		}
		
		public String value() {
			return xmlElement != null ? xmlElement.getNodeValue() : "";
		}
		
	}
	
	public GDXMLDocument(GDSessionContext sessionContext) {
		super(sessionContext);
		// Fixed root name that parse checks for.
		rootElementName = "Configurations";
	}

	public boolean isLoaded() {
		return xmlRootElement != null;
	}

	/**
	 * Clears first, so a failed load leaves the document not loaded; a null stream returns that
	 * way with no error. Any failure, including one from parse, is logged and rethrown with the
	 * exception class name.
	 */
	public void load(InputStream iStream) throws GDException {
		clear();
		if (iStream == null) {
			return;
		}
		try {
			String filePayload = streamToString(iStream);
			JSONObject json = null;
			try {
				json = new JSONObject(filePayload);
			} catch (JSONException e) {
			}
			if (json != null && json.has("content")) {
				xmlContent = json.getString("content");
			} else {
				xmlContent = filePayload;
			}
			parse();

			// Runs after parse, because parse resets version and then sets it from the root
			// attribute; a JSON version overrides that.
			if (json != null && json.has("version")) {
				version = json.getString("version");
			}
		} catch (Exception e) {
			sessionContext.LogError(e);
			throw new GDException(sessionContext, "Failed loading XML file (" + e.getClass().getName() + "): " + e.getMessage());
		}
	}

	/**
	 * No JSON unwrapping here; version comes only from the root attribute.
	 */
	public void load(String xmlStr) throws GDException {
		clear();
		xmlContent = xmlStr;
		parse();
	}

	private void parse() throws GDException {
		if (xmlContent == null || xmlContent.isEmpty()) {
			throw new GDException(sessionContext, "Trying to parse an empty XML");
		}

		version = null;
		Document doc;
		try {
			InputStream iStream = new ByteArrayInputStream(xmlContent.getBytes());
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// block external entities where the parser supports it
			try {
				// If the factory rejects these features, the exception is ignored and parsing goes
				// ahead with the parser's defaults.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(iStream);
		} catch (Exception e) {
			throw new GDException(sessionContext, "Failed parsing XML: " + e.getLocalizedMessage());
		}
		Element rootElement = doc.getDocumentElement();
		// Exact, case-sensitive match against rootElementName.
		if (rootElement == null || !rootElement.getTagName().equals(rootElementName)) {
			throw new GDException(sessionContext, "Can't find root element name " + rootElementName);
		}
		xmlRootElement = new GDXMLElement(sessionContext, rootElement, null);
		if (!isLoaded()) {
			throw new GDException(sessionContext, "Empty element");
		}
		// attribute gives "" when the root has no version attribute, so version becomes "", not
		// null.
		version = attribute("version");
	}

	/**
	 * Reads 1 KB chunks until read returns -1, then decodes the bytes as UTF-8; the stream is not
	 * closed here.
	 */
	public String streamToString(InputStream inputStream) throws GDException {
		try {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
			    result.write(buffer, 0, length);
			}

			return result.toString("UTF-8");
		} catch (Exception e) {
			throw new GDException(sessionContext, "streamToString failed (" + e.getClass().getName() +"): " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Drops only the root, so isLoaded turns false; xmlContent and version stay until the next
	 * load overwrites them.
	 */
	public void clear() {
		xmlRootElement = null;
	}

	public String attribute(String key) {
		return xmlRootElement != null ? xmlRootElement.attribute(key) : null;
	}

	public GDXMLElement childElement(String elementName) {
		return xmlRootElement != null ? xmlRootElement.childElement(elementName) : null;
	}
	
	/**
	 * Returns null until a load succeeds; otherwise gives the same {"content", "version"} shape
	 * that load(InputStream) accepts.
	 */
	public String content() {
		if (!isLoaded()) {
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("content", xmlContent);
			json.put("version", version);

			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}

}
