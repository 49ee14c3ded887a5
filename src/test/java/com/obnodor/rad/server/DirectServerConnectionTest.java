/*
 * Tests calls into a server through a MasterConnection over DirectServerConnection. setUpConfig
 * writes a temporary configuration directory with one application, whose config names
 * TestSecurityManager and the TestSession life-cycle class. It points Configuration.basedir at
 * that directory and clears the configuration cache; tearDownConfig restores both. A call names an
 * object, which is resolved on the session's life-cycle object (calc comes from getCalc). An
 * action is a method of the life-cycle object itself. TestSecurityManager checks the login and
 * allows only TestScreen for sub sessions, so testErrors can check a refused sub connection.
 */
package com.obnodor.rad.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.server.security.DefaultAccessController;
import com.obnodor.rad.server.security.IAccessController;

import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;

/**
 * Tests calls of server objects through a {@link MasterConnection} over a {@link DirectServerConnection}:
 * the object is found by name in the session's life-cycle object, its method is called, and the result
 * or the error comes back to the caller.
 */
public class DirectServerConnectionTest
{
	/** the configuration directory of the test. */
	private static Path baseDir;
	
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
		// The application testapp is read from apps/testapp/config.xml under the base directory.
		baseDir = Files.createTempDirectory("rad");
		
		File fiApp = new File(baseDir.toFile(), "apps/testapp");
		fiApp.mkdirs();
		
		// getName gives the binary names of the nested classes, with a dollar sign, which can be
		// loaded by name.
		String sConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				         + "<application>\n"
				         + "  <securitymanager><class>" + TestSecurityManager.class.getName() + "</class></securitymanager>\n"
				         + "  <lifecycle><mastersession>" + TestSession.class.getName() + "</mastersession></lifecycle>\n"
				         + "</application>\n";
		
		Files.write(new File(fiApp, "config.xml").toPath(), sConfig.getBytes(StandardCharsets.UTF_8));
		
		// The previous value is kept for tearDownConfig. Null means the property was unset, so it
		// is cleared there rather than set.
		previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", baseDir.toString());
		
