package com.obnodor.visionx.wizards;

/**
 * The <code>DataConstants</code> contains constants which are required to data exchange between the wizards.
 * A value should <b>only</b> be stored once, otherwise the data may be overwritten.<br>
 * <br>
 * The naming conventions should look like that:<br>
 * - a modifier changes behavior/execution of wizard
 * 
 * Example:<br>
 * <code>
 * public static final String		EVENT_TYPE = "EVENT_TYPE";
 * </code>
 */
public interface DataConstants
{

//	 Default
//	=================================
	
	/** databook data. */
	public static final String		DATABOOK = "DATABOOK";
	/** datasource data. */
	public static final String		DATASOURCE = "DATASOURCE";
	/** columnname data. */
	public static final String		COLUMNNAME = "COLUMNNAME";
	/** the UIAction.ACTION_MODUS. */
	public static final String		EVENT_TYPE = "EVENT_TYPE";
	/** the popupmenu entries. */
	public static final String		POPUPMENU = "POPUPMENU";
	
	/** the image from image chooser wizard. */
	public static final String		IMAGECHOOSER_IMAGE = "IMAGECHOOSER_IMAGE";
	/** the image name from image chooser wizard. */
	public static final String      IMAGECHOOSER_IMAGE_NAME = "IMAGECHOOSER_IMAGE_NAME";
	/** the file types to limit the choose files. */
	public static final String		IMAGECHOOSER_FILETYPES = "IMAGECHOOSER_FILETYPES";
	
	/** do not save the selected image in image chooser wizard. */
	public static final String		IMAGECHOOSER_DONTSAVE = "IMAGECHOOSER_DONTSAVE";

	/** the color choosed in the colorchooser wizard. */
	public static final String		COLORCHOOSER_COLOR = "COLORCHOOSER_COLOR";
	
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//	 
//	Create Application Wizard		
//
////////////////////////////////////////////////////////////////////////////////////////////////////

	/** application id data. */
	public static final String		APPLICATION_ID = "APPLICATION_ID";
	/** application name data. */
	public static final String		APPLICATION_NAME = "APPLICATION_NAME";
	/** application title data. */
	public static final String		APPLICATION_TITLE = "APPLICATION_TITLE";
	/** application description data. */
	public static final String		APPLICATION_DESCRIPTION = "APPLICATION_DESCRIPTION";
	/** application template data. */
	public static final String		APPLICATION_TEMPLATE = "APPLICATION_TEMPLATE";
	/** application datarow data. */
	public static final String		APPLICATION_DATAROW = "APPLICATION_DATAROW";

	
////////////////////////////////////////////////////////////////////////////////////////////////////
//	 
//	Create Datasource Wizard		
//
////////////////////////////////////////////////////////////////////////////////////////////////////

	/** databook data. */
	public static final String		DATASOURCE_DATABOOK = "DATASOURCE_DATABOOK";
	/** datasource data name. */
	public static final String		DATASOURCE_NAME = "DATASOURCE_NAME";
	/** datasource data URL. */
	public static final String		DATASOURCE_URL = "DATASOURCE_URL";
	/** datasource data username. */
	public static final String		DATASOURCE_USERNAME = "DATASOURCE_USERNAME";
	/** datasource data password. */
	public static final String		DATASOURCE_PASSWORD = "DATASOURCE_PASSWORD";
	
	/** the spreadsheet import data. */
	public static final String		SPREADSHEET_DATA = "SPREADSHEET_DATA";
	/** modifier, the spreadsheet import data call backspreadsheet import data (if not imported directly). */
	public static final String		SPREADSHEET_DATA_OLD = "SPREADSHEET_DATA_OLD";
	
	/** the xml data. */
	public static final String		XML_DATA = "XML_DATA";
	/** modifier, the xml call back data (if not imported directly). */
	public static final String		XML_DATA_OLD = "XML_DATA_OLD";	
	
