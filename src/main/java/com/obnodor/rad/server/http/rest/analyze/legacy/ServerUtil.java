package com.obnodor.rad.server.http.rest.analyze.legacy;

import com.obnodor.mobile.api.IMobileTableControl;
import com.obnodor.mobile.api.legacy.ClientUtil;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.application.ui.Component;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.Action;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.ActionItem;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor.CellEditor;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor.CheckBoxCellEditor;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor.ChoiceCellEditor;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor.DateCellEditor;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor.ImageCellEditor;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor.LinkedCellEditor;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor.NumberCellEditor;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor.TextCellEditor;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.DetailTable;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.PrimaryKey;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Table;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Value;
import com.obnodor.rad.ui.web.impl.WebImage;
import com.obnodor.rad.ui.web.impl.WebLauncher;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ImageUtil;
import com.obnodor.util.type.NumberUtil;
import com.obnodor.util.type.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIResource;
import jvx.rad.genui.component.UIButton;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.DataType;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.IImageViewer;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.celleditor.INumberCellEditor;
import jvx.rad.ui.celleditor.ITextCellEditor;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.control.ITable;
import jvx.rad.util.TranslationMap;

import java.util.Base64;

/**
 * The <code>ServerUtil</code> is used to help to bind components of the server with the mobile client.
 * 
 */
public final class ServerUtil extends ClientUtil
{
	
	/** the only instance. */
	private static ServerUtil instance;
	
	/**
	 * The size options for formatting binary (image) values.
	 */
	public enum DataOption
	{
		Original,
		
		Small,
		
		Medium,
		
		Large
	};
	
	/**
	 * The default decimal format for raw number values.
	 */
	private DecimalFormat decimalFormatDefault = null;
	
	/**
	 * Constructor of the only instance allowed.
	 */
	private ServerUtil()
	{
		super();
	}//ServerUtil()
	
	/**
	 * Method which return the current Instance.
	 * @return The only instance
	 */
	static synchronized ServerUtil getInstance()
	{
		// Lazily created, and guarded by synchronization so that only one shared instance exists.
		if (instance == null)
		{
			instance = new ServerUtil();
		}
		
		return instance;
	}//getInstance()
	
	
	
	/** GUI ********************************************************************************************/
	
	/**
	 * Receives the UI-Resource by id 
	 * 
	 * @param pLauncher the launcher
	 * @param pComponent the component
	 * @return the resource
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getComponentById(WebLauncher pLauncher, Component pComponent)
	{
		return (T)Util.getComponentById(pLauncher, pComponent.getComponentId(), false);
	}//getComponentById()

    /**
     * Receives the UI-Resource by id 
     * 
     * @param pLauncher the launcher
     * @param pComponent the component
     * @param pCheckPrefix check the prefix is needed
     * @return the resource
     */
	@SuppressWarnings("unchecked")
	public static <T> T getComponentById(WebLauncher pLauncher, Component pComponent, boolean pCheckPrefix)
	{
		return (T)Util.getComponentById(pLauncher, pComponent.getComponentId(), pCheckPrefix);
	}//getComponentById()

	/**
	 * Converts the given buttons to action items, if no action with the same id is already contained.
	 * 
	 * @param pButtons the buttons
	 * @param pItems the list of action items
	 */
	public static void convertToActionItems(Collection<IButton> pButtons, List<ActionItem> pItems)
	{
		if (pButtons != null)
		{
			String sId;
			ActionItem actionItem;
			Boolean bShowAsButton;
			
			for (IButton button : pButtons)
			{
				sId = Util.getComponentId(button);

				// Optional flag whether the action is shown as button.
				bShowAsButton = (Boolean)((UIComponent)button).getObject("Mobile.showActionAsButton");
				
				// The first button with a given id wins. Buttons found later with the same id,
				// such as assigned ones, are skipped.
				if (indexOfAction(pItems, sId) < 0)
				{
					actionItem = new ActionItem();
					actionItem.setImage(Util.getImageName(button));

					actionItem.setAction(new Action(sId, ((IButton)button.getResource()).getText()));
					if (bShowAsButton != null)
					{
						actionItem.setShowActionAsButton(bShowAsButton);
					}
					
					pItems.add(actionItem);
				}
			}
		}
	}//convertToActionItems()
	
	/**
	 * Gets the index of the action with the given component id.
	 * 
	 * @param pItems the action items
	 * @param pComponentId the component id
	 * @return the index or <code>-1</code> if not found
	 */
	private static int indexOfAction(List<ActionItem> pItems, String pComponentId)
	{
		int cnt = pItems.size();
		
		for (int i = 0; i < cnt; i++)
		{
			// Throws NullPointerException for an item without an action or a null id.
			if (pComponentId.equals(pItems.get(i).getAction().getComponentId()))
			{
				return i;
			}
		}
		
		return -1;
	}//indexOfAction();

