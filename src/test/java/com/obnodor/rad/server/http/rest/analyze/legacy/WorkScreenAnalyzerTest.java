package com.obnodor.rad.server.http.rest.analyze.legacy;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.ui.web.impl.WebContainer;
import com.obnodor.rad.ui.web.impl.control.WebTree;

import jvx.rad.application.IWorkScreen;
import jvx.rad.ui.IContainer;

/**
 * Tests the legacy {@link WorkScreenAnalyzer}, which sends a work screen as one of the legacy screen
 * views.
 */
public class WorkScreenAnalyzerTest
{
	/**
	 * An offline screen that shows a tree but no table fits none of the legacy screen views: it gets
	 * no view, as online.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testOfflineTreeScreen() throws Exception
	{
		WebContainer panel = new WebContainer();
		panel.add(new WebTree());
		
		IWorkScreen screen = (IWorkScreen)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IWorkScreen.class, IContainer.class}, 
				                                                 (pProxy, pMethod, pArgs) -> pMethod.invoke(panel, pArgs));
		
		WorkScreenAnalyzer analyzer = new WorkScreenAnalyzer(null, null);
		analyzer.setOffline(true);
		
		assertNull(analyzer.createView(null, screen));
	}
	
}	// WorkScreenAnalyzerTest
