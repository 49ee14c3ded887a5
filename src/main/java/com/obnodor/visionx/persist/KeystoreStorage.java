package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.SecureHash;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.server.AppManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Storage for reading/writing keystore definitions.
 * 
 */
public class KeystoreStorage extends AbstractManagedStorage
{
	
	/** the name of the application to load keystores for. null=all */
	private String applicationName;
	
	/**
	 * Creates a new KeystoreStorage class.
	 */
	public KeystoreStorage()
	{
		
	}
	
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rowDefinition = new RowDefinition();
		rowDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("ID"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("NAME"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("ALIAS"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("STOREPASS"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("DEFAULT"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("VERIFIED"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("FILE", new ObjectDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("CHECKSUM"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PATH"));
		rowDefinition.getColumnDefinition(0).setNullable(false);
		rowDefinition.getColumnDefinition(2).setNullable(false);
		rowDefinition.getColumnDefinition(3).setNullable(false);
		rowDefinition.getColumnDefinition(4).setNullable(false);
		rowDefinition.getColumnDefinition(5).setNullable(false);
		rowDefinition.getColumnDefinition("DEFAULT").setAllowedValues(new String[] { "Y", "N" });
		rowDefinition.getColumnDefinition("DEFAULT").setDefaultValue("N");
		rowDefinition.getColumnDefinition("VERIFIED").setAllowedValues(new String[] { "Y", "N" });
		rowDefinition.getColumnDefinition("VERIFIED").setDefaultValue("N");
		if (isVisionXEnabled())
		{
			rowDefinition.getColumnDefinition("APPL_ID").setDefaultValue("visionx");
		}
		rowDefinition.setPrimaryKeyColumnNames(new String[] { "APPL_ID", "ID" });
		rowDefinition.setColumnView(null, new ColumnView(new String[] { "APPL_ID", "ID", "NAME", "ALIAS", "STOREPASS", "DEFAULT", "FILE", "VERIFIED" }));
		
		return rowDefinition;
	}
	
	@Override
	public void loadData(AppManager aApplicationId, MemDataBook aDataBook) throws ModelException
	{
		if (!isAppSupported(aApplicationId))
		{
			return;
		}
		
		File dir = new File(aApplicationId.getApplicationZone().getDirectory(), "/ant/keystore");
		File keystoreXml = new File(dir, "keystore.xml");
		
		if (keystoreXml.exists())
		{
			XmlWorker worker = createXmlWorker();
			
			try
			{
				// keystore.xml is read with a worker that decrypts the encrypted file entries, so
				// alias and storepass arrive in plain text.
				List<XmlNode> keystoreList = worker.read(keystoreXml).getNodes("/keystore/file");
				FileInputStream fin = null;
				File file;
				String nodeValue;
				String name;
				String alias;
				String password;
				
				for (XmlNode keystore : keystoreList)
				{
					nodeValue = keystore.getNodeValue("/id");
					
					// Entries without an id, or whose file no longer exists on disk, are skipped
					// silently instead of failing the whole load.
					if (nodeValue != null)
					{
						file = new File(dir, nodeValue);
						
						if (file.exists())
						{
							nodeValue = keystore.getNodeValue("/name");
							
							if (StringUtil.isEmpty(nodeValue))
							{
								nodeValue = file.getName();
								
								if (nodeValue.endsWith("_keystore"))
								{
									// Strips the 9-character "_keystore" suffix that
									// toKeystoreName appends, e.g. "my_app_keystore" becomes
									// "my_app" before the name is formatted with an initial
									// capital.
									nodeValue = nodeValue.substring(0, nodeValue.length() - 9);
								}
								
								name = StringUtil.formatInitCap(nodeValue);
							}
							else
							{
								name = nodeValue;
							}
							
							alias = keystore.getNodeValue("/alias");
							password = keystore.getNodeValue("/storepass");
							
							try
							{
								fin = new FileInputStream(file);
								
								// FILE is always left null on load; the bytes are only carried in
								// on insert or update. CHECKSUM holds the MD5 of the file on disk
								// so update can tell whether new data differs.
								aDataBook.insert(false);
								aDataBook.setValues(
									new String[] 
									{ 
										"APPL_ID", "ID", "NAME", "ALIAS", "STOREPASS", 
										"DEFAULT", "VERIFIED", "FILE", "CHECKSUM", "PATH" 
									},
									new String[] 
									{ 
										aApplicationId.getApplicationName(), file.getName(), name, alias, password, 
										CommonUtil.nvl(keystore.getNodeValue("/default"), "N"), "Y", null, SecureHash.getHash("MD5", fin), file.getAbsolutePath()
									});
							}
							catch (Exception e)
							{
								// A failure while filling one row drops only that half-inserted
								// row, so the remaining keystores still load.
								if (aDataBook.isInserting())
								{
									aDataBook.restoreSelectedRow();
								}
							}
							finally
							{
								try
								{
									// fin is reused across iterations and may still be null if the
									// stream couldn't be opened; the resulting exception is
									// swallowed here.
									fin.close();
								}
								catch (Exception e)
								{
									// Ignore
								}
							}
						}
					}
				}
				
				aDataBook.setSort(new SortDefinition(new String[] { "NAME" }));
			}
			catch (Exception e)
			{
				throw new ModelException(e);
			}
		}
	}

	@Override
	public void insert(AppManager aApplicationId, DataBookEvent aEvent) throws ModelException
	{
		if (!isAppSupported(aApplicationId))
		{
			throw new ModelException("Application '" + aApplicationId.getApplicationName() + "' is ignored!");
		}
		
		File dir = new File(aApplicationId.getApplicationZone().getDirectory(), "/ant/keystore");
		
		// mkdirs is only attempted when the directory is missing; the exception is thrown only if
		// creation fails.
		if (!dir.exists() && !dir.mkdirs())
		{
			throw new ModelException("Keystore directory '" + dir + "' does no exist!");
		}
		
		IDataRow row = aEvent.getChangedDataBook();
		String name = row.getValueAsString("NAME");
		
		if (StringUtil.isEmpty(name))
		{
			throw new ModelException("Can't add keystore without name!");
		}
		
		String keystoreName = toKeystoreName(name);
		File keystoreFile = getKeystoreFile(dir, keystoreName);
		
		if (keystoreFile.exists())
		{
			throw new ModelException("Keystore '" + name + "' already exists!");
		}
		
		byte[] keystoreData = (byte[])row.getValue("FILE");
		
		if (keystoreData == null)
		{
			throw new ModelException("Keystore '" + name + "' is empty!");
		}
		
		// The keystore must open with the given store password and contain the alias before
		// anything is written to disk or to keystore.xml.
		checkAlias(keystoreData, row.getValueAsString("ALIAS"), row.getValueAsString("STOREPASS"));
		
		try
		{
			// The keystore file is saved before keystore.xml is touched; if writing the xml fails
			// afterwards, the file stays on disk and a later insert with the same name fails
			// because the file exists.
			FileUtil.save(keystoreFile, keystoreData);
			
			File keystoreXml = new File(dir, "keystore.xml");
			
			XmlWorker worker = createXmlWorker();
			XmlNode rootNode = null;

			
			if (keystoreXml.exists())
			{
				rootNode = worker.read(keystoreXml).getNode("/keystore"); 
				
				List<XmlNode> fileList = rootNode.getNodes("/file");
				
				if (fileList != null)
				{
					for (XmlNode xFile : fileList)
					{
						// Any stale entry with the same id is removed so keystore.xml holds at
						// most one entry per keystore file.
						if (keystoreName.equals(xFile.getNodeValue("id")))
						{
							rootNode.remove(xFile);
						}
					}
				}
			}
			else
			{
				rootNode = new XmlNode("keystore");
			}
			
			String defaultKeystore = row.getValueAsString("DEFAULT");
			
			XmlNode fileNode = new XmlNode(XmlNode.TYPE_NODE, "file");
			fileNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "id", keystoreName));
			fileNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", name));
			fileNode.add(new XmlNode(XmlNode.TYPE_NODE, "alias", row.getValueAsString("ALIAS")));
			fileNode.add(new XmlNode(XmlNode.TYPE_NODE, "storepass", row.getValueAsString("STOREPASS")));
			fileNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "default", defaultKeystore));
			
			// Only one keystore may be the default: all remaining entries are reset to "N" before
			// the new entry is appended.
			if ("Y".equals(defaultKeystore))
			{
				List<XmlNode> fileList = rootNode.getNodes("/file");
				
				if (fileList != null)
				{
					for (XmlNode xFile : fileList)
					{
						xFile.setNode("/default", "N");
					}
				}
			}
			
			rootNode.add(fileNode);
			
			worker.write(keystoreXml, rootNode);

			if ("Y".equals(defaultKeystore))
			{
				// Making a keystore the default also switches the app.sign property in build.xml
				// on.
				setBuildSignFlag(worker, aApplicationId, true);
			}
			
			// The row gets the derived file name as ID and FILE is cleared, so the binary data
			// isn't kept in memory after saving.
			row.setValues(new String[] { "ID", "VERIFIED", "FILE", "CHECKSUM", "PATH" }, 
						  new Object[] { keystoreName, "Y", null, SecureHash.getHash("MD5", keystoreData), keystoreFile.getAbsolutePath() }); 
		}
		catch (Exception e)
		{
			throw new ModelException(e);
		}
	}

	@Override
	public void update(AppManager aApplicationId, DataBookEvent aEvent) throws ModelException
	{
		if (!isAppSupported(aApplicationId))
		{
			throw new ModelException("Application '" + aApplicationId.getApplicationName() + "' is ignored!");
		}
		
		File dir = new File(aApplicationId.getApplicationZone().getDirectory(), "/ant/keystore");
		
		IDataRow originalRow = aEvent.getOriginalDataRow();
		IDataRow changedRow = aEvent.getChangedDataBook();
		
		String originalKeystoreName = originalRow.getValueAsString("ID");
		// The ID is passed through toKeystoreName again, so an edited ID like "Release" becomes
		// "release_keystore" and triggers a rename.
		String newKeystoreName = toKeystoreName(changedRow.getValueAsString("ID"));
		byte[] newKeystoreData = (byte[])changedRow.getValue("FILE");
		
		// Verification runs before any rename or write. With no new data, verify reads the
		// existing file through PATH from the data book.
		verify(changedRow.getValueAsString("ID"), newKeystoreData, changedRow.getValueAsString("ALIAS"), changedRow.getValueAsString("STOREPASS"));
		
		// keystoreFile is the target for saving data and for PATH, so on a rename it must point to
		// the new name.
		File keystoreFile = getKeystoreFile(dir, originalKeystoreName);
		
		if (!CommonUtil.equals(originalKeystoreName, newKeystoreName))
		{
			keystoreFile = getKeystoreFile(dir, newKeystoreName);
			
			if (keystoreFile.exists())
			{
				throw new ModelException("Keystore file '" + newKeystoreName + "' already exists!");
			}
			
			File oldKeystoreFile = getKeystoreFile(dir, originalKeystoreName);
			
			if (!oldKeystoreFile.renameTo(keystoreFile))
			{
				throw new ModelException("Can't rename keystore '" + oldKeystoreFile.getName() + "' to '" + newKeystoreName + "'");
			}
		}
		
		String md5 = originalRow.getValueAsString("CHECKSUM");
		
		try
		{
			if (newKeystoreData != null && newKeystoreData.length > 0)
			{
				String newMD5 = SecureHash.getHash("MD5", newKeystoreData);
				
				// Data is only rewritten when its MD5 differs from the checksum recorded on load,
				// so resending the same bytes doesn't touch the file.
				if (!CommonUtil.equals(md5, newMD5))
				{
					try
					{
						FileUtil.save(keystoreFile, newKeystoreData);
						
						md5 = newMD5;
					}
					catch (Exception e)
					{
						throw new ModelException("Can't save keystore data", e);
					}
				}
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ModelException(e);
		}
		
		XmlWorker worker = createXmlWorker();
		
		try
		{
			File keystoreXml = new File(dir, "keystore.xml");
			
			worker.read(keystoreXml);
			
			XmlNode rootNode = null;
			
			if (keystoreXml.exists())
			{
				rootNode = worker.read(keystoreXml).getNode("/keystore");
				
				List<XmlNode> fileList = rootNode.getNodes("/file");
				
				if (fileList != null)
				{
					for (XmlNode xFile : fileList)
					{
						// The entry is looked up by the original ID, because the new ID may differ
						// after a rename.
						if (originalKeystoreName.equals(xFile.getNodeValue("id")))
						{
							rootNode.remove(xFile);
						}
					}
				}
			}
			else
			{
				rootNode = new XmlNode("keystore");
			}
			
			String defaultKeystore = changedRow.getValueAsString("DEFAULT");
			
			XmlNode fileNode = new XmlNode(XmlNode.TYPE_NODE, "file");
			fileNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "id", newKeystoreName));
			
			String name = changedRow.getValueAsString("NAME");
			
			if (!StringUtil.isEmpty(name))
			{
				fileNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", name));
			}
			
			fileNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "default", CommonUtil.nvl(defaultKeystore, "N")));
			fileNode.add(new XmlNode(XmlNode.TYPE_NODE, "alias", changedRow.getValueAsString("ALIAS")));
			fileNode.add(new XmlNode(XmlNode.TYPE_NODE, "storepass", changedRow.getValueAsString("STOREPASS")));
			
			if ("Y".equals(defaultKeystore))
			{
				List<XmlNode> fileList = rootNode.getNodes("/file");
				
				if (fileList != null)
				{
					for (XmlNode xFile : fileList)
					{
						xFile.setNode("/default", "N");
					}
				}
			}
			
			rootNode.add(fileNode);
			
			worker.write(keystoreXml, rootNode);

			// build.xml changes only when the default state changes: N to Y enables signing, Y to
			// N disables it, and any other combination leaves it as it is. A missing original
			// value counts as "N".
			String sDefault = CommonUtil.nvl(originalRow.getValueAsString("DEFAULT"), "N"); 
			
			if ("N".equals(sDefault) && "Y".equals(defaultKeystore))
			{
				setBuildSignFlag(worker, aApplicationId, true);
			}
			else if ("Y".equals(sDefault) && "N".equals(defaultKeystore))
			{
				setBuildSignFlag(worker, aApplicationId, false);
			}
		}
		catch (Exception e)
		{
			throw new ModelException(e);
		}
		
		changedRow.setValues(new String[] { "ID", "VERIFIED", "FILE", "CHECKSUM", "PATH" }, 
						     new String[] { newKeystoreName, "Y", null, md5, keystoreFile.getAbsolutePath() });
	}

