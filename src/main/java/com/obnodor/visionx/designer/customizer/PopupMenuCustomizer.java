/*
 * Lets the designer pick, create, edit or remove the popup menu of the component being customized.
 * A MemDataBook lists a create-new entry plus every IPopupMenu field of the work screen source,
 * and one detached data row, shown through an editor with a linked cell editor, holds the current
 * choice. Changing that row fires doSetPopupMenu, which either assigns the chosen menu or opens
 * the popup menu wizard, whose close event returns through doChangePopupMenu. updateCustomizer
 * rebuilds book and row each time, and originalPopupMenu and previousPopupMenu persist across
 * rebuilds so restoreComponent and the clear button can fall back to earlier menus.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.UploadButton;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.PopupMenuWizard;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IFrame;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * The <code>PopupMenuCustomizer</code> enables to edit the popup menu of a designable component.
 * 
 * @see UIComponent#getPopupMenu()
 * @see UIComponent#setPopupMenu(IPopupMenu)
 */
public class PopupMenuCustomizer extends AbstractCustomizer
{

	//----------------------------------------------------------------------------------------------
	// TODO: CONSTANTS
	//----------------------------------------------------------------------------------------------

	/** Indicates: No per-configured popup menu */
	public static final String NO_POPUP_MENU       = "<None>";

	/** Indicates: A new popup menu has to be created */
	public static final String NEW_POPUP_MENU      = "<Create New>";

	/** Indicates: A per-configured popup menu to select */
	public static final String DEFAULT_POPUP_MENU  = "<Preconfigured>";

	
	//----------------------------------------------------------------------------------------------
	// TODO: FIELDS
	//----------------------------------------------------------------------------------------------

	/** The book of all popup menus */
	private MemDataBook popupMenuDataBook = new MemDataBook();
	
	/** The current data row */
	private IDataRow  currentRow;
	
	private UIFormLayout layout       = new UIFormLayout();
	/**
	 * Bound to the NAME column of currentRow; choosing an entry there changes the whole row
	 * through the linked cell editor set up in initPopupMenuBook.
	 */
	private UIEditor     editor       = new UIEditor();
	/**
	 * Enabled only while a menu is selected, either a listed field or a preconfigured one.
	 */
	private UIButton     clearButton  = new UIButton();
	private UIButton     editButton  = new UIButton();

	/** The original config */
	private IPopupMenu  originalPopupMenu  = null;

	/** The previouse config */
	private IPopupMenu  previousPopupMenu  = null;

	
	//----------------------------------------------------------------------------------------------
	// TODO: CONSTRUCTOR
	//----------------------------------------------------------------------------------------------
	
	/**
	 * Creates a popup menu customizer.
	 * 
	 * @param pWizardManager the wizard manager
	 */
	public PopupMenuCustomizer(WizardManager pWizardManager)
	{
		// The constructor builds the UI once; the book contents and row values are filled later by
		// updateCustomizer.
		super(pWizardManager);
		
		try
		{
			UIPanel     lLine;
			UILabel     lTitle;

			// Must run before the editor is bound, because it creates currentRow; binding first
			// would give the editor a null row.
			initPopupMenuBook();

			// initialize all fields and ui components
			lLine  = new UIPanel();
			lLine.setBackground(UIColor.gray);
			lLine.setPreferredSize(1, 1);
			
			lTitle = new UILabel();
			lTitle.setText(" Popup menu ");
			lTitle.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD));
			// 1 = centered
			lTitle.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			lTitle.setBackground(CustomizerFrame.CONTENT_BACKGROUND);
			
			editor.setDataRow(currentRow);
			editor.setColumnName("NAME");
			
			clearButton.setMargins(2, 2, 1, 1);
			clearButton.setToolTipText("Clear");
			clearButton.setImage(UIImage.getImage("REMOVE_SMALL"));
			clearButton.setFocusable(false);
			clearButton.setBackground(null);
			clearButton.setBorderOnMouseEntered(true);
			
			// The listener is registered by method name as a string, so renaming doRemovePopup or
			// doEditPopupMenu silently breaks the buttons.
			clearButton.eventAction().addListener(this, "doRemovePopup");

