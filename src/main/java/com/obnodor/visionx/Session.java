package com.obnodor.visionx;

import com.obnodor.apps.server.object.HelpStore;
import com.obnodor.apps.server.object.IWorkScreenAccess;
import com.obnodor.apps.server.object.QRGenerator;
import com.obnodor.rad.persist.TriggerAPI;
import com.obnodor.rad.persist.event.StorageEvent;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBStorage;
import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.persist.ApplicationDBStorage;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.persist.ApplicationTemplateStorage;
import com.obnodor.visionx.persist.BackgroundImageStorage;
import com.obnodor.visionx.persist.ColumnStorage;
import com.obnodor.visionx.persist.DataSourceStorage;
import com.obnodor.visionx.persist.ErrorStorage;
import com.obnodor.visionx.persist.ExternalImageStorage;
import com.obnodor.visionx.persist.HelpStorage;
import com.obnodor.visionx.persist.ImageStorage;
import com.obnodor.visionx.persist.JavaStorage;
import com.obnodor.visionx.persist.JavaStorage.SourceRegion;
import com.obnodor.visionx.persist.KeyStorage;
import com.obnodor.visionx.persist.KeystoreStorage;
import com.obnodor.visionx.persist.LifeCycleObjectStorage;
import com.obnodor.visionx.persist.OpenShiftProfileStorage;
import com.obnodor.visionx.persist.ProcedureStorage;
import com.obnodor.visionx.persist.TableStorage;
import com.obnodor.visionx.persist.UserStorage;
import com.obnodor.visionx.persist.WorkScreenStorage;
import com.obnodor.visionx.persist.WorkScreenTemplateStorage;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.LicenseObserver;
import com.obnodor.visionx.server.LicenseObserver.MessageType;
import com.obnodor.visionx.server.object.Database;
import com.obnodor.visionx.server.object.Deployment;
import com.obnodor.visionx.server.object.ExternalDBWorkScreenAccess;
import com.obnodor.visionx.server.object.LicenseAccess;
import com.obnodor.visionx.server.object.ModuleManager;
import com.obnodor.visionx.server.object.OpenShift;
import com.obnodor.visionx.server.object.Repository;
import com.obnodor.visionx.server.object.ResourceAccess;
import com.obnodor.visionx.server.object.Settings;
import com.obnodor.visionx.server.object.Spreadsheet;
import com.obnodor.visionx.server.object.report.RtfReport;
import com.obnodor.visionx.server.object.report.XlsReport;
import com.obnodor.visionx.server.object.report.XlsReport.OutputFormat;
import com.obnodor.visionx.server.object.report.XmlReport;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.StartsWithIgnoreCase;
import jvx.rad.persist.IStorage;
import jvx.rad.server.IConfiguration;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;
import jvx.rad.type.bean.IBean;

import org.apache.commons.codec.binary.Base64;

public class Session extends Application
{
    private static ILogger	logger	= LoggerFactory.getInstance("session");
    private String sessionId = null;
    
    
    /**
     * Creates a new session and validates the license.
     */
    public Session()
    {
        try 
        {
            ApplicationZone zone = Configuration.getApplicationZone("visionx");
            File file = new File(zone.getDirectory(), "license.xml");
            Exception securityException = new Exception();
            StackTraceElement[] stackTraceElements = securityException.getStackTrace();
        
            if (stackTraceElements == null || stackTraceElements.length < 2)
            {
                throw securityException;
            }
            
            // When the frame at index 0 belongs to SecurityChecks, the fallback lookups are
            // skipped and only the license.xml in the visionx zone directory is used. Otherwise
            // the search goes in this order: the zone directory, then visionx/license.xml under
            // user.home, then the path in the visionx_license environment variable.
            if (!"com.obnodor.visionx.SecurityChecks".equals(stackTraceElements[0].getClassName()))
            {
                if (!file.exists())
                {
                    file = new File(System.getProperty("user.home"), "/visionx/license.xml");
                }
                
                if (!file.exists())
                {
                    String licFile = System.getenv("visionx_license");
                    
                    if (licFile != null)
                    {
                        file = new File(licFile);    
                    }
                }
            }

            if (!file.exists())
            {
                throw new Exception();
            }        
    
            XmlWorker xmlWorker = new XmlWorker();
            
            xmlWorker.setAutomaticDecrypt(true);
            
            XmlNode encrXml = xmlWorker.read(file);

            byte[] dataXml = Base64.decodeBase64(encrXml.getNode("/license/data").getValue());
            UniversalSerializer serializer = new UniversalSerializer();

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(dataXml));
            
            String strLicDat = (String) serializer.read(in);
            
            strLicDat = AppManager.decode(strLicDat);
            
            XmlNode decrXml = xmlWorker.read(new ByteArrayInputStream(strLicDat.getBytes("UTF-8")));
                        
            XmlNode decrXmlInfo = decrXml.getNode("/information");
            XmlNode encrXmlInfo = encrXml.getNode("/license/information");
            
            // The information block inside the signed data must match the plain one in the file
            // exactly, by string form. Any edit to the readable part makes the license invalid.
            if (!decrXmlInfo.toString().equals(encrXmlInfo.toString()))
            {
                throw new Exception();
            }
            
            String strVersion = "6.0.351";
            String strType = "Desktop";
            
            String strSupVersions = decrXmlInfo.getNodeValue("/version");
            String strSupTypes = decrXmlInfo.getNodeValue("/type");
            
            List<String> lstSupVersions = StringUtil.separateList(strSupVersions, ",", true);
            
            boolean isSupported = false;
            
            int i = 0;
            // The loop stops at the first pattern that StringUtil.like matches, and the
            // post-increment moves i past the matched entry. With "6.*,7.*", the version 6.0.351
            // matches on the first pattern. An empty list leaves isSupported false, so the license
            // is rejected.
            for (i = 0, isSupported = false; i < lstSupVersions.size() && !isSupported; isSupported = StringUtil.like(strVersion, lstSupVersions.get(i++)));
            
            //version not supported => license invalid
            if (!isSupported)
            {
                throw new Exception();
            }
            
            List<String> lstSupTypes = StringUtil.separateList(strSupTypes, ",", true);
            
            isSupported = false;
            
            // Same search as for versions, but both sides are lowercased first, so a type entry of
            // "desktop" still matches "Desktop".
            for (i = 0, isSupported = false; i < lstSupTypes.size() && !isSupported; isSupported = StringUtil.like(strType.toLowerCase(), lstSupTypes.get(i++).toLowerCase()));
            
            if (!isSupported)
            {
                throw new Exception();
            }
            
            if ("Desktop".equalsIgnoreCase(strType))
            {
                //Check tomcat location against VisionX location
                String strUrl = ResourceUtil.getLocationForClass("/javax/servlet/http/HttpServlet.class");
                
                if (strUrl == null)
                {
                    throw new Exception();
                }
                
                String strCatalinaUrl = ResourceUtil.getLocationForClass("/org/apache/catalina/startup/Tomcat.class");
                
                if (strCatalinaUrl == null)
                {
                    throw new Exception();
                }
                
                String strVisionXUrl = ResourceUtil.getLocationForClass("/com/obnodor/visionx/Session.class");
                
                if (strVisionXUrl == null)
                {
                    throw new Exception();
                }
                
                // For the Desktop type, Session.class and HttpServlet.class must be loaded from
                // the same directory. If they come from different locations, the license is
                // rejected.
                if (!FileUtil.getDirectory(strVisionXUrl).equals(FileUtil.getDirectory(strUrl)))
                {
                    throw new Exception();
                }
            }
            
            LicenseAccess.getInstance().setInformation(file, decrXmlInfo, encrXml.getNode("/license/embedded"));
        }
        catch (Throwable t)
        {
            throw new LicenseException("Invalid license!");
        }
        
