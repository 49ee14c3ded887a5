/*
 * Builds and runs DDL and metadata queries against a JDBC database through a DBAccess. A subclass
 * for each database is picked by the prefix of the JDBC url, and its SQL templates sit in
 * protected fields whose @ placeholders are filled with String.replace. The static factories build
 * an instance, and the getDBManipulationFrom... methods also keep opened instances in a shared
 * cache keyed by lowercased url plus user. Table structure travels as an XML tree through
 * exportStructureXML, importStructureXML and mergeStructureXML. Table rows travel as a
 * UniversalSerializer stream through exportData and importData. When the database refuses a change
 * in place, the code copies the column or table, drops the original and then restores keys and
 * comments.
 */
package com.obnodor.visionx.persist.db;

import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.bean.IAllFetched;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBCredentials;
import com.obnodor.rad.persist.jdbc.DBStorage;
import com.obnodor.rad.persist.jdbc.ForeignKey;
import com.obnodor.rad.persist.jdbc.Key;
import com.obnodor.rad.persist.jdbc.Name;
import com.obnodor.rad.persist.jdbc.ServerColumnMetaData;
import com.obnodor.rad.persist.jdbc.ServerMetaData;
import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.DataSourceHandler;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.GroupHashtable;
import com.obnodor.util.ICloseable;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.BeanUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.NumberUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.ImportException;
import com.obnodor.visionx.util.SharedUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.MetaDataCacheOption;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.persist.DataSourceException;
import jvx.rad.type.bean.IBean;
import jvx.rad.util.TranslationMap;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * The <code>DBManipulation</code> is an abstract class, which is responsible for manipulation of
 * Database Structure. DBManipulation is the Abstraction Layer to the DB Specific Manipulation Class
 * AND the VisionX specific Manipulation Class.
 * <p>
 * To create a DBManipulation out of an jdbc access use one of the following create methods:
 * <ul>
 * <li><code>createDBManipulation(String pUrl)</code></li>
 * <li><code>createDBManipulation(DBCredentials pCredentials)</code></li>
 * <li><code>createDBManipulation(Connection pConnection)</code></li>
 * <li><code>createDBManipulation(DBAccess pDbAccess)</code></li>
 * <li><code>getDBManipulationFromConnection(String pApplicationZone, String pConnectionName)</code>
 * </li>
 * <li><code>getDBManipulationFromUrlAndUsername(String pUrl, String pUserName, String pPassword)
 * </code>
 * </li>
 * </ul>
 */
public abstract class DBManipulation implements ICloseable
{

    /**
     * maps the url prefix to the DBManipulation class.
     */
    private static Hashtable<String, Class<? extends DBManipulation>> dbManipulationClasses = new Hashtable<String, Class<? extends DBManipulation>>();

    /** Used as Cache for getTablesAndViews. */
    private static GroupHashtable<String, String, List<Object[]>> tablesAndViewsCache = new GroupHashtable<String, String, List<Object[]>>();

    /**
     * The <code>Logger</code> for this class.
     */
    protected static ILogger logger = LoggerFactory.getInstance(DBManipulation.class);

    /**
     * opened DBManipulations.
     */
    private static Hashtable<String, DBManipulation> openManipulations = new Hashtable<String, DBManipulation>();

    /**
     * jdbc access.
     */
    protected DBAccess dbAccess;

    /**
     * Database specific data type names.
     * <p>
     * you can extend the data type definition with your own data type definition, like:
     * baseDBManipulation.htDataTypes.put("MyDataType", "VARCHAR(20)");
     */
    protected Hashtable<String, String> htDataTypes = new Hashtable<String, String>();

    /**
     * Syntax for AUTO INCREMENT columns.
     */
    protected String sAutoIncrement = "IDENTITY";

    /**
     * CREATE VIEW statement.
     */
    protected String sCreateView = "CREATE VIEW @VIEW_NAME AS @SOURCE";

    /**
     * CREATE VIEW statement, used if the normal creation fails.
     */
    protected String sForceCreateView;

    /**
     * DROP VIEW statement.
     */
    protected String sDropView = "DROP VIEW @VIEW_NAME";

    /**
     * CREATE TABLE statement.
     */
    protected String sCreateTable = "CREATE TABLE @TABLE_NAME (@COLUMN_DESCRIPTION_LIST)";

    /**
     * RENAME TABLE statement.
     */
    protected String sRenameTable = "ALTER TABLE @OLD_TABLE_NAME RENAME TO @NEW_TABLE_NAME";

    /**
     * DROP TABLE statement.
     */
    protected String sDropTable = "DROP TABLE @TABLE_NAME";

    /**
     * Statement to delete all records from a table.
     */
    protected String sDeleteTable = "DELETE FROM @TABLE_NAME";

    /**
     * Statements to enable all constraints after table data import.
     */
    protected ArrayUtil<String> auEnableTableConstrains = new ArrayUtil<String>();

    /**
     * Statements to disable all constraints before table data import.
     */
    protected ArrayUtil<String> auDisableTableConstrains = new ArrayUtil<String>();

    /**
     * Statements to set a table identity value.
     */
    protected ArrayUtil<String> auAutoIncValueTableConstrains = new ArrayUtil<String>();

    /**
     * ALTER TABLE statement to add a column.
     */
    protected String sAddColumn = "ALTER TABLE @TABLE_NAME ADD @COLUMN_DESCRIPTION";

    /**
     * ALTER TABLE statement to rename a column.
     */
    protected String sRenameColumn = "ALTER TABLE @TABLE_NAME RENAME COLUMN @OLD_COLUMN_NAME TO @NEW_COLUMN_NAME";

    /**
     * ALTER TABLE statement to modify a column.
     */
    protected String sModifyColumn = "ALTER TABLE @TABLE_NAME MODIFY @COLUMN_DESCRIPTION";

    /**
     * ALTER TABLE statement to drop a column.
     */
    protected String sDropColumn = "ALTER TABLE @TABLE_NAME DROP COLUMN @COLUMN_NAME";

    /**
     * When a column is changed to not nullable and a default value. Before this case the default
     * value must be dropped.
     */
    protected String sDropDefault;

    /**
     * ALTER TABLE statement to add a primary key.
     */
    protected String sAddPK = "ALTER TABLE @TABLE_NAME ADD CONSTRAINT @CONSTRAINT_NAME PRIMARY KEY (@COLUMNS)";

    /**
     * ALTER TABLE statement to drop a primary key.
     */
    protected String sDropPK = "ALTER TABLE @TABLE_NAME DROP PRIMARY KEY";

    /**
     * ALTER TABLE statement to add a unique key.
     */
    protected String sAddUK = "ALTER TABLE @TABLE_NAME ADD CONSTRAINT @CONSTRAINT_NAME UNIQUE (@COLUMNS)";

    /**
     * ALTER TABLE statement to drop a unique key.
     */
    protected String sDropUK = "ALTER TABLE @TABLE_NAME DROP CONSTRAINT @CONSTRAINT_NAME";

    /**
     * ALTER TABLE statement to add a foreign key.
     */
    protected String sAddFK = "ALTER TABLE @TABLE_NAME ADD CONSTRAINT @CONSTRAINT_NAME FOREIGN KEY (@COLUMNS) REFERENCES @REF_TABLE_NAME (@REF_COLUMNS)";

    /**
     * ALTER TABLE statement to drop a foreign key.
     */
    protected String sDropFK = "ALTER TABLE @TABLE_NAME DROP CONSTRAINT @CONSTRAINT_NAME";

    /**
     * Statement to set a table comment.
     */
    protected String sSetTableComment = "COMMENT ON TABLE @TABLE_NAME IS '@COMMENT'";

    /**
     * Statement to set a column comment.
     */
    protected String sSetColumnComment = "COMMENT ON COLUMN @TABLE_NAME.@COLUMN_NAME IS '@COMMENT'";

    /**
     * Statements to create a user.
     */
    protected ArrayUtil<String> auCreateUser = new ArrayUtil<String>();

    /**
     * DROP USER statement.
     */
    protected String sDropUser = "DROP USER @USER_NAME";

    /**
     * Statement to select all user names/logins on a database.
     */
    protected String sSelectUsers;

    /**
     * Statements to grant a login as admin.
     */
    protected ArrayUtil<String> auGrantAsAdmin = new ArrayUtil<String>();

    /**
     * CREATE SCHEMA statement.
     */
    protected String sCreateSchema = "CREATE SCHEMA @SCHEMA_NAME";

    /**
     * DROP SCHEMA statement.
     */
    protected String sDropSchema = "DROP SCHEMA @SCHEMA_NAME";

    /**
     * Part 1 of the statement to retrieve all views.
     */
    protected String sViewsBase;

    /**
     * Part 2 of the statement to retrieve all views.
     */
    protected String sViewsOrder = " ORDER BY schema_name, view_name";

    /**
     * Part 1 of the statement to retrieve all tables and views.
     */
    protected String sTablesAndViewsBase;

    /**
     * Part 2 of the statement to retrieve all tables and views.
     */
    protected String sTablesAndViewOrder = " ORDER BY table_type, table_schem, table_name";

    /**
     * Part 2 of the statement to retrieve only one table or view.
     */
    protected String sTablesAndViewLimit = "";

    /**
     * Max length for Strings before switch to a clob data type.
     */
    protected int iMaxStringDataTypeLen = 4000;

    /**
     * Unique Table Name, used as Default Schema Check Table.
     */
    protected String sCachedDefaultSchema;

    /**
     * Unique Table Name, used as Default Schema Check Table.
     */
    protected String sUniqueTableName = "VISIONX";

    /**
     * Indicates if the DBManipulation is closed outside.
     */
    private boolean externalAccess = false;


    /**
     * Registers the build in DBManipulation classes.
     **/
    static
    {
        // always register the cache !
        DBAccess.registerCache(tablesAndViewsCache);

        // Each prefix maps to the subclass that the create methods instantiate.
        // findManipulationClass returns the first key in Hashtable order that the url starts with,
        // so no registered prefix may itself be the start of another one, or the chosen class
        // would depend on hash order.
        registerDBManipulationClass("jdbc:oracle:", OracleDBManipulation.class);
        registerDBManipulationClass("jdbc:db2:", DB2DBManipulation.class);
        registerDBManipulationClass("jdbc:jtds:sqlserver:", MSSQLDBManipulation.class);
        registerDBManipulationClass("jdbc:sqlserver:", MicrosoftSQLDBManipulation.class);
        registerDBManipulationClass("jdbc:postgresql:", PostgreSQLDBManipulation.class);
        registerDBManipulationClass("jdbc:edb:", EDBDBManipulation.class);
        registerDBManipulationClass("jdbc:mysql:", MySQLDBManipulation.class);
        registerDBManipulationClass("jdbc:mariadb:", MariaDBManipulation.class);
        // These three subclasses are registered by class name through Class.forName. If a class
        // cannot be loaded, the failure is only logged at debug level and that url prefix stays
        // unsupported; the static initializer does not fail.
        registerDBManipulationClass("jdbc:tibero:",
            "com.obnodor.visionx.persist.db.TiberoDBManipulation");
        registerDBManipulationClass("jdbc:sap:",
            "com.obnodor.visionx.persist.db.HanaDBManipulation");
        registerDBManipulationClass("jdbc:informix-sqli:",
            "com.obnodor.visionx.persist.db.InformixDBManipulation");
    }

    /**
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Runs when an instance is collected without an explicit close, so an owned connection is
        // still released. Any Throwable from close is swallowed so that super.finalize always runs
        // afterwards.
        try
        {
            close();
        }
        catch (Throwable ex)
        {
            // ignore anything here
        }

        super.finalize();
    }

    /**
     * Creates the corresponding <code>DBManipulation</code> for the given url.
     *
     * @param url
     *            The url used to create the DBManipulation.
     * @return the new DBManipulation.
     * @throws DataSourceException
     *             if the given url is not supported.
     */
    public static DBManipulation createDBManipulation(String url) throws DataSourceException
    {
        // A null url returns null instead of throwing, as the DBCredentials and Connection
        // overloads also do; callers must check for null before using the result.
        if (url == null)
        {
            return null;
        }

        // If no prefix matches, this is the abstract DBManipulation itself. Its newInstance fails,
        // and the catch below turns that into a DataSourceException that names the url and lists
        // the registered prefixes.
        Class<? extends DBManipulation> clazz = findManipulationClass(url);

        try
        {
            // The subclass needs a public no-argument constructor. setUrl then creates a fresh
            // DBAccess with metadata caching off. The instance comes back unopened, so the caller
            // must call open before running statements.
            DBManipulation dbm = clazz.newInstance();
            dbm.setUrl(url);

            return dbm;
        }
        catch (Exception e)
        {
            throw new DataSourceException("Jdbc URL [" + url +
                "] is not supported! Supported are " + dbManipulationClasses.keySet());
        }
    }

    /**
     * Creates the corresponding <code>DBManipulation</code> for the given
     * {@link DBCredentials}.
     *
     * @param credentials
     *            The {@link DBCredentials} used to create the DBManipulation.
     * @return the new DBManipulation.
     * @throws DataSourceException
     *             if the driver of the given credentials is not supported.
     */
    public static DBManipulation createDBManipulation(DBCredentials credentials)
        throws DataSourceException
    {
        if (credentials == null)
        {
            return null;
        }

        // Only the url decides the subclass. User name and password are copied into the DBAccess
        // that setUrl has just created, so they must be set after setUrl and before open.
        Class<? extends DBManipulation> clazz = findManipulationClass(credentials.getUrl());

        try
        {
            DBManipulation dbm = clazz.newInstance();
            dbm.setUrl(credentials.getUrl());
            dbm.setUsername(credentials.getUserName());
            dbm.setPassword(credentials.getPassword());

            return dbm;
        }
        catch (Exception e)
        {
            // Any failure while building the instance is reported as an unsupported url, including
            // failures in the setters, so the message can hide the real cause; the original
            // exception is not attached.
            throw new DataSourceException("Jdbc URL [" + credentials.getUrl() +
                "] is not supported! Supported are " + dbManipulationClasses.keySet());
        }
    }

    /**
     * Uses the connection to find the corresponding <code>DBManipulation</code>. Sets the
     * {@link MetaDataCacheOption} for the DBAccess to Off and calls the open() method.
     *
     * @param connection
     *            the JDBC connection used to create the DBManipulation (and
     *            DBAccess).
     * @return the new DBManipulation.
     * @throws DataSourceException
     *             if the driver of the given connection is not supported.
     */
    public static DBManipulation createDBManipulation(Connection connection)
        throws DataSourceException
    {
        if (connection == null)
        {
            return null;
        }

        // The DBAccess is built around a connection the caller already owns.
        // createDBManipulation(DBAccess) then marks it as external, so close on the returned
        // instance never closes this connection.
        DBAccess access = DBAccess.getDBAccess(connection);
        access.setMetaDataCacheOption(MetaDataCacheOption.Off);

        return createDBManipulation(access);
    }

    /**
     * Uses the DBAccess to find the corresponding <code>DBManipulation</code>. Note: The
     * DBAccess itself is not opened by the open() method. Changes the
     * {@link MetaDataCacheOption} for the DBAccess.
     *
     * @param dbAccess
     *            the jdbc connector and meta data cache.
     * @return the new DBManipulation.
     * @throws DataSourceException
     *             if the driver the given DBAccess is not supported.
     */
    public static DBManipulation createDBManipulation(DBAccess dbAccess) throws DataSourceException
    {
        // dbAccess must not be null, because getUrl is called on it before the try block and
        // outside the null checks that the other factories make.
        Class<? extends DBManipulation> clazz = findManipulationClass(dbAccess.getUrl());

        try
        {
            // no meta data caching for manipulation
            dbAccess.setMetaDataCacheOption(MetaDataCacheOption.Off);

            DBManipulation dbm = clazz.newInstance();
            // The caller's DBAccess is shared, not copied. externalAccess makes open skip opening
            // it and close skip closing it, so the caller stays responsible for the connection's
            // lifetime.
            dbm.dbAccess = dbAccess;

            dbm.externalAccess = true;

            // With externalAccess already set, open only logs here. Any exception in this try
            // block, including one from setMetaDataCacheOption, ends up as the generic
            // unsupported-url DataSourceException.
            dbm.open();

            return dbm;
        }
        catch (Exception e)
        {
            throw new DataSourceException("Jdbc URL [" + dbAccess.getUrl() +
                "] is not supported! Supported are " + dbManipulationClasses.keySet());
        }
    }

    /**
     * Searches for the corresponding DBManipulation class for the given url.
     *
     * @param url
     *            the url to search for the corresponding DBManipulation class.
     * @return the corresponding DBManipulation, or the DBManipulation class if no corresponding
     *         class found.
     */
    private static Class<? extends DBManipulation> findManipulationClass(String url)
    {
        // A linear scan over every registered prefix. Hashtable key order is unspecified, so the
        // result is deterministic only while no prefix starts another one; the built-in prefixes
        // meet that rule.
        Iterator<String> it = dbManipulationClasses.keySet().iterator();

        while (it.hasNext())
        {
            String prefix = it.next();
            if (url.startsWith(prefix))
            {
                return dbManipulationClasses.get(prefix);
            }
        }

        return DBManipulation.class;
    }

    /**
     * Registers a <code>DBManipulation</code> class for the given jdbc url prefix.
     *
     * @param pPrefix
     *            The jdbc url prefix.
     * @param pDBManipulationClass
     *            the DBManipulation class for this url prefix.
     */
    public static void registerDBManipulationClass(String pPrefix,
                                                   Class<? extends DBManipulation> pDBManipulationClass)
    {
        // Registering a prefix again replaces the earlier class, so callers can override a
        // built-in mapping, for example with a subclass of one of the registered classes.
        dbManipulationClasses.put(pPrefix, pDBManipulationClass);
    }

    /**
     * Registers a <code>DBManipulation</code> class for the given jdbc url prefix.
     * This method ignores any error while loading the given DBManipulation class.
     *
     * @param pPrefix
     *            The jdbc url prefix.
     * @param cDBManipulationclassVar
     *            Class Name (used Class.forname)
     */
    @SuppressWarnings("unchecked")
    public static void registerDBManipulationClass(String pPrefix, String cDBManipulationclassVar)
    {
        try
        {
            // The generic cast is unchecked, so Class.forName does not confirm that the class
            // extends DBManipulation. A wrong class is registered anyway and only fails when a
            // create method instantiates it and assigns the result.
            registerDBManipulationClass(pPrefix, (Class<? extends DBManipulation>)Class.forName(
                cDBManipulationclassVar));
        }
        catch (Throwable e)
        {
            // Catching Throwable also covers NoClassDefFoundError and other linkage errors that
            // can arise while loading optional database-specific classes whose drivers are
            // missing.
            logger.debug(new Object[] { e });
        }
    }

    /**
     * Retrieves the hash key for the open <code>DBManipulation</code>.
     *
     * @param pUrl
     *            the url of the <code>DBManipulation</code>.
     * @param pUsername
     *            the username of the <code>DBManipulation</code>.
     * @return the hash key.
     */
    private static String cacheKey(String pUrl, String pUsername)
    {
        // Joins url and user without a separator and lowercases the result, so url "jdbc:db" with
        // user "Sa" gives "jdbc:dbsa". Lookups therefore ignore case in both parts, and a null
        // user adds the text "null".
        return (pUrl + pUsername).toLowerCase();
    }

    /**
     * Uses the DataSourceHandler to create the url.
     * If a connection with the same url and user exists in openManipulation, the
     * connection check is done.
     * Else a new connection is opened.
     *
     * @param applicationZone
     *            Name of the application zone which is used for connection name resolve.
     * @param name
     *            the connection name used to identify the url and properties for the DBAccess.
     * @return a new <code>DBManipulation</code> for the corresponding connection.
     * @throws Exception
     *             if any error occurs.
     */
    public static DBManipulation getDBManipulationFromConnection(String applicationZone,
                                                                 String name) throws Exception
    {
        // Url and user come from the named datasource in the resolved application zone. The
        // password stays inside the credentials and is not part of the cache key, so only url and
        // user identify a cached instance.
        DBCredentials credentials = DataSourceHandler.createDBCredentials(
            Configuration.getApplicationZone(applicationZone), name);
        String key = cacheKey(credentials.getUrl(), credentials.getUserName());

        DBManipulation dbm;

        // Lookup, creation and insertion happen under one lock, so two threads asking for the same
        // url and user share one open instance instead of each opening its own connection.
        synchronized (openManipulations)
        {
            dbm = openManipulations.get(key);
            if (dbm == null)
            {
                dbm = DBManipulation.createDBManipulation(credentials);
                // open runs before the put. If the connection cannot be opened, the exception
                // leaves the synchronized block and nothing is cached, so the next call tries
                // again.
                dbm.open();
                openManipulations.put(key, dbm);
            }
            else
            {
                // manipulations cache may contain old connections
                dbm.checkConnection();
            }
        }

        // The returned instance is shared with every caller using the same key. Closing it also
        // removes it from openManipulations for all of them, and later lookups then open a new
        // one.
        logger.debug(new Object[] { "Use connection: [", dbm.getUrl(), "] with user [",
                                    dbm.getUsername(), "]" });

        return dbm;
    }

    /**
     * Gets a <code>DBManipulation</code> for the given jdbc connection.
     * If a connection with the same url and user exists in openManipulation, the
     * connection check is done.
     * Else a new connection is opened.
     *
     * @param pUrl
     *            Jdbc Url for the DBAccess.
     * @param pUserName
     *            User to connect to the database.
     * @param pPassword
     *            Password to connect the user to the database.
     * @return a new <code>DBManipulation</code> for the corresponding jdbc url.
     * @throws Exception
     *             If any error occurs.
     */
    public static DBManipulation getDBManipulationFromUrlAndUsername(String pUrl, String pUserName,
                                                                     String pPassword)
        throws Exception
    {
        if (pUrl == null)
        {
            return null;
        }

        // The password is not part of the key. A cached instance for this url and user is returned
        // even when pPassword differs from the one it was opened with.
        String key = cacheKey(pUrl, pUserName);
        DBManipulation dbm;

        synchronized (openManipulations)
        {
            dbm = openManipulations.get(key);

            if (dbm == null)
            {
                // setUrl created the DBAccess without credentials, so username and password have
                // to be set on it here before open connects.
                dbm = DBManipulation.createDBManipulation(pUrl);
                dbm.setUsername(pUserName);
                dbm.setPassword(pPassword);
                dbm.open();

                openManipulations.put(key, dbm);
            }
            else
            {
                // manipulations cache may contain old connections
                dbm.checkConnection();
            }
        }

        logger.debug(new Object[] { "Use connection: [", dbm.getUrl(), "] with user [",
                                    dbm.getUsername(), "]" });

        return dbm;
    }

    /**
     * Checks the current connection.
     * If the connection is dead, a new connection is opened.
     *
     * @throws Exception
     *             If any error occurs.
     */
    public void checkConnection() throws Exception
    {
        // isAlive is asked of the DBAccess. A dead connection is closed first, which also removes
        // this instance from openManipulations, and then opened again. For an external DBAccess
        // both close and open leave the connection itself untouched.
        if (dbAccess.isAlive() == false)
        {
            // opened connection is no more alive - close it before open again
            try
            {
                close();
            }
            catch (Throwable e)
            {
                // ignore anything here
            }

            // After the close above, this instance is no longer in openManipulations and is not
            // put back. The caller still holds the reopened instance, but the next cache lookup
            // for the same key creates a new one.
            open();
        }
    }

    /**
     * Returns a String with comma separated usernames to ignore for permissions/grants.
     *
     * @return String with comma separated usernames to ignore for permissions/grants.
     */
    protected String getConstantIgnoreUserList()
    {
        // The base class ignores no user. The format that loadUserIgnoreList extends and that
        // getProcedures searches is single-quoted names separated by commas.
        return "";
    }

    /**
     * Returns a String with comma separated usernames including every username
     * specified in the property /server/db/<i>manipulation</i>/user_ignore.
     *
     * @return String with comma separated usernames to ignore for permissions/grants.
     */
    protected String getIgnoreUserList()
    {
        // The property key comes from the simple class name minus a trailing "DBManipulation",
        // lowercased. OracleDBManipulation reads /server/db/oracle/user_ignore, and
        // MariaDBManipulation, which also ends with that suffix, reads
        // /server/db/maria/user_ignore.
        String simpleName = this.getClass().getSimpleName();

        if (simpleName.endsWith("DBManipulation"))
        {
            simpleName = simpleName.substring(0, simpleName.length() - "DBManipulation".length());
        }

        simpleName = simpleName.toLowerCase();

        return loadUserIgnoreList(getConstantIgnoreUserList(), "/server/db/" + simpleName + "/user_ignore");
    }

    /**
     * Loads the user ignore list.
     *
     * @param pDefaultList
     *            the default user ignore list.
     * @param pKey
     *            a property key for the user ignore list.
     * @return a user list which ignored by permission.
     */
    protected String loadUserIgnoreList(String pDefaultList, String pKey)
    {
        try
        {
            // Any failure while reading the server zone, such as missing configuration, is logged
            // as an error and answered with the default list, so permission handling keeps
            // working.
            String sValue = Configuration.getServerZone().getProperty(pKey);

            if (sValue == null)
            {
                return pDefaultList;
            }
            else
            {
                // Each configured name is appended as ,'name' after the defaults. Default "'X'"
                // and property "A,B" give "'X','A','B'". With an empty default the result starts
                // with a comma, which does not disturb the contains checks on quoted names.
                StringBuilder sb = new StringBuilder(pDefaultList);

                Iterator<String> itUsers = StringUtil.separateList(sValue, ",", true).iterator();
                String sUser;

                while (itUsers.hasNext())
                {
                    sUser = itUsers.next();

                    // Blank entries, such as one between two adjacent commas, are skipped, so an
                    // empty '' name is never added to the list.
                    if (!StringUtil.isEmpty(sUser))
                    {
                        sb.append(",'");
                        sb.append(sUser);
                        sb.append("'");
                    }
                }

                return sb.toString();
            }
        }
        catch (Exception e)
        {
            logger.error(new Object[] { e });

            return pDefaultList;
        }
    }

    /**
     * Combines a schema name to an object.<br>
     * The schema name will be quoted.
     *
     * @param names
     *            The object names to concat.
     * @return The schema name combined with the object names separated by a dot.
     * @see #concat(String...)
     */
    public String concatWithSchema(String... names)
    {
        // Quotes only the first element, the schema, and writes it back into the varargs array, so
        // a caller that passes its own array sees it changed. The remaining names must already be
        // in quoted or final SQL form.
        names[0] = dbAccess.quote(names[0]);

        return concat(names);
    }

