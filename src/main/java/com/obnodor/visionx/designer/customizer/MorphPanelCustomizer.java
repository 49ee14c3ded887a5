package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.MorphPanel;
import com.obnodor.apps.components.MorphPanel.DisplayMode;
import com.obnodor.apps.components.MorphPanel.NavigationMode;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.ICustomizer;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.Container;
import java.math.BigDecimal;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;

/**
 * <code>MorphPanelCustomizer</code> is used to customize the display mode of 
 * a <code>MorphPanel</code>. 
 *  
 */
public class MorphPanelCustomizer extends AbstractCustomizer 
{
	/**
	 * Defines the different configuration modes for this customizer.
	 */
	public enum ConfigurationMode {
		/*Show only display mode configuration*/
		DisplayModeConfiguration, 
		/*Show only navigation mode configuration*/
		NavigationModeConfiguration
	};
	
	/**
	 * The databook model of available display modes.
	 */
	private MemDataBook displayModeBook = new MemDataBook();
	
	/**
	 * The databook model of available navigation modes.
	 */
	private MemDataBook navigationModeBook = new MemDataBook();
	
	/**
	 * The datrow for the displayMode combobox.
	 */
	private IDataRow displayModeRow;
	
	/**
	 * The datrow for the navigationMode combobox.
	 */
	private IDataRow navigationModeRow;
	
	/**
	 * The datrow for the margins for the navigation panel.
	 */
	private IDataRow marginsRow;
	
	/**
	 * The layout for the customizer.
	 */
	private UIFormLayout layout = new UIFormLayout();
	
	/**
	 * The label for the display mode combobox. 
	 */
	private UILabel displayModeLabel = new UILabel();
	
	/**
	 * The label for the navigation mode combobox. 
	 */
	private UILabel navigationModeLabel = new UILabel();
	
	/**
	 * The label for the margins of the navigation panel.
	 */
	private UILabel marginsLabel = new UILabel();

	/**
	 * The combobox for choosing the {@link DisplayMode}.
	 */
	private UIEditor displayModeEditor = new UIEditor();
	
	/**
	 * The combobox for choosing the {@link NavigationMode}.
	 */
	private UIEditor navigationModeEditor = new UIEditor();
	
	/**
	 * The checkbox for switching the visibility of the tab header.
	 */
	private UICheckBox tabHeaderCheckBox = new UICheckBox();
	
	/**
	 * The checkbox for switching the visibility of save and back button.
	 */
	private UICheckBox buttonPanelCheckBox = new UICheckBox();
	
	/**
	 * The customizer for the Margins of the tab navigation panel.
	 */
	private MarginsCustomizer marginsCustomizer;
	
	
	/** properties to save the current values in case of restore  **/
	private DisplayMode savedDisplayMode;
	private int savedOrientation;
	private NavigationMode savedNavigationMode;
	private boolean savedTabHeaderVisible;
	private boolean savedButtonPanelVisible;
	private IInsets savedNavigationPanelMargins;
	
	/** the layout customizer of the same component, if any **/
	private ChangeLayoutCustomizer changeLayoutCustomizer;
	
	/** true while a new display mode is applied, so that customizer updates are skipped **/
	private boolean updating = false;
	
	/**
	 * Constructs a new {@link MorphPanelCustomizer} with <code>null</code> Configuration Mode. This enables display and navigation mode of a <code>MorphPanel</code>.
	 * @param pWizard The {@link WizardManager}.
	 */
	public MorphPanelCustomizer(WizardManager pWizard)
	{
		// A null mode means no restriction: both combo boxes, the checkboxes and the margins
		// editor are all shown.
		this(pWizard, null);
	}
	