	/**
	 * Creates the cell editor description for the given column.
	 * 
	 * @param pLauncher the launcher
	 * @param pRow the row
	 * @param pColumnName the column name
	 * @param pDataType the data type
	 * @param bLoadData <code>true</code> to load the allowed values of linked cell editors
	 * @return the cell editor
	 * @throws ModelException if accessing the data fails
	 */
	public static CellEditor createCellEditor(MobileLauncher pLauncher, IDataRow pRow, String pColumnName, IDataType pDataType, boolean bLoadData) throws ModelException
	{
		ICellEditor cellEditor = getCellEditor(pRow, pColumnName, pDataType);

		// Create the best cell editor.
		if (cellEditor instanceof ITextCellEditor)
		{
			ITextCellEditor editor = (ITextCellEditor)cellEditor;
			
			TextCellEditor textEditor = new TextCellEditor();
			textEditor.setContentType(editor.getContentType());

			if (pDataType instanceof DataType)
			{
				textEditor.setLength(((DataType)pDataType).getSize());
			}
			
			return textEditor;
		}
		else if (cellEditor instanceof IChoiceCellEditor)
		{
			IChoiceCellEditor editor = (IChoiceCellEditor)cellEditor;
			ChoiceCellEditor choiceEditor = new ChoiceCellEditor();
			
			Object[] oAllowedValues = editor.getAllowedValues();
			if (oAllowedValues != null)
			{
				choiceEditor.setAllowedValues(new ArrayUtil(oAllowedValues));
			}

			String[] sImages = editor.getImageNames();
			if (sImages != null)
			{
				for (int i = 0; i < sImages.length; i++)
				{
					// Mapped image names replace the originals in place, which changes the array
					// returned by the editor.
					if (WebImage.getImageMapping(sImages[i]) != null)
					{
						sImages[i] = WebImage.getImageMapping(sImages[i]);
					}
				}

				choiceEditor.setImageNames(new ArrayUtil(sImages));
			}
			
			String sImage = editor.getDefaultImageName();
			if (WebImage.getImageMapping(sImage) != null)
			{
				sImage = WebImage.getImageMapping(sImage);
			}
			choiceEditor.setDefaultImageName(sImage);

			return choiceEditor;
		}
		else if (cellEditor instanceof IDateCellEditor)
		{
			IDateCellEditor editor = (IDateCellEditor)cellEditor;

			TimeZone timeZone = editor.getTimeZone();
			Locale locale = editor.getLocale();
			
			DateCellEditor dateEditor = new DateCellEditor();
			dateEditor.setDateFormat(editor.getDateFormat());
			dateEditor.setTimeZoneCode(timeZone == null ? null : timeZone.getID());
			dateEditor.setLanguageCode(locale == null ? null : locale.getLanguage());
			
			return dateEditor;
		}
		else if (cellEditor instanceof INumberCellEditor)
		{
			INumberCellEditor editor = (INumberCellEditor)cellEditor;

			Locale locale = editor.getLocale();

			NumberCellEditor numberEditor = new NumberCellEditor();
			numberEditor.setNumberFormat(editor.getNumberFormat());
			numberEditor.setLanguageCode(locale == null ? null : locale.getLanguage());
			
			if (pDataType instanceof BigDecimalDataType)
			{
				BigDecimalDataType dataType = (BigDecimalDataType)pDataType;
				
				numberEditor.setLength(dataType.getSize());
				numberEditor.setPrecision(dataType.getPrecision());
				numberEditor.setScale(dataType.getScale());
				numberEditor.setSigned(dataType.isSigned());
			}
			
			return numberEditor;
		}
		else if (cellEditor instanceof ILinkedCellEditor)
		{
			ILinkedCellEditor editor = (ILinkedCellEditor)cellEditor;

			LinkedCellEditor linkedEditor = new LinkedCellEditor();
			// Only the edited column itself is shown as visible column of the linked editor.
			linkedEditor.setVisibleColumns(new ArrayUtil(new String[]{pColumnName}));

			ReferenceDefinition linkReference = editor.getLinkReference();
			String[] sReferencedColumns = linkReference.getReferencedColumnNames();
			
			if (bLoadData)
			{
    			IDataBook dbReferenced = linkReference.getReferencedDataBook();
    			// fetchAll runs before getRowCount, so the allowed values include every referenced
    			// row. This can be costly for large books, which is why it depends on bLoadData.
    			dbReferenced.fetchAll();
    			
    			List<Object[]> liAllowedValues = new ArrayUtil();
    			
    			// Each allowed row holds the formatted values of the referenced columns, in the
    			// same order as getReferencedColumnNames.
    			ServerUtil util = new ServerUtil();
    			IDataType[] dataTypes = new IDataType[sReferencedColumns.length];
                IRowDefinition rowdef = dbReferenced.getRowDefinition();
    			for (int i = 0; i < sReferencedColumns.length; i++)
    			{
    			    dataTypes[i] = rowdef.getColumnDefinition(sReferencedColumns[i]).getDataType();
    			}
    			
    			IDataRow row;
    			Object[] oValues;
    			int anz = dbReferenced.getRowCount();
    			for (int i = 0; i < anz; i++)
    			{
    				row = dbReferenced.getDataRow(i);
    				
    				oValues = new Object[sReferencedColumns.length];
    				for (int j = 0; j < sReferencedColumns.length; j++)
    				{
    					oValues[j] = util.formatString(pLauncher, row, sReferencedColumns[j], dataTypes[j], DataOption.Small);
    				}
    				
    				liAllowedValues.add(oValues);
    			}
    			
    			linkedEditor.setAllowedValues(liAllowedValues);
			}
			
			linkedEditor.setColumnNames(new ArrayUtil(linkReference.getColumnNames()));
			
			return linkedEditor;
		}
		else if (cellEditor instanceof IImageViewer)
		{
			IImageViewer editor = (IImageViewer)cellEditor;
			
			ImageCellEditor imageEditor = new ImageCellEditor();

			String sImage = editor.getDefaultImageName();
			if (WebImage.getImageMapping(sImage) != null)
			{
				sImage = WebImage.getImageMapping(sImage);
			}
			
			imageEditor.setDefaultImageName(sImage);
			
			return imageEditor;
		}
		else if (cellEditor instanceof ICheckBoxCellEditor)
		{
			ICheckBoxCellEditor editor = (ICheckBoxCellEditor)cellEditor;
			CheckBoxCellEditor checkEditor = new CheckBoxCellEditor();
			
			checkEditor.setSelectedValue(editor.getSelectedValue());
			checkEditor.setDeselectedValue(editor.getDeselectedValue());
			checkEditor.setText(editor.getText());
			
			return checkEditor;
		}
		
		// Editors of any other kind, and a null editor, fall back to a single-line plain text
		// editor.
		TextCellEditor textEditor = new TextCellEditor();
		textEditor.setContentType("text/plain;singleline");
		
		return textEditor;
	}//createCellEditor()
	
