package com.obnodor.visionx.wizards;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizard.WizardPage;

import java.math.BigDecimal;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * The {@link WizardUtil} is a util class offering often used methods on wizards and
 * its pages.
 * 
 * @see		WizardPage
 */
public final class WizardUtil
{

	//*****************************************************************************************
	// *** Constructor(s)
	//*****************************************************************************************

	/**
	 * Private constructor, no instance creation.
	 */
	private WizardUtil()
	{
		super();
	}

	//*****************************************************************************************
	// *** Public static method(s)
	//*****************************************************************************************

	/**
	 * Checks if another data book of the source uses the same server object.
	 * 
	 * @param pDataBook The data book to check if it's used by other pages.
	 * @param pSource The source to modify.
	 * @return <code>true</code> if another data book with the same name is used, otherwise <code>false</code>.
	 */
	public static boolean isServerObjectUsed(IDataBook pDataBook, SimpleJavaSource pSource)
	{
		// Only fields whose current value is an IDataBook count; the book passed in is skipped by
		// identity, so a match means a second book carries the same name. A null name on pDataBook
		// throws here.
		String[] lstrFieldNames;
		Object   lobjValue;
		
		lstrFieldNames = pSource.getFieldNames();
		
		for (int i = 0; i < lstrFieldNames.length; i++)
		{
			lobjValue = pSource.getFieldValue(lstrFieldNames[i]);
			
			if (lobjValue instanceof IDataBook)
			{
				if (((IDataBook)lobjValue) != pDataBook)
				{
					if (pDataBook.getName().equals(((IDataBook)lobjValue).getName()))
					{
						return true;
					}	
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Deletes all known property of the work screen source.
	 * 
	 * @param pDataBook The data book of the work screen.
	 * @param pDesigner The UIDesigner.
	 * @param pWizardManager The wizard manager.
	 * @param pSource The source to modify.
	 * @throws Exception if the deletion fails
	 */
	public static void deleteWorkScreenElements(WizardManager pWizardManager, IDataBook pDataBook, 
										 UIDesigner pDesigner, SimpleJavaSource pSource) throws Exception
	{
		WorkScreenDataBookCleaner    lDataBookCleaner;
		ModelException[] llException = new ModelException[1];
		
		// The cleaner reports its failure through the one-element array because invokeAndWait runs
		// it on another thread and cannot return a checked ModelException.
		lDataBookCleaner = new WorkScreenDataBookCleaner(pSource, pDataBook, pDesigner, pWizardManager, llException);
		
		UIComponent.invokeAndWait(lDataBookCleaner);

		// Rethrown on the calling thread so the caller sees the failure the cleaner recorded.
		if (llException[0] != null)
		{
			throw llException[0];
		}

	}
	
	/**
	 * Adds a work screen to the list of visionx applications (menu structure).
	 * 
	 * @param pWizardManager the wizard manager.
	 * @param pstrTxt name of the screen.
	 * @param pstrClassName the classname.
	 * @param pstrMenuStructure menu structure.
	 * @param pstrRoleName the name of the role.
	 * @throws ModelException it something happens.
	 */
	public static void addDBWorkScreen(WizardManager pWizardManager, String pstrTxt, String pstrClassName, String pstrMenuStructure, String pstrRoleName) throws ModelException
	{
		IDataBook   lDBWorkScreenBook;
		IDataBook   lDBRolesBook;
		IDataBook   lDBRoleWorkScreenBook;
		Object      lobjID;
		Object      lobjRoleID;
		
		lDBWorkScreenBook = pWizardManager.getDataBook("dBWorkScreens");
		lDBRolesBook = pWizardManager.getDataBook("dBRoles");
		lDBRoleWorkScreenBook = pWizardManager.getDataBook("dBRoleWorkScreens");

		// Reload and fetch everything first, so the sequence scan below sees every stored work
		// screen, not only a partially fetched page.
		lDBWorkScreenBook.reload();
		lDBWorkScreenBook.fetchAll();
		
		// read work screen entries to get max sequence number
		BigDecimal lbigMaxSequence = null;
		BigDecimal lbigMaxSubSequence = null;
		BigDecimal lbigAdminSequence = null;
		
		// The new row is inserted before the scan; its SEQUENCE is still null, so the scan skips
		// it.
		lDBWorkScreenBook.insert(false);
		lDBWorkScreenBook.setValue("TEXT", pstrTxt);
		lDBWorkScreenBook.setValue("CLASSNAME", pstrClassName);
		lDBWorkScreenBook.setValue("MENU_STRUCTURE", pstrMenuStructure);
		
		int lnRowCount = lDBWorkScreenBook.getRowCount();
		
		for (int i = 0; i < lnRowCount; i++)
		{
			IDataRow lDataRow = lDBWorkScreenBook.getDataRow(i);
			BigDecimal lbigSequence = (BigDecimal)lDataRow.getValue("SEQUENCE");
			String     lstrMenuStructure = (String)lDataRow.getValue("MENU_STRUCTURE");

			if (lbigSequence != null)
			{
				if (lbigMaxSequence == null
				|| lbigSequence.compareTo(lbigMaxSequence) > 0)
				{
					lbigMaxSequence = lbigSequence; 
				}
				if (pstrMenuStructure != null)
				{
					if (pstrMenuStructure.equals(lstrMenuStructure))
					{
						if (lbigMaxSubSequence == null
						|| lbigSequence.compareTo(lbigMaxSubSequence) > 0)
						{
							lbigMaxSubSequence = lbigSequence; 
						}
					}
				}
				// Tracks the lowest Admin sequence, so a new screen without a matching menu group
				// lands just before the Admin entries instead of after them.
				if ("Admin".equals(lstrMenuStructure))
				{
					if (lbigAdminSequence == null
					|| lbigSequence.compareTo(lbigAdminSequence) < 0)
					{
						lbigAdminSequence = lbigSequence; 
					}
				}
			}
		}
		
		// Order of choice: after the last screen of the same menu group, else at the first Admin
		// slot, else after the overall maximum, else 0. Example: sequences 1 and 2 in "Data", 5
		// and 6 in "Admin", pstrMenuStructure "Data" gives 3; an unknown group gives 5.
		BigDecimal lbigNewSequenceNumber;
		
		if (lbigMaxSubSequence != null)
		{
			lbigNewSequenceNumber = lbigMaxSubSequence.add(BigDecimal.ONE);
		}
		else if (lbigAdminSequence != null)
		{
			lbigNewSequenceNumber = lbigAdminSequence;
		}
		else if (lbigMaxSequence != null)
		{
			lbigNewSequenceNumber = lbigMaxSequence.add(BigDecimal.ONE);
		}
		else
		{
			lbigNewSequenceNumber = BigDecimal.ZERO;
		}
		
		lDBWorkScreenBook.setValue("SEQUENCE", lbigNewSequenceNumber);
		
		// Saved before the role lookup so the server assigns the ID that the role link needs.
		lDBWorkScreenBook.saveSelectedRow();

		lobjID = lDBWorkScreenBook.getValue("ID");

		lDBRolesBook.reload();
		lDBRolesBook.fetchAll();
		
		// searchNext returns a negative index when no role matches, which leaves no row selected,
		// and the missing role is created just below.
		lDBRolesBook.setSelectedRow(lDBRolesBook.searchNext(new Equals("NAME", pstrRoleName)));
		
		if (lDBRolesBook.getSelectedRow() < 0)
		{
			lDBRolesBook.insert(false);
			lDBRolesBook.setValue("NAME", pstrRoleName);
			lDBRolesBook.saveSelectedRow();
		}
		
		lobjRoleID = lDBRolesBook.getValue("ID");
		
		// Reload so the insert of the link row works on current data after the role may have been
		// added.
		lDBRoleWorkScreenBook.reload();
		lDBRoleWorkScreenBook.fetchAll();
		
		lDBRoleWorkScreenBook.insert(false);
		lDBRoleWorkScreenBook.setValue("WOSC_ID", lobjID);
		lDBRoleWorkScreenBook.setValue("ROLE_ID", lobjRoleID);
		lDBRoleWorkScreenBook.saveSelectedRow();

		// Shift every other screen at or after the new slot up by one, so the new sequence stays
		// unique. Example: new 5 with Admin at 5 and 6 moves those to 6 and 7.
		lnRowCount = lDBWorkScreenBook.getRowCount();
		
		for (int i = 0; i < lnRowCount; i++)
		{
			IDataRow lDataRow = lDBWorkScreenBook.getDataRow(i);
			BigDecimal lbigSequence = (BigDecimal)lDataRow.getValue("SEQUENCE");
			BigDecimal lbigID = (BigDecimal)lDataRow.getValue("ID");
			
			// The new row itself is skipped by ID; otherwise it would be shifted away from the
			// slot it was given.
			if (!lobjID.equals(lbigID))
			{
				if (lbigSequence != null
				&&  lbigSequence.compareTo(lbigNewSequenceNumber) >= 0)
				{
					lDBWorkScreenBook.setSelectedRow(i);
					lDBWorkScreenBook.setValue("SEQUENCE", lbigSequence.add(BigDecimal.ONE));
					lDBWorkScreenBook.saveSelectedRow();
				}
			}
		}
		
		// Leave the newly added screen selected, since the shift loop changed the selection.
		lDBWorkScreenBook.setSelectedRow(lDBWorkScreenBook.searchNext(new Equals("ID", lobjID)));
	}

	/**
	 * Gets the work list of work screens.
	 * 
	 * @param pWizardManager the wizard manager.
	 * @return the work screen book.
	 * @throws ModelException it something happens.
	 */
	public static MemDataBook getWorkScreenList(WizardManager pWizardManager) throws ModelException
	{
		RowDefinition lRD = new RowDefinition();
		lRD.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
		lRD.addColumnDefinition(new ColumnDefinition("CLASSNAME", new StringDataType()));
		lRD.getColumnView(null).setColumnNames(new String[] {"NAME"});
		
		MemDataBook lScreens = new MemDataBook(lRD);
		lScreens.setName("screens");
		lScreens.open();

		IDataBook lDataSources = pWizardManager.getDataBook("dataSources");
		
		// The rest of this method runs only when some data source has SECURITYMANAGER "Y";
		// otherwise the returned book stays empty.
		int lnRow = lDataSources.searchNext(new Equals("SECURITYMANAGER", "Y"));
		
		if (lnRow >= 0)
		{
			RemoteDataBook lDBScreens   = (RemoteDataBook)pWizardManager.getDataBook("dBWorkScreens"); 
			IDataBook      lWorkScreens = pWizardManager.getDataBook("workScreens");
			
			lDataSources.setSelectedRow(lnRow);

			lDBScreens.fetchAll();
			lWorkScreens.fetchAll();
			
			// Memory filter, memory sort, sort and filter are saved here and put back in the
			// finally block, because the shared dBWorkScreens book is used by other pages.
			boolean		lbMemFilter = lDBScreens.isMemFilter();
			boolean		lbMemSort = lDBScreens.isMemSort();
			SortDefinition sort = lDBScreens.getSort();
			ICondition lDataBookFilter = null;
			try
			{
				lDBScreens.setMemFilter(true);
				lDBScreens.setMemSort(true);			
				// Sorting by TEXT in memory gives a list ordered by screen text without another
				// server round trip.
				lDBScreens.setSort(new SortDefinition(new String[]{"TEXT"}));
				lDataBookFilter = lDBScreens.getFilter();

				// The filter is cleared so every stored screen is listed, not only the rows the
				// current filter shows.
				if (lDataBookFilter != null)
				{
					lDBScreens.setFilter(null);
				}

				int lnCount = lDBScreens.getRowCount();
				
				for (int i = 0; i < lnCount; i++)
				{
					IDataRow lDBScreenRow = lDBScreens.getDataRow(i);				
					
					// Only screens whose class name also appears in workScreens are listed; stored
					// entries without a matching class are dropped.
					int lnWorkScreenRow = lWorkScreens.searchNext(new Equals("CLASSNAME", lDBScreenRow.getValueAsString("CLASSNAME")));
					
					if (lnWorkScreenRow >= 0)
					{
						IChangeableDataRow lWorkScreenRow      = lWorkScreens.getDataRow(lnWorkScreenRow);
						
						lScreens.insert(false);
						lScreens.setValues(new String[] {	"NAME", 
															"CLASSNAME", 
													    }, 
													    new Object[] {	lDBScreenRow.getValue("TEXT"), 
																		lWorkScreenRow.getValue("CLASSNAME")
															         });
					}				
				}
			}
			finally
			{
				if (lDataBookFilter != null)
				{
					lDBScreens.setFilter(lDataBookFilter);
				}
				
				lDBScreens.setSort(sort);
				lDBScreens.setMemSort(lbMemSort);
				lDBScreens.setMemFilter(lbMemFilter);
			}
			
			// Saving the in-memory rows keeps the book from holding them as pending inserts.
			lScreens.saveAllRows();
		}
		
		return lScreens;
	}
	
	/**
	 * Creates a new databook to insert, update or delete the work screen.
	 *
	 * @return new databook to edit work screen.
	 * @throws ModelException it the databook can not be created.
	 */ 
	public static MemDataBook createSelectableWorkScreenDataBook() throws ModelException
	{
		RowDefinition lRD = new RowDefinition();
		ColumnDefinition lColDefVisible = new ColumnDefinition("SELECT", new StringDataType());
		lRD.addColumnDefinition(lColDefVisible);

		ColumnDefinition lColDefTitle = new ColumnDefinition("TITLE", new StringDataType());
		lRD.addColumnDefinition(lColDefTitle);

		ColumnDefinition lColDefText = new ColumnDefinition("TEXT", new StringDataType());
		lRD.addColumnDefinition(lColDefText);

		ColumnDefinition lColDefClassname = new ColumnDefinition("CLASSNAME", new StringDataType());
		lRD.addColumnDefinition(lColDefClassname);

		// show only the select and title columns
		lRD.getColumnView(null).setColumnNames(new String[] {"SELECT", "TITLE"});
		
		// set select columndefinition to yn choice
		lRD.getColumnDefinition("SELECT").getDataType().setCellEditor(VisionXUtil.createYNChoiceCellEditor());
		
		lRD.getColumnDefinition("TITLE").setLabel("Screenname");
		lRD.getColumnDefinition("TITLE").setWidth(370);
		lRD.getColumnDefinition("TITLE").setReadOnly(true);

		MemDataBook lScreens = new MemDataBook(lRD);
		lScreens.setName("screens");
		lScreens.open();
		
		return lScreens;
	}
	
	/**
	 * Reads all possible screen for Security Manager into databook <code>pMemScreenBook</code>.
	 *
	 * @param pWizardManager the wizard manager.
	 * @param pMemScreenBook the book to put all screens.
	 * @throws ModelException it something happens.
	 */
	public static void fillSelectableWorkScreenList(WizardManager pWizardManager, IDataBook pMemScreenBook) throws ModelException
	{
		// Insert and delete are enabled only while the book is refilled; they are disabled again
		// at the end so the user can only toggle SELECT.
		pMemScreenBook.setInsertEnabled(true);
		pMemScreenBook.setDeleteEnabled(true);
		// Closing and reopening the book drops every row left from an earlier fill.
		pMemScreenBook.close();
		pMemScreenBook.open();
		
		IDataBook lDataSources = pWizardManager.getDataBook("dataSources");
		
		int lnRow = lDataSources.searchNext(new Equals("SECURITYMANAGER", "Y"));
		
		if (lnRow >= 0)
		{
			RemoteDataBook lDBScreens   = (RemoteDataBook)pWizardManager.getDataBook("dBWorkScreens"); 
			IDataBook      lWorkScreens = pWizardManager.getDataBook("workScreens");
			
			lDataSources.setSelectedRow(lnRow);

			lWorkScreens.fetchAll();
			
			boolean		lbMemFilter = lDBScreens.isMemFilter();
			boolean		lbMemSort = lDBScreens.isMemSort();
			
			try
			{
				lDBScreens.setMemFilter(true);
				lDBScreens.setMemSort(true);
				lDBScreens.setSort(new SortDefinition(new String[]{"TEXT"}));
				// Fetching after the memory sort is set makes the loop read rows already ordered
				// by TEXT.
				lDBScreens.fetchAll();
				
				int lnCount = lDBScreens.getRowCount();
				
				for (int i = 0; i < lnCount; i++)
				{
					IDataRow lDBScreenRow = lDBScreens.getDataRow(i);				
					
					// Class names without a matching entry in workScreens are skipped. Every
					// listed screen starts selected with "Y".
					int lnWorkScreenRow = lWorkScreens.searchNext(new Equals("CLASSNAME", lDBScreenRow.getValueAsString("CLASSNAME")));
					
					if (lnWorkScreenRow >= 0)
					{
						IChangeableDataRow lWorkScreenRow      = lWorkScreens.getDataRow(lnWorkScreenRow);
						
						pMemScreenBook.insert(false);
						pMemScreenBook.setValues(new String[] {	"SELECT",
																"TITLE", 
																"TEXT", 
																"CLASSNAME", 
													    	 }, 
													    	 new String[] {	"Y",
													    					lDBScreenRow.getValueAsString("TEXT"), 
																			lWorkScreenRow.getValueAsString("DESCRIPTION"),
																			lWorkScreenRow.getValueAsString("CLASSNAME")
																         } );
					}				
				}
			}
			finally
			{
				lDBScreens.setMemSort(lbMemSort);
				lDBScreens.setMemFilter(lbMemFilter);
			}

			pMemScreenBook.saveAllRows();
			// Selects the first row, if one was added.
			pMemScreenBook.setSelectedRow(pMemScreenBook.getRowCount() > 0 ? 0 : -1);
		}
		
		pMemScreenBook.setInsertEnabled(false);
		pMemScreenBook.setDeleteEnabled(false);
	}
	
	/**
	 * Helper method to close a screen.
	 * 
	 * @param pWizardManager the wizard manager.
	 * @param pstrScreen name of the screen.
	 * @throws Exception if something happens
	 */
	public static void closeScreen(WizardManager pWizardManager, String pstrScreen) throws Exception
	{
		WorkScreenOpener lOpener;

		lOpener = new WorkScreenOpener(pWizardManager, pstrScreen); 
		  
		UIComponent.invokeAndWait(lOpener);
	}
	
	/**
	 * Creates the databook for all databases the application supports.
	 *
	 * @param pWizardManager the wizard manager.
	 * @return the wizards databasebook.
	 * @throws ModelException it something happens.
	 */
	public static MemDataBook createDataBaseBook(WizardManager pWizardManager) throws ModelException
	{
		RowDefinition lRD = new RowDefinition();
		
		lRD.addColumnDefinition(new ColumnDefinition("ID"));
		lRD.addColumnDefinition(new ColumnDefinition("NAME"));
		lRD.addColumnDefinition(new ColumnDefinition("URL_TEMPLATE"));
		lRD.addColumnDefinition(new ColumnDefinition("DEFAULT_PORT"));
		lRD.addColumnDefinition(new ColumnDefinition("DEFAULT_DATABASE"));
		lRD.addColumnDefinition(new ColumnDefinition("DATABASE_LABEL")); //Database | SID
		lRD.addColumnDefinition(new ColumnDefinition("SEPARATOR"));
		lRD.addColumnDefinition(new ColumnDefinition("DELIMITER"));
		lRD.addColumnDefinition(new ColumnDefinition("DEFAULT"));
		
		MemDataBook lDataBases = new MemDataBook();

		lDataBases.setName("databases");
		lDataBases.setRowDefinition(lRD);
		lDataBases.open();

		lDataBases.getRowDefinition().getColumnView(null).setColumnNames(new String[] {"NAME"});

		// When the license limits databases, only the PostgreSQL row is added; any error while
		// reading the license leaves every database listed.
		boolean lbEclipseLinkOnly;
		
		try
		{
			lbEclipseLinkOnly = pWizardManager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.LimitOnlyPostgreSql);
		}
		catch (Exception e)
		{
			// Falling back to false keeps the full database list.
			lbEclipseLinkOnly = false; // in error case nothing changes
		}
		
		if (lbEclipseLinkOnly == false)
		{
			lDataBases.insert(false);
			lDataBases.setValues(
					new String[] {	"ID", 
									"NAME",
									"URL_TEMPLATE",
									"DEFAULT_PORT",
									"DEFAULT_DATABASE",
									"DATABASE_LABEL",
									"DEFAULT",
									"DELIMITER"
					             }, 
					             new Object[] {	"ORACLE",
					            		 			"Oracle",
					            		 			"jdbc:oracle:thin:@HOST:PORT:DATABASE",
					            		 			"1521",
					            		 			"ORCL",
					            		 			"SID",
					            		 			"Y",
					            		 			";"
					             });		
			
			// The last three entries fill SEPARATOR, which the reference in createDataSourceRow
			// copies into a data source row.
			lDataBases.insert(false);
			lDataBases.setValues(
					new String[] {	"ID", 
									"NAME",
									"URL_TEMPLATE",
									"DEFAULT_PORT",
									"DEFAULT_DATABASE",
									"DATABASE_LABEL",
									"SEPARATOR",
									"DELIMITER"
					             }, 
					             new Object[] {	"DB2",
					            		 			"DB2",
					            		 			"jdbc:db2://HOST:PORT/DATABASE",
					            		 			"50000",
					            		 			"TEST",
					            		 			"Database",
					            		 			":",
					            		 			";"
					             });	
			
			lDataBases.insert(false);
			lDataBases.setValues(
					new String[] {	"ID", 
									"NAME",
									"URL_TEMPLATE",
									"DEFAULT_PORT",
									"DEFAULT_DATABASE",
									"DATABASE_LABEL",
									"SEPARATOR",
									"DELIMITER"
					             }, 
					             new Object[] {	"MSSQL",
					            		 			"SQL Server",
					            		 			"jdbc:jtds:sqlserver://HOST:PORT",
					            		 			"1034",
					            		 			(String)null,
					            		 			"Database",
					            		 			";",
					            		 			";"
					             });
			
			lDataBases.insert(false);
			lDataBases.setValues(
					new String[] {	"ID", 
									"NAME",
									"URL_TEMPLATE",
									"DEFAULT_PORT",
									"DEFAULT_DATABASE",
									"DATABASE_LABEL",
									"SEPARATOR",
									"DELIMITER"
					             }, 
					             new Object[] {	"MSSQL",
					            		 			"Microsoft SQL Server",
					            		 			"jdbc:sqlserver://HOST:PORT",
					            		 			"1433",
					            		 			(String)null,
					            		 			"Database",
					            		 			";",
					            		 			";"
					             });		
			
			lDataBases.insert(false);
			lDataBases.setValues(
					new String[] {	"ID", 
									"NAME",
									"URL_TEMPLATE",
									"DEFAULT_PORT",
									"DEFAULT_DATABASE",
									"DATABASE_LABEL",
									"SEPARATOR",
									"DELIMITER"
					             }, 
					             new Object[] {	"MYSQL",
					            		 			"MySQL",
					            		 			"jdbc:mysql://HOST:PORT/DATABASE",
					            		 			"3306",
					            		 			"test",
					            		 			"Database",
					            		 			"?",
					            		 			";"
					             });		
			
			lDataBases.insert(false);
			lDataBases.setValues(
					new String[] {	"ID", 
									"NAME",
									"URL_TEMPLATE",
									"DEFAULT_PORT",
									"DEFAULT_DATABASE",
									"DATABASE_LABEL",
									"SEPARATOR",
									"DELIMITER"
					             }, 
					             new Object[] {	"MARIADB",
					            		 			"MariaDB",
					            		 			"jdbc:mariadb://HOST:PORT/DATABASE",
					            		 			"3306",
					            		 			"test",
					            		 			"Database",
					            		 			"?",
					            		 			";"
					             });	
		}
        
		lDataBases.insert(false);
		lDataBases.setValues(
				new String[] {	"ID", 
								"NAME",
								"URL_TEMPLATE",
								"DEFAULT_PORT",
								"DEFAULT_DATABASE",
								"DATABASE_LABEL",
								"SEPARATOR",
								"DELIMITER"
				             }, 
				             new Object[] {	"POSTGRESQL",
				            		 			"PostgreSQL",
				            		 			"jdbc:postgresql://HOST:PORT/DATABASE",
				            		 			"5432",
				            		 			"postgres",
				            		 			"Database",
				            		 			"?",
				            		 			";"
				             });	

		if (lbEclipseLinkOnly == false)
		{
			boolean lbAvailable = false;

			try
			{
				// EDB is listed only when the server reports it; any failure, including a
				// non-Boolean result, leaves it out.
				lbAvailable = ((Boolean)pWizardManager.getVisionX().getConnection().call("database", "isEDBAvailable")).booleanValue();
			}
			catch (Throwable ex)
			{
				// do nothing but stay with false
			}
			
			if (lbAvailable)
			{
				lDataBases.insert(false);
				lDataBases.setValues(
						new String[] {	"ID", 
										"NAME",
										"URL_TEMPLATE",
										"DEFAULT_PORT",
										"DEFAULT_DATABASE",
										"DATABASE_LABEL",
										"SEPARATOR",
										"DELIMITER"
						             }, 
						             new Object[] {	"EDB",
						            		 			"EDB",
						            		 			"jdbc:edb://HOST:PORT/DATABASE",
						            		 			"5432",
						            		 			"edb",
						            		 			"Database",
						            		 			"?",
						            		 			";"
						             });	
			}
			
			boolean lbHanaAvailable = false;
			
			try
			{
				lbHanaAvailable = pWizardManager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.Hana);
			}
			catch (Exception e)
			{
				// do nothing but stay with false
			}
			
			if (lbHanaAvailable)
			{
				lDataBases.insert(false);
				lDataBases.setValues(
						new String[] {	"ID", 
										"NAME",
										"URL_TEMPLATE",
										"DEFAULT_PORT",
										"DEFAULT_DATABASE",
										"DATABASE_LABEL",
										"SEPARATOR",
										"DELIMITER"
						             }, 
						             new Object[] {	"HANA",
						            		 			"SAP HANA",
						            		 			"jdbc:sap://HOST:PORT/?currentschema=DATABASE",
						            		 			"30015",
						            		 			"hana",
						            		 			"Database",
						            		 			"?",
						            		 			";"
						             });	
			}
			
			boolean lbTiberoAvailable = false;
			
			try
			{
				lbTiberoAvailable = pWizardManager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.Tibero);
			}
			catch (Exception e)
			{
				// do nothing but stay with false
			}
			
			if (lbTiberoAvailable)
			{
				lDataBases.insert(false);
				lDataBases.setValues(
						new String[] {	"ID", 
										"NAME",
										"URL_TEMPLATE",
										"DEFAULT_PORT",
										"DEFAULT_DATABASE",
										"DATABASE_LABEL",
										"DELIMITER"
						             }, 
						             new Object[] {	"TIBERO",
						            		 			"Tibero",
						            		 			"jdbc:tibero:thin:@HOST:PORT:DATABASE",
						            		 			"8629",
						            		 			"tibero",
						            		 			"SID",
						            		 			";"
						             });	
			}
			
			boolean lbInformixAvailable = false;
			
			try
			{
				lbInformixAvailable = pWizardManager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.Informix);
			}
			catch (Exception ex)
			{
				// do nothing but stay with false
			}
			
			if (lbInformixAvailable)
			{
				lDataBases.insert(false);
				lDataBases.setValues(
						new String[] {	"ID", 
										"NAME",
										"URL_TEMPLATE",
										"DEFAULT_PORT",
										"DEFAULT_DATABASE",
										"DATABASE_LABEL",
										"SEPARATOR",
										"DELIMITER"
						             }, 
						             new Object[] {	"INFORMIX",
						            		 			"Informix",
						            		 			"jdbc:informix-sqli://HOST:PORT/DATABASE:informixserver=ol_informix1210",
						            		 			"9088",
						            		 			"visionx",
						            		 			"Database",
						            		 			"?",
						            		 			";"
						             });	
			}
		}
		
		lDataBases.saveAllRows();

		return lDataBases;
	}
	
