/*
 * Edits a work screen's fixed preferred size and its popup (modal) flag from a designer panel.
 * updateCustomizer finds the work screen for the selected frame and saves its preferred size and
 * modal flag for restoreComponent. It then loads width and height into a two-column DataRow while
 * the updating flag is set, so that loading writes nothing back. After that, the fixed-size box,
 * the spinner buttons and the data row's change event set the preferred size, change the frame by
 * the same amount and call notifyComponentChanged. The edit button commits pending editor values
 * and opens the edit-work-screen wizard under a wait cursor.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.designer.customizer.component.ISpinnerListener;
import com.obnodor.visionx.designer.customizer.component.Spinner;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.EditWorkScreenWizard;

import java.math.BigDecimal;

import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Customizer for the size and popup settings of a work screen.
 */
public class WorkScreenConfigCustomizer extends AbstractCustomizer implements ISpinnerListener
{

	/** The layout of the customizer */
	private UIFormLayout formLayout = new UIFormLayout();
	/** Button to open the work screen wizard */
	private UIButton editButton = new UIButton();
	/** Fixed size and popup check boxes */
	private UICheckBox fixedSizeBox;
	private UICheckBox popupBox;
	/** The data row for the size values */
	private DataRow dataRow;
	/** Spinner editor*/
	private Spinner widthSpinner;
	private Spinner heightSpinner;
	/** Spinner label */
	private UILabel widthLabel = new UILabel("Width");
	private UILabel heightLabel = new UILabel("Height");
	/** The saved properties */
	private IDimension savedPreferredSize;
	/**
	 * Frame size taken on each updateCustomizer and put back when the fixed size is switched off.
	 */
	private IDimension originalSize;
	/**
	 * Content of the current frame; null until updateCustomizer first runs.
	 */
	private IWorkScreen workScreen;
	/** If updating at the moment */
	private boolean updating = false;
	/**
	 * Modal flag read in updateCustomizer and written back by restoreComponent.
	 */
	private boolean savedModal;

