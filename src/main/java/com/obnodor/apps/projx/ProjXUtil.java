package com.obnodor.apps.projx;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.apps.util.DataBookUtil;
import com.obnodor.apps.util.Var;
import com.obnodor.rad.application.ApplicationUtil;
import com.obnodor.rad.application.Message;
import com.obnodor.rad.genui.celleditor.UIEnumCellEditor;
import com.obnodor.rad.model.Filter;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import jvx.rad.application.IContent;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.celleditor.UICheckBoxCellEditor;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UIDateCellEditor;
import jvx.rad.genui.celleditor.UIImageViewer;
import jvx.rad.genui.celleditor.UINumberCellEditor;
import jvx.rad.genui.celleditor.UITextCellEditor;
import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataSource;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataBookListener;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IFactory;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.celleditor.ITextCellEditor;
import jvx.rad.util.SilentAbortException;

/**
 * The <code>ProjXUtil</code> contains static helper methods for various tasks.
 *
 * @see com.obnodor.rad.application.ApplicationUtil
 */
public class ProjXUtil extends ApplicationUtil implements IDataBookListener
{

	/** <code>CellEditor</code> for dates with the default date format. */
	public static final UIDateCellEditor DATE_EDITOR = 
		new UIDateCellEditor();

	/** <code>CellEditor</code> for dates with the default short date format. */
	public static final UIDateCellEditor DATE_SHORT_EDITOR = 
		new UIDateCellEditor();

	/** <code>CellEditor</code> for dates with the default date time format. */
	public static final UIDateCellEditor DATETIME_EDITOR = 
		new UIDateCellEditor();
	
	/** <code>CellEditor</code> for dates with the default short date time format. */
	public static final UIDateCellEditor DATETIME_SHORT_EDITOR = 
		new UIDateCellEditor();
	
	/** <code>CellEditor</code> for times with the default time format. */
	public static final UIDateCellEditor TIME_EDITOR = 
		new UIDateCellEditor();
	
	/** <code>CellEditor</code> to select "J" or "N" as <code>String</code>. */
	public final static UIChoiceCellEditor JANEIN_EDITOR = 
    		createJNChoiceCellEditor();
    
	/** <code>CellEditor</code> to select "J", "N" or <code>null</code> as <code>String</code>. */
	public final static UIChoiceCellEditor JANEINNULL_EDITOR = 
    		createJNNullChoiceCellEditor();
    		
	/** <code>CellEditor</code> checkboxes to select "J" or "N" as <code>String</code>. */
	public static final UICheckBoxCellEditor JANEIN_CHECKBOX = 
    		createJNCheckBoxCellEditor();
	
	/** <code>CellEditor</code> to select 1 or 0 as <code>BigDecimal</code>. */
	public static final UIChoiceCellEditor ONEZERO_EDITOR = 
    		create10ChoiceCellEditor();
    
	/** <code>CellEditor</code> to select 1, 0 or <code>null</code> as <code>BigDecimal</code>. */
	public static final UIChoiceCellEditor ONEZERONULL_EDITOR = 
    		create10NullChoiceCellEditor();
 
	/** <code>CellEditor</code> checkboxes to select 1 or 0 as <code>BigDecimal</code>. */
	public static final UICheckBoxCellEditor ONEZERO_CHECKBOX = 
    		create10CheckBoxCellEditor();
    
	/** Number cell editor, which handles values with two decimal places. */
	public final static UINumberCellEditor CURRENCY = 
			new UINumberCellEditor("#,##0.00");
    
	/** Html text for viewing html text ("text/html"). */
	public final static UITextCellEditor HTML_EDITOR =
			new UITextCellEditor("text/html");

	/** Text editor for single line text. */
	public final static UITextCellEditor TEXT_EDITOR =
			new UITextCellEditor(ITextCellEditor.TEXT_PLAIN_SINGLELINE);

	/** Text editor for multi line text, wrapped at the editor's width. */
	public final static UITextCellEditor MULTILINE_EDITOR =
			new UITextCellEditor(ITextCellEditor.TEXT_PLAIN_WRAPPEDMULTILINE);

	/** Text editor which hides the entered characters. */
	public final static UITextCellEditor PASSWORD_EDITOR =
			new UITextCellEditor(ITextCellEditor.TEXT_PLAIN_PASSWORD);

	/** <code>CellEditor</code> to select "Y", "N" or <code>null</code> as <code>String</code>. */
	public final static UIChoiceCellEditor YESNONULL_EDITOR = 
    		createYNNullChoiceCellEditor();

	/** <code>CellEditor</code> checkboxes to select "Y" or "N" as <code>String</code>. */
	public static final UICheckBoxCellEditor YESNO_CHECKBOX = 
    		new UICheckBoxCellEditor("Y", "N");

	/** <code>CellEditor</code> to select <code>Boolean.TRUE</code> or <code>Boolean.FALSE</code>. */
	public final static UIChoiceCellEditor TRUEFALSE_EDITOR = 
    		new UIChoiceCellEditor(new Object[] {Boolean.TRUE, Boolean.FALSE},
    							   new String[] {"CHECK_YES_SMALL", "CHECK_SMALL"}, 
    							   "CHECK_SMALL");

	/** <code>CellEditor</code> checkboxes to select <code>Boolean.TRUE</code> or <code>Boolean.FALSE</code>. */
	public static final UICheckBoxCellEditor TRUEFALSE_CHECKBOX = 
    		new UICheckBoxCellEditor(Boolean.TRUE, Boolean.FALSE);

	/** Image viewer, which keeps the aspect ratio of the image (centered). */
	public static final UIImageViewer IMAGE_VIEWER = 
			createImageViewer(IAlignmentConstants.ALIGN_CENTER);

	/** Image viewer, which stretches the image to the viewer's size, without keeping the aspect ratio. */
	public static final UIImageViewer IMAGE_VIEWER_NO_ASPECT_RATIO = 
			createImageViewer(IAlignmentConstants.ALIGN_STRETCH);



	/** state for check dialog. */
	private boolean bCheckDelete = false;

	/** deleting request from the check dialog. */
	private IDataBook dbCheckDelete;


    
	/** The name of the uploaded file. */
    private Var uploadFileName = null;
	
	/** The content of the uploaded file. */
    private Var uploadContent = null;
    
    /** The actual work screen which reloads its DataSource. */
	private DataSourceWorkScreen importWorkScreen = null;
    
	/** The name of the used template. */
	private String importTemplateName = null;
	
