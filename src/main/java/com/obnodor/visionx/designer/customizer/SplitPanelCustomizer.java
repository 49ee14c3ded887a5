/*
 * Edits the divider position of a split panel in the designer through a spinner bound to a
 * one-column in-memory data row. updateCustomizer copies the panel's current position into that
 * row with the change listener detached. doValuesChanged pushes each edited value back to the
 * panel and reports the change. A negative or empty value asks the panel to pick its own position,
 * and the position it then reports is written back into the row. The first update records the
 * starting position so that restoreComponent can reapply it, and the spinner's increase and
 * decrease callbacks step the value by one.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.designer.customizer.component.ISpinnerListener;
import com.obnodor.visionx.designer.customizer.component.Spinner;
import com.obnodor.visionx.wizard.WizardManager;

import java.math.BigDecimal;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.container.ISplitPanel;
import jvx.rad.ui.event.UIActionEvent;

public class SplitPanelCustomizer extends AbstractCustomizer implements ISpinnerListener
{
	
	private UIButton resetButton = new UIButton();

	private IDataRow dataRow = new DataRow();
	
	private Spinner spinner;

	private UILabel label = new UILabel();
	
	private UIFormLayout layout = new UIFormLayout();
	
	/**
	 * Stays -1 until the first updateCustomizer call stores the panel's starting position;
	 * restoreComponent reapplies this value.
	 */
	private int originalPosition = -1;
	
	public SplitPanelCustomizer(WizardManager pwmManager) 
	{
		super(pwmManager);
		
		try
		{
			BigDecimalDataType bddtDataType = new BigDecimalDataType();
			// Whole numbers of up to three digits; the signed type lets the row hold the -1 that
			// doReset writes.
			bddtDataType.setPrecision(3);
			bddtDataType.setScale(0);
			bddtDataType.setSigned(true);

			dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("POSITION", bddtDataType));		
			spinner = new Spinner(dataRow, "POSITION", this);
		}
		catch (Exception e)
		{
			//ignore
		}
		
		label.setText("Split Position");
		
		resetButton.setMargins(2, 2, 1, 1);
		resetButton.setToolTipText("Reset");
		resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
		resetButton.setFocusable(false);
		resetButton.setBackground(null);
		resetButton.setBorderOnMouseEntered(true);
		resetButton.eventAction().addListener(this, "doReset");
		
		layout.setMargins(1, 0, 1, 0);
		layout.setAnchorConfiguration("r1=45");
		setLayout(layout);
		setBackground(null);
		
        add(label, layout.getConstraints(0, 0));
        add(spinner, layout.getConstraints(1, 0));
        add(resetButton, layout.getVCenterConstraints(2, 0));

        // From here on, every value change in the row reaches the panel through doValuesChanged.
        dataRow.eventValuesChanged().addListener(this, "doValuesChanged");
	}

	@Override
	protected void restoreComponent()
	{
		applyDividerPosition(originalPosition);
	}

	@Override
	protected void updateCustomizer(boolean pbInitial)
	{
		if (getComponent() instanceof ISplitPanel == false)
		{
			throw new IllegalArgumentException("This customizer is only available for ISplitPanels.");
		}
		
		if (pbInitial)
		{
			// Only the first update sets the restore point, so later refreshes do not move it.
			originalPosition = getDividerPosition();
		}
		
		try
		{
			//Temporarily bypass event handling.
			dataRow.eventValuesChanged().removeListener(this);

			// A negative panel position is shown as 0. The listener is detached around this write,
			// so showing the panel's own value does not reapply it or report a component change.
			dataRow.setValue("POSITION", BigDecimal.valueOf(Math.max(0, getDividerPosition())));
		}
		catch (ModelException e)
		{
			error(e);
		}
		finally
		{
			//Restore previous event handling state.
			dataRow.eventValuesChanged().addListener(this, "doValuesChanged");
		}
	}

	@Override
	public void doIncrease(UIActionEvent pActionEvent) throws Exception
	{
		String sColumn = pActionEvent.getActionCommand();
		
		try
		{
			// Steps through intValue, so any fraction is dropped. An empty value makes intValue
			// fail, and the catch then stores 0, so the first increase on an empty spinner yields
			// 0 rather than 1.
			dataRow.setValue(sColumn, BigDecimal.valueOf(((BigDecimal)dataRow.getValue(sColumn)).intValue() + 1));
		}
		catch (Exception e)
		{
			//Value is not a number???
			if (dataRow.getValue(sColumn) == null)
			{
				dataRow.setValue(sColumn, BigDecimal.ZERO);
			}
		}
	}

	@Override
	public void doDecrease(UIActionEvent pActionEvent) throws Exception
	{
		String sColumn = pActionEvent.getActionCommand();
		
		try
		{
			// Same as doIncrease but minus one, e.g. 5 becomes 4; an empty value becomes 0.
			dataRow.setValue(sColumn, BigDecimal.valueOf(((BigDecimal)dataRow.getValue(sColumn)).intValue() - 1));
		}
		catch (Exception e)
		{
			//Value is not a number???
			if (dataRow.getValue(sColumn) == null)
			{
				dataRow.setValue(sColumn, BigDecimal.ZERO);
			}
		}
	}

	@Override
	public void finishCustomizing()
	{
		try
		{
			// Commits a value still being typed in the spinner into the row, which fires
			// doValuesChanged, before the base class ends customizing.
			dataRow.saveEditingControls();
		}
		catch (ModelException e)
		{
			error(e);
		}
		
		super.finishCustomizing();
	}

	@Override
	public void requestFocus()
	{
		spinner.requestFocus();
	}

	public String getLabelText()
	{
		return label.getText();
	}
	
	public void setLabelText(String psText)
	{
		label.setText(psText);
	}
	
	public Number getSelectedPosition() throws ModelException
	{
		if (dataRow.getValue("POSITION") == null)
		{
			return null;
		}
		else
		{
			// Returned as an Integer, so any fraction is cut off.
			return ((Number)dataRow.getValue("POSITION")).intValue();
		}
	}
	
	public void setSelectedPosition(Number pniPosition) throws ModelException
	{
		// Goes through the row, so the change listener applies the value to the panel.
		dataRow.setValue("POSITION", pniPosition);
	}

	private int getDividerPosition()
	{
		return ((ISplitPanel)getComponent()).getDividerPosition();
	}
	
	private void applyDividerPosition(int piPosition)
	{
		UIDesigner.updateDividerPosition((ISplitPanel)getComponent(), piPosition);
	}
	
	public void doReset()
	{
		try
		{
			// -1 means automatic placement: doValuesChanged applies it and then replaces it with
			// the position the panel reports.
			dataRow.setValue("POSITION", -1);
		}
		catch (ModelException e)
		{
		}
	}
	
	public void doValuesChanged(DataRowEvent pDataRowEvent) throws Throwable
	{
		try
		{
			BigDecimal bd = (BigDecimal)dataRow.getValue("POSITION");
			int iPos;
			
			if (bd == null)
			{
				// An empty value is treated like a reset.
				iPos = -1;
			}
			else
			{
				iPos = bd.intValue();
			}
	
			// The panel is updated before the change is reported, so listeners see the new
			// position.
			applyDividerPosition(iPos);
			notifyComponentChanged();
	
			// After a negative request, e.g. -1 from reset, the row shows the panel's actual
			// position; if the panel also reports a negative value, 0 is shown.
			if (iPos < 0)
			{
				iPos = getDividerPosition();
				if (iPos < 0)
				{
					iPos = 0;
				}
				
				//Set corrected position in main data row. Position might not match changed
				//position when divider position cannot be set (return value of -1).
				dataRow.eventValuesChanged().removeListener(this);
				try
				{
					// Written with the listener detached, so this correction does not re-enter
					// doValuesChanged.
					pDataRowEvent.getChangedDataRow().setValue("POSITION", iPos);
				}
				finally
				{
					dataRow.eventValuesChanged().addListener(this, "doValuesChanged");
				}
			}
		}
		catch (ModelException e)
		{
		}
	}

}
