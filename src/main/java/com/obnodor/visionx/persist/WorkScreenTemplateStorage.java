/*
 * Lists, read-only, the work screen templates offered for new work screens. Built-in templates are
 * found in src/client of the product resources. With the Templates feature, every *WorkScreen.java
 * except RemoteWorkScreen is listed; without it, only Header_and_FooterWorkScreen. With the
 * feature and a TEMPLATE_MASTER value in the initial condition, that custom template's work
 * screens are appended. A "(Standard)" RemoteWorkScreen row is added whenever any row exists, and
 * insert, update and delete always throw.
 */
package com.obnodor.visionx.persist;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.persist.ast.util.SimpleSourceFile;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.LicenseAccess;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * The {@code WorkScreenTemplateStorage} manages available workscreen templates.
 */
public class WorkScreenTemplateStorage extends AbstractMemStorage 
{
  
  /**
   * Creates a new instance of {@code WorkScreenTemplateStorage}.
   */
  public WorkScreenTemplateStorage()
  {
    // Template rows get SORT 1 and the "(Standard)" row gets SORT 0, so sorting by SORT puts it
    // first; rows with equal SORT are then ordered by NAME.
    setDefaultSort(new SortDefinition(new String[] {"SORT", "NAME"}));
  }
  
  /**
   * {@inheritDoc}
   */
  public RowDefinition getRowDefinition() throws ModelException 
  {
    RowDefinition rowDefinition = new RowDefinition();
    
    rowDefinition.addColumnDefinition(new ColumnDefinition("TEMPLATE_MASTER", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("TEMPLATE", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("CLASSNAME", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("SUPERCLASS", new StringDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("SORT", new BigDecimalDataType()));
    rowDefinition.addColumnDefinition(new ColumnDefinition("CUSTOM_MESSAGE", new StringDataType()));
    
    // Built-in rows leave TEMPLATE unset, while custom rows set it to the template name, so the
    // same class name can appear in both groups.
    rowDefinition.setPrimaryKeyColumnNames(new String[] {"TEMPLATE_MASTER", "TEMPLATE", "CLASSNAME"});
    
    rowDefinition.getColumnDefinition(0).setNullable(false);
    rowDefinition.getColumnDefinition(1).setNullable(false);
    
    rowDefinition.setColumnView(null, new ColumnView(
        new String[] {"TEMPLATE_MASTER", "TEMPLATE", "NAME", "CLASSNAME", "SUPERCLASS", "CUSTOM_MESSAGE"}
        ));
    
    return rowDefinition;
  }

  /**
   * {@inheritDoc}
   */
  public void loadData(MemDataBook pDataBook, ICondition pInitCondition) throws ModelException
  {
    // Closing and reopening discards the rows of any earlier load before the list is rebuilt.
    pDataBook.close();
    pDataBook.open();
    
    boolean hasFeature = LicenseAccess.getInstance().hasFeature(ProductFeature.Templates);

    try
    {
      File resourcesManagerDir = AppManager.getVisionX().getResourcesDir();
      
      FileSearch search = new FileSearch();
      
      String customTemplate = null;
      
      if (hasFeature == true)
      {
        search.search(new File(resourcesManagerDir, "/src/client/"), false, new String[]{"*/*WorkScreen.java", "!*/RemoteWorkScreen.java"});

        // The custom template is the value compared for equality with TEMPLATE_MASTER in the
        // initial condition. It is written into every row, including the built-in ones; without
        // the feature it stays null.
        customTemplate = (String)Filter.getEqualsValue(pInitCondition, "TEMPLATE_MASTER");
      }
      else
      {
        search.search(new File(resourcesManagerDir, "/src/client/"), false, new String[]{"*/Header_and_FooterWorkScreen.java"});
      }

      String className;
      
      for (String file : search.getFoundFiles())
      {
        className = FileUtil.removeExtension(FileUtil.getName(file));
        
        SimpleSourceFile source = new SimpleSourceFile(new File(file));
        
        pDataBook.insert(false);
        // NAME is the class name without the trailing "WorkScreen", converted by
        // convertMethodNameToText and trimmed. For Header_and_FooterWorkScreen, the text is
        // converted from "Header_and_Footer".
        pDataBook.setValues(
            new String[] { "TEMPLATE_MASTER",  "NAME",                         "CLASSNAME", "SUPERCLASS",            "SORT"},
            new Object[]  {customTemplate, StringUtil.convertMethodNameToText(className.substring(0, className.length() - "WorkScreen".length())).trim(), className, source.getSuperClass(), BigDecimal.valueOf(1)});        
      }
      
      String info       = null;
      
      if (hasFeature == true && customTemplate != null)
      {
        File dir = ApplicationStorage.getTemplatePath(customTemplate);
        
        if (dir != null)
        {
          search.clear();
          search.search(new File(dir, "/src/client/"), false, new String[]{"*/*WorkScreen.java"});

          // The search compares NAME against the display name, and a match adds a " (1)" suffix to
          // the custom template's display name.
          Equals condition = new Equals("NAME", null);
          
          for (String file : search.getFoundFiles())
          {
            className = FileUtil.removeExtension(FileUtil.getName(file));
            
            SimpleSourceFile source = new SimpleSourceFile(new File(file));
            
            String name = StringUtil.convertMethodNameToText(className.substring(0, className.length() - "WorkScreen".length()));
            
            condition.setValue(name.trim());
            // The search runs over rows added earlier, including custom ones. Only a single " (1)"
            // suffix is ever appended, so a clash yields, for example, "Header" and "Header (1)".
            if (pDataBook.searchNext(condition) >= 0)
            {
              name += " (1)";
            }
            
            pDataBook.insert(false);
            pDataBook.setValues(
                new String[] { "TEMPLATE_MASTER", "TEMPLATE",       "NAME",  "CLASSNAME", "SUPERCLASS",            "SORT"},
                new Object[]  {customTemplate,       customTemplate, name, className, source.getSuperClass(), BigDecimal.valueOf(1)});        
          }
        }
        else
        {
          // When the custom template directory is not found, every row loaded so far, and the
          // "(Standard)" row below, carry this message in CUSTOM_MESSAGE.
          info = "Custom template '" + customTemplate + "' wasn't found!";
          
          for (int i = 0, cnt = pDataBook.getRowCount(); i < cnt; i++)
          {
            pDataBook.setSelectedRow(i);
            pDataBook.setValue("CUSTOM_MESSAGE", info);
          }
        }
      }
      
      // With no template found, the book stays empty; otherwise the default RemoteWorkScreen entry
      // is added with SORT 0.
      if (pDataBook.getRowCount() > 0)
      {
        pDataBook.insert(false);
        pDataBook.setValues(
            new String[] { "TEMPLATE_MASTER",  "NAME",                         "CLASSNAME", "SUPERCLASS",            "SORT",                 "CUSTOM_MESSAGE"},
            new Object[]  {customTemplate, "(Standard)", "RemoteWorkScreen", DataSourceWorkScreen.class.getName(), BigDecimal.valueOf(0), info});        
      }
    }
    catch (Exception e)
    {
      // Any failure while searching or parsing is wrapped in a ModelException, and the rows loaded
      // up to that point remain in the book.
      throw new ModelException(e);
    }
  }

  /**
   * Unsupported!
   * @param pEvent ignored
   * @throws ModelException always
   */
  public void insert(DataBookEvent pEvent) throws ModelException
  {
    // The list is read-only: insert, update and delete each reject the change with a
    // ModelException.
    throw new ModelException("Inserting workscreen template is not supported!");
  }
  
  /**
   * Unsupported!
   * @param pEvent ignored
   * @throws ModelException always
   */
  public void update(DataBookEvent pEvent) throws ModelException
  {
    throw new ModelException("Updating workscreen template is not supported!");
  }

  /**
   * Unsupported!
   * @param pEvent ignored
   * @throws ModelException always
   */
  public void delete(DataBookEvent pEvent) throws ModelException
  {
    throw new ModelException("Deleting workscreen template is not supported!");
  }
  
}
