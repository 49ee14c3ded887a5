package com.obnodor.apps.components.calculate;

import com.obnodor.apps.components.IValue;
import com.obnodor.apps.components.LabelControl;
import com.obnodor.apps.util.Calc;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;

import java.beans.Beans;
import java.math.BigDecimal;

import com.obnodor.rad.application.ApplicationUtil;
import jvx.rad.application.IConnectable;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.DataRowHandler;
import jvx.rad.model.event.IDataBookListener;
import jvx.rad.model.event.IDataRowListener;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IFont;
import jvx.rad.ui.Style;
import jvx.rad.ui.container.IPanel;
import jvx.rad.ui.control.ICellFormatable;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.util.ExceptionHandler;

/**
 * The <code>CalculatedField</code> algorithmically calculates a numeric value
 * on a series of records from a {@link IDataBook}, like for example sum,
 * average or row count. To calculate those numeric values a formula must
 * be defined, which is used in the field.
 * <p>
 * As formula an {@link IFormula} implementation is used. This component itself
 * delegates the calculation to the registered {@link IFormula} with the value
 * of the components column or row. So the component simply provides the values
 * for the calculation and delegates only the calculation but not the
 * implementation of the specific formula to the specific {@link IFormula}.
 * <p>
 * A {@link IDataRow} must be provided as data source. The method 
 * {@link #setColumnName(String)} specifies the source column of this component. 
 * The {@link IFormula} executes the calculation with the values of the source 
 * column of the {@link IDataBook} or {@link IDataRow} one after the other. 
 * Values which can't be converted to a number are passed as <code>null</code>.
 * <p>
 * The <code>CalculatedField</code> is named automatically, once the 
 * {@link #setColumnName(String)} is set.
 * The name consists of the {@link #createComponentNamePrefix()}, the name of the 
 * {@link IDataBook} and the {@link #setColumnName(String)}.
 * The {@link #createComponentName()} is overwritten. If the name already exists, a 
 * consecutive number is used as suffix.
 * <p>
 * Each <code>CalculatedField</code> broadcasts an event for its display value, 
 * which indicates if a value has changed as a result of a calculation, see
 * {@link #eventValueChanged()}. This allows to create value dependencies.
 * <p>
 * The internal editor is disabled, a manual editing will be cancelled.
 * <p>
 * Note: If the property <code>Column Name</code> or the <code>Data Book</code> or the 
 * <code>Data Row</code> is not set in design mode, the background is dyed in 
 * invalid color.
 */
