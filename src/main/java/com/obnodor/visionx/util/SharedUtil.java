package com.obnodor.visionx.util;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.ExceptionUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.IFrameHandler;
import com.obnodor.visionx.IStatusBar;
import com.obnodor.visionx.IVisionXClient;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * The <code>SharedUtil</code> is a class with some util methods.
 */
public final class SharedUtil 
{
    
    /** URL prefix for the postgres JDBC driver. */
    public static final String URL_POSTGRES = "jdbc:postgresql:";

    /** URL prefix for the MySQL JDBC driver. */
    public static final String URL_MYSQL    = "jdbc:mysql:";
    
	/** URL prefix for the MariaDB JDBC driver. */
    public static final String URL_MARIADB  = "jdbc:mariadb:";

    /** URL prefix for the Oracle JDBC driver. */
    public static final String URL_ORACLE   = "jdbc:oracle:";
    
    /** URL prefix for the DB2 JDBC driver. */
    public static final String URL_DB2      = "jdbc:db2:";
    
	/** URL prefix for the Tibero JDBC driver. */
	public static final String URL_TIBERO   = "jdbc:tibero:";
	
	/** Possible values of the startup mode. */
    public static final String DBMODE_RECONFIGURE = "reconfigure",
                               DBMODE_MANUAL      = "manual",
                               DBMODE_EMBEDDED    = "embedded";
    
    /** The delimiter for database objects. */
    public static final String DB_QUOTE     = "`";
    
    /** Ignore option for reopen. */
    public static final String IGNORE_OPTION_REOPEN = "IGNORE_OPTION_REOPEN";
    
    /** The loader for external resources. */
    private static ClassLoader externalResourceLoader = null;
    
    /** The status bar of the main window. */
    private static IStatusBar statusBar;
    
    /** The frame handler. */
    private static IFrameHandler frameHandler;
    
    /** The {@link IVisionXClient} in the current Java process. */
    private static IVisionXClient visionXClient;
    
    /** The history of the status bar texts. */
    private static List<String> statusDetailsList = null;
    
    /** The last set text. */
    private static String statusDetails = null;
    
    /** The current index in statusDetailsList. */
	private static int statusDetailsIndex = -1; 
    
    /** Indicator to check if we are in IDE or REAL mode. */
    private static boolean ideMode;
    
    /**
     * Static constructor.
     */
    static
    {
        try 
        {
            // Loading this class succeeds only when it is on the class path, so its presence alone
            // decides the mode; it is never instantiated here.
            Class.forName("com.obnodor.visionx.ProductEdition");
            ideMode = true;
        }
        catch (Exception e) 
        {
            // Any failure to load, not only a missing class, is treated as running outside the
            // IDE.
            ideMode = false;
        }
    }
    
    /**
     * This class should not be instantiated.
     */
    private SharedUtil()
    {
    }

    /**
     * Returns the JDBC URL with the given database name. Username and password are removed from Oracle URLs.
     * 
     * @param sURL the JDBC URL
     * @param sDBName the database name
     * @return the JDBC URL
     * @see #getSimpleJdbcUrl
     */
    public static String getJdbcUrl(String sURL, String sDBName)
    {
    	return getJdbcUrl(sURL, sDBName, false);
    }
    
