/*
 * Lets the designer edit a button's text position relative to its image, its image-text gap and
 * its two border flags. The gap lives in a one-column DataRow shown by a Spinner; this class is
 * the spinner's listener and steps the value in doIncrease and doDecrease, while doValuesChanged
 * pushes each changed value onto the button. Four toggle buttons route to doAlignComponent, which
 * sets both text positions at once, and two check boxes set the border flags. updateCustomizer
 * refreshes every control from the button while the updating flag is raised so the handlers skip
 * their writes, and on request it stores originals that restoreComponent reapplies.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.web.Hyperlink;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.designer.customizer.component.ISpinnerListener;
import com.obnodor.visionx.designer.customizer.component.Spinner;
import com.obnodor.visionx.wizard.WizardManager;

import java.math.BigDecimal;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.component.ICheckBox;
import jvx.rad.ui.component.IRadioButton;
import jvx.rad.ui.event.UIActionEvent;

/**
 * A customizer for the text position, image text gap and border of buttons.
 *
 */
public class ButtonCustomizer extends AbstractCustomizer
                              implements ISpinnerListener
{
    
    /** the constant of icon image align left. */
    public static final String ICON_ALIGN_LEFT   = "/com/obnodor/visionx/designer/images/image_right.png";
    
    /** the constant of icon image align right. */
    public static final String ICON_ALIGN_RIGHT  = "/com/obnodor/visionx/designer/images/image_left.png";
    
    /** the constant of icon image align top. */
    public static final String ICON_ALIGN_TOP    = "/com/obnodor/visionx/designer/images/image_bottom.png";
    
    /** the constant of icon image align bottom. */
    public static final String ICON_ALIGN_BOTTOM = "/com/obnodor/visionx/designer/images/image_top.png";
    
    /** the layout of panel. */
    private UIFormLayout layout;
    
    /** text left. */
    private UIToggleButton textLeftButton;
    
    /** text right. */
    private UIToggleButton textRightButton;
    
    /** text top. */
    private UIToggleButton textTopButton;
    
    /** text bottom. */
    private UIToggleButton textBottomButton;
    
    /** the border painted checkbox. */
    private UICheckBox borderPaintedCheckBox;
    
    /** border on mouse over. */
    private UICheckBox borderOnMouseEnteredCheckBox;
    
    /** the gap row. */
    private DataRow gapRow;
    
    /** the gap label. */
    private UILabel gapLabel;
    
    /** the gap spinner. */
    private IComponent gapSpinner;
    
    /** stored gap. */
    private int originalImageTextGap;
    
    /** stored horizontal text position. */
    private int originalHorizontalTextPosition;
    
    /** stored vertical text position. */
    private int originalVerticalTextPosition;
    
    /** stored border painted. */
    private boolean originalBorderPainted;
    
    /** stored border on mouse entered. */
    private boolean originalBorderOnMouseEntered;
    
    /** to control updating. */
    private boolean updating = false;
    
    /**
     * Creates a new instance of <code>ButtonCustomizer</code>.
     * 
     * @param pManager the manager of Wizard.
     */
    public ButtonCustomizer(WizardManager pManager) {
        super(pManager);
        
        textLeftButton = new UIToggleButton();
        textRightButton = new UIToggleButton();
        textTopButton = new UIToggleButton();
        textBottomButton = new UIToggleButton();
        borderPaintedCheckBox = new UICheckBox();
        borderOnMouseEnteredCheckBox = new UICheckBox(); 
        gapRow = new DataRow();
        gapLabel = new UILabel();
        
        gapLabel.setText("Gap");
        gapLabel.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
        
        // The gap column is declared as a signed BigDecimal with precision 2 and scale 0, so it
        // describes whole numbers of up to two digits of either sign, such as -12 or 40.
        try {
            BigDecimalDataType gapDataType = new BigDecimalDataType();
            gapDataType.setPrecision(2);
            gapDataType.setScale(0);
            gapDataType.setSigned(true);
            
            ColumnDefinition gapColumn = new ColumnDefinition("GAP", gapDataType);
            gapRow.getRowDefinition().addColumnDefinition(gapColumn);
            // Value changes in this row, whether from the spinner, doIncrease, doDecrease or
            // updateCustomizer, reach doValuesChanged, which ignores them while updating is true.
            gapRow.eventValuesChanged().addListener(this, "doValuesChanged");
            
            // The spinner gets this customizer as its ISpinnerListener; doIncrease and doDecrease
            // take the column name from the event's action command.
            gapSpinner = new Spinner(gapRow, "GAP", this);
        } catch (Exception e) {
            // ignore
        }
        
        // Each tooltip names where the text goes and the icon shows the image on the opposite
        // side, e.g. "Left" uses image_right.png.
        this.configureButton(textLeftButton, "Left", ICON_ALIGN_LEFT);
        this.configureButton(textRightButton, "Right", ICON_ALIGN_RIGHT);
        this.configureButton(textTopButton, "Top", ICON_ALIGN_TOP);
        this.configureButton(textBottomButton, "Bottom", ICON_ALIGN_BOTTOM);
        
        borderOnMouseEnteredCheckBox.setText("Border On Mouseover");
        borderOnMouseEnteredCheckBox.eventAction().addListener(this, "doBorderOnMouseOver");
        borderPaintedCheckBox.setText("Show Border");
        borderPaintedCheckBox.eventAction().addListener(this, "doBorderPainted");
        
        layout = new UIFormLayout();
        layout.setMargins(0, 0, 0, 0);
        
        setLayout(layout);
        setBackground(null);
        
        layout.setHorizontalGap(-1);
        // Negative column indexes count from the right edge of row 0, so the four toggles sit at
        // the right in the order right, left, bottom, top, while the gap label and spinner take
        // columns 0 and 1 at the left.
        add(textRightButton,  layout.getConstraints(-4, 0));
        add(textLeftButton,  layout.getConstraints(-3, 0));
        add(textBottomButton,  layout.getConstraints(-2, 0));
        add(textTopButton,  layout.getConstraints(-1, 0));

        layout.setHorizontalGap(5);
        add(gapLabel, layout.getConstraints(0, 0));
        add(gapSpinner,  layout.getVCenterConstraints(1, 0));
        
        // Each check box spans from column 0 to the rightmost column, one per row below the
        // toggles.
        add(borderOnMouseEnteredCheckBox,  layout.getConstraints(0, 1, -1, 1));
        add(borderPaintedCheckBox,  layout.getConstraints(0, 2, -1, 2));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void restoreComponent() {
        // Writes back the five values captured by the last updateCustomizer(true); before such a
        // call the fields still hold their defaults of 0 and false.
        IButton button = (IButton)getComponent();

        button.setImageTextGap(originalImageTextGap);
        button.setHorizontalTextPosition(originalHorizontalTextPosition);
        button.setVerticalTextPosition(originalVerticalTextPosition);
        button.setBorderPainted(originalBorderPainted);
        button.setBorderOnMouseEntered(originalBorderOnMouseEntered);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateCustomizer(boolean pStoreOriginal) {
        IButton button = (IButton)getComponent();
        
        // While updating is true, the setValue on gapRow and the setSelected calls below are not
        // written back to the button by doValuesChanged or the action handlers.
        updating = true;
        
        int imageTextGap = button.getImageTextGap();
        
        try {
            // A ModelException is swallowed here, leaving the spinner showing its previous value.
            gapRow.setValue("GAP", BigDecimal.valueOf(imageTextGap));
        } catch (ModelException e) {
            // ignore
        }
        
        int horizontalTextPosition = button.getHorizontalTextPosition();
        
        // Only the left/right and top/bottom pairs have toggles, so a centered position deselects
        // both of that pair; e.g. horizontal ALIGN_CENTER with vertical ALIGN_BOTTOM selects only
        // textBottomButton.
        textLeftButton.setSelected(horizontalTextPosition == IAlignmentConstants.ALIGN_LEFT);
        textRightButton.setSelected(horizontalTextPosition == IAlignmentConstants.ALIGN_RIGHT);
        
        int verticalTextPosition = button.getVerticalTextPosition();
        
        textTopButton.setSelected(verticalTextPosition == IAlignmentConstants.ALIGN_TOP);
        textBottomButton.setSelected(verticalTextPosition == IAlignmentConstants.ALIGN_BOTTOM);

        boolean borderOnMouseEntered = button.isBorderOnMouseEntered();
        
        borderOnMouseEnteredCheckBox.setSelected(borderOnMouseEntered);
        borderOnMouseEnteredCheckBox.setVisible(!(button instanceof ICheckBox || button instanceof IRadioButton));

        boolean borderPainted = button.isBorderPainted();
        
        borderPaintedCheckBox.setSelected(borderPainted);
        borderPaintedCheckBox.setVisible(!(button instanceof ICheckBox || button instanceof IRadioButton));
        
        // Originals are taken only on request, so refreshes after an edit (pStoreOriginal false)
        // keep the first snapshot for restoreComponent.
        if (pStoreOriginal) {
            originalImageTextGap = imageTextGap;
            originalHorizontalTextPosition = horizontalTextPosition;
            originalVerticalTextPosition = verticalTextPosition;
            originalBorderOnMouseEntered = borderOnMouseEntered;
            originalBorderPainted = borderPainted;
        }

        // A Hyperlink hides every control of this customizer; for any other button all of them are
        // set visible here.
        boolean visible = !(button instanceof Hyperlink);
        
        gapLabel.setVisible(visible);
        gapSpinner.setVisible(visible);

        borderOnMouseEnteredCheckBox.setVisible(visible);
        borderPaintedCheckBox.setVisible(visible);
        
        textLeftButton.setVisible(visible);
        textTopButton.setVisible(visible);
        textRightButton.setVisible(visible);
        textBottomButton.setVisible(visible);
        
        updating = false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void doIncrease(UIActionEvent pActionEvent) throws Exception {
        // The step goes through intValue, so the result is always a whole number; e.g. a gap of -1
        // becomes 0, and setting it fires doValuesChanged, which applies it to the button.
        String columnName = pActionEvent.getActionCommand();
        BigDecimal value = (BigDecimal)gapRow.getValue(columnName);
        gapRow.setValue(columnName, BigDecimal.valueOf(value.intValue() + 1));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doDecrease(UIActionEvent pActionEvent) throws Exception {
        // Mirrors doIncrease with a step of -1; e.g. a gap of 4 becomes 3.
        String columnName = pActionEvent.getActionCommand();
        BigDecimal value = (BigDecimal)gapRow.getValue(columnName);
        gapRow.setValue(columnName, BigDecimal.valueOf(value.intValue() - 1));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void finishCustomizing() {
        // saveEditingControls commits any value still being typed in the spinner into gapRow; a
        // failure is reported through error and super.finishCustomizing still runs.
        try {
            gapRow.saveEditingControls();
        } catch (ModelException e) {
            error(e);
        }
        super.finishCustomizing();
    }

    /**
     * Configures the given button with additional configuration.
     * 
     * @param pButton the given button.
     * @param pToolTip the tool tip text.
     * @param pImagePath the path of image.
     */
    protected void configureButton(UIToggleButton pButton, String pToolTip, String pImagePath) {
        // Every toggle gets the same setup: a border only on hover, 2-pixel margins, no focus, and
        // its action routed to doAlignComponent.
        pButton.setBorderOnMouseEntered(true);
        pButton.setToolTipText(pToolTip);
        pButton.setMargins(2, 2, 2, 2);
        pButton.setImage(UIImage.getImage(pImagePath));
        pButton.setFocusable(false);
        
        pButton.eventAction().addListener(this, "doAlignComponent");
    }
    
    /**
     * Updates the customizer's component.
     * 
     * @param pEvent the data row event.
     * @throws Exception if contain errors.
     */
    public void doValuesChanged(DataRowEvent pEvent) throws Exception {
        if (!updating) {
            // Only the first changed column is examined, which here is always GAP, the row's sole
            // column.
            String columnName = pEvent.getChangedColumnNames()[0];
            
            if (gapRow.getValue(columnName) == null) {
                // A cleared value is replaced by the value from the event's original row, so the
                // gap cannot be left empty.
                gapRow.setValue(columnName, pEvent.getOriginalDataRow().getValue(columnName));
            } else {
                ((IButton)getComponent()).setImageTextGap(((BigDecimal)gapRow.getValue(columnName)).intValue());
                notifyComponentChanged();
            }
        }
    }
    
    /**
     * Aligns the component with given event.
     * 
     * @param pEvent the action event.
     */
    public void doAlignComponent(UIActionEvent pEvent) {
        if (!updating) {
            try {
                IButton button = (IButton)getComponent();
                IComponent source = pEvent.getSource();
                
                // Only a click that leaves the toggle selected changes the button; clicking the
                // already selected toggle deselects it, nothing is written, and
                // updateCustomizer(false) below reselects it from the unchanged button.
                if (((UIToggleButton)source).isSelected()) {
                    // Each choice sets both axes and centers the other one, e.g. textTopButton
                    // gives horizontal ALIGN_CENTER and vertical ALIGN_TOP.
                    if (source == textLeftButton) {
                        button.setHorizontalTextPosition(IAlignmentConstants.ALIGN_LEFT);
                        button.setVerticalTextPosition(IAlignmentConstants.ALIGN_CENTER);
                    } else if (source == textRightButton) {
                        button.setHorizontalTextPosition(IAlignmentConstants.ALIGN_RIGHT);
                        button.setVerticalTextPosition(IAlignmentConstants.ALIGN_CENTER);
                    } else if (source == textTopButton) {
                        button.setHorizontalTextPosition(IAlignmentConstants.ALIGN_CENTER);
                        button.setVerticalTextPosition(IAlignmentConstants.ALIGN_TOP);
                    } else if (source == textBottomButton) {
                        button.setHorizontalTextPosition(IAlignmentConstants.ALIGN_CENTER);
                        button.setVerticalTextPosition(IAlignmentConstants.ALIGN_BOTTOM);
                    }
                    
                    notifyComponentChanged();
                }
            } catch (Exception e) {
                // ignore
            }
            
            // The refresh resyncs all four toggles from the button, so the toggles of the opposite
            // axis lose their selection.
            updateCustomizer(false);
        }
    }
    
    /**
     * Marks the border for handle the mouseover event.
     */
    public void doBorderOnMouseOver() {
        // The write is skipped while updating is set, that is, during updateCustomizer.
        if (!updating) {
            ((IButton)getComponent()).setBorderOnMouseEntered(borderOnMouseEnteredCheckBox.isSelected());
            notifyComponentChanged();
        }
    }
    
    /**
     * Marks the border to be painted or not.
     */
    public void doBorderPainted() {
        // Same guard as doBorderOnMouseOver; the button takes the check box's current state.
        if (!updating) {
            ((IButton)getComponent()).setBorderPainted(borderPaintedCheckBox.isSelected());
            notifyComponentChanged();
        }
    }
    
}   // ButtonCustomizer
