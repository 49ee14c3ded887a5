/*
 * Tests the web UI of generated applications, packed as WARs and run in a separate Tomcat JVM.
 * Each test starts with behindGate and ends with end in a finally block. createApplication writes
 * the schema, user anna, rows and screen sources; pack or the Tomcat manager deploys them;
 * startTomcat launches TomcatMain. browse, open and login drive a headless Chromium through
 * DevTools. Every started process goes into one list so that end can destroy it. The browser
 * scripts return an empty string while their condition is unmet and text once it holds, which is
 * the form waitFor is given throughout.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.startup.HostConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.ui.vaadin.VaadinPageTest.DevTools;
import com.obnodor.visionx.beans.DeployFeature;
import com.obnodor.visionx.server.object.Deployment;

/**
 * Tests the web packages of applications where they are deployed: two new applications, each with a
 * work screen over a table of its database, are packed by {@link Deployment} with the zone's
 * <code>deployment.xml</code> and deployed as WAR into a Tomcat in its own JVM, which has only
 * Tomcat's libraries. Headless Chromium shows each application's web login and, after the login, the
 * screen with its rows. Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>,
 * <code>PGUSER</code>, <code>PGPASSWORD</code> and <code>PGDATABASE</code>; skipped without them or
 * without <code>chromium</code>.
 */
public class WebPackageTest
{
	/** the JDBC URL of the test database. */
	public static final String URL = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
	                                  + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");

