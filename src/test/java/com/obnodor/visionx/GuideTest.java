/*
 * Drives the logged-in desktop program in real windows to check its guided tours. testWelcomeTour
 * starts WelcomeGuide on the event thread several times, checking Guide's static current tour, the
 * overlay's content and controls, and the guide settings file under a temporary home.
 * testMarkerClicks clicks with a Robot through shared helpers: click(Robot, IComponent) asserts
 * the component is in front, moveTo calibrates an offset until the program sees the mouse at the
 * target, and click(Robot, Point) presses. MarketplaceTest reuses these helpers.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.visionx.wizard.WizardFrame;

import jvx.rad.ui.IComponent;

/**
 * Tests the guided tour of the desktop program after login: the welcome tour that the login
 * starts shows its steps in the overlay, closing it records the tour as done in the user's guide settings,
 * a later start shows only the placeholder, whose patch shows the tour again, the settings' "reset guides" shows it
 * again, and with unreadable guide settings no tour is shown; a mouse click on a guide's marker reaches the
 * marked button.
 */
public class GuideTest
{
	/**
	 * Starts the welcome tour after login, closes it and starts it again.
	 *
	 * @param pHome the user's home directory of the run
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testWelcomeTour(@TempDir File pHome) throws Throwable
	{
		// Real windows are needed, so on a headless JVM the test is skipped, not failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		VisionXAfterLogin run = new VisionXAfterLogin();
		
		try
		{
			System.setProperty("user.home", pHome.getAbsolutePath());
			
			VisionX visionX = run.visionX;
			File file = new File(pHome, "visionx_guide.properties");
			
			// the settings page's "reset guides"
			Guide.resetSettings(null);
			
			// Guide calls run on the event thread; a failed assertion comes back wrapped in
			// InvocationTargetException and still fails the test.
			SwingUtilities.invokeAndWait(() ->
			{
				new WelcomeGuide(visionX, visionX, Guide.TOUR_FIRSTSTART).start();
				
				assertNotNull(Guide.getCurrent());
				assertEquals(Guide.TOUR_FIRSTSTART, Guide.getCurrent().getTourName());
				assertTrue(visionX.getOverlayContent().isVisible());
				// Starting alone does not mark the tour done; the file check after stopCurrent
				// shows that the stop does.
				assertFalse(Guide.isDone(Guide.TOUR_FIRSTSTART));
				
				Guide.stopCurrent();
				
				assertNull(Guide.getCurrent());
				assertFalse(visionX.getOverlayContent().isVisible());
			});
			
			// The settings are a properties file keyed by tour name; after the stop the
			// first-start tour maps to the string true.
			Properties settings = new Properties();
			
			try (FileInputStream in = new FileInputStream(file))
			{
				settings.load(in);
			}
			
			assertEquals("true", settings.getProperty(Guide.TOUR_FIRSTSTART));
			
			// Second start with the tour done: no current guide and no overlay content, but the
			// placeholder controls are visible.
			SwingUtilities.invokeAndWait(() ->
			{
				new WelcomeGuide(visionX, visionX, Guide.TOUR_FIRSTSTART).start();
				
				assertNull(Guide.getCurrent());
				assertFalse(visionX.getOverlayContent().isVisible());
				assertTrue(visionX.getOverlayControls().isVisible());
				
				// the placeholder's patch shows the done tour again
				try
				{
					// Dispatches the patch's click event directly, without a mouse; the checked
					// Throwable is wrapped because a Runnable can't throw it.
					visionX.getOverlayControls().eventPatchClicked().dispatchEvent();
				}
				catch (Throwable th)
				{
					throw new IllegalStateException(th);
				}
				
				assertEquals(Guide.TOUR_FIRSTSTART, Guide.getCurrent().getTourName());
				assertTrue(visionX.getOverlayContent().isVisible());
				assertFalse(visionX.getOverlayControls().isVisible());
				
				Guide.stopCurrent();
			});
			
			// Resetting deletes the settings file, so the next start treats the tour as new.
			Guide.resetSettings(null);
			assertFalse(file.exists());
			
			SwingUtilities.invokeAndWait(() ->
			{
				new WelcomeGuide(visionX, visionX, Guide.TOUR_FIRSTSTART).start();
				
				assertEquals(Guide.TOUR_FIRSTSTART, Guide.getCurrent().getTourName());
				assertTrue(visionX.getOverlayContent().isVisible());
				
				Guide.stopCurrent();
			});
			
			// unreadable settings: no tour is shown
			Guide.resetSettings(null);
			// A directory under the settings file's name can't be read as properties; the start
			// then shows only the placeholder.
			file.mkdir();
			
			SwingUtilities.invokeAndWait(() ->
			{
				new WelcomeGuide(visionX, visionX, Guide.TOUR_FIRSTSTART).start();
				
				assertNull(Guide.getCurrent());
				assertTrue(visionX.getOverlayControls().isVisible());
			});
		}
		finally
		{
			run.close();
		}
	}
	
	/**
	 * Clicks with the mouse on the markers of the guides: marker 1 of the welcome tour opens the
	 * new-application wizard, whose frame shows in front of the application list and takes the click on its
	 * Cancel button; marker 3 of the further steps guide switches the Delete toggle.
	 *
	 * @param pHome the user's home directory of the run
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testMarkerClicks(@TempDir File pHome) throws Throwable
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// Needs PostgreSQL, named by the PGHOST and PGUSER environment variables.
		Assumptions.assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null, "no database");
		
		// Drops a database and role left by an earlier run; with (force) also ends sessions still
		// connected to it.
		GatePassed.execute(VisionXAfterLogin.ADMIN_URL, "drop database if exists gui_vx with (force)", "drop role if exists gui_vx");
		
		VisionXAfterLogin run = new VisionXAfterLogin(null, "gui_vx");
		
		try
		{
			System.setProperty("user.home", pHome.getAbsolutePath());
			
			VisionX visionX = run.visionX;
			Robot robot = new Robot();
			
			Guide.resetSettings(null);
			
			SwingUtilities.invokeAndWait(() ->
			{
				new WelcomeGuide(visionX, visionX, Guide.TOUR_FIRSTSTART).start();
				
				assertTrue(visionX.getOverlayContent().isVisible());
			});
			// Clicks the new-application button while the tour overlay shows; afterwards the
			// overlay must be gone and a wizard open.
			click(robot, visionX.newAppButton);
			
			WizardFrame[] wizard = new WizardFrame[1];
			
			SwingUtilities.invokeAndWait(() ->
			{
				assertFalse(visionX.getOverlayContent().isVisible());
				assertTrue(visionX.getWizardManager().isWizardOpen());
				
				wizard[0] = visionX.getWizardManager().getCurrentWizardFrame();
			});
			
			// The helper asserts the Cancel button is in front inside the wizard frame's content
			// pane.
			click(robot, wizard[0].getCancelButton());
			
			SwingUtilities.invokeAndWait(() ->
			{
				assertFalse(visionX.getWizardManager().isWizardOpen());
				
				new FurtherStepsGuide(visionX, visionX, Guide.TOUR_AFTER_EXIT_APPLICATION, false).start();
				
				assertTrue(visionX.getOverlayContent().isVisible());
			});
			// The further-steps overlay shows during this click; the toggle state is read
			// afterwards on the event thread.
			click(robot, visionX.deleteToggle);
			
			SwingUtilities.invokeAndWait(() -> assertTrue(visionX.deleteToggle.isSelected()));
		}
		finally
		{
			run.close();
			
			GatePassed.execute(VisionXAfterLogin.ADMIN_URL, "drop database if exists gui_vx with (force)", "drop role if exists gui_vx");
		}
	}
	
	/**
	 * Clicks with the mouse in the middle of a component, which shows in front there.
	 *
	 * @param pRobot the robot that moves the mouse
	 * @param pComponent the component
	 * @throws Exception if the click fails
	 */
	static void click(Robot pRobot, IComponent pComponent) throws Exception
	{
		Component comp = (Component)pComponent.getResource();
		
		click(pRobot, comp, () ->
		{
			// The window ancestor must be a RootPaneContainer such as a JFrame or JDialog; the hit
			// test runs in its content pane.
			Container content = ((RootPaneContainer)SwingUtilities.getWindowAncestor(comp)).getContentPane();
			// Middle in the component's own coordinates: a 120 by 30 button gives (60, 15).
			Point point = new Point(comp.getWidth() / 2, comp.getHeight() / 2);
			
			// The deepest component at that point must be the component or its child, so a
			// covering panel fails here instead of taking the click.
			assertTrue(SwingUtilities.isDescendingFrom(content.findComponentAt(SwingUtilities.convertPoint(comp, point, content)), comp));
			
			return point;
		});
	}
	
