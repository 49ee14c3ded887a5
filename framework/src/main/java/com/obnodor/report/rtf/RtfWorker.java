/*
 * Fills an RTF template held as text. loadDocument keeps the template, fillInData runs process
 * over it with the root node and stores the result, and saveDocument writes that result, so
 * loading must come first. process scans for bracketed tags, recurses into each loop body once per
 * child node, and turns values into escaped RTF text or embedded PNG pictures; the control-word
 * helpers find the table row around a loop.
 */
package com.obnodor.report.rtf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.imageio.ImageIO;

import com.obnodor.report.AbstractWorker;
import com.obnodor.report.INode;

/**
 * The {@link RtfWorker} fills RTF templates. A tag <code>[KEY]</code> is replaced with the value of
 * the data node (see {@link com.obnodor.report.AbstractNode} for the key syntax). A loop
 * <code>[LOOP@NAME]...[LOOP@NAME]</code> repeats its content for every node of the loop; if both
 * markers are in the same table row, the whole row is repeated. Tags without value are removed,
 * or kept and highlighted with {@link #isHighlightNull()}. A tag whose value is image data
 * (<code>byte[]</code>) becomes a picture.
 */
public class RtfWorker extends AbstractWorker
{
	/** the loop prefix. */
	private static final String LOOP = "LOOP@";
	
	/** the template. */
	private String template;
	
	/** the filled document. */
	private String document;
	
