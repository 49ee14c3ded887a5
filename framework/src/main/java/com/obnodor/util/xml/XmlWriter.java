/*
 * Turns an XmlNode tree into XML text in a caller's StringBuilder. The public write starts the
 * recursion at level 0. The private write dispatches on the node type; every type it does not
 * list, elements included, goes to writeElement, which writes the attributes itself and recurses
 * into the other sub nodes one level deeper. A negative indentation gives output with no line
 * breaks and, because indent multiplies indentation by level, no spaces either. escape is shared
 * by all of them and is where text and attribute values get their entities.
 */
package com.obnodor.util.xml;

import java.util.List;

/**
 * Writes an {@link XmlNode} tree as XML text.
 */
final class XmlWriter
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private XmlWriter()
	{
	}
	
	/**
	 * Writes a node and its sub nodes.
	 * 
	 * @param pOut the target
	 * @param pNode the node
	 * @param pIndentation the number of spaces per level, or a negative number for no line breaks
	 */
	static void write(StringBuilder pOut, XmlNode pNode, int pIndentation)
	{
		write(pOut, pNode, pIndentation, 0);
	}
	
	/**
	 * Writes a node at the given level.
	 * 
	 * @param pOut the target
	 * @param pNode the node
	 * @param pIndentation the indentation per level, negative for no formatting
	 * @param pLevel the level
	 */
	private static void write(StringBuilder pOut, XmlNode pNode, int pIndentation, int pLevel)
	{
		boolean bFormat = pIndentation >= 0;
		
		switch (pNode.getType())
		{
			case XmlNode.TYPE_DECLARATION:
				pOut.append("<?xml version=\"");
				// Version and encoding come from attribute sub nodes of the declaration; without
				// them 1.0 and UTF-8 are written, and any other attribute sub nodes are not
				// written.
				pOut.append(escape(nvl(attribute(pNode, "version"), "1.0"), true));
				pOut.append("\" encoding=\"");
				pOut.append(escape(nvl(attribute(pNode, "encoding"), "UTF-8"), true));
				pOut.append("\"?>");
				
				// The other sub nodes, such as a doctype, comments or the root element, follow the
				// declaration at level 0, each on its own line when formatting.
				for (XmlNode node : pNode.getNodes())
				{
					if (node.getType() != XmlNode.TYPE_ATTRIBUTE)
					{
						if (bFormat)
						{
							pOut.append('\n');
						}
						
						write(pOut, node, pIndentation, 0);
					}
				}
				
				if (bFormat)
				{
					pOut.append('\n');
				}
				break;
				
			case XmlNode.TYPE_ATTRIBUTE:
				pOut.append(pNode.getName());
				pOut.append("=\"");
				pOut.append(escape(nvl(pNode.getValue(), ""), true));
				pOut.append('"');
				break;
				
			case XmlNode.TYPE_TEXT:
				indent(pOut, pIndentation, pLevel);
				pOut.append(escape(nvl(pNode.getValue(), ""), false));
				break;
				
			case XmlNode.TYPE_COMMENT:
				indent(pOut, pIndentation, pLevel);
				pOut.append("<!--");
				// The second pass catches runs of three or more dashes: "---" becomes "- --" after
				// the first replace and "- - -" after the second.
				String sComment = nvl(pNode.getValue(), "").replace("--", "- -").replace("--", "- -");
				pOut.append(sComment);
				// A text ending in a dash would otherwise run into the closing marker, e.g. "a-"
				// would give "a--->".
				if (sComment.endsWith("-"))
				{
					pOut.append(' ');
				}
				pOut.append("-->");
				break;
				
			case XmlNode.TYPE_DOCTYPE:
				pOut.append("<!DOCTYPE ");
				// The name attribute wins over the node name; a public id is always followed by a
				// system literal, empty when no systemId is set, and a system id alone uses
				// SYSTEM.
				pOut.append(nvl(attribute(pNode, "name"), pNode.getName()));
				
				String sPublic = attribute(pNode, "publicId");
				String sSystem = attribute(pNode, "systemId");
				
				if (sPublic != null)
				{
					pOut.append(" PUBLIC \"");
					pOut.append(sPublic);
					pOut.append("\" \"");
					pOut.append(nvl(sSystem, ""));
					pOut.append('"');
				}
				else if (sSystem != null)
				{
					pOut.append(" SYSTEM \"");
					pOut.append(sSystem);
					pOut.append('"');
				}
				
				pOut.append('>');
				break;
				
			default:
				writeElement(pOut, pNode, pIndentation, pLevel);
		}
	}
	
	/**
	 * Writes an element.
	 * 
	 * @param pOut the target
	 * @param pNode the element
	 * @param pIndentation the indentation per level, negative for no formatting
	 * @param pLevel the level
	 */
	private static void writeElement(StringBuilder pOut, XmlNode pNode, int pIndentation, int pLevel)
	{
		boolean bFormat = pIndentation >= 0;
		
		indent(pOut, pIndentation, pLevel);
		
		pOut.append('<');
		pOut.append(pNode.getName());
		
		List<XmlNode> liNodes = pNode.getNodes();
		
		// One pass writes all attributes into the start tag and counts the other sub nodes; that
		// count chooses between the short form and the block form.
		int iContent = 0;
		
		for (XmlNode node : liNodes)
		{
			if (node.getType() == XmlNode.TYPE_ATTRIBUTE)
			{
				pOut.append(' ');
				write(pOut, node, pIndentation, pLevel + 1);
			}
			else
			{
				iContent++;
			}
		}
		
		String sValue = pNode.getValue();
		
		// Without content nodes the value is written inline, e.g. <a>x</a>, and a null or empty
		// value gives the self-closing <a/>.
		if (iContent == 0)
		{
			if (sValue == null || sValue.isEmpty())
			{
				pOut.append("/>");
			}
			else
			{
				pOut.append('>');
				pOut.append(escape(sValue, false));
				pOut.append("</");
				pOut.append(pNode.getName());
				pOut.append('>');
			}
			
			return;
		}
		
		pOut.append('>');
		
		// With content nodes, the value becomes the first line inside the block, indented one
		// level deeper than the tag.
		if (sValue != null && !sValue.isEmpty())
		{
			if (bFormat)
			{
				pOut.append('\n');
			}
			indent(pOut, pIndentation, pLevel + 1);
			pOut.append(escape(sValue, false));
		}
		
		for (XmlNode node : liNodes)
		{
			if (node.getType() != XmlNode.TYPE_ATTRIBUTE)
			{
				if (bFormat)
				{
					pOut.append('\n');
				}
				
				write(pOut, node, pIndentation, pLevel + 1);
			}
		}
		
		// Example with indentation 2 at level 1 and one empty child b: "  <a>\n    <b/>\n  </a>".
		if (bFormat)
		{
			pOut.append('\n');
		}
		
		indent(pOut, pIndentation, pLevel);
		pOut.append("</");
		pOut.append(pNode.getName());
		pOut.append('>');
	}
	
	/**
	 * Gets the value of an attribute sub node.
	 * 
	 * @param pNode the node
	 * @param pName the attribute name
	 * @return the value or <code>null</code>
	 */
	private static String attribute(XmlNode pNode, String pName)
	{
		for (XmlNode node : pNode.getNodes())
		{
			if (node.getType() == XmlNode.TYPE_ATTRIBUTE && pName.equals(node.getName()))
			{
				return node.getValue();
			}
		}
		
		return null;
	}
	
	/**
	 * Appends the indentation.
	 * 
	 * @param pOut the target
	 * @param pIndentation the spaces per level
	 * @param pLevel the level
	 */
	private static void indent(StringBuilder pOut, int pIndentation, int pLevel)
	{
		// With a negative indentation the product is never positive for levels 0 and up, so
		// nothing is appended.
		for (int i = 0, cnt = pIndentation * pLevel; i < cnt; i++)
		{
			pOut.append(' ');
		}
	}
	
	/**
	 * Gets the text or a default.
	 * 
	 * @param pText the text
	 * @param pDefault the default
	 * @return pText, or pDefault if pText is null
	 */
	private static String nvl(String pText, String pDefault)
	{
		return pText == null ? pDefault : pText;
	}
	
	/**
	 * Escapes the XML special characters.
	 * 
	 * @param pText the text
	 * @param pAttribute <code>true</code> to escape quotes and line breaks, too
	 * @return the escaped text
	 */
	static String escape(String pText, boolean pAttribute)
	{
		// The 16 extra characters leave room for a few entities before the builder has to grow.
		StringBuilder sb = new StringBuilder(pText.length() + 16);
		
		for (int i = 0, len = pText.length(); i < len; i++)
		{
			char ch = pText.charAt(i);
			
			switch (ch)
			{
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '"':
					// Quotes, line feeds and tabs are replaced only in attributes: values are
					// delimited by double quotes, and XML parsers normalize whitespace in
					// attribute values to spaces, so only character references keep them.
					sb.append(pAttribute ? "&quot;" : "\"");
					break;
				case '\n':
					sb.append(pAttribute ? "&#10;" : "\n");
					break;
				case '\r':
					// A carriage return is always written as a reference, because XML parsers
					// normalize line ends to line feeds and a literal one would be lost.
					sb.append("&#13;");
					break;
				case '\t':
					sb.append(pAttribute ? "&#9;" : "\t");
					break;
				default:
					sb.append(ch);
			}
		}
		
		return sb.toString();
	}
	
}	// XmlWriter
