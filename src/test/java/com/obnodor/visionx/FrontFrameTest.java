package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.designer.UIDesigner;

import jvx.rad.application.IWorkScreen;
import jvx.rad.ui.container.IInternalFrame;

/**
 * Tests that an internal frame is a frame for the designer: of two screens in design mode, the frame that the user
 * clicks comes to the front and its screen becomes the designer's current screen. Runs against PostgreSQL and needs
 * a display; skipped without them.
 */
public class FrontFrameTest
{
	/**
	 * Clicking a screen's frame activates it and makes its screen the designer's current screen.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testClickedFrameIsCurrentScreen() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		List<Throwable> errors = new ArrayList<Throwable>();
		ShopAfterSetup shop = new ShopAfterSetup("ifr", errors);
		
		try
		{
			NewWorkScreenWizardTest.newScreen(shop.visionX, errors, "Customers", false);
			NewWorkScreenWizardTest.newScreen(shop.visionX, errors, "Customer list", true);
			
			UIDesigner designer = shop.visionX.getWizardManager().getDesigner();
			ProjX app = (ProjX)shop.visionX.getCurrentApplication().getApplication();
			
			// the designer's reload opened new instances of both screens
			IWorkScreen first = app.getOpenWorkScreens("apps.shop.screens.CustomersWorkScreen")[0];
			IWorkScreen second = app.getOpenWorkScreens("apps.shop.screens.CustomerlistWorkScreen")[0];
			
			// a click on a screen's frame selects the frame in the design panel, brings it to the front and makes
			// its screen the designer's current one
			for (IWorkScreen screen : new IWorkScreen[] {first, second, first})
			{
				IInternalFrame frame = (IInternalFrame)app.getContainer(screen);
				
				NewWorkScreenWizardTest.run(() -> designer.doSelectComponent(frame));
				NewWorkScreenWizardTest.run(() ->
				{
					assertTrue(frame.isActive());
					assertSame(screen, designer.getWorkScreenInstances().getFieldValue("this"));
				});
			}
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
}	// FrontFrameTest
