/*
 * Edits header visibility, header title and button mode of the styled work screen behind the
 * designed frame. Button modes come from an in-memory data book with one row per ButtonMode,
 * holding display text and the enum. That data book backs a linked cell editor on the BUTTONS
 * column, which copies the chosen enum into BUTTON_ENUM. updateCustomizer finds the screen and
 * copies its values into the row with events suppressed. doStyleValueChanged pushes edits back to
 * the screen and reports them. restoreComponent leaves the screen unchanged.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.projx.screens.IStyledWorkScreen;
import com.obnodor.apps.projx.screens.IStyledWorkScreen.ButtonMode;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.event.UIActionEvent;

public class StyledWorkScreenCustomizer extends AbstractCustomizer
{

	private UIFormLayout uiFormLayout = new UIFormLayout();
		
	private DataRow dataRow;
	
	private UICheckBox headerCheckBox = new UICheckBox("Show Header area");

	private UILabel titleLabel = new UILabel("Title");
	
	/**
	 * Set by updateCustomizer; the event handlers use it, so they depend on an update having run
	 * first.
	 */
	private IStyledWorkScreen screen;
	
	private UIButton resetButton = new UIButton();
	
	public StyledWorkScreenCustomizer(WizardManager wm)
	{
		super(wm);
		
		UIEditor titleEditor;
		UIEditor buttonsValueEditor;
		
		try
		{
			MemDataBook ddbMemDataBook = new MemDataBook();
			ddbMemDataBook.setName("ButtonMode");
			ddbMemDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
			ddbMemDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("ENUM", new ObjectDataType()));
			ddbMemDataBook.open();
			// Table views of the lookup show only the display text.
			ddbMemDataBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[] { "NAME" }));
	
			for (IStyledWorkScreen.ButtonMode buttonMode : IStyledWorkScreen.ButtonMode.values())
			{
				// One row per enum constant: its display text and the constant itself.
				ddbMemDataBook.insert(false);
				ddbMemDataBook.setValues(new String[] { "NAME", "ENUM" }, new Object[] { getButtonModeText(buttonMode), buttonMode });
			}
			
			ddbMemDataBook.saveAllRows();
			
			// Picking a NAME into BUTTONS also copies the matching ENUM into BUTTON_ENUM.
			UILinkedCellEditor buttonsEditor = new UILinkedCellEditor(new ReferenceDefinition(new String[] { "BUTTONS", "BUTTON_ENUM" },
			                                                                                 ddbMemDataBook,
			                                                                                 new String[] { "NAME", "ENUM" }));
	
			IRowDefinition rowDefinition = new RowDefinition();
			rowDefinition.addColumnDefinition(new ColumnDefinition("BUTTONS"));
			rowDefinition.addColumnDefinition(new ColumnDefinition("BUTTON_ENUM", new ObjectDataType()));
			rowDefinition.addColumnDefinition(new ColumnDefinition("TITLE"));
	
			rowDefinition.getColumnDefinition("BUTTONS").getDataType().setCellEditor(buttonsEditor);
			
			dataRow = new DataRow(rowDefinition);
	
			titleEditor = new UIEditor(dataRow, "TITLE");
			buttonsValueEditor = new UIEditor(dataRow, "BUTTONS");
			
			dataRow.eventValuesChanged().addListener(this, "doStyleValueChanged");
		}
		catch (ModelException me)
		{
			// Setup failures are rethrown unchecked, so the constructor does not finish with a
			// half-built row.
			throw new RuntimeException(me);
		}
		
		headerCheckBox.eventAction().addListener(this, "doShowHeader");
		
		resetButton.setMargins(2, 2, 1, 1);
		resetButton.setToolTipText("Reset");
		resetButton.setImage(UIImage.getImage("/com/obnodor/visionx/designer/images/reset.png"));
		resetButton.setFocusable(false);
		resetButton.setBackground(null);
		resetButton.setBorderOnMouseEntered(true);
		resetButton.eventAction().addListener(this, "doResetTitle");
		
		uiFormLayout.setMargins(0, 0, 0, 0);
		setLayout(uiFormLayout);
		setBackground(null);
		
		add(headerCheckBox, uiFormLayout.getConstraints(0, 0, -1, 0));
		add(titleLabel, uiFormLayout.getConstraints(0, 1, 0, 1));
		add(titleEditor, uiFormLayout.getConstraints(1, 1, -2, 1));
		add(resetButton, uiFormLayout.getVCenterConstraints(-1, 1, -1, 1));
		
		uiFormLayout.setVerticalGap(8);
		
		add(new UILabel("Buttons"), uiFormLayout.getConstraints(0, 2, 0, 2));
		add(buttonsValueEditor, uiFormLayout.getConstraints(1, 2, -1, 2));
	}

	@Override
	protected void restoreComponent()
	{
	}

	@Override
	protected void updateCustomizer(boolean pbInitial)
	{
		IComponent component = getComponent();
		if (component instanceof IFrame == false)
		{
			throw new IllegalArgumentException("Only IFrame is supported!");
		}

		try
		{
			// The screen is the "this" field of the current INSTANCES value in the workScreens
			// data book.
			screen = (IStyledWorkScreen)(((SimpleJavaSource)getWizardManager()
				.getDataBook("workScreens")
				.getValue("INSTANCES")))
				.getFieldValue("this");
		}
		catch (ModelException e)
		{
			throw new RuntimeException(e);
		}

		// Events are suppressed so that loading values does not run doShowHeader or
		// doStyleValueChanged and report changes the user did not make.
		headerCheckBox.eventAction().setDispatchEventsEnabled(false);
		
		try
		{
			headerCheckBox.setSelected(screen.isHeaderVisible());

			dataRow.eventValuesChanged().setDispatchEventsEnabled(false);
			
			try
			{
				// The title can be edited only while the header is shown.
				dataRow.getRowDefinition().getColumnDefinition("TITLE").setReadOnly(!headerCheckBox.isSelected());

				dataRow.setValue("TITLE", screen.getHeaderTitle());
				
		        ButtonMode mode = screen.getButtonMode();

				dataRow.setValues(new String[] { "BUTTONS", "BUTTON_ENUM" }, new Object[] { getButtonModeText(mode), mode });
			}
			catch (ModelException me)
			{
				error(me);
			}
		}
		finally
		{
			// Re-enabled in finally so the handlers work again even if loading failed.
			headerCheckBox.eventAction().setDispatchEventsEnabled(true);
			dataRow.eventValuesChanged().setDispatchEventsEnabled(true);
		}
	}

	@Override
	public void finishCustomizing()
	{
		try
		{
			dataRow.saveEditingControls();
		}
		catch (ModelException e)
		{
			error(e);
		}
		
		super.finishCustomizing();
	}

	private String getButtonModeText(ButtonMode pButtonMode)
	{
		String sText = pButtonMode.toString();
		
		if (sText.length() > 3)
		{
			// Names longer than three characters become readable text with commas between words
			// and are then translated; shorter names are returned unchanged.
			return translate(StringUtil.convertMemberNameToText(sText).replace(" ", ", "));
		}
		
		return sText;
	}
	
	public void doShowHeader(UIActionEvent actionEvent) throws ModelException
	{
		boolean bSelected = headerCheckBox.isSelected();
		titleLabel.setEnabled(bSelected);

		// Keeps the title editor in step with the check box.
		dataRow.getRowDefinition().getColumnDefinition("TITLE").setReadOnly(!bSelected);
		
		screen.setHeaderVisible(bSelected);
		
		notifyComponentChanged();
	}
	
	public void doResetTitle() throws ModelException
	{
		// The title is cleared, and the title the screen then reports is shown. Events are off so
		// that showing it is not written back as an explicit title.
		screen.setHeaderTitle(null);

		notifyComponentChanged();
		
		dataRow.eventValuesChanged().setDispatchEventsEnabled(false);
		
		try
		{
			dataRow.setValue("TITLE", screen.getHeaderTitle());
		}
		finally
		{
			dataRow.eventValuesChanged().setDispatchEventsEnabled(true);
		}
	}
	
	public void doStyleValueChanged(DataRowEvent dre) throws ModelException
	{
		if (dre.isChangedColumnName("BUTTONS"))
		{
			if (dataRow.getValue("BUTTONS") == null)
			{
				// An emptied selection is replaced by None, so the screen gets None instead of no
				// mode.
				dataRow.setValues(new String[] { "BUTTONS", "BUTTON_ENUM" }, new Object[] { getButtonModeText(ButtonMode.None), ButtonMode.None });
			}
			
			screen.setButtonMode((ButtonMode)dataRow.getValue("BUTTON_ENUM"));
			
			notifyComponentChanged();
		}
		else if (dre.isChangedColumnName("TITLE"))
		{
			// A TITLE edit is passed to the screen as text.
			screen.setHeaderTitle(dataRow.getValueAsString("TITLE"));
			notifyComponentChanged();
		}
	}
	
}
