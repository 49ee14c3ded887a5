/*
 * Hosts an application in a Swing frame and acts as its launcher. main runs on the event thread,
 * picks the launcher class, splits the arguments and calls startup. startup reads the
 * configuration, then the name=value arguments so that they win, and applies look and feel, locale
 * and title. It then wraps this launcher in a UI launcher, constructs the application reflectively
 * and shows the frame. Objects put before startup wait in a local map and then move to the UI
 * launcher's store. Parameters, objects and task threads each have their own lock, and dispose
 * destroys the application once, interrupts the tracked threads and may exit.
 */
package com.obnodor.rad.ui.swing.impl;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.obnodor.rad.ui.swing.impl.container.SwingFrame;
import com.obnodor.rad.ui.swing.impl.layout.SwingBorderLayout;

import jvx.rad.application.IApplication;
import jvx.rad.application.IFileHandleReceiver;
import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.layout.IBorderLayout;
import jvx.rad.util.TranslationMap;

/**
 * The launcher of an application in a Swing frame. {@link #startup(String, String, String[])} reads the
 * application's XML configuration (every element below the root is a parameter named by its path, e.g.
 * <code>Application.serverbase</code>), adds the <code>name=value</code> arguments, creates the UI launcher
 * and the application class with it, and shows the application in the frame. Disposing the frame destroys
 * the application and, if wanted, exits the VM.
 */
public class SwingApplication extends SwingFrame implements ILauncher
{
	/** the parameters. */
	private final Map<String, String> parameters = new HashMap<String, String>();

	/** the objects put by the host. */
	private final Map<String, Object> objects = new HashMap<String, Object>();

	/** the threads started for the application. */
	private final List<Thread> threads = new ArrayList<Thread>();

	/** the UI launcher. */
	private UILauncher uiLauncher;

	/** the application. */
	private IApplication application;

	/** the locale. */
	private Locale locale = Locale.getDefault();

	/** the time zone. */
	private TimeZone timeZone = TimeZone.getDefault();

	/** the translation. */
	private TranslationMap translation;

	/** whether the VM exits when the frame is disposed. */
	private boolean systemExitOnDispose = true;

	/** the bounds before full screen. */
	private Rectangle normalBounds;

	/** whether the application was destroyed. */
	private boolean destroyed;

	/**
	 * Creates the launcher frame; the application is started with {@link #startup(String, String, String[])}.
	 */
	public SwingApplication()
	{
		super(new JFrame());

		setFactory(UIFactoryManager.getFactoryInstance(SwingFactory.class));

		// A border layout lets add place a component that has no constraint in the centre.
		setLayout(new SwingBorderLayout());
	}

	/**
	 * Starts an application: <code>SwingApplication &lt;application class&gt; [&lt;configuration&gt;] [name=value ...]</code>.
	 * The system property <code>SwingApplication.class.name</code> names another launcher class.
	 *
	 * @param pArgs the arguments
	 */
	public static void main(String[] pArgs)
	{
		// Without an application class nothing is started and no frame is created.
		if (pArgs.length < 1)
		{
			System.err.println("Usage: SwingApplication <application class> [<configuration xml>] [name=value ...]");
			return;
		}

		// Construction of the launcher and the whole startup run on the event dispatch thread.
		SwingUtilities.invokeLater(() ->
		{
			try
			{
				// The property lets this main launch a subclass. That class needs a no-argument
				// constructor and must extend SwingApplication, or the cast fails.
				String launcherClass = System.getProperty("SwingApplication.class.name", SwingApplication.class.getName());

				SwingApplication launcher = (SwingApplication)Class.forName(launcherClass).getDeclaredConstructor().newInstance();

				// The second argument is the configuration only if it has no '='. For example,
				// "App app.xml a=1" gives config app.xml and params [a=1], while "App a=1" gives
				// no config and params [a=1].
				String config = pArgs.length > 1 && pArgs[1].indexOf('=') < 0 ? pArgs[1] : null;

				List<String> params = new ArrayList<String>();

				// Parameters start right after the configuration, or right after the class name
				// when there is none.
				for (int i = config == null ? 1 : 2; i < pArgs.length; i++)
				{
					params.add(pArgs[i]);
				}

				launcher.startup(pArgs[0], config, params.toArray(new String[params.size()]));
			}
			catch (Throwable th)
			{
				// Any startup failure, including one from the application's constructor, is
				// printed and shown in a dialog when a display exists, and ends the VM with status
				// 1.
				th.printStackTrace();

				if (!GraphicsEnvironment.isHeadless())
				{
					JOptionPane.showMessageDialog(null, String.valueOf(th), "Startup failed", JOptionPane.ERROR_MESSAGE);
				}

				System.exit(1);
			}
		});
	}

