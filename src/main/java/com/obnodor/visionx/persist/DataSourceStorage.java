/*
 * Maps the datasource entries of an application configuration (the db children of
 * /application/datasource) to rows of an in-memory databook and writes inserts, updates and
 * deletes back into that XML. The configuration comes either from the application zone of an
 * AppManager or, once setConfigFile has been called, from a standalone file, in which case no
 * AppManager is needed. Loading first turns a connection defined inline under the security manager
 * into a named datasource, then finds the datasource the security manager uses and flags its row
 * with SECURITYMANAGER 'Y'. Writing a row flagged 'Y' repoints or creates the security manager
 * configuration through updateSecurityManager. A license feature can restrict datasources to
 * jdbc:postgresql URLs.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.UpToDateConfigFile;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.loader.AppClassLoader;
import com.obnodor.visionx.server.object.LicenseAccess;
import com.obnodor.visionx.util.HiddenInvalidLicenseException;

import java.io.File;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * The {@link DataSourceStorage} represents the data of the datasource configuration.
 * 
 */
public class DataSourceStorage extends AbstractManagedStorage
{
	
	/** The configuration file where the datasources are stored. */
	private UpToDateConfigFile configFile = null;
	
	/**
	 * When true, getConfigFile registers the securitymanager, lifecycle and datasource nodes as
	 * encrypted on the application zone before returning its file; it has no effect once a
	 * standalone file is set.
	 */
	boolean encryptionEnabled = false;
	
	/**
	 * Only takes effect in loadData, where it must be true together with the license feature
	 * before rows are filtered by URL.
	 */
	private boolean securityEnabled = false;

    /** 
     * {@inheritDoc}
     */
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		// The primary key is APPL_ID plus NAME, so the same datasource name may appear for
		// different applications or files.
		RowDefinition rowDefinition = new RowDefinition();
		
		rowDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("DRIVER", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("URL", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("USERNAME", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PASSWORD", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("SECURITYMANAGER", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("TUNNEL_PROVIDER", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("TUNNEL_PROFILE", new StringDataType()));
		
		rowDefinition.setPrimaryKeyColumnNames(new String[]{"APPL_ID", "NAME"});
		
		// Indexes 0, 1, 3 and 4 are APPL_ID, NAME, URL and USERNAME; DRIVER, PASSWORD and the
		// security manager and tunnel columns stay optional.
		rowDefinition.getColumnDefinition(0).setNullable(false);
		rowDefinition.getColumnDefinition(1).setNullable(false);
		rowDefinition.getColumnDefinition(3).setNullable(false);
		rowDefinition.getColumnDefinition(4).setNullable(false);
		
		// The default view (null key) shows every column of this definition.
		rowDefinition.setColumnView(null, new ColumnView(rowDefinition));
		
		return rowDefinition;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void loadData(AppManager pAppManager, MemDataBook pMemDataBook) throws ModelException
	{
		// Resolved once here and reused for both the migration writes and the reading below, so
		// both act on the same configuration.
		UpToDateConfigFile config = getConfigFile(pAppManager);
		
		String securityManagerDatasourceName = null;
		
		try
		{
			// A url directly under securitymanager/database means the connection is defined
			// inline; this branch moves it into a db node under /application/datasource.
			XmlNode urlNode = config.getNode("/application/securitymanager/database/url");
			
			if (urlNode != null)
			{
				//migrate, datasource could be part of the "old" namespace
				XmlNode datasourceNode = config.getNode("/application/datasource");
				
				// Starting name for the migrated datasource; it only changes if a db with that
				// name already exists.
				String datasourceName = "default";
				
				// The name attribute is created empty and filled in later, once the loop has found
				// a free name, because the db node already holds this reference.
				XmlNode nameNode = new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name");
				
				XmlNode newDatasourceNode = new XmlNode(XmlNode.TYPE_NODE, "db");
				newDatasourceNode.add(nameNode);
				
				XmlNode driverNode = config.getNode("/application/securitymanager/database/driver");
				
				if (driverNode != null)
				{
					newDatasourceNode.add(new XmlNode(XmlNode.TYPE_NODE, "driver", driverNode.getValue()));
				}
				
				newDatasourceNode.add(new XmlNode(XmlNode.TYPE_NODE, "url", urlNode.getValue()));
				
				newDatasourceNode.add(new XmlNode(XmlNode.TYPE_NODE, "username",
						config.getProperty("/application/securitymanager/database/username")));
				newDatasourceNode.add(new XmlNode(XmlNode.TYPE_NODE, "password",
						config.getProperty("/application/securitymanager/database/password")));
				
				if (datasourceNode != null)
				{
					//could be the default name, so add _ to the name until it is unique
					while (datasourceNode.indexOf("/db/name", datasourceName) >= 0)
					{
						datasourceName += "_";
					}
					
					// The migrated entry is placed first in the existing datasource list.
					datasourceNode.insert(0, newDatasourceNode);
				}
				else
				{
					datasourceNode = new XmlNode("datasource");
					datasourceNode.add(newDatasourceNode);
				}
				
				// Remembered so the matching row is flagged as the security manager datasource
				// below.
				securityManagerDatasourceName = datasourceName;
				nameNode.setValue(datasourceName);
				
				// The migrated datasource is written back before the security manager node is
				// rewritten.
				config.setNode("/application/datasource", datasourceNode);
				
				// A non-default name is referenced through a datasource attribute that replaces
				// the inline connection; for "default" the database node is removed, because that
				// name is implied.
				if (!"default".equals(datasourceName))
				{
					XmlNode securityManagerRefNode = new XmlNode("database");
					securityManagerRefNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "datasource", datasourceName));
					
					config.setNode("/application/securitymanager/database", securityManagerRefNode);
				}
				else
				{
					//default is a reference by name
					config.setNode("/application/securitymanager/database", null);
				}
			}
			else
			{
				// Without an inline connection, the security manager datasource is read from the
				// datasource attribute; if that is missing, "default" counts only when a db with
				// that name exists, otherwise no row is flagged.
				XmlNode datasourceNode = config.getNode("/application/securitymanager/database/datasource");
				
				if (datasourceNode != null)
				{
					securityManagerDatasourceName = datasourceNode.getValue();
				}
				else
				{
					XmlNode defaultDatasourceNode = config.getNode("/application/datasource");
					
					if (defaultDatasourceNode != null && defaultDatasourceNode.indexOf("/db/name", "default") >= 0)
					{
						securityManagerDatasourceName = "default";
					}
				}
			}
			
			// Tunnel provider and profile are read once and copied only onto the row of the
			// security manager datasource.
			String datasourceProvider = config.getProperty("/application/tunnel/provider");
			String datasourceProfile = config.getProperty("/application/tunnel/profile");
			
			List<XmlNode> nodeList = config.getNodes("/application/datasource/db");
			
			if (nodeList != null)
			{
				// URL filtering applies only when security is enabled and the license has the
				// restricting feature.
				boolean filterDatabase = securityEnabled && LicenseAccess.getInstance().hasFeature(ProductFeature.LimitOnlyPostgreSql);
				
				for (XmlNode node : nodeList)
				{
					// Entries without a name node, or with a null name, are skipped and produce no
					// row.
					XmlNode nameNode = node.getNode("/name");
					XmlNode driverNode = node.getNode("/driver");
					XmlNode dbUrlNode = node.getNode("/url");
					XmlNode userNode = node.getNode("/username");
					XmlNode passwordNode = node.getNode("/password");
					
					if (nameNode != null)
					{
						String name = nameNode.getValue();
						
						if (name != null)
						{
							String url = (dbUrlNode != null ? dbUrlNode.getValue() : null);
							
							boolean doLoad = true;
							
							if (filterDatabase)
							{
								// A case-insensitive check for "jdbc:postgresql:" anywhere in the
								// URL; a null URL is excluded while filtering.
								doLoad = (url != null && url.toLowerCase().indexOf("jdbc:postgresql:") >= 0);
							}
							
							if (doLoad)
							{
								pMemDataBook.insert(false);
								// APPL_ID is the application name in application-zone mode and the
								// absolute path of the file in standalone mode; driver, URL, user
								// and password pass through StringUtil.replacePlaceholder, while
								// the stored XML keeps the raw text.
								pMemDataBook.setValues(new String[] { "APPL_ID", "NAME", "DRIVER", "URL", "USERNAME", "PASSWORD",
																	  "SECURITYMANAGER", "TUNNEL_PROVIDER", "TUNNEL_PROFILE" },
																new String[] { configFile == null ? pAppManager.getApplicationName() : configFile.getFile().getAbsolutePath(),
																							  name,
																							  driverNode != null ? StringUtil.replacePlaceholder(driverNode.getValue()) : null,
																							  StringUtil.replacePlaceholder(url),
																							  userNode != null ? StringUtil.replacePlaceholder(userNode.getValue()) : null,
																							  passwordNode != null ? StringUtil.replacePlaceholder(passwordNode.getValue()) : null,
																							  name.equals(securityManagerDatasourceName) ? "Y" : "N",
																								 name.equals(securityManagerDatasourceName) ? datasourceProvider : null,
																								 name.equals(securityManagerDatasourceName) ? datasourceProfile : null
																						  });
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including one in the migration, is reported as a single ModelException
			// with the cause attached.
			throw new ModelException("Loading datasources failed!", e);
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void insert(AppManager pAppManager, DataBookEvent pInsertEvent) throws ModelException
	{
		IDataRow changedRow = pInsertEvent.getChangedDataBook();
		
		try
		{
			String datasourceName = (String)changedRow.getValue("NAME");
			String driver = (String)changedRow.getValue("DRIVER");
			String url = (String)changedRow.getValue("URL");
			String username = (String)changedRow.getValue("USERNAME");
			String password = (String)changedRow.getValue("PASSWORD");
			
			// The license check runs before the configuration is touched, so a rejected URL leaves
			// the file unchanged; a null URL passes.
			if (LicenseAccess.getInstance().hasFeature(ProductFeature.LimitOnlyPostgreSql))
			{
				if (url != null && url.toLowerCase().indexOf("jdbc:postgresql:") < 0)
				{
					throw new HiddenInvalidLicenseException();
				}
			}
				
			UpToDateConfigFile config = getConfigFile(pAppManager);
			
			XmlNode datasourceConfigurationNode = config.getNode("/application/datasource");
			
			if (datasourceConfigurationNode != null)
			{
				// Names must be unique within the datasource list; this exception leaves through
				// the catch below, wrapped as an insert failure.
				int index = datasourceConfigurationNode.indexOf("/db/name", datasourceName);
				
				if (index >= 0)
				{
					throw new ModelException("Datasource '" + datasourceName + "' already exists!");
				}
			}
			else
			{
				// The first datasource of a configuration gets a new container node, which setNode
				// stores below.
				datasourceConfigurationNode = new XmlNode("datasource");
			}
			
			// The driver is only written when given, while url, username and password nodes are
			// always added, even with null values.
			XmlNode datasourceNode = new XmlNode("db");
			datasourceNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", datasourceName));
			
			if (driver != null)
			{
				datasourceNode.add(new XmlNode(XmlNode.TYPE_NODE, "driver", driver));
			}
			
			datasourceNode.add(new XmlNode(XmlNode.TYPE_NODE, "url", url));
			datasourceNode.add(new XmlNode(XmlNode.TYPE_NODE, "username", username));
			datasourceNode.add(new XmlNode(XmlNode.TYPE_NODE, "password", password));
			
			datasourceConfigurationNode.insertNode("/db", datasourceNode);
			
			config.setNode("/application/datasource", datasourceConfigurationNode);
			
			// For a security manager row the security manager is pointed at this datasource, and
			// the row takes the tunnel settings, as loadData would show them.
			if ("Y".equals(changedRow.getValue("SECURITYMANAGER")))
			{
				updateSecurityManager(pAppManager, datasourceName);
				
				changedRow.setValues(new String[] { "TUNNEL_PROVIDER", "TUNNEL_PROFILE" },
									 new String[] { config.getProperty("/application/tunnel/provider"),
											 		config.getProperty("/application/tunnel/profile") });
			}
			else
			{
				// Any value other than "Y", including null, is normalized to "N" in the row.
				changedRow.setValue("SECURITYMANAGER", "N");
			}
		}
		catch (Exception e)
		{
			throw new ModelException("Insert failed!", e);
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void update(AppManager pAppManager, DataBookEvent pUpdateEvent) throws ModelException
	{
		IDataRow changedRow = pUpdateEvent.getChangedDataBook();
		
		try
		{
			// The stored node is found by the original name, so renaming a datasource works; the
			// new name is then written onto that node.
			String oldDatasourceName = (String)pUpdateEvent.getOriginalDataRow().getValue("NAME");
			String datasourceName = (String)changedRow.getValue("NAME");
			String driver = (String)changedRow.getValue("DRIVER");
			String url = (String)changedRow.getValue("URL");
			String username = (String)changedRow.getValue("USERNAME");
			String password = (String)changedRow.getValue("PASSWORD");
			
			// The same license check as in insert, applied before any change to the configuration.
			if (LicenseAccess.getInstance().hasFeature(ProductFeature.LimitOnlyPostgreSql))
			{
				if (url != null && url.toLowerCase().indexOf("jdbc:postgresql:") < 0)
				{
					throw new HiddenInvalidLicenseException();
				}
			}
			
			UpToDateConfigFile config = getConfigFile(pAppManager);
			
			XmlNode datasourceConfigurationNode = config.getNode("/application/datasource/");
			
			if (datasourceConfigurationNode == null)
			{
				throw new ModelException("No Datasource available!");
			}
			
			int index = datasourceConfigurationNode.indexOf("/db/name", oldDatasourceName);
				
			if (index >= 0)
			{
				// Path syntax that addresses the index-th db child found by indexOf.
				XmlNode datasourceNode = datasourceConfigurationNode.getNode("/db(" + index + ")");
				
				// A null driver leaves any driver already stored unchanged, while the other values
				// are always overwritten.
				if (driver != null)
				{
					datasourceNode.setNode("/driver",  driver);
				}
				
				datasourceNode.setNode("/name",  datasourceName);
				datasourceNode.setNode("/url",  url);
				datasourceNode.setNode("/username",  username);
				datasourceNode.setNode("/password",  password);
				
				config.setNode("/application/datasource", datasourceConfigurationNode);
			}
			else
			{
				throw new ModelException("DataSource '" + oldDatasourceName + "' was not found!");
			}
			
			// The security manager is only repointed when the name changed, because an unchanged
			// name is already the one it references.
			if ("Y".equals(changedRow.getValue("SECURITYMANAGER")))
			{
				// check if datasource name has changed
				if (!CommonUtil.equals(oldDatasourceName, datasourceName))
				{
					// update securitymanager, too
					updateSecurityManager(pAppManager, datasourceName);
				}
			}
			else
			{
				changedRow.setValue("SECURITYMANAGER", "N");
			}
		}
		catch (Exception e)
		{
			throw new ModelException("Insert failed!", e);
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void delete(AppManager pAppManager, DataBookEvent pDeleteEvent) throws ModelException
	{
		// The original row is used because it carries the name as it is stored in the
		// configuration.
		IDataRow changedRow = pDeleteEvent.getOriginalDataRow();
		
		String datasourceName = (String)changedRow.getValue("NAME");
		
		UpToDateConfigFile config = getConfigFile(pAppManager);
		
		try
		{		
			XmlNode datasourceConfigurationNode = config.getNode("/application/datasource/");
		
			// With no datasource node at all, nothing is removed and no error is raised.
			if (datasourceConfigurationNode != null)
			{
				int index = datasourceConfigurationNode.indexOf("/db/name", datasourceName);
					
				if (index >= 0)
				{
					datasourceConfigurationNode.removeNode("/db(" + index + ")");
					
					config.setNode("/application/datasource",  datasourceConfigurationNode);
				}
				else
				{
					throw new ModelException("DataSource '" + datasourceName + "' was not found!");
				}
			}
		}
		catch (Exception e)
		{
			throw new ModelException("Delete failed!", e);
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected AppManager getAppManager(DataBookEvent pEvent) throws ModelException
	{
		// In standalone mode null is returned; getConfigFile and updateSecurityManager then take
		// their configFile branches, which never use the AppManager.
		if (configFile == null)
		{
			return super.getAppManager(pEvent);
		}
		else
		{
			return null; //no appmanager required in stand alone mode!
		}
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected void loadApplicationData(MemDataBook pDatabook, ICondition pCondition) throws ModelException 
	{
		// In standalone mode the rows come straight from the file, with no AppManager.
		if (configFile == null)
		{
			super.loadApplicationData(pDatabook, pCondition);
		}
		else
		{
			loadData(null, pDatabook);
		}
	}
	
	/**
	 * Inserts an XML-node to the configuration file with all necessary settings to use the database 
	 * driver as security manager.
	 * @param pAppManager The application manager for the application.
	 * @param pDatasource The name of the datasource that should be used as security manager.
	 * @throws Exception Any exception during accessing the configuration file.
	 */
	private void updateSecurityManager(AppManager pAppManager, String pDatasource) throws Exception
	{
		UpToDateConfigFile config = getConfigFile(pAppManager);
		
		// Without a security manager node, or one lacking a class, a database-backed security
		// manager is created; otherwise the existing one is adjusted only if its class is the DB
		// security manager or derives from it.
		XmlNode secNode = config.getNode("/application/securitymanager");

		// The new node gets class, access controller and SHA password algorithm; a database
		// reference is added only for a non-default datasource, because "default" is implied.
		if (secNode == null || secNode.getNode("/class") == null)
		{
			/* no security manager available */
			XmlNode securityManagerNode = new XmlNode("securitymanager");
		
			securityManagerNode.add(new XmlNode(XmlNode.TYPE_NODE, "class", "com.obnodor.rad.server.security.DBSecurityManager"));
			securityManagerNode.add(new XmlNode(XmlNode.TYPE_NODE, "accesscontroller", "com.obnodor.apps.server.object.DBWorkScreenAccess"));
			securityManagerNode.add(new XmlNode(XmlNode.TYPE_NODE, "passwordalgorithm", "SHA"));
			
			if (!"default".equals(pDatasource))
			{
				XmlNode securityManagerRefNode = new XmlNode("database");
				securityManagerRefNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "datasource", pDatasource));
				
				securityManagerNode.add(securityManagerRefNode);
			}
			
			XmlNode appNode = config.getNode("/application");
			
			// The new security manager node becomes the first child of the application node.
			appNode.insert(0, securityManagerNode);
			
			config.setNode("/application", appNode);
		}
		else
		{
			/* a security manager is available => check if it is the DBSecurityManager */
			String secClassName = secNode.getNode("/class").getValue();
			
			boolean isDBSecurityManager = false;
			
			// An exact class name match is enough; otherwise, only in application-zone mode, both
			// classes are loaded by the server class loader and checked for assignability, so
			// standalone mode recognizes only the exact name.
			if ("com.obnodor.rad.server.security.DBSecurityManager".equals(secClassName))
			{
				/* standard DBSecurityManager available */
				isDBSecurityManager = true;
			}
			else if (configFile == null)
			{
				AppClassLoader classLoader = pAppManager.getServerClassLoader();
				
				Class<?> dbSecurityManager = classLoader.loadClass("com.obnodor.rad.server.security.DBSecurityManager");
				
				try
				{
					Class<?> loadedSecClazz = classLoader.findClass(secClassName);
					
					isDBSecurityManager = dbSecurityManager.isAssignableFrom(loadedSecClazz);
				}
				catch (Exception e)
				{
					// A class that cannot be found or loaded is logged and treated as not being a
					// DB security manager, so its node is left unchanged.
					error(e);
				}
			}
			
			if (isDBSecurityManager)
			{
				// For "default" the database reference is removed, since that datasource is used
				// without a reference.
				if (pDatasource.equals("default"))
				{
					secNode.removeNode("/database");
					
				}
				else 
				{
					XmlNode securityManagerRefNode = new XmlNode("database");
					securityManagerRefNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "datasource", pDatasource));
					
					secNode.setNode("/database", securityManagerRefNode);
				}
								
				// An access controller is added only when none is configured, so an existing one
				// is kept.
				if (secNode.getNode("/accesscontroller") == null)
				{
					secNode.add(new XmlNode(XmlNode.TYPE_NODE, "accesscontroller", "com.obnodor.apps.server.object.DBWorkScreenAccess"));
				}
			}
			//else - do nothing, DBSecurityManager can not be configured
			
			config.setNode("/application/securitymanager/", secNode);
		}
	}
	
	/**
	 * @param pFile The configuration file where the datasources are read and stored.
	 */
	public void setConfigFile(File pFile)
	{
		try
		{
			// After this call the storage works in standalone mode: getConfigFile, getAppManager
			// and loadApplicationData all use this file instead of an AppManager.
			configFile =  new EncryptedConfigFile(this, pFile);
			
			if (!pFile.canWrite())
			{
				throw new RuntimeException("The datasource configuration is not writable!");
			}
		}
		catch (Exception e)
		{
			// A RuntimeException, including the one for a non-writable file, is rethrown as is;
			// checked exceptions are wrapped in one.
			if (e instanceof RuntimeException) 
			{
				throw (RuntimeException)e;
			}
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Gets the configuration file to store the datasources configuration.
	 * @param pAppManager The application manager used to get the file.
	 * @return The configuration file.
	 */
	private UpToDateConfigFile getConfigFile(AppManager pAppManager)
	{
		// Without a standalone file, the AppManager is required here and must not be null.
		if (configFile == null)
		{
			ApplicationZone appz = pAppManager.getApplicationZone();
			
			if (encryptionEnabled)
			{
				appz.addEncryptedNode("/application/securitymanager");
				appz.addEncryptedNode("/application/lifecycle");
				appz.addEncryptedNode("/application/datasource");
			}
			
			return appz.getConfigFile();
		}
		else
		{
			return configFile;
		}
	}
	
	/**
	 * Sets if the nodes that contain passwords should be encrypted.
	 * @param pEncryption <code>true</code> if the nodes should be encrypted, <code>false</code> otherwise.
	 */
	public void setEncryptionEnabled(boolean pEncryption)
	{
		encryptionEnabled = pEncryption;
	}
	
	public boolean isEncryptionEnabled()
	{
		return encryptionEnabled;
	}
	
	/**
	 * Sets if security is enabled.
	 * @param pSecurityEnabled <code>true</code> if security is enabled, <code>false</code> otherwise.
	 */
	public void setSecurityEnabled(boolean pSecurityEnabled)
	{
		securityEnabled = pSecurityEnabled;
	}
	
	/** 
	 * Gets if security is enabled.
	 * @return <code>true</code> if security is enabled, <code>false</code> otherwise.
	 */
	public boolean isSecurityEnabled()
	{
		return securityEnabled;
	}
	
}