	/**
	 * Creates a new row for datasources.
	 *
	 * @param pDataBases the databases.
	 * @return a new data row.
	 * @throws ModelException it a new row cannot be created.
	 */
	public static DataRow createDataSourceRow(IDataBook pDataBases) throws ModelException
	{
		RowDefinition lRD = new RowDefinition();
		
		lRD.addColumnDefinition(new ColumnDefinition("ID"));
		lRD.addColumnDefinition(new ColumnDefinition("NAME"));
		
		ColumnDefinition lColDef = new ColumnDefinition("DATABASE_SYSTEM");
		
		// Picking a database copies its ID, name, URL template, default port and database, label
		// and separator into this row, so those columns must exist in pDataBases.
		ReferenceDefinition lRef = new ReferenceDefinition(new String[] {	"ID", 
																			"DATABASE_SYSTEM", 
																			"URL_TEMPLATE", 
																			"PORT", 
																			"DATABASE",
																			"DATABASE_LABEL", 
																			"SEPARATOR"
				                                                         }, 
				                                                         pDataBases, 
				                                                         new String[] {	"ID", 
						                                                 						"NAME",
						                                                 					"URL_TEMPLATE",
						                                                 					"DEFAULT_PORT",
						                                                 					"DEFAULT_DATABASE",
						                                                 					"DATABASE_LABEL",
						                                                 					"SEPARATOR"
																					 });
	
		UILinkedCellEditor lCellEditor = new UILinkedCellEditor(lRef);
		
		lColDef.getDataType().setCellEditor(lCellEditor);

		lRD.addColumnDefinition(lColDef);
		
		lRD.addColumnDefinition(new ColumnDefinition("URL_TEMPLATE"));
		lRD.addColumnDefinition(new ColumnDefinition("DATABASE_LABEL"));
		lRD.addColumnDefinition(new ColumnDefinition("URL"));
		lRD.addColumnDefinition(new ColumnDefinition("URL_PARAMETER"));
		lRD.addColumnDefinition(new ColumnDefinition("HOST"));
		lRD.addColumnDefinition(new ColumnDefinition("PORT"));
		lRD.addColumnDefinition(new ColumnDefinition("DATABASE"));
		lRD.addColumnDefinition(new ColumnDefinition("USERNAME"));
		lRD.addColumnDefinition(new ColumnDefinition("USERNAME_ADMIN"));
		lRD.addColumnDefinition(new ColumnDefinition("SEPARATOR"));
				
		ColumnDefinition lPasswordColumn = new ColumnDefinition("PASSWORD");
		lPasswordColumn.getDataType().setCellEditor(VisionXUtil.PASSWORD_EDITOR);
		lRD.addColumnDefinition(lPasswordColumn);
		
		ColumnDefinition lAdminPasswordColumn = new ColumnDefinition("PASSWORD_ADMIN");
		lAdminPasswordColumn.getDataType().setCellEditor(VisionXUtil.PASSWORD_EDITOR);
		lRD.addColumnDefinition(lAdminPasswordColumn);

		//define required columns
		lRD.getColumnDefinition("NAME").setNullable(false);
		// Every connection needs a name, system, host, and user and admin credentials before the
		// row can be used.
		lRD.getColumnDefinition("DATABASE_SYSTEM").setNullable(false);
		lRD.getColumnDefinition("HOST").setNullable(false);
		lRD.getColumnDefinition("USERNAME").setNullable(false);
		lRD.getColumnDefinition("PASSWORD").setNullable(false);
		lRD.getColumnDefinition("USERNAME_ADMIN").setNullable(false);
		lRD.getColumnDefinition("PASSWORD_ADMIN").setNullable(false);
		
		DataRow lDataRow = new DataRow(lRD);
		
		// URL is read-only; it is meant to be derived, not typed.
		lDataRow.getRowDefinition().getColumnDefinition("URL").setReadOnly(true);
		
		return lDataRow;
	}
	
