/*
 * Edits the margins of the layout that holds the customized component, through four spinners
 * around a frame of border icons. Each spinner is bound to one column of an in-memory row of
 * whole-number values. updateCustomizer must run first: it finds the parent layout, loads its
 * margins into the row with the change listener detached, and on the init call keeps them for
 * restoreComponent. Spinner clicks reach doIncrease or doDecrease, which change a column. The
 * row's change event then calls doValuesChanged, which writes that one side back to the parent
 * layout and reports the change. setSelectedMargins fills the row without reaching the layout.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.mobile.SignaturePad;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.designer.customizer.component.ISpinnerListener;
import com.obnodor.visionx.designer.customizer.component.Spinner;
import com.obnodor.visionx.wizard.WizardManager;

import java.math.BigDecimal;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.layout.IFormLayout;

public class MarginsCustomizer extends AbstractCustomizer implements ISpinnerListener
{

    /**
     * Columns TOP, LEFT, BOTTOM and RIGHT hold BigDecimal values. doIncrease and doDecrease use
     * the event's action command as the column name, so a command must be one of these four names.
     */
    private DataRow marginsRow = new DataRow();

    private UIFormLayout layout;

    private UIIcon topLeftIcon = new UIIcon();
    private UIIcon topCenterLeftIcon = new UIIcon();
    private UIIcon topCenterRightIcon = new UIIcon();
    private UIIcon topRightIcon = new UIIcon();

    private UIIcon bottomLeftIcon = new UIIcon();
    private UIIcon bottomCenterLeftIcon = new UIIcon();
    private UIIcon bottomCenterRightIcon = new UIIcon();
    private UIIcon bottomRightIcon = new UIIcon();

    private UILabel titleLabel = new UILabel();

    private IComponent leftSpinner;
    private IComponent rightSpinner;
    private IComponent topSpinner;
    private IComponent bottomSpinner;

    /**
     * Set only in updateCustomizer, and used by doValuesChanged and restoreComponent, so those two
     * depend on an earlier update.
     */
    private ILayout<?> parentLayout;

    /**
     * The insets returned by the parent layout on the init call, which restoreComponent copies
     * back onto that layout.
     */
    private IInsets originalMargins = null;

    public MarginsCustomizer(WizardManager pManager)
    {

        super(pManager);

        layout = new UIFormLayout();

        try
        {
            // One data type shared by all four columns: signed whole numbers of at most three
            // digits, so negative margins can be entered.
            BigDecimalDataType graphicColumnStringType = new BigDecimalDataType();
            graphicColumnStringType.setPrecision(3);
            graphicColumnStringType.setScale(0);
            graphicColumnStringType.setSigned(true);

            marginsRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("TOP", graphicColumnStringType));
            marginsRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("LEFT", graphicColumnStringType));
            marginsRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("BOTTOM", graphicColumnStringType));
            marginsRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("RIGHT", graphicColumnStringType));

            // Each spinner gets this object as its ISpinnerListener, so its buttons call
            // doIncrease and doDecrease here.
            topSpinner = new Spinner(marginsRow, "TOP", this);
            leftSpinner = new Spinner(marginsRow, "LEFT", this);
            bottomSpinner = new Spinner(marginsRow, "BOTTOM", this);
            rightSpinner = new Spinner(marginsRow, "RIGHT", this);
        }
        catch (Exception uie)
        {
        }

        titleLabel = new UILabel();
        titleLabel.setText("Margins");
        titleLabel.setMaximumSize(Integer.MAX_VALUE, 16);

        topLeftIcon.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/border_lt.png"));
        topLeftIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);

        topCenterLeftIcon.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/border_t.png"));
        topCenterLeftIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);

        topCenterRightIcon.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/border_t.png"));
        topCenterRightIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);

        topRightIcon.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/border_rt.png"));
        topRightIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

        bottomLeftIcon.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/border_lb.png"));
        bottomLeftIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_RIGHT);

        bottomCenterLeftIcon.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/border_b.png"));
        bottomCenterLeftIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);

        bottomCenterRightIcon.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/border_b.png"));
        bottomCenterRightIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_STRETCH);

        bottomRightIcon.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/customizer/border_rb.png"));
        bottomRightIcon.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);

        // The 13-pixel top margin leaves room for the title; setTitelVisible switches between this
        // value and 0.
        layout.setMargins(13, 0, 0, 0);
        layout.setHorizontalGap(0);
        layout.setVerticalGap(4);
        setLayout((ILayout)layout);

        setBackground(null);

        add(titleLabel, layout.getConstraints(layout.getTopAnchor(), layout.getLeftAnchor(), null, null));

        add(leftSpinner, layout.getVCenterConstraints(0, 0, 0, -1));
        add(rightSpinner, layout.getVCenterConstraints(-1, 0, -1, -1));
        add(topSpinner, layout.getHCenterConstraints(0, 0, -1, 0));
        add(bottomSpinner, layout.getHCenterConstraints(0, -1, -1, -1));

        // The spinners' edge anchors are read so the border icons can be attached between them,
        // drawing a frame that follows the spinners' sizes.
        IFormLayout.IAnchor topAnchorLeft = layout.getConstraints(leftSpinner).getTopAnchor();
        IFormLayout.IAnchor rightAnchorLeft = layout.getConstraints(leftSpinner).getRightAnchor();
        IFormLayout.IAnchor bottomAnchorRight = layout.getConstraints(rightSpinner).getBottomAnchor();
        IFormLayout.IAnchor leftAnchorRight = layout.getConstraints(rightSpinner).getLeftAnchor();
        IFormLayout.IAnchor leftAnchorTop = layout.getConstraints(topSpinner).getLeftAnchor();
        IFormLayout.IAnchor rightAnchorTop = layout.getConstraints(topSpinner).getRightAnchor();

        // Top-row icons end at the left spinner's top edge. From left to right they run up to the
        // left spinner's right edge, then to the top spinner, then past it to the right spinner,
        // and then onward.
        add(topLeftIcon, layout.getConstraints(null, null, topAnchorLeft, rightAnchorLeft));
        add(topCenterLeftIcon, layout.getConstraints(null, rightAnchorLeft, topAnchorLeft, leftAnchorTop));
        add(topCenterRightIcon, layout.getConstraints(null, rightAnchorTop, topAnchorLeft, leftAnchorRight));
        add(topRightIcon, layout.getConstraints(null, leftAnchorRight, topAnchorLeft, null));

        // The bottom row mirrors the top row but starts below the right spinner's bottom edge.
        add(bottomLeftIcon, layout.getConstraints(bottomAnchorRight, null, null, rightAnchorLeft));
        add(bottomCenterLeftIcon, layout.getConstraints(bottomAnchorRight, rightAnchorLeft, null, leftAnchorTop));
        add(bottomCenterRightIcon, layout.getConstraints(bottomAnchorRight, rightAnchorTop, null, leftAnchorRight));
        add(bottomRightIcon, layout.getConstraints(bottomAnchorRight, leftAnchorRight, null, null));

    }

    @Override
    protected void restoreComponent()
    {
        parentLayout.setMargins(new UIInsets(originalMargins.getTop(), originalMargins.getLeft(), originalMargins.getBottom(),
                originalMargins.getRight()));

    }

    @Override
    protected void updateCustomizer(boolean pbInit)
    {
        try
        {
            IComponent component = getComponent();
            if (component instanceof IFrame)
            {
                // These exceptions land in the catch below and leave as IllegalArgumentException,
                // like any other failure here.
                throw new Exception("No Margins for IFrame parent!");
            }
            else if (component instanceof SignaturePad)
            {
                throw new Exception("No Margins for SignaturePad parent!");
            }

            // The margins being edited belong to the parent's layout, not to the component itself.
            parentLayout = getComponent().getParent().getLayout();

            IInsets insets = parentLayout.getMargins();

            if (pbInit)
            {
                originalMargins = insets;
            }

            // The listener is detached so that loading the values does not run doValuesChanged and
            // write them straight back. The finally block attaches it again on every path,
            // including failures.
            marginsRow.eventValuesChanged().removeListener(this);

            marginsRow.setValue("TOP", BigDecimal.valueOf(insets.getTop()));
            marginsRow.setValue("LEFT", BigDecimal.valueOf(insets.getLeft()));
            marginsRow.setValue("BOTTOM", BigDecimal.valueOf(insets.getBottom()));
            marginsRow.setValue("RIGHT", BigDecimal.valueOf(insets.getRight()));
        }
        catch (Exception uie)
        {
            throw new IllegalArgumentException("Component is not alignable!");
        }
        finally
        {
            marginsRow.eventValuesChanged().addListener(this, "doValuesChanged");
        }

    }

    @Override
    public void doIncrease(UIActionEvent pEvent) throws Exception
    {
        String action = pEvent.getActionCommand();
        // Kept so that a value the row rejects is replaced by the previous one; e.g. 5 becomes 6
        // on success, and stays 5 if the set throws.
        BigDecimal old = (BigDecimal)marginsRow.getValue(action);
        try
        {
            marginsRow.setValue(action, BigDecimal.valueOf(((BigDecimal)marginsRow.getValue(action)).intValue() + 1));
        }
        catch (Exception uie)
        {
            marginsRow.setValue(action, old);
        }
    }

    @Override
    public void doDecrease(UIActionEvent pEvent) throws Exception
    {
        String action = pEvent.getActionCommand();
        BigDecimal old = (BigDecimal)marginsRow.getValue(action);
        try
        {
            marginsRow.setValue(action, BigDecimal.valueOf(((BigDecimal)marginsRow.getValue(action)).intValue() - 1));
        }
        catch (Exception uie)
        {
            marginsRow.setValue(action, old);
        }
    }

    @Override
    public void finishCustomizing()
    {
        try
        {
            // Moves a value still being typed into a spinner's field into the row, which can still
            // change the layout, before the base class finishes.
            marginsRow.saveEditingControls();
        }
        catch (ModelException e)
        {
            error(e);
        }

        super.finishCustomizing();
    }

    /**
     * A null column leaves that side at the value of a new UIInsets, so the result always has all
     * four sides.
     */
    public IInsets getSelectedMargins() throws ModelException
    {
        IInsets insets = new UIInsets();
        if (marginsRow.getValue("TOP") != null)
        {
            insets.setTop(((BigDecimal)marginsRow.getValue("TOP")).intValue());
        }

        if (marginsRow.getValue("LEFT") != null)
        {
            insets.setLeft(((BigDecimal)marginsRow.getValue("LEFT")).intValue());
        }

        if (marginsRow.getValue("BOTTOM") != null)
        {
            insets.setBottom(((BigDecimal)marginsRow.getValue("BOTTOM")).intValue());
        }

        if (marginsRow.getValue("RIGHT") != null)
        {
            insets.setRight(((BigDecimal)marginsRow.getValue("RIGHT")).intValue());
        }
        return insets;
    }

    public void setSelectedMargins(IInsets pInsets) throws ModelException
    {
        // Detached so that filling the row changes only the spinners and not the parent layout; a
        // null argument loads a new UIInsets instead.
        marginsRow.eventValuesChanged().removeListener(this);
        if (pInsets == null)
        {
            pInsets = new UIInsets();
        }
        marginsRow.setValue("TOP", BigDecimal.valueOf(pInsets.getTop()));
        marginsRow.setValue("LEFT", BigDecimal.valueOf(pInsets.getLeft()));
        marginsRow.setValue("BOTTOM", BigDecimal.valueOf(pInsets.getBottom()));
        marginsRow.setValue("RIGHT", BigDecimal.valueOf(pInsets.getRight()));

        marginsRow.eventValuesChanged().addListener(this, "doValuesChanged");
    }

    public void doValuesChanged(DataRowEvent pEvent) throws Exception
    {
        // Only the first changed column is read, which fits the single-column changes made by the
        // spinners.
        String columnName = pEvent.getChangedColumnNames()[0];

        if (marginsRow.getValue(columnName) == null)
        {
            // An emptied field gets back its previous value from the original row, so no side is
            // ever applied as empty.
            marginsRow.setValue(columnName, pEvent.getOriginalDataRow().getValue(columnName));
        }
        else
        {
            // The current layout margins are changed on one side and set back; e.g. LEFT changed
            // to 8 sets only the left side to 8 and keeps the other three as they are.
            IInsets insets = parentLayout.getMargins();

            if (pEvent.isChangedColumnName("TOP"))
            {
                insets.setTop(((BigDecimal)marginsRow.getValue("TOP")).intValue());
            }
            else if (pEvent.isChangedColumnName("LEFT"))
            {
                insets.setLeft(((BigDecimal)marginsRow.getValue("LEFT")).intValue());
            }
            else if (pEvent.isChangedColumnName("BOTTOM"))
            {
                insets.setBottom(((BigDecimal)marginsRow.getValue("BOTTOM")).intValue());
            }
            else if (pEvent.isChangedColumnName("RIGHT"))
            {
                insets.setRight(((BigDecimal)marginsRow.getValue("RIGHT")).intValue());
            }
            parentLayout.setMargins(insets);

            // Reports the changed layout so that the designer can react to the edited component.
            notifyComponentChanged();

        }

    }

    public boolean isTitelVisible()
    {
        return titleLabel.isVisible();
    }

    public void setTitelVisible(boolean pbVisible)
    {
        titleLabel.setVisible(pbVisible);
        if (pbVisible)
        {
            // Same 13-pixel top margin as in the constructor, reserving room for the visible
            // title.
            layout.setMargins(13, 0, 0, 0);
        }
        else
        {
            layout.setMargins(0, 0, 0, 0);
        }
    }

    /**
     * The live row, not a copy; values set on it while the listener is attached go through
     * doValuesChanged into the parent layout.
     */
    public IDataRow getMarginsDataRow()
    {
        return marginsRow;
    }

}
