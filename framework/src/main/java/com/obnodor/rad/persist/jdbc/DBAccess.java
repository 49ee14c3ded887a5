/*
 * Wraps one JDBC connection and turns application calls into SQL. getDBAccess picks a database
 * specific subclass by URL prefix, and open or a given connection makes the access usable. The
 * statement, fetch and write methods build SQL text whose values always travel as ? parameters
 * through setParameters, and results come back through convertValue in one application form. Table
 * meta data is read through JDBC DatabaseMetaData. Names are translated between the application's
 * upper case form and the database's stored form, using the identifier case read in
 * initConnection. Read meta data can be kept in a static cache shared by all instances.
 */
package com.obnodor.rad.persist.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.obnodor.util.GroupHashtable;

import jvx.rad.model.MetaDataCacheOption;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.persist.DataSourceException;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;
import jvx.rad.type.bean.Bean;

/**
 * The <code>DBAccess</code> is the JDBC access to one database: it opens the connection (by JDBC URL and
 * credentials, or for a given connection), reads the meta data of tables and queries, and runs selects,
 * inserts, updates, deletes, statements and procedures with their values as JDBC parameters.
 * <p>
 * Database specific behaviour (quoting, paging) lives in subclasses such as {@link PostgreSQLDBAccess} and
 * {@link SQLiteDBAccess}; {@link #getDBAccess(String)} picks the right one for a URL. A life-cycle object
 * that holds it closes it when its session ends.
 */
public class DBAccess implements IDBAccess, AutoCloseable
{
	/** the generic quote character. */
	public static final String QUOTE = "\"";

	/** the cached server meta data: cache group (application or identifier) to key to meta data. */
	private static final Map<String, Map<String, ServerMetaData>> META_DATA_CACHE = new ConcurrentHashMap<String, Map<String, ServerMetaData>>();

	/** further caches that are cleared together with the meta data. */
	private static final List<GroupHashtable<?, ?, ?>> REGISTERED_CACHES = Collections.synchronizedList(new ArrayList<GroupHashtable<?, ?, ?>>());

	/** the JDBC URL. */
	private String url;

	/** the driver class name. */
	private String driver;

	/** the user name. */
	private String username;

	/** the password. */
	private String password;

	/** the JDBC connection. */
	private Connection connection;

	/** whether the connection came from outside (and is not closed by this access). */
	private boolean externalConnection;

	/** the meta data cache option. */
	private MetaDataCacheOption metaDataCacheOption = MetaDataCacheOption.Default;

	/** the application that opened this access (groups the cached meta data). */
	private String applicationName;

	/** whether the database stores unquoted identifiers in lower case. */
	private boolean storesLowerCase;

	/** whether the database stores unquoted identifiers in upper case. */
	private boolean storesUpperCase = true;

	/**
	 * Creates a new <code>DBAccess</code>. Set the URL and credentials, then {@link #open()} it.
	 */
	public DBAccess()
	{
	}

	//****************************************************************
	// Factories
	//****************************************************************

	/**
	 * Creates the access for a JDBC URL: a {@link PostgreSQLDBAccess} for <code>jdbc:postgresql:</code>, a
	 * {@link SQLiteDBAccess} for <code>jdbc:sqlite:</code> and a generic <code>DBAccess</code> otherwise.
	 * The access is not opened.
	 * 
	 * @param pUrl the JDBC URL
	 * @return the access
	 * @throws DataSourceException if the URL is missing
	 */
	public static DBAccess getDBAccess(String pUrl) throws DataSourceException
	{
		// A blank URL is refused here, so every access built by the factories has a URL before
		// open.
		if (pUrl == null || pUrl.trim().length() == 0)
		{
			throw new DataSourceException("The JDBC URL is missing!");
		}

		DBAccess access;

		// The prefix test runs on a lower-cased copy, so jdbc:PostgreSQL: also picks the
		// PostgreSQL access, while the URL is stored in its original case.
		String lower = pUrl.toLowerCase();

		if (lower.startsWith("jdbc:postgresql:"))
		{
			access = new PostgreSQLDBAccess();
		}
		else if (lower.startsWith("jdbc:sqlite:"))
		{
			access = new SQLiteDBAccess();
		}
		else
		{
			access = new DBAccess();
		}

		access.setUrl(pUrl);

		return access;
	}

	/**
	 * Creates the access for a JDBC URL with user name and password. The access is not opened.
	 * 
	 * @param pUrl the JDBC URL
	 * @param pUsername the user name
	 * @param pPassword the password
	 * @return the access
	 * @throws DataSourceException if the URL is missing
	 */
	public static DBAccess getDBAccess(String pUrl, String pUsername, String pPassword) throws DataSourceException
	{
		DBAccess access = getDBAccess(pUrl);

		access.setUsername(pUsername);
		access.setPassword(pPassword);

		return access;
	}

	/**
	 * Creates the access for credentials. The access is not opened.
	 * 
	 * @param pCredentials the credentials
	 * @return the access
	 * @throws DataSourceException if the credentials or their URL are missing
	 */
	public static DBAccess getDBAccess(DBCredentials pCredentials) throws DataSourceException
	{
		if (pCredentials == null)
		{
			throw new DataSourceException("The database credentials are missing!");
		}

		DBAccess access = getDBAccess(pCredentials.getUrl(), pCredentials.getUserName(), pCredentials.getPassword());

		// A null driver in the credentials leaves the field unset, so getDriver can later ask
		// DriverManager which driver accepts the URL.
		if (pCredentials.getDriver() != null)
		{
			access.setDriver(pCredentials.getDriver());
		}

		return access;
	}

	/**
	 * Creates the access for an open JDBC connection. The access is open; closing it leaves the connection
	 * open.
	 * 
	 * @param pConnection the connection
	 * @return the access
	 * @throws DataSourceException if the connection can not be used
	 */
	public static DBAccess getDBAccess(Connection pConnection) throws DataSourceException
	{
		try
		{
			DatabaseMetaData dmd = pConnection.getMetaData();

			// The subclass is chosen from the URL the connection reports, so quoting and paging
			// match the database behind the connection.
			DBAccess access = getDBAccess(dmd.getURL());

			access.setUsername(dmd.getUserName());
			// The connection is set directly instead of through open, and is marked external so
			// that close leaves it open for its owner; the password stays unset.
			access.connection = pConnection;
			access.externalConnection = true;
			// initConnection must still run, because it reads the identifier case that quote and
			// getRealName depend on.
			access.initConnection();

			return access;
		}
		catch (SQLException se)
		{
			throw new DataSourceException("The connection can not be used!", se);
		}
	}

	//****************************************************************
	// Names and quotes
	//****************************************************************

	/**
	 * Tells whether a name is enclosed in quotes (<code>"</code>, <code>`</code> or <code>[]</code>).
	 * 
	 * @param pName the name
	 * @return <code>true</code> if quoted
	 */
	public static boolean isQuoted(String pName)
	{
		// A name shorter than two characters cannot hold both an opening and a closing quote.
		if (pName == null || pName.length() < 2)
		{
			return false;
		}

		char first = pName.charAt(0);
		char last = pName.charAt(pName.length() - 1);

		return (first == '"' && last == '"') || (first == '`' && last == '`') || (first == '[' && last == ']');
	}