	/** The mode, which indicates, whether the imported data is to be merged with the existing data. */
	private boolean importMerge = false;
	
	/** Flag, which indicates, that an import is running. */
	private boolean isImporting = false;

	/** The instances per factory. */
	private static WeakHashMap<IFactory, ProjXUtil> factoryProjXUtil =
			new WeakHashMap<IFactory, ProjXUtil>();
	
	/** <code>DateEditor</code>s. */
	private static HashMap<String, UIDateCellEditor> singletonDateCellEditors =
			new HashMap<String, UIDateCellEditor>();

	/** <code>NumberEditor</code>s. */
	private static HashMap<String, UINumberCellEditor> singletonNumberCellEditors =
			new HashMap<String, UINumberCellEditor>();
	
	/** <code>EnumCellEditor</code>s. */
	private static HashMap<String, UIEnumCellEditor> singletonEnumCellEditors =
			new HashMap<String, UIEnumCellEditor>();
	
	
	
	/**
	 * Initializes the date and time editors with the default patterns.
	 */
	static
	{
		// The shared date editors get the default patterns when the class loads. Call
		// updateLocaleDependencies again after the locale changes, because these instances are not
		// recreated.
		updateLocaleDependencies();
	}
	
	
	/**
     * Initializes this class.
     */
    protected ProjXUtil()
    {
		super();
    }
    
    /**
     * Gets the instance for the current factory.
     * 
     * @return the instance for the current factory
     */
    private static ProjXUtil getInstance()
    {
    	// There is one shared instance per UI factory. Because the map has weak keys, an entry can
    	// be dropped once its factory is no longer reachable. Listener adds and removes go through
    	// this instance, so removeListener finds the same object that addListener registered.
    	IFactory curFactory = UIFactoryManager.getFactory();
    	
    	ProjXUtil projXUtil = factoryProjXUtil.get(curFactory);
    	
    	if (projXUtil == null)
    	{
    		projXUtil = new ProjXUtil();
    		
    		factoryProjXUtil.put(curFactory, projXUtil);
    	}

    	return projXUtil;
    }
    
    /**
     * Updates all locale dependent instances in this class. Call this method when the locale has been chosen.
     */
    public static void updateLocaleDependencies()
    {
    	// The editors are changed in place, so every column already using them picks up the new
    	// patterns.
    	DATE_EDITOR.setDateFormat(DateUtil.getDefaultDatePattern());
    	DATE_SHORT_EDITOR.setDateFormat(DateUtil.getDefaultDateShortPattern());
    	DATETIME_EDITOR.setDateFormat(DateUtil.getDefaultDateTimePattern());
    	DATETIME_SHORT_EDITOR.setDateFormat(DateUtil.getDefaultDateTimeShortPattern());
    	TIME_EDITOR.setDateFormat(DateUtil.getDefaultTimePattern());
    }
    
	/**
	 * Gets a singleton instance of an <code>UIDateCellEditor</code>.
	 * 
	 * @param pDateFormat the date format
	 * @return a singleton instance of an <code>UIDateCellEditor</code>
	 */
	public static UIDateCellEditor getDateCellEditor(String pDateFormat)
	{
		// Editors are cached per format string and shared by every caller. A change to a returned
		// editor affects all columns that use it.
		UIDateCellEditor dateCellEditor = singletonDateCellEditors.get(pDateFormat);
		
		if (dateCellEditor == null)
		{
			dateCellEditor = new UIDateCellEditor(pDateFormat);
			singletonDateCellEditors.put(pDateFormat, dateCellEditor);
		}
		
		return dateCellEditor;
	}
	
	/**
	 * Gets a singleton instance of an <code>UINumberCellEditor</code>.
	 * 
	 * @param pNumberFormat the number format
	 * @return a singleton instance of an <code>UINumberCellEditor</code>
	 */
	public static UINumberCellEditor getNumberCellEditor(String pNumberFormat)
	{
		UINumberCellEditor numberCellEditor = singletonNumberCellEditors.get(pNumberFormat);
		
		if (numberCellEditor == null)
		{
			numberCellEditor = new UINumberCellEditor(pNumberFormat);
			singletonNumberCellEditors.put(pNumberFormat, numberCellEditor);
		}
		
		return numberCellEditor;
	}
	
	/**
	 * Gets a singleton instance of an <code>UIEnumCellEditor</code>.
	 * 
	 * @param pAllowedValues the allowed values
	 * @return a singleton instance of an <code>UIEnumCellEditor</code>
	 */
	public static UIEnumCellEditor getEnumCellEditor(Object[] pAllowedValues)
	{
		return getEnumCellEditor(pAllowedValues, null);
	}
	
	/**
	 * Gets a singleton instance of an <code>UIEnumCellEditor</code>.
	 * 
	 * @param pAllowedValues the allowed values
	 * @param pDisplayValues the display values
	 * @return a singleton instance of an <code>UIEnumCellEditor</code>
	 */
	public static UIEnumCellEditor getEnumCellEditor(Object[] pAllowedValues, String[] pDisplayValues)
	{
		// The cache key is built from the allowed values only, for example "[A, B]" for {"A",
		// "B"}. A later call with the same allowed values but different display values returns the
		// editor created first.
		String key = Arrays.toString(pAllowedValues);
		
		UIEnumCellEditor enumCellEditor = singletonEnumCellEditors.get(key);
		
		if (enumCellEditor == null)
		{
			enumCellEditor = new UIEnumCellEditor(pAllowedValues, pDisplayValues);
			singletonEnumCellEditors.put(key, enumCellEditor);
		}
		
		return enumCellEditor;
	}
	
    /**
     * Create a full text filter for a <code>DataBook</code> to filter over all columns.
     * 
     * @param pDataBook the <code>DataBook</code>
     * @param pSearchString the search string
     * @return the created filter
     * @deprecated Use {@link com.obnodor.rad.model.Filter#createFullTextFilter(IDataBook, String, String[])} instead.
     */
    @Deprecated
    public static ICondition createFullTextFilter(IDataBook pDataBook, String pSearchString)
    {
    	return Filter.createFullTextFilter(pDataBook, pSearchString, new String[0]);
    }
    
    /**
     * Create a new cell editor for a checkbox representing <code>String</code> values "J" or "N".
     * 
     * @return the created <code>UICheckBoxCellEditor</code>
     */
    public static UICheckBoxCellEditor createJNCheckBoxCellEditor()
    {
    	return new UICheckBoxCellEditor("J", "N");
    }
    
