/*
 * Keeps one shared instance per JVM that finds a per-user Java deployment security directory from
 * the OS name and edits the trusted.cacerts keystore there. install loads the keystore, or starts
 * an empty one, removes every alias starting with vxcert-, adds the certificate bundled as a class
 * resource under vxcert- plus the MD5 hash of its public key, and writes the keystore back.
 * uninstall does the same without adding anything. The installed flag, set on each successful
 * store, makes later install calls return at once until uninstall clears it.
 */
package com.obnodor.visionx.util;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.SecureHash;
import com.obnodor.util.type.ResourceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;

public final class CertificateInstaller 
{

	private static CertificateInstaller instance;
	
	/**
	 * directory stays null on other systems, or on Windows without an existing APPDATA. Then new
	 * File(null, name) resolves trusted.cacerts against the working directory.
	 */
	private File directory = null;
	
	private boolean installed = false;
	
	private CertificateInstaller()
	{
		System.getProperty("os.name");
		
		String osName = System.getProperty("os.name").toLowerCase();
		
		if (osName.startsWith("windows")) 
		{
			String appDataPath = System.getenv("APPDATA");
			
			if(appDataPath != null && new File(appDataPath).exists()) 
			{
				File appDataFile = new File(appDataPath);
				
				// A LocalLow folder next to APPDATA is preferred when it exists.
				File lowCandidate = new File(appDataFile.getParent(), "LocalLow");
				
				if(lowCandidate.exists()) 
				{
					appDataFile = lowCandidate;
				}
				
				directory = new File(appDataFile, "/Sun/Java/Deployment/security");
				directory.mkdirs();
			}
		} 
		else if (osName.indexOf("linux") >= 0) 
		{
			directory = new File(System.getProperty("user.home"), "/.java/deployment/security");
			directory.mkdirs();
		} 
		else if (osName.indexOf("mac") >= 0) 
		{
			directory = new File(System.getProperty("user.home"), "/Library/Application Support/Oracle/Java/Deployment/security");
			directory.mkdirs();
		}
	}
	
	public static synchronized CertificateInstaller getInstance() 
	{
		if(instance == null)
		{
			instance = new CertificateInstaller();
		}
		
		return instance;
	}
	
	public synchronized void install() throws Exception 
	{
		if(installed) return;
		
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		
		File file = new File(directory, "trusted.cacerts");
		
		if(file.exists())
		{
			FileInputStream is = new FileInputStream(file);
			
			try 
			{
				// A null password loads the keystore without checking its integrity.
				keyStore.load(is, null);
				// Removing old vxcert- entries first means only the bundled certificate remains
				// under that prefix after install.
				removeVxcertAliases(keyStore);
			} 
			finally 
			{
				try 
				{
					is.close();
				} catch (Exception e) { }
			}
		} 
		else 
		{
			keyStore.load(null, null);
		}
		
		InputStream is = ResourceUtil.getResourceAsStream("/com/obnodor/visionx/util/jar_visionx.cer");
		
		try
		{
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			X509Certificate x509Certificate = (X509Certificate)certificateFactory.generateCertificate(is);
			KeyStore.TrustedCertificateEntry trustedCertificateEntry = new KeyStore.TrustedCertificateEntry(x509Certificate);
			keyStore.setEntry("vxcert-" + SecureHash.getHash("MD5", x509Certificate.getPublicKey().getEncoded()), trustedCertificateEntry, null);
			
			storeKeyStore(keyStore, file);
		}
		finally
		{
			try 
			{
				is.close();
			} catch (Exception e) { }
		}
	}
	
	public synchronized void uninstall() throws Exception 
	{
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		
		File file = new File(directory, "trusted.cacerts");
		
		if(file.exists())
		{
			FileInputStream is = new FileInputStream(file);
			
			try 
			{
				keyStore.load(is, null);
			} 
			finally 
			{
				try 
				{
					is.close();
				} catch (Exception e) { }
			}
		} 
		else 
		{
			keyStore.load(null, null);
		}
		
		removeVxcertAliases(keyStore);
		
		storeKeyStore(keyStore, file);
		
		// This must come after storeKeyStore, which sets installed to true on success.
		installed = false;
	}
	
	private void removeVxcertAliases(KeyStore keyStore) throws Exception 
	{
		// Aliases are gathered first and deleted afterwards, so the keystore is not changed while
		// its aliases are being enumerated.
		ArrayUtil removeList = new ArrayUtil();
		Enumeration<String> e = keyStore.aliases();
		
		while(e.hasMoreElements()) 
		{
			String alias = e.nextElement();
			
			if(alias.startsWith("vxcert-")) 
			{
				removeList.add(alias);
			}
		}
		
		String alias;
		for(Iterator iterator = removeList.iterator();iterator.hasNext();)
		{
			alias = (String)iterator.next();
			keyStore.deleteEntry(alias);
		}
	}
	
	private void storeKeyStore(KeyStore keyStore, File file) throws Exception 
	{
		FileOutputStream os = new FileOutputStream(file);
		
		try 
		{
			// The keystore is written with an empty password. installed becomes true only if store
			// does not throw.
			keyStore.store(os, new char[0]);
			installed = true;
		} 
		finally 
		{
			try 
			{
				os.close();
			} 
			catch (Exception e) 
			{ 
				// ignore
			}
		}
	}
}
