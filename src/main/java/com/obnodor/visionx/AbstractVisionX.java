/*
 * Base VisionX designer application built on ProjX. At startup it sets image mappings and default
 * choice editors, and it adds client properties to every connection it configures. initializeModel
 * creates the designer's remote data books on one shared data source, opens them and chains them
 * through master references: one chain hangs off the applications book and another off the admin
 * data sources book. It then hands every opened book to a new WizardManager. Listener methods on
 * several books keep single-flag rules, clear cached application images and keep the dictionary
 * sorted by name length. The class also caches license data fetched from the server, defers calls
 * until no modal frame or wizard blocks, and loads translations of external application packages;
 * wizardManager and adminDataSourcesBook stay null until initializeModel has run.
 */
package com.obnodor.visionx;

import com.obnodor.apps.projx.ApplicationFrame;
import com.obnodor.apps.projx.Menu;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.WizardManager;

import java.math.BigDecimal;
import java.util.Hashtable;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.celleditor.UIChoiceCellEditor;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.model.ui.ITreeControl;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.IConnection;
import jvx.rad.remote.MasterConnection;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.container.IWindow;
import jvx.rad.ui.control.IEditor;
import jvx.rad.util.TranslationMap;
import jvx.rad.util.event.IExceptionListener;

/**
 * The class <code>AbstractVisionX</code> is the base application of VisionX. It creates
 * all data books of the designer and registers them at the wizard manager.
 */
public abstract class AbstractVisionX extends ProjX implements IExceptionListener
{
	
	// book references
	
    /** the book for temporary/active application data */
    public static final String BOOK_CURRENT_USER_SETTINGS = "currentUserSettings";    
    
    /** the book for temporary datasource connections */
    public static final String BOOK_USER_DATASOURCES = "userDataSources";

    /** the book for master datasource connections */
    public static final String BOOK_ADMIN_DATASOURCES = "adminDataSources";
    
    /** the book for user data */
    public static final String BOOK_USERS = "users";

    /** the book for applications */
    public static final String BOOK_APPLICATIONS = "applications";

    /** the book for datasources */
    public static final String BOOK_DATASOURCES = "dataSources";

    /** the book for tables */
    public static final String BOOK_TABLES = "tables";

    /** the book for columns */
    public static final String BOOK_COLUMNS = "columns";

    /** the book for keys */
    public static final String BOOK_KEYS = "keys";

    /** the book for stored procedures */
    public static final String BOOK_PROCEDURES = "procedures";

    /** the book for keystores */
    public static final String BOOK_KEYSTORE = "keystore";

    /** the book for errors */
    public static final String BOOK_ERRORS = "errors";
    
    /** the book for workscreens */
    public static final String BOOK_WORKSCREENS = "workScreens";
    
    /** the book for workscreenmembers */
    public static final String BOOK_WORKSCREEN_MEMBERS = "workScreenMembers";

    /** the book for workscreenmemberproperties */
    public static final String BOOK_WORKSCREEN_MEMBER_PROPERTIES = "workScreenMemberProperties";

    /** the book for workscreen member events */
    public static final String BOOK_WORKSCREEN_MEMBER_EVENTS = "workScreenMemberEvents";
    
    /** the book for workscreenactions */
    public static final String BOOK_WORKSCREEN_ACTIONS = "workScreenActions";

    /** the book for workscreenimports */
    public static final String BOOK_WORKSCREEN_IMPORTS = "workScreenImports";
    
    /** the book for lifecycleobjects */
    public static final String BOOK_LIFECYCLEOBJECTS = "lifeCycleObjects";
    
    /** the book for lifecycleobjects actions */
    public static final String BOOK_LIFECYCLEOBJECT_ACTIONS = "lifeCycleObjectActions";
    
    /** the book for lifecycleobjects imports */
    public static final String BOOK_LIFECYCLEOBJECT_IMPORTS = "lifeCycleObjectImports";
    
    /** the book for serverobjects */
    public static final String BOOK_SERVEROBJECTS = "serverObjects";
    
    /** the book for serverobject properties */
    public static final String BOOK_SERVEROBJECT_PROPERTIES = "serverObjectProperties";
    
    /** the book for dbworkscreens */
    public static final String BOOK_DB_WORKSCREENS = "dBWorkScreens";
    
    /** the book for dbrole workscreens */
    public static final String BOOK_DB_ROLE_WORKSCREENS = "dBRoleWorkScreens";
    
    /** the book for dbroles */
    public static final String BOOK_DB_ROLES = "dBRoles";

    /** the book for dbusers */
    public static final String BOOK_DB_USERS = "dBUsers";
    
    /** the book for dbuser roles */
    public static final String BOOK_DB_USER_ROLES = "dBUserRoles";

    /** the book for datatypes */
    public static final String BOOK_DATATYPES = "dataTypes";   

    /** the book for dictionary */
    public static final String BOOK_DICTIONARY = "dictionary";   

    /** the book for keywords */
    public static final String BOOK_KEYWORDS = "keyWords";   

    /** the book for tomcats */
    public static final String BOOK_TOMCATS = "tomcats";   

    /** the book for jboss */
    public static final String BOOK_JBOSS = "jBoss";   

    /** the book for glassfish */
    public static final String BOOK_GLASSFISH = "glassfish";   
    
    /** the book for help */
    public static final String BOOK_HELP = "help";

    /** the book for images */
    public static final String BOOK_IMAGES = "images";
    
    /** the book for external images */
    public static final String BOOK_EXTERNAL_IMAGES = "externalImages";
    
    /** the book for network interfaces */
    public static final String BOOK_NETWORK = "networkinterfaces";

    /** the book for openshift profiles */
    public static final String BOOK_OPENSHIFT_PROFILES = "openShiftProfiles";
    
    /** the book for application templates */
    public static final String BOOK_APPLICATIONTEMPLATES = "applicationTemplates";
    
    /** the book for workscreen templates */
    public static final String BOOK_WORKSCREENTEMPLATES = "workScreenTemplates";
    
    /** the book for background images */
    public static final String BOOK_BACKGROUND_IMAGES = "backgroundImages";
    
    /** the licence information*/
    private LicenseInfo licenseInformation = null;

    /** 
     * Whether the app is running in a desktop environment.
     */
    private boolean desktopEnvironment;

    /** Manages all wizards. */
    protected WizardManager wizardManager = null;
    
    /** Books for the applications. */
    protected RemoteDataBook rdbApplications = null;
    
    /** The admin data sources. */
    private RemoteDataBook adminDataSourcesBook = null;
    
    /**
     * Constructs an application with the given launcher object.
     * 
     * @param pLauncher the launcher object
     * @throws Throwable if the constructor throws an exception
     */
    public AbstractVisionX(UILauncher pLauncher) throws Throwable
    {
        // Only forwards the launcher; all setup happens later in the initSetup and
        // configureDefaults overrides and in initializeModel.
        super(pLauncher);
    }
    
    /**
     * Gets the current active application.
     *  
     * @return the current active application
     */
    public abstract EmbeddedApplication getCurrentApplication();
    
    /**
     * Get the current selected application.
     *  
     * @return the current selected application id
     */
    public abstract Object getLastStartedAppId();
    
    /**
     * Get the current applicationname for application search.
     *  
     * @return the current search value
     */
    public abstract String getApplicationSearchValue();
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void initSetup()
    {
        // The desktop flag is read from the launcher once and cached in a field, so
        // isDesktopEnvironment and isDebugFeatureEnabled read this stored value instead of asking
        // the launcher again; it is set before super.initSetup so it already holds its value while
        // the parent's setup runs.
        desktopEnvironment = getLauncher().isDesktopEnvironment();
        
        // Parent setup runs only after the flag is stored; moving this call above the assignment
        // would leave the flag at its default false during the parent's setup.
        super.initSetup();
    }
    
    @Override
    protected void configureDefaults()
    {
        // The parent's defaults are applied first, so every mapping and editor registered below is
        // applied after them.
        super.configureDefaults();

        // Only the flat look-and-feel swaps in the flat shadow image for styled screens; with any
        // other look the shadow mapping from the parent's defaults is left unchanged.
        if (VisionXUtil.isFlatLaF())
        {
            UIImage.setImageMapping(
                    "IMAGE_STYLEDSCREEN_ICON_SHADOW", 
                    "/com/obnodor/visionx/components/images/screen_shadow_flat.png");
        }
        
        // the locked values of the default choice editors below
        UIImage.setImageMapping(VisionX.IMAGE_CHECK_YES_SMALL_GRAY, "MaterialDesign.CHECKBOX_OUTLINE;size=16;color=#9e9e9e");
        // Both gray checkbox mappings are icon-font specs with size 16 and the same gray color,
        // not image file paths, so they scale with the icon font rather than with a bitmap.
        UIImage.setImageMapping(VisionX.IMAGE_CHECK_SMALL_GRAY, "MaterialDesign.CHECKBOX_BLANK_OUTLINE;size=16;color=#9e9e9e");
        
        // These three editors are registered globally on UIChoiceCellEditor as default choice
        // editors, so they are already in place for every data book created later in
        // initializeModel.
        UIChoiceCellEditor.addDefaultChoiceCellEditor(VisionXUtil.YESSPECIALNO_EDITOR);
        UIChoiceCellEditor.addDefaultChoiceCellEditor(VisionXUtil.YESX_EDITOR);
        UIChoiceCellEditor.addDefaultChoiceCellEditor(VisionXUtil.YESNOSPECIAL_EDITOR);
    }
    