	/**
	 * Deploys the WARs of two applications into a Tomcat of its own and logs in to each in the browser;
	 * a source that doesn't compile gets no WAR.
	 * 
	 * @param pTemp a temporary directory
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testWarRunsInTomcat(@TempDir Path pTemp) throws Throwable
	{
		// Both applications go into the same Tomcat and share the one port returned by deploy.
		String[] apps = {"i25_shop", "i25_crm"};
		
		// behindGate skips the test before any schema or process is made when PostgreSQL or
		// Chromium is missing.
		Path home = behindGate();
		String url = URL;
		
		// The list collects the Tomcat process and every Chromium, so the finally block can end
		// all of them.
		List<Process> processes = new ArrayList<Process>();
		
		try
		{
			int port = deploy(pTemp, home, url, processes, apps);
			
			for (String app : apps)
			{
				// HostConfig deploys webapps/<name>.war at /<name>, so the context path is the
				// application name.
				String page = "http://127.0.0.1:" + port + "/" + app + "/web/ui/";
				
				// login asserts the two rows and the bar layout; the page is closed at once
				// because only the login is tested here.
				login(pTemp, processes, page, app).close();
			}
			
			// The source extends a class that exists nowhere, written into i25_crm's server
			// sources after both WARs were deployed.
			Files.writeString(home.resolve("apps/i25_crm/src.server/Broken.java"), 
					          "public class Broken extends Missing\n{\n}\n");
			
			// Packing the broken application must fail with exactly this message, so no WAR is
			// produced.
			assertEquals("Compiler errors!", assertThrows(Exception.class, () -> new Deployment().createWar("i25_crm", new DeployFeature())).getMessage());
		}
		finally
		{
			// end drops both schemas, whether the test passed or failed.
			end(processes, url, apps);
		}
	}
	
	/**
	 * In the web UI of a deployed application, the editors of a screen's form are as wide as their fields and the
	 * insert and delete buttons of its table show their icons; a row inserted with the insert button and typed into
	 * the editors is saved with the tool bar's save button.
	 * 
	 * @param pTemp a temporary directory
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testEditorsAndIcons(@TempDir Path pTemp) throws Throwable
	{
		String app = "i5_items";
		
		Path home = behindGate();
		String url = URL;
		
		List<Process> processes = new ArrayList<Process>();
		
		try
		{
			int port = deploy(pTemp, home, url, processes, app);
			
			// The editor widths in the check below come from createApplication: the third editor
			// has a 300 pixel preferred size. The button check returns '' until both icons have
			// loaded, then whether each image has a visible pixel in its top 16x16 corner and lies
			// horizontally centred within 4 pixels.
			try (DevTools browser = login(pTemp, processes, "http://127.0.0.1:" + port + "/" + app + "/web/ui/", app))
			{
				// the field as wide as its editor: its own width, or the NOTE editor's preferred width
				assertEquals("185,185,300", browser.evaluate("Array.from(document.querySelectorAll('.jvxeditor')).map(e => e.getBoundingClientRect().width == e.firstChild.getBoundingClientRect().width "
				                                             + "? Math.round(e.getBoundingClientRect().width) : 'apart').join(',')"));
				
				// the first two buttons of the screen (the table's insert and delete): an image with a glyph, in the button's middle
				assertEquals("true,true", browser.waitFor("(function() { var b = Array.from(document.querySelectorAll('.jvxinternalframe .v-button')).slice(0, 2); "
				                                          + "if (b.some(e => e.querySelector('img') && !e.querySelector('img').complete)) return ''; "
				                                          + "return b.map(function(e) { var i = e.querySelector('img'); if (!i) return 'none'; "
				                                          + "var g = document.createElement('canvas').getContext('2d'); g.drawImage(i, 0, 0); "
				                                          + "var r = i.getBoundingClientRect(), o = e.getBoundingClientRect(); "
				                                          + "return String(g.getImageData(0, 0, 16, 16).data.some((v, k) => k % 4 == 3 && v > 0) "
				                                          + "&& Math.abs(r.left + r.right - o.left - o.right) < 4); }).join(','); })()"));
				
				// The first button inside the screen's frame is the table's insert button, so a
				// third, empty row appears.
				browser.evaluate("(function() { document.querySelector('.jvxinternalframe .v-button').click(); return ''; })()");
				// String(2 == 3 || '') gives '' and keeps waiting; with three rows it gives
				// "true".
				browser.waitFor("String(document.querySelectorAll('.v-grid-body .v-grid-row').length == 3 || '')");
				
				// The values go to the inputs in order: index 0 is ID, 1 is NAME and 2 is NOTE of
				// the new row.
				String[] values = {"3", app + " three", "typed"};
				
				for (int i = 0; i < values.length; i++)
				{
					// Assigning value alone fires no DOM events, so input, change and blur are
					// dispatched for the UI's listeners to take the text.
					browser.evaluate("(function() { var f = document.querySelectorAll('.jvxeditor input')[" + i + "]; f.focus(); f.value = '" + values[i] 
							         + "'; f.dispatchEvent(new Event('input', {bubbles: true})); f.dispatchEvent(new Event('change', {bubbles: true})); f.blur(); return ''; })()");
				}
				
				// The first tool bar button is the save button.
				browser.evaluate("(function() { document.querySelector('.jvxtoolbar .v-button').click(); return ''; })()");
				
				List<String> rows = null;
				
				// The save is checked in the database, polled up to 100 times at 100 ms, about 10
				// seconds, until three rows exist.
				for (int i = 0; i < 100 && (rows == null || rows.size() < 3); i++)
				{
					Thread.sleep(100);
					
					rows = EditTableWizardTest.query(url, "SELECT id, name, note FROM " + app + ".items ORDER BY id");
				}
				
				// Rows come back as space-joined columns with SQL NULL as "null"; rows 1 and 2 are
				// createApplication's, and their NOTE was never set.
				assertEquals(List.of("1 " + app + " one null", "2 " + app + " two null", "3 " + app + " three typed"), rows);
			}
		}
		finally
		{
			end(processes, url, app);
		}
	}
	
	/**
	 * The web grid shows a choice column by its display values: the screen's NOTE column, with a choice editor
	 * of N/P/D shown as New/Paid/Delivered, shows New and Paid for the two rows; Delivered chosen in the form's editor is
	 * saved as D with the tool bar's save button and shown in the grid as Delivered. The grid shows a date and a number
	 * column in the format of their editors: ORDERED with <code>dd.MM.yyyy</code>, AMOUNT with
	 * <code>#,##0.00</code>, also for the values typed into the form and saved; a third row's empty date is an empty cell. A date
	 * or amount that the editor can't read whole, <code>31.13.2026</code> or <code>12x</code>, is refused with its message and not saved.
	 * 
	 * @param pTemp a temporary directory
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testChoiceColumn(@TempDir Path pTemp) throws Throwable
	{
		String app = "i64_items";
		
		Path home = behindGate();
		
		List<Process> processes = new ArrayList<Process>();
		
		try
		{
			// createApplication leaves items with rows 1 and 2 and an empty NOTE.
			createApplication(home, URL, app);
			// Row 1 gets note N and every other row P; the two new columns start out null.
			GatePassed.execute(URL, "UPDATE " + app + ".items SET note = CASE id WHEN 1 THEN 'N' ELSE 'P' END", "ALTER TABLE " + app + ".items ADD ordered DATE, ADD amount NUMERIC(10, 2)");
			
			// currentSchema lets the unqualified name items resolve to the application's table.
			DBAccess dba = DBAccess.getDBAccess(URL + "?currentSchema=" + app, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			dba.open();
			dba.executeStatement("UPDATE items SET ordered = ?, amount = ? WHERE id = ?", Date.valueOf("2026-03-01"), new BigDecimal("1234.5"), Integer.valueOf(1));
			dba.executeStatement("UPDATE items SET ordered = ?, amount = ? WHERE id = ?", Date.valueOf("2026-04-15"), new BigDecimal("1234.5"), Integer.valueOf(2));
			// Row 3 is inserted after the UPDATE of notes, so its note, date and amount all stay
			// null.
			dba.executeStatement("INSERT INTO items (id) VALUES (?)", Integer.valueOf(3));
			dba.close();
			
			Path screen = home.resolve("apps/" + app + "/src.client/com/example/" + app + "/screens/ItemsWorkScreen.java");
			// The screen source is patched by plain text. After items.open() the three cell
			// editors are set, and the editor column list grows from ID, NAME, NOTE to five
			// columns. Both search strings must match what createApplication writes; otherwise
			// replace changes nothing and the checks below fail.
			Files.writeString(screen, Files.readString(screen).replace("items.open();", "items.open();\n\t\titems.getRowDefinition().getColumnDefinition(\"NOTE\").getDataType().setCellEditor("
			                  + "new com.obnodor.rad.genui.celleditor.UIEnumCellEditor(new Object[] {\"N\", \"P\", \"D\"}, new String[] {\"New\", \"Paid\", \"Delivered\"}));"
			                  + "\n\t\titems.getRowDefinition().getColumnDefinition(\"ORDERED\").getDataType().setCellEditor(new jvx.rad.genui.celleditor.UIDateCellEditor(\"dd.MM.yyyy\"));"
			                  + "\n\t\titems.getRowDefinition().getColumnDefinition(\"AMOUNT\").getDataType().setCellEditor(new jvx.rad.genui.celleditor.UINumberCellEditor(\"#,##0.00\"));")
			                  .replace("\"NOTE\"}", "\"NOTE\", \"ORDERED\", \"AMOUNT\"}"));
			// This packs the WAR only; the Tomcat is started below, without the manager.
			pack(pTemp, app);
			
			// NOTE, ORDERED and AMOUNT of each row; the amounts in the format of the server's locale
			String notes = "Array.from(document.querySelectorAll('.v-grid-body .v-grid-row')).map(r => Array.from(r.children).slice(-3).map(c => c.textContent).join(' ')).join('|')";
			// DecimalFormat uses this JVM's default locale, giving for example "1,234.50" in
			// English or "1.234,50" in German. The Tomcat JVM is started without locale options,
			// so it is expected to format the same way.
			String amount = new DecimalFormat("#,##0.00").format(1234.5);
			
			try (DevTools browser = open(pTemp, processes, "http://127.0.0.1:" + startTomcat(pTemp, processes, false) + "/" + app + "/web/ui/", "?Application.HomeScreen=com.example." + app + ".screens.ItemsWorkScreen"))
			{
				// Each row shows its last three cells joined by spaces, so the empty third row
				// reads as two spaces.
				assertEquals("New 01.03.2026 " + amount + "|Paid 15.04.2026 " + amount + "|  ", browser.waitFor(notes));
				
				// Delivered chosen in the first row's editor, a date and an amount typed, then the tool bar's save button
				browser.evaluate("(function() { document.querySelectorAll('.jvxeditor')[2].querySelector('.v-filterselect-button').click(); return ''; })()");
				// Editor 2 is NOTE, after ID and NAME. The click sits inside the waited script, so
				// it is retried until the popup lists Delivered.
				browser.waitFor("(function() { var i = Array.from(document.querySelectorAll('.v-filterselect-suggestpopup .gwt-MenuItem')).find(e => e.textContent == 'Delivered'); "
				                + "if (i) i.click(); return i ? 'clicked' : ''; })()");
				// The input shows the display text Delivered, not the stored value D.
				browser.waitFor("document.querySelectorAll('.jvxeditor')[2].querySelector('input').value == 'Delivered' ? 'chosen' : ''");
				
				// first a date and an amount that their editors can't read whole: each refused with the editor's message, the save button too, which saves nothing
				String[] values = {"31.13.2026", "12x", "24.12.2026", "7"};
				
				// The index i % 2 + 3 alternates between the ORDERED editor (3) and the AMOUNT
				// editor (4). So i=0 types "31.13.2026" into the date, i=1 "12x" into the amount,
				// i=2 "24.12.2026" and i=3 "7".
				for (int i = 0; i < values.length; i++)
				{
					// The save is clicked once, before the valid values are typed, while the date
					// editor still holds the refused text. The save fails with the date's message,
					// and the database still holds the original rows: not even the chosen D is
					// written.
					if (i == 2)
					{
						browser.evaluate("(function() { document.querySelector('.jvxtoolbar .v-button').click(); return ''; })()");
						assertEquals("'31.13.2026' is not a date!", closeError(browser, pTemp.resolve("tomcat.log")));
						assertEquals(List.of("N 2026-03-01 1234.50", "P 2026-04-15 1234.50", "null null null"), EditTableWizardTest.query(URL, "SELECT note, ordered, amount FROM " + app + ".items ORDER BY id"));
					}
					
					// The same event sequence as in testEditorsAndIcons hands the typed text to
					// the editor.
					browser.evaluate("(function() { var f = document.querySelectorAll('.jvxeditor input')[" + (i % 2 + 3) + "]; f.focus(); f.value = '" + values[i] 
					                 + "'; f.dispatchEvent(new Event('input', {bubbles: true})); f.dispatchEvent(new Event('change', {bubbles: true})); f.blur(); return ''; })()");
					
					if (i < 2)
					{
						// For i=0 the expected message is "'31.13.2026' is not a date!" and for
						// i=1 "'12x' is not a number!". closeError also checks that the server
						// logged nothing.
						assertEquals("'" + values[i] + "' is not a " + (i == 0 ? "date!" : "number!"), closeError(browser, pTemp.resolve("tomcat.log")));
					}
				}
				
				browser.evaluate("(function() { document.querySelector('.jvxtoolbar .v-button').click(); return ''; })()");
				
				// AMOUNT is NUMERIC(10, 2), so the typed 7 is stored and read back as 7.00.
				List<String> saved = List.of("D 2026-12-24 7.00", "P 2026-04-15 1234.50", "null null null");
				
				// The loop polls up to 100 times at 100 ms; the assertion after it then shows the
				// difference if the rows never matched.
				for (int i = 0; i < 100 && !EditTableWizardTest.query(URL, "SELECT note, ordered, amount FROM " + app + ".items ORDER BY id").equals(saved); i++)
				{
					Thread.sleep(100);
				}
				
				assertEquals(saved, EditTableWizardTest.query(URL, "SELECT note, ordered, amount FROM " + app + ".items ORDER BY id"));
				// The grid now shows Delivered with the date and 7 in the editors' formats, for
				// example "7.00" in an English locale.
				assertEquals("Delivered 24.12.2026 " + new DecimalFormat("#,##0.00").format(7) + "|Paid 15.04.2026 " + amount + "|  ", browser.waitFor(notes));
			}
		}
		finally
		{
			end(processes, URL, app);
		}
	}
	
	/**
	 * Errors of the web UI's actions show the error window with their message, whose OK closes it with nothing in the
	 * server's log: the screen that anna's menu opens, refused by the trial check of the application packed without the
	 * test build's copy, and a new row without its key, refused by the database when it is saved, whose OK stands below
	 * the message.
	 * 
	 * @param pTemp a temporary directory
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testErrorWindow(@TempDir Path pTemp) throws Throwable
	{
		String app = "i45_items";
		
		Path home = behindGate();
		String url = URL;
		
		List<Process> processes = new ArrayList<Process>();
		
		try
		{
			// The properly packed i45_items is deployed first; the trial copy below joins the same
			// running Tomcat.
			int port = deploy(pTemp, home, url, processes, app);
			
			// This creates the menu tables and puts ItemsWorkScreen under Data as entry 1 with the
			// text Items.
			addToMenu(url, app, 1, "ItemsWorkScreen", "Items");
			
			DeployFeature feature = new DeployFeature();
			feature.setHtml5(true);
			
			// The second WAR is not passed through trialPassed, so it keeps the packed screen
			// superclass and hits the trial check. Files.copy refuses an existing target, so the
			// name must be new in webapps.
			try (InputStream war = new Deployment().createWar(app, feature).getInputStream())
			{
				Files.copy(war, pTemp.resolve("tomcat/webapps/i45_trial.war"));
			}
			
			Path log = pTemp.resolve("tomcat.log");
			
			// The empty query opens no home screen, so the screen has to be reached through the
			// menu.
			try (DevTools browser = open(pTemp, processes, "http://127.0.0.1:" + port + "/i45_trial/web/ui/", ""))
			{
				for (String item : new String[] {"Data", "Items"})
				{
					// The item is matched by the end of its text, and the click is retried inside
					// the waited script until the item exists.
					browser.waitFor("(function() { var i = Array.from(document.querySelectorAll('.v-menubar-menuitem')).find(e => e.textContent.endsWith('" + item + "')); "
					                + "if (i) i.click(); return i ? 'clicked' : ''; })()");
				}
				
				// closeError asserts that closing the window adds nothing to the log; the refusal
				// itself was logged before.
				String message = closeError(browser, log);
				
				// The server log must name the SecurityException with the message shown; the
				// message is also the failure text.
				assertTrue(Files.readString(log).contains("SecurityException: " + message), message);
			}
			
			try (DevTools browser = login(pTemp, processes, "http://127.0.0.1:" + port + "/" + app + "/web/ui/", app))
			{
				browser.evaluate("(function() { document.querySelector('.jvxinternalframe .v-button').click(); return ''; })()");
				browser.waitFor("String(document.querySelectorAll('.v-grid-body .v-grid-row').length == 3 || '')");
				// The new row has no ID, and items.id is the primary key, so the database refuses
				// the insert when the row is saved.
				browser.evaluate("(function() { document.querySelector('.jvxtoolbar .v-button').click(); return ''; })()");
				
				// the OK button below the message, as the form layout places it
				assertEquals("true", browser.waitFor("(function() { var t = document.querySelector('.jvxmodal textarea'); return t ? String(Array.from(document.querySelectorAll('.jvxmodal .v-button'))"
				                                     + ".find(b => b.textContent == 'OK').getBoundingClientRect().top >= t.getBoundingClientRect().bottom) : ''; })()"));
				// Details shows the errors, with nothing in the server's log
				long before = Files.size(log);
				// The log size is taken just before Details is clicked, so the size check below
				// covers only showing the details.
				browser.evaluate("(function() { Array.from(document.querySelectorAll('.jvxmodal .v-button')).find(b => b.textContent == 'Details').click(); return ''; })()");
				// Details opens a second textarea, and the wait lasts until it holds an exception
				// text.
				browser.waitFor("(function() { var t = document.querySelectorAll('.jvxmodal textarea'); return t.length > 1 && t[1].value.includes('Exception') ? 'shown' : ''; })()");
				assertEquals(before, Files.size(log));
				// The window's message is the failed insert, and OK closes it with nothing more in
				// the log.
				assertEquals("Insert into items failed!", closeError(browser, log));
			}
		}
		finally
		{
			end(processes, url, app);
		}
	}
	
	/**
	 * An application whose name has capitals, deployed through the Tomcat's manager by the deploy wizard's Tomcat step
	 * at the path the wizard proposes (the lower-cased name) and at another path, logs in and shows its screen's rows
	 * at each path.
	 * 
	 * @param pTemp a temporary directory
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testApplicationNameAtAnyPath(@TempDir Path pTemp) throws Throwable
	{
		String app = "I34Shop";
		
		Path home = behindGate();
		String url = URL;
		
		// No WAR is packed here, so the webapps directory is created before Tomcat starts for the
		// manager to deploy into.
		new File(pTemp.toFile(), "tomcat/webapps").mkdirs();
		
		List<Process> processes = new ArrayList<Process>();
		
		try
		{
			// The schema is the lower-cased name i34shop, while the application keeps its
			// capitals.
			createApplication(home, url, app);
			
			int port = startTomcat(pTemp, processes, true);
			
			// The manager answers 401 to a request without credentials once it is up; the poll
			// allows up to 120 tries at 500 ms, one minute.
			for (int i = 0; i < 120 && status("http://127.0.0.1:" + port + "/manager/text/list") != 401; i++)
			{
				Thread.sleep(500);
			}
			
			DeployFeature feature = new DeployFeature();
			feature.setHtml5(true);
			
			// the path that the Tomcat step proposes, and one that the user typed
			for (String path : new String[] {app.toLowerCase(), "/i34other/"})
			{
				// The arguments give the Tomcat version, protocol, host, port, manager path, user,
				// password and the context path under test.
				new Deployment().deployTomcat(app, "9.x", "http", "127.0.0.1", String.valueOf(port), "manager", "deployer", "secret", path, feature);
				
				// All slashes are removed and one is prefixed: "i34shop" becomes "/i34shop" and
				// "/i34other/" becomes "/i34other". This relies on the manager unpacking the WAR
				// at webapps plus that context.
				String context = "/" + path.replace("/", "");
				
				// behind the trial check: the test build's class in the deployed application, which the manager reloads
				trialPassed(pTemp.resolve("tomcat/webapps" + context));
				
				// The reload through the manager's text interface uses Basic credentials of
				// deployer:secret, and its answer starts with "OK" on success.
				HttpURLConnection reload = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/manager/text/reload?path=" + context).openConnection();
				reload.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("deployer:secret".getBytes(StandardCharsets.UTF_8)));
				assertTrue(new String(reload.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("OK"));
				
				// The same login as for the other tests succeeds at each context path.
				login(pTemp, processes, "http://127.0.0.1:" + port + context + "/web/ui/", app).close();
			}
		}
		finally
		{
			end(processes, url, app);
		}
	}
	
	/**
	 * Starts behind the licence gate, as the program stands after its checks passed: a zone, a read licence and the
	 * session with its checked work screens. Skipped without a database or Chromium.
	 * 
	 * @return the zone's base directory
	 * @throws Exception if the zone can't be laid out
	 */
	public static Path behindGate() throws Exception
	{
		// The assumptions mark the test as skipped, not failed, when the variables or the browser
		// are missing.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeTrue(new File("/usr/bin/chromium").canExecute(), "no chromium");
		
		// Compiler classpath mode is set here and cleared again in end.
		Path home = GatePassed.installZone();
		GatePassed.license(ProductFeature.Development, ProductFeature.Installation);
		System.setProperty("visionx.compiler.classpath", "true");
		
		// The session goes into NewApplicationTest's static field, state shared by every test
		// class in this JVM until it is replaced.
		NewApplicationTest.session = GatePassed.session();
		// The work screens object of that session gets its licenseChecked field set to TRUE.
		GatePassed.set(NewApplicationTest.session.getWorkScreens(), "licenseChecked", Boolean.TRUE);
		
		return home;
	}
	