	/**
	 * Constructs a new {@link MorphPanelCustomizer} with given Configuration Mode and wizard.
	 * 
	 * @param pWizard The {@link WizardManager}.
	 * @param pMode The {@link ConfigurationMode}.
	 */
	public MorphPanelCustomizer(WizardManager pWizard, ConfigurationMode pMode)
	{
		super(pWizard);
		
		try{
			// The data books must exist before the editors are bound below, because the editors
			// take displayModeRow and navigationModeRow, which are created here.
			initDataBooks(pMode);
			
			displayModeLabel.setText("Display mode");
			navigationModeLabel.setText("Navigation mode");
			
			displayModeEditor.setDataRow(displayModeRow);
			displayModeEditor.setColumnName("DISPLAYMODE");
			displayModeEditor.setMaximumSize(95, Integer.MAX_VALUE);
			navigationModeEditor.setDataRow(navigationModeRow);
			navigationModeEditor.setColumnName("NAVIGATIONMODE");
			navigationModeEditor.setMaximumSize(95, Integer.MAX_VALUE);
			
			tabHeaderCheckBox.setText("Show Navigation");	
			buttonPanelCheckBox.setText("Show Save and Back");
			marginsLabel.setText("Navigation Area Margins");
			
			marginsCustomizer = new MarginsCustomizer(pWizard);
			marginsCustomizer.setTitelVisible(false);
			
			// The margins row belongs to the margins customizer; listeners on it are added and
			// removed in updateCustomizer.
			marginsRow = marginsCustomizer.getMarginsDataRow();
			
			layout.setMargins(0,0,0,0);
			
			this.setLayout((ILayout) layout);
			this.setBackground(null);
			
			// With DisplayModeConfiguration only row 0 is added, with NavigationModeConfiguration
			// only row 1, and with null both rows plus rows 2 to 5.
			if (pMode != ConfigurationMode.NavigationModeConfiguration)
			{
				add(displayModeLabel, layout.getConstraints(0,0));
				add(displayModeEditor, layout.getConstraints(1,0,-1,0));
			}
			
			if (pMode != ConfigurationMode.DisplayModeConfiguration)
			{
				add(navigationModeLabel, layout.getConstraints(0,1));
				add(navigationModeEditor, layout.getConstraints(1,1,-1,1));
			}
			
			if (pMode == null)
			{
				add(tabHeaderCheckBox, layout.getConstraints(0,2,-1,2));
				add(marginsLabel, layout.getConstraints(0,3,-1,3));
				add(marginsCustomizer, layout.getConstraints(0,4,-1,4));
				add(buttonPanelCheckBox, layout.getConstraints(0,5,-1,5));	
			}
			
		} catch (ModelException e)
		{
			error(e);
		}
		
	}
	
	@Override
	protected void restoreComponent()
	{
		// When a layout customizer exists for the same component, the panel is left as it is here
		// and not restored.
		if (changeLayoutCustomizer == null)
		{
			MorphPanel panel = (MorphPanel) getComponent();
			panel.setDisplayMode(savedDisplayMode);
			panel.setOrientation(savedOrientation);
			panel.setInlineAndPopupNavigationMode(savedNavigationMode);
			panel.setTabHeaderVisible(savedTabHeaderVisible);
			panel.setButtonPanelVisible(savedButtonPanelVisible);
			panel.setNavigationPanelMargins(savedNavigationPanelMargins);
		}
	}
	
