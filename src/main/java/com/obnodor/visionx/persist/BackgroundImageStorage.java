/*
 * Lists the background images in an image library folder as read-only in-memory rows and copies a
 * chosen one over an application's background.jpg. loadData scans the library recursively. It
 * creates a scaled thumbnail beside each image the first time that image is seen, then fills one
 * row per image. copy takes a file name, resolves it against the same library folder and
 * overwrites the first background.jpg in the target application's client sources. Insert, update
 * and delete always throw, so the rows can only be read.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.util.type.ImageUtil.ImageFormat;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.server.AppManager;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * The {@link BackgroundImageStorage} loads all existing images from background image library to replace the current background.jpg.
 * 
 * @see AppManager
 */
public class BackgroundImageStorage extends AbstractMemStorage
{
    //--------
    // public
    //--------

    @Override
    public RowDefinition getRowDefinition() throws ModelException
    {
        // Four columns, all set to mandatory below, with FILENAME as the only primary key column.
        RowDefinition rowDef = new RowDefinition();
        rowDef.addColumnDefinition(new ColumnDefinition("FILENAME", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("THUMBNAIL", new BinaryDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("TITLE", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("PATH", new StringDataType()));
        rowDef.getColumnDefinition(0).setNullable(false);
        rowDef.getColumnDefinition(1).setNullable(false);
        rowDef.getColumnDefinition(2).setNullable(false);
        rowDef.getColumnDefinition(3).setNullable(false);
        rowDef.setPrimaryKeyColumnNames(new String[] {"FILENAME"});

        // The default view leaves out PATH, so clients see the name, the thumbnail bytes and the
        // title, while the absolute path stays in each row.
        rowDef.setColumnView(null, new ColumnView(new String[] {"FILENAME", "THUMBNAIL", "TITLE"}));

        return rowDef;
    }
    
    //------------------------------------------------------------------------------------------------------------------
    // Implementation
    //------------------------------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public final void loadData(MemDataBook book, ICondition condition) throws ModelException
    {
        // Closing, clearing the filter and reopening empties the book, so each load starts from
        // zero rows and a filter left from earlier cannot hide the new rows.
        book.close();
        book.setFilter(null);
        book.open();
        
        File dir = getImageLibraryDir();
        
        FileSearch fs = new FileSearch();
        fs.setCaseSensitive(false);
        // Recursive, case-insensitive search for background_*.png and background_*.jpg; the
        // patterns that start with '!' leave out dot-directories and the generated thumbnail
        // files, so a thumbnail is not listed as an image of its own.
        fs.search(dir, true, "!*/.*/*",
                  "*/background_*.png",
                  "*/background_*.jpg",
                  "!*/*background_thumbnail_*.*");

        List<String> fileList = fs.getFoundFiles();
        
        for (String filePath : fileList)
        {
            String fileName = FileUtil.getName(filePath);
            
            File file = new File(filePath);
            
            // The 11 characters split off are the 'background_' prefix that the search patterns
            // require, e.g. background_sunset.jpg gets the thumbnail
            // background_thumbnail_sunset.jpg in the same folder.
            String thumbFileName = fileName.substring(0, 11) + "thumbnail_" + fileName.substring(11);
            File thumbNailFile = new File(file.getParentFile(), thumbFileName);
            
            try
            {
                // A thumbnail is generated only when none exists yet, so later loads reuse the
                // file on disk and a changed source image keeps its old thumbnail until that file
                // is removed.
                if (!thumbNailFile.exists())
                {
                    InputStream in = new FileInputStream(file);
                    
                    try
                    {
                        // The image is scaled to a 120 by 100 box, then saved in the source's
                        // format: JPG for a .jpg extension of any case, PNG otherwise.
                        Image scaledImage = ImageUtil.getScaledImage(in, 120, 100, false);

                        ImageFormat imageFormat;
                        
                        if ("jpg".equalsIgnoreCase(FileUtil.getExtension(fileName)))
                        {
                            imageFormat = ImageFormat.JPG;
                        }
                        else
                        {
                            imageFormat = ImageFormat.PNG;
                        }

                        // Each stream is closed in its own finally block, so a failing scale or
                        // save still releases both files.
                        OutputStream out = new FileOutputStream(thumbNailFile);
                        
                        try
                        {
                            ImageUtil.save(scaledImage, imageFormat, out);
                        }
                        finally
                        {
                            CommonUtil.close(out);
                        }
                    }
                    finally
                    {
                        CommonUtil.close(in);
                    }
                }
                
                // The title is built from the name without prefix and extension, e.g. 'sunset' for
                // background_sunset.jpg, and is then passed through formatInitCap.
                book.insert(false);
                book.setValues(new String[] {"FILENAME", "THUMBNAIL", "TITLE", "PATH"}, 
                               new Object[] {fileName, 
                                             FileUtil.getContent(thumbNailFile),
                                             StringUtil.formatInitCap(FileUtil.removeExtension(fileName).substring(11)),
                                             file.getAbsolutePath()});
            }
            catch (IOException e)
            {
                // An I/O failure is logged and skips only this image; the loop goes on with the
                // remaining files.
                error("Can't access '", filePath, "'!", e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void insert(DataBookEvent pDataBookEvent) throws ModelException
    {
        // Always throws, as update and delete do, so no change made in the book reaches the
        // library folder.
        throw new ModelException("Insert is not supported!");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void update(DataBookEvent pDataBookEvent) throws ModelException
    {
        throw new ModelException("Update is not supported!");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void delete(DataBookEvent pDataBookEvent) throws ModelException
    {
        throw new ModelException("Delete is not supported!");
    }
    
    /**
     * Gets the image library directory.
     * 
     * @return the image library directory
     * @see #copy(String, String)
     */
    private File getImageLibraryDir()
    {
    	// Both loadData and copy start from this folder below the resources directory returned by
    	// AppManager.getVisionX().
    	return new File(AppManager.getVisionX().getResourcesDir(), "/src/client/imagelib");
    }
    
    /**
     * Checks whether the given file is located within the given directory.
     * 
     * @param pDir the directory
     * @param pFile the file
     * @return <code>true</code> if the file is located within the directory
     * @throws IOException if the canonical paths could not be determined
     */
    private static boolean isInside(File pDir, File pFile) throws IOException
    {
    	// Canonical paths resolve '..' and symbolic links before comparing, so a name like
    	// '../x.jpg' is judged by where it really points.
    	String dirPath = pDir.getCanonicalPath();
    	
    	// The trailing separator stops a sibling such as /res/imagelib2 from passing as inside
    	// /res/imagelib through a plain prefix match.
    	if (!dirPath.endsWith(File.separator))
    	{
    		dirPath += File.separator;
    	}
    	
    	return pFile.getCanonicalPath().startsWith(dirPath);
    }
    
    /**
     * Copies the image into the background.jpg file.
     * 
     * @param pAppId the application ID
     * @param pFileName the file name of the image
     * @throws Exception if the image could not be copied
     */
    public void copy(String pAppId, String pFileName) throws Exception
    {
    	File dir = getImageLibraryDir();
    	
    	File file = new File(dir, pFileName);
    	
    	// A name that leads out of the library folder gets the same message as a name of a missing
    	// file.
    	if (!isInside(dir, file))
    	{
    		throw new ModelException("Image file '" + pFileName + "' doesn't exist!");
    	}
    	
    	if (!file.exists())
    	{
    		throw new ModelException("Image file '" + pFileName + "' doesn't exist!");
    	}
    	
        AppManager appMgr;

    	appMgr = AppManager.getInstance(pAppId);

    	// Searches the target application's client source folder, recursively and
    	// case-insensitively, for background.jpg, leaving out dot-directories.
    	FileSearch fs = new FileSearch();
    	fs.setCaseSensitive(false);
    	fs.search(appMgr.getClientSourceDir(), true, "!*/.*/*", "*/background.jpg");

        List<String> fileList = fs.getFoundFiles();

        // When several matches exist only the first is overwritten; with no match the else branch
        // throws, and its message then reports the count 0.
        if (fileList.size() > 0)
        {
        	// The image replaces the first background.jpg found.
        	FileUtil.copy(file, new File(fileList.get(0)));

    		// Resources are refreshed only while the application is not flagged as modified.
    		if (!appMgr.isModified())
    		{
    			appMgr.updateResources();
    		}
        }
        else
        {
            throw new ModelException("Can't replace image file '" + pFileName + "' because background.jpg was found " + fileList.size() + " times!");
        }
    }
    
}