	/**
	 * Clicks with the mouse at a point of a component, where the program sees the mouse there: without a window manager
	 * the program may know a window at another place than the screen has it, and a frame may still be laid out.
	 *
	 * @param pRobot the robot that moves the mouse
	 * @param pComponent the component
	 * @param pPoint gives the point in the component, in the UI thread
	 * @throws Exception if the click fails
	 */
	static void click(Robot pRobot, Component pComponent, Callable<Point> pPoint) throws Exception
	{
		// The press goes where moveTo put the mouse, which may include the correction offset.
		click(pRobot, moveTo(pRobot, pComponent, pPoint));
	}
	
	/**
	 * Moves the mouse to a point of a component, where the program sees the mouse there (see
	 * {@link #click(Robot, Component, Callable)}).
	 *
	 * @param pRobot the robot that moves the mouse
	 * @param pComponent the component
	 * @param pPoint gives the point in the component, in the UI thread
	 * @return the point of the screen where the mouse is
	 * @throws Exception if the move fails
	 */
	static Point moveTo(Robot pRobot, Component pComponent, Callable<Point> pPoint) throws Exception
	{
		// Holds the last mouse-motion event AWT delivered anywhere in the program; it is reset
		// before every move.
		AtomicReference<MouseEvent> moved = new AtomicReference<MouseEvent>();
		AWTEventListener listener = pEvent -> moved.set((MouseEvent)pEvent);
		// Recomputed on each try, so a frame still being laid out or moved yields its newest
		// position.
		Callable<Point> screen = () ->
		{
			Point point = pPoint.call();
			
			SwingUtilities.convertPointToScreen(point, pComponent);
			
			return point;
		};
		// where the program saw the mouse move last, on the screen, or null
		Callable<Point> known = () ->
		{
			MouseEvent event = moved.get();
			Point at = event != null ? event.getPoint() : null;
			
			if (at != null)
			{
				SwingUtilities.convertPointToScreen(at, event.getComponent());
			}
			return at;
		};
		Point offset = new Point();
		
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.MOUSE_MOTION_EVENT_MASK);
		