	@Override
	protected void updateCustomizer(boolean pKeepFlag)
	{
		// Updates that this customizer causes itself, while updating is true in doSetDisplayMode,
		// are skipped so that the saved values and the controls are not overwritten halfway
		// through.
		if (pKeepFlag && ! this.updating)
		{
			changeLayoutCustomizer = (ChangeLayoutCustomizer) getCustomizer(ChangeLayoutCustomizer.class);
			try{
				MorphPanel curPanel = (MorphPanel) getComponent();
				
				// Listeners are removed before the rows and checkboxes are filled from the panel,
				// so that filling them does not write back to the panel and call
				// notifyComponentChanged. They are added again at the end.
				displayModeRow.eventValuesChanged().removeListener(this);
				navigationModeRow.eventValuesChanged().removeListener(this);
				tabHeaderCheckBox.eventAction().removeListener(this);
				buttonPanelCheckBox.eventAction().removeListener(this);
				marginsRow.eventValuesChanged().removeListener(this);

				DisplayMode dispMode = curPanel.getDisplayMode();
				NavigationMode navMode = curPanel.getInlineAndPopupNavigationMode();
				boolean headerVisibility = curPanel.isTabHeaderVisible();
				boolean buttonPanelVisibility = curPanel.isButtonPanelVisible();
				IInsets margins = curPanel.getNavigationPanelMargins();
				
				// Values are saved only when the update does not come from a notification, so
				// restoreComponent goes back to the state from before customizing began.
				if (pKeepFlag && ! this.isNotified())
				{
					this.savedDisplayMode = dispMode;
					this.savedOrientation = curPanel.getOrientation();
					this.savedNavigationMode = navMode;
					this.savedTabHeaderVisible = headerVisibility;
					this.savedButtonPanelVisible = buttonPanelVisibility;
					this.savedNavigationPanelMargins = margins;
				}
				
				setSelectedDisplayMode(dispMode);
				
				setSelectedNavigationMode(navMode);
				
				tabHeaderCheckBox.setSelected(headerVisibility);
				buttonPanelCheckBox.setSelected(buttonPanelVisibility);
				
				// Margins are stored as BigDecimal in the row; doValuesChanged converts them back
				// with intValue.
				marginsRow.setValue("TOP", BigDecimal.valueOf(margins.getTop()));
				marginsRow.setValue("LEFT", BigDecimal.valueOf(margins.getLeft()));
				marginsRow.setValue("BOTTOM", BigDecimal.valueOf(margins.getBottom()));
				marginsRow.setValue("RIGHT", BigDecimal.valueOf(margins.getRight()));
				
				doSetMarginsVisible();
				
				displayModeRow.eventValuesChanged().addListener(this, "doSetDisplayMode");
				navigationModeRow.eventValuesChanged().addListener(this, "doSetNavigationMode");
				tabHeaderCheckBox.eventAction().addListener(this, "doHeaderVisibleAction");
				buttonPanelCheckBox.eventAction().addListener(this, "doButtonPanelVisibleAction");
				marginsRow.eventValuesChanged().addListener(this, "doValuesChanged");
			} catch (ModelException e)
			{
				error(e);
			}
		}
	}
	
	@Override
	public void finishCustomizing()
	{
		try
		{
			// Commits a pending combo box edit, so a selection that is still being edited reaches
			// doSetDisplayMode before customizing ends.
			displayModeRow.saveEditingControls();
		} catch (ModelException e)
		{
			error(e);
		}	
		
		super.finishCustomizing();
	}
	
	/**
	 * Returns the currently displayed {@link DisplayMode} of the managed {@link MorphPanel}.
	 *
	 * @return the {@link DisplayMode}.
	 * @throws ModelException if the current displaymode can't be received.
	 */
	public DisplayMode getSelectedDisplayMode() throws ModelException
	{
		return ((DisplayMode)displayModeRow.getValue("INSTANCE"));
	}
	
