package com.obnodor.visionx.uigenerator;

import com.obnodor.apps.components.ComponentTable;
import com.obnodor.apps.components.FileEditor;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.layout.AdvancedFormLayout;
import com.obnodor.apps.components.layout.AdvancedFormLayout.LabelPosition;
import com.obnodor.apps.components.web.DeleteButton;
import com.obnodor.apps.components.web.InsertButton;
import com.obnodor.apps.components.web.TableMenuButton;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;

import java.util.Map;

import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.IImageViewer;
import jvx.rad.ui.celleditor.ITextCellEditor;
import jvx.rad.ui.container.ITabsetPanel;

/**
 * The basic web ui generator.
 */
public abstract class AbstractWebUIGenerator extends AbstractUIGenerator
{
	/**
	 * Creates a new instance.
	 * 
	 * @param wizard the wizard
	 * @throws Exception if initialization failed
	 */
	public AbstractWebUIGenerator(Wizard wizard) throws Exception
	{
		super(wizard);
	}
	
	/** 
	 * Returns true if the editor of the column is a text editor which is neither 
	 * a single line nor a password editor, or if it is an image viewer.
	 * 
	 * @param dataBook the data book
	 * @param columnName the column name
	 * @return true, if it is a multline editor
	 * @throws Exception if something went wrong
	 */
	public boolean isMultilineEditor(IDataBook dataBook, String columnName) throws Exception
	{
		// Fails with an exception if the column does not exist in the row definition.
		ICellEditor cellEditor = dataBook.getRowDefinition().getColumnDefinition(columnName).getDataType().getCellEditor();
		
		if (cellEditor instanceof ITextCellEditor)
		{
			ITextCellEditor textCellEditor = (ITextCellEditor)cellEditor;
			// These are reference comparisons, not equals, so they only match when the content
			// type is the same string instance as these literals.
			if (textCellEditor.getContentType() != "text/plain;singleline" && textCellEditor.getContentType() != "text/plain;password")
			{
				return true;
			}
		}
		else if (cellEditor instanceof IImageViewer)
		{
			return true;
		}
		
		return false;
	}