	/**
	 * Ends the processes, drops the applications' database schemas (their lower-cased names) and leaves the gate.
	 * 
	 * @param pProcesses the processes to end
	 * @param pUrl the JDBC URL of the database
	 * @param pApps the application names
	 * @throws Exception if a process can't be waited for or a schema can't be dropped
	 */
	public static void end(List<Process> pProcesses, String pUrl, String... pApps) throws Exception
	{
		// Each process is destroyed and then given up to 10 seconds. waitFor with a timeout
		// returns false instead of throwing, so a slow process doesn't stop the cleanup.
		for (Process process : pProcesses)
		{
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
		}
		
		for (String app : pApps)
		{
			// Schemas are lower-cased as in createApplication, and IF EXISTS lets the names of
			// applications never created pass. CASCADE takes the tables and the view with the
			// schema.
			GatePassed.execute(pUrl, "DROP SCHEMA IF EXISTS " + app.toLowerCase() + " CASCADE");
		}
		
		System.clearProperty("visionx.compiler.classpath");
		GatePassed.restore();
	}
	
	/**
	 * Makes applications, packs each into a WAR behind the trial check and starts a Tomcat that deploys them.
	 * 
	 * @param pTemp the directory of the Tomcat
	 * @param pHome the installation
	 * @param pUrl the JDBC URL of the database
	 * @param pProcesses the processes to end afterwards
	 * @param pApps the application names
	 * @return the Tomcat's port
	 * @throws Exception if an application can't be made or deployed
	 */
	private static int deploy(Path pTemp, Path pHome, String pUrl, List<Process> pProcesses, String... pApps) throws Exception
	{
		// Every WAR lies in webapps before the Tomcat starts, so it is deployed at startup.
		for (String app : pApps)
		{
			createApplication(pHome, pUrl, app);
			pack(pTemp, app);
		}
		
		return startTomcat(pTemp, pProcesses, false);
	}
	
