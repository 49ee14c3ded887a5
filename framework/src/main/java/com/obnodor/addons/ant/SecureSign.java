/*
 * Signs an archive with a keystore key, and can first write an Application-Name attribute into the
 * main attributes of its manifest. execute checks the properties and rewrites the archive through
 * setManifestApplicationName when a name is set. It then hands the same file to Ant's SignJar, set
 * up with this task's project, name and location. The manifest is rewritten before signing, so the
 * signature is made over the changed manifest.
 */
package com.obnodor.addons.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.SignJar;

/**
 * The {@link SecureSign} is an ant task that signs a jar or war archive with a key of a keystore.
 * Before signing, the application name is written into the manifest
 * (<code>Application-Name</code>), as signed applications need it.
 */
public class SecureSign extends Task
{
	/** the archive to sign. */
	private File jar;
	
	/** the key alias. */
	private String alias;
	
	/** the keystore. */
	private String keystore;
	
	/** the keystore password. */
	private String storepass;
	
	/** the application name for the manifest. */
	private String applicationName;
	
	/**
	 * Creates a new {@link SecureSign}.
	 */
	public SecureSign()
	{
	}
	
	/**
	 * Writes the application name into the manifest and signs the archive.
	 * 
	 * @throws BuildException if a property is missing or signing fails
	 */
	@Override
	public void execute()
	{
		// The checks run before anything touches the archive, so a missing property leaves the
		// file as it was.
		if (jar == null)
		{
			throw new BuildException("Property 'jar' must be set!", getLocation());
		}
		
		if (alias == null || keystore == null || storepass == null)
		{
			throw new BuildException("Properties 'alias', 'keystore' and 'storepass' must be set!", getLocation());
		}
		
		if (applicationName != null)
		{
			try
			{
				// Without a name this step is skipped and the archive is signed as it is.
				setManifestApplicationName(jar, applicationName);
			}
			catch (IOException ioe)
			{
				throw new BuildException("Manifest of " + jar + " can not be changed!", ioe, getLocation());
			}
		}
		
		// SignJar gets this task's project so it can resolve paths and log, and its location so
		// its failures point at this task in the build file.
		SignJar sign = new SignJar();
		sign.setProject(getProject());
		sign.setTaskName(getTaskName());
		sign.setLocation(getLocation());
		sign.setJar(jar);
		sign.setAlias(alias);
		sign.setKeystore(keystore);
		sign.setStorepass(storepass);
		sign.execute();
	}
	
	/**
	 * Writes the application name into the manifest of an archive.
	 * 
	 * @param pJar the archive
	 * @param pName the application name
	 * @throws IOException if the archive can not be read or written
	 */
	private static void setManifestApplicationName(File pJar, String pName) throws IOException
	{
		// The temporary file is created next to the archive, so the final move stays within the
		// same directory.
		File fTemp = File.createTempFile("securesign", ".jar", pJar.getAbsoluteFile().getParentFile());
		
		try
		{
			try (JarFile jarFile = new JarFile(pJar))
			{
				Manifest manifest = jarFile.getManifest();
				
				// An archive without a manifest gets a new one, with Manifest-Version 1.0 set
				// before the name is added.
				if (manifest == null)
				{
					manifest = new Manifest();
					manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				}
				
				manifest.getMainAttributes().putValue("Application-Name", pName);
				
				// JarOutputStream writes the given manifest as its own first entry, so the loop
				// below has to skip the old one.
				try (OutputStream out = new FileOutputStream(fTemp); JarOutputStream jout = new JarOutputStream(out, manifest))
				{
					Enumeration<JarEntry> entries = jarFile.entries();
					
					while (entries.hasMoreElements())
					{
						JarEntry entry = entries.nextElement();
						
						// The old manifest entry is left out, matched without regard to case,
						// because writing it again would give a second manifest entry.
						if (!JarFile.MANIFEST_NAME.equalsIgnoreCase(entry.getName()))
						{
							// Each entry is copied by its name only, so the stream writes it with
							// its own default settings.
							jout.putNextEntry(new JarEntry(entry.getName()));
							
							try (InputStream in = jarFile.getInputStream(entry))
							{
								in.transferTo(jout);
							}
							
							jout.closeEntry();
						}
					}
				}
			}
			
			// This runs only after both archives are closed and every entry was copied, so the
			// original is replaced only by a complete copy.
			Files.move(fTemp.toPath(), pJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		finally
		{
			// After a successful move the temporary file no longer exists and this does nothing.
			// After a failure it removes the partial copy, and the archive stays unchanged.
			Files.deleteIfExists(fTemp.toPath());
		}
	}
	
	/**
	 * Sets the archive to sign.
	 * 
	 * @param pJar the jar or war file
	 */
	public void setJar(File pJar)
	{
		jar = pJar;
	}
	
	/**
	 * Sets the key alias.
	 * 
	 * @param pAlias the alias
	 */
	public void setAlias(String pAlias)
	{
		alias = pAlias;
	}
	
	/**
	 * Sets the keystore.
	 * 
	 * @param pKeystore the keystore file or URL
	 */
	public void setKeystore(String pKeystore)
	{
		keystore = pKeystore;
	}
	
	/**
	 * Sets the keystore password.
	 * 
	 * @param pStorepass the password
	 */
	public void setStorepass(String pStorepass)
	{
		storepass = pStorepass;
	}
	
	/**
	 * Sets the application name for the manifest.
	 * 
	 * @param pApplicationName the application name
	 */
	public void setApplicationName(String pApplicationName)
	{
		applicationName = pApplicationName;
	}
	
}	// SecureSign