    /**
     * Create a new cell editor for choosing between <code>String</code> values "J" or "N".
     * 
     * @return the created <code>UIChoiceCellEditor</code>
     */
    public static UIChoiceCellEditor createJNChoiceCellEditor()
    {
    	return new UIChoiceCellEditor(new Object[] {"J", "N"},
    								  new String[] {"CHECK_YES_SMALL", "CHECK_SMALL"}, 
    								  "CHECK_SMALL");
    }
    
    /**
     * Create a new cell editor for choosing between <code>String</code> values "J", "N" or 
     * <code>null</code>.
     * 
     * @return the created <code>UIChoiceCellEditor</code> 
     */
    public static UIChoiceCellEditor createJNNullChoiceCellEditor()
    {
    	return new UIChoiceCellEditor(new Object[] {"J", "N", null},
    								  new String[] {"CHECK_YES_SMALL", "CHECK_SMALL", "CHECK_NO_SMALL"}, 
    								  "CHECK_SMALL");
    }

    /**
     * Create a new cell editor for choosing between <code>String</code> values "Y" or "N".
     * 
     * @return the created <code>UIChoiceCellEditor</code>
     */
    public static UIChoiceCellEditor createYNChoiceCellEditor()
    {
    	return new UIChoiceCellEditor(new Object[] {"Y", "N"},
    								  new String[] {"CHECK_YES_SMALL", "CHECK_SMALL"}, 
    								  "CHECK_SMALL");
    }
    
    /**
     * Create a new cell editor for choosing between <code>String</code> values "Y", "N" or 
     * <code>null</code>.
     * 
     * @return the created <code>UIChoiceCellEditor</code> 
     */
    public static UIChoiceCellEditor createYNNullChoiceCellEditor()
    {
    	return new UIChoiceCellEditor(new Object[] {"Y", "N", null},
    								  new String[] {"CHECK_YES_SMALL", "CHECK_SMALL", "CHECK_NO_SMALL"}, 
    								  "CHECK_SMALL");
    }

    /**
     * Create a new image viewer with the given alignment in both directions.
     * 
     * @param pAlignment the horizontal and vertical alignment; <code>ALIGN_STRETCH</code> scales the
     *                   image to the viewer's size without keeping its aspect ratio
     * @return the created <code>UIImageViewer</code>
     */
    private static UIImageViewer createImageViewer(int pAlignment)
    {
    	UIImageViewer imageViewer = new UIImageViewer();
    	imageViewer.setHorizontalAlignment(pAlignment);
    	imageViewer.setVerticalAlignment(pAlignment);
    	
    	return imageViewer;
    }

    /**
     * Create a new cell editor for a checkbox representing <code>BigDecimal</code> values 
     * 1 or 0.
     * 
     * @return the created <code>UICheckBoxCellEditor</code>
     */
    public static UICheckBoxCellEditor create10CheckBoxCellEditor()
    {
    	return new UICheckBoxCellEditor(BigDecimal.valueOf(1), BigDecimal.valueOf(0));
    }
    
    /**
     * Create a new cell editor to choose <code>BigDecimal</code> values 1 or 0.
     * 
     * @return the created <code>UIChoiceCellEditor</code> to choose 1 or 0
     */
    public static UIChoiceCellEditor create10ChoiceCellEditor()
    {
    	return new UIChoiceCellEditor(new Object[] {BigDecimal.valueOf(1), BigDecimal.valueOf(0)},
    			 					  new String[] {"CHECK_YES_SMALL", "CHECK_SMALL"}, 
    			 					  "CHECK_SMALL");
    }

    /**
     * Create a new cell editor to choose between <code>BigDecimal</code> values 1, 0 or 
     * <code>null</code>.
     *
     * @return the created <code>UIChoiceCellEditor</code> to choose between 1, 0 and <code>null</code>
     */
    public static UIChoiceCellEditor create10NullChoiceCellEditor()
    {
    	return new UIChoiceCellEditor(new Object[] {BigDecimal.valueOf(1), BigDecimal.valueOf(0), null},
    								  new String[] {"CHECK_YES_SMALL", "CHECK_SMALL", "CHECK_NO_SMALL"}, 
    								  "CHECK_SMALL");
    }

	/**
	 * Saves the actual record.<br>
	 * One listener of this kind is for one <code>DataBook</code> only (not for <code>DataSource</code>).
	 * 
	 * @param pDataBook the <code>DataBook</code> which will be saved
	 */
	public static void saveImmediate(IDataBook pDataBook)
	{
		// The per-factory instance is registered, so the same object handles immediate saving for
		// every book it was added to.
		pDataBook.eventValuesChanged().addListener(getInstance(), "doSaveImmediate");
	}
	
	/**
	 * Stops saving the actual record immediately.
	 * 
	 * @param pDataBook the <code>DataBook</code>
	 */
	public static void disableSaveImmediate(IDataBook pDataBook)
	{
		// This removes the shared instance, which ends immediate saving for this book only.
		pDataBook.eventValuesChanged().removeListener(getInstance());
	}
	
	
	/**
	 * Delete an existing stored file in a model.
	 * 
	 * @param pFileName the file name in a model
	 * @param pContent the document file in a model
	 * @throws Throwable if the file could not be saved
	 */
	public static void deleteFile(Var pFileName, Var pContent) throws Throwable
	{
		// A null Var is skipped, so either column can be cleared on its own.
		if (pFileName != null)
		{
			pFileName.getDataRow().setValue(pFileName.getColumnName(), null);	
		}

		if (pContent != null)
    	{
        	pContent.getDataRow().setValue(pContent.getColumnName(), null);        		
    	}
	}
	
	/**
	 * Starts the file system to select a file and import it into a model.
	 * 
	 * @param pWorkScreen the working screen
	 * @param pFileName the file name in a model
	 * @param pContent the document file in a model
	 * @throws Throwable if the file could not be saved
	 */
	public static void uploadFile(IWorkScreen pWorkScreen, Var pFileName, Var pContent) throws Throwable
	{
		// The upload is refused when either target is a data book with no selected row, because
		// there would be no row to store the file into.
		if (((pFileName != null && pFileName.getDataRow() instanceof IDataBook && 
			  ((IDataBook)pFileName.getDataRow()).getSelectedRow() < 0)) ||
			(pContent != null && pContent.getDataRow() instanceof IDataBook && 
			  ((IDataBook)pContent.getDataRow()).getSelectedRow() < 0))
		{
			pWorkScreen.getApplication().showMessage(pWorkScreen, Message.MESSAGE_ICON_INFO, Message.MESSAGE_BUTTON_OK, "No record selected!", null, null);
			return;
		}
		
		// A fresh instance is used here rather than the shared one, so the file name and content
		// targets belong to this one picker callback and are not overwritten by another upload.
		ProjXUtil listener = new ProjXUtil();
		listener.uploadFileName = pFileName;
		listener.uploadContent = pContent;
		
		((UILauncher)pWorkScreen.getApplication().getLauncher()).getFileHandle(listener, "doStoreFile");
	}

