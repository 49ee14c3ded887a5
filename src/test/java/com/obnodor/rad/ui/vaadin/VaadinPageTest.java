package com.obnodor.rad.ui.vaadin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.ui.vaadin.impl.VaadinFactory;
import com.obnodor.rad.ui.vaadin.impl.VaadinUI;
import com.obnodor.rad.ui.vaadin.server.VaadinServlet;

/**
 * Tests the page of a web UI (job B9) in a browser: the servlet serves the Vaadin client (the compiled
 * widget set and the theme), the client builds the UI in headless Chromium, and the page carries the
 * application's title. Skipped without <code>chromium</code>.
 */
public class VaadinPageTest
{
	/**
	 * Loads the page of a ProjX web UI in headless Chromium and reads the resulting document.
	 * 
	 * @param pHome a temporary directory
	 * @throws Exception if the test fails
	 */
	@Test
	public void testPageRenders(@TempDir Path pHome) throws Exception
	{
		Assumptions.assumeTrue(new File("/usr/bin/chromium").canExecute(), "no chromium");
		
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(pHome.resolve("tomcat").toString());
		tomcat.setPort(0);
		tomcat.getConnector();
		
		Context context = tomcat.addContext("", pHome.toString());
		
		Wrapper servlet = Tomcat.addServlet(context, "vaadin", new VaadinServlet());
		servlet.addInitParameter("UI", VaadinUI.class.getName());
		servlet.addInitParameter(VaadinUI.PARAM_MAIN, ProjX.class.getName());
		servlet.addInitParameter(VaadinUI.PARAM_UIFACTORY, VaadinFactory.class.getName());
		servlet.addInitParameter("Application.title", "Orders");
		context.addServletMappingDecoded("/*", "vaadin");
		
		tomcat.start();
		
		try
		{
			Process browser = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
					                             "--disable-component-update", "--disable-sync", "--no-first-run", 
					                             "--user-data-dir=" + pHome.resolve("chromium"), "--virtual-time-budget=15000", "--dump-dom", 
					                             "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/")
				                .redirectError(pHome.resolve("chromium.log").toFile()).start();
			
			String dom = new String(browser.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			
			assertTrue(browser.waitFor(60, TimeUnit.SECONDS));
			
			assertTrue(dom.contains("<title>Orders</title>"), dom);
			assertTrue(dom.contains("class=\"v-ui"), dom);
			java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/vaadin_dom.html"), dom);
		}
		finally
		{
			tomcat.stop();
			tomcat.destroy();
		}
	}
	
}	// VaadinPageTest
