/*
 * Turns an XML string into a tree of Element nodes with an XmlPullParser, and lets callers find
 * nodes by tag name. Both tags and text runs become Element nodes. A text run is kept as a leaf
 * child whose key is the text itself, and getValue reads it back from there.
 */
package net.zalvovan.m.billing.raven.helper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser
{
	/**
	 * Inner, non-static class, so each node is tied to the XMLParser that parse was called on.
	 */
	public class Element {
		private String key;
		private List<Element> items;
		
		public Element(String key) {
			this.key = key;
			this.items = new ArrayList<Element>();
		}
		
		public void addItem(Element item) {
			items.add(item);
		}
		
		/**
		 * Searches depth-first, parent before children, ignoring case on the key, and returns the
		 * first match or null.
		 */
		public Element search(String sKey) {
			if (this.key.equalsIgnoreCase(sKey))
				return this;
			
			for (Element el : items) {
				Element res = el.search(sKey);
				if (res != null)
					return res;
			}
			
			return null;
		}
		
		public String getKey() {
			return key;
		}
		
		public int getItemSize() {
			return items.size();
		}
		
		public List<Element> getItemList() {
			return items;
		}
		
		/**
		 * Returns the key of the first child, so for <a>7</a> the result is "7". It is null only
		 * when the element has no children.
		 */
		public String getValue() {
			if (items.size() == 0)
				return null;
			
			return items.get(0).key;
		}
	}
	
	public Element parse(String input) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(input));
		
		int eventType = xpp.getEventType();
		boolean start = false;
		Element element = null;
		// stack of open parent elements
		List<Element> parentElement = null;
		// The element that new children and text are added to. It is restored from the stack on
		// each end tag.
		Element curElement = null;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			Element newEl;
			
			String sTag;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				sTag = xpp.getName();
				
				if (!start) {
					start = true;
					element = newEl = new Element(sTag);
					curElement = element;
					parentElement = new ArrayList<XMLParser.Element>();
				} else {
					newEl = new Element(sTag);
					curElement.addItem(newEl);
					parentElement.add(curElement);
					curElement = newEl;
				}
				
				break;
			case XmlPullParser.END_TAG:
				sTag = xpp.getName();
				// When the root closes the stack is empty, so curElement stays on the root.
				int size = parentElement.size() - 1;

				if (size >= 0) {
					curElement = parentElement.get(size);
					parentElement.remove(size--);
				}
				break;
			case XmlPullParser.TEXT:
				sTag = xpp.getText();
				newEl = new Element(sTag);
				curElement.addItem(newEl);
				break;
			}
			
			eventType = xpp.next();
		}
		
		return element;
	}
}
