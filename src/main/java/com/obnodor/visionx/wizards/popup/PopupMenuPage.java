/*
 * Edits a popup menu as a flat list held in an in-memory data book, with one row per menu
 * component, LEVEL for its nesting depth and SORT for its display order. activatePage flattens the
 * current menu into rows depth first through addMenuRows and attaches the selection and insert
 * listeners only afterwards, so the rebuild fires none of the handlers. The move handlers shift a
 * single entry or a whole group by renumbering SORT and LEVEL in moveRows, and every selection
 * change refreshes the buttons, the editors and the event customizer. doSavePopupMenu rebuilds the
 * menu object from the rows and keeps the screen's member records and Java source in step, while
 * ImagePanel edits the IMAGE column of the current row.
 */
package com.obnodor.visionx.wizards.popup;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.ui.swing.impl.SwingImage;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.ICustomizerListener;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.designer.customizer.ActionCustomizer;
import com.obnodor.visionx.wizard.IWizardFrameListener;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.ImageChooserWizard;

import java.awt.Font;
import java.math.BigDecimal;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UITextCellEditor;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.control.UICellFormat;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.menu.UIMenuItem;
import jvx.rad.genui.menu.UIPopupMenu;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IImage;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.layout.IFormLayout.IConstraints;
import jvx.rad.ui.menu.IMenu;
import jvx.rad.ui.menu.IMenuItem;
import jvx.rad.ui.menu.IPopupMenu;
import jvx.rad.ui.menu.ISeparator;

/**
 * The <code>PopupMenuPage</code> is a wizard page for editing a popup menu.
 */
public class PopupMenuPage extends WizardPage implements ICustomizerListener
{
	/** The icon of submenus.*/
	private final static UIImage submenuIcon = UIImage.getImage("/com/obnodor/visionx/images/wizards/submenu.png");
	
	/** The icon of menu items.*/	                                                   
	private final static UIImage windowIcon = UIImage.getImage("/com/obnodor/visionx/images/wizards/window.png");
	
	/** Cell format cache.*/
	private static Hashtable<String, UICellFormat> formatCache = new Hashtable<String, UICellFormat>();
    
	/** The data book for the menu management.*/
	private MemDataBook menuDataBook;
	
	/** The navigation table.*/
	private NavigationTable navigationTable = new NavigationTable();
	
	/** The text label.*/
	private UILabel textLabel = new UILabel();
	
	/** The text editor.*/
	private UIEditor textEditor = new UIEditor();
	
	/** The shortcut label.*/
	private UILabel shortcutLabel = new UILabel();
	
	/** The shortcut editor.*/
	private UIEditor shortcutEditor = new UIEditor();
	
	/** The label for the menu image.*/
	private UILabel imageLabel = new UILabel();

	/** The label for the menu image size.*/
	private UILabel sizeLabel = new UILabel();

	/** Layout of <code>this</code>.*/
	private UIBorderLayout borderLayout = new UIBorderLayout();

	/** Splitter between navigation and details.*/
	private UISplitPanel splitPanel = new UISplitPanel();

	/** The layout of the navigation panel.*/
	private UIFormLayout navigationLayout = new UIFormLayout();

	/** The navigation panel.*/
	private UIPanel navigationPanel = new UIPanel();
	
	/** The layout of the right panel.*/
	private UIFormLayout rightLayout = new UIFormLayout();

	/** The panel on the right of the screen, containing details and actions.*/	
	private UIPanel rightPanel = new UIPanel();
	
	/** The layout of the details group.*/
	private UIFormLayout detailsLayout = new UIFormLayout(); 

	/** Panel containing text and image fields.*/
	private UIGroupPanel detailsGroup = new UIGroupPanel();
	
	/** Layout of the action group.*/
	private UIFormLayout eventsLayout = new UIFormLayout();

	/** Panel containing the actions.*/
	private UIGroupPanel eventsGroup = new UIGroupPanel();

	/** Button creating a menu group in the navigation.*/
	private UIButton newGroupButton = new UIButton();

	/** The placeholder for the menu events of the designer customizer.*/
	private UIMenuItem placeholderItem = new UIMenuItem();
    
	/** Panel to display and change the menu image.*/
	private ImagePanel imagePanel;
  
	/** The customizer to edit the events of the popup menu.*/
	private ActionCustomizer actionCustomizer;
	
	/** The edited popup menu.*/
	private IPopupMenu popupMenu;
	
	/** Specifies if the menu is a new or an existing menu.*/
	private boolean newMenu;
	
	/**
     * The field name of {@link #popupMenu}. 
     */
    private String popupFieldName;

