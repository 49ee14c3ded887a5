/*
 * Keeps an application's help pages as HTML files under WebContent/help/structure and maps each
 * page to one row of a data book. loadData walks that tree and parses every page with Jericho into
 * title, introduction, image and text. It derives GROUP, SCREENNAME and CLASSNAME from folder and
 * file names, with numeric order prefixes stripped. insert, update and delete turn row changes
 * back into files: the page itself, an image in a ".images" folder beside it, and HTML regenerated
 * from a template by writeHelpHtml. Every path used is first checked by checkStructurePath, and
 * the PATH and IMAGEPATH columns carry absolute file locations from loading to later changes.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.server.AppManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

import net.htmlparser.jericho.CharacterReference;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Source;

/**
 * The <code>HelpStorage</code> manages the help files for the applications.
 */
public class HelpStorage extends AbstractManagedStorage
{

	/**
	 * Creates the row definition for help files.
	 * 
	 * @return Returns the rowDef
	 * @throws ModelException if the Definition can not be created.
	 */
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rowDef = new RowDefinition();

		rowDef.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("GROUP", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("SCREENNAME", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("CLASSNAME", new StringDataType()));

		rowDef.addColumnDefinition(new ColumnDefinition("TITLE", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("INTRO", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("TEXT", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("IMAGE", new BinaryDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("IMAGE_TYPE", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("IMAGE_WIDTH", new BigDecimalDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("IMAGE_HEIGHT", new BigDecimalDataType()));

		rowDef.addColumnDefinition(new ColumnDefinition("TYPE", new StringDataType()));
		
		rowDef.addColumnDefinition(new ColumnDefinition("PATH", new StringDataType()));
		rowDef.addColumnDefinition(new ColumnDefinition("IMAGEPATH", new StringDataType()));

		// Indexes 2 and 4 are SCREENNAME and TITLE, so every page needs both a screen name and a
		// title.
		rowDef.getColumnDefinition(2).setNullable(false);
		rowDef.getColumnDefinition(4).setNullable(false);

		// A page is identified by application, group, screen name and class name together.
		rowDef.setPrimaryKeyColumnNames(new String[] {"APPL_ID", "GROUP", "SCREENNAME", "CLASSNAME"});

		// The default view leaves out PATH and IMAGEPATH, which only hold the absolute locations
		// of the page and image files.
		rowDef.setColumnView(null, new ColumnView(new String[] {"APPL_ID", "GROUP", "SCREENNAME", "CLASSNAME", "TITLE", "INTRO", "TEXT", "IMAGE", "IMAGE_TYPE", "IMAGE_WIDTH", "IMAGE_HEIGHT", "TYPE" }));

		return rowDef;
	}

	@Override
	public void loadData(AppManager pManager, MemDataBook pDataBook) throws ModelException
	{
		File helpFiles = getStructureDirectory(pManager);

		// Without a structure directory nothing is loaded and the data book stays empty.
		if (helpFiles.exists())
		{
			// The +1 skips the separator after the root, so substring(helpPathLen) starts at the
			// first group folder.
			final int helpPathLen = helpFiles.getAbsolutePath().length() + 1;

			// Results of both searches accumulate in one FileSearch; the first pattern is searched
			// recursively and the second is not.
			FileSearch search = new FileSearch();
			search.search(helpFiles, true, new String[] {"*$*.html"});
			search.search(helpFiles, false, new String[] {"*/00_*.html"});

			String app = pManager.getApplicationName();
			String title;
			String h1;
			String introduction;
			String text;
			String group;
			String screenname;
			String classname;
			String imageWidth;
			String imageHeight;
			String elementName;
			String fileName;

			int pos;
			File imageFile;
			Element pageTitleElement;
			Element pageHeadlineElement;
			Element imgElement;

			for (String file : search.getFoundFiles())
			{
				// Reset for every file so that an image from the previous page never ends up in
				// this row.
				imageFile = null;

				File htmlFile = new File(file);
				InputStream is = null;

				try
				{
					is = new FileInputStream(htmlFile);

					Source source = new Source(is);
					pageTitleElement = source.getFirstElement(HTMLElementName.TITLE);

					if (pageTitleElement != null)
					{
						title = CharacterReference.decodeCollapseWhiteSpace(pageTitleElement.getContent());
					}
					else
					{
						title = null;
					}

					pageHeadlineElement = source.getFirstElement(HTMLElementName.H1);

					if (pageHeadlineElement != null)
					{
						h1 = CharacterReference.decodeCollapseWhiteSpace(pageHeadlineElement.getContent());
					}
					else
					{
						h1 = null;
					}

					// When TITLE and H1 differ the H1 wins, even when there is no H1 and the title
					// becomes null.
					if (!CommonUtil.equals(title, h1))
					{
						info(new Object[] {"Title '", title, "' and H1 '", h1, "' are not equal! We use H1 preferred"});

						title = h1;
					}

					imgElement = source.getFirstElement(HTMLElementName.IMG);
					introduction = null;
					text = null;
					imageWidth = null;
					imageHeight = null;

					// With an image, INTRO is what lies between the end of the H1 and the image,
					// and TEXT is what lies between the image and the body end tag.
					if (imgElement != null)
					{
						//look for the introduction by check all between headline and image
						
						introduction = getTrimmedText(source, pageHeadlineElement.getEnd(), imgElement.getBegin());
						
						//get the text between image and end of body
						
						text = getTrimmedText(source, imgElement.getEnd(), source.getFirstElement(HTMLElementName.BODY).getEndTag().getBegin());
						
						elementName = imgElement.getAttributeValue("src");
						// The src is resolved against the page's own folder after URL decoding;
						// this is the inverse of the encoding writeHelpHtml uses for src.
						imageFile = new File(htmlFile.getParentFile(), CodecUtil.decodeURLParameter(elementName));

						// Width and height are kept only when the image file exists; otherwise all
						// image columns of the row stay null.
						if (imageFile.exists())
						{
							imageWidth = imgElement.getAttributeValue("width");
							imageHeight = imgElement.getAttributeValue("height");
						}
						else
						{
							info(new Object[] {"Image '", imageFile.getAbsolutePath(), "' was not found!"});
							
							imageFile = null;
						}
					}
					else
					{
						// Without an image the whole body content becomes TEXT and INTRO stays
						// null.
						Element elementBody = source.getFirstElement(HTMLElementName.BODY);
						
						text = getTrimmedText(source, elementBody.getStartTag().getEnd(), elementBody.getEndTag().getBegin());
					}

					group = null;
					screenname = null;
					classname = null;

					fileName = htmlFile.getName();

					pos = fileName.indexOf('$');

					// groupEnd is the index of the separator before the file name. Root "/h" gives
					// helpPathLen 3; for "/h/01_A/x$Y.html" (16 chars, name 8) groupEnd is 7, and
					// substring(3, 7) is "01_A", which becomes group "A".
					int groupEnd = file.length() - fileName.length() - 1;

					// Clamps the end so substring never gets an end before its start; a page
					// directly in the root yields an empty string.
					if (groupEnd - helpPathLen < 0)
					{
						groupEnd = helpPathLen;
					}

					// An empty folder part turns into a null group, which marks a page in the
					// root.
					group = toHelpPath(file.substring(helpPathLen, groupEnd));

					// "05_Users$UserScreen.html" gives screen name "Users" and class name
					// "UserScreen"; a name without '$' gives only a screen name and a null class
					// name.
					if (pos >= 0)
					{
						screenname = stripOrderPrefix(fileName.substring(0, pos));
						classname = fileName.substring(pos + 1, fileName.length() - ".html".length());
					}
					else
					{
						screenname = stripOrderPrefix(FileUtil.removeExtension(fileName));
					}

					String type;
					
					// "G" is given only to "00_" pages directly in the root; every other page gets
					// "W".
					if (group == null && fileName.startsWith("00_"))
					{
						type = "G";
					}
					else
					{
						type = "W";
					}
					
					Integer width;
					
					// A missing attribute (Integer.valueOf(null)) or a non-numeric value such as
					// "50%" throws NumberFormatException, so the column becomes null.
					try
					{
						width = Integer.valueOf(imageWidth);
					}
					catch (Exception e)
					{
						width = null;
					}
					
					Integer height;
					
					try
					{
						height = Integer.valueOf(imageHeight);
					}
					catch (Exception e)
					{
						height = null;
					}
					
					// IMAGE holds the image file's bytes, and IMAGE_TYPE holds its extension.
					pDataBook.insert(false);
					pDataBook.setValues(new String[] {"APPL_ID",
							"GROUP",
							"SCREENNAME",
							"CLASSNAME",
							"TITLE",
							"INTRO",
							"TEXT",
							"IMAGE",
							"IMAGE_TYPE",
							"IMAGE_WIDTH",
							"IMAGE_HEIGHT",
							"IMAGEPATH",
							"PATH",
							"TYPE"}, new Object[] {app,
							                       group,
							                       screenname,
							                       classname,
							                       title,
							                       introduction,
							                       text,
							                       imageFile != null ? FileUtil.getContent(imageFile) : null, 
							                       imageFile != null ? FileUtil.getExtension(imageFile.getName()) : null,
							                       width,
							                       height,
							                       imageFile != null ? imageFile.getAbsolutePath() : null,
							                       htmlFile.getAbsolutePath(),
							                       type});
				}
				catch (Exception ex)
				{
					// A page that fails is only logged, and the loop goes on with the next file.
					error(new Object[] {ex});
				}
				finally
				{
					// Closed for every file, including those that failed.
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (Exception e)
						{
							//ignore
						}
					}
				}
			}
		}
	}

	@Override
	public void insert(AppManager pManager, DataBookEvent e) throws ModelException
	{
		File directory = getStructureDirectory(pManager);
		
		IDataRow row = e.getChangedDataBook();

		// An empty GROUP resolves to a folder named after the formatted application title.
		File group = resolveGroupDirectory(pManager, directory, row.getValueAsString("GROUP"));
		
		// The check comes before mkdirs, so no folder is ever created outside the structure
		// directory.
		checkStructurePath(directory, group);
		
		if (!group.exists()) 
	    {
	    	if (!group.mkdirs())
	    	{
	    		throw new ModelException("Can't create group directory '" + group.getAbsolutePath() + "'!");
	    	}
	    }
		
		// GROUP is rewritten to the path really used on disk. Group "Users" with an existing
		// "02_Users" folder becomes "02_Users".
		String groupPath = group.getAbsolutePath().substring(directory.getAbsolutePath().length() + 1);
		
		row.setValues(new String[] {"GROUP"}, new String[] {groupPath});
		
		String helpFile;
		
		String javaClass = row.getValueAsString("CLASSNAME");
		
		if (javaClass != null)
		{
			helpFile = row.getValueAsString("SCREENNAME") + "$" + javaClass + ".html";
		}
		else
		{
			helpFile = row.getValueAsString("SCREENNAME") + ".html";
		}
		
		// The duplicate check ignores order prefixes, so a new "Users.html" collides with an
		// existing "Users.html" or "02_Users.html" in the same group.
		String searchName = stripOrderPrefix(helpFile);
		
		FileSearch search = new FileSearch();

		search.search(group, false, new String[] {"/*_" + searchName, "/" + searchName});

		if (search.getFoundFiles().size() > 0)
		{
			throw new ModelException("Help file '" + search.getFoundFiles().get(0) + "' already exists!");
		}

		File newHelpFile = new File(group, helpFile);
		
		checkStructurePath(directory, newHelpFile);
		
		byte[] data = (byte[])row.getValue("IMAGE");

		if (data != null)
		{
			// Images live in a ".images" subfolder of the group; a plain mkdir is enough because
			// the group folder already exists.
			File htmlImageDirectory = new File(group, "/.images/");
			
		    if (!htmlImageDirectory.exists()) 
		    {
		    	if (!htmlImageDirectory.mkdir())
		    	{
		    		throw new ModelException("Can't create image directory '" + htmlImageDirectory.getAbsolutePath() + "'!");
		    	}
		    }
		    
		    // The type defaults to "png" and is lowercased, so it always matches the file
		    // extension written below.
		    String imageType = CommonUtil.nvl(row.getValueAsString("IMAGE_TYPE"), "png");
		    imageType = imageType.toLowerCase();
		    
		    // substring drops "html" but keeps the dot, so "Users$UserScreen.html" gets the image
		    // "Users$UserScreen.png".
		    File imageFile = new File(htmlImageDirectory, helpFile.substring(0, helpFile.length() - 4) + imageType);
		    
		    checkStructurePath(directory, imageFile);
		    
		    try
		    {
		    	FileUtil.save(imageFile, data);
		    }
		    catch (IOException ioe)
		    {
		    	throw new ModelException("Can't save image '" + imageFile.getAbsolutePath() + "'!", ioe);
		    }
		    
		    // IMAGEPATH must be set before writeHelpHtml, because the img src is built from its
		    // file name.
		    row.setValues(new String[] {"IMAGEPATH", "IMAGE_TYPE"}, new Object[] {imageFile.getAbsolutePath(), imageType});
		}
		
		BufferedWriter writer = null;

		try
		{
			writeHelpHtml(pManager, newHelpFile, row);
		    
		    row.setValue("PATH", newHelpFile.getAbsolutePath());
		}
		catch (Exception ex)
		{
			throw new ModelException("Can't save text '" + newHelpFile.getAbsolutePath() + "'!", ex);
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (Exception ex)
				{
					//ignore
				}
			}
		}

		// New rows default to type "W".
		if (row.getValue("TYPE") == null)
		{
			row.setValue("TYPE", "W");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(AppManager pManager, DataBookEvent e) throws ModelException
	{
		IDataRow srcDataRow = e.getOriginalDataRow();
		IDataRow changes = e.getChangedDataBook();
		
		File directory = getStructureDirectory(pManager);
		
		File oldFile = new File(srcDataRow.getValueAsString("PATH"));
		
		// The stored PATH must still lie inside the structure directory before any file is moved
		// or rewritten.
		checkStructurePath(directory, oldFile);
		
		File oldGroup = oldFile.getParentFile();
		
		File newGroup; 
		
		// A group folder is resolved only when the GROUP value changed; otherwise newGroup is the
		// same File object, which the reference comparison below relies on.
		if (!CommonUtil.equals(srcDataRow.getValue("GROUP"), changes.getValue("GROUP")))
		{
			newGroup = resolveGroupDirectory(pManager, directory, changes.getValueAsString("GROUP"));
			
			checkStructurePath(directory, newGroup);
        }
		else
		{
			newGroup = oldGroup;
		}
		
		boolean bGroupChanged = false;

		try
		{
			if (newGroup != oldGroup)
			{
				// Canonical paths decide whether the page really moves. GROUP changing from
				// "Users" to "02_Users" resolves to the same folder and moves nothing.
				if (!oldGroup.getCanonicalPath().equals(newGroup.getCanonicalPath()))
				{
					bGroupChanged = true;
				}
			}
		}
		catch (IOException ex)
		{
			throw new ModelException("Can't compare old with new group directory!");
		}
		
		boolean bNameChanged = false;
		
		String newHelpFile;
		
		// This is still a bare file name; it is joined with the target folder only once a rename
		// or move is known.
		String newJavaClass = changes.getValueAsString("CLASSNAME");
		
		if (newJavaClass != null)
		{
			newHelpFile = changes.getValueAsString("SCREENNAME") + "$" + newJavaClass + ".html";
		}
		else
		{
			newHelpFile = changes.getValueAsString("SCREENNAME") + ".html";
		}
		
		String imagePath = srcDataRow.getValueAsString("IMAGEPATH");
		File oldImageFile;
		
		// oldImageFile is null both when no IMAGEPATH is stored and when that file no longer
		// exists.
		if (imagePath != null)
		{
			oldImageFile = new File(imagePath);
			
			if (!oldImageFile.exists())
			{
				oldImageFile = null;
			}
		}
		else
		{
			oldImageFile = null;
		}
		
		File newImageFile;
		
		if (!CommonUtil.equals(srcDataRow.getValue("SCREENNAME"), changes.getValue("SCREENNAME")) ||
			!CommonUtil.equals(srcDataRow.getValue("CLASSNAME"), changes.getValue("CLASSNAME")))
		{
			bNameChanged = true;
		}
		
		boolean bContentChanged = false;
		boolean bImageChanged = false;
		boolean bImageAdded = false;
		boolean bImageRemoved = false;

		// Any change to these columns means the HTML must be regenerated.
		if (!CommonUtil.equals(srcDataRow.getValue("TITLE"), changes.getValue("TITLE")) ||
			!CommonUtil.equals(srcDataRow.getValue("INTRO"), changes.getValue("INTRO")) ||
			!CommonUtil.equals(srcDataRow.getValue("TEXT"), changes.getValue("TEXT")) ||
			!CommonUtil.equals(srcDataRow.getValue("IMAGE_TYPE"), changes.getValue("IMAGE_TYPE")) ||
			!CommonUtil.equals(srcDataRow.getValue("IMAGE_WIDTH"), changes.getValue("IMAGE_WIDTH")) ||
			!CommonUtil.equals(srcDataRow.getValue("IMAGE_HEIGHT"), changes.getValue("IMAGE_HEIGHT")))
		{
			bContentChanged = true;
		}		
		
		byte[] oldImage = (byte[])srcDataRow.getValue("IMAGE");
		byte[] newImage = (byte[])changes.getValue("IMAGE");
		
		// The image state is derived from the bytes alone: added, removed, or changed when both
		// exist but differ.
		if (oldImage == null && newImage != null)
		{
			bImageAdded = true;
		}
		else if (oldImage != null && newImage == null)
		{
			bImageRemoved = true;
		}
		else if (oldImage != null && newImage != null)
		{
			bImageChanged = !Arrays.equals(oldImage, newImage);
		}

		// A new IMAGE_TYPE is accepted only along with new or added image bytes; otherwise the old
		// type is restored so it matches the extension of the existing file.
		if (!CommonUtil.equals(srcDataRow.getValue("IMAGE_TYPE"), changes.getValue("IMAGE_TYPE")) && !bImageChanged && !bImageAdded)
		{
			changes.setValue("IMAGE_TYPE", srcDataRow.getValue("IMAGE_TYPE"));
		}
		
		// A new image path is needed when the file name or folder changes or an image is added. It
		// uses the same naming as insert and must not already exist.
		if (bNameChanged || bGroupChanged || bImageAdded)
	    {
			String imageType = CommonUtil.nvl(changes.getValueAsString("IMAGE_TYPE"), "png");
			imageType = imageType.toLowerCase();
			
	    	newImageFile = new File(newGroup, "/.images/" + newHelpFile.substring(0, newHelpFile.length() - 4) + imageType);
	    	
	    	checkStructurePath(directory, newImageFile);
	    	
		    if (newImageFile.exists()) 
		    {
		    	throw new ModelException("Image file '" + newImageFile.getAbsolutePath() + "' already exists!");
		    }
	    }
		else
		{
			// With no rename, move or addition the image keeps its old file, which may be null.
			newImageFile = oldImageFile;
		}
	    
	    // A renamed or moved page must not overwrite an existing file; otherwise the page keeps
	    // its old path.
	    if (bNameChanged || bGroupChanged)
	    {
	    	newHelpFile = new File(newGroup, newHelpFile).getAbsolutePath();
	    	
	    	checkStructurePath(directory, new File(newHelpFile));
	    	
	    	if ((new File(newHelpFile)).exists()) 
	    	{
		    	throw new ModelException("Help file '" + newHelpFile + "' already exists!");
		    }
	    }
	    else
	    {
	    	newHelpFile = oldFile.getAbsolutePath();
	    }

	    if (bGroupChanged || bNameChanged)
		{
			// The image moves before the page. deleteIfEmpty then removes a ".images" folder that
			// has become empty.
			if (oldImageFile != null && newImageFile != null && !bImageRemoved)
			{
				try
				{
					FileUtil.move(oldImageFile, newImageFile);
					changes.setValue("IMAGEPATH", newImageFile.getAbsolutePath());

					FileUtil.deleteIfEmpty(new File[] {oldImageFile.getParentFile()});
				}
				catch (IOException ioe)
				{
					throw new ModelException("Update help failed!", ioe);
				}
			}

			try
			{
				FileUtil.move(oldFile, new File(newHelpFile));
				changes.setValue("PATH", newHelpFile);

				// Removes the old group folder once its last file has moved out.
				FileUtil.deleteIfEmpty(new File[] {oldFile.getParentFile()});
			}
			catch (IOException ioe)
			{
				throw new ModelException("Update help failed!", ioe);
			}
		}
		
		if (bImageRemoved)
		{
			// A removed image is deleted from disk, and failing to delete it aborts the update.
			if (FileUtil.delete(oldImageFile))
			{
				changes.setValue("IMAGEPATH", null);
			}
			else
			{
				throw new ModelException("Can't delete image file '" + oldImageFile.getAbsolutePath() + "'!");
			}
			
			FileUtil.deleteIfEmpty(new File[] {oldImageFile.getParentFile()});
		}
		else if (bImageAdded || bImageChanged)
		{
			try
			{
				// A changed image without a rename or move overwrites the old file in place,
				// because newImageFile is then oldImageFile.
				FileUtil.save(newImageFile, (byte[])changes.getValue("IMAGE"));
				changes.setValue("IMAGEPATH", newImageFile.getAbsolutePath());
			}
			catch (IOException ioe)
			{
				throw new ModelException("Can't create image file '" + newImageFile.getAbsolutePath() + "'!", ioe);
			}
		}

		// A move or rename that keeps an image also needs regeneration, because the img src must
		// name the new image file.
		if (bContentChanged || bImageAdded || bImageRemoved || ((bNameChanged || bGroupChanged) && oldImageFile != null && !bImageRemoved))
	    {
			try
			{
				writeHelpHtml(pManager, new File(newHelpFile), changes);
			}
			catch (Exception ex)
			{
				throw new ModelException("Can't update html content '" + newHelpFile + "'!", ex);
			}
	    }

		// TYPE cannot be changed through update; any new value is reset to the original.
		if (!CommonUtil.equals(srcDataRow.getValueAsString("TYPE"), changes.getValueAsString("TYPE")))
		{
			changes.setValue("TYPE", srcDataRow.getValueAsString("TYPE"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(AppManager pManager, DataBookEvent e) throws ModelException
	{
		IDataRow srcDataRow = e.getOriginalDataRow();
		
		File textFile = new File(srcDataRow.getValueAsString("PATH"));
		
		// Only the page path is checked against the structure directory here.
		checkStructurePath(getStructureDirectory(pManager), textFile);
		
		// The image is deleted before the page. Each successful delete removes its folder if
		// empty, and a failed delete throws and leaves the remaining files in place.
		if (srcDataRow.getValue("IMAGEPATH") != null)
		{
			File imageFile = new File(srcDataRow.getValueAsString("IMAGEPATH"));

			if (FileUtil.delete(imageFile))
			{
				FileUtil.deleteIfEmpty(new File[] {imageFile.getParentFile()});
			}
			else
			{
				throw new ModelException("Can't delete image '" + srcDataRow.getValueAsString("IMAGEPATH") + "'!");
			}
		}

	    if (FileUtil.delete(textFile))
		{
			FileUtil.deleteIfEmpty(new File[] {textFile.getParentFile()});
		}
	    else
	    {
	    	throw new ModelException("Can't delete text '" + srcDataRow.getValueAsString("PATH") + "'!");
	    }
	}

	/**
	 * Transform the given path to a help group path
	 * 
	 * @param pPath the path
	 * 
	 * @return the help group path or <code>null</code> if the path points to the root group in help
	 */
	private String toHelpPath(String pPath)
	{
		// Backslashes are normalized first, so "01_Admin\\02_Users" becomes "Admin/Users".
		List<String> folders = StringUtil.separateList(StringUtil.replace(pPath, "\\", "/"), "/", false);
		
		StringBuilder sbPath = new StringBuilder();
		
		int size = folders.size();
		
		String folder;
		
		for (int i = 0; i < size; i++)
		{
			folder = folders.get(i);
			
			if (i > 0)
			{
				sbPath.append("/");
			}

			sbPath.append(stripOrderPrefix(folder));
		}
		
		// An empty path gives null, which stands for the root group.
		if (sbPath.length() == 0)
		{
			return null;
		}
		
		return sbPath.toString();
	}
	
	/**
	 * Removes the order prefix from the given string.
	 * 
	 * @param pName the string to be modified
	 * 
	 * @return the modified string
	 */
	private String stripOrderPrefix(String pName)
	{
		// Only a purely numeric part before the first '_' counts as a prefix: "03_Intro" becomes
		// "Intro", while "Intro_Page" and "_x" are unchanged. parseInt also accepts a sign, so
		// "-1_x" becomes "x".
		int pos = pName.indexOf('_');
		
		if (pos > 0)
		{
			try
			{
				Integer.parseInt(pName.substring(0, pos));
				
				return pName.substring(pos + 1);
			}
			catch (NumberFormatException nfe)
			{
				//no numeric order prefix
			}
		}

		return pName;
	}

	/**
	 * Gets the trimmed text between the given positions of the source.
	 * 
	 * @param pSource the source
	 * @param pStart the start position
	 * @param pEnd the end position
	 * 
	 * @return the trimmed text or <code>null</code> if there is no text
	 */
	private String getTrimmedText(Source pSource, int pStart, int pEnd)
	{
		// Positions are character offsets in the parsed source, taken from element begins and
		// ends.
		CharSequence cs = pSource.subSequence(pStart, pEnd);
		
		if (cs != null)
		{
			return cs.toString().trim();
		}

		return null;
	}	
	
	private File getStructureDirectory(AppManager pManager)
	{
		// The single root for every read, write and path check in this class.
		return new File(pManager.getApplicationZone().getDirectory(), "/WebContent/help/structure");
	}
	
	/**
	 * Checks that the given file is located within the given root directory.
	 * 
	 * @param pRoot the root directory
	 * @param pFile the file
	 * @throws ModelException if the file is not located within the root directory
	 */
	private void checkStructurePath(File pRoot, File pFile) throws ModelException
	{
		String root;
		String path;
		
		try
		{
			// Canonical paths resolve "." and ".." segments, so a GROUP or name containing ".."
			// can't leave the root unnoticed.
			root = pRoot.getCanonicalPath();
			path = pFile.getCanonicalPath();
		}
		catch (IOException ex)
		{
			throw new ModelException("Can't resolve path '" + pFile.getAbsolutePath() + "'!", ex);
		}
		
		// Adding the separator stops sibling folders from passing: root "/a/help" rejects
		// "/a/helpx/f". The root itself is rejected as well.
		if (!path.startsWith(root.endsWith(File.separator) ? root : root + File.separator))
		{
			throw new ModelException("Invalid help path '" + pFile.getAbsolutePath() + "'!");
		}
	}
	
	/**
	 * Resolves the directory of the given help group. Existing directories with an order prefix are used, if found.
	 * 
	 * @param pManager the application manager
	 * @param pRoot the help structure directory
	 * @param pGroup the group path
	 * 
	 * @return the group directory
	 */
	private File resolveGroupDirectory(AppManager pManager, File pRoot, String pGroup)
	{
		if (StringUtil.isEmpty(pGroup))
		{
			return new File(pRoot, ApplicationStorage.formatAppTitle(pManager.getApplicationName()));
		}
		
		String group = pGroup;
		File directory = pRoot;
		File dir;
		
		FileSearch search = new FileSearch();
		
		// Walks the group path one segment at a time, searching each level inside the folder
		// resolved so far.
		for (String folder : StringUtil.separateList(StringUtil.replace(group, "\\", "/"), "/", false))
		{
			String folderName = stripOrderPrefix(folder);
			
			search.clear();
			// Looks for a folder with any prefix plus the bare name, or the bare name alone.
			search.search(directory, false, new String[] {"/*_" + folderName + "/", "/" + folderName + "/"});
			
			// Only one match is used with its real on-disk name. No match, or an ambiguous one
			// such as both "Users" and "02_Users", falls back to the segment as given. The folders
			// are not created here.
			if (search.getFoundDirectories().size() == 1)
			{
				dir = new File(search.getFoundDirectories().get(0));
				
				folderName = dir.getName();
			}
			else
			{
				folderName = folder;
			}
			
			directory = new File(directory, folderName);
		}
		
		return directory;
	}
	
	/**
	 * Writes the help file, based on the help template.
	 * 
	 * @param pManager the application manager for properties
	 * @param pFile the destination file
	 * @param pRow the origin data row
	 * @throws Exception if reading the template or writing the file fails
	 */
	private void writeHelpHtml(AppManager pManager, File pFile, IDataRow pRow) throws Exception
	{
		BufferedWriter writer = null;
		InputStream is = null;

		try
		{
			is = pManager.getTemplate("/application/template/help/workscreen", "/help/WorkScreen.html");

			Source source = new Source(is);
			// The full parse must run before the getFirstElement lookups and before the
			// OutputDocument records positions.
			source.fullSequentialParse();
			
			// OutputDocument collects replacements against the template's original positions; the
			// template itself is never changed.
			OutputDocument od = new OutputDocument(source);
			
			// The template must contain title, body, h1 and img elements, because the replacements
			// below use all four.
			Element pageTitleElement = source.getFirstElement(HTMLElementName.TITLE);
			Element bodyElement = source.getFirstElement(HTMLElementName.BODY);
			Element pageHeadlineElement = source.getFirstElement(HTMLElementName.H1);
			Element imgElement = source.getFirstElement(HTMLElementName.IMG);

			String introduction = pRow.getValueAsString("INTRO");
			String text = pRow.getValueAsString("TEXT");
			String introReplacement;
			String textReplacement;
			
			if ((byte[])pRow.getValue("IMAGE") != null)
			{
				if (introduction != null)
				{
					introReplacement = "\n" + introduction + "<p/>\n";
				}
				else
				{
					introReplacement = "<br/>\n";
				}
				
				if (text != null)
				{
					// With an image, TEXT is rendered to plain text. The unlimited line length
					// keeps the renderer from wrapping lines.
					Source txtSource = new Source(text.trim());

					Renderer renderer = txtSource.getRenderer();
					renderer.setMaxLineLength(Integer.MAX_VALUE);
					
					textReplacement = "\n<p/><br/>" + renderer.toString() + "\n";
				}
				else
				{
					textReplacement = "\n";
				}
	
				Map<String, String> mapImgChanges = new HashMap<String, String>();
				

				// src is ".images/" plus the URL-encoded image file name, which loadData decodes
				// again.
				mapImgChanges.put("src", ".images/" + CodecUtil.encodeURLPart(FileUtil.getName(pRow.getValueAsString("IMAGEPATH"))));
	
				if (pRow.getValue("IMAGE_WIDTH") != null)
				{
					mapImgChanges.put("width", pRow.getValueAsString("IMAGE_WIDTH"));
				}
				
				if (pRow.getValue("IMAGE_HEIGHT") != null)
				{
					mapImgChanges.put("height", pRow.getValueAsString("IMAGE_HEIGHT"));
				}
				
			    // Only src, width and height are replaced; other img attributes from the template
			    // stay.
			    od.replace(imgElement.getAttributes(), mapImgChanges);
			}
			else
			{
				if (imgElement != null)
				{
					// Without an image the img element is removed and TEXT is inserted as HTML,
					// unrendered.
					od.remove(imgElement);
				}
				
				if (introduction != null)
				{
					introReplacement = "\n" + introduction + "<p/>\n";
				}
				else
				{
					introReplacement = "\n";
				}
				
				if (text != null)
				{
					textReplacement = text + "\n";
				}
				else if (introduction != null)
				{
					textReplacement = "\n";
				}
				else
				{
					// With neither intro nor text nothing is inserted after the image position.
					textReplacement = "";
				}
			}
			
			// Javadoc-style tags are reduced in the text in both branches.
			textReplacement = replaceJavadoc(textReplacement);
			
			// Title and H1 both get TITLE, or an empty string when it is null.
			od.replace(pageTitleElement.getStartTag().getEnd(), pageTitleElement.getEndTag().getBegin(), (CharSequence)CommonUtil.nvl(pRow.getValueAsString("TITLE"), ""));
			od.replace(pageHeadlineElement.getStartTag().getEnd(), pageHeadlineElement.getEndTag().getBegin(), (CharSequence)CommonUtil.nvl(pRow.getValueAsString("TITLE"), ""));
			// The intro goes between the end of the H1 and the img, and the text between the img
			// and the body end tag.
			od.replace(pageHeadlineElement.getEndTag().getEnd(), imgElement.getStartTag().getBegin(), introReplacement);
			od.replace(imgElement.getStartTag().getEnd(), bodyElement.getEndTag().getBegin(), textReplacement);
			
			// The page is written with the template's encoding.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pFile), source.getEncoding()));
			
			od.writeTo(writer);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception ex)
				{
					//ignore
				}
			}

			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (Exception ex)
				{
					//ignore
				}
			}
		}
	}

	/**
	 * Replace all javadoc links with the last part in the document
	 * 
	 * @param pSrc the source text
	 * 
	 * @return the modified text
	 */
	public static String replaceJavadoc(String pSrc)
	{
		// Text without "{@" is returned unchanged.
		int startIndexOfJavadoc = pSrc.indexOf("{@");
		
		if (startIndexOfJavadoc < 0)
		{
			return pSrc;
		}
		
		StringBuilder result = new StringBuilder(pSrc);
		int startIndexOfJavadocEnd;
		int nextSpace;
		
		String token;
		String replacement;
		
		// Each pass handles one tag. In "see {@link Foo Bar} x" the token is "link Foo Bar";
		// everything after its first space replaces the whole tag, giving "see Foo Bar x". A "{@"
		// with no closing "}" ends the loop.
		for (startIndexOfJavadocEnd = 0; startIndexOfJavadoc >= 0 && startIndexOfJavadocEnd != -1; startIndexOfJavadoc = result.indexOf("{@", startIndexOfJavadocEnd + 1))
		{
			startIndexOfJavadocEnd = result.indexOf("}", startIndexOfJavadoc + 2);
			
			if (startIndexOfJavadocEnd > startIndexOfJavadoc)
			{
				token = result.substring(startIndexOfJavadoc + 2, startIndexOfJavadocEnd);
				
				if (token.length() > 0)
				{
					nextSpace = token.indexOf(' ');

					if (nextSpace >= 0)
					{
						replacement = token.substring(nextSpace + 1);
							
						result = result.replace(startIndexOfJavadoc, startIndexOfJavadocEnd + 1, replacement);
						
						// Moves the end to the last replaced character, so the next search starts
						// right after the replacement.
						startIndexOfJavadocEnd = startIndexOfJavadoc + replacement.length() - 1;
					}
					else
					{
						// A tag without a space, such as "{@code}", is removed completely. The end
						// is set just before the removal point so the search restarts there.
						result = result.replace(startIndexOfJavadoc, startIndexOfJavadocEnd + 1, "");
						
						startIndexOfJavadocEnd = startIndexOfJavadoc - 1;
					}
				}
			}
		}
		
		return result.toString();
	}
}