    /**
     * Returns the JDBC URL with the given database name. Username and password are removed from Oracle URLs.
     * 
     * @param sURL the JDBC URL
     * @param sDBName the database name
     * @param ignoreDBName whether ignore the database name in jdbc url.
     * @return the JDBC URL
     * @see #getSimpleJdbcUrl
     */
    public static String getJdbcUrl(String sURL, String sDBName, boolean ignoreDBName)
    {
        if (sURL == null)
        {
            return null;
        }
        
        String sLower = sURL.toLowerCase();
        
        // Only these three systems carry the database name as the path after host and port, so
        // only they get it replaced; with ignoreDBName set, such URLs fall through and are
        // returned unchanged.
        if (!ignoreDBName && (sLower.startsWith(URL_MYSQL) || sLower.startsWith(URL_MARIADB) || sLower.startsWith(URL_POSTGRES)))
        {
            int iPropertyIdx = sURL.indexOf('?');
            
            String sProperties = "";
            
            // A '?' at index 0 would not be a property start, so only a positive index counts; the
            // query part is kept so driver options survive the rename.
            if (iPropertyIdx > 0)
            {
            	sProperties = sURL.substring(iPropertyIdx);
            }
            
            if (sDBName == null)
            {
                return getSimpleJdbcUrl(sURL) + sProperties;
            }
            else
            {
                return getSimpleJdbcUrl(sURL) + sDBName + sProperties;
            }
        }
        else if (sLower.startsWith(URL_ORACLE))
        {
            // alternative jdbc url has the following format:
            // jdbc:oracle:<drivertype>:<username>/<password>@<hostname>:<port>/<sid>
            // we should overcut the username and password
            IBean bUrlData = separateJdbcUrl(sURL);
            
            if (bUrlData.get("USERNAME") != null)
            {
                // Removes "user/pass" but keeps the '@', turning "jdbc:oracle:thin:u/p@h:1521/x"
                // into "jdbc:oracle:thin:@h:1521/x".
                sURL = sURL.replace(bUrlData.get("USERNAME") + "/" + bUrlData.get("PASSWORD"), "");
            }
        }
        else if (sLower.startsWith("jdbc:informix-sqli:") && sLower.length() > "jdbc:informix-sqli:".length() + 2)
        {
        	// replace the database name with sDBName and remove the shared memory information.
        	int idx = sURL.indexOf("/", "jdbc:informix-sqli:".length() + 2);
        	
        	if (idx >= 0)
        	{
        		int idx1 = sURL.indexOf(":", idx);
        		
        		// The database name runs up to the next ':', which starts the server part; without
        		// a ':' after the '/', the URL is returned unchanged.
        		if (idx1 > idx)
        		{
        			sURL = sURL.substring(0, idx + 1) + sDBName + sURL.substring(idx1);
        		}
        	}
        }
        
        return sURL;
    }   // getJdbcUrl

    /**
     * Returns the JDBC URL minus the database name username, the password and the parameters if it is provided.
     * 
     * @param sURL the JDBC URL
     * @return the simple JDBC URL
     */
    public static String getSimpleJdbcUrl(String sURL)
    {
        if (sURL == null)
        {
            return null;
        }
        
        // Cut the parameters.
        String sLower = sURL.toLowerCase();

        int iStart, iEnd;
        boolean bDatabaseName = false;
        
        // A "//" marks the host part; Oracle thin URLs use ":@" instead, so that is the fallback.
        iStart = sLower.indexOf("//");
        
        if (iStart < 0)
        {
            iStart = sLower.indexOf(":@");
            
            // Oracle URLs with inline credentials have neither marker until "user/pass" between
            // the driver type and '@' is cut out; both the original and the lower-case copy are
            // cut the same way so their indexes stay aligned.
            if (iStart < 0 && StringUtil.like(sLower, "jdbc:oracle:*:*/*@*"))
            {
                int iRemove = sLower.indexOf("@");
                int iReplace = sLower.indexOf(':', URL_ORACLE.length() + 1);
                
                sURL = sURL.substring(0, iReplace + 1) + sURL.substring(iRemove);
                sLower = sLower.substring(0, iReplace + 1) + sLower.substring(iRemove);
                
                iStart = sLower.indexOf(":@");
            }
        }
        
        // Neither "//" nor ":@" was found, so no host part can be located.
        if (iStart < 0)
        {
            throw new IllegalArgumentException("Invalid JDBC Url: '" + sURL + "'");
        }
        else
        {
            iEnd = sLower.indexOf("/", iStart + "//".length());
            
            if (iEnd >= 0)
            {
                bDatabaseName = true;

                iStart = iEnd + 1;
            }
            else
            {
                iStart += "//".length();
            }
        }
        
        // Properties after '?' are dropped only from the lower-case copy; its final length decides
        // how much of the original URL is returned.
        int iDelimiterIdx = sLower.indexOf('?');
        
        if (iDelimiterIdx >= 0)
        {
            sLower = sLower.substring(0, iDelimiterIdx);
        }
        
        // For these systems everything from the database name on is cut, leaving the trailing '/'.
        if ((sLower.startsWith(URL_MYSQL) || sLower.startsWith(URL_MARIADB) || sLower.startsWith(URL_POSTGRES)) && bDatabaseName)
        {
            sLower = sLower.substring(0, iStart);
        }
        else
        {
            // Other systems append ';'-separated parts; they are cut from the end back to iStart.
            // When no ';' is left and a database name was seen, the last ':' is cut as well.
            int idx = sLower.lastIndexOf(';', sLower.length());
            
            while (idx >= 0 && idx >= iStart)
            {
                sLower = sLower.substring(0, idx);
                
                idx = sLower.lastIndexOf(';', sLower.length());
                
                if (idx < 0 && bDatabaseName)
                {
                    // Anyway we should stop if a ':' was not found.
                    idx = sLower.lastIndexOf(':', sLower.length());
                }
                
            }
        }

        // Only the length of the trimmed lower-case copy is used, so the returned text keeps the
        // original casing.
        return sURL.substring(0, sLower.length());
    }   // getSimpleJdbcUrl
    