	/**
	 * Tries to receive the valid cell editor.
	 * 
	 * @param pRow the row
	 * @param pColumnName the column name
	 * @param pDataType a data type
	 * @return the cell editor
	 */
	public static ICellEditor getCellEditor(IDataRow pRow, String pColumnName, IDataType pDataType)
	{
		ICellEditor cellEditor = null;
		
		if (pRow != null)
		{
    		IControl[] ctrl = (pRow).getControls();
    		if (ctrl != null)
    		{
    			// No loop exit: if several editors are bound to the column, the cell editor of the
    			// last one wins, and it may be null.
    			for (int i = 0; i < ctrl.length; i++)
    			{
    				if (ctrl[i] instanceof IEditor)
    				{
    					IEditor editor = (IEditor)ctrl[i];
    					
    					if (pColumnName.equals(editor.getColumnName()))
    					{
    						cellEditor = editor.getCellEditor();
    					}
    				}
    			}
    		}
		}
		
		// Also reached when the bound editor has no cell editor of its own.
		if (cellEditor == null)
		{
			cellEditor = Util.getDataTypeCellEditor(pDataType);
		}
		
		return cellEditor;
	}//getCellEditor()
	
	/**
	 * Selects the rows of all master books of the given book with the given primary keys.
	 * 
	 * @param pLauncher the launcher
	 * @param pPrimaryKeys the primary keys of the master tables
	 * @param pBook the book
	 * @param pValues the values
	 * @throws Exception if a table wasn't found or a row couldn't be selected
	 */
	public static void selectRows(MobileLauncher pLauncher, List<PrimaryKey> pPrimaryKeys, IDataBook pBook, List<? extends Value> pValues) throws Exception
	{
		// Keyed by identity, so two book objects that are equal but distinct stay separate
		// entries.
		final IdentityHashMap<IDataBook, PrimaryKey> hmpKeys = new IdentityHashMap<IDataBook, PrimaryKey>();
		
		PrimaryKey pk;
		ITable table;
		IDataBook book;
		
		// Wir müssen die Bücher den PKs zuordnen.
		int iPKCount = (pPrimaryKeys != null ? pPrimaryKeys.size() : 0);
		int cnt = iPKCount;
		for (int i = 0; i < cnt; i++)
		{
			pk = pPrimaryKeys.get(i);

			// The cast fails with ClassCastException if the component exists but is not a table.
			table = (ITable)pLauncher.getComponentByName(pk.getComponentId());
			
			if (table == null)
			{
				throw new IllegalArgumentException("Can't find a table with id " + pk.getComponentId());
			}
			
			book = table.getDataBook();
			
			hmpKeys.put(book, pk);
		}
		
		// Wir müssen vorher die Bücher in die Richtige Anordnung bekommen!!!
		List<IDataBook> liBooks = new ArrayUtil();
		
		// Adds the master chain from the topmost master down to the direct master, so each master
		// row is selected before the detail rows that depend on it.
		orderBooks(liBooks, pBook.getMasterReference());
		
		// Every master in the chain needs exactly one key. The lookup below fails for any book
		// that has no key.
		if (liBooks.size() != iPKCount)
		{
			throw new IllegalArgumentException("Number of primary keys don't match number of master references!");
		}

		PrimaryKey key;
		for (IDataBook dataBook : liBooks)
		{
			key = hmpKeys.get(dataBook);
			
			if (key == null)
			{
				throw new Exception("It's not possible to select the row of '" + dataBook.getName() + "' because PK was not set!");
			}
			
			selectRow(dataBook, key.getValues(), null);
		}
	}//selectRows()
	
	/**
	 * Adds all master books of the given reference, the topmost master first.
	 * 
	 * @param pBooks the list of books
	 * @param pMasterReference the master reference
	 */
	private static void orderBooks(List<IDataBook> pBooks, ReferenceDefinition pMasterReference)
	{
		if (pMasterReference != null)
		{
			IDataBook book = pMasterReference.getReferencedDataBook();
			// Each referenced master is inserted at the front, so the topmost master ends up at
			// index 0. A cycle in the master references would recurse without end.
			pBooks.add(0, book);
			
			orderBooks(pBooks, book.getMasterReference());
		}
	}//orderBooks()

	/**
	 * Selects the row with the given primary key.
	 * 
	 * @param pBook the book
	 * @param pPK the primary key
	 * @throws ModelException if row not found
	 */
	public static void selectRow(IDataBook pBook, PrimaryKey pPK) throws ModelException
	{
		List<Value> liPKValues;

		if (pPK != null)
		{
			liPKValues = pPK.getValues();
		}
		else
		{
			liPKValues = null;
		}
		
		selectRow(pBook, liPKValues, null);
	}//selectRow();
	
	/**
	 * Selects the row with the given values.
	 * 
	 * @param pBook the book
	 * @param pValues the values
	 * @throws ModelException if row not found
	 */
	public static void selectRow(IDataBook pBook, List<? extends Value> pValues) throws ModelException
	{
		selectRow(pBook, pValues, null);
	}//selectRow();

