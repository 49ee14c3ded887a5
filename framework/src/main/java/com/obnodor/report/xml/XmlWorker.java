/*
 * Fills an XML template held as UTF-8 text. fillInData runs process over the stored template with
 * the root node, and saveDocument writes the result back as UTF-8, so a template must be loaded
 * first. process copies text up to each bracketed tag, replaces values with escaped text, and
 * repeats the text between two equal loop markers once per child node by recursion.
 */
package com.obnodor.report.xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import com.obnodor.report.AbstractWorker;
import com.obnodor.report.INode;

/**
 * The {@link XmlWorker} fills XML templates (UTF-8). A tag <code>[KEY]</code> in a text or an
 * attribute is replaced with the value of the data node (see {@link com.obnodor.report.AbstractNode}
 * for the key syntax). A loop <code>[LOOP@NAME]...[LOOP@NAME]</code> repeats the elements between
 * its markers for every node of the loop. Tags and loops without value are removed.
 */
public class XmlWorker extends AbstractWorker
{
	/** the loop prefix. */
	private static final String LOOP = "LOOP@";
	
	/** the template. */
	private String template;
	
	/** the filled document. */
	private String document;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadDocument(InputStream pInputStream) throws Exception
	{
		template = new String(pInputStream.readAllBytes(), StandardCharsets.UTF_8);
		document = template;
		
		// Only a leading < after whitespace is checked; the text is not parsed as XML.
		if (!template.trim().startsWith("<"))
		{
			throw new Exception("File format is not supported!");
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fillInData(INode pData)
	{
		if (template == null)
		{
			throw new IllegalStateException("No template loaded!");
		}
		
		document = process(template, pData);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveDocument(OutputStream pOutputStream) throws Exception
	{
		pOutputStream.write(document.getBytes(StandardCharsets.UTF_8));
		pOutputStream.flush();
	}
	
	/**
	 * Replaces the tags of a text with the data of a node.
	 * 
	 * @param pText the template text
	 * @param pData the node
	 * @return the filled text
	 */
	private String process(String pText, INode pData)
	{
		StringBuilder sb = new StringBuilder();
		
		int iPos = 0;
		
		while (iPos < pText.length())
		{
			int iStart = pText.indexOf('[', iPos);
			int iEnd = iStart < 0 ? -1 : pText.indexOf(']', iStart + 1);
			
			if (iStart < 0 || iEnd < 0)
			{
				sb.append(pText, iPos, pText.length());
				
				break;
			}
			
			String sTag = pText.substring(iStart + 1, iEnd);
			
			// markup or a line break between the brackets: no tag
			if (sTag.length() == 0 || sTag.indexOf('<') >= 0 || sTag.indexOf('>') >= 0 || sTag.indexOf('\n') >= 0)
			{
				// Only the [ is copied and the scan resumes right after it, so a [ inside the
				// skipped span can still start a tag.
				sb.append(pText, iPos, iStart + 1);
				
				iPos = iStart + 1;
				
				continue;
			}
			
			// The tag's own text is never copied, so a tag or loop without value simply vanishes.
			sb.append(pText, iPos, iStart);
			
			if (sTag.startsWith(LOOP))
			{
				String sMarker = "[" + sTag + "]";
				
				int iLoopEnd = pText.indexOf(sMarker, iEnd + 1);
				
				// Only the opening marker is dropped; the text after it is scanned on as part of
				// the current node.
				if (iLoopEnd < 0)
				{
					// a loop without end is removed
					iPos = iEnd + 1;
					
					continue;
				}
				
				// The block excludes both markers, so nothing of them is repeated.
				String sBlock = pText.substring(iEnd + 1, iLoopEnd);
				
				Enumeration<INode> en = pData.getNodes(sTag.substring(LOOP.length()));
				
				if (en != null)
				{
					while (en.hasMoreElements())
					{
						sb.append(process(sBlock, en.nextElement()));
					}
				}
				
				// A null enumeration and an empty one both drop the block.
				iPos = iLoopEnd + sMarker.length();
			}
			else
			{
				String sValue = toText(pData.get(sTag));
				
				if (sValue != null)
				{
					sb.append(escape(sValue));
				}
				
				iPos = iEnd + 1;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Escapes a text for XML.
	 * 
	 * @param pText the text
	 * @return the XML text
	 */
	private static String escape(String pText)
	{
		// & is replaced first so the entities added by the later replacements are not escaped
		// again, e.g. a<b becomes a&lt;b.
		return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
}	// XmlWorker