	//-----------------------------------------------------------------------------------------------------------------
	// Initialization
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Constructs the popup menu page.
	 * 
	 * @param pManager the wizard
	 * @throws Exception if the panel could not be initialized
	 */
	public PopupMenuPage(Wizard pManager) throws Exception
	{
		super(pManager);
		
		// The data book must exist before initComponents, which binds the navigation table, the
		// editors and the image panel to it.
		initDataBook();
		initComponents();
	}
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Initializes the data book.
	 * 
	 * @throws Exception if the data book could not be initialized
	 */
	private void initDataBook() throws Exception
	{
		// Columns of a menu row: TYP holds "MENU", "MENU_ITEM" or "SEPARATOR" as set by this
		// class, LEVEL is the nesting depth, SORT the list position, MENUCOMPONENT the item
		// object, TREEPATH its path in the designer model, and a non-null PREDEFINED marks a
		// locked row.
		RowDefinition rowDefinition = new RowDefinition();
		rowDefinition.addColumnDefinition(new ColumnDefinition("TYP"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("MENU"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("SHORTCUT", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("LEVEL", new BigDecimalDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("SORT", new BigDecimalDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("MENUCOMPONENT", new ObjectDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("TREEPATH", new ObjectDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("IMAGE", new ObjectDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PREDEFINED"));
		
		// The book lives only in memory; its rows reach the menu and the screen source only
		// through doSavePopupMenu.
		menuDataBook = new MemDataBook(rowDefinition);
		menuDataBook.setName("menu");
		menuDataBook.open();
		menuDataBook.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		
		// Limits the default column view to MENU, so the navigation table shows only the entry
		// text; MENU is also made mandatory, and SHORTCUT is limited to one character.
		rowDefinition.getColumnView(null).setColumnNames(new String[]{"MENU"});
		rowDefinition.getColumnDefinition("MENU").setNullable(false);
		((StringDataType)rowDefinition.getColumnDefinition("SHORTCUT").getDataType()).setSize(1);
	}
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Initializes the components.
	 * 
	 * @throws Exception if the components could not be initialized
	 */
	private void initComponents() throws Exception
	{
		// The placeholder is handed to the action customizer whenever the selected row is locked
		// or carries no component, so the customizer always has a component to show.
		placeholderItem.setName(".Disabled");
		
		setBackground(VisionXUtil.COLOR_PANELGRAY);

  	    newGroupButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/newsubmenu.png"));
		newGroupButton.setToolTipText("Insert group");
		newGroupButton.setFocusable(false);
		newGroupButton.setMinimumSize(new UIDimension(0, 0));
		newGroupButton.setPreferredSize(new UIDimension(24, 24));
		// Handlers are bound by method name, so renaming doNewGroup, doMoveUp, doMoveDown or
		// doFormatCell also means changing these strings.
		newGroupButton.eventAction().addListener(this, "doNewGroup");
		newGroupButton.setBorderOnMouseEntered(true);
		
		navigationTable.setDataBook(menuDataBook);
		navigationTable.setPreferredSize(200, 300);
		// The table orders and moves rows by SORT, the same column that doAfterInserting and
		// moveRows renumber.
		navigationTable.setSortOrderColumnName("SORT");
		navigationTable.setSortInsertAsLast(false);
		navigationTable.setExportVisible(false);
		navigationTable.setEditVisible(false);
		// The group button goes in at position 1 of the table's first toolbar, among the table's
		// own buttons.
		navigationTable.getToolBar(0).add(newGroupButton, 1);
		navigationTable.eventMoveUp().addListener(this, "doMoveUp");
		navigationTable.eventMoveDown().addListener(this, "doMoveDown");
		// doFormatCell supplies each row's icon, chosen by whether the row is a group.
		navigationTable.setCellFormatter(this, "doFormatCell");
		
		navigationLayout.setMargins(7, 2, 5, 5);
		navigationPanel.setLayout(navigationLayout);
		navigationPanel.add(navigationTable, navigationLayout.getConstraints(0, 0, -1, -1));
		
		textLabel.setText("Text");
		
		// Both editors work on the current row of the menu book, so typing changes MENU or
		// SHORTCUT of the selected entry directly.
		textEditor.setDataRow(menuDataBook);
		textEditor.setColumnName("MENU");
		UITextCellEditor textCellEditor = new UITextCellEditor(1);
		
		shortcutLabel.setText("Shortcut");
		shortcutEditor.setDataRow(menuDataBook);
		shortcutEditor.setColumnName("SHORTCUT");
	    // The narrow width fits the one-character SHORTCUT limit set in initDataBook.
	    shortcutEditor.setPreferredSize(25, 0);
	    shortcutEditor.setCellEditor(textCellEditor);
	    
		imageLabel.setText("Menu Image");
		// The hint matches the icon size of 16 passed to the image panel below.
		sizeLabel.setText("(16 x 16)");
		sizeLabel.setFont(UIFont.getDefaultFont().deriveFont(Font.ITALIC));
		
		UIFlowLayout imageLayout = new UIFlowLayout(UIFlowLayout.VERTICAL);
		imageLayout.setVerticalGap(0);
		imageLayout.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
		imageLayout.setVerticalAlignment(UIFlowLayout.ALIGN_TOP);
		imageLayout.setComponentAlignment(UIFlowLayout.ALIGN_LEFT);

		UIPanel imageLabelPanel = new UIPanel(imageLayout);
		imageLabelPanel.setBackground(null);
		imageLabelPanel.add(imageLabel);
		imageLabelPanel.add(sizeLabel);
		
		// Shows and edits the IMAGE column of the current menu row, scaling its preview to 16
		// pixels.
		imagePanel = new ImagePanel(getWizardManager(), menuDataBook, "IMAGE", 16);
		
		detailsGroup.setBackground(null);
		detailsGroup.setText("Details");
		detailsGroup.setLayout(detailsLayout);
		detailsGroup.add(textLabel, detailsLayout.getConstraints(0, 0));
		detailsGroup.add(textEditor, detailsLayout.getConstraints(1, 0, -1, 0));
		detailsGroup.add(imageLabelPanel, detailsLayout.getConstraints(0, 3));
		detailsGroup.add(imagePanel, detailsLayout.getConstraints(1, 3, -1, 3));
		
		actionCustomizer = new ActionCustomizer(getWizardManager());
		// Registers this page so the customizer reports back through componentChanged,
		// customizeFinished and customizeCanceled.
		actionCustomizer.setCustomizerListener(this);
		((UIFormLayout)actionCustomizer.getLayout()).setMargins(0, 0, 0, 0);
		// Each remove(0) shifts the remaining children down, so the three calls drop the
		// customizer's first three child components and keep the rest for event editing.
		actionCustomizer.remove(0);
		actionCustomizer.remove(0);
		actionCustomizer.remove(0);
		
		eventsLayout.setMargins(10, 0, 10, 0);
		eventsGroup.setBackground(null);
		eventsGroup.setText("Events");
		eventsGroup.setLayout(eventsLayout);
		eventsGroup.add(actionCustomizer, eventsLayout.getConstraints(0, 0, -1, -1));
		
		rightLayout.setVerticalAlignment(UIFormLayout.ALIGN_TOP);
		rightLayout.setMargins(5, 5, 5, 5);
		rightPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		rightPanel.setLayout(rightLayout);
		rightPanel.add(detailsGroup, rightLayout.getConstraints(0, 0, -1, -2));
		rightPanel.add(eventsGroup, rightLayout.getConstraints(0, -1, -1, -1));
		
		navigationPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		
		splitPanel.setBackground(null);
		// The navigation list goes on the first side of the splitter, and the details and events
		// go on the second.
		splitPanel.add(navigationPanel, "FIRST_COMPONENT");
		splitPanel.add(rightPanel, "SECOND_COMPONENT");
		
		borderLayout.setMargins(5, 0, 5, 0);
		setPreferredSize(600, 350);
	    setLayout(borderLayout);
		add(splitPanel);
	}
	//-----------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------
	// Overwritten implementations
	//-----------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public void componentChanged()
	{
	}
	//-----------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public void customizeFinished()
	{
		try
		{
			// Read before the save, which rebuilds all rows, so the same entry can be found again
			// afterwards by its component.
			Object menuComponent = menuDataBook.getValue("MENUCOMPONENT");

			// Only a row still being inserted takes this path. doSavePopupMenu creates source
			// members for inserting item rows, so after this step the new item exists in the
			// screen source as well.
			if (menuComponent != null && menuDataBook.isInserting())
			{
				doSavePopupMenu();

				// Frame-closed listeners of this wizard frame whose string form contains the given
				// handler name are called directly with null arguments, so that handler runs at
				// this point.
				for (IWizardFrameListener pListener : getWizardFrame().eventWizardFrameClosed().getListeners())
				{
					if (pListener.toString().contains("PopupMenuCustomizer.doChangePopupMenu()"))
					{
						System.out.println(pListener);
						pListener.frameClosed(null, null);
					}
				}
				
				// The designer finishes its current configuration and reopens its customizer
				// before the page is rebuilt from the saved menu.
				UIDesigner designer = getWizardManager().getDesigner();
				designer.finishConfiguration();
				designer.openCustomizer();
				// activatePage discards and reloads every row, so row indices can change; the
				// entry is therefore reselected by searching for its component object rather than
				// by index.
				activatePage();
				menuDataBook.setSelectedRow(menuDataBook.searchNext(new Equals("MENUCOMPONENT", menuComponent)));
			}
			
			// The field name lets doActionWizardClosed fetch the menu object from the source again
			// later; the closed listener is attached through invokeLater, after the current event
			// has been handled.
			popupFieldName = ((SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES")).getFieldName(popupMenu);
			invokeLater(this, "doListenToWizardClosed");
		}
		catch (Throwable t)
		{
		}
	}
	//-----------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public void customizeCanceled()
	{
	}
	//-----------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public void activatePage() throws Throwable
	{
		super.activatePage();
		
		// The listeners come off first because addMenuRows inserts rows: doAfterInserting would
		// overwrite their TYP, MENU, LEVEL, SORT and component with defaults, and
		// doAfterRowSelected would refresh the UI for every intermediate row.
		menuDataBook.eventAfterRowSelected().removeListener(this, "doAfterRowSelected");
		menuDataBook.eventAfterInserting().removeListener(this, "doAfterInserting");
    	// A locked row leaves delete, update and insert disabled, so they are switched on again
    	// before all old rows are removed and new ones are inserted.
    	menuDataBook.setDeleteEnabled(true);
    	menuDataBook.setUpdateEnabled(true);
    	menuDataBook.setInsertEnabled(true);
    	menuDataBook.deleteAllRows();
    	menuDataBook.saveAllRows();
    	// With no sort during the rebuild, rows stay in insertion order; sorting by SORT is
    	// applied once all rows exist.
    	menuDataBook.setSort(null);
    	
		// The menu under edit comes from wizard data. Null means a new menu, which is created
		// empty and stored back, so later calls of this method treat it as an existing menu.
		popupMenu = (IPopupMenu)getWizardData("POPUPMENU");
		newMenu = popupMenu == null;
		
		if (newMenu)
		{
			popupMenu = new UIPopupMenu();
			getWizardManager().setWizardData("POPUPMENU", popupMenu);
		}
    	
		// Flattens the menu starting at nesting level 0; the returned lock flag is not needed at
		// the top.
		addMenuRows(popupMenu, 0, getWizardManager().getDesigner());

    	menuDataBook.saveAllRows();
    	menuDataBook.setSort(new SortDefinition(new String[]{"SORT"}));
    	
    	menuDataBook.eventAfterRowSelected().addListener(this, "doAfterRowSelected");
    	menuDataBook.eventAfterInserting().addListener(this, "doAfterInserting");
    	
    	// A new menu starts with one row whose defaults come from doAfterInserting, now that the
    	// listener is attached; an existing menu selects its first row.
    	if (newMenu)
    	{
         	menuDataBook.insert(false);
    	}
    	else
    	{
    		menuDataBook.setSelectedRow(0);
    	}

    	navigationTable.requestFocus();
	}
	//-----------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public void cancelPage() throws Throwable
	{
		super.cancelPage();
		
		// Clearing the wizard data makes the next activation start a new menu, and the designer
		// selection is resynchronized with the component still selected there.
		getWizardManager().setWizardData("POPUPMENU", null);
		UIDesigner designer = getWizardManager().getDesigner();
		designer.doSynchronizeModelSelection(designer.getSelectedComponent(), false);
	}
	//-----------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------
	// Wizard navigating
	//-----------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Triggered to listen to the wizard closed event.
	 */
	public void doListenToWizardClosed()
	{
		// Uses whichever frame is current when this runs, which customizeFinished postpones
		// through invokeLater.
		getWizardManager().getCurrentWizardFrame().eventWizardFrameClosed().addListener(this, "doActionWizardClosed");
	}
	//-----------------------------------------------------------------------------------------------------------------
	
							
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Reloads the popup menu from the screen source after the wizard was closed.
	 * 
	 * @throws Throwable if the menu could not be updated
	 */
	public void doActionWizardClosed() throws Throwable
	{
		// The menu object is read back from the screen source under the field name stored by
		// customizeFinished. It is put into wizard data, so activatePage treats it as an existing
		// menu and rebuilds the rows from it.
		popupMenu = (IPopupMenu)((SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES")).
			                     getFieldValue(popupFieldName);
		getWizardManager().setWizardData("POPUPMENU", popupMenu);
		// activatePage ends on its own selection, so the previous row index is saved before the
		// rebuild and restored after it.
		int selectedRow = menuDataBook.getSelectedRow();
		activatePage();
		menuDataBook.setSelectedRow(selectedRow);
	}
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Helping methods
	//-----------------------------------------------------------------------------------------------------------------
	
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Adds rows for the navigation from the popup menu.
	 * 
	 * @param pParent the parent container
	 * @param pLevel  the navigation tree level
	 * @param pDesigner the UI Designer
	 * @return <code>true</code> if a predefined entry was found
	 * @throws ModelException if the rows could not be added
	 */
	private boolean addMenuRows(IContainer pParent, int pLevel, UIDesigner pDesigner) throws ModelException
	{
		// Walks the children of pParent in order and inserts one row per child, recursing into
		// submenus, so the rows come out depth first: each group row is followed by all rows of
		// its subtree. The result tells the caller whether any row in this subtree was marked
		// PREDEFINED.
		boolean lblnLock = false;
		int lintCount = pParent.getComponentCount();
		IComponent component;
		IMenu menu;
		IMenuItem menuItem;
		int lintSelectedRow;
		
		for (int i = 0; i < lintCount; i++)
		{
			component = pParent.getComponent(i);
			
			TreePathFinder lfinder = pDesigner.getTreePath(component);  
			
			// Each new row gets as SORT the row index that was selected just before its insert, so
			// SORT grows by one per row in the order the rows are visited.
			lintSelectedRow = menuDataBook.getSelectedRow();
			menuDataBook.insert(false);
			menuDataBook.setValue("SORT", BigDecimal.valueOf(lintSelectedRow));
			// TREEPATH is stored for every row; for items, a null path is what marks them as
			// predefined below.
			menuDataBook.setValue("TREEPATH", lfinder);
			
			if (component instanceof IMenu)
			{
				menu = (IMenu)component;
				// The group's own row is remembered because the recursive call below leaves the
				// selection on its last inserted descendant.
				int lintGroupRow = menuDataBook.getSelectedRow();
				
				// Group rows store no MENUCOMPONENT; on save, a group contributes only its text to
				// the path of the items below it.
				menuDataBook.setValue("TYP", "MENU");
				menuDataBook.setValue("MENU", menu.getText());
				menuDataBook.setValue("LEVEL", BigDecimal.valueOf(pLevel));
				
				// A predefined entry anywhere in the subtree flags this branch too. The group's
				// own row is reselected to set the flag, then the last inserted row is
				// selected again so further inserts continue after it.
				if (addMenuRows(menu, pLevel + 1, pDesigner))
				{
					int lintLastInsertedRow = menuDataBook.getSelectedRow();

					menuDataBook.setSelectedRow(lintGroupRow);
					menuDataBook.setValue("PREDEFINED", "Y");
					menuDataBook.setSelectedRow(lintLastInsertedRow);
					lblnLock = true;
				}
			}
			else if (component instanceof IMenuItem)
			{
				menuItem = (IMenuItem)component;

				menuDataBook.setValue("TYP", "MENU_ITEM");
				menuDataBook.setValue("MENU", menuItem.getText());
				menuDataBook.setValue("LEVEL", BigDecimal.valueOf(pLevel));
				menuDataBook.setValue("MENUCOMPONENT", component);
				menuDataBook.setValue("IMAGE", menuItem.getImage());

				// The designer has no tree path for this item, so it is not part of the edited
				// source. It is locked as predefined, and the returned flag also locks every
				// enclosing group.
				if (lfinder == null)
				{
					menuDataBook.setValue("PREDEFINED", "Y");
					lblnLock = true;
				}
			}
			else if (component instanceof ISeparator)
			{
				// Separators get fixed dash text and no component.
				menuDataBook.setValue("TYP", "SEPARATOR");
				menuDataBook.setValue("MENU", "----------------------");
				menuDataBook.setValue("LEVEL", BigDecimal.valueOf(pLevel));
			}
		}
		
		return lblnLock;
	}
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Moves menu data rows.
	 * 
	 * @param pOldStart previous start index
	 * @param pNewStart new row start index
	 * @param pCount number of rows to move
	 * @param pLevelDiff level difference
	 * @throws ModelException if the rows could not be moved
	 */
	private void moveRows(int pOldStart, int pNewStart, int pCount, int pLevelDiff) throws ModelException
	{
		// Every listener this page has on row selection is removed, so the many setSelectedRow
		// calls below do not refresh the UI; it is re-added and run once at the end.
		menuDataBook.eventAfterRowSelected().removeListener(this);
		
		// Moving up, or staying in place, the rows between the target and the block shift down by
		// pCount, and the block takes the freed positions. For example, with pOldStart 3,
		// pNewStart 1 and pCount 2, rows 1 and 2 get SORT 3 and 4, and rows 3 and 4 get SORT 1 and
		// 2. When pOldStart equals pNewStart, only LEVEL changes.
		if (pOldStart >= pNewStart)
		{
	        for (int i = 0; i < pOldStart - pNewStart; i++)
	        {
	            menuDataBook.setSelectedRow(pNewStart + i);
	            menuDataBook.setValue("SORT", BigDecimal.valueOf(pNewStart + i + pCount));
	        }

			for (int i = 0; i < pCount; i++)
			{
				menuDataBook.setSelectedRow(pOldStart + i);
				menuDataBook.setValue("SORT", BigDecimal.valueOf(pNewStart + i));
				// The same pLevelDiff is added to every moved row, so nesting inside the block is
				// kept; a group at level 1 with a child at level 2, moved by -1, ends at levels 0
				// and 1.
				menuDataBook.setValue("LEVEL", BigDecimal.valueOf(getLevel(menuDataBook) + pLevelDiff));
			}
		}
		else
		{
	        // Moving down, pNewStart is the index of the last row the block passes. Take
	        // doMoveDown with pOldStart 1, pCount 2 and pNewStart 3: one iteration gives row 3
	        // SORT 1, then pNewStart becomes 3 - 2 + 1 = 2, and rows 1 and 2 get SORT 2 and 3.
	        // With pOldStart equal to pNewStart and pCount 1 the loop runs zero times and only
	        // LEVEL changes.
	        for (int i = 0; i < pNewStart - pOldStart - pCount + 1; i++)
	        {
	            menuDataBook.setSelectedRow(pNewStart + i);
	            menuDataBook.setValue("SORT", BigDecimal.valueOf(pOldStart + i));
	        }
	        
	        pNewStart = pNewStart - pCount + 1;
			
			for (int i = 0; i < pCount; i++)
			{
				menuDataBook.setSelectedRow(pOldStart + i);
				menuDataBook.setValue("SORT", BigDecimal.valueOf(pNewStart + i));
				menuDataBook.setValue("LEVEL", BigDecimal.valueOf(getLevel(menuDataBook) + pLevelDiff));
			}
		}
		// Setting the current sort again reorders the rows by their new SORT values; the block's
		// first row then sits at pNewStart and is selected.
		menuDataBook.setSort(menuDataBook.getSort());
		menuDataBook.setSelectedRow(pNewStart);
		
		menuDataBook.eventAfterRowSelected().addListener(this, "doAfterRowSelected");
		// The refresh skipped during the loops runs once for the final selection.
		doAfterRowSelected();
	}
    //-----------------------------------------------------------------------------------------------------------------

    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Gets the level value of a data row.
     * 
	 * @param pDataRow the data row
     * @return the level of the row
	 * @throws ModelException if the value could not be read
     */
    private int getLevel(IDataRow pDataRow) throws ModelException
	{
    	// Precondition: the row must have a LEVEL value, since it is cast to BigDecimal and
    	// unboxed.
    	return ((BigDecimal)pDataRow.getValue("LEVEL")).intValue();
	}
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Count of rows of a group.
	 * 
	 * @return row count of an group
	 * @throws ModelException if the row count could not be evaluated
	 */
	private int getGroupRowCount() throws ModelException
	{
		// For a group, the count is its own row plus every directly following row with a greater
		// LEVEL. The scan stops at the first row at the same or a shallower level, or at the end.
		// Any other row counts as 1. With levels 0, 1, 2, 0 and row 0 selected, the scan stops at
		// row 3 and the method returns 3.
		if ("MENU".equals(menuDataBook.getValue("TYP")))
		{
			int lintSelectedRow = menuDataBook.getSelectedRow();
			int lintLevel = getLevel(menuDataBook);
			int lintNextRow;
			
			for (lintNextRow = lintSelectedRow + 1; 
			     lintNextRow < menuDataBook.getRowCount(); 
			     lintNextRow++)
			{
				if (getLevel(menuDataBook.getDataRow(lintNextRow)) <= lintLevel)
					break;
			}
			
			return lintNextRow - lintSelectedRow;
		}
		else
			return 1;
	}
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Updates the state of the move buttons.
	 * 
	 * @throws ModelException if the buttons could not be initialized
	 */
	public void setMoveUpDownEnabled() throws ModelException
	{
		int lintSelectedRow = menuDataBook.getSelectedRow();
		// A predefined row is locked, so it can be neither deleted nor edited.
		boolean lblnLock = menuDataBook.getValue("PREDEFINED") != null;
		menuDataBook.setDeleteEnabled(!lblnLock);
		menuDataBook.setUpdateEnabled(!lblnLock);
		// New entries and groups are allowed unless the row after the selection is predefined;
		// when no row follows, they are allowed.
		IChangeableDataRow ldataRow = menuDataBook.getDataRow(lintSelectedRow + 1);
		newGroupButton.setEnabled(ldataRow == null || ldataRow.getValue("PREDEFINED") == null);
		menuDataBook.setInsertEnabled(newGroupButton.isEnabled());
		
		if (!lblnLock && menuDataBook.getSelectedRow() >= 0)
		{
			int lintLevel = getLevel(menuDataBook);

			// A nested row may always move up, since its group row lies above it; a top-level row
			// needs a previous row that is not predefined.
			if (lintLevel > 0)
			{
				navigationTable.setMoveUpEnabled(true);
			}
			else
		    {
		        ldataRow = menuDataBook.getDataRow(lintSelectedRow - 1);
		        navigationTable.setMoveUpEnabled(ldataRow != null && ldataRow.getValue("PREDEFINED") == null);
		    }
			
			if (lintLevel > 0)
			{
				navigationTable.setMoveDownEnabled(true);
			}
			else
			{
				// For a top-level row the scan skips its deeper children to reach the next
				// top-level row, and moving down is enabled only if one exists. With levels 0
				// (selected group), 1, 1, the scan reaches the end and the button is disabled.
				int lintNextRow;
				
				for (lintNextRow = lintSelectedRow + 1; 
					 lintNextRow < menuDataBook.getRowCount(); lintNextRow++)
				{
					if (getLevel(menuDataBook.getDataRow(lintNextRow)) <= 0)
						break;
				}
				navigationTable.setMoveDownEnabled(lintNextRow < menuDataBook.getRowCount());
			}
		}
		else
		{
			navigationTable.setMoveUpEnabled(false);
			navigationTable.setMoveDownEnabled(false);
		}
		
		// Text is editable for any selected row except separators; the shortcut is editable only
		// for menu items.
		boolean lblnMenuItem = "MENU_ITEM".equals(menuDataBook.getValue("TYP"));
		textEditor.setEnabled(menuDataBook.getSelectedRow() >= 0 
				&& !"SEPARATOR".equals(menuDataBook.getValue("TYP")));
		shortcutEditor.setEnabled(lblnMenuItem);
		// doRefresh sets the clear button from the image alone. setEnabled runs after it and
		// disables the panel, including the clear button, for locked rows and for anything that is
		// not a menu item.
		imagePanel.doRefresh();
		imagePanel.setEnabled(!lblnLock && lblnMenuItem);
        
        UIDesigner designer = getWizardManager().getDesigner();

        try
        {
            // Locked rows and rows without a component, such as groups and separators loaded by
            // addMenuRows, show the placeholder in the customizer.
            IComponent lcomponent = (IComponent)menuDataBook.getValue("MENUCOMPONENT");
            
            if (lblnLock || lcomponent == null)
            {
                lcomponent = placeholderItem;
            }

            actionCustomizer.setComponent(lcomponent);
            eventsGroup.setVisible(true);
            // Menu entry selection synchronization
            if (designer.doSynchronizeModelSelection(lcomponent, false) == null)
                designer.doSynchronizeModelSelection(designer.getSelectedComponent(), false);
        }
        catch (Exception e)
        {
            // If anything in this step throws, the events group is hidden and the designer
            // selection falls back to its selected component.
            eventsGroup.setVisible(false);
            designer.doSynchronizeModelSelection(designer.getSelectedComponent(), false);
        }
	}
	//-----------------------------------------------------------------------------------------------------------------
    
	//-----------------------------------------------------------------------------------------------------------------
	// Event handling
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Formats the cells of the navigation table.
	 * 
	 * @param pDataBook data book
	 * @param pPage data page
	 * @param pRow data row
	 * @param pColumnName column name
	 * @param pRowIndex row index
	 * @param pColumnIndex column index
	 * @return cell format
	 */
	public ICellFormat doFormatCell(IDataBook pDataBook, IDataPage pPage, IDataRow pRow, 
			                        String pColumnName,
			                        int pRowIndex, int pColumnIndex)
	{
		try
		{
			// Formats are cached per type and level under keys such as "MENU_ITEM2", and the cache
			// is static, so all page instances share it. Group rows get the submenu icon and every
			// other row gets the window icon, with level times 10 as the last argument, which is
			// 20 for level 2. Any failure, such as a missing LEVEL, yields null.
			int lintLevel = ((BigDecimal)pRow.getValue("LEVEL")).intValue();
			String lstrTyp = (String)pRow.getValue("TYP");
			UICellFormat format = formatCache.get(lstrTyp + lintLevel);
			
			if (format == null)
			{
				format = new UICellFormat(UIColor.white, null, null, 
						"MENU".equals(lstrTyp) ? submenuIcon : windowIcon, 
								lintLevel*10);
				formatCache.put(lstrTyp + lintLevel, format);
			}
			
			return format;
		}
		catch (Exception e)
		{
			// No format
			return null;
		}
	}
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Triggered when pressing the <b>Move Up</b> button.
	 * 
	 * @throws Exception if the entry could not be moved
	 */
	public void doMoveUp() throws Exception
	{
		int lintSelectedRow = menuDataBook.getSelectedRow();
		int lintLevel = getLevel(menuDataBook);
        // A group is moved with all of its lines
		int lintNumberOfLines = getGroupRowCount(); 
		// A previous row exists here: the button is enabled only for nested rows, which have their
		// group above them, or for top-level rows with an unlocked previous row.
		IDataRow ldataRow = menuDataBook.getDataRow(lintSelectedRow - 1);
		int lintPreviousLevel = getLevel(ldataRow);
		int lintDiffLevel = 1;
		int lintNewLine;
		int lintNewLevel;
		
		// Against a previous group row, the deepening test below already succeeds at equal levels.
		if ("MENU".equals(ldataRow.getValue("TYP")))
			lintDiffLevel = 0;
	    
		// A previous row one level up is the parent group, so the block moves above it and takes
		// its level, leaving the group. With levels 0 (group) and 1 (selected), moveRows(1, 0, 1,
		// -1) puts the item first at level 0.
		if (lintLevel == lintPreviousLevel + 1)
		{
			// Previous row is the parent group
	        lintNewLine = lintSelectedRow - 1;
	        lintNewLevel = Math.max(0, lintPreviousLevel);
		}
		else if (lintPreviousLevel >= lintLevel + lintDiffLevel)
		{
			//  Entered directly after submenu
	        lintNewLine = lintSelectedRow;
	        lintNewLevel = lintLevel + 1;
		}
		else
		{
	        // Otherwise the block swaps with the previous row and takes its level.
	        lintNewLine = lintSelectedRow - 1;
	        lintNewLevel = lintPreviousLevel;
		}
        // Move all lines of a group
		moveRows(lintSelectedRow,
				 lintNewLine, 
		         lintNumberOfLines, 
		         lintNewLevel - lintLevel);
	}
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Triggered when pressing the <b>Move Down</b> button.
	 * 
	 * @throws Exception if the entry could not be moved
	 */
	public void doMoveDown() throws Exception
	{
		int lintSelectedRow = menuDataBook.getSelectedRow();
		int lintLevel = getLevel(menuDataBook);
        // A group is moved with all of its lines
		int lintNumberOfLines = getGroupRowCount(); 
		// This is the first row after the block, meaning the entry itself or the group plus all
		// its descendants; it is null at the end of the list.
		IDataRow ldataRow = menuDataBook.getDataRow(lintSelectedRow + lintNumberOfLines);
		int lintNewLine;
		int lintNewLevel;
		
		// When no row follows, or the next row is shallower, the block is the last entry of its
		// group, so it stays in place and leaves the group one level up. With levels 0 (group) and
		// 1 (selected, last row), moveRows(1, 1, 1, -1) sets LEVEL 0.
		if (ldataRow == null || Math.max(0, getLevel(ldataRow)) < lintLevel)
		{
			// Leave the current group
	        lintNewLine = lintSelectedRow;
	        lintNewLevel = lintLevel - 1;
		}
		else if ("MENU".equals(ldataRow.getValue("TYP")))
		{
			// Enter submenu
	        lintNewLine = lintSelectedRow + lintNumberOfLines;
	        lintNewLevel = getLevel(ldataRow) + 1;
		}
		else
		{
	        // Otherwise the block swaps with the next row and takes its level.
	        lintNewLine = lintSelectedRow + lintNumberOfLines;
	        lintNewLevel = getLevel(ldataRow);
		}
        // Move all lines of a group
		moveRows(lintSelectedRow, 
		         lintNewLine, 
		         lintNumberOfLines, 
		         lintNewLevel - lintLevel);
	}
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Handler triggered when a new menu is selected.
     * 
     * @throws ModelException if the move buttons could not be initialized
	 */
	public void doAfterRowSelected() throws ModelException
	{
		setMoveUpDownEnabled();
	}
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Triggered after inserting a new menu entry.
	 * 
	 * @param pEvent event object
	 * @throws Throwable if new menu entry could not be inserted
	 */
	public void doAfterInserting(DataBookEvent pEvent) throws Throwable
	{
		BigDecimal lbigLevel;
		int lintSelectedRow = menuDataBook.getSelectedRow();
		
		// The level comes from the previous row: the first row is top level, a row after a group
		// becomes its child, and otherwise the new row is a sibling of the previous row. A
		// previous group at level 1 gives the new row level 2.
		if (lintSelectedRow == 0)
		{
			lbigLevel = BigDecimal.ZERO;
		}
		else
		{
			IDataRow ldataRow = menuDataBook.getDataRow(lintSelectedRow - 1);
			lbigLevel = (BigDecimal)ldataRow.getValue("LEVEL");
			
			if ("MENU".equals(ldataRow.getValue("TYP")))
			{
				lbigLevel = lbigLevel.add(BigDecimal.ONE);
			}
		}
		
		// Default values
		menuDataBook.setValue("TYP", "MENU_ITEM");
		// These defaults make every inserted row a menu item with its own new component;
		// doNewGroup overwrites TYP and MENU afterwards.
		menuDataBook.setValue("SORT", BigDecimal.valueOf(lintSelectedRow));
		menuDataBook.setValue("LEVEL", lbigLevel);
		menuDataBook.setValue("MENU", translate("Menu Item"));
		menuDataBook.setValue("MENUCOMPONENT", new UIMenuItem());

		// Resort the menu entries
		int lintRowCount = menuDataBook.getRowCount();

		// SORT is renumbered from the new row to the end so that it equals the row index again;
		// after an insert at row 2 that leaves 5 rows, rows 2, 3 and 4 get SORT 2, 3 and 4. The
		// loop moves the selection, so the new row is reselected at the end.
		for (int i = lintSelectedRow; i < lintRowCount; i++)
		{
			menuDataBook.setSelectedRow(i);
			menuDataBook.setValue("SORT", BigDecimal.valueOf(i));
		}
		
		menuDataBook.setSelectedRow(lintSelectedRow);
	}
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Triggered by the <b>new group button</b>.
	 * 
	 * @throws ModelException if new group could not be inserted
	 */
	public void doNewGroup() throws ModelException
	{
    	// While its listener is attached, doAfterInserting runs on this insert and sets level,
    	// SORT and defaults; only type and text are replaced afterwards.
    	menuDataBook.insert(false);
    	menuDataBook.setValue("TYP", "MENU");
    	menuDataBook.setValue("MENU", translate("Group"));
	}
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Persistence related event handling
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Saves the menu.
	 * 
	 * @throws Throwable if the menu could not be saved
	 */
	public void doSavePopupMenu() throws Throwable
	{
    	// The loops below select every row, and with the listeners off no UI refresh or insert
    	// defaults interfere; activatePage attaches them again.
    	menuDataBook.eventAfterRowSelected().removeListener(this, "doAfterRowSelected");
    	menuDataBook.eventAfterInserting().removeListener(this, "doAfterInserting");
    	
		IDataBook workScreens = getWizardManager().getDataBook("workScreens");
		IDataBook workScreenMembers = getWizardManager().getDataBook("workScreenMembers");

		// INSTANCES of the current work screen row holds the screen's Java source model, where
		// fields are read and written by name.
		SimpleJavaSource jsource = (SimpleJavaSource)workScreens.getValue("INSTANCES");
	    UIDesigner designer = getWizardManager().getDesigner();

	    try
		{
	    	// A null path means the menu is not yet part of the designer model, so it needs a
	    	// member record first.
	    	TreePathFinder finder = designer.doSynchronizeModelSelection(popupMenu, false);  
	    	
	    	if (finder == null)
	        {
	    	    // A new menu becomes a new UI field of the screen. Its member row gets a generated
	    	    // name, the type, the constructor source and a description, the import is added
	    	    // and merged, and then its properties are merged and the field is registered under
	    	    // that name.
	    	    if (newMenu)
	            {
	                TreePathFinder parentTreePathFinder = 
	                	designer.doSynchronizeModelSelection(jsource.getFieldValue("this"), false);

	                workScreenMembers.insert(false);
	                String lstrFieldName = designer.createFieldName(popupMenu, jsource);
				    debug("-------- New field: ", lstrFieldName, "  ", null, "  ", -1);
	                workScreenMembers.setValue("NAME", lstrFieldName);
	                workScreenMembers.setValue("TYPE", popupMenu.getClass().getName());
	                workScreenMembers.setValue("FIELD_TYPE", "UI");
	                workScreenMembers.setValue("CONSTRAINTS", null);
	                workScreenMembers.setValue("CONSTRUCTOR", jsource.getConstructorSource(popupMenu));
	                workScreenMembers.setValue("DESCRIPTION", lstrFieldName + ".");
	                workScreenMembers.setValue("SORT", -1);
	                jsource.addImport(popupMenu.getClass().getName());
	                designer.mergeImports(jsource);
	                workScreenMembers.saveSelectedRow();
	                designer.mergeProperties(popupMenu, jsource);
	                
	                // The member's path is created under the parent of the path of the screen's
	                // own "this" field.
	                finder = parentTreePathFinder.getParent().getChild(workScreenMembers);
	                designer.putTreePath(popupMenu, finder);
	                jsource.setFieldValue(lstrFieldName, popupMenu); 
	                designer.setCompleteName(popupMenu, lstrFieldName);
	            }
	            else
	            {
	                // An existing menu without a path is the popup menu of the component selected
	                // in the designer. It is recorded as an implicit field named
	                // "<field>.getPopupMenu()" in initializeUI and saved with write-back switched
	                // off for that one save.
	                TreePathFinder parentTreePathFinder = 
	                    designer.doSynchronizeModelSelection(designer.getSelectedComponent(), true);
	                workScreenMembers.insert(false);
	                // implicit field of the selected component
	                String lstrFieldName = jsource.getFieldName(designer.getSelectedComponent()) + 
	                                       ".getPopupMenu()";
				    debug("-------- Implicit field: ", lstrFieldName, "  ", null, "  ", -1);
	                workScreenMembers.setValue("NAME", lstrFieldName);
	                workScreenMembers.setValue("FIELD_TYPE", "UI");
	                workScreenMembers.setValue("METHOD", "initializeUI");
	                workScreenMembers.setValue("SORT", -1);
	                ((RemoteDataBook)workScreenMembers).setWritebackEnabled(false);  
	                workScreenMembers.saveSelectedRow();
	                ((RemoteDataBook)workScreenMembers).setWritebackEnabled(true);
	                finder = parentTreePathFinder.getChild(workScreenMembers);
	                designer.putTreePath(popupMenu, finder);
	                jsource.setFieldValue(lstrFieldName, popupMenu); 
	            }
	        }

	        // The menu is emptied and refilled from the rows, so the rows' order, nesting and
	        // texts become the menu's content.
	        popupMenu.removeAll();
	        designer.doSynchronizeModelSelection(popupMenu, true);
	        // All member rows are fetched before the loop positions on them by index.
	        workScreenMembers.fetchAll();

			int lintLevel;
			// larray holds the texts of the groups enclosing the current row, one per level, and
			// lstrPath joins them with "/"; lintMember counts the item members kept and gives each
			// its SORT.
			String[] larray = new String[0];
			String lstrPath = null;
			int lintMember = 0;
			String lstrFieldName;
			
			int lintRowCount = menuDataBook.getRowCount();

			for (int i = 0; i < lintRowCount; i++)
			{
				menuDataBook.setSelectedRow(i);
				String lstrTyp = (String)menuDataBook.getValue("TYP");
				String lstrMenu = (String)menuDataBook.getValue("MENU");
				lintLevel = ((BigDecimal)menuDataBook.getValue("LEVEL")).intValue();
				
				// A shallower row closes the deeper groups, since truncating to LEVEL entries
				// keeps only its enclosing groups. With rows File (group, 0), Open (1), Recent
				// (group, 1), Last (2) and Exit (0), Open gets "File", Last gets "File/Recent",
				// and Exit empties the array.
				if (lintLevel < larray.length)
				{
					larray = ArrayUtil.truncate(larray, lintLevel);
					lstrPath = StringUtil.concat("/", larray);
				}

				// Group rows only extend the path, and a group row that is being deleted is not
				// pushed.
				if ("MENU".equals(lstrTyp) && !menuDataBook.isDeleting())
				{
					larray = ArrayUtil.add(larray, lstrMenu);
					lstrPath = StringUtil.concat("/", larray);
				}
				else if ("MENU_ITEM".equals(lstrTyp))
				{
					// The item's text and image are copied from the row into the component, which
					// is added to the menu under the path unless its row is being deleted.
					IMenuItem item = (IMenuItem)menuDataBook.getValue("MENUCOMPONENT");
					IImage limage = (IImage)menuDataBook.getValue("IMAGE");
					item.setText(lstrMenu);
					item.setImage(limage);

					if (!menuDataBook.isDeleting())
					{
						popupMenu.add(item, lstrPath);
					}
					
                    // Menu entry selection synchronization
					if (designer.doSynchronizeModelSelection(item, false) == null)
					{
						// The designer does not know this item yet. For a row still being
						// inserted, the member book is positioned at lintMember - 1 and a new
						// member is inserted, with the path as constraints and METHOD taken from
						// PARENT_METHOD.
						if (menuDataBook.isInserting())
						{
	                        // Creates the member for the new menu item
	                        workScreenMembers.setSelectedRow(lintMember - 1);
	                        workScreenMembers.insert(false);
	                        lstrFieldName = designer.createFieldName(item, jsource);
						    debug("-------- New field: ", lstrFieldName, "  ", lstrPath, "  ", lintMember);
	                        workScreenMembers.setValue("NAME", lstrFieldName);
	                        workScreenMembers.setValue("TYPE", item.getClass().getName());
	                        workScreenMembers.setValue("FIELD_TYPE", "UI");
	                        workScreenMembers.setValue("METHOD", workScreenMembers.getValue("PARENT_METHOD"));
	                        workScreenMembers.setValue("CONSTRAINTS", jsource.getValueSource(lstrPath));
	                        workScreenMembers.setValue("CONSTRUCTOR", jsource.getConstructorSource(item));
	                        workScreenMembers.setValue("DESCRIPTION", lstrFieldName + ".");
	                        workScreenMembers.setValue("SORT", lintMember);
	                        jsource.addImport(item.getClass().getName());
	                        designer.mergeImports(jsource);
	                        workScreenMembers.saveSelectedRow();
	                        designer.mergeProperties(item, jsource);
	                        designer.putTreePath(item, finder.getChild(workScreenMembers));
	                        jsource.setFieldValue(lstrFieldName, item);
	                        designer.setCompleteName(item, lstrFieldName);
	                        lintMember++;
						}
					}
					else
					{
						// For a known item whose row is being deleted, its member row is deleted
						// and saved, and its tree path and source field are removed; lintMember is
						// not advanced.
						if (menuDataBook.isDeleting())
						{
							workScreenMembers.delete();
							workScreenMembers.saveSelectedRow();
							designer.removeTreePath(item);
	                        jsource.removeField(jsource.getFieldName(item));
						}
						else
						{
							if (menuDataBook.isUpdating())
							{
			                    // For a changed row, the constraints are rewritten because the
			                    // path may have moved, SORT is set to lintMember, and the
			                    // properties are merged again.
			                    lstrFieldName = (String)workScreenMembers.getValue("NAME");
					            debug("-------- New field: ", lstrFieldName, "  ", lstrPath, "  ", lintMember);
			                    workScreenMembers.setValue("CONSTRAINTS", jsource.getValueSource(lstrPath));
				                workScreenMembers.setValue("SORT", lintMember);
			                    workScreenMembers.saveSelectedRow();
			                    designer.mergeProperties(item, jsource);
							}
							else if (lintMember != workScreenMembers.getSelectedRow())
							{
			                    ((RemoteDataBook)workScreenMembers).setWritebackEnabled(false);  
								// For an unchanged row at a different position, only SORT is
								// corrected, and it is saved with write-back off.
								workScreenMembers.setValue("SORT", lintMember);
								workScreenMembers.saveSelectedRow();
			                    ((RemoteDataBook)workScreenMembers).setWritebackEnabled(true);  
							}
							lintMember++;
						}
					}
				}
			}
			// After all rows are processed an undo backup is taken. Any failure restores through
			// the undo manager, and the finally block resynchronizes the designer selection in
			// either case.
			designer.getUndoRedoManager().backup(designer.getSelectedComponent());
		}
		catch (Throwable e)
		{
			designer.getUndoRedoManager().restore(e);
		}
		finally
		{
			designer.doSynchronizeModelSelection(designer.getSelectedComponent(), false);
		}
	}
	//-----------------------------------------------------------------------------------------------------------------

    //*****************************************************************************************************************
    // Inner classes
    //*****************************************************************************************************************

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Panel for editing menu icons.
	 */
	public class ImagePanel extends UIPanel
	{
		/** Wizard manager. */
		private WizardManager wizardManager;
		
		/** Layout of the display panel. */
		private UIFormLayout formLayout = new UIFormLayout();
	
		/** Layout of the picture frame. */
        private UIBorderLayout borderLayout = new UIBorderLayout();
  
		/** The panel with the image view. */
        private UIPanel previewPanel = new UIPanel();
		
		/** The view of the image. */
		private UIIcon iconView = new UIIcon();

		/** The label for the image name. */
		private UILabel nameLabel = new UILabel();
		
		/** The label for the image size. */
		private UILabel sizeLabel = new UILabel();

		/** Button to select an image. */
		private UIButton chooseButton = new UIButton();

		/** Button to reset the images. */
		private UIButton clearButton = new UIButton();

		/** The data book to read the image from. */
		private IDataBook dataBook;
		
		/** Name of the column containing the image. */
		private String imageColumn;
	
		/** The displayed icon size. */
		private int iconSize;
	
		//-----------------------------------------------------------------------------------------------------------------
		/**
		 * Initalizes the panel.
		 * 
		 * @param pManager wizard manager
		 * @param pDataBook data book
		 * @param pImageColumn image column name
		 * @param pIconSize icon size
		 */
		public ImagePanel(WizardManager pManager, IDataBook pDataBook, String pImageColumn, int pIconSize)
		{
			wizardManager = pManager;
			dataBook = pDataBook;
			imageColumn = pImageColumn;
			// iconSize is the edge length, in pixels, that previews are scaled to.
			iconSize = pIconSize;
			
			initComponents();
		}
		//-----------------------------------------------------------------------------------------------------------------

		//-----------------------------------------------------------------------------------------------------------------
		/**
		 * Initializes the components of the panel.
		 */
		private void initComponents()
		{
	        // The 48 by 48 white icon view sits in a panel with 1-pixel margins and a gray
	        // background, which draws a thin frame around it.
	        iconView.setPreferredSize(48, 48);
	        iconView.setHorizontalAlignment(UIIcon.ALIGN_CENTER);
	        iconView.setVerticalAlignment(UIIcon.ALIGN_CENTER);
	        iconView.setBackground(UIColor.white);
			
	        borderLayout.setMargins(1, 1, 1, 1);
	        previewPanel.setLayout(borderLayout);
	        previewPanel.setBackground(UIColor.gray);
	        previewPanel.add(iconView, "Center");

			chooseButton.setText("Search..."); 
	        chooseButton.setFocusable(false);
	        chooseButton.setBackground(null);
			// Both button handlers are bound by method name, so renaming doChoose or doRemove also
			// means changing these strings.
			chooseButton.eventAction().addListener(this, "doChoose");

	        clearButton.setMargins(2, 2, 1, 1);
			clearButton.setToolTipText("Clear");
			clearButton.setImage(UIImage.getImage("REMOVE_SMALL"));
	        clearButton.setFocusable(false);
	        clearButton.setBackground(null);
	        clearButton.setBorderOnMouseEntered(true);
	        clearButton.eventAction().addListener(this, "doRemove");

	        setBackground(null);
	        formLayout.setHorizontalAlignment(UIFormLayout.ALIGN_STRETCH);
			formLayout.setMargins(0, 0, 0, 0);
			formLayout.setVerticalGap(0);
			setLayout(formLayout);
			// The preview spans from the first to the last row of column 0; column 1 holds the
			// name and the choose button, and column 2 holds the size label and the clear button.
			add(previewPanel, formLayout.getConstraints(0, 0, 0, -1));
			add(nameLabel, formLayout.getLeftAlignedConstraints(1, 0));
			add(sizeLabel, formLayout.getConstraints(2, 0));
			add(chooseButton, formLayout.getLeftAlignedConstraints(1, -1));
			add(clearButton, formLayout.getConstraints(2, -1));

			IConstraints lconstraintChoose = formLayout.getConstraints(chooseButton);
			IConstraints lconstraintReset = formLayout.getConstraints(clearButton);
			
			// The clear button's left edge follows the choose button's right edge plus the gap,
			// and its right anchor is removed, so it sits right beside the button; the size label
			// follows the name label in the same way.
			lconstraintReset.setLeftAnchor(formLayout.createAnchor(lconstraintChoose.getRightAnchor(), formLayout.getHorizontalGap()));
			lconstraintReset.setRightAnchor(null);

		    IConstraints lconstraintsName = formLayout.getConstraints(nameLabel);
		    IConstraints lconstraintsSize = formLayout.getConstraints(sizeLabel);

			lconstraintsSize.setLeftAnchor(formLayout.createAnchor(lconstraintsName.getRightAnchor(), formLayout.getHorizontalGap()));
			lconstraintsSize.setRightAnchor(null);
			
			try
			{
				// Shows the image of the current row right away.
				doRefresh();
			}    
			catch (ModelException ex)
			{
			}
		}
		//-----------------------------------------------------------------------------------------------------------------
		
		//-----------------------------------------------------------------------------------------------------------------
		/** {@inheritDoc} */
		public void setEnabled(boolean enabled)
		{
			 super.setEnabled(enabled);
			 
			 chooseButton.setEnabled(enabled);
			 
			 try
			{
				 // Clear is enabled only while the panel is enabled and the column holds a value,
				 // so an empty image slot cannot be cleared.
				 clearButton.setEnabled(enabled && dataBook.getValueAsString(imageColumn) != null);
			}
			catch (Exception e)
			{
			}

			 nameLabel.setEnabled(enabled);
			 sizeLabel.setEnabled(enabled);
			 
			 // The preview background marks the state: white when enabled, the read-only
			 // background otherwise.
			 if (enabled)
			 {
				 iconView.setBackground(UIColor.white);
			 }
			 else
			 {
				 iconView.setBackground(UIColor.controlReadOnlyBackground);
			 }
		}
		//-----------------------------------------------------------------------------------------------------------------

		//-----------------------------------------------------------------------------------------------------------------
		/**
		 * Switches to the image chooser wizard.
		 * 
		 * @throws Throwable if the image chooser could not be started
		 */
		public void doChoose() throws Throwable
		{
			// Opens the image chooser, and doStoreImage runs when its frame closes.
			WizardFrame wizardFrame = wizardManager.showWizard(ImageChooserWizard.class, false);
			wizardFrame.setIgnoreRestoreOnClose(true);
			wizardFrame.eventWizardFrameClosed().addListener(this, "doStoreImage");
		}
		//-----------------------------------------------------------------------------------------------------------------

		//-----------------------------------------------------------------------------------------------------------------
		/**
		 * Stores the new image in the data book and refreshes the display.
		 * 
		 * @throws Exception if the image could not be stored
		 */
		public void doStoreImage() throws Exception
		{
			// The chooser hands its choice back as wizard data; null leaves the current image
			// unchanged.
			UIImage selectedIcon = (UIImage)wizardManager.getWizardData("IMAGECHOOSER_IMAGE");
			
			if (selectedIcon != null)
			{
				dataBook.setValue(imageColumn, selectedIcon);
			}
			
			doRefresh();
		}
		//-----------------------------------------------------------------------------------------------------------------

		//-----------------------------------------------------------------------------------------------------------------
		/**
		 * Removes the image.
		 * 
		 * @throws ModelException if the image could not be deleted
		 */
		public void doRemove() throws ModelException
		{
			// Clears the image of the current row; doRefresh then shows "<No Image>" and disables
			// the clear button.
			dataBook.setValue(imageColumn, null);
			doRefresh();
		}
		//-----------------------------------------------------------------------------------------------------------------

		//-----------------------------------------------------------------------------------------------------------------
		/**
		 * Refreshes the overview panel.
		 * 
		 * @throws ModelException if the overview could not be refreshed
		 */
		public void doRefresh() throws ModelException
		{
			// The column must hold a UIImage whose resource is an ImageIcon. The preview is scaled
			// to iconSize in both directions, while the size label shows the original size, such
			// as "(32 x 32)" for a 32-pixel image.
			UIImage selectedIcon = (UIImage)dataBook.getValue(imageColumn);
			
			if (selectedIcon != null)
			{
				iconView.setImage(new SwingImage(selectedIcon.getImageName(),
						ImageUtil.getScaledIcon((ImageIcon)selectedIcon.getResource(), 
						                        iconSize, iconSize, true)));
				nameLabel.setText(VisionXUtil.formatImageName(selectedIcon));
				sizeLabel.setText("(" + selectedIcon.getWidth() + " x " + selectedIcon.getHeight() + ")");
			}
			else
			{
				iconView.setImage((UIImage)null);
				nameLabel.setText("<No Image>");
				sizeLabel.setText(null);
			}
			
			// Here the clear button follows the image alone; setEnabled narrows this further when
			// the panel is disabled.
			clearButton.setEnabled(selectedIcon != null);
		}
	}
}
