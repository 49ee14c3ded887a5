/*
 * Checks the PDF conversion settings, log levels, JSON formatting and the proxy setup.
 * testSettings creates a fresh PostgreSQL database as repository, starts a local HTTP server on a
 * free port that answers like the converter, logs in as admin and calls the "settings" and
 * "resourceAccess" server objects by name. Afterwards it checks that the values land in the server
 * zone and in LoggerFactory. The finally block undoes everything in reverse order: logger levels,
 * HTTP server, configuration, database. testSaveKeyUnchanged uses Settings directly, without a
 * database or connection, and only needs the zone and licence.
 */
package com.obnodor.visionx.server.object;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.License;
import com.obnodor.visionx.ProductFeature;
import com.sun.net.httpserver.HttpServer;

import jvx.rad.remote.MasterConnection;

/**
 * Tests the admin settings and diagnostics with the calls of the settings page and the
 * logging and JSON dialogs, over the client's connection to the VisionX session: the ToPDF server is
 * checked with <code>convert.rtf</code>, saved and read back, log levels are set and JSON formatted.
 * The ToPDF converter is an outside service; a stand-in HTTP handler in the test answers as it does.
 * Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code> and
 * <code>PGPASSWORD</code> (the repository of the login); skipped without them.
 */
public class SettingsTest
{
	/**
	 * The own ToPDF server is validated (an empty URL gives the placeholder, a converter that answers
	 * no PDF and the placeholder are refused, so is an empty key) and saved, then a key; two loggers get
	 * their levels, JSON is formatted, and the setup's proxy is written into the server config, where the sessions read it.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testSettings() throws Throwable
	{
		// assumeTrue aborts the test as skipped, not failed, when the environment has no database;
		// PGPORT is optional.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		// The URL ends with "/" so a database name can be appended: "postgres" for the
		// administration connection, "j4_settings" for the repository.
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		DBAccess admin = DBAccess.getDBAccess(server + "postgres", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		admin.open();
		// WITH (FORCE) ends sessions still connected, so a database left over from an aborted run
		// is dropped even while in use.
		admin.executeStatement("DROP DATABASE IF EXISTS j4_settings WITH (FORCE)");
		admin.executeStatement("CREATE DATABASE j4_settings");
		
		// the converter answers a PDF, the other path an HTML page
		String[] received = new String[2];
		
		// Port 0 lets the system pick a free port, read back when the converter URL is built;
		// backlog 0 means the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler records the body and Content-Type of the last request in the array, which
		// the lambda may write to because the array reference itself stays final.
		http.createContext("/", exchange ->
		{
			try (InputStream in = exchange.getRequestBody())
			{
				// ISO-8859-1 maps each byte to one char, so the body is kept unchanged whatever
				// encoding the caller used.
				received[0] = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			}
			received[1] = exchange.getRequestHeaders().getFirst("Content-Type");
			
			// Only a path ending in "/Convert" gets an answer that starts like a PDF; every other
			// path gets HTML. This is how the "/Other" URL below is refused even though the server
			// answers 200.
			byte[] answer = (exchange.getRequestURI().getPath().endsWith("/Convert") ? "%PDF-1.4\n%%EOF\n" : "<html></html>").getBytes(StandardCharsets.ISO_8859_1);
			
			// The length is known up front, so the response is sent with a fixed Content-Length.
			exchange.sendResponseHeaders(200, answer.length);
			
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(answer);
			}
		});
		http.start();
		
		// The path ends in "/Convert", the one path the handler answers with PDF bytes.
		String converter = "http://127.0.0.1:" + http.getAddress().getPort() + "/toPDF/services/Convert";
		
		String[] loggers = {"com.obnodor.rad.persist.jdbc.DBAccess", "com.obnodor.visionx.server.ant.AntRunner"};
		// Logger levels are global to the JVM, so the current ones are kept here and set back in
		// the finally block.
		LogLevel[] levels = {LoggerFactory.getLevel(loggers[0]), LoggerFactory.getLevel(loggers[1])};
		
		try
		{
			// The zone must exist before the licence and the repository are set up; PdfReporting
			// is licensed alongside Development for the PDF settings.
			GatePassed.installZone();
			GatePassed.license(ProductFeature.Development, ProductFeature.PdfReporting);
			
			// The repository tables are created in the new database, then the configuration is
			// pointed at it; connect below needs both.
			Database.createVisionXAnsi(server + "j4_settings", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			GatePassed.useDatabase(server + "j4_settings", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			
			MasterConnection con = GatePassed.connect("admin", "admin");
			
			try
			{
				// Nothing is stored yet, so the default URL comes back with a null key, and
				// isToPDFConfigured is false: the default URL alone doesn't count as configured.
				assertArrayEquals(new String[] {Settings.DEFAULT_TOPDF_SERVER, null}, (String[])con.call("settings", "getToPDFConfiguration"));
				assertEquals(Boolean.FALSE, con.call("settings", "isToPDFConfigured"));
				
				// The cast to Object makes null a single argument instead of a null varargs array;
				// a null URL is answered with the default URL.
				assertEquals(Settings.DEFAULT_TOPDF_SERVER, con.call("settings", "validateToPDFUrl", (Object)null));
				// A valid URL gives null, and the handler shows that validation really posted an
				// RTF document as application/rtf.
				assertNull(con.call("settings", "validateToPDFUrl", converter));
				assertTrue(received[0].startsWith("{\\rtf") && "application/rtf".equals(received[1]), received[1]);
				
				// Both the default URL and a path that answers HTML are refused with the same
				// message.
				for (String url : new String[] {Settings.DEFAULT_TOPDF_SERVER, converter.replace("/Convert", "/Other")})
				{
					assertEquals("Invalid PDF server!", assertThrows(Exception.class, () -> con.call("settings", "validateToPDFUrl", url)).getMessage());
				}
				
				// An empty key is refused.
				assertEquals("Invalid PDF key!", assertThrows(Exception.class, () -> con.call("settings", "validateToPDFAuthkey", "")).getMessage());
				
				// Saving a URL with a null key writes the URL into the server zone, where the next
				// assertion reads it.
				con.call("settings", "setToPDFConfiguration", converter, null);
				
				assertEquals(converter, Configuration.getServerZone().getProperty("/server/topdf/url"));
				assertArrayEquals(new String[] {converter, null}, (String[])con.call("settings", "getToPDFConfiguration"));
				assertEquals(Boolean.TRUE, con.call("settings", "isToPDFConfigured"));
				
				// A null URL with a key keeps the key, and the URL falls back to the default, as
				// the next assertion shows.
				con.call("settings", "setToPDFConfiguration", null, "key-2");
				
				assertArrayEquals(new String[] {Settings.DEFAULT_TOPDF_SERVER, "key-2"}, (String[])con.call("settings", "getToPDFConfiguration"));
				
				// Both loggers are sent in one map, logger name to level.
				Map<String, LogLevel> logLevels = new HashMap<String, LogLevel>();
				logLevels.put(loggers[0], LogLevel.DEBUG);
				logLevels.put(loggers[1], LogLevel.ALL);
				
				// The session runs in the same JVM, so the new levels are visible through
				// LoggerFactory right after the call.
				con.call("resourceAccess", "setLogLevel", logLevels);
				
				assertEquals(LogLevel.DEBUG, LoggerFactory.getLevel(loggers[0]));
				assertEquals(LogLevel.ALL, LoggerFactory.getLevel(loggers[1]));
				
				// The result is indented by two spaces with " : " between name and value; carriage
				// returns are removed so the comparison doesn't depend on the platform's line
				// separator.
				assertEquals("{\n  \"a\" : 1,\n  \"b\" : [ 1, 2 ]\n}", ((String)con.call("resourceAccess", "formatJson", "{\"a\":1,\"b\":[1,2]}")).replace("\r", ""));
				// Text that isn't complete JSON comes back unchanged instead of raising an error.
				assertEquals("{\"a\":", con.call("resourceAccess", "formatJson", "{\"a\":"));
			}
			finally
			{
				// The connection is closed before the proxy part, which goes through License
				// directly and needs no session.
				con.close();
			}
			
			// the setup's proxy page, through the administration of the life-cycle object License
			new License().getAdministration().setProxy(Boolean.TRUE, "proxy.example", BigDecimal.valueOf(3128), "anna", "secret");
			
			// Only the stored flags and the host and port are compared. The port given as
			// BigDecimal 3128 is stored as the text "3128", and for the password only the secure
			// marker is checked, not its value.
			assertEquals("true", Configuration.getServerZone().getProperty("/server/http/proxy/enabled"));
			assertEquals("proxy.example", Configuration.getServerZone().getProperty("/server/http/proxy/host"));
			assertEquals("3128", Configuration.getServerZone().getProperty("/server/http/proxy/port"));
			assertEquals("true", Configuration.getServerZone().getProperty("/server/http/proxy/password/secure"));
			
			// the sessions and deployments read it through the VisionX zone
			assertEquals("proxy.example", Configuration.getApplicationZone("visionx").getProperty("/application/http/proxy/host"));
		}
		finally
		{
			// The saved levels go back first, so a failure in the later cleanup steps still leaves
			// the loggers as they were.
			LoggerFactory.setLevel(loggers[0], levels[0]);
			LoggerFactory.setLevel(loggers[1], levels[1]);
			
			// stop(0) closes the server without waiting for open exchanges.
			http.stop(0);
			
			// The configuration is restored before the database is dropped, so it no longer points
			// at j4_settings.
			GatePassed.restore();
			
			// FORCE also ends the connections the session pool may still hold to the repository.
			admin.executeStatement("DROP DATABASE IF EXISTS j4_settings WITH (FORCE)");
			admin.close();
		}
	}
	
	/**
	 * A stored ToPDF key, read back with the placeholder URL and saved unchanged, stays stored.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testSaveKeyUnchanged() throws Throwable
	{
		// Needs no database: Settings is created directly and only reads and writes the zone's
		// configuration.
		try
		{
			GatePassed.installZone();
			GatePassed.license(ProductFeature.Development, ProductFeature.PdfReporting);
			
			Settings settings = new Settings();
			// A null URL stores only the key, leaving the URL at its default.
			settings.setToPDFConfiguration(null, "key-3");
			
			// Reading back gives the default URL in slot 0 and the key in slot 1, just as a
			// settings page would show and save them.
			String[] config = settings.getToPDFConfiguration();
			// Saving the default URL with the stored key must not clear the key.
			settings.setToPDFConfiguration(config[0], config[1]);
			
			assertArrayEquals(new String[] {Settings.DEFAULT_TOPDF_SERVER, "key-3"}, settings.getToPDFConfiguration());
		}
		finally
		{
			GatePassed.restore();
		}
	}
	
}	// SettingsTest