	/**
	 * Select the Row in the databook.
	 * 
	 * @param pBook the book
	 * @param pOldValues the old values
	 * @param pNewValues the new values, used if no old values are given
	 * @throws ModelException if row not found
	 */
	public static void selectRow(IDataBook pBook, List<? extends Value> pOldValues, List<? extends Value> pNewValues) throws ModelException
	{
		String[] sPKCols = pBook.getRowDefinition().getPrimaryKeyColumnNames();
		// A book without primary key columns is matched on all of its columns.
		if (sPKCols == null || sPKCols.length == 0)
		{
			sPKCols = pBook.getRowDefinition().getColumnNames();
		}
		Object o = null;
		int iPos = -1;

		List<? extends Value> liValues;
		// An empty list of old values counts as missing, so the new values are used, for example
		// for a row the client has just inserted.
		if (pOldValues != null && !pOldValues.isEmpty())
		{
			liValues = pOldValues;
		}
		else
		{
			liValues = pNewValues;
		}
		
		if (liValues != null)
		{
			for (Value value : liValues)
			{
				if (ArrayUtil.contains(sPKCols, value.getColumnName()))
				{
					ICondition condPKCell = new Equals(value.getColumnName(), value.getValue());
					if (o == null)
					{
						o = condPKCell;
					}
					else
					{
						o = ((ICondition)o).and(condPKCell);
					}
				}
			}
			
			if (o != null)
			{
				// Search the position of the row!.
				iPos = pBook.searchNext((ICondition)o);
			}
		}

		// This also throws when no value named a key column, because o stays null in that case.
		if (iPos < 0)
		{
			throw new ModelException("Row not found in databook, with [" +  o + "]");
		}
		else if (pBook.getSelectedRow() != iPos)
		{
            // Only called when the selection actually changes; if the row is already selected,
            // nothing happens.
			pBook.setSelectedRow(iPos);
		}
	}//selectRow()
	
	/**
	 * Creates the table description for the given table.
	 * 
	 * @param pLauncher the launcher
	 * @param pTable the table
	 * @param pAddData <code>true</code> insert all data, <code>false</code> only metadata, no data
	 * @param pAddCellEditorData <code>true</code> to load the allowed values of linked cell editors
	 * @return a table
	 * @throws ModelException if accessing the data fails
	 */
	public static Table createTable(MobileLauncher pLauncher, ITable pTable, boolean pAddData, boolean pAddCellEditorData) throws ModelException
	{
		Table table = new Table();

		table.setComponentId(Util.getComponentId(pTable));
		table.setTitle(Util.translate(pLauncher, StringUtil.formatInitCap(StringUtil.convertMemberNameToText((pTable.getDataBook().getName())))));

		IDataBook book = pTable.getDataBook();
		
		table.setInsertEnabled(book.isInsertAllowed());
		table.setUpdateEnabled(book.isUpdateAllowed());
		table.setDeleteEnabled(book.isDeleteAllowed());
		
		// Wir holen vom Buch alle detail-Buecher
		IDataBook[] liBooks = book.getDetailDataBooks();
		if (liBooks != null)
		{
			List<DetailTable> liDetail = new ArrayUtil(); 
			
			ReferenceDefinition ref;

			for (IDataBook dbDetail : liBooks)
			{
				// Check, ob in dem buch ein table existiert
				IControl[] controls = dbDetail.getControls();
				if (controls != null)
				{
					int anz = controls.length;
					for (int i = 0; i < anz; i++)
					{
						if (controls[i] instanceof ITable)
						{
							ref = dbDetail.getMasterReference();

							DetailTable detailTable = new DetailTable();
							detailTable.setDisplayName(Util.translate(pLauncher, StringUtil.formatInitCap(StringUtil.convertMemberNameToText(dbDetail.getName()))));
							detailTable.setComponentId(Util.getComponentId((ITable)controls[i]));
							detailTable.setColumnNames(ref.getColumnNames());
							detailTable.setColumnNamesMaster(ref.getReferencedColumnNames());
							
							liDetail.add((detailTable));
							
							// beende die Schleife
							i = anz;
						}
					}
				}
			}

			if (!liDetail.isEmpty())
			{
				table.setDetailTables(liDetail);
			}
		}
		
		table.setActions(searchActions(pTable));

		RowDefinition rowdefi = (RowDefinition)book.getRowDefinition(); 
		
		String[] sColumns = rowdefi.getPrimaryKeyColumnNames();
		if (sColumns != null && sColumns.length > 0)
		{
			table.setPrimaryKeyColumns(new ArrayUtil(sColumns));
		}
		else
		{
		    table.setPrimaryKeyColumns(new ArrayUtil(rowdefi.getColumnNames()));
		}
		
		sColumns = rowdefi.getColumnView(IMobileTableControl.class).getColumnNames();
		if (sColumns != null && sColumns.length > 0)
		{
			table.setVisibleColumns(new ArrayUtil(sColumns));
		}

		table.setOverviewColumns(getOverviewColumns(book));
		
		List<String> liVisibleColumns = table.getVisibleColumns();
		List<String> liOverviewColumns = table.getOverviewColumns();
		
		List<String> liLabels = new ArrayUtil();
		
		TranslationMap translationMap = pTable.getTranslation();
		if (translationMap == null && pTable instanceof UIResource)
		{
			// Falls back to the translation of the wrapped resource, then to the launcher's map.
			// Labels stay untranslated only if all three are null.
			translationMap = ((ITable)((UIResource)pTable).getUIResource()).getTranslation();
		}
		
		if (translationMap == null)
		{
			translationMap = Util.getTranslationMap(pLauncher);
		}

		
		List<String> liValidColumns = new ArrayUtil();
		List<IDataType> liDataTypes = new ArrayUtil();

		IControl[] controls = book.getControls();
		ColumnDefinition coldefi;
		IDataType dataType;
		
		int anz = rowdefi.getColumnCount();
		for (int i = 0; i < anz; i++)
		{
			coldefi = rowdefi.getColumnDefinition(i);
			dataType = coldefi.getDataType();
			
			// columns with type identifier 2000 are not transferred
			if (dataType.getTypeIdentifier() != Types.JAVA_OBJECT)
			{
				liValidColumns.add(coldefi.getName());
				liDataTypes.add(dataType);
				
				Cell cell = new Cell();
				
				String label;
				if (translationMap != null)
				{
					label = translationMap.translate(coldefi.getLabel());
				}
				else
				{
					label = coldefi.getLabel();
				}
				
				liLabels.add(label);
				
				cell.setColumnName(coldefi.getName());
				
				cell.setEditable(isEditable(coldefi, controls));
				cell.setNullable(coldefi.isNullable());
				cell.setDataTypeIdentifier(dataType.getTypeIdentifier());
				
				// Wenn es ein versteckte Spalte ist, dann kopiere den CellEditor und vergib keine Options. 
				String sColName = coldefi.getName();
				// Visible columns, and columns absent from the overview, get an editor based only
				// on the data type. Only hidden overview columns use the book's controls to look
				// up their editor.
				if ((liVisibleColumns != null && liVisibleColumns.contains(sColName)) || liOverviewColumns == null || !liOverviewColumns.contains(sColName))
				{
					cell.setCellEditor(createCellEditor(pLauncher, null, sColName, dataType, pAddCellEditorData));					
				}
				else
				{
					cell.setCellEditor(createCellEditor(pLauncher, book, sColName, dataType, pAddCellEditorData));					
				}
				
				table.addCell(cell);
			}
		}
		
		table.setLabels(liLabels);
		
		// Prüfe, ob die erste Spalte eine ChoiceCellEditor ist. Ist dieser dann pruefe ob weitere im Frage kommen.
		// Ansonsten mache aus der 2ten spalte die Erste.
		if (sColumns != null && sColumns.length > 0)
		{
			List<Cell> liCells = table.getCells();
			ColumnDefinition colDefi;
			int iColPos = 0;
			boolean bInvalid;
			// Moves the first visible column that exists and has no choice editor to the front,
			// e.g. [choice, name] becomes [name, choice]. If all columns are unsuitable, the order
			// stays as it is.
			do
			{
				bInvalid = false;
				
				// Welche Spalte ist es
				int iColIdx = liValidColumns.indexOf(sColumns[iColPos]);
				if (iColIdx >= 0)
				{
					colDefi = rowdefi.getColumnDefinition(sColumns[iColPos]);
					// liCells holds only the transferred columns, in the same order as
					// liValidColumns.
					bInvalid = liCells.get(iColIdx).getCellEditor().isCellEditor("ChoiceCellEditor");
				}
				else
				{
					bInvalid = true;
				}
				
				if (!bInvalid && iColPos > 0)
				{
					String sColumn = sColumns[iColPos];
					
					// verschiebe die erste gültige Spalte an die erste Stelle.
					sColumns = ArrayUtil.remove(sColumns, iColPos);
					
					sColumns = ArrayUtil.add(sColumns, 0, sColumn);
					table.setVisibleColumns(new ArrayUtil(sColumns));
				}
				
				iColPos++;
			}
			while (bInvalid && iColPos < sColumns.length); 
		}

		if (pAddData)
		{
			// Buch holen
			book.fetchAll();
    		
    		// markieren
    		table.setSelectedRow(book.getSelectedRow());
    		
    		sColumns = liValidColumns.toArray(new String[liValidColumns.size()]);
    		IDataType[] dataTypes = liDataTypes.toArray(new IDataType[liDataTypes.size()]);
    		
    		// A fresh instance is used here instead of the shared one, so the lazily created
    		// decimal format is not shared between callers.
    		ServerUtil util = new ServerUtil();
    		
    		int anz1 = book.getRowCount();
    		for (int i = 0; i < anz1; i++)
    		{
    			table.addRow(createRow(util, pLauncher, book.getDataRow(i), sColumns, dataTypes, DataOption.Small));
    		}
		}
		
		return table;
	}//createTable()