	/**
	 * Helper method to open a screen.
	 * 
	 * @param pWizardManager the wizard manager.
	 * @param pstrScreen name of the screen.
	 */
	public static void openScreen(WizardManager pWizardManager, String pstrScreen)
	{
		OpenScreenTask    lOpener;

		lOpener = new OpenScreenTask(pWizardManager, pstrScreen); 
		  
		// invokeLater does not wait, so the screen may still be closed when this method returns,
		// and errors from the task do not reach the caller.
		UIComponent.invokeLater(lOpener);
	}
	
	/**
	 * Helper method to update the menu.
	 * 
	 * @param pWizardManager the wizard manager.
	 * @throws Exception if something happens
	 */
	public static void updateMenu(WizardManager pWizardManager) throws Exception
	{
		UpdateMenuTask lUpdater;

		lUpdater = new UpdateMenuTask(pWizardManager); 
		  
		UIComponent.invokeAndWait(lUpdater);
	}
	
	/**
	 * Selects the application with the application id from the wizard data or the last started application.
	 * 
	 * @param pWizardPage    the wizard page
	 * @param pMemDataBaseBooks the available apps
	 * @throws ModelException if the selection fails
	 */
	public static void selectApplication(WizardPage pWizardPage, IDataBook pMemDataBaseBooks) throws ModelException
	{
		// Application ID saved in the wizard data comes first; the last started app is used only
		// if none was saved.
		Object busedApplicationID = pWizardPage.getWizardData("APPLICATION_ID");
		
		if (busedApplicationID == null)
		{
			busedApplicationID = pWizardPage.getWizardManager().getVisionX().getLastStartedAppId();
		}
		
		if (busedApplicationID != null)
		{
		   // A negative result from searchNext means no ID matched, which leaves no row selected.
		   pMemDataBaseBooks.setSelectedRow(pMemDataBaseBooks.searchNext(new Equals("ID", busedApplicationID)));
		}
	}

