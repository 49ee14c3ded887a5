package com.obnodor.visionx.persist;

import com.openshift.client.IApplication;
import com.openshift.client.IDomain;
import com.openshift.client.IOpenShiftConnection;
import com.openshift.client.IOpenShiftSSHKey;
import com.openshift.client.IUser;
import com.openshift.client.configuration.DefaultConfiguration;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.rad.persist.MemDataBookStorage;
import com.obnodor.rad.server.annotation.Accessible;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.Deployment;
import com.obnodor.visionx.server.object.OpenShift;
import com.obnodor.visionx.server.security.tunnel.AbstractOpenShift;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.reference.StorageReferenceDefinition;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.MetaData;
import jvx.rad.persist.MetaData.Feature;
import jvx.rad.type.bean.IBean;

/**
 * Represents a {@link Storage} that connects to an OpenShift server for receiving the relevant data.
 * <br><br>
 * This {@link Storage} is a master data book, which loads the most important information of OpenShift such as the username, the resource name,
 * the domain if exists, the application if exists, the key name and the key.
 * <br><br>
 * Furthermore this provides several {@link Storage}.
 * <br>
 * The following is the list of all sub storages:
 * <ul>
 * <li>domain (returns all domains of the given username)</li>
 * <li>application (returns all applications of all found domains)</li>
 * <li>key (returns all key names and keys of the given username)</li>
 * </ul>
 * Use {@link #getSubStorages()} to get these sub storages.
 * <br><br>
 * You must set the {@link #userName} and the {@link #password} before using this {@link Storage}.
 * @see MemDataBookStorage
 */
public class OpenShiftStorage extends AbstractMemStorage 
{

	/** Default prefix for all sub storage unique names. */
	public static final String SUBSTORAGE_PREFIX = ".subStorages.";
	
	/** the connection of the storage. */
	private IOpenShiftConnection connection;
	
    /** the username. */
	private String userName;
    
    /** the password. */
	private String password;
    
    /** Map for all sub storages. */
    private HashMap<String, AbstractMemStorage> subStorages = new HashMap<String, AbstractMemStorage>();
    
    /** the sub storage that reads all domains of the OpenShift account as second master data book. */
	private MemDataBookStorage domainStorage;
	
    /** the sub storage that reads all applications of the OpenShift account as master data book. */
	private MemDataBookStorage applicationStorage;
    
    /** the sub storage that reads all keys and key names of the OpenShift account. */
	private MemDataBookStorage keyStorage;

