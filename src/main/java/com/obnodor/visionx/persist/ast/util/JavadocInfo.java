package com.obnodor.visionx.persist.ast.util;

import com.obnodor.util.type.StringUtil;

import java.util.List;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;

/**
 * This class contains the information of a JavaDoc and can create a JavaDoc out of it.
 *  
 */
public class JavadocInfo
{
    /** The description. */
    private String description = null;
    
    /** The tags. */
    private String tags = null;
    
	/**
	 * Creates an empty {@link JavadocInfo}.
	 */
	public JavadocInfo()
	{
	}
	
	/**
	 * Creates a JavaDoc info.
	 * 
	 * @param psDescription the description
	 * @param psTags the tags
	 */
	public JavadocInfo(String psDescription, String psTags)
	{
		this.description = psDescription;
		this.tags = psTags;
		
		if (this.description != null)
		{
			this.description = this.description.trim();
		}
		
		if (this.tags == null)
		{
			// Without a separate tag string, the description text is split into description and
			// tags itself; a null or empty text clears both.
			parseText(this.description);
		}
		else
		{
			this.tags = this.tags.trim();
		}
	}
	
	/**
	 * Creates a JavaDoc info.
	 * 
	 * @param pJavaDoc the parsed JavaDoc
	 * @param psSource the sourcetext to look over document positions 
	 */
	public JavadocInfo(Javadoc pJavaDoc, String psSource)
	{
		if (pJavaDoc != null)
		{
			// Tags are copied from the source text by position, so psSource must be the text the
			// Javadoc was parsed from.
			List<?> lTags = pJavaDoc.tags();
			
			// Only the type of the first element is checked; every element is then cast to
			// TagElement.
			if (lTags != null && lTags.size() > 0 && lTags.get(0) instanceof TagElement)
			{
				StringBuffer lSB = new StringBuffer();
				
				int lAnz = lTags.size();
				
				for (int i = 0; i < lAnz; i++)
				{
					if (i > 0)
					{
						lSB.append('\n');
					}
					
					lSB.append(psSource.substring(((TagElement)lTags.get(i)).getStartPosition(), ((TagElement)lTags.get(i)).getStartPosition() + ((TagElement)lTags.get(i)).getLength()));
				}
				
				parseText(lSB.toString());
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		if (description == null && tags == null)
		{
			return "";
		}
		else if (description == null)
		{
			return tags;
		}
		else if (tags == null)
		{
			return description;
		}
		else
		{
			// A blank line separates the description from the tags, matching the split done by
			// parseText.
			return description + "\n\n" + tags;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof JavadocInfo)
		{
			JavadocInfo lInfo  = (JavadocInfo)obj;
			
			if ((description == null && lInfo.description == null || description != null && lInfo.description != null && description.equals(lInfo.description)) && 
				(tags == null && lInfo.tags == null || tags != null && lInfo.tags != null && tags.equals(lInfo.tags)))
			{
				return true;
			} 
		} 
		
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// An info with neither part hashes to 0, consistent with equals treating two null pairs as
		// equal.
		if (description == null && tags == null)
		{
			return 0;
		}
		else
		{
			int lHashCode = 1;

			if (description != null)
	        { 
				lHashCode = 31 * lHashCode + description.hashCode();
	        }
			
			if (tags != null)
	        {  
				lHashCode = 31 * lHashCode + tags.hashCode();
	        }
			
	        return lHashCode;
		}
	}	
	
	/**
	 * Parses the javadoc text into description and tags.
	 * 
	 * @param psText the javadoc text
	 */
	private void parseText(String psText)
	{
		if (!StringUtil.isEmpty(psText))
		{
			StringBuilder lSB = new StringBuilder();
			
			List<String> lList = StringUtil.separateList(psText,"\n", false);
			
			String lsDesc = null;
			String lsTags = null;
			
			int lAnz = lList.size();
			
			for (int i = 0; i < lAnz; i++)
			{
				String lsLine = lList.get(i);
				
				// A leading '*' from a comment line is removed together with the whitespace around
				// it.
				if (StringUtil.ltrim(lsLine).startsWith("*"))
				{
					lsLine = StringUtil.ltrim(StringUtil.ltrim(lsLine).substring(1));
				}
				
				String lsLinertrim = StringUtil.rtrim(lsLine);
				
				if (lsLinertrim.startsWith("@"))
				{
					// Only the first tag line closes the description; later tags get a new line
					// after trailing whitespace is cut.
					if (lsDesc == null)
					{
						// the first tag ends the description
						lsDesc = StringUtil.rtrim(lSB.toString());
					
						lSB.setLength(0);
					}
					else
					{
						lSB = new StringBuilder(StringUtil.rtrim(lSB.toString()));
						lSB.append("\n");
					}
				}
				
				if (lsLinertrim.length() > 0)
				{
					lSB.append(lsLinertrim);
				}
				
				lSB.append("\n");
			}
			
			if (lsDesc == null)
			{
				lsDesc = StringUtil.rtrim(lSB.toString());
			}
			else if (lSB.length() > 0)
			{
				lsTags = StringUtil.rtrim(lSB.toString());
			}
			
			// An empty description is stored as null so that toString and equals treat it like a
			// missing one.
			if ("".equals(lsDesc))
			{
				description = null;
			}
			else
			{
				// HTML line breaks in the description become newlines.
				description = lsDesc.replace("<br>", "\n");
			}			
			
			tags = lsTags;
		}
		else
		{
			description = null;
			tags = null;
		}
	}

	/**
	 * Gets the description.
	 * 
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets the description.
	 * 
	 * @param psDescription the description to set
	 */
	public void setDescription(String psDescription)
	{
		description = psDescription;
	}

	/**
	 * Gets the tag section.
	 * 
	 * @return the tags
	 */
	public String getTags()
	{
		return tags;
	}

	/**
	 * Sets the tag section.
	 * 
	 * @param psTags the tags to set
	 */
	public void setTags(String psTags)
	{
		tags = psTags;
	}
	
	/**
	 * Creates a new JavaDoc out of the current information.
	 * 
	 * @param pAST the AST tree
	 * @return a JavaDoc 
	 */
	@SuppressWarnings("unchecked")
	public Javadoc createJavadoc(AST pAST)
	{
		// Each line becomes its own TagElement, and an empty line becomes an empty text element.
		List<String> lList = StringUtil.separateList(toString(), "\n", true);
		
		Javadoc lJavaDoc = pAST.newJavadoc();
		
		for (int i = 0, anz = lList.size(); i < anz; i++)
		{
			String lsLine = lList.get(i);
			
			if (StringUtil.isEmpty(lsLine))
			{
				lsLine = "";
			}
			
			TextElement lElement = pAST.newTextElement();
			lElement.setText(lsLine);
			
			TagElement lJavaDocTag = pAST.newTagElement();
			lJavaDocTag.fragments().add(lElement);
			
			lJavaDoc.tags().add(lJavaDocTag);
		}
		
		return lJavaDoc;
	}
}
