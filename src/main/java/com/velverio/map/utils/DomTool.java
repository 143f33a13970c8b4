/*
 * Static helpers that find elements by tag and parse their text or attributes, turning every
 * failure into the caller's default instead of an exception.
 */
package com.velverio.map.utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads values out of a DOM tree. Missing elements or attributes, and values that do not parse,
 * give the default.
 */
public class DomTool {

    public static Element getFirstElement(Element parent, String tag) {
        // getElementsByTagName searches all descendants in document order, not only direct
        // children.
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    public static String getFirstElementValue(Element parent, String tag) {
        Element element = getFirstElement(parent, tag);
        // The text is trimmed, so whitespace and line breaks around a value in the XML do not
        // affect parsing.
        return element == null ? null : element.getTextContent().trim();
    }

    public static int getFirstElementInt(Element parent, String tag, int defaultValue) {
        try {
            // A missing element leads to parseInt(null), whose NumberFormatException falls through
            // to the default.
            return Integer.parseInt(getFirstElementValue(parent, tag));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static double getFirstElementDouble(Element parent, String tag, double defaultValue) {
        try {
            return Double.parseDouble(getFirstElementValue(parent, tag));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static NodeList getNodeList(Element parent, String tag) {
        return parent.getElementsByTagName(tag);
    }

    public static double getAttributeDouble(Element element, String name, double defaultValue) {
        try {
            // getAttribute returns an empty string for a missing attribute; that does not parse,
            // so the default is returned.
            return Double.parseDouble(element.getAttribute(name));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Reads text such as "0xFF00FF00" as an unsigned hexadecimal number.
     */
    public static long getAttributeHex(Element element, String name, long defaultValue) {
        try {
            String value = element.getAttribute(name).trim();
            if (value.startsWith("0x") || value.startsWith("0X")) {
                value = value.substring(2);
            }
            // 0xFF00FF00 parses to 4278255360, which is positive in a long. FFFFFFFFFFFFFFFF
            // exceeds Long.MAX_VALUE, so it throws and gives the default.
            return Long.parseLong(value, 16);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