public class CalculatedField extends UIComponent<IPanel> implements IEditorControl, 
                                                                    IValue,
                                                                    ICellFormatable,
                                                                    IAlignmentConstants
{
    /** data type for the datarow. */
    private static BigDecimalDataType type = new BigDecimalDataType();
    
    /** the name of the column for the calculated value. */
    public static final String COLUMN_CALCULATEDVALUE = "CALCULATEDVALUE";

	/** connectable object.*/
	private transient IConnectable con = null;
	
	/** internal editor used for the resource. */
	private transient UIEditor  editor = null;
	
    /** internal label for the result of calculation. */
	private transient LabelControl lblValue;
	
    /** internal placeholder label, shown in design mode if the field isn't configured. */
	private transient UILabel lblDummy;
	
	/** databook/datarow for receiving the calculated value. */
	private transient IDataRow rowEditor = null;
	
	/** the source datarow / databook for the data source. */
	private transient IDataRow dataRow = null;
	
	/** the background color. */
	private transient IColor background = null;
	
	/** the fore color. */
	private transient IColor foreground = null;

	/** the font. */
	private transient IFont  font  = null;

	/** the columnname of the column for getting the value from dataRow. */
	private transient String columnName = null;
	
	/** the formula for the calculation. */
	private transient IFormula formula;

	/** the listener for the value update events. */
	private transient CalculateListener listener;
	
	/** the start value for the calculation. */
	private transient BigDecimal bdStartValue = null;
	
	/** is design mode. */
	private transient boolean designMode = Beans.isDesignTime(); 
	
    /** is the first repaint call. */
	private transient boolean bFirstNotifyRepaintCall = true;

	/** whether the calculated value is up to date. */
	private transient boolean bIsUpToDate = false;
	
	/** the flag if the label should be used as resource. */
	private transient boolean bLabelMode = false;
	
	/**
	 * Creates a new instance of <code>CalculatedField</code>. 
	 */
	public CalculatedField()
	{
		// The resource is built in a static method because instance field initializers, such as
		// designMode, have not run yet while the super constructor executes.
		super(createResource());

		try
		{
            // This single-column in-memory row holds the result. The editor and the label are both
            // bound to it, so one setValue updates both displays.
            ColumnDefinition coldef = new ColumnDefinition(COLUMN_CALCULATEDVALUE, new BigDecimalDataType());
            
            IRowDefinition rowdef = new RowDefinition();
            rowdef.addColumnDefinition(coldef);
            
			rowEditor = new DataRow(rowdef);

            // Mirrors every new result into the session property. A null result is stored as an
            // empty string instead of null.
            rowEditor.eventValuesChanged(COLUMN_CALCULATEDVALUE).addInternalListener(new IDataRowListener()
            {
                // ---------------------------------------------------------------------------
                // Implementation of IDataRowListener
                // ---------------------------------------------------------------------------
                
                /**
                 * {@inheritDoc}
                 */
                public void valuesChanged(DataRowEvent pDataRowEvent) throws Throwable 
                {
                    setSessionValue(CommonUtil.nvl(pDataRowEvent.getChangedDataRow().getValue(COLUMN_CALCULATEDVALUE), ""));
                }
            });

			//value editor
			editor = new UIEditor(rowEditor, COLUMN_CALCULATEDVALUE);
			// The editor only displays values; any edit is discarded by cancelEditing.
			editor.setEnabled(false);
			editor.setBorderVisible(false);
			editor.setMinimumSize(0, 0);

			//value label
			lblValue = new LabelControl(rowEditor, COLUMN_CALCULATEDVALUE);
			lblValue.setEnabled(false);
			lblValue.setMinimumSize(0, 0);

			//dummy label
            lblDummy = new UILabel();
            lblDummy.setHorizontalAlignment(ALIGN_CENTER);
            // This placeholder is shown only in design mode, when the data row, column name or
            // formula is missing.
            lblDummy.setText("<html>&Sigma;</html>");
            lblDummy.setMinimumSize(0, 0);
            
            //add style names
            Style.addStyleNames(editor,   new String[] {"calculatedField", "valueEditor"});
            Style.addStyleNames(lblValue, new String[] {"calculatedField", "valueLabel"});
            Style.addStyleNames(lblDummy, new String[] {"calculatedField", "dummyLabel"});
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}

        // The editor is the default content. setLabelMode and recalculate in design mode replace
        // it.
        uiResource.add(editor, "Center");
	}   //CalculatedField

	/**
	 * Creates a new instance of <code>CalculatedField</code>. 
	 * 
     * @param pRow {@link IDataRow} or {@link IDataBook}.  
     * @param pColumnName the column of the dataRow/dataBook.
	 * @exception ModelException if an error ocurs while registering the datarow/databook
	 *            and the columnname.
     * @see #setDataRow(IDataRow)
     * @see #setColumnName(String)
	 */
	public CalculatedField(IDataRow pRow, String pColumnName) throws ModelException
	{
		this();
		
		// Each setter uninstalls and then reinstalls, but install registers nothing until both the
		// data row and the column name are set.
		setDataRow(pRow);
		
		setColumnName(pColumnName);
	}   //CalculatedField

	/**
	 * Creates the resource. This method is called by the super constructor. 
     * It must not relay on any attributes with a default value of a 
     * non-final field.
     *  
	 * @return the created resource.
	 */
    private static IPanel createResource()
    {
        UIBorderLayout layout = new UIBorderLayout();
        layout.setMargins(0, 0, 0, 0);
        
        return new UIPanel(layout);
    }   //createResource

	/**
	 * {@inheritDoc}
	 */
	public void beforeAddNotify(IComponent pParent)
	{
		super.beforeAddNotify(pParent);
		
		// The connectable is looked up early. addNotify retries with the actual parent if this
		// lookup finds none.
		con = ApplicationUtil.getConnectable(pParent);
	}   //beforeAddNotify

	/**
	 * {@inheritDoc}
	 */
	public void addNotify()
	{
		super.addNotify();
		
		String sName = getName();

		// The inner controls are named after this component with the suffixes _E and _L.
		editor.setName(sName + "_E");
		lblValue.setName(sName + "_L");
		
		if (con == null)
		{
			con = ApplicationUtil.getConnectable(getParent());
		}
		
		// reset must come first, or a stale up-to-date flag would make cancelEditing skip the
		// recalculation.
		reset();
		
		cancelEditing();
	}   //addNotify

	/**
	 * {@inheritDoc}
	 */
	public void removeNotify()
	{
		super.removeNotify();
		
		// This must run before con is cleared, because setSessionValue does nothing without a
		// connectable.
		setSessionValue(null);
		
		con = null;
	}   //removeNotify
	
	// ---------------------------------------------------------------------------
	// Implementation of IComponent
	// ---------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public IColor getBackground()
	{
		return background;
	}   //getBackground
	
	/**
	 * {@inheritDoc}
	 */
	public void setBackground(IColor pBackground)
	{
        // In design mode an unconfigured field shows the invalid color on the panel. The requested
        // color is still stored and passed to the inner controls.
        if (designMode && (dataRow == null || columnName == null))
        {
            super.setBackground(UIColor.invalidEditorBackground);
        }
        else
        {
            super.setBackground(pBackground);
        }
        
        // The field keeps the requested color rather than the invalid one, so getBackground,
        // isBackgroundSet and markValid work with the user's value.
        background = pBackground;

        editor.setBackground(background);
        lblValue.setBackground(background);
	}   //setBackground

    /**
     * {@inheritDoc}
     */
    public boolean isBackgroundSet()
    {
        return background != null;
    }   //isBackgroundSet
	
	/**
	 * {@inheritDoc}
	 */
	public IColor getForeground()
	{
		return foreground;
	}   //getForeground

	/**
	 * {@inheritDoc}
	 */
	public void setForeground(IColor pForeground)
	{
		editor.setForeground(pForeground);
		lblValue.setForeground(pForeground);
		
		foreground = pForeground;
	}   //setForeground

	/**
	 * {@inheritDoc}
	 */
	public boolean isForegroundSet()
	{
		return foreground != null;
	}   //isForegroundSet

	/**
	 * {@inheritDoc}
	 */
	public IFont getFont()
	{
		return font;
	}   //getFont

	/**
	 * {@inheritDoc}
	 */
	public void setFont(IFont pFont)
	{
		editor.setFont(pFont);
		lblValue.setFont(pFont);
        
		font = pFont;
	}   //setFont

    /**
     * {@inheritDoc}
     */
    public boolean isFontSet()
    {
        return font != null;
    }   //isFontSet
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTranslation()
    {
        super.updateTranslation();
        
        if (isNotified() && isTranslationEnabled())
        {
            // This refreshes the valid or invalid marking. Values are recomputed only if the field
            // was reset since the last pass.
            cancelEditing();
        }
    }   //updateTranslation
    
    /**
     * {@inheritDoc}
     */
    protected String createComponentName()
    {
        String sColName = getColumnName();
        
        // Example: prefix P, databook ORDERS and column AMOUNT give P_ORDERS_AMOUNT, with a number
        // appended if that name is already in use. A plain IDataRow contributes no name part.
        if (!StringUtil.isEmpty(sColName))
        {   
            String      sName;
            IDataRow    dataRow;
            
            sName   = createComponentNamePrefix();
            dataRow = getDataRow();
            
            if (dataRow instanceof IDataBook)
            {
                sName += "_" + ((IDataBook)dataRow).getName();
            }
            
            sName += "_" + sColName;

            return incrementNameIfExists(sName, getExistingNames(), false);
        }
        
        return super.createComponentName();
    }   //createComponentName
	
    /**
     * Returns the registered formula.
     * 
     * @return the registered formula.
     */
    public IFormula getFormula()
    {
    	return formula;
    }   //getFormula
    
    /**
     * Sets the formula for the field.
     * 
     * @param pFormula the formula for the field.
     */
    public void setFormula(IFormula pFormula)
    {
    	formula = pFormula;
    	
    	// Resetting first makes the new formula take effect immediately, not at the next data
    	// change.
    	reset();
    	cancelEditing();
    }   //setFormula
    
    /**
     * Sets the start value.
     * 
     * @param pValue the start value.
     */
    public void setStartValue(BigDecimal pValue)
    {
        // The up-to-date flag is not reset here, so the new start value is applied at the next
        // recalculation.
        bdStartValue = pValue;
    }   //setStartValue
    
    /**
     * Returns the start value.
     * 
     * @return the start value.
     */
    public BigDecimal getStartValue()
    {
        return bdStartValue;
    }   //getStartValue
    
	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
	    // The flag collapses a burst of repaint notifications into a single deferred
	    // cancelEditing. cancelEditing sets the flag back to true.
	    if (bFirstNotifyRepaintCall)
	    {
	        //only the first repaint call of a sequence triggers a recalculation
            bFirstNotifyRepaintCall = false;
            
            //cancel editing later, after the notification
            invokeLater(this, "cancelEditing");
	    }
	}   //notifyRepaint
	
	/**
	 * Does nothing.
	 * 
	 * @exception ModelException not really, model related exception cannot happen.<br>
	 *                           It keeps as part of the editor interface.
	 */
	public void saveEditing() throws ModelException
	{
	}   //saveEditing
	
	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
	    // This is set back before the calculation, so later notifications schedule a new pass even
	    // if this one throws.
	    bFirstNotifyRepaintCall = true;

        try
        {
            if (designMode && (dataRow == null || columnName == null))
            {
    	        markInvalid();
            }
            else
            {
                markValid();
            }
            
            recalculate();
        }
        catch (Exception ex)
        {
            // After a failure the displayed value is unchanged. The up-to-date flag stays false,
            // so the next cancelEditing tries again.
            LoggerFactory.getInstance(getClass()).debug(ex);
        }
	}   //cancelEditing

	/**
	 * Returns the registered <code>DataRow</code>.
	 * 
	 * @return the registered <code>DataRow</code>.
	 */
	public IDataRow getDataRow()
	{
		return dataRow;
	}   //getDataRow

	/**
	 * Sets the <code>DataRow</code> as source 
	 * row for the field.
	 * 
     * @param pDataRow the <code>DataRow</code>.
	 * @exception ModelException if an error occurs while registering the dataRow.
	 */
	public void setDataRow(IDataRow pDataRow) throws ModelException
	{
		// uninstall must see the old data row so that the listeners are removed from the source
		// they were added to.
		uninstall();
		
		dataRow = pDataRow;
		
		install();
		
		reset();
		cancelEditing();
	}   //setDataRow

	/**
	 * Returns the registered columnname.
	 * 
	 * @return the registered columnname.
	 */
	public String getColumnName()
	{
		return columnName;
	}   //getColumnName
	
	/**
	 * Sets the <code>columnName</code> of the dataRow/dataBook which is the 
	 * source for the calculation.
	 * 
	 * @param pColumnName the columnName of the dataRow/dataBook which is the 
	 *        source for the calculation.
	 * @exception ModelException if an error occurs while registering the columnname.
	 */
	public void setColumnName(String pColumnName) throws ModelException
	{
		uninstall();
	    
		columnName = pColumnName;
		
		install();
		
		reset();
		cancelEditing();
	}   //setColumnName

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return editor.getHorizontalAlignment();
	}   //getHorizontalAlignment

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		editor.setHorizontalAlignment(pHorizontalAlignment);
		lblValue.setHorizontalAlignment(pHorizontalAlignment);
	}   //setHorizontalAlignment

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return editor.getVerticalAlignment();
	}   //getVerticalAlignment

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		editor.setVerticalAlignment(pVerticalAlignment);
		lblValue.setVerticalAlignment(pVerticalAlignment);
	}   //setVerticalAlignment

    /**
     * {@inheritDoc}
     */
	public ICellFormatter getCellFormatter()
	{
		return editor.getCellFormatter();
	}   //getCellFormatter
	
	/**
     * {@inheritDoc}
	 */
	public void setCellFormatter(ICellFormatter pFormatter)
	{
		editor.setCellFormatter(pFormatter);
		lblValue.setCellFormatter(pFormatter);

	}   //setCellFormatter

	/**
	 * Installs the <code>datarow</code> and
     * {@link CalculateListener}
	 */
	private void install()
	{
		if (dataRow != null && columnName != null)
		{
            dataRow.addControl(this);

            // One listener instance is reused so that uninstall removes exactly the object that
            // was added.
            if (listener == null)
            {
            	listener = new CalculateListener();
            }

            // Value events cover edits to rows. The databook events below cover inserts, deletes,
            // reloads and restores that change the set of rows.
            dataRow.eventValuesChanged().addListener(listener);

            if (dataRow instanceof IDataBook)
			{
				IDataBook book = (IDataBook)dataRow;

				book.eventAfterInserting().addListener(listener);
	            book.eventAfterInserted().addListener(listener);
	            book.eventAfterUpdated().addListener(listener);
	            book.eventAfterDeleted().addListener(listener);
	            book.eventAfterReload().addListener(listener);
	            book.eventAfterRestore().addListener(listener);
            }
		}
	}   //install
	
	/**
	 * Uninstalls the <code>dataRow</code> and
     * {@link CalculateListener}
	 */
	private void uninstall()
	{
		if (dataRow != null)
		{
			dataRow.removeControl(this);
			
            if (listener != null)
            {
                dataRow.eventValuesChanged().removeListener(listener);
				
	            if (dataRow instanceof IDataBook)
	            {
					IDataBook book = (IDataBook)dataRow;
					
					book.eventAfterInserting().removeListener(listener);
					book.eventAfterInserted().removeListener(listener);
					book.eventAfterUpdated().removeListener(listener);
					book.eventAfterDeleted().removeListener(listener);
					book.eventAfterReload().removeListener(listener);
					book.eventAfterRestore().removeListener(listener);
	            }
            }
		}
	}   //uninstall
	
	/**
	 * Recalculate the underlying field.
	 * 
	 * @exception ModelException if the calculation throws an {@link Exception}.
	 */
	protected void recalculate() throws ModelException
	{
		// Listeners only clear this flag. The work happens here, once per cancelEditing, however
		// many changes came before it.
		if (bIsUpToDate)
		{
			return;
		}
		
		if (dataRow != null && columnName != null && formula != null)
		{
            if (designMode)
            {
                // In design mode a newly configured field swaps the placeholder back for the label
                // or the editor.
                uiResource.removeAll();
                
                if (bLabelMode)
                {
                    uiResource.add(lblValue, "Center");
                }
                else
                {
	                uiResource.add(editor, "Center");
                }
            }
            
			BigDecimal value = null;
            
			// init runs before every pass because formulas keep state between calls, such as the
			// row count and the start value.
			formula.init(bdStartValue);

			if (dataRow instanceof IDataBook)
			{
				for (IDataRow row : (IDataBook)dataRow)
				{
					value = calculate(formula, row, value);
				}
			}
			else
			{
				value = calculate(formula, dataRow, value);
			}
            
			// complete may turn a null result into a value, for example 0 for a sum or the row
			// count. Average, Max and Min stay null when there were no values.
			value = formula.complete(value);

			// Writing the result notifies eventValueChanged listeners and the session-property
			// listener registered in the constructor.
			rowEditor.setValue(COLUMN_CALCULATEDVALUE, value);
		}
		else
		{
		    rowEditor.setValue(COLUMN_CALCULATEDVALUE, null);
		    
            if (designMode)
            {
                uiResource.removeAll();
                uiResource.add(lblDummy, "Center");
            }
		}
		
		// This is also set when the field is unconfigured, so nothing is recomputed until the next
		// reset.
		bIsUpToDate = true;
	}   //recalculate
	
    /**
     * The calculation.
     * 
     * @param pFormula then formula for the calculation.
     * @param pRow the dataRow for the calculation.
     * @param pValue the preliminary value.
     * @return the result value.
     * @throws ModelException if the calculation failed.
     */
	protected BigDecimal calculate(IFormula pFormula, IDataRow pRow, BigDecimal pValue) throws ModelException
	{
		Object oval = pRow.getValue(columnName);
        
		BigDecimal bdval;
		
        try
        {
            // A value that cannot be converted is logged at debug level and passed to the formula
            // as null. Count-based formulas still count that row.
            bdval = (BigDecimal)type.convertToTypeClass(oval);
        }
        catch (ModelException me)
        {
            debug("Column: \"", columnName, "\", ", me);
            
            bdval = null;
        }

		return formula.calculate(pValue, bdval);
	}   //calculate

	/**
	 * Marks the component invalid.
	 */
	protected void markInvalid()
	{
	    // super.setBackground is used so the stored background field keeps the user's color for
	    // markValid.
	    super.setBackground(UIColor.invalidEditorBackground);
	    editor.setBackground(UIColor.invalidEditorBackground);
        lblValue.setBackground(UIColor.invalidEditorBackground);
	}   //markInvalid
	
	/**
	 * Marks the component valid.
	 */
	protected void markValid()
	{
        // The panel's color is cleared, and the inner controls get the user's color, or none if it
        // is not set.
        super.setBackground(null);
	    editor.setBackground(isBackgroundSet() ? background : null);
        lblValue.setBackground(isBackgroundSet() ? background : null);
	}   //markValid

	/**
	 * Sets reset flag.
	 */
	protected void reset()
	{
		bIsUpToDate = false;
	}   //reset
	
	/**
	 * Returns the currently representation value of the editor.
	 * 
	 * @return the representation value of the editor. Normally of the same type as the 
	 *         dataprovider column.
	 * @exception ModelException if converting the cell edtior's text value to table column value failed.
	 */
	public BigDecimal getValue() throws ModelException
	{
		return (BigDecimal)rowEditor.getValue(COLUMN_CALCULATEDVALUE);
	}   //getValue
	
	/**
	 * Sets the <code>pValue</code> as the new representation value of the editor.
	 * 
	 * @param pValue the representation value of the editor to set. Must be of the same type as the 
	 *               dataprovider column.
	 * @exception ModelException if converting the cell edtior's text value to table column value failed.
	 */
	public void setValue(Object pValue) throws ModelException
	{
		rowEditor.setValue(COLUMN_CALCULATEDVALUE, pValue);
	}   //setValue
	
    /**
     * Sets the <code>pValue</code> as the new representation value of the editor.
     * 
     * @param pValue the representation value of the editor to set. Must be of the same type as the 
     *               dataprovider column.
	 * @exception ModelException if converting the cell edtior's text value to table column value failed.
     */
	public void setValue(double pValue) throws ModelException
	{
	    rowEditor.setValue(COLUMN_CALCULATEDVALUE, Calc.roundDoubleAccuracy(pValue, -1));
	}   //setValue
	
	/**
	 * Stores the value as session property <code>session.report.&lt;name&gt;</code> 
	 * of the connection, if available.
	 * 
	 * @param pValue the value.
	 */
	protected void setSessionValue(Object pValue)
	{
		// Example: a component named F_ORDERS_AMOUNT writes the property
		// session.report.F_ORDERS_AMOUNT. Errors are only logged, so the calculation is not
		// affected.
		if (con != null)
		{
			try
			{
				AbstractConnection acon = con.getConnection();
				
				if (acon != null)
				{
					acon.setProperty("session.report." + getName(), pValue);
				}
			}
			catch (Throwable th)
			{
				debug(th);
			}
		}
	}   //setSessionValue
	
    /**
     * Set the label mode on or off. In label mode the internal label is shown
     * instead of the internal editor.
     * 
     * @param pLabelMode <code>true</code> to show the label, <code>false</code> to show the editor.
     */
	public void setLabelMode(boolean pLabelMode)
	{
		bLabelMode = pLabelMode;
		
        // This swaps the content immediately but does not recompute the value.
        uiResource.removeAll();
        
		if (pLabelMode)
		{
		    uiResource.add(lblValue, "Center");
		}
		else
		{
            uiResource.add(editor, "Center");
		}
	}   //setLabelMode
	
	/**
	 * Returns if the field is in label mode.
	 * <p>In label mode the internal label is shown instead of the internal editor.
	 * 
     * @return {@code true} if the field is in label mode, otherwise {@code false}.
	 */
	public boolean isLabelMode()
	{
		return bLabelMode;
	}   //isLabelMode
	
    /**
     * Returns the event called, if the value changes through a calculation.
     * 
     * @return the <code>DataRowHandler</code> which fires the event.
     */
	public DataRowHandler eventValueChanged()
	{
	    // Listeners see every value written to the result row, whether from recalculate or from
	    // setValue.
	    return rowEditor.eventValuesChanged(COLUMN_CALCULATEDVALUE);
	}   //eventValueChanged

	/**
	 * The listener for recalculating the value.
	 * 
	 * @see IDataRowListener
	 * @see IDataBookListener
	 */
    private final class CalculateListener implements IDataRowListener,
                                                     IDataBookListener
    {

		// ---------------------------------------------------------------------------
		// Implementation of IDataRowListener
		// ---------------------------------------------------------------------------
    	
        /**
         * {@inheritDoc}
         */
        public void valuesChanged(DataRowEvent pEvent) throws ModelException
        {
            // This only marks the value stale. The recomputation happens at the next
            // cancelEditing.
            reset();
        }    // valuesChanged

        // ---------------------------------------------------------------------------
        // Implementation of IDataBookListener
        // ---------------------------------------------------------------------------

        /**
         * {@inheritDoc}
         */
		public void dataBookChanged(DataBookEvent pEvent) throws ModelException
		{
		    // Each of these events changes the rows or their values, so the current result is
		    // stale.
		    switch (pEvent.getChangedType())
		    {
		    	case AFTER_INSERTING:
		    	case AFTER_INSERTED:
		    	case AFTER_UPDATED :
		    	case AFTER_DELETED:
		    	case AFTER_RELOAD : 
		    	case AFTER_RESTORE : 
		    	{
                    reset();
		    	}
		    }
		}    // dataBookChanged

	}    // CalculateListener
	
}   // CalculatedField