	/**
	 * Starts the application in this frame.
	 *
	 * @param pApplicationClassName the class of the application
	 * @param pConfig the configuration: a class path resource or file, or <code>null</code> or empty for none
	 * @param pParams the parameters as <code>name=value</code>
	 * @throws Throwable if the application can not be created
	 */
	public void startup(String pApplicationClassName, String pConfig, String[] pParams) throws Throwable
	{
		// The configuration is read first so that command line parameters set afterwards override
		// its values.
		if (pConfig != null && pConfig.length() > 0)
		{
			readConfiguration(pConfig);
		}

		if (pParams != null)
		{
			for (String param : pParams)
			{
				// Entries without '=' or starting with '=' (pos 0, an empty name) are skipped. For
				// example, "Application.title= My App " sets Application.title to " My App ": only
				// the name is trimmed, not the value.
				int pos = param == null ? -1 : param.indexOf('=');

				if (pos > 0)
				{
					setParameter(param.substring(0, pos).trim(), param.substring(pos + 1));
				}
			}
		}

		// The look and feel is set before the application builds any UI, so its components use it.
		applyLookAndFeel(getParameter("Application.LookAndFeel"));

		String language = getParameter("Application.language");

		if (language != null && language.length() > 0)
		{
			// Underscores become hyphens so that a tag such as de_AT parses as the language tag
			// de-AT.
			locale = Locale.forLanguageTag(language.replace('_', '-'));
		}

		String title = getParameter("Application.title");

		// The title falls back to the application name. With neither, the frame keeps its current
		// title.
		if (title == null)
		{
			title = getParameter("Application.name");
		}

		if (title != null)
		{
			setTitle(title);
		}

		// From here on uiLauncher is set, which switches putObject and getObject over to its
		// store.
		uiLauncher = createUILauncher(this);

		// the UI launcher's store serves from now on, so the objects put before move there
		synchronized (objects)
		{
			for (Map.Entry<String, Object> entry : objects.entrySet())
			{
				uiLauncher.putObject(entry.getKey(), entry.getValue());
			}

			// putObject takes the same lock, so no entry can be added to the local map while the
			// entries are being moved.
			objects.clear();
		}

		// The context class loader is preferred so that classes reachable through a loader set by
		// the host are found. The launcher's own loader is the fallback.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		if (loader == null)
		{
			loader = SwingApplication.class.getClassLoader();
		}

		// The application gets the UI launcher, not this frame, so createApplication looks for a
		// constructor that accepts the UI launcher's type.
		application = createApplication(uiLauncher, loader, pApplicationClassName);

		// the application fills the frame
		uiLauncher.add(application, IBorderLayout.CENTER);

		// Bounds are set after the application is added, so pack can measure its preferred size.
		initBounds();

		setVisible(true);

		// The application is told it is visible only after the frame is shown.
		application.notifyVisible();
	}

	/**
	 * Sets the look and feel by class name; a look and feel that is not available is ignored.
	 *
	 * @param pClassName the look and feel class, or <code>null</code>
	 */
	private void applyLookAndFeel(String pClassName)
	{
		// Blank names count as none, and nothing is changed in headless mode.
		if (pClassName != null && pClassName.trim().length() > 0 && !GraphicsEnvironment.isHeadless())
		{
			try
			{
				UIManager.setLookAndFeel(pClassName.trim());
				// Updates the frame tree that already exists, since it was built with the previous
				// look and feel.
				SwingUtilities.updateComponentTreeUI(resource);
			}
			catch (Exception ex)
			{
				// the current look and feel stays
			}
		}
	}