	/** selected data file name from import wizard. */
	public static final String		IMPORT_DATAFILE = "IMPORT_DATAFILE";
	/** import destination datsource. */
	public static final String		IMPORT_DATASOURCE = "IMPORT_DATASOURCE";
	/**
	 * Name of the destination datasource for an import.
	 */
	public static final String      IMPORT_DATASOURCE_NAME= "IMPORT_DATASOURCE_NAME";
	/**
	 * Marks that the import goes to a new datasource.
	 */
	public static final String      IMPORT_DATASOURCE_NEW = "IMPORT_DATASOURCE_NEW";
	/** import destination database. */
	public static final String		IMPORT_DATABASE = "IMPORT_DATABASE";
	/** selected import Type. */
	public static final String		IMPORT_SELECTED_TYPE = "IMPORT_SELECTED_TYPE";
	/** new Type */
	public static final String		IMPORT_TYPE_NEW = "IMPORT_TYPE_NEW";
	/** Existing Type. */
	public static final String		IMPORT_TYPE_EXISTING  = "IMPORT_TYPE_EXISTING";
	/**  Import only Database. */
	public static final String      IMPORT_DB_ONLY = "IMPORT_DB_ONLY";
	
	/**
	 * Import flag for the XML database variant.
	 */
	public static final String      IMPORT_DATABASE_XML = "IMPORT_DATABASE_XML";
	/**
	 * Import flag for the DBD database variant.
	 */
	public static final String      IMPORT_DATABASE_DBD = "IMPORT_DATABASE_DBD";
	/**
	 * Selected DBD entry for the import.
	 */
	public static final String      IMPORT_SELECT_DBD = "IMPORT_SELECT_DBD";
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//	 
//	Create Screen Wizard		
//
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** application screen name data. */	
	public static final String		SCREEN_NAME = "SCREEN_NAME";
	/** application screen title data. */	
	public static final String		SCREEN_TITLE = "SCREEN_TITLE";
	/** application screen description data. */
	public static final String		SCREEN_DESCRIPTION = "SCREEN_DESCRIPTION";
	/** application screen generator data. */
	public static final String		SCREEN_GENERATOR = "SCREEN_GENERATOR";
	/** application screen generator class data. */
	public static final String		SCREEN_GENERATOR_CLASS = "SCREEN_GENERATOR_CLASS";
	/** the DataWizard instance. */
	public static final String		SCREEN_DATAWIZARD = "SCREEN_DATAWIZARD";	
	/** the TableConfiguration instance. */
	public static final String		SCREEN_TABLECONFIGURATION = "SCREEN_TABLECONFIGURATION";	
	/** the Table name. */
	public static final String		SCREEN_TABLENAME = "SCREEN_TABLENAME";	
	
	/** application screen databook data. */
	public static final String 		SCREENDATA_DATABOOK = "SCREENDATA_DATABOOK";
	
	/** applicaiton screen master table schema. */
	public static final String		SCREENDATA_MASTER_TABLE_SCHEMA = "SCREENDATA_MASTER_TABLE_SCHEMA";
	/** application screen master table. */
	public static final String 		SCREENDATA_MASTER_TABLE = "SCREENDATA_MASTER_TABLE";
	/** application screen master label. */
	public static final String		SCREENDATA_MASTER_TABLE_LABEL = "SCREENDATA_MASTER_TABLE_LABEL";
	/** application screen master server object name. */
	public static final String		SCREENDATA_MASTER_SERVER_OBJECT_NAME = "SCREENDATA_MASTER_SERVER_OBJECT_NAME";

	/** the properties to be used for the UI_PROPERITES-DataBook of the new screen */
	public static final String		SCREENDATA_UI_PROPERTIES = "SCREENDATA_UI_PROPERTIES";
	
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//	 
//	Setup		
//
////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** the user list. */
	public static final String		SETUP_USERLIST = "SETUP_USERLIST";

