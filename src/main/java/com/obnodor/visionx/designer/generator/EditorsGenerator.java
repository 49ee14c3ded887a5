package com.obnodor.visionx.designer.generator;

import com.obnodor.apps.components.ComboBoxEditor;
import com.obnodor.apps.components.PasswordEditor;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.OrderedHashtable;
import com.obnodor.util.WeakIdentityHashMap;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.ConfigureEditorsDataControlWizard;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.celleditor.ITextCellEditor;

/**
 * The {@link EditorsGenerator} generates a collection of controls for each dataBookColumn.
 *
 */
public class EditorsGenerator implements IDataControlGenerator
{
  
  /**
   * Background color of the button panel while a filter is active.
   */
  protected static final UIColor COLOR_FILTER = UIColor.white;
  
  /**
   * Saved filter states with the dataBook as key and an array with following objects:
   * <li>showHidden
   * <li>filter
   * <li>sort
   * <li>visibleColumnNames
   */
  private static WeakIdentityHashMap<IDataBook, Object[]> savedStates = new WeakIdentityHashMap<IDataBook, Object[]>();
  
  /**
   * Manager of Wizards
   */
  private WizardManager wizardManager;

  /**
   * Current dataBook
   */
  private IDataBook dataBook;
  
  /**
   * The layout used for the component list.
   */
  private UIFlowLayout flowLayout;
  
  /**
   * The panel for the unused editors array.
   */
  private UIGroupPanel unusedPanel;
  
  /**
   * A panel to implements the scroll bars.
   */
  private UIScrollPanel scrollPanel;
  
  /**
   * A panel to contain the options button.
   */
  private UIPanel buttonPanel;
  
  /**
   * The background of the button panel without an active filter.
   */
  private IColor defaultBackground;
  
  /**
   * The HashMap with column names as keys and the generated editors as values.
   */
  private OrderedHashtable<String, IComponent> editorsByColumn;
  
  /**
   * The button that shows wizards with settings for the filter. 
   */
  private UIButton filterButton;
  
  /**
   * The button that resets all set filter settings.
   */
  private UIButton resetFilterButton;
  
  /**
   * The {@link List} with available but hidden column names.
   */
  private List<String> hiddenColumnNames;
  
  /**
   * Additional filters for the grid
   */
  private String filter;
 
  /**
   * Current sort definition by columns
   */
  private SortDefinition sort;

  /**
   * Shows hidden columns
   */
  private boolean showHidden;

  /**
   * {@inheritDoc}
   */
  @Override
  public IComponent generate(UIDesigner pDesigner,
                             SimpleJavaSource pJavaSource,
                             IDataBook pDataBook,
                             boolean pSkipEventHandlers,
                             Map<IComponent, IComponent> pDesign2RunComponentMap,
                             String pText,
                             String pImage) throws ModelException
  {
    wizardManager = pDesigner.getWizardManager();
    dataBook = pDataBook;
    
    String editorName;
    String[] columnNames;
    ColumnDefinition columnDefinition;
    IComponent component;
    UIEditor columnEditor;    
    
    UIPanel columnPanel;
    
    flowLayout = new UIFlowLayout();
    flowLayout.setMargins(2, 0, 0, 0);
    flowLayout.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
    flowLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_TOP);
    flowLayout.setComponentAlignment(IAlignmentConstants.ALIGN_STRETCH);
    flowLayout.setHorizontalGap(0);
    flowLayout.setVerticalGap(0);
    flowLayout.setAutoWrap(true);
    
    scrollPanel = new UIScrollPanel();
    scrollPanel.setLayout(flowLayout);
    scrollPanel.setBackground(null);
    scrollPanel.setMinimumSize(0, 0);
    
    UIBorderLayout groupLayout = new UIBorderLayout();
    groupLayout.setMargins(-2, 0, 0, 0);
    
    unusedPanel = new UIGroupPanel("Unused Editors");
    unusedPanel.setLayout(groupLayout);
    unusedPanel.setBackground(null);
    unusedPanel.add(createOptionsArea(), "West");
    unusedPanel.add(scrollPanel, "Center");
    
    IRowDefinition rowDefinition = pDataBook.getRowDefinition();
    columnNames = rowDefinition.getColumnNames();
    
    String[] editorColumnNames; 