		// cleanup drops the cached configuration so that the new base directory is read.
		Configuration.cleanup();
	}
	
	/**
	 * Restores the configuration directory.
	 */
	@AfterAll
	public static void tearDownConfig()
	{
		if (previousBaseDir == null)
		{
			System.clearProperty("Configuration.basedir");
		}
		else
		{
			System.setProperty("Configuration.basedir", previousBaseDir);
		}
		
		Configuration.cleanup();
	}
	
	/**
	 * Creates an open connection of the test user.
	 * 
	 * @param pPassword the password
	 * @return the connection
	 * @throws Throwable if it can not be opened
	 */
	private static MasterConnection open(String pPassword) throws Throwable
	{
		MasterConnection con = new MasterConnection(new DirectServerConnection());
		con.setApplicationName("testapp");
		con.setUserName("admin");
		con.setPassword(pPassword);
		con.setAliveInterval(-1);
		con.open();
		
		return con;
	}
	
	/**
	 * A call reaches the server object by name and its result comes back; an action runs in the
	 * context of the session.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testCall() throws Throwable
	{
		MasterConnection con = open("secret");
		
		try
		{
			assertTrue(con.isOpen());
			assertNotNull(con.getConnectionId());
			
			// add(2, 3) on the object that getCalc supplies returns 5, boxed as Integer.
			assertEquals(Integer.valueOf(5), con.call("calc", "add", Integer.valueOf(2), Integer.valueOf(3)));
			// whoAmI reads the session of the running call from SessionContext, which gives
			// admin@testapp.
			assertEquals("admin@testapp", con.callAction("whoAmI"));
			// The three arguments are passed to the varargs method: 1 + 2 + 3 = 6.
			assertEquals(Integer.valueOf(6), con.call("calc", "sum", Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3)));
			
			// A batch is three parallel arrays. A null object name calls an action on the
			// life-cycle object, and null parameters mean no arguments. The results keep the order
			// of the calls: add(1, 1) gives 2, then whoAmI.
			Object[] results = con.call(new String[] {"calc", null}, new String[] {"add", "whoAmI"}, 
					                    new Object[][] {{Integer.valueOf(1), Integer.valueOf(1)}, null});
			
			assertEquals(Integer.valueOf(2), results[0]);
			assertEquals("admin@testapp", results[1]);
			
			//the authenticated user can't be changed by the client
			con.setUserName("other");
			
			// The session still reports the user who logged in.
			assertEquals("admin@testapp", con.callAction("whoAmI"));
			
			//a sub session reaches the objects of the master session's life-cycle object
			SubConnection sub = con.createSubConnection(TestScreen.class.getName());
			// TestScreen is allowed by the access controller, so this sub connection opens.
			sub.open();
			
			assertEquals(Integer.valueOf(7), sub.call("calc", "add", Integer.valueOf(3), Integer.valueOf(4)));
			assertEquals("screen", sub.callAction("name"));
			
			sub.close();
			
			assertFalse(sub.isOpen());
		}
		finally
		{
			// The master is closed in finally even when an assertion fails, and it reports closed
			// afterwards.
			con.close();
		}
		
		assertFalse(con.isOpen());
	}
	
	/**
	 * Unknown objects and methods, errors of server methods and a wrong login come back as exceptions.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testErrors() throws Throwable
	{
		// validateAuthentication rejects the password, and open passes the SecurityException on to
		// the caller.
		assertThrows(SecurityException.class, () -> open("wrong"));
		
		MasterConnection con = open("secret");
		
		try
		{
			// An unknown object name gives IllegalArgumentException, while an unknown method gives
			// NoSuchMethodException.
			assertThrows(IllegalArgumentException.class, () -> con.call("unknown", "add", Integer.valueOf(1), Integer.valueOf(2)));
			assertThrows(NoSuchMethodException.class, () -> con.call("calc", "unknown"));
			assertThrows(NoSuchMethodException.class, () -> con.callAction("unknown"));
			
			// The exception thrown by the server method comes back with its own type and message.
			IllegalStateException ise = assertThrows(IllegalStateException.class, () -> con.call("calc", "fail", "broken"));
			assertEquals("broken", ise.getMessage());
			
			//life-cycle objects the access controller does not allow are refused
			SubConnection sub = con.createSubConnection(TestSession.class.getName());
			
			// TestSession is not on the controller's list, so opening it as a sub session is
			// refused.
			assertThrows(SecurityException.class, () -> sub.open());
			
			//the connection stays usable
			assertEquals(Integer.valueOf(3), con.call("calc", "add", Integer.valueOf(1), Integer.valueOf(2)));
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * A server object of the test.
	 */
	public static class Calc
	{
		/**
		 * Adds two numbers.
		 * 
		 * @param pFirst the first number
		 * @param pSecond the second number
		 * @return the sum
		 */
		public int add(int pFirst, int pSecond)
		{
			return pFirst + pSecond;
		}
		
		/**
		 * Adds numbers.
		 * 
		 * @param pValues the numbers
		 * @return the sum
		 */
		public int sum(int... pValues)
		{
			int iSum = 0;
			
			for (int iValue : pValues)
			{
				iSum += iValue;
			}
			
			return iSum;
		}
		
		/**
		 * Fails.
		 * 
		 * @param pMessage the message of the error
		 */
		public void fail(String pMessage)
		{
			throw new IllegalStateException(pMessage);
		}
	}
	
	/**
	 * The life-cycle object of the master session.
	 */
	public static class TestSession extends GenericBean
	{
		/**
		 * Gets the calculator, created once per session.
		 * 
		 * @return the calculator
		 */
		public Calc getCalc()
		{
			// The first call stores the calculator under calc in the bean, so later calls in the
			// same session reuse that instance.
			Calc calc = (Calc)get("calc");
			
			if (calc == null)
			{
				calc = new Calc();
				
				put("calc", calc);
			}
			
			return calc;
		}
		
		/**
		 * Gets the user and application of the running call.
		 * 
		 * @return user@application
		 */
		public String whoAmI()
		{
			// The current session belongs to the running call, so this method gives a result only
			// inside a server call.
			ISession session = SessionContext.getCurrentSession();
			
			return session.getUserName() + "@" + session.getApplicationName();
		}
	}
	
	/**
	 * The life-cycle object of a sub session.
	 */
	public static class TestScreen extends GenericBean
	{
		/**
		 * Gets the name of the screen.
		 * 
		 * @return the name
		 */
		public String name()
		{
			return "screen";
		}
	}
	
	/**
	 * The security manager of the test application: user admin with password secret, allowed to use
	 * {@link TestScreen}.
	 */
	public static class TestSecurityManager extends AbstractSecurityManager
	{
		/**
		 * {@inheritDoc}
		 */
		public void validateAuthentication(ISession pSession) throws Exception
		{
			// Both the user and the password must match; either mismatch throws.
			if (!"admin".equals(pSession.getUserName()) || !"secret".equals(pSession.getPassword()))
			{
				throw new SecurityException("Invalid user or password!");
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void changePassword(ISession pSession) throws Exception
		{
			// Every password change is refused.
			throw new SecurityException("Not allowed!");
		}
		
		/**
		 * {@inheritDoc}
		 */
		public IAccessController getAccessController(ISession pSession) throws Exception
		{
			// A new controller is built on each call, and TestScreen is its only allowed class.
			DefaultAccessController controller = new DefaultAccessController();
			controller.addAccess(TestScreen.class.getName());
			
			return controller;
		}
	}
	
}	// DirectServerConnectionTest