	/**
	 * Saves a file in the file system to export some data.
	 * 
	 * @param pWorkScreen the working screen.
	 * @param pFileName the file name
	 * @param pValue the file content, which could be a byte[], an InputStream, a URL, a local 
	 * 				  or remote FileHandle or any other <code>Object</code>. 
	 */
	public static void downloadFile(IWorkScreen pWorkScreen, String pFileName, Object pValue) throws Throwable 
	{
        IFileHandle fileHandle = createFileHandle(pWorkScreen, pFileName, pValue, false);
        
        if (fileHandle != null)
        {
            ((UILauncher)pWorkScreen.getApplication().getLauncher()).saveFileHandle(fileHandle);
        }
	}
	
	/**
	 * Saves a file in the file system using a URL string.
	 * 
	 * @param pWorkScreen the working screen.
	 * @param pFileName the file name
	 * @param pValue the file content, which could be a byte[], an InputStream, a URL, a local 
	 * 				  or remote FileHandle, an URL string or any other <code>Object</code>. 
	 */
	public static void downloadUrl(IWorkScreen pWorkScreen, String pFileName, Object pValue) throws Throwable 
	{
        IFileHandle fileHandle = createFileHandle(pWorkScreen, pFileName, pValue, true);
        
        if (fileHandle != null)
        {
            ((UILauncher)pWorkScreen.getApplication().getLauncher()).saveFileHandle(fileHandle);
        }
	}

	/**
	 * Starts the file system to select a file containing the Xml data, which should be imported into
	 * the model. This method will store the given template name and the merge information, which will
	 * be used to perform the final import after the file was selected. The connection to the server 
	 * must be opened to perform this action.
	 * 
	 * @param pWorkScreen the <code>DataSourceWorkScreen</code> whose <code>IDataSource</code> should be refreshed
	 * @param pTemplateName the template name
	 * @param pMergeData specifies, whether the imported data should be merged with the existing data or not
	 * @throws Throwable if the import could not be performed successfully
	 */
	public static void importFile(DataSourceWorkScreen pWorkScreen, String pTemplateName, boolean pMergeData) throws Throwable
	{
		// A fresh instance holds the screen, template and merge mode until the file picker calls
		// doImportFile.
		ProjXUtil listener = new ProjXUtil();
		listener.importWorkScreen = pWorkScreen;
		listener.importTemplateName = pTemplateName;
		listener.importMerge = pMergeData;
		
		pWorkScreen.getApplication().getLauncher().getFileHandle(listener, "doImportFile");
	}
	
	/**
	 * Imports the given file into this model. The file is parsed on the server with the given template 
	 * and the result is filled into the model. The connection to the server must be opened to perform 
	 * this action.
	 * 
	 * @param pWorkScreen the <code>DataSourceWorkScreen</code> whose <code>IDataSource</code> should be refreshed
	 * @param pTemplateName the template name
	 * @param pFileHandle the file containing the imported data
	 * @param pMergeData specifies, whether the imported data should be merged with the existing data or not
	 * @throws Throwable if the import could not be performed successfully
	 */
	public static void storeImportFileHandle(DataSourceWorkScreen pWorkScreen, String pTemplateName, IFileHandle pFileHandle, boolean pMergeData) throws Throwable
	{
		if (pTemplateName == null)
		{
			throw new IllegalArgumentException("Template name may not be null!");
		}
		
		String sTemplateExtension = FileUtil.getExtension(pTemplateName);
		String sReportExtension = FileUtil.getExtension(pFileHandle.getFileName());

		// Only the first three characters of each extension are compared, ignoring case. For
		// example, "report.xlsx" is accepted for the template "tpl.xls".
		if (sTemplateExtension.length() > 3)
		{
			sTemplateExtension = sTemplateExtension.substring(0, 3);
		}

		if (sReportExtension != null && sReportExtension.length() > 3)
		{
			sReportExtension = sReportExtension.substring(0, 3);
		}

		if (!sTemplateExtension.equalsIgnoreCase(sReportExtension))
		{
			throw new Exception("File format of Report (" + FileUtil.getExtension(pFileHandle.getFileName()) 
				+ ") does not match file format of template (" + FileUtil.getExtension(pTemplateName) + ")!");
		}

		String sResult = (String)pWorkScreen.getConnection().callAction("parseReport", new Object[] {pTemplateName, pFileHandle});
		// The server returns the parse result as XML text. It is decoded as UTF-8 so it matches
		// the byte stream given to XmlWorker.
		XmlNode xmlNode = new XmlWorker().read(new ByteArrayInputStream(sResult.getBytes("UTF-8")));
		
		fillInXmlData(pWorkScreen, xmlNode, pMergeData);
	}
	
	/**
	 * Determines, whether an import action is running or not.
	 * 
	 * @return {@code true}, if an import is running, {@code false} otherwise
	 * @see #fillInXmlData(DataSourceWorkScreen, XmlNode, boolean)
	 */
	public static boolean isImporting()
	{
		return getInstance().isImporting;
	}
	