    /**
     * Separates the JDBC URL into its parts. The properties with key = CUSTOM_CONNECT, URL, DBSYSTEM, HOST,
     * PORT, DBNAME, PROPERTIES, USERNAME and PASSWORD will be stored in the returned bean.
     * 
     * @param sURL the JDBC URL
     * @return a bean with all separated jdbc-URL properties.
     */
    public static IBean separateJdbcUrl(String sURL)
    {
        if (sURL == null)
        {
            return null;
        }
        
        String sDBSystem = null, sHost = null, sPort = null, sDBName = null, sUserName = null,
               sPassword = null, sOriginalURL = sURL, sPureURL = sURL, sProperties = null, sCustomConnect = null;
        
        int iStart, iEnd, iDelimiterIdx = sPureURL.toLowerCase().indexOf("=");
        
        // An Oracle RAC URL ending in ')' has '=' inside its description, which must not be taken
        // as a property start.
        if (iDelimiterIdx > 0 && !(sURL.toLowerCase().startsWith(URL_ORACLE) && sURL.trim().endsWith(")")))
        {
            // a '=' in the url means that there is a property inside the url
            int iEqualsIdx = iDelimiterIdx;
            
            iDelimiterIdx = sPureURL.toLowerCase().lastIndexOf("?", iEqualsIdx);
            
            if (iDelimiterIdx < 0)
            {
                iDelimiterIdx = sPureURL.toLowerCase().lastIndexOf(";", iEqualsIdx);
                
                if (iDelimiterIdx < 0)
                {
                    iDelimiterIdx = sPureURL.toLowerCase().lastIndexOf(":", iEqualsIdx);
                }
            }
            
            if (iDelimiterIdx >= 0)
            {
                // cut the properties from the url.
                sProperties = sURL.substring(iDelimiterIdx + 1);
                // sPureURL and sURL are cut at the same index so both keep equal lengths for later
                // indexing.
                sPureURL = sPureURL.substring(0, iDelimiterIdx);
                sURL = sURL.substring(0, iDelimiterIdx);
            }
        }
        
        sPureURL = sPureURL.toLowerCase();
        
        iStart = sPureURL.indexOf("//");

        if (iStart < 0)
        {
            iStart = sPureURL.indexOf(":@");
            
            // For "jdbc:oracle:thin:u/p@h:1521/x" the user is between the third ':' and the next
            // '/', the password between that '/' and '@'.
            if (iStart < 0 && StringUtil.like(sPureURL, "jdbc:oracle:*:*/*@*"))
            {
                // "jdbc:oracle:<drivertype>:<username>/<password>@<hostname>:<port>/<sid>"
                iStart = sPureURL.indexOf("@");
                
                // the first :
                iDelimiterIdx = sPureURL.indexOf(':', URL_ORACLE.length() + 1);
                
                // the first / after iDelimiterIdx
                int iIndex2 = sPureURL.indexOf('/', iDelimiterIdx + 1);
                
                sUserName = sURL.substring(iDelimiterIdx + 1, iIndex2);
                sPassword = sURL.substring(iIndex2 + 1, iStart);

                // Moving back one makes iStart point at the ':' before '@', matching the ":@"
                // case, so iStart + 2 is the host start in both forms.
                iStart -= 1;
            }
        }

        if (iStart < 0)
        {
            throw new IllegalArgumentException("Invalid JDBC Url: '" + sOriginalURL + "'");
        }
        
        // The system prefix keeps its trailing ':', e.g. "jdbc:oracle:" from "jdbc:oracle:thin:@",
        // so it can be compared to the URL_ constants.
        sDBSystem = sPureURL.substring(0, iStart);
        iEnd = sDBSystem.indexOf(":");
        
        if (iEnd > 0)
        {
            // check if there is a second : 
            iEnd = sDBSystem.indexOf(":", iEnd + 1);
            
            if (iEnd > 0)
            {
                sDBSystem = sDBSystem.substring(0, iEnd + 1);
            }
        }
        
        
        // A prefix without a first ':' cannot be a JDBC system. If there is a first ':' but no
        // second, iEnd is -1 and this also throws.
        if (iEnd < 0)
        {
            throw new IllegalArgumentException("Invalid JDBC Url: '" + sOriginalURL + "'");
        }

        iDelimiterIdx = sPureURL.indexOf("/", iStart + 2);

        if (iDelimiterIdx >= 0)
        {
            sHost = sURL.substring(iStart + 2, iDelimiterIdx);
        }
        else
        {
            sHost = sURL.substring(iStart + 2);
            
            // With no '/' the index points at the last character, so the later substring after it
            // gives an empty database name, which becomes null.
            iDelimiterIdx = sPureURL.length() - 1;
        }

        int iSecDelimiterIdx = iDelimiterIdx;
        
        // host with port, before splitting
        String sHostAndPort = sHost;
        
        // The port is split off at the first ':'; for Oracle it may still hold ":sid", which is
        // split below.
        iStart = sHost.indexOf(":");

        if (iStart > 0) 
        {
            sPort = sHost.substring(iStart + 1);
            sHost = sHost.substring(0, iStart);
        }
        
        // Postgres jdbc url format: "jdbc:postgresql:<databasename>"
        // MySQL jdbc url format: "jdbc:mysql:<databasename>"
        // Oracle jdbc url format: "jdbc:oracle:thin:<username>/<passwor>@<configuredinhosts>:<divider><databasename>"
        // Oracle jdbc rac format: "jdbc:oracle:thin:<username>/<passwor>@(DESCRIPTION=)....."
        if (URL_ORACLE.equals(sDBSystem))
        {
            // RAC descriptions keep the whole text after '@' as CUSTOM_CONNECT with no host or
            // port.
            if (sPureURL.trim().endsWith(")"))
            {
                // Oracle RAC URL: There is no sHost and sPort, all is configured inside the sCustomConnect.
                sCustomConnect = sHostAndPort;
                sHost = null;
                sPort = null;
            }
            else if (sPort != null)
            {
                iStart = sPort.indexOf(":");
                
                if (iStart >= 0)
                {
                    // Divider was ':'.
                    sDBName = sPort.substring(iStart + 1);
                	// "h:1521:sid" yields port "1521" and DBNAME "sid".
                	sPort = sPort.substring(0, iStart);
                }
                else
                {
                    try 
                    {
                        // if not an exception is thrown we are sure that it is a port.
                        Integer.parseInt(sPort);

						// Divider was '/'.
						iDelimiterIdx = sURL.indexOf("/", iSecDelimiterIdx);

						// A numeric port needs a following "/service"; without one, the SID is
						// missing and the URL is rejected.
						if (iDelimiterIdx > 0) 
                        {
                        	sDBName = sURL.substring(iSecDelimiterIdx + 1);
                        }
                        else 
                        {
                            throw new IllegalArgumentException(
                                "Oracle SID was not found in JDBC Url '" + sOriginalURL + "'!");
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // A non-numeric value after the host is the SID itself, as in "h:orcl", so
                        // there is no port.
                        sDBName = sPort;
                        sPort = null;
                    }
                    
                }
            }
            else
            {
                // Divider was '/'.
                sDBName = sURL.substring(iSecDelimiterIdx + 1);

                // An empty name after '/' means the host text is a connect alias and moves to
                // CUSTOM_CONNECT.
                if (StringUtil.isEmpty(sDBName))
                {
                    sCustomConnect = sHost;
                    sHost = null;
                }
            }
        }
        else if (URL_TIBERO.equals(sDBSystem))
        {
			// Tibero jdbc url format: "jdbc:tibero:thin:@<ipaddr>:<port>:<sid>"
			if (sPort != null) {
				// Same split as for Oracle: "ip:port:sid" gives port and SID.
				iStart = sPort.indexOf(":");

				if (iStart >= 0)
                {
					// Divider was ':'.
					sDBName = sPort.substring(iStart + 1);
					sPort = sPort.substring(0, iStart);
				}
                else
                {
					try {
						// if not an exception is thrown we are sure that it is a port.
						Integer.parseInt(sPort);

						// Divider was '/'.
						iDelimiterIdx = sURL.indexOf("/", iSecDelimiterIdx);

						if (iDelimiterIdx > 0) {
							sDBName = sURL.substring(iSecDelimiterIdx + 1);
						} else {
							throw new IllegalArgumentException("Tibero SID was not found in JDBC Url '" + sOriginalURL + "'!");
						}
					} catch (NumberFormatException e) {
						sDBName = sPort;
						sPort = null;
					}

				}
			} else {
				// Divider was '/'.
				sDBName = sURL.substring(iSecDelimiterIdx + 1);
			}
		}
        else
        {
            // Divider was '/'.
            sDBName = sURL.substring(iSecDelimiterIdx + 1);
        }
        
        // there is no parameter
        if (StringUtil.isEmpty(sDBName))
        {
            // Empty names are stored as null so callers test only for null.
            sDBName = null;
        }
        
		Bean bean = new Bean();
		
        // Zusammenbauen des Bean-Objektes.
        bean.put("CUSTOM_CONNECT", sCustomConnect);
        bean.put("URL", sOriginalURL);
        bean.put("DBSYSTEM", sDBSystem);
        bean.put("HOST", sHost);
        bean.put("PORT", sPort);
        bean.put("DBNAME", sDBName);
        bean.put("PROPERTIES", sProperties);
        bean.put("USERNAME", sUserName);
        bean.put("PASSWORD", sPassword);

        return bean;
    }   // separateJdbcUrl
    
    /**
     * Separates the properties of a JDBC url and stores them as key-value pairs in a map. Returns
     * an empty map if the <code>sExtraOptions</code> parameter is null or empty. It is possible that
     * the input is not a set of properties as described above. In this case the returned map will also
     * be empty.
     * 
     * @param sExtraOptions the extra options for jdbc
     * @return a map with the properties as key-value pairs.
     */
    public static HashMap<String, String> separateJdbcProperties(String sExtraOptions)
    {
    	HashMap<String, String> hmProperties = new HashMap<String, String>();
    	
    	if (!StringUtil.isEmpty(sExtraOptions))
    	{
    		String[] optionsArray = null; 
    		
    		// '&' wins over ';', and a single pair is accepted without a delimiter; a delimiter or
    		// '=' at index 0 is not counted, so such text yields an empty map.
    		if (sExtraOptions.indexOf("&") > 0)
    		{
    			optionsArray = sExtraOptions.split("&");
    		}
    		else if (sExtraOptions.indexOf(";") > 0)
    		{
    			optionsArray = sExtraOptions.split(";");
    		}
    		else if (sExtraOptions.indexOf("=") > 0)
    		{
    			optionsArray = new String[] { sExtraOptions };
    		}
    		
    		if (optionsArray != null)
    		{
    			for (int i = 0; i < optionsArray.length; i++)
    			{
    				if (!StringUtil.isEmpty(optionsArray[i]))
    				{
    					// The part is split at its first '='; a part like "flag" without one gets
    					// an empty value.
    					String[] sProperty = optionsArray[i].split("=", 2);
    					hmProperties.put(sProperty[0], sProperty.length > 1 ? sProperty[1] : "");
    				}
    			}
    		}
    	}
    	
    	return hmProperties;
    }
    
    /**
     * Merges the jdbc url with the jdbc url template. Properties which are defined in the template are
     * removed from the properties of the url. If the url has no database name, it is taken from the url
     * property which is marked with <code>DATABASE</code> in the template.
     * 
     * @param beanURLSeparated the separated jdbc url
     * @param rTemplate the row which contains the jdbc url template to get the extra props
     * @throws ModelException if the template url can not be read from the row.
     */
    @SuppressWarnings("unchecked")
	public static void mergeJdbcUrlWithTemplate(IBean beanURLSeparated, IDataRow rTemplate) throws ModelException
    {
    	// A RAC URL keeps all settings in its description, so there is nothing to merge.
    	if (beanURLSeparated.get("CUSTOM_CONNECT") != null)
    	{
    		// everything in Oracle RAC Url.
    		return;
    	}
    	
    	
    	// rTemplate is dereferenced here, so the later null check on it never changes the outcome.
    	String sExtraProperties = (String)separateJdbcUrl(rTemplate.getValueAsString("URL_TEMPLATE"))
    													.get("PROPERTIES");
		
    	if (!StringUtil.isEmpty(sExtraProperties))
    	{
    		HashMap<String, String> hmExtraProps = separateJdbcProperties(sExtraProperties);
    		HashMap<String, String> hmInputProps = separateJdbcProperties((String)beanURLSeparated.get("PROPERTIES"));
    		
    		// take the db name from the url property which is marked as DATABASE in the template.
    		if (beanURLSeparated.get("DBNAME") == null && rTemplate != null)
    		{
    			for (Map.Entry<String, String> eTemplate : hmExtraProps.entrySet())
    			{
    				// A template value of DATABASE marks the key whose input value holds the
    				// database name; with several such keys the last one iterated wins.
    				if ("DATABASE".equals(eTemplate.getValue()))
    				{
    					beanURLSeparated.put("DBNAME", hmInputProps.get(eTemplate.getKey()));
    				}
    			}
    		}
    		
    		// now remove all extra properties which are template properties from the input.
    		for (String sKey : hmExtraProps.keySet())
    		{
    			// Template keys are dropped from the input so the template's own values are not
    			// duplicated when the URL is rebuilt.
    			hmInputProps.remove(sKey);
    		}
    		
    		// glue it together to get the merged extra properties string.
    		StringBuilder sbNewProperties = new StringBuilder();
    		char cDelimiter = ';';
    		
    		// The output uses the template's delimiter; the order of pairs follows HashMap
    		// iteration, not the input.
    		if (sExtraProperties.indexOf("&") > 0)
    		{
    			cDelimiter = '&';
    		}
    		
    		for (Map.Entry<String, String> eInputProp : hmInputProps.entrySet())
    		{
    			if (sbNewProperties.length() > 0)
    			{
    				sbNewProperties.append(cDelimiter);
    			}
    			
    			sbNewProperties.append(eInputProp.getKey());
    			sbNewProperties.append("=");
    			sbNewProperties.append(eInputProp.getValue());
    		}
    		
    		// Store the new properties in the url map to get the bean for the whole url later.
    		beanURLSeparated.put("PROPERTIES", sbNewProperties.toString());
    	}
    }
    
    /**
     * Returns the maximum length for user names.
     *
     * @param pSerurl the connection url
     * @return the maximum length
     */
    public static int getMaxDBUserName(String pSerurl) 
    {
    	// The URL argument is not used; the limit is the same for every database.
    	return 16;
    }
    
    /**
     * Returns the maximum length for identifiers.
     *
     * @param pSerurl the connection url
     * @return the maximum length
     */
    public static int getMaxDBObjectNameLength(String pSerurl) 
    {
        // The URL argument is not used; the limit is the same for every database.
        return 30;
    }
   
    /**
     * Returns the last not null Message in the throwable chain.
     * 
     * @param pCause the throwable which can be also null
     * @return a last not empty (trimmed) Message in the throwable chain or a default text.
     */
    public static String getLastNotEmptyMessage(Throwable pCause)
    {
        List<Throwable> iTList = ExceptionUtil.getThrowables(pCause);
        
        String sResult = null;
        
        // search the last visible message
        for (int i = iTList.size() - 1; i >= 0 && sResult == null; i--)
        {
            // Walking from the end of the chain, the first non-blank message wins, normally the
            // root cause's.
            sResult = iTList.get(i).getMessage();
            
            if (sResult != null && sResult.trim().length() == 0)
            {
                sResult = null;
            }
        }
        
        if (sResult == null)
        {
            // Returned when no throwable in the chain has a non-blank message, including a null
            // cause.
            sResult = "Unknown connection problem";
        }
        
        return sResult;
    }	// getLastNotEmptyMessage
    
    /**
     * Returns <code>true</code> if the url is a MySQL database url otherwise returns <code>false</code>.
     * 
     * @param pURL the url to test
     * @return <code>true</code> if the url is a MySQL database url otherwise returns <code>false</code>
     */
    public static boolean isMySql(String pURL)
    {
        return pURL != null && (pURL.toLowerCase().startsWith(URL_MYSQL) || pURL.toLowerCase().startsWith(URL_MARIADB));
    }   // isMySql
    
    /**
     * Returns <code>true</code> if the url is a PostgreSQL database url otherwise returns <code>false</code>.
     * 
     * @param pURL the url to test
     * @return <code>true</code> if the url is a PostgreSQL database url otherwise returns <code>false</code>
     */
    public static boolean isPostgreSql(String pURL)
    {
        return pURL != null && pURL.toLowerCase().startsWith(URL_POSTGRES);
    }   // isPostgreSql
    
    /**
     * Returns <code>true</code> if the url is a Oracle database url otherwise returns <code>false</code>.
     * 
     * @param pURL the url to test
     * @return <code>true</code> if the url is a Oracle database url otherwise returns <code>false</code>
     */
    public static boolean isOracle(String pURL)
    {
        return pURL != null && pURL.toLowerCase().startsWith(URL_ORACLE);
    }   // isOracle
    
    /**
     * Returns <code>true</code> if the url is a DB2 database url otherwise returns <code>false</code>.
     * 
     * @param pURL the url to test
     * @return <code>true</code> if the url is a DB2 database url otherwise returns <code>false</code>
     */
    public static boolean isDB2(String pURL)
    {
        return pURL != null && pURL.toLowerCase().startsWith(SharedUtil.URL_DB2);
    }   // isDB2
    
    /**
     * Gets the language for the given code. If the language is unknown the code will be returned.
     *  
     * @param sCode the language code
     * @return the display language
     */
    public static String getLanguage(String sCode)
    {
        return getLanguage(sCode, "(Default)");
    }
    
    /**
     * Gets the language for the given code. If the language is unknown the code will be returned.
     * 
     * @param sCode the language code
     * @param sDefault when the code is null this default text will be returned
     * @return the display language
     */
    public static String getLanguage(String sCode, String sDefault)
    {
        if (sCode == null)
        {
            return sDefault;
        }
        
        try
        {
            // Unknown codes usually give back the code as the display name rather than throwing;
            // the catch covers the cases that do throw.
            Locale locale = new Locale(sCode);
            
            return locale.getDisplayLanguage();
        }
        catch (Exception de)
        {
            return sCode;
        }      
    }
    
    /**
     * Sets a defined class loader for external resources.
     * 
     * @param loader the class loader for external resources
     */
    public static void setExternalResourceLoader(ClassLoader loader)
    {
        SharedUtil.externalResourceLoader = loader;
    }
    
    /**
     * Gets the external class loader to find resources for images, html or others.
     * 
     * @return the class loader or null
     */
    public static ClassLoader getExternalResourceLoader()
    {
        return externalResourceLoader;
    }
    
    /**
     * Replaces <code>127.0.0.1</code> with <code>localhost</code> in all urls.
     * 
     * @param url the url
     * @return the modified url
     */
    public static String replaceLocalhost(String url)
    {
        if (url == null)
        {
            return null;
        }

        // Only host positions bounded by '/' and ':' or '/' are replaced, so other text containing
        // the address stays unchanged.
        return url.replace("/127.0.0.1:", "/localhost:")
                  .replace("/127.0.0.1/", "/localhost/");
    }
          
    /** 
     * Gets if we are in IDE mode (development) or in REAL mode (production). 
     * 
     * @return boolean true if we are in IDE mode.
     */
    public static boolean isIDEMode()
    {
    	return ideMode;
    }
	
    /**
     * Sets the {@link IStatusBar} of the current application or <code>null</code> to remove a set status bar.
     * 
     * @param statusBar the {@link IStatusBar} which is added to the layout of the current application.
     */
    public static void setStatusBar(IStatusBar statusBar)
    {
        SharedUtil.statusBar = statusBar;
    }
    
    /**
     * Gets the {@link IStatusBar} of the current {@link IVisionXClient}.
     * 
     * @return the {@link IStatusBar} of the current {@link IVisionXClient}.
     */
    public static IStatusBar getStatusBar()
    {
        return statusBar;
    }
   
    /**
     * Save the status details for the later use of {@link #resetStatusDetails()}.
     */
    public static void saveStatusDetails()
    {
    	if (statusBar != null)
    	{
			if (statusDetailsList == null) {
				// Only the List methods are used; this is the project's list type.
				statusDetailsList = new ArrayUtil<String>();
			}
			
    		statusDetailsList.add(statusBar.getStatusDetails());
    		// The index always points at the newest entry, so resets undo saves in LIFO order.
    		statusDetailsIndex = statusDetailsList.size() - 1;
    	}
    }
    
    /**
     * Set the status details to the text.
     * 
     * @param text The text to set.
     */
    public static void setStatusDetails(String text)
    {
        if (statusBar != null)
        {
            statusBar.setStatusDetails(text);
            statusDetails = text;
        	// Setting text directly discards the saved stack, so an earlier reset can no longer
        	// restore it.
        	statusDetailsList = null;
        	statusDetailsIndex = -1;
        }
    }
    
    /**
     * Add the text to the status details. The existing status text will be used. 
     * 
     * @param text The text to add.
     */
    public static void addStatusDetails(String text)
    {
        if (statusBar != null)
        {
            // The base text is read from the bar only once and then cached, so repeated adds
            // append to the same base instead of accumulating.
            if (statusDetails == null)
            {
            	statusDetails = statusBar.getStatusDetails();
            }
            
        	if (statusDetails != null)
        	{
        		statusBar.setStatusDetails(statusDetails  + " " + text);
        	}
        	else
        	{
        		statusBar.setStatusDetails(text);
        	}
        }
    }
    
    /**
     * Reset the status details to the previous saved details.
     */
    public static void resetStatusDetails()
    {
    	if (statusBar != null && statusDetailsIndex >= 0)
    	{
    		// The newest entry is restored and removed while the index moves back; once empty, the
    		// list is dropped to match the save logic.
    		statusBar.setStatusDetails(statusDetailsList.remove(statusDetailsIndex--));
    		
    		if (statusDetailsList.isEmpty())
    		{
    			statusDetailsList = null;
    		}
    	}
    }
    
    /**
     * Sets the {@link IFrameHandler} of the current application or <code>null</code> to remove a set frame handler.
     * 
     * @param pFrameHandler the {@link IFrameHandler} which is added to the layout of the current application.
     */
    public static void setFrameHandler(IFrameHandler pFrameHandler)
    {
    	frameHandler = pFrameHandler;
    }
    
    /**
     * Gets the {@link IFrameHandler} of the current {@link IVisionXClient}.
     * 
     * @return the {@link IFrameHandler} of the current {@link IVisionXClient}.
     */
    public static IFrameHandler getFrameHandler()
    {
    	return frameHandler;
    }
    
    /**
     * Returns <code>true</code> if the application is running in a decorated frame.
     * 
     *  @return <code>true</code> if the application is running in a decorated frame.
     */
    public static boolean isFrameDecorated()
    {
    	return frameHandler != null && frameHandler.isDecorated();
    }
    
    /**
     * Sets the {@link IVisionXClient} for the global access. Can be <code>null</code> to remove it.
     * 
     * @param pVisionXClient The {@link IVisionXClient} to add.
     */
    public static void setVisionXClient(IVisionXClient pVisionXClient)
    {
    	SharedUtil.visionXClient = pVisionXClient;
    }
    
    /**
     * Gets the current application's {@link IVisionXClient}.
     * 
     * @return the current application's {@link IVisionXClient} or <code>null</code> if the application was not set by {@link #setVisionXClient(IVisionXClient)}.
     */
    public static IVisionXClient getVisionXClient()
    {
    	return visionXClient;
    }
    
    /**
     * Converts a color definition with 3 (rgb) or 4 (rgba) components to a {@link Color} instance.
     *  
     * @param colorText the color definition into <code>String</code> format.
     * @return the corresponding <code>Color</code> or <code>null</code> if the color definition has neither 3 nor 4 components.
     */
    public static Color createRGBColor(String colorText)
    {
    	int[] nRgb = StringUtil.parseColor(colorText);
		int nARGB;
		
		// Three components get full opacity, e.g. 255,0,0 gives 0xFFFF0000; masking keeps each
		// component to one byte.
		if (nRgb.length == 3)
		{
			nARGB = 0xFF000000;
			nARGB |= (nRgb[0] & 0xFF) << 16;
			nARGB |= (nRgb[1] & 0xFF) << 8;
			nARGB |= (nRgb[2] & 0xFF);
		}
		else if (nRgb.length == 4)
		{
			// The fourth component is the alpha and goes into the top byte.
			nARGB = (nRgb[3] & 0xFF) << 24;
			nARGB |= (nRgb[0] & 0xFF) << 16;
			nARGB |= (nRgb[1] & 0xFF) << 8;
			nARGB |= (nRgb[2] & 0xFF);
		}
		else
		{
			return null;
		}
		
		// The alpha byte is taken over, so four components can give a translucent Color.
		return new Color(nARGB, true);
    }
    
} // SharedUtil
