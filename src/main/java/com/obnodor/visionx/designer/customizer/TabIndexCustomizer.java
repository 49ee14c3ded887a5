/*
 * Edits a component's tab index through a one-column numeric data row that is bound to a spinner,
 * with a reset button that clears the value. updateCustomizer copies the component's index into
 * the row, removing the values-changed listener first so the copy is not written back, and then
 * re-adds doSetTabIndex. That listener applies every later row change to the component and
 * refreshes the reset button. The spinner callbacks and the reset action only write the row and
 * rely on that listener. restoreComponent writes back the index captured on the initial update.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.designer.customizer.component.ISpinnerListener;
import com.obnodor.visionx.designer.customizer.component.Spinner;
import com.obnodor.visionx.wizard.WizardManager;

import java.math.BigDecimal;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.IPopupMenuButton;
import jvx.rad.ui.component.ITextField;
import jvx.rad.ui.event.UIActionEvent;

/**
 * The {@link TabIndexCustomizer} allows to set the tab index of the component. 
 * 
 */
public class TabIndexCustomizer extends AbstractCustomizer implements ISpinnerListener
{
	
	// Member Preparing
	
	private IDataRow dataRow;
	private UIFormLayout layout = new UIFormLayout();
	private IComponent spinner;
	private UIButton resetButton = new UIButton();
	/**
	 * Set only when updateCustomizer runs with initial true; restoreComponent writes it back,
	 * where null means no tab index.
	 */
	private Integer originalTabIndex = null;

	/**
	 * Creates the tab index customizer.
	 * 
	 * @param wizardManager
	 *            the wizard manager to manage this customizer
	 */
	public TabIndexCustomizer(WizardManager wizardManager)
	{
		super(wizardManager);
		
		try
		{
			createDataRow();
			
			// The customizer is passed as the ISpinnerListener, so the spinner's increase and
			// decrease requests arrive at doIncrease and doDecrease.
			spinner = new Spinner(dataRow, "TAB_INDEX", this);
			
			// initializes the clear button
			resetButton.setMargins(2, 2, 1, 1);
			resetButton.setToolTipText("Clear");
			resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset_red.png"));
			resetButton.setFocusable(false);
			resetButton.setBackground(null);
			resetButton.setBorderOnMouseEntered(true);
			// Clearing writes null into the data row rather than the component, so doSetTabIndex
			// applies it like any other edit.
			resetButton.eventAction().addListener(this, "doRemoveTabIndex");
			
			
			layout.setMargins(0, 0, 0, 0);
			this.setLayout((ILayout)layout);
			this.setBackground(null);
			
			// Label
			this.add(new UILabel("Focus Order"), layout.getVCenterConstraints(0, 0));
			
			// Editor
			this.add(spinner, layout.getVCenterConstraints(1, 0));
			
			this.add(resetButton, layout.getConstraints(2, 0));
		}
		catch (ModelException e)
		{
			error(e);
		}
	}



	// Implementation Preparing
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		try
		{
			((UIComponent)getComponent()).setTabIndex(originalTabIndex);
		}
		catch (Exception e)
		{
			error(e);
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean initial)
	{
		try
		{
			UIComponent component = (UIComponent)getComponent();
			// Any other component type raises IllegalArgumentException, which the ModelException
			// handler below does not catch.
			if (component instanceof IControl || component instanceof IButton || component instanceof IPopupMenuButton || component instanceof ITextField)
			{
				// Removed so that loading the component's current value into the row does not fire
				// doSetTabIndex and report a change the user never made.
				dataRow.eventValuesChanged().removeListener(this);
				
				if (initial)
				{
					// Only the initial update records this baseline; later refreshes keep it, so
					// restoring returns to the state before customizing began.
					originalTabIndex =  component.getTabIndex();
				}
				
				dataRow.setValue("TAB_INDEX", component.getTabIndex());
				
				resetButton.setEnabled(component.getTabIndex() != null);
				
				dataRow.eventValuesChanged().addListener(this, "doSetTabIndex");
			}
			else
			{
				throw new IllegalArgumentException("The component is not supported!");
			}
		}
		catch (ModelException e)
		{
			error(e);
		}
	}
	

	
	// Implementation
	
	/**
	 * Increases the tab index by one.
	 * {@inheritDoc}
	 */
	@Override
	public void doIncrease(UIActionEvent pEvent) throws Exception
	{
		BigDecimal bdValue = (BigDecimal)dataRow.getValue("TAB_INDEX");
		BigDecimal bdResult = null;
		
		if (bdValue == null)
		{
			bdResult = BigDecimal.ONE;
		}
		else
		{
			// A null row value counts as no index, so the first increase gives 1; otherwise the
			// integer part is incremented, e.g. 7 becomes 8.
			bdResult = BigDecimal.valueOf(bdValue.intValue()+1);
		}
		
		dataRow.setValue("TAB_INDEX", bdResult);
	}

	
	/**
	 * Decreases the tab index by one, or clears it if it would drop below one.
	 * {@inheritDoc}
	 */
	@Override
	public void doDecrease(UIActionEvent pEvent) throws Exception
	{
		BigDecimal bdValue = (BigDecimal)dataRow.getValue("TAB_INDEX");
		BigDecimal bdResult = null;
		
		if (bdValue != null)
		{
			// A value of 1 or less clears the index instead of reaching 0, e.g. 1 gives null and 5
			// gives 4. When the value is already null, the row is left untouched.
			if (bdValue.intValue() <= 1)
			{
				bdResult = null;
			}
			else
			{
				bdResult = BigDecimal.valueOf(bdValue.intValue()-1);
			}
			
			dataRow.setValue("TAB_INDEX", bdResult);
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishCustomizing()
	{
		try
		{
			// Commits any pending edit in controls bound to the row before the base class
			// finishes.
			dataRow.saveEditingControls();
			
		}
		catch (ModelException e)
		{
			error(e);
		}
		
		super.finishCustomizing();
	}
	
	
	/**
	 * Create a data row to be used to edit the tab index.
	 * 
	 * @throws ModelException
	 *             if a model exception occurs
	 */
	private void createDataRow() throws ModelException
	{
		BigDecimalDataType dataType = new BigDecimalDataType();
		// Three digits with no fraction, so the column holds whole numbers up to 999.
		dataType.setPrecision(3);
		dataType.setScale(0);
		
		RowDefinition rowDefinition = new RowDefinition();
		rowDefinition.addColumnDefinition(new ColumnDefinition("TAB_INDEX", dataType));
		
		dataRow = new DataRow(rowDefinition);
		// This listener applies row edits to the component; updateCustomizer removes it and adds
		// it again around its own writes.
		dataRow.eventValuesChanged().addListener(this, "doSetTabIndex");
	}	


	/**
	 * sets the tab index
	 * @throws Throwable 
	 */
	public void doSetTabIndex() throws Throwable
	{
		UIComponent component = (UIComponent)getComponent();

		BigDecimal bdValue = (BigDecimal)dataRow.getValue("TAB_INDEX");
		if (bdValue == null)
		{
			component.setTabIndex(null);
		}
		else
		{
			// intValue drops any fraction; with scale 0 none is expected.
			component.setTabIndex(bdValue.intValue());
		}
			
		// The button state follows the tab index the component actually reports after the change.
		resetButton.setEnabled(component.getTabIndex() != null);

		notifyComponentChanged();
	}


	/**
	 * removes the tab index
	 * @throws Throwable 
	 */
	public void doRemoveTabIndex() throws Throwable
	{
		dataRow.setValue("TAB_INDEX", null);
	}
}