	/**
	 * Fills the XML data into the model. The connection to the server must be opened to perform this
	 * action. This method is usually called automatically from the 
	 * {@link #storeImportFileHandle(DataSourceWorkScreen, String, IFileHandle, boolean)} method, but could 
	 * be called manually for special reasons.
	 * 
	 * @param pWorkScreen the <code>DataSourceWorkScreen</code> whose <code>IDataSource</code> should be refreshed
	 * @param pXmlData the node containing the imported XML data
	 * @param pMergeData specifies, whether the imported data should be merged with the existing data or not
	 * @throws Throwable if the data could not be inserted successfully
	 */
	public static void fillInXmlData(DataSourceWorkScreen pWorkScreen, XmlNode pXmlData, boolean pMergeData) throws Throwable
	{
		// The importing flag lives on the per-factory instance, so isImporting only reflects
		// imports run under the same factory.
		ProjXUtil projXUtil = getInstance();
		projXUtil.isImporting = true;
		
		try
		{
			List<XmlNode> lstNodes = pXmlData.getNodes("/result/exceptions/message");
			
			StringBuffer sbExceptions = new StringBuffer();
			
			if (lstNodes != null && lstNodes.size() > 0)
			{
				sbExceptions.append(pWorkScreen.translate("The report could not be parsed with the given template:"));
				sbExceptions.append("\n");
				
				int size = lstNodes.size();
				for (int i = 0; i < size; i++)
				{
					sbExceptions.append(pWorkScreen.translate(lstNodes.get(i).getValue()));
					sbExceptions.append("\n");
				}
			}
			
			// Import is done in two passes. First every databook node is checked and all messages
			// are collected. Only if neither the parser nor the check produced a message is
			// anything written, so invalid input leaves the model untouched.
			lstNodes = pXmlData.getNodes("/result/databook");
			
			if (lstNodes != null)
			{
				List<String> lstExceptions = new ArrayList<String>();
				
				int size = lstNodes.size();
				for (int i = 0; i < size; i++)
				{
					checkXmlDataIntern(pWorkScreen.getDataSource(), lstNodes.get(i), pMergeData, lstExceptions);
				}
				
				if (lstExceptions.size() > 0)
				{
					size = lstExceptions.size();
					for (int i = 0; i < size; i++)
					{
						sbExceptions.append(pWorkScreen.translate(lstExceptions.get(i)));
						sbExceptions.append("\n");
					}
				}
				
				if (sbExceptions.length() == 0)
				{
					size = lstNodes.size();
					for (int i = 0; i < size; i++)
					{
						fillInXmlDataIntern(pWorkScreen.getDataSource(), lstNodes.get(i), pMergeData);
					}
				}
			}
			
			// All collected messages are reported together in a single exception, one per line.
			if (sbExceptions.length() > 0)
			{
				throw new Exception(sbExceptions.toString());
			}
		}
		finally
		{
			// The flag is cleared in finally, so a failed import does not leave isImporting stuck
			// at true.
			projXUtil.isImporting = false;
		}
	}
	
	/**
	 * Inserts the <code>XmlNode</code> into the corresponding <code>IDataBook</code>.
	 * 
	 * @param pDataSource the <code>IDataSource</code> used to get the <code>IDataBook</code> by name
	 * @param pXmlData the <code>XmlNode</code> to be inserted
	 * @param pMergeData specifies, whether the imported data should be merged with the existing data or not
	 * @throws Throwable if the data could not be inserted successfully
	 */
	private static void fillInXmlDataIntern(IDataSource pDataSource, XmlNode pXmlData, boolean pMergeData) throws Throwable
	{
		List<XmlNode> lstDataRows = pXmlData.getNodes("/datarow");
		
		String sDataBook = pXmlData.getNodeValue("/name");
		String sType = pXmlData.getNodeValue("/type");
		
		IDataBook db = getDataBook(pDataSource, sDataBook);
		
		if (db != null)
		{
			IRowDefinition rd = db.getRowDefinition();
			
			try
			{
				if (lstDataRows != null)
				{
					int size = lstDataRows.size();
					for (int i = 0; i < size; i++)
					{
						// Without merge, every datarow becomes a new row. With merge, datarow i
						// overwrites existing row i, and a new row is inserted only once i runs
						// past the existing rows. Books whose type contains "form" are written
						// into the currently selected row without moving the selection.
						if (!pMergeData)
						{
							db.insert(false);
						}
						else if (sType == null || !sType.toLowerCase().contains("form"))
						{
							db.setSelectedRow(i);
							
							// The check for a negative index stands for "no row i exists", and
							// only then is a row appended.
							if (db.getSelectedRow() < 0)
							{
								db.setSelectedRow(db.getRowCount() - 1);
								db.insert(false);
							}
						}
						
						XmlNode dataRow = lstDataRows.get(i);
						
						List<XmlNode> lstColumns = dataRow.getNodes("/column");
						
						if (lstColumns != null)
						{
							int sizeJ = lstColumns.size();
							for (int j = 0; j < sizeJ; j++)
							{
								XmlNode column = lstColumns.get(j);
								
								String sColumn = column.getNodeValue("/name");

								ICellEditor ce = rd.getColumnDefinition(sColumn).getDataType().getCellEditor();

								// A linked column is not written directly. The imported value is
								// looked up in the referenced book through the referenced column,
								// narrowed by the editor's additional condition and its search
								// column mapping. The mapping compares against the current row of
								// db. The first matching row is selected, and all columns of the
								// link reference are copied from it.
								if (ce instanceof ILinkedCellEditor)
								{
									ILinkedCellEditor linkedCellEditor = (ILinkedCellEditor)ce;
									ReferenceDefinition linkReference = linkedCellEditor.getLinkReference();
									
					                ICondition filter = new Equals(linkReference.getReferencedColumnName(sColumn),	column.getValue());

					                //apply standard condition that was modeled
					                if (linkedCellEditor.getAdditionalCondition() != null)
					                {
					                	filter = filter.and(linkedCellEditor.getAdditionalCondition());
					                }
					                
					                //use searchColumnMapping as join-column for the reference
					                if (linkedCellEditor.getSearchColumnMapping() != null)
					                {
					                	String[] mapColumnNames = linkedCellEditor.getSearchColumnMapping().getColumnNames();
					                	String[] refColumnNames = linkedCellEditor.getSearchColumnMapping().getReferencedColumnNames();
				                		
				                		for (int k = 0; k < mapColumnNames.length; k++)
				                		{
				                			filter = filter.and(new Equals(db, mapColumnNames[k], refColumnNames[k]));
				                		}
					                }

									IDataBook linkDataBook = linkReference.getReferencedDataBook();
									
									linkDataBook.setFilter(filter);
									linkDataBook.setSelectedRow(0);
									
									db.setValues(linkReference.getColumnNames(), linkDataBook.getValues(linkReference.getReferencedColumnNames()));
								}
								else
								{
									db.setValue(sColumn, column.getValue());
								}
							}
						}
						
						// Nested books are filled while the current row of this book is still
						// selected, so their rows are written in the context of that parent row.
						List<XmlNode> lstDataBooks = dataRow.getNodes("/databook");
	
						if (lstDataBooks != null)
						{
							int sizeJ = lstDataBooks.size();
							for (int j = 0; j < sizeJ; j++)
							{
								fillInXmlDataIntern(pDataSource, lstDataBooks.get(j), pMergeData);
							}
						}
					}
				}
				
				// In merge mode for non-form books, the book is trimmed so that it ends with
				// exactly as many rows as the XML supplied. For example, with 5 existing rows and
				// 3 datarows, rows 4 and 3 are deleted. fetchAll runs first so that getRowCount
				// covers all rows and not just the fetched ones.
				if (pMergeData && (sType == null || !sType.toLowerCase().contains("form")))
				{
					db.fetchAll();
					
					int i = db.getRowCount() - 1;
					
					int size = lstDataRows == null ? 0 : lstDataRows.size();
					// The loop runs from the end so that deleting a row does not shift the indexes
					// still to be visited.
					for (; i >= size; i--)
					{
						db.setSelectedRow(i);
						db.delete();
					}
				}
			}
			catch (Throwable e)
			{
				// On any failure the selection is restored before the error is rethrown.
				db.restoreSelectedRow();
				
				throw e;
			}
		}
	}