	/**
	 * Creates the formatted values of the given row.
	 * 
	 * @param pUtil the util used for formatting
	 * @param pLauncher the launcher
	 * @param pRow the row
	 * @param pColumns the column names
	 * @param pDataTypes the data types of the columns
	 * @param pDataOption the data option
	 * @return the formatted values
	 * @throws ModelException if accessing the data fails
	 */
	private static Object[] createRow(ServerUtil pUtil, MobileLauncher pLauncher, IDataRow pRow, String[] pColumns, IDataType[] pDataTypes, DataOption pDataOption) throws ModelException
	{
		Object[] oValues = new Object[pColumns.length];
		
		for (int i = 0; i < pColumns.length; i++)
		{
			oValues[i] = pUtil.formatString(pLauncher, pRow, pColumns[i], pDataTypes[i], pDataOption);
		}
		
		return oValues;
	}//createRow()
	
	/**
	 * Creates a row creator for the given cells.
	 * 
	 * @param pLauncher the launcher
	 * @param pBook the book
	 * @param pCells the cells
	 * @return the row creator
	 * @throws ModelException if a column definition wasn't found
	 */
	public static RowCreator createRowCreator(MobileLauncher pLauncher, IDataBook pBook, List<Cell> pCells) throws ModelException
	{
	    IRowDefinition rowdef = pBook.getRowDefinition();
        
	    // Columns and data types keep the order of the cells. A column missing from the book makes
	    // getColumnDefinition throw a ModelException.
	    String[] saColumns = new String[pCells.size()];
		IDataType[] dataTypes = new IDataType[saColumns.length];
		
		for (int i = 0; i < saColumns.length; i++)
		{
			saColumns[i] = pCells.get(i).getColumnName();
			dataTypes[i] = rowdef.getColumnDefinition(saColumns[i]).getDataType();
		}

		return new RowCreator(pLauncher, saColumns, dataTypes);
	}//createRowCreator()
	
	/**
	 * Searches all actions of the given table.
	 * 
	 * @param pTable the table
	 * @return the action items
	 */
	private static List<ActionItem> searchActions(ITable pTable)
	{
		List<ActionItem> liActions = new ArrayUtil();

		Collection<IButton> liButtons = searchButtons(pTable.getDataBook());
		
		// Convert to action items
		convertToActionItems(liButtons, liActions);

		List<IButton> liAssingendButtons = getAssignedButtons(pTable);
		
		convertToActionItems(liAssingendButtons, liActions);
		
		return liActions;
	}//searchActions()
	
