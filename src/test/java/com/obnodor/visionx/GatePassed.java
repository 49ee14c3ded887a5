package com.obnodor.visionx;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.DefaultObjectProvider;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.SessionManager;
import com.obnodor.rad.server.SubSession;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.components.task.TaskWorker;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.VisionXObjectProvider;
import com.obnodor.visionx.server.ant.AntRunner;
import com.obnodor.visionx.server.object.LicenseAccess;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.remote.MasterConnection;
import jvx.rad.server.ISession;

/**
 * Starts tests where the program stands after its licence gate passed: the installation zone of the
 * repository (<code>zone/</code>) in a new configuration directory, {@link LicenseAccess} holding the
 * features of a read licence, and {@link Session} objects (and the VisionX screens' life-cycle objects
 * that extend it) created as the server creates them, without the licence check of their constructor.
 * The security manager of a connection is the framework's {@link DBSecurityManager}, the one that
 * <code>VisionXDBSecurityManager</code> hands on to after its licence check. Test scope only.
 */
public final class GatePassed
{
	/** the configuration directory before {@link #installZone()}. */
	private static String previousBaseDir;
	
	/** the configuration directories that {@link #installZone()} made. */
	private static List<Path> zones = new CopyOnWriteArrayList<Path>();
	
	/** whether {@link #previousBaseDir} holds the saved value. */
	private static boolean saved;
	
	/**
	 * Invisible constructor, because <code>GatePassed</code> is a utility class.
	 */
	private GatePassed()
	{
	}
	