	/**
	 * Checks the <code>XmlNode</code> against the corresponding <code>IDataBook</code> and collects 
	 * all values that could not be set.
	 * 
	 * @param pDataSource the <code>IDataSource</code> used to get the <code>IDataBook</code> by name
	 * @param pXmlData the <code>XmlNode</code> to be checked
	 * @param pMergeData specifies, whether the imported data should be merged with the existing data or not
	 * @param pExceptions a list containing the exceptions to be shown to the user
	 * @throws Throwable if the data could not be checked successfully
	 */
	private static void checkXmlDataIntern(IDataSource pDataSource, XmlNode pXmlData, boolean pMergeData, List<String> pExceptions) throws Throwable
	{
		List<XmlNode> lstDataRows = pXmlData.getNodes("/datarow");
		
		String sDataBook = pXmlData.getNodeValue("/name");
		
		IDataBook db = getDataBook(pDataSource, sDataBook);

		if (lstDataRows != null && db != null)
		{
			IRowDefinition rowDef = db.getRowDefinition();

			int size = lstDataRows.size();
			for (int i = 0; i < size; i++)
			{
				XmlNode dataRow = lstDataRows.get(i);

				List<XmlNode> lstColumns = dataRow.getNodes("/column");

				if (lstColumns != null)
				{
					int sizeJ = lstColumns.size();
					for (int j = 0; j < sizeJ; j++)
					{
						XmlNode column = lstColumns.get(j);

						String sColumn = column.getNodeValue("/name");

						ColumnDefinition colDef = rowDef.getColumnDefinition(sColumn);
						
						// An empty value on a non-nullable column and a value that fails type
						// conversion are reported separately. Both messages can be added for the
						// same column.
						if (StringUtil.isEmpty(column.getValue()) && !colDef.isNullable())
						{
							pExceptions.add("Null cannot be set on mandatory column \"" + sColumn 
									+ "\" in table [" + StringUtil.formatInitCap(sDataBook) + "]!");
						}
						
						try
						{
							colDef.getDataType().convertAndCheckToTypeClass(column.getValue());
						}
						catch (Exception e)
						{
							pExceptions.add("Value \"" + column.getValue() + "\" cannot be set on column \"" + sColumn 
									+ "\" in table [" + StringUtil.formatInitCap(sDataBook) + "]!");
						}
					}
				}

				List<XmlNode> lstDataBooks = dataRow.getNodes("/databook");

				if (lstDataBooks != null)
				{
					int sizeJ = lstDataBooks.size();
					for (int j = 0; j < sizeJ; j++)
					{
						checkXmlDataIntern(pDataSource, lstDataBooks.get(j), pMergeData, pExceptions);
					}
				}
			}
		}
	}
	
	/**
	 * Gets the <code>IDataBook</code> with the given name from the <code>IDataSource</code>. Optionally, 
	 * an index may be specified in addition to the name, which numbers multiple data books of the same 
	 * name beginning with the index 1.
	 * 
	 * @param pDataSource the <code>IDataSource</code>
	 * @param pDataBookName the name of the <code>IDataBook</code> with optional index
	 * @return the <code>IDataBook</code>
	 */
	private static IDataBook getDataBook(IDataSource pDataSource, String pDataBookName)
	{
		IDataBook[] dataBooks = pDataSource.getDataBooks();
		
		int icount = 1;
		int index = 1;
		
		// A name such as "Order(2)" selects the second book named "Order", in data source order.
		// "Order(ignore)" returns null, and callers then skip that node. Without a closing ")" the
		// name is still cut at "(" and index 1 is used. An empty or non-numeric index such as
		// "Order()" raises IllegalArgumentException.
		int ipos = pDataBookName.indexOf('(');
		
		if (ipos >= 0)
		{
			int jpos = pDataBookName.indexOf(')', ipos + 1);
			
			if (jpos >= 0)
			{
				String parameter = pDataBookName.substring(ipos + 1, jpos);
				
				if ("ignore".equals(parameter))
				{
					return null;
				}
				
				try
				{
					index = Integer.parseInt(parameter);
				}
				catch (Exception e)
				{
					throw new IllegalArgumentException("Incorrect index declaration in IDataBook name!");
				}
			}
			
			pDataBookName = pDataBookName.substring(0, ipos);
		}
		
		for (int i = 0; i < dataBooks.length; i++)
		{
			if (dataBooks[i].getName().equals(pDataBookName))
			{
				// An index of 1 or less returns the first match. Larger indexes count further
				// matches.
				if (index <= icount)
				{
					return dataBooks[i];
				}
				
				icount++;
			}
		}
		
		// An unknown name, or an index beyond the number of same-named books, is an error rather
		// than null.
		throw new IllegalArgumentException("DataBook " + pDataBookName + " does not exist!");
	}
	
	/**
	 * Stores a file from a model in the client file system and shows it in the external OS program.
	 * 
	 * @param pWorkScreen the working screen.
	 * @param pFileName the file name
	 * @param pValue some value which could be a byte[], an InputStream, a URL, a local or remote 
	 *               FileHandle, an URL string or any other <code>Object</code>.
	 */
	public static void showFile(IWorkScreen pWorkScreen, String pFileName, Object pValue) throws Throwable  
	{
        IFileHandle fileHandle = createFileHandle(pWorkScreen, pFileName, pValue, true);
                
        if (fileHandle != null)
        {
        	((UILauncher)pWorkScreen.getApplication().getLauncher()).showFileHandle(fileHandle);
        }
	}
	
    
    