	/** 
	 * Returns true if the column has a editor of type <code>IChoiceCellEditor</code> or <code>ICheckBoxCellEditor</code>.
	 * 
	 * @param dataBook the data book
	 * @param columnName the column name
	 * @return true, if it is a choice or check box editor
	 * @throws Exception if something went wrong
	 */
	public boolean isChoiceOrCheckboxEditor(IDataBook dataBook, String columnName) throws Exception
	{
		// The editor comes from the column's data type, not from any editor already placed on a
		// form.
		ICellEditor cellEditor = dataBook.getRowDefinition().getColumnDefinition(columnName).getDataType().getCellEditor();
		
		if (cellEditor instanceof IChoiceCellEditor || cellEditor instanceof ICheckBoxCellEditor)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the column names for the editors to be generated.
	 * 
	 * @param dataBook the data book
	 * @param columnNames the column names
	 * @return the editor column names
	 * @throws Exception if the operation failed
	 */
	public String[] getEditorColumnNames(IDataBook dataBook, String[] columnNames) throws Exception
	{
		// Only a null input falls back to the designer defaults, which are capped at 30 columns;
		// an explicit array is returned unchanged, even if longer.
		if (columnNames == null)
		{
			columnNames = getDesigner().getEditorColumnNames(dataBook.getRowDefinition());
			if (columnNames.length > 30)
			{
				columnNames = ArrayUtil.truncate(columnNames, 30);
			}
		}

		return columnNames;
	}
	
	/**
	 * Generates the GUI component and the child components for a data book into a parent component.
	 * 
	 * @param uiParentComponent the container for the form
	 * @param dataBook the data book
	 * @param columnNames the column names, which should have an editor 
	 * @param columnCount the number of colums
	 * @param rowCount the number of rows
	 * @return the next resp. end row index
	 * @throws Exception if the generation failed
	 */
	@SuppressWarnings("unchecked")
	public int generateForm(UIContainer<?> uiParentComponent, IDataBook dataBook, String[] columnNames, int columnCount, int rowCount) throws Exception
	{
		// The parent must already have a UIFormLayout, or this cast throws ClassCastException.
		UIFormLayout uiFormLayout = (UIFormLayout) uiParentComponent.getLayout();
		
		boolean advancedFormLayout = uiFormLayout instanceof AdvancedFormLayout;
		
		// The loop below removes entries from this copy while iterating the caller's array, which
		// stays untouched.
		String[] columnNamesCopy = columnNames.clone();
		
		// 1. Namensspalten der File-Editoren aus der Liste entfernen
		for (String columnName : columnNames)
		{
			// UI Editor
			UIEditor uiEditor = createEditor(dataBook, columnName);
			uiEditor.setDataRow(dataBook);
			uiEditor.setColumnName(columnName);
			
			// File Editor
			if (uiEditor instanceof FileEditor)
			{
				// A file column "DOC" pairs with a string column "DOCNAME"; that name column is
				// removed so it is not given an editor of its own.
				String fileNameColumnName = columnName + "NAME";
				if (dataBook.getRowDefinition().getColumnDefinitionIndex(fileNameColumnName) >= 0 && dataBook.getRowDefinition().getColumnDefinition(fileNameColumnName).getDataType() instanceof StringDataType)
				{
					// Namensfeld entfernen
					columnNamesCopy = ArrayUtil.remove(columnNamesCopy, fileNameColumnName);
				}
			}
		}
		
		// cellPosX counts logical fields per row; without AdvancedFormLayout each field takes two
		// grid cells, label then editor.
		int cellPosY = 0;
		int cellPosX = 0;
		for (int iCol = 0, iLen = columnNamesCopy.length; iCol < iLen; iCol++)
		{
			String columnName = columnNamesCopy[iCol];

			// 2. UI-Editoren initialisieren (Datenlink setzen)
			// UI Editor
			UIEditor uiEditor = createEditor(dataBook, columnName);
			uiEditor.setDataRow(dataBook);
			uiEditor.setColumnName(columnName);
			
			// File Editor
			if (uiEditor instanceof FileEditor)
			{
				FileEditor uiEditorCopy = (FileEditor) uiEditor;
				
				String fileNameColumnName = columnName + "NAME";
				if (dataBook.getRowDefinition().getColumnDefinitionIndex(fileNameColumnName) >= 0 && dataBook.getRowDefinition().getColumnDefinition(fileNameColumnName).getDataType() instanceof StringDataType)
				{
					// Datenbuchlink für Namensfeld setzen
					uiEditorCopy.setFileNameDataRow(dataBook);
					uiEditorCopy.setFileNameColumnName(fileNameColumnName);
				}
			}
			
			// Bestimmen ob es sich bei der Spalte um eine mehrzeilige Spalte handelt
			boolean isMultilineEditor = isMultilineEditor(dataBook, columnName);
			if (isMultilineEditor)
			{
				// Wenn nicht in erster Spalte, muss Reihe manuell gewechselt werden
				if (cellPosX > 0)
				{
					// A multiline editor always starts in the first column, so a partly filled row
					// is closed first.
					cellPosY++;
					cellPosX = 0;
				}
			}
			// Choice und Checkboxen linksbuendig
			else if (isChoiceOrCheckboxEditor(dataBook, columnName))
			{
				// Alignment 0 is passed to left-align choice and check box editors.
				uiEditor.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
			}
			
			int uiEditorCellPosX;
			// Wenn Layout AdvancedFormLayout ist, Label ignorieren (wird in Editor angezeigt)
			if (advancedFormLayout)
			{
				uiEditorCellPosX = cellPosX;
			}
			else
			{
				// Label
				String labelText = dataBook.getRowDefinition().getColumnDefinition(columnName).getLabel();
				UILabel uiLabel = new UILabel(labelText);
				uiParentComponent.add(uiLabel, uiFormLayout.getConstraints(cellPosX * 2, cellPosY));
					
				// The label sits in cell 2x and the editor in 2x+1, e.g. field 1 goes to cells 2
				// and 3.
				uiEditorCellPosX = cellPosX * 2 + 1;
			}
			
			// Mehrzeilige Editoren (ausser IImageViewer) und einspaltige Formulare auf volle Breite setzen
			if ((isMultilineEditor && !isImageViewer(dataBook, columnName)) || columnCount <= 1)
			{
				// 3. Editor anlegen über volle Breite
				uiParentComponent.add(uiEditor, uiFormLayout.getConstraints(uiEditorCellPosX, cellPosY, -1, cellPosY));
			}
			else
			{
				// 4. Editor anlegen
				uiParentComponent.add(uiEditor, uiFormLayout.getConstraints(uiEditorCellPosX, cellPosY));
			}

			// Bei mehrzeiliger Spalte manuell neue Reihe
			if (isMultilineEditor)
			{
				// After a multiline editor the next field starts on a new row; cellPosX is already
				// 0 here.
				cellPosY++;
			}
			else
			{
				cellPosX++;

				// Reihe wechseln, wenn die nötige Anzahl an Spalten erreicht wurde
				if (cellPosX >= columnCount)
				{
					// Once columnCount fields are in a row, the next starts at column 0 on the
					// next row.
					cellPosY++;
					cellPosX = 0;
				}
			}
		}
		
		// Returns the index of the first row after the generated content, or the still open last
		// row if it is only partly filled.
		return cellPosY;
	}
	
	/**
	 * Generates a {@link ComponentTable} component for a data book.
	 * 
	 * @param dataBook the data book
	 * @param columnNames the column names, which should have an editor
	 * @return the new component table
	 * @throws Exception if the generation failed
	 */
	public ComponentTable generateComponentTable(IDataBook dataBook, String[] columnNames) throws Exception
	{
		// Without names, the columns of the table view are used, not the editor columns used by
		// the forms.
		if (columnNames == null)
		{
			columnNames = dataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnNames();
		}
		
		// Form-Layout
		UIFormLayout uiFormLayout = new UIFormLayout();
		uiFormLayout.putObject("fieldName", StringUtil.convertToMethodName("formLayoutComponentTable", dataBook.getName()));
		uiFormLayout.setMargins(2, 0, 3, 0);
		uiFormLayout.setResponsive(Boolean.FALSE);
		
		// ComponentTable
		ComponentTable componentTable = new ComponentTable();
		componentTable.putObject("fieldName", StringUtil.convertToMethodName("componentTable", dataBook.getName()));
		componentTable.setLayout(uiFormLayout);
		componentTable.setDataBook(dataBook);
		
		// Editoren
		for (int iCol = 0; iCol < columnNames.length; iCol++)
		{
			UIEditor uiEditor = createEditor(dataBook, columnNames[iCol]);
			uiEditor.setDataRow(dataBook);
			uiEditor.setColumnName(columnNames[iCol]);
			// Each editor takes its own cell in row 0, so one record appears as one line of the
			// table.
			componentTable.add(uiEditor, uiFormLayout.getConstraints(iCol, 0));
		}
		
		// Löschen Button
		DeleteButton deleteButton = new DeleteButton();
		deleteButton.putObject("fieldName", StringUtil.convertToMethodName("deleteButton", dataBook.getName()));
		deleteButton.setText("");
		deleteButton.setImage(UIImage.getImage("MESSAGE_ERROR_SMALL"));
		deleteButton.setDataBook(dataBook);
		deleteButton.setBorderOnMouseEntered(true);
		deleteButton.setMargins(2, 2, 2, 2);
		
		// The delete button goes in the cell after the last editor, vertically centered.
		componentTable.add(deleteButton, uiFormLayout.getVCenterConstraints(columnNames.length, 0));
		
		return componentTable;
	}
	
	/** 
	 * Generiert das Suchpanel 
	 * 
	 * @param dataBook the data book
	 * @param bookTitle the title of the book
	 * @param parentComponent the parent component
	 * @return the search panel
	 * @throws ModelException if the generation failed
	 */
	public UIPanel generateSearch(IDataBook dataBook, String bookTitle, ITabsetPanel parentComponent) throws ModelException
	{		
		// FilterEditor
		FilterEditor searchFilterEditor = new FilterEditor();
		searchFilterEditor.setDataRow(dataBook);
		
		// Menu Button
		TableMenuButton menuButton = new TableMenuButton();
		menuButton.setImage(UIImage.getImage("FontAwesome.bars"));
		menuButton.setDataBook(dataBook);
		
		// New Button
		InsertButton newRowButton = new InsertButton();
		newRowButton.putObject("fieldName", StringUtil.convertToMethodName("insertButton", bookTitle));
		newRowButton.setText(translate("New"));
		newRowButton.setImage(UIImage.getImage("ADD_SMALL"));
		newRowButton.setDataBook(dataBook);
						
		// Buttons
		AdvancedFormLayout layoutSearch = new AdvancedFormLayout();
		layoutSearch.putObject("fieldName", "formLayoutSearch");
		layoutSearch.setMargins(5, 2, 10, 2);
		// Negative grid indexes count from the right edge, so the filter fills everything up to
		// the two buttons in the last two cells.
		layoutSearch.setAnchorConfiguration("r-3=-20");
		
		UIPanel searchPanel = new UIPanel();
		searchPanel.putObject("fieldName", "panelSearch");
		searchPanel.setLayout(layoutSearch);
		searchPanel.add(searchFilterEditor, layoutSearch.getConstraints(0, 0, -3, 0));
		searchPanel.add(menuButton, layoutSearch.getVCenterConstraints(-2, 0));
		searchPanel.add(newRowButton, layoutSearch.getVCenterConstraints(-1, 0));
		
		return searchPanel;
	}
	
	/**
	 * Generates a form.
	 * @param name the name of the form
	 * @param dataBook the data book
	 * @param columns the number of columns
	 * @param cancelButton if <code>false</code>, the editor form is generated
	 * @param detailTables the mode how the detail tables are added to the form
	 * @param labelPosition the label position of the editor form
	 * @param params the generator parameters
	 * @return the form panel
	 * @throws Exception if the generation of the form fails
	 */
	public UIPanel generateForm(String name, IDataBook dataBook, int columns, boolean cancelButton, int detailTables, LabelPosition labelPosition, Map<String,Object> params) throws Exception
	{
		// Visible columns of the master and of every detail book are initialized before anything
		// is generated.
		initVisibleColums(dataBook, params);

		// ColumnNames aus Konfiguration holen
		String[] columnNames = null;
		
		if (params != null)
		{
			// An editors setting keyed "<bookName>.editors" overrides the designer defaults, but
			// only if it is a String array.
			Object editors = params.get(dataBook.getName() + ".editors");
			
			if (editors instanceof String[])
			{
				columnNames = (String[]) editors;
			}
		}
		
		if (columnNames == null)
		{
			columnNames = getDesigner().getEditorColumnNames(dataBook.getRowDefinition());
		}
		
		// Both the configured and default lists are capped at 30 editors.
		if (columnNames.length > 30)
		{
			columnNames = ArrayUtil.truncate(columnNames, 30);
		}
		
		// Book für die die Suche gedacht ist
		String bookTitle = StringUtil.formatInitCap(dataBook.getName());
		
		IDataBook[] detailDataBooks = dataBook.getDetailDataBooks();
		for (IDataBook dataBookDetail : detailDataBooks)
		{
			initVisibleColums(dataBookDetail, params);
		}
		
		int pos = 0;
		
		// FormLayout
		UIFormLayout formLayout = new UIFormLayout();
		formLayout.putObject("fieldName", StringUtil.convertToMethodName("formLayout", name));
		formLayout.setMargins(new UIInsets(0, 0, 0, 0));
		
		UIPanel panel = new UIPanel();
		panel.putObject("fieldName", StringUtil.convertToMethodName("panel", name));		
		panel.setLayout(formLayout);
		
		// The editor group panel is only generated when cancelButton is false.
		if (!cancelButton)
		{
			// AdvancedFormLayout
			AdvancedFormLayout advancedFormLayout = new AdvancedFormLayout();
			advancedFormLayout.putObject("fieldName", StringUtil.convertToMethodName("advancedFormLayout", bookTitle));
			advancedFormLayout.setLabelPosition(labelPosition);
			
			// Bei Breakpoint das Position im Baugruppenmodus auf Label-Position oben setzen!
			if (labelPosition == LabelPosition.Left)
			{
				// With labels on the left, the compact layout puts them on top.
				advancedFormLayout.setLabelPositionMini(LabelPosition.Top);
			}
			
			// GroupPanel
			UIGroupPanel groupPanel = new UIGroupPanel();
			groupPanel.putObject("fieldName", StringUtil.convertToMethodName("groupPanel", bookTitle));
			groupPanel.setText(name);
			groupPanel.setLayout(advancedFormLayout);
			
			// The rows returned by the nested call are not needed because the group panel fills
			// exactly one outer row.
			generateForm(groupPanel, dataBook, columnNames, columns, 0);
			
			panel.add(groupPanel, formLayout.getConstraints(0, pos, -1, pos));
			
			pos++;
		}
		
		// Mode 1 shows detail books as navigation tables: one as a group panel, several as tabs;
		// with no details nothing is added.
		if (detailTables == 1)
		{
			// Einzelne Tabelle
			if (detailDataBooks.length == 1)
			{
				IDataBook dataBookDetail = detailDataBooks[0];
				String bookTitleDetail = StringUtil.formatInitCap(dataBookDetail.getName());
				
				// NavigationTable
				NavigationTable navigationTable = new NavigationTable();
				navigationTable.setDataBook(dataBookDetail);
				// Auto resize is only turned on for tables with at most three columns.
				navigationTable.setAutoResize(dataBookDetail.getRowDefinition().getColumnCount() <= 3);
				navigationTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);

				// FormLayout
				UIFormLayout formLayoutDetail = new UIFormLayout();
				formLayoutDetail.putObject("fieldName", StringUtil.convertToMethodName("formLayout", bookTitleDetail));
				formLayoutDetail.setMargins(10, 0, 0, 0);
				
				// GroupPanel
				UIGroupPanel dataBookGroupPanel = new UIGroupPanel();
				dataBookGroupPanel.putObject("fieldName", StringUtil.convertToMethodName("groupPanel", bookTitleDetail));
				dataBookGroupPanel.setText(bookTitleDetail);
				dataBookGroupPanel.setLayout(formLayoutDetail);
				dataBookGroupPanel.add(navigationTable, formLayoutDetail.getConstraints(0, 0, -1, -1));
				
				// The end row -1 lets the table stretch to the bottom of the form.
				panel.add(dataBookGroupPanel, formLayout.getConstraints(0, pos, -1, -1));	
			}
			// Mehrere Tabellen
			else if (detailDataBooks.length > 1)
			{
				UITabsetPanel tabsetPanel = new UITabsetPanel();
				tabsetPanel.putObject("fieldName", "tabsetPanelDetailTables");

				panel.add(tabsetPanel, formLayout.getConstraints(0, pos, -1, -1));
				
				// Tabelle für jeden Buchauftrag "erzeugen".
				for (IDataBook detailDataBook : detailDataBooks)
				{
					String subBookTitle = StringUtil.formatInitCap(detailDataBook.getName());
					
					NavigationTable navigationTable = new NavigationTable();
					navigationTable.setDataBook(detailDataBook);
					navigationTable.setAutoResize(detailDataBook.getRowDefinition().getColumnCount() <= 3);
					navigationTable.setMaximumSize(UIDesigner.MAX_TABLE_SIZE);
					
					// BorderLayout
					UIBorderLayout borderLayout = new UIBorderLayout();
					borderLayout.putObject("fieldName", StringUtil.convertToMethodName("borderLayout", detailDataBook.getName()));
					
					UIPanel subPanel = new UIPanel();
					subPanel.putObject("fieldName", StringUtil.convertToMethodName("panel", detailDataBook.getName()));
					subPanel.setLayout(borderLayout);
					subPanel.add(navigationTable, "Center");
					
					tabsetPanel.add(subPanel, subBookTitle);
				}
			}
			
			
		}
		else
		{
			// Child Books erzeugen
			for (IDataBook detailDataBook : detailDataBooks)
			{
				String detailDataBookName = StringUtil.formatInitCap(detailDataBook.getName());
				
				// AddButton für Subtabellen
				InsertButton newButton = new InsertButton();
				newButton.putObject("fieldName", StringUtil.convertToMethodName("insertButton", detailDataBook.getName()));
				newButton.setText(translate("Add") + " " + detailDataBookName);
				newButton.setImage(UIImage.getImage("ADD_SMALL"));
				newButton.setHorizontalAlignment(IAlignmentConstants.ALIGN_LEFT);
				newButton.setBorderOnMouseEntered(true);
				newButton.setMargins(2, 2, 2, 2);
				newButton.setDataBook(detailDataBook);
				
				ComponentTable componentTable = generateComponentTable(detailDataBook, null);
				
				UIFormLayout groupPanelLayout = new UIFormLayout();
				groupPanelLayout.putObject("fieldName", StringUtil.convertToMethodName("formLayout", detailDataBookName));
				
				UIGroupPanel dataBookGroupPanel = new UIGroupPanel();
				dataBookGroupPanel.putObject("fieldName", StringUtil.convertToMethodName("groupPanel", detailDataBookName));
				dataBookGroupPanel.setText(detailDataBookName);
				dataBookGroupPanel.setLayout(groupPanelLayout);
				dataBookGroupPanel.add(componentTable, groupPanelLayout.getConstraints(0, 0, -1, 0));
				dataBookGroupPanel.add(newButton, groupPanelLayout.getConstraints(0, 1));
				
				// This else branch is only entered when detailTables is not 1, so this check is
				// always true here and each detail group gets its own row.
				if (detailTables != 1)
				{
					panel.add(dataBookGroupPanel, formLayout.getConstraints(0, pos, -1, pos));	
					pos++;
				}
				else
				{
					panel.add(dataBookGroupPanel, formLayout.getConstraints(0, pos, -1, -1));	
					pos = -1;
				}
			}
		}
		
		return panel;
	}
}
