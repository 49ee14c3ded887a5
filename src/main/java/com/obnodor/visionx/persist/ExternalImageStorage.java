/*
 * Exposes the image files under the "externalimages" folder of the application's resources
 * directory as a read-only in-memory table. getRowDefinition declares the columns, with ID as the
 * key. loadData reopens the data book without a filter, searches that folder recursively, and
 * inserts one row per image with its bytes and with library and display names derived from its
 * path. Insert, update and delete all throw, so rows change only when the data is loaded again.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

public class ExternalImageStorage extends AbstractMemStorage
{
  @Override
  public RowDefinition getRowDefinition() throws ModelException
  {
    RowDefinition rowDefinition = new RowDefinition();
    
    //The id is the relative file path.
    rowDefinition.addColumnDefinition(new ColumnDefinition("ID", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("LIBNAME", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("FILENAME", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("IMAGE", new BinaryDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("PATH", new StringDataType()));
    
    // Columns 0 to 4 (ID through IMAGE) must not be null; only PATH may stay empty.
    rowDefinition.getColumnDefinition(0).setNullable(false);
    rowDefinition.getColumnDefinition(1).setNullable(false);
    rowDefinition.getColumnDefinition(2).setNullable(false);
    rowDefinition.getColumnDefinition(3).setNullable(false);
    rowDefinition.getColumnDefinition(4).setNullable(false);
    
    rowDefinition.setPrimaryKeyColumnNames(new String[] {"ID"});
    
    //Default view.
    
    rowDefinition.setColumnView(null, new ColumnView(
      new String[] {"ID", "LIBNAME", "NAME", "FILENAME", "IMAGE"}));
    return rowDefinition;
  }

  @Override
  public final void loadData(MemDataBook pDataBook, ICondition pFilterCondition) throws ModelException
  {
    // Closing and reopening with the filter cleared drops any previously loaded rows, so each load
    // rebuilds the whole list from disk.
    pDataBook.close();
    pDataBook.setFilter(null);
    pDataBook.open();
    
    AppManager appManager = AppManager.getVisionX();
    File imageDirectory = new File(appManager.getResourcesDir(),"/externalimages");
    
    FileSearch fileSearch = new FileSearch();
    // With case sensitivity off, a file such as "LOGO.PNG" also matches "*.png".
    fileSearch.setCaseSensitive(false);
    fileSearch.search(imageDirectory,true,
        new String[] {"!*/.*/*","*.png", "*.jpg", "*.bmp", "*.gif", "*.tif"});
    
    // Found paths begin with the absolute directory path, so cutting this many characters leaves
    // the part after it. For example, base "/res/externalimages" and file
    // "/res/externalimages/icons/a.png" give "/icons/a.png", which keeps its leading separator.
    int baseLength = imageDirectory.getAbsolutePath().length();
    for (String file : (List<String>)(List)fileSearch.getFoundFiles())
    {
      String relativePath = file.substring(baseLength);
      // Backslashes become slashes so that ids look the same on every platform, e.g.
      // "\icons\a.png" becomes "/icons/a.png".
      String id = StringUtil.replace(relativePath,"\\","/");
      
      // The id also contains the library name :) right after the first / (ID == /LIBNAME/RELATIVE_FILE + FILE)
      
      int sepPos = relativePath.indexOf(File.separatorChar,1);
      
      String libName;
      // The search starts at index 1 to skip the leading separator. "/icons/a.png" gives 6, so the
      // library is "icons" init-capped. A file directly in the root, such as "/a.png", gives -1
      // and falls into "Default".
      if (sepPos > 0)
      {
        libName = StringUtil.formatInitCap(id.substring(1,sepPos));
      }
      else
      {
        libName = "Default";
      }
    
      try
      {
        pDataBook.insert(false);
        // NAME is the init-capped file name without its extension, FILENAME keeps the extension,
        // IMAGE holds the file's full content, and PATH is the absolute path.
        pDataBook.setValues(new String[] {"ID", "LIBNAME", "NAME", "FILENAME", "IMAGE", "PATH"},
            new Object[] {id,
                          libName,
                          StringUtil.formatInitCap(FileUtil.removeExtension(FileUtil.getName(file))),
                          FileUtil.getName(file),
                          FileUtil.getContent(file), file});
      }
      catch (IOException e)
      {
        // A read failure is logged and the loop continues with the next file.
        error("Can't access '",file,"'!",e);
      }
    }
  }

  @Override
  public final void insert(DataBookEvent pDataBookEvent) throws ModelException
  {
    // Rows only come from the disk scan in loadData, so a change made through the data book is
    // rejected with a ModelException.
    throw new ModelException("Adding an external image isn't supported!");
  }

  @Override
  public final void update(DataBookEvent pDataBookEvent) throws ModelException
  {
    throw new ModelException("Updating an external image isn't supported!");
  }

  @Override
  public final void delete(DataBookEvent pDataBookEvent) throws ModelException
  {
    throw new ModelException("Deleting an external image isn't supported!");
  }  
  
}