			editButton.setMargins(2, 2, 1, 1);
			editButton.setToolTipText("Edit Popup menu");
			editButton.setImage(UIImage.getImage("EDIT_SMALL"));
			editButton.setFocusable(false);
			editButton.setBackground(null);
			editButton.setBorderOnMouseEntered(true);
			
			editButton.eventAction().addListener(this, "doEditPopupMenu");

			// layout components
			layout.setMargins(-2, 0, 0, 0);
			layout.setAnchorConfiguration("l0=0,r0=0,r-2=0");
			setLayout((ILayout)layout);

			setBackground(null);

			// Negative column indices count from the right: the separator line spans all columns
			// behind the title, the editor stretches up to the third column from the right, and
			// the two buttons take the last two.
			add(lTitle, layout.getConstraints(1, 0));
			add(lLine,  layout.getVCenterConstraints(0, 0, -1, 0));

			add(editor, layout.getVCenterConstraints(0, 1, -3, 1));
			add(editButton, layout.getConstraints(-2, 1));
			add(clearButton, layout.getConstraints(-1, 1));
		}
		catch (ModelException mee)
		{
			// A failed book setup is only reported; the customizer is still constructed and may
			// run with an unopened book.
			error(mee);
		}
	}

	
	//----------------------------------------------------------------------------------------------
	// TODO: IMPLEMENTATION OF ABSTRACT AND INHERITED MEMBERS
	//----------------------------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		// Puts back the menu captured on the first update, which is null if
		// deletePopupMenuFromSource removed that menu meanwhile.
		try
		{
			((UIComponent)getComponent()).setPopupMenu(originalPopupMenu);
		}
		catch (Exception eme)
		{
			error(eme);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pFirst)
	{
		try
		{
			UIComponent lComponent = (UIComponent)getComponent();
			
			LicenseInfo lLicenseInfo = getWizardManager().getVisionX().getLicenseInformation();
			
			// Without either license feature the method throws instead of filling the list.
			if (lLicenseInfo.hasFeature(ProductFeature.Development) || lLicenseInfo.hasFeature(ProductFeature.OracleForms))
			{
				// This IllegalArgumentException is not a ModelException, so it is not caught below
				// and reaches the caller.
				if ((lComponent instanceof IWorkScreen) || (lComponent instanceof IFrame) || ((Object)lComponent instanceof UploadButton))
				{
					throw new IllegalArgumentException("Component is not supported!");
				}
				
				// The listener is detached while the row is reset and refilled, so these
				// programmatic changes do not run doSetPopupMenu and reassign the menu.
				currentRow.eventValuesChanged().removeListener(this);
				currentRow.setValues(null, null);
				
				SimpleJavaSource lSource;
				IDataBook        lDataBook;
				IPopupMenu       lActualPopupMenu = lComponent.getPopupMenu();
				String[]         lFieldNames;

				// Only the first update records the starting menu, so later rebuilds keep the
				// value restoreComponent goes back to.
				if (pFirst)
				{
					originalPopupMenu = lActualPopupMenu;
					previousPopupMenu = null;
				}
				
				// Default state is no menu; the loop and the check after it overwrite this when
				// the component has one.
				currentRow.setValue("NAME", translate(NO_POPUP_MENU));
				currentRow.setValue("FIELDNAME", null);
				currentRow.setValue("POPUPMENU", null);
				
				clearButton.setEnabled(false);

				editButton.setToolTipText(NEW_POPUP_MENU);
				editButton.setImage(UIImage.getImage("ADD_SMALL"));
	
				// Candidate menus come from the field instances of the selected work screen's
				// source.
				lDataBook   = getWizardManager().getDataBook("workScreens");
				lSource     = (SimpleJavaSource)lDataBook.getValue("INSTANCES");
				lFieldNames = lSource.getFieldNames();

				// The filter is cleared and read-only lifted so that every row can be deleted and
				// the list rebuilt; read-only is set again after the loop.
				popupMenuDataBook.setFilter(null);
				popupMenuDataBook.setReadOnly(false);
				popupMenuDataBook.deleteAllRows();
				
				// The first row has null FIELDNAME and POPUPMENU, which doSetPopupMenu treats as a
				// request to create a new menu.
				popupMenuDataBook.insert(false);
				popupMenuDataBook.setValue("NAME", translate(NEW_POPUP_MENU));
				popupMenuDataBook.setValue("FIELDNAME", null);
				popupMenuDataBook.setValue("POPUPMENU", null);
				popupMenuDataBook.saveSelectedRow();
				
				for (int i = 0; i < lFieldNames.length; i++)
				{
					String lFieldName = lFieldNames[i];
					Object lObject = lSource.getFieldValue(lFieldName);
					
					if (lObject instanceof IPopupMenu)
					{
						// Do not add GetPopupMenu
						if (!lFieldName.contains("getPopupMenu()"))
						{
							popupMenuDataBook.insert(false);
							popupMenuDataBook.setValue("NAME", StringUtil.convertMemberNameToText(lFieldName));
							popupMenuDataBook.setValue("FIELDNAME", lFieldName);
							popupMenuDataBook.setValue("POPUPMENU", lObject);
							popupMenuDataBook.saveSelectedRow();
							
							// Identity comparison: only the very instance on the component selects
							// its row, and its just-saved values are copied into currentRow.
							if (lObject == lActualPopupMenu)
							{
								currentRow.setValues(null, popupMenuDataBook.getValues(null));

								clearButton.setEnabled(true);

								editButton.setToolTipText("Edit Popup menu");
								editButton.setImage(UIImage.getImage("EDIT_SMALL"));
							}
						}
					}
				}

				// The component has a menu that matches no listed field, so it is shown as
				// preconfigured with null FIELDNAME, and the clear button will fall back to the
				// original menu.
				if (lActualPopupMenu != null && currentRow.getValue("POPUPMENU") == null)
				{
					currentRow.setValue("NAME", translate(DEFAULT_POPUP_MENU));
					currentRow.setValue("FIELDNAME", null);
					currentRow.setValue("POPUPMENU", lActualPopupMenu);

					previousPopupMenu = originalPopupMenu;

					clearButton.setEnabled(true);

					editButton.setToolTipText("Edit Popup menu");
					editButton.setImage(UIImage.getImage("EDIT_SMALL"));
				}

				popupMenuDataBook.setReadOnly(true);
				
				// Reattached only after the row reflects the component, so only user selections
				// trigger doSetPopupMenu.
				currentRow.eventValuesChanged().addListener(this, "doSetPopupMenu");
			}
			else
			{
				throw new IllegalArgumentException("License not valid!");
			}
		}
		catch (ModelException mee)
		{
			error(mee);
		}
	}
	
	
	//----------------------------------------------------------------------------------------------
	// TODO: METHODS
	//----------------------------------------------------------------------------------------------
	
	/**
	 * Inits the popup menu book.
	 * 
	 * @throws ModelException if the book can't be initialized
	 */
	private void initPopupMenuBook() throws ModelException
	{
		RowDefinition     lRowDefinition;
		UILinkedCellEditor lCellEditor;

		lRowDefinition = new RowDefinition();
		lRowDefinition.addColumnDefinition(new ColumnDefinition("NAME"));
		lRowDefinition.addColumnDefinition(new ColumnDefinition("FIELDNAME"));
		// POPUPMENU holds the menu object itself, so selection and comparison work on instances
		// rather than names.
		lRowDefinition.addColumnDefinition(new ColumnDefinition("POPUPMENU", new ObjectDataType()));

		// Only NAME is shown in the selection list; the other two columns travel along hidden.
		lRowDefinition.setColumnView(null, new ColumnView(new String[] {"NAME"}));
		
		lCellEditor = new UILinkedCellEditor();
		// The reference maps the three book columns onto the same three row columns, so picking a
		// list entry copies name, field name and menu into the row together.
		lCellEditor.setLinkReference(new ReferenceDefinition(new String[] {"NAME", "FIELDNAME", "POPUPMENU"}, popupMenuDataBook, new String[] {"NAME", "FIELDNAME", "POPUPMENU"}));
		
		lRowDefinition.getColumnDefinition("NAME").getDataType().setCellEditor(lCellEditor);
		
		popupMenuDataBook.setName("allPopupMenus");
		popupMenuDataBook.setRowDefinition(lRowDefinition);
		popupMenuDataBook.open();

		// The row shares the book's definition but is not one of its rows, so deleting and
		// refilling the book leaves it intact.
		currentRow = popupMenuDataBook.createEmptyDataRow(null);
	}
	
	/**
	 * Sets the popup menu.
	 * 
	 * @throws Throwable if event listener has an error
	 */
	public void doSetPopupMenu() throws Throwable
	{
		UIComponent lComponent = (UIComponent)getComponent();
		
		// A null field name means the create-new entry (or the preconfigured entry) was chosen;
		// the wizard is opened with a null menu so it starts a new one.
		if (currentRow.getValue("FIELDNAME") == null)
		{
			currentRow.setValue("POPUPMENU", lComponent.getPopupMenu());
			doEditPopupMenu(null);
		}
		else
		{
			IPopupMenu lPopupMenu = (IPopupMenu)currentRow.getValue("POPUPMENU");
			
			// Nothing happens when the chosen menu is already set, avoiding a rebuild and a change
			// notification for no change.
			if (lComponent.getPopupMenu() != lPopupMenu)
			{
				lComponent.setPopupMenu(lPopupMenu);
				
				updateCustomizer(false);
				
				notifyComponentChanged();
			}
		
		}
	}
	
	/**
	 * Removes the current selected popup menu.
	 * 
	 * @param pActionEvent the action event
	 * @throws Throwable if event listener has an error
	 */
	public void doRemovePopup(UIActionEvent pActionEvent) throws Throwable
	{
		UIComponent  lComponent  = (UIComponent)getComponent();
		IPopupMenu   lPopupMenu  = lComponent.getPopupMenu();

		// Collected before the menu is detached, so the count includes this component.
		List<UIComponent> lComponentsWithPopupMenu = findComponentsWithPopupMenu(lPopupMenu); 
		
		// Falls back to the previous menu, which is non-null only when a preconfigured menu was
		// shown.
		lComponent.setPopupMenu(previousPopupMenu);
		
		// delete popup menu from source if only one reference is given
		if (lComponentsWithPopupMenu.size() == 1 && lComponentsWithPopupMenu.get(0) == lComponent)
		{
			// The menu's source field is deleted only when this component was its sole user;
			// component changes are saved first, without a backup.
			getWizardManager().getDesigner().saveComponentChangesWithoutBackup(getComponent());
			
			deletePopupMenuFromSource(lPopupMenu);
		}
		
		// Rebuilds the list so a deleted menu field disappears from it.
		updateCustomizer(false);
		
		notifyComponentChanged();
	}

	/**
	 * Deletes the popup menu from the source.
	 * 
	 * @param pPopupMenu the popup menu to delete
	 */
	public void deletePopupMenuFromSource(IPopupMenu pPopupMenu)
	{
		UIDesigner lDesigner = getWizardManager().getDesigner();

		try
		{
			IDataBook       lWorkScreensBook        = getWizardManager().getDataBook("workScreens");
			IDataBook       lWorkScreenMembersBook  = getWizardManager().getDataBook("workScreenMembers");
	        SimpleJavaSource lSource                 = (SimpleJavaSource)lWorkScreensBook.getValue("INSTANCES");
			String          lDeleteFieldName;
			Object          lObject;

			// A non-null result means the menu was found and selected in the member model, leaving
			// its child members in the member book.
			if (lDesigner.doSynchronizeModelSelection(pPopupMenu, true) != null)
			{
				lWorkScreenMembersBook.fetchAll();
				
				// Always takes row 0 because each delete shifts the remaining rows up; the field
				// value is read before removeField, since it can no longer be looked up
				// afterwards.
				while (lWorkScreenMembersBook.getRowCount() > 0)
				{
					lWorkScreenMembersBook.setSelectedRow(0);
					lDeleteFieldName = lWorkScreenMembersBook.getValueAsString("NAME");
					lObject = lSource.getFieldValue(lDeleteFieldName);
					
					lWorkScreenMembersBook.delete();
					lWorkScreenMembersBook.saveSelectedRow();
					lDesigner.removeTreePath(lObject);
					lSource.removeField(lDeleteFieldName);
				}

				// Delete the popup menu code
				lDesigner.doSynchronizeModelSelection(pPopupMenu, false);
				
				lDeleteFieldName = lSource.getFieldName(pPopupMenu);

				lWorkScreenMembersBook.delete();
				
				// Do not write back popup menu
				if (lDeleteFieldName.contains("getPopupMenu()"))
				{
					// Don't write back remote databook
		    		((RemoteDataBook)lWorkScreenMembersBook).setWritebackEnabled(false);
		    		
		    		// For accessor-derived names the row is removed without write-back, so only
		    		// the designer model changes; write-back is switched on again right after.
		    		lWorkScreenMembersBook.saveSelectedRow();
		    		
		    		((RemoteDataBook)lWorkScreenMembersBook).setWritebackEnabled(true);
				}
				else
				{
					lWorkScreenMembersBook.saveSelectedRow();
				}
								
				lDesigner.removeTreePath(pPopupMenu);
				lSource.removeField(lDeleteFieldName);
				
				// Clears stale references so neither the clear button nor restoreComponent
				// reattaches a menu that no longer exists in the source.
				if (previousPopupMenu == pPopupMenu)
				{
					previousPopupMenu = null;
				}
				
				if (originalPopupMenu == pPopupMenu)
				{
					originalPopupMenu = null;
				}
			}
			
			// Takes an undo backup after a successful delete; any failure instead rolls the
			// designer back to its last backup.
			lDesigner.getUndoRedoManager().backup(lDesigner.getSelectedComponent());
		}
		catch (Throwable th)
		{
			lDesigner.getUndoRedoManager().restore(th);
		}
	}
	
	/**
	 * Gets a list of all components referenced to the given popup menu.
	 * 
	 * @param pPopupMenu the popup menu to find
	 * @return the component list
	 * @throws Throwable if event listener has an error
	 */
	private List<UIComponent> findComponentsWithPopupMenu(IPopupMenu pPopupMenu) throws Throwable
	{
		// Scans every source field and keeps components whose menu is the same instance; passing
		// null returns every component without a menu.
		List<UIComponent> lReturn = new ArrayList<UIComponent>();

        SimpleJavaSource lSource  = (SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES");
		String[]        lFieldNames;

		lFieldNames = lSource.getFieldNames();
		
		for (int i = 0; i < lFieldNames.length; i++)
		{
			Object lValue = lSource.getFieldValue(lFieldNames[i]);
			
			if (lValue instanceof UIComponent)
			{
				if (((UIComponent)lValue).getPopupMenu() == pPopupMenu)
				{
					lReturn.add((UIComponent)lValue);
				}
			}
		}
		
		return lReturn;
	}
	
	/**
	 * Edit the current popup menu.
	 * 
	 * @throws Throwable if event listener has an error
	 */
	public void doEditPopupMenu() throws Throwable
	{
		// The edit button calls this overload, so a null menu in the row (no menu or create new)
		// makes the wizard create a new menu.
		doEditPopupMenu((IPopupMenu)currentRow.getValue("POPUPMENU"));
	}

	/**
	 * Edit the given popup menu.
	 * 
	 * @param pPopupMenu the popup menu to edit
	 * @throws Throwable if event listener has an error
	 */
	public void doEditPopupMenu(IPopupMenu pPopupMenu) throws Throwable
	{
		Map<String, Object> lData;
		
		lData = new HashMap<String, Object>();
		lData.put("POPUPMENU", pPopupMenu);
		
		// The result is not returned here; it arrives through doChangePopupMenu once the wizard
		// frame closes.
		getWizardManager().showWizard(PopupMenuWizard.class, lData, false).eventWizardFrameClosed().addListener(this, "doChangePopupMenu");
	}
	
	/**
	 * Changes the actual popup menu.
	 * 
	 * @throws Throwable if event listener has an error
	 */
	public void doChangePopupMenu() throws Throwable
	{
		IPopupMenu lPopupMenu = (IPopupMenu)getWizardManager().getWizardData("POPUPMENU");
		UIComponent lComponent = (UIComponent)getComponent();
		
		// No menu in the wizard data means nothing was produced, so the row's menu is put back
		// without a change notification.
		if (lPopupMenu == null)
		{
			lComponent.setPopupMenu((IPopupMenu)currentRow.getValue("POPUPMENU"));
		}
		else
		{
			lComponent.setPopupMenu(lPopupMenu);
			
			// Notify for performed work
			notifyComponentChanged();
		}
		
		// Rebuilds the list so a newly created menu field shows up and is selected.
		updateCustomizer(false);
	}
	
}	// PopupMenuCustomizer
