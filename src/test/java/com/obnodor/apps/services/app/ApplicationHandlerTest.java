/*
 * Writes a temporary configuration with one application, whose security manager accepts any user
 * with the expected password and grants the nested import screen, then runs that application
 * without a visible UI. One path uses the handler directly: login, openScreen, callImport with a
 * named stream, callSave with an action name, and checkError to raise whatever error the screen
 * reported, with destroy ending the session. The other path sends whole requests to the
 * data-import service and reads status and messages from the responses. The system property, the
 * configuration and the static list of imported files are shared, so they are set or cleared
 * before use and restored afterwards.
 */
package com.obnodor.apps.services.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.server.object.DBWorkScreenAccessController;
import com.obnodor.apps.services.imp.DataImportRequest;
import com.obnodor.apps.services.imp.DataImportResponse;
import com.obnodor.apps.services.imp.ScreenDataImportImpl;
import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.server.security.IAccessController;
import com.obnodor.util.type.FileUtil;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.server.ISession;
import jvx.rad.util.ExceptionHandler;

/**
 * Tests running an application headless for the data-import service: {@link ApplicationHandler}
 * logs in, opens a screen, hands it a file through its import action and calls its save action.
 */
public class ApplicationHandlerTest
{
	/** the application name. */
	private static final String APP = "importtest";
	
	/** the previous configuration directory. */
	private static String previousBaseDir;
	
	/**
	 * Creates the configuration of the test application.
	 * 
	 * @throws Exception if it can not be written
	 */
	@BeforeAll
	public static void setUpConfig() throws Exception
	{
		// A fresh temporary directory per run keeps this application apart from any other
		// configuration on the machine.
		Path baseDir = Files.createTempDirectory("rad");
		
		// The folder name matches APP, the application name the handler and the requests are
		// created with.
		File fiApp = new File(baseDir.toFile(), "apps/" + APP);
		fiApp.mkdirs();
		
		// getName gives the binary name of the nested security manager (with $), which is the form
		// a class loader resolves; GenericBean is the master session's life-cycle object.
		String sConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				         + "<application>\n"
				         + "  <securitymanager><class>" + TestSecurityManager.class.getName() + "</class></securitymanager>\n"
				         + "  <lifecycle><mastersession>" + GenericBean.class.getName() + "</mastersession></lifecycle>\n"
				         + "</application>\n";
		
		Files.write(new File(fiApp, "config.xml").toPath(), sConfig.getBytes(StandardCharsets.UTF_8));
		
		// Kept so tearDownConfig can put it back; it is null when the property was not set before.
		previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", baseDir.toString());
		
		// Called after switching the property so that later lookups start from the new directory
		// and not from anything read before.
		Configuration.cleanup();
	}
	
	/**
	 * Restores the configuration directory.
	 */
	@AfterAll
	public static void tearDownConfig()
	{
		// System.setProperty rejects a null value, so the property is cleared when it was not set
		// before.
		if (previousBaseDir == null)
		{
			System.clearProperty("Configuration.basedir");
		}
		else
		{
			System.setProperty("Configuration.basedir", previousBaseDir);
		}
		
		// Called again so that classes run later do not read the temporary application.
		Configuration.cleanup();
	}
	