	/**
	 * Copies the repository's installation zone into a new configuration directory and makes it the
	 * program's <code>Configuration.basedir</code>.
	 * 
	 * @return the new configuration directory
	 * @throws IOException if the zone can't be copied
	 */
	public static Path installZone() throws IOException
	{
		Path source = Paths.get("zone").toAbsolutePath();
		Path target = Files.createTempDirectory("vxhome");
		
		try (Stream<Path> files = Files.walk(source))
		{
			for (Path path : (Iterable<Path>)files::iterator)
			{
				Path dest = target.resolve(source.relativize(path).toString());
				
				if (Files.isDirectory(path))
				{
					Files.createDirectories(dest);
				}
				else
				{
					Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		
		if (!saved)
		{
			previousBaseDir = System.getProperty("Configuration.basedir");
			saved = true;
		}
		
		System.setProperty("Configuration.basedir", target.toString());
		resetServer();
		
		// the configuration directories (each with the applications' libraries) are deleted when the test run ends
		if (zones.isEmpty())
		{
			Runtime.getRuntime().addShutdownHook(new Thread(() ->
			{
				for (Path zone : zones)
				{
					try (Stream<Path> files = Files.walk(zone))
					{
						files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
					}
					catch (IOException ioe)
					{
						// left for the system's temporary files
					}
				}
			}));
		}
		
		zones.add(target);
		
		return target;
	}
	
	/**
	 * Gives back the configuration directory from before {@link #installZone()} and the licence state
	 * of a program that read no licence.
	 */
	public static void restore()
	{
		if (saved)
		{
			if (previousBaseDir == null)
			{
				System.clearProperty("Configuration.basedir");
			}
			else
			{
				System.setProperty("Configuration.basedir", previousBaseDir);
			}
			
			saved = false;
		}
		
		setStatic(LicenseAccess.class, "instance", null);
		setStatic(AppManager.class, "licenseChecked", Boolean.FALSE);
		
		resetServer();
	}
	
	/**
	 * Forgets the cached configuration, the server's object provider (also as listener of new sessions),
	 * the VisionX security manager and the Ant directory of the VisionX zone, so all are read again.
	 */
	private static void resetServer()
	{
		Configuration.cleanup();
		
		// the Ant runs' directory is taken from the first zone once per JVM
		setStatic(AntRunner.class, "tempDirectory", null);
		
		Server server = Server.getInstance();
		
		((List<?>)get(server.getSessionManager(), SessionManager.class, "listeners")).removeIf(listener -> listener instanceof DefaultObjectProvider);
		set(server, "objectProvider", null);
		for (String application : new ArrayList<String>(((Map<String, ?>)get(server, Server.class, "securityManagers")).keySet()))
		{
			server.getMonitoring().removeSecurityManager(application);
		}
		
		((Map<?, ?>)get(null, AppManager.class, "instances")).clear();
	}
	
	/**
	 * Gives {@link LicenseAccess} the state that a read licence with the given features leaves, and
	 * {@link AppManager} the state that its licence check leaves when it created the first manager.
	 * 
	 * @param pFeatures the licensed features
	 */
	public static void license(ProductFeature... pFeatures)
	{
		LicenseAccess access = LicenseAccess.getInstance();
		
		XmlNode information = new XmlNode("information");
		
		for (ProductFeature feature : pFeatures)
		{
			information.insertNode("/features/feature", feature.name());
		}
		
		set(access, "licenseNode", information);
		set(access, "features", new ArrayUtil<ProductFeature>(pFeatures));
		set(access, "licenseFile", new File(Configuration.getApplicationZone("visionx").getDirectory(), "license.xml"));
		set(access, "cachedLicenseValid", Boolean.TRUE);
		
		setStatic(AppManager.class, "licenseChecked", Boolean.TRUE);
	}
	
	/**
	 * Creates a {@link Session} as the server creates it after the licence check.
	 * 
	 * @return the new session object
	 */
	public static Session session()
	{
		return create(Session.class);
	}
	
	/**
	 * Creates an object of a class that extends {@link Session}, running the constructors above
	 * <code>Session</code> but not its licence check.
	 * 
	 * @param <T> the class
	 * @param pClass the class
	 * @return the new object
	 */
	@SuppressWarnings("restriction")
	static <T extends Session> T create(Class<T> pClass)
	{
		try
		{
			Constructor<?> ctor = sun.reflect.ReflectionFactory.getReflectionFactory()
					.newConstructorForSerialization(pClass, Application.class.getDeclaredConstructor());
			
			return pClass.cast(ctor.newInstance());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Makes the repository database the security manager's database of the VisionX zone, with the
	 * framework's {@link DBSecurityManager} and the object provider of the tests.
	 * 
	 * @param pUrl the JDBC URL of the repository
	 * @param pUser the repository's user
	 * @param pPassword the password
	 * @throws IOException if the configuration can't be written
	 */
	public static void useDatabase(String pUrl, String pUser, String pPassword) throws IOException
	{
		File base = new File(System.getProperty("Configuration.basedir"));
		File config = new File(base, "apps/visionx/config.xml");
		
		XmlNode node = XmlWorker.readNode(config);
		node.removeNode("/application/securitymanager/database");
		node.setNode("/application/securitymanager/class", DBSecurityManager.class.getName());
		node.setNode("/application/securitymanager/database/url", pUrl);
		node.setNode("/application/securitymanager/database/username", pUser);
		node.setNode("/application/securitymanager/database/password", pPassword);
		XmlWorker.writeNode(config, node);
		
		File server = new File(base, "server/config.xml");
		server.getParentFile().mkdirs();
		
		XmlNode serverNode = server.exists() ? XmlWorker.readNode(server) : new XmlNode("server");
		serverNode.setNode("/server/objectprovider/class", ObjectProvider.class.getName());
		XmlWorker.writeNode(server, serverNode);
		
		resetServer();
	}
	
	/**
	 * Opens a connection to the VisionX application, in this process, as the program's client does.
	 * {@link #useDatabase(String, String, String)} names the database whose users log in.
	 * 
	 * @param pUser the user name
	 * @param pPassword the password
	 * @return the open connection
	 * @throws Throwable if the login fails
	 */
	public static MasterConnection connect(String pUser, String pPassword) throws Throwable
	{
		MasterConnection con = new MasterConnection(new DirectServerConnection());
		con.setApplicationName("visionx");
		con.setUserName(pUser);
		con.setPassword(pPassword);
		con.setAliveInterval(-1);
		con.open();
		
		return con;
	}
	
	/**
	 * Executes statements as the database administrator (<code>PGUSER</code>, <code>PGPASSWORD</code>).
	 * 
	 * @param pUrl the JDBC URL
	 * @param pStatements the statements
	 * @throws Exception if a statement fails
	 */
	public static void execute(String pUrl, String... pStatements) throws Exception
	{
		DBAccess dba = DBAccess.getDBAccess(pUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			for (String statement : pStatements)
			{
				dba.executeStatement(statement);
			}
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Waits until the program's running task workers (the wizards' and the designer's background tasks)
	 * ended, so none runs on into a closed program or the next test. A failed worker, which stays open
	 * for the user, has ended.
	 * 
	 * @param pVisionX the program, or <code>null</code>
	 * @throws InterruptedException if waiting is interrupted
	 */
	static void waitForTasks(VisionX pVisionX) throws InterruptedException
	{
		List<?> workers = pVisionX != null && pVisionX.getWizardManager() != null ? (List<?>)get(pVisionX.getWizardManager(), WizardManager.class, "taskWorkers") : null;
		
		for (int i = 0; i < 300 && workers != null; i++)
		{
			synchronized (workers)
			{
				if (workers.stream().allMatch(worker -> Boolean.TRUE.equals(get(worker, TaskWorker.class, "finished"))))
				{
					return;
				}
			}
			
			Thread.sleep(100);
		}
	}
	
	/**
	 * Sets a field, declared in the object's class or a superclass.
	 * 
	 * @param pObject the object
	 * @param pName the field name
	 * @param pValue the value
	 */
	static void set(Object pObject, String pName, Object pValue)
	{
		try
		{
			for (Class<?> clazz = pObject.getClass(); clazz != null; clazz = clazz.getSuperclass())
			{
				try
				{
					Field field = clazz.getDeclaredField(pName);
					field.setAccessible(true);
					field.set(pObject, pValue);
					
					return;
				}
				catch (NoSuchFieldException nsfe)
				{
					// the superclass
				}
			}
			
			throw new NoSuchFieldException(pName);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Gets a field.
	 * 
	 * @param pObject the object, or <code>null</code> for a static field
	 * @param pClass the class that declares the field
	 * @param pName the field name
	 * @return the value
	 */
	static Object get(Object pObject, Class<?> pClass, String pName)
	{
		try
		{
			Field field = pClass.getDeclaredField(pName);
			field.setAccessible(true);
			
			return field.get(pObject);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Sets a static field.
	 * 
	 * @param pClass the class
	 * @param pName the field name
	 * @param pValue the value
	 */
	private static void setStatic(Class<?> pClass, String pName, Object pValue)
	{
		try
		{
			Field field = pClass.getDeclaredField(pName);
			field.setAccessible(true);
			field.set(null, pValue);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * The program's object provider, as it is after the licence gate: it creates the life-cycle
	 * objects that extend {@link Session} without the licence check of <code>Session</code>'s constructor,
	 * and all other objects as the program does.
	 */
	public static class ObjectProvider extends VisionXObjectProvider
	{
		/** the life-cycle objects that extend {@link Session}, by session id. */
		private Map<Object, GenericBean> sessions = new Hashtable<Object, GenericBean>();
		
		/**
		 * Creates the object provider of a server.
		 * 
		 * @param pServer the server
		 */
		public ObjectProvider(Server pServer)
		{
			super(pServer);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected synchronized GenericBean getLifeCycleObject(ISession pSession) throws Throwable
		{
			GenericBean lco = sessions.get(pSession.getId());
			
			if (lco != null)
			{
				return lco;
			}
			
			String sClassName = pSession.getLifeCycleName();
			
			if (sClassName == null && !(pSession instanceof SubSession))
			{
				sClassName = pSession.getConfig().getProperty("/application/lifecycle/mastersession");
			}
			
			Class<?> clazz = sClassName == null ? null : Class.forName(sClassName, true, getClassLoader(pSession));
			
			if (clazz == null || !Session.class.isAssignableFrom(clazz))
			{
				return super.getLifeCycleObject(pSession);
			}
			
			lco = create((Class<? extends Session>)clazz);
			
			if (pSession instanceof SubSession)
			{
				Method method = GenericBean.class.getDeclaredMethod("setParent", GenericBean.class);
				method.setAccessible(true);
				method.invoke(lco, getLifeCycleObject(((SubSession)pSession).getMasterSession()));
			}
			
			sessions.put(pSession.getId(), lco);
			
			return lco;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void sessionDestroyed(ISession pSession)
		{
			sessions.remove(pSession.getId());
			
			super.sessionDestroyed(pSession);
		}
		
	}	// ObjectProvider
	
}	// GatePassed