	/**
	 * Sets the currently displayed {@link DisplayMode} of this customizer to the provided {@link DisplayMode}.
	 * 
	 * @param mode The new {@link DisplayMode}.
	 * @throws ModelException if the displayMode can't be set.
	 */
	public void setSelectedDisplayMode(DisplayMode mode) throws ModelException
	{
		// The listener is removed while both columns are set, so filling in the selection does not
		// fire doSetDisplayMode and change the panel.
		this.displayModeRow.eventValuesChanged().removeListener(this);
		
		MorphPanel morphPanel = (MorphPanel)getComponent();
		if (morphPanel != null && mode == DisplayMode.Split)
		{
			// Split is shown as two entries. Orientation 1 maps to "Horizontal Split" and any
			// other value to "Vertical Split", the same mapping doSetDisplayMode uses in reverse.
			if (morphPanel.getOrientation() == MorphPanel.SPLIT_TOP_BOTTOM)
			{
				displayModeRow.setValue("DISPLAYMODE", translate("Horizontal Split"));
			}
			else
			{
				displayModeRow.setValue("DISPLAYMODE", translate("Vertical Split"));
			}
		}
		else
		{
			displayModeRow.setValue("DISPLAYMODE", mode == null ? null : translate(mode.name()));	
		}
		
		this.displayModeRow.setValue("INSTANCE", mode);
		
		this.displayModeRow.eventValuesChanged().addListener(this, "doSetDisplayMode");
	}
	
	
	/**
	 * Returns the currently displayed {@link NavigationMode} of the managed {@link MorphPanel}.
	 *
	 * @return the {@link NavigationMode}.
	 * @throws ModelException if the current navigationMode can't be received.
	 */
	public NavigationMode getSelectedNavigationMode() throws ModelException
	{
		return (NavigationMode)navigationModeRow.getValue("INSTANCE");
	}
	
	/**
	 * Sets the currently displayed {@link NavigationMode} of this customizer to the provided {@link NavigationMode}.
	 * 
	 * @param mode The new {@link NavigationMode}.
	 * @throws ModelException if the NavigationMode can't be set.
	 */
	public void setSelectedNavigationMode(NavigationMode mode) throws ModelException
	{
		// The listener is suspended so that showing the panel's current mode does not call
		// doSetNavigationMode.
		this.navigationModeRow.eventValuesChanged().removeListener(this);
		
		navigationModeRow.setValue("NAVIGATIONMODE", mode == null ? null :  translate(StringUtil.convertMemberNameToText(mode.name())));
		this.navigationModeRow.setValue("INSTANCE", mode);
		
		this.navigationModeRow.eventValuesChanged().addListener(this, "doSetNavigationMode");
	}
	
	/**
	 * Sets up the needed default Data Books.
	 * 
	 * @param pMode The {@link ConfigurationMode}.
	 * @throws ModelException if the {@link MemDataBook#open()}-method failed.
	 */
	private void initDataBooks(ConfigurationMode pMode) throws ModelException
	{
		//-- displayModes
		RowDefinition rowDef = new RowDefinition();

		rowDef.addColumnDefinition(new ColumnDefinition("DISPLAYMODE"));
		rowDef.addColumnDefinition(new ColumnDefinition("INSTANCE", new ObjectDataType()));
		// Only the display name is visible in the combo box; INSTANCE holds the enum value that is
		// applied to the panel.
		rowDef.setColumnView(null, new ColumnView(new String[] { "DISPLAYMODE"}));
		
		UILinkedCellEditor editor = new UILinkedCellEditor();
		// The link copies both the name and the instance into displayModeRow, so a Split entry
		// keeps its orientation label next to the enum value.
		editor.setLinkReference(new ReferenceDefinition(new String[] { "DISPLAYMODE", "INSTANCE"}, displayModeBook,new String[] { "DISPLAYMODE", "INSTANCE"}));
		rowDef.getColumnDefinition("DISPLAYMODE").getDataType().setCellEditor(editor);

		displayModeBook.setName("availableDisplayModes");
		displayModeBook.setRowDefinition(rowDef);
		displayModeBook.open();

		DisplayMode[] modes = DisplayMode.values(); 
		
		for (int cnt=0;cnt < modes.length ; cnt++)
		{
			String dispMode = modes[cnt].name();
			// Each mode gets one row, except Split in full configuration, which gets two rows with
			// the same INSTANCE. The second insert is filled by the shared INSTANCE line below.
			displayModeBook.insert(false);
			
			// The Split DisplayMode will be added to the IDE two times, once 
			// with the Orientation Horizontal and once with Orientation Vertical
			if ("Split".equals(dispMode) && pMode == null)
			{
				displayModeBook.setValue("DISPLAYMODE", translate("Horizontal Split"));
				displayModeBook.setValue("INSTANCE", modes[cnt]);
				displayModeBook.insert(false);
				displayModeBook.setValue("DISPLAYMODE", translate("Vertical Split"));
			}
			else
			{
				displayModeBook.setValue("DISPLAYMODE", translate(modes[cnt].name()));
			}
			// this is the real displayMode not the displayName
			displayModeBook.setValue("INSTANCE", modes[cnt]);
		}

		displayModeBook.saveAllRows();
		
		// The empty row holds the current selection and is not a row of the book itself.
		displayModeRow = displayModeBook.createEmptyDataRow(null);
		
		
		//--navigation modes	
		RowDefinition rowDefNavigation = new RowDefinition();

		rowDefNavigation.addColumnDefinition(new ColumnDefinition("NAVIGATIONMODE"));
		rowDefNavigation.addColumnDefinition(new ColumnDefinition("INSTANCE", new ObjectDataType()));
		rowDefNavigation.setColumnView(null, new ColumnView(new String[] { "NAVIGATIONMODE"}));
		
		UILinkedCellEditor editorNavigation = new UILinkedCellEditor();
		editorNavigation.setLinkReference(new ReferenceDefinition(new String[] {"NAVIGATIONMODE", "INSTANCE"}, navigationModeBook,new String[] { "NAVIGATIONMODE", "INSTANCE"}));
		rowDefNavigation.getColumnDefinition("NAVIGATIONMODE").getDataType().setCellEditor(editorNavigation);

		navigationModeBook.setName("availableNavigationModes");
		navigationModeBook.setRowDefinition(rowDefNavigation);
		navigationModeBook.open();

		NavigationMode[] navigationModes = NavigationMode.values(); 
		
		for (int cnt=0;cnt < navigationModes.length;cnt++)
		{
			navigationModeBook.insert(false);
			navigationModeBook.setValue("NAVIGATIONMODE", translate(StringUtil.convertMemberNameToText(navigationModes[cnt].name())));
			navigationModeBook.setValue("INSTANCE", navigationModes[cnt]);
		}
		
		navigationModeBook.saveAllRows();
		
		navigationModeRow = navigationModeBook.createEmptyDataRow(null);
		
		
	}
	
