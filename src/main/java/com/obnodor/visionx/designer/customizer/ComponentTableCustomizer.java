/*
 * Edits a ComponentTable's horizontal lines, border, line color and repeat count. The check boxes
 * and the color buttons write straight to the component. The repeat count lives in a one-column
 * DataRow bound to a Spinner, and both button steps and typed edits end in doValuesChanged, which
 * keeps the value in 0 to 50 before applying it. updateCustomizer copies the component state into
 * the controls with the updating flag raised, so the events those updates fire are ignored. On a
 * saving call it also records the four values that restoreComponent writes back. The line color is
 * picked in a ColorChooserWizard and applied when its frame closes.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.ComponentTable;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.customizer.component.ISpinnerListener;
import com.obnodor.visionx.designer.customizer.component.Spinner;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.ColorChooserWizard;

import java.math.BigDecimal;
import java.util.HashMap;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.event.UIActionEvent;

/**
 * The ComponentTableCustomizer is the customizer for the {@link com.obnodor.apps.components.ComponentTable} component.
 */
public class ComponentTableCustomizer extends AbstractCustomizer implements ISpinnerListener
{
    /** the transparent background image */
    private static final UIImage transparentImage = UIImage.getImage("/com/obnodor/visionx/designer/images/transback.png"); 
        
    /** the layout */
	private UIFormLayout layout = new UIFormLayout();

	/** the horizontal lines check box */
	private UICheckBox horizontalLinesCheckBox = new UICheckBox();

	/** the border check box */
	private UICheckBox borderCheckBox = new UICheckBox();
	
    /** The Data row for the repeatCount Spinner <br>*/ 
    private DataRow repeatCountRow = new DataRow();
	
	/** the repeat count label */
	private UILabel repeatCountLabel = new UILabel();
	
	/** the repeat count spinner */
	private IComponent repeatCountSpinner;
	
    /** The line color Panel */
    private UIPanel lineColorPanel = new UIPanel();
    
    /** The line color Icon */
    private UIIcon lineColorIcon = new UIIcon();
    
    /** The line color Button */
    private UIButton lineColorButton = new UIButton();

    /** The reset Button */
    private UIButton resetButton = new UIButton(); 
	
	/** the initial repeat count */
	private int savedRepeatCount;
	
	/** the initial horizontal lines state */
	private boolean savedHorizontalLines;

    /** the initial show border state */
    private boolean savedShowBorder;

    /** the initial line color */
    private IColor savedLineColor;
	
	/** a flag that avoids any events during an update */
	private boolean updating = false;
	