    /** {@inheritDoc} */
	public RowDefinition getRowDefinition() throws ModelException 
	{
	    RowDefinition rowDefinition = new RowDefinition();
	    rowDefinition.addColumnDefinition(new ColumnDefinition("ID", new StringDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("LOGIN", new StringDataType()));

	    //for profile
	    rowDefinition.addColumnDefinition(new ColumnDefinition("LIBRA_DOMAIN", new StringDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("DOMAIN_ID", new StringDataType()));
	    // DOMAIN and APPLICATION are filled through link references to the domain and application
	    // sub storages that open sets up.
	    rowDefinition.addColumnDefinition(new ColumnDefinition("DOMAIN", new StringDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("APPLICATION_ID", new StringDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("APPLICATION", new StringDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("KEY_NAME", new StringDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("KEY", new StringDataType()));
        // KEY_PRIVATE is only filled when a saved profile with the same credentials holds the
        // matching private key.
        rowDefinition.addColumnDefinition(new ColumnDefinition("KEY_PRIVATE", new BinaryDataType()));
        // KEY_MODE is either CREATE, meaning a new key is made, or EXISTING, meaning one of the
        // account's keys is used.
        rowDefinition.addColumnDefinition(new ColumnDefinition("KEY_MODE", new StringDataType()));
        
	    rowDefinition.addColumnDefinition(new ColumnDefinition("DOMAINCOUNT", new BigDecimalDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("KEYCOUNT", new BigDecimalDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("HAS_APPLICATION", new StringDataType()));

	    rowDefinition.setPrimaryKeyColumnNames(new String[] { "ID" });

	    // HAS_APPLICATION is "Y" when at least one application exists in any of the domains.
	    rowDefinition.getColumnDefinition("HAS_APPLICATION").setAllowedValues(new String[] { "Y", "N" });
        
	    rowDefinition.getColumnDefinition(0).setNullable(false);
	    rowDefinition.getColumnDefinition(1).setNullable(false);
	    
        ColumnView columnView = new ColumnView(rowDefinition.getColumnNames());
        rowDefinition.setColumnView(null, columnView);

	    return rowDefinition;
	}

	/** {@inheritDoc} */
	@Override
    public void open() throws DataSourceException 
	{
		try
		{
			// The proxy is set for the whole open and is always cleared in the finally block
			// below, including when open fails.
			Deployment.setProxy(AppManager.getVisionX().getApplicationZone());
		}
		catch (Exception e)
		{
			throw new DataSourceException(e);
		}
		
		try
		{
			// A connection is made only on the first open; reopening an open storage keeps the
			// connection it already has.
			if (!isOpen())
			{
				// Credentials are checked before connecting, so a missing value fails quickly with
				// a readable message.
				if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(password))
				{
					throw new DataSourceException("Please set username and password!");
				}
				
				//open connection to openshift server
				try
				{
					connection = AbstractOpenShift.openConnection(userName, password);
				}
				catch (Exception e)
				{
					throw new DataSourceException(e);
				}

			}
			
			super.open();

			if (isOpen())
			{
				MetaData metaData = getMetaData();

				
				try
				{
					RowDefinition rowDefinition;
					String storageReference;
					
	                //domain
	                rowDefinition = new RowDefinition();
	                rowDefinition.addColumnDefinition(new ColumnDefinition("ID"));
	                rowDefinition.addColumnDefinition(new ColumnDefinition("DOMAIN"));

	                //create memdatabookstorage class
	                domainStorage = new MemDataBookStorage(new MemDataBook(rowDefinition));
	                domainStorage.setName("domain");
	                domainStorage.open();
	                // The filter feature is removed from each sub storage, so a lookup on it is
	                // not filtered.
	                domainStorage.getMetaData().removeFeature(Feature.Filter);

	                // The reference name is SUBSTORAGE_PREFIX plus the storage name, for example
	                // ".subStorages.domain".
	                storageReference = registerSubStorage(domainStorage);

	                metaData.getColumnMetaData("DOMAIN").setLinkReference(new StorageReferenceDefinition(
	                        new String[] { "DOMAIN_ID", "DOMAIN"}, storageReference,
	                        new String[] { "ID", "DOMAIN"}));
	                
	                
	                //application
	                rowDefinition = new RowDefinition();
	                rowDefinition.addColumnDefinition(new ColumnDefinition("ID"));
	                rowDefinition.addColumnDefinition(new ColumnDefinition("DOMAIN_ID"));
	                rowDefinition.addColumnDefinition(new ColumnDefinition("APPLICATION"));

	                //create memdatabookstorage class
	                applicationStorage = new MemDataBookStorage(new MemDataBook(rowDefinition));
	                applicationStorage.setName("application");
	                applicationStorage.open();
                    applicationStorage.getMetaData().removeFeature(Feature.Filter);

	                storageReference = registerSubStorage(applicationStorage);
	                
	                metaData.getColumnMetaData("APPLICATION").setLinkReference(new StorageReferenceDefinition(
	                        new String[] { "APPLICATION_ID", "APPLICATION"}, storageReference,
	                        new String[] { "ID", "APPLICATION"}));
	                
	                
	                //key
	                rowDefinition = new RowDefinition();
	                rowDefinition.addColumnDefinition(new ColumnDefinition("NAME"));
	                rowDefinition.addColumnDefinition(new ColumnDefinition("TYPE"));
	                rowDefinition.addColumnDefinition(new ColumnDefinition("KEY_INTERN"));
                    rowDefinition.addColumnDefinition(new ColumnDefinition("KEY_PRIVATE_INTERN"));
                    rowDefinition.addColumnDefinition(new ColumnDefinition("MODE_INTERN"));

	                //create memdatabookstorage class
	                keyStorage = new MemDataBookStorage(new MemDataBook(rowDefinition));
	                keyStorage.setName("key");
	                keyStorage.open();
                    keyStorage.getMetaData().removeFeature(Feature.Filter);

	                storageReference = registerSubStorage(keyStorage);
	                
	                // Picking a key fills the name, public key, private key and mode of the master
	                // row in one step.
	                metaData.getColumnMetaData("KEY_NAME").setLinkReference(new StorageReferenceDefinition(
	                        new String[] { "KEY_NAME", "KEY", "KEY_PRIVATE", "KEY_MODE"}, storageReference,
                            new String[] { "NAME", "KEY_INTERN", "KEY_PRIVATE_INTERN", "MODE_INTERN"}));
				}
				catch (ModelException e)
				{
					throw new DataSourceException("Can't configure sub storages!", e);
				}
			}
		}
		finally
		{
			Deployment.clearProxy();
		}
	}
	
	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
    public void loadData(MemDataBook pDataBook, ICondition pCondition) throws ModelException 
	{
	    pDataBook.close();
	    pDataBook.open();
	    
		try
		{
			Deployment.setProxy(AppManager.getVisionX().getApplicationZone());
		}
		catch (Exception e)
		{
			throw new ModelException(e);
		}
		
	    try
	    {
	        // The connection comes from open, so loadData only works after a successful open.
	        IUser user = connection.getUser();

	        //insert user master record
	        pDataBook.insert(false);
	        pDataBook.setValues(new String[] { "ID", "LOGIN", "LIBRA_DOMAIN" }, 
	        		new Object[] { user.getRhlogin(), user.getRhlogin(), DefaultConfiguration.LIBRA_DOMAIN });

	        MemDataBook dataBook;
	        
	        //reset storages
	        dataBook = domainStorage.getDataBook();
	        dataBook.close();
	        dataBook.open();

            dataBook = applicationStorage.getDataBook();
            dataBook.close();
            dataBook.open();
                
            dataBook = keyStorage.getDataBook();
            dataBook.close();
            dataBook.open();

            
            //domains and domain storage
	        int tmp = 0; //for counting applications
	        
	        List<IDomain> domains = connection.getDomains();
	        for (IDomain domain : domains)
	        {
	            dataBook = domainStorage.getDataBook();
	            dataBook.insert(false);
	            // A domain's id is used both as its key and as the name that is shown.
	            dataBook.setValues(new String[] { "ID", "DOMAIN" }, new Object[] { domain.getId(), domain.getId() });
	            
	            for (IApplication application : domain.getApplications())
	            {
	            	// tmp counts applications across all domains and only decides HAS_APPLICATION.
	            	tmp++;
	            	
	            	dataBook = applicationStorage.getDataBook();
	            	dataBook.insert(false);
	            	dataBook.setValues(new String[] { "ID", "DOMAIN_ID", "APPLICATION" }, new Object[] {
	            			application.getUUID(), domain.getId(), application.getName() });
	            }
	        }
	        
            //save rows of databooks
            dataBook = applicationStorage.getDataBook();
            // Saving commits the inserted rows, so the sub storage books hold no pending changes.
            dataBook.saveAllRows();

            dataBook = domainStorage.getDataBook();
            dataBook.saveAllRows();
	        
	        
	        //key and key storage
	        List<IOpenShiftSSHKey> keys = user.getSSHKeys();
	        
	        // Saved profiles are read only to find local private keys that match the account's
	        // public keys.
	        OpenShiftProfileStorage profileStorage = new OpenShiftProfileStorage();
	        profileStorage.open();
	        List<IBean> profiles = profileStorage.fetchBean(null, null, 0, -1);
	        profileStorage.close();
	        
	        //create option for creating new automatically a key
            dataBook = keyStorage.getDataBook();
            // The first key row is the option to create a new key, and the master row starts out
            // pointing at it.
            dataBook.insert(false);
            dataBook.setValues(
                    new String[] { "NAME", "MODE_INTERN" }, 
                    new String[] { "<Automatically create NEW>", "CREATE" });
            
            pDataBook.setValues(
                    new String[] { "KEY_NAME", "KEY_MODE" }, 
                    new String[] { "<Automatically create NEW>", "CREATE" });
	        
	        //insert all keys
	        String format;
	        byte[] privateKey;
	        String key;
	        IBean profile;
            int size = profiles.size();
            
	        for (IOpenShiftSSHKey sshkey : keys)
	        {
	        	privateKey = null;
	            format = OpenShift.formatPublicKey(sshkey.getPublicKey());
	        	
                // The search stops at the first profile that gives a private key for this SSH key.
                for (int i = 0; i < size && privateKey == null; i++)
                {
                    profile = profiles.get(i);

                    //only if username and password are correct
                    if (userName.equals(profile.get("USERNAME")) && password.equals(profile.get("PASSWORD")))
                    {
                        // PUBLICKEY_STRING is cached on the profile bean, so each profile's key
                        // bytes are turned into a String only once across all SSH keys.
                        key = (String)profile.get("PUBLICKEY_STRING");
                        if (key == null)
                        {
                            key = new String((byte[])profile.get("PUBLICKEY"));
                            profile.put("PUBLICKEY_STRING", key);
                        }
                        
                        // The account key, in formatPublicKey form, is compared as text with the
                        // public key stored in the profile.
                        if (format.equals(key))
                        {
                            privateKey = (byte[])profile.get("PRIVATEKEY");
                            
                            // Only the first matching key replaces CREATE, because the mode
                            // changes to EXISTING right after.
                            if ("CREATE".equals(pDataBook.getValue("KEY_MODE")))
                            {
                                pDataBook.setValues(
                                        new String[] { "KEY_NAME", "KEY", "KEY_PRIVATE", "KEY_MODE" }, 
                                        new Object[] { sshkey.getName(), format, profile.get("PRIVATEKEY"), "EXISTING" });
                            }
                        }
                    }
                }

                dataBook = keyStorage.getDataBook();
                dataBook.insert(false);
                dataBook.setValues(
                        new String[] { "NAME", "TYPE", "KEY_INTERN", "KEY_PRIVATE_INTERN", "MODE_INTERN" }, 
                        new Object[] { sshkey.getName(), sshkey.getKeyType().toString(), format, privateKey, "EXISTING" });
	        }

            dataBook = keyStorage.getDataBook();
            dataBook.saveAllRows();

            
            //set values for counts
            pDataBook.setValues(
            		new String[] { "DOMAINCOUNT", "KEYCOUNT", "HAS_APPLICATION" }, 
            		new Object[] { BigDecimal.valueOf(domains.size()), BigDecimal.valueOf(keys.size()), 
            		(tmp > 0 ? "Y" : "N") });
	    }
        finally
        {
        	Deployment.clearProxy();
        }
	}

	/** {@inheritDoc} */
	public void insert(DataBookEvent pEvent) throws ModelException 
	{
		throw new ModelException("Inserting is not supported");
	}

	/** {@inheritDoc} */
	public void update(DataBookEvent pEvent) throws ModelException 
	{
	}

	/** {@inheritDoc} */
	public void delete(DataBookEvent pEvent) throws ModelException 
	{
		throw new ModelException("Deleting is not supported!");
	}
	
	/**
	 * Sets the user name.
	 * @param pUserName the user name
	 */
	public void setUserName(String pUserName)
	{
		userName = pUserName;
	}
	
	/**
	 * Gets the user name.
	 * @return the user name
	 */
	public String getUserName()
	{
		return userName;
	}

    /**
     * Sets the password.
     * @param pPassword the password
     */
    public void setPassword(String pPassword)
    {
        password = pPassword;
    }
    
    /**
     * Gets the password.
     * @return the password
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Registers an sub storage and returns the unique name.
     * @param pStorage the sub storage
     * @return the unique name
     */
    private String registerSubStorage(AbstractMemStorage pStorage)
    {
        String name = pStorage.getName();
        // Registering a storage with a name already in use replaces the earlier entry.
        subStorages.put(name, pStorage);
        return SUBSTORAGE_PREFIX + name;
    }
    
    /**
     * Gets all sub storages.
     * @return the map for all sub storages
     */
    @Accessible
    public Map<String, AbstractMemStorage> getSubStorages()
    {
        return subStorages;
    }
	
}