	/**
	 * Formats value to table string according to data type.
	 * 
	 * @param pLauncher the launcher
	 * @param pRow the row
	 * @param pColumn the column name
	 * @param pDataType the data type
	 * @return string which can be presented to user without any conversion
	 * @throws ModelException
	 */
	public static Object formatTableValue(MobileLauncher pLauncher, IDataRow pRow, String pColumn, IDataType pDataType) throws ModelException
	{
		return getInstance().formatString(pLauncher, pRow, pColumn, pDataType, DataOption.Small);
	}//formatTableValue()

	/**
	 * Formats value to form string according to data type.
	 * 
	 * @param pLauncher the launcher
	 * @param pRow the row
	 * @param pColumn the column name
	 * @param pDataType the data type
	 * @return string which can be presented to user without any conversion
	 * @throws ModelException
	 */
	public static Object formatFormValue(MobileLauncher pLauncher, IDataRow pRow, String pColumn, IDataType pDataType) throws ModelException
	{
		return getInstance().formatString(pLauncher, pRow, pColumn, pDataType, DataOption.Small);
	}//formatFormValue()
	
	/**
	 * Formats value to form string according to data type.
	 * 
	 * @param pLauncher the launcher
	 * @param pRow the row
	 * @param pColumn the column name
	 * @param pDataType the data type
	 * @return string which can be presented to user without any conversion
	 * @throws ModelException
	 */
	public static Object formatValue(MobileLauncher pLauncher, IDataRow pRow, String pColumn, IDataType pDataType) throws ModelException
	{
		return getInstance().formatString(pLauncher, pRow, pColumn, pDataType, DataOption.Original);
	}//formatValue();
	
	/**
	 * Formats value to raw data string.
	 * 
	 * @param pRow the row
	 * @param pColumn the column name
	 * @param pDataType the data type
	 * @return string which can be presented to user without any conversion
	 * @throws ModelException
	 */
	public static Object formatRawValue(IDataRow pRow, String pColumn, IDataType pDataType) throws ModelException
	{
		return getInstance().formatRawString(pRow, pColumn, pDataType);
	}//formatRawValue()

	/**
	 * Formats value to string according to data type.
	 * 
	 * @param pLauncher the launcher
	 * @param pRow the row
	 * @param pColumn the column name
	 * @param pDataType the data type
	 * @param pDataOption the size option for binary image values
	 * @return string which can be presented to user without any conversion
	 * @throws ModelException
	 */
	private Object formatString(MobileLauncher pLauncher, IDataRow pRow, String pColumn, IDataType pDataType, DataOption pDataOption) throws ModelException
	{
		// binary
		if (pDataType.getTypeIdentifier() == Types.BINARY)
		{
			// A RemoteFileHandle is read into its content here, so binary columns are handled as
			// bytes even when the row holds a file handle.
			Object oValue = convertValue(pRow.getValue(pColumn));
			
			// Original returns the stored bytes untouched. Every other option tries to scale the
			// image first, and a value that is not a byte array is returned as it is.
			if (pDataOption != DataOption.Original && oValue instanceof byte[])
			{
    			ImageUtil.ImageFormat format = ImageUtil.getImageFormat((byte[])oValue);
    			
    			String sFormat;
    			// Only BMP, JPG, TIFF and PNG are rescaled, and the matching format name is passed
    			// to the scaler; any other format keeps sFormat null, so the bytes are returned
    			// unscaled.
    			switch (format)
    			{
	    			case BMP :
	    				sFormat = "bmp";
	    				break;
	    			case JPG :
	    				sFormat = "jpg";
	    				break;
	    			case TIFF :
	    				sFormat = "tif";
	    				break;
	    			case PNG :
	    				sFormat = "png";
	    				break;
	    			default:
	    				sFormat = null;
    			}
    			
    			if (sFormat != null)
    			{
        			ByteArrayOutputStream bos = new ByteArrayOutputStream();
        			int iWidth;
        			int iHeight;
        			
        			switch (pDataOption)
        			{
        				case Small :
        					iWidth  = pLauncher.getStartupRequest().getThumbnailWidth();
        					iHeight = pLauncher.getStartupRequest().getThumbnailHeight();
        					
        					// A startup request without a positive thumbnail size falls back to
        					// 90x90. Width and height are checked separately, so a request of
        					// 0x120 becomes 90x120.
        					if (iWidth <= 0)
        					{
        						iWidth = 90;
        					}
        					if (iHeight <= 0)
        					{
        						iHeight = 90;
        					}
        					break;
        				case Medium :
        					iWidth  = 800;
        					iHeight = 600;
        					break;
        				case Large :
        					iWidth  = 1024;
        					iHeight = 768;
        					break;
        				// Original never reaches this switch because the outer check excludes it,
        				// so this branch only triggers if a new option is added to DataOption.
        				default :
        					throw new IllegalArgumentException("Type '" + pDataOption + "' is not supported!");
        			}
        			
        			try
        			{
            			// If scaling fails, the exception is only logged at debug level and oValue
            			// still holds the original bytes, so the client receives the full image
            			// instead of a thumbnail.
            			ImageUtil.createScaledImage(new ByteArrayInputStream((byte[])oValue), iWidth, iHeight, true, bos, sFormat);
            			
            			oValue = bos.toByteArray();
        			}
        			catch (Exception e)
        			{
        				// The thumbnail couldn't be created, send original.
        				LoggerFactory.getInstance(Util.class).debug(e);
        			}
        			finally
        			{
        				CommonUtil.close(bos);
        			}
    			}
			}
			
			return oValue;
		}
		// timestamp
		else if (pDataType.getTypeIdentifier() == Types.TIMESTAMP)
		{
		    ICellEditor ced = Util.getDataTypeCellEditor(pDataType);

		    // The format comes from the data type's default editor, not from any editor bound to
		    // the column. Without a date editor, the row's own string conversion is used.
		    if (ced instanceof IDateCellEditor)
		    {
        		DateUtil dateUtil = new DateUtil(((IDateCellEditor)ced).getDateFormat());

        		return dateUtil.format((Date)pRow.getValue(pColumn));
        	}
		    else
		    {
		        return pRow.getValueAsString(pColumn);
		    }
		}
		// decimal
		else if (pDataType.getTypeIdentifier() == Types.DECIMAL)
		{
		    ICellEditor ced = Util.getDataTypeCellEditor(pDataType);

            if (ced instanceof INumberCellEditor)
            {
                NumberUtil numberUtil = new NumberUtil(((INumberCellEditor)ced).getNumberFormat());

                return numberUtil.format((Number)pRow.getValue(pColumn));
            }
            else
            {
                return pRow.getValueAsString(pColumn);
            }
		}
		else
		{
			return pRow.getValueAsString(pColumn);
		}
	}//formatString()
	