        try 
        {
            LicenseObserver.startup();
            LicenseObserver.sendMessage(MessageType.Startup);
        }
        catch (Throwable t)
        {
            LoggerFactory.getInstance(LicenseObserver.class).error(t);    
        }
        
        // Outside development mode the log level is forced to ALL, so the session create, first DB
        // access and destroy messages are always written there.
        if (!LicenseAccess.getInstance().isDevelopment())
        {
            logger.setLevel(LogLevel.ALL);
        }
        
        if (logger.isEnabled(LogLevel.ALL))
        {
            ISession session = SessionContext.getCurrentSession();
            
            // The id is only set when logging is enabled. Otherwise it stays null and the later
            // log lines show null.
            sessionId = UUID.randomUUID().toString();
            
            logger.info("Create Session:  Username = ", (session != null ? session.getUserName() : "null"),
                        ", Date = ",
                        DateUtil.format(new Date(), "dd.MM.yyyy HH:mm:ss"),
                        " (", sessionId, ")", "[", getClass().getName(), "]");
        }        

        startLicenseObserver();
        startFirstStartupThread();
    }
    
    private void startLicenseObserver()
    {
        try 
        {
            String serverStoreUrl = null;
            
            IConfiguration config = SessionContext.getCurrentSessionConfig();

            // Local URLs are honored only when both development mode and the localurls option are
            // set. Otherwise the configured store URL is used, and an empty value leaves the
            // session property unset.
            if (LicenseAccess.getInstance().isDevelopment() && Boolean.parseBoolean(config.getProperty("/application/options/localurls")))
            {
                serverStoreUrl = "http://localhost:8181/VisionXStore/";
            }
            else
            {
                serverStoreUrl = config.getProperty("/application/store/url");
            }
            
            if (!StringUtil.isEmpty(serverStoreUrl))
            {
                SessionContext.getCurrentSession().setProperty("server.session.store.url", serverStoreUrl);
            }
        }
        catch (Throwable t)
        {
            LoggerFactory.getInstance(Session.class).error(t);
        }
    }
    
    private void startFirstStartupThread()
    {
        try 
        {
            ISession session = SessionContext.getCurrentSession();
            IConfiguration config = session.getConfig();
            
            // Proxy settings are copied only when enabled and a host is present. Port and
            // credentials are optional, and a password is passed on only together with a username.
            if (Boolean.parseBoolean(config.getProperty("/application/http/proxy/enabled", "false")))
            {
                String strProxy = config.getProperty("/application/http/proxy/host");
                
                if (!StringUtil.isEmpty(strProxy))
                {
                    session.setProperty("server.session.proxy.host", strProxy);
                    
                    String strPort = config.getProperty("/application/http/proxy/port");
                    
                    if (!StringUtil.isEmpty(strPort))
                    {
                        session.setProperty("server.session.proxy.port", strPort);
                    }
                    
                    String strUsername = config.getProperty("/application/http/proxy/username");
                    
                    if (!StringUtil.isEmpty(strUsername))
                    {
                        String strPassword = config.getProperty("/application/http/proxy/password", "");
                        boolean isSecure = Boolean.parseBoolean(config.getProperty("/application/http/proxy/password/secure"));
                        
                        // When secure is true, the configured password is hidden-encoded and is
                        // decoded before it is stored in the session.
                        if (isSecure)
                        {
                            strPassword = AppManager.decodeHidden(strPassword);   
                        }
                        
                        session.setProperty("server.session.proxy.username", strUsername);
                        session.setProperty("server.session.proxy.password", strPassword);
                    }
                }
                
            }
        }
        catch (Throwable t)
        {
            LoggerFactory.getInstance(Session.class).error(t);
        }
    }
    
    @Override
    public void destroy()
    {
        try 
        {
            super.destroy();
        }
        finally 
        {
            // The shutdown message goes out only for this exact class, not for subclasses, and it
            // is sent even when super.destroy throws.
            if (getClass() == Session.class)
            {
                LicenseObserver.sendMessage(MessageType.Shutdown);
            }   
        }

        
        if (logger.isEnabled(LogLevel.ALL))
        {
            ISession session = SessionContext.getCurrentSession();
            
            logger.info("Destroy Session: ",
                        "Username = ", (session != null ? session.getUserName() : "null"),
                        " (", sessionId, ")", "[", getClass().getName(), "]");
        }
    }
    
    /**
     * Runs only in development mode. The flag in the parent object limits the certificate task to
     * one thread per parent, not one per session. The check and the put are not atomic.
     */
    private void startSecondStartupThread()
    {
        if (LicenseAccess.getInstance().isDevelopment())
        {
            if (getParent().get("licenseCheckAlreadyStarted") == null)
            {
                getParent().put("licenseCheckAlreadyStarted", Boolean.TRUE);
                
                new Thread(new CertificateInstallTask(this)).start();
            }
        }
    }
    
    /**
     * Gets the database access.
     *
     * @return the open database access.
     * @throws Exception if an error occurs.
     */
    protected DBAccess getDBAccess() throws Exception
    {
        // Every DB-backed getter goes through here, so the certificate task starts on first
        // database use.
        startSecondStartupThread();

        // One DBAccess is cached per session object and shared by all storages created below.
        // Credentials come from the current session configuration.
        DBAccess dbAccess = (DBAccess)get("dBAccess");

        if (dbAccess == null)
        {
            dbAccess = DBAccess.getDBAccess(DBSecurityManager.getCredentials(SessionContext.getCurrentSessionConfig()));
            dbAccess.open();

            if (logger.isEnabled(LogLevel.ALL))
            {
                ISession session = SessionContext.getCurrentSession();

                logger.info("First DB access: ",
                            "Username = ", (session != null ? session.getUserName() : "null"),
                            " (", sessionId, ")");
            }

            put("dBAccess", dbAccess);
        }

        return dbAccess;
    }

    /**
     * Checks if the db connection is still valid and reconnects if needed.
     * 
     * @throws Exception if db connection cannot be restored
     */
    public void validateDBAccess() throws Exception
    {
        DBAccess dbAccess = getDBAccess();
        
        // Close then open reuses the same cached instance, so storages holding it see the
        // reconnected connection.
        if (!dbAccess.isAlive())
        {
            dbAccess.close();
            dbAccess.open();
        }
    }
    
    /**
     * Gets the work screen access.
     *
     * @return the work screen access.
     * @throws Exception if an error occurs.
     */
    public IWorkScreenAccess getWorkScreenAccess() throws Exception
    {
        IWorkScreenAccess workScreenAccess = (IWorkScreenAccess)get("workScreenAccess");

        if (workScreenAccess == null)
        {
            workScreenAccess = new ExternalDBWorkScreenAccess();
            ((ExternalDBWorkScreenAccess)workScreenAccess).setDBAccess(getDBAccess());

            put("workScreenAccess", workScreenAccess);
        }

        return workScreenAccess;
    }

    /**
     * Gets the help store instance. Create if not exists.
     *
     * @return the get helpStore instance.
     */
    public HelpStore getHelpStore()
    {
        HelpStore helpStore = (HelpStore)get("helpStore");

        if (helpStore == null)
        {
            helpStore = new HelpStore();
            put("helpStore", helpStore);
        }

        return helpStore;
    }

    /**
     * Gets the current user settings.
     *
     * @return the current user settings.
     * @throws Exception if an error occurs.
     */
    public DBStorage getCurrentUserSettings() throws Exception
    {
        DBStorage currentUserSettings = (DBStorage)get("currentUserSettings");

        if (currentUserSettings == null)
        {
            currentUserSettings = new DBStorage();
            currentUserSettings.setDBAccess(getDBAccess());
            currentUserSettings.setFromClause("V_CURRENT_USER_SETTINGS");
            currentUserSettings.open();

            ISession session = SessionContext.getCurrentSession();

            // The restriction is applied after open, bound to the user of the session that first
            // created this storage. Later calls reuse that same filter.
            currentUserSettings.setRestrictCondition(new Equals("USERNAME", session.getUserName()));

            put("currentUserSettings", currentUserSettings);
        }

        return currentUserSettings;
    }

    /**
     * Gets the admin data sources.
     *
     * @return the admin data sources.
     * @throws Exception if an error occurs.
     */
    public DBStorage getAdminDataSources() throws Exception
    {
        DBStorage databases = (DBStorage)get("adminDataSources");

        if (databases == null)
        {
            databases = new DBStorage();
            databases.setDBAccess(getDBAccess());
            databases.setWritebackTable("ADMIN_DATASOURCES");
            databases.setAutoLinkReference(false);
            databases.setDefaultSort(new SortDefinition(new String[] {"NAME"}));
            
            // Under the PostgreSQL-only feature, admin entries are limited to postgresql JDBC
            // URLs, plus rows flagged VISIONX = Y.
            if (LicenseAccess.getInstance().hasFeature(ProductFeature.LimitOnlyPostgreSql))
            {
                databases.setRestrictCondition(new StartsWithIgnoreCase("URL", "jdbc:postgresql:").or(new Equals("VISIONX", "Y")));
            }
            
            databases.open();

            put("adminDataSources", databases);
        }

        return databases;
    }

    /**
     * Gets the user data sources.
     *
     * @return the user data sources.
     * @throws Exception if an error occurs.
     */
    public DBStorage getUserDataSources() throws Exception
    {
        DBStorage databases = (DBStorage)get("userDataSources");

        if (databases == null)
        {
            databases = new DBStorage();
            databases.setDBAccess(getDBAccess());
            databases.setWritebackTable("USER_DATASOURCES");
            databases.setAutoLinkReference(false);
            databases.setDefaultSort(new SortDefinition(new String[] {"NAME"}));
            
            // Unlike the admin list, user data sources have no VISIONX exception.
            if (LicenseAccess.getInstance().hasFeature(ProductFeature.LimitOnlyPostgreSql))
            {
                databases.setRestrictCondition(new StartsWithIgnoreCase("URL", "jdbc:postgresql:"));
            }
            
            databases.open();

            put("userDataSources", databases);
        }

        return databases;
    }

    /**
     * Gets the data types.
     *
     * @return the data types.
     * @throws Exception if an error occurs.
     */
    public DBStorage getDataTypes() throws Exception
    {
        DBStorage dataTypes = (DBStorage)get("dataTypes");

        if (dataTypes == null)
        {
            dataTypes = new DBStorage();
            dataTypes.setDBAccess(getDBAccess());
            dataTypes.setWritebackTable("DATATYPES");
            dataTypes.setDefaultSort(new SortDefinition(new String[] {"SORT"}));
            dataTypes.setAutoLinkReference(false);
            dataTypes.open();

            put("dataTypes", dataTypes);
        }

        return dataTypes;
    }

    /**
     * Gets the dictionary.
     *
     * @return the dictionary.
     * @throws Exception if an error occurs.
     */
    public DBStorage getDictionary() throws Exception
    {
        DBStorage dictionary = (DBStorage)get("dictionary");

        if (dictionary == null)
        {
            dictionary = new DBStorage();
            dictionary.setDBAccess(getDBAccess());
            dictionary.setWritebackTable("DICTIONARY");
            dictionary.setAutoLinkReference(false);
            dictionary.open();

            put("dictionary", dictionary);
        }

        return dictionary;
    }

    /**
     * Gets the key words.
     *
     * @return the key words.
     * @throws Exception if an error occurs.
     */
    public DBStorage getKeyWords() throws Exception
    {
        DBStorage keyWords = (DBStorage)get("keyWords");

        if (keyWords == null)
        {
            keyWords = new DBStorage();
            keyWords.setDBAccess(getDBAccess());
            keyWords.setWritebackTable("KEYWORDS");
            keyWords.setAutoLinkReference(false);
            keyWords.open();

            put("keyWords", keyWords);
        }

        return keyWords;
    }

    /**
     * Gets the application WOSC.
     *
     * @return the application WOSC.
     * @throws Exception if an error occurs.
     */
    public ApplicationDBStorage getDBWorkScreens() throws Exception
    {
        ApplicationDBStorage dBWorkScreens = (ApplicationDBStorage)get("dBWorkScreens");

        if (dBWorkScreens == null)
        {
            dBWorkScreens = new ApplicationDBStorage();
            dBWorkScreens.setDBAccess(getDBAccess());
            dBWorkScreens.setQueryColumns(new String[]{"ID", "TEXT", "SIDEBAR_TEXT", "WEB_SIDEBAR_TEXT", "MENU_STRUCTURE", "IMAGE", "SIDEBAR_IMAGE", "WEB_SIDEBAR_IMAGE", "SEQUENCE", "CLASSNAME", "LIFECYCLENAME", "SHORTCUT", "ENV_DESKTOP", "ENV_WEB", "ENV_MOBILE"});
            dBWorkScreens.setWritebackTable("WORKSCREENS");
            dBWorkScreens.setDefaultSort(new SortDefinition(new String[] {"SEQUENCE", "MENU_STRUCTURE", "TEXT"}));
            dBWorkScreens.setAutoLinkReference(false);
            dBWorkScreens.open();

            put("dBWorkScreens", dBWorkScreens);
        }

        return dBWorkScreens;
    }

    /**
     * Gets the application roles.
     *
     * @return the application roles.
     * @throws Exception if an error occurs.
     */
    public ApplicationDBStorage getDBRoles() throws Exception
    {
        ApplicationDBStorage roles = (ApplicationDBStorage)get("dBRoles");

        if (roles == null)
        {
            roles = new ApplicationDBStorage();
            roles.setDBAccess(getDBAccess());
            roles.setWritebackTable("ROLES");
            roles.setOrderByClause("NAME");
            roles.setAutoLinkReference(false);
            roles.setQueryColumns(new String[]{
                                              "ID", "NAME",
                                              "CREATED_BY", "CREATED_ON",
                                              "CHANGED_BY", "CHANGED_ON",
                                              "INTERNAL"
                    });
            // Repeats the call made above before open. It has no further effect.
            roles.setAutoLinkReference(false);

            roles.open();
            roles.eventBeforeInsert().addListener(this, "doCreated");
            roles.eventBeforeUpdate().addListener(this, "doChanged");
            // Deleting a role first removes its ROLE_WOSC rows through
            // doDeleteAssignedWorkscreens.
            roles.eventBeforeDelete().addListener(this, "doDeleteAssignedWorkscreens");

            put("dBRoles", roles);
        }

        return roles;
    }

    /**
     * Gets the application users.
     *
     * @return the application users.
     * @throws Exception if an error occurs.
     */
    public ApplicationDBStorage getDBUsers() throws Exception
    {
        ApplicationDBStorage users = (ApplicationDBStorage)get("dBUsers");

        if (users == null)
        {
            users = new ApplicationDBStorage();
            users.setDBAccess(getDBAccess());
            users.setQueryColumns(new String[]{
                                              "ID",
                                              "USERNAME", "PASSWORD", "CHANGE_PASSWORD", "ACTIVE",
                                              "VALID_FROM", "VALID_TO",
                                              "CREATED_BY", "CREATED_ON", "CHANGED_BY", "CHANGED_ON",
                                              "EMAIL", "FIRST_NAME", "LAST_NAME", "PHONE",
                                              "MOBIL", "FAX", "ANONYMOUS"
                    });
            users.setWritebackTable("USERS");
            users.setAutoLinkReference(false);
            users.open();
            // User inserts and updates also encrypt PASSWORD, using the configuration of the
            // application named in APPL_ID.
            users.eventBeforeInsert().addListener(this, "doDBUserCreated");
            users.eventBeforeUpdate().addListener(this, "doDBUserChanged");

            put("dBUsers", users);
        }

        return users;
    }

    /**
     * Gets the application ROLE_WOSC.
     *
     * @return the application ROLE_WOSC.
     * @throws Exception if an error occurs.
     */
    public ApplicationDBStorage getDBRoleWorkScreens() throws Exception
    {
        ApplicationDBStorage dBRoleWorkScreens = (ApplicationDBStorage)get("dBRoleWorkScreens");

        if (dBRoleWorkScreens == null)
        {
            dBRoleWorkScreens = new ApplicationDBStorage();
            dBRoleWorkScreens.setDBAccess(getDBAccess());
            dBRoleWorkScreens.setWritebackTable("ROLE_WOSC");
            dBRoleWorkScreens.setQueryColumns(new String[]{
                                                          "ID", "ROLE_ID", "WOSC_ID", "CREATED_BY",
                                                          "CREATED_ON", "CHANGED_BY", "CHANGED_ON"
                    });

            dBRoleWorkScreens.setAutoLinkReference(false);
            dBRoleWorkScreens.open();

            dBRoleWorkScreens.eventBeforeInsert().addListener(this, "doCreated");
            dBRoleWorkScreens.eventBeforeUpdate().addListener(this, "doChanged");

            put("dBRoleWorkScreens", dBRoleWorkScreens);
        }

        return dBRoleWorkScreens;
    }

    /**
     * Gets the application USER_ROLE.
     *
     * @return the application USER_ROLE.
     * @throws Exception if an error occurs.
     */
    public ApplicationDBStorage getDBUserRoles() throws Exception
    {
        ApplicationDBStorage dBUserRoles = (ApplicationDBStorage)get("dBUserRoles");

        if (dBUserRoles == null)
        {
            dBUserRoles = new ApplicationDBStorage();
            dBUserRoles.setDBAccess(getDBAccess());
            dBUserRoles.setWritebackTable("USER_ROLE");
            dBUserRoles.setQueryColumns(new String[]{
                                                    "ID", "USER_ID", "ROLE_ID", "CREATED_BY",
                                                    "CREATED_ON", "CHANGED_BY", "CHANGED_ON"
                    });
            dBUserRoles.setAutoLinkReference(false);
            dBUserRoles.open();

            dBUserRoles.eventBeforeInsert().addListener(this, "doCreated");
            dBUserRoles.eventBeforeUpdate().addListener(this, "doChanged");

            put("dBUserRoles", dBUserRoles);
        }

        return dBUserRoles;
    }

    /**
     * Gets the applications.
     *
     * @return the applications.
     * @throws Exception if an error occurs.
     */
    public ApplicationStorage getApplications() throws Exception
    {
        ApplicationStorage applications = (ApplicationStorage)get("applications");

        if (applications == null)
        {
            applications = new ApplicationStorage();
            applications.open();

            put("applications", applications);
        }

        return applications;
    }

    /**
     * Gets the database configuration.
     *
     * @return the database configuration.
     * @throws Exception if an error occurs.
     */
    public DataSourceStorage getDataSources() throws Exception
    {
        DataSourceStorage datasources = (DataSourceStorage)get("dataSources");

        if (datasources == null)
        {
            datasources = new DataSourceStorage();
            datasources.setSecurityEnabled(true);
            
            // Encryption is turned on only when the encryptconfig option parses as true. A missing
            // value means false.
            if (Boolean.parseBoolean(SessionContext.getCurrentSessionConfig().getProperty("/application/options/encryptconfig")))
            {
                datasources.setEncryptionEnabled(true);
            }

            datasources.open();

            put("dataSources", datasources);
        }

        return datasources;
    }


    /**
     * Gets the users.
     *
     * @return the users.
     * @throws Exception if an error occurs.
     */
    public UserStorage getUsers() throws Exception
    {
        UserStorage users = (UserStorage)get("users");

        if (users == null)
        {
            users = new UserStorage();
            users.open();

            put("users", users);
        }

        return users;
    }

    /**
     * Gets the tables.
     *
     * @return the tables.
     * @throws Exception if an error occurs.
     */
    public TableStorage getTables() throws Exception
    {
        TableStorage tables = (TableStorage)get("tables");

        if (tables == null)
        {
            tables = new TableStorage();
            tables.open();

            put("tables", tables);
        }

        return tables;
    }

    /**
     * Gets the columns.
     *
     * @return the columns.
     * @throws Exception if an error occurs.
     */
    public ColumnStorage getColumns() throws Exception
    {
        ColumnStorage columns = (ColumnStorage)get("columns");

        if (columns == null)
        {
            columns = new ColumnStorage();
            columns.open();

            put("columns", columns);
        }

        return columns;
    }

    /**
     * Gets the keys.
     *
     * @return the keys.
     * @throws Exception if an error occurs.
     */
    public KeyStorage getKeys() throws Exception
    {
        KeyStorage keys = (KeyStorage)get("keys");

        if (keys == null)
        {
            keys = new KeyStorage();
            keys.open();

            put("keys", keys);
        }

        return keys;
    }

    /**
     * Gets the procedures.
     *
     * @return the procedures.
     * @throws Exception if an error occurs.
     */
    public ProcedureStorage getProcedures() throws Exception
    {
        ProcedureStorage procedures = (ProcedureStorage)get("procedures");

        if (procedures == null)
        {
            procedures = new ProcedureStorage();
            procedures.open();

            put("procedures", procedures);
        }

        return procedures;
    }

    /**
     * Gets the work screens.
     *
     * @return the work screens.
     * @throws Exception if an error occurs.
     */
    public WorkScreenStorage getWorkScreens() throws Exception
    {
        WorkScreenStorage workScreens = (WorkScreenStorage)get("workScreens");

        if (workScreens == null)
        {
            workScreens = new WorkScreenStorage();
            workScreens.open();

            put("workScreens", workScreens);
        }

        return workScreens;
    }

    /**
     * Gets the work screen imports.
     *
     * @return the work screen imports.
     * @throws Exception if an error occurs.
     */
    public JavaStorage getWorkScreenImports() throws Exception
    {
        JavaStorage imports = (JavaStorage)get("workScreenImports");

        if (imports == null)
        {
            imports = new JavaStorage();
            imports.setSourceRegion(SourceRegion.CLIENT_IMPORTS);
            imports.open();

            put("workScreenImports", imports);
        }

        return imports;
    }

    /**
     * Gets the work screen members.
     *
     * @return the work screen members.
     * @throws Exception if an error occurs.
     */
    public JavaStorage getWorkScreenMembers() throws Exception
    {
        JavaStorage members = (JavaStorage)get("workScreenMembers");

        if (members == null)
        {
            members = new JavaStorage();
            members.setSourceRegion(SourceRegion.FIELDS);
            members.open();

            put("workScreenMembers", members);
        }

        return members;
    }

    /**
     * Gets the work screen member properties.
     *
     * @return the work screen member properties.
     * @throws Exception if an error occurs.
     */
    public JavaStorage getWorkScreenMemberProperties() throws Exception
    {
        JavaStorage members = (JavaStorage)get("workScreenMemberProperties");

        if (members == null)
        {
            members = new JavaStorage();
            members.setSourceRegion(SourceRegion.FIELD_PROPERTIES);
            members.open();

            put("workScreenMemberProperties", members);
        }

        return members;
    }

    /**
     * Gets the work screen events.
     *
     * @return the work screen events.
     * @throws Exception if an error occurs.
     */
    public JavaStorage getWorkScreenMemberEvents() throws Exception
    {
        JavaStorage events = (JavaStorage)get("workScreenMemberEvents");

        if (events == null)
        {
            events = new JavaStorage();
            events.setSourceRegion(SourceRegion.CLIENT_EVENTS);
            events.open();

            put("workScreenMemberEvents", events);
        }

        return events;
    }

    /**
     * Gets the work screen actions.
     *
     * @return the work screen actions.
     * @throws Exception if an error occurs.
     */
    public JavaStorage getWorkScreenActions() throws Exception
    {
        JavaStorage actions = (JavaStorage)get("workScreenActions");

        if (actions == null)
        {
            actions = new JavaStorage();
            actions.setSourceRegion(SourceRegion.CLIENT_ACTIONS);
            actions.open();

            put("workScreenActions", actions);
        }

        return actions;
    }

    /**
     * Gets the life cycle objects.
     *
     * @return the life cycle objects.
     * @throws Exception if an error occurs.
     */
    public LifeCycleObjectStorage getLifeCycleObjects() throws Exception
    {
        LifeCycleObjectStorage lifeCycleObjects = (LifeCycleObjectStorage)get("lifeCycleObjects");

        if (lifeCycleObjects == null)
        {
            lifeCycleObjects = new LifeCycleObjectStorage();
            lifeCycleObjects.open();

            put("lifeCycleObjects", lifeCycleObjects);
        }

        return lifeCycleObjects;
    }

    /**
     * Gets the server object imports.
     *
     * @return the server object imports.
     * @throws Exception if an error occurs.
     */
    public JavaStorage getLifeCycleObjectImports() throws Exception
    {
        JavaStorage lifeCycleObjectImports = (JavaStorage)get("lifeCycleObjectImports");

        if (lifeCycleObjectImports == null)
        {
            lifeCycleObjectImports = new JavaStorage();
            lifeCycleObjectImports.setSourceRegion(SourceRegion.SERVER_IMPORTS);
            lifeCycleObjectImports.open();

            put("lifeCycleObjectImports", lifeCycleObjectImports);
        }

        return lifeCycleObjectImports;
    }

    /**
     * Gets the server objects.
     *
     * @return the server objects.
     * @throws Exception if an error occurs.
     */
    public JavaStorage getServerObjects() throws Exception
    {
        JavaStorage objects = (JavaStorage)get("serverObjects");

        if (objects == null)
        {
            objects = new JavaStorage();
            objects.setSourceRegion(SourceRegion.SERVER_OBJECTS);
            objects.open();

            put("serverObjects", objects);
        }

        return objects;
    }

    /**
     * Gets the server object properties.
     *
     * @return the server object properties.
     * @throws Exception if an error occurs.
     */
    public JavaStorage getServerObjectProperties() throws Exception
    {
        JavaStorage members = (JavaStorage)get("serverObjectProperties");

        if (members == null)
        {
            members = new JavaStorage();
            members.setSourceRegion(SourceRegion.SERVER_OBJECT_PROPERTIES);
            members.open();

            put("serverObjectProperties", members);
        }

        return members;
    }


    /**
     * Gets the life cycle object actions.
     *
     * @return the life cycle object actions.
     * @throws Exception if an error occurs.
     */
    public JavaStorage getLifeCycleObjectActions() throws Exception
    {
        JavaStorage actions = (JavaStorage)get("lifeCycleObjectActions");

        if (actions == null)
        {
            actions = new JavaStorage();
            actions.setSourceRegion(SourceRegion.SERVER_ACTIONS);
            actions.open();

            put("lifeCycleObjectActions", actions);
        }

        return actions;
    }

    /**
     * Gets the errors.
     *
     * @return the errors.
     * @throws Exception if an error occurs.
     */
    public ErrorStorage getErrors() throws Exception
    {
        ErrorStorage errors = (ErrorStorage)get("errors");

        if (errors == null)
        {
            errors = new ErrorStorage();
            errors.open();

            put("errors", errors);
        }

        return errors;
    }

    /**
     * Gets the help.
     *
     * @return the help.
     * @throws Exception if an error occurs.
     */
    public HelpStorage getHelp() throws Exception
    {
        HelpStorage help = (HelpStorage)get("help");

        if (help == null)
        {
            help = new HelpStorage();
            help.open();

            put("help", help);
        }

        return help;
    }

    /**
     * Gets the images.
     *
     * @return the images.
     * @throws Exception if an error occurs.
     */
    public ImageStorage getImages() throws Exception
    {
        ImageStorage images = (ImageStorage)get("images");

        if (images == null)
        {
            images = new ImageStorage();
            images.open();

            put("images", images);
        }

        return images;
    }

    /**
     * Gets the tomcat instances.
     *
     * @return the tomcats.
     * @throws Exception if an error occurs.
     */
    public DBStorage getTomcats() throws Exception
    {
        DBStorage tomcats = (DBStorage)get("tomcats");

        if (tomcats == null)
        {
            tomcats = new DBStorage();
            tomcats.setDBAccess(getDBAccess());
            tomcats.setWritebackTable("TOMCATS");
            tomcats.open();

            put("tomcats", tomcats);
        }

        return tomcats;
    }

    /**
     * Gets the JBoss instances.
     *
     * @return the JBoss.
     * @throws Exception if an error occurs.
     */
    public DBStorage getJBoss() throws Exception
    {
        DBStorage jBoss = (DBStorage)get("jBoss");

        if (jBoss == null)
        {
            jBoss = new DBStorage();
            jBoss.setDBAccess(getDBAccess());
            jBoss.setWritebackTable("JBOSS");
            jBoss.open();

            put("jBoss", jBoss);
        }

        return jBoss;
    }

    /**
     * Gets the GlassFish instances.
     *
     * @return the GlassFish.
     * @throws Exception if an error occurs.
     */
    public DBStorage getGlassfish() throws Exception
    {
        DBStorage glassfish = (DBStorage)get("glassfish");

        if (glassfish == null)
        {
            glassfish = new DBStorage();
            glassfish.setDBAccess(getDBAccess());
            glassfish.setWritebackTable("GLASSFISH");
            glassfish.open();

            put("glassfish", glassfish);
        }

        return glassfish;
    }

    /**
     * Gets the keystore.
     *
     * @return the keystore.
     * @throws Exception if an error occurs.
     */
    public IStorage getKeystore() throws Exception
    {
        KeystoreStorage keystore = (KeystoreStorage)get("keystore");

        if (keystore == null)
        {
            keystore = new KeystoreStorage();
            keystore.open();

            put("keystore", keystore);
        }

        return keystore;
    }

    /**
     * Gets the application templates.
     *
     * @return the application templates.
     * @throws Exception if an error occurs.
     */
    public IStorage getApplicationTemplates() throws Exception
    {
        ApplicationTemplateStorage templates = (ApplicationTemplateStorage)get("applicationTemplates");

        if (templates == null)
        {
            templates = new ApplicationTemplateStorage();
            templates.open();

            put("applicationTemplates", templates);
        }

        return templates;
    }

    /**
     * Gets the work screen templates.
     *
     * @return the work screen templates.
     * @throws Exception if an error occurs.
     */
    public IStorage getWorkScreenTemplates() throws Exception
    {
        WorkScreenTemplateStorage templates = (WorkScreenTemplateStorage)get("workScreenTemplates");

        if (templates == null)
        {
            templates = new WorkScreenTemplateStorage();
            templates.open();

            put("workScreenTemplates", templates);
        }

        return templates;
    }

    /**
     * Gets the open shift profiles.
     *
     * @return the open shift profiles.
     * @throws Exception if an error occurs.
     */
    public IStorage getOpenShiftProfiles() throws Exception
    {
        OpenShiftProfileStorage profiles = (OpenShiftProfileStorage)get("openShiftProfiles");

        if (profiles == null)
        {
            profiles = new OpenShiftProfileStorage();
            profiles.open();

            put("openShiftProfiles", profiles);
        }

        return profiles;
    }

    /**
     * Gets the resource access.
     *
     * @return the resource access.
     */
    public ResourceAccess getResourceAccess()
    {
        ResourceAccess resourceAccess = (ResourceAccess)get("resourceAccess");

        if (resourceAccess == null)
        {
            resourceAccess = new ResourceAccess();

            put("resourceAccess", resourceAccess);
        }

        return resourceAccess;
    }

    /**
     * Gets the repository.
     *
     * @return the repository.
     */
    public Repository getRepository()
    {
        Repository repository = (Repository)get("repository");

        if (repository == null)
        {
            repository = new Repository();

            put("repository", repository);
        }

        return repository;
    }

    /**
     * Gets the RTF(PDF) report generator.
     *
     * @return the RTF(PDF) report generator.
     */
    public RtfReport getRtfpdfReport()
    {
        // Alias that shares the cached rtfReport instance.
        return getRtfReport();
    }

    /**
     * Gets the RTF(PDF) report generator.
     *
     * @return the RTF(PDF) report generator.
     */
    public RtfReport getRtfReport()
    {
        RtfReport rtfReport = (RtfReport)get("rtfReport");

        if (rtfReport == null)
        {
            rtfReport = new RtfReport();

            put("rtfReport", rtfReport);
        }

        return rtfReport;
    }

    /**
     * Gets the XLS report generator.
     *
     * @return the XLS report generator.
     * @deprecated Use {@link #getXlsxReport()}
     */
    @Deprecated
    public XlsReport getXlsReport()
    {
        // Both XLS getters return the same cached generator, which is set to XLSX output.
        return getXlsxReport();
    }

    /**
     * Gets the XLS report generator.
     *
     * @return the XLS report generator.
     */
    public XlsReport getXlspdfReport()
    {
        return getXlsxReport();
    }

    /**
     * Gets the XLSX report generator.
     *
     * @return the XLSX report generator.
     */
    public XlsReport getXlsxReport()
    {
        XlsReport xlsReport = (XlsReport)get("xlsxReport");

        if (xlsReport == null)
        {
            xlsReport = new XlsReport();
            xlsReport.setOutputFormat(OutputFormat.Xlsx);

            put("xlsxReport", xlsReport);
        }

        return xlsReport;
    }

    /**
     * Gets the XML report generator.
     *
     * @return the XML report generator.
     */
    public XmlReport getXmlReport()
    {
        XmlReport xmlReport = (XmlReport)get("xmlReport");

        if (xmlReport == null)
        {
            xmlReport = new XmlReport();

            put("xmlReport", xmlReport);
        }

        return xmlReport;
    }

    /**
     * Gets the database object.
     *
     * @return the database object.
     */
    public Database getDatabase()
    {
        Database database = (Database)get("database");

        if (database == null)
        {
            database = new Database();

            put("database", database);
        }

        return database;
    }

    /**
     * Gets the deployment object.
     *
     * @return the deployment object.
     */
    public Deployment getDeployment()
    {
        Deployment deployment = (Deployment)get("deployment");

        if (deployment == null)
        {
            deployment = new Deployment();

            put("deployment", deployment);
        }

        return deployment;
    }

    /**
     * Gets the spreadsheet object.
     *
     * @return the spreadsheet object.
     */
    public Spreadsheet getSpreadsheet()
    {
        Spreadsheet spreadsheet = (Spreadsheet)get("spreadsheet");

        if (spreadsheet == null)
        {
            spreadsheet = new Spreadsheet();

            put("spreadsheet", spreadsheet);
        }

        return spreadsheet;
    }

    /**
     * Gets the module manager object.
     *
     * @return the module manager object.
     */
    public ModuleManager getModuleManager()
    {
        ModuleManager moduleManager = (ModuleManager)get("moduleManager");

        if (moduleManager == null)
        {
            moduleManager = new ModuleManager();

            put("moduleManager", moduleManager);
        }

        return moduleManager;
    }

    /**
     * Gets the current license information.
     *
     * @return the current license information.
     */
    public LicenseInfo getLicenseInformation()
    {
        // A new info object is created on every call. It is not cached.
        return LicenseAccess.getInstance().createLicenseInfo();
    }

    /**
     * Gets the QR code generator.
     *
     * @return the QR code generator.
     */
    public QRGenerator getQRGenerator()
    {
        QRGenerator qrGenerator = (QRGenerator)get("qRGenerator");

        if (qrGenerator == null)
        {
            qrGenerator = new QRGenerator();

            put("qRGenerator", qrGenerator);
        }

        return qrGenerator;
    }

    /**
     * Gets the settings.
     *
     * @return the settings for the server.
     */
    public Settings getSettings()
    {
        Settings settings = (Settings)get("settings");

        if (settings == null)
        {
            settings = new Settings();

            put("settings", settings);
        }

        return settings;
    }

    /**
     * Gets the background images.
     *
     * @return the background images.
     * @throws Exception if an error occurs.
     */
    public IStorage getBackgroundImages() throws Exception
    {
        BackgroundImageStorage backgroundImages = (BackgroundImageStorage)get("backgroundImages");

        if (backgroundImages == null)
        {
            backgroundImages = new BackgroundImageStorage();
            backgroundImages.open();

            put("backgroundImages", backgroundImages);
        }

        return backgroundImages;
    }

    /**
     * Gets the OpenShift object.
     *
     * @return the OpenShift object.
     */
    public OpenShift getOpenShift()
    {
        OpenShift openShift = (OpenShift)get("openShift");

        if (openShift == null)
        {
            openShift = new OpenShift();

            put("openShift", openShift);
        }

        return openShift;
    }

    /**
     * Gets the external images.
     *
     * @return the external images.
     * @throws Exception if an error occurs.
     */
    public IStorage getExternalImages() throws Exception
    {
        ExternalImageStorage externalImages = (ExternalImageStorage)get("externalImages");

        if (externalImages == null)
        {
            externalImages = new ExternalImageStorage();
            externalImages.setDefaultSort(new SortDefinition(new String[] {"NAME", "PATH"}));
            externalImages.open();

            put("externalImages", externalImages);
        }

        return externalImages;
    }

    /**
     * Destroys the application manager and stops the license observer before a restart.
     */
    public void prepareRestart()
    {
        // The manager is destroyed before the observer is stopped.
        AppManager.destroy();
        LicenseObserver.stop();
    }
    
    /**
     * Encrypts the password in the {@link StorageEvent} and writes it to the getNew() bean.
     * 
     * @param event the {@link StorageEvent}
     * @param config the {@link IConfiguration}
     * @throws Exception if anything bad happens
     */
    protected void encryptPwd(StorageEvent event, IConfiguration config) throws Exception
    {
        IBean newBean = event.getNew();
        String password = (String) newBean.get("PASSWORD");
        
        String oldPassword;
        IBean oldBean = event.getOld();
        if (oldBean != null)
        {
            oldPassword = (String) oldBean.get("PASSWORD");
        }
        else
        {
            oldPassword = null;
        }
        
        // The password is re-encrypted only when it differs from the old value. On insert the old
        // value is null, so any non-null password is encrypted. An unchanged, already encrypted
        // value is left as it is and not encrypted twice.
        if (!CommonUtil.equals(oldPassword, password))
        {
            newBean.put("PASSWORD", AbstractSecurityManager.getEncryptedPassword(config, password));
        }
    }
    
    /**
     * Changes the SaaS password via the license access.
     * 
     * @param newLicense the first argument for the password change
     * @param password the second argument for the password change
     * @throws Throwable if the change fails
     */
    public void changeSaaSPassword(String newLicense, String password) throws Throwable
    {
        LicenseAccess.getInstance().changePassword(newLicense, password);
    }
    
    /**
     * Toggles between floating and fixed license mode.
     */
    public void toggleFloatingLicenseMode()
    {
        LicenseAccess.getInstance().toggleFloatingLicenseMode();
    }
    
    /**
     * Fills the CREATED_* and CHANGED_* information by data change.
     *
     * @param data the source storage event
     */
    public void doCreated(StorageEvent data)
    {
        IBean           bd;
        String          strUser;
        Timestamp       ts;

        bd = data.getNew();

        // Both created and changed fields get the same user and timestamp, so a new row starts
        // with equal values.
        strUser = TriggerAPI.getCurrentUserName();

        ts = TriggerAPI.getCurrentTimestamp();

        bd.put("CREATED_BY", strUser);
        bd.put("CREATED_ON", ts);
        bd.put("CHANGED_BY", strUser);
        bd.put("CHANGED_ON", ts);
    }

    /**
     * Fills the CHANGED_* information by data change.
     *
     * @param data the source storage event
     */
    public void doChanged(StorageEvent data)
    {
        IBean           bd;

        bd = data.getNew();

        bd.put("CHANGED_BY", TriggerAPI.getCurrentUserName());
        bd.put("CHANGED_ON", TriggerAPI.getCurrentTimestamp());
    }
    
    /**
     * Fills the DBUSER CHANGED_* information and encrypts a changed password by data change.
     *
     * @param data the source storage event
     * @throws Exception anything bad that can happen
     */
    public void doDBUserChanged(StorageEvent data) throws Exception
    {
        doChanged(data);
        
        // APPL_ID selects the zone whose configuration drives encryption. doChanged runs first, so
        // audit fields are set even if the lookup fails afterwards.
        ApplicationZone zone = Configuration.getApplicationZone((String) data.getNew().get("APPL_ID"));
        
        encryptPwd(data, zone.getConfig());
    }

    /**
     * Fills the DBUSER CREATED_* information and encrypts the password by data change.
     *
     * @param data the source storage event
     * @throws Exception anything bad that can happen
     */
    public void doDBUserCreated(StorageEvent data) throws Exception
    {
        doCreated(data);
        
        ApplicationZone zone = Configuration.getApplicationZone((String) data.getNew().get("APPL_ID"));
        
        encryptPwd(data, zone.getConfig());
    }

    
    /**
     * This trigger deletes all assigned workscreens from a role before deleting the role.
     *
     * @param event the event from the deletion of a role
     * @throws Exception if something goes wrong within the deletion
     */
    public void doDeleteAssignedWorkscreens(StorageEvent event) throws Exception
    {
        IBean oldBean = event.getOld();
        
        DBStorage dbRoleWorkScreens = getDBRoleWorkScreens();
        
        // All rows for the role are fetched without a limit and deleted one by one, in the same
        // storage the insert and update triggers use.
        List<IBean> beans = dbRoleWorkScreens.fetchBean(new Equals("ROLE_ID", oldBean.get("ID")), null, 0, Integer.MAX_VALUE);
        
        for (int i = 0; i < beans.size(); i++)
        {
            dbRoleWorkScreens.delete(beans.get(i));
        }
    }
    
}