	/**
	 * Action to set a new Display Mode. 
	 * If the DisplayMode is Split, the orientation will be set 
	 * depending on the selected mode (vertical/horizontal).
	 * 
	 * @throws ModelException if the Display Mode can't be set.
	 */
	public void doSetDisplayMode() throws ModelException		
	{
		MorphPanel morphPanel = (MorphPanel)getComponent();
		// INSTANCE alone cannot tell the two Split entries apart, so orientation is taken from the
		// translated display name below.
		DisplayMode selectedDisplayMode = (DisplayMode)displayModeRow.getValue("INSTANCE");
		morphPanel.setDisplayMode(selectedDisplayMode);
		
		//Set orientation depending on the selectedDisplayMode
		if (selectedDisplayMode == DisplayMode.Split)
		{
			if (translate("Horizontal Split").equals(displayModeRow.getValue("DISPLAYMODE")))
			{
				morphPanel.setOrientation(MorphPanel.SPLIT_TOP_BOTTOM);
			}
			else
			{
				morphPanel.setOrientation(MorphPanel.SPLIT_LEFT_RIGHT);
			}
		}
		
		try
		{
			// The flag and ignoreUpdate must be reset in finally, or a failed refresh would leave
			// every later customizer update skipped.
			this.updating = true;

			// sets ignoreUpdate to true so that changeLayoutCustomizer ignores the following component update
			if (changeLayoutCustomizer != null)
			{
				changeLayoutCustomizer.ignoreUpdate = true;
			}	
			
			// Notify the change to the designer so that the design view is correctly refreshed.
			((Container)morphPanel.getResource()).validate();
			
			// Notify the new component to all customizers.
			if (getCustomizerListener() instanceof ICustomizer)
			{
				((ICustomizer)getCustomizerListener()).setComponent(morphPanel);
			}
			else
			{
				// When there is no customizer listener, only this customizer is refreshed.
				setComponent(morphPanel);
			}
			
			// Set visibility of margins if hidden or show popup.
			doSetMarginsVisible();
		}
		finally
		{
			this.updating = false;
			
			if (changeLayoutCustomizer != null)
			{
				changeLayoutCustomizer.ignoreUpdate = false;
			}	
		}
		
		// Called after the flags are reset, so that later updates are processed normally again.
		notifyComponentChanged();
	}
	