    try
    {
      LicenseInfo licenseInfo = wizardManager.getVisionX().getLicenseInformation();       
      
      // With these licence features every column is offered. Otherwise only the designer's editor
      // columns are shown, and the rest become hidden.
      if (licenseInfo.hasFeature(ProductFeature.Development) || (licenseInfo.hasFeature(ProductFeature.OracleForms)))
      { 
        editorColumnNames = rowDefinition.getColumnNames();    
      }
      else
      {    
        editorColumnNames = pDesigner.getEditorColumnNames(rowDefinition);     
      }     
    }
    catch (ModelException e)
    {
      // On a model error no column counts as an editor column, so every generated editor starts
      // hidden.
      editorColumnNames = new String[0];
    }

    editorsByColumn = new OrderedHashtable<String, IComponent>();
    hiddenColumnNames = new ArrayUtil<String>();

    for (int i = 0; i < columnNames.length; i++)
    {
      editorName = columnNames[i];
      
      // Duplicate column names produce only one editor.
      if (!editorsByColumn.containsKey(editorName) && !pDesigner.existsEditor(pJavaSource, pDataBook, editorName))
      {       
        columnDefinition = rowDefinition.getColumnDefinition(editorName);
        
        columnEditor = createEditor(columnDefinition);
        columnEditor.setDataRow(pDataBook);
        columnEditor.setColumnName(editorName);
        // Sizing to the preferred size is done before the symbolic editor is created from it.
        columnEditor.setSize(columnEditor.getPreferredSize());
        
        // Binary columns that have a cell editor get a grey background to set them apart.
        if (columnDefinition.getDataType() instanceof BinaryDataType
            && columnDefinition.getDataType().getCellEditor() != null)
        {
          columnEditor.setBackground(UIColor.lightGray);
        }          
        
        component = createSymbolicEditor(pDesigner, columnEditor);            

        UIBorderLayout borderLayout = new UIBorderLayout();
        borderLayout.setMargins(2, 3, 2, 3);
        
        columnPanel = new SyncedBackgroundPanel(this, borderLayout, component);
        columnPanel.setBackground(null);
        columnPanel.add(component, "Center");
        // Each tile is fixed at 125 pixels wide. Wider content is clipped, so its tooltip is
        // copied to the tile.
        columnPanel.setMinimumSize(125, 0);
        columnPanel.setMaximumSize(125, Integer.MAX_VALUE);

        if (columnPanel.getPreferredSize().getWidth() > 125)
        {
          columnPanel.setToolTipText(component.getToolTipText());
        }

        if (!pSkipEventHandlers)
        {
          pDesign2RunComponentMap.put(columnPanel, columnEditor);
        }

        // Hidden editors are still registered here, so a filter can later show them by name.
        editorsByColumn.put(editorName, columnPanel);
                
        if (ArrayUtil.indexOf(editorColumnNames, editorName) < 0)
        {
          hiddenColumnNames.add(editorName);
        }
        else
        {
          scrollPanel.add(columnPanel);           
        }
      }
    }
    
    int componentCount = scrollPanel.getComponentCount();
    
    // The count is shown in the title only when there are more than three editors.
    if (componentCount > 3)
    {
      unusedPanel.setText(pDesigner.translate("Unused Editors") + " (" + componentCount + ")");
    }
    
    groupLayout = new UIBorderLayout();
    groupLayout.setMargins(0, 4, 2, 0);
    
    UIPanel groupPanel = new UIPanel(groupLayout);
    groupPanel.setBackground(null);
    groupPanel.add(unusedPanel, "Center");
    
    // Restores a filter previously saved for the same data book instance. The array order must
    // match the array built in setVisibleColumnNames.
    Object[] defaultValues = savedStates.get(dataBook);
    if (defaultValues != null)
    {
      setShowHidden((Boolean)defaultValues[0]);
      setFilter((String)defaultValues[1]);
      setSort((SortDefinition)defaultValues[2]);
      setVisibleColumnNames((List<String>)defaultValues[3]);
    }