	/**
	 * Creates a new ComponentTableCustomizer with the given {@link WizardManager}.
	 * 
	 * @param aWizardManager the wizard manager
	 */
	public ComponentTableCustomizer(WizardManager aWizardManager)
	{
		super(aWizardManager);
		
		repeatCountLabel.setText("Repeat Count");
		
		horizontalLinesCheckBox.setText("Show Horizontal Lines");
		horizontalLinesCheckBox.eventAction().addListener(this, "doShowHorizontalLines");

		borderCheckBox.setText("Show Border");
		borderCheckBox.eventAction().addListener(this, "doShowBorder");
		
        try
        {
            // Precision 2 with scale 0 allows integers up to two digits. Signed means negative
            // input is accepted by the type and then rejected in doValuesChanged.
            BigDecimalDataType countType;
            countType = new BigDecimalDataType();
            countType.setPrecision(2);
            countType.setScale(0);
            countType.setSigned(true);
            ColumnDefinition countCD = new ColumnDefinition("REPEATCOUNT", countType);
            // The column must exist before the listener and the spinner are bound to it.
            repeatCountRow.getRowDefinition().addColumnDefinition(countCD);
            // Every change to the row fires doValuesChanged, including the spinner buttons, typing
            // and updateCustomizer.
            repeatCountRow.eventValuesChanged().addListener(this, "doValuesChanged");
            // The spinner receives this as ISpinnerListener. doIncrease and doDecrease read the
            // column name from the event's action command.
            repeatCountSpinner = new Spinner(repeatCountRow, "REPEATCOUNT", this);
        }
        catch (Exception e)
        {
            //Nothing to do there
        }
		
        // A 1 pixel margin inside a gray 26x26 panel leaves a gray frame around the color swatch
        // icon.
        UIBorderLayout borderLayout = new UIBorderLayout();
        borderLayout.setMargins(1, 1, 1, 1);
        lineColorPanel.setLayout(borderLayout);
        lineColorPanel.setBackground(UIColor.gray);
        lineColorPanel.setPreferredSize(26, 26);
        
        // Clicking the swatch opens the color chooser just like the Line button does.
        lineColorIcon.eventMouseClicked().addListener(this, "doShowLineColor");
        VisionXUtil.setShowHandCursorOnMouseOver(lineColorIcon);
        lineColorPanel.add(lineColorIcon, "Center");
        
        lineColorButton.setText("Line...");
        lineColorButton.setBackground(null);
        lineColorButton.setMargins(1, 5, 1, 5);
        lineColorButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
        lineColorButton.setBorderOnMouseEntered(true);
        lineColorButton.setFocusable(false);
        lineColorButton.eventAction().addListener(this, "doShowLineColor");
        
        resetButton.setMargins(2, 2, 1, 1);
        resetButton.setToolTipText("Reset");
        resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
        resetButton.setFocusable(false);
        resetButton.setBackground(null);
        resetButton.setBorderOnMouseEntered(true);
        resetButton.eventAction().addListener(this, "doClearLineColor");
        
		layout.setMargins(0, 0, 0, 0);
		
		setLayout(layout);
		setBackground(null);

		add(horizontalLinesCheckBox, layout.getConstraints(0, 0, -1, 0));
		add(borderCheckBox, layout.getConstraints(0, 1, -1, 1));

		// Row 2 holds swatch, button and reset. Row 3 holds the repeat count label and spinner.
		add(lineColorPanel, layout.getLeftAlignedConstraints(0, 2));
		add(lineColorButton, layout.getVCenterConstraints(1, 2));
		add(resetButton, layout.getVCenterConstraints(2, 2));
		
		add(repeatCountLabel, layout.getConstraints(0, 3));
		add(repeatCountSpinner, layout.getVCenterConstraints(1, 3));
		
		// Anchors the button's left edge to the swatch panel's right edge plus the horizontal gap,
		// so the button sits right after the swatch.
		layout.getConstraints(lineColorButton).setLeftAnchor(
		      layout.createAnchor(
		            layout.getConstraints(lineColorPanel).getRightAnchor(), 
		            layout.getHorizontalGap()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		ComponentTable componentTable = (ComponentTable)getComponent();
		
		// Writes back the values captured by the last updateCustomizer(true). The line color may
		// be null if none was set then.
		componentTable.setRepeatCount(savedRepeatCount);
		componentTable.setShowHorizontalLines(savedHorizontalLines);
		componentTable.setShowBorder(savedShowBorder);
		componentTable.setLineColor(savedLineColor);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean aSave)
	{
		ComponentTable componentTable = (ComponentTable)getComponent();
		
		// Set before the controls change so that the events raised by setValue and setSelected are
		// ignored by the handlers. It is cleared at the end.
		updating = true;
		
        int repeatCount = componentTable.getRepeatCount();
        
        try
        {
            // The value is wrapped as BigDecimal because the column uses BigDecimalDataType.
            repeatCountRow.setValue("REPEATCOUNT", BigDecimal.valueOf(repeatCount));
        }
        catch (ModelException e)
        {
            // Nothing to do...
        }
		
		boolean showHorizontalLines = componentTable.isShowHorizontalLines();
		
		horizontalLinesCheckBox.setSelected(showHorizontalLines);

        boolean showBorder = componentTable.isShowBorder();
        
        borderCheckBox.setSelected(showBorder);

        // With no line color, the swatch shows the transparent background image instead of a
        // color.
        if (componentTable.getLineColor() != null)
        {
            lineColorIcon.setImage(null);
            lineColorIcon.setBackground(componentTable.getLineColor());
        }
        else
        {
            lineColorIcon.setImage(transparentImage);
            lineColorIcon.setBackground(null);
        }
		
		if (aSave)
		{
			// Only a saving refresh updates the restore point. Refreshes after color edits pass
			// false.
			savedRepeatCount = repeatCount;
			savedHorizontalLines = showHorizontalLines;
			savedShowBorder = showBorder;
			savedLineColor = componentTable.getLineColor();
		}
		
		updating = false;
	}
	
    /**
     * {@inheritDoc}
     */
    public void doIncrease(UIActionEvent evt) throws Exception
    {
        String columnName = evt.getActionCommand();
        BigDecimal value = (BigDecimal)repeatCountRow.getValue(columnName);
        // Steps up by one and stops at 50. For example, 49 becomes 50, and at 50 nothing changes.
        // The new row value then reaches the component through doValuesChanged.
        int newValue = value.intValue();
        if (newValue < 50)
        {
            newValue++;
            repeatCountRow.setValue(columnName, BigDecimal.valueOf(newValue));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void doDecrease(UIActionEvent evt) throws Exception
    {
        String columnName = evt.getActionCommand();
        BigDecimal value = (BigDecimal)repeatCountRow.getValue(columnName);
        int newValue = value.intValue();
        // Steps down by one and stops at 0, which is the lower bound of the range.
        if (newValue > 0)
        {
            newValue--;
            repeatCountRow.setValue(columnName, BigDecimal.valueOf(newValue));
        }
    }

    @Override
    public void finishCustomizing()
    {
        try
        {
            // Commits a repeat count still being typed into the row, so it passes through
            // doValuesChanged before the base class finishes.
            repeatCountRow.saveEditingControls();
        }
        catch (ModelException e)
        {
            error(e);
        }
        super.finishCustomizing();
    }
    
    /**
     * Actions when the spinner values are changed. 
     * 
     * @param aEvent the event with originalDataRow
     * @throws Exception if reading or setting the value fails
     */
    public void doValuesChanged(DataRowEvent aEvent) throws Exception
    {
        // Events caused by updateCustomizer are skipped so that syncing the spinner does not write
        // back to the component.
        if (!updating)
        {
            // The row has a single column, so the first changed name is REPEATCOUNT.
            String columnName = aEvent.getChangedColumnNames()[0];
            BigDecimal value = (BigDecimal)repeatCountRow.getValue(columnName);
            if (value == null)
            {
                // A cleared value becomes 0. This set fires doValuesChanged again, which then
                // applies 0 to the component.
                repeatCountRow.setValue(columnName, BigDecimal.valueOf(0));
            }
            else if (value.intValue() < 0 || value.intValue() > 50)
            {
                // An out-of-range value reverts to the row's previous value. For example, typing
                // 75 over 12 restores 12, and the re-fired event applies 12 again.
                repeatCountRow.setValue(columnName, aEvent.getOriginalDataRow().getValue(columnName));
            }
            else 
            {
                ComponentTable componentTable = (ComponentTable)getComponent();

                // Only values from 0 to 50 reach the component.
                componentTable.setRepeatCount(value.intValue());
                notifyComponentChanged();
            }
        }
    }
	
    /**
	 * Actions when the horizontal lines check box was toggled.
	 * 
	 * @param aEvent the UI action event
	 */
	public void doShowHorizontalLines(UIActionEvent aEvent)
	{
		// Ignored while updateCustomizer sets the check box, so syncing is not taken as a user
		// edit.
		if (!updating)
		{
			ComponentTable componentTable = (ComponentTable)getComponent();
			
			componentTable.setShowHorizontalLines(horizontalLinesCheckBox.isSelected());
		
			notifyComponentChanged();
		}
	}

	/**
     * Actions when the border check box was toggled.
     * 
     * @param aEvent the UI action event
     */
    public void doShowBorder(UIActionEvent aEvent)
    {
        // Same guard as for horizontal lines.
        if (!updating)
        {
            ComponentTable componentTable = (ComponentTable)getComponent();
            
            componentTable.setShowBorder(borderCheckBox.isSelected());
            
            notifyComponentChanged();
        }
    }
    
    /**
     * Show action to show the color chooser. 
     * 
     * @throws Throwable if exceptional means occur
     */
    public void doShowLineColor() throws Throwable
    {
        // The wizard is given the component's foreground as its starting color under the
        // COLORCHOOSER_COLOR key, the same key doChangeLineColor reads its result from.
        HashMap<String, Object> hmParam = new HashMap<String, Object>();
        hmParam.put("COLORCHOOSER_COLOR", getComponent().getForeground());
        
        // The result is applied only when the wizard frame closes, via doChangeLineColor.
        getWizardManager().showWizard(ColorChooserWizard.class, hmParam, false).eventWizardFrameClosed()
                .addListener(this, "doChangeLineColor");
    }
    
    /**
     * Applies the color selected in the color chooser as line color.
     */
    public void doChangeLineColor()
    {
        IColor color = (IColor)getWizardManager().getWizardData("COLORCHOOSER_COLOR");
        // A null result leaves the line color unchanged.
        if (color != null)
        {
            ComponentTable componentTable = (ComponentTable)getComponent();
            componentTable.setLineColor(color);
            
            // A non-saving refresh updates the swatch and keeps the original color as the restore
            // point.
            updateCustomizer(false);
            notifyComponentChanged();
        }
    }
    
    /**
     * Resets the line color to the default line color.
     */
    public void doClearLineColor()
    {
        ComponentTable componentTable = (ComponentTable)getComponent();
        // The default line color is taken from a freshly built ComponentTable.
        componentTable.setLineColor(new ComponentTable().getLineColor());
        
        updateCustomizer(false);
        notifyComponentChanged();
    }
}	// ComponentTableCustomizer