	/**
	 * Stores a <code>FileHandle</code> in a model.
	 * 
	 * @param pFileName the file name
	 * @param pContent the file content
	 * @param pFileHandle the file
	 * @throws Throwable if the file could not be saved
	 */
	public static void storeFileHandle(Var pFileName, Var pContent, IFileHandle pFileHandle) throws Throwable
	{
		DataBookUtil.set(pFileName, pContent, pFileHandle);
	}
	

    /**
     * Shows an information message in a dialog.
     * 
     * @param pContent the parent.
     * @param pMessage the information.
     * @param pField a field, if the message addresses a special editor.
     * @return the own <code>IContent</code> interface.
     */
    public static IContent showInformation(IContent pContent, String pMessage, Var pField) throws Throwable 
    {
    	return ((ProjX)getApplication(pContent)).showMessage(pContent, Message.MESSAGE_ICON_INFO, Message.MESSAGE_BUTTON_OK,
    			   											 pMessage, null, null, 
    			   											 pField != null ? pField.getDataRow() : null,
    			   											 pField != null ? pField.getColumnName() : null);
    }
    
    /**
     * Shows an error message in a dialog.
     * 
     * @param pContent the parent.
     * @param pMessage the information.
     * @param pField a field, if the message addresses a special editor.
     * @return the own <code>IContent</code> interface.
     */
    public static IContent showError(IContent pContent, String pMessage, Var pField) throws Throwable 
    {
    	return ((ProjX)getApplication(pContent)).showMessage(pContent, Message.MESSAGE_ICON_ERROR, Message.MESSAGE_BUTTON_OK,
    			   											 pMessage, null, null, 
    			   											 pField != null ? pField.getDataRow() : null, 
    			   											 pField != null ? pField.getColumnName() : null);
    }

    /**
     * Stores a file from a file selection dialog to a model.
     * 
     * @param pFileHandle the file handle.
	 * @throws Throwable if the file could not be saved
     */
    public void doStoreFile(IFileHandle pFileHandle) throws Throwable 
    {
    	storeFileHandle(uploadFileName, uploadContent, pFileHandle);
    }
    
    /**
     * Imports XML data from a file selection dialog to a model.
     * 
     * @param pFileHandle the file handle.
	 * @throws Throwable if the file could not be saved
     */
    public void doImportFile(IFileHandle pFileHandle) throws Throwable 
    {
    	storeImportFileHandle(importWorkScreen, importTemplateName, pFileHandle, importMerge);
    }

    /**
     * Method which will be called to save the changed record. 
     * 
     * @param pDataRowEvent the <code>DataRowEvent</code>.
     * @throws ModelException stores the last message.
     */
	public void doSaveImmediate(DataRowEvent pDataRowEvent) throws ModelException
	{
		IDataBook dataBook = (IDataBook) pDataRowEvent.getChangedDataRow();
		
		try
        {
        	// This runs on every value change of the registered book, so each edit is saved at
        	// once.
        	dataBook.saveSelectedRow();
        }
		catch (ModelException anModelException)
		{
			// errors while inserting are ignored
			if (!dataBook.isInserting())
			{
				String[] columns = pDataRowEvent.getChangedColumnNames();
				
				//restore selected row only if does not fit to model
				if (!(columns.length == 1 && 
					  dataBook.getValue(columns[0]) == null && 
					  dataBook.getRowDefinition().getColumnDefinition(columns[0]).isNullable())) 
				{
					dataBook.restoreSelectedRow();
				}
				
				throw anModelException;
			}
		}
	}
	
	
	/**
	 * Searches the RemoteWorkScreen in the parents of the controls of the data book.
	 *  
	 * @param pDataBook the <code>IDataBook</code>
	 * @return the work screen that this data book is placed on, or <code>null</code>
	 */
	public static RemoteWorkScreen getRemoteWorkScreen(IDataBook pDataBook)
	{
		IControl[] controls;
		
		controls = pDataBook.getControls();
		
		for (int i = 0; i < controls.length; i++)
		{
			// Controls that are not components are skipped. The first control found inside a
			// RemoteWorkScreen decides the result.
			if (controls[i] instanceof IComponent)
			{
				IComponent comp = (IComponent)controls[i];
				
				// The walk goes up the parent chain until a RemoteWorkScreen or the root is
				// reached.
				while (comp != null)
				{
					if (comp instanceof  RemoteWorkScreen)
					{
						break;
					}
					
					comp = comp.getParent();
				}
				
				if (comp instanceof  RemoteWorkScreen)
				{
					return (RemoteWorkScreen)comp;
				}
			}
		}
		
		return null;
	}	
    
	/**
	 * Adds this listener to a <code>DataBook</code> to register an ask-delete-dialog.
	 * 
	 * @param pDataBook the <code>DataBook</code>
	 */
	public static void addAskDeleteDialog(IDataBook pDataBook)
	{
		// The same shared instance serves every book that gets the dialog, so only one delete
		// question can be pending at a time.
		pDataBook.eventBeforeDeleting().addListener(getInstance());
	}
	
	/**
	 * Removes an ask-delete-dialog from a <code>DataBook</code>.
	 * 
	 * @param pDataBook the <code>DataBook</code>
	 */
	public static void removeAskDeleteDialog(IDataBook pDataBook)
	{
		pDataBook.eventBeforeDeleting().removeListener(getInstance());
	}
    
	/**
	 * Shows an ask-delete-dialog before deleting the selected row of a <code>DataBook</code>.
	 * 
	 * <b>Attention: The dialog must be answered to complete the delete request!</b>
	 * 
	 * @param pDataBookEvent the <code>DataBookEvent</code>
	 * @throws ModelException stores the last exception
	 */
	public void dataBookChanged(DataBookEvent pDataBookEvent) throws ModelException
	{
		// This handler is the per-factory instance from getInstance, so it is shared by every data
		// book it is registered on. dbCheckDelete holds the book that raised the most recent
		// event, and doDelete acts on that book.
		dbCheckDelete = pDataBookEvent.getChangedDataBook();
		
		RemoteWorkScreen workscreen = ProjXUtil.getRemoteWorkScreen(dbCheckDelete);
		
		// The flag lets the second pass through. The first delete attempt opens the question and
		// aborts. When the user confirms, doDelete calls delete again, which raises this event
		// again. Because bCheckDelete is then true, no second dialog opens and the row is really
		// deleted. If no RemoteWorkScreen is found, or the book writes back at DATASOURCE level,
		// the delete goes ahead without asking.
		if (workscreen != null && bCheckDelete == false &&
			dbCheckDelete.getWritebackIsolationLevel() != IDataBook.WriteBackIsolationLevel.DATASOURCE)
		{
			bCheckDelete = true;
			
			try
			{
				workscreen.getApplication().showQuestion(this, "Are you sure to delete this row?", "doDelete", "doCancelDelete");
			}
			catch (Throwable throwable)
			{
				throw new ModelException("Check delete Dialog could not be opened", throwable);
			}
			
			// This won't be visible from user, because the dialog will be closed with "Yes" or "No"
			// The winning feature is, that DataBook won't be deleted until the user puts a result into the dialog
			throw new SilentAbortException();
		}
	}

