package com.example.user.AOmodel3D.util.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an XML node.
 *
 * This class does not provide any method to create or serialize XML nodes. It
 * is intended to be used only for reading XML data and it allows retrieving
 * values stored in attributes and child XML nodes.
 *
 */
public class XmlNode {

    private String name;
    private String data;
    /**
     * Both maps stay null until the first addAttribute or addChild call, so every reader checks
     * for null before using them.
     */
    private Map<String, String> attributes;
    /**
     * Children are grouped by element name, and each list keeps the order in which addChild was
     * called.
     */
    private Map<String, List<XmlNode>> childNodes;

    /**
     * Creates a new node.
     *
     * @param name
     *            Node name.
     */
    protected XmlNode(String name) {
        this.name = name;
    }

    /**
     * Gets this node name.
     *
     * @return Node name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the string data stored in this node directly.
     *
     * @return The string data stored in this node directly.
     */
    public String getData() {
        return data;
    }

    /**
     * Gets the value of this node attributes that matches the given name.
     *
     * @param name
     *            The attribute name.
     * @return The attribute value or null if this attribute wasn't found.
     */
    public String getAttribute(String name) {

        if (attributes != null) {
            return attributes.get(name);
        } else {
            return null;
        }
    }

    /**
     * Retrieves the first sub-node that matches the given name.
     *
     * @param name
     *            Name of the sub-node to retrieve.
     * @return First sub-node with the given name.
     */
    public XmlNode getChild(String name) {

        XmlNode child = null;

        if (childNodes != null) {

            List<XmlNode> childList = childNodes.get(name);

            // A name with an empty list is treated the same as an absent name, and the result is
            // null.
            if (childList != null && !childList.isEmpty()) {
                child = childList.get(0);
            }
        }

        return child;
    }

    /**
     * Retrieves the first sub-node that matches the given node name and has the
     * given attribute with the given value as well.
     *
     * @param name
     *            Name of the sub-node to retrieve.
     * @param attributeName
     *            Name of the attribute to find.
     * @param attributeValue
     *            Value of the attribute to find.
     * @return The first sub-node that matches the given node name and has the
     *         given attribute with the given value.
     */
    public XmlNode getChildWithAttribute(String name, String attributeName,
                                         String attributeValue) {

        XmlNode child = null;
        List<XmlNode> childList = getChildren(name);

        if (childList != null && !childList.isEmpty()) {

            for (XmlNode childNode : childList) {

                // equals is called on attributeValue, so a child without the attribute (null) just
                // fails to match; attributeValue itself must not be null.
                if (attributeValue.equals(childNode
                        .getAttribute(attributeName))) {

                    child = childNode;
                    break;
                }
            }
        }

        return child;
    }

    /**
     * Retrieves all of this node's sub-nodes that match the given name.
     *
     * @param name
     *            Name of the sub-node to retrieve.
     * @return All of this node's sub-nodes that match the given name.
     */
    public List<XmlNode> getChildren(String name) {

        // When the name exists, this returns the list stored in the map, so changes to it change
        // this node; otherwise it returns a new empty list that is not stored.
        List<XmlNode> result = null;

        if (childNodes != null) {
            result = childNodes.get(name);
        }

        if (result == null)
            result = new ArrayList<XmlNode>();


        return result;
    }

    /**
     * Adds an attribute to this XML node.
     *
     * @param name
     *            Name of the attribute.
     * @param value
     *            Value of the attribute.
     */
    protected void addAttribute(String name, String value) {

        if (attributes == null) {
            attributes = new HashMap<String, String>();
        }

        // A repeated attribute name replaces the earlier value.
        attributes.put(name, value);
    }

    /**
     * Adds a new sub-node to this one.
     *
     * @param child
     *            Node to add.
     */
    protected void addChild(XmlNode child) {

        if (childNodes == null) {
            childNodes = new HashMap<String, List<XmlNode>>();
        }

        // Children are keyed by child.name, so a null name is a valid key in the HashMap.
        List<XmlNode> namedChildren = childNodes.get(child.name);

        if (namedChildren == null) {
            namedChildren = new ArrayList<XmlNode>();
            childNodes.put(child.name, namedChildren);
        }

        namedChildren.add(child);
    }

    /**
     * Sets this node inner data.
     *
     * @param data
     *            This node inner data to set.
     */
    protected void setData(String data) {
        // Each call replaces the previous data; nothing is appended.
        this.data = data;
    }
}
