/*
 * Starts an application, described by a data row with NAME, APPCLASSNAME, CONFIG and LANG_CODE, in
 * a separate JVM. startup first asks the server to build the application, then resolves its
 * directory through a reflective Configuration lookup and assembles a classpath from its jar
 * folders. It then forwards selected system properties and picks the Swing or JavaFX launcher
 * class. The application class, configuration, help URL and language follow as program arguments.
 * The static startup methods create the instance, set the UI technology (Swing when none or null
 * is given) and launch it.
 */
package com.obnodor.visionx.util;

import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.util.Execute;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.StringUtil;

import java.io.File;
import java.lang.reflect.Method;

import jvx.rad.application.genui.RemoteApplication;
import jvx.rad.model.IDataRow;

public final class DirectAppStarter 
{

	/**
	 * Joined with the server base and the application name to form the help URL passed at launch.
	 */
	public static final String HELP_URL_PREFIX = "/app/help/ui/";
	
	private RemoteApplication application;
	
	private IDataRow dataRow;
	
	private DirectAppStarter.UITechnology uiTechnology;
	
	public DirectAppStarter(RemoteApplication pApplication, IDataRow pDataRow)
	{
		application = pApplication;
		dataRow = pDataRow;
	}
	
	public static DirectAppStarter startup(RemoteApplication pApplication, IDataRow pDataRow) throws Throwable
	{
		return startup(pApplication, pDataRow, DirectAppStarter.UITechnology.Swing);
	}
	
	public static DirectAppStarter startup(RemoteApplication pApplication, IDataRow pDataRow, DirectAppStarter.UITechnology pUITechnology) throws Throwable
	{
		DirectAppStarter directAppStarter = new DirectAppStarter(pApplication, pDataRow);
		
		if(pUITechnology == null)
		{
			directAppStarter.setUITechnology(DirectAppStarter.UITechnology.Swing);
		}
		else
		{
			directAppStarter.setUITechnology(pUITechnology);
		}
		
		directAppStarter.startup();
		
		return directAppStarter;
	}
	