	/**
	 * Deletes the row after the ask-delete-dialog was confirmed and resets the delete status 
	 * for the check dialog to {@code false}.
	 * 
	 * @throws Throwable if the row could not be deleted
	 */
	public void doDelete() throws Throwable 
	{
		try
		{
			// Calling delete here raises eventBeforeDeleting again. dataBookChanged lets it pass
			// only because bCheckDelete is still true at this point.
			dbCheckDelete.delete();
		}
		finally
		{
			// The flag is reset even if the delete fails, so the next delete request asks again.
			bCheckDelete = false;
		}
	}
	
	/**
	 * Sets the delete status for the check dialog to {@code false}, after the ask-delete-dialog 
	 * was canceled.
	 * 
	 * @throws ModelException never
	 */
	public void doCancelDelete() throws ModelException 
	{
		bCheckDelete = false;
	}
	
	/**
	 * Enables or disables the component <code>pComponent</code> to <code>pEnable</code>.
	 * All children will gets the same state.
	 * 
	 * @param pComponent the component to set the enabled mode
	 * @param pEnable enable or disable the component
	 * @deprecated Not used any more.
	 */
	@Deprecated
	public static void setComponentsEnabled(IComponent pComponent, boolean pEnable)
	{
		pComponent.setEnabled(pEnable);
		
		if (pComponent instanceof IContainer)
		{
			IContainer cont = (IContainer)pComponent;
			
			int count = cont.getComponentCount();
			
			for (int i = 0; i < count; i++)
			{
				setComponentsEnabled(cont.getComponent(i), pEnable);
			}
		}
	}
	
	/**
	 * Returns all {@link ICellEditor}s that are accessible via reflection.
	 * 
	 * @return all {@link ICellEditor}s that are accessible via reflection
	 * @deprecated This method is not used any more and kept only for backwards compatibility.
	 */
	@Deprecated
	public static ICellEditor[] getStaticCellEditors()
	{
		// getFields returns only public fields, including inherited ones. The check below keeps
		// the static final cell editor constants.
		Field[] fields = ProjXUtil.class.getFields();
		
		ArrayUtil<ICellEditor> auEditors = new ArrayUtil<ICellEditor>();
		
		for (Field field : fields)
		{
			int iMod = field.getModifiers();
			
			if (Modifier.isStatic(iMod) && Modifier.isFinal(iMod) && Modifier.isPublic(iMod) &&
				ICellEditor.class.isAssignableFrom(field.getType()))
			{
				try
				{
					auEditors.add((ICellEditor)field.get(null));
				}
				catch (Exception e)
				{
					LoggerFactory.getInstance(ProjXUtil.class).error(e);
				}
			}
		}
		
		return auEditors.toArray(new ICellEditor[auEditors.size()]);
	}
	
	/**
	 * Create a local or remote <code>IFileHandle</code> object.
	 * 
	 * @param pWorkScreen the <code>IWorkScreen</code>
	 * @param pFileName the file name
	 * @param pValue the file content, which could be an <code>InputStream</code>, a <code>String</code>
	 * 				 URL or any other <code>Object</code>.
	 * @param pCheckUrl if a URL should be checked or not
	 * @return the created <code>IFileHandle</code>
	 */
	private static IFileHandle createFileHandle(IWorkScreen pWorkScreen, String pFileName, Object pValue, boolean pCheckUrl) throws Throwable
	{
		IFileHandle fileHandle = null;
		
		if (pValue != null)
        {
        	byte[] byData;
        	
        	if (pValue instanceof byte[])
        	{
        		byData = (byte[])pValue;
        	}
        	else if (pValue instanceof RemoteFileHandle)
        	{
    			// An existing file handle is returned as it is after being renamed, so the
    			// caller's handle object is changed.
    			RemoteFileHandle rfh = (RemoteFileHandle)pValue;
    			rfh.setFileName(pFileName);
    			return rfh;
        	}
        	else if (pValue instanceof FileHandle)
        	{
        		FileHandle fh = (FileHandle)pValue; 
        		fh.setFileName(pFileName);
        		return fh;
        	}
			else if (pValue instanceof InputStream)
			{
				byData = FileUtil.getContent((InputStream)pValue);
			}
			else if (pValue instanceof URL)
			{
				byData = FileUtil.getContent(((URL)pValue).openStream());
			}
			else if (pCheckUrl && pValue instanceof String)
			{
				if (((String)pValue).indexOf("://") > 0)
				{
					URL url = new URL((String)pValue);
					byData = FileUtil.getContent(url.openStream());
				}
				else
				{
					byData = ((String)pValue).getBytes();
				}
			}
			else
			{
				// Any other object is stored as the bytes of its toString text.
				byData = pValue.toString().getBytes();
			}
        	
        	fileHandle = new FileHandle(pFileName, byData);
        }
		else
		{
			// A null value shows a message and returns null. Callers check for null and then do
			// nothing further.
			pWorkScreen.getApplication().showMessage(pWorkScreen, Message.MESSAGE_ICON_INFO, Message.MESSAGE_BUTTON_OK, "No document available!", null, null);
		}
		
		return fileHandle;
	}
	
	/**
	 * Take the name of a workscreen class and returns the corresponding title text.
	 * 
	 * @param pScreen the screen
	 * @return   the corresponding title
	 */
	public static String getTitleFromClassName(IWorkScreen pScreen)
	{
		String sName = pScreen.getClass().getSimpleName();

		if (sName.endsWith("WorkScreen"))
		{
			// This strips the trailing "WorkScreen" (10 characters), for example turning
			// "CustomerWorkScreen" into "Customer" before it is converted to text.
			sName = sName.substring(0, sName.length() - 10);
		}
		else
		{
			int iPos = sName.indexOf("WorkScreen?");
			
			if (iPos >= 0)
			{
				sName = sName.substring(0, iPos);
			}
		}
		
		return StringUtil.convertMemberNameToText(sName);
	}
	

}
