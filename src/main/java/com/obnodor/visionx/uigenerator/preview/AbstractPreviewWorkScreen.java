package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.components.DashboardPanel;
import com.obnodor.apps.components.LabelControl;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;

import java.math.BigDecimal;
import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.control.UIChart;
import jvx.rad.genui.control.UIGauge;
import jvx.rad.genui.control.UITable;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.datatype.TimestampDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IComponent;

/**
 * Abstract base class for the ui preview work screens.
 * Includes automatic creation of datasources and their propagation into all added data components.
 */
public abstract class AbstractPreviewWorkScreen extends DataSourceWorkScreen
{
  //#############################################################################
  // Members
  //#############################################################################

  /** The databook for simple form operations. */
  protected MemDataBook dataBook = new MemDataBook();
  
  /** The master detail table data book. */
  protected MemDataBook dataBookDetail = new MemDataBook();
  
  /** The dashboard data book. */
  protected MemDataBook dataBookDashboard = new MemDataBook();
  
  //#############################################################################
  // Initialization
  //#############################################################################  
  
  /**
   * Creates a new instance of <code>AbstractPreviewWorkScreen</code>.
   * 
   * @param pApp the application instance
   * @param pConnection the connection for this screen
   * @param pParameters parameters for this screen
   * @throws Throwable if init fails
   */
  public AbstractPreviewWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection,
      Map<String,Object> pParameters) throws Throwable
  {
    super(pApp, pConnection, pParameters);
    
    debug("Use preview class: ", this.getClass());
    // The base class's own sample-data setup runs here, so the three databooks are named,
    // structured and opened before any subclass constructor code binds components to them. The
    // subclasses' initSampleData methods are private methods of their own, not overrides, so they
    // never replace this call.
    initSampleData();
  }  
  
  /**
   * Initializes the sample data.
   * 
   * @throws Throwable if init fails
   */
  private void initSampleData() throws Throwable 
  {
    // Form screen data book
    dataBook.setName("data");
    // The columns must all be added before open(). ID is the key that the detail databook
    // references through MASTER_ID.
    dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
    dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("FIRST_NAME", new StringDataType()));
    dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("LAST_NAME", new StringDataType()));
    dataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("BIRTHDAY", new TimestampDataType()));
    dataBook.open();
    
    // Labels are set on the column definitions after open(). Editors bound to these columns can
    // then use them as captions.
    dataBook.getRowDefinition().getColumnDefinition("FIRST_NAME").setLabel("First name");
    dataBook.getRowDefinition().getColumnDefinition("LAST_NAME").setLabel("Last name");
    dataBook.getRowDefinition().getColumnDefinition("BIRTHDAY").setLabel("Birthday");
    
    // Master Detail data book
    dataBookDetail.setName("detail");
    dataBookDetail.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
    dataBookDetail.getRowDefinition().addColumnDefinition(new ColumnDefinition("MASTER_ID", new BigDecimalDataType()));
    dataBookDetail.getRowDefinition().addColumnDefinition(new ColumnDefinition("TODO", new StringDataType()));
    
    // The master reference is set before open(). Each detail row's MASTER_ID is tied to the ID of
    // the selected row in dataBook, so the detail table only shows rows for the current master.
    dataBookDetail.setMasterReference(new ReferenceDefinition(new String[]{"MASTER_ID"}, dataBook, new String[]{"ID"}));
    dataBookDetail.open();

    // Dashboard data book
    dataBookDashboard.setName("dashboard");
    // TYP is the chart's x-axis category. A and B are the two y-series, so this row definition
    // must match the column names used in analyseScreen.
    dataBookDashboard.getRowDefinition().addColumnDefinition(new ColumnDefinition("TYP"));
    dataBookDashboard.getRowDefinition().addColumnDefinition(new ColumnDefinition("A", new BigDecimalDataType()));
    dataBookDashboard.getRowDefinition().addColumnDefinition(new ColumnDefinition("B", new BigDecimalDataType()));
    dataBookDashboard.open();
    
    // insert(false) places each new row after the current one, so the rows end up in order A, B,
    // C, D. Column A falls from 4 to 1 while column B rises from 1 to 4.
    dataBookDashboard.insert(false);
    dataBookDashboard.setValues(null, new Object[]{"A", BigDecimal.valueOf(4), BigDecimal.valueOf(1)});
    
    dataBookDashboard.insert(false);
    dataBookDashboard.setValues(null, new Object[]{"B", BigDecimal.valueOf(3), BigDecimal.valueOf(2)});
    
    dataBookDashboard.insert(false);
    dataBookDashboard.setValues(null, new Object[]{"C", BigDecimal.valueOf(2), BigDecimal.valueOf(3)});
    
    dataBookDashboard.insert(false);
    dataBookDashboard.setValues(null, new Object[]{"D", BigDecimal.valueOf(1), BigDecimal.valueOf(4)});
    
    // This stores the last inserted row so that it is no longer pending.
    dataBookDashboard.saveSelectedRow();
    // Row 0 and column A are selected, so gauges and labels bound to column A start out showing
    // the value 4.
    dataBookDashboard.setSelectedColumn("A");
    dataBookDashboard.setSelectedRow(0);
  }
  
  //#############################################################################
  // Interface implementation
  //#############################################################################

  /** {@inheritDoc} */
  @Override
  public void onLoad() throws Throwable 
  {
    // The scan starts outside dashboard mode. Only components nested below a DashboardPanel get
    // bound to the dashboard sample data.
    analyseScreen(this, false);
  }
  
  /** {@inheritDoc} */
  @Override
  public void close()
  {
    
  }
  
  /**
   * Analyses a component recursively for child components and searches for specific components,
   * which can be automatically initialized with defined databooks.
   * 
   * @param pContainer the potential container object to scan recursively
   * @param pInDashboard whether the screen is running in dashboard mode or not 
   * @throws Throwable if operation fails
   */
  public void analyseScreen(IComponent pContainer, boolean pInDashboard) throws Throwable
  {
    // Dashboard mode holds for the whole subtree below this panel, because the flag is passed down
    // the recursion. Finding a dashboard also sizes the screen to 900 by 520.
    if (pContainer instanceof DashboardPanel)
    {
      pInDashboard = true;
      
      setPreferredSize(900, 520);
    }
    
    // Containers are only descended into and are never bound themselves. Leaf controls are bound
    // only when dashboard mode is on.
    if (pContainer instanceof UIContainer)
    {
      IComponent[] compChild = ((UIContainer)pContainer).getComponents();
      
      for (IComponent compAny : compChild)
      {
        analyseScreen(compAny, pInDashboard);
      }
    }
    else 
    {
      if (pInDashboard)
      {
        if (pContainer instanceof jvx.rad.genui.control.UIChart)
        {
          UIChart chart = (jvx.rad.genui.control.UIChart)pContainer;
          
          // The chart plots columns A and B for each TYP category, which gives four categories
          // with two series each.
          chart.setDataBook(dataBookDashboard);
          chart.setXColumnName("TYP");
          chart.setYColumnNames(new String[]{"A", "B"});
        }
        else if (pContainer instanceof jvx.rad.genui.control.UIGauge)
        {
          UIGauge gauge = (UIGauge)pContainer; 
          
          // Gauges and labels show the value of column A in the selected dashboard row.
          gauge.setDataRow(dataBookDashboard);
          gauge.setColumnName("A");
        }
        else if (pContainer instanceof jvx.rad.genui.control.UITable)
        {
          UITable table = (UITable)pContainer;
          
          // Tables get no column settings, so they show all the dashboard columns.
          table.setDataBook(dataBookDashboard);
        }
        else if (pContainer instanceof LabelControl)
        {
          LabelControl editor = (LabelControl)pContainer;
          
          editor.setDataRow(dataBookDashboard);
          editor.setColumnName("A");
        }        
      }
    }
  }
}