	@Override
	public void delete(AppManager aApplicationId, DataBookEvent aEvent) throws ModelException
	{
		if (!isAppSupported(aApplicationId))
		{
			throw new ModelException("Application '" + aApplicationId.getApplicationName() + "' is ignored!");
		}
		
		File dir = new File(aApplicationId.getApplicationZone().getDirectory(), "/ant/keystore");
		
		if (!dir.exists())
		{
			throw new ModelException("No keystores available in '" + dir + "'!");
		}
		
		IDataRow changedDataBook = aEvent.getChangedDataBook();
		
		File keystoreFile = getKeystoreFile(dir, changedDataBook.getValueAsString("ID"));
		
		if (!keystoreFile.exists())
		{
			throw new ModelException("Keystore '" + changedDataBook.getValueAsString("NAME") + "' does not exist!");
		}
		
		// The file is deleted first; the xml entry is only removed afterwards, and only if one is
		// found.
		if (!FileUtil.delete(keystoreFile))
		{
			throw new ModelException("Can't delete keystore '" + changedDataBook.getValueAsString("NAME") + "'!");
		}
		
		XmlWorker worker = createXmlWorker();
		
		File keystoreXml = new File(dir, "keystore.xml");
		
		if (keystoreXml.exists())
		{
			try
			{
				XmlNode rootNode = worker.read(keystoreXml).getNode("/keystore");
				List<XmlNode> fileList = rootNode.getNodes("/file");
				boolean changed = false;
				
				if (fileList != null)
				{
					String keystore = changedDataBook.getValueAsString("ID"); 
					
					for (XmlNode xFile : fileList)
					{
						if (keystore.equals(xFile.getNodeValue("id")))
						{
							changed |= rootNode.remove(xFile);
						}
					}
				}			
				
				if (changed)
				{
					// When the last entry is removed, keystore.xml is deleted instead of being
					// written as an empty root.
					if (rootNode.getNodeCount("/file") <= 0)
					{
						FileUtil.delete(keystoreXml);
					}
					else
					{
						worker.write(keystoreXml, rootNode);
					}
				}
				else
				{
					debug("Deleted keystore '", keystoreFile.getName(), "' but xml didn't contain an entry!");
				}
			}
			catch (Exception e)
			{
				throw new ModelException(e);
			}
		}
	}
	