		try
		{
			// Each try moves, compares the seen point with the target and corrects the offset; it
			// gives up on try 20.
			for (int i = 0; ; i++)
			{
				Point point = MarketplaceTest.onEdt(screen);
				Point mouse = new Point(point.x + offset.x, point.y + offset.y);
				
				moved.set(null);
				// The last move starts one pixel to the left, so the position really changes and a
				// motion event is reported even if the mouse already sat at the target.
				pRobot.mouseMove(mouse.x - 1, mouse.y);
				pRobot.mouseMove(mouse.x, mouse.y);
				pRobot.waitForIdle();
				
				// where the program sees the mouse
				Point seen = MarketplaceTest.onEdt(known);
				
				// Done when the program saw the mouse at the target and the target hasn't moved;
				// the robot's point is returned.
				if (point.equals(seen) && point.equals(MarketplaceTest.onEdt(screen)))
				{
					return mouse;
				}
				else if (i == 20)
				{
					// the program sees no mouse that moves there, such as over a moving part: the mouse goes where it knows the point
					pRobot.mouseMove(point.x, point.y);
					
					// After 21 tries without a match the offset is dropped and the plain computed
					// point is used.
					return point;
				}
				else if (seen != null)
				{
					// Target (500, 300) seen at (490, 295) adds (10, 5), so the next try moves to
					// (510, 305).
					offset.translate(point.x - seen.x, point.y - seen.y);
				}
				else
				{
					// the program sees no mouse there, such as where it knows its window and the screen, without a
					// window manager, has it at another place: the offset is taken in the middle of the window
					Component window = SwingUtilities.getRoot(pComponent);
					Point middle = MarketplaceTest.onEdt(() -> window.getLocationOnScreen());
					middle.translate(window.getWidth() / 2, window.getHeight() / 2);
					
					moved.set(null);
					pRobot.mouseMove(middle.x - 1, middle.y);
					pRobot.mouseMove(middle.x, middle.y);
					pRobot.waitForIdle();
					
					Point middleSeen = MarketplaceTest.onEdt(known);
					
					if (middleSeen != null)
					{
						// Replaces the offset: middle (700, 400) seen at (690, 380) gives (10,
						// 20); if the middle isn't seen either, the offset stays.
						offset.setLocation(middle.x - middleSeen.x, middle.y - middleSeen.y);
					}
				}
				Thread.sleep(100);
			}
		}
		finally
		{
			Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
		}
	}
	
	/**
	 * Clicks with the mouse at a point of the screen.
	 *
	 * @param pRobot the robot that moves the mouse
	 * @param pPoint the point on the screen
	 */
	static void click(Robot pRobot, Point pPoint)
	{
		pRobot.mouseMove(pPoint.x, pPoint.y);
		// Press and release at one point; waitForIdle lets the events finish before the caller
		// checks.
		pRobot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		pRobot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		pRobot.waitForIdle();
	}
}