    /**
     * Combines strings to one object.<br>
     * The strings must be quoted before concatenating, <b>method will only concat!</b>
     *
     * @param names
     *            The object names to concat.
     * @return The schema name combined with the object names separated by a dot, <code>null</code>
     *         if input is <code>null</code>.
     */
    protected String concat(String... names)
    {
        if (names == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        // Null elements are skipped instead of producing empty segments. ("S", null, "T") gives
        // "S.T", and a null schema with table "T" gives just "T", which is how every caller
        // produces an unqualified name.
        for (int i = 0; i < names.length; i++)
        {
            if (names[i] != null)
            {
                if (sb.length() > 0)
                {
                    // schema name and object name are separated by a dot.
                    sb.append('.');
                }

                sb.append(names[i]);
            }
        }

        // Input with only null elements gives null rather than an empty string, matching the
        // result for a null array.
        if (sb.length() == 0)
        {
            return null;
        }

        return sb.toString();
    }

    /**
     * Converts the <code>Name</code> array to a comma separated String. The quoted names will be used.
     * The source array is not modified.
     *
     * @param pColumns
     *            a column list object.
     * @return The comma separated string of the quoted column names.
     */
    public static String convertColumnListToString(Name[] pColumns)
    {
        StringBuffer sSQL = new StringBuffer();

        for (int iColumn = 0; iColumn < pColumns.length; iColumn++)
        {
            if (iColumn > 0)
            {
                // The separator is a bare comma with no space. convertColumnListToQuotedString
                // builds the same list with ", ", which is the form the key DDL templates receive.
                sSQL.append(",");
            }
            sSQL.append(pColumns[iColumn].getQuotedName());
        }

        return sSQL.toString();
    }

    /**
     * Converts a comma separated String to the <code>Name</code> array.
     *
     * @param pColumns
     *            the comma separated columns names as string.
     * @return a column list object
     */
    public static Name[] convertStringToColumnList(String pColumns)
    {
        ArrayUtil<Name> auNames = new ArrayUtil<Name>();

        String name;
        String restOfString = pColumns;
        int iPos = restOfString.indexOf(",");

        // Each piece is trimmed, kept as the quoted name and stripped of quotes for the real name,
        // so A,"b" gives Name(A, A) and Name(b, "b"). Splitting stops when the next comma is the
        // last character, so everything after the previous split becomes the final name.
        while (iPos != -1 && iPos + 1 < restOfString.length())
        {
            name = restOfString.substring(0, iPos).trim();
            auNames.add(new Name(DBAccess.removeQuotes(name), name));
            restOfString = restOfString.substring(iPos + 1);
            iPos = restOfString.indexOf(",");
        }

        name = restOfString.trim();
        auNames.add(new Name(DBAccess.removeQuotes(name), name));

        return auNames.toArray(new Name[auNames.size()]);
    }

    /**
     * Opens the {@link DBAccess}, if it is not managed outside.
     *
     * @throws Exception
     *             When open fails.
     */
    public void open() throws Exception
    {
        logger.debug(new Object[] { "OPEN connection: [", getUrl(), "] with user [", getUsername(),
                                    "]" });

        // With an external DBAccess this method only logs. For an owned one, a second open throws
        // instead of reusing the connection, which is why checkConnection closes before it
        // reopens.
        if (externalAccess == false)
        {
            if (dbAccess.isOpen() == false)
            {
                dbAccess.open();
            }
            else
            {
                throw new Exception("DBManipualtion is already open!");
            }
        }
    }

    /**
     * Closes the {@link DBManipulation} and the {@link DBAccess}, if it is not managed outside.
     */
    @Override
    public void close() throws Exception
    {
        // An external DBAccess stays open. The cached default schema is reset in both cases,
        // because a connection opened again later may resolve a different default schema.
        if (externalAccess == false)
        {
            dbAccess.close();
        }

        sCachedDefaultSchema = null;

        // The key is rebuilt from the DBAccess url and user, the same inputs cacheKey received
        // when the instance was cached. The entry is removed only when it is this instance, so
        // closing an uncached duplicate leaves the cached one in place.
        String key = cacheKey(dbAccess.getUrl(), dbAccess.getUsername());

        if (this == openManipulations.get(key))
        {
            openManipulations.remove(key);
        }
    }

    /**
     * Closes all dbManipulations.
     */
    public static void closeAll()
    {
        // Iterates over a copy, because each close removes its own entry from openManipulations.
        // Clearing afterwards also drops entries whose close threw, and those failures are only
        // logged at info level.
        for (Map.Entry<String, DBManipulation> manipulation : new Hashtable<String, DBManipulation>(
            openManipulations).entrySet())
        {
            try
            {
                manipulation.getValue().close();
            }
            catch (Exception e)
            {
                logger.info(new Object[] { e });
            }
        }

        openManipulations.clear();
    }

    /**
     * Clear cached DB manipulations, which may not reusable e.g. schema name dependent database connections.
     */
    public static void clearCachedDBManipulations()
    {
        // Only PostgreSQL instances are closed, but the whole cache is cleared. Other instances
        // stay open for whoever holds them, while later lookups for their keys create new
        // instances.
        for (Map.Entry<String, DBManipulation> manipulation : new Hashtable<String, DBManipulation>(
            openManipulations).entrySet())
        {
            if ((manipulation.getValue() instanceof PostgreSQLDBManipulation))
            {
                try
                {
                    manipulation.getValue().close();
                }
                catch (Exception e)
                {
                    logger.info(new Object[] { e });
                }
            }
        }

        openManipulations.clear();
    }

    /**
     * Sets the url.
     *
     * @param pUrl
     *            the Url.
     * @throws DataSourceException
     *             If the DBAccess for the given url cannot be created.
     */
    public void setUrl(String pUrl) throws DataSourceException
    {
        // Replaces any earlier DBAccess without closing it. Metadata caching is switched off, the
        // same setting every factory path in this class applies to its DBAccess.
        dbAccess = DBAccess.getDBAccess(pUrl);
        dbAccess.setMetaDataCacheOption(MetaDataCacheOption.Off);
    }

    /**
     * Gets the url, of the database
     *
     * @return the url.
     */
    public String getUrl()
    {
        return dbAccess.getUrl();
    }

    /**
     * Gets the username.
     *
     * @return the username
     */
    public String getUsername()
    {
        return dbAccess.getUsername();
    }

    /**
     * Sets the username for the connection.
     *
     * @param pUsername
     *            the username
     * @see DBAccess#setUsername(String)
     */
    public void setUsername(String pUsername)
    {
        dbAccess.setUsername(pUsername);
    }

    /**
     * Gets the password for the username.
     *
     * @return the password
     */
    public String getPassword()
    {
        return dbAccess.getPassword();
    }

    /**
     * Sets the password for the username.
     *
     * @param pPassword
     *            the password
     * @see DBAccess#setPassword(String)
     */
    public void setPassword(String pPassword)
    {
        dbAccess.setPassword(pPassword);
    }

    /**
     * Finds the database data type for this java data type.
     * The data type of StringDataType is returned, if no database data type can be resolved.
     * Use {@link #getScaledTimestampDataType} for parameterized timestamp data type(s).
     *
     * @param pDataType
     *            java data type name.
     * @return Data Type name for the java data type.
     */
    public String getDataType(String pDataType)
    {
        // Looks up the key the callers use, the simple name of a data type class such as
        // "StringDataType", or the special key "BigDecimalDataTypeFlat". An unknown key falls back
        // to the string type, and if that key is missing too, the result is null.
        String sType = htDataTypes.get(pDataType);

        if (sType == null)
        {
            sType = htDataTypes.get("StringDataType");
        }

        return sType;
    }

    /**
     * Get timestamp data type for given scale.<br>
     * <b>Not cached</b>, evaluated every time.
     *
     * @param pScale
     *            The scale.
     * @return The data type name.
     */
    protected String getScaledTimestampDataType(int pScale)
    {
        // The base syntax is TIMESTAMP(n), so scale 3 gives TIMESTAMP(3). createColumnDefinition
        // calls this only for TimestampDataType with a scale above zero, and subclasses override
        // it for other syntaxes.
        return "TIMESTAMP(" + pScale + ")";
    }

    /**
     * Gets the DBAccess.
     *
     * @return the DBAccess
     */
    public DBAccess getDBAccess()
    {
        return dbAccess;
    }

    /**
     * Converts the <code>Name</code> array to a comma separated String with quoted names.
     * The source array is not modified.
     *
     * @param pColumns
     *            a column list object.
     * @return The comma separated string of the column names
     */
    public String convertColumnListToQuotedString(Name[] pColumns)
    {
        // Same output as convertColumnListToString except that the separator is ", ", so the
        // columns A and "b" give A, "b". This is the form addPK, addUK and addFK insert for
        // @COLUMNS.
        StringBuffer sSQL = new StringBuffer();

        for (int x = 0; x < pColumns.length; x++)
        {
            if (x > 0)
            {
                sSQL.append(", ");
            }

            sSQL.append(pColumns[x].getQuotedName());
        }

        return sSQL.toString();
    }

    /**
     * Gets all users/logins for the current database.
     *
     * @return The result.
     * @throws Exception
     *             if an error occurs.
     */
    public List<String> getUsers() throws Exception
    {
        long time = System.currentTimeMillis();

        PreparedStatement pst = null;
        ResultSet rs = null;

        try
        {
            // sSelectUsers must return a column labelled USERNAME. The statement is prepared from
            // the field as it is, with no parameters, so a subclass that leaves it null cannot
            // list users.
            pst = dbAccess.getPreparedStatement(sSelectUsers);
            rs = pst.executeQuery();

            List<String> usernames = new ArrayUtil<String>();
            String sUserName;

            while (rs.next())
            {
                // Names are trimmed; a null name is kept as null in the list rather than skipped.
                sUserName = rs.getString("USERNAME");

                if (sUserName != null)
                {
                    sUserName = sUserName.trim();
                }

                usernames.add(sUserName);
            }

            return usernames;
        }
        finally
        {
            // Result set and statement are closed in the finally block even when the query fails,
            // and the elapsed time is logged on both paths.
            CommonUtil.close(new Object[] { rs, pst });
            logger.debug(new Object[] { "getUsers() time=", System.currentTimeMillis() - time });
        }
    }

    /**
     * Gets whether the current user/schema is empty.
     *
     * @return <code>true</code>, if the user is empty, <code>false</code> if not.
     * @throws Exception
     *             if an error occurs.
     */
    public boolean isUserEmpty() throws Exception
    {
        // Asks for the first match only, so the listing stops after one accepted row. Because the
        // helper table named by sUniqueTableName is filtered out, that table alone still counts as
        // an empty user.
        if (getTablesAndViews(null, null, true).size() <= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Gets all tables and views or some of them defined by their schema and name.
     *
     * @param pSchema
     *            The schema to filter table and views on.
     * @param pTableNames
     *            List of tablenames for a set of tables. Select only these tables, <code>null</code>
     *            returns all tables. The Name array is not modified.
     * @return A list of all tables (schema, name, type, remarks, source).
     * @throws Exception
     *             if an error occurs.
     */
    public List<Object[]> getTablesAndViews(String pSchema, String[] pTableNames) throws Exception
    {
        return getTablesAndViews(pSchema, pTableNames, false);
    }

    /**
     * Gets all tables and views or some of them defined by their schema and name. The result is cached.
     *
     * @param pSchema
     *            The schema to filter table and views on.
     * @param pTableNames
     *            List of tablenames for a set of tables. Select only these tables, <code>null</code>
     *            returns all tables. The Name array is not modified.
     * @param pGetFirstMatchOnly
     *            <code>true</code> to return only the first match.
     * @return A list of all tables (schema, name, type, remarks, source).
     * @throws Exception
     *             if an error occurs.
     */
    public final List<Object[]> getTablesAndViews(String pSchema, String[] pTableNames,
                                                  boolean pGetFirstMatchOnly) throws Exception
    {
        // Entries are grouped per DBAccess identifier and keyed by a case-insensitive identifier
        // of schema, names and the first-match flag, so "s" and "S" share one entry. The cached
        // list object itself is returned, so callers must not modify it.
        String sCacheIdentifier = dbAccess.getIdentifier();
        String sCacheKey = DBAccess.createIgnoreCaseIdentifier(
            new Object[] { pSchema, pTableNames, pGetFirstMatchOnly });

        List<Object[]> lst = tablesAndViewsCache.get(sCacheIdentifier, sCacheKey);

        // On a miss the query runs and its result is stored, an empty list included, so a repeated
        // call with the same arguments is answered from the cache without reaching the database.
        if (lst == null)
        {
            lst = getTablesAndViewsIntern(pSchema, pTableNames, pGetFirstMatchOnly);
            tablesAndViewsCache.put(sCacheIdentifier, sCacheKey, lst);
        }

        return lst;
    }

    /**
     * Gets all tables and views or some of them defined by their schema and name.
     *
     * @param pSchema
     *            The schema to filter table and views on.
     * @param pTableNames
     *            List of tablenames for a set of tables. Select only these tables, <code>null</code>
     *            returns all tables. The Name array is not modified.
     * @param pGetFirstMatchOnly
     *            <code>true</code> to return only the first match.
     * @return A list of all tables (schema, name, type, remarks, source).
     * @throws Exception
     *             if an error occurs.
     */
    protected List<Object[]> getTablesAndViewsIntern(String pSchema, String[] pTableNames,
                                                     boolean pGetFirstMatchOnly) throws Exception
    {
        long time = System.currentTimeMillis();

        PreparedStatement pst = null;
        ResultSet rs = null;

        try
        {
            // The first-match flag swaps the ORDER BY tail for sTablesAndViewLimit, which is empty
            // in the base class. Without a limit the first accepted row is whichever row the
            // database returns first.
            pst = createTablesAndViewsStatement(sTablesAndViewsBase, pGetFirstMatchOnly
                ? sTablesAndViewLimit
                : sTablesAndViewOrder, "table_schem", "table_name", pSchema, pTableNames);
            rs = pst.executeQuery();

            List<Object[]> auResult = new ArrayUtil<Object[]>();

            String sRealSchema = pSchema;

            // without schema, the default schema is removed from the view sources
            if (sRealSchema == null)
            {
                // getDefaultSchema may create and drop the helper table on its first call on a
                // connection, so even a plain listing can run DDL.
                sRealSchema = getDefaultSchema();
            }

            while (rs.next())
            {
                // The helper table named by sUniqueTableName is hidden from every listing by a
                // case-insensitive name comparison, whatever schema it is in.
                if ( ! (rs.getString("TABLE_NAME").toLowerCase().equals(
                    sUniqueTableName.toLowerCase())))
                {
                    String sSchemName = rs.getString("TABLE_SCHEM");

                    // Each row becomes the schema Name, null when TABLE_SCHEM is empty, the table
                    // Name quoted through dbAccess.quote, TABLE_TYPE, REMARKS and the view source
                    // without schema prefix. The base query must therefore return TABLE_SCHEM,
                    // TABLE_NAME, TABLE_TYPE, REMARKS and TEXT.
                    auResult.add(new Object[] {
                                                StringUtil.isEmpty(sSchemName)
                                                    ? null
                                                    : new Name(sSchemName.trim(),
                                                        dbAccess.quote(sSchemName.trim())),
                                                new Name(rs.getString("TABLE_NAME").trim(),
                                                    dbAccess.quote(rs.getString("TABLE_NAME")
                                                        .trim())),
                                                rs.getString("TABLE_TYPE"),
                                                rs.getString("REMARKS"),
                                                getViewSourceWithoutSchema(sRealSchema,
                                                    rs.getString("TEXT")) });

                    // The loop breaks only after a row has been accepted, so a skipped helper
                    // table does not end the first-match search early.
                    if (pGetFirstMatchOnly)
                    {
                        break;
                    }
                }
            }

            return auResult;
        }
        finally
        {
            CommonUtil.close(new Object[] { rs, pst });

            // The timing message is built only when debug logging is enabled, which avoids the
            // string work on normal runs.
            if (logger.isEnabled(LogLevel.DEBUG))
            {
                logger.debug(new Object[] { "getTablesAndViews in ",
                                            System.currentTimeMillis() - time, "ms" });
            }
        }
    }

    /**
     * Creates the {@link PreparedStatement} for getting table and views.
     *
     * @param pZeroPart
     *            The initial part of the statement (see {@link #sTablesAndViewsBase},
     *            {@link #sViewsBase})
     * @param pLastPart
     *            The last part of the statement (see {@link #sTablesAndViewOrder} or
     *            {@link #sViewsOrder}).
     * @param pSchemaColumn
     *            The column for the schema in the table or view to be queried.
     * @param pNameColumn
     *            The column for the name in the table or view to be queried.
     * @param pSchema
     *            The schema used as filter, <code>null</code> means all schemas.
     * @param pTableNames
     *            The tables used as filter, <code>null</code> means all names.
     * @return The created prepared statement.
     * @throws Exception
     *             If creation fails.
     */
    protected PreparedStatement createTablesAndViewsStatement(String pZeroPart, String pLastPart,
                                                              String pSchemaColumn,
                                                              String pNameColumn, String pSchema,
                                                              String[] pTableNames) throws Exception
    {
        String sSQL = null;

        try
        {
            PreparedStatement pst;

            // The WHERE clause is built only when there is a filter. Schema S with names T1 and T2
            // gives pZeroPart + " WHERE <schema column> = ? AND <name column> IN (?, ?)", followed
            // by the tail.
            if ((pTableNames != null) || (pSchema != null))
            {
                StringBuilder sbConditions = new StringBuilder(pZeroPart);
                sbConditions.append(" WHERE ");

                StringBuilder sbTables = new StringBuilder(pNameColumn + " IN (");

                // One placeholder is written per name, with no literal values in the SQL; the
                // values are bound later in the same order.
                for (int x = 0; pTableNames != null && x < pTableNames.length; x++)
                {
                    if (x > 0)
                    {
                        sbTables.append(", ?");
                    }
                    else
                    {
                        sbTables.append('?');
                    }
                }

                sbTables.append(')');

                if (pSchema != null)
                {
                    sbConditions.append(pSchemaColumn + " = ?");
                }

                if (pSchema != null && pTableNames != null)
                {
                    sbConditions.append(" AND ");
                }

                if (pTableNames != null)
                {
                    sbConditions.append(sbTables);
                }

                // The tail is trimmed and joined with one space. A tail starting with "where " has
                // those six characters, the length held in nIndent, replaced by "AND ", so "WHERE
                // x = 1" becomes "AND x = 1" and extends the clause already started.
                if (pLastPart != null)
                {
                    String sLastPart = pLastPart.trim();
                    int nIndent = 6;

                    // the conditions are already started with WHERE
                    if (sLastPart.toLowerCase().startsWith("where "))
                    {
                        sLastPart = "AND " + sLastPart.substring(nIndent);
                    }

                    sbConditions.append(' ');
                    sbConditions.append(sLastPart);
                }

                sSQL = sbConditions.toString();
                pst = dbAccess.getPreparedStatement(sSQL);
                int nIndexOf = 1;

                // Binding follows clause order. The schema takes index 1 and moves nIndexOf to 2,
                // so the names T1 and T2 go to indexes 2 and 3; without a schema the names start
                // at 1. Quotes are removed from every bound value.
                if (pSchema != null)
                {
                    pst.setString(nIndexOf++, DBAccess.removeQuotes(pSchema));
                }

                for (int x = 0; pTableNames != null && x < pTableNames.length; x++)
                {
                    pst.setString(x + nIndexOf, DBAccess.removeQuotes(pTableNames[x]));
                }
            }
            else
            {
                // Without a filter the tail is appended unchanged and untrimmed, so it must bring
                // its own leading space, as sTablesAndViewOrder and sViewsOrder do.
                if (pLastPart != null)
                {
                    pZeroPart += pLastPart;
                }

                sSQL = pZeroPart;
                pst = dbAccess.getPreparedStatement(sSQL);
            }

            return pst;
        }
        finally
        {
            // The SQL is logged in the finally block, so a statement that fails to prepare is
            // still written to the log at debug level, together with its filter values.
            if (logger.isEnabled(LogLevel.DEBUG))
            {
                logger.debug(new Object[] { "Views, Tables statment: ", pSchema, sSQL, pTableNames });
            }
        }
    }

    /**
     * Removes the schema name from the view source, which is retrieved by the table metadata.
     *
     * @param pSchemaNameWithoutQuotes
     *            The schema name without quotes.
     * @param pSql
     *            The view sql with the schema names.
     * @return The view sql without the schema names.
     */
    private String getViewSourceWithoutSchema(String pSchemaNameWithoutQuotes, String pSql)
    {
        if (pSql == null)
        {
            return pSql;
        }

        String sResult = pSql.trim();

        // the source may start with "CREATE VIEW ... AS SELECT"
        int nIndex = sResult.toLowerCase().indexOf(" as select ");

        // "CREATE VIEW V AS SELECT a FROM S.t;" with schema S: the match on " as select " keeps
        // "SELECT a FROM S.t;", the semicolon is cut off and "S." is removed, leaving "SELECT a
        // FROM t". The lowercase copy has the same length, so its index is valid on the original
        // text.
        if (nIndex >= 0)
        {
            // skip " as" and keep the select
            sResult = sResult.substring(nIndex + 3).trim();
        }

        if (sResult.endsWith(";"))
        {
            sResult = sResult.substring(0, sResult.length() - 1);
        }

        // Schema prefixes are removed only from text that contains select somewhere, so sources of
        // other shapes are returned as they came, apart from trimming and the trailing semicolon.
        if (sResult.toLowerCase().indexOf("select") >= 0)
        {
            String sString = StringUtil.replace(sResult, pSchemaNameWithoutQuotes + ".", "");

            // For an unquoted schema, the backtick-quoted form `S`. is removed as well. For a
            // quoted schema, the database's own quoted form is removed instead, without a
            // following dot.
            if (!DBAccess.isQuoted(pSchemaNameWithoutQuotes))
            {
                // the schema name could be quoted with accent graves
                sResult = StringUtil.replace(sString, "`" + pSchemaNameWithoutQuotes + "`" + ".", "");
            }
            else
            {
                sResult = StringUtil.replace(sString, dbAccess.translateQuotes(pSchemaNameWithoutQuotes), "");
            }
        }

        return sResult;
    }

    /**
     * Gets all views or some of them defined by their schema and name.
     *
     * @param pSchema
     *            The schema to filter views on.
     * @param pViewNames
     *            List of names of the views returned. Select only these views, <code>null</code>
     *            returns all views. The Name array is not modified.
     * @return A list of all views (schema name, view name, SQL defining the view).
     * @throws Exception
     *             if an error occurs.
     */
    public List<Object[]> getViews(String pSchema, String[] pViewNames) throws Exception
    {
        long time = System.currentTimeMillis();

        PreparedStatement pst = null;
        ResultSet rs = null;

        try
        {
            // Uses the views catalog query with schema_name and view_name as filter columns. Rows
            // must return SCHEMA_NAME, VIEW_NAME and TEXT. Unlike getTablesAndViews, the result is
            // neither cached nor filtered for the helper table.
            pst = createTablesAndViewsStatement(sViewsBase, sViewsOrder, "schema_name", "view_name",
                pSchema, pViewNames);
            rs = pst.executeQuery();

            List<Object[]> auResult = new ArrayUtil<Object[]>();

            String sRealSchema = pSchema;

            // without schema, the default schema is removed from the view sources
            if (sRealSchema == null)
            {
                sRealSchema = getDefaultSchema();
            }

            while (rs.next())
            {
                // Each row becomes schema Name, view Name and source, with the default or given
                // schema stripped from the source as for tables, so a view is always described by
                // three elements.
                auResult.add(new Object[] {
                                            new Name(rs.getString("SCHEMA_NAME").trim(),
                                                dbAccess.quote(rs.getString("SCHEMA_NAME")
                                                    .trim())),
                                            new Name(rs.getString("VIEW_NAME").trim(),
                                                dbAccess.quote(rs.getString("VIEW_NAME").trim())),
                                            getViewSourceWithoutSchema(sRealSchema,
                                                rs.getString("TEXT")) });
            }

            return auResult;
        }
        finally
        {
            CommonUtil.close(new Object[] { rs, pst });

            if (logger.isEnabled(LogLevel.DEBUG))
            {
                logger.debug(new Object[] { "getViews in ", System.currentTimeMillis() - time,
                                            "ms" });
            }
        }
    }

    /**
     * Gets names of all views within the given schema.
     *
     * @param schema
     *            The schema to filter views on.
     * @return A list of all view names.
     * @throws Exception
     *             if an error occurs.
     */
    public List<String> getAllViews(String schema) throws Exception
    {
        List<String> allViews = new ArrayUtil<String>();

        List<Object[]> views = getViews(schema, null);
        if (views != null && views.size() > 0)
        {
            for (Object[] view : views)
            {
                // Rows with fewer than two elements are skipped. Index 1 holds the view Name, and
                // only its unquoted real name is kept, which is the form mergeStructureXML passes
                // to dropView.
                if (view.length >= 2)
                {
                    allViews.add(((Name)view[1]).getRealName());
                }
            }
        }

        return allViews;
    }

    /**
     * Checks if at least one table or some of them defined by their name exists.
     *
     * @param pSchema
     *            The schema to filter on.
     * @param pTableNames
     *            List of tablenames for a set of tables. Select only these tables, <code>null</code>
     *            returns true for any table. The input array is not modified.
     * @return <code>true</code>, if at least one table exists, or <code>false</code> if no table exists.
     * @throws Exception
     *             if an error occurs.
     */
    public boolean hasTablesAndViews(String pSchema, String[] pTableNames) throws Exception
    {
        long time = System.currentTimeMillis();

        PreparedStatement pst = null;
        ResultSet rs = null;

        try
        {
            // Builds its own filter instead of calling createTablesAndViewsStatement. The columns
            // are fixed to table_schem and table_name, no tail is used, the values are bound
            // without removing quotes, and the helper table is not excluded, so it counts as a
            // match.
            if ((pTableNames != null) || (pSchema != null))
            {
                StringBuilder sbConditions = new StringBuilder("WHERE ");

                StringBuilder sbTables = new StringBuilder("table_name IN (");

                for (int x = 0; pTableNames != null && x < pTableNames.length; x++)
                {
                    if (x > 0)
                    {
                        sbTables.append(", ?");
                    }
                    else
                    {
                        sbTables.append('?');
                    }
                }

                sbTables.append(')');

                if (pSchema != null)
                {
                    sbConditions.append("table_schem = ?");
                }

                if (pSchema != null && pTableNames != null)
                {
                    sbConditions.append(" AND ");
                }

                if (pTableNames != null)
                {
                    sbConditions.append(sbTables);
                }

                String sql = sTablesAndViewsBase + sbConditions.toString();
                pst = dbAccess.getPreparedStatement(sql);
                int nIndexOf = 1;

                if (pSchema != null)
                {
                    pst.setString(nIndexOf++, pSchema);
                }

                for (int x = 0; pTableNames != null && x < pTableNames.length; x++)
                {
                    pst.setString(x + nIndexOf, pTableNames[x]);
                }
            }
            else
            {
                pst = dbAccess.getPreparedStatement(sTablesAndViewsBase);
            }

            rs = pst.executeQuery();

            // Only whether a first row exists matters; no column of it is read, and the result is
            // not cached.
            if (rs.next() == false)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        finally
        {
            CommonUtil.close(new Object[] { rs, pst });
            logger.debug(new Object[] { "getTables() time=", System.currentTimeMillis() - time });
        }
    }

    /**
     * Converts a JDBC type name to a SQL type constant.
     *
     * @param pType
     *            JDBC type name.
     * @return SQL type name.
     */
    public String getSqlTypeName(String pType)
    {
        // Substring tests run in a fixed order and the first match wins. "longtext" is VARCHAR
        // because text is tested before long, "datetime" is TIMESTAMP, "bigint" and "interval" are
        // DECIMAL through int, "long raw" is BINARY, and "bit" matches nothing and gives OTHER.
        String type = pType.toLowerCase();

        if (type.contains("char") || type.contains("clob") || type.contains("text"))
        {
            return "VARCHAR";
        }
        else if (type.contains("number") || type.contains("decimal") || type.contains("numeric") ||
            type.contains("int") || type.contains("float") || type.contains("double"))
        {
            return "DECIMAL";
        }
        else if (type.contains("time") || type.contains("date"))
        {
            return "TIMESTAMP";
        }
        else if (type.contains("boolean"))
        {
            return "BOOLEAN";
        }
        else if (type.contains("long") || type.contains("raw") || type.contains("blob") ||
            type.contains("file") || type.contains("bytea") || type.contains("image"))
        {
            return "BINARY";
        }
        else if (type.contains("object") || type.contains("record") || type.contains("struct"))
        {
            return "STRUCT";
        }
        else if (type.contains("table") || type.contains("array") || type.contains("ref"))
        {
            return "ARRAY";
        }
        else
        {
            return "OTHER";
        }
    }

    /**
     * Gets all procedures.
     *
     * @param pSchema
     *            The schema, used for logging and error messages.
     * @return List of all procedures (name, List of parameter names, List of parameter directions
     *         (in, out), List of parameter sql types, List of parameter jdbc types, return data
     *         type, return type name). To get the type name for the return
     *         type use {@link #getSqlTypeName(String)}
     * @throws Exception
     *             if the procedure names could not be determined.
     */
    public List<Object[]> getProcedures(String pSchema) throws Exception
    {
        ResultSet rs = null;

        try
        {
            long time = System.currentTimeMillis();

            List<Object[]> auResults = new ArrayUtil<Object[]>();

            // Reads the columns of every procedure visible to the connection, with null catalog,
            // schema and name patterns. pSchema is used only for the log line and the error
            // message, not for filtering.
            rs = dbAccess.getConnection().getMetaData().getProcedureColumns(null, null, null, null);

            String sDefaultSchema = getDefaultSchema();
            String sIgnoreList = getIgnoreUserList();

            String sColumnName;
            String sColumnDirection;
            String sColumnType;
            String sColumnTypeName;
            String sRetType = null;
            String sRetTypeName = null;
            String sProcedure;
            String sLastProcedure = null;
            String sLastSpecial = null;
            String sSpecificName;
            String sProcedureSchem;
            String sProcedureName;
            List<String> columns = new ArrayUtil<String>();
            List<String> directions = new ArrayUtil<String>();
            List<String> sqlTypes = new ArrayUtil<String>();
            List<String> jdbcTypes = new ArrayUtil<String>();

            int nMaxSize;

            while (rs.next())
            {
                // check schema
                sProcedureSchem = rs.getString("PROCEDURE_SCHEM");
                // Procedures in the default schema get a null schema, so concatWithSchema produces
                // the bare name. This comparison needs a non-null default schema.
                if (sDefaultSchema.equals(sProcedureSchem))
                {
                    sProcedureSchem = null;
                }

                // check ignore
                if (sProcedureSchem != null)
                {
                    // Other schemas are dropped when their name appears single-quoted in the
                    // ignore list, so list "'A','B'" drops schema B but keeps schema AB.
                    if (sIgnoreList.contains("'" + sProcedureSchem + "'"))
                    {
                        continue;
                    }
                }

                sProcedureName = rs.getString("PROCEDURE_NAME");
                sProcedure = concatWithSchema(sProcedureSchem, sProcedureName);
                sSpecificName = rs.getString("SPECIFIC_NAME");

                // use procedure as substitution
                if (StringUtil.isEmpty(sSpecificName))
                {
                    // Without SPECIFIC_NAME, the qualified procedure name groups the rows, so
                    // overloads sharing a name are merged into one entry with all their
                    // parameters.
                    sSpecificName = sProcedure;
                }

                // Rows of one procedure must arrive together. A change of SPECIFIC_NAME emits the
                // procedure collected so far and resets return type and parameter lists before
                // this row is handled.
                if (sSpecificName.equals(sLastSpecial) == false)
                {
                    // close procedure (not first)
                    if (sLastSpecial != null)
                    {
                        // triggers are filtered out
                        if (!"trigger".equalsIgnoreCase(sRetTypeName))
                        {
                            // Entry layout: name, parameter names, directions, SQL type groups,
                            // JDBC type names, return type group and return type name. Without
                            // parameters the four arrays stay null rather than empty.
                            Object[] oa = new Object[] { sLastProcedure, null, null, null, null,
                                                         sRetType, sRetTypeName };

                            nMaxSize = columns.size();

                            if (nMaxSize > 0)
                            {
                                oa[1] = columns.toArray(new String[nMaxSize]);
                                oa[2] = directions.toArray(new String[nMaxSize]);
                                oa[3] = sqlTypes.toArray(new String[nMaxSize]);
                                oa[4] = jdbcTypes.toArray(new String[nMaxSize]);
                            }

                            auResults.add(oa);
                        }

                        sRetType = null;
                        sRetTypeName = null;

                        columns.clear();
                        directions.clear();
                        sqlTypes.clear();
                        jdbcTypes.clear();
                    }

                    sLastSpecial = sSpecificName;
                }

                sLastProcedure = sProcedure;
                sColumnName = rs.getString("COLUMN_NAME");

                // Unknown is treated as input and Result as output. Codes not listed, such as
                // procedureColumnReturn, leave the direction null, so below a row with a position
                // above 0 counts as a result column.
                switch (rs.getInt("COLUMN_TYPE"))
                {
                    case DatabaseMetaData.procedureColumnUnknown :
                    case DatabaseMetaData.procedureColumnIn :
                        sColumnDirection = "IN";
                        break;

                    case DatabaseMetaData.procedureColumnOut :
                    case DatabaseMetaData.procedureColumnResult :
                        sColumnDirection = "OUT";
                        break;

                    case DatabaseMetaData.procedureColumnInOut :
                        sColumnDirection = "IN/OUT";
                        break;

                    default :
                        sColumnDirection = null;
                        break;
                }

                sColumnTypeName = rs.getString("TYPE_NAME");
                // The coarse group from getSqlTypeName goes into the SQL type list, while the
                // driver's TYPE_NAME is kept separately as the JDBC type name for the same
                // parameter.
                sColumnType = getSqlTypeName(sColumnTypeName);

                // Position 0 carries the return value. A non-void type sets the return group and
                // name; void leaves any earlier value unchanged.
                if (rs.getInt("ORDINAL_POSITION") == 0) // result type or procedure has no result (void)
                {
                    if (!"void".equalsIgnoreCase(sColumnTypeName))
                    {
                        sRetType = sColumnType;
                        sRetTypeName = sColumnTypeName;
                    }
                }
                else // input/output fields
                {
                    // Result columns build a table type name. ID NUMBER gives "table (ID NUMBER)"
                    // with group ARRAY, and a second column NAME VARCHAR2 is inserted before the
                    // closing parenthesis, giving "table (ID NUMBER, NAME VARCHAR2)".
                    if (sColumnDirection == null) // result
                    {
                        if (sRetType == null)
                        {
                            sRetType = "ARRAY";
                            sRetTypeName = "table (" + sColumnName + " " + sColumnTypeName + ")";
                        }
                        else
                        {
                            // append result field to type name
                            int nLen = sRetTypeName.length();
                            sRetTypeName = sRetTypeName.substring(0, nLen - 1) + ", " +
                                sColumnName + " " + sColumnTypeName + sRetTypeName.substring(nLen - 1);
                        }
                    }
                    else
                    {
                        columns.add(sColumnName);
                        directions.add(sColumnDirection);
                        sqlTypes.add(sColumnType);
                        jdbcTypes.add(sColumnTypeName);
                    }
                }
            }

            // close last procedure
            if (sLastProcedure != null)
            {
                // The last procedure has no following row to trigger its emission, so it is
                // flushed after the loop with the same array layout as above.
                Object[] oa = new Object[] { sLastProcedure, null, null, null, null, sRetType,
                                             sRetTypeName };

                nMaxSize = columns.size();

                if (nMaxSize > 0)
                {
                    oa[1] = columns.toArray(new String[nMaxSize]);
                    oa[2] = directions.toArray(new String[nMaxSize]);
                    oa[3] = sqlTypes.toArray(new String[nMaxSize]);
                    oa[4] = jdbcTypes.toArray(new String[nMaxSize]);
                }

                auResults.add(oa);
            }

            logger.debug(new Object[] { "getProcedures(", pSchema, ") in ",
                                        System.currentTimeMillis() - time, "ms" });

            return auResults;
        }
        catch (SQLException e)
        {
            // Only an SQLException is wrapped, with the schema in the message; other exception
            // types propagate unchanged, and the result set is closed in both cases.
            throw new DataSourceException("Procedures couldn't determined from database! - " +
                pSchema, e);
        }
        finally
        {
            CommonUtil.close(new Object[] { rs });
        }
    }

    /**
     * Gets all columns for one table.<br>
     * {@link DBAccess#getDefaultValues(String, String, String)} is used to determine default
     * values.
     *
     * @param pSchema
     *            The schema in which the table should be searched.
     * @param pTableName
     *            The table for which the columns should be retrieved.
     * @return The columns.
     * @throws Exception
     *             If any error occurs.
     */
    public ServerColumnMetaData[] getColumns(String pSchema, String pTableName) throws Exception
    {
        // The always-false filter 1=2 makes the query return no rows, so only column metadata of
        // the schema-qualified table is fetched, and the table's size does not matter.
        ServerColumnMetaData[] smda = dbAccess.getColumnMetaData(concatWithSchema(pSchema,
            pTableName), null, null, "1=2", null);

        // Defaults come from a separate metadata call, keyed by unquoted column name. A null map
        // leaves every default unset.
        Map<String, Object> htDefaultValues = dbAccess.getDefaultValues(
            dbAccess.getConnection().getCatalog(), pSchema, pTableName);

        if (htDefaultValues != null)
        {
            for (int x = 0; x < smda.length; x++)
            {
                Object oValue = htDefaultValues.get(smda[x].getColumnName().getName());

                // String defaults are wrapped in single quotes so they can go straight into DDL,
                // except values starting with current_timestamp. abc becomes 'abc',
                // CURRENT_TIMESTAMP stays as it is, and numbers pass through unchanged.
                if ((oValue instanceof String) &&
                    !((String)oValue).toLowerCase().startsWith("current_timestamp"))
                {
                    oValue = "'" + (String)oValue + "'";
                }

                smda[x].setDefaultValue(oValue);
            }
        }

        return smda;
    }

    /**
     * Gets a list of foreign keys.
     *
     * @param pSchema
     *            table schema (may be <code>null</code>)
     * @param pTable
     *            table name (must not be <code>null</code>)
     * @return a {@link List} of {@link ForeignKey}s
     * @throws Exception
     *             If any error occurs.
     */
    public List<ForeignKey> getFKs(String pSchema, String pTable) throws Exception
    {
        // A null schema is replaced by the default schema before the lookup, and the catalog is
        // always the connection's current one. getUKs and getPK resolve the schema the same way.
        return dbAccess.getForeignKeys(dbAccess.getConnection().getCatalog(),
            (pSchema != null) ? pSchema : getDefaultSchema(), pTable);
    }

    /**
     * Gets a list of unique keys.
     *
     * @param pSchema
     *            table schema (may be <code>null</code>)
     * @param pTable
     *            table name (must not be <code>null</code>)
     * @return a {@link List} of {@link Key}s
     * @throws Exception
     *             If any error occurs.
     */
    public List<Key> getUKs(String pSchema, String pTable) throws Exception
    {
        // Same schema and catalog handling as getFKs, so the unique keys of a table in the default
        // schema can be asked for with a null schema.
        return dbAccess.getUniqueKeys(dbAccess.getConnection().getCatalog(),
            (pSchema != null) ? pSchema : getDefaultSchema(), pTable);
    }

    /**
     * Returns the primary key for the given table.
     *
     * @param pSchema
     *            table schema (may be <code>null</code>)
     * @param pTable
     *            table name (must not be <code>null</code>)
     * @return the primary key or <code>null</code> if not available
     * @throws Exception
     *             If any error occurs.
     */
    public Key getPK(String pSchema, String pTable) throws Exception
    {
        // Same schema and catalog handling as getFKs; the result may be null when the table has no
        // primary key.
        return dbAccess.getPrimaryKey(dbAccess.getConnection().getCatalog(),
            (pSchema != null) ? pSchema : getDefaultSchema(), pTable);
    }

    /**
     * Gets all primary keys for the given schema.
     *
     * @param pSchema
     *            the schema through which to search for primary keys.
     * @return all primary keys for the given Schema {@code List<Key>}.
     * @throws Exception
     *             If any error occurs.
     * @see java.sql.DatabaseMetaData#getPrimaryKeys(String, String, String)
     */
    public List<Key> getPKs(String pSchema) throws Exception
    {
        long time = System.currentTimeMillis();

        ArrayUtil<Key> auPrimaryKeys = new ArrayUtil<Key>();

        ResultSet rs = null;

        try
        {
            ArrayUtil<Name> auColumnNames = new ArrayUtil<Name>();

            String sCur = null;

            // The table argument is null, so the call covers the whole schema. The grouping below
            // relies on the rows of one key arriving next to each other.
            rs = dbAccess.getConnection().getMetaData().getPrimaryKeys(null, pSchema, null);

            if (rs.next())
            {
                String sTmp;

                do
                {
                    sTmp = rs.getString("PK_NAME");

                    // Columns are grouped by consecutive PK_NAME: rows PK_A(x), PK_A(y), PK_B(z)
                    // give the keys PK_A[x, y] and PK_B[z]. A change of name closes the open key
                    // and starts a new one.
                    if (sCur == null)
                    {
                        sCur = sTmp;
                    }
                    else
                    {
                        if (sTmp.equals(sCur) == false)
                        {
                            auPrimaryKeys.add(new Key(sCur, auColumnNames.toArray(
                                new Name[auColumnNames.size()])));

                            auColumnNames.clear();

                            sCur = sTmp;
                        }
                    }

                    auColumnNames.add(new Name(rs.getString("COLUMN_NAME"), dbAccess.quote(rs.getString(
                        "COLUMN_NAME"))));
                }
                while (rs.next());
            }

            // The open group is added after the loop even when no row was read, in which case the
            // list holds one key with a null name and no columns.
            auPrimaryKeys.add(new Key(sCur, auColumnNames.toArray(
                new Name[auColumnNames.size()])));
        }
        catch (SQLException e)
        {
            // An SQLException is logged rather than thrown, and the keys gathered before it are
            // still returned.
            logger.error(new Object[] { "PrimaryKey couldn't determined from database! - ", e });
        }
        finally
        {
            CommonUtil.close(new Object[] { rs });
        }

        logger.debug(new Object[] { "getPK(", pSchema, ") in ",
                                    System.currentTimeMillis() - time, "ms" });

        return auPrimaryKeys;
    }

    /**
     * Gets all tables, in which the table is referenced in a foreign key.
     *
     * @param pCatalog
     *            a catalog name; must match the catalog name as it is stored in the database;
     *            "" retrieves those without a catalog; null means that the catalog name should not be used to narrow the search
     * @param pSchemaPattern
     *            a schema name; must match the schema name as it is stored in the database;
     *            "" retrieves those without a schema; null means that the schema name should not be used to narrow the search
     * @param pTable
     *            the table name to search for.
     * @return a list of schema and table {@link Name}s
     * @throws Exception
     *             if the tables that are referenced by the table could not be determined
     *             from the database.
     */
    public List<Name[]> getReferencedByTables(String pCatalog, String pSchemaPattern, String pTable)
        throws Exception
    {
        ResultSet rs = null;

        try
        {
            ArrayUtil<Name[]> auReferencedBy = new ArrayUtil<Name[]>();

            long time = System.currentTimeMillis();
            // getExportedKeys lists the foreign keys that point at pTable's primary key, one row
            // per key column, so a table that references it through two columns or two keys
            // appears more than once.
            rs = dbAccess.getConnection().getMetaData().getExportedKeys(pCatalog, pSchemaPattern,
                pTable);

            while (rs.next())
            {
                Name nSchemName = null;

                // Drivers that report a catalog but no schema give the lowercased catalog as
                // schema name; with neither, the schema Name is null.
                if (rs.getString("FKTABLE_SCHEM") != null)
                {
                    nSchemName = new Name(rs.getString("FKTABLE_SCHEM").trim(),
                        dbAccess.quote(rs.getString("FKTABLE_SCHEM").trim()));
                }
                else if (rs.getString("FKTABLE_CAT") != null)
                {
                    nSchemName = new Name(rs.getString("FKTABLE_CAT").trim().toLowerCase(),
                        dbAccess.quote(rs.getString("FKTABLE_CAT").trim().toLowerCase()));
                }

                auReferencedBy.add(new Name[] {
                                                nSchemName,
                                                new Name(rs.getString("FKTABLE_NAME").trim(),
                                                    dbAccess.quote(rs.getString("FKTABLE_NAME")
                                                        .trim())) });
            }

            logger.debug(new Object[] { "getReferencedByTables(", pTable, ") in ",
                                        System.currentTimeMillis() - time, "ms" });

            return auReferencedBy;
        }
        catch (SQLException e)
        {
            throw new DataSourceException("Referenced by tables couldn't " +
                "determined from database! - " + pTable, e);
        }
        finally
        {
            CommonUtil.close(new Object[] { rs });
        }
    }

    /**
     * Returns the default database schema, not the user-set/default-set schema
     * which is used for prepared statements!
     *
     * @return the default database schema.
     * @throws Exception
     *             if any error occurs.
     */
    public String getDefaultSchema() throws Exception
    {
        // Resolved once per connection and kept until close. The second element is the schema. A
        // null result is not kept, so it is looked up again on the next call.
        if (sCachedDefaultSchema == null)
        {
            sCachedDefaultSchema = getDefaultCatalogAndSchema()[1];
        }

        return sCachedDefaultSchema;
    }

    /**
     * Retrieves the default catalog and schema.
     *
     * @return 2-dimensional String array. First value is catalog, second is schema.
     * @throws Exception
     *             if any error occurs.
     */
    protected String[] getDefaultCatalogAndSchema() throws Exception
    {
        long lStart = System.currentTimeMillis();

        // The helper table sUniqueTableName is looked for first; a single hit reveals the catalog
        // and schema the connection sees by default.
        String[] saResult = getCatalogAndSchema(sUniqueTableName);

        // Both null means no hit or more than one. The helper table is then created unqualified,
        // so the database places it in the default schema, read back, and dropped again from the
        // schema found.
        if (saResult[0] == null && saResult[1] == null)
        {
            // if the table is not found, try it with a temporary table
            createCatalogAndSchemaTable(sUniqueTableName);

            logger.debug(new Object[] { "getDefaultCatalogAndSchema(with CREATE TABLE) time=",
                                        System.currentTimeMillis() - lStart });

            // read again with the created table
            saResult = getCatalogAndSchema(sUniqueTableName);

            // drop the table again
            dropTable(saResult[1], sUniqueTableName);
        }
        else
        {
            logger.debug(new Object[] { "getDefaultCatalogAndSchema() time=",
                                        System.currentTimeMillis() - lStart });
        }

        return saResult;
    }

    /**
     * Creates a temporary table to figure out the schema.
     *
     * @param pUniqueTableName
     *            A Table name, our statements created tables must be non ambiguous.
     * @throws Exception
     *             if any error occurs.
     */
    protected void createCatalogAndSchemaTable(String pUniqueTableName) throws Exception
    {
        // Builds a one-column definition. Old type "??" forces the type to be written, length 1
        // and nullable false give "TEST <string type>(1) NOT NULL", and the auto increment change
        // to false adds only a space, which trim removes.
        String sColumnDescription = createColumnDefinition("TEST", "??", "StringDataType", null,
            Boolean.FALSE, null, Boolean.FALSE, null, new BigDecimal(1), null, null, null, null,
            null, null, null);
        // The table name goes in unquoted and unqualified, so its case follows the database's
        // handling of unquoted identifiers, which getCatalogAndSchema then has to match.
        String sSQL = sCreateTable.replace("@TABLE_NAME", pUniqueTableName).replace(
            "@COLUMN_DESCRIPTION_LIST", sColumnDescription);

        dbAccess.executeStatement(sSQL);
    }

    /**
     * Gets the catalog and schema of a particular table.
     *
     * @param pUniqueTableName
     *            A Table name, our statements must be non ambiguous.
     * @return 2-dimensional String array. First value is catalog, second is schema.
     * @throws Exception
     *             if any error occurs.
     */
    public String[] getCatalogAndSchema(String pUniqueTableName) throws Exception
    {
        ResultSet rs = null;

        String[] saResult = new String[2];

        try
        {
            // Searches the current catalog across all schemas for TABLE and VIEW entries with this
            // name. The name is a JDBC pattern, so _ and % in it act as wildcards.
            rs = dbAccess.getConnection().getMetaData().getTables(dbAccess.getConnection().getCatalog(),
                null, pUniqueTableName, new String[] { "TABLE", "VIEW" });

            if (rs.next())
            {
                saResult[0] = rs.getString("TABLE_CAT");
                saResult[1] = rs.getString("TABLE_SCHEM");

                // A second match makes the default ambiguous, so both values are reset to null and
                // getDefaultCatalogAndSchema falls back to creating the helper table.
                if (rs.next()) // multiple tables with the same name!
                {
                    saResult[0] = null;
                    saResult[1] = null;
                }
            }

            return saResult;
        }
        finally
        {
            CommonUtil.close(new Object[] { rs });
        }
    }

    /**
     * Gets the table comment.
     *
     * @param pSchema
     *            The schema name to filter on.
     * @param pTableName
     *            The name of the table.
     * @return The comment of the table.
     * @throws Exception
     *             if any error occurs.
     */
    public String getTableComment(String pSchema, String pTableName) throws Exception
    {
        // The answer comes from the cached listing; index 3 holds REMARKS of the first matching
        // row, and an unknown table gives null.
        List<Object[]> tables = getTablesAndViews(pSchema, new String[] { pTableName });

        if (tables != null && tables.size() > 0)
        {
            return (String)tables.get(0)[3];
        }

        return null;
    }

    /**
     * Gets the column comment.
     *
     * @param pSchema
     *            The schema name to filter on.
     * @param pTableName
     *            The name of the table in which the column is located.
     * @param pColumnName
     *            The name of the column for which the comment should be retrieved.
     * @return The comment of the column.
     * @throws Exception
     *             if any error occurs.
     */
    public String getColumnComment(String pSchema, String pTableName, String pColumnName)
        throws Exception
    {
        ResultSet columns = null;

        try
        {
            String sTableName = pTableName;

            // On a lowercase database the unquoted table name is tried in lowercase first. If that
            // finds nothing, the name as given is tried once more.
            if (isLowerCaseDatabase())
            {
                sTableName = sTableName.toLowerCase();
            }

            String catalog = dbAccess.getConnection().getCatalog();
            // All three names have quotes removed, because JDBC metadata calls expect names as
            // stored in the database. They are patterns, so _ and % match any character.
            columns = dbAccess.getConnection().getMetaData().getColumns(catalog,
                DBAccess.removeQuotes(pSchema), DBAccess.removeQuotes(sTableName),
                DBAccess.removeQuotes(pColumnName));

            boolean bHasNext = columns.next();
            // The retry runs only when lowercasing actually changed the name. The first result set
            // is closed before the variable is replaced, so only one stays open.
            if (bHasNext == false && !sTableName.equals(pTableName))
            {
                // Try it again without lowercase
                CommonUtil.close(new Object[] { columns });
                columns = dbAccess.getConnection().getMetaData().getColumns(catalog,
                    DBAccess.removeQuotes(pSchema), DBAccess.removeQuotes(pTableName),
                    DBAccess.removeQuotes(pColumnName));
                bHasNext = columns.next();
            }

            if (bHasNext == false)
            {
                return null;
            }

            // Only the first matching row is read; REMARKS may be null when the column has no
            // comment.
            return columns.getString("REMARKS");
        }
        finally
        {
            CommonUtil.close(new Object[] { columns });
        }
    }

    /**
     * Create the view.
     *
     * @param pSchema
     *            The schema name.
     * @param pName
     *            The view name.
     * @param pSource
     *            The view source SQL-Command.
     * @throws Exception
     *             if any error occurs.
     */
    public void createView(String pSchema, String pName, String pSource) throws Exception
    {
        // Checked first so that no statement with an empty source is sent to the database.
        if (pSource == null)
        {
            throw new Exception("No Source - CREATE VIEW not possible!");
        }

        // The view name is schema-qualified through concatWithSchema. pSource is inserted as plain
        // text, so it must be a complete SELECT in the target database's syntax.
        String sSQL = sCreateView.replace("@VIEW_NAME", concatWithSchema(pSchema, pName)).replace(
            "@SOURCE", pSource);

        dbAccess.executeStatement(sSQL);

        // Every DDL method here calls clearOwnMetaData only after its statement succeeded; a
        // failing statement throws first and leaves the metadata alone.
        dbAccess.clearOwnMetaData();
    }

    /**
     * Creates a view for the given view name <code>pName</code>, if the field
     * {@link #sForceCreateView} is not <code>null</code>.
     *
     * @param pSchema
     *            the schema for the view
     * @param pName
     *            the name for the view
     * @param pSource
     *            the source for the view
     * @throws Exception
     *             if an error occurred, while creating the view.
     */
    public void forceCreateView(String pSchema, String pName, String pSource) throws Exception
    {
        // Does nothing unless the subclass defines a force template. createViews calls this only
        // after a normal create has failed and been reported.
        if (sForceCreateView != null)
        {
            if (pSource == null)
            {
                throw new Exception("No Source - CREATE VIEW not possible!");
            }

            String sSQL = sForceCreateView.replace("@VIEW_NAME",
                concatWithSchema(pSchema, pName)).replace("@SOURCE", pSource);

            dbAccess.executeStatement(sSQL);

            dbAccess.clearOwnMetaData();
        }
    }

    /**
     * Renames a view by dropping the old view and creating a new one with the given new name.
     *
     * @param pSchema
     *            The schema name.
     * @param pOldName
     *            The old view name.
     * @param pNewName
     *            The new view name.
     * @throws Exception
     *             if any error occurs.
     */
    public void renameView(String pSchema, String pOldName, String pNewName) throws Exception
    {
        // The source is read from the cached listing at index 4. A table, a view without source or
        // an unknown name leaves everything unchanged.
        List<Object[]> view = getTablesAndViews(pSchema, new String[] { pOldName });

        if (view != null && view.size() > 0)
        {
            String source = (String)view.get(0)[4];

            if (source != null)
            {
                // The old view is dropped first, then recreated under the new name from the stored
                // source, which already has the schema prefix removed.
                dropView(pSchema, pOldName);
                createView(pSchema, pNewName, source);
            }
        }
    }

    /**
     * Removes the view.
     *
     * @param pSchema
     *            The schema name.
     * @param pName
     *            The view name.
     * @throws Exception
     *             if any error occurs.
     */
    public void dropView(String pSchema, String pName) throws Exception
    {
        String sSQL = sDropView.replace("@VIEW_NAME", concatWithSchema(pSchema, pName));

        dbAccess.executeStatement(sSQL);

        dbAccess.clearOwnMetaData();
    }

    /**
     * Create the table.<br>
     * Override this method if the DB doesn't support this generic SQL command.
     *
     * @param pSchema
     *            The database schema.
     * @param pName
     *            The name of the table.
     * @param pColumns
     *            The columns to add.
     * @throws Exception
     *             if any error occurs.
     */
    public void createTable(String pSchema, String pName, MemDataBook pColumns) throws Exception
    {
        String sTableName = pName;
        StringBuffer sbColumnDescriptionList = new StringBuffer();

        // Each databook row is one column with NAME, TYPE, NULLABLE, AUTO_INCREMENT, LENGTH,
        // PRECISION, SCALE, DEFAULT_VALUE and SQL_TYPE, the layout that createTableColumnDataBook
        // produces.
        if ((pColumns != null) && (pColumns.getRowCount() != 0))
        {
            for (int x = 0; x < pColumns.getRowCount(); x++)
            {
                // Selecting the row moves the databook cursor, so the getValue calls below read
                // this column; afterwards the book stays on its last row.
                pColumns.setSelectedRow(x);

                if (x > 0)
                {
                    sbColumnDescriptionList.append(", \n");
                }

                // Old type "??" and null old values make every attribute count as changed, so each
                // definition is complete. Definitions are joined with a comma and a line break.
                sbColumnDescriptionList.append(createColumnDefinition((String)pColumns.getValue("NAME"),
                    "??", (String)pColumns.getValue("TYPE"), null,
                    (Boolean)pColumns.getValue("NULLABLE"), null,
                    (Boolean)pColumns.getValue("AUTO_INCREMENT"), null,
                    (BigDecimal)pColumns.getValue("LENGTH"), null,
                    (BigDecimal)pColumns.getValue("PRECISION"), null,
                    (BigDecimal)pColumns.getValue("SCALE"), null,
                    (String)pColumns.getValue("DEFAULT_VALUE"),
                    (String)pColumns.getValue("SQL_TYPE")));
            }

            // a non-quoted table name is always uppercase
            if (!DBAccess.isQuoted(sTableName))
            {
                // orders is sent as ORDERS, while "orders" keeps its quotes and its case.
                sTableName = sTableName.toUpperCase();
            }

            String sSQL = sCreateTable.replace("@TABLE_NAME", concatWithSchema(pSchema, sTableName)).replace(
                "@COLUMN_DESCRIPTION_LIST", sbColumnDescriptionList.toString());

            dbAccess.executeStatement(sSQL);

            dbAccess.clearOwnMetaData();
        }
        else
        {
            // A null or empty databook is rejected instead of sending CREATE TABLE with an empty
            // column list.
            throw new Exception("No Columns - CREATE TABLE not possible!");
        }
    }

    /**
     * Create the table.
     *
     * @param pSchema
     *            The database schema.
     * @param pName
     *            The name of the table.
     * @param pColumns
     *            The columns to add.
     * @param pIsSameDriver
     *            true, if the driver used when the structure was exported, is the same driver
     *            used in current import. Used for import of the columns SQL-type String.
     * @throws Exception
     *             if any error occurs
     * @see #createTable(String, String, MemDataBook)
     */
    public void createTable(String pSchema, String pName, List<XmlNode> pColumns,
                            boolean pIsSameDriver) throws Exception
    {
        String sTableName = pName;
        StringBuffer sbColumnDescriptionList = new StringBuffer();

        if ((pColumns != null) && (pColumns.size() != 0))
        {
            XmlNode columnNode;
            // NumberUtil parses the length, precision and scale attributes, and the results are
            // cast to BigDecimal for createColumnDefinition.
            NumberUtil numberUtil = new NumberUtil();
            // Column names follow getXmlNodeName: quoted names keep their quotes, and unquoted
            // ones are lowercased on a lowercase database.
            boolean lowerCaseDatabase = isLowerCaseDatabase();

            for (int x = 0; x < pColumns.size(); x++)
            {
                columnNode = pColumns.get(x);

                if (x > 0)
                {
                    sbColumnDescriptionList.append(", \n");
                }

                // The exported sql_type replaces the mapped type name only when the export came
                // from the same driver. Otherwise getDataType maps the data type class name, so a
                // type from another database is not reused.
                sbColumnDescriptionList.append(createColumnDefinition(
                    getXmlNodeName(columnNode, lowerCaseDatabase), "??",
                    columnNode.getNodeValue("type"), null, Boolean.valueOf(
                    columnNode.getNodeValue("nullable")), null,
                    Boolean.valueOf(columnNode.getNodeValue("auto_increment")), null,
                    (BigDecimal)numberUtil.parse(columnNode.getNodeValue("length")), null,
                    (BigDecimal)numberUtil.parse(columnNode.getNodeValue("precision")), null,
                    (BigDecimal)numberUtil.parse(columnNode.getNodeValue("scale")), null,
                    columnNode.getNodeValue("defaultValue"), pIsSameDriver
                        ? columnNode.getNodeValue("sql_type")
                        : null));
            }

            // a non-quoted table name is always uppercase
            if (!DBAccess.isQuoted(sTableName))
            {
                // Same uppercasing of unquoted table names as the databook variant, so both paths
                // create identical names from identical input.
                sTableName = sTableName.toUpperCase();
            }

            String sSQL = sCreateTable.replace("@TABLE_NAME", concatWithSchema(pSchema, sTableName)).replace(
                "@COLUMN_DESCRIPTION_LIST", sbColumnDescriptionList.toString());

            dbAccess.executeStatement(sSQL);

            dbAccess.clearOwnMetaData();
        }
        else
        {
            throw new Exception("No Columns - CREATE TABLE not possible!");
        }
    }

    /**
     * Renames a table.<br>
     * Override this method if the DB doesn't support this generic SQL command.
     * If the rename statement fails, this method will try to copy the table by
     * {@link #copyAndDropTable(String, String, String, String)}
     *
     * @param pSchema
     *            The schema name.
     * @param pOldName
     *            The old table name.
     * @param pNewName
     *            The new table name.
     * @throws Exception
     *             if any error occurs
     * @see #copyAndDropTable(String, String, String, String)
     */
    public void renameTable(String pSchema, String pOldName, String pNewName) throws Exception
    {
        try
        {
            // Only the old name is schema-qualified; the new name goes in as given, which the
            // RENAME TO form of the base template expects.
            String sSQL = sRenameTable.replace("@OLD_TABLE_NAME", concatWithSchema(pSchema, pOldName)).replace(
                "@NEW_TABLE_NAME", pNewName);

            dbAccess.executeStatement(sSQL);

            dbAccess.clearOwnMetaData();
        }
        catch (SQLException ex)
        {
            // Any SQLException falls back to copying the table under the new name in the same
            // schema and dropping the old one; other exceptions propagate.
            logger.debug(new Object[] { "renameTable->", ex.getMessage() });
            copyAndDropTable(pSchema, pOldName, pSchema, pNewName);
        }

    }

    /**
     * Drops a table from the database.
     *
     * @param pSchema
     *            The schema name.
     * @param pName
     *            The table name.
     * @throws Exception
     *             if any error occurs.
     */
    public void dropTable(String pSchema, String pName) throws Exception
    {
        String sSQL = sDropTable.replace("@TABLE_NAME", concatWithSchema(pSchema, pName));

        dbAccess.executeStatement(sSQL);

        dbAccess.clearOwnMetaData();
    }

    /**
     * Sets the table comment.
     *
     * @param pSchema
     *            The database schema.
     * @param pTableName
     *            The name of the table.
     * @param pComment
     *            The table comment.
     * @throws Exception
     *             if any error occurs.
     */
    public void setTableComment(String pSchema, String pTableName, String pComment)
        throws Exception
    {
        String sComment;
        // Single quotes are doubled for the SQL literal, so it's becomes it''s. A null comment is
        // written as an empty string, which clears it.
        if (pComment == null)
        {
            sComment = "";
        }
        else
        {
            sComment = pComment.replace("'", "''");
        }

        // The escaped comment fills the quoted '@COMMENT' slot of the template, and the table name
        // is schema-qualified.
        String sSQL = sSetTableComment.replace("@TABLE_NAME", concatWithSchema(pSchema, pTableName)).replace(
            "@COMMENT", sComment);

        dbAccess.executeStatement(sSQL);
    }

    /**
     * Enables all table constraints.
     *
     * @param pSchema
     *            The database schema.
     * @param pTableName
     *            The name of the table.
     * @throws Exception
     *             if any error occurs.
     */
    public void enableTableConstraints(String pSchema, String pTableName) throws Exception
    {
        // Runs each template in order with only @TABLE_NAME filled in. An empty list makes this a
        // no-op, and the first failure stops the remaining statements.
        for (int x = 0; x < auEnableTableConstrains.size(); x++)
        {
            String sSQL = auEnableTableConstrains.get(x).replace("@TABLE_NAME",
                concatWithSchema(pSchema, pTableName));

            dbAccess.executeStatement(sSQL);
        }
    }

    /**
     * Disables all table constraints.
     *
     * @param pSchema
     *            The database schema.
     * @param pTableName
     *            The name of the table.
     * @throws Exception
     *             if any error occurs.
     */
    public void disableTableConstraints(String pSchema, String pTableName) throws Exception
    {
        // Mirror of enableTableConstraints. importData and deleteTableData call it before bulk
        // changes and enable the same tables again in a finally block.
        for (int x = 0; x < auDisableTableConstrains.size(); x++)
        {
            String sSQL = auDisableTableConstrains.get(x).replace("@TABLE_NAME",
                concatWithSchema(pSchema, pTableName));

            dbAccess.executeStatement(sSQL);
        }
    }

    /**
     * Sets the auto increment value of the table to the current max value.
     * <p>
     * Without implementation, because it is Database specific!
     *
     * @param pSchema
     *            The database schema.
     * @param pTableName
     *            The name of the table.
     * @throws Exception
     *             if any error occurs.
     */
    public void setAutoIncrementToMaxValue(String pSchema, String pTableName) throws Exception
    {
    }

    /**
     * Sets the column comment.
     *
     * @param pSchema
     *            The database schema.
     * @param pTableName
     *            The name of the table.
     * @param pColumnName
     *            The column name in the table <code>pTableName</code>.
     * @param pComment
     *            The column comment.
     * @throws Exception
     *             if any error occurs.
     */
    public void setColumnComment(String pSchema, String pTableName, String pColumnName,
                                 String pComment) throws Exception
    {
        String sComment;
        if (pComment == null)
        {
            sComment = "";
        }
        else
        {
            sComment = pComment.replace("'", "''");
        }

        // The column name is inserted as given, unqualified and not escaped, right after the
        // qualified table name and a dot.
        String sSQL = sSetColumnComment.replace("@TABLE_NAME",
            concatWithSchema(pSchema, pTableName)).replace("@COLUMN_NAME", pColumnName).replace(
            "@COMMENT", sComment);

        dbAccess.executeStatement(sSQL);
    }

    /**
     * Add the column. If the table doesn't exist, it will be created with this column.
     *
     * @param pSchema
     *            The schema-name.
     * @param pTable
     *            The table name.
     * @param pName
     *            The new column name.
     * @param pType
     *            The new column data type.
     * @param pNullable
     *            flag for nullable column (Must be specified!).
     * @param pAutoincrement
     *            flag for autoincrement (Must be specified!).
     * @param pLength
     *            The new column length.
     * @param pPrecision
     *            The new column precision.
     * @param pScale
     *            The new column scale.
     * @param pDefaultValue
     *            The new default value.
     * @throws Exception
     *             if any error occurs.
     */
    public void addColumn(String pSchema, String pTable, String pName, String pType,
                          Boolean pNullable, Boolean pAutoincrement, BigDecimal pLength,
                          BigDecimal pPrecision, BigDecimal pScale, String pDefaultValue)
        throws Exception
    {
        // Auto increment is allowed only for a not-null column without default. Both flags are
        // unboxed here, so they must be non-null.
        if (pAutoincrement == true && (pNullable != false || pDefaultValue != null))
        {
            throw new Exception(
                "Change to an AUTO INCREMENT column with NULL Column or default value isn't supported!");
        }

        ResultSet table = null;

        try
        {
            String sCataLog = dbAccess.getConnection().getCatalog();
            String sSchema = DBAccess.removeQuotes(pSchema);
            String sTableName = DBAccess.removeQuotes(pTable);

            // getTables takes a pattern, so the rows are compared by name below, ignoring case.
            // Otherwise a table whose name merely matched through _ or % would count as existing.
            table = dbAccess.getConnection().getMetaData().getTables(sCataLog, sSchema, sTableName,
                new String[] { "TABLE" });

            // The definition is built once and used either as the ALTER TABLE ADD part or as the
            // only column of a new table.
            String sColumnDescription = createColumnDefinition(pName, "??", pType, null, pNullable,
                null, pAutoincrement, null, pLength, null, pPrecision, null, pScale, null,
                pDefaultValue, null);
            boolean isTableExists = false;

            // The loop stops at the first matching name, and a match that differs only in case
            // still counts.
            while (isTableExists == false && table.next())
            {
                isTableExists = sTableName.equalsIgnoreCase(table.getString("TABLE_NAME"));
            }

            String sSQL;
            if (isTableExists)
            {
                // The Table exist Add the column to the table
                sSQL = sAddColumn.replace("@TABLE_NAME", concatWithSchema(pSchema, pTable)).replace(
                    "@COLUMN_DESCRIPTION", sColumnDescription);
            }
            else
            {
                // The Table doesn't exist Create a new Table
                // a non-quoted table name is always uppercase
                if (!DBAccess.isQuoted(pTable))
                {
                    // Only the create branch uppercases an unquoted name; the add branch uses
                    // pTable exactly as given.
                    pTable = pTable.toUpperCase();
                }
                sSQL = sCreateTable.replace("@TABLE_NAME", concatWithSchema(pSchema, pTable)).replace(
                    "@COLUMN_DESCRIPTION_LIST", sColumnDescription);
            }

            dbAccess.executeStatement(sSQL);
            dbAccess.clearOwnMetaData();
        }
        finally
        {
            CommonUtil.close(new Object[] { table });
        }
    }

    /**
     * Rename the column.
     *
     * @param pSchema
     *            The schema-name.
     * @param pTable
     *            The table name.
     * @param pOldName
     *            The old column name.
     * @param pNewName
     *            The new column name.
     * @throws Exception
     *             if any error occurs.
     */
    public void renameColumn(String pSchema, String pTable, String pOldName, String pNewName)
        throws Exception
    {
        try
        {
            // The database's rename syntax is tried first. On SQLException the column is recreated
            // under the new name and its data copied across.
            renameColumnIntern(pSchema, pTable, pOldName, pNewName);
        }
        catch (SQLException ex)
        {
            logger.debug(new Object[] { "renameColumn->", ex.getMessage() });
            // The old column is found by quoted name, so pOldName must be given exactly as
            // getQuotedName returns it. No match ends the method silently.
            ServerColumnMetaData[] smdLst = getColumns(pSchema, pTable);

            for (int x = 0; x < smdLst.length; x++)
            {
                if (smdLst[x].getColumnName().getQuotedName().equals(pOldName))
                {
                    String defaultValue = null;
                    if (smdLst[x].getDefaultValue() != null)
                    {
                        defaultValue = smdLst[x].getDefaultValue().toString();
                    }

                    // The column's properties come from current metadata. Precision is passed both
                    // as length and as precision, and the old auto increment flag is null, which
                    // is not read because old and new names differ.
                    copyTransformAndDropColumn(pSchema, pTable, pOldName, pNewName,
                        smdLst[x].getDataType().getClass().getSimpleName(),
                        smdLst[x].isNullable(), null, smdLst[x].isAutoIncrement(),
                        new BigDecimal(smdLst[x].getPrecision()),
                        new BigDecimal(smdLst[x].getPrecision()),
                        new BigDecimal(smdLst[x].getScale()), defaultValue);

                    break;
                }
            }
        }
    }

    /**
     * Modifies the data type of the column.<br>
     * If the modify statement fails and the type, length, precision or scale is changed,
     * {@link #copyTransformAndDropColumn(String, String, String, String, String, Boolean, Boolean, Boolean, BigDecimal, BigDecimal, BigDecimal, String)}
     * is used as alternative.
     *
     * @param pSchema
     *            The schema-name
     * @param pTable
     *            The table name.
     * @param pColumn
     *            The column name.
     * @param pOldType
     *            The old column data type.
     * @param pNewType
     *            The new data type.
     * @param pOldNullable
     *            The old nullable flag (Must be specified!)
     * @param pNewNullable
     *            The new nullable flag (Must be specified!)
     * @param pOldAutoIncrement
     *            The old autoincrement flag (Must be specified!).
     * @param pNewAutoIncrement
     *            The new autoincrement flag (Must be specified!).
     * @param pOldLength
     *            The old column length.
     * @param pNewLength
     *            The new column length.
     * @param pOldPrecision
     *            The old column precision.
     * @param pNewPrecision
     *            The new column precision.
     * @param pOldScale
     *            The old column scale.
     * @param pNewScale
     *            The new column scale.
     * @param pOldDefault
     *            The old default value.
     * @param pNewDefault
     *            The new default value.
     * @throws Exception
     *             if any error occurs.
     */
    public void changeColumnType(String pSchema, String pTable, String pColumn, String pOldType,
                                 String pNewType, Boolean pOldNullable, Boolean pNewNullable,
                                 Boolean pOldAutoIncrement, Boolean pNewAutoIncrement,
                                 BigDecimal pOldLength, BigDecimal pNewLength,
                                 BigDecimal pOldPrecision, BigDecimal pNewPrecision,
                                 BigDecimal pOldScale, BigDecimal pNewScale, String pOldDefault,
                                 String pNewDefault) throws Exception
    {
        // Switching to auto increment is rejected for a nullable column or one with a default.
        // pNewAutoIncrement is unboxed and must be non-null, while a null pNewNullable passes this
        // check.
        if (pNewAutoIncrement == true && ((pNewNullable != null && pNewNullable == true) || pNewDefault != null))
        {
            throw new Exception(
                "Change to an AUTO INCREMENT column with NULL Column or default value isn't supported!");
        }

        try
        {
            // The in-place ALTER through the modify template is tried first, and only an
            // SQLException leads to the alternatives below.
            modifyColumnIntern(pSchema, pTable, pColumn, pOldType, pNewType, pOldNullable,
                pNewNullable, pOldAutoIncrement, pNewAutoIncrement, pOldLength, pNewLength,
                pOldPrecision, pNewPrecision, pOldScale, pNewScale, pOldDefault, pNewDefault);

        }
        catch (SQLException ex)
        {
            logger.debug(new Object[] { "changeColumnType->", ex.getMessage() });

            // Copy and drop is used only when type, length, precision or scale change. If the
            // failure came from nullability or default alone, the SQLException is rethrown.
            if (CommonUtil.equals(pOldType, pNewType) == true &&
                CommonUtil.equals(pOldLength, pNewLength) == true &&
                CommonUtil.equals(pOldPrecision, pNewPrecision) == true &&
                CommonUtil.equals(pOldScale, pNewScale) == true)
            {
                // the error isn't caused by a data type change
                throw ex;
            }
            else
            {
                // use alternative
                copyTransformAndDropColumn(pSchema, pTable, pColumn, pColumn, pNewType,
                    pNewNullable, pOldAutoIncrement, pNewAutoIncrement, pNewLength, pNewPrecision,
                    pNewScale, pNewDefault);
            }
        }
    }

    /**
     * Modifies the column with the modify statement.
     *
     * @param pSchema
     *            The schema-name
     * @param pTable
     *            The table name.
     * @param pColumn
     *            The column name.
     * @param pOldType
     *            The old column data type.
     * @param pNewType
     *            The new data type.
     * @param pOldNullable
     *            The old nullable flag (Must be specified!)
     * @param pNewNullable
     *            The new nullable flag (Must be specified!)
     * @param pOldAutoIncrement
     *            The old autoincrement flag (Must be specified!).
     * @param pNewAutoIncrement
     *            The new autoincrement flag (Must be specified!).
     * @param pOldLength
     *            The old column length.
     * @param pNewLength
     *            The new column length.
     * @param pOldPrecision
     *            The old column precision.
     * @param pNewPrecision
     *            The new column precision.
     * @param pOldScale
     *            The old column scale.
     * @param pNewScale
     *            The new column scale.
     * @param pOldDefault
     *            The old default value.
     * @param pNewDefault
     *            The new default value.
     * @throws Exception
     *             if any error occurs
     */
    private void modifyColumnIntern(String pSchema, String pTable, String pColumn, String pOldType,
                                    String pNewType, Boolean pOldNullable, Boolean pNewNullable,
                                    Boolean pOldAutoIncrement, Boolean pNewAutoIncrement,
                                    BigDecimal pOldLength, BigDecimal pNewLength,
                                    BigDecimal pOldPrecision, BigDecimal pNewPrecision,
                                    BigDecimal pOldScale, BigDecimal pNewScale, String pOldDefault,
                                    String pNewDefault) throws Exception
    {
        // The description contains only the parts whose old and new values differ, so a nullable
        // change alone gives "COL NOT NULL" with no type part.
        String sColumnDescription = createColumnDefinition(pColumn, pOldType, pNewType,
            pOldNullable, pNewNullable, pOldAutoIncrement, pNewAutoIncrement, pOldLength,
            pNewLength, pOldPrecision, pNewPrecision, pOldScale, pNewScale, pOldDefault,
            pNewDefault, null);

        String sColumnDescriptionNonName;
        // A second description without the name is built only when the template asks for
        // @COLUMN_DESCRIPTION_NONAME, for syntaxes that place the column name elsewhere.
        if (sModifyColumn.indexOf("@COLUMN_DESCRIPTION_NONAME") >= 0)
        {
            sColumnDescriptionNonName = createColumnDefinition(null, pOldType, pNewType,
                pOldNullable, pNewNullable, pOldAutoIncrement, pNewAutoIncrement, pOldLength,
                pNewLength, pOldPrecision, pNewPrecision, pOldScale, pNewScale, pOldDefault,
                pNewDefault, null);
        }
        else
        {
            sColumnDescriptionNonName = "";
        }

        // @COLUMN_DESCRIPTION_NONAME must be replaced before @COLUMN_DESCRIPTION, because the
        // shorter placeholder is a prefix of the longer one. In the other order, _NONAME would be
        // left behind after the inserted text.
        String sSQL = sModifyColumn.replace("@TABLE_NAME", concatWithSchema(pSchema, pTable)).replace(
            "@COLUMN_NAME", pColumn).replace("@COLUMN_DESCRIPTION_NONAME",
            sColumnDescriptionNonName).replace("@COLUMN_DESCRIPTION", sColumnDescription);

        dbAccess.executeStatement(sSQL);

        dbAccess.clearOwnMetaData();
    }

    /**
     * Changes the auto increment for the column, if it changes to a not nullable auto increment column.
     *
     * @param pSchema
     *            The schema-name
     * @param pTable
     *            The table name.
     * @param pColumn
     *            The column name.
     * @param pOldType
     *            The old column data type.
     * @param pNewType
     *            The new data type.
     * @param pOldNullable
     *            The old nullable flag (Must be specified!)
     * @param pNewNullable
     *            The new nullable flag (Must be specified!)
     * @param pOldAutoIncrement
     *            The old autoincrement flag (Must be specified!).
     * @param pNewAutoIncrement
     *            The new autoincrement flag (Must be specified!).
     * @param pOldLength
     *            The old column length.
     * @param pNewLength
     *            The new column length.
     * @param pOldPrecision
     *            The old column precision.
     * @param pNewPrecision
     *            The new column precision.
     * @param pOldScale
     *            The old column scale.
     * @param pNewScale
     *            The new column scale.
     * @param pOldDefault
     *            The old default value.
     * @param pNewDefault
     *            The new default value.
     * @throws Exception
     *             if any error occurs.
     */
    protected void changeColumnTypeAutoIncrement(String pSchema, String pTable, String pColumn,
                                                 String pOldType, String pNewType,
                                                 Boolean pOldNullable, Boolean pNewNullable,
                                                 Boolean pOldAutoIncrement, Boolean pNewAutoIncrement,
                                                 BigDecimal pOldLength, BigDecimal pNewLength,
                                                 BigDecimal pOldPrecision, BigDecimal pNewPrecision,
                                                 BigDecimal pOldScale, BigDecimal pNewScale,
                                                 String pOldDefault, String pNewDefault)
        throws Exception
    {
        // set autoincrement after default value drop
        if (CommonUtil.equals(pOldAutoIncrement, pNewAutoIncrement) == false &&
            pNewAutoIncrement != null &&
            pNewAutoIncrement == true &&
            pNewNullable != null &&
            pNewNullable == false)
        {
            // The default is dropped first only if a drop-default template exists and pNewDefault
            // is non-null; the column name goes in unqualified.
            if (sDropDefault != null && pNewDefault != null)
            {
                String sSQL = sDropDefault.replace("@TABLE_NAME",
                    concatWithSchema(pSchema, pTable)).replace("@COLUMN_NAME", pColumn);

                dbAccess.executeStatement(sSQL);
            }

            // Nullable is passed as FALSE to FALSE and the defaults as empty to empty, so the
            // description carries the type and the auto increment clause but neither NULL nor
            // DEFAULT.
            modifyColumnIntern(pSchema, pTable, pColumn, pOldType, pNewType,
                Boolean.FALSE, Boolean.FALSE, pOldAutoIncrement, pNewAutoIncrement,
                pOldLength, pNewLength, pOldPrecision, pNewPrecision, pOldScale, pNewScale,
                "", "");
        }
    }

    /**
     * Drop the column.
     *
     * @param pSchema
     *            The schema name.
     * @param pTable
     *            The table name.
     * @param pName
     *            The column name.
     * @throws Exception
     *             if any error occurs.
     */
    public void dropColumn(String pSchema, String pTable, String pName) throws Exception
    {
        // The column name is inserted as given and not qualified; as with every DDL here, the own
        // metadata is cleared only after success.
        String sSQL = sDropColumn.replace("@TABLE_NAME", concatWithSchema(pSchema, pTable)).replace(
            "@COLUMN_NAME", pName);

        dbAccess.executeStatement(sSQL);
        dbAccess.clearOwnMetaData();
    }

    /**
     * Add the primary key.
     *
     * @param pSchema
     *            The schema name.
     * @param pTable
     *            The table name.
     * @param pPK
     *            The primary key.
     * @throws Exception
     *             if any error occurs.
     */
    public void addPK(String pSchema, String pTable, Key pPK) throws Exception
    {
        // @CONSTRAINT_NAME takes the key name as it is, and the columns are listed in quoted form
        // separated by ", ".
        String sSQL = sAddPK.replace("@TABLE_NAME", concatWithSchema(pSchema, pTable)).replace(
            "@CONSTRAINT_NAME", pPK.getName()).replace("@COLUMNS",
            convertColumnListToQuotedString(pPK.getColumns()));

        dbAccess.executeStatement(sSQL);
        dbAccess.clearOwnMetaData();
    }

    /**
     * Drop the primary key.
     *
     * @param pSchema
     *            The schema name.
     * @param pTable
     *            The table name.
     * @param pConstraintName
     *            The constraint name of the primary key.
     * @throws Exception
     *             if any error occurs.
     */
    public void dropPK(String pSchema, String pTable, String pConstraintName) throws Exception
    {
        // The base template names no constraint, so pConstraintName matters only for subclass
        // templates that contain @CONSTRAINT_NAME.
        String sSQL = sDropPK.replace("@TABLE_NAME", concatWithSchema(pSchema, pTable)).replace(
            "@CONSTRAINT_NAME", pConstraintName);

        dbAccess.executeStatement(sSQL);
        dbAccess.clearOwnMetaData();
    }

    /**
     * Add the unique key.
     *
     * @param pSchema
     *            The schema name.
     * @param pTable
     *            The table name.
     * @param pUK
     *            The unique key.
     * @throws Exception
     *             if any error occurs.
     */
    public void addUK(String pSchema, String pTable, Key pUK) throws Exception
    {
        // Same construction as addPK; the key's columns must already carry the quoted names the
        // database expects.
        String sSQL = sAddUK.replace("@TABLE_NAME", concatWithSchema(pSchema, pTable)).replace(
            "@CONSTRAINT_NAME", pUK.getName()).replace("@COLUMNS",
            convertColumnListToQuotedString(pUK.getColumns()));

        dbAccess.executeStatement(sSQL);
        dbAccess.clearOwnMetaData();
    }

    /**
     * Drop the unique key.
     *
     * @param pSchema
     *            The schema name.
     * @param pTable
     *            The table name.
     * @param pConstraintName
     *            The constraint name of the unique key.
     * @throws Exception
     *             if any error occurs.
     */
    public void dropUK(String pSchema, String pTable, String pConstraintName) throws Exception
    {
        String sSQL = sDropUK.replace("@TABLE_NAME", concatWithSchema(pSchema, pTable)).replace(
                "@CONSTRAINT_NAME", pConstraintName);

        dbAccess.executeStatement(sSQL);
        dbAccess.clearOwnMetaData();
    }

    /**
     * Add the foreign key.
     *
     * @param pSchema
     *            The schema name.
     * @param pTable
     *            The table name.
     * @param pFK
     *            The foreign key.
     * @throws Exception
     *             if any error occurs.
     */
    public void addFK(String pSchema, String pTable, ForeignKey pFK) throws Exception
    {
        // Get the correct quoted column names and set them in the ForeignKey.
        ServerColumnMetaData[] columnMetaData = getColumns(pFK.getPKSchema().getRealName(),
            pFK.getPKTable().getRealName());

        // Metadata of the referenced table decides the quoting of the referenced columns. Each PK
        // column whose unquoted name is found gets the database's quoted form, which changes the
        // Name objects inside pFK itself.
        if (columnMetaData != null)
        {
            // key is non quoted column name, value the quoted column names
            HashMap<String, String> columnNames = new HashMap<String, String>();

            for (ServerColumnMetaData column : columnMetaData)
            {
                columnNames.put(column.getName(), column.getQuotedName());
            }

            for (Name column : pFK.getPKColumns())
            {
                String sQuotedColumnName = columnNames.get(column.getName());

                if (sQuotedColumnName != null)
                {
                    column.setQuotedName(sQuotedColumnName);
                }
            }
        }

        // FK columns keep their own quoted names. The referenced table is qualified with the
        // quoted schema and table, so pFK.getPKSchema must be non-null.
        String sSQL = sAddFK.replace("@TABLE_NAME", concatWithSchema(pSchema, pTable)).replace(
            "@CONSTRAINT_NAME", pFK.getFKName()).replace("@COLUMNS",
            convertColumnListToQuotedString(pFK.getFKColumns())).replace("@REF_TABLE_NAME",
            concatWithSchema(pFK.getPKSchema().getQuotedName(), pFK.getPKTable().getQuotedName())).replace(
            "@REF_COLUMNS", convertColumnListToQuotedString(pFK.getPKColumns()));

        dbAccess.executeStatement(sSQL);
        dbAccess.clearOwnMetaData();
    }

    /**
     * Drop the foreign key.
     *
     * @param pSchema
     *            The schema name.
     * @param pTable
     *            The table name.
     * @param pConstraintName
     *            The constraint name of the foreign key.
     * @throws Exception
     *             if any error occurs.
     */
    public void dropFK(String pSchema, String pTable, String pConstraintName) throws Exception
    {
        String sSQL = sDropFK.replace("@TABLE_NAME", concatWithSchema(pSchema, pTable)).replace(
                "@CONSTRAINT_NAME", pConstraintName);

        dbAccess.executeStatement(sSQL);
        dbAccess.clearOwnMetaData();
    }

    /**
     * Create a user and own schema for the user.<br>
     * See the methods {@link #createSchema(String)} and {@link #createUser(String, String, String)}.
     *
     * @param pUsername
     *            The username.
     * @param pPassword
     *            The user password.
     * @return A {@link UserAndUrl} containing the JDBC url for the user connection.
     * @throws Exception
     *             if an error occurs.
     */
    public UserAndUrl createUserAndSchema(String pUsername, String pPassword) throws Exception
    {
        // The schema is created first, then the user, with pUsername also serving as schema name.
        createSchema(pUsername);

        return createUser(pUsername, pPassword, pUsername);
    }

    /**
     * Drop user and its own schema.
     * See the methods {@link #dropSchema(String)} and {@link #dropUser(String)}.
     * <b>Attention: All objects of the user/scheme are deleted!</b>
     *
     * @param pUsername
     *            The username.
     * @throws Exception
     *             if an error occurs
     */
    public void dropUserAndSchema(String pUsername) throws Exception
    {
        // Reverse order of creation: the schema and all its objects go first, then the user.
        dropSchema(pUsername);
        dropUser(pUsername);
    }

    /**
     * Create the user (user=schema)
     *
     * @param pUsername
     *            The user name to create the new user.
     * @param pPassword
     *            The password for the new user.
     * @param pSchemaName
     *            The schema name to create for this user.
     * @return A {@link UserAndUrl} containing the JDBC url for the user connection.
     * @throws Exception
     *             if an error occurs
     */
    public UserAndUrl createUser(String pUsername, String pPassword, String pSchemaName)
        throws Exception
    {
        // Each template may use @USER_NAME, @PASSWORD and @SCHEMA_NAME, and the password is
        // inserted into the SQL text as it is. With no templates nothing runs, but a UserAndUrl is
        // still returned.
        for (int x = 0; x < auCreateUser.size(); x++)
        {
            String sSQL = auCreateUser.get(x).replace("@USER_NAME", pUsername).replace(
                "@PASSWORD", pPassword).replace("@SCHEMA_NAME", pSchemaName);

            dbAccess.executeStatement(sSQL);
        }

        // The returned url is derived from this connection's url for the unquoted user name, so
        // the new user can be connected with it.
        return new UserAndUrl(this, pUsername, SharedUtil.getJdbcUrl(getUrl(),
            DBAccess.removeQuotes(pUsername), false));
    }

    /**
     * Drops the user (user=schema).
     *
     * @param pUsername
     *            The name of the user to drop.
     * @throws Exception
     *             if an error occurs.
     */
    public void dropUser(String pUsername) throws Exception
    {
        String sUsername = DBAccess.removeQuotes(pUsername);
        if (sDropUser != null)
        {
            // Cached manipulations of that user, other than this one, are closed before the drop.
            // A null sDropUser skips both steps.
            close(sUsername);

            dbAccess.executeStatement(sDropUser.replace("@USER_NAME", sUsername));
        }
    }

    /**
     * Creates a schema.
     *
     * @param pSchemaName
     *            The schema name.
     * @throws Exception
     *             if an error occurs.
     */
    public void createSchema(String pSchemaName) throws Exception
    {
        // A subclass can set the template to null to make this a no-op.
        if (sCreateSchema != null)
        {
            dbAccess.executeStatement(sCreateSchema.replace("@SCHEMA_NAME", pSchemaName));
        }
    }

    /**
     * Drops all tables and views for a schema. (without undo capability)
     *
     * @param pSchema
     *            The schema name.
     * @throws Exception
     *             if an error occurs
     */
    public void dropAllTablesAndViews(String pSchema) throws Exception
    {
        // Closes other cached connections of the schema user before its objects are dropped.
        close(pSchema);

        String sDefaultSchema = getDefaultSchema();

        // An empty or null schema means the default schema.
        if (StringUtil.isEmpty(pSchema))
        {
            pSchema = sDefaultSchema;
        }

        // Lists all schemas without filter and keeps rows whose schema real name equals pSchema
        // without quotes. Rows with a null schema are never dropped.
        List<Object[]> ltables = getTablesAndViews(null, null);

        Name nTablesSchema;
        Name nTable;

        for (int x = 0; x < ltables.size(); x++)
        {
            nTablesSchema = (Name)ltables.get(x)[0];
            nTable = (Name)ltables.get(x)[1];

            if ((nTablesSchema != null) && (DBAccess.removeQuotes(pSchema).equals(nTablesSchema.getRealName())))
            {
                // The first pass removes every foreign key of the schema's tables and drops its
                // views, so the second pass can drop the tables in any order without reference
                // errors.
                if ("TABLE".equals(ltables.get(x)[2])) // Is it a table?
                {
                    List<ForeignKey> lkeys = getFKs(nTablesSchema.getRealName(), nTable.getRealName());

                    for (int y = 0; y < lkeys.size(); y++)
                    {
                        ForeignKey fk = lkeys.get(y);

                        dropFK(nTablesSchema.getQuotedName(), nTable.getQuotedName(),
                            fk.getFKName());
                    }
                }
                else
                // it is a view
                {
                    dropView(nTablesSchema.getQuotedName(), nTable.getQuotedName());
                }
            }
        }

        // The second pass drops the tables themselves, using the quoted schema and table names
        // from the listing.
        for (int x = 0; x < ltables.size(); x++)
        {
            nTablesSchema = (Name)ltables.get(x)[0];
            String sTableName = ((Name)ltables.get(x)[1]).getQuotedName();

            if ("TABLE".equals(ltables.get(x)[2]) && (nTablesSchema != null))
            {
                if (DBAccess.removeQuotes(pSchema).equals(nTablesSchema.getRealName()))
                {
                    dropTable(nTablesSchema.getQuotedName(), sTableName);
                }
            }
        }
    }

    /**
     * Drops the schema.
     * <b>Attention: All objects of the schema are also deleted!</b>
     * See also {@link #dropAllTablesAndViews(String)}.
     *
     * @param pSchemaName
     *            The name of the schema to drop.
     * @throws Exception
     *             if an error occurs.
     */
    public void dropSchema(String pSchemaName) throws Exception
    {
        if (sDropSchema != null)
        {
            // Contents are removed object by object before DROP SCHEMA, so the statement itself
            // needs no cascade option.
            dropAllTablesAndViews(pSchemaName);
            dbAccess.executeStatement(sDropSchema.replace("@SCHEMA_NAME", pSchemaName));
        }
    }

    /**
     * Creates a column definition.
     *
     * @param pName
     *            The new column name.
     * @param pOldType
     *            The old column data type.
     * @param pNewType
     *            The new data type.
     * @param pOldNullable
     *            The old nullable flag (Must be specified!)
     * @param pNewNullable
     *            The new nullable flag (Must be specified!)
     * @param pOldAutoIncrement
     *            The old autoincrement flag (Must be specified!).
     * @param pNewAutoIncrement
     *            The new autoincrement flag (Must be specified!).
     * @param pOldLength
     *            The old column length.
     * @param pNewLength
     *            The new column length.
     * @param pOldPrecision
     *            The old column precision.
     * @param pNewPrecision
     *            The new column precision.
     * @param pOldScale
     *            The old column scale.
     * @param pNewScale
     *            The new column scale.
     * @param pOldDefault
     *            The old default value.
     * @param pNewDefault
     *            The new default value.
     * @param pSQLType
     *            The SQL type name for this column.
     * @return The column definition.
     * @throws Exception
     *             If column definition could not be created!.
     */
    public String createColumnDefinition(String pName, String pOldType, String pNewType,
                                         Boolean pOldNullable, Boolean pNewNullable,
                                         Boolean pOldAutoIncrement, Boolean pNewAutoIncrement,
                                         BigDecimal pOldLength, BigDecimal pNewLength,
                                         BigDecimal pOldPrecision, BigDecimal pNewPrecision,
                                         BigDecimal pOldScale, BigDecimal pNewScale,
                                         String pOldDefault, String pNewDefault, String pSQLType)
        throws Exception
    {
        // The description is built from differences between old and new values, and each part is
        // added only when its pair differs. Callers force a full definition with old type "??" and
        // null old values.
        StringBuffer sbColumnDescription = new StringBuffer();

        if (pName != null)
        {
            sbColumnDescription.append(pName);
        }

        // Any change of type, length, precision or scale rewrites the whole type part, so going
        // from length 10 to 20 emits the type again with the new length.
        if ((!pOldType.equals(pNewType)) ||
            (pOldLength == null && pNewLength != null) ||
            (pOldLength != null && pNewLength == null) ||
            (pOldLength != null && pNewLength != null && !pOldLength.equals(pNewLength)) ||
            (pOldPrecision == null && pNewPrecision != null) ||
            (pOldPrecision != null && pNewPrecision == null) ||
            (pOldPrecision != null && pNewPrecision != null && !pOldPrecision.equals(pNewPrecision)) ||
            (pOldScale == null && pNewScale != null) || (pOldScale != null && pNewScale == null) ||
            (pOldScale != null && pNewScale != null && !pOldScale.equals(pNewScale)))
        {
            sbColumnDescription.append(" ");

            if (pNewType.equals("BigDecimalDataType"))
            {
                // A scale without a precision is rejected; a precision alone is allowed.
                if (pNewPrecision == null && pNewScale != null)
                {
                    throw new Exception(
                        "For BigDecimalDataType's is a precision mandatory, if a scale is used!");
                }
            }
            else if (pNewType.equals("StringDataType"))
            {
                // A string longer than iMaxStringDataTypeLen, 4000 by default, or without a length
                // becomes ClobDataType: length 5000 is dropped and the type switches, so no length
                // is appended below.
                if (pNewLength != null && pNewLength.intValue() > iMaxStringDataTypeLen)
                {
                    pNewLength = null;
                }

                // strings without length or too long are clobs
                if (pNewLength == null)
                {
                    pNewType = "ClobDataType";
                }
            }

            // use exported and stored SQL type if present
            if (pSQLType != null)
            {
                // An exported SQL type name replaces the mapped name, but precision, scale or
                // length are still appended below according to the data type.
                sbColumnDescription.append(pSQLType);
            }
            else if (pNewType.equals("BigDecimalDataType") &&
                ((pNewPrecision == null && pNewScale == null) ||
                    ((pNewPrecision != null && pNewScale != null) &&
                        (pNewPrecision.intValue() == 0 && pNewScale.intValue() == -1))))
            {
                sbColumnDescription.append(getDataType("BigDecimalDataTypeFlat"));
            }
            else if ((pNewType.equals("TimestampDataType")) && pNewScale != null &&
                pNewScale.intValue() > 0)
            {
                sbColumnDescription.append(getScaledTimestampDataType(pNewScale.intValue()));
            }
            else
            {
                sbColumnDescription.append(getDataType(pNewType));
            }

            // Parentheses follow for BigDecimal with a precision, except the 0/-1 case: precision
            // 10 with scale 2 gives (10,2), and precision 10 without scale gives (10).
            if ((pNewType.equals("BigDecimalDataType")) &&
                (pNewPrecision != null) &&
                ((pNewScale != null && ! ((pNewPrecision.intValue() == 0) && (pNewScale.intValue() == -1))) || (pNewScale == null)))
            {
                sbColumnDescription.append("(");

                if (pNewPrecision != null)
                {
                    sbColumnDescription.append(pNewPrecision);

                    if (pNewScale != null)
                    {
                        sbColumnDescription.append(",");
                        sbColumnDescription.append(pNewScale);
                    }
                }

                sbColumnDescription.append(")");
            }

            // Reached only while the type is still StringDataType, so the length appended here is
            // non-null and within iMaxStringDataTypeLen.
            if (pNewType.equals("StringDataType"))
            {
                sbColumnDescription.append("(");

                sbColumnDescription.append(pNewLength);

                sbColumnDescription.append(")");
            }
        }

        // A changed default appends DEFAULT and the value as given, so string values must already
        // carry quotes, as getColumns supplies them. A removed default becomes DEFAULT NULL.
        if ((pOldDefault == null && pNewDefault != null) ||
            (pOldDefault != null && pNewDefault == null) ||
            (pOldDefault != null && pNewDefault != null && !pOldDefault.equals(pNewDefault)))
        {
            sbColumnDescription.append(" DEFAULT ");

            if (pNewDefault != null)
            {
                sbColumnDescription.append(pNewDefault);
            }
            else
            {
                sbColumnDescription.append("NULL");
            }
        }

        // Nullability adds NOT NULL when the new value is false, and NULL only when it changed
        // from a known value. A new nullable column without an old value gets no clause.
        if ((pOldNullable == null && pNewNullable != null) ||
            (pOldNullable != null && pNewNullable == null) ||
            (pOldNullable != null && pNewNullable != null && !pOldNullable.equals(pNewNullable)))
        {
            if (Boolean.FALSE.equals(pNewNullable))
            {
                sbColumnDescription.append(" NOT NULL");
            }
            else if (pOldNullable != null)
            {
                sbColumnDescription.append(" NULL");
            }
        }

        // Turning auto increment on appends sAutoIncrement, IDENTITY in the base class. Turning it
        // off adds only a space, so the clause is simply left out.
        if ((pOldAutoIncrement == null && pNewAutoIncrement != null) ||
            (pOldAutoIncrement != null && pNewAutoIncrement == null) ||
            (pOldAutoIncrement != null && pNewAutoIncrement != null && !pOldAutoIncrement.equals(pNewAutoIncrement)))
        {
            sbColumnDescription.append(" ");

            if (Boolean.TRUE.equals(pNewAutoIncrement))
            {
                sbColumnDescription.append(sAutoIncrement);
            }
        }

        // Trim removes the leading space left when pName is null and the trailing space left by a
        // switched-off auto increment.
        return sbColumnDescription.toString().trim();
    }

    /**
     * Creates a substitute table, if it is not possible to modify a table in
     * place.<br>
     * Pre/Post conditions: the old table is dropped from the database, but the comments and the constraints are restored!
     *
     * @param pOldSchema
     *            The old schema name.
     * @param pOldTable
     *            The old table name.
     * @param pNewSchema
     *            The new schema name.
     * @param pNewTable
     *            The new table name.
     * @throws Exception
     *             if any error occurs.
     */
    public void copyAndDropTable(String pOldSchema, String pOldTable, String pNewSchema,
                                 String pNewTable) throws Exception
    {
        boolean bCreated = false;

        try
        {
            // Copies structure and rows with CREATE TABLE AS SELECT, which carries no keys or
            // comments, so those are reapplied from the old table below.
            StringBuffer sbSQL = new StringBuffer("CREATE TABLE ");
            sbSQL.append(concatWithSchema(pNewSchema, pNewTable));
            sbSQL.append(" AS SELECT * FROM ");
            sbSQL.append(concatWithSchema(pOldSchema, pOldTable));

            dbAccess.executeStatement(sbSQL.toString());
            // From here on a failure drops the new table again, leaving the old table as it was.
            bCreated = true;

            // Metadata lookups use the unquoted names, while the DDL below uses the names as
            // passed.
            String sOldSchema = DBAccess.removeQuotes(pOldSchema);
            String sOldTable = DBAccess.removeQuotes(pOldTable);

            setTableComment(pNewSchema, pNewTable, getTableComment(sOldSchema, sOldTable));

            ServerColumnMetaData[] columns = getColumns(sOldSchema, sOldTable);

            // Column comments are read by real name from the old table and written by quoted name
            // to the new one, one query and one statement per column.
            for (int x = 0; x < columns.length; x++)
            {
                setColumnComment(pNewSchema, pNewTable, columns[x].getColumnName().getQuotedName(),
                    getColumnComment(sOldSchema, sOldTable, columns[x].getColumnName().getRealName()));
            }

            // Keys are read from the old table and added to the new one in a fixed order: primary
            // key first, then unique keys, then foreign keys.
            Key key = getPK(sOldSchema, sOldTable);

            if (key != null)
            {
                addPK(pNewSchema, pNewTable, key);
            }

            List<Key> lkeys = getUKs(sOldSchema, sOldTable);

            for (int x = 0; x < lkeys.size(); x++)
            {
                addUK(pNewSchema, pNewTable, lkeys.get(x));
            }

            List<ForeignKey> lFKs = getFKs(sOldSchema, sOldTable);

            for (int x = 0; x < lFKs.size(); x++)
            {
                addFK(pNewSchema, pNewTable, lFKs.get(x));
            }

            // The old table is dropped only after the copy, comments and keys all succeeded.
            dropTable(pOldSchema, pOldTable);
        }
        catch (Exception ex)
        {
            // Only a table this method created is dropped in the rollback, then the original
            // exception is rethrown.
            if (bCreated)
            {
                dropTable(pNewSchema, pNewTable);
            }

            throw ex;
        }
    }

    /**
     * Creates a substitute column, if it is not possible to modify a column in place.<br>
     * It is assumed, that the table has 1 primary key or 1 unique key.
     * Pre/Post conditions: the new column has the same constraint properties as the old.
     *
     * @param pSchema
     *            The schema name.
     * @param pTable
     *            The table name.
     * @param pOldName
     *            The old column name.
     * @param pNewName
     *            The new column name.
     * @param pNewType
     *            The new data type.
     * @param pOldNullable
     *            The old nullable flag (Must be specified!)
     * @param pOldAutoIncrement
     *            The old autoincrement flag (Must be specified!).
     * @param pNewAutoIncrement
     *            The new autoincrement flag (Must be specified!).
     * @param pNewLength
     *            The new column length.
     * @param pNewPrecision
     *            The new column precision.
     * @param pNewScale
     *            The new column scale.
     * @param pNewDefault
     *            The new default value.
     * @throws Exception
     *             if any error occurs.
     */
    public void copyTransformAndDropColumn(String pSchema, String pTable, String pOldName,
                                           String pNewName, String pNewType, Boolean pOldNullable,
                                           Boolean pOldAutoIncrement, Boolean pNewAutoIncrement,
                                           BigDecimal pNewLength, BigDecimal pNewPrecision,
                                           BigDecimal pNewScale, String pNewDefault)
        throws Exception
    {
        // The new name must stay shorter than the driver's maximum column name length reported by
        // the connection metadata.
        int nMaxColumnNameLength = dbAccess.getConnection().getMetaData().getMaxColumnNameLength();

        if (pNewName.length() >= nMaxColumnNameLength)
        {
            throw new Exception("New column name is too long!");
        }

        // These four flags record how far the change has got, so the catch block undoes exactly
        // the completed steps, in reverse order.
        boolean bDrop = false;
        boolean bRename = false;
        boolean bAdd = false;
        boolean bDropColumn = false;

        // Unquoted names serve the metadata lookups, while the given names go into the DDL.
        String sSchema = DBAccess.removeQuotes(pSchema);
        String sTable = DBAccess.removeQuotes(pTable);

        // get old constraint definitions
        Key oldPK = getPK(sSchema, sTable);
        List<Key> lUniqueKeys = getUKs(sSchema, sTable);
        List<ForeignKey> lFK = getFKs(sSchema, sTable);

        // store contraints for rollback
        Key defekterFuchs = null;
        List<Object[]> lFofos = new ArrayUtil<Object[]>();
        List<Key> lDrops = new ArrayUtil<Key>();
        List<ForeignKey> lDropFKs = new ArrayUtil<ForeignKey>();

        // prepare name of temp column
        String sTemp = pOldName;

        try
        {
            // If the column is part of the primary key, foreign keys of other tables that
            // reference this table are collected for restoring, and then the primary key is
            // dropped.
            if (oldPK != null &&
                ArrayUtil.indexOf((String[])BeanUtil.toArray(oldPK.getColumns(),
                    new String[oldPK.getColumns().length], "quotedName"), pOldName) >= 0)
            {
                // collect foreign keys of other tables, which reference this table
                List<Object[]> lTables = getTablesAndViews(null, null);
                for (int i = 0; i < lTables.size(); i++)
                {
                    Object[] line = lTables.get(i);
                    // Every table in every schema is scanned, one foreign key query per table.
                    List<ForeignKey> lForeignKeys = getFKs(DBAccess.removeQuotes(((Name)line[0]).getRealName()),
                        DBAccess.removeQuotes(((Name)line[1]).getRealName()));
                    for (int j = 0; j < lForeignKeys.size(); j++)
                    {
                        ForeignKey key = lForeignKeys.get(j);

                        // A reference is recognised by comparing the referenced table name with
                        // pTable.
                        if (key.getPKTable().getName().equals(pTable))
                        {
                            lFofos.add(new Object[] { line[0], line[1], key });
                        }
                    }
                }

                dropPK(pSchema, pTable, oldPK.getName());

                bDrop = true;

                defekterFuchs = oldPK;
            }

            // Unique keys that contain the column are dropped and remembered in lDrops for
            // restoring.
            if (lUniqueKeys != null && lUniqueKeys.size() > 0)
            {
                for (int x = 0; x < lUniqueKeys.size(); x++)
                {
                    Name[] realNames = lUniqueKeys.get(x).getColumns();

                    if (ArrayUtil.indexOf((String[])BeanUtil.toArray(realNames,
                        new String[realNames.length], "quotedName"), pOldName) >= 0)
                    {
                        // then UK must be deleted before first
                        dropUK(pSchema, pTable, lUniqueKeys.get(x).getName());

                        bDrop = true;
                        lDrops.add(lUniqueKeys.get(x));
                    }
                }
            }

            // This table's own foreign keys that contain the column are dropped and remembered in
            // lDropFKs.
            if (lFK != null && lFK.size() > 0)
            {
                for (int x = 0; x < lFK.size(); x++)
                {
                    ForeignKey fk = lFK.get(x);
                    Name[] realFKNames = fk.getFKColumns();

                    if (ArrayUtil.indexOf(
                        (String[])BeanUtil.toArray(realFKNames, new String[realFKNames.length],
                            "quotedName"), pOldName) >= 0)
                    {
                        // then FK must be deleted before!
                        dropFK(pSchema, pTable, fk.getFKName());

                        bDrop = true;
                        lDropFKs.add(fk);
                    }
                }
            }

            // by changing an autoincrement column the autoincrement must be deactivated
            Boolean bAutoincrement = pNewAutoIncrement;

            // rename original column to temp
            if (pOldName.equals(pNewName))
            {
                // For an in-place type change the old column is moved aside: PRICE becomes
                // PRICE_VISIONX, cut to the maximum length and then quoted, so the new column can
                // take the original name.
                sTemp = DBAccess.removeQuotes(sTemp);
                sTemp = (sTemp + "_VISIONX");

                if (sTemp.length() > nMaxColumnNameLength)
                {
                    sTemp = sTemp.substring(0, nMaxColumnNameLength);
                }

                sTemp = dbAccess.quote(sTemp);

                renameColumn(pSchema, pTable, pNewName, sTemp);

                bRename = true;

                // If the old column had auto increment, the new one is first created without it;
                // changeColumnTypeAutoIncrement switches it on after the data has been copied.
                if (pOldAutoIncrement == true)
                {
                    bAutoincrement = Boolean.FALSE;
                }
            }

            // the column is created nullable, because the table may be filled
            addColumn(pSchema, pTable, pNewName, pNewType, Boolean.TRUE, bAutoincrement,
                pNewLength, pNewPrecision, pNewScale, pNewDefault);

            // bAdd is set only after the column exists, so the rollback drops it only in that
            // case.
            bAdd = true;

            // copy content from old to new column
            copyData(pSchema, pTable, oldPK, lUniqueKeys, sTemp, pNewName);

            // An old not-null rule is reapplied by changing the new column from nullable to not
            // nullable once every row holds a value.
            if (pOldNullable != null && pOldNullable == false)
            {
                // After that the not nullable constraint is set
                String sOldModifyColumn = sModifyColumn;

                // sModifyColumn is saved before this call and written back after it, so the field
                // holds the same template afterwards even if the call replaced it.
                changeColumnType(pSchema, pTable, pNewName, pNewType, pNewType, Boolean.TRUE,
                    pOldNullable, pNewAutoIncrement, pNewAutoIncrement, pNewLength, pNewLength,
                    pNewPrecision, pNewPrecision, pNewScale, pNewScale, pNewDefault, pNewDefault);

                // restore modify SQL
                sModifyColumn = sOldModifyColumn;
            }

            // restore comment for column
            String sRemarks = getColumnComment(sSchema, sTable, DBAccess.removeQuotes(sTemp));

            // The comment is read from the temporary column, which is the old name when the names
            // differ, and copied to the new column.
            if (sRemarks != null)
            {
                setColumnComment(pSchema, pTable, pNewName, sRemarks);
            }

            // now dropping old column
            dropColumn(pSchema, pTable, sTemp);

            // From here the old column is gone, so the rollback can no longer drop the new column
            // and renames it back instead.
            bDropColumn = true;

            if (pOldName.equals(pNewName))
            {
                // Auto increment is switched on afterwards only when it was suppressed while
                // adding the column.
                if (bAutoincrement.equals(pNewAutoIncrement) == false)
                {
                    changeColumnTypeAutoIncrement(pSchema, pTable, pNewName, pNewType, pNewType, pOldNullable, pOldNullable,
                        bAutoincrement, pNewAutoIncrement, pNewLength, pNewLength,
                        pNewPrecision, pNewPrecision, pNewScale, pNewScale,
                        pNewDefault, pNewDefault);
                }
            }

            // For a rename, the remembered keys are changed so that the column's slot holds the
            // new name before they are recreated.
            if (!pOldName.equals(pNewName))
            {
                Name nName = new Name(DBAccess.removeQuotes(pNewName), pNewName);

                if (defekterFuchs != null)
                {
                    Name[] pkValues = defekterFuchs.getColumns();
                    // ArrayUtil.indexOf on the quoted names finds the slot, and the Key's own
                    // column array is modified in place.
                    defekterFuchs.getColumns()[ArrayUtil.indexOf((String[])BeanUtil.toArray(pkValues,
                        new String[pkValues.length], "quotedName"), pOldName)] = nName;
                }

                for (int i = 0; i < lDrops.size(); i++)
                {
                    Name[] ukValues = lDrops.get(i).getColumns();
                    lDrops.get(i).getColumns()[ArrayUtil.indexOf((String[])BeanUtil.toArray(ukValues,
                        new String[ukValues.length], "quotedName"), pOldName)] = nName;
                }

                for (int i = 0; i < lDropFKs.size(); i++)
                {
                    Name[] fkValues = lDropFKs.get(i).getFKColumns();
                    lDropFKs.get(i).getFKColumns()[ArrayUtil.indexOf((String[])BeanUtil.toArray(fkValues,
                        new String[fkValues.length], "quotedName"), pOldName)] = nName;
                }
            }

            // restore constraints
            restoreConstraints(pSchema, pTable, defekterFuchs, lDrops, lDropFKs, lFofos);
        }
        catch (Exception ex)
        {
            // repair depend on current state
            if (bDropColumn == true)
            {
                // Once the old column is dropped the data exists only in the new column, so a
                // rename is undone by renaming back, and the constraints are restored.
                if (!pOldName.equals(pNewName))
                {
                    // rename new Column to old
                    renameColumn(pSchema, pTable, pNewName, pOldName);
                }

                restoreConstraints(pSchema, pTable, defekterFuchs, lDrops, lDropFKs, lFofos);
            }
            else
            {
                // Earlier failures are undone in reverse: drop the added column, move the
                // temporary column back to the original name, then add the dropped keys again.
                if (bAdd == true)
                {
                    // drop new Column
                    dropColumn(pSchema, pTable, pNewName);
                }

                if (bRename == true && pOldName.equals(pNewName))
                {
                    // rename temp Column to old
                    renameColumn(pSchema, pTable, sTemp, pNewName);
                }

                if (bDrop == true)
                {
                    // must be restored the old constraints
                    restoreConstraints(pSchema, pTable, defekterFuchs, lDrops, lDropFKs, lFofos);
                }
            }

            // The original exception is rethrown after the repair steps.
            throw ex;
        }
    }

    /**
     * Restore old table constraints.
     *
     * @param pSchema
     *            The schema name.
     * @param pTable
     *            The table name.
     * @param pPK
     *            The primary key.
     * @param plUKs
     *            The unique keys.
     * @param plFKs
     *            The foreign keys.
     * @param plFofos
     *            List of foreign keys of other tables (schema, table, foreign key)
     * @throws Exception
     *             if any error occurs.
     */
    private void restoreConstraints(String pSchema, String pTable, Key pPK, List<Key> plUKs,
                                    List<ForeignKey> plFKs, List<Object[]> plFofos)
        throws Exception
    {
        // The primary key comes first, because the collected foreign keys of other tables
        // reference it; unique keys and this table's foreign keys follow.
        if (pPK != null)
        {
            addPK(pSchema, pTable, pPK);
        }

        for (int x = 0; x < plFofos.size(); x++)
        {
            Object[] ark = plFofos.get(x);
            // Each entry holds schema Name, table Name and the ForeignKey, and the key is added to
            // that other table using the quoted names.
            addFK(((Name)ark[0]).getQuotedName(), ((Name)ark[1]).getQuotedName(), (ForeignKey)ark[2]);
        }

        for (int x = 0; x < plUKs.size(); x++)
        {
            addUK(pSchema, pTable, plUKs.get(x));
        }

        for (int x = 0; x < plFKs.size(); x++)
        {
            addFK(pSchema, pTable, plFKs.get(x));
        }
    }

    /**
     * Copies the data from a column of one table to a column of another table.
     *
     * @param pSchema1
     *            The source schema name.
     * @param pTable1
     *            The source table name.
     * @param pTable1From
     *            The source column name.
     * @param pTable1Keys
     *            The source table key columns.
     * @param pSchema2
     *            The target schema name.
     * @param pTable2
     *            The target table name.
     * @param pTable2To
     *            The target column name.
     * @param pTable2Keys
     *            The target table key columns.
     * @throws Exception
     *             if any error occurs.
     */
    public void copyData(String pSchema1, String pTable1, String pTable1From, String[] pTable1Keys,
                         String pSchema2, String pTable2, String pTable2To, String[] pTable2Keys)
        throws Exception
    {
        // Builds one correlated UPDATE. Source A.x, target B.y and key K give UPDATE S.B t SET y =
        // (SELECT x FROM S.A f WHERE f.K = t.K), with the schema in quoted form.
        StringBuilder sSQL = new StringBuilder("UPDATE " + concatWithSchema(pSchema2, pTable2) +
            " t SET " + pTable2To + " = (SELECT " + pTable1From + " FROM " +
            concatWithSchema(pSchema1, pTable1) + " f WHERE ");

        // The key arrays pair up by index and must have equal length. Target rows without a source
        // match get null from the subquery.
        for (int x = 0; x < pTable1Keys.length; x++)
        {
            if (x > 0)
            {
                sSQL.append(" AND ");
            }

            sSQL.append("f.");
            sSQL.append(pTable1Keys[x]);
            sSQL.append(" = t.");
            sSQL.append(pTable2Keys[x]);
        }

        sSQL.append(")");

        dbAccess.executeStatement(sSQL.toString());
    }

    /**
     * Copies the data from the old column to the new column.
     *
     * @param pSchemaName
     *            The schema name.
     * @param pTableName
     *            The table name for which the columns should be copied.
     * @param pKey
     *            The primary key for the table.
     * @param plUKs
     *            The unique keys for the table.
     * @param pSourceColumnName
     *            The source columns which data should be copied.
     * @param pTargetColumnName
     *            The target columns which data will be set.
     * @throws Exception
     *             if any error occurs.
     */
    public void copyData(String pSchemaName, String pTableName, Key pKey, List<Key> plUKs,
                         String pSourceColumnName, String pTargetColumnName)
        throws Exception
    {
        // copyTransformAndDropColumn uses this to move values from the temporary column into the
        // new one, row by row through DBAccess fetch and update.
        String sTable = concatWithSchema(pSchemaName, pTableName);

        ServerMetaData smd = new ServerMetaData();
        ServerColumnMetaData[] colMetaDataLst = dbAccess.getColumnMetaData(
            sTable, null, null, "1=2", null);

        // Rows are identified by the primary key, otherwise by the first unique key, otherwise by
        // all columns together.
        if (pKey != null)
        {
            smd.setPrimaryKeyColumnNames(pKey.getColumns());
        }
        else
            if (plUKs != null && plUKs.size() > 0)
            {
                // use the first unique key
                smd.setPrimaryKeyColumnNames(plUKs.get(0).getColumns());
            }
            else
            {
                // without key, all columns are used as key
                Name[] names = new Name[colMetaDataLst.length];
                for (int a = 0, n = colMetaDataLst.length; a < n; a++)
                {
                    names[a] = colMetaDataLst[a].getColumnName();
                }

                smd.setPrimaryKeyColumnNames(names);
            }

        int nSourcePos = -1;
        int nTargetPos = -1;
        int nCnt = 0;

        // check, if this is quoted
        String sSourceColumnName = pSourceColumnName;
        // Unquoted names are uppercased before they are compared with the metadata's unquoted
        // names, so price matches PRICE; quoted names are compared with the quoted form.
        boolean bQuoted1 = DBAccess.isQuoted(pSourceColumnName);

        if (!bQuoted1)
        {
            sSourceColumnName = sSourceColumnName.toUpperCase();
        }

        String sTargetColumnName = pTargetColumnName;
        boolean bQuoted2 = DBAccess.isQuoted(pTargetColumnName);

        if (!bQuoted2)
        {
            sTargetColumnName = sTargetColumnName.toUpperCase();
        }

        // mark source column, target column and key columns for the update
        for (int x = 0; x < colMetaDataLst.length; x++)
        {
            String sCol = colMetaDataLst[x].getColumnName().getQuotedName();
            String sColReal = colMetaDataLst[x].getColumnName().getName();

            // Only the source, target and key columns are added to the metadata and marked
            // writable, so the fetch reads just these and the update writes just these.
            if ((bQuoted1 && sCol.equals(sSourceColumnName)) ||
                (!bQuoted1 && sColReal.equals(sSourceColumnName)) ||
                (bQuoted2 && sCol.equals(sTargetColumnName)) ||
                (!bQuoted2 && sColReal.equals(sTargetColumnName)) ||
                ArrayUtil.indexOf(smd.getPrimaryKeyColumnNames(),
                    colMetaDataLst[x].getName()) >= 0)
            {
                colMetaDataLst[x].setWritable(true);
                smd.addServerColumnMetaData(colMetaDataLst[x]);
                nCnt++;

                // Positions count only the added columns, in table order. With columns ID (key), A
                // and B, source A and target B, nSourcePos is 1 and nTargetPos is 2.
                if ((bQuoted1 && sCol.equals(sSourceColumnName)) ||
                    (!bQuoted1 && sColReal.equals(sSourceColumnName)))
                {
                    nSourcePos = nCnt - 1; // 0-based!
                }
                else
                    if ((bQuoted2 && sCol.equals(sTargetColumnName)) ||
                        (!bQuoted2 && sColReal.equals(sTargetColumnName)))
                    {
                        nTargetPos = nCnt - 1; // 0-based!
                    }
            }
        }

        // Both columns must appear in the table metadata; otherwise an exception is thrown before
        // any row is fetched.
        if (nSourcePos == -1)
        {
            throw new Exception("Source column " + pSourceColumnName + " not found in MetaData of " +
                pSchemaName + "." + pTableName + " !");
        }
        else
            if (nTargetPos == -1)
            {
                throw new Exception("Target column " + pTargetColumnName +
                    " not found in MetaData of " + pSchemaName + "." + pTableName + " !");
            }

        // build column list
        String[] colNames = new String[nCnt];
        // The fetch column list holds the quoted names in the order the columns were added,
        // matching the positions computed above.
        BeanUtil.toArray(smd.getServerColumnMetaData(), colNames, "quotedName");

        int nCount = 0;

        do
        {
            // Fetches pages of 1000 rows from offset nCount. 2500 rows take three fetches at 0,
            // 1000 and 2000, the last returning 500 rows plus the null end marker.
            List<Object[]> data = dbAccess.fetch(smd, null, colNames, sTable, null, null, null, null,
                nCount, 1000);

            int nLast = data.size();

            // a null entry marks the end of the data
            if (data.get(nLast - 1) == null)
            {
                // Removing the marker from the count and setting nCount to -1 ends the do-while
                // after this page has been written.
                nLast--;
                nCount = -1;
            }
            else
            {
                nCount = nCount + nLast;
            }

            for (int x = 0; x < nLast; x++)
            {
                Object[] oDO = data.get(x);
                // The clone becomes the new row while the original is passed as old values, so the
                // update finds the row by its old key values and writes the copied value.
                Object[] clonedataSet = oDO.clone();

                // save source value to target value
                clonedataSet[nTargetPos] = clonedataSet[nSourcePos];

                dbAccess.update(sTable, smd, oDO, clonedataSet);
            }
        }
        while (nCount >= 0);
    }

    /**
     * Renames a column.<br>
     * Override this method if the DB doesn't support this generic SQL command.
     *
     * @param pSchema
     *            The schema name.
     * @param pTableName
     *            The table name.
     * @param pOldColumnName
     *            The old column name.
     * @param pNewColumnName
     *            The new column name.
     * @throws Exception
     *             if an I/O or SQL error occurs.
     * @see #copyTransformAndDropColumn(String, String, String, String, String, Boolean, Boolean, Boolean, BigDecimal, BigDecimal, BigDecimal, String)
     * @see #copyAndDropTable(String, String, String, String)
     */
    protected void renameColumnIntern(String pSchema, String pTableName, String pOldColumnName,
                                      String pNewColumnName) throws Exception
    {
        // Both column names go in as given and unqualified. renameColumn catches an SQLException
        // from here and falls back to copy and drop.
        String sSQL = sRenameColumn.replace("@TABLE_NAME",
            concatWithSchema(pSchema, pTableName)).replace("@OLD_COLUMN_NAME", pOldColumnName).replace(
            "@NEW_COLUMN_NAME", pNewColumnName);

        dbAccess.executeStatement(sSQL);

        dbAccess.clearOwnMetaData();
    }

    /**
     * Export the database structure (tables, views) to a file
     *
     * @param pFile
     *            The file to create.
     * @param pSchema
     *            The schema-name to export.
     * @param pDetailed
     *            <code>true</code> exports all jdbc structure data, <code>false</code> exports only name and comment.
     * @throws Exception
     *             if an I/O error occurs.
     */
    public void exportStructureXML(File pFile, String pSchema, boolean pDetailed)
        throws Exception
    {
        FileOutputStream fos = null;

        try
        {
            // The file stream is opened here and closed in the finally block; the stream overload
            // writes without closing it.
            fos = new FileOutputStream(pFile);
            exportStructureXML(fos, pSchema, pDetailed);
        }
        finally
        {
            CommonUtil.close(new Object[] { fos });
        }
    }

    /**
     * Export the database structure (tables, views) to a XML node.
     *
     * @param pSchema
     *            The schema-name to export.
     * @param pDetailed
     *            <code>true</code> exports all jdbc structure data, <code>false</code> exports only name and comment.
     * @return the export root node.
     * @throws Exception
     *             if an error occurs.
     */
    public XmlNode exportStructureXML(String pSchema, boolean pDetailed) throws Exception
    {
        // The compile hook runs first, and the base hook is empty. Own metadata is cleared before
        // any metadata is read for the export.
        compileInvalidObjects();

        getDBAccess().clearOwnMetaData();

        // node types: 1 = node, 2 = attribute
        XmlNode xmlRoot = new XmlNode("export");

        // A detailed export records driver, url and user on the root. importStructureXML compares
        // the driver to decide whether exported sql_type values are reused.
        if (pDetailed == true)
        {
            XmlNode xmlDriver = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "driver", xmlRoot);
            XmlNode xmlUrl = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "url", xmlRoot);
            XmlNode xmlUsername = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "username", xmlRoot);

            xmlDriver.setValue(dbAccess.getDriver());
            xmlUrl.setValue(dbAccess.getUrl());
            xmlUsername.setValue(dbAccess.getUsername());
        }

        XmlNode xmlTable;
        XmlNode xmlTableName;
        XmlNode xmlTableNameQuoted;
        XmlNode xmlTableComment;
        XmlNode xmlTablePK;
        XmlNode xmlTablePKColumns;
        XmlNode xmlTablePKColumn;
        XmlNode xmlTablePKColumnQuoted;
        XmlNode xmlTableFK;
        XmlNode xmlTableFKFKColumns;
        XmlNode xmlTableFKFKColumn;
        XmlNode xmlTableFKFKColumnQuoted;
        XmlNode xmlTableFKPKColumns;
        XmlNode xmlTableFKPKColumn;
        XmlNode xmlTableFKPKColumnQuoted;
        XmlNode xmlTableUK;
        XmlNode xmlTableUKColumns;
        XmlNode xmlTableUKColumn;
        XmlNode xmlTableUKColumnQuoted;
        XmlNode xmlTableColumn;
        XmlNode xmlTableColumnName;
        XmlNode xmlTableColumnNameQuoted;
        XmlNode xmlTableColumnType;
        XmlNode xmlTableColumnAutoInc;
        XmlNode xmlTableColumnNullable;
        XmlNode xmlTableColumnLength;
        XmlNode xmlTableColumnPrecision;
        XmlNode xmlTableColumnScale;
        XmlNode xmlTableColumnDefaultValue;
        XmlNode xmlTableColumnComment;

        XmlNode xmlView;
        XmlNode xmlViewName;
        XmlNode xmlViewNameQuoted;
        XmlNode xmlViewSource;

        // Uses the cached listing. Rows whose schema differs from pSchema in quoted form are
        // skipped.
        List<Object[]> lTables = getTablesAndViews(pSchema, null);
        Name nSchema;
        List<ForeignKey> lFKs;
        List<Key> lUKs;

        for (int i = 0; lTables != null && i < lTables.size(); i++)
        {
            Object[] oTable = lTables.get(i);
            nSchema = (Name)oTable[0];

            // create table only if equal with export schema name
            if (pSchema == null || nSchema.getQuotedName().equals(pSchema))
            {
                // Anything whose type is not TABLE, views included, goes to the view branch below.
                if (((String)oTable[2]).equals("TABLE"))
                {
                    xmlTable = new XmlNode(XmlNode.TYPE_NODE, "table", xmlRoot);

                    if (pDetailed == true)
                    {
                        // Names are written unquoted, with a separate *_quoted flag that the
                        // import reads to restore the quotes.
                        new XmlNode(XmlNode.TYPE_ATTRIBUTE, "schema", xmlTable).setValue(nSchema.isQuoted()
                            ? nSchema.getRealName()
                            : nSchema.getName());
                        new XmlNode(XmlNode.TYPE_ATTRIBUTE, "schema_quoted", xmlTable).setValue(
                            Boolean.toString(nSchema.isQuoted()));
                    }

                    xmlTableName = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", xmlTable);
                    xmlTableNameQuoted = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name_quoted", xmlTable);
                    xmlTableComment = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "comment", xmlTable);

                    Name nTable = (Name)oTable[1];

                    xmlTableName.setValue(nTable.isQuoted()
                        ? nTable.getRealName()
                        : nTable.getName());
                    xmlTableNameQuoted.setValue(Boolean.toString(nTable.isQuoted()));
                    xmlTableComment.setValue(getTableComment(nSchema.getRealName(),
                        nTable.getRealName()));

                    // Column type is written as the simple name of the data type class, so the
                    // import can map it back through getDataType.
                    ServerColumnMetaData[] smda = getColumns(nSchema.getRealName(),
                        nTable.getRealName());

                    for (int j = 0; smda != null && j < smda.length; j++)
                    {
                        xmlTableColumn = new XmlNode(XmlNode.TYPE_NODE, "column", xmlTable);
                        xmlTableColumnName = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", xmlTableColumn);
                        xmlTableColumnNameQuoted = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name_quoted",
                            xmlTableColumn);
                        xmlTableColumnType = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "type", xmlTableColumn);

                        if (pDetailed == true)
                        {
                            new XmlNode(XmlNode.TYPE_ATTRIBUTE, "sql_type", xmlTableColumn).setValue(
                                smda[j].getSQLTypeName());
                        }

                        xmlTableColumnAutoInc = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "auto_increment",
                            xmlTableColumn);
                        xmlTableColumnNullable = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "nullable",
                            xmlTableColumn);

                        xmlTableColumnLength = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "length",
                            xmlTableColumn);
                        xmlTableColumnPrecision = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "precision",
                            xmlTableColumn);
                        xmlTableColumnScale = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "scale", xmlTableColumn);

                        xmlTableColumnDefaultValue = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "defaultValue",
                            xmlTableColumn);
                        xmlTableColumnComment = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "comment",
                            xmlTableColumn);

                        Name nName = smda[j].getColumnName();

                        xmlTableColumnName.setValue(nName.isQuoted()
                            ? nName.getRealName()
                            : nName.getName());
                        xmlTableColumnNameQuoted.setValue(Boolean.toString(nName.isQuoted()));
                        xmlTableColumnType.setValue(smda[j].getDataType().getClass().getSimpleName());

                        // DECIMAL columns export precision and scale, TIMESTAMP columns only a
                        // positive scale, and every other type its precision as length.
                        if (smda[j].getTypeIdentifier() == Types.DECIMAL)
                        {
                            xmlTableColumnPrecision.setValue(smda[j].getPrecision() + "");
                            xmlTableColumnScale.setValue(smda[j].getScale() + "");
                        }
                        else
                            if (smda[j].getTypeIdentifier() == Types.TIMESTAMP)
                            {
                                if (smda[j].getScale() > 0)
                                {
                                    xmlTableColumnScale.setValue(String.valueOf(smda[j].getScale()));
                                }
                            }
                            else
                            {
                                xmlTableColumnLength.setValue(smda[j].getPrecision() + "");
                            }

                        xmlTableColumnAutoInc.setValue(Boolean.toString(smda[j].isAutoIncrement()));
                        xmlTableColumnNullable.setValue(Boolean.toString(smda[j].isNullable()));

                        // Defaults are written as getColumns produced them, string defaults
                        // already in single quotes, so an import can put them straight after
                        // DEFAULT.
                        Object oDefaultValue = smda[j].getDefaultValue();

                        if (oDefaultValue != null)
                        {
                            xmlTableColumnDefaultValue.setValue(oDefaultValue.toString());
                        }

                        // Each column triggers its own comment query against the database
                        // metadata.
                        xmlTableColumnComment.setValue(getColumnComment(nSchema.getRealName(),
                            nTable.getRealName(), nName.getRealName()));
                    }

                    // Key columns are written as name nodes under pk_columns, each carrying its
                    // own name_quoted flag.
                    Key pk = getPK(nSchema.getRealName(), nTable.getRealName());

                    if (pk != null)
                    {
                        xmlTablePK = new XmlNode(XmlNode.TYPE_NODE, "primary_key", xmlTable);
                        xmlTablePK.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", pk.getName()));

                        xmlTablePKColumns = new XmlNode(XmlNode.TYPE_NODE, "pk_columns", xmlTablePK);

                        Name[] columns = pk.getColumns();
                        Name column;

                        for (int j = 0; j < columns.length; j++)
                        {
                            column = columns[j];

                            // The name node is created without a parent and added after its value
                            // and flag are set.
                            xmlTablePKColumn = new XmlNode(XmlNode.TYPE_NODE, "name");

                            xmlTablePKColumnQuoted = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name_quoted",
                                xmlTablePKColumn);

                            xmlTablePKColumn.setValue(column.isQuoted()
                                ? column.getRealName()
                                : column.getName());
                            xmlTablePKColumnQuoted.setValue(Boolean.toString(column.isQuoted()));

                            xmlTablePKColumns.add(xmlTablePKColumn);
                        }
                    }

                    // Each foreign key records the referenced table and, in detailed mode, its
                    // schema; parseForeignKey reads the same attributes back.
                    lFKs = getFKs(nSchema.getRealName(), nTable.getRealName());

                    Name nPKTable;
                    ForeignKey fk;

                    for (int j = 0; lFKs != null && j < lFKs.size(); j++)
                    {
                        fk = lFKs.get(j);
                        nPKTable = fk.getPKTable();

                        xmlTableFK = new XmlNode(XmlNode.TYPE_NODE, "foreign_key", xmlTable);
                        xmlTableFK.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", fk.getFKName()));
                        xmlTableFK.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "pk_table",
                            nPKTable.isQuoted()
                                ? nPKTable.getRealName()
                                : nPKTable.getName()));
                        xmlTableFK.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "pk_table_quoted",
                            Boolean.toString(nPKTable.isQuoted())));

                        if (pDetailed == true)
                        {
                            Name nPKSchema = fk.getPKSchema();

                            xmlTableFK.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "pk_schema",
                                (nPKSchema.isQuoted()
                                    ? nPKSchema.getRealName()
                                    : nPKSchema.getName())));
                            xmlTableFK.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "pk_schema_quoted",
                                Boolean.toString(nPKSchema.isQuoted())));
                        }

                        xmlTableFKFKColumns = new XmlNode(XmlNode.TYPE_NODE, "fk_columns", xmlTableFK);

                        Name[] fkColumn = fk.getFKColumns();
                        Name nColumn;

                        for (int k = 0; k < fkColumn.length; k++)
                        {
                            nColumn = fkColumn[k];

                            xmlTableFKFKColumn = new XmlNode(XmlNode.TYPE_NODE, "name");
                            xmlTableFKFKColumnQuoted = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name_quoted",
                                xmlTableFKFKColumn);

                            xmlTableFKFKColumn.setValue(nColumn.isQuoted()
                                ? nColumn.getRealName()
                                : nColumn.getName());
                            xmlTableFKFKColumnQuoted.setValue(Boolean.toString(nColumn.isQuoted()));

                            xmlTableFKFKColumns.add(xmlTableFKFKColumn);
                        }

                        xmlTableFKPKColumns = new XmlNode(XmlNode.TYPE_NODE, "pk_columns", xmlTableFK);

                        Name[] pkColumn = fk.getPKColumns();

                        for (int k = 0; k < pkColumn.length; k++)
                        {
                            nColumn = pkColumn[k];

                            xmlTableFKPKColumn = new XmlNode(XmlNode.TYPE_NODE, "name");
                            xmlTableFKPKColumnQuoted = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name_quoted",
                                xmlTableFKPKColumn);

                            xmlTableFKPKColumn.setValue(nColumn.isQuoted()
                                ? nColumn.getRealName()
                                : nColumn.getName());
                            xmlTableFKPKColumnQuoted.setValue(Boolean.toString(nColumn.isQuoted()));

                            xmlTableFKPKColumns.add(xmlTableFKPKColumn);
                        }
                    }

                    lUKs = getUKs(nSchema.getRealName(), nTable.getRealName());

                    Key uk;

                    for (int j = 0; lUKs != null && j < lUKs.size(); j++)
                    {
                        uk = lUKs.get(j);

                        xmlTableUK = new XmlNode(XmlNode.TYPE_NODE, "unique_key", xmlTable);
                        xmlTableUK.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", uk.getName()));
                        xmlTableUKColumns = new XmlNode(XmlNode.TYPE_NODE, "uk_columns", xmlTableUK);

                        Name[] nColumns = uk.getColumns();
                        Name column;

                        for (int k = 0; k < nColumns.length; k++)
                        {
                            column = nColumns[k];

                            xmlTableUKColumn = new XmlNode(XmlNode.TYPE_NODE, "name");

                            xmlTableUKColumnQuoted = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name_quoted",
                                xmlTableUKColumn);

                            xmlTableUKColumn.setValue(column.isQuoted()
                                ? column.getRealName()
                                : column.getName());
                            xmlTableUKColumnQuoted.setValue(Boolean.toString(column.isQuoted()));

                            xmlTableUKColumns.add(xmlTableUKColumn);
                        }
                    }

                    formatExportTable(nTable, xmlTable);
                }
                else
                {
                    xmlView = new XmlNode(XmlNode.TYPE_NODE, "view", xmlRoot);

                    if (pDetailed == true)
                    {
                        new XmlNode(XmlNode.TYPE_ATTRIBUTE, "schema", xmlView).setValue(nSchema.isQuoted()
                            ? nSchema.getRealName()
                            : nSchema.getName());
                        new XmlNode(XmlNode.TYPE_ATTRIBUTE, "schema_quoted", xmlView).setValue(
                            Boolean.toString(nSchema.isQuoted()));
                    }

                    xmlViewName = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", xmlView);
                    xmlViewNameQuoted = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name_quoted", xmlView);
                    xmlViewSource = new XmlNode(XmlNode.TYPE_NODE, "source", xmlView);

                    Name nView = (Name)oTable[1];

                    xmlViewName.setValue(nView.isQuoted()
                        ? nView.getRealName()
                        : nView.getName());
                    xmlViewNameQuoted.setValue(Boolean.toString(nView.isQuoted()));
                    // The view source is the text from the listing, with the schema prefix already
                    // removed.
                    xmlViewSource.setValue((String)oTable[4]);

                    formatExportView(nView, xmlView);
                }
            }
        }

        return xmlRoot;
    }

    /**
     * Export the database structure (tables, views) to a XML output
     * stream.<br>
     * Output stream won't be closed!
     *
     * @param pOutputStream
     *            The export stream (won't be closed!)
     * @param pSchema
     *            The schema-name to export (source)
     * @param pDetailed
     *            <code>true</code> exports all jdbc structure data, <code>false</code> exports only name and comment.
     * @throws Exception
     *             if an I/O error occurs.
     */
    public void exportStructureXML(OutputStream pOutputStream, String pSchema, boolean pDetailed)
        throws Exception
    {
        XmlWorker xmlWorker = new XmlWorker();
        // Indentation of three is used for the written XML; the stream stays open for the caller.
        xmlWorker.setIndentation(3);
        xmlWorker.write(pOutputStream, exportStructureXML(pSchema, pDetailed));
    }

    /**
     * A hook for formatting the export of a single table. The default implementation
     * does nothing.
     *
     * @param pTableName
     *            The name of the table to format
     * @param pTableNode
     *            The export xml node to format.
     * @see #exportStructureXML(OutputStream, String, boolean)
     */
    protected void formatExportTable(Name pTableName, XmlNode pTableNode)
    {
    }

    /**
     * A hook for formatting the export of a single view. The default implementation
     * does nothing.
     *
     * @param pViewName
     *            The name of the view to format.
     * @param pViewNode
     *            The export xml node to format.
     * @see #exportStructureXML(OutputStream, String, boolean)
     */
    protected void formatExportView(Name pViewName, XmlNode pViewNode)
    {
    }

    /**
     * Format the SQL Source of a view for export.
     *
     * @param pSource
     *            SQL-Source
     * @return formatted SQL-Source
     */
    protected String formatView(String pSource)
    {
        try
        {
            // A lowercase copy with tabs and line breaks turned into spaces is used only to find
            // the first "select ". The kept text is cut from the original, which has the same
            // length, so CREATE VIEW V AS plus a line break plus SELECT is cut at SELECT.
            if (!StringUtil.isEmpty(pSource))
            {
                String sSource = pSource.toLowerCase().replace('\t', ' ').replace('\r', ' ').replace(
                    '\n', ' ');
                int nIndex = sSource.indexOf("select ");

                if (nIndex >= 0)
                {
                    pSource = pSource.substring(nIndex);
                }

                // JSqlParser parses the text. A parse failure reaches the outer catch, which
                // returns the text already cut at select.
                Statement stmt = CCJSqlParserUtil.parse(pSource);
                // The parsed statement is walked with TableNameUpperCaser, bound to this instance,
                // before it is printed.
                TablesNamesFinder tablesNamesFinder = new TableNameUpperCaser(this);
                tablesNamesFinder.getTableList(stmt);

                try
                {
                    // The SqlFormatter output replaces the source. If formatting fails, the
                    // parser's own rendering of the statement is used instead.
                    pSource = SqlFormatter.of("sql").format(stmt.toString());
                }
                catch (Exception e1)
                {
                    // the formatter may fail, use the unformatted statement
                    pSource = stmt.toString();
                }
            }
        }
        catch (Exception ex)
        {
            logger.info(new Object[] { ex });
        }

        return pSource;
    }

    /**
     * Export the database data (tables) to a file
     *
     * @param pFile
     *            The file to create.
     * @param pSchema
     *            The schema-name to export (source)
     * @param pTableNames
     *            The tables to export.
     * @throws Exception
     *             if an I/O error occurs.
     */
    public void exportData(File pFile, String pSchema, String[] pTableNames) throws Exception
    {
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(pFile);
            exportData(fos, pSchema, pTableNames);
        }
        finally
        {
            CommonUtil.close(new Object[] { fos });
        }
    }

    /**
     * Export the database data (tables) to a output stream.<br>
     * Output stream won't be closed!
     *
     * @param pOutputStream
     *            The export stream (won't be closed!).
     * @param pSchema
     *            The schema-name to export (source).
     * @param pTableNames
     *            The tables to export.
     * @throws Exception
     *             if an I/O error occurs.
     */
    public void exportData(OutputStream pOutputStream, String pSchema, String[] pTableNames)
        throws Exception
    {
        UniversalSerializer us = new UniversalSerializer();
        DataOutputStream dos = new DataOutputStream(pOutputStream);
        // Stream layout read back by importData and getTablesFromData: version string, then for
        // each table the schema Name, the table Name, one bean per row and a null, and a final
        // null after the last table.
        us.write(dos, "1.0");

        // Uses the cached listing of pSchema.
        List<Object[]> lTables = getTablesAndViews(pSchema, null);

        Object[] oTable;
        Name nSchema;
        Name nTable;

        for (int i = 0; lTables != null && i < lTables.size(); i++)
        {
            oTable = lTables.get(i);

            nSchema = (Name)oTable[0];

            if (((String)oTable[2]).equals("TABLE"))
            {
                nTable = (Name)oTable[1];

                // check table
                if (canExportTable(nTable) == true)
                {
                    // export table only if is included
                    if (pSchema == null || nSchema.getQuotedName().equals(pSchema))
                    {
                        // A null or empty filter exports every table; otherwise a table is
                        // included when the filter lists its quoted or its plain name.
                        if (pTableNames == null || pTableNames.length == 0 ||
                            ArrayUtil.indexOf(pTableNames, nTable.getQuotedName()) >= 0 ||
                            ArrayUtil.indexOf(pTableNames, nTable.getName()) >= 0)
                        {
                            us.write(dos, nSchema);
                            us.write(dos, nTable);
                            logger.debug(new Object[] { "exportData::", nTable.getName(), "::",
                                                        nTable.isQuoted() });

                            // A fresh storage is created per table, without link references,
                            // defaults, allowed values or metadata caching, and with lazy fetch
                            // enabled.
                            DBStorage dbs = new DBStorage();
                            dbs.setDBAccess(dbAccess);
                            dbs.setAutoLinkReference(false);
                            dbs.setDefaultValue(false);
                            dbs.setAllowedValues(false);
                            dbs.setLazyFetchEnabled(true);
                            // The given schema wins; otherwise the listed table's own schema is
                            // used in quoted form.
                            String sTableSchema = pSchema != null ? pSchema : (nSchema != null ? nSchema.getQuotedName() : null);
                            dbs.setWritebackTable(concatWithSchema(sTableSchema, nTable.getQuotedName()));
                            dbs.setMetaDataCacheOption(MetaDataCacheOption.Off);

                            try
                            {
                                // If opening with the quoted table name fails, the plain name is
                                // tried once; a second failure propagates and ends the export.
                                dbs.open();
                            }
                            catch (DataSourceException e)
                            {
                                // try it second time with unquoted name
                                dbs.setWritebackTable(concatWithSchema(sTableSchema, nTable.getName()));

                                dbs.open();
                            }

                            try
                            {
                                int nStart = 0;

                                String[] saPropertyNames = null;
                                List<IBean> lBeans;
                                Object oValue;

                                do
                                {
                                    // Fetches 1000 beans from offset nStart. The loop ends when
                                    // the returned list implements IAllFetched, which marks the
                                    // last page.
                                    lBeans = dbs.fetchBean(null, null, nStart, 1000);

                                    String sName;
                                    IBean bean;

                                    for (Iterator<IBean> itBeans = lBeans.iterator(); itBeans.hasNext();)
                                    {
                                        bean = itBeans.next();

                                        // Property names are taken once from the first bean and
                                        // reused for every row of this table.
                                        if (saPropertyNames == null)
                                        {
                                            saPropertyNames = bean.getBeanType().getPropertyNames();
                                        }

                                        for (int a = 0, n = saPropertyNames.length; a < n; a++)
                                        {
                                            sName = saPropertyNames[a];

                                            oValue = bean.get(sName);

                                            // File handles are replaced by their byte content
                                            // before writing, so the stream carries the data
                                            // itself.
                                            if (oValue instanceof IFileHandle)
                                            {
                                                bean.put(sName, BinaryDataType.getContent(oValue));
                                            }
                                        }

                                        us.write(dos, bean);

                                        for (int a = 0, n = saPropertyNames.length; a < n; a++)
                                        {
                                            sName = saPropertyNames[a];

                                            oValue = bean.get(sName);

                                            if (oValue instanceof byte[])
                                            {
                                                // Free binary content, because it might be storing vast amounts of data.
                                                bean.put(sName, null);
                                            }
                                        }
                                    }

                                    nStart = nStart + lBeans.size();
                                }
                                while ((lBeans instanceof IAllFetched) == false);
                            }
                            finally
                            {
                                // The storage is closed even when a fetch or write fails.
                                dbs.close();
                            }

                            // end of table data
                            us.write(dos, null);
                        }
                    }
                }
                else
                {
                    logger.debug(new Object[] { "Don't export table ", nTable, " (ignored)!" });
                }
            }
        }

        // export finished
        us.write(dos, null);
    }

    /**
     * Import the data for the database objects (tables) from a file.
     *
     * @param pFile
     *            The file to import.
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter for the source schema.
     * @param pTableFilter
     *            The filter for the tables (possible quoted names).
     * @throws Exception
     *             if an I/O error occurs.
     * @see #importData(InputStream, String, String, String[])
     */
    public void importData(File pFile, String pImportToSchema, String pSchemaFilter,
                           String[] pTableFilter) throws Exception
    {
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(pFile);
            // This overload skips compileInvalidObjects, unlike the stream overloads, and imports
            // with the referencing constraints disabled.
            importData(fis, pImportToSchema, pSchemaFilter, pTableFilter, null, false);
        }
        finally
        {
            CommonUtil.close(new Object[] { fis });
        }
    }

    /**
     * Import the data for the database objects (tables) from a input stream.<br>
     * Input stream won't be closed!
     *
     * @param pInputStream
     *            The init stream (won't be closed!).
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter for the source schema.
     * @param pTableFilter
     *            The filter for the tables (possible quoted names).
     * @throws Exception
     *             if an I/O error occurs.
     * @see #importData(InputStream, String, String, String[], OutputStream, boolean)
     */
    public void importData(InputStream pInputStream, String pImportToSchema, String pSchemaFilter,
                           String[] pTableFilter) throws Exception
    {
        compileInvalidObjects();

        importData(pInputStream, pImportToSchema, pSchemaFilter, pTableFilter, null, false);
    }

    /**
     * Import the data for the database objects (tables) from a input stream.<br>
     * Input stream won't be closed!
     *
     * @param pInputStream
     *            The init stream (won't be closed!).
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter for the source schema.
     * @param pTableFilter
     *            The filter for the tables (possible quoted names).
     * @param pVieworOutputStream
     *            The view-stream (won't be closed!), if data should be written instead of imported.
     * @throws Exception
     *             if an I/O error occurs.
     * @see #importData(InputStream, String, String, String[], OutputStream, boolean)
     */
    public void importData(InputStream pInputStream, String pImportToSchema, String pSchemaFilter,
                           String[] pTableFilter, OutputStream pVieworOutputStream)
        throws Exception
    {
        compileInvalidObjects();

        importData(pInputStream, pImportToSchema, pSchemaFilter, pTableFilter, pVieworOutputStream, false);
    }

    /**
     * Import the data for the database objects (tables) from a input stream.<br>
     * Input stream won't be closed!<br>
     * The constraints of tables referencing imported tables are disabled during the import.
     *
     * @param pInputStream
     *            The init stream (won't be closed!).
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter for the source schema.
     * @param pTableFilter
     *            The filter for the tables (possible quoted names).
     * @param pVieworOutputStream
     *            The view-stream (won't be closed!), if data should be written instead of imported.
     * @param pWithoutConstraints
     *            true imports the data without disable of table constraints.
     * @throws Exception
     *             if an I/O error occurs.
     */
    public void importData(InputStream pInputStream, String pImportToSchema, String pSchemaFilter,
                           String[] pTableFilter, OutputStream pVieworOutputStream,
                           boolean pWithoutConstraints)
        throws Exception
    {
        ArrayUtil<String> auMessages = new ArrayUtil<String>();

        // A null or empty table filter means every table in the stream is imported.
        boolean bAll = (pTableFilter == null || pTableFilter.length == 0);
        boolean lowerCaseDatabase = isLowerCaseDatabase();

        getDBAccess().clearOwnMetaData();

        UniversalSerializer us = new UniversalSerializer();
        DataInputStream dis = new DataInputStream(pInputStream);

        // read the version
        us.read(dis);

        ArrayUtil<String[]> auDisableConstraints = new ArrayUtil<String[]>();

        // Constraints are disabled only for a real import that asks for it; a view stream or
        // pWithoutConstraints skips the whole step.
        if (pVieworOutputStream == null && pWithoutConstraints == false)
        {
            // Every table in every schema is checked for foreign keys that point into the import:
            // the referenced schema must match pImportToSchema when it is given, and the
            // referenced table must pass the filter.
            List<Object[]> lTables = getTablesAndViews(null, null);

            // disable constraints of tables, which reference imported tables
            for (int i = 0; i < lTables.size(); i++)
            {
                Object[] oTable = lTables.get(i);
                Name nTableSchema = (Name)oTable[0];
                Name nTable = (Name)oTable[1];

                if (((String)oTable[2]).equals("TABLE"))
                {
                    if (canImportTableData(nTable))
                    {
                        List<ForeignKey> lFKs = getFKs(nTableSchema.getRealName(), nTable.getRealName());

                        boolean bReferences = false;

                        for (int j = 0; j < lFKs.size() && bReferences == false; j++)
                        {
                            ForeignKey fk = lFKs.get(j);
                            Name nRemoteTableSchema = fk.getPKSchema();
                            Name nRemoteTable = fk.getPKTable();

                            if ((pImportToSchema == null ||
                                (pImportToSchema != null && DBAccess.removeQuotes(pImportToSchema).equals(
                                    nRemoteTableSchema.getRealName()))) && (bAll == true ||
                                    ArrayUtil.indexOf(pTableFilter, nRemoteTable.getQuotedName()) >= 0 ||
                                    ArrayUtil.indexOf(pTableFilter, nRemoteTable.getName()) >= 0))
                            {
                                bReferences = true;
                            }
                        }

                        if (bReferences == true)
                        {
                            // Quoted names are rebuilt with quoteAlways, and unquoted table names
                            // are lowercased on a lowercase database.
                            String sQuotedSchema = nTableSchema.getRealName();
                            if (nTableSchema.isQuoted())
                            {
                                sQuotedSchema = DBAccess.quoteAlways(nTableSchema.getRealName());
                            }

                            String sQuotedTableName = nTable.getName();
                            if (nTable.isQuoted())
                            {
                                sQuotedTableName = DBAccess.quoteAlways(nTable.getRealName());
                            }
                            else
                                if (lowerCaseDatabase)
                                {
                                    sQuotedTableName = sQuotedTableName.toLowerCase();
                                }

                            auDisableConstraints.add(new String[] { sQuotedSchema, sQuotedTableName });
                        }
                    }
                    else
                    {
                        logger.debug(new Object[] { "Don't import data for table ", nTable,
                                                    " (ignored)!" });
                    }
                }
            }

            // All constraints are disabled before the first row is read, and the finally block
            // below enables exactly these tables again.
            for (int i = 0; i < auDisableConstraints.size(); i++)
            {
                String[] sa = auDisableConstraints.get(i);

                disableTableConstraints(sa[0], sa[1]);
            }
        }

        try
        {
            // A null read where a table should start ends the loop; it is the final marker written
            // by exportData.
            Name nSchema = (Name)us.read(dis);
            int nTableCount = 0;

            // loop per table
            while (nSchema != null)
            {
                Name nTable = (Name)us.read(dis);

                // The data hook is asked per table. A refused table is still read past, so the
                // stream stays aligned for the next table.
                boolean bTransfer = canImportTableData(nTable);

                nTableCount++;

                String sQuotedSchema = nSchema.getName();
                if (nSchema.isQuoted())
                {
                    sQuotedSchema = DBAccess.quoteAlways(nSchema.getRealName());
                }

                String sQuotedTableName = nTable.getName();
                if (nTable.isQuoted())
                {
                    sQuotedTableName = DBAccess.quoteAlways(nTable.getRealName());
                }
                else
                    if (lowerCaseDatabase)
                    {
                        sQuotedTableName = sQuotedTableName.toLowerCase();
                    }

                // transfer table only if filter is correct (or no filter set) and flag is set
                if ((bTransfer == true) &&
                    (pSchemaFilter == null || (sQuotedSchema != null && sQuotedSchema.equals(pSchemaFilter))) &&
                    (bAll == true ||
                        ArrayUtil.indexOf(pTableFilter, nTable.getQuotedName()) >= 0 ||
                        ArrayUtil.indexOf(pTableFilter, sQuotedTableName) >= 0))
                {
                    // set correct dest schema
                    String sTargetSchema = pImportToSchema;

                    // The target schema is pImportToSchema, or else the schema stored in the
                    // stream.
                    if (sTargetSchema == null)
                    {
                        sTargetSchema = sQuotedSchema;
                    }

                    if (sTargetSchema == null)
                    {
                        throw new Exception(
                            "pImportToSchema and the schema in stream are null - Import not possible!");
                    }

                    // A null view stream means the rows are inserted into the database; otherwise
                    // they are only printed.
                    if (pVieworOutputStream == null)
                    {
                        logger.debug(new Object[] { "importData [", nTable.getName(),
                                                    "], quoted = ", nTable.isQuoted() });

                        try
                        {
                            // The storage writes to the target table without refetching inserted
                            // rows and without defaults, allowed values or link references.
                            DBStorage dbStorage = new DBStorage();
                            dbStorage.setDBAccess(dbAccess);
                            dbStorage.setAutoLinkReference(false);
                            dbStorage.setDefaultValue(false);
                            dbStorage.setAllowedValues(false);
                            dbStorage.setWritebackTable(concatWithSchema(sTargetSchema,
                                sQuotedTableName));
                            dbStorage.setRefetch(false);
                            dbStorage.setMetaDataCacheOption(MetaDataCacheOption.Off);

                            dbStorage.open();

                            try
                            {
                                // Failed inserts do not stop the table. The first 10 are described
                                // in the messages, the 11th adds "...", and later ones are only
                                // logged, so 25 failures give 10 entries and "...".
                                int nFailures = 0;

                                // insert per bean
                                for (IBean bean = (IBean)us.read(dis); bean != null; bean = (IBean)us.read(dis))
                                {
                                    try
                                    {
                                        dbStorage.insert(bean);
                                    }
                                    catch (Exception ex)
                                    {
                                        nFailures++;
                                        logger.error(new Object[] { ex });

                                        if (nFailures <= 10)
                                        {
                                            auMessages.add("Insert into " + sQuotedTableName + "(" +
                                                sTargetSchema + ") failed! - " + bean + " - " +
                                                ex.getMessage());
                                        }
                                        else
                                            if (nFailures == 11)
                                            {
                                                auMessages.add("...");
                                            }
                                    }
                                }
                            }
                            finally
                            {
                                dbStorage.close();
                            }

                            // After the rows, the auto increment counter is moved to the current
                            // maximum. A failure is recorded as a message and the import goes on.
                            try
                            {
                                setAutoIncrementToMaxValue(sTargetSchema, sQuotedTableName);
                            }
                            catch (Exception ex)
                            {
                                logger.error(new Object[] { ex });
                                auMessages.add("Set auto increment max value for " + sQuotedTableName +
                                    "(" + sTargetSchema + ") failed! - " + ex.getMessage());
                            }
                        }
                        catch (Exception ex)
                        {
                            // If the storage cannot be created or opened, the message names the
                            // table and its rows are read and discarded, so the next table starts
                            // at the right place.
                            logger.error(new Object[] { ex });
                            auMessages.add("Can't create storage for object '" +
                                concatWithSchema(sTargetSchema, sQuotedTableName) + "'! - " + ex.getMessage());

                            // skip the table data
                            while (us.read(dis) != null)
                            {
                            }
                        }
                    }
                    else
                    {
                        // view data
                        if (nTableCount > 1)
                        {
                            // A blank line separates this table from earlier output; nTableCount
                            // counts every table read so far, printed or not.
                            pVieworOutputStream.write("\n\n".getBytes());
                        }

                        // Printed format: the table name, a blank line before the first row, one
                        // bean toString per line, then a line with the record count.
                        pVieworOutputStream.write(nTable.getName().getBytes());
                        pVieworOutputStream.write("\n".getBytes());

                        int nCnt = 0;
                        IBean bean;

                        while ((bean = (IBean)us.read(dis)) != null)
                        {
                            nCnt++;

                            if (nCnt == 1)
                            {
                                pVieworOutputStream.write("\n".getBytes());
                            }

                            pVieworOutputStream.write(bean.toString().getBytes());
                            pVieworOutputStream.write("\n".getBytes());
                        }

                        pVieworOutputStream.write("\n".getBytes());
                        pVieworOutputStream.write(("Records: " + nCnt).getBytes());
                        pVieworOutputStream.write("\n".getBytes());
                    }
                }
                else
                {
                    // skip the table data
                    while (us.read(dis) != null)
                    {
                    }

                    // Only tables refused by canImportTableData are logged; tables excluded by the
                    // filters are skipped silently.
                    if (bTransfer == false)
                    {
                        logger.debug(new Object[] { "Don't import data for table ", nTable,
                                                    " (ignored)!" });
                    }
                }

                // read next
                nSchema = (Name)us.read(dis);
            }
        }
        finally
        {
            // Runs even when the import failed. Each disabled table is enabled again, and failures
            // become messages instead of exceptions.
            for (int x = 0; x < auDisableConstraints.size(); x++)
            {
                String[] saToken = auDisableConstraints.get(x);

                try
                {
                    enableTableConstraints(saToken[0], saToken[1]);
                }
                catch (Exception ex2)
                {
                    logger.error(new Object[] { ex2 });
                    auMessages.add("Contraints for table " + saToken[1] + "(" + saToken[0] +
                        ") couldn't be enabled! - " + ex2.getMessage());
                }
            }

            // Collected messages are numbered and thrown together as one ImportException, which
            // replaces any exception already leaving the try block.
            if (auMessages.size() > 0)
            {
                StringBuilder sb2 = new StringBuilder("Not all records could be imported!\nDetails:");

                // nIndex advances with every message, the "..." line included, so the number after
                // it skips one.
                for (int x = 0, nIndex = 1; x < auMessages.size(); x++, nIndex++)
                {
                    String sMessage = auMessages.get(x);

                    sb2.append('\n');

                    // the "..." message gets no number
                    if (sMessage != "...")
                    {
                        sb2.append(nIndex);
                        sb2.append(".) ");
                    }

                    sb2.append(sMessage);
                }

                throw new ImportException(auMessages, sb2.toString());
            }
        }
    }

    /**
     * Checks whether the table can be exported.
     *
     * @param pTable
     *            The table.
     * @return <code>true</code>, if the table isn't filtered out.
     */
    protected boolean canExportTable(Name pTable)
    {
        // Consulted by exportData; a refused table is logged and left out of the stream entirely.
        return true;
    }

    /**
     * Checks whether the structure of the table can be imported.
     *
     * @param pTable
     *            The table.
     * @return <code>true</code>, if the table isn't filtered out.
     */
    protected boolean canImportTableStructure(Name pTable)
    {
        // Consulted by importTable and mergeTable before any DDL is run for a table.
        return true;
    }

    /**
     * Checks whether the data of the table can be imported.
     *
     * @param pTable
     *            The table.
     * @return <code>true</code>, if the table data are importable.
     */
    protected boolean canImportTableData(Name pTable)
    {
        // Consulted twice by importData: when choosing the tables whose constraints are disabled,
        // and for each table read from the stream.
        return true;
    }

    /**
     * Checks whether the table data are deletable.
     *
     * @param pTable
     *            The name of the table.
     * @return <code>true</code>, if the table data are deletable.
     */
    protected boolean canDeleteTableData(Name pTable)
    {
        // Consulted by deleteTableData when it collects the tables to clear and to disable
        // constraints for.
        return true;
    }

    /**
     * Creates the column name from the given node, with the quote mode and the lowercase mode.
     *
     * @param pString
     *            The node containing the column name.
     * @return the new {@link Name}.
     */
    protected Name createColumnName(XmlNode pString)
    {
        // The node's value is the unquoted name. With name_quoted true it is wrapped with
        // quoteAlways; otherwise it is lowercased on a lowercase database and used as both real
        // and quoted name.
        String name = pString.getValue();

        if (Boolean.parseBoolean(pString.getNodeValue("name_quoted")))
        {
            // quoted name
            return new Name(name, DBAccess.quoteAlways(name));
        }
        else
        {
            // use lowercase name
            if (isLowerCaseDatabase())
            {
                name = name.toLowerCase();
            }

            return new Name(name, name);
        }
    }

    /**
     * Creates the column name of a unique key column.
     * Same as {@link #createColumnName(XmlNode)} by default.
     *
     * @param pString
     *            The node containing the column name.
     * @return the new {@link Name}.
     */
    protected Name createUKColumnName(XmlNode pString)
    {
        // Kept separate so subclasses can treat unique key columns differently from primary and
        // foreign key columns.
        return createColumnName(pString);
    }

    /**
     * Imports DB structure into pImportToSchema.
     * Based on {@link #importStructureXML(File, String, String, TranslationMap)}.
     *
     * @param pFile
     *            XML-File which include the DB structure.
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import.
     * @throws ImportException
     *             if not all records could be imported.
     * @throws Exception
     *             if any error occurs.
     */
    public void importStructureXML(File pFile, String pImportToSchema, String pSchemaFilter)
        throws Exception
    {
        importStructureXML(pFile, pImportToSchema, pSchemaFilter, null);
    }

    /**
     * Imports DB structure into pImportToSchema.<br>
     * Based on {@link #importStructureXML(InputStream, String, String, TranslationMap)}.
     *
     * @param pFile
     *            XML-File which include the DB structure.
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import.
     * @param pTranslationMap
     *            The translation map for translation of the comments.
     *            Pass <code>null</code> for no translation.
     * @throws ImportException
     *             if not all records could be imported.
     * @throws Exception
     *             if any error occurs.
     */
    public void importStructureXML(File pFile, String pImportToSchema, String pSchemaFilter,
                                   TranslationMap pTranslationMap) throws Exception
    {
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(pFile);
            importStructureXML(fis, pImportToSchema, pSchemaFilter, pTranslationMap);
        }
        finally
        {
            CommonUtil.close(new Object[] { fis });
        }
    }

    /**
     * Imports DB structure into pImportToSchema.<br>
     * Based on {@link #importStructureXML(InputStream, String, String, TranslationMap)}.
     *
     * @param pInputStream
     *            XML inputstream which include the DB structure.
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import.
     * @throws ImportException
     *             if not all records could be imported.
     * @throws Exception
     *             if an I/O error occurs.
     */
    public void importStructureXML(InputStream pInputStream, String pImportToSchema,
                                   String pSchemaFilter) throws Exception
    {
        importStructureXML(pInputStream, pImportToSchema, pSchemaFilter, null);
    }

    /**
     * Imports DB structure into pImportToSchema.
     *
     * @param pInputStream
     *            XML inputstream which include the DB structure.
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import.
     * @param pTranslationMap
     *            The translation map for the table and column comments.
     *            Not translated, if <code>null</code>.
     * @throws ImportException
     *             if not all records could be imported.
     * @throws Exception
     *             if an I/O error occurs.
     */
    public void importStructureXML(InputStream pInputStream, String pImportToSchema,
                                   String pSchemaFilter, TranslationMap pTranslationMap)
        throws Exception
    {
        ArrayUtil<String> auMessages = new ArrayUtil<String>();
        XmlWorker xw = new XmlWorker();

        // The whole XML is read into memory before any DDL runs.
        XmlNode xmlRoot = xw.read(pInputStream);
        boolean bSameDriver = false;

        // set bSameDriver
        XmlNode driver = xmlRoot.getNode("/export/driver");
        // The export's driver is compared with this connection's driver; only an equal driver lets
        // createTable reuse the exported sql_type names.
        if (driver != null)
        {
            bSameDriver = dbAccess.getDriver().equals(driver.getValue());
        }

        XmlNode xmlTable;
        String sSchema;
        String sCompleteTableName;
        XmlNode xmlTableSchema;

        RowDefinition rdTarget;
        MemDataBook mdbTarget;

        BigDecimalDataType nbDataType;

        nbDataType = new BigDecimalDataType();
        nbDataType.setSigned(true);

        // create Metadatabook for columns
        rdTarget = new RowDefinition();
        rdTarget.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
        rdTarget.addColumnDefinition(new ColumnDefinition("TYPE", new StringDataType()));
        rdTarget.addColumnDefinition(new ColumnDefinition("NULLABLE", new BooleanDataType()));
        rdTarget.addColumnDefinition(new ColumnDefinition("AUTO_INCREMENT", new BooleanDataType()));
        rdTarget.addColumnDefinition(new ColumnDefinition("LENGTH", nbDataType));
        rdTarget.addColumnDefinition(new ColumnDefinition("PRECISION", nbDataType));
        rdTarget.addColumnDefinition(new ColumnDefinition("SCALE", nbDataType));
        rdTarget.addColumnDefinition(new ColumnDefinition("DEFAULT_VALUE", new StringDataType()));
        rdTarget.addColumnDefinition(new ColumnDefinition("SQL_TYPE", new StringDataType()));

        mdbTarget = new MemDataBook();
        mdbTarget.setName("columns");
        mdbTarget.setRowDefinition(rdTarget);
        mdbTarget.open();

        // Tables are created in a first pass and foreign keys added in a second, so a key can
        // reference a table that appears later in the file.
        List<XmlNode> lTables = xmlRoot.getNodes("/export/table");
        boolean lowerCaseDatabase = isLowerCaseDatabase();

        if (lTables != null)
        {
            // create all tables before the foreign keys are added
            for (Iterator<XmlNode> itTables = lTables.iterator(); itTables.hasNext();)
            {
                xmlTable = itTables.next();
                importTable(pImportToSchema, pSchemaFilter, pTranslationMap, auMessages,
                    bSameDriver, xmlTable);
            }

            List<XmlNode> lForeignKeys;

            // now add fk
            for (int i = 0; i < lTables.size(); i++)
            {
                xmlTable = lTables.get(i);

                sSchema = null;
                xmlTableSchema = xmlTable.getNode("schema");

                if (xmlTableSchema != null)
                {
                    sSchema = xmlTableSchema.getValue();

                    // The schema filter compares against the exported schema in the same quoted
                    // form, so a quoted schema S is compared as "S".
                    if (Boolean.valueOf(xmlTable.getNodeValue("schema_quoted")))
                    {
                        sSchema = DBAccess.quoteAlways(sSchema);
                    }
                }

                if (pSchemaFilter == null || (sSchema != null && sSchema.equals(pSchemaFilter) == true))
                {
                    // Foreign keys go to pImportToSchema, or to the table's exported schema when
                    // none is given; importTable resolves the target the same way.
                    sCompleteTableName = pImportToSchema;

                    if (sCompleteTableName == null)
                    {
                        sCompleteTableName = sSchema;
                    }

                    if (sCompleteTableName == null)
                    {
                        throw new Exception(
                            "pImportToSchema and the schema in the XML stream are null - Import not possible!");
                    }

                    String sTableName = getXmlNodeName(xmlTable, lowerCaseDatabase);

                    // restore foreign keys
                    lForeignKeys = xmlTable.getNodes("/foreign_key");

                    if (lForeignKeys != null)
                    {
                        for (Iterator<XmlNode> itTable = lForeignKeys.iterator(); itTable.hasNext();)
                        {
                            // Each key is parsed with pImportToSchema as referenced schema and
                            // added with retries under changed names; failures become messages.
                            addForeignKeyWithRetry(sCompleteTableName, sTableName,
                                parseForeignKey(itTable.next(), pImportToSchema), auMessages);
                        }
                    }
                }
            }
        }

        // Views are created last, after every table and foreign key of the file has been
        // processed.
        createViews(pImportToSchema, pSchemaFilter, auMessages, xmlRoot.getNodes("/export/view"));

        compileInvalidObjects();

        getDBAccess().clearOwnMetaData();

        // All collected problems surface together as one ImportException after the whole structure
        // was processed.
        if (auMessages.size() > 0)
        {
            StringBuilder sb = new StringBuilder(
                "Not all database objects (tables, views) could be imported!\nDetails:");

            for (int x = 0, y = 1; x < auMessages.size(); x++, y++)
            {
                sb.append('\n');
                sb.append(y);
                sb.append(".) ");
                sb.append(auMessages.get(x));
            }

            throw new ImportException(auMessages, sb.toString());
        }
    }

    /**
     * Checks, if tables or view with the same name exist for the XML structure file.
     * {@link #existsTablesAndViewsFromStructureXML(XmlNode, String, String, List, boolean, boolean)}.
     *
     * @param pFile
     *            XML-File which include the DB structure.
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import.
     * @param pExistingTables
     *            The existing tables we search for an equivalent.
     * @param pCheckColumns
     *            <code>true</code>, if the columns must be checked.
     * @param pCheckAll
     *            <code>true</code>, if all tables and views must exist. <code>false</code>,
     *            if it is sufficient, if at least one table is found.
     * @return <code>true</code>, if the tables or views exist (depends on
     *         <code>pCheckAll</code>) in the database.
     * @throws Exception
     *             If any error occurs.
     */
    public boolean existsTablesAndViewsFromStructureXML(File pFile, String pImportToSchema,
                                                        String pSchemaFilter,
                                                        List<Object[]> pExistingTables,
                                                        boolean pCheckColumns, boolean pCheckAll)
        throws Exception
    {
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(pFile);

            return existsTablesAndViewsFromStructureXML(new XmlWorker().read(fis), pImportToSchema, pSchemaFilter,
                pExistingTables, pCheckColumns, pCheckAll);
        }
        finally
        {
            CommonUtil.close(new Object[] { fis });
        }
    }

    /**
     * Checks, if tables or view with the same name exist for the XML structure XMLNode.
     *
     * @param pXmlRoot
     *            XMLNode which include the DB structure.
     * @param pImportToSchema
     *            The schema-name of the database to extend the search.
     * @param pSchemaFilter
     *            The filter to select only one schema for import.
     * @param pExistingTables
     *            The existing tables we search for an equivalent.
     * @param pCheckColumns
     *            <code>true</code>, if the columns must be checked.
     * @param pCheckAll
     *            <code>true</code>, if all tables and views must exist. <code>false</code>,
     *            if it is sufficient, if at least one table is found.
     * @return <code>true</code>, if the tables or views exist (depends on
     *         <code>pCheckAll</code>) in the database.
     * @throws Exception
     *             If any error occurs.
     */
    public boolean existsTablesAndViewsFromStructureXML(XmlNode pXmlRoot, String pImportToSchema,
                                                        String pSchemaFilter,
                                                        List<Object[]> pExistingTables,
                                                        boolean pCheckColumns, boolean pCheckAll)
        throws Exception
    {
        XmlNode xmlTable;
        String sSchema;
        String sName;
        String sCompleteTableName;
        XmlNode xmlTableSchema;

        Name nTableSchema;
        Name nTableName;
        boolean bExists;

        // Without a supplied listing, the cached listing of all schemas is used.
        if (pExistingTables == null)
        {
            pExistingTables = getTablesAndViews(null, null);
        }

        List<XmlNode> lTables = pXmlRoot.getNodes("/export/table");

        if (lTables != null)
        {
            for (int i = 0; i < lTables.size(); i++)
            {
                xmlTable = lTables.get(i);

                sSchema = null;
                xmlTableSchema = xmlTable.getNode("schema");

                if (xmlTableSchema != null)
                {
                    sSchema = xmlTableSchema.getValue();

                    if (Boolean.valueOf(xmlTable.getNodeValue("schema_quoted")))
                    {
                        sSchema = DBAccess.quoteAlways(sSchema);
                    }
                }

                // Tables outside the schema filter do not affect the result.
                if ((pSchemaFilter == null) || ((sSchema != null) && (sSchema.equals(pSchemaFilter))))
                {
                    sCompleteTableName = pImportToSchema;

                    if (sCompleteTableName == null)
                    {
                        sCompleteTableName = sSchema;
                    }

                    if (sCompleteTableName == null)
                    {
                        throw new Exception(
                            "pImportToSchema and the schema in the XML stream are null - check not possible!");
                    }

                    // The table name is compared in quoted form when name_quoted is set; it is not
                    // lowercased for a lowercase database.
                    sName = xmlTable.getNode("name").getValue();

                    if (Boolean.valueOf(xmlTable.getNodeValue("name_quoted")))
                    {
                        sName = DBAccess.quoteAlways(sName);
                    }

                    // check in tables list
                    bExists = false;

                    for (int x = 0; x < pExistingTables.size() && bExists == false; x++)
                    {
                        Object[] oa = pExistingTables.get(x);
                        nTableSchema = (Name)oa[0];
                        nTableName = (Name)oa[1];

                        // A table matches when both target schema and name agree in their quoted
                        // forms.
                        if (nTableSchema.getQuotedName().equals(sCompleteTableName) &&
                            nTableName.getQuotedName().equals(sName))
                        {
                            // With pCheckAll false, the first table found answers true at once and
                            // its columns are not checked.
                            if (pCheckAll == false)
                            {
                                return true;
                            }
                            else
                            {
                                bExists = true;
                            }
                        }
                    }

                    if (bExists == true)
                    {
                        if (pCheckColumns == true)
                        {
                            // Columns are checked only for an existing table in check-all mode,
                            // because the other mode has already returned true.
                            ServerColumnMetaData[] smda = getColumns(sCompleteTableName, sName);

                            XmlNode xmlColumn;
                            String sColumnName;

                            // Column nodes are looked up by the table's position i under
                            // /export/table, so i must index the same list read above.
                            List<XmlNode> lColumns = pXmlRoot.getNodes(
                                "/export/table(" + i + ")/column");

                            // run through the columns and check them
                            for (int j = 0; j < lColumns.size(); j++)
                            {
                                xmlColumn = lColumns.get(j);

                                sColumnName = xmlColumn.getNode("name").getValue();

                                if (Boolean.valueOf(xmlColumn.getNodeValue("name_quoted")))
                                {
                                    sColumnName = DBAccess.quoteAlways(sColumnName);
                                }

                                boolean bColumnExists = false;

                                for (int x = 0; x < smda.length && bColumnExists == false; x++)
                                {
                                    Name nColumn = smda[x].getColumnName();

                                    // An exported column matches by either its unquoted or its
                                    // quoted name.
                                    if (sColumnName.equals(nColumn.getName()) || sColumnName.equals(nColumn.getQuotedName()))
                                    {
                                        bColumnExists = true;
                                    }
                                }

                                // A single missing column makes the whole check-all result false.
                                if (bColumnExists == false && pCheckAll == true)
                                {
                                    return false;
                                }
                            }
                        }
                    }
                    else
                    {
                        // checking all (true)
                        if (pCheckAll == true)
                        {
                            return false;
                        }
                    }
                }
            }
        }

        XmlNode xmlView;
        XmlNode xmlViewSchema;
        // Views are checked the same way, by name only, without looking at their source.
        List<XmlNode> lViews = pXmlRoot.getNodes("/export/view");

        if (lViews != null)
        {
            for (int i = 0; i < lViews.size(); i++)
            {
                xmlView = lViews.get(i);

                sSchema = null;
                xmlViewSchema = xmlView.getNode("schema");

                if (xmlViewSchema != null)
                {
                    sSchema = xmlViewSchema.getValue();

                    if (Boolean.valueOf(xmlView.getNodeValue("schema_quoted")))
                    {
                        sSchema = DBAccess.quoteAlways(sSchema);
                    }
                }

                if ((pSchemaFilter == null) || ((sSchema != null) && (sSchema.equals(pSchemaFilter))))
                {
                    sCompleteTableName = pImportToSchema;

                    if (sCompleteTableName == null)
                    {
                        sCompleteTableName = sSchema;
                    }

                    if (sCompleteTableName == null)
                    {
                        throw new Exception(
                            "pImportToSchema and the schema in the XML stream are null - check not possible!");
                    }

                    sName = xmlView.getNode("name").getValue();

                    if (Boolean.valueOf(xmlView.getNodeValue("name_quoted")))
                    {
                        sName = DBAccess.quoteAlways(sName);
                    }

                    bExists = false;

                    for (int x = 0; x < pExistingTables.size() && bExists == false; x++)
                    {
                        Object[] oa = pExistingTables.get(x);
                        nTableSchema = (Name)oa[0];
                        nTableName = (Name)oa[1];

                        if (nTableSchema.getQuotedName().equals(sCompleteTableName) &&
                            nTableName.getQuotedName().equals(sName))
                        {
                            if (pCheckAll == false)
                            {
                                return true;
                            }

                            bExists = true;
                        }
                    }

                    if (bExists == false)
                    {
                        // checking all (true)
                        if (pCheckAll == true)
                        {
                            return false;
                        }
                    }
                }
            }
        }

        // Reaching the end means every filtered table and view was found in check-all mode, or
        // none was found otherwise.
        if (pCheckAll == true)
        {
            return true;
        }

        return false;
    }

    /**
     * Returns a list of table and view names from an XML Structure.
     *
     * @param pFile
     *            The XML file to be accessed.
     * @return The list of tables and views.
     * @throws Exception
     *             If any error occurs.
     */
    public String[] getTablesAndViewsFromXML(File pFile) throws Exception
    {
        return getEntityNamesFromXML(pFile, true, true);
    }

    /**
     * Returns a list of table and view names from an XML Structure.
     *
     * @param pInputStream
     *            The XML input stream to be accessed.
     * @return The list of tables and views.
     * @throws Exception
     *             If any error occurs.
     */
    public String[] getTablesAndViewsFromXML(InputStream pInputStream) throws Exception
    {
        return getEntityNamesFromXML(pInputStream, true, true);
    }

    /**
     * Returns a list of table and view names from an XML Structure
     * {@link #getEntityNamesFromXML(XmlNode, boolean, boolean)}.
     *
     * @param pXmlRoot
     *            The XMLNode to be access.
     * @return The list of tables and views.
     * @throws Exception
     *             if any error occurs.
     */
    public String[] getTablesAndViewsFromXML(XmlNode pXmlRoot) throws Exception
    {
        return getEntityNamesFromXML(pXmlRoot, true, true);
    }

    /**
     * Returns a list of entity names from an XML Structure.
     * {@link #getEntityNamesFromXML(XmlNode, boolean, boolean)}.
     *
     * @param pFile
     *            The XML file to be accessed.
     * @param pCollectTables
     *            <code>true</code>, if the tables are to be included.
     * @param pCollectViews
     *            <code>true</code>, if the views are to be included.
     * @return The list of names.
     * @throws Exception
     *             If any error occurs.
     */
    public String[] getEntityNamesFromXML(File pFile, boolean pCollectTables,
                                          boolean pCollectViews) throws Exception
    {
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(pFile);

            return getEntityNamesFromXML(fis, pCollectTables, pCollectViews);
        }
        finally
        {
            CommonUtil.close(new Object[] { fis });
        }
    }

    /**
     * Returns a list of entity names from an XML Structure
     * {@link #getEntityNamesFromXML(XmlNode, boolean, boolean)}.
     *
     * @param pInputStream
     *            The XML input stream to be accessed.
     * @param pCollectTables
     *            <code>true</code>, if the tables are to be included.
     * @param pCollectViews
     *            <code>true</code>, if the views are to be included.
     * @return The list of names.
     * @throws Exception
     *             If any error occurs.
     */
    public String[] getEntityNamesFromXML(InputStream pInputStream, boolean pCollectTables,
                                          boolean pCollectViews) throws Exception
    {
        return getEntityNamesFromXML(new XmlWorker().read(pInputStream), pCollectTables,
            pCollectViews);
    }

    /**
     * Returns a list of entity names from an XML Structure.
     *
     * @param pXmlRoot
     *            The XML Node Root to be accessed.
     * @param pCollectTables
     *            <code>true</code>, if the tables are to be included.
     * @param pCollectViews
     *            <code>true</code>, if the views are to be included.
     * @return The list of names.
     * @throws Exception
     *             if any error occurs.
     */
    public String[] getEntityNamesFromXML(XmlNode pXmlRoot, boolean pCollectTables,
                                          boolean pCollectViews) throws Exception
    {
        ArrayUtil<String> auEntityNames = new ArrayUtil<String>();

        XmlNode xmlTable;
        // Tables come before views in the result, each name in the form getXmlNodeName gives.
        List<XmlNode> lTables = pXmlRoot.getNodes("/export/table");

        boolean lowerCaseDatabase = isLowerCaseDatabase();

        if (pCollectTables == true && lTables != null)
        {
            for (Iterator<XmlNode> itTables = lTables.iterator(); itTables.hasNext();)
            {
                xmlTable = itTables.next();
                auEntityNames.add(getXmlNodeName(xmlTable, lowerCaseDatabase));
            }
        }

        if (pCollectViews == true)
        {
            XmlNode xmlView;
            List<XmlNode> lViews = pXmlRoot.getNodes("/export/view");

            if (lViews != null)
            {
                for (Iterator<XmlNode> itViews = lViews.iterator(); itViews.hasNext();)
                {
                    xmlView = itViews.next();
                    auEntityNames.add(getXmlNodeName(xmlView, lowerCaseDatabase));
                }
            }
        }

        return auEntityNames.toArray(new String[auEntityNames.size()]);
    }

    /**
     * Returns a list of table names from the data file, that means
     * all tables for which data exists.
     *
     * @param pFile
     *            The file containing the table data.
     * @return The list of table names.
     * @throws Exception
     *             if an I/O error occurs.
     */
    public String[] getTablesFromData(File pFile) throws Exception
    {
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(pFile);

            return getTablesFromData(fis);
        }
        finally
        {
            CommonUtil.close(new Object[] { fis });
        }
    }

    /**
     * Returns a list of table names from the data stream, that means
     * all tables for which data exists.
     *
     * @param pInputStream
     *            The stream containing the table data.
     * @return The list of table names.
     * @throws Exception
     *             if an I/O error occurs.
     */
    public String[] getTablesFromData(InputStream pInputStream) throws Exception
    {
        // Walks the data stream without inserting anything: each table's schema Name is read and
        // discarded, its table Name is recorded, and its beans are skipped up to the null that
        // ends them.
        ArrayUtil<String> auTables = new ArrayUtil<String>();

        UniversalSerializer us = new UniversalSerializer();
        DataInputStream dis = new DataInputStream(pInputStream);

        boolean lowerCaseDatabase = isLowerCaseDatabase();

        // read the version
        us.read(dis);

        // the schema is read first
        while (us.read(dis) != null)
        {
            Name nTable = (Name)us.read(dis);

            String sName = nTable.getName();

            // Quoted names are rebuilt with quoteAlways and unquoted ones lowercased on a
            // lowercase database, the form importData matches against the table filter.
            if (nTable.isQuoted())
            {
                sName = DBAccess.quoteAlways(nTable.getRealName());
            }
            else
                if (lowerCaseDatabase)
                {
                    sName = sName.toLowerCase();
                }

            auTables.add(sName);

            // skip the table data
            while (us.read(dis) != null)
            {
            }
        }

        return auTables.toArray(new String[auTables.size()]);
    }

    /**
     * Close connection for the schema.
     *
     * @param pUserSchemaName
     *            The name of the schema (user).
     */
    protected void close(String pUserSchemaName)
    {
        // The key is the jdbc url derived for this user plus the user name, neither lowercased, so
        // an exact miss falls back to a case-insensitive scan of the keys.
        String sHash = SharedUtil.getJdbcUrl(getUrl(), pUserSchemaName, false) + pUserSchemaName;

        List<DBManipulation> lCloseManipulations = new ArrayUtil<DBManipulation>();

        synchronized (openManipulations)
        {
            DBManipulation dbManipulation = openManipulations.get(sHash);

            // This instance itself is never closed or removed here.
            if (dbManipulation != null && dbManipulation != this)
            {
                openManipulations.remove(sHash);
                lCloseManipulations.add(dbManipulation);
            }

            // The scan runs only when the exact lookup found nothing, and it stops at the first
            // case-insensitive match.
            if (dbManipulation == null)
            {
                String sLowerHash = sHash.toLowerCase();
                String sEntry;

                for (Enumeration<String> keysEnum = openManipulations.keys(); keysEnum.hasMoreElements() &&
                            dbManipulation == null;)
                {
                    sEntry = keysEnum.nextElement();

                    if (sEntry.toLowerCase().equals(sLowerHash))
                    {
                        logger.debug(new Object[] { "Case insensitive search found result: [",
                                                    sHash, "] = [", sEntry, "]" });
                        dbManipulation = openManipulations.get(sEntry);

                        if (dbManipulation != null && dbManipulation != this)
                        {
                            openManipulations.remove(sEntry);
                            lCloseManipulations.add(dbManipulation);
                        }
                    }
                }
            }
        }

        // Connections are closed after the lock is released, so closing them does not block other
        // threads using openManipulations.
        int nCloseCount = lCloseManipulations.size();

        DBManipulation manipulation;

        for (int x = 0; x < nCloseCount; x++)
        {
            manipulation = lCloseManipulations.get(x);

            logger.debug(new Object[] { "CLOSE connection: [", manipulation.getUrl(),
                                        "] with user [", manipulation.getUsername(), "]" });

            CommonUtil.close(new Object[] { manipulation });
        }
    }

    /**
     * Gets the default lowercase database flag.
     *
     * @return <code>true</code> if the database creates lower case names.
     */
    protected boolean isDefaultLowerCase()
    {
        return false;
    }

    /**
     * Compiles invalid database objects.
     *
     * @throws Exception
     *             if any error occurs.
     */
    public void compileInvalidObjects() throws Exception
    {
    }

    /**
     * Some Databases will create lower case tables, which is not correctly mapped by
     * {@link DBAccess#isQuoted(String)}.
     * If a name is not quoted and this database is a lower case database,
     * the names are used in lower case.
     *
     * @return <code>true</code> if this database is a lower case database.
     * @see #getColumnComment(String, String, String)
     * @see #createColumnName(XmlNode)
     */
    public boolean isLowerCaseDatabase()
    {
        // Subclasses override either this or isDefaultLowerCase; every name conversion in this
        // class asks this method.
        return isDefaultLowerCase();
    }

    /**
     * Deletes the data for tables.
     *
     * @param pSchema
     *            The schema name to be accessed.
     * @param pTables
     *            The tables to be deleted.
     * @throws Exception
     *             If any error occurs.
     */
    public void deleteTableData(String pSchema, String[] pTables) throws Exception
    {
        // Constraints are disabled while deleting, so the order of pTables does not matter.
        deleteTableData(pSchema, pTables, false);
    }

    /**
     * Deletes the data for tables.
     *
     * @param pSchema
     *            The schema name to be accessed.
     * @param pTables
     *            The tables to be deleted, all tables if empty.
     * @param pWithoutConstraints
     *            <code>true</code> deletes the data without disable of table constraints, in
     *            this case the order of tables is important.
     * @throws Exception
     *             If any error occurs.
     */
    public void deleteTableData(String pSchema, String[] pTables, boolean pWithoutConstraints)
        throws Exception
    {
        getDBAccess().clearOwnMetaData();

        // The requested names are copied into a list, so an empty request can be filled with all
        // tables.
        List<String> lTables = new ArrayUtil<String>(pTables);
        List<String> lAllTables = new ArrayUtil<String>();

        boolean lowerCaseDatabase = isLowerCaseDatabase();

        String sTableName;

        // Candidates are the tables of pSchema from the cached listing that pass
        // canDeleteTableData. Quoted names keep their quotes, and unquoted ones are lowercased on
        // a lowercase database.
        for (Object[] ta : getTablesAndViews(pSchema, null, false))
        {
            if ("TABLE".equals(ta[2]))
            {
                if (canDeleteTableData((Name)ta[1]))
                {
                    sTableName = ((Name)ta[1]).getName();

                    if (((Name)ta[1]).isQuoted())
                    {
                        sTableName = ((Name)ta[1]).getQuotedName();
                    }
                    else
                        if (lowerCaseDatabase)
                        {
                            sTableName = sTableName.toLowerCase();
                        }

                    lAllTables.add(sTableName);
                }
            }
        }

        if (lTables.isEmpty())
        {
            lTables.addAll(lAllTables);
        }

        // Constraints are switched off for every candidate table, not only for the requested ones.
        if (!pWithoutConstraints)
        {
            // disable all contraints
            for (String sTable : lAllTables)
            {
                disableTableConstraints(pSchema, sTable);
            }
        }

        try
        {
            // delete tables in order of list
            for (String sTable : lTables)
            {
                // Each table is cleared with sDeleteTable in list order. A failing delete stops
                // the rest, and constraints are still enabled again below.
                dbAccess.executeStatement(sDeleteTable.replace("@TABLE_NAME",
                    concatWithSchema(pSchema, sTable)));
            }
        }
        finally
        {
            if (!pWithoutConstraints)
            {
                // enable all contraints
                for (String sTable : lAllTables)
                {
                    // Failures while enabling are logged and do not hide a failure from the
                    // deletes.
                    try
                    {
                        enableTableConstraints(pSchema, sTable);
                    }
                    catch (Exception ex)
                    {
                        logger.error(new Object[] { ex });
                    }
                }
            }
        }
    }

    /**
     * Creates the default data book for the table columns.
     *
     * @return The databook created for the table details.
     * @throws ModelException
     *             If any error occurs.
     */
    public MemDataBook createTableColumnDataBook() throws ModelException
    {
        // create Metadatabook for columns
        BigDecimalDataType nbDataType = new BigDecimalDataType();
        // Signed, so negative values such as the scale -1 that createColumnDefinition treats
        // specially can be stored.
        nbDataType.setSigned(true);

        RowDefinition rdTarget = new RowDefinition();
        rdTarget.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
        rdTarget.addColumnDefinition(new ColumnDefinition("TYPE", new StringDataType()));
        rdTarget.addColumnDefinition(new ColumnDefinition("NULLABLE", new BooleanDataType()));
        rdTarget.addColumnDefinition(new ColumnDefinition("AUTO_INCREMENT", new BooleanDataType()));
        rdTarget.addColumnDefinition(new ColumnDefinition("LENGTH", nbDataType));
        rdTarget.addColumnDefinition(new ColumnDefinition("PRECISION", nbDataType));
        rdTarget.addColumnDefinition(new ColumnDefinition("SCALE", nbDataType));
        rdTarget.addColumnDefinition(new ColumnDefinition("DEFAULT_VALUE", new StringDataType()));
        rdTarget.addColumnDefinition(new ColumnDefinition("SQL_TYPE", new StringDataType()));

        // The column names match what createTable(String, String, MemDataBook) reads from each
        // row.
        MemDataBook mdb = new MemDataBook(rdTarget);
        mdb.setName("columns");
        mdb.open();

        return mdb;
    }

    /**
     * Finds the given table in the {@link #getDefaultSchema()} with ignore case check.
     *
     * @param tableName
     *            The table
     * @return The found table or <code>null</code> if the given table name is <code>null</code> or the table not found.
     * @throws Exception
     *             If any error occurs.
     */
    public String findTable(String tableName) throws Exception
    {
        if (tableName != null)
        {
            ResultSet rs = null;

            try
            {
                Connection conn = dbAccess.getConnection();

                String catalog = conn.getCatalog();

                // Lists all tables of the default schema and compares names ignoring case,
                // returning the stored spelling, so orders finds ORDERS.
                rs = conn.getMetaData().getTables(catalog, getDefaultSchema(), null,
                    new String[] { "TABLE" });

                boolean found = false;

                while (!found && rs.next())
                {
                    if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME")))
                    {
                        return rs.getString("TABLE_NAME");
                    }
                }

                return null;
            }
            finally
            {
                CommonUtil.close(new Object[] { rs });
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Merges the given structure into the database with {@link MergeMode#STANDARD}.
     *
     * @param pFile
     *            XML-File which includes the DB structure to merge.
     * @param pImportToSchema
     *            The schema-name to import/merge (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import/merge.
     * @throws ImportException
     *             If not all records could be imported.
     * @throws Exception
     *             If any error occurs.
     */
    public void mergeStructureXML(File pFile, String pImportToSchema, String pSchemaFilter)
        throws Exception
    {
        mergeStructureXML(pFile, pImportToSchema, pSchemaFilter, null, MergeMode.STANDARD);
    }

    /**
     * Merges the given structure into the database with {@link MergeMode#STANDARD}.
     *
     * @param pFile
     *            XML-File which includes the DB structure to merge.
     * @param pImportToSchema
     *            The schema-name to import/merge (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import/merge.
     * @param pTranslationMap
     *            The translation map for the table and column comments.
     *            Not translated, if <code>null</code>.
     * @throws ImportException
     *             If not all records could be imported.
     * @throws Exception
     *             If any error occurs.
     */
    public void mergeStructureXML(File pFile, String pImportToSchema, String pSchemaFilter,
                                  TranslationMap pTranslationMap)
        throws Exception
    {
        mergeStructureXML(pFile, pImportToSchema, pSchemaFilter, pTranslationMap, MergeMode.STANDARD);
    }

    /**
     * Merges the given structure into the database.
     *
     * @param pFile
     *            XML-File which includes the DB structure to merge.
     * @param pImportToSchema
     *            The schema-name to import/merge (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import/merge.
     * @param pTranslationMap
     *            The translation map for the table and column comments.
     *            Not translated, if <code>null</code>.
     * @param pMergeMode
     *            The merge mode {@link MergeMode}.
     * @throws ImportException
     *             If not all records could be imported.
     * @throws Exception
     *             If any error occurs.
     */
    public void mergeStructureXML(File pFile, String pImportToSchema, String pSchemaFilter,
                                  TranslationMap pTranslationMap, MergeMode pMergeMode)
        throws Exception
    {
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(pFile);
            mergeStructureXML(fis, pImportToSchema, pSchemaFilter, pTranslationMap, pMergeMode);
        }
        finally
        {
            CommonUtil.close(new Object[] { fis });
        }
    }

    /**
     * Merges the given structure into the database with {@link MergeMode#STANDARD}.
     *
     * @param pInputStream
     *            XML inputstream which include the DB structure.
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import.
     * @throws ImportException
     *             if not all records could be imported.
     * @throws Exception
     *             if an I/O error occurs.
     * @see #importStructureXML(InputStream, String, String, TranslationMap)
     */
    public void mergeStructureXML(InputStream pInputStream, String pImportToSchema,
                                  String pSchemaFilter) throws Exception
    {
        mergeStructureXML(pInputStream, pImportToSchema, pSchemaFilter, null, MergeMode.STANDARD);
    }

    /**
     * Merges the given structure into the database.
     *
     * @param pInputStream
     *            XML inputstream which include the DB structure.
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import.
     * @param pMergeMode
     *            The {@link MergeMode}.
     * @throws ImportException
     *             if not all records could be imported.
     * @throws Exception
     *             if an I/O error occurs.
     * @see #importStructureXML(InputStream, String, String, TranslationMap)
     */
    public void mergeStructureXML(InputStream pInputStream, String pImportToSchema,
                                  String pSchemaFilter, MergeMode pMergeMode)
        throws Exception
    {
        mergeStructureXML(pInputStream, pImportToSchema, pSchemaFilter, null, pMergeMode);
    }

    /**
     * Merges the given structure into the database.<br>
     * Existing tables are changed, new tables are created and tables which don't exist in the
     * structure are dropped (except with {@link MergeMode#ONLY_TABLES_NO_DROP}).
     * Views are dropped and recreated (except with {@link MergeMode#ONLY_TABLES_NO_DROP}).
     * If the database has no tables, the structure is imported with
     * {@link #importStructureXML(InputStream, String, String, TranslationMap)}.
     *
     * @param pInputStream
     *            XML inputstream which include the DB structure.
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import.
     * @param pTranslationMap
     *            The translation map for the table and column comments.
     *            Not translated, if <code>null</code>.
     * @param pMergeMode
     *            The {@link MergeMode}.
     * @throws ImportException
     *             if not all records could be imported.
     * @throws Exception
     *             if an I/O error occurs.
     * @see #importStructureXML(InputStream, String, String, TranslationMap)
     */
    public void mergeStructureXML(InputStream pInputStream, String pImportToSchema,
                                  String pSchemaFilter, TranslationMap pTranslationMap,
                                  MergeMode pMergeMode)
        throws Exception
    {
        ArrayUtil<String> auMessages = new ArrayUtil<String>();
        XmlWorker xw = new XmlWorker();

        // The target's current structure is exported first, not detailed, so it can be compared in
        // the same XML form as the incoming file.
        XmlNode exportDB = exportStructureXML(pImportToSchema, false);
        List<XmlNode> exportedTables = exportDB.getNodes("table");

        // With no tables in the target, the whole file is imported as new, which also creates
        // foreign keys and views.
        if ((exportDB != null) && (exportedTables != null) && (exportedTables.size() != 0))
        {
            boolean lowerCaseDatabase = isLowerCaseDatabase();

            // Existing tables are indexed by name in getXmlNodeName form, and every name starts in
            // the not-found list.
            HashMap<String, XmlNode> loadedTables = new HashMap<String, XmlNode>();
            List<String> unfoundExistingTableName = new ArrayUtil<String>();

            for (Iterator<XmlNode> itTables = exportedTables.iterator(); itTables.hasNext();)
            {
                XmlNode existingTable = itTables.next();

                String existingTableName = getXmlNodeName(existingTable, lowerCaseDatabase);
                loadedTables.put(existingTableName, existingTable);
                unfoundExistingTableName.add(existingTableName);
            }

            // The incoming XML is read only here; for an empty target, importStructureXML reads
            // the stream instead.
            XmlNode xmlRoot = xw.read(pInputStream);

            // set bSameDriver
            boolean bSameDriver = false;
            XmlNode xmlDriver = xmlRoot.getNode("/export/driver");
            if (xmlDriver != null)
            {
                bSameDriver = dbAccess.getDriver().equals(xmlDriver.getValue());
            }

            List<XmlNode> lTables = xmlRoot.getNodes("/export/table");
            if (lTables != null)
            {
                for (Iterator<XmlNode> itTables = lTables.iterator(); itTables.hasNext();)
                {
                    XmlNode xmlTable = itTables.next();

                    // Each incoming table is merged with the existing node of the same name, or
                    // created when there is none, and its name is removed from the not-found list.
                    mergeTable(pImportToSchema, pSchemaFilter, pTranslationMap, auMessages,
                        bSameDriver, xmlTable,
                        loadedTables.get(getXmlNodeName(xmlTable, lowerCaseDatabase)));
                    unfoundExistingTableName.remove(getXmlNodeName(xmlTable, lowerCaseDatabase));
                }

                // Tables left in the not-found list exist only in the database, and standard mode
                // drops them.
                if (pMergeMode != MergeMode.ONLY_TABLES_NO_DROP)
                {
                    // drop the tables, which don't exist in the structure
                    for (String remainName : unfoundExistingTableName)
                    {
                        dropTable(pImportToSchema, remainName);
                    }
                }

                // add the foreign keys after all tables are merged
                for (Iterator<XmlNode> itTables = lTables.iterator(); itTables.hasNext();)
                {
                    XmlNode xmlTable = itTables.next();

                    String sSchema = null;
                    XmlNode xmlTableSchema = xmlTable.getNode("schema");

                    if (xmlTableSchema != null)
                    {
                        sSchema = xmlTableSchema.getValue();

                        if (Boolean.valueOf(xmlTable.getNodeValue("schema_quoted")).booleanValue())
                        {
                            sSchema = DBAccess.quoteAlways(sSchema);
                        }
                    }

                    // Tables outside the schema filter keep their foreign keys unchanged.
                    if ((pSchemaFilter != null) && (sSchema == null || !sSchema.equals(pSchemaFilter)))
                    {
                        continue;
                    }

                    String sCompleteTableName = pImportToSchema;

                    if (sCompleteTableName == null)
                    {
                        sCompleteTableName = sSchema;
                    }

                    if (sCompleteTableName == null)
                    {
                        throw new Exception(
                            "pImportToSchema and the schema in the XML stream are null - Import not possible!");
                    }

                    String sTableName = getXmlNodeName(xmlTable, lowerCaseDatabase);

                    // Existing foreign keys are read first. An incoming key is added only when
                    // none matches its FK columns, PK columns and referenced table; key names are
                    // not compared.
                    List<ForeignKey> fksExisting = getFKs(sCompleteTableName, sTableName);

                    List<XmlNode> lForeignKeys = xmlTable.getNodes("/foreign_key");

                    if (lForeignKeys != null)
                    {
                        for (Iterator<XmlNode> itFK = lForeignKeys.iterator(); itFK.hasNext();)
                        {
                            ForeignKey fk = parseForeignKey(itFK.next(), pImportToSchema);

                            boolean bFound = false;
                            for (int k = 0; !bFound && k < fksExisting.size(); k++)
                            {
                                ForeignKey fkExisting = fksExisting.get(k);
                                if (Arrays.equals(fk.getFKColumns(), fkExisting.getFKColumns())
                                    && Arrays.equals(fk.getPKColumns(), fkExisting.getPKColumns())
                                    && CommonUtil.equals(fk.getPKTable(), fkExisting.getPKTable()))
                                {
                                    bFound = true;
                                }
                            }

                            if (!bFound)
                            {
                                addForeignKeyWithRetry(sCompleteTableName, sTableName, fk, auMessages);
                            }
                        }
                    }
                }
            }

            if (pMergeMode != MergeMode.ONLY_TABLES_NO_DROP)
            {
                // all views in database
                List<String> listAllViews = getAllViews(pImportToSchema);

                List<String> dropedViews = new ArrayUtil<String>();

                // All views of the target are dropped before the file's views are created. Views
                // can depend on each other, so for n views up to n passes are made, each dropping
                // whatever can be dropped at that point.
                if (listAllViews != null)
                {
                    int listSize = listAllViews.size();

                    // views may depend on each other, so try it multiple times
                    for (int j = 1; (dropedViews.size() != listSize) && (j <= listSize); j++)
                    {
                        for (String viewName : listAllViews)
                        {
                            if (!dropedViews.contains(viewName))
                            {
                                try
                                {
                                    dropView(pImportToSchema, viewName);
                                    dropedViews.add(viewName);
                                }
                                catch (Exception e)
                                {
                                    // silently catch the exception
                                }
                            }
                        }
                    }

                    // Views still present after the last pass are listed in one message, and the
                    // merge continues.
                    if (dropedViews.size() != listSize)
                    {
                        List<String> missedViewsNames = new ArrayUtil<String>();

                        for (String viewName : listAllViews)
                        {
                            if (!dropedViews.contains(viewName))
                            {
                                missedViewsNames.add(viewName);
                            }
                        }
                        Exception missedException = new Exception(
                            "Could not drop the following views: " + missedViewsNames.toString());
                        logger.error(new Object[] { missedException });
                        auMessages.add(missedException.getMessage());
                    }
                }

                // The file's views are then created in the same retrying order as in a plain
                // import.
                createViews(pImportToSchema, pSchemaFilter, auMessages, xmlRoot.getNodes("/export/view"));
            }

            compileInvalidObjects();

            getDBAccess().clearOwnMetaData();

            if (auMessages.size() > 0)
            {
                StringBuilder sb2 = new StringBuilder(
                    "Not all database objects (tables, views) could be imported!\nDetails:");

                for (int x = 0, y = 1; x < auMessages.size(); x++, y++)
                {
                    sb2.append('\n');
                    sb2.append(y);
                    sb2.append(".) ");
                    sb2.append(auMessages.get(x));
                }

                throw new ImportException(auMessages, sb2.toString());
            }

            // The merge path returns here, so the fallback import below runs only for an empty
            // target.
            return;
        }

        importStructureXML(pInputStream, pImportToSchema, pSchemaFilter, pTranslationMap);
    }

    /**
     * Creates views from the xml data.
     *
     * @param pImportToSchema
     *            The schema to import the views to.
     * @param pSchemaFilter
     *            The filter to select only one schema for import.
     * @param pMessages
     *            The import messages to be added to.
     * @param pView
     *            The views to be imported.
     * @throws Exception
     *             If any error occurs.
     */
    private void createViews(String pImportToSchema, String pSchemaFilter,
                             ArrayUtil<String> pMessages, List<XmlNode> pView)
        throws Exception
    {
        boolean lowerCaseDatabase = isLowerCaseDatabase();
        if (pView != null)
        {
            // Collects schema, name and source of every view that passes the schema filter and has
            // both a name and a source.
            List<String[]> viewList = new ArrayUtil<String[]>(pView.size());
            for (int i = 0; i < pView.size(); i++)
            {
                XmlNode xmlView = pView.get(i);
                String sSchema = null;
                XmlNode xmlViewSchema = xmlView.getNode("schema");

                if (xmlViewSchema != null)
                {
                    sSchema = xmlViewSchema.getValue();

                    if (Boolean.valueOf(xmlView.getNodeValue("schema_quoted")).booleanValue())
                    {
                        sSchema = DBAccess.quoteAlways(sSchema);
                    }
                }

                if ((pSchemaFilter == null) || ((sSchema != null) && (sSchema.equals(pSchemaFilter))))
                {
                    String sCompleteTableName = pImportToSchema;

                    if (sCompleteTableName == null)
                    {
                        sCompleteTableName = sSchema;
                    }

                    if (sCompleteTableName == null)
                    {
                        throw new Exception(
                            "pImportToSchema and the schema in the XML stream are null - Import not possible!");
                    }

                    String sViewName = getXmlNodeName(xmlView, lowerCaseDatabase);
                    String sSource = xmlView.getNodeValue("source");

                    if (!StringUtil.isEmpty(sViewName) && !StringUtil.isEmpty(sSource))
                    {
                        viewList.add(new String[] { sCompleteTableName, sViewName, xmlView.getNodeValue(
                            "source") });
                    }
                }
            }

            String[] view;
            int viewSize = viewList.size();
            int oldViewSize = viewSize;
            int i = 0;
            boolean bProgress = true;

            // create the views until no more view can be created
            while (bProgress && viewSize > 0 && oldViewSize > 0)
            {
                // Walks the pending list in rounds. A view is created and removed when no later
                // pending view's source contains its source text; otherwise the index moves on.
                view = viewList.get(i);

                // postpone a view whose source occurs in the source of a later view
                boolean bContained = false;
                for (int j = i + 1; j < viewList.size() && !bContained; j++)
                {
                    bContained = viewList.get(j)[2].toLowerCase().contains(view[2].toLowerCase());
                }

                if (!bContained)
                {
                    try
                    {
                        // A failed create is skipped for now, and the view stays pending for the
                        // next round.
                        createView(view[0], view[1], view[2]);
                        viewList.remove(i);
                        viewSize--;
                    }
                    catch (Exception ex)
                    {
                        i++;
                    }
                }
                else
                {
                    i++;
                }

                // At the end of a round the index wraps to 0, and a round that created nothing
                // ends the loop. For pending V2, which selects from V1, followed by V1: round one
                // fails V2 and creates V1, round two creates V2.
                if (i >= viewSize)
                {
                    i = 0;
                    bProgress = viewSize != oldViewSize;
                    oldViewSize = viewSize;
                }
            }

            viewSize = viewList.size();

            // Whatever is left is tried once more. Each failure is reported, and forceCreateView
            // is attempted, whose own error is not reported again.
            for (int k = 0; k < viewSize; k++)
            {
                view = viewList.get(k);
                try
                {
                    createView(view[0], view[1], view[2]);
                }
                catch (Exception e)
                {
                    logger.error(new Object[] { e });
                    pMessages.add("The view " + view[1] + " (" + view[0] + ") couldn't be " +
                        "created! - " + e.getMessage());

                    try
                    {
                        forceCreateView(view[0], view[1], view[2]);
                    }
                    catch (Exception ex)
                    {
                        // ignore, the error is already reported
                    }
                }
            }
        }
    }

    /**
     * Resolves the table or view name with the correct quoting.<br>
     * A quoted name is quoted, otherwise the name is lowercase in a lowercase database.
     *
     * @param xmlTable
     *            Parent node of the name and the quoting mode
     * @param lowercaseDatabaseFlag
     *            {@link #isLowerCaseDatabase()}
     * @return The name
     */
    protected static String getXmlNodeName(XmlNode xmlTable, boolean lowercaseDatabaseFlag)
    {
        // With name_quoted true the result is quoteAlways(name); otherwise the name stays as
        // written, lowercased on a lowercase database, so Orders gives orders there.
        String sName = xmlTable.getNodeValue("name");
        if (Boolean.valueOf(xmlTable.getNodeValue("name_quoted")).booleanValue())
        {
            sName = DBAccess.quoteAlways(sName);
        }
        else
        {
            if (lowercaseDatabaseFlag)
            {
                sName = sName.toLowerCase();
            }
        }
        return sName;
    }

    /**
     * Adds a foreign key.<br>
     * If it fails, it is retried with different constraint names (max 20 tries).
     * The last error is added to the messages.
     *
     * @param pSchema
     *            The schema of the table.
     * @param pTable
     *            The table.
     * @param pForeignKey
     *            The key to create for the table. (The name is changed if there is a conflict)
     * @param pMessages
     *            The messages to add the error
     */
    private void addForeignKeyWithRetry(String pSchema, String pTable, ForeignKey pForeignKey,
                                        ArrayUtil<String> pMessages)
    {
        String fkName = pForeignKey.getFKName();
        // The name is split at its first underscore, so retries insert a counter after the first
        // part: FK_ORDER_CUST is retried as FK2_ORDER_CUST, FK3_ORDER_CUST and so on. A name
        // without underscore, or starting with one, gets the counter appended, FKX becoming FKX2.
        int reviseNumber = fkName.indexOf('_');
        String addNfkName;
        String remainFkName = "";
        boolean secondRun = false;
        if (reviseNumber > 0)
        {
            addNfkName = fkName.substring(0, reviseNumber);
            remainFkName = fkName.substring(reviseNumber);
            secondRun = true;
        }
        else
        {
            addNfkName = fkName;
        }

        boolean cont = false;
        Throwable seEx = null;
        // Up to 20 attempts, the first with the original name. Any Throwable counts as a failure,
        // not only a name conflict, and seEx keeps the latest one.
        for (int i = 0; !cont && i < 20; i++)
        {
            try
            {
                addFK(pSchema, pTable, pForeignKey);
                cont = true;
                seEx = null;
            }
            catch (Throwable sep)
            {
                // insert a number after the first part of the name
                pForeignKey.setFKName(
                    addNfkName + (i + 2) + (secondRun ? remainFkName : ""));
                seEx = sep;
            }
        }
        // Only the last failure is logged and reported, and the most recently set name stays on
        // pForeignKey.
        if (seEx != null)
        {
            logger.error(new Object[] { seEx });
            if (pMessages != null)
            {
                pMessages.add("The foreign key " + pForeignKey.getFKName() + " on " + pTable +
                    "(" + pSchema + ", Referenced Table=" + pForeignKey.getPKTable() +
                    ") couldn't be created! - " + seEx.getMessage());
            }
        }
    }

    /**
     * Merges the given table.<br>
     * If the table doesn't exist, it is imported.
     *
     * @param pImportToSchema
     *            The schema-name to import/merge (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import/merge.
     * @param pTranslationMap
     *            The translation map for the table and column comments.
     *            Not translated, if <code>null</code>.
     * @param pMessages
     *            The list for error messages.
     * @param pIsSameDriver
     *            true, if the driver of the export file is the same driver
     *            used in current import.
     * @param pTable
     *            The table node of the structure to merge.
     * @param pTableLoaded
     *            The table node of the existing table or <code>null</code> if the table doesn't exist.
     * @throws Exception
     *             if any error occurs.
     * @see #importStructureXML(InputStream, String, String, TranslationMap)
     */
    private void mergeTable(String pImportToSchema, String pSchemaFilter,
                            TranslationMap pTranslationMap, ArrayUtil<String> pMessages,
                            boolean pIsSameDriver, XmlNode pTable, XmlNode pTableLoaded)
        throws Exception
    {
        // A table missing from the target is created through importTable without foreign keys; the
        // caller's second pass adds those.
        if (pTableLoaded == null) // Create table if not exist
        {
            importTable(pImportToSchema, pSchemaFilter, pTranslationMap, pMessages, pIsSameDriver,
                pTable);
            return;
        }

        boolean lowerCaseDatabase = isLowerCaseDatabase();

        String sSchema = null;
        String sCompleteTableName;
        boolean bFound;

        Name nTable;
        XmlNode xmlSchema = pTable.getNode("schema");

        if (xmlSchema != null)
        {
            sSchema = xmlSchema.getValue();

            if (Boolean.valueOf(pTable.getNodeValue("schema_quoted")).booleanValue())
            {
                sSchema = DBAccess.quoteAlways(sSchema);
            }
        }

        if ((pSchemaFilter == null) ||
            ((sSchema != null) && (sSchema.equals(pSchemaFilter))))
        {
            sCompleteTableName = pImportToSchema;

            if (sCompleteTableName == null)
            {
                sCompleteTableName = sSchema;
            }

            if (sCompleteTableName == null)
            {
                throw new Exception(
                    "pImportToSchema and the schema in the XML stream are null - Merge not possible!");
            }

            // The Name holds the written name, the form used in SQL and the always-quoted form;
            // sTable becomes the quoted or lowercased SQL form.
            String sTable = pTable.getNode("name").getValue();

            if (Boolean.valueOf(pTable.getNodeValue("name_quoted")).booleanValue())
            {
                nTable = new Name(sTable, sTable, DBAccess.quoteAlways(sTable));
                sTable = nTable.getQuotedName();
            }
            else if (lowerCaseDatabase)
            {
                nTable = new Name(sTable, sTable.toLowerCase(), DBAccess.quoteAlways(sTable));
                sTable = nTable.getRealName();
            }
            else
            {
                nTable = new Name(sTable, sTable, DBAccess.quoteAlways(sTable));
            }

            if (canImportTableStructure(nTable))
            {
                logger.debug(new Object[] { "mergeTable [", sTable, "], Schema = ",
                                            sCompleteTableName });

                // The table comment is written whenever the file has one, even when it is
                // unchanged.
                String sComment = pTable.getNodeValue("comment");
                if (sComment != null)
                {
                    if (pTranslationMap != null)
                    {
                        sComment = pTranslationMap.translate(sComment);
                    }

                    try
                    {
                        setTableComment(sCompleteTableName, sTable, sComment);
                    }
                    catch (Exception e)
                    {
                        logger.error(new Object[] { e });
                        pMessages.add("The table comment on " + sTable + "(" + sCompleteTableName +
                            ") couldn't be set! - " + e.getMessage());
                    }
                }

                // Foreign keys
                List<ForeignKey> lFKNew = getFKs(sCompleteTableName, sTable);
                // Existing foreign keys are compared with the file's by FK columns, PK columns and
                // referenced table. Those without a counterpart are dropped now, and new ones are
                // added later by mergeStructureXML.
                ArrayUtil<ForeignKey> lFKLoadedExport = new ArrayUtil<ForeignKey>();

                List<XmlNode> foreignKeysNodes = pTable.getNodes("/foreign_key");

                if (foreignKeysNodes != null)
                {
                    for (Iterator<XmlNode> itFK = foreignKeysNodes.iterator(); itFK.hasNext();)
                    {
                        // File keys are parsed with the target schema as referenced schema, so the
                        // comparison happens in the target's terms.
                        lFKLoadedExport.add(parseForeignKey(itFK.next(), sCompleteTableName));
                    }
                }

                if (lFKNew != null && lFKNew.size() != 0)
                {
                    ForeignKey fkLoad;
                    // drop existing foreign keys, which don't exist in the structure
                    for (ForeignKey fkNew : lFKNew)
                    {
                        bFound = false;
                        for (int k = 0; !bFound && k < lFKLoadedExport.size(); k++)
                        {
                            fkLoad = lFKLoadedExport.get(k);
                            if (Arrays.equals(fkLoad.getFKColumns(), fkNew.getFKColumns())
                                && Arrays.equals(fkLoad.getPKColumns(), fkNew.getPKColumns())
                                && CommonUtil.equals(fkLoad.getPKTable(), fkNew.getPKTable()))
                            {
                                bFound = true;
                            }
                        }
                        if (!bFound)
                        {
                            try
                            {
                                dropFK(sCompleteTableName, sTable, fkNew.getFKName());
                            }
                            catch (Exception e)
                            {
                                logger.error(new Object[] { e });
                                pMessages.add("The foreign key " + fkNew.getFKName() + " on " +
                                    sTable + "(" + sCompleteTableName + ") couldn't be dropped! - " +
                                    e.getMessage());
                            }

                        }
                    }
                }

                // Unique keys
                List<Key> lUKsNew = getUKs(sCompleteTableName, sTable);
                ArrayUtil<Key> lUKsLoaded = new ArrayUtil<Key>();

                List<XmlNode> uniqueKeysNodes = pTable.getNodes("/unique_key");

                if (uniqueKeysNodes != null)
                {
                    for (Iterator<XmlNode> itUK = uniqueKeysNodes.iterator(); itUK.hasNext();)
                    {
                        XmlNode xmlNode = itUK.next();

                        // Unique keys in the file are rebuilt with createColumnName. An existing
                        // unique key whose column list matches none of them is dropped, whatever
                        // its name.
                        List<XmlNode> xmlhList = xmlNode.getNodes("/uk_columns/name");

                        Name[] nmaUKColumns = new Name[xmlhList.size()];

                        for (int i = 0; i < xmlhList.size(); i++)
                        {
                            nmaUKColumns[i] = createColumnName(xmlhList.get(i));
                        }

                        lUKsLoaded.add(new Key(xmlNode.getNode("name").getValue(),
                            nmaUKColumns));
                    }
                }

                if (lUKsNew != null && lUKsNew.size() != 0)
                {
                    Key ukLoaded;
                    // drop existing unique keys, which don't exist in the structure
                    for (Key ukNew : lUKsNew)
                    {
                        bFound = false;
                        for (int k = 0; !bFound && k < lUKsLoaded.size(); k++)
                        {
                            ukLoaded = lUKsLoaded.get(k);
                            if (Arrays.equals(ukLoaded.getColumns(), ukNew.getColumns()))
                            {
                                bFound = true;
                            }
                        }
                        if (!bFound)
                        {
                            try
                            {
                                dropUK(sCompleteTableName, sTable, ukNew.getName());
                            }
                            catch (Exception sqle)
                            {
                                logger.error(new Object[] { sqle });
                                pMessages.add(
                                    "The unique key " + ukNew.getName() + " on " + sTable + "(" +
                                        sCompleteTableName + ") couldn't be dropped! - " + sqle.getMessage());
                            }
                        }
                    }
                }

                // Columns
                List<XmlNode> xmlhList = pTable.getNodes("/column");

                // Existing columns are indexed by name. Each matched file column removes its
                // entry, so whatever remains afterwards is dropped.
                HashMap<String, XmlNode> dbColList = new HashMap<String, XmlNode>();

                String colName;
                for (XmlNode xmlCol : pTableLoaded.getNodes("/column"))
                {
                    colName = getXmlNodeName(xmlCol, lowerCaseDatabase);
                    dbColList.put(colName, xmlCol);
                }

                NumberUtil numberUtil = new NumberUtil();

                for (XmlNode xmlCol : xmlhList)
                {
                    colName = getXmlNodeName(xmlCol, lowerCaseDatabase);

                    // A column missing in the target is added with the file's attributes.
                    if (dbColList.get(colName) == null)
                    {
                        // add new column
                        Boolean bNullable = Boolean.valueOf(xmlCol.getNodeValue("nullable"));
                        try
                        {
                            addColumn(sCompleteTableName, sTable, colName, xmlCol.getNodeValue(
                                "type"), bNullable, Boolean.valueOf(xmlCol.getNodeValue("auto_increment")),
                                (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("length")),
                                (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("precision")),
                                (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("scale")),
                                xmlCol.getNodeValue("defaultValue"));
                        }
                        catch (Exception es)
                        {
                            // If adding a not-null column fails, it is added nullable and a
                            // message records that. If that fails too, the original error is
                            // reported.
                            boolean err = true;
                            // try it again as nullable column
                            if (!bNullable)
                            {
                                try
                                {
                                    addColumn(sCompleteTableName, sTable, colName, xmlCol.getNodeValue(
                                        "type"), Boolean.TRUE, Boolean.valueOf(xmlCol.getNodeValue("auto_increment")),
                                        (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("length")),
                                        (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("precision")),
                                        (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("scale")),
                                        xmlCol.getNodeValue("defaultValue"));
                                    pMessages.add("The column " + sTable + "." + colName + "(" +
                                        sCompleteTableName + ") has been created nullable. Due to existing null values " +
                                        "mandatory was not possible! - " + es.getMessage());
                                    err = false;
                                }
                                catch (Exception es2)
                                {
                                    err = true;
                                }
                            }

                            if (err)
                            {
                                logger.error(new Object[] { es });
                                pMessages.add("The column " + sTable + "." + colName + "(" +
                                    sCompleteTableName + ") couldn't be created! - " + es.getMessage());
                            }
                        }
                    }
                    else
                    {
                        // change column, if values are different
                        XmlNode xmlColExisting = dbColList.get(colName);

                        Boolean nulApp = Boolean.valueOf(xmlCol.getNodeValue("nullable"));
                        Boolean nul = Boolean.valueOf(xmlColExisting.getNodeValue("nullable"));
                        // A column is changed only when its type is unchanged and at least one of
                        // auto increment, nullable, length, precision, scale or default differs; a
                        // type change alone is never applied by merge.
                        if ((!CommonUtil.equals(Boolean.valueOf(xmlColExisting.getNodeValue("auto_increment")),
                            Boolean.valueOf(xmlCol.getNodeValue("auto_increment")))
                            || !CommonUtil.equals(nul, nulApp)
                            || !CommonUtil.equals((BigDecimal)numberUtil.parse(
                                xmlColExisting.getNodeValue("length")),
                                (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("length")))
                            || !CommonUtil.equals((BigDecimal)numberUtil.parse(
                                xmlColExisting.getNodeValue("precision")),
                                (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("precision")))
                            || !CommonUtil.equals((BigDecimal)numberUtil.parse(
                                xmlColExisting.getNodeValue("scale")),
                                (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("scale")))
                            || !CommonUtil.equals(xmlColExisting.getNodeValue("defaultValue"),
                                xmlCol.getNodeValue("defaultValue")))
                            && CommonUtil.equals(xmlColExisting.getNodeValue("type"),
                                xmlCol.getNodeValue("type")))
                        {
                            try
                            {
                                // The change goes through changeColumnType, so an in-place failure
                                // involving length, precision or scale falls back to copy and
                                // drop.
                                changeColumnType(sCompleteTableName, sTable, colName, xmlColExisting.getNodeValue(
                                    "type"), xmlCol.getNodeValue("type"), nul, nulApp, Boolean.valueOf(xmlColExisting.getNodeValue(
                                    "auto_increment")), Boolean.valueOf(xmlCol.getNodeValue("auto_increment")), (BigDecimal)numberUtil.parse(
                                    xmlColExisting.getNodeValue("length")), (BigDecimal)numberUtil.parse(xmlCol.getNodeValue(
                                    "length")), (BigDecimal)numberUtil.parse(xmlColExisting.getNodeValue("precision")),
                                    (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("precision")),
                                    (BigDecimal)numberUtil.parse(xmlColExisting.getNodeValue("scale")),
                                    (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("scale")),
                                    xmlColExisting.getNodeValue("defaultValue"), xmlCol.getNodeValue("defaultValue"));
                            }
                            catch (Exception es)
                            {
                                // When making a column not-null fails, the change is retried
                                // keeping it nullable, and a message records that.
                                boolean err = true;
                                // try it again and keep the column nullable
                                if (!nulApp && nul)
                                {
                                    try
                                    {
                                        changeColumnType(sCompleteTableName, sTable, colName,
                                            xmlColExisting.getNodeValue("type"), xmlCol.getNodeValue(
                                            "type"), nul, nul,
                                            Boolean.valueOf(xmlColExisting.getNodeValue(
                                            "auto_increment")),
                                            Boolean.valueOf(xmlCol.getNodeValue("auto_increment")),
                                            (BigDecimal)numberUtil.parse(xmlColExisting.getNodeValue(
                                            "length")),
                                            (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("length")),
                                            (BigDecimal)numberUtil.parse(xmlColExisting.getNodeValue(
                                            "precision")),
                                            (BigDecimal)numberUtil.parse(xmlCol.getNodeValue(
                                            "precision")),
                                            (BigDecimal)numberUtil.parse(xmlColExisting.getNodeValue(
                                            "scale")),
                                            (BigDecimal)numberUtil.parse(xmlCol.getNodeValue("scale")),
                                            xmlColExisting.getNodeValue("defaultValue"),
                                            xmlCol.getNodeValue("defaultValue"));
                                        pMessages.add("The column " + sTable + "." + colName +
                                            "(" +
                                            sCompleteTableName + ") has been created nullable. Due" +
                                            " to existing null values mandatory was not possible! - " +
                                            es.getMessage());
                                        err = false;
                                    }
                                    catch (Exception es2)
                                    {
                                        err = true;
                                    }
                                }

                                if (err)
                                {
                                    logger.error(new Object[] { es });
                                    pMessages.add(
                                        "The column " + sTable + "." + colName + "(" + sCompleteTableName +
                                            ") couldn't be changed! - " + es.getMessage());
                                }
                            }
                        }

                        // Removing the matched column leaves only columns absent from the file in
                        // dbColList.
                        dbColList.remove(colName);
                    }
                }

                // drop the columns, which don't exist in the structure
                for (String columnText : dbColList.keySet())
                {
                    // Columns absent from the file are dropped with their data, and no message is
                    // recorded for it.
                    dropColumn(sCompleteTableName, sTable, columnText);
                }

                for (XmlNode xmlCol : xmlhList)
                {
                    colName = getXmlNodeName(xmlCol, lowerCaseDatabase);

                    // Column comments are set for every file column, translated when a map is
                    // given; a failure is recorded per column.
                    String comment = xmlCol.getNode("comment").getValue();
                    if (comment != null)
                    {
                        if (pTranslationMap != null)
                        {
                            comment = pTranslationMap.translate(comment);
                        }

                        try
                        {
                            setColumnComment(sCompleteTableName, sTable, colName, comment);
                        }
                        catch (Exception es)
                        {
                            logger.error(new Object[] { es });
                            pMessages.add("The column comment on " + sTable + "." + colName + "(" +
                                sCompleteTableName + ") couldn't be set! - " + es.getMessage());
                        }
                    }
                }

                // add the primary key, if it doesn't exist
                XmlNode primaryKeyNode = pTable.getNode("/primary_key");

                // The primary key is added only if the table has none now; an existing key is kept
                // even when its columns differ.
                if (primaryKeyNode != null &&
                    getPK(StringUtil.isEmpty(sCompleteTableName) ? getDefaultSchema() : sCompleteTableName, sTable) == null)
                {
                    List<XmlNode> primaryKeysColumnsNodes = primaryKeyNode.getNodes(
                        "/pk_columns/name");

                    Name[] pkColumns = new Name[primaryKeysColumnsNodes.size()];

                    for (int i = 0; i < primaryKeysColumnsNodes.size(); i++)
                    {
                        pkColumns[i] = createColumnName(primaryKeysColumnsNodes.get(i));
                    }

                    Key pk = new Key(primaryKeyNode.getNode("name").getValue(), pkColumns);

                    try
                    {
                        addPK(sCompleteTableName, sTable, pk);
                    }
                    catch (Exception e)
                    {
                        logger.error(new Object[] { e });
                        pMessages.add("The primary key on " + sTable + "(" + sCompleteTableName +
                            ") couldn't be set! - " + e.getMessage());
                    }
                }

                // add the new unique keys
                lUKsNew = getUKs(sCompleteTableName, sTable);

                Key uniqueKeysLoad;
                // Unique keys were read again after the drops above, and each file key whose
                // columns match no existing key is added.
                for (Key uk1 : lUKsLoaded)
                {
                    bFound = false;
                    for (int k = 0; !bFound && k < lUKsNew.size(); k++)
                    {
                        uniqueKeysLoad = lUKsNew.get(k);
                        if (Arrays.equals(uk1.getColumns(), uniqueKeysLoad.getColumns()))
                        {
                            bFound = true;
                        }
                    }
                    if (!bFound)
                    {
                        try
                        {
                            addUK(sCompleteTableName, sTable, uk1);
                        }
                        catch (Exception e)
                        {
                            logger.error(new Object[] { e });
                            pMessages.add("The unique key " + uk1.getName() + " on " + sTable + "(" +
                                sCompleteTableName + ") couldn't be created! - " + e.getMessage());
                        }
                    }
                }
            }
            else
            {
                logger.debug(new Object[] { "Don't merge structure of table ", nTable,
                                            " (ignored)!" });
            }
        }
    }

    /**
     * Parse a foreign key node.
     *
     * @param pForeignKeyNode
     *            The node to parse.
     * @param pSchema
     *            The database schema.
     * @return The new foreign key object.
     * @throws Exception
     *             If any error occurs while trying to parse the foreign key.
     */
    private ForeignKey parseForeignKey(XmlNode pForeignKeyNode, String pSchema)
        throws Exception
    {
        if (pForeignKeyNode == null)
        {
            return null;
        }

        String sName;
        Name nName;

        String sSchema;
        // The referenced schema is pSchema when given; otherwise the exported pk_schema, or the
        // default schema when the export has none, quoted if pk_schema_quoted says so.
        if (pSchema == null)
        {
            sSchema = pForeignKeyNode.getNodeValue("pk_schema");

            if (sSchema == null)
            {
                // the schema was not exported
                sSchema = getDefaultSchema();
            }

            if (Boolean.valueOf(pForeignKeyNode.getNodeValue("pk_schema_quoted")).booleanValue())
            {
                nName = new Name(sSchema, DBAccess.quoteAlways(sSchema));
            }
            else
            {
                nName = new Name(sSchema, sSchema);
            }
        }
        else
        {
            // A given pSchema is treated as already in SQL form: quotes are removed for the real
            // name and kept for the quoted name.
            nName = new Name(DBAccess.removeQuotes(pSchema), pSchema);
        }

        // referenced table name with quoted or lowercase name
        sName = pForeignKeyNode.getNode("pk_table").getValue();
        Name nPKTable;

        // The referenced table follows the same quoting and lowercasing rule as createColumnName.
        if (Boolean.valueOf(pForeignKeyNode.getNodeValue("pk_table_quoted")).booleanValue())
        {
            nPKTable = new Name(sName, DBAccess.quoteAlways(sName));
        }
        else
        {
            if (isLowerCaseDatabase())
            {
                sName = sName.toLowerCase();
            }

            nPKTable = new Name(sName, sName);
        }

        // Key names are uppercased, so an exported fk_order becomes FK_ORDER before
        // addForeignKeyWithRetry sees it.
        String sFKName = pForeignKeyNode.getNode("name").getValue().toUpperCase();

        // The FK table slot stays null; the table that receives the key is passed separately to
        // addFK.
        ForeignKey fk = new ForeignKey(nPKTable, null, nName);
        fk.setFKName(sFKName);

        // Referenced and referencing columns are rebuilt in node order, which pairs them by index.
        List<XmlNode> lh = pForeignKeyNode.getNodes("/pk_columns/name");
        Name[] nma = new Name[lh.size()];

        for (int i = 0; i < lh.size(); i++)
        {
            nma[i] = createColumnName(lh.get(i));
        }

        fk.setPKColumns(nma);

        lh = pForeignKeyNode.getNodes("/fk_columns/name");
        nma = new Name[lh.size()];

        for (int i = 0; i < lh.size(); i++)
        {
            nma[i] = createColumnName(lh.get(i));
        }

        fk.setFKColumns(nma);

        return fk;
    }

    /**
     * Imports the table structure (if not filtered) into pImportToSchema, without foreign keys.
     *
     * @param pImportToSchema
     *            The schema-name to import (dest).
     * @param pSchemaFilter
     *            The filter to select only one schema for import.
     * @param pTranslationMap
     *            The translation map for the table and column comments.
     *            Not translated, if <code>null</code>.
     * @param pMessages
     *            The list for error messages.
     * @param pIsSameDriver
     *            true, if the driver of the export file is the same driver
     *            used in current import.
     * @param pTable
     *            The table node.
     * @throws Exception
     *             if any error occurs.
     * @see #importStructureXML(InputStream, String, String, TranslationMap)
     */
    private void importTable(String pImportToSchema, String pSchemaFilter,
                             TranslationMap pTranslationMap, ArrayUtil<String> pMessages,
                             boolean pIsSameDriver, XmlNode pTable)
        throws Exception
    {
        String sSchema = null;
        String sTable;
        String sCompleteTableName;

        Name nTable;

        boolean lowerCaseDatabase = isLowerCaseDatabase();

        XmlNode xmlTableSchema = pTable.getNode("schema");

        if (xmlTableSchema != null)
        {
            sSchema = xmlTableSchema.getValue();

            if (Boolean.valueOf(pTable.getNodeValue("schema_quoted")).booleanValue())
            {
                sSchema = DBAccess.quoteAlways(sSchema);
            }
        }

        // A table outside the schema filter is skipped without a message.
        if ((pSchemaFilter == null) ||
            ((sSchema != null) && (sSchema.equals(pSchemaFilter))))
        {
            sCompleteTableName = pImportToSchema;

            if (sCompleteTableName == null)
            {
                sCompleteTableName = sSchema;
            }

            if (sCompleteTableName == null)
            {
                throw new Exception(
                    "pImportToSchema and the schema in the XML stream are null - Import not possible!");
            }

            // Name resolution works as in mergeTable.
            sTable = pTable.getNode("name").getValue();

            if (Boolean.valueOf(pTable.getNodeValue("name_quoted")).booleanValue())
            {
                nTable = new Name(sTable, sTable, DBAccess.quoteAlways(sTable));
                sTable = nTable.getQuotedName();
            }
            else if (lowerCaseDatabase)
            {
                nTable = new Name(sTable, sTable.toLowerCase(), DBAccess.quoteAlways(sTable));
                sTable = nTable.getRealName();
            }
            else
            {
                nTable = new Name(sTable, sTable, DBAccess.quoteAlways(sTable));
            }

            if (canImportTableStructure(nTable))
            {
                logger.debug(new Object[] { "createTable [", sTable, "], Schema = ",
                                            sCompleteTableName });

                try
                {
                    // A createTable failure becomes a message, and the comments and keys below are
                    // still attempted; each adds its own message if the table is missing.
                    createTable(sCompleteTableName, sTable, pTable.getNodes("/column"), pIsSameDriver);
                }
                catch (Exception e)
                {
                    logger.error(new Object[] { e });
                    pMessages.add("The table " + sTable + "(" + sCompleteTableName +
                        ") couldn't be created! - " + e.getMessage());
                }

                // The comment node must exist in the XML; its value may be null, which skips the
                // comment.
                String comment = pTable.getNode("comment").getValue();
                if (comment != null)
                {
                    if (pTranslationMap != null)
                    {
                        comment = pTranslationMap.translate(comment);
                    }

                    try
                    {
                        setTableComment(sCompleteTableName, sTable, comment);
                    }
                    catch (Exception e)
                    {
                        logger.error(new Object[] { e });
                        pMessages.add("The table comment on " + sTable + "(" +
                            sCompleteTableName + ") couldn't be set! - " + e.getMessage());
                    }
                }

                String columnName;

                // Create optional column comments
                for (XmlNode xmlCol : pTable.getNodes("/column"))
                {
                    columnName = getXmlNodeName(xmlCol, lowerCaseDatabase);
                    comment = xmlCol.getNode("comment").getValue();
                    if (comment != null)
                    {
                        if (pTranslationMap != null)
                        {
                            comment = pTranslationMap.translate(comment);
                        }

                        try
                        {
                            setColumnComment(sCompleteTableName, sTable, columnName, comment);
                        }
                        catch (Exception e)
                        {
                            logger.error(new Object[] { e });
                            pMessages.add("The column comment on " + sTable + "." + columnName +
                                "(" + sCompleteTableName + ") couldn't be set! - " + e.getMessage());
                        }
                    }
                }

                // Create PK
                XmlNode primaryKeyNode = pTable.getNode("/primary_key");
                Key pk;

                // The primary key is built from the pk_columns name nodes and added; unique keys
                // follow, using createUKColumnName.
                if (primaryKeyNode != null)
                {
                    List<XmlNode> primaryKeysColumnsNodes = primaryKeyNode.getNodes("/pk_columns/name");

                    Name[] pkColumns = new Name[primaryKeysColumnsNodes.size()];

                    for (int i = 0; i < primaryKeysColumnsNodes.size(); i++)
                    {
                        pkColumns[i] = createColumnName(primaryKeysColumnsNodes.get(i));
                    }

                    pk = new Key(primaryKeyNode.getNode("name").getValue(), pkColumns);

                    try
                    {
                        addPK(sCompleteTableName, sTable, pk);
                    }
                    catch (Exception e)
                    {
                        logger.error(new Object[] { e });
                        pMessages.add("The primary key on " + sTable + "(" + sCompleteTableName +
                            ") couldn't be set! - " + e.getMessage());
                    }
                }

                List<XmlNode> uniqueKeysNodes = pTable.getNodes("/unique_key");
                Key uk;
                XmlNode uniqueKeyNode;

                if (uniqueKeysNodes != null)
                {
                    for (int k = 0; k < uniqueKeysNodes.size(); k++)
                    {
                        uniqueKeyNode = uniqueKeysNodes.get(k);
                        List<XmlNode> uniquekeysColumnsNodes = uniqueKeyNode.getNodes("/uk_columns/name");

                        Name[] nmaUKColumns = new Name[uniquekeysColumnsNodes.size()];

                        for (int i = 0; i < uniquekeysColumnsNodes.size(); i++)
                        {
                            nmaUKColumns[i] = createUKColumnName(uniquekeysColumnsNodes.get(i));
                        }

                        uk = new Key(uniqueKeyNode.getNode("name").getValue(), nmaUKColumns);

                        try
                        {
                            addUK(sCompleteTableName, sTable, uk);
                        }
                        catch (Exception e)
                        {
                            logger.error(new Object[] { e });
                            pMessages.add("The unique key " + uk.getName() + " on " + sTable + "(" +
                                sCompleteTableName + ") couldn't be created! - " + e.getMessage());
                        }
                    }
                }
            }
            else
            {
                logger.debug(new Object[] { "Don't import structure of table ", nTable, " (ignored)!" });
            }
        }
        // Foreign Keys are added later, because of dependencies to other tables
    }

    /**
     * Executes the grant statements for the given user.
     *
     * @param pUsername
     *            The username.
     * @throws Exception
     *             if an error occurs.
     */
    public void grantAsAdmin(String pUsername) throws Exception
    {
        // Runs every template in order with @USER_NAME filled in; the name is inserted as given.
        for (int x = 0; x < auGrantAsAdmin.size(); x++)
        {
            String sSQL = auGrantAsAdmin.get(x).replace("@USER_NAME", pUsername);

            dbAccess.executeStatement(sSQL);
        }
    }

    /**
     * The merge mode for {@link #mergeStructureXML(InputStream, String, String, TranslationMap, MergeMode)}.
     */
    public enum MergeMode
    {
        /**
         * Default merge mode, drops tables which don't exist in the structure and recreates the views.
         */
        STANDARD,
        /**
         * Merge mode, which means only the tables will be merged, no tables are dropped and the views are not touched.
         */
        ONLY_TABLES_NO_DROP
    }

    /**
     * Results from the creation of a user.
     * {@link DBManipulation#createUser(String, String, String)}.
     */
    static public class UserAndUrl
    {

        /**
         * The resulting jdbc url.
         */
        private String sUrl;

        /**
         * The dbManipulation which created the user.
         */
        private DBManipulation dbManipulation;

        /**
         * The name of the user.
         */
        private String sUserName;

        /**
         * The constructor.
         *
         * @param pDBManipulation
         *            The DBManipulation with its dbAccess.
         * @param pUserName
         *            The user name of the jdbc url connection.
         * @param pUrl
         *            The jdbc url.
         */
        public UserAndUrl(DBManipulation pDBManipulation, String pUserName, String pUrl)
        {
            // Holds plain values only; nothing is validated or opened here.
            sUrl = pUrl;
            dbManipulation = pDBManipulation;
            sUserName = pUserName;
        }

        /**
         * Returns the JDBC url.
         *
         * @return The jdbc url.
         * @see DBManipulation#createUser(String, String, String)
         */
        public String getUrl()
        {
            return sUrl;
        }

        /**
         * Returns the DBManipulation which created the user.
         *
         * @return The DBManipulation.
         * @see DBManipulation#createUser(String, String, String)
         */
        public DBManipulation getDBManipulation()
        {
            return dbManipulation;
        }

        /**
         * Returns the user name for the created user.
         *
         * @return The name of the user.
         */
        public String getUserName()
        {
            return sUserName;
        }

        /**
         * Sets the user name.
         *
         * @param pUserName the user name
         */
        public void setUserName(String pUserName)
        {
            sUserName = pUserName;
        }

        /**
         * Sets the JDBC url.
         *
         * @param pUrl the jdbc url
         */
        public void setUrl(String pUrl)
        {
            sUrl = pUrl;
        }

    }
}