	/**
	 * Selects application if same name was used in previous run. Is used to avoid that a new app is created if the name was only changed 
	 * by a small modification in the spelling.
	 * 
	 * @param pWizardPage    the wizard page
	 * @param pMemDataBaseBooks the available apps
	 * @param pstrName the name of the app given by user.
	 * @param pbIgnoreCase <code>true</code> to ignore smal/capital letters, <code>false</code> to handle it case sensitive.
	 * @param pbIgnoreWhitespace <code>true</code> to ignore whitespaces, <code>false</code> to handle it not to handle them.
	 * @throws ModelException if the selection fails
	 */
	public static void selectApplicationIfExists(WizardPage pWizardPage, IDataBook pMemDataBaseBooks, String pstrName, boolean pbIgnoreCase, boolean pbIgnoreWhitespace) throws ModelException
	{
		// Both sides are normalized the same way, so "My App" and "myapp" match when both flags
		// are true.
		pstrName = normalizeName(pstrName, pbIgnoreCase, pbIgnoreWhitespace);
		
		// A null name selects nothing and leaves the current selection unchanged.
		if (pstrName == null)
		{
			return;
		}
		
		for (int i = 0; i < pMemDataBaseBooks.getRowCount(); i++)
		{
			if (pstrName.equals(normalizeName(pMemDataBaseBooks.getDataRow(i).getValueAsString("NAME"), pbIgnoreCase, pbIgnoreWhitespace)))
			{
				// The first matching row wins; later duplicates are ignored.
				pMemDataBaseBooks.setSelectedRow(i);
				break;
			}
		}
	}
	
	/**
	 * Does a name normalization based upon the given requirements.
	 * 
	 * @param pstrName the entered app name
	 * @param pbIgnoreCase <code>true</code> to ignore small/capital letters, <code>false</code> to handle case sensitive.
	 * @param pbIgnoreWhitespace <code>true</code> to remove all whitespaces, <code>false</code> for no modifications.
	 * @return the normalized name
	 */
	private static String normalizeName(String pstrName, boolean pbIgnoreCase, boolean pbIgnoreWhitespace)
	{
		if (pstrName == null)
		{
			return null;
		}
		
		String lstrResult = pstrName;
		
		if (pbIgnoreCase)
		{
			// Lower-casing uses the default locale.
			lstrResult = lstrResult.toLowerCase();
		}
		
		if (pbIgnoreWhitespace)
		{
			lstrResult = StringUtil.removeWhitespaces(lstrResult);
		}
		
		return lstrResult;
	}
	
}