	// ============================================================================
	// Internal methods
	// ============================================================================

	@Override
	protected boolean isVisionXEnabled()
	{
		return "visionx".equals(applicationName);
	}
	
	/**
	 * Checks if the keystore may be loaded for the application.
	 * 
	 * @param aApplicationId the application to load or save
	 * @return true if for this specific application or general, otherwise false
	 */
	private boolean isAppSupported(AppManager aApplicationId)
	{
		// A null application name means this storage serves every application.
		return applicationName == null || aApplicationId.getApplicationName().equals(applicationName);
	}
	
	/**
	 * Sets the name of the application to load keystores for. The name can't be changed after the storage was opened.
	 * 
	 * @param aApplicationName the name of the application to load keystores for. null=all
	 */
	public void setApplicationName(String aApplicationName)
	{
		// The application name is fixed once the storage is open, because isVisionXEnabled and the
		// APPL_ID default depend on it.
		if (isOpen())
		{
			throw new RuntimeException("Can't set application name after storage was opened!");
		}
		applicationName = aApplicationName;
	}
	
	/**
	 * Gets the name of the application to load keystores for. The name may be null if keystores for all applications should be handled.
	 * 
	 * @return applicationName the name of the application to load keystores for. null=all
	 */
	public String getApplicationName()
	{
		return applicationName;
	}