	public void startup() throws Throwable
	{
		String application = dataRow.getValueAsString("NAME");
		
		// The build call runs on the server before anything is launched.
		this.application.getConnection().call("resourceAccess", "build", new Object[] {application, true});
		
		File workingDirectory = getApplicationDirectory();
		
		Execute execute = new Execute();
		execute.setOutputForwarder(System.out);
		execute.setErrorForwarder(System.err);
		execute.setProgram(getJavaProgramPath());
		execute.setWorkingDirectory(workingDirectory);
		
		execute.addParameter("-cp");
		
		FileSearch fileSearch = new FileSearch();
		fileSearch.search(new File(workingDirectory, "/libs/client/"), false, new String[] {"!jvxclient.jar", "!jvxmobile-api.jar", "*.jar"});
		fileSearch.search(new File(workingDirectory, "/libs/client/ext"), false, new String[] {"*.jar"});
		fileSearch.search(new File(workingDirectory, "/libs/server/"), false, new String[] {"*.jar"});
		fileSearch.search(new File(workingDirectory, "/libs/server/ext"), false, new String[] {"*.jar"});
		fileSearch.search(new File(workingDirectory, "/libs/"), false, new String[] {"*.jar"});
		
		StringBuilder classPath = new StringBuilder();
		// Found paths are cut down to paths relative to the working directory. For a working
		// directory /apps/demo (length 10), /apps/demo/libs/a.jar becomes substring(11), which is
		// libs/a.jar, and this works because the child process runs in that directory.
		int rootLength = workingDirectory.getAbsolutePath().length() + 1;
		
		for(String file : fileSearch.getFoundFiles())
		{
			classPath.append(file.substring(rootLength));
			classPath.append(File.pathSeparator);
		}
		
		if(HeadlessUtil.getInstallDirectory() != null)
		{
			fileSearch.clear();
			// Loader jars from the install directory keep their full paths, since they lie outside
			// the working directory.
			fileSearch.search(new File(HeadlessUtil.getInstallDirectory(), "/lib"), false, new String[] {"*/visionxloader.jar"});
			fileSearch.search(new File(HeadlessUtil.getInstallDirectory(), "/Java"), false, new String[] {"*/visionxloader.jar"});
			
			for(String file : fileSearch.getFoundFiles())
			{
				classPath.append(file);
				classPath.append(File.pathSeparator);
			}
		}
		
		// The compiled class folders come last in the classpath, relative to the working
		// directory.
		classPath.append("work/classes/client");
		classPath.append(File.pathSeparator);
		classPath.append("work/classes/server");
		
		execute.addParameter(classPath.toString());
		
		String frameBounds = System.getProperty("framebounds");
		
		// Each property is forwarded to the child JVM as a -D option only when set. framebounds
		// only needs to be non-null, and the Server properties must also be non-empty.
		if(frameBounds != null)
		{
			execute.addParameter("-Dframebounds=" + frameBounds);
		}
		
		String systemIdentifier = System.getProperty("Server.instanceKey");
		
		if(!StringUtil.isEmpty(systemIdentifier))
		{
			execute.addParameter("-DServer.instanceKey=" + systemIdentifier);
		}
		
		systemIdentifier = System.getProperty("Server.systemIdentifier");
		
		if(!StringUtil.isEmpty(systemIdentifier))
		{
			execute.addParameter("-DServer.systemIdentifier=" + systemIdentifier);
		}
		
		// For Swing, the launcher class name is passed both as a system property and as the main
		// class. Any other value starts the JavaFX launcher class.
		if(uiTechnology == DirectAppStarter.UITechnology.Swing)
		{
			String applicationClassName = SwingApplication.class.getName();
			
			execute.addParameter("-DSwingApplication.class.name=" + applicationClassName);
			execute.addParameter(applicationClassName);
		}
		else
		{
			execute.addParameter("com.obnodor.rad.ui.javafx.impl.JavaFXApplication");
		}
		
		// Everything added after the main class reaches the application as program arguments.
		execute.addParameter(dataRow.getValueAsString("APPCLASSNAME"));
		
		execute.addParameter(dataRow.getValueAsString("CONFIG"));
		
		execute.addParameter("Application.Help.url=" + this.application.getLauncher().getParameter("Application.serverbase") + HELP_URL_PREFIX + application);
		
		String language = dataRow.getValueAsString("LANG_CODE");
		
		// The row's language wins. Otherwise the launcher translation's language is used, and when
		// both are null no language argument is passed.
		if(language == null)
		{
			language = this.application.getLauncher().getTranslation().getLanguage();
		}
		
		if(language != null)
		{
			execute.addParameter("Application.language=" + language);
		}
		
		execute.execute(false);
	}
	
	private String getJavaProgramPath()
	{
		// This runs the java binary of the current JVM, for example java.home/bin/java, with .exe
		// added on Windows.
		String javaToExecPath = System.getProperty("java.home") + "/bin/java";

		if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0)
		{
			javaToExecPath += ".exe";
		}

		return new File(javaToExecPath).getAbsolutePath();
	}

	private File getApplicationDirectory() throws Exception
	{
		// The zone is found reflectively: the static getApplicationZone(NAME) is called, then
		// getDirectory() on its result. A missing class or method makes this throw.
		Class<?> configurationClass = Class.forName("com.obnodor.rad.server.config.Configuration");
		Method getApplicationZoneMethod = configurationClass.getMethod("getApplicationZone", String.class);
		
		Object applicationZone = getApplicationZoneMethod.invoke(null, dataRow.getValueAsString("NAME"));
		
		Method getDirectoryMethod = applicationZone.getClass().getMethod("getDirectory");

		return (File)getDirectoryMethod.invoke(applicationZone);
	}
	
	public void setUITechnology(DirectAppStarter.UITechnology uiTechnology )
	{
		this.uiTechnology = uiTechnology;
	}

	public enum UITechnology 
	{

		Swing,
	
		JavaFX
	
	}

}