	/**
	 * Packs an application into a WAR behind the trial check, in the webapps of the Tomcat.
	 * 
	 * @param pTemp the directory of the Tomcat
	 * @param pApp the application name
	 * @throws Exception if the application can't be packed
	 */
	private static void pack(Path pTemp, String pApp) throws Exception
	{
		File webapps = pTemp.resolve("tomcat/webapps").toFile();
		webapps.mkdirs();
		
		DeployFeature feature = new DeployFeature();
		feature.setHtml5(true);
		
		// Files.copy without options fails if the WAR already exists, so each name can be packed
		// only once per directory.
		try (InputStream war = new Deployment().createWar(pApp, feature).getInputStream())
		{
			Files.copy(war, new File(webapps, pApp + ".war").toPath());
		}
		
		// The WAR is opened as a zip file system; closing it writes the copied classes back into
		// the archive.
		try (FileSystem war = FileSystems.newFileSystem(new File(webapps, pApp + ".war").toPath()))
		{
			trialPassed(war.getPath("/"));
		}
	}
	
	/**
	 * Makes an application, with a user <code>anna</code> and a screen <code>ItemsWorkScreen</code> that shows the
	 * two rows of the table ITEMS of its database schema (the lower-cased name) in a navigation table, and below it a
	 * form with an editor for each of the table's three columns (the last one 300 pixels wide).
	 * 
	 * @param pHome the installation
	 * @param pUrl the JDBC URL of the database
	 * @param pApp the application name
	 * @throws Exception if the application can't be made
	 */
	public static void createApplication(Path pHome, String pUrl, String pApp) throws Exception
	{
		// PostgreSQL folds unquoted names to lower case anyway; the explicit form is reused for
		// currentSchema and DROP SCHEMA.
		String schema = pApp.toLowerCase();
		
		// The schema is dropped first, so leftovers from an earlier run don't block CREATE.
		GatePassed.execute(pUrl, "DROP SCHEMA IF EXISTS " + schema + " CASCADE", "CREATE SCHEMA " + schema,
				           "CREATE TABLE " + schema + ".users (username VARCHAR(100), password VARCHAR(200))",
				           "CREATE TABLE " + schema + ".v_accessrules (username VARCHAR(100), lifecyclename VARCHAR(200))",
				           "CREATE TABLE " + schema + ".items (id INTEGER PRIMARY KEY, name VARCHAR(100), note VARCHAR(100))");
		
		// currentSchema makes the application's own connection work inside its schema.
		NewApplicationTest.createApplication(pApp, pUrl + "?currentSchema=" + schema, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		NewApplicationTest.addWorkScreen(pApp, "ItemsWorkScreen");
		
		DBAccess dba = DBAccess.getDBAccess(pUrl + "?currentSchema=" + schema, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		// The password is encrypted with the application zone's configuration, so open's login
		// with "secret" matches this row.
		dba.executeStatement("INSERT INTO users VALUES (?, ?)", "anna", 
				             AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone(pApp).getConfig(), "secret"));
		// anna's access rule names the server class Items written below, not the screen.
		dba.executeStatement("INSERT INTO v_accessrules VALUES (?, ?)", "anna", "com.example." + pApp + ".screens.Items");
		// The names become "<app> one" and "<app> two", which login expects joined by '|'.
		dba.executeStatement("INSERT INTO items VALUES (?, ?), (?, ?)", Integer.valueOf(1), pApp + " one", Integer.valueOf(2), pApp + " two");
		dba.close();
		
		// the screen shows the table ITEMS of the application's database
		String pkg = "com.example." + pApp + ".screens";
		Path dir = pHome.resolve("apps/" + pApp);
		
		// Items extends the application's Session and offers getItems, a DBStorage on the schema's
		// items table; the client data book below is named items.
		Files.writeString(dir.resolve("src.server/" + pkg.replace('.', '/') + "/Items.java"), 
				          "package " + pkg + ";\n\npublic class Items extends com.example." + pApp + ".Session\n{\n"
				          + "\tpublic com.obnodor.rad.persist.jdbc.DBStorage getItems() throws Exception\n\t{\n"
				          + "\t\tcom.obnodor.rad.persist.jdbc.DBStorage storage = new com.obnodor.rad.persist.jdbc.DBStorage();\n"
				          + "\t\tstorage.setDBAccess(getDBAccess());\n\t\tstorage.setWritebackTable(\"items\");\n\t\tstorage.open();\n"
				          + "\t\treturn storage;\n\t}\n}\n");
		// The count taken before each add gives the row. The first label is added at count 0 and
		// its editor at count 1, both in row 0; the next label is added at count 2, row 1.
		// Component 5 is therefore the NOTE editor, which gets the 300 pixel width.
		Files.writeString(dir.resolve("src.client/" + pkg.replace('.', '/') + "/ItemsWorkScreen.java"), 
				          "package " + pkg + ";\n\npublic class ItemsWorkScreen extends com.obnodor.apps.projx.screens.DataSourceWorkScreen\n{\n"
				          + "\tpublic ItemsWorkScreen(jvx.rad.application.IWorkScreenApplication pApplication, jvx.rad.remote.AbstractConnection pConnection, "
				          + "java.util.Map<String, Object> pParameter) throws Throwable\n\t{\n\t\tsuper(pApplication, pConnection, pParameter);\n"
				          + "\t\tcom.obnodor.rad.model.remote.RemoteDataBook items = new com.obnodor.rad.model.remote.RemoteDataBook();\n"
				          + "\t\titems.setDataSource(getDataSource());\n\t\titems.setName(\"items\");\n\t\titems.open();\n"
				          + "\t\tcom.obnodor.apps.components.NavigationTable table = new com.obnodor.apps.components.NavigationTable();\n\t\ttable.setDataBook(items);\n"
				          + "\t\tjvx.rad.genui.layout.UIFormLayout form = new jvx.rad.genui.layout.UIFormLayout();\n"
				          + "\t\tjvx.rad.genui.container.UIPanel details = new jvx.rad.genui.container.UIPanel(form);\n"
				          + "\t\tfor (String column : new String[] {\"ID\", \"NAME\", \"NOTE\"})\n\t\t{\n"
				          + "\t\t\tdetails.add(new jvx.rad.genui.component.UILabel(column), form.getConstraints(0, details.getComponentCount() / 2));\n"
				          + "\t\t\tdetails.add(new jvx.rad.genui.control.UIEditor(items, column), form.getConstraints(1, details.getComponentCount() / 2, -1, details.getComponentCount() / 2));\n\t\t}\n"
				          + "\t\tdetails.getComponent(5).setPreferredSize(new jvx.rad.genui.UIDimension(300, 30));\n"
				          + "\t\tsetLayout(new jvx.rad.genui.layout.UIBorderLayout());\n\t\tadd(table, jvx.rad.genui.layout.UIBorderLayout.CENTER);\n"
				          + "\t\tadd(details, jvx.rad.genui.layout.UIBorderLayout.SOUTH);\n"
				          + "\t}\n}\n");
	}
	
	/**
	 * Puts the test build's copy of the screens' superclass, behind its trial check, into the
	 * <code>WEB-INF/classes</code> of a web application (before its libraries).
	 * 
	 * @param pRoot the root of the web application
	 * @throws Exception if copying fails
	 */
	static void trialPassed(Path pRoot) throws Exception
	{
		// createDirectories also succeeds when the directory already exists.
		Path target = Files.createDirectories(pRoot.resolve("WEB-INF/classes/com/obnodor/apps/projx/screens"));
		
		// The code source must be a directory of compiled classes; listFiles returns null for a
		// jar. The prefix also takes nested classes such as DataSourceWorkScreen$....
		for (File file : new File(DataSourceWorkScreen.class.getProtectionDomain().getCodeSource().getLocation().toURI()
			                      .resolve("com/obnodor/apps/projx/screens/")).listFiles((d, n) -> n.startsWith("DataSourceWorkScreen")))
		{
			// REPLACE_EXISTING overwrites a file of the same name in the web application.
			Files.copy(file.toPath(), target.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	/**
	 * Starts a Tomcat in its own JVM on a free port, with Tomcat's libraries and its start class, nothing else.
	 * 
	 * @param pTemp the directory of the Tomcat (<code>tomcat/webapps</code>)
	 * @param pProcesses the processes to end afterwards, which gets the Tomcat's
	 * @param pManager <code>true</code> for the manager at <code>/manager</code>, user <code>deployer</code>
	 * @return the port
	 * @throws Exception if it can't be started
	 */
	static int startTomcat(Path pTemp, List<Process> pProcesses, boolean pManager) throws Exception
	{
		// Binding to port 0 lets the system choose a free port, which is released again for the
		// Tomcat to take.
		int port;
		
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		
		// Only the TomcatMain class file is copied, read as the nested class resource next to this
		// class, so the new JVM sees none of the test's classes.
		Path start = pTemp.resolve("start/" + TomcatMain.class.getName().replace('.', '/') + ".class");
		Files.createDirectories(start.getParent());
		Files.copy(WebPackageTest.class.getResourceAsStream("WebPackageTest$TomcatMain.class"), start);
		
		StringBuilder classpath = new StringBuilder(pTemp.resolve("start").toString());
		
		// Only the entries whose names contain these two Tomcat artifacts are kept from this JVM's
		// class path.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
		{
			if (entry.contains("tomcat-embed-core") || entry.contains("tomcat-annotations-api"))
			{
				classpath.append(File.pathSeparator).append(entry);
			}
		}
		
		// The same Java installation runs TomcatMain with the base directory, the port and the
		// manager flag. Both output streams go to tomcat.log, which closeError and testErrorWindow
		// read.
		pProcesses.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath.toString(), TomcatMain.class.getName(), 
		                                  pTemp.resolve("tomcat").toString(), String.valueOf(port), String.valueOf(pManager))
		               .redirectErrorStream(true).redirectOutput(pTemp.resolve("tomcat.log").toFile()).start());
		
		return port;
	}
	
	/**
	 * Logs in to an application's web UI in headless Chromium and sees the rows of its screen, below the menu bar and
	 * tool bar.
	 * 
	 * @param pTemp a temporary directory
	 * @param pProcesses the processes to end afterwards
	 * @param pPage the web UI's address
	 * @param pApp the application name
	 * @return the page after the login, to close
	 * @throws Exception if the login fails
	 */
	private static DevTools login(Path pTemp, List<Process> pProcesses, String pPage, String pApp) throws Exception
	{
		// The home screen parameter opens ItemsWorkScreen directly after the login.
		DevTools browser = open(pTemp, pProcesses, pPage, "?Application.HomeScreen=com.example." + pApp + ".screens.ItemsWorkScreen");
		
		// Each row's text is joined by '|', for example "i5_items one|i5_items two".
		assertEquals(pApp + " one|" + pApp + " two", 
				     browser.waitFor("Array.from(document.querySelectorAll('.v-grid-body .v-grid-row')).map(r => r.textContent).join('|')"));
		// menu bar, tool bar and the screen's window one below the other, as in the Swing frame
		assertEquals("true", browser.evaluate("(function() { var m = document.querySelector('.v-menubar').getBoundingClientRect(), "
		                                      + "t = document.querySelector('.jvxtoolbar').getBoundingClientRect(), "
		                                      + "w = document.querySelector('.jvxinternalframe').getBoundingClientRect(); "
		                                      + "return String(m.bottom <= t.top && t.bottom <= w.top); })()"));
		
		return browser;
	}
	
	/**
	 * Opens an application's web UI in headless Chromium and logs in as <code>anna</code>.
	 * 
	 * @param pTemp a temporary directory
	 * @param pProcesses the processes to end afterwards
	 * @param pPage the web UI's address
	 * @param pQuery the query of the address, or an empty string
	 * @return the page after the login, to close
	 * @throws Exception if the page doesn't show the login
	 */
	private static DevTools open(Path pTemp, List<Process> pProcesses, String pPage, String pQuery) throws Exception
	{
		// The query is appended as it is, so it must start with '?' or be empty.
		DevTools browser = browse(pTemp, pProcesses, pPage + pQuery);
		
		// These are the user and password that createApplication stores.
		browser.login("anna", "secret");
		
		return browser;
	}
	
	/**
	 * Opens a web UI in headless Chromium, which shows its login.
	 * 
	 * @param pTemp a temporary directory
	 * @param pProcesses the processes to end afterwards
	 * @param pPage the web UI's address
	 * @return the page, to close
	 * @throws Exception if the page doesn't show the login
	 */
	public static DevTools browse(Path pTemp, List<Process> pProcesses, String pPage) throws Exception
	{
		// The poll allows up to 120 tries at 500 ms; status gives -1 while nothing answers, and a
		// Tomcat still deploying is waited for.
		for (int i = 0; i < 120 && status(pPage) != 200; i++)
		{
			Thread.sleep(500);
		}
		
		// Each browser gets its own profile directory under the test's temporary directory, and
		// its log goes there.
		Path profile = Files.createTempDirectory(pTemp, "chromium-");
		
		// With port 0 Chromium picks the debugging port itself; the browser is then reached
		// through the profile directory given to DevTools.open.
		pProcesses.add(new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run", 
		                                  "--user-data-dir=" + profile, "--remote-debugging-port=0", pPage)
		               .redirectErrorStream(true).redirectOutput(profile.resolve("chromium.log").toFile()).start());
		
		DevTools browser = DevTools.open(profile);
		
		// The script gives '' until the UserName field exists, then the OK button's text, which
		// must be Login.
		assertEquals("Login", browser.waitFor("document.getElementById('UserName') ? document.getElementById('OK').textContent : ''"));
		
		return browser;
	}
	
	/**
	 * Puts a screen of an application made by {@link #createApplication(Path, String, String)} into anna's menu Data, as the
	 * application's work screen access reads it, and lets anna use its life-cycle object; the first one makes the menu's tables
	 * and anna's role.
	 * 
	 * @param pUrl the JDBC URL of the database
	 * @param pApp the application name
	 * @param pId the screen's id in the menu, 1 for the first
	 * @param pScreen the simple class name of the screen
	 * @param pText the screen's text in the menu
	 * @throws Exception if the menu can't be written
	 */
	public static void addToMenu(String pUrl, String pApp, int pId, String pScreen, String pText) throws Exception
	{
		String schema = pApp.toLowerCase();
		
		// Only the first entry creates the tables and the view. v_userroles joins users with roles
		// without a condition, so every user gets every role, here anna gets clerk.
		if (pId == 1)
		{
			GatePassed.execute(pUrl, "CREATE TABLE " + schema + ".workscreens (id INTEGER, classname VARCHAR(200), text VARCHAR(100), sidebar_text VARCHAR(100), "
			                         + "menu_structure VARCHAR(100), image VARCHAR(100), sidebar_image VARCHAR(100), sequence INTEGER)", 
			                   "CREATE TABLE " + schema + ".roles (id INTEGER, name VARCHAR(100))", "CREATE TABLE " + schema + ".role_wosc (role_id INTEGER, wosc_id INTEGER)",
			                   "CREATE VIEW " + schema + ".v_userroles AS SELECT username, name AS rolename FROM " + schema + ".users, " + schema + ".roles");
		}
		
		DBAccess dba = DBAccess.getDBAccess(pUrl + "?currentSchema=" + schema, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		if (pId == 1)
		{
			dba.executeStatement("INSERT INTO roles VALUES (?, ?)", Integer.valueOf(1), "clerk");
		}
		
		// The entry goes under the menu Data, and its id doubles as its position in the menu.
		dba.executeStatement("INSERT INTO workscreens (id, classname, text, menu_structure, sequence) VALUES (?, ?, ?, ?, ?)", 
		                     Integer.valueOf(pId), "com.example." + pApp + ".screens." + pScreen, pText, "Data", Integer.valueOf(pId));
		// Role 1, clerk, gets the screen.
		dba.executeStatement("INSERT INTO role_wosc VALUES (?, ?)", Integer.valueOf(1), Integer.valueOf(pId));
		// Dropping "WorkScreen" turns ItemsWorkScreen into the class name Items. That rule was
		// already added by createApplication, and the table has no key, so the row simply repeats.
		dba.executeStatement("INSERT INTO v_accessrules VALUES (?, ?)", "anna", "com.example." + pApp + ".screens." + pScreen.replace("WorkScreen", ""));
		dba.close();
	}
	
	/**
	 * Waits for the error window and closes it with its OK: the server logs nothing meanwhile.
	 * 
	 * @param pBrowser the page
	 * @param pLog the server's log
	 * @return the message of the error window
	 * @throws Exception if the window doesn't show or close
	 */
	private static String closeError(DevTools pBrowser, Path pLog) throws Exception
	{
		// The script gives '' until the modal's textarea exists, then its text.
		String message = pBrowser.waitFor("(function() { var t = document.querySelector('.jvxmodal textarea'); return t ? t.value : ''; })()");
		
		// The log is read before and after OK. The bytes after the first length are the text added
		// meanwhile, which must be empty; this assumes the log only grows.
		byte[] before = Files.readAllBytes(pLog);
		
		pBrowser.evaluate("(function() { Array.from(document.querySelectorAll('.jvxmodal .v-button')).find(b => b.textContent == 'OK').click(); return ''; })()");
		pBrowser.waitFor("document.querySelector('.jvxmodal') ? '' : 'closed'");
		
		byte[] after = Files.readAllBytes(pLog);
		
		assertEquals("", new String(after, before.length, after.length - before.length, StandardCharsets.UTF_8));
		
		return message;
	}
	
	/**
	 * Gets the status of an address.
	 * 
	 * @param pUrl the address
	 * @return the HTTP status, or -1 if nothing answers
	 */
	static int status(String pUrl)
	{
		try
		{
			// A 401 or 404 comes back as the code; only a failed connection throws and gives -1.
			return ((HttpURLConnection)new URL(pUrl).openConnection()).getResponseCode();
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * The start of the Tomcat in its own JVM: it deploys the WARs of <code>&lt;base&gt;/webapps</code>.
	 */
	public static final class TomcatMain
	{
		/**
		 * Starts the Tomcat on the loopback address.
		 * 
		 * @param pArgs the base directory, the port and whether the manager runs
		 * @throws Exception if it can't start
		 */
		public static void main(String[] pArgs) throws Exception
		{
			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(pArgs[0]);
			tomcat.setPort(Integer.parseInt(pArgs[1]));
			// The connector listens on the loopback address only.
			tomcat.getConnector().setProperty("address", "127.0.0.1");
			tomcat.getHost().setAppBase(new File(pArgs[0], "webapps").getAbsolutePath());
			// An embedded Tomcat gets no HostConfig of its own; with this listener it deploys the
			// WARs in appBase at start.
			tomcat.getHost().addLifecycleListener(new HostConfig());
			
			if (Boolean.parseBoolean(pArgs[2]))
			{
				addManager(tomcat, pArgs[0]);
			}
			
			// await blocks the main thread until shutdown, so the JVM keeps running until end
			// destroys the process.
			tomcat.start();
			tomcat.getServer().await();
		}

		/**
		 * Adds the manager with its text interface at <code>/manager/text</code>, for the user <code>deployer</code>
		 * (password <code>secret</code>) of the role <code>manager-script</code>.
		 * 
		 * @param pTomcat the Tomcat
		 * @param pBase the base directory of the Tomcat
		 */
		public static void addManager(Tomcat pTomcat, String pBase)
		{
			pTomcat.addUser("deployer", "secret");
			pTomcat.addRole("deployer", "manager-script");
			
			// ManagerServlet works only in a privileged context, hence setPrivileged.
			Context manager = pTomcat.addContext("/manager", pBase);
			manager.setPrivileged(true);
			Tomcat.addServlet(manager, "manager", "org.apache.catalina.manager.ManagerServlet");
			manager.addServletMappingDecoded("/text/*", "manager");
			
			// The constraint covers everything below /text/ and requires the manager-script role,
			// which deployer has.
			SecurityCollection collection = new SecurityCollection();
			collection.addPatternDecoded("/text/*");
			SecurityConstraint constraint = new SecurityConstraint();
			constraint.addAuthRole("manager-script");
			constraint.addCollection(collection);
			manager.addConstraint(constraint);
			manager.addSecurityRole("manager-script");
			// The BASIC authenticator valve asks for the credentials; without them the manager
			// answers 401, the status testApplicationNameAtAnyPath waits for.
			LoginConfig login = new LoginConfig();
			login.setAuthMethod("BASIC");
			manager.setLoginConfig(login);
			manager.getPipeline().addValve(new BasicAuthenticator());
		}
	}
	
}	// WebPackageTest