	/**
	 * Converts the given keystore name to a file like name.
	 * 
	 * @param aName the name of the keystore
	 * @return the name as file name
	 */
	private String toKeystoreName(String aName)
	{
		if (aName != null)
		{
			// Lower-cases and replaces spaces so the display name maps to one file name, e.g. "My
			// App" becomes "my_app_keystore". A name that already ends in "_keystore" gets no
			// second suffix. Null stays null.
			String result = aName.toLowerCase().replace(" ", "_");
			
			if (result.endsWith("_keystore"))
			{
				return result;
			}
			else
			{
				return result + "_keystore";
			}
		}
		else
		{
			return aName;
		}
	}
	
	/**
	 * Gets the keystore file with the given name from the keystore directory.
	 * 
	 * @param aDir the keystore directory
	 * @param aKeystoreName the file name of the keystore
	 * @return the keystore file
	 * @throws ModelException if the name doesn't denote a file directly inside the keystore directory
	 */
	private File getKeystoreFile(File aDir, String aKeystoreName) throws ModelException
	{
		// Resolves the name against the keystore directory and rejects anything whose canonical
		// parent isn't that directory, so names with "..", separators or absolute paths can't
		// reach files elsewhere. Every file access by ID in this class goes through here.
		File file = new File(aDir, aKeystoreName);
		
		try
		{
			// Both sides are canonicalized so that symbolic links or relative segments in either
			// path compare the same way; a plain name like "test_keystore" passes,
			// "../test_keystore" fails.
			if (!aDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
			{
				throw new ModelException("Invalid keystore '" + aKeystoreName + "'!");
			}
		}
		catch (IOException e)
		{
			throw new ModelException("Invalid keystore '" + aKeystoreName + "'!", e);
		}
		
		return file;
	}
	
	/**
	 * Creates an xml worker for xml writing with encryption.
	 * 
	 * @return an xml worker for encryption
	 */
	public static XmlWorker createXmlWorker()
	{
		XmlWorker xmlWorker = new XmlWorker();
		xmlWorker.setAutomaticDecrypt(true);
		// Every file entry below /keystore is written encrypted; readers must use this worker so
		// storepass and alias are decrypted.
		xmlWorker.setEncrypted("/keystore/file", true);
		return xmlWorker;
	}
	
	/**
	 * Checks if the keystore is valid and contains the given alias.
	 * 
	 * @param aKeystoreData the keystore data
	 * @param aAlias the alias to check for
	 * @param aStorePass the password to access the keystore
	 * @throws ModelException if the password is invalid or the alias was not found
	 */
	private void checkAlias(byte[] aKeystoreData, String aAlias, String aStorePass) throws ModelException
	{
		try
		{
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			
			try
			{
				ks.load(new ByteArrayInputStream(aKeystoreData), aStorePass.toCharArray());
			}
			catch (Exception e)
			{
				// Any load failure is reported as a wrong password, including data that isn't a
				// keystore of the default type.
				throw new ModelException("Keystore password is invalid!");
			}
			
			if (!ks.containsAlias(aAlias))
			{
				throw new ModelException("Alias was not found in keystore!");
			}
		}
		catch (KeyStoreException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Verifies the keystore data.
	 * 
	 * @param aKeystoreName the name of the keystore to verify.
	 * @param aKeystoreData the binary data of the keystore. If this data is <code>null</code> the method reads the keystore file of the row with the given name from the data book.
	 * @param aAlias the alias inside of keystore
	 * @param aStorePass the password to access the keystore
	 * @throws ModelException if data is invalid
	 */
	public void verify(String aKeystoreName, byte[] aKeystoreData, String aAlias, String aStorePass) throws ModelException
	{
		byte[] keystoreData = aKeystoreData;
		
		if (keystoreData == null)
		{
			IDataBook book = getDataBook();
			int rowIdx = book.searchNext(new Equals("ID", aKeystoreName));
			
			if (rowIdx >= 0)
			{
				try
				{
					keystoreData = FileUtil.getContent(new File(book.getDataRow(rowIdx).getValueAsString("PATH")));
				}
				catch (IOException e)
				{
					throw new ModelException("Can't read keystore!", e);
				}
			}
		}
		
		if (keystoreData == null)
		{
			throw new ModelException("Keystore is empty!");
		}
		
		checkAlias(keystoreData, aAlias, aStorePass);
	}
	
	/**
	 * Finds the default keystore for an application in visionX context. If the application has no default keystore,
	 * the default keystore of visionX is used.
	 * 
	 * @param aApplicationName the name of the application to find the default keystore for
	 * @return the default keystore or null if none was found
	 */
	public static IBean getDefaultKeystore(String aApplicationName)
	{
		XmlWorker worker = createXmlWorker();
		
		try
		{
			IBean defaultKeystore;
			
			// Other applications fall back to the visionx default keystore when they have none of
			// their own; visionx itself has no fallback.
			if ("visionx".equals(aApplicationName))
			{
				defaultKeystore = findDefaultKeystore(worker, AppManager.getVisionX());
			}
			else
			{
				defaultKeystore = findDefaultKeystore(worker, AppManager.getInstance(aApplicationName));
				
				if (defaultKeystore == null)
				{
					defaultKeystore = findDefaultKeystore(worker, AppManager.getVisionX());
				}
			}
			
			return defaultKeystore;
		}
		catch (Exception e)
		{
			LoggerFactory.getInstance(KeystoreStorage.class).error(e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Find the default keystore for the given application manager.
	 * 
	 * @param aXmlWorker the xml worker for reading encrypted nodes in xml
	 * @param aManager the application manager to use
	 * @return the default keystore or null if none was found
	 * @throws Exception if reading the keystore xml fails
	 */
	private static IBean findDefaultKeystore(XmlWorker aXmlWorker, AppManager aManager) throws Exception
	{
		IBean defaultKeystore;
		File dir = new File(aManager.getApplicationZone().getDirectory(), "/ant/keystore/keystore.xml");
		
		if (dir.exists())
		{
			List<XmlNode> fileList = aXmlWorker.read(dir).getNodes("/keystore/file");
			
			if (fileList != null)
			{
				defaultKeystore = null;
				
				for (XmlNode xFile : fileList)
				{
					// Only the first entry marked "Y" is used; KEYSTORE is the absolute path of
					// the id file next to keystore.xml.
					if ("Y".equals(xFile.getNodeValue("/default")))
					{
						defaultKeystore = new Bean();
						defaultKeystore.put("ALIAS", xFile.getNodeValue("alias"));
						defaultKeystore.put("STOREPASS", xFile.getNodeValue("storepass"));
						defaultKeystore.put("KEYSTORE", new File(dir.getParentFile(), xFile.getNodeValue("id")).getAbsolutePath());
						
						break;
					}
				}					
			}
			else
			{
				defaultKeystore = null;
			}
		}
		else
		{
			defaultKeystore = null;
		}			
		return defaultKeystore;
	}
	
	/**
	 * Sets the build flag to sign an application or disable this flag.
	 * 
	 * @param aWorker the xml worker to access the build.xml
	 * @param aApplicationId the application id to change flag for
	 * @param aBuildSign true enables signing, false disables it
	 * @throws Exception if something went wrong
	 */
	private void setBuildSignFlag(XmlWorker aWorker, AppManager aApplicationId, boolean aBuildSign) throws Exception
	{
		File writabeDir = aApplicationId.getApplicationZone().getDirectory();
		File file = new File(writabeDir, "build.xml");
		
		if (file.exists())
		{
			XmlNode node = aWorker.read(file);
			
			List<XmlNode> propertyList = node.getNodes("/project/property");
			XmlNode propertyNode;
			int size = propertyList.size();
			
			for (int i = 0; i < size; i++)
			{
				propertyNode = propertyList.get(i);
				
				// Only the first app.sign property is changed, and build.xml is rewritten only
				// when that property exists.
				if ("app.sign".equals(propertyNode.getNodeValue("/name")))
				{
					// found application signing property - we will change this value
					propertyNode.setNode("/value", Boolean.toString(aBuildSign));
					aWorker.write(file, node);
					break;
				}
			}
		}
	}
	
	/**
	 * Checks if application build signing is enabled.
	 * 
	 * @param aApplicationName the name of the application to check signing
	 * @return <code>true</code> if application signing is enabled, <code>false</code> otherwise
	 * @throws Exception if any error occured
	 */
	public static boolean isBuildSignEnabled(String aApplicationName) throws Exception
	{
		AppManager app = AppManager.getInstance(aApplicationName);
		
		File writabeDir = app.getApplicationZone().getDirectory();
		File file = new File(writabeDir, "build.xml");
		
		if (file.exists())
		{
			XmlWorker worker = new XmlWorker();
			XmlNode node = worker.read(file);
			
			List<XmlNode> propertyList = node.getNodes("/project/property");
			XmlNode propertyNode;
			int size = propertyList.size();
			
			for (int i = 0; i < size; i++)
			{
				propertyNode = propertyList.get(i);
				
				// A missing build.xml or app.sign property counts as signing disabled.
				if ("app.sign".equals(propertyNode.getNodeValue("/name")))
				{
					// found application signing property
					return Boolean.parseBoolean(propertyNode.getNodeValue("/value"));
				}
			}
		}
		return false;
	}
	
}