	/**
	 * Creates a new work screen config customizer.
	 */
	public WorkScreenConfigCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);

		editButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/pencil.png"));
		editButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
		editButton.setBorderOnMouseEntered(true);
		editButton.setBackground(null);
		editButton.setMargins(1, 3, 1, 3);
		editButton.setText("Edit screen...");
		editButton.setImageTextGap(10);

		editButton.eventAction().addListener(this, "doEditWorkScreenConfig");

		formLayout.setMargins(0, 0, 0, 0);
		
		setLayout(formLayout);
		setBackground(null);
		
		// If building the data row or editors fails, the error is reported and only the edit
		// button is added below, so the panel can still open the wizard.
		try
		{
			dataRow = new DataRow();
			// Both columns hold BigDecimal values, which the size handlers cast and reduce to int
			// with intValue.
			dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("WIDTH", new BigDecimalDataType()));
			dataRow.getRowDefinition().addColumnDefinition(new ColumnDefinition("HEIGHT", new BigDecimalDataType()));
			dataRow.eventValuesChanged().addListener(this, "doValuesChanged");
			
			fixedSizeBox = new UICheckBox("Fixed size");
			fixedSizeBox.eventAction().addListener(this, "doChangeFixedSize");
			
			popupBox = new UICheckBox("Show as Popup");
			popupBox.eventAction().addListener(this, "doChangeModal");
			
			UIFormLayout layout = new UIFormLayout();
			layout.setMargins(0, 0, 0, 0);
			
			UIPanel panel = new UIPanel();
			panel.setLayout(layout);
			panel.setBackground(null);
			
			widthSpinner = new Spinner(dataRow, "WIDTH", this);
			widthSpinner.getEditor().setMaximumSize(44, Integer.MAX_VALUE);
			
			heightSpinner = new Spinner(dataRow, "HEIGHT", this);
			heightSpinner.getEditor().setMaximumSize(44, Integer.MAX_VALUE);
			
			// The inner panel puts the label/spinner pairs in one row: width in columns 0 and 1,
			// height in columns 2 and 3.
			panel.add(widthLabel, layout.getConstraints(0, 0, 0, 0));
			panel.add(widthSpinner, layout.getConstraints(1, 0, 1, 0));

			panel.add(heightLabel, layout.getConstraints(2, 0, 2, 0));
			panel.add(heightSpinner, layout.getConstraints(3, 0, 3, 0));
			
			// Rows 0 to 3 of the outer layout hold the popup box, the fixed-size box, the spinner
			// panel and the edit button, in that order.
			add(popupBox,   formLayout.getConstraints(0, 0, -1, 0));
			add(fixedSizeBox,   formLayout.getConstraints(0, 1, -1, 1));
			add(panel, formLayout.getConstraints(0, 2, -1, 2));
			
			formLayout.setVerticalGap(10);
		}
		catch (Exception e)
		{
			error(e);
		}
		
		add(editButton, formLayout.getConstraints(0, 3, -1, 3));
		
		// This replaces the gap of 10 set inside the try block, so the layout uses a vertical gap
		// of 5.
		formLayout.setVerticalGap(5);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		// Puts back the preferred size captured in updateCustomizer, or null if none was set, and
		// the modal flag, undoing edits made through this panel.
		workScreen.setPreferredSize(savedPreferredSize);
		workScreen.setModal(savedModal);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pSelectionChanged)
	{
		// Rejects any selection that is not an IFrame before any state is changed.
		if (!(getComponent() instanceof IFrame))
		{
			throw new IllegalArgumentException("Only frames are supported!");
		}
		
		IComponent frame = getComponent();
		originalSize = frame.getSize();
		// Finds the work screen shown in this frame through the current application, which the
		// cast requires to be a ProjX.
		workScreen = (IWorkScreen)((ProjX)getWizardManager().getVisionX().getCurrentApplication().getApplication()).getContent((IFrame)frame);
		
		if (workScreen.isPreferredSizeSet())
		{
			savedPreferredSize = workScreen.getPreferredSize();
		}
		else
		{
			savedPreferredSize = null;
		}

		fixedSizeBox.setSelected(workScreen.isPreferredSizeSet());

		try
		{
			// While updating is set, doValuesChanged does nothing and doChangeFixedSize skips
			// resizing, so filling the row never resizes the frame or sends a change notice.
			updating = true;
			// Without a fixed size the spinners show the screen's current size, so ticking the box
			// starts from what is on screen.
			if (savedPreferredSize != null)
			{
				dataRow.setValue("WIDTH", BigDecimal.valueOf(savedPreferredSize.getWidth()));
				dataRow.setValue("HEIGHT", BigDecimal.valueOf(savedPreferredSize.getHeight()));
			}
			else
			{
				dataRow.setValue("WIDTH", BigDecimal.valueOf(workScreen.getSize().getWidth()));
				dataRow.setValue("HEIGHT", BigDecimal.valueOf(workScreen.getSize().getHeight()));
			}
			// Only enables or disables the size editors here; its reset branch cannot run because
			// the box was just set to match isPreferredSizeSet.
			doChangeFixedSize();
		}
		catch (Exception e)
		{
			error(e);
		}
		finally
		{
			updating = false;
		}
		
		this.savedModal = workScreen.isModal();
		this.popupBox.setSelected(savedModal);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishCustomizing()
	{
		try
		{
			// Commits a width or height still being typed in a spinner editor into the data row
			// before the base class finishes.
			dataRow.saveEditingControls();
		}
		catch (ModelException e)
		{
			error(e);
		}
		
		super.finishCustomizing();
	}
	
	/**
	 * Opens the wizard for editing the work screen.
	 */
	public void doEditWorkScreenConfig() throws Throwable
	{
		UILauncher launcher = getWizardManager().getVisionX().getLauncher();
		// 3 is the wait cursor
		boolean needsReset = launcher.getCursor().getType() != UICursor.WAIT_CURSOR;
		
		// The cursor is cleared afterwards only if it was not already the wait cursor, so a wait
		// cursor set earlier stays in place.
		launcher.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
		
		// Commits pending spinner edits before the wizard is shown.
		finishCustomizing();
		
		try
		{
			getWizardManager().showWizard(EditWorkScreenWizard.class);
		}
		catch (Throwable t)
		{
			// Wizard failures are reported here, and the finally block still resets the cursor.
			error(t);
		}
		finally
		{
			if (needsReset)
			{
				launcher.setCursor(null);
			}
		}
	}

	/**
	 * Enables or disables the size editors and applies or removes the fixed size.
	 */
	public void doChangeFixedSize() throws ModelException
	{
		boolean enabled = fixedSizeBox.isSelected();
		widthLabel.setEnabled(enabled);
		heightLabel.setEnabled(enabled);
		widthSpinner.setEnabled(enabled);
		heightSpinner.setEnabled(enabled);
		
		// When the box is cleared while a preferred size is still set, the spinners fall back to
		// the screen's current size before the preferred size is removed below.
		if (!fixedSizeBox.isSelected() && workScreen.isPreferredSizeSet())
		{
			dataRow.setValue("WIDTH", BigDecimal.valueOf(workScreen.getSize().getWidth()));
			dataRow.setValue("HEIGHT", BigDecimal.valueOf(workScreen.getSize().getHeight()));
		}
		
		if (!updating)
		{
			IComponent frame = getComponent();
			// The frame changes by the difference between the new preferred size and the screen's
			// current size. Example: screen 400x300, spinners 500x300 and frame 420x340 give a
			// frame of 520x340.
			if (enabled)
			{
				IDimension saveSize = workScreen.getSize();
				IDimension preferredSize = new UIDimension(
					((BigDecimal)dataRow.getValue("WIDTH")).intValue(), 
					((BigDecimal)dataRow.getValue("HEIGHT")).intValue());
				workScreen.setPreferredSize(preferredSize);
				
				IDimension frameSize = frame.getSize();
				frameSize.setWidth(frameSize.getWidth() + (preferredSize.getWidth() - saveSize.getWidth()));
				frameSize.setHeight(frameSize.getHeight() + (preferredSize.getHeight() - saveSize.getHeight()));
				
				frame.setSize(frameSize);
			}
			else
			{
				// Clearing the fixed size removes the preferred size and returns the frame to the
				// size taken in updateCustomizer.
				workScreen.setPreferredSize(null);
				frame.setSize(this.originalSize);
			}
				
			notifyComponentChanged();
		}
	}
	
	public void doChangeModal() throws ModelException
	{
		// Applies the popup setting at once; restoreComponent can put back savedModal.
		workScreen.setModal(popupBox.isSelected());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doIncrease(UIActionEvent pEvent) throws ModelException
	{
		// The event's action command is used as the column name. The value is cut to int and then
		// stepped, so 400.7 becomes 401.
		String columnName = pEvent.getActionCommand();
		dataRow.setValue(columnName, BigDecimal.valueOf(((BigDecimal)dataRow.getValue(columnName)).intValue()+1));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doDecrease(UIActionEvent pEvent) throws ModelException
	{
		String columnName = pEvent.getActionCommand();
		// Steps down the same way, so 400.7 becomes 399.
		dataRow.setValue(columnName, BigDecimal.valueOf(((BigDecimal)dataRow.getValue(columnName)).intValue()-1));
	}
	
	/**
	 * Applies the edited size to the work screen and resizes the frame accordingly.
	 * 
	 * @param pEvent The change event from the data source.
	 * @throws Exception If the change could not be performed
	 */
	public void doValuesChanged(DataRowEvent pEvent) throws Exception
	{
		// Acts only on edits made while fixed size is on; values loaded in updateCustomizer set
		// updating and are skipped.
		if (!updating && fixedSizeBox.isSelected())
		{
			IComponent frame = getComponent();
			
			// The previous values come from the event's original row, so the frame changes by
			// exactly the amount the spinner moved.
			IDimension oldSize = new UIDimension(
				((BigDecimal)pEvent.getOriginalDataRow().getValue("WIDTH")).intValue(), 
				((BigDecimal)pEvent.getOriginalDataRow().getValue("HEIGHT")).intValue());

			// A cleared field is put back to its previous value so that the casts below always see
			// a number.
			if (dataRow.getValue("WIDTH") == null)
			{
				dataRow.setValue("WIDTH", BigDecimal.valueOf(oldSize.getWidth()));
			}
			
			if (dataRow.getValue("HEIGHT") == null)
			{
				dataRow.setValue("HEIGHT", BigDecimal.valueOf(oldSize.getHeight()));
			}
			
			IDimension newSize = new UIDimension(
				((BigDecimal)dataRow.getValue("WIDTH")).intValue(), 
				((BigDecimal)dataRow.getValue("HEIGHT")).intValue());
			
			workScreen.setPreferredSize(newSize);
			
			// Example: width changing from 400 to 450 with a frame width of 420 makes the frame
			// 470 wide; height changes the same way.
			IDimension frameSize = frame.getSize();
			frameSize.setWidth(frameSize.getWidth() + (newSize.getWidth() - oldSize.getWidth()));
			frameSize.setHeight(frameSize.getHeight() + (newSize.getHeight() - oldSize.getHeight()));
			
			frame.setSize(frameSize);
			
			this.notifyComponentChanged();
		}
	}

}