	/**
	 * A wrong password is refused with an error; after the login the screen gets the file of the
	 * request in its import action, and its save action runs.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testImportIntoScreen() throws Throwable
	{
		ApplicationHandler handler = new ApplicationHandler(new ScreenDataImportImpl(), APP);
		
		try
		{
			// A refused login returns false instead of throwing; its error is kept and raised only
			// by checkError.
			assertFalse(handler.login("anna", "wrong"));
			assertThrows(Exception.class, handler::checkError);
			// The same handler can log in again after a failed attempt.
			assertTrue(handler.login("anna", "secret"));
			
			// openScreen takes the class name, the same name the access controller grants, and
			// returns the screen instance, so the test can read its private field afterwards.
			ImportWorkScreen screen = (ImportWorkScreen)handler.openScreen(ImportWorkScreen.class.getName());
			
			// The action is called by its name; the stream reaches the screen as the launcher's
			// file handle, which doImport reads together with the file name.
			handler.callImport(screen, "doImport", "orders.csv", new ByteArrayInputStream("1;Pens\n2;Paper".getBytes(StandardCharsets.UTF_8)));
			handler.callSave(screen, "doSave");
			// Checking here shows that neither action left an error behind.
			handler.checkError();
			
			// The saved text shows that name and content reached doImport and that doSave ran
			// afterwards on the same screen instance.
			assertEquals("orders.csv: 1;Pens\n2;Paper", screen.saved);
		}
		finally
		{
			// destroy in finally ends the session even when an assertion fails.
			handler.destroy();
		}
	}
	
	/**
	 * An error without a message text that the screen shows is reported by checkError as that
	 * error, not as a failure of the check.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testErrorWithoutMessage() throws Throwable
	{
		ApplicationHandler handler = new ApplicationHandler(new ScreenDataImportImpl(), APP);
		
		try
		{
			assertTrue(handler.login("anna", "secret"));
			
			ImportWorkScreen screen = (ImportWorkScreen)handler.openScreen(ImportWorkScreen.class.getName());
			
			// callSave is used here only to run an action by its name; the action reports its
			// error through ExceptionHandler.show instead of throwing.
			handler.callSave(screen, "doShowErrorWithoutMessage");
			
			Exception error = assertThrows(Exception.class, handler::checkError);
			
			// With no message text, the error comes back as a plain Exception whose message is the
			// class name of the original error.
			assertEquals(Exception.class, error.getClass());
			assertEquals(IllegalStateException.class.getName(), error.getMessage());
		}
		finally
		{
			handler.destroy();
		}
	}
	
	/**
	 * Two requests of the data-import service in a row on one thread both import their file: the
	 * first, whose screen throws when it saves, answers with the screen's error, the second saves.
	 * A third with a wrong password answers with the login's error.
	 * As in a server, they run on a worker thread and no global UI factory stands in for the factory
	 * of each request's launcher.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testTwoImportRequestsOnOneThread() throws Throwable
	{
		ScreenDataImportImpl service = new ScreenDataImportImpl();
		
		// A dynamic proxy implements the web service context: getMessageContext returns a second
		// proxy whose methods all answer null, and every other method answers null too.
		WebServiceContext context = (WebServiceContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebServiceContext.class}, 
			(pProxy, pMethod, pArgs) -> "getMessageContext".equals(pMethod.getName()) 
				? Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MessageContext.class}, (pCtxProxy, pCtxMethod, pCtxArgs) -> null) 
				: null);
		
		// wsCtxt is private, so it is set by reflection before any request is handled.
		Field field = ScreenDataImportImpl.class.getDeclaredField("wsCtxt");
		field.setAccessible(true);
		field.set(service, context);
		
		Field fieldFactory = UIFactoryManager.class.getDeclaredField("globalFactory");
		fieldFactory.setAccessible(true);
		
		// The current global factory is kept so that the finally block below can restore it for
		// other tests.
		Object globalFactory = fieldFactory.get(null);
		fieldFactory.set(null, null);
		
		// importedFiles is static and collects across screens and tests, so it is emptied to make
		// the list comparison below exact.
		ImportWorkScreen.importedFiles.clear();
		
		DataImportResponse[] responses = new DataImportResponse[3];
		
		// Only the password differs from a normal request.
		DataImportRequest refused = createRequest("doSave", "orders3.csv", "3;Ink");
		refused.setPassword("wrong");
		
		// The worker thread writes the responses into the array; join makes these writes visible
		// to the test thread afterwards.
		Thread thread = new Thread(() -> 
		{
			responses[0] = service.doImport(createRequest("doFailingSave", "orders.csv", "1;Pens"));
			responses[1] = service.doImport(createRequest("doSave", "orders2.csv", "2;Paper"));
			responses[2] = service.doImport(refused);
		});
		
		try
		{
			thread.start();
			// If the join times out, the responses stay null and the assertions below fail with a
			// NullPointerException instead of hanging.
			thread.join(60000);
		}
		finally
		{
			// Restored in finally even when starting or joining the thread fails.
			fieldFactory.set(null, globalFactory);
		}
		
		// The expected values show status 1 for a failed request and 0 for a successful one, with
		// the failing save's exception message as the only message.
		assertEquals(1, responses[0].getStatus());
		assertEquals("[Order 1 has no customer!]", responses[0].getMessages().toString());
		
		// The messages are the assertion's message, so a failure shows why the second request did
		// not succeed.
		assertEquals(0, responses[1].getStatus(), responses[1].getMessages().toString());
		// Both files were imported, including the one whose save failed, so the import runs before
		// the save and the failed request did not stop the next one.
		assertEquals("[orders.csv: 1;Pens, orders2.csv: 2;Paper]", ImportWorkScreen.importedFiles.toString());
		
		assertEquals(1, responses[2].getStatus());
		// The security manager's exception text comes back as the response message.
		assertEquals("[Invalid user or password!]", responses[2].getMessages().toString());
	}
	
	/**
	 * Creates a data-import request of anna for {@link ImportWorkScreen}.
	 * 
	 * @param pSaveAction the save action
	 * @param pFileName the file name
	 * @param pContent the file content
	 * @return the request
	 */
	private static DataImportRequest createRequest(String pSaveAction, String pFileName, String pContent)
	{
		DataImportRequest request = new DataImportRequest();
		request.setApplicationName(APP);
		request.setUserName("anna");
		request.setPassword("secret");
		request.setScreenName(ImportWorkScreen.class.getName());
		request.setImportAction("doImport");
		request.setSaveAction(pSaveAction);
		request.setFileName(pFileName);
		// The data source makes a new stream on each getInputStream call, so the content can be
		// read more than once; writing is not supported.
		request.setDataHandler(new DataHandler(new DataSource()
		{
			public InputStream getInputStream()
			{
				return new ByteArrayInputStream(pContent.getBytes(StandardCharsets.UTF_8));
			}
			
			public OutputStream getOutputStream()
			{
				throw new UnsupportedOperationException();
			}
			
			public String getContentType()
			{
				return "text/csv";
			}
			
			public String getName()
			{
				return pFileName;
			}
		}));
		
		return request;
	}
	