	/**
	 * Removes the quote characters from a name (also from each part of a qualified name such as
	 * <code>"HR"."EMP"</code>).
	 * 
	 * @param pName the name
	 * @return the name without quotes, or <code>null</code> for <code>null</code>
	 */
	public static String removeQuotes(String pName)
	{
		if (pName == null)
		{
			return null;
		}

		StringBuilder sb = new StringBuilder(pName.length());

		for (int i = 0; i < pName.length(); i++)
		{
			char ch = pName.charAt(i);

			// Every double quote and backtick is dropped wherever it stands, so "HR"."EMP" becomes
			// HR.EMP; square brackets are kept.
			if (ch != '"' && ch != '`')
			{
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	/**
	 * Encloses a name in generic quotes, unless it is quoted already.
	 * 
	 * @param pName the name
	 * @return the quoted name
	 */
	public static String quoteAlways(String pName)
	{
		// Quoting an already quoted name would double its quotes, so such names pass unchanged.
		if (pName == null || isQuoted(pName))
		{
			return pName;
		}

		return QUOTE + pName + QUOTE;
	}

	/**
	 * Creates a key of values that ignores the case of texts, for caches.
	 * 
	 * @param pIdentifier the values (arrays are expanded)
	 * @return the key
	 */
	public static String createIgnoreCaseIdentifier(Object... pIdentifier)
	{
		StringBuilder sb = new StringBuilder();

		appendIdentifier(sb, pIdentifier);

		return sb.toString();
	}

	/**
	 * Appends a value to an identifier.
	 * 
	 * @param pBuilder the identifier
	 * @param pValue the value
	 */
	private static void appendIdentifier(StringBuilder pBuilder, Object pValue)
	{
		// Arrays are expanded recursively and bracketed, so ("a", {"b", null}) becomes
		// A;[B;<null>;], and texts that differ only in case give the same key.
		if (pValue instanceof Object[])
		{
			pBuilder.append('[');

			for (Object value : (Object[])pValue)
			{
				appendIdentifier(pBuilder, value);
			}

			pBuilder.append(']');
		}
		else if (pValue == null)
		{
			// Null gets its own marker, so it differs from the text "null", which appears as
			// NULL;.
			pBuilder.append("<null>;");
		}
		else
		{
			pBuilder.append(pValue.toString().toUpperCase()).append(';');
		}
	}

	/**
	 * Gets the quote character that opens a quoted name in this database.
	 * 
	 * @return the open quote character
	 */
	public String getOpenQuoteCharacter()
	{
		return QUOTE;
	}

	/**
	 * Gets the quote character that closes a quoted name in this database.
	 * 
	 * @return the close quote character
	 */
	public String getCloseQuoteCharacter()
	{
		return QUOTE;
	}

	/**
	 * Quotes a name if the database needs it: when it has other characters than letters, digits and
	 * <code>_</code>, or when its case is not the case in which the database stores unquoted names.
	 * 
	 * @param pName the name as the database stores it
	 * @return the name to use in SQL
	 */
	public String quote(String pName)
	{
		// A name that already carries quotes is taken as written.
		if (pName == null || isQuoted(pName))
		{
			return pName;
		}

		if (needsQuotes(pName))
		{
			return getOpenQuoteCharacter() + pName + getCloseQuoteCharacter();
		}

		return pName;
	}

	/**
	 * Tells whether a name must be quoted to keep its case and characters.
	 * 
	 * @param pName the name
	 * @return <code>true</code> if quotes are needed
	 */
	protected boolean needsQuotes(String pName)
	{
		// An empty name, or one starting with a digit, is not a plain identifier and is always
		// quoted.
		if (pName.length() == 0 || Character.isDigit(pName.charAt(0)))
		{
			return true;
		}

		for (int i = 0; i < pName.length(); i++)
		{
			char ch = pName.charAt(i);

			if (!(Character.isLetterOrDigit(ch) || ch == '_'))
			{
				return true;
			}
		}

		// Only a name already in the stored case can go without quotes. Example: when the database
		// stores upper case, EMP stays EMP, while Emp becomes "Emp" and so keeps its mixed case.
		if (storesLowerCase)
		{
			return !pName.equals(pName.toLowerCase());
		}
		else if (storesUpperCase)
		{
			return !pName.equals(pName.toUpperCase());
		}

		// When the database reports neither case, plain names are never quoted.
		return false;
	}

	/**
	 * Replaces the generic quotes (<code>"</code>) in a text by the quote characters of this database.
	 * 
	 * @param pText the text
	 * @return the text with database quotes
	 */
	public String translateQuotes(String pText)
	{
		// With the generic quote on both sides nothing needs replacing, which is the case for the
		// generic access.
		if (pText == null || (QUOTE.equals(getOpenQuoteCharacter()) && QUOTE.equals(getCloseQuoteCharacter())))
		{
			return pText;
		}

		StringBuilder sb = new StringBuilder();
		boolean open = true;

		for (int i = 0; i < pText.length(); i++)
		{
			char ch = pText.charAt(i);

			// Each generic quote alternately becomes the opening and the closing character, so for
			// a database quoting with [ and ], "A"."B" becomes [A].[B]; this relies on the quotes
			// coming in pairs.
			if (ch == '"')
			{
				sb.append(open ? getOpenQuoteCharacter() : getCloseQuoteCharacter());
				open = !open;
			}
			else
			{
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	/**
	 * Removes the quote characters of this database from a text.
	 * 
	 * @param pText the text
	 * @return the text without database quotes
	 */
	public String removeDBSpecificQuotes(String pText)
	{
		if (pText == null)
		{
			return null;
		}

		// Both characters are removed everywhere in the text, not only at its ends.
		return pText.replace(getOpenQuoteCharacter(), "").replace(getCloseQuoteCharacter(), "");
	}

	/**
	 * Creates the {@link Name} of an object whose name the database reports.
	 * 
	 * @param pRealName the name as the database stores it
	 * @return the name: upper case for the application when the database stores it unquoted
	 */
	public Name createName(String pRealName)
	{
		String quoted = quote(pRealName);

		// A name that needs quotes keeps its stored spelling for the application, since its case
		// matters; a plain name is shown in upper case. Example on a lower case database: emp
		// becomes EMP for the application, while Emp stays Emp.
		if (isQuoted(quoted))
		{
			return new Name(pRealName, pRealName, quoted);
		}

		return new Name(pRealName.toUpperCase(), pRealName, quoted);
	}

	/**
	 * Converts a name that the application uses into the name the database stores (without quotes).
	 * 
	 * @param pName the name, maybe quoted
	 * @return the real name
	 */
	public String getRealName(String pName)
	{
		if (pName == null)
		{
			return null;
		}

		// A quoted name is taken exactly as written, without its quotes.
		if (isQuoted(pName))
		{
			return removeQuotes(pName);
		}

		// An unquoted name is folded to the case the database stores, the reverse of createName:
		// EMP becomes emp on a lower case database.
		if (storesLowerCase)
		{
			return pName.toLowerCase();
		}
		else if (storesUpperCase)
		{
			return pName.toUpperCase();
		}

		return pName;
	}

	//****************************************************************
	// Connection
	//****************************************************************

	/**
	 * Opens the JDBC connection with the URL, user name and password.
	 * 
	 * @throws DataSourceException if the connection can not be opened
	 */
	public void open() throws DataSourceException
	{
		if (isOpen())
		{
			return;
		}

		// open needs a URL; the factories set it, the plain constructor does not.
		if (url == null)
		{
			throw new DataSourceException("The JDBC URL is missing!");
		}

		try
		{
			if (driver != null)
			{
				// Loading the driver class runs its static initializer, which for JDBC drivers
				// registers them with DriverManager before getConnection looks for one.
				Class.forName(driver);
			}

			// Without a user name only the URL is passed, so any credentials must be part of the
			// URL.
			if (username != null)
			{
				connection = DriverManager.getConnection(url, username, password);
			}
			else
			{
				connection = DriverManager.getConnection(url);
			}

			// A connection opened here belongs to this access and is closed by close.
			externalConnection = false;

			initConnection();
		}
		catch (Exception e)
		{
			// A failure leaves no half-set connection behind, so isOpen stays false and open can
			// be tried again.
			connection = null;

			throw new DataSourceException("Open connection to '" + url + "' failed!", e);
		}
	}

	/**
	 * Reads what this access needs from a new connection: the case of unquoted names and the application.
	 * 
	 * @throws SQLException if the database meta data can not be read
	 */
	protected void initConnection() throws SQLException
	{
		DatabaseMetaData dmd = connection.getMetaData();

		// These two flags decide quoting and name folding; before any connection, the access
		// assumes upper case.
		storesLowerCase = dmd.storesLowerCaseIdentifiers();
		storesUpperCase = dmd.storesUpperCaseIdentifiers();

		// The application of the session that is current while opening groups this access's cached
		// meta data; without a session the cache falls back to the identifier.
		applicationName = getSessionApplicationName();
	}

	/**
	 * Gets the application name of the current session.
	 * 
	 * @return the application name, or <code>null</code> without session
	 */
	private static String getSessionApplicationName()
	{
		try
		{
			// Any runtime error while looking up the session is treated as having no session.
			ISession session = SessionContext.getCurrentSession();

			if (session != null)
			{
				return session.getApplicationName();
			}
		}
		catch (RuntimeException re)
		{
			// no session available
		}

		return null;
	}

	/**
	 * Tells whether the connection is open.
	 * 
	 * @return <code>true</code> if open
	 */
	public boolean isOpen()
	{
		try
		{
			// A JDBC error while asking counts as closed.
			return connection != null && !connection.isClosed();
		}
		catch (SQLException se)
		{
			return false;
		}
	}

	/**
	 * Tells whether the open connection still answers.
	 * 
	 * @return <code>true</code> if the connection is open and valid
	 */
	public boolean isAlive()
	{
		try
		{
			// isValid waits at most 5 seconds for the database to answer.
			return connection != null && connection.isValid(5);
		}
		catch (SQLException se)
		{
			return false;
		}
	}

	/**
	 * Closes the connection (not a connection that came from outside).
	 */
	public void close()
	{
		if (connection != null)
		{
			try
			{
				// An external connection is left open for its owner. In every case the field is
				// cleared, so this access counts as closed afterwards and close can safely be
				// called again.
				if (!externalConnection)
				{
					connection.close();
				}
			}
			catch (SQLException se)
			{
				// closed anyway
			}
			finally
			{
				connection = null;
			}
		}
	}

	/**
	 * Gets the JDBC connection.
	 * 
	 * @return the connection, or <code>null</code> if not open
	 */
	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * Gets the open connection or fails.
	 * 
	 * @return the connection
	 * @throws DataSourceException if the access is not open
	 */
	protected Connection getOpenConnection() throws DataSourceException
	{
		// Unlike getConnection, this fails instead of returning null, so the statement methods
		// report a closed access as a DataSourceException.
		if (connection == null)
		{
			throw new DataSourceException("The database access is not open!");
		}

		return connection;
	}

	/**
	 * Gets the JDBC URL.
	 * 
	 * @return the URL
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Sets the JDBC URL.
	 * 
	 * @param pUrl the URL
	 */
	public void setUrl(String pUrl)
	{
		url = pUrl;
	}

	/**
	 * Gets the driver class name.
	 * 
	 * @return the driver class name; when none is set, the name of the registered driver that accepts the URL,
	 *         or <code>null</code> if no driver accepts it
	 */
	public String getDriver()
	{
		if (driver == null && url != null)
		{
			try
			{
				// The found driver's class name is stored, so later calls return it without asking
				// again; when no driver accepts the URL the field stays null and the next call
				// asks again.
				driver = DriverManager.getDriver(url).getClass().getName();
			}
			catch (SQLException se)
			{
				// no registered driver accepts the URL
			}
		}

		return driver;
	}

	/**
	 * Sets the driver class name.
	 * 
	 * @param pDriver the driver class name
	 */
	public void setDriver(String pDriver)
	{
		driver = pDriver;
	}

	/**
	 * Gets the user name.
	 * 
	 * @return the user name
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * Sets the user name.
	 * 
	 * @param pUsername the user name
	 */
	public void setUsername(String pUsername)
	{
		username = pUsername;
	}

	/**
	 * Gets the password.
	 * 
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Sets the password.
	 * 
	 * @param pPassword the password
	 */
	public void setPassword(String pPassword)
	{
		password = pPassword;
	}

	/**
	 * Gets the identifier of the database and user of this access (groups caches).
	 * 
	 * @return the identifier
	 */
	public String getIdentifier()
	{
		return url + "#" + username;
	}

	/**
	 * Sets the auto commit mode.
	 * 
	 * @param pAutoCommit <code>true</code> to commit each statement
	 * @throws DataSourceException if the mode can not be set
	 */
	public void setAutoCommit(boolean pAutoCommit) throws DataSourceException
	{
		try
		{
			getOpenConnection().setAutoCommit(pAutoCommit);
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Set auto commit failed!", se);
		}
	}

	/**
	 * Tells whether each statement is committed.
	 * 
	 * @return <code>true</code> in auto commit mode
	 * @throws DataSourceException if the mode can not be read
	 */
	public boolean isAutoCommit() throws DataSourceException
	{
		try
		{
			return getOpenConnection().getAutoCommit();
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Get auto commit failed!", se);
		}
	}

	/**
	 * Commits the transaction.
	 * 
	 * @throws DataSourceException if the commit fails
	 */
	public void commit() throws DataSourceException
	{
		try
		{
			Connection con = getOpenConnection();

			// Commit and rollback are skipped in auto commit mode, where every statement has
			// already been committed on its own.
			if (!con.getAutoCommit())
			{
				con.commit();
			}
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Commit failed!", se);
		}
	}

	/**
	 * Rolls the transaction back.
	 * 
	 * @throws DataSourceException if the rollback fails
	 */
	public void rollback() throws DataSourceException
	{
		try
		{
			Connection con = getOpenConnection();

			if (!con.getAutoCommit())
			{
				con.rollback();
			}
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Rollback failed!", se);
		}
	}

	//****************************************************************
	// Meta data cache
	//****************************************************************

	/**
	 * Sets whether the meta data of this access is cached.
	 * 
	 * @param pOption the option; {@link MetaDataCacheOption#Off} disables the cache
	 */
	public void setMetaDataCacheOption(MetaDataCacheOption pOption)
	{
		// Null resets the option to Default, so the option is never null and only Off disables
		// caching.
		metaDataCacheOption = pOption == null ? MetaDataCacheOption.Default : pOption;
	}

	/**
	 * Gets the meta data cache option.
	 * 
	 * @return the option
	 */
	public MetaDataCacheOption getMetaDataCacheOption()
	{
		return metaDataCacheOption;
	}

	/**
	 * Gets the cache group of this access.
	 * 
	 * @return the application name, or the identifier without application
	 */
	private String getCacheGroup()
	{
		// Without an application, because no session existed at opening, entries are grouped by
		// URL and user instead.
		return applicationName != null ? applicationName : getIdentifier();
	}

	/**
	 * Gets cached meta data.
	 * 
	 * @param pKey the cache key
	 * @return the meta data, or <code>null</code> if not cached or caching is off
	 */
	public ServerMetaData getCachedMetaData(String pKey)
	{
		if (metaDataCacheOption == MetaDataCacheOption.Off)
		{
			return null;
		}

		Map<String, ServerMetaData> group = META_DATA_CACHE.get(getCacheGroup());

		// Inside a group, entries are keyed by the identifier plus the caller's key, so two
		// databases of one application do not mix. Example: for URL x and user u, the key T is
		// stored as x#u#T.
		return group == null ? null : group.get(getIdentifier() + "#" + pKey);
	}

	/**
	 * Caches meta data, unless caching is off.
	 * 
	 * @param pKey the cache key
	 * @param pMetaData the meta data
	 */
	public void putCachedMetaData(String pKey, ServerMetaData pMetaData)
	{
		if (metaDataCacheOption != MetaDataCacheOption.Off)
		{
			// The group map is created on first use; both levels are concurrent maps, so puts from
			// parallel sessions need no extra lock.
			META_DATA_CACHE.computeIfAbsent(getCacheGroup(), k -> new ConcurrentHashMap<String, ServerMetaData>()).put(getIdentifier() + "#" + pKey, pMetaData);
		}
	}

	/**
	 * Clears the cached meta data of this access's database and user.
	 */
	public void clearOwnMetaData()
	{
		// All groups are searched, because the same database and user may be cached under several
		// applications; entries are matched by the identifier prefix.
		String prefix = getIdentifier() + "#";

		for (Map<String, ServerMetaData> group : META_DATA_CACHE.values())
		{
			group.keySet().removeIf(key -> key.startsWith(prefix));
		}

		// Registered caches are cleared entirely, not only for this database.
		clearRegisteredCaches();
	}

	/**
	 * Clears all cached meta data.
	 */
	public static void clearMetaData()
	{
		META_DATA_CACHE.clear();

		clearRegisteredCaches();
	}

	/**
	 * Clears the cached meta data of an application.
	 * 
	 * @param pApplicationName the application name
	 */
	public static void clearMetaData(String pApplicationName)
	{
		if (pApplicationName != null)
		{
			// Only the named application's group is removed, but every registered cache is cleared
			// entirely.
			META_DATA_CACHE.remove(pApplicationName);
		}

		clearRegisteredCaches();
	}

	/**
	 * Registers a cache that is cleared together with the meta data.
	 * 
	 * @param pCache the cache
	 */
	public static void registerCache(GroupHashtable<?, ?, ?> pCache)
	{
		// A cache is registered only once, so each clear empties it once.
		if (pCache != null && !REGISTERED_CACHES.contains(pCache))
		{
			REGISTERED_CACHES.add(pCache);
		}
	}

	/**
	 * Clears all registered caches.
	 */
	private static void clearRegisteredCaches()
	{
		// Iterating a synchronized list requires holding its lock, so registrations cannot change
		// the list during the loop.
		synchronized (REGISTERED_CACHES)
		{
			for (GroupHashtable<?, ?, ?> cache : REGISTERED_CACHES)
			{
				cache.clear();
			}
		}
	}

	//****************************************************************
	// Statements
	//****************************************************************

	/**
	 * Prepares a statement on the open connection.
	 * 
	 * @param pSql the SQL
	 * @return the statement
	 * @throws DataSourceException if the access is not open or the SQL is wrong
	 */
	public PreparedStatement getPreparedStatement(String pSql) throws DataSourceException
	{
		try
		{
			// Generic quotes in the SQL are replaced by the database's own before preparing; the
			// error message shows the SQL as the caller passed it.
			return getOpenConnection().prepareStatement(translateQuotes(pSql));
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Prepare statement failed: " + pSql, se);
		}
	}

	/**
	 * Executes a statement without result (DDL, insert, update, delete) with its values as parameters.
	 * 
	 * @param pSql the SQL, with <code>?</code> for each parameter
	 * @param pParameters the parameter values
	 * @return the number of changed rows
	 * @throws SQLException if the database refuses the statement (callers react to it, e.g. an
	 *                      existing sequence or a rename the database does not support)
	 * @throws DataSourceException if the access is not open or the statement can not be prepared
	 */
	public int executeStatement(String pSql, Object... pParameters) throws SQLException, DataSourceException
	{
		PreparedStatement ps = getPreparedStatement(pSql);

		try
		{
			// Types are unknown here, so null values are set with Types.NULL.
			setParameters(ps, pParameters, null);

			ps.execute();

			// getUpdateCount is -1 when the statement produced a result set or no count, and that
			// is returned as 0.
			return Math.max(0, ps.getUpdateCount());
		}
		finally
		{
			// The statement is closed even when execution throws; a database error reaches the
			// caller as an unwrapped SQLException.
			closeQuietly(ps);
		}
	}

	/**
	 * Executes SQL with its values as parameters. For a query the values of the rows are returned: the value
	 * itself when the query has one column, an <code>Object[]</code> per row otherwise. Other statements
	 * return an empty list.
	 * 
	 * @param pSql the SQL, with <code>?</code> for each parameter
	 * @param pParameters the parameter values
	 * @return the result values
	 * @throws DataSourceException if the SQL fails
	 */
	public List<Object> executeSql(String pSql, Object... pParameters) throws DataSourceException
	{
		PreparedStatement ps = getPreparedStatement(pSql);

		try
		{
			setParameters(ps, pParameters, null);

			List<Object> result = new ArrayList<Object>();

			// execute is true only when the statement returned a result set; otherwise the list
			// stays empty.
			if (ps.execute())
			{
				ResultSet rs = ps.getResultSet();

				try
				{
					int count = rs.getMetaData().getColumnCount();

					while (rs.next())
					{
						// A single column query yields the values themselves, such as [3, 5] for a
						// query of IDs, while wider queries yield one Object[] per row.
						if (count == 1)
						{
							result.add(getValue(rs, 1));
						}
						else
						{
							Object[] row = new Object[count];

							for (int i = 0; i < count; i++)
							{
								row[i] = getValue(rs, i + 1);
							}

							result.add(row);
						}
					}
				}
				finally
				{
					rs.close();
				}
			}

			return result;
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Execute SQL failed: " + pSql, se);
		}
		finally
		{
			closeQuietly(ps);
		}
	}

	/**
	 * Executes a query with its values as parameters and returns each row as a bean whose properties are the
	 * upper case column names.
	 * 
	 * @param pSql the query, with <code>?</code> for each parameter
	 * @param pParameters the parameter values
	 * @return the rows
	 * @throws DataSourceException if the query fails
	 */
	public List<Bean> executeQuery(String pSql, Object... pParameters) throws DataSourceException
	{
		PreparedStatement ps = getPreparedStatement(pSql);

		try
		{
			setParameters(ps, pParameters, null);

			ResultSet rs = ps.executeQuery();

			try
			{
				ResultSetMetaData rsmd = rs.getMetaData();
				int count = rsmd.getColumnCount();

				String[] names = new String[count];

				for (int i = 0; i < count; i++)
				{
					// Labels are upper-cased, so the beans use the application's name form
					// whatever case the database returns; because labels are used, column aliases
					// name the properties.
					names[i] = rsmd.getColumnLabel(i + 1).toUpperCase();
				}

				List<Bean> result = new ArrayList<Bean>();

				while (rs.next())
				{
					Bean bean = new Bean();

					for (int i = 0; i < count; i++)
					{
						bean.put(names[i], getValue(rs, i + 1));
					}

					result.add(bean);
				}

				return result;
			}
			finally
			{
				rs.close();
			}
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Execute query failed: " + pSql, se);
		}
		finally
		{
			closeQuietly(ps);
		}
	}

	/**
	 * Calls a stored procedure with its values as parameters. A name that already is a statement (it holds
	 * a space or a bracket) is executed as it is.
	 * 
	 * @param pProcedureName the procedure name or a call statement
	 * @param pParameters the parameter values
	 * @throws DataSourceException if the call fails
	 */
	public void executeProcedure(String pProcedureName, Object... pParameters) throws DataSourceException
	{
		// A null parameter array counts as no parameters.
		String sql = createCall(pProcedureName, false, pParameters == null ? 0 : pParameters.length);

		CallableStatement cs = null;

		try
		{
			cs = getOpenConnection().prepareCall(sql);

			setParameters(cs, pParameters, null);

			cs.execute();
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Execute procedure failed: " + pProcedureName, se);
		}
		finally
		{
			closeQuietly(cs);
		}
	}

	/**
	 * Calls a stored function with its values as parameters.
	 * 
	 * @param pFunctionName the function name
	 * @param pReturnType the SQL type of the result ({@link java.sql.Types})
	 * @param pParameters the parameter values
	 * @return the result
	 * @throws DataSourceException if the call fails
	 */
	public Object executeFunction(String pFunctionName, int pReturnType, Object... pParameters) throws DataSourceException
	{
		String sql = createCall(pFunctionName, true, pParameters == null ? 0 : pParameters.length);

		CallableStatement cs = null;

		try
		{
			cs = getOpenConnection().prepareCall(sql);
			// The result is the first parameter of {? = call ...}, so the arguments start at index
			// 2.
			cs.registerOutParameter(1, pReturnType);

			if (pParameters != null)
			{
				for (int i = 0; i < pParameters.length; i++)
				{
					setParameter(cs, i + 2, pParameters[i], Types.NULL);
				}
			}

			cs.execute();

			// The result goes through convertValue like query values, so a number comes back as
			// BigDecimal.
			return convertValue(cs.getObject(1));
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Execute function failed: " + pFunctionName, se);
		}
		finally
		{
			closeQuietly(cs);
		}
	}

	/**
	 * Creates the JDBC call escape for a procedure or function.
	 * 
	 * @param pName the name, or a complete statement
	 * @param pFunction <code>true</code> for a function with result
	 * @param pParameterCount the number of parameters
	 * @return the call
	 */
	private String createCall(String pName, boolean pFunction, int pParameterCount)
	{
		String name = pName.trim();

		// A name that holds a space or a bracket after its first character, or that starts with {,
		// is used as a complete statement; the parameters then fill its own placeholders in order.
		if (name.indexOf(' ') > 0 || name.indexOf('(') > 0 || name.startsWith("{"))
		{
			return name;
		}

		StringBuilder sb = new StringBuilder("{");

		if (pFunction)
		{
			sb.append("? = ");
		}

		// Example: a procedure p with two parameters gives {call p(?, ?)}, and a function f with
		// one gives {? = call f(?)}.
		sb.append("call ").append(name).append('(');

		for (int i = 0; i < pParameterCount; i++)
		{
			if (i > 0)
			{
				sb.append(", ");
			}
			sb.append('?');
		}

		sb.append(")}");

		return sb.toString();
	}

	//****************************************************************
	// Database meta data
	//****************************************************************

	/**
	 * Gets the columns that a query returns, from the JDBC result set meta data.
	 * 
	 * @param pFromClause the from clause (a table or a join)
	 * @param pQueryColumns the columns, or <code>null</code> for all
	 * @param pBeforeQueryColumns text before the columns (for example <code>DISTINCT</code>), or <code>null</code>
	 * @param pWhereClause a where clause, or <code>null</code>
	 * @param pAfterWhereClause text after the where clause, or <code>null</code>
	 * @return the column meta data
	 * @throws DataSourceException if the query fails
	 */
	public ServerColumnMetaData[] getColumnMetaData(String pFromClause, String[] pQueryColumns, String pBeforeQueryColumns,
			                                        String pWhereClause, String pAfterWhereClause) throws DataSourceException
	{
		StringBuilder sql = createSelect(pBeforeQueryColumns, pQueryColumns, pFromClause);

		// The false condition makes the query return no rows, yet the result set still describes
		// its columns.
		sql.append(" WHERE 1 = 2");

		if (pWhereClause != null && pWhereClause.trim().length() > 0)
		{
			// The caller's where clause is bracketed, so an OR inside it cannot get round the
			// false condition.
			sql.append(" AND (").append(pWhereClause).append(')');
		}

		if (pAfterWhereClause != null)
		{
			sql.append(' ').append(pAfterWhereClause);
		}

		PreparedStatement ps = getPreparedStatement(sql.toString());

		try
		{
			ResultSet rs = ps.executeQuery();

			try
			{
				ResultSetMetaData rsmd = rs.getMetaData();

				ServerColumnMetaData[] result = new ServerColumnMetaData[rsmd.getColumnCount()];

				for (int i = 0; i < result.length; i++)
				{
					// Column labels become names in application form; the type comes from
					// getTypeIdentifier, which subclasses can override.
					ServerColumnMetaData scmd = new ServerColumnMetaData(createName(rsmd.getColumnLabel(i + 1)), getTypeIdentifier(rsmd, i + 1));

					scmd.setSQLTypeName(rsmd.getColumnTypeName(i + 1));
					// A negative precision or scale reported by a driver is stored as 0.
					scmd.setPrecision(Math.max(0, rsmd.getPrecision(i + 1)));
					scmd.setScale(Math.max(0, rsmd.getScale(i + 1)));
					// A column counts as nullable unless the driver reports that it has no nulls,
					// so the unknown state also counts as nullable.
					scmd.setNullable(rsmd.isNullable(i + 1) != ResultSetMetaData.columnNoNulls);
					scmd.setAutoIncrement(rsmd.isAutoIncrement(i + 1));
					scmd.setSigned(rsmd.isSigned(i + 1));
					scmd.setWritable(!rsmd.isReadOnly(i + 1));

					result[i] = scmd;
				}

				return result;
			}
			finally
			{
				rs.close();
			}
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Read meta data failed: " + sql, se);
		}
		finally
		{
			closeQuietly(ps);
		}
	}

	/**
	 * Gets the type identifier of a result column.
	 * 
	 * @param pMetaData the result set meta data
	 * @param pColumn the column (1 based)
	 * @return the type ({@link java.sql.Types})
	 * @throws SQLException if the type can not be read
	 */
	protected int getTypeIdentifier(ResultSetMetaData pMetaData, int pColumn) throws SQLException
	{
		return pMetaData.getColumnType(pColumn);
	}

	/**
	 * Gets the default values of the columns of a table, as the database reports them.
	 * 
	 * @param pCatalog the catalog, or <code>null</code>
	 * @param pSchema the schema, or <code>null</code>
	 * @param pTable the table
	 * @return column name (as the application uses it) to default value; columns without (usable) default are
	 *         missing
	 * @throws DataSourceException if the meta data can not be read
	 */
	public Map<String, Object> getDefaultValues(String pCatalog, String pSchema, String pTable) throws DataSourceException
	{
		Map<String, Object> result = new HashMap<String, Object>();

		try
		{
			// Schema and table are folded to the stored case first, since the meta data lookups
			// compare names as stored; the null column pattern asks for all columns.
			ResultSet rs = getOpenConnection().getMetaData().getColumns(pCatalog, toPattern(pSchema), toPattern(pTable), null);

			try
			{
				while (rs.next())
				{
					String def = rs.getString("COLUMN_DEF");

					// Only defaults that translateDefaultValue understands are kept; sequences and
					// other expressions give null, and their columns are left out.
					Object value = def == null ? null : translateDefaultValue(def);

					if (value != null)
					{
						result.put(createName(rs.getString("COLUMN_NAME")).getName(), value);
					}
				}
			}
			finally
			{
				rs.close();
			}
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Read default values of " + pTable + " failed!", se);
		}

		return result;
	}

	/**
	 * Converts a default value as the database reports it: quoted texts lose their quotes and casts, numbers
	 * become {@link BigDecimal}, <code>true</code> and <code>false</code> {@link Boolean}, the current time
	 * functions <code>CURRENT_TIMESTAMP</code>. Other expressions (sequences, functions) have no value the
	 * application could use.
	 * 
	 * @param pDefault the reported default
	 * @return the default value, or <code>null</code> for other expressions
	 */
	protected Object translateDefaultValue(String pDefault)
	{
		String def = pDefault.trim();

		// Outer brackets are stripped repeatedly. Example: ('abc'::character varying) becomes
		// 'abc'::character varying, the cast after the last quote is cut off, and removing the
		// quotes leaves abc.
		while (def.startsWith("(") && def.endsWith(")"))
		{
			def = def.substring(1, def.length() - 1).trim();
		}

		int cast = def.lastIndexOf("::");

		// A :: inside the quoted text lies before the last quote and is kept: in 'a::b' the ::
		// stays.
		if (cast > 0 && def.lastIndexOf('\'') < cast)
		{
			def = def.substring(0, cast).trim();
		}

		if (def.length() >= 2 && def.startsWith("'") && def.endsWith("'"))
		{
			// Doubled quotes inside the text are the SQL escape for one quote: 'it''s' gives it's.
			return def.substring(1, def.length() - 1).replace("''", "'");
		}

		String lower = def.toLowerCase();

		if ("true".equals(lower) || "false".equals(lower))
		{
			return Boolean.valueOf(lower);
		}

		// All supported current time functions become the marker text CURRENT_TIMESTAMP, not a
		// fixed time.
		if (lower.startsWith("current_timestamp") || lower.equals("now()") || lower.equals("localtimestamp") || lower.equals("current_date"))
		{
			return "CURRENT_TIMESTAMP";
		}

		try
		{
			return new BigDecimal(def);
		}
		catch (NumberFormatException nfe)
		{
			// Whatever is left that is no number has no value. Example: in nextval('s'::regclass)
			// the cast is cut off, leaving nextval('s', which fails to parse.
			return null;
		}
	}

	/**
	 * Gets the values that check constraints allow for columns of a table (constraints that list the values
	 * of one column). The generic access knows no constraints and returns an empty map.
	 * 
	 * @param pCatalog the catalog, or <code>null</code>
	 * @param pSchema the schema, or <code>null</code>
	 * @param pTable the table
	 * @return column name (as the application uses it) to allowed values
	 * @throws DataSourceException if the constraints can not be read
	 */
	public Map<String, Object[]> getAllowedValues(String pCatalog, String pSchema, String pTable) throws DataSourceException
	{
		// A new empty map on every call, never null.
		return new HashMap<String, Object[]>();
	}

	/**
	 * Gets the primary key of a table.
	 * 
	 * @param pCatalog the catalog, or <code>null</code>
	 * @param pSchema the schema, or <code>null</code>
	 * @param pTable the table
	 * @return the primary key, or <code>null</code> if the table has none
	 * @throws DataSourceException if the meta data can not be read
	 */
	public Key getPrimaryKey(String pCatalog, String pSchema, String pTable) throws DataSourceException
	{
		try
		{
			ResultSet rs = getOpenConnection().getMetaData().getPrimaryKeys(pCatalog, toPattern(pSchema), toPattern(pTable));

			try
			{
				// A TreeMap sorted by KEY_SEQ puts the key columns in key order, whatever order
				// the driver returns them in.
				Map<Integer, Name> columns = new java.util.TreeMap<Integer, Name>();
				String name = null;

				while (rs.next())
				{
					// Every row of one key carries the same PK_NAME, so the last value read is the
					// key's name.
					name = rs.getString("PK_NAME");
					columns.put(Integer.valueOf(rs.getInt("KEY_SEQ")), createName(rs.getString("COLUMN_NAME")));
				}

				// No rows means no primary key, which is reported as null rather than as an empty
				// key.
				if (columns.isEmpty())
				{
					return null;
				}

				return new Key(name, columns.values().toArray(new Name[columns.size()]));
			}
			finally
			{
				rs.close();
			}
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Read primary key of " + pTable + " failed!", se);
		}
	}

	/**
	 * Gets the unique keys of a table (without the primary key).
	 * 
	 * @param pCatalog the catalog, or <code>null</code>
	 * @param pSchema the schema, or <code>null</code>
	 * @param pTable the table
	 * @return the unique keys
	 * @throws DataSourceException if the meta data can not be read
	 */
	public List<Key> getUniqueKeys(String pCatalog, String pSchema, String pTable) throws DataSourceException
	{
		Key pk = getPrimaryKey(pCatalog, pSchema, pTable);

		try
		{
			// unique=true returns only unique indexes, and approximate=false asks for exact
			// statistics.
			ResultSet rs = getOpenConnection().getMetaData().getIndexInfo(pCatalog, toPattern(pSchema), toPattern(pTable), true, false);

			Map<String, List<Name>> keys = new LinkedHashMap<String, List<Name>>();

			try
			{
				while (rs.next())
				{
					String indexName = rs.getString("INDEX_NAME");
					String column = rs.getString("COLUMN_NAME");

					// Rows without an index or column name are skipped, and so is the index that
					// carries the primary key's name, so the primary key is not reported twice.
					if (indexName != null && column != null && (pk == null || !indexName.equals(pk.getName())))
					{
						// Columns are collected per index in reading order, and the LinkedHashMap
						// keeps the indexes in the order they were first seen.
						keys.computeIfAbsent(indexName, k -> new ArrayList<Name>()).add(createName(column));
					}
				}
			}
			finally
			{
				rs.close();
			}

			List<Key> result = new ArrayList<Key>();

			for (Map.Entry<String, List<Name>> entry : keys.entrySet())
			{
				result.add(new Key(entry.getKey(), entry.getValue().toArray(new Name[entry.getValue().size()])));
			}

			return result;
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Read unique keys of " + pTable + " failed!", se);
		}
	}

	/**
	 * Gets the foreign keys of a table: the keys by which its columns refer to other tables.
	 * 
	 * @param pCatalog the catalog, or <code>null</code>
	 * @param pSchema the schema, or <code>null</code>
	 * @param pTable the table
	 * @return the foreign keys
	 * @throws DataSourceException if the meta data can not be read
	 */
	public List<ForeignKey> getForeignKeys(String pCatalog, String pSchema, String pTable) throws DataSourceException
	{
		try
		{
			ResultSet rs = getOpenConnection().getMetaData().getImportedKeys(pCatalog, toPattern(pSchema), toPattern(pTable));

			Map<String, ForeignKey> keys = new LinkedHashMap<String, ForeignKey>();
			Map<String, List<Name[]>> columns = new HashMap<String, List<Name[]>>();

			try
			{
				while (rs.next())
				{
					String pkTable = rs.getString("PKTABLE_NAME");
					String pkSchema = rs.getString("PKTABLE_SCHEM");
					String pkCatalog = rs.getString("PKTABLE_CAT");
					String fkName = rs.getString("FK_NAME");

					// Unnamed foreign keys are grouped by the referenced schema and table instead
					// of by name.
					String key = fkName != null ? fkName : pkSchema + "." + pkTable;

					ForeignKey fk = keys.get(key);

					if (fk == null)
					{
						// Catalog and schema stay null when the driver reports none.
						fk = new ForeignKey(createName(pkTable), pkCatalog == null ? null : createName(pkCatalog), pkSchema == null ? null : createName(pkSchema));
						fk.setFKName(fkName);

						keys.put(key, fk);
						columns.put(key, new ArrayList<Name[]>());
					}

					// Each row adds one pair of referencing and referenced column, so column i of
					// the foreign key matches column i of the referenced key.
					columns.get(key).add(new Name[] {createName(rs.getString("FKCOLUMN_NAME")), createName(rs.getString("PKCOLUMN_NAME"))});
				}
			}
			finally
			{
				rs.close();
			}

			List<ForeignKey> result = new ArrayList<ForeignKey>();

			for (Map.Entry<String, ForeignKey> entry : keys.entrySet())
			{
				List<Name[]> pairs = columns.get(entry.getKey());

				Name[] fkColumns = new Name[pairs.size()];
				Name[] pkColumns = new Name[pairs.size()];

				// The pairs are split into two parallel arrays, in reading order.
				for (int i = 0; i < fkColumns.length; i++)
				{
					fkColumns[i] = pairs.get(i)[0];
					pkColumns[i] = pairs.get(i)[1];
				}

				entry.getValue().setFKColumns(fkColumns);
				entry.getValue().setPKColumns(pkColumns);

				result.add(entry.getValue());
			}

			return result;
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Read foreign keys of " + pTable + " failed!", se);
		}
	}

	/**
	 * Converts a schema or table name into the form the JDBC meta data methods expect.
	 * 
	 * @param pName the name (maybe quoted, maybe in application case)
	 * @return the name as the database stores it, or <code>null</code>
	 */
	protected String toPattern(String pName)
	{
		return getRealName(pName);
	}

	/**
	 * Splits a table name that may hold a schema (<code>SCHEMA.TABLE</code>) into its parts.
	 * 
	 * @param pTable the table name
	 * @return the schema (or <code>null</code>) and the table
	 */
	public static String[] splitSchemaTable(String pTable)
	{
		// The name is split at the first dot outside quotes, so "my.schema".EMP keeps the dotted
		// schema whole, A.B.C gives A and B.C, and EMP alone gives a null schema.
		String table = pTable.trim();

		boolean inQuote = false;

		for (int i = 0; i < table.length(); i++)
		{
			char ch = table.charAt(i);

			if (ch == '"' || ch == '`')
			{
				inQuote = !inQuote;
			}
			else if (ch == '.' && !inQuote)
			{
				return new String[] {table.substring(0, i), table.substring(i + 1)};
			}
		}

		return new String[] {null, table};
	}

	//****************************************************************
	// Rows
	//****************************************************************

	/**
	 * Fetches rows of a query. The list ends with a <code>null</code> element when no more rows follow.
	 * 
	 * @param pMetaData the meta data of the query columns (names of filter and sort columns)
	 * @param pBeforeQueryColumns text before the columns, or <code>null</code>
	 * @param pQueryColumns the columns to select (SQL)
	 * @param pFromClause the from clause
	 * @param pFilter the filter, or <code>null</code>
	 * @param pWhereClause an additional where clause, or <code>null</code>
	 * @param pAfterWhereClause text after the where clause (for example <code>GROUP BY</code>), or <code>null</code>
	 * @param pSort the sort order, or <code>null</code>
	 * @param pFromRow the first row (0 based)
	 * @param pMinimumRowCount the number of rows to fetch, <code>-1</code> (or less) for all
	 * @return the rows
	 * @throws DataSourceException if the query fails
	 */
	public List<Object[]> fetch(ServerMetaData pMetaData, String pBeforeQueryColumns, String[] pQueryColumns, String pFromClause,
			                    ICondition pFilter, String pWhereClause, String pAfterWhereClause, SortDefinition pSort,
			                    int pFromRow, int pMinimumRowCount) throws DataSourceException
	{
		List<Object> params = new ArrayList<Object>();

		StringBuilder sql = createSelect(pBeforeQueryColumns, pQueryColumns, pFromClause);

		// Filter values are collected in params in the same order as their placeholders.
		appendWhere(sql, pMetaData, pFilter, pWhereClause, params);

		if (pAfterWhereClause != null && pAfterWhereClause.trim().length() > 0)
		{
			sql.append(' ').append(pAfterWhereClause);
		}

		appendOrderBy(sql, pMetaData, pSort);

		// Negative start rows count as 0; a negative count, or Integer.MAX_VALUE, means all rows.
		int fromRow = Math.max(0, pFromRow);
		boolean all = pMinimumRowCount < 0 || pMinimumRowCount == Integer.MAX_VALUE;

		// one more row than wanted, to know whether the end is reached
		String baseSql = sql.toString();
		// createPagedSelect receives the start row, so a paged query already begins there and no
		// rows are skipped while reading.
		String pagedSql = all ? baseSql : createPagedSelect(baseSql, fromRow, pMinimumRowCount + 1);
		// Identity, not equals, is compared: createPagedSelect returns the very same instance when
		// it cannot page, so only a new String means the SQL pages itself.
		boolean paged = !all && pagedSql != baseSql;

		PreparedStatement ps = getPreparedStatement(pagedSql);

		try
		{
			setParameters(ps, params.toArray(), null);

			if (!all && !paged)
			{
				// Without SQL paging the driver is limited to start plus count plus one rows.
				// Example: from row 20 with 10 wanted, at most 31 rows are read, and the first 20
				// are skipped below.
				ps.setMaxRows(fromRow + pMinimumRowCount + 1);
			}

			ResultSet rs = ps.executeQuery();

			try
			{
				int count = rs.getMetaData().getColumnCount();

				if (!paged)
				{
					// Rows are skipped only when the query is not paged; if the result ends before
					// the start row, the list holds just the end marker null.
					for (int i = 0; i < fromRow; i++)
					{
						if (!rs.next())
						{
							List<Object[]> empty = new ArrayList<Object[]>();
							empty.add(null);

							return empty;
						}
					}
				}

				List<Object[]> result = new ArrayList<Object[]>();

				boolean more = true;

				// In all mode the loop reads until the result ends; otherwise it stops after the
				// requested number of rows.
				while (all || result.size() < pMinimumRowCount)
				{
					if (!rs.next())
					{
						more = false;
						break;
					}

					result.add(readRow(rs, count));
				}

				// After a full page, one more row is probed. Example: with 10 wanted and 11
				// present, 10 rows come back without null; with 7 present, 7 rows come back
				// followed by null.
				if (more && !all)
				{
					more = rs.next();
				}

				if (!more)
				{
					// The trailing null marks that the result was read to its end, so no further
					// fetch is needed.
					result.add(null);
				}

				return result;
			}
			finally
			{
				rs.close();
			}
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Fetch failed: " + pagedSql, se);
		}
		finally
		{
			closeQuietly(ps);
		}
	}

	/**
	 * Counts the rows of a query.
	 * 
	 * @param pMetaData the meta data of the query columns
	 * @param pFromClause the from clause
	 * @param pFilter the filter, or <code>null</code>
	 * @param pWhereClause an additional where clause, or <code>null</code>
	 * @return the number of rows
	 * @throws DataSourceException if the query fails
	 */
	public int getRowCount(ServerMetaData pMetaData, String pFromClause, ICondition pFilter, String pWhereClause) throws DataSourceException
	{
		List<Object> params = new ArrayList<Object>();

		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(pFromClause);

		appendWhere(sql, pMetaData, pFilter, pWhereClause, params);

		List<Object> result = executeSql(sql.toString(), params.toArray());

		// Without any row the count is 0; otherwise the first value, a BigDecimal after
		// convertValue, gives the int.
		return result.isEmpty() ? 0 : ((Number)result.get(0)).intValue();
	}

	/**
	 * Creates a select for a number of rows from a row. The generic access can not page in SQL and returns
	 * the query unchanged (rows are then skipped while reading); subclasses add <code>LIMIT</code>.
	 * 
	 * @param pSql the query
	 * @param pFromRow the first row
	 * @param pRowCount the number of rows
	 * @return the paged query, or the same instance if paging is not supported
	 */
	protected String createPagedSelect(String pSql, int pFromRow, int pRowCount)
	{
		// Returning the same instance tells fetch that the SQL does not page.
		return pSql;
	}

	/**
	 * Reads a row.
	 * 
	 * @param pResultSet the result set
	 * @param pColumnCount the column count
	 * @return the values
	 * @throws SQLException if a value can not be read
	 */
	private Object[] readRow(ResultSet pResultSet, int pColumnCount) throws SQLException
	{
		Object[] row = new Object[pColumnCount];

		for (int i = 0; i < pColumnCount; i++)
		{
			row[i] = getValue(pResultSet, i + 1);
		}

		return row;
	}

	/**
	 * Creates the start of a select.
	 * 
	 * @param pBeforeQueryColumns text before the columns, or <code>null</code>
	 * @param pQueryColumns the columns, or <code>null</code> for all
	 * @param pFromClause the from clause
	 * @return the select without where clause
	 */
	protected StringBuilder createSelect(String pBeforeQueryColumns, String[] pQueryColumns, String pFromClause)
	{
		StringBuilder sql = new StringBuilder("SELECT ");

		// Example: DISTINCT with the columns A and B from T gives SELECT DISTINCT A, B FROM T;
		// without columns, * is selected.
		if (pBeforeQueryColumns != null && pBeforeQueryColumns.trim().length() > 0)
		{
			sql.append(pBeforeQueryColumns).append(' ');
		}

		if (pQueryColumns == null || pQueryColumns.length == 0)
		{
			sql.append('*');
		}
		else
		{
			for (int i = 0; i < pQueryColumns.length; i++)
			{
				if (i > 0)
				{
					sql.append(", ");
				}
				sql.append(pQueryColumns[i]);
			}
		}

		sql.append(" FROM ").append(pFromClause);

		return sql;
	}

	/**
	 * Appends the where clause of a filter and an additional where clause.
	 * 
	 * @param pSql the query
	 * @param pMetaData the meta data of the columns
	 * @param pFilter the filter, or <code>null</code>
	 * @param pWhereClause the additional where clause, or <code>null</code>
	 * @param pParameters the list that gets the parameter values
	 */
	protected void appendWhere(StringBuilder pSql, ServerMetaData pMetaData, ICondition pFilter, String pWhereClause, List<Object> pParameters)
	{
		// A new translator is made per call, with this access for quoting and the given meta data
		// for column names and types.
		String condition = pFilter == null ? null : new ConditionTranslator(this, pMetaData).translate(pFilter, pParameters);

		boolean hasWhere = pWhereClause != null && pWhereClause.trim().length() > 0;
		boolean hasCondition = condition != null && condition.length() > 0;

		if (hasWhere || hasCondition)
		{
			pSql.append(" WHERE ");

			if (hasWhere)
			{
				// The extra clause is bracketed and joined to the filter with AND, so an OR inside
				// it cannot widen the filter. Example: X = 1 OR Y = 2 with the filter (Z = ?)
				// gives WHERE (X = 1 OR Y = 2) AND (Z = ?).
				pSql.append('(').append(pWhereClause).append(')');
			}

			if (hasCondition)
			{
				if (hasWhere)
				{
					pSql.append(" AND ");
				}

				pSql.append(condition);
			}
		}
	}

	/**
	 * Appends the order by clause of a sort definition.
	 * 
	 * @param pSql the query
	 * @param pMetaData the meta data of the columns
	 * @param pSort the sort, or <code>null</code>
	 */
	protected void appendOrderBy(StringBuilder pSql, ServerMetaData pMetaData, SortDefinition pSort)
	{
		if (pSort == null)
		{
			return;
		}

		String[] columns = pSort.getColumns();

		if (columns == null || columns.length == 0)
		{
			return;
		}

		boolean[] ascending = pSort.isAscending();

		pSql.append(" ORDER BY ");

		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0)
			{
				pSql.append(", ");
			}

			pSql.append(getColumnSql(pMetaData, columns[i]));

			// When there are fewer ascending flags than columns, the last flag applies to the
			// rest. Example: columns A, B and C with the flags true and false give A, B DESC, C
			// DESC; without flags, all columns ascend.
			if (ascending != null && ascending.length > 0 && !ascending[Math.min(i, ascending.length - 1)])
			{
				pSql.append(" DESC");
			}
		}
	}

	/**
	 * Gets the SQL name of a column.
	 * 
	 * @param pMetaData the meta data, or <code>null</code>
	 * @param pColumnName the column name as the application uses it
	 * @return the quoted column name
	 */
	protected String getColumnSql(ServerMetaData pMetaData, String pColumnName)
	{
		if (pMetaData != null)
		{
			ServerColumnMetaData scmd = pMetaData.getServerColumnMetaData(pColumnName);

			if (scmd != null)
			{
				// Known columns use the quoted name from their meta data; unknown ones are folded
				// to the stored case and quoted only where needed.
				return scmd.getQuotedName();
			}
		}

		return quote(getRealName(pColumnName));
	}

	/**
	 * Inserts a row into a table. Columns without value that the database fills are left out.
	 * 
	 * @param pWritebackTable the table
	 * @param pMetaData the meta data of the row columns
	 * @param pNewDataRow the values, in the column order of the meta data
	 * @return the inserted row, with the keys the database generated
	 * @throws DataSourceException if the insert fails
	 */
	public Object[] insert(String pWritebackTable, ServerMetaData pMetaData, Object[] pNewDataRow) throws DataSourceException
	{
		ServerColumnMetaData[] columns = pMetaData.getServerColumnMetaData();

		StringBuilder cols = new StringBuilder();
		StringBuilder values = new StringBuilder();

		List<Object> params = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();

		for (int i = 0; i < columns.length; i++)
		{
			// A row shorter than the column list reads its missing values as null.
			Object value = i < pNewDataRow.length ? pNewDataRow[i] : null;

			// A column goes into the insert when it is writable and either has a value, or is
			// neither auto increment nor has a default. Example: a null auto increment ID and a
			// null column with a default are left out, so the database fills them; a null column
			// without a default is inserted as NULL.
			if (columns[i].isWritable() && (value != null || !columns[i].isAutoIncrement()) && (value != null || columns[i].getDefaultValue() == null))
			{
				if (cols.length() > 0)
				{
					cols.append(", ");
					values.append(", ");
				}

				cols.append(columns[i].getQuotedName());
				values.append('?');

				params.add(value);
				types.add(Integer.valueOf(columns[i].getTypeIdentifier()));
			}
		}

		String sql;

		if (cols.length() == 0)
		{
			// When every column is left out, DEFAULT VALUES lets the database fill the whole row.
			sql = "INSERT INTO " + pWritebackTable + " DEFAULT VALUES";
		}
		else
		{
			sql = "INSERT INTO " + pWritebackTable + " (" + cols + ") VALUES (" + values + ")";
		}

		PreparedStatement ps = null;

		try
		{
			// RETURN_GENERATED_KEYS makes the driver report the keys the database created, which
			// are read after execution.
			ps = getOpenConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);

			setParameters(ps, params.toArray(), toIntArray(types));

			ps.executeUpdate();

			// The caller's array is cloned, not changed, and the copy is widened to the column
			// count so generated keys of trailing columns fit.
			Object[] result = pNewDataRow.clone();

			if (result.length < columns.length)
			{
				result = java.util.Arrays.copyOf(result, columns.length);
			}

			readGeneratedKeys(ps, columns, result);

			return result;
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Insert into " + pWritebackTable + " failed!", se);
		}
		finally
		{
			closeQuietly(ps);
		}
	}

	/**
	 * Copies the keys that the database generated into the inserted row.
	 * 
	 * @param pStatement the insert statement
	 * @param pColumns the row columns
	 * @param pRow the row
	 * @throws SQLException if the keys can not be read
	 */
	protected void readGeneratedKeys(Statement pStatement, ServerColumnMetaData[] pColumns, Object[] pRow) throws SQLException
	{
		ResultSet keys = pStatement.getGeneratedKeys();

		if (keys == null)
		{
			return;
		}

		try
		{
			if (keys.next())
			{
				ResultSetMetaData rsmd = keys.getMetaData();
				int count = rsmd.getColumnCount();

				boolean found = false;

				for (int k = 1; k <= count; k++)
				{
					String label = rsmd.getColumnLabel(k);

					for (int i = 0; i < pColumns.length; i++)
					{
						// Key values are matched to row columns by stored name, ignoring case.
						if (pColumns[i].getColumnName().getRealName().equalsIgnoreCase(label))
						{
							pRow[i] = getValue(keys, k);
							found = true;
						}
					}
				}

				// When no label matches and there is exactly one key value, that value goes to the
				// first auto increment column that is still null.
				if (!found && count == 1)
				{
					Object value = getValue(keys, 1);

					for (int i = 0; i < pColumns.length; i++)
					{
						if (pColumns[i].isAutoIncrement() && pRow[i] == null)
						{
							pRow[i] = value;
							break;
						}
					}
				}
			}
		}
		finally
		{
			keys.close();
		}
	}

	/**
	 * Reads a row again by its primary key.
	 * 
	 * @param pWritebackTable the table
	 * @param pMetaData the meta data of the row columns
	 * @param pDataRow the row with at least the primary key values
	 * @return the row, or <code>null</code> if it does not exist or the table has no key
	 * @throws DataSourceException if the query fails
	 */
	public Object[] refetchRow(String pWritebackTable, ServerMetaData pMetaData, Object[] pDataRow) throws DataSourceException
	{
		List<Object> params = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();

		// createKeyWhere fills params and types, keeping them aligned with its placeholders.
		String where = createKeyWhere(pMetaData, pDataRow, params, types);

		if (where == null)
		{
			// Without a primary key the row cannot be found again, so null is returned instead of
			// an error.
			return null;
		}

		ServerColumnMetaData[] columns = pMetaData.getServerColumnMetaData();

		String[] cols = new String[columns.length];

		for (int i = 0; i < cols.length; i++)
		{
			cols[i] = columns[i].getQuotedName();
		}

		// Columns are selected in meta data order, so the array from readRow lines up with the row
		// layout.
		String sql = createSelect(null, cols, pWritebackTable) + " WHERE " + where;

		PreparedStatement ps = getPreparedStatement(sql);

		try
		{
			setParameters(ps, params.toArray(), toIntArray(types));

			ResultSet rs = ps.executeQuery();

			try
			{
				if (rs.next())
				{
					return readRow(rs, cols.length);
				}

				return null;
			}
			finally
			{
				rs.close();
			}
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Refetch from " + pWritebackTable + " failed!", se);
		}
		finally
		{
			closeQuietly(ps);
		}
	}

	/**
	 * Updates a row, found by the primary key values of the old row. Only changed writable columns are
	 * written.
	 * 
	 * @param pWritebackTable the table
	 * @param pMetaData the meta data of the row columns
	 * @param pOldDataRow the row as it was fetched
	 * @param pNewDataRow the new values
	 * @return the new values
	 * @throws DataSourceException if the update fails or no row was found
	 */
	public Object[] update(String pWritebackTable, ServerMetaData pMetaData, Object[] pOldDataRow, Object[] pNewDataRow) throws DataSourceException
	{
		ServerColumnMetaData[] columns = pMetaData.getServerColumnMetaData();

		StringBuilder set = new StringBuilder();

		List<Object> params = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();

		// Only columns present in both the meta data and the new row are compared.
		for (int i = 0; i < columns.length && i < pNewDataRow.length; i++)
		{
			Object oldValue = pOldDataRow != null && i < pOldDataRow.length ? pOldDataRow[i] : null;

			// Unchanged and read-only columns are left out, so the statement writes only changed
			// values; valueEquals treats 1.0 and 1.00 as equal.
			if (columns[i].isWritable() && !valueEquals(oldValue, pNewDataRow[i]))
			{
				if (set.length() > 0)
				{
					set.append(", ");
				}

				set.append(columns[i].getQuotedName()).append(" = ?");

				params.add(pNewDataRow[i]);
				types.add(Integer.valueOf(columns[i].getTypeIdentifier()));
			}
		}

		// With no change at all, no statement runs and the new row is returned as it is.
		if (set.length() > 0)
		{
			// Key values come from the old row and are appended after the SET values, matching the
			// placeholder order; a changed key column is still found by its old value.
			String where = createKeyWhere(pMetaData, pOldDataRow, params, types);

			if (where == null)
			{
				throw new DataSourceException("Update of " + pWritebackTable + " needs a primary key!");
			}

			String sql = "UPDATE " + pWritebackTable + " SET " + set + " WHERE " + where;

			PreparedStatement ps = getPreparedStatement(sql);

			try
			{
				setParameters(ps, params.toArray(), toIntArray(types));

				int count = ps.executeUpdate();

				// Zero changed rows means the key matched nothing, which is reported as an error.
				if (count == 0)
				{
					throw new DataSourceException("Update failed, the row was not found in " + pWritebackTable + "!");
				}
			}
			catch (SQLException se)
			{
				throw new DataSourceException("Update of " + pWritebackTable + " failed!", se);
			}
			finally
			{
				closeQuietly(ps);
			}
		}

		return pNewDataRow;
	}

	/**
	 * Deletes a row, found by its primary key values.
	 * 
	 * @param pWritebackTable the table
	 * @param pMetaData the meta data of the row columns
	 * @param pDeleteDataRow the row
	 * @throws DataSourceException if the delete fails
	 */
	public void delete(String pWritebackTable, ServerMetaData pMetaData, Object[] pDeleteDataRow) throws DataSourceException
	{
		List<Object> params = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();

		String where = createKeyWhere(pMetaData, pDeleteDataRow, params, types);

		if (where == null)
		{
			throw new DataSourceException("Delete from " + pWritebackTable + " needs a primary key!");
		}

		String sql = "DELETE FROM " + pWritebackTable + " WHERE " + where;

		PreparedStatement ps = getPreparedStatement(sql);

		try
		{
			setParameters(ps, params.toArray(), toIntArray(types));

			// The count of deleted rows is not read here, unlike in update.
			ps.executeUpdate();
		}
		catch (SQLException se)
		{
			throw new DataSourceException("Delete from " + pWritebackTable + " failed!", se);
		}
		finally
		{
			closeQuietly(ps);
		}
	}

	/**
	 * Creates the where clause that finds a row by its primary key.
	 * 
	 * @param pMetaData the meta data
	 * @param pDataRow the row
	 * @param pParameters gets the key values
	 * @param pTypes gets the key types
	 * @return the where clause, or <code>null</code> without primary key
	 */
	private String createKeyWhere(ServerMetaData pMetaData, Object[] pDataRow, List<Object> pParameters, List<Integer> pTypes)
	{
		String[] pk = pMetaData.getPrimaryKeyColumnNames();

		// Without key columns or without a row there is no where clause, and the callers treat
		// null as a row that cannot be located.
		if (pk == null || pk.length == 0 || pDataRow == null)
		{
			return null;
		}

		StringBuilder where = new StringBuilder();

		for (String column : pk)
		{
			int index = pMetaData.getServerColumnMetaDataIndex(column);

			if (index < 0)
			{
				// A key column missing from the meta data also yields null.
				return null;
			}

			ServerColumnMetaData scmd = pMetaData.getServerColumnMetaData()[index];

			if (where.length() > 0)
			{
				where.append(" AND ");
			}

			Object value = index < pDataRow.length ? pDataRow[index] : null;

			// A null key value becomes IS NULL and adds no parameter, which keeps the parameters
			// aligned with the ? marks.
			if (value == null)
			{
				where.append(scmd.getQuotedName()).append(" IS NULL");
			}
			else
			{
				where.append(scmd.getQuotedName()).append(" = ?");

				pParameters.add(value);
				pTypes.add(Integer.valueOf(scmd.getTypeIdentifier()));
			}
		}

		return where.toString();
	}

	/**
	 * Compares two values, numbers by value and byte arrays by content.
	 * 
	 * @param pFirst the first value
	 * @param pSecond the second value
	 * @return <code>true</code> if equal
	 */
	private static boolean valueEquals(Object pFirst, Object pSecond)
	{
		// The same reference, including both values being null, counts as equal.
		if (pFirst == pSecond)
		{
			return true;
		}
		if (pFirst == null || pSecond == null)
		{
			return false;
		}
		if (pFirst instanceof BigDecimal && pSecond instanceof BigDecimal)
		{
			// compareTo ignores scale, unlike equals, so 1.0 and 1.00 are equal here.
			return ((BigDecimal)pFirst).compareTo((BigDecimal)pSecond) == 0;
		}
		if (pFirst instanceof byte[] && pSecond instanceof byte[])
		{
			// Arrays are compared by content, since equals on arrays compares references.
			return java.util.Arrays.equals((byte[])pFirst, (byte[])pSecond);
		}

		return pFirst.equals(pSecond);
	}

	/**
	 * Converts a list of types.
	 * 
	 * @param pTypes the types
	 * @return the array
	 */
	private static int[] toIntArray(List<Integer> pTypes)
	{
		int[] result = new int[pTypes.size()];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = pTypes.get(i).intValue();
		}

		return result;
	}

	//****************************************************************
	// Values
	//****************************************************************

	/**
	 * Sets statement parameters.
	 * 
	 * @param pStatement the statement
	 * @param pParameters the values, or <code>null</code>
	 * @param pTypes the SQL types of the values, or <code>null</code> if unknown
	 * @throws SQLException if a parameter can not be set
	 */
	protected void setParameters(PreparedStatement pStatement, Object[] pParameters, int[] pTypes) throws SQLException
	{
		if (pParameters == null)
		{
			return;
		}

		for (int i = 0; i < pParameters.length; i++)
		{
			// Missing types, or fewer types than values, fall back to Types.NULL.
			setParameter(pStatement, i + 1, pParameters[i], pTypes != null && i < pTypes.length ? pTypes[i] : Types.NULL);
		}
	}

	/**
	 * Sets a statement parameter, converting application values into JDBC values.
	 * 
	 * @param pStatement the statement
	 * @param pIndex the parameter index (1 based)
	 * @param pValue the value
	 * @param pType the SQL type of the column, or {@link Types#NULL} if unknown
	 * @throws SQLException if the parameter can not be set
	 */
	protected void setParameter(PreparedStatement pStatement, int pIndex, Object pValue, int pType) throws SQLException
	{
		if (pValue == null)
		{
			// Null is set with the column's type, or with Types.NULL when the type is unknown.
			pStatement.setNull(pIndex, pType);
		}
		else if (pValue instanceof Timestamp)
		{
			// Timestamp is tested before java.util.Date because it is a subclass; the Date branch
			// keeps only milliseconds and would drop the nanoseconds.
			pStatement.setTimestamp(pIndex, (Timestamp)pValue);
		}
		else if (pValue instanceof java.util.Date)
		{
			pStatement.setTimestamp(pIndex, new Timestamp(((java.util.Date)pValue).getTime()));
		}
		else if (pValue instanceof BigDecimal && isIntegerType(pType) && ((BigDecimal)pValue).scale() <= 0)
		{
			// Whole numbers for integer columns are set as long; a value with a fractional scale
			// skips this branch. Example: 42 with scale 0 for an INTEGER column goes through
			// setLong.
			pStatement.setLong(pIndex, ((BigDecimal)pValue).longValue());
		}
		else if (pValue instanceof BigDecimal && (pType == Types.DOUBLE || pType == Types.FLOAT || pType == Types.REAL))
		{
			pStatement.setDouble(pIndex, ((BigDecimal)pValue).doubleValue());
		}
		else if (pValue instanceof byte[])
		{
			pStatement.setBytes(pIndex, (byte[])pValue);
		}
		else if (pValue instanceof Boolean && (pType == Types.CHAR || pType == Types.VARCHAR))
		{
			// Booleans for text columns are stored as Y or N.
			pStatement.setString(pIndex, ((Boolean)pValue).booleanValue() ? "Y" : "N");
		}
		else if (pValue instanceof Enum<?>)
		{
			// Enums are stored by their constant name.
			pStatement.setString(pIndex, ((Enum<?>)pValue).name());
		}
		else if (pValue instanceof String || pValue instanceof Number || pValue instanceof Boolean)
		{
			pStatement.setObject(pIndex, pValue);
		}
		else
		{
			// Any other object is first tried for getInputStream content before being handed to
			// the driver as it is.
			byte[] content = getContent(pValue);

			if (content != null)
			{
				pStatement.setBytes(pIndex, content);
			}
			else
			{
				pStatement.setObject(pIndex, pValue);
			}
		}
	}

	/**
	 * Gets the content of a value that carries binary content (for example a file handle with
	 * <code>getInputStream()</code>).
	 * 
	 * @param pValue the value
	 * @return the content, or <code>null</code> if the value has none
	 */
	private static byte[] getContent(Object pValue)
	{
		try
		{
			// Reflection finds a public getInputStream on any class; a missing method, or any
			// error while reading, means no content.
			java.lang.reflect.Method method = pValue.getClass().getMethod("getInputStream");

			if (InputStream.class.isAssignableFrom(method.getReturnType()))
			{
				InputStream in = (InputStream)method.invoke(pValue);

				try
				{
					// The whole stream is read into memory and closed afterwards.
					return in.readAllBytes();
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (Exception e)
		{
			// no content
		}

		return null;
	}

	/**
	 * Tells whether a type is a whole number type.
	 * 
	 * @param pType the SQL type
	 * @return <code>true</code> for tiny, small, integer and big integer
	 */
	private static boolean isIntegerType(int pType)
	{
		return pType == Types.TINYINT || pType == Types.SMALLINT || pType == Types.INTEGER || pType == Types.BIGINT;
	}

	/**
	 * Reads a value from a result set and converts it into the application form.
	 * 
	 * @param pResultSet the result set
	 * @param pColumn the column (1 based)
	 * @return the value
	 * @throws SQLException if the value can not be read
	 */
	protected Object getValue(ResultSet pResultSet, int pColumn) throws SQLException
	{
		return convertValue(pResultSet.getObject(pColumn));
	}

	/**
	 * Converts a JDBC value into the application form: numbers become {@link BigDecimal}, dates and times
	 * {@link Timestamp}, large objects <code>byte[]</code> or {@link String}.
	 * 
	 * @param pValue the JDBC value
	 * @return the value
	 * @throws SQLException if a large object can not be read
	 */
	protected Object convertValue(Object pValue) throws SQLException
	{
		if (pValue == null)
		{
			return null;
		}
		else if (pValue instanceof BigDecimal)
		{
			return pValue;
		}
		else if (pValue instanceof BigInteger)
		{
			return new BigDecimal((BigInteger)pValue);
		}
		else if (pValue instanceof Integer || pValue instanceof Long || pValue instanceof Short || pValue instanceof Byte)
		{
			// Whole number types go through long, which holds every one of them exactly.
			return BigDecimal.valueOf(((Number)pValue).longValue());
		}
		else if (pValue instanceof Number)
		{
			// Other numbers, such as Double, go through their text, so 0.1 becomes BigDecimal 0.1
			// instead of the long binary expansion that new BigDecimal(double) would give.
			return new BigDecimal(pValue.toString());
		}
		else if (pValue instanceof Timestamp)
		{
			return pValue;
		}
		else if (pValue instanceof java.util.Date)
		{
			// Other Date subclasses, such as java.sql.Date and Time, become Timestamps with the
			// same milliseconds.
			return new Timestamp(((java.util.Date)pValue).getTime());
		}
		else if (pValue instanceof java.time.LocalDateTime)
		{
			return Timestamp.valueOf((java.time.LocalDateTime)pValue);
		}
		else if (pValue instanceof java.time.LocalDate)
		{
			// A plain date becomes a timestamp at midnight of that day.
			return Timestamp.valueOf(((java.time.LocalDate)pValue).atStartOfDay());
		}
		else if (pValue instanceof java.time.OffsetDateTime)
		{
			return Timestamp.from(((java.time.OffsetDateTime)pValue).toInstant());
		}
		else if (pValue instanceof Blob)
		{
			Blob blob = (Blob)pValue;

			// Blob positions are 1 based; the whole blob is read into one array, its length cast
			// to int.
			return blob.getBytes(1, (int)blob.length());
		}
		else if (pValue instanceof Clob)
		{
			return readClob((Clob)pValue);
		}

		return pValue;
	}

	/**
	 * Reads a text large object.
	 * 
	 * @param pClob the large object
	 * @return the text
	 * @throws SQLException if it can not be read
	 */
	private static String readClob(Clob pClob) throws SQLException
	{
		try (Reader reader = pClob.getCharacterStream())
		{
			StringWriter sw = new StringWriter();

			// The reader is closed by try-with-resources, and I/O errors become SQLExceptions, so
			// callers handle one exception type.
			reader.transferTo(sw);

			return sw.toString();
		}
		catch (java.io.IOException ioe)
		{
			throw new SQLException("Read text failed!", ioe);
		}
	}

	/**
	 * Closes a statement and ignores errors.
	 * 
	 * @param pStatement the statement, or <code>null</code>
	 */
	protected static void closeQuietly(Statement pStatement)
	{
		if (pStatement != null)
		{
			try
			{
				pStatement.close();
			}
			catch (SQLException se)
			{
				// closed anyway
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Shows the class, URL and user; the password is left out.
		return getClass().getSimpleName() + "[" + url + ", " + username + "]";
	}
}