	/**
	 * Action to set the new navigation mode  
	 */
	public void doSetNavigationMode() throws ModelException		
	{
		MorphPanel morphPanel = (MorphPanel)getComponent();
		morphPanel.setInlineAndPopupNavigationMode((NavigationMode)navigationModeRow.getValue("INSTANCE"));
		
		notifyComponentChanged();
	}

	/**
	 * Action for showing or hiding the tab panel.
	 * 
	 */
	public void doHeaderVisibleAction() throws Exception
	{
		MorphPanel morphPanel = (MorphPanel)getComponent();
		morphPanel.setTabHeaderVisible(tabHeaderCheckBox.isSelected());
		
		doSetMarginsVisible();
		
		notifyComponentChanged();
	}
	
	/**
	 * Action for showing or hiding the button Panel.
	 * 
	 */
	public void doButtonPanelVisibleAction() throws Exception
	{
		MorphPanel morphPanel = (MorphPanel)getComponent();
		morphPanel.setButtonPanelVisible(buttonPanelCheckBox.isSelected());
		
		notifyComponentChanged();
	}
	
	/**
	 * Sets the visibility of margins depending on
	 * if the Tab Header is visible and the display mode is Popup or Inline.
	 */
	public void doSetMarginsVisible()
	{
		MorphPanel morphPanel = (MorphPanel)getComponent();
		DisplayMode selectedDisplayMode = morphPanel.getDisplayMode();
		// Margins are editable only when the tab header is visible and the mode is Popup or
		// Inline. Example: Inline with the header hidden gives false.
		boolean b = morphPanel.isTabHeaderVisible() && (selectedDisplayMode == DisplayMode.Popup || selectedDisplayMode == DisplayMode.Inline);
		marginsCustomizer.setVisible(b);
		marginsLabel.setVisible(b);
	}

	/**
	 * Action to set the new margins.  
	 */
	public void doValuesChanged(DataRowEvent e) throws Exception
	{
		// Only the first changed column is handled; the margins row is expected to change one
		// field at a time.
		String colName = e.getChangedColumnNames()[0];
		// A cleared field is reset to its previous value. The setValue call fires this handler
		// again with a non-null value, which then applies it.
		if (marginsRow.getValue(colName) == null)
		{
			marginsRow.setValue(colName, e.getOriginalDataRow().getValue(colName));
		}
		else
		{
			MorphPanel curPanel = (MorphPanel) getComponent();
			IInsets margins = curPanel.getNavigationPanelMargins();
			
			if (e.isChangedColumnName("TOP"))
			{
				// Fractions are cut off by intValue. For example, 2.7 becomes a margin of 2.
				margins.setTop(((BigDecimal)marginsRow.getValue("TOP")).intValue());
			}
			else if (e.isChangedColumnName("LEFT"))
			{
				margins.setLeft(((BigDecimal)marginsRow.getValue("LEFT")).intValue());
			}
			else if (e.isChangedColumnName("BOTTOM"))
			{
				margins.setBottom(((BigDecimal)marginsRow.getValue("BOTTOM")).intValue());
			}
			else if (e.isChangedColumnName("RIGHT"))
			{
				margins.setRight(((BigDecimal)marginsRow.getValue("RIGHT")).intValue());
			}
			
			// The changed insets object is set again so the panel applies it, even when it is the
			// same instance that was read.
			curPanel.setNavigationPanelMargins(margins);
			
			notifyComponentChanged();
		}
	}	
	
}
