/*
 * Models an XML document as a mutable tree in which the document node, elements, attributes, text
 * parts, comments and doctypes all use this one node type, told apart only by the type field. Each
 * node keeps its parent link and its child list in step, so a node sits in at most one list. The
 * path methods split a path into name and index parts with parsePath, then walk down with
 * getChild, and createPath builds any missing elements on the way. Child indexes in paths count
 * only same-named siblings. Formatting is delegated to XmlWriter.
 */
package com.obnodor.util.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A node of an XML tree: the document (declaration), an element, an attribute, a text part, a comment
 * or a doctype. Nodes are addressed with paths such as <code>/application/store/url</code>; a path part
 * may carry an index, e.g. <code>/web-app/servlet(2)</code>. Attributes are addressed like elements.
 */
public class XmlNode implements Cloneable
{
	/** The type of a comment node. */
	public static final short TYPE_COMMENT = 0;
	/** The type of an element node. */
	public static final short TYPE_NODE = 1;
	/** The type of an attribute node. */
	public static final short TYPE_ATTRIBUTE = 2;
	/** The type of a text part. */
	public static final short TYPE_TEXT = 3;
	/** The type of the document node, which holds the xml declaration. */
	public static final short TYPE_DECLARATION = 4;
	/** The type of a doctype node. */
	public static final short TYPE_DOCTYPE = 5;

	/** the default indentation when formatted. */
	static final int DEFAULT_INDENTATION = 4;

	/** the node type. */
	private short type;
	
	/** the node name. */
	private String name;
	
	/** the node value. */
	private String value;
	
	/** the parent node. */
	private XmlNode parent;
	
	/** the sub nodes. */
	private ArrayList<XmlNode> nodes;

	/**
	 * Creates a new element node.
	 * 
	 * @param pName the element name
	 */
	public XmlNode(String pName)
	{
		// Element nodes start with no value and no sub nodes; the child list is created lazily on
		// the first insert.
		this(TYPE_NODE, pName, (String)null);
	}
	
	/**
	 * Creates a new node of the given type.
	 * 
	 * @param pType the node type
	 * @param pName the name
	 */
	public XmlNode(short pType, String pName)
	{
		this(pType, pName, (String)null);
	}
	
	/**
	 * Creates a new node with a value.
	 * 
	 * @param pType the node type
	 * @param pName the name
	 * @param pValue the value
	 */
	public XmlNode(short pType, String pName, String pValue)
	{
		type = pType;
		name = pName;
		value = pValue;
	}

	/**
	 * Creates a new node and adds it to the given parent.
	 * 
	 * @param pType the node type
	 * @param pName the name
	 * @param pParent the parent node, or <code>null</code>
	 */
	public XmlNode(short pType, String pName, XmlNode pParent)
	{
		// The fields are set before the node is added, so the parent links a fully initialised
		// node.
		this(pType, pName, (String)null);
		
		if (pParent != null)
		{
			pParent.add(this);
		}
	}
	
	/**
	 * Creates a new document node with the xml declaration (version 1.0, UTF-8).
	 * 
	 * @return the document node
	 */
	public static XmlNode createXmlDeclaration()
	{
		// Version and encoding are stored as attribute sub nodes of the document node, in that
		// order, the same shape the worker produces when it reads a file.
		XmlNode doc = new XmlNode(TYPE_DECLARATION, "xml");
		doc.add(new XmlNode(TYPE_ATTRIBUTE, "version", "1.0"));
		doc.add(new XmlNode(TYPE_ATTRIBUTE, "encoding", "UTF-8"));
		
		return doc;
	}
	
	/**
	 * Gets the node type.
	 * 
	 * @return one of the TYPE_ constants
	 */
	public short getType()
	{
		return type;
	}
	
	/**
	 * Gets the node name.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Gets the value of this node.
	 * 
	 * @return the value or <code>null</code>
	 */
	public String getValue()
	{
		return value;
	}
	