    /**
     * Updates the given menu.
     * 
     * @param pMenu the menu through which the menuitems are defined
     */
    @Override
    protected void updateMenu(Menu pMenu)
    {
        // Adds no entries of its own; the menu is exactly what the parent builds, and subclasses
        // can override this and still call it.
        super.updateMenu(pMenu);
    }
    
    /**
     * Sets default connection properties on the given AbstractConnection.
     *
     * @param pConnection the AbstractConnection
     * @throws Throwable if connection properties could not be set
     */
    public void setAdditionalDefaultConnectionProperties(AbstractConnection pConnection) throws Throwable
    {
        // Picks whose settings feed the parent's property setup: the embedded application when one
        // is running and it is a ProjX, otherwise this designer application in both fallback
        // branches.
        EmbeddedApplication embApp = getCurrentApplication();
        if (embApp != null)
        {
            IApplication app = embApp.getApplication();
            if (app instanceof ProjX)
            {
                // Calling super here invokes the parent's implementation directly and skips the
                // override in this class, so the client.visionx properties set there are not added
                // on this path.
                super.setAdditionalConnectionProperties((ProjX)app, pConnection);
            }
            else
            {
                // An embedded application that is not a ProjX cannot be passed to the parent
                // method, so this designer instance stands in as the source of settings.
                super.setAdditionalConnectionProperties(this, pConnection);
            }
        }
        else
        {
            super.setAdditionalConnectionProperties(this, pConnection);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void setAdditionalConnectionProperties(ProjX pApp, AbstractConnection pConnection) throws Throwable
    {
        // The parent's properties come first; everything below adds VisionX client properties on
        // top of them to the same connection.
        super.setAdditionalConnectionProperties(pApp, pConnection);
        
        pConnection.setProperty("client.visionx.type", "Desktop");
        pConnection.setProperty("client.visionx.buildType", "trial");
        pConnection.setProperty("client.VisionX.version", "6.0.351");
        // The launch mode is sent as its string form, computed from this application at the time
        // the connection is configured.
        pConnection.setProperty("client.VisionX.launchMode", VisionXUtil.getLaunchMode(this).toString());
        
        // Sends the value of the image mapping registered under the given key, so the server side
        // learns which mapping set the client uses.
        pConnection.setProperty("client.Visionx.imageMappingName", UIImage.getImageMapping("#imagemapping#"));
        
        //make all image mappings available that start with COLOR_
        String[] names = UIImage.getImageMappingNames();
        // getImageMappingNames can return null, and the guard skips the color export in that case
        // instead of failing the whole connection setup.
        if (names != null)
        {
            for (String name : names)
            {
                // Only names with the COLOR_ prefix are exported, and the prefix stays in the key:
                // a mapping named COLOR_ACCENT becomes the property
                // client.imageMapping.color.COLOR_ACCENT with that mapping's value.
                if (name.startsWith("COLOR_"))
                {
                    pConnection.setProperty("client.imageMapping.color." + name, UIImage.getImageMapping(name));
                }
            }
        }
        
    }
    
    /**
     * Logs out if the given exception or one of its causes reports a license violation.
     * 
     * @param e the exception to check
     */
    void logoutOnLicenseViolation(Throwable e)
    {
        // Walks the exception and then each nested cause, so a license failure wrapped inside
        // other exceptions is still found.
        Throwable t = e;
        while (t != null)
        {
            // A link matches only when it is a SecurityException and its message equals the exact
            // text; another exception type or message at the same level is passed over and the
            // walk continues with the cause.
            if (t instanceof SecurityException && "License violated!".equals(t.getMessage()))
            {
                // The walk goes on after logout, so each matching link in the chain triggers its
                // own logout call.
                logout();
            }
            
            // The loop ends when getCause returns null.
            t = t.getCause();
        }
    }

    /**
     * Creates the datasource used by the application.
     * 
     * @param pConnection the connection for the datasource
     * @return the remote datasource
     */
    @Override
    protected RemoteDataSource createDataSource(AbstractConnection pConnection)
    {
        // The parent builds the data source; this override only adjusts it.
        RemoteDataSource dataSource = super.createDataSource(pConnection);

        if (dataSource != null)
        {
            // Write-back isolation is set on the data source as a whole, and every book opened in
            // initializeModel shares this data source through getDataSource.
            dataSource.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
        }
        
        // A null from the parent is passed through unchanged, because the isolation step above is
        // skipped for null.
        return dataSource;
    }
    
    /**
     * The listener check if the given listener is internal listener, added for component access but not export.
     * 
     * @param pListener the listener interface
     * @return <code>true</code> if the given listener is internal listener, <code>false</code> otherwise
     */
    public boolean isInternalListener(Object pListener)
    {
        // A listener counts as internal when it equals this application or the wizard manager's
        // designer; before initializeModel creates the manager only this application itself
        // matches, and null is never internal.
        if (pListener != null && (pListener.equals(this) || (wizardManager != null && pListener.equals(wizardManager.getDesigner()))))
        {
            return true;
        }
        
        return false;
    }

    /**
     * Whether the app is running in a desktop environment.
     * 
     * @return <code>true</code> if running in desktop environment.
     */
    protected final boolean isDesktopEnvironment()
    {
        return desktopEnvironment;
    }
    
    /**
     * Creates the applications data book if not yet done.
     *  
     * @throws Exception if any exception occurs.
     */
    protected void createApplicationsDataBook() throws Exception
    {
        // Rebuilds the book only when it is missing or closed, so calling this again while the
        // book is open keeps the existing instance and its rows.
        if (rdbApplications == null || !rdbApplications.isOpen())
        {
            //applications
            RemoteDataSource dataSource = getDataSource();
            // A new instance replaces any closed one, so references to the old book held elsewhere
            // stop seeing the new one.
            rdbApplications = new RemoteDataBook();
            rdbApplications.setDataSource(dataSource); 
            rdbApplications.setName(BOOK_APPLICATIONS);
            // CONNECTION, UIIMAGE and LANGUAGE_TRANSLATED are added to the row definition before
            // open, so they sit next to the columns that come from the server.
            rdbApplications.getRowDefinition().addColumnDefinition(new ColumnDefinition("CONNECTION", new ObjectDataType()));
            rdbApplications.getRowDefinition().addColumnDefinition(new ColumnDefinition("UIIMAGE", new ObjectDataType()));
            rdbApplications.getRowDefinition().addColumnDefinition(new ColumnDefinition("LANGUAGE_TRANSLATED", new ObjectDataType()));
            rdbApplications.setSelectionMode(IDataBook.SelectionMode.CURRENT_ROW);
            // UIIMAGE and LANGUAGE_TRANSLATED are marked not writable; UIIMAGE works as a cached
            // image value that doValueChangedApplications clears when image data changes.
            rdbApplications.getRowDefinition().getColumnDefinition("UIIMAGE").setWritable(false);
            rdbApplications.getRowDefinition().getColumnDefinition("LANGUAGE_TRANSLATED").setWritable(false);
            // Sorting happens in memory: LOCKED descending, then TITLE ascending within equal
            // LOCKED values, so rows with a higher LOCKED value come first and each group is
            // ordered by title.
            rdbApplications.setMemSort(true);
            rdbApplications.setSort(new SortDefinition(new String[] {"LOCKED", "TITLE"}, new boolean[] {false, true}));
            
            // Columns not added above, such as DESCRIPTION and AUTOLOGIN_PASSWORD, only exist in
            // the row definition after open, so the editor setup below must follow this call.
            rdbApplications.open();
            
            // Editors are set on the column's data type, so every control bound to DESCRIPTION or
            // AUTOLOGIN_PASSWORD of this book uses the multiline or password editor.
            rdbApplications.getRowDefinition().getColumnDefinition(
                    "DESCRIPTION").getDataType().setCellEditor(VisionXUtil.MULTILINE_EDITOR);  
            rdbApplications.getRowDefinition().getColumnDefinition(
                    "AUTOLOGIN_PASSWORD").getDataType().setCellEditor(VisionXUtil.PASSWORD_EDITOR);  
            // The default column view shows only TITLE.
            rdbApplications.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "TITLE" })); 
        }
    }
    
    /**
     * Creates and opens all data books and adds them to the wizard manager.
     * 
     * @throws Exception if a data book could not be created
     */
    protected void initializeModel() throws Exception
    {
        // Every book below uses this one data source, so they all share the write-back isolation
        // set in createDataSource.
        RemoteDataSource dataSource = getDataSource();

        //currentUserSettings
        RemoteDataBook rdbCurrentUserSettings = new RemoteDataBook();
        rdbCurrentUserSettings.setDataSource(dataSource); 
        rdbCurrentUserSettings.setName(BOOK_CURRENT_USER_SETTINGS);

        // Opened without master reference or view changes; the book is used as it comes from the
        // server.
        rdbCurrentUserSettings.open();

        //userDataSources
        RemoteDataBook rdbUserDataSources = new RemoteDataBook();
        rdbUserDataSources.setDataSource(dataSource); 
        rdbUserDataSources.setName(BOOK_USER_DATASOURCES);
        
        rdbUserDataSources.open();
        // Column views can only name server columns after open, hence set here and not before.
        rdbUserDataSources.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "NAME", "URL", "USERNAME" }));

        //adminDataSources
        adminDataSourcesBook = new RemoteDataBook();
        adminDataSourcesBook.setDataSource(dataSource); 
        adminDataSourcesBook.setName(BOOK_ADMIN_DATASOURCES);
        
        adminDataSourcesBook.open();
        adminDataSourcesBook.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "NAME", "URL", "USERNAME" }));
        // VISIONX uses the yes/no editor both for editing and for rendering, so tables and editors
        // show it the same way.
        adminDataSourcesBook.getRowDefinition().getColumnDefinition("VISIONX").getDataType().setCellEditor(ProjXUtil.YESNO_EDITOR);
        adminDataSourcesBook.getRowDefinition().getColumnDefinition("VISIONX").getDataType().setCellRenderer(ProjXUtil.YESNO_EDITOR);
        
        // The listener is bound by method name, so doValueChangedAdminDataSources must stay public
        // with a DataRowEvent parameter for the call to resolve.
        adminDataSourcesBook.eventValuesChanged().addListener(this, "doValueChangedAdminDataSources");
        
        //users
        RemoteDataBook rdbUsers = new RemoteDataBook();
        rdbUsers.setDataSource(dataSource);
        rdbUsers.setName(BOOK_USERS);
        // Users follow the selected admin data source: its URL, USERNAME and PASSWORD fill this
        // book's URL, ADMIN_USERNAME and ADMIN_PASSWORD, so selecting another admin data source
        // loads that server's users.
        rdbUsers.setMasterReference(new ReferenceDefinition(new String[] { "URL", "ADMIN_USERNAME", "ADMIN_PASSWORD" }, 
                                                            adminDataSourcesBook, new String[] { "URL", "USERNAME", "PASSWORD" }));
        // Filters on users are applied in memory to the fetched rows.
        rdbUsers.setMemFilter(true);

        rdbUsers.open();
        // The existing default view is changed in place to show only USERNAME.
        rdbUsers.getRowDefinition().getColumnView(null).setColumnNames(new String[] { "USERNAME" });
        
        //datatypes
        RemoteDataBook rdbDataTypes = new RemoteDataBook();
        rdbDataTypes.setDataSource(dataSource); 
        rdbDataTypes.setName(BOOK_DATATYPES);

        rdbDataTypes.open();

        //dictionary
        RemoteDataBook rdbDictionary = new RemoteDataBook();
        rdbDictionary.setDataSource(dataSource);
        rdbDictionary.setName(BOOK_DICTIONARY);
        // SORT is a client-side numeric column; it has no server value and is filled by
        // doSortDictionary.
        rdbDictionary.getRowDefinition().addColumnDefinition(new ColumnDefinition("SORT", new BigDecimalDataType()));
        rdbDictionary.setMemSort(true);
        
        rdbDictionary.open();
        // doSortDictionary is called directly with a synthetic AFTER_RELOAD event for the first
        // load; it then registers itself on the book's reload event, so later reloads are resorted
        // too.
        doSortDictionary(new DataBookEvent(rdbDictionary, DataBookEvent.ChangedType.AFTER_RELOAD));

        //keywords
        RemoteDataBook rdbKeyWords = new RemoteDataBook();
        rdbKeyWords.setDataSource(dataSource); 
        rdbKeyWords.setName(BOOK_KEYWORDS);

        rdbKeyWords.open();
        // All rows are fetched first so getRowCount below covers the whole keyword list and not
        // just the first fetched block.
        rdbKeyWords.fetchAll();

        // Each keyword is stored as both key and value, so the table works as a lookup set of
        // keyword names.
        Hashtable<String, String> sqlKeyWords = new Hashtable<String, String>();
        
        for (int i = 0, count = rdbKeyWords.getRowCount(); i < count; i++)
        {
            // Values are read from the selected row, so the row must be selected before
            // getValueAsString.
            rdbKeyWords.setSelectedRow(i);
            String keyWord = rdbKeyWords.getValueAsString("NAME");
            sqlKeyWords.put(keyWord, keyWord);
        }
        
        // The keyword set is handed over once at model setup; later server changes to keywords are
        // not picked up without running initializeModel again.
        VisionXUtil.setSQLKeyWords(sqlKeyWords);
        
        // The keywords book is closed after copying and, unlike every other book opened here, is
        // never added to the wizard manager.
        rdbKeyWords.close();
        
        //tomcat
        RemoteDataBook rdbTomcats = new RemoteDataBook();
        rdbTomcats.setDataSource(dataSource); 
        rdbTomcats.setName(BOOK_TOMCATS);
        // With DESELECTED mode no row is selected after open, so nothing reads as current until a
        // row is chosen.
        rdbTomcats.setSelectionMode(IDataBook.SelectionMode.DESELECTED);
        rdbTomcats.setMemFilter(true);

        // Tomcat, JBoss and Glassfish books are set up identically: deselected, memory-filtered,
        // default view showing only NAME.
        rdbTomcats.open();
        rdbTomcats.getRowDefinition().getColumnView(null).setColumnNames(new String[] { "NAME" });
        
        //jboss
        RemoteDataBook rdbJBoss = new RemoteDataBook();
        rdbJBoss.setDataSource(dataSource); 
        rdbJBoss.setName(BOOK_JBOSS);
        rdbJBoss.setSelectionMode(IDataBook.SelectionMode.DESELECTED);
        rdbJBoss.setMemFilter(true);
        
        rdbJBoss.open();
        rdbJBoss.getRowDefinition().getColumnView(null).setColumnNames(new String[] { "NAME" });
        
        //glassfish
        RemoteDataBook rdbGlassfish = new RemoteDataBook();
        rdbGlassfish.setDataSource(dataSource); 
        rdbGlassfish.setName(BOOK_GLASSFISH);
        rdbGlassfish.setSelectionMode(IDataBook.SelectionMode.DESELECTED);
        rdbGlassfish.setMemFilter(true);
        
        rdbGlassfish.open();
        rdbGlassfish.getRowDefinition().getColumnView(null).setColumnNames(new String[] { "NAME" });
        
        //openShiftProfiles
        RemoteDataBook rdbOpenShiftProfiles = new RemoteDataBook();
        rdbOpenShiftProfiles.setDataSource(dataSource); 
        rdbOpenShiftProfiles.setName(BOOK_OPENSHIFT_PROFILES);
        rdbOpenShiftProfiles.setSelectionMode(IDataBook.SelectionMode.DESELECTED);
        rdbOpenShiftProfiles.setMemFilter(true);
        // Inserting is disabled, so new OpenShift profiles cannot be created through this book.
        rdbOpenShiftProfiles.setInsertEnabled(false);
        
        rdbOpenShiftProfiles.open();
        
        IRowDefinition rd = rdbOpenShiftProfiles.getRowDefinition();
        rd.setColumnView(null, new ColumnView(new String[] { "NAME" }));
        // Editors show the connection detail columns while the default view shows only NAME.
        rd.setColumnView(IEditor.class, new ColumnView(new String[] { "USERNAME", "PASSWORD", "DOMAIN", "APPLICATION", "KEYNAME", "PUBLICKEY" }));

        // PUBLICKEY gets a multiline editor and PASSWORD a password editor through their data
        // types.
        rd.getColumnDefinition("PUBLICKEY").getDataType().setCellEditor(ProjXUtil.MULTILINE_EDITOR);
        rd.getColumnDefinition("PASSWORD").getDataType().setCellEditor(ProjXUtil.PASSWORD_EDITOR);
        
        // Every column except PASSWORD is made read-only, so of the editor fields only PASSWORD
        // accepts input; USERNAME or DOMAIN, for example, are shown but cannot be changed.
        for (int i = 0, size = rd.getColumnCount(); i < size; i++)
        {
            ColumnDefinition cd = rd.getColumnDefinition(i);
            if (!"PASSWORD".equals(cd.getName()))
            {
                cd.setReadOnly(true);
            }
        }
        
        //applications
        createApplicationsDataBook();
        
        // The hook is applied after the book exists; the default implementation adds the listener
        // that clears cached images.
        configureApplicationsDataBook(rdbApplications);
        
        //datasources
        RemoteDataBook rdbDataSources = new RemoteDataBook();
        rdbDataSources.setDataSource(dataSource); 
        rdbDataSources.setName(BOOK_DATASOURCES);
        // Data sources are per application: APPL_ID follows the ID of the selected application
        // row.
        rdbDataSources.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID"}, rdbApplications, new String[] {"ID"}));
        rdbDataSources.setSelectionMode(IDataBook.SelectionMode.DESELECTED);

        rdbDataSources.open();
        rdbDataSources.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "NAME" }));

        // Choosing a NAME in the linked editor copies NAME and URL from the matching admin data
        // source row, so a data source can only point at an entry from the admin list.
        ReferenceDefinition reference = new ReferenceDefinition(new String[] {"NAME", "URL"}, adminDataSourcesBook, new String[] {"NAME", "URL"});
        
        UILinkedCellEditor linkedEditor = new UILinkedCellEditor(reference);
        rdbDataSources.getRowDefinition().getColumnDefinition("NAME").getDataType().setCellEditor(linkedEditor);

        //tables
        RemoteDataBook rdbTables = new RemoteDataBook();
        rdbTables.setDataSource(dataSource); 
        rdbTables.setName(BOOK_TABLES);
        rdbTables.setMemFilter(true);
        // Tables hang off the selected data source, with CONN_ID matching the data source NAME,
        // not a numeric key.
        rdbTables.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID", "CONN_ID"}, rdbDataSources, new String[] {"APPL_ID", "NAME"}));
        rdbTables.setSelectionMode(IDataBook.SelectionMode.DESELECTED);

        rdbTables.open();
        // Tree controls show tables by NAME only.
        rdbTables.getRowDefinition().setColumnView(ITreeControl.class, new ColumnView(new String[] { "NAME" }));
        rdbTables.getRowDefinition().getColumnDefinition("COMMENT").getDataType().setCellEditor(VisionXUtil.MULTILINE_EDITOR);

        //columns
        RemoteDataBook rdbColumns = new RemoteDataBook();
        rdbColumns.setDataSource(dataSource); 
        rdbColumns.setName(BOOK_COLUMNS);
        // Columns belong to one table, matched by application, connection, schema and table name;
        // keys below use the same four-column link.
        rdbColumns.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID", "CONN_ID", "TABLE_SCHEMA", "TABLE_NAME"},
                                                              rdbTables, new String[] {"APPL_ID", "CONN_ID", "SCHEMA", "NAME"}));
        rdbColumns.setSelectionMode(IDataBook.SelectionMode.DESELECTED);

        rdbColumns.open();
        rdbColumns.getRowDefinition().setColumnView(ITreeControl.class, new ColumnView(new String[] { "NAME" }));
        rdbColumns.getRowDefinition().getColumnDefinition("COMMENT").getDataType().setCellEditor(VisionXUtil.MULTILINE_EDITOR);
        
        //keys
        RemoteDataBook rdbKeys = new RemoteDataBook();
        rdbKeys.setDataSource(dataSource); 
        rdbKeys.setName(BOOK_KEYS);
        rdbKeys.setSelectionMode(IDataBook.SelectionMode.DESELECTED);
        rdbKeys.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID", "CONN_ID", "TABLE_SCHEMA", "TABLE_NAME"},
                                                           rdbTables, new String[] {"APPL_ID", "CONN_ID", "SCHEMA", "NAME"}));
        
        rdbKeys.open();

        //procedures
        RemoteDataBook rdbProcedures = new RemoteDataBook();
        rdbProcedures.setDataSource(dataSource); 
        rdbProcedures.setName(BOOK_PROCEDURES);
        // Procedures use the same APPL_ID and CONN_ID link to data sources as tables.
        rdbProcedures.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID", "CONN_ID"}, rdbDataSources, new String[] {"APPL_ID", "NAME"}));
        rdbProcedures.setSelectionMode(IDataBook.SelectionMode.DESELECTED);

        rdbProcedures.open();

        //errors        
        RemoteDataBook rdbErrors = new RemoteDataBook();
        rdbErrors.setDataSource(dataSource); 
        rdbErrors.setName(BOOK_ERRORS);

        rdbErrors.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID"}, rdbApplications, new String[] {"ID"}));

        // Errors are read-only, so the book only lists the entries of the selected application.
        rdbErrors.setReadOnly(true);
        rdbErrors.open();

        //help
        RemoteDataBook rdbHelp = new RemoteDataBook();
        rdbHelp.setSelectionMode(IDataBook.SelectionMode.DESELECTED);
        rdbHelp.setDataSource(dataSource); 
        rdbHelp.setName(BOOK_HELP);
        rdbHelp.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID" }, rdbApplications, new String[] { "ID" }));
        
        rdbHelp.open();

        //images
        RemoteDataBook rdbImages = new RemoteDataBook();
        // TEMP_THUMBNAIL is a client-side object column added before open.
        rdbImages.getRowDefinition().addColumnDefinition(new ColumnDefinition("TEMP_THUMBNAIL", new ObjectDataType()));
        rdbImages.setSelectionMode(IDataBook.SelectionMode.DESELECTED);
        rdbImages.setDataSource(dataSource); 
        rdbImages.setName(BOOK_IMAGES); 
        // Images are filtered and sorted in memory after they are fetched for the selected
        // application.
        rdbImages.setMemFilter(true);
        rdbImages.setMemSort(true);
        rdbImages.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID" }, rdbApplications, new String[] { "ID" }));

        rdbImages.open();
        
        //external images
        RemoteDataBook rdbExternalImages = new RemoteDataBook();
        rdbExternalImages.setSelectionMode(IDataBook.SelectionMode.DESELECTED);
        rdbExternalImages.setDataSource(dataSource); 
        rdbExternalImages.setName(BOOK_EXTERNAL_IMAGES); 
        rdbExternalImages.setMemFilter(true);
        rdbExternalImages.setMemSort(true);

        // External images have no master reference, so the list does not change with the selected
        // application.
        rdbExternalImages.open();
        
        //keystore
        RemoteDataBook rdbKeystore = new RemoteDataBook();
        rdbKeystore.setDataSource(dataSource); 
        rdbKeystore.setName(BOOK_KEYSTORE);
        rdbKeystore.setSelectionMode(IDataBook.SelectionMode.DESELECTED);
        rdbKeystore.setMemFilter(true);
        rdbKeystore.setMemSort(true);
        
        rdbKeystore.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID" }, rdbApplications, new String[] { "ID" }));
        
        // OLD_DEFAULT_ID and OLD_DEFAULT_NAME are client-side columns that doRestoreKeystore reads
        // from the original row to reselect the earlier default certificate.
        rdbKeystore.getRowDefinition().addColumnDefinition(new ColumnDefinition("OLD_DEFAULT_ID"));
        rdbKeystore.getRowDefinition().addColumnDefinition(new ColumnDefinition("OLD_DEFAULT_NAME"));
        
        rdbKeystore.open();

        rdbKeystore.getRowDefinition().getColumnView(null).setColumnNames(new String[] { "NAME" });
                
        // Each keystore listener is bound by method name; the two after-inserting listeners are
        // registered in this order, so the selection is restored before the file request starts.
        rdbKeystore.eventValuesChanged().addListener(this, "doValueChangedKeystore");
        rdbKeystore.eventAfterInserting().addListener(this, "doCancelInsertKeystore");
        rdbKeystore.eventAfterInserting().addListener(this, "doInsertKeystore");
        rdbKeystore.eventAfterRestore().addListener(this, "doRestoreKeystore");
        
        //backgroundImages
        RemoteDataBook rdbBackgroundImages = new RemoteDataBook();
        // Background images are deselected on open and have no master reference.
        rdbBackgroundImages.setDataSource(dataSource); 
        rdbBackgroundImages.setName(BOOK_BACKGROUND_IMAGES);
        rdbBackgroundImages.setSelectionMode(IDataBook.SelectionMode.DESELECTED);

        rdbBackgroundImages.open();
        
        //WorkScreens
        RemoteDataBook rdbWorkScreens = new RemoteDataBook();
        rdbWorkScreens.setDataSource(dataSource); 
        rdbWorkScreens.setName(BOOK_WORKSCREENS);
        rdbWorkScreens.setMemSort(true);
        rdbWorkScreens.setMemFilter(true);
        rdbWorkScreens.setSelectionMode(IDataBook.SelectionMode.DESELECTED);

        // Work screens are per application, keyed by APPL_ID against the application ID.
        rdbWorkScreens.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID" }, rdbApplications, new String[] { "ID" }));
        
        // CONNECTION, INSTANCES, LOCK and TEXT are client-side columns added before open.
        rdbWorkScreens.getRowDefinition().addColumnDefinition(new ColumnDefinition("CONNECTION", new ObjectDataType()));
        rdbWorkScreens.getRowDefinition().addColumnDefinition(new ColumnDefinition("INSTANCES", new ObjectDataType()));
        rdbWorkScreens.getRowDefinition().addColumnDefinition(new ColumnDefinition("LOCK", new ObjectDataType()));
        rdbWorkScreens.getRowDefinition().addColumnDefinition(new ColumnDefinition("TEXT"));
        
        rdbWorkScreens.open();


        rdbWorkScreens.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "NAME" }));
        // DESCRIPTION uses the multiline editor, which exists only after open.
        rdbWorkScreens.getRowDefinition().getColumnDefinition("DESCRIPTION").getDataType().setCellEditor(VisionXUtil.MULTILINE_EDITOR);

        //WorkScreenMembers
        RemoteDataBook rdbWorkScreenMembers = new RemoteDataBook();
        rdbWorkScreenMembers.setDataSource(dataSource); 
        rdbWorkScreenMembers.setName(BOOK_WORKSCREEN_MEMBERS);
        rdbWorkScreenMembers.setSelectionMode(IDataBook.SelectionMode.DESELECTED);

        // The book references itself to form a tree: a member's PARENT_NAME and PARENT_METHOD
        // point at NAME and METHOD of another member in the same class of the same application.
        rdbWorkScreenMembers.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CLASSNAME", "PARENT_NAME", "PARENT_METHOD" },
                                                rdbWorkScreenMembers, new String[] { "APPL_ID", "CLASSNAME", "NAME", "METHOD" }));
        // The root reference ties the top level of that tree to the selected work screen by
        // APPL_ID and CLASSNAME.
        rdbWorkScreenMembers.setRootReference(new ReferenceDefinition(new String[] { "APPL_ID", "CLASSNAME" },
                                               rdbWorkScreens, new String[] { "APPL_ID", "CLASSNAME" }));
        // Block fetching by APPL_ID and CLASSNAME loads all members of one class at once rather
        // than one tree level at a time.
        rdbWorkScreenMembers.setBlockFetchColumnNames(new String[] { "APPL_ID", "CLASSNAME" });
        rdbWorkScreenMembers.setMemSort(true);
        // Members are ordered in memory by SORT, then PARSE_SORT for equal SORT values.
        rdbWorkScreenMembers.setSort(new SortDefinition(new String[] {"SORT", "PARSE_SORT"}));
        
        rdbWorkScreenMembers.open();

        rdbWorkScreenMembers.getRowDefinition().setColumnView(ITreeControl.class, new ColumnView(new String[] { "NAME" }));
        // Tree controls show NAME only, while the default view lists eight member columns.
        rdbWorkScreenMembers.getRowDefinition().setColumnView(null,
                                                              new ColumnView(new String[] { "NAME", 
                                                                                            "TYPE", 
                                                                                            "FIELD_TYPE", 
                                                                                            "DESCRIPTION",
                                                                                            "CONSTRAINTS",
                                                                                            "PARENT_NAME",
                                                                                            "CONSTRUCTOR",
                                                                                            "INITIALIZER"}));
        
        //WorkScreenMemberProperties
        RemoteDataBook rdbWorkScreenMemberProperties = new RemoteDataBook();
        rdbWorkScreenMemberProperties.setDataSource(dataSource); 
        rdbWorkScreenMemberProperties.setName(BOOK_WORKSCREEN_MEMBER_PROPERTIES);
        // Properties belong to one member, matched by application, class, method and member name;
        // block fetch again groups by class.
        rdbWorkScreenMemberProperties.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CLASSNAME", "METHOD", "NAME" },
                                                                                 rdbWorkScreenMembers, new String[] { "APPL_ID", "CLASSNAME", "METHOD", "NAME" }));
        rdbWorkScreenMemberProperties.setBlockFetchColumnNames(new String[] { "APPL_ID", "CLASSNAME" });
        
        rdbWorkScreenMemberProperties.open();

        rdbWorkScreenMemberProperties.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "PROPERTY_NAME", "PROPERTY_VALUE1" }));
        // Labels replace the raw column names in views of this book.
        rdbWorkScreenMemberProperties.getRowDefinition().getColumnDefinition("PROPERTY_NAME").setLabel("Property");
        rdbWorkScreenMemberProperties.getRowDefinition().getColumnDefinition("PROPERTY_VALUE1").setLabel("Value");
        
        //WorkScreenMemberEvents
        RemoteDataBook rdbWorkScreenMemberEvents = new RemoteDataBook();
        rdbWorkScreenMemberEvents.setDataSource(dataSource); 
        rdbWorkScreenMemberEvents.setName(BOOK_WORKSCREEN_MEMBER_EVENTS);
        // Member events use the same four-column link and class-wide block fetch as member
        // properties.
        rdbWorkScreenMemberEvents.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CLASSNAME", "METHOD", "NAME" },
                                                                             rdbWorkScreenMembers, new String[] { "APPL_ID", "CLASSNAME", "METHOD", "NAME" }));
        rdbWorkScreenMemberEvents.setBlockFetchColumnNames(new String[] { "APPL_ID", "CLASSNAME" });
        
        rdbWorkScreenMemberEvents.open();

        rdbWorkScreenMemberEvents.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "EVENT", "ACTION" }));
        
        //WorkScreenActions
        RemoteDataBook rdbWorkScreenActions = new RemoteDataBook();
        rdbWorkScreenActions.setDataSource(dataSource); 
        rdbWorkScreenActions.setName(BOOK_WORKSCREEN_ACTIONS);
        // Actions and imports belong to the selected work screen, matched by APPL_ID and
        // CLASSNAME.
        rdbWorkScreenActions.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CLASSNAME" }, 
                                                                        rdbWorkScreens, new String[] { "APPL_ID", "CLASSNAME" }));
        rdbWorkScreenActions.setMemFilter(true);
        rdbWorkScreenActions.setMemSort(true);
        
        rdbWorkScreenActions.open();

        rdbWorkScreenActions.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "NAME", "PARAMETERS" }));
        
        //WorkScreenImports
        RemoteDataBook rdbWorkScreenImports = new RemoteDataBook();
        rdbWorkScreenImports.setDataSource(dataSource); 
        rdbWorkScreenImports.setName(BOOK_WORKSCREEN_IMPORTS);
        rdbWorkScreenImports.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CLASSNAME" }, 
                                                                        rdbWorkScreens, new String[] { "APPL_ID", "CLASSNAME" }));
        
        rdbWorkScreenImports.open();

        rdbWorkScreenImports.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "IMPORT" }));
        
        //LifeCycleObjects
        RemoteDataBook rdbLifeCycleObjects = new RemoteDataBook();
        rdbLifeCycleObjects.setDataSource(dataSource); 
        rdbLifeCycleObjects.setName(BOOK_LIFECYCLEOBJECTS);
        rdbLifeCycleObjects.setSelectionMode(IDataBook.SelectionMode.DESELECTED);

        // Life-cycle objects are per application, linked by APPL_ID to the application ID.
        rdbLifeCycleObjects.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID" }, 
                                                                            rdbApplications, new String[] { "ID" }));
        
        rdbLifeCycleObjects.open();

        rdbLifeCycleObjects.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "NAME" }));
        
        //LifeCycleObjectActions
        RemoteDataBook rdbLifeCycleObjectActions = new RemoteDataBook();
        rdbLifeCycleObjectActions.setDataSource(dataSource); 
        rdbLifeCycleObjectActions.setName(BOOK_LIFECYCLEOBJECT_ACTIONS);
        // Actions and imports of life-cycle objects link by APPL_ID and CLASSNAME, the same way as
        // work screen actions.
        rdbLifeCycleObjectActions.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CLASSNAME" }, 
                                                                            rdbLifeCycleObjects, new String[] { "APPL_ID", "CLASSNAME" }));
        
        rdbLifeCycleObjectActions.open();

        rdbLifeCycleObjectActions.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "NAME", "SOURCE", "PARAMETERS", "DESCRIPTION" }));
        
     	//LifeCycleObjectImports
        RemoteDataBook rdbLifeCycleObjectImports = new RemoteDataBook();
        rdbLifeCycleObjectImports.setDataSource(dataSource); 
        rdbLifeCycleObjectImports.setName(BOOK_LIFECYCLEOBJECT_IMPORTS);
        rdbLifeCycleObjectImports.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CLASSNAME" }, 
                                                                            rdbLifeCycleObjects, new String[] { "APPL_ID", "CLASSNAME" }));
        
        rdbLifeCycleObjectImports.open();

        rdbLifeCycleObjectImports.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "IMPORT" }));
        
        
        //ServerObjects
        RemoteDataBook rdbServerObjects = new RemoteDataBook();
        rdbServerObjects.setDataSource(dataSource); 
        rdbServerObjects.setName(BOOK_SERVEROBJECTS);
        rdbServerObjects.setSelectionMode(IDataBook.SelectionMode.DESELECTED);

        // Server objects hang off life-cycle objects, not work screens, matched by application and
        // class.
        rdbServerObjects.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CLASSNAME" }, 
                                                                    rdbLifeCycleObjects, new String[] { "APPL_ID", "CLASSNAME" }));
        rdbServerObjects.open();

        rdbServerObjects.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "NAME", "TYPE", "FIELD_TYPE", "DESCRIPTION" }));
        
        //ServerObjectProperties
        RemoteDataBook rdbServerObjectProperties = new RemoteDataBook();
        rdbServerObjectProperties.setDataSource(dataSource); 
        rdbServerObjectProperties.setName(BOOK_SERVEROBJECT_PROPERTIES);
        // Server object properties mirror the work screen member properties: four-column link and
        // class-wide block fetch.
        rdbServerObjectProperties.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CLASSNAME", "METHOD", "NAME" },
                                                                                 rdbServerObjects, new String[] { "APPL_ID", "CLASSNAME", "METHOD", "NAME" }));
        rdbServerObjectProperties.setBlockFetchColumnNames(new String[] { "APPL_ID", "CLASSNAME" });
        
        rdbServerObjectProperties.open();

        rdbServerObjectProperties.getRowDefinition().setColumnView(null, new ColumnView(new String[] { "PROPERTY_NAME", "PROPERTY_VALUE1" }));
        
        //DBWorkScreens
        RemoteDataBook rdbDBWorkScreens = new RemoteDataBook();
        rdbDBWorkScreens.setDataSource(dataSource); 
        rdbDBWorkScreens.setName(BOOK_DB_WORKSCREENS);
        
        // The five DB books below all follow the selected data source through APPL_ID and CONN_ID
        // against the data source NAME.
        rdbDBWorkScreens.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CONN_ID" }, 
                                                                     rdbDataSources, new String[] { "APPL_ID", "NAME" }));
        
        rdbDBWorkScreens.open();
        
        //DBRoles
        RemoteDataBook rdbDBRoles = new RemoteDataBook();
        rdbDBRoles.setDataSource(dataSource); 
        rdbDBRoles.setName(BOOK_DB_ROLES);
        
        rdbDBRoles.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CONN_ID" }, 
                                                                     rdbDataSources, new String[] { "APPL_ID", "NAME" }));
        
        rdbDBRoles.open();

        // INTERNAL uses the yes/no editor; unlike VISIONX above, no renderer is set.
        rdbDBRoles.getRowDefinition().getColumnDefinition("INTERNAL").getDataType().setCellEditor(ProjXUtil.YESNO_EDITOR);

        // The table column view is changed in place to show only NAME.
        rdbDBRoles.getRowDefinition().getColumnView(ITableControl.class).setColumnNames(new String[] { "NAME" });
        
        //DBUsers
        RemoteDataBook rdbDBUsers = new RemoteDataBook();
        rdbDBUsers.setDataSource(dataSource); 
        rdbDBUsers.setName(BOOK_DB_USERS);
        
        rdbDBUsers.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CONN_ID" }, 
                                                              rdbDataSources, new String[] { "APPL_ID", "NAME" }));
        
        rdbDBUsers.open();
        
        rdbDBUsers.getRowDefinition().getColumnView(null).setColumnNames(new String[] { "USERNAME" });

        //DBRoleWorkScreens
        RemoteDataBook rdbDBWorkScreenRoles = new RemoteDataBook();
        rdbDBWorkScreenRoles.setDataSource(dataSource); 
        rdbDBWorkScreenRoles.setName(BOOK_DB_ROLE_WORKSCREENS);
        
        rdbDBWorkScreenRoles.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CONN_ID" }, 
                                                                        rdbDataSources, new String[] { "APPL_ID", "NAME" }));
        
        rdbDBWorkScreenRoles.open();
        
        //DBRoleUser
        RemoteDataBook rdbDBUserRoles = new RemoteDataBook();
        rdbDBUserRoles.setDataSource(dataSource); 
        rdbDBUserRoles.setName(BOOK_DB_USER_ROLES);
        
        rdbDBUserRoles.setMasterReference(new ReferenceDefinition(new String[] { "APPL_ID", "CONN_ID" }, 
                                                                  rdbDataSources, new String[] { "APPL_ID", "NAME" }));

        rdbDBUserRoles.open();
        

        //Application-Templates
        RemoteDataBook rdbApplicationTemplates = new RemoteDataBook();
        rdbApplicationTemplates.setDataSource(dataSource); 
        rdbApplicationTemplates.setName(BOOK_APPLICATIONTEMPLATES);
        
        // DISPLAYNAME_TRANSLATED is a client-side column, labeled Name and used as the only table
        // column.
        rdbApplicationTemplates.getRowDefinition().addColumnDefinition(new ColumnDefinition("DISPLAYNAME_TRANSLATED"));
        rdbApplicationTemplates.setMemFilter(true);
        rdbApplicationTemplates.setMemSort(true);

        rdbApplicationTemplates.open();
        
        rdbApplicationTemplates.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[] { "DISPLAYNAME_TRANSLATED" }));
        rdbApplicationTemplates.getRowDefinition().getColumnDefinition("DISPLAYNAME_TRANSLATED").setLabel("Name");
        
        //WorkScreen-Templates
        RemoteDataBook rdbWorkScreenTemplates = new RemoteDataBook();
        rdbWorkScreenTemplates.setDataSource(dataSource); 
        rdbWorkScreenTemplates.setName(BOOK_WORKSCREENTEMPLATES);
        
        // Work screen templates follow the application's TEMPLATE value through TEMPLATE_MASTER,
        // not the application ID.
        rdbWorkScreenTemplates.setMasterReference(new ReferenceDefinition(new String[] {"TEMPLATE_MASTER"}, rdbApplications, new String[] {"TEMPLATE"}));
        
        // NAME_TRANSLATED is client-side and serves as the single labeled table column, like the
        // application template display name.
        rdbWorkScreenTemplates.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME_TRANSLATED"));
        
        rdbWorkScreenTemplates.setMemFilter(true);
        rdbWorkScreenTemplates.setMemSort(true);

        rdbWorkScreenTemplates.open();
        
        rdbWorkScreenTemplates.getRowDefinition().setColumnView(ITableControl.class, new ColumnView(new String[] { "NAME_TRANSLATED" }));
        rdbWorkScreenTemplates.getRowDefinition().getColumnDefinition("NAME_TRANSLATED").setLabel("Name");
        
        //add all these models to the wizard manager
        
        wizardManager = new WizardManager(this);
        
        // The hook runs on the new manager before any book is added, so a subclass sees it empty.
        configureWizardManager(wizardManager);
        
        // Every book opened above except the closed keywords book is registered with the manager.
        wizardManager.addDataBook(rdbCurrentUserSettings);

        wizardManager.addDataBook(rdbUserDataSources);
        wizardManager.addDataBook(adminDataSourcesBook);
        
        wizardManager.addDataBook(rdbTomcats);
        wizardManager.addDataBook(rdbJBoss);
        wizardManager.addDataBook(rdbGlassfish);
        
        wizardManager.addDataBook(rdbUsers);
        
        wizardManager.addDataBook(rdbApplications);

        wizardManager.addDataBook(rdbDataSources);

        wizardManager.addDataBook(rdbTables);
        wizardManager.addDataBook(rdbColumns);
        wizardManager.addDataBook(rdbKeys);
        
        wizardManager.addDataBook(rdbProcedures);
        
        wizardManager.addDataBook(rdbWorkScreens);
        wizardManager.addDataBook(rdbWorkScreenMembers);
        wizardManager.addDataBook(rdbWorkScreenMemberProperties);
        wizardManager.addDataBook(rdbWorkScreenMemberEvents);
        wizardManager.addDataBook(rdbWorkScreenActions);
        wizardManager.addDataBook(rdbWorkScreenImports);

        wizardManager.addDataBook(rdbLifeCycleObjects);
        wizardManager.addDataBook(rdbLifeCycleObjectActions);
        wizardManager.addDataBook(rdbLifeCycleObjectImports);
        
        wizardManager.addDataBook(rdbServerObjects);
        wizardManager.addDataBook(rdbServerObjectProperties);
        
        wizardManager.addDataBook(rdbDBWorkScreens);
        wizardManager.addDataBook(rdbDBRoles);
        wizardManager.addDataBook(rdbDBUsers);
        wizardManager.addDataBook(rdbDBWorkScreenRoles);
        wizardManager.addDataBook(rdbDBUserRoles);
        
        wizardManager.addDataBook(rdbDataTypes);
        wizardManager.addDataBook(rdbDictionary);
        wizardManager.addDataBook(rdbHelp);
        wizardManager.addDataBook(rdbImages);        
        
        wizardManager.addDataBook(rdbKeystore);
        
        wizardManager.addDataBook(rdbApplicationTemplates);
        wizardManager.addDataBook(rdbWorkScreenTemplates);

        wizardManager.addDataBook(rdbErrors);

        wizardManager.addDataBook(rdbBackgroundImages);
        
        wizardManager.addDataBook(rdbOpenShiftProfiles);
        
        wizardManager.addDataBook(rdbExternalImages);
    }

    /**
     * Allows to configure the application master data book for filters or other configurations.
     * 
     * @param pRdbApplications the application data book
     */
    protected void configureApplicationsDataBook(RemoteDataBook pRdbApplications)
    {
        // Bound by method name, so doValueChangedApplications must stay public with that
        // signature.
        pRdbApplications.eventValuesChanged().addListener(this, "doValueChangedApplications");
    }

    /**
     * Enables to configure the wizard manager.
     * 
     * @param pWizardManager the wizard manager
     */
    protected void configureWizardManager(WizardManager pWizardManager)
    {
    }

    /**
     * @return the wizard manager
     */
    public WizardManager getWizardManager()
    {
        // Returns null until initializeModel has created the manager.
        return wizardManager;
    }

    /**
     * Returns the license information, loading it if not yet cached.
     *
     * @return the license information.
     */
    public final LicenseInfo getLicenseInformation()
    {
        // Loads on first use; once a value is cached, later calls return it without a server call
        // until clearLicenseInformation resets the field.
        if (licenseInformation == null)
        {
            resetLicenseInformation();
        }
        
        return licenseInformation;
    }

    /**
     * Resets the cached license information.
     */
    public final void clearLicenseInformation()
    {
        // The next getLicenseInformation call loads the data again from the server.
        licenseInformation = null;
    }

    /**
     * Reloads the license information from the server.
     */
    public final void resetLicenseInformation()
    {
        try
        {
            // The server action result is cast to LicenseInfo; a failure, including a wrong type,
            // ends in the catch below.
            licenseInformation = (LicenseInfo)getConnection().callAction("getLicenseInformation");
        }
        catch (Throwable th)
        {
            // The stack trace is printed only in IDE mode; in every case the error is replaced by
            // a SecurityException, which getLicenseInformation passes on to its caller.
            if (SharedUtil.isIDEMode())
            {
                th.printStackTrace();
            }
            throw new SecurityException("License information are not available!");
        }
    }
        
    /**
     * Whether this is a trial version or not.
     * 
     * @return <code>true</code> if this is a trial version, otherwise <code>false</code>.
     */
    public final boolean isTrialBuild()
    {
        return "trial".equalsIgnoreCase("trial");
    }
    
    /**
     * Checks if the debug feature is enabled.
     * 
     * @return <code>true</code> if the debug feature is enabled, otherwise <code>false</code>.
     */
    boolean isDebugFeatureEnabled()
    {
        try
        {
            // Short-circuit order matters: outside a desktop environment the license is not
            // fetched at all and the result is false.
            return desktopEnvironment && getLicenseInformation().hasFeature(ProductFeature.Debug);
        }
        catch (Exception e)
        {
            //no license information available
        }
        
        // Reached when loading the license throws, including the SecurityException from
        // resetLicenseInformation, so a missing license reads as the feature being off.
        return false;
    }

    /**
     * Executes this method as soon as no more modal screen and no modal wizard exists.
     * This enables to block the wizard manager while making sure the execution of the
     * given method call takes place as soon as possible.
     * 
     * @param pListener the instance on which the given method should be called.
     * @param pMethod the method to call as soon as no modality exists anymore.
     */
    public void executeWhenNotBlocked(Object pListener, String pMethod)
    {
        // Only the first modal frame found is waited on; ModalCloseListener gets this application
        // as well as the target, so the call runs from that frame's close event instead of now.
        IWindow modalFrame = getFirstModalFrame();
        
        if (modalFrame != null)
        {
            modalFrame.eventWindowClosed().addListener(new ModalCloseListener(this, pListener, pMethod));
        }
        else
        {
            // With no modal frame the call is handed to the wizard manager, so this path needs
            // initializeModel to have run.
            getWizardManager().executeWhenWizardClosed(pListener, pMethod);
        }
    }

    /**
     * Executes this method as soon as no more modal screen and no modal wizard exists.
     * This enables to block the wizard manager while making sure the execution of the
     * given method call takes place as soon as possible.
     * 
     * @param pRunnable the runnable to execute.
     */
    public void executeWhenNotBlocked(Runnable pRunnable)
    {
        // Same flow as the listener/method variant, with a Runnable as the target.
        IWindow modalFrame = getFirstModalFrame();
        
        if (modalFrame != null)
        {
            modalFrame.eventWindowClosed().addListener(new ModalCloseListener(this, pRunnable));
        }
        else
        {
            getWizardManager().executeWhenWizardClosed(pRunnable);
        }
    }
    
    /**
     * Gets the modal frame.
     * 
     * @return modal frame
     */
    protected IWindow getFirstModalFrame()
    {
        // Work screens are checked in the order getWorkScreens returns them; the first one that is
        // modal itself or whose container is modal wins.
        for (IWorkScreen screen : this.getWorkScreens())
        {
            // The container is cast to IInternalFrame, so each work screen's container is expected
            // to be an internal frame.
            IInternalFrame container = (IInternalFrame) this.getContainer(screen);

            if (screen.isModal() || container.isModal())
            {
                return container;
            }
        }
        
        return null;
    }
    
    /**
     * This method loads an external translation of the given package.
     * 
     * @param pPackage especially the package of the external translation
     * @return external Translationmap
     */ 
    public TranslationMap loadExternalTranslation(String pPackage)
    {
        // Uses the application's current language.
        return loadExternalTranslation(pPackage, this.getLanguage());
    }

    /**
     * This method loads an external translation of the given package and language.
     * 
     * @param pPackage especially the package of the external translation
     * @param pLanguage special language for the translationmap which should be used
     * @return external Translationmap
     */ 
    public TranslationMap loadExternalTranslation(String pPackage, String pLanguage)
    {
        // A null package gives null without touching the file system.
        if (pPackage == null)
        {
            return null;
        }
        
        // The root package is used as a path prefix: for a root value p the files looked up are p
        // followed by /application.xml or /translation.xml.
        String pkg = ApplicationFrame.getRootPackage(pPackage); 
        
        // do nothing, if the package is VisionX
        if (pkg == null || pkg.startsWith("/com/obnodor/visionx"))
        {
            return null;
        }
        
        try
        {
            // application.xml is read only to find an optional translation path.
            String applicationXml = pkg + "/application.xml"; 
            
            XmlNode config = LauncherUtil.getConfig(applicationXml);
            
            if (config != null)
            {
                info("Found external translation: ", applicationXml);
                
                // A translation path given in the application config overrides the default; when
                // the node is missing, translation.xml in the root package is used.
                String translationXml = config.getNodeValue("/application/Application.translation");
                
                if (translationXml == null)
                {
                    translationXml = pkg + "/translation.xml";
                }
                
                info("Load translation : ", translationXml);

                // Both branches load through the parent's loader with the requested language and
                // null as the third argument.
                return super.loadTranslationMap(translationXml, pLanguage, null);
            }
            else
            {
                // no application.xml found, then try default translation.xml
                
                String translationXml = pkg + "/translation.xml";
                
                info("Load translation : ", translationXml);

                return super.loadTranslationMap(translationXml, pLanguage, null);
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged at debug level, and the method then returns null, the
            // same as for a missing package.
            debug(e);
        }
        
        return null;
    }

    /**
     * Creates a copy of the current connection.
     * 
     * @return the new connection
     * @throws Throwable if the connection could not be created
     */
    public MasterConnection copyConnection() throws Throwable
    {
        // A fresh base connection is created rather than reusing the current one; only application
        // name, user name and password are copied over.
        AbstractConnection currentConnection = getConnection();
        IConnection baseConnection = createConnection();
        
        MasterConnection memConnection = new MasterConnection(baseConnection);
        memConnection.setApplicationName(currentConnection.getApplicationName());
        memConnection.setUserName(currentConnection.getUserName());
        memConnection.setPassword(currentConnection.getPassword());
        
        // The alive interval is set to -1 instead of being taken from the current connection.
        memConnection.setAliveInterval(-1L);
        
        // Connection properties are applied before returning; the connection is not opened here,
        // that is left to the caller.
        setAdditionalConnectionProperties(memConnection);
        
        return memConnection;
    }

    /**
     * Handles the changed applications data row.
     * 
     * @param pEvent The event.
     * @throws ModelException if the image is not reloadable on change
     */
    public void doValueChangedApplications(DataRowEvent pEvent) throws ModelException
    {
        // A change to IMAGEDATA or THUMBNAIL clears the cached UIIMAGE, unless UIIMAGE changed in
        // the same event; for example a new THUMBNAIL alone sets UIIMAGE to null so the image is
        // built again.
        if (pEvent.isChangedColumnName("IMAGEDATA") || pEvent.isChangedColumnName("THUMBNAIL"))
        {
            if (!pEvent.isChangedColumnName("UIIMAGE"))
            {
                pEvent.getChangedDataRow().setValue("UIIMAGE", null);
            }
        }
    }

    /**
     * Handles the changed admin datasource data row. Only one datasource can be the VisionX datasource.
     * 
     * @param pEvent The event.
     * @throws ModelException if the VisionX flag could not be changed
     */
    public void doValueChangedAdminDataSources(DataRowEvent pEvent) throws ModelException
    {
        // Keeps exactly one admin data source marked VISIONX = Y, handled only when the VISIONX
        // column changed.
        if (pEvent.isChangedColumnName("VISIONX"))
        {
            if ("Y".equals(adminDataSourcesBook.getValue("VISIONX")))
            {
                // The selected row's ID is kept so the row can be found again after the loop moves
                // the selection.
                BigDecimal currentId = (BigDecimal)adminDataSourcesBook.getValue("ID");
                
                // All rows are fetched so the loop clears the flag on every data source, not only
                // on those fetched so far.
                adminDataSourcesBook.fetchAll();
                
                for (int i = 0, size = adminDataSourcesBook.getRowCount(); i < size; i++)
                {
                    adminDataSourcesBook.setSelectedRow(i);
                    // The value changes made while this listener runs don't call it again.
                    adminDataSourcesBook.setValue("VISIONX", "N");
                }
                
                // Example: rows A (Y) and B (N); setting B to Y clears both, finds B by its ID
                // here and sets it back to Y, leaving A as N and B as Y.
                int selRow = adminDataSourcesBook.searchNext(new Equals("ID", currentId));
                
                adminDataSourcesBook.setSelectedRow(selRow);
                
                adminDataSourcesBook.setValue("VISIONX", "Y");
            }
            else
            {
                // Setting the flag to anything other than Y is turned back to Y, so the mark
                // cannot be cleared directly; it only moves when another row is set to Y.
                adminDataSourcesBook.setValue("VISIONX", "Y");
            }
        }
    }

    /**
     * Handles the restoring of the certificate keystore databook.
     * 
     * @param pEvent The event.
     * @throws ModelException if the default certificate row not found on restore
     */
    public void doRestoreKeystore(DataBookEvent pEvent) throws ModelException
    {
        // On restore the previous default certificate is marked again, using values kept in the
        // original row.
        IDataBook changedDataBook = pEvent.getChangedDataBook();
        
        int selectedRow = -1;
        
        //restore the old default certificate
        Object oldDefaultId = pEvent.getOriginalDataRow().getValue("OLD_DEFAULT_ID"); 
        Object oldDefaultName = pEvent.getOriginalDataRow().getValue("OLD_DEFAULT_NAME"); 
        // The ID is preferred; NAME is searched only when no old ID was stored, and when both are
        // null nothing is done.
        if (oldDefaultId != null || oldDefaultName != null)
        {
            if (oldDefaultId != null)
            {
                selectedRow = changedDataBook.searchNext(new Equals("ID", oldDefaultId));
            }
            else
            {
                selectedRow = changedDataBook.searchNext(new Equals("NAME", oldDefaultName));
            }
            
            // A search that finds no row returns a negative index, and then the default is left as
            // it is.
            if (selectedRow >= 0)
            {
                int orgSelectedRow = changedDataBook.getSelectedRow();
                
                try
                {
                    // Value-change events are switched off so doValueChangedKeystore does not run
                    // and clear the DEFAULT flag on the other rows.
                    changedDataBook.eventValuesChanged().setDispatchEventsEnabled(false);
                    changedDataBook.setSelectedRow(selectedRow);
                    changedDataBook.setValue("DEFAULT", "Y"); 
                }
                finally
                {
                    // The finally block turns events back on and selects the earlier row again
                    // even when setting the value fails.
                    changedDataBook.eventValuesChanged().setDispatchEventsEnabled(true);
                    changedDataBook.setSelectedRow(orgSelectedRow);
                }
            }
        }
    }

    /**
     * Handles the changed certificate keystore data row.
     * 
     * @param pEvent The event.
     * @throws ModelException if the default certificate row not found on change
     */
    public void doValueChangedKeystore(DataRowEvent pEvent) throws ModelException
    {
        if (pEvent.isChangedColumnName("DEFAULT"))
        {
            // For this book the changed row is the data book itself, so the cast gives access to
            // row selection.
            IDataBook changedDataBook = (IDataBook)pEvent.getChangedDataRow();
            
            //only one certificate can be the default one
            if ("Y".equals(changedDataBook.getValue("DEFAULT")))
            {
                // The edited row's index is saved because the loop below moves the selection
                // across every row.
                int selectedRow = changedDataBook.getSelectedRow();
                try
                {
                    // The loop walks only the rows fetched so far, with no fetchAll first. The
                    // value changes made while this listener runs don't call it again.
                    for (int i = 0, count = changedDataBook.getRowCount(); i < count; i++)
                    {
                        changedDataBook.setSelectedRow(i);
                        changedDataBook.setValue("DEFAULT", "N");
                    }
                    
                    // Example: rows 0 (Y) and 2 (N); setting row 2 to Y marks rows 0 to 2 as N,
                    // then reselects row 2 and sets it to Y, so only row 2 ends as default.
                    changedDataBook.setSelectedRow(selectedRow);
                    changedDataBook.setValue("DEFAULT", "Y"); 
                    
                }
                catch (ModelException me)
                {
                    // On failure the edited row is selected again before the exception is passed
                    // on.
                    changedDataBook.setSelectedRow(selectedRow);
                    throw me;
                }
            }
        }
    }

    /**
     * Handles the insert canceled of the certificate keystore databook.
     * 
     * @param pEvent The event.
     * @throws ModelException if the selected default certificate row can not restored on cancel insert
     */
    public void doCancelInsertKeystore(DataBookEvent pEvent) throws ModelException
    {
        // Returns the selection to the row that was selected before the insert.
        pEvent.getChangedDataBook().restoreSelectedRow();
    }

    /**
     * Handles the insert of the certificate keystore data row.
     * 
     * @param pEvent The event.
     * @throws Throwable if the file handle could not be requested
     */
    public void doInsertKeystore(DataBookEvent pEvent) throws Throwable 
    {
        // The file request is handed to the launcher with a KeystoreFileReceiver holding this
        // application and the event.
        getLauncher().getFileHandle(new KeystoreFileReceiver(this, pEvent));
    }
    
    /**
     * Calculates the length of the dictionary names and sorts the dictionary data book.
     * 
     * @param pEvent The event.
     * @throws ModelException if the sorting fails
     */
    public void doSortDictionary(DataBookEvent pEvent) throws ModelException
    {
        IDataBook changedDataBook = pEvent.getChangedDataBook();
        
        // The listener is removed while the method works and added again at the end, so it stays
        // registered only once.
        changedDataBook.eventAfterReload().removeListener(this);
        
        // All rows are fetched so every dictionary entry gets a SORT value.
        changedDataBook.fetchAll();
        
        for (int i = 0, count = changedDataBook.getRowCount(); i < count; i++)
        {
            changedDataBook.setSelectedRow(i);
            
            // SORT holds the length of NAME, for example 6 for a six-letter name; NAME is cast to
            // String.
            changedDataBook.setValue("SORT", BigDecimal.valueOf(((String)changedDataBook.getValue("NAME")).length()));
        }
        
        // The sort is descending on SORT, so longer names come first: a name of length 6 sorts
        // before one of length 4.
        changedDataBook.setSort(new SortDefinition(false, new String[] { "SORT" }));
        
        // Re-registering here is also how the first direct call from initializeModel starts
        // handling later reloads.
        changedDataBook.eventAfterReload().addListener(this, "doSortDictionary");
    }

}