	/**
	 * Sets the frame bounds: from the system property <code>framebounds</code> (x,y,width,height), from the
	 * parameters <code>Application.width</code> and <code>Application.height</code>, or packed and centered.
	 */
	private void initBounds()
	{
		// For example, -Dframebounds=10,20,1024,768 places the frame at 10,20 with size 1024x768.
		// Any other number of parts, or a part that is not a number, falls through to packing.
		String bounds = System.getProperty("framebounds");

		if (bounds != null)
		{
			String[] parts = bounds.split(",");

			if (parts.length == 4)
			{
				try
				{
					resource.setBounds(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
									   Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
					return;
				}
				catch (NumberFormatException nfe)
				{
					// the default bounds are used
				}
			}
		}

		resource.pack();

		Dimension size = resource.getSize();

		// Each dimension takes the larger of the packed size and the parameter or its default. For
		// example, a packed size of 640x700 with no parameters becomes 800x700.
		size.width = Math.max(size.width, parseInt(getParameter("Application.width"), 800));
		size.height = Math.max(size.height, parseInt(getParameter("Application.height"), 600));

		resource.setSize(size);
		// A null reference component centres the frame on the screen.
		resource.setLocationRelativeTo(null);
	}

	/**
	 * Parses a number.
	 *
	 * @param pValue the text
	 * @param pDefault the default value
	 * @return the number
	 */
	private static int parseInt(String pValue, int pDefault)
	{
		try
		{
			// Trimming lets " 1024 " parse. Null or non-numeric text gives the default.
			return pValue == null ? pDefault : Integer.parseInt(pValue.trim());
		}
		catch (NumberFormatException nfe)
		{
			return pDefault;
		}
	}

	/**
	 * Reads the parameters of an XML configuration: every element with text below the root element is a
	 * parameter named by the element names from below the root, joined by dots.
	 *
	 * @param pConfig a class path resource or a file
	 * @throws Exception if the configuration can not be read
	 */
	protected void readConfiguration(String pConfig) throws Exception
	{
		// The class lookup needs an absolute path and the class loader lookup a relative one,
		// hence the slash added here and stripped again below.
		String path = pConfig.startsWith("/") ? pConfig : "/" + pConfig;

		InputStream in = SwingApplication.class.getResourceAsStream(path);

		ClassLoader context = Thread.currentThread().getContextClassLoader();

		if (in == null && context != null)
		{
			in = context.getResourceAsStream(path.substring(1));
		}

		// The name is tried unchanged as a file path only when neither loader finds it.
		if (in == null)
		{
			File file = new File(pConfig);

			if (!file.exists())
			{
				throw new IOException("Configuration '" + pConfig + "' not found!");
			}

			in = new FileInputStream(file);
		}

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A document with a DOCTYPE is rejected and entity references are not expanded. A
			// parser that lacks this feature makes setFeature throw, and the read fails.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);

			Document doc = factory.newDocumentBuilder().parse(in);

			readParameters(doc.getDocumentElement(), null);
		}
		finally
		{
			// The stream is closed whether parsing succeeds or fails.
			in.close();
		}
	}

	/**
	 * Reads the parameters below an element.
	 *
	 * @param pElement the element
	 * @param pPrefix the name of the element, <code>null</code> for the root
	 */
	private void readParameters(Element pElement, String pPrefix)
	{
		NodeList children = pElement.getChildNodes();

		// Only leaf elements become parameters; an element with child elements only adds its name
		// to the path. For example, <config><Application><name>Demo</name></Application></config>
		// gives Application.name=Demo, and the root name is never part of a key.
		boolean hasElements = false;

		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);