	/**
	 * Formats value to raw data string: dates as milliseconds, numbers with english symbols.
	 * 
	 * @param pRow the row
	 * @param pColumn the column name
	 * @param pDataType the data type
	 * @return the raw string or <code>null</code>
	 * @throws ModelException if accessing the value fails
	 */
	private synchronized String formatRawString(IDataRow pRow, String pColumn, IDataType pDataType) throws ModelException
	{
		String sReturn = null;
		
		// timestamp
		if (pDataType.getTypeIdentifier() == Types.TIMESTAMP)
		{
			Date dValue = (Date)pRow.getValue(pColumn);
			
			if (dValue != null)
			{
				// Dates are sent as epoch milliseconds, so the output does not depend on any
				// format, time zone or locale.
				sReturn = dValue.getTime() + "";
			}
		}
		// decimal
		else if (pDataType.getTypeIdentifier() == Types.DECIMAL)
		{
			Number nValue = (Number)pRow.getValue(pColumn);
			
			if (nValue != null)
			{
				if (decimalFormatDefault == null)
				{
					// Built once per instance and then reused. ENGLISH symbols always give a dot
					// as decimal separator, and "0.##" keeps at most two fraction digits without
					// padding, e.g. 1234.5 gives "1234.5" and 2.345 gives "2.35" (HALF_EVEN).
					decimalFormatDefault = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
				}
				sReturn = decimalFormatDefault.format(nValue);
			}
		}
		
		// Returns null for a null value and for every type other than timestamp (93) and decimal
		// (3).
		return sReturn;
	}//formatRawString()
	
	/**
	 * Sets the parsed value in the given book.
	 * 
	 * @param pLauncher the launcher
	 * @param pBook the book
	 * @param pValue the value
	 * @throws ModelException if setting the value fails
	 */
	public static void setValue(MobileLauncher pLauncher, IDataBook pBook, Value pValue) throws ModelException
	{
		String sColumn = pValue.getColumnName();
		
		IDataType dataType = pBook.getRowDefinition().getColumnDefinition(sColumn).getDataType();
		
		pBook.setValue(sColumn, getInstance().parseValue(pLauncher, dataType, pValue.getValue()));
	}//setValue()
	
	/**
	 * 
	 * Convert a unconvertedValue o a dataType format, if it is possible and necessary.
	 * 
	 * @param pLauncher the launcher 
	 * @param pDataType the data type
	 * @param pUnconvertedValue the unconverted value
	 * @return the value, or unchanged value.
	 * @throws ModelException 
	 */
	public Object parseValue(MobileLauncher pLauncher, IDataType pDataType, Object pUnconvertedValue) throws ModelException
	{
		if (pUnconvertedValue instanceof String)
		{
			String stringValue = (String)pUnconvertedValue;
			// binary
			if (pDataType.getTypeIdentifier() == Types.BINARY)
			{
				try
				{
					return Base64.getMimeDecoder().decode(stringValue);
				}
				catch (Throwable e)
				{
					return pUnconvertedValue;
				}
			}
			// timestamp
			else if (pDataType.getTypeIdentifier() == Types.TIMESTAMP)
			{
			    ICellEditor ced = Util.getDataTypeCellEditor(pDataType);

			    if (ced instanceof IDateCellEditor)
			    {
			        DateUtil dateUtil = new DateUtil(((IDateCellEditor)ced).getDateFormat());
    				// Strict checking rejects input that only partly matches the editor's format,
    				// and a rejected value is passed on unparsed.
    				dateUtil.setStrictFormatCheck(true);
    				
    				try
    				{
    					return dateUtil.parse(stringValue);
    				}
    				catch (Exception e)
    				{
    					return pUnconvertedValue;
    				}
			    }
			}
			// decimal
			else if (pDataType.getTypeIdentifier() == Types.DECIMAL)
			{
			    ICellEditor ced = Util.getDataTypeCellEditor(pDataType);

			    if (ced instanceof INumberCellEditor)
			    {
    				NumberUtil numberUtil = new NumberUtil(((INumberCellEditor)ced).getNumberFormat());
    				try
    				{
    					return numberUtil.parse(stringValue);
    				}
    				catch (Exception e)
    				{
    					return pUnconvertedValue;
    				}
			    }
			}
		}

		// Values that are not strings, and strings for types without a matching editor, are passed
		// through unchanged.
		return pUnconvertedValue;
	}//parseValue()

