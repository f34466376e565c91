package jp.co.sellerex.camerakit.internal;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Turns a camera's XML reply into maps: {root name: value}, where an element with children or
 * attributes is a LinkedHashMap, repeated siblings an ArrayList and a leaf its text.
 */
public class XmlMapParser {

    /**
     * Returns null when the data is not well-formed XML.
     */
    public LinkedHashMap<String, Object> parseXml(byte[] data) {
        // Null data gives null, the same answer as malformed XML, so callers cannot tell the two
        // apart.
        if (data == null) {
            return null;
        }
        try {
            // Any failure of the factory, the builder or the parse is caught below and also turns
            // into null.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data)).getDocumentElement();
            LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
            // The result always has exactly one key, the root's tag name: <a><b>1</b></a> gives
            // {a={b=1}}.
            result.put(root.getTagName(), valueOf(root));
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Attributes and child elements share one map, so a child named like an attribute is merged
     * with it into a list. The result is only ever a map or a String, never a list.
     */
    @SuppressWarnings("unchecked")
    private static Object valueOf(Element element) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Text, comments and whitespace between child elements are skipped; such text is lost
            // once the element has any child element or attribute.
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = child.getNodeName();
            Object value = valueOf((Element) child);
            Object existing = map.get(name);
            // Values are never null here, so null means the name has not been seen yet.
            if (existing == null) {
                map.put(name, value);
            } else if (existing instanceof ArrayList) {
                ((ArrayList<Object>) existing).add(value);
            } else {
                // A second sibling of the name turns the single value into a list in document
                // order; later ones are appended above. Since valueOf never returns an ArrayList,
                // one found in the map always came from here.
                ArrayList<Object> list = new ArrayList<Object>();
                list.add(existing);
                list.add(value);
                map.put(name, list);
            }
        }
        // A leaf gives its text: <iso>Auto</iso> gives "Auto" and an empty <iso/> gives "".
        return map.isEmpty() ? element.getTextContent() : map;
    }

    /**
     * The value as a map, or null when it is not one.
     */
    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, Object> asMap(Object value) {
        // A leaf's String gives null here, as does null.
        return value instanceof LinkedHashMap ? (LinkedHashMap<String, Object>) value : null;
    }

    /**
     * The value as a list: a list as it is, one value as a list of one, null as null.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> toList(Object value) {
        // Lets callers treat one child and repeated siblings alike: a lone map becomes a list of
        // one. Null is returned as it is, not as an empty list.
        if (value == null || value instanceof List) {
            return (List<Object>) value;
        }
        List<Object> list = new ArrayList<Object>();
        list.add(value);
        return list;
    }
}