			if (child instanceof Element)
			{
				hasElements = true;

				String name = child.getNodeName();

				readParameters((Element)child, pPrefix == null ? name : pPrefix + "." + name);
			}
		}

		if (!hasElements && pPrefix != null)
		{
			// Attributes are ignored, an empty leaf gives an empty string, and a repeated path
			// keeps the value read last.
			parameters.put(pPrefix, pElement.getTextContent().trim());
		}
	}

	/**
	 * Creates the UI launcher that wraps this launcher for the application.
	 *
	 * @param pLauncher the launcher
	 * @return the UI launcher
	 */
	protected UILauncher createUILauncher(ILauncher pLauncher)
	{
		// Subclasses can override this to supply their own UI launcher.
		return new UILauncher(pLauncher);
	}

	/**
	 * Creates the application with the constructor that takes the launcher.
	 *
	 * @param pLauncher the UI launcher
	 * @param pClassLoader the class loader of the application
	 * @param pClassName the application class
	 * @return the application
	 * @throws Throwable if the application can not be created
	 */
	protected IApplication createApplication(ILauncher pLauncher, ClassLoader pClassLoader, String pClassName) throws Throwable
	{
		// The class is loaded and initialised through the given loader.
		Class<?> clazz = Class.forName(pClassName, true, pClassLoader);

		for (Constructor<?> constructor : clazz.getConstructors())
		{
			Class<?>[] types = constructor.getParameterTypes();

			// The first public one-argument constructor whose parameter type accepts the launcher
			// is used, such as one taking ILauncher or UILauncher. Among several matches the order
			// is that of getConstructors, which is unspecified.
			if (types.length == 1 && types[0].isInstance(pLauncher))
			{
				try
				{
					return (IApplication)constructor.newInstance(pLauncher);
				}
				catch (InvocationTargetException ite)
				{
					// The constructor's own exception is rethrown unwrapped, so callers see the
					// real cause.
					throw ite.getCause();
				}
			}
		}

		throw new NoSuchMethodException(pClassName + " has no public constructor for " + pLauncher.getClass().getName());
	}

	/**
	 * Gets the application.
	 *
	 * @return the application or <code>null</code> before the startup
	 */
	public IApplication getApplication()
	{
		return application;
	}

	/**
	 * Gets the UI launcher that wraps this launcher.
	 *
	 * @return the UI launcher or <code>null</code> before the startup
	 */
	public UILauncher getUILauncher()
	{
		return uiLauncher;
	}

	/**
	 * Puts an object that the application can read: into the UI launcher's store once it exists.
	 *
	 * @param pKey the key
	 * @param pObject the object, <code>null</code> to remove it
	 * @return the previous object
	 */
	public Object putObject(String pKey, Object pObject)
	{
		synchronized (objects)
		{
			if (uiLauncher != null)
			{
				return uiLauncher.putObject(pKey, pObject);
			}

			// Before startup a null object removes the entry instead of storing null. Either way
			// the previous value is returned.
			return pObject == null ? objects.remove(pKey) : objects.put(pKey, pObject);
		}
	}

	/**
	 * Gets an object.
	 *
	 * @param pKey the key
	 * @return the object or <code>null</code>
	 */
	public Object getObject(String pKey)
	{
		synchronized (objects)
		{
			return uiLauncher != null ? uiLauncher.getObject(pKey) : objects.get(pKey);
		}
	}

	/**
	 * Gets the translation.
	 *
	 * @return the translation or <code>null</code>
	 */
	public TranslationMap getTranslation()
	{
		return translation;
	}

	/**
	 * Sets the translation.
	 *
	 * @param pTranslation the translation
	 */
	public void setTranslation(TranslationMap pTranslation)
	{
		translation = pTranslation;
	}

	/**
	 * Sets whether the VM exits when the frame is disposed.
	 *
	 * @param pExit <code>true</code> to exit
	 */
	public void setSystemExitOnDispose(boolean pExit)
	{
		systemExitOnDispose = pExit;
	}

	/**
	 * Whether the VM exits when the frame is disposed.
	 *
	 * @return <code>true</code> if it exits
	 */
	public boolean isSystemExitOnDispose()
	{
		return systemExitOnDispose;
	}

	/**
	 * Whether the frame fills the screen.
	 *
	 * @return <code>true</code> in full screen mode
	 */
	public boolean isFullScreen()
	{
		// The graphics configuration is null while the frame is not displayable, in which case
		// only normalBounds can signal full screen.
		GraphicsDevice device = resource.getGraphicsConfiguration() == null ? null : resource.getGraphicsConfiguration().getDevice();

		// normalBounds is set only between entering and leaving full screen through setFullScreen.
		// This also covers the case where the frame was merely stretched over the screen.
		return normalBounds != null || (device != null && device.getFullScreenWindow() == resource);
	}

	/**
	 * Switches the full screen mode: the frame covers the screen of its device, or gets its former bounds.
	 *
	 * @param pFullScreen <code>true</code> for full screen
	 */
	public void setFullScreen(boolean pFullScreen)
	{
		// Asking for the state the frame already has does nothing.
		if (pFullScreen == isFullScreen())
		{
			return;
		}

		// With no graphics configuration yet, the default screen device is used.
		GraphicsDevice device = resource.getGraphicsConfiguration() == null
								? GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
								: resource.getGraphicsConfiguration().getDevice();

		if (pFullScreen)
		{
			// Saved before switching, so that leaving full screen can restore the bounds.
			normalBounds = resource.getBounds();

			if (device.isFullScreenSupported())
			{
				device.setFullScreenWindow(resource);
			}
			else
			{
				// Without exclusive full screen support, the frame is stretched over the bounds of
				// its screen instead.
				resource.setBounds(resource.getGraphicsConfiguration().getBounds());
			}
		}
		else
		{
			// Exclusive mode is released only if this frame holds it.
			if (device.getFullScreenWindow() == resource)
			{
				device.setFullScreenWindow(null);
			}

			if (normalBounds != null)
			{
				resource.setBounds(normalBounds);
			}

			// Cleared so that isFullScreen reports false again.
			normalBounds = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose()
	{
		// The destroyed flag makes notifyDestroy run at most once, even if dispose is called
		// again. A failure in it is reported, but disposal continues.
		if (application != null && !destroyed)
		{
			destroyed = true;

			try
			{
				application.notifyDestroy();
			}
			catch (Throwable th)
			{
				handleException(th);
			}
		}

		// Tracked task threads are interrupted before the frame is disposed.
		cancelPendingThreads();

		super.dispose();

		if (systemExitOnDispose)
		{
			System.exit(0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getParameter(String pName)
	{
		synchronized (parameters)
		{
			// Returns null for a name that was never set or that was removed.
			return parameters.get(pName);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setParameter(String pName, String pValue)
	{
		synchronized (parameters)
		{
			// A null value removes the parameter, so getParameter then returns null.
			if (pValue == null)
			{
				parameters.remove(pName);
			}
			else
			{
				parameters.put(pName, pValue);
			}
		}
	}

	/**
	 * Gets the registry node of the application.
	 *
	 * @return the node
	 */
	private Preferences registry()
	{
		String name = getParameter("Application.name");

		// For example, the Application.name com.demo.App uses the node jvx/com_demo_App under the
		// user root. Without a name, every application shares jvx/application.
		return Preferences.userRoot().node("jvx/" + (name == null ? "application" : name.replace('.', '_')));
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRegistryKey(String pKey)
	{
		// Returns null when the key is not stored.
		return registry().get(pKey, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRegistryKey(String pKey, String pValue)
	{
		Preferences prefs = registry();

		// A null value deletes the key instead of storing it.
		if (pValue == null)
		{
			prefs.remove(pKey);
		}
		else
		{
			prefs.put(pKey, pValue);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getEnvironmentName()
	{
		String name = getParameter("Launcher.environment");

		// Defaults to "desktop" unless the parameter names an environment.
		return name != null ? name : "desktop";
	}

	/**
	 * {@inheritDoc}
	 */
	public Locale getLocale()
	{
		return locale;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocale(Locale pLocale)
	{
		// A null locale resets to the VM default, and the frame's locale follows.
		locale = pLocale == null ? Locale.getDefault() : pLocale;
		resource.setLocale(locale);
	}

	/**
	 * {@inheritDoc}
	 */
	public TimeZone getTimeZone()
	{
		return timeZone;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTimeZone(TimeZone pTimeZone)
	{
		// A null time zone resets to the VM default.
		timeZone = pTimeZone == null ? TimeZone.getDefault() : pTimeZone;
	}

	/**
	 * Runs a task in a thread that {@link #cancelPendingThreads()} interrupts.
	 *
	 * @param pTask the task
	 */
	protected void startThread(Runnable pTask)
	{
		// The thread removes itself when its task ends, normally or by exception, so the list
		// holds only running tasks.
		Thread thread = new Thread(() ->
		{
			try
			{
				pTask.run();
			}
			finally
			{
				synchronized (threads)
				{
					threads.remove(Thread.currentThread());
				}
			}
		}, "SwingApplication task");

		// Daemon threads do not keep the VM alive once the frame is gone.
		thread.setDaemon(true);

		// Registered before start, so a task that ends at once still finds itself to remove, and
		// cancelPendingThreads sees it.
		synchronized (threads)
		{
			threads.add(thread);
		}

		thread.start();
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelPendingThreads()
	{
		synchronized (threads)
		{
			for (Thread thread : threads)
			{
				// Interrupting only sets a flag. A task that ignores it keeps running but is no
				// longer tracked.
				thread.interrupt();
			}

			threads.clear();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void getFileHandle(IFileHandleReceiver pReceiver, String pConfig) throws Throwable
	{
		JFileChooser chooser = new JFileChooser();

		// pConfig serves only as the dialog title here.
		if (pConfig != null && pConfig.length() > 0)
		{
			chooser.setDialogTitle(pConfig);
		}

		// Cancelling the dialog means the receiver is never called.
		if (chooser.showOpenDialog(resource) == JFileChooser.APPROVE_OPTION)
		{
			pReceiver.receiveFileHandle(new FileHandle(chooser.getSelectedFile()));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void showDocument(String pDocumentName, IRectangle pBounds, String pTarget) throws Throwable
	{
		// The name must be a valid URI, or URISyntaxException is thrown. Bounds and target are not
		// used.
		URI uri = new URI(pDocumentName);

		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
		{
			Desktop.getDesktop().browse(uri);
		}
		else
		{
			// Without desktop browse support, the platform's open command is started and not
			// waited for.
			new ProcessBuilder(openCommand(), uri.toString()).start();
		}
	}

	/**
	 * Gets the command that opens documents on this system.
	 *
	 * @return the command
	 */
	private static String openCommand()
	{
		// An os.name starting with "Mac" gives open, one starting with "Windows" gives explorer,
		// and anything else gives xdg-open.
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

		if (os.startsWith("mac"))
		{
			return "open";
		}
		if (os.startsWith("windows"))
		{
			return "explorer";
		}

		return "xdg-open";
	}

	/**
	 * {@inheritDoc}
	 */
	public void showFileHandle(IFileHandle pFileHandle, IRectangle pBounds, String pTarget) throws Throwable
	{
		// Bounds and target are not used; the file opens like any other local file.
		showFileHandle(pFileHandle);
	}

	/**
	 * {@inheritDoc}
	 */
	public void showFileHandle(IFileHandle pFileHandle) throws Throwable
	{
		// Only the last path part of the handle's name is kept, so a/b/report.pdf becomes
		// report.pdf inside the temporary folder.
		String name = pFileHandle.getFileName() == null ? "document" : new File(pFileHandle.getFileName()).getName();

		// A new folder per call, named from nanoTime in base 36, keeps files with the same name
		// apart.
		File dir = new File(System.getProperty("java.io.tmpdir"), "jvx_" + Long.toString(System.nanoTime(), 36));
		dir.mkdirs();

		File file = new File(dir, name);
		// Both are marked for deletion at VM exit. The file is registered first, so it is deleted
		// before its folder, because deleteOnExit works in reverse order of registration.
		file.deleteOnExit();
		dir.deleteOnExit();

		copy(pFileHandle, file);

		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
		{
			Desktop.getDesktop().open(file);
		}
		else
		{
			new ProcessBuilder(openCommand(), file.getAbsolutePath()).start();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveFileHandle(IFileHandle pFileHandle, String pFileName) throws Throwable
	{
		JFileChooser chooser = new JFileChooser();

		// An explicit file name takes precedence over the handle's own, and only its last path
		// part preselects the file in the dialog.
		String name = pFileName != null ? pFileName : pFileHandle.getFileName();

		if (name != null)
		{
			chooser.setSelectedFile(new File(new File(name).getName()));
		}

		if (chooser.showSaveDialog(resource) == JFileChooser.APPROVE_OPTION)
		{
			copy(pFileHandle, chooser.getSelectedFile());
		}
	}

	/**
	 * Copies the content of a file handle into a file.
	 *
	 * @param pFileHandle the file handle
	 * @param pFile the file
	 * @throws IOException if copying fails
	 */
	private static void copy(IFileHandle pFileHandle, File pFile) throws IOException
	{
		try (InputStream in = pFileHandle.getInputStream(); OutputStream out = new FileOutputStream(pFile))
		{
			// Copies until the end of the input; try-with-resources closes both streams, even when
			// the copy fails.
			in.transferTo(out);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void handleException(Throwable pThrowable)
	{
		pThrowable.printStackTrace();

		// No dialog appears when headless or while the frame is not on screen, but the stack trace
		// is printed either way.
		if (!GraphicsEnvironment.isHeadless() && resource.isShowing())
		{
			// Exceptions without a message show their class name instead.
			String message = pThrowable.getMessage() != null ? pThrowable.getMessage() : pThrowable.getClass().getName();

			Runnable show = () -> JOptionPane.showMessageDialog(resource, message, "Error", JOptionPane.ERROR_MESSAGE);

			// Shown at once on the event thread, otherwise queued onto it, since Swing dialogs
			// belong on that thread.
			if (SwingUtilities.isEventDispatchThread())
			{
				show.run();
			}
			else
			{
				SwingUtilities.invokeLater(show);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(IComponent pComponent, Object pConstraints, int pIndex)
	{
		// A missing constraint becomes CENTER under a border layout, so the application added at
		// startup fills the frame. Any other layout gets the constraint unchanged.
		super.add(pComponent, pConstraints == null && getLayout() instanceof IBorderLayout ? IBorderLayout.CENTER : pConstraints, pIndex);
	}
}