    /**
     * Check, if is ediatble or read-only.
     * 
     * @param pDefinition the column definition
     * @param pControls the controls
     * @return <code>true</code> if editable, <code>false</code> otherwise
     */
	public static boolean isEditable(ColumnDefinition pDefinition, IControl[] pControls)
	{
		String sColumnName;

		if (pDefinition.isReadOnly())
		{
		    return false;
		}
		else if (pControls != null)
		{
			sColumnName = pDefinition.getName();
			
			int anzj = pControls.length;
			for (int j = 0; j < anzj; j++)
			{
				IControl ctrl = pControls[j];

				if (ctrl instanceof IEditor)
				{
					// Only the first editor bound to the column decides. A hidden or disabled
					// editor makes the column read-only even if the definition allows changes.
					if (sColumnName.equals(((IEditor)ctrl).getColumnName()))
					{
						// Check weather the editor is visible and enabled.
						return (((IEditor) ctrl).isVisible() && ((IEditor) ctrl).isEnabled());
					}
				}
			}
		}
		
		// Columns without any bound editor count as editable unless they are read-only.
		return true;
	}//isEditable()
	
	
	
	/** RowCreator *************************************************************************************/
	
	/**
	 * Creates the formatted values of rows for fixed columns.
	 */
	public static final class RowCreator
	{
		/** Der launcher. */
		private MobileLauncher launcher;
		
		/** Die Util. */
		private ServerUtil util;
		
		/** Die Column-Namen */
		private String[] saColumns;
		
		/** Die Datentypen. */
		private IDataType[] dataTypes;
		
		/** Die Datenoption. */
		private DataOption dataOption; 
		
		/**
		 * Creates a new instance of <code>RowCreator</code>.
		 * 
		 * @param pLauncher the launcher
		 * @param pColumns the column names
		 * @param pDataTypes the data types of the columns
		 */
		private RowCreator(MobileLauncher pLauncher, String[] pColumns, IDataType[] pDataTypes)
		{
			launcher  = pLauncher;
			// Each creator has its own instance, so its formatting state is not shared with other
			// creators.
			util      = new ServerUtil();
			saColumns = pColumns;
			dataTypes = pDataTypes;
			// Defaults to thumbnail-sized images until setDataOption is called.
			dataOption = DataOption.Small;
		}//RowCreator
		
		/**
		 * Sets the data option.
		 * 
		 * @param pDataOption the data option
		 */
		public void setDataOption(DataOption pDataOption)
		{
			this.dataOption = pDataOption;
		}//setDataOption()
		
		/**
		 * Creates the formatted values of the given row.
		 * 
		 * @param pRow the row
		 * @return the formatted values
		 * @throws ModelException if accessing the data fails
		 */
		public Object[] createRow(IDataRow pRow) throws ModelException
		{
			return ServerUtil.createRow(util, launcher, pRow, saColumns, dataTypes, dataOption);
		}//createRow()
		
	}	//RowCreator
	
	/**
	 * Gets all buttons of the parent work screen which are assigned to the book of the table.
	 * 
	 * @param pTable the table
	 * @return the assigned buttons or <code>null</code>
	 */
	private static List<IButton> getAssignedButtons(ITable pTable)
	{
		IDataBook book = pTable.getDataBook();
		
		String sDataBookName = null;
		
		if (book != null)
		{
			sDataBookName = book.getName();
		}

		if (sDataBookName != null)
		{
			// Walks up from the table to the nearest work screen. Without one, null is returned,
			// and convertToActionItems ignores null.
			IContainer conParent = pTable.getEventSource().getParent();

			while (conParent != null)
			{
				if (conParent instanceof IWorkScreen)
				{
					break;
				}
				
				conParent = conParent.getParent();
			}
			
			if (conParent != null)
			{
				List<IButton> liButtons = new ArrayUtil();
				
				// Only buttons whose property "Mobile." plus the book name is Boolean.TRUE by
				// identity are collected; a separately created true Boolean does not match.
				searchAssignedButtons(liButtons, conParent, "Mobile." + sDataBookName);
				
				return liButtons;
			}
		}
		
		return null;
	}//getAssignedButtons()

	/**
	 * Searches recursively all buttons which have the given property set to <code>true</code>.
	 * 
	 * @param pButtons the list of found buttons
	 * @param pContainer the container
	 * @param pPropertyName the property name
	 */
	private static void searchAssignedButtons(List<IButton> pButtons, IContainer pContainer, String pPropertyName)
	{
		IComponent comp;
		int cnt = pContainer.getComponentCount();

		for (int i = 0; i < cnt; i++)
		{
			comp = pContainer.getComponent(i);
			
			if (comp instanceof IContainer)
			{
				if (comp instanceof ITabsetPanel)
				{
					int cntj = ((ITabsetPanel)comp).getComponentCount();
					// The same tabset is searched once per tab, so its buttons are added several
					// times. Only the first copy becomes an action, because duplicate ids are
					// skipped later.
					for (int j = 0; j < cntj; j++)
					{
						searchAssignedButtons(pButtons, (IContainer)comp, pPropertyName);
					}
				}
				else
				{
					searchAssignedButtons(pButtons, (IContainer)comp, pPropertyName);
				}
			}
			else
			{
				if (comp instanceof UIButton)
				{
					if (((UIButton)comp).getObject(pPropertyName) == Boolean.TRUE)
					{
						pButtons.add((IButton)comp);
					}
				}
			}
		}
	}//searchAssignedButtons()
	
    /**
     * Converts a value to a language neutral object.
     * 
     * @param pValue the value to convert
     * @return the converted object
     * @throws ModelException if the conversion failed
     */
    public static Object convertValue(Object pValue) throws ModelException
    {
        Object objValue = pValue;

        try
        {
            if (pValue instanceof RemoteFileHandle)
            {
                RemoteFileHandle rfh = (RemoteFileHandle)pValue;

                objValue = FileUtil.getContent(rfh.getInputStream());
            }
        }
        catch (IOException ioe)
        {
            throw new ModelException(ioe);
        }

        return objValue;
    }	//convertValue()
}	//ServerUtil