	/**
	 * A screen of the application, with an import and a save action.
	 */
	public static class ImportWorkScreen extends RemoteWorkScreen
	{
		/** the imported content. */
		private String imported;
		
		/** the saved content. */
		private String saved;
		
		/** the contents imported by all screens. */
		private static List<String> importedFiles = new ArrayList<String>();
		
		/**
		 * Creates the screen.
		 * 
		 * @param pApplication the application
		 * @param pConnection the connection of the screen
		 * @param pParameter the parameters
		 * @throws Exception if it can't be created
		 */
		public ImportWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameter) throws Exception
		{
			super(pApplication, pConnection, pParameter);
		}
		
		/**
		 * Reads the file of the launcher.
		 * 
		 * @throws Throwable if the file can't be read
		 */
		public void doImport() throws Throwable
		{
			// The callback gets the file the launcher holds for the request; the result is kept
			// per screen for doSave and in the static list across screens.
			getApplication().getLauncher().getFileHandle(pFileHandle -> 
			{
				imported = pFileHandle.getFileName() + ": " + new String(FileUtil.getContent(pFileHandle.getInputStream()), StandardCharsets.UTF_8);
				importedFiles.add(imported);
			}, null);
		}
		
		/**
		 * Saves the imported content.
		 */
		public void doSave()
		{
			// Copies whatever doImport stored; before any import this is null.
			saved = imported;
		}
		
		/**
		 * Shows an error that has no message text.
		 */
		public void doShowErrorWithoutMessage()
		{
			// The error is shown instead of thrown, which leaves it for the handler's checkError
			// to report.
			ExceptionHandler.show(new IllegalStateException());
		}
		
		/**
		 * Refuses to save the imported content.
		 */
		public void doFailingSave()
		{
			throw new IllegalStateException("Order 1 has no customer!");
		}
	}
	
	/**
	 * The life-cycle object of {@link ImportWorkScreen}.
	 */
	public static class Import extends GenericBean
	{
	}
	
	/**
	 * The security manager of the test application: every user with password secret, allowed to
	 * open {@link ImportWorkScreen}.
	 */
	public static class TestSecurityManager extends AbstractSecurityManager
	{
		/**
		 * {@inheritDoc}
		 */
		public void validateAuthentication(ISession pSession) throws Exception
		{
			// With the constant first, a null password is refused without a NullPointerException;
			// the user name is never checked.
			if (!"secret".equals(pSession.getPassword()))
			{
				throw new SecurityException("Invalid user or password!");
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void changePassword(ISession pSession) throws Exception
		{
			throw new SecurityException("Not allowed!");
		}
		
		/**
		 * {@inheritDoc}
		 */
		public IAccessController getAccessController(ISession pSession) throws Exception
		{
			// A new controller is made on each call and grants only the import screen's class
			// name, the name that openScreen and the requests use.
			DBWorkScreenAccessController controller = new DBWorkScreenAccessController();
			controller.addAccess(ImportWorkScreen.class.getName());
			
			return controller;
		}
	}
	
}	// ApplicationHandlerTest
