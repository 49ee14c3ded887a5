import com.obnodor.rad.ui.swing.impl.SwingApplication;

/**
 * Starts the application [APPNAME] as desktop application: the client and the server run in this
 * process, the server reads its configuration from the directory <code>rad</code> beside the
 * application archive. Written by the deployment for each application.
 */
public class DesktopLauncher
{
	/**
	 * Starts the application.
	 * 
	 * @param pArgs further parameters (<code>name=value</code>) of the application
	 */
	public static void main(String[] pArgs)
	{
		if (System.getProperty("Configuration.basedir") == null)
		{
			System.setProperty("Configuration.basedir", new java.io.File("rad").getAbsolutePath());
		}
		
		System.setProperty("visionx.iot", "[IOT]");
		System.setProperty("visionx.javafx", "[JAVAFX]");
		
		String[] args = new String[pArgs.length + 4];
		args[0] = "[CLASS]";
		args[1] = "[CONFIG]";
		args[2] = "Application.name=[APPNAME]";
		args[3] = "Application.connectionClass=com.obnodor.rad.server.DirectServerConnection";
		
		System.arraycopy(pArgs, 0, args, 4, pArgs.length);
		
		SwingApplication.main(args);
	}
	
}	// DesktopLauncher
