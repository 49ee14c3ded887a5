/*
 * Makes a designer tile for a data book's form view. It builds a group panel with a label and an
 * editor for each column that has no editor in the source yet. It then turns that panel into an
 * icon, either a captured thumbnail or the given image, with an optional caption below. The tile
 * is mapped to the real editor panel so the two can be linked later.
 */
package com.obnodor.visionx.designer.generator;

import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;

import java.util.Map;

import jvx.rad.genui.UIContainer;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.ILayout;

public class DetailPanelGenerator implements IDataControlGenerator
{
  @Override
  public IComponent generate(UIDesigner pDesigner, SimpleJavaSource pJavaSource, IDataBook pDataBook, 
      boolean pSkipEventHandlers, Map<IComponent, IComponent> pDesign2RunComponentMap, String pText, 
      String pImage) throws ModelException
  {
    // When there is no editor panel, or it has no components, the method returns null and no tile
    // is made.
    UIContainer editorPanel = createEditorPanel(pDesigner, pJavaSource, pDataBook);
    
    if (editorPanel != null && editorPanel.getComponentCount() > 0)
    {
      IDimension screenSize = editorPanel.getPreferredSize();
      
      // Limits the size used for the capture. For example, a preferred size of 1000x450 becomes
      // 800x450.
      editorPanel.setSize(
          Math.min(800, screenSize.getWidth()), 
          Math.min(600, screenSize.getHeight()));
      
      UIIcon panelIcon;
      
      if (pImage == null)
      {
        // When no image is given, the editor panel is captured as a 96x64 thumbnail.
        panelIcon = new UIIcon(editorPanel.capture(96, 64));
        panelIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
      }
      else
      {
        panelIcon = new UIIcon(pImage);
        panelIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
      }
      
      UIBorderLayout borderLayout = new UIBorderLayout();
      
      borderLayout.setMargins(5, 6, 5, 6);
      
      UIPanel detailPanel = new UIPanel(borderLayout);
      
      detailPanel.setBackground(null);
      
      detailPanel.add(panelIcon, "Center");

      if (pText != null)
      {
        detailPanel.add(new UILabel(pText), "South");
      }
      
      detailPanel.setToolTipText("Form");

      if (!pSkipEventHandlers)
      {
        // Pairs the tile shown in the designer with the real editor panel it stands for.
        pDesign2RunComponentMap.put(detailPanel, editorPanel);
      }
      
      return detailPanel;
    }
    else
    {
      return null;
    }
  }

  /**
   * Generates a panel with editors for each dataBook's column.
   *  
   * @param pDesigner the designer.
   * @param pJavaSource the java source.
   * @param pDataBook the data book.
   *  
   * @return a new panel containing the editors.
   * 
   * @throws ModelException if new panel can't be created.
   */
  protected UIContainer createEditorPanel(UIDesigner pDesigner,
                                      SimpleJavaSource pJavaSource,
                                      IDataBook pDataBook) throws ModelException
  {  
    IRowDefinition rowDefinition = pDataBook.getRowDefinition();

    String[] columnNames;

    try
    {
      // If reading the column names fails, it is treated as having no columns, so the method
      // returns null.
      columnNames = pDesigner.getEditorColumnNames(rowDefinition);
    }
    catch (Exception e)
    {
      columnNames = new String[0];
    }

    if (columnNames.length > 0)
    {
      UIFormLayout formLayout = createFormLayout();           
          
      UIGroupPanel gridPanel = createGroupPanel();      
      
      gridPanel.setText(pDesigner.getDisplayLabelForObject(pDataBook));
      gridPanel.setLayout(formLayout);
  
      // Uses at most 30 columns. For example, with 45 names only the first 30 are considered.
      int columnCount = Math.min(30, columnNames.length);
      
      String columnName; 
  
      for (int i = 0; i < columnCount; i++)
      {
        columnName = columnNames[i];
        
        // Columns that already have an editor in the source are skipped. The layout row is still
        // i, not a count of the editors added.
        if (!pDesigner.existsEditor(pJavaSource, pDataBook, columnName))
        {        
          ColumnDefinition columnDefinition = rowDefinition.getColumnDefinition(columnName);          
          
          UIEditor columnEditor = createEditor();
          
          columnEditor.setDataRow(pDataBook);
          columnEditor.setColumnName(columnName);
  
          gridPanel.add(createLabel(columnDefinition.getLabel()), formLayout.getConstraints(0, i));
          gridPanel.add(columnEditor, formLayout.getConstraints(1, i));
        }
      }
      
      return gridPanel;
    }
    else
    {
      return null;
    }
  }

  /**
   * These small factory methods let a subclass supply its own label, editor, layout and panel
   * types.
   */
  protected UILabel createLabel(String pText)
  {
    return new UILabel(pText);
  }

  protected UIEditor createEditor()
  {
    return new UIEditor();
  }

  protected UIFormLayout createFormLayout()
  {
    return new UIFormLayout();
  }

  protected UIGroupPanel createGroupPanel()
  {
    return new UIGroupPanel();
  }
}