    return groupPanel;
  }
  
  /**
   * Creates a new instance of <code>UIEditor</code> based on the unique columnName in the data row.
   * 
   * @param pColumnDefinition the column definition
   * 
   * @return the new instance of <code>UIEditor</code> or a derived type.
   */
  protected UIEditor createEditor(ColumnDefinition pColumnDefinition)
  {
    try
    {
      ICellEditor cellEditor = UICellEditor.getCellEditor(pColumnDefinition);
      
      // Linked columns get a combo box, and password content type gets a password editor.
      // Everything else, including lookup failures, falls back to a plain UIEditor.
      if (cellEditor instanceof ILinkedCellEditor)
      {
        return new ComboBoxEditor();
      }
      
      if (cellEditor instanceof ITextCellEditor && 
          "text/plain;password".equals(((ITextCellEditor)cellEditor).getContentType()))
      {
        return new PasswordEditor();
      }
    }
    catch (RuntimeException me)
    {
      LoggerFactory.getInstance(EditorsGenerator.class).error(me);
    }
    
    return new UIEditor();
  }
  
  /**
   * Creates a visual expression of a control that should be used on the designer surface.
   * By default a symbolic editor is used to render a control.
   * 
   * @param pDesigner the designer.
   * @param pColumnEditor the editor.
   * 
   * @return new component with symbolic editor.
   * 
   * @throws ModelException if new component can't be created.
   */
  protected IComponent createSymbolicEditor(UIDesigner pDesigner,
                                                UIEditor pColumnEditor) throws ModelException
  {
    return pDesigner.createSymbolicEditor(pColumnEditor);
  }

  /**
   * Creates the control options area with option and reset button to be added to the grid.
   * 
   * @return the options area as a {@link UIPanel}.
   * 
   * @throws ModelException if option area can't be created.
   */
  protected IComponent createOptionsArea() throws ModelException
  {
    int optionButtonWidth = wizardManager.getDesigner().getOptionButtonWidth();
    String controlName = getClass().getSimpleName() + ".Control";
    
    filterButton = new UIButton();
    filterButton.eventAction().addListener(this, "doFilterEditors");    
    filterButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/filter.png"));
    filterButton.setToolTipText("Options");
    filterButton.setName(controlName);
    filterButton.setPreferredSize(optionButtonWidth, optionButtonWidth);
    filterButton.setMinimumSize(0, 0);
    filterButton.setBorderOnMouseEntered(true);
    filterButton.setFocusable(false);
    
    resetFilterButton = new UIButton();
    resetFilterButton.eventAction().addListener(this, "doResetFilter");
    resetFilterButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/delete_blue.png"));
    resetFilterButton.setToolTipText("Reset");
    resetFilterButton.setName(controlName);
    resetFilterButton.setPreferredSize(optionButtonWidth, optionButtonWidth);
    resetFilterButton.setMinimumSize(0, 0);
    resetFilterButton.setBorderOnMouseEntered(true);
    resetFilterButton.setFocusable(false);
    // The reset button stays hidden until a column filter is active.
    resetFilterButton.setVisible(false);

    UIIcon lineIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/designer/images/dot_light.png"));
    lineIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);
    lineIcon.setVerticalAlignment(IAlignmentConstants.ALIGN_STRETCH);
    lineIcon.setPreferredSize(1, 1);
    
    UIFormLayout formLayout = new UIFormLayout();
    formLayout.setMargins(7, 7, 7, 7);
    formLayout.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
    
    UIFormLayout buttonPanelLayout = new UIFormLayout();
    buttonPanelLayout.setMargins(2, 0, 0, 1);
    buttonPanelLayout.setHorizontalGap(1);
    
    buttonPanel = new UIPanel(buttonPanelLayout);
    // Captured before any filter colour is applied, so the reset can restore it.
    defaultBackground = buttonPanel.getBackground();
    buttonPanel.add(filterButton, buttonPanelLayout.getConstraints(0, 0));
    buttonPanel.add(resetFilterButton, buttonPanelLayout.getConstraints(0, -1));
    buttonPanel.add(lineIcon,
                    buttonPanelLayout.getConstraints(buttonPanelLayout.getTopAnchor(), 
                                                     buttonPanelLayout.getRightMarginAnchor(),
                                                     buttonPanelLayout.getBottomAnchor(), null));
    
    UIBorderLayout layout = new UIBorderLayout(0, 0);
    layout.setMargins(0, 0, 0, 4);

    UIPanel optionsArea = new UIPanel(layout);
    optionsArea.setBackground(null);
    optionsArea.add(buttonPanel, "East");
    
    return optionsArea;
  }
  
  /**
   * Replaces the currently displayed columns with the given columns. The column names have to fit
   * the generated editors.
   * 
   * @param pColumnNames the column names to show, or <code>null</code> to show all columns that are not hidden.
   */
  public void setVisibleColumnNames(List<String> pColumnNames)
  {
    // Passing null clears the filter and forgets the saved state. Passing a list shows exactly
    // those columns in list order, ignoring unknown names.
    // An identical list causes no change, and the panel is left as it is.
    if (pColumnNames != null && pColumnNames.equals(getVisibleColumnNames()))
    {
      return;
    }
    
    scrollPanel.removeAll();
    
    if (pColumnNames == null)
    {
      for (Map.Entry<String, IComponent> element : editorsByColumn.entrySet())
      {
        if (!hiddenColumnNames.contains(element.getKey()))
        {
          scrollPanel.add(element.getValue());
        }
      }
      resetFilterButton.setVisible(false);
      buttonPanel.setBackground(defaultBackground);
      
      savedStates.remove(dataBook);
    }
    else
    {
      resetFilterButton.setVisible(true);
      buttonPanel.setBackground(COLOR_FILTER);
      for (String name : pColumnNames)
      {
        if (editorsByColumn.get(name) != null)
        {
          scrollPanel.add(editorsByColumn.get(name));
        }
      }
      
      // Saves the current options together with the list so the next generate call for this data
      // book restores them.
      savedStates.put(dataBook, new Object[]{isShowHidden(), getFilter(), getSort(), pColumnNames});
    }
    
    int componentCount = scrollPanel.getComponentCount();
    
    // As in generate, the title is updated only above three. It is not reset when the count drops.
    if (componentCount > 3)
    {
      unusedPanel.setText(wizardManager.getDesigner().translate("Unused Editors") + " (" + componentCount + ")");
    }
  }
  
  /**
   * Retrieves a list of displayed column names.
   * 
   * @return The List of column names.
   */
  public List<String> getVisibleColumnNames()
  {
    List<String> names = new ArrayUtil<String>();
    
    Enumeration<String> enumeration = editorsByColumn.keys();
    
    String name;
    
    while (enumeration.hasMoreElements())
    {
      name = enumeration.nextElement();
      
      // Reports each editor tile that is currently in the panel, in insertion order.
      if (scrollPanel.indexOf(editorsByColumn.get(name)) >= 0)
      {
        names.add(name);
      }
    }
    
    return names;
  }
  
  /**
   * Retrieves a list of available column names.
   * 
   * @return The List of column names.
   */
  public List<String> getAvailableColumnNames()
  {
    List<String> names = new ArrayUtil<String>();
    
    Enumeration<String> enumeration = editorsByColumn.keys();
    
    String name;
    
    while (enumeration.hasMoreElements())
    {
      name = enumeration.nextElement();
      
      names.add(name);
    }
    
    return names;
  }  
  
  /**
   * Retrieves a list of hidden column names.
   * 
   * @return The List of column names.
   */
  public List<String> getHiddenColumnNames()
  {
    return hiddenColumnNames;
  }
  
  /**
   * Retrieves the data book instance associated with these grid editors.
   * 
   * @return The associated dataBook. 
   */
  public IDataBook getDataBook()
  {
    return dataBook;
  }
  
  /**
   * Sets if hidden columns are visible.
   * 
   * @param pShowHidden the showHidden to set
   */
  public void setShowHidden(boolean pShowHidden)
  {
    showHidden = pShowHidden;
  }

  /**
   * Return if hidden columns are visible.
   * 
   * @return the showHidden
   */
  public boolean isShowHidden()
  {
    return showHidden;
  }

  /**
   * Sets the filter for the grid view.
   * 
   * @param pFilter the filter to set
   */
  public void setFilter(String pFilter)
  {
    filter = pFilter;
  }

  /**
   * Gets the filter for the grid
   * 
   * @return the filter
   */
  public String getFilter()
  {
    return filter;
  }

  /**
   * Sets the sort for data in the grid view.
   * 
   * @param pSort the sort to set
   */
  public void setSort(SortDefinition pSort)
  {
    sort = pSort;
  }

  /**
   * Gets the sort for the grid.
   * 
   * @return the sort
   */
  public SortDefinition getSort()
  {
    return sort;
  }

  /**
   * Opens a filter wizard
   * 
   * @throws Throwable if the wizard can't be shown
   */
  public void doFilterEditors() throws Throwable
  {
    Map<String,Object> wizardProperties = new HashMap<String, Object>();
    wizardProperties.put("EDITORS_GENERATOR", this);    
    wizardManager.showWizard(ConfigureEditorsDataControlWizard.class, wizardProperties);    
  }
  
  /**
   * Resets the filter of all set filter settings
   */
  public void doResetFilter()
  {
    // The options are cleared before setVisibleColumnNames(null), which also drops the saved
    // state.
    showHidden = false;
    filter = null;
    sort = null;
    setVisibleColumnNames(null);
  }
}
