package com.obnodor.visionx.server.ant;

import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.persist.ast.util.SimpleSourceFile;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.util.Hashtable;

import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.IBean;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant-Task zum Erzeugen des Applauncher aus einem Template. Der Klassenname des Templates wird um das Package der Applikation ergänzt.
 * 
 *
 */
public class ApplicationLauncherCreatorTask extends Task
{
	
	/** der Name der Applikation. */
	private String applicationName;

	/** der Pfad, wo der Applauncher erzeugt werden soll. */
	private String outputPath;

	/** Der Name des Templates. */
	private String template;
	
	/** Name der Property für den Klassennamen. */
	private String propertyName;

	/** Ist IoT-Unterstützung gewählt */
	private boolean iot;

	/** Ist JavaFX gewählt */
	private boolean javaFx;

	
	/**
	 * Creates a new instance of ApplicationLauncherCreatorTask.
	 */
	public ApplicationLauncherCreatorTask() 
	{
		super();
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() 
	{
	    // Runs before the try block, so missing parameters surface as their own BuildException
	    // with the task location.
	    checkParameters();

	    try 
	    {
	        // Access is checked before any application data is read.
	        AppManager.checkAccess(applicationName);
	        
	        //Die Applikation.
			ApplicationStorage appStorage = new ApplicationStorage();
			appStorage.open();
			
			IBean beanApp;
			
			try
			{
				beanApp = appStorage.fetchBean(new Equals("ID", applicationName));
			}
			finally
			{
				appStorage.close();
			}
			
			//Das Launcher-Template, das kopiert/ausgefüllt werden soll.
	        File templateFile = new File(new File(getProject().getProperty("resourcedir"), "/desktop"), template);
	        
	        //Das Package der Applikation
	        String packageName = ((String)beanApp.get("PACKAGE"));
	        // Empty or null package means the template class stays in the default package.
	        // Otherwise a dot is appended, e.g. "com.example" and "Launcher" give
	        // "com.example.Launcher".
	        if (!StringUtil.isEmpty(packageName))
	        {
	            packageName += ".";
	        }
	        else
	        {
	            packageName = "";
	        }
	        
	        // The template is looked up under resourcedir/desktop, so the resourcedir property
	        // must be set on the project.
	        SimpleSourceFile sf = new SimpleSourceFile(templateFile);	
	        sf.setClassName(packageName + sf.getClassName());
	     
	    	//Zieldatei.
	    	File mainClass = new File(outputPath, "/" + sf.getClassName().replace(".", "/") + ".java");
	    	
	    	//Übernehmen.
	    	sf.saveAs(mainClass);
	    	
	    	//Anpassen der Main-Klasse.
	    	Hashtable<String, String> htReplace = new Hashtable<String, String>();
	    	// The flags are written as "true" or "false"; an application without launcher configuration gets none.
	    	htReplace.put("[CLASS]", (String)beanApp.get("APPCLASSNAME"));
	    	htReplace.put("[CONFIG]", (String)CommonUtil.nvl(beanApp.get("CONFIG"), ""));
	    	htReplace.put("[APPNAME]", applicationName);
	    	htReplace.put("[IOT]", iot + "");
	    	htReplace.put("[JAVAFX]", javaFx + "");
	    	
	    	// Rewrites the file in place, reading and writing with the same charset.
	    	FileUtil.replace(mainClass, mainClass, htReplace, "ISO-8859-15");

	    	
	    	String name = propertyName;
	    	// Without a property name the class name is published as "applauncher.class".
	    	if (StringUtil.isEmpty(name))
	    	{
	    		name = "applauncher.class";
	    	}

	    	//Global ausgeben, in welcher Klasse das Zeug steht.
	    	getProject().setUserProperty(name, sf.getClassName());
		}
        catch (Exception e) 
        {
			// Every failure, including the access check, is wrapped with the task location.
			throw new BuildException(e, getLocation());
		}
	}
	
	/**
	 * Prüft, ob alle Parameter korrekt belegt sind.
	 */
	protected void checkParameters() {
		if (outputPath == null)
		{
			throw new BuildException("Property 'outputPath' must be set!", getLocation());
		}
		
		if (applicationName == null)
		{
			throw new BuildException("Property 'applicationName' must be set!", getLocation());
		}
		
		if (template == null)
		{
			throw new BuildException("Property 'template' must be set!", getLocation());
		}
	}

	
	/**
	 * Legt das Zielverzeichnis des Launcher fest.
	 * 
	 * @param pOutputPath das Zielverzeichnis.
	 */
	public void setToDir(String pOutputPath) {
		outputPath = pOutputPath;
	}
	
	/**
	 * Legt den Namen der Applikation fest.
	 * 
	 * @param pApplicationName Name der Applikation.
	 */
	public void setApplicationName(String pApplicationName) {
		applicationName = pApplicationName;
	}
	
	/**
	 * Legt den Namen des Templats fest, aus dem der Applauncher generiert wird.
	 * 
	 * @param pTemplate Name des Templates.
	 */
	public void setTemplate(String pTemplate) {
		template = pTemplate;
	}
	
	/**
	 * Definiert, wie der Name der Eigenschaft heisst, in der der vollqualifizierte Klassenname des Laufners zurückgegeben wird.
	 * 
	 * @param pPropertyName der Name der Eigenschaft für den Klassennamen.
	 */
	public void setPropertyName(String pPropertyName) {
		propertyName = pPropertyName;
	}
	
	/**
	 * Wird IoT verwendet
	 * 
	 * @param pIoT Wird IoT verwendet
	 */
	public void setIoT(boolean pIoT) {
		iot = pIoT;
	}

	/**
	 * Wird JavaFX verwendet
	 * 
	 * @param pJavaFX Wird JavaFX verwendet
	 */
	public void setJavaFX(boolean pJavaFX) {
		javaFx = pJavaFX;
	}

}
