/*
 * Each check makes a Vaadin servlet service, built from a deployment configuration with chosen
 * init parameters, the current service and then reads the test-mode settings back through
 * PortletUtil's static methods. tearDown resets the current service so that no configuration
 * reaches other tests.
 */
package com.obnodor.apps.vaadin.portlet.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;

/**
 * Tests the test mode of portlets in {@link PortletUtil}: the init parameters of the deployment
 * name the test user, its screen and its roles.
 */
public class PortletUtilTest
{
	/**
	 * Makes a service with the given init parameters the current one.
	 * 
	 * @param pParameters the init parameters
	 * @throws Exception if the service can't be created
	 */
	private static void deploy(Properties pParameters) throws Exception
	{
		// VaadinService.setCurrent stores the service for the current thread, so the PortletUtil
		// calls that follow on this thread read these parameters.
		VaadinService.setCurrent(new VaadinServletService(new VaadinServlet(), new DefaultDeploymentConfiguration(PortletUtilTest.class, pParameters)));
	}
	
	/**
	 * Clears the current service.
	 */
	@AfterEach
	public void tearDown()
	{
		VaadinService.setCurrent(null);
	}
	
	/**
	 * A test user switches the test mode on; its roles are the listed ones or "user"; without test
	 * parameters there is no test mode and no roles.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testTestModeAndRoles() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("testuser", "anna");
		// A comma-separated list with spaces; the expected array shows the names come back
		// trimmed.
		props.setProperty("testuserroles", "sales, admin");
		props.setProperty("testscreen", "com.example.OrdersWorkScreen");
		
		deploy(props);
		
		assertTrue(PortletUtil.isTestMode());
		assertEquals("anna", PortletUtil.getTestUserName());
		assertEquals("com.example.OrdersWorkScreen", PortletUtil.getTestWorkScreen());
		assertArrayEquals(new String[] {"sales", "admin"}, PortletUtil.getTestUserRoles());
		// No portlet roles are configured, so "user" is expected as the default.
		assertArrayEquals(new String[] {"user"}, PortletUtil.getTestPortletRoles());
		assertFalse(PortletUtil.isLivePreview());
		
		// Empty parameters turn test mode off, and the user roles then come back as null, not as
		// an empty array.
		deploy(new Properties());
		
		assertFalse(PortletUtil.isTestMode());
		assertNull(PortletUtil.getTestUserRoles());
	}
	
}	// PortletUtilTest