	/** admin URL for schema operations. */	
	public static final String		SETUP_ADMIN_URL = "SETUP_ADMIN_URL";
	/** admin username for schema operations. */
	public static final String		SETUP_ADMIN_USERNAME = "SETUP_ADMIN_USERNAME";
	/** admin password for schema operations. */
	public static final String		SETUP_ADMIN_PASSWORD = "SETUP_ADMIN_PASSWORD";
	
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//	 
//	Report Wizards		
//
////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	/** Attribute will be used to store the list of databooks, necessary to generate a report */
	public static final String		REPORT_DATABOOKS = "REPORT_DATABOOKS";
	/** Attribute will be used to store the list of detail databooks, necessary to generate a report */
	public static final String		REPORT_DETAILDATABOOKS = "REPORT_DETAILDATABOOKS";
	/** new report template name. */
	public static final String		REPORT_TEMPLATE = "REPORT_TEMPLATE";
	/** new report template data. */
	public static final String		REPORT_DATA = "REPORT_DATA";
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//	 
//	Editors wizard		
//
////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	/** application screen generator data. */
	public static final String		EDITORS_GENERATOR = "EDITORS_GENERATOR";
	
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//	 
//	Deploy application wizard		
//
////////////////////////////////////////////////////////////////////////////////////////////////////	
	

	/** file path from the deploy file wizard. */
	public static final String      EXTERNAL_FILEHANDLE = "EXTERNAL_FILEHANDLE";
	
	/** force new db user from deploy databse. */
	public static final String		FORCE_NEW_DBUSER = "FORCE_NEW_DBUSER";
	
/////////////////////////////////////////////////////////////////////////////////////////////////////
//	 
//	General settings		
//
//////////////////////////////////////////////////////////////////////////////////////////////////////			

	public static final String		WELCOME = "WELCOME";
	/** pdf settings. */
	public static final String 		SETTINGS_PDF = "SETTINGS_PDF";
	/**
	 * Deploy feature setting.
	 */
	public static final String 		DEPLOY_FEATURE = "DEPLOY_FEATURE";
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//	 
//	Startscreen		
//
////////////////////////////////////////////////////////////////////////////////////////////////////				

	/** Login succeeded. */
	public static final String		AUTHENTICATED = "AUTHENTICATED";
	/** Username used for authentication. */
	public static final String 		AUTH_USERNAME = "AUTH_USERNAME";
	/** Password used for authentication. */
	public static final String		AUTH_PASSWORD = "AUTH_PASSWORD";

////////////////////////////////////////////////////////////////////////////////////////////////////
//	 
//	License		
//
////////////////////////************************************************************************************				

	public static final String		LICENSE_SHOWERROR = "LICENSE_SHOWERROR";
	
	/**
	 * Set when a license installation error occurred.
	 */
	public static final String		LICENSE_INSTALLERROR = "LICENSE_INSTALLERROR";

////////////////////////////////////////////////////////////////////////////////////////////////////
//	 
//	Preview		
//
////////////////**************************************************************************************				

	/** preview in mobile mode - value type: boolean. */
	public static final String		PREVIEW_MODE = "PREVIEW_MODE";
	/** no easy switch to other apps during preview - value type: boolean. */	
	public static final String		PREVIEW_HIDE_APPS = "PREVIEW_HIDE_APPS";
	
	/**
	 * Web technology used for the preview.
	 */
	public static final String      PREVIEW_WEB_TECHNOLOGY = "PREVIEW_WEB_TECHNOLOGY";
	/**
	 * Mobile display used for the preview.
	 */
	public static final String      PREVIEW_MOBILE_DISPLAY = "PREVIEW_MOBILE_DISPLAY";

	
	
	/**
	 * Set to Boolean.TRUE to skip the menu update after deleting a screen; DeleteWorkScreenWizard
	 * compares by reference, so it must be the Boolean.TRUE constant itself, not a new Boolean.
	 */
	public static final String      IGNORE_MENU_UPDATE = "IGNORE_MENU_UPDATE";
	
////////////////////////////////////////////////////////////////////////////////////////////////////
//	 
//	Delete		
//
////////////////**************************************************************************************				

	public static final String      DELETE_FORCE = "DELETE_FORCE";
	
}