	/**
	 * Creates a new {@link RtfWorker}.
	 */
	public RtfWorker()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadDocument(InputStream pInputStream) throws Exception
	{
		// ISO-8859-1 maps each byte to one char and back, so the template's bytes round-trip
		// unchanged through the string and saveDocument.
		template = new String(pInputStream.readAllBytes(), StandardCharsets.ISO_8859_1);
		document = template;
		
		if (!template.startsWith("{\\rtf"))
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
		
		// Each fill starts again from the stored template, so filling twice replaces the first
		// result instead of filling it further.
		document = process(template, pData);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveDocument(OutputStream pOutputStream) throws Exception
	{
		pOutputStream.write(document.getBytes(StandardCharsets.ISO_8859_1));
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
			
			// With no further complete bracket pair, the rest of the text is copied unchanged.
			if (iStart < 0 || iEnd < 0)
			{
				sb.append(pText, iPos, pText.length());
				
				break;
			}
			
			String sTag = pText.substring(iStart + 1, iEnd);
			
			// Brackets that enclose RTF control characters, e.g. [\b x], are no tag. Only the [ is
			// copied and the scan resumes just after it, so a later [ inside that span can still
			// open a tag.
			if (!isTag(sTag))
			{
				sb.append(pText, iPos, iStart + 1);
				
				iPos = iStart + 1;
				
				continue;
			}
			
			if (sTag.startsWith(LOOP))
			{
				String sMarker = "[" + sTag + "]";
				
				// The closing marker is the same text as the opening one, and the first later
				// occurrence ends the loop, so two loops of the same name can't nest.
				int iLoopEnd = pText.indexOf(sMarker, iEnd + 1);
				
				if (iLoopEnd < 0)
				{
					// a loop without end stays as it is
					sb.append(pText, iPos, iEnd + 1);
					
					iPos = iEnd + 1;
					
					continue;
				}
				
				int iBlockStart = iStart;
				int iBlockEnd = iLoopEnd + sMarker.length();
				
				// The row start is searched backwards from the opening marker, the row end
				// forwards from the closing marker.
				int iRowStart = lastControlWord(pText, "\\trowd", iStart);
				int iRowEnd = nextControlWord(pText, "\\row", iLoopEnd);
				
				// The row is taken only if it starts in text not yet copied and the first \row
				// after its \trowd is the one found after the closing marker, i.e. no row ends
				// between the markers. Markers in two different rows fail this test, and only the
				// text between them repeats.
				if (iRowStart >= iPos && iRowEnd >= 0 && nextControlWord(pText, "\\row", iRowStart) == iRowEnd)
				{
					// both markers are in the same table row: the row is repeated
					iBlockStart = iRowStart;
					// 4 is the length of \row, so the block ends right after that control word.
					iBlockEnd = iRowEnd + 4;
				}
				
				sb.append(pText, iPos, iBlockStart);
				
				// Every occurrence of this loop's marker is dropped from the block before the
				// block is filled once per child node, each time with the child as data.
				String sBlock = pText.substring(iBlockStart, iBlockEnd).replace(sMarker, "");
				
				Enumeration<INode> en = pData.getNodes(sTag.substring(LOOP.length()));
				
				// A null enumeration means no such loop: the block is dropped, or with
				// highlighting it is kept, markers included, on a yellow background. An empty
				// enumeration just produces no rows.
				if (en != null)
				{
					while (en.hasMoreElements())
					{
						sb.append(process(sBlock, en.nextElement()));
					}
				}
				else if (isHighlightNull())
				{
					sb.append(highlight(pText.substring(iBlockStart, iBlockEnd)));
				}
				
				iPos = iBlockEnd;
			}
			else
			{
				sb.append(pText, iPos, iStart);
				
				Object oValue = pData.get(sTag);
				
				// Image bytes become a picture and skip escaping, since the picture is already
				// RTF. Bytes that aren't an image give null and are handled like a missing value.
				String sValue = oValue instanceof byte[] ? picture((byte[])oValue) : toText(oValue);
				
				if (sValue == null)
				{
					if (isHighlightNull())
					{
						sb.append(highlight("[" + sTag + "]"));
					}
				}
				else if (oValue instanceof byte[])
				{
					sb.append(sValue);
				}
				else
				{
					sb.append(escape(sValue));
				}
				
				iPos = iEnd + 1;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Gets whether a text between brackets is a tag (no RTF control characters).
	 * 
	 * @param pTag the text
	 * @return <code>true</code> for a tag
	 */
	private static boolean isTag(String pTag)
	{
		// Backslashes, braces and line breaks between brackets mean RTF markup or text split
		// across lines, not a tag name.
		return pTag.length() > 0 && pTag.indexOf('\\') < 0 && pTag.indexOf('{') < 0 && pTag.indexOf('}') < 0 
			   && pTag.indexOf('\r') < 0 && pTag.indexOf('\n') < 0;
	}
	
	/**
	 * Creates an RTF picture of an image (e.g. a screenshot).
	 * 
	 * @param pImage the image data (png, jpeg, gif or bmp)
	 * @return the RTF picture, or <code>null</code> if the data is no image
	 */
	private static String picture(byte[] pImage)
	{
		try
		{
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(pImage));
			
			// ImageIO.read answers null for data no installed reader understands, which makes the
			// tag count as without value.
			if (image == null)
			{
				return null;
			}
			
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// Every readable format is re-encoded as PNG, so the single \pngblip picture type
			// covers png, jpeg, gif and bmp input.
			ImageIO.write(image, "png", png);
			
			// the size in twips, 15 twips a pixel (96 dpi)
			StringBuilder sb = new StringBuilder("{\\pict\\pngblip\\picw");
			sb.append(image.getWidth()).append("\\pich").append(image.getHeight());
			// E.g. a 200 by 100 pixel image gets picwgoal 3000 and pichgoal 1500.
			sb.append("\\picwgoal").append(image.getWidth() * 15).append("\\pichgoal").append(image.getHeight() * 15).append(' ');
			
			for (byte by : png.toByteArray())
			{
				// Each byte becomes two lowercase hex digits; masking after the shift handles
				// negative bytes, e.g. -1 gives ff.
				sb.append(Character.forDigit((by >> 4) & 0xF, 16)).append(Character.forDigit(by & 0xF, 16));
			}
			
			return sb.append('}').toString();
		}
		catch (IOException ioe)
		{
			return null;
		}
	}
	
	/**
	 * Escapes a text for RTF.
	 * 
	 * @param pText the text
	 * @return the RTF text
	 */
	private static String escape(String pText)
	{
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < pText.length(); i++)
		{
			char ch = pText.charAt(i);
			
			if (ch == '\\' || ch == '{' || ch == '}')
			{
				sb.append('\\').append(ch);
			}
			else if (ch == '\n')
			{
				sb.append("\\line ");
			}
			else if (ch == '\r')
			{
				// line breaks are written for \n
			}
			else if (ch == '\t')
			{
				sb.append("\\tab ");
			}
			else if (ch > 127)
			{
				sb.append("\\u").append((int)(short)ch).append('?');
			}
			else
			{
				sb.append(ch);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Highlights RTF content (yellow background).
	 * 
	 * @param pRtf the content
	 * @return the highlighted content
	 */
	private static String highlight(String pRtf)
	{
		return "{\\highlight7 " + pRtf + "}";
	}
	
	/**
	 * Finds the last position of a control word before a position.
	 * 
	 * @param pText the text
	 * @param pWord the control word, e.g. <code>\trowd</code>
	 * @param pBefore the position
	 * @return the position or <code>-1</code>
	 */
	private static int lastControlWord(String pText, String pWord, int pBefore)
	{
		int iPos = pText.lastIndexOf(pWord, pBefore);
		
		// A match followed by a letter belongs to a longer control word and is skipped, and the
		// search goes on further back.
		while (iPos >= 0 && !isControlWordEnd(pText, iPos + pWord.length()))
		{
			iPos = pText.lastIndexOf(pWord, iPos - 1);
		}
		
		return iPos;
	}
	
	/**
	 * Finds the next position of a control word after a position.
	 * 
	 * @param pText the text
	 * @param pWord the control word, e.g. <code>\row</code>
	 * @param pFrom the position
	 * @return the position or <code>-1</code>
	 */
	private static int nextControlWord(String pText, String pWord, int pFrom)
	{
		int iPos = pText.indexOf(pWord, pFrom);
		
		// Same rule going forwards: a match that continues with a letter is skipped.
		while (iPos >= 0 && !isControlWordEnd(pText, iPos + pWord.length()))
		{
			iPos = pText.indexOf(pWord, iPos + 1);
		}
		
		return iPos;
	}
	
	/**
	 * Gets whether a control word ends at a position (no further letter).
	 * 
	 * @param pText the text
	 * @param pPos the position after the word
	 * @return <code>true</code> if the word ends
	 */
	private static boolean isControlWordEnd(String pText, int pPos)
	{
		// The end of the text also ends a word.
		return pPos >= pText.length() || !Character.isLetter(pText.charAt(pPos));
	}
	
}	// RtfWorker
