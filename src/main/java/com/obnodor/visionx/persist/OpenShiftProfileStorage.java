/*
 * Keeps OpenShift login profiles in an XML file and exposes them as rows of a memory data book
 * keyed by profile name. loadData reads the profile nodes under openshift and inserts one row for
 * each, or only for one name when the condition asks for it. insert, update and delete each read
 * the file again, change the XML tree and write the whole file back, so each call works on the
 * file's current content rather than on loaded rows. Public and private keys are held as bytes in
 * the rows and as hex text in the file. Every read and write goes through a worker from
 * createWorker, so all of them share the same encryption settings for password and private key.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.OpenShift;

import java.io.File;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * Represents a {@link Storage} that manages profiles for OpenShift.
 * <br><br>
 * Each profile consists of a name, the OpenShift username, password, the key name, the public key and the private key.
 * @see MemDataBookStorage
 */
public class OpenShiftProfileStorage extends AbstractMemStorage 
{
	/** the configuration file. */
	private File configFile;

	/** {@inheritDoc} */
	public RowDefinition getRowDefinition() throws ModelException 
	{
	    // A new row layout is built on each call; NAME is the primary key, and loading, inserting,
	    // updating and deleting all locate a profile by it.
	    RowDefinition rowDefinition = new RowDefinition();
	    rowDefinition.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("USERNAME", new StringDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("PASSWORD", new StringDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("DOMAIN", new StringDataType(16)));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("APPLICATION", new StringDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("KEYNAME", new StringDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("PUBLICKEY", new BinaryDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("PRIVATEKEY", new BinaryDataType()));
	    rowDefinition.addColumnDefinition(new ColumnDefinition("NULL", new StringDataType()));

	    rowDefinition.setPrimaryKeyColumnNames(new String[] { "NAME" });
	    // Columns 0 to 2 are NAME, USERNAME and PASSWORD only because of the order in which they
	    // are added above, so reordering those definitions changes which columns become mandatory.
	    rowDefinition.getColumnDefinition(0).setNullable(false);
	    rowDefinition.getColumnDefinition(1).setNullable(false);
	    rowDefinition.getColumnDefinition(2).setNullable(false);
	    rowDefinition.getColumnDefinition("KEYNAME").setNullable(false);
	    rowDefinition.getColumnDefinition("PUBLICKEY").setNullable(false);
	    rowDefinition.getColumnDefinition("PRIVATEKEY").setNullable(false);

	    // The view set for the null target lists every defined column, including the NULL column.
	    ColumnView columnView = new ColumnView(rowDefinition.getColumnNames());
	    rowDefinition.setColumnView(null, columnView);

	    return rowDefinition;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
    public void loadData(MemDataBook pDataBook, ICondition pCondition) throws ModelException 
	{
	    // Closing and reopening the book drops rows from an earlier load, so repeated loads don't
	    // duplicate profiles; a missing file then leaves the book empty instead of failing.
	    pDataBook.close();
	    pDataBook.open();

	    File config = getConfig();
	    if (!config.exists())
	    {
	    	return;
	    }
	    
	    // Only an equality condition on NAME narrows the result; without one, name is null and
	    // every profile is loaded. Example: the condition NAME = 'test' inserts just the profile
	    // whose name reads 'test'.
	    String name = (String)Filter.getEqualsValue(pCondition, "NAME");

	    try
	    {
	        XmlWorker worker = createWorker();
	        XmlNode configuration = worker.read(config);
	        // nodes is null when the file has no profile entries, which also leaves the book
	        // empty.
	        List<XmlNode> nodes = configuration.getNodes("/openshift/profile");
	        if (nodes != null)
	        {
    	        for (XmlNode xmlNode : nodes)
    	        {
    	            String profileName = xmlNode.getNodeValue("/name");
    	            
    	            if (name == null || name.equals(profileName))
    	            {
        	            pDataBook.insert(false);
        	            // Keys are stored in the file as hex text and are decoded back to byte
        	            // arrays here to fill the binary columns.
        	            pDataBook.setValues(new String[] { 
        	                    "NAME", 
        	                    "USERNAME",
        	                    "PASSWORD",
        	                    "DOMAIN",
        	                    "APPLICATION",
        	                    "KEYNAME",
        	                    "PUBLICKEY", 
        	                    "PRIVATEKEY"}, 
        	                    new Object[] {
        	                            profileName,
        	                            xmlNode.getNodeValue("/username"),
        	                            xmlNode.getNodeValue("/password"),
        	                            xmlNode.getNodeValue("/domain"),
        	                            xmlNode.getNodeValue("/application"),
        	                            xmlNode.getNodeValue("/keyname"),
        	                            CodecUtil.decodeHex(xmlNode.getNodeValue("/publickey")),
        	                            CodecUtil.decodeHex(xmlNode.getNodeValue("/privatekey"))});
    	            }
    	        }
	        }
	    }
	    catch (Exception e)
	    {
	    	// ModelExceptions pass through unchanged so their messages reach the caller; any other
	    	// failure, such as an unreadable file or bad hex, is wrapped with a generic message.
	    	if (e instanceof ModelException)
	    	{
	    		throw (ModelException)e;
	    	}
	        throw new ModelException("Loading profiles failed!", e);
	    }
	}

	/** {@inheritDoc} */
	public void insert(DataBookEvent pEvent) throws ModelException 
	{
	    try
	    {
    	    File config = getConfig();
    	    XmlWorker worker = createWorker();
    	    XmlNode configuration;
    	    if (config.exists())
    	    {
    	        configuration = worker.read(config);
    	    }
    	    else
    	    {
    	        // Without a file, a fresh document starts with only an XML declaration; the
    	        // openshift root is added further down.
    	        configuration = XmlNode.createXmlDeclaration();
    	    }
    	    
    	    // Validation runs before any row value is read and before anything is written.
    	    validateWithMetaData();
    	    
    	    IDataBook dataBook = pEvent.getChangedDataBook();
    	    
    	    String name = dataBook.getValueAsString("NAME");
    	    
    	    XmlNode node = configuration.getNode("/openshift");
    	    if (node != null)
    	    {
        	    // A match on the new name means a duplicate primary key, so the insert stops
        	    // before the file is changed.
        	    int index = node.indexOf("/profile/name", name);
        	    if (index >= 0)
        	    {
        	    	throw new ModelException("Profile '" + name + "' already exists!");
        	    }
    	    }
    	    else
    	    {
    	        node = new XmlNode("openshift");
    	        configuration.add(node);
    	    }

    	    // Both keys are taken as raw bytes from the binary columns, and the public key bytes
    	    // are turned into a String for OpenShift.verifyPrivateKey. That check runs before the
    	    // profile node is built, so if it throws, nothing is written.
    	    byte[] publicKey = BinaryDataType.getContent(dataBook.getValue("PUBLICKEY")); 
    	    byte[] privateKey = BinaryDataType.getContent(dataBook.getValue("PRIVATEKEY"));
    	    
    	    //test if private key is correct
    	    OpenShift.verifyPrivateKey(privateKey, new String(publicKey));
    	    
    	    XmlNode profile = new XmlNode("profile");
    	    // The name is written as an attribute, the other values as child nodes.
    	    profile.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", name));
    	    profile.add(new XmlNode(XmlNode.TYPE_NODE, "username", dataBook.getValueAsString("USERNAME")));
    	    profile.add(new XmlNode(XmlNode.TYPE_NODE, "password", dataBook.getValueAsString("PASSWORD")));
    	    
    	    String tmp = dataBook.getValueAsString("DOMAIN");
    	    // Empty domain and application values are left out of the file, so the profile gets no
    	    // node for them.
    	    if (!StringUtil.isEmpty(tmp))
    	    {
    	    	profile.add(new XmlNode(XmlNode.TYPE_NODE, "domain", tmp));
    	    }
    	    
            tmp = dataBook.getValueAsString("APPLICATION");
            if (!StringUtil.isEmpty(tmp))
            {
                profile.add(new XmlNode(XmlNode.TYPE_NODE, "application", tmp));
            }
    	    
    	    profile.add(new XmlNode(XmlNode.TYPE_NODE, "keyname", dataBook.getValueAsString("KEYNAME")));
    	    // The hex encoding here is the form that loadData decodes again.
    	    profile.add(new XmlNode(XmlNode.TYPE_NODE, "publickey", CodecUtil.encodeHex(publicKey)));
    	    profile.add(new XmlNode(XmlNode.TYPE_NODE, "privatekey", CodecUtil.encodeHex(privateKey)));
    	    
    	    node.add(profile);
    	    
    	    // The parent folder is created only for a new file, which covers a path given through
    	    // setConfigFile whose folder doesn't exist yet.
    	    if (!config.exists())
    	    {
    	        config.getParentFile().mkdirs();
    	    }
    	    
    	    // The whole document is written back, so every other profile is rewritten along with
    	    // the new one.
    	    worker.write(config, configuration);
	    }
        catch (Exception e)
        {
        	if (e instanceof ModelException)
        	{
        		throw (ModelException)e;
        	}
            throw new ModelException("Inserting profile failed!", e);
        }
	}

	/** {@inheritDoc} */
	public void update(DataBookEvent pEvent) throws ModelException 
	{
	    try
	    {
	        // Unlike insert, update never creates the file or the openshift root; it needs both to
	        // exist already.
	        validateWithMetaData();
	        
    	    File config = getConfig();
    	    XmlWorker worker = createWorker();
            XmlNode configuration = worker.read(config);
            XmlNode node = configuration.getNode("/openshift");
            if (node == null)
            {
            	throw new ModelException("Profile file doesn't contain the root tag 'openshift'!");
            }
    	    
    	    IDataBook dataBook = pEvent.getChangedDataBook();

    	    String name = dataBook.getValueAsString("NAME");
    	    
    	    // The lookup uses the row's current NAME, so changing a profile's name makes the
    	    // lookup fail with 'doesn't exist'.
    	    int index = node.indexOf("/profile/name", name);
            if (index < 0)
            {
                throw new ModelException("Profile '" + name + "' doesn't exist!");
            }
    	    
    	    // The matched position picks the profile node; for example, index 2 addresses
    	    // /profile(2).
    	    XmlNode profile = node.getNode("/profile(" + index + ")");

            byte[] publicKey = BinaryDataType.getContent(dataBook.getValue("PUBLICKEY")); 
            byte[] privateKey = BinaryDataType.getContent(dataBook.getValue("PRIVATEKEY"));

    	    //test if private key is correct
    	    OpenShift.verifyPrivateKey(privateKey, new String(publicKey));

            profile.setNode("/name", name);
            profile.setNode("/username", dataBook.getValueAsString("USERNAME"));
            profile.setNode("/password", dataBook.getValueAsString("PASSWORD"));

            String tmp = dataBook.getValueAsString("DOMAIN");
            // An emptied domain or application removes its existing node instead of storing an
            // empty value, which keeps the file in the same shape insert produces.
            if (!StringUtil.isEmpty(tmp))
            {
                profile.setNode("/domain", tmp);
            }
            else if (profile.getNode("/domain") != null)
            {
                profile.removeNode("/domain");
            }

            tmp = dataBook.getValueAsString("APPLICATION");
            if (!StringUtil.isEmpty(tmp))
            {
                profile.setNode("/application", tmp);
            }
            else if (profile.getNode("/application") != null)
            {
                profile.removeNode("/application");
            }

            profile.setNode("/keyname", dataBook.getValueAsString("KEYNAME"));
            profile.setNode("/publickey", CodecUtil.encodeHex(publicKey));
            profile.setNode("/privatekey", CodecUtil.encodeHex(privateKey));

    	    worker.write(config, configuration);
	    }
        catch (Exception e)
        {
        	if (e instanceof ModelException)
        	{
        		throw (ModelException)e;
        	}
            throw new ModelException("Updating profile failed!", e);
        }
	}

	/** {@inheritDoc} */
	public void delete(DataBookEvent pEvent) throws ModelException 
	{
	    try
	    {
    	    File config = getConfig();
            XmlWorker worker = createWorker();
            XmlNode configuration = worker.read(config);
            XmlNode node = configuration.getNode("/openshift");
            if (node == null)
            {
                throw new ModelException("Profile file doesn't contain the root tag 'openshift'!");
            }
    	    
    	    IDataBook dataBook = pEvent.getChangedDataBook();

    	    String name = dataBook.getValueAsString("NAME");
    	    
    	    // As in update, the profile is found by position from its name, and a missing name
    	    // aborts before the file is changed.
    	    int index = node.indexOf("/profile/name", name);
            if (index < 0)
            {
                throw new ModelException("Profile '" + name + "' doesn't exist!");
            }
    	    
    	    // Only the matched profile node is removed; the rest of the document is written back
    	    // unchanged.
    	    node.removeNode("/profile(" + index + ")");
    	    
    	    worker.write(config, configuration);
	    }
        catch (Exception e)
        {
        	if (e instanceof ModelException)
        	{
        		throw (ModelException)e;
        	}
            throw new ModelException("Deleting profile failed!", e);
        }
	}
	
    /**
     * Gets the configuration file.
     * @return the configuration file
     */
    public File getConfig()
    {
        // The default path is resolved once and cached, and mkdirs runs only on that first call. A
        // file set through setConfigFile replaces it, and setting null makes the next call rebuild
        // the default.
        if (configFile == null)
        {
            File configFolder = new File(AppManager.getVisionX().getResourcesDir(), "/deployment/openshift");
            configFolder.mkdirs();
            configFile = new File(configFolder, "openshift.xml");
        }
        return configFile;
    }
    
    /**
     * Sets the configuration file.
     * @param pConfigFile the new configuration file
     */
    public void setConfigFile(File pConfigFile)
    {
        configFile = pConfigFile;
    }
    
    /**
     * Creates an {@link XmlWorker}.
     * @return the worker
     */
    private XmlWorker createWorker()
	{
		// Each operation gets its own worker. The password and privatekey paths under each profile
		// are marked encrypted and automatic decryption is turned on, so reading and writing agree
		// on how those two values are handled.
		XmlWorker worker = new XmlWorker();
		
        // Enable EnDecryption
        worker.setAutomaticDecrypt(true);
        worker.setEncrypted("/openshift/profile/password", true);
        worker.setEncrypted("/openshift/profile/privatekey", true);
        
		return worker;
	}
}