	/**
	 * Sets the value of this node.
	 * 
	 * @param pValue the value (converted to text), or <code>null</code>
	 */
	public void setValue(Object pValue)
	{
		// Any object is stored through its toString(), so setValue(5) stores the text 5; null
		// clears the value.
		value = pValue == null ? null : pValue.toString();
	}
	
	/**
	 * Gets the parent node.
	 * 
	 * @return the parent or <code>null</code>
	 */
	public XmlNode getParent()
	{
		return parent;
	}
	
	/**
	 * Adds a sub node at the end.
	 * 
	 * @param pNode the node
	 */
	public void add(XmlNode pNode)
	{
		// Inserting at the current size appends; when the list does not exist yet, the size is
		// taken as 0.
		insert(nodes == null ? 0 : nodes.size(), pNode);
	}
	
	/**
	 * Inserts a sub node at the given position.
	 * 
	 * @param pIndex the position
	 * @param pNode the node
	 */
	public void insert(int pIndex, XmlNode pNode)
	{
		// Detaching from the old parent first keeps the rule that a node belongs to at most one
		// list, and it also runs when the old parent is this node.
		if (pNode.parent != null)
		{
			pNode.parent.remove(pNode);
		}
		
		if (nodes == null)
		{
			nodes = new ArrayList<XmlNode>();
		}
		
		// The position is clamped to the range 0 to size, so -3 inserts at the front and 99 on a
		// list of 2 appends at position 2, instead of throwing.
		nodes.add(Math.max(0, Math.min(pIndex, nodes.size())), pNode);
		pNode.parent = this;
	}
	
	/**
	 * Removes a sub node.
	 * 
	 * @param pNode the node
	 * @return <code>true</code> if the node was a sub node and is removed, <code>false</code> otherwise
	 */
	public boolean remove(XmlNode pNode)
	{
		if (nodes != null)
		{
			for (int i = 0; i < nodes.size(); i++)
			{
				// Identity is compared instead of equals(), because two separate nodes with equal
				// content are equal trees and the wrong one could be removed.
				if (nodes.get(i) == pNode)
				{
					nodes.remove(i);
					pNode.parent = null;
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Removes the sub node at the given position.
	 * 
	 * @param pIndex the position
	 * @return the removed node
	 */
	public XmlNode remove(int pIndex)
	{
		// get() throws IndexOutOfBoundsException for a node without sub nodes or for an index out
		// of range, before the list is touched.
		XmlNode node = get(pIndex);
		
		nodes.remove(pIndex);
		node.parent = null;
		
		return node;
	}
	
	/**
	 * Removes this node from its parent.
	 */
	public void removeFromParent()
	{
		if (parent != null)
		{
			parent.remove(this);
		}
	}
	
	/**
	 * Removes all sub nodes.
	 */
	public void clearSubNodes()
	{
		if (nodes != null)
		{
			// Each detached node's parent link is cleared so that it can be added elsewhere
			// without trying to remove it from this node again.
			for (XmlNode node : nodes)
			{
				node.parent = null;
			}
			
			nodes.clear();
		}
	}
	
	/**
	 * Gets the sub node at the given position.
	 * 
	 * @param pIndex the position
	 * @return the node
	 */
	public XmlNode get(int pIndex)
	{
		if (nodes == null)
		{
			// Matches the message ArrayList gives, so callers see the same exception whether or
			// not the list was ever created.
			throw new IndexOutOfBoundsException("Index: " + pIndex + ", Size: 0");
		}
		
		return nodes.get(pIndex);
	}
	
	/**
	 * Gets the number of sub nodes.
	 * 
	 * @return the count
	 */
	public int size()
	{
		return nodes == null ? 0 : nodes.size();
	}
	
	/**
	 * Gets a copy of the list of all sub nodes.
	 * 
	 * @return the sub nodes (maybe empty)
	 */
	public List<XmlNode> getNodes()
	{
		// A copy is returned so callers can loop over it while moving the nodes elsewhere, as the
		// worker does when it encrypts and decrypts.
		return nodes == null ? new ArrayList<XmlNode>() : new ArrayList<XmlNode>(nodes);
	}
	
	/**
	 * Gets the sub nodes of the given type, e.g. all elements ({@link #TYPE_NODE}) or all
	 * attributes ({@link #TYPE_ATTRIBUTE}).
	 * 
	 * @param pType the node type
	 * @return the sub nodes of that type in their order (maybe empty)
	 */
	public List<XmlNode> getNodes(short pType)
	{
		// Filters by type only, keeping document order, so getNodes(TYPE_NODE) skips attributes,
		// comments and text.
		List<XmlNode> result = new ArrayList<XmlNode>();
		
		if (nodes != null)
		{
			for (XmlNode node : nodes)
			{
				if (node.type == pType)
				{
					result.add(node);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the node for a path.
	 * 
	 * @param pPath the path, e.g. <code>/application/store/url</code> or <code>/list/item(2)</code>
	 * @return the node or <code>null</code> if it does not exist
	 */
	public XmlNode getNode(String pPath)
	{
		XmlNode node = this;
		
		// An empty or null path gives no parts and returns this node; each part picks the first
		// match, or the match at its index, among same-named sub nodes of any type.
		for (PathPart part : parsePath(pPath))
		{
			node = node.getChild(part.name, part.index);
			
			if (node == null)
			{
				return null;
			}
		}
		
		return node;
	}
	
	/**
	 * Gets all nodes named like the last part of the path.
	 * 
	 * @param pPath the path
	 * @return the nodes, or <code>null</code> if there is no such node
	 */
	public List<XmlNode> getNodes(String pPath)
	{
		// The parts before the last only select one node each, using the first match when no index
		// is given; the last part decides between one indexed node and all same-named nodes.
		List<PathPart> parts = parsePath(pPath);
		
		if (parts.isEmpty())
		{
			return getNodes();
		}
		
		XmlNode node = this;
		
		for (int i = 0, cnt = parts.size() - 1; i < cnt; i++)
		{
			node = node.getChild(parts.get(i).name, parts.get(i).index);
			
			if (node == null)
			{
				return null;
			}
		}
		
		PathPart last = parts.get(parts.size() - 1);
		
		List<XmlNode> result = new ArrayList<XmlNode>();
		
		// With an index, for example /web-app/servlet(2), the result has at most the third
		// servlet; without one, /web-app/servlet gives every servlet child of the first web-app.
		if (last.index >= 0)
		{
			XmlNode child = node.getChild(last.name, last.index);
			
			if (child != null)
			{
				result.add(child);
			}
		}
		else if (node.nodes != null)
		{
			for (XmlNode child : node.nodes)
			{
				if (last.name.equals(child.name))
				{
					result.add(child);
				}
			}
		}
		
		// No match gives null, not an empty list, so callers such as getNodeCount and indexOf
		// check for null.
		return result.isEmpty() ? null : result;
	}
	
	/**
	 * Gets the number of nodes for a path.
	 * 
	 * @param pPath the path
	 * @return the count
	 */
	public int getNodeCount(String pPath)
	{
		List<XmlNode> list = getNodes(pPath);
		
		return list == null ? 0 : list.size();
	}
	
	/**
	 * Gets the value of the node for a path.
	 * 
	 * @param pPath the path
	 * @return the value or <code>null</code> if the node does not exist or has no value
	 */
	public String getNodeValue(String pPath)
	{
		XmlNode node = getNode(pPath);
		
		return node == null ? null : node.value;
	}
	
	/**
	 * Sets the node for a path. Missing parent elements are created. A {@link XmlNode} replaces the node at
	 * the path, <code>null</code> removes it and any other value is set as value of the node (an element is
	 * created if it does not exist).
	 * 
	 * @param pPath the path
	 * @param pValue the node, the value or <code>null</code>
	 */
	public void setNode(String pPath, Object pValue)
	{
		// An empty path targets this node, where only a plain value can be set; an XmlNode
		// argument is ignored there because this node cannot replace itself.
		List<PathPart> parts = parsePath(pPath);
		
		if (parts.isEmpty())
		{
			if (!(pValue instanceof XmlNode))
			{
				setValue(pValue);
			}
			
			return;
		}
		
		PathPart last = parts.get(parts.size() - 1);
		
		XmlNode nodeParent;
		
		// Removal looks up the parent without createPath, so removing a path that does not exist
		// never builds elements.
		if (pValue == null)
		{
			nodeParent = getNode(toPath(parts, parts.size() - 1));
			
			if (nodeParent != null)
			{
				// A missing index means the first same-named node, so setNode("/a/b", null)
				// removes only the first b.
				XmlNode existing = nodeParent.getChild(last.name, Math.max(0, last.index));
				
				if (existing != null)
				{
					nodeParent.remove(existing);
				}
			}
			
			return;
		}
		
		// For example, setNode("/a/b(1)", "x") on a tree with one b creates a when it is missing,
		// finds no b(1) and appends a new b, which then becomes b(1).
		nodeParent = createPath(parts, parts.size() - 1);
		
		XmlNode existing = nodeParent.getChild(last.name, Math.max(0, last.index));
		
		if (pValue instanceof XmlNode)
		{
			XmlNode node = (XmlNode)pValue;
			
			if (existing != null)
			{
				// The position is taken before removing, so the new node takes the exact slot of
				// the replaced one.
				int pos = nodeParent.nodes.indexOf(existing);
				
				nodeParent.remove(existing);
				nodeParent.insert(pos, node);
			}
			else
			{
				nodeParent.add(node);
			}
		}
		else
		{
			if (existing != null)
			{
				existing.setValue(pValue);
			}
			else
			{
				// The new element gets the last part's name but not its index, so it is always
				// appended after the existing same-named nodes.
				nodeParent.add(new XmlNode(TYPE_NODE, last.name, pValue.toString()));
			}
		}
	}
	
	/**
	 * Inserts a new node for a path. Missing parent elements are created. The new node is placed before the
	 * node with the index of the last path part, or after the last node with the same name.
	 * 
	 * @param pPath the path
	 * @param pValue the node to insert, or the value of a new element named like the last path part
	 * @return the inserted node
	 */
	public XmlNode insertNode(String pPath, Object pValue)
	{
		List<PathPart> parts = parsePath(pPath);
		
		XmlNode node;
		
		if (parts.isEmpty())
		{
			// With an empty path the node is appended to this node, and a plain value becomes a
			// text part named text instead of an element.
			node = pValue instanceof XmlNode ? (XmlNode)pValue : new XmlNode(TYPE_TEXT, "text", pValue == null ? null : pValue.toString());
			
			add(node);
			
			return node;
		}
		
		PathPart last = parts.get(parts.size() - 1);
		
		if (pValue instanceof XmlNode)
		{
			node = (XmlNode)pValue;
		}
		else
		{
			node = new XmlNode(TYPE_NODE, last.name, pValue == null ? null : pValue.toString());
		}
		
		XmlNode nodeParent = createPath(parts, parts.size() - 1);
		
		int pos = -1;
		
		// An indexed last part whose node exists puts the new node before it, so
		// insertNode("/list/item(0)", v) puts v before the first item.
		if (last.index >= 0)
		{
			XmlNode existing = nodeParent.getChild(last.name, last.index);
			
			if (existing != null)
			{
				pos = nodeParent.nodes.indexOf(existing);
			}
		}
		
		if (pos < 0 && nodeParent.nodes != null)
		{
			// Without such a node, the scan goes backward to the last same-named sibling and
			// inserts after it; for the children a, b, c, insertNode("/b", v) gives a, b, v, c.
			for (int i = nodeParent.nodes.size() - 1; i >= 0 && pos < 0; i--)
			{
				if (last.name.equals(nodeParent.nodes.get(i).name))
				{
					pos = i + 1;
				}
			}
		}
		
		// When no sibling has the name, the node is appended at the end.
		if (pos < 0)
		{
			nodeParent.add(node);
		}
		else
		{
			nodeParent.insert(pos, node);
		}
		
		return node;
	}
	
	/**
	 * Removes the node for a path.
	 * 
	 * @param pPath the path
	 * @return the removed node or <code>null</code> if it did not exist
	 */
	public XmlNode removeNode(String pPath)
	{
		XmlNode node = getNode(pPath);
		
		// An empty path resolves to this node, which is not detached, so null is returned for it.
		if (node != null && node != this)
		{
			node.removeFromParent();
			
			return node;
		}
		
		return null;
	}
	
	/**
	 * Searches the nodes named like the second last part of the path for the one whose sub node (the last
	 * part) has the given value. E.g. <code>indexOf("/column/name", "ID")</code> gives the index of the
	 * column whose name is ID, among all column nodes.
	 * 
	 * @param pPath the path of the compared sub node
	 * @param pValue the searched value
	 * @return the index in the node list of the second last path part, or -1
	 */
	public int indexOf(String pPath, Object pValue)
	{
		List<PathPart> parts = parsePath(pPath);
		
		// With one part, the values of the matching nodes themselves are compared, and the index
		// counts within that match list.
		if (parts.size() < 2)
		{
			List<XmlNode> list = getNodes(pPath);
			
			if (list != null)
			{
				for (int i = 0; i < list.size(); i++)
				{
					// Values are compared as text, so indexOf("/n", 5) matches a node whose value
					// is 5; a null search value matches only nodes without a value.
					if (Objects.equals(list.get(i).value, pValue == null ? null : pValue.toString()))
					{
						return i;
					}
				}
			}
			
			return -1;
		}
		
		List<XmlNode> list = getNodes(toPath(parts, parts.size() - 1));
		
		if (list != null)
		{
			PathPart last = parts.get(parts.size() - 1);
			
			String sValue = pValue == null ? null : pValue.toString();
			
			for (int i = 0; i < list.size(); i++)
			{
				// For example, indexOf("/column/name", "ID") walks every column, compares the
				// value of its first name sub node, and returns the position among the columns.
				XmlNode sub = list.get(i).getChild(last.name, Math.max(0, last.index));
				
				if (sub != null && Objects.equals(sub.value, sValue))
				{
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Gets a deep copy of this node, without parent.
	 * 
	 * @return the copy
	 */
	@Override
	public XmlNode clone()
	{
		// The copy is built through add(), so every copied sub node gets its parent link to the
		// copy, while the copy itself has none.
		XmlNode copy = new XmlNode(type, name, value);
		
		if (nodes != null)
		{
			for (XmlNode node : nodes)
			{
				copy.add(node.clone());
			}
		}
		
		return copy;
	}
	
	/**
	 * Compares type, name, value and all sub nodes.
	 * 
	 * @param pObject the other object
	 * @return <code>true</code> if the trees are equal
	 */
	@Override
	public boolean equals(Object pObject)
	{
		if (pObject == this)
		{
			return true;
		}
		
		if (!(pObject instanceof XmlNode))
		{
			return false;
		}
		
		XmlNode other = (XmlNode)pObject;
		
		// getNodes() copies the lists, and List.equals calls equals on each sub node, so the
		// comparison goes through the whole tree in order.
		return type == other.type 
			   && Objects.equals(name, other.name) 
			   && Objects.equals(value, other.value)
			   && getNodes().equals(other.getNodes());
	}
	
	/**
	 * Gets the hash code from type, name and value.
	 * 
	 * @return the hash code
	 */
	@Override
	public int hashCode()
	{
		// The sub node count stands in for the sub nodes, which keeps trees that are equal under
		// equals() on the same hash.
		return Objects.hash(Short.valueOf(type), name, value, Integer.valueOf(size()));
	}
	
	/**
	 * Gets the formatted XML text of this node.
	 * 
	 * @return the XML text
	 */
	@Override
	public String toString()
	{
		return toString(true);
	}
	
	/**
	 * Gets the XML text of this node.
	 * 
	 * @param pFormat <code>true</code> for line breaks and indentation
	 * @return the XML text
	 */
	public String toString(boolean pFormat)
	{
		StringBuilder sb = new StringBuilder();
		
		// An indentation of -1 asks XmlWriter for output without line breaks or indentation.
		XmlWriter.write(sb, this, pFormat ? DEFAULT_INDENTATION : -1);
		
		return sb.toString();
	}
	
	/**
	 * Sets the parent without changing the parent's list.
	 * 
	 * @param pParent the parent
	 */
	void setParentInternal(XmlNode pParent)
	{
		// Only the link changes, so the caller must keep the parent's list in step with it.
		parent = pParent;
	}
	
	/**
	 * Gets the sub node with a name and index.
	 * 
	 * @param pName the name
	 * @param pIndex the index among the nodes with that name, negative for the first
	 * @return the node or <code>null</code>
	 */
	private XmlNode getChild(String pName, int pIndex)
	{
		if (nodes != null)
		{
			// A negative index is treated as 0; the counter drops at each same-named node, so
			// index 1 returns the second match.
			int idx = Math.max(0, pIndex);
			
			for (XmlNode node : nodes)
			{
				if (pName.equals(node.name))
				{
					if (idx == 0)
					{
						return node;
					}
					
					idx--;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Gets or creates the node for the first path parts.
	 * 
	 * @param pParts the path parts
	 * @param pCount the number of parts to use
	 * @return the node
	 */
	private XmlNode createPath(List<PathPart> pParts, int pCount)
	{
		XmlNode node = this;
		
		for (int i = 0; i < pCount; i++)
		{
			PathPart part = pParts.get(i);
			
			// An existing node is reused, following the index like getChild; a missing one is
			// appended as a new element named after the part, without its index.
			XmlNode child = node.getChild(part.name, part.index);
			
			if (child == null)
			{
				child = new XmlNode(part.name);
				node.add(child);
			}
			
			node = child;
		}
		
		return node;
	}
	
	/**
	 * Builds a path from the first parts.
	 * 
	 * @param pParts the parts
	 * @param pCount the number of parts
	 * @return the path
	 */
	private static String toPath(List<PathPart> pParts, int pCount)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < pCount; i++)
		{
			sb.append('/');
			sb.append(pParts.get(i).name);
			
			// Only non-negative indexes are written, so the output parses back to the same parts,
			// for example /list/item(2).
			if (pParts.get(i).index >= 0)
			{
				sb.append('(');
				sb.append(pParts.get(i).index);
				sb.append(')');
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Splits a path into its parts.
	 * 
	 * @param pPath the path
	 * @return the parts
	 */
	static List<PathPart> parsePath(String pPath)
	{
		List<PathPart> result = new ArrayList<PathPart>();
		
		// A null path gives no parts; parts that are empty or only whitespace are skipped, so //a/
		// and /a give the same result.
		if (pPath != null)
		{
			for (String part : pPath.split("/"))
			{
				String sPart = part.trim();
				
				if (!sPart.isEmpty())
				{
					PathPart pp = new PathPart();
					
					int iOpen = sPart.lastIndexOf('(');
					
					// The bracket must follow at least one character, so item(2) becomes name item
					// with index 2, while (2) alone stays a name.
					if (iOpen > 0 && sPart.endsWith(")"))
					{
						try
						{
							pp.index = Integer.parseInt(sPart.substring(iOpen + 1, sPart.length() - 1).trim());
							pp.name = sPart.substring(0, iOpen);
						}
						catch (NumberFormatException nfe)
						{
							// Text in brackets that is not an integer, as in a(b), stays part of
							// the name; a negative number such as item(-1) acts like no index.
							pp.name = sPart;
						}
					}
					else
					{
						pp.name = sPart;
					}
					
					result.add(pp);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * One part of a node path.
	 */
	static final class PathPart
	{
		/** the node name. */
		String name;
		
		/** the index or -1. */
		int index = -1;
	}
	
}	// XmlNode
