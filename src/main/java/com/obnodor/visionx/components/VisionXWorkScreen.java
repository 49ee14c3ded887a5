/*
 * Base work screen that links each screen to the currently embedded application and, when runtime
 * debug is enabled, puts four buttons into the header: two language toggles, a screenshot button
 * and a timer button. On creation it turns on bridged exception handling of the embedded
 * application. After destruction it turns it off again and queues a listener health check through
 * the wizard manager. Screenshot and timer both record and hide the four buttons first, so they
 * are not part of the captured view.
 */
package com.obnodor.visionx.components;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.projx.screens.StyledWorkScreen;
import com.obnodor.util.type.LocaleUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.WizardManager;

import java.awt.Component;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.util.Map;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.FileHandle;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.TranslationMap;

public abstract class VisionXWorkScreen extends StyledWorkScreen
{

	/**
	 * The four debug buttons are created only when runtime debug is enabled and otherwise stay
	 * null.
	 */
	UIToggleButton englishButton;
	
	UIToggleButton germanButton;
	
	UIButton screenshotButton;
	
	UIButton timerButton;
	
	/**
	 * Holds the German and English toggles together; its selected button is set from the
	 * application language during setup.
	 */
	private ActionGroup languageGroup;

	public VisionXWorkScreen(IWorkScreenApplication pApplication,
			AbstractConnection pConnection, Map<String, Object> pParameterMap)
			throws Exception
	{
		// The parent constructor runs first and sets up the application plus the center and header
		// panels used by initDebugControls.
		super(pApplication, pConnection, pParameterMap);
		
		initDebugControls();
	}
	
	private void initDebugControls()
	{
		AbstractVisionX app = (AbstractVisionX)getApplication();
		EmbeddedApplication embeddedApp = app.getCurrentApplication();
		
		// There may be no embedded application yet; then bridging is skipped here, and
		// notifyDestroyed checks for null the same way.
		if (embeddedApp != null)
		{
			embeddedApp.setBridgedExceptionHandling(true);
		}
		
		getCenterPanel().setBackground(VisionXUtil.COLOR_PANELGRAY_DARKER);
		
		if (VisionXUtil.isRuntimeDebugEnabled(app.getWizardManager()))
		{
			final UIColor color = new UIColor(0, 63, 112);
			final IFont font = UIFont.getDefaultFont().deriveFont(Font.BOLD);
			
			englishButton = new UIToggleButton("en");
			englishButton.setForeground(color);
			englishButton.setFont(font);
			englishButton.setActionCommand("en");
			englishButton.setMargins(1, 4, 1, 4);
			englishButton.setFocusable(false);
			englishButton.setBorderOnMouseEntered(true);
			englishButton.eventAction().addListener(this, "doChangeLanguage");
			
			germanButton = new UIToggleButton("de");
			germanButton.setFont(font);
			germanButton.setForeground(color);
			germanButton.setActionCommand("de");
			germanButton.setMargins(1, 4, 1, 4);
			germanButton.setFocusable(false);
			germanButton.setBorderOnMouseEntered(true);
			germanButton.eventAction().addListener(this, "doChangeLanguage");
			
			screenshotButton = new UIButton();
			screenshotButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/camera.png"));
			screenshotButton.setMargins(0, 4, 0, 4);
			screenshotButton.setFocusable(false);
			screenshotButton.setBorderOnMouseEntered(true);
			screenshotButton.eventAction().addListener(this, "doScreenshot");
			
			timerButton = new UIButton();
			timerButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/timer.png"));
			timerButton.setMargins(0, 4, 0, 4);
			timerButton.setFocusable(false);
			timerButton.setBorderOnMouseEntered(true);
			timerButton.eventAction().addListener(this, "doTimer");
			
			languageGroup = new ActionGroup(new IToggleActionComponent[] {germanButton, englishButton});
			
			// Only a language part equal to "de", ignoring case, selects German; every other
			// language falls back to English.
			if ("de".equalsIgnoreCase(LocaleUtil.getLanguage(app.getLanguage())))
			{
				languageGroup.setSelectedButton(germanButton);
			}
			else
			{
				languageGroup.setSelectedButton(englishButton);
			}
			
			UIPanel headerPanel = getHeaderPanel();
			UIFormLayout flHeader = (UIFormLayout)headerPanel.getLayout();
			// The horizontal gap is 0 while the button constraints are created and is set back to
			// 5 once all four are added.
			flHeader.setHorizontalGap(0);
			// Columns -1 to -4 put the buttons side by side from the right end, English at -1 and
			// timer at -4. The add index depends on VisionX.isWrongAddOrder(): 0 inserts each
			// button first, -1 appends it.
			headerPanel.add(englishButton, 
						 flHeader.getTopAlignedConstraints(-1, 0),
						 (VisionX.isWrongAddOrder() ? 0 : -1));
			headerPanel.add(germanButton, 
					 	 flHeader.getTopAlignedConstraints(-2, 0),
					 	 (VisionX.isWrongAddOrder() ? 0 : -1));
			headerPanel.add(screenshotButton, 
					 	 flHeader.getTopAlignedConstraints(-3, 0),
					 	 (VisionX.isWrongAddOrder() ? 0 : -1));
			headerPanel.add(timerButton, 
					 	 flHeader.getTopAlignedConstraints(-4, 0),
					 	 (VisionX.isWrongAddOrder() ? 0 : -1));
			flHeader.setHorizontalGap(5);
		}
	}
	
	@Override
	public void notifyDestroy()
	{
		// The caller's flag is kept so it can be put back after the parent destroy has run with
		// the flag forced on.
		boolean bOriginalSave = isManualSaveAndReload();
		
		//temporarily enable manual save and reload while destroying
		setManualSaveAndReload(true);
		
		// The finally block puts back the original flag even when super.notifyDestroy throws.
		try
		{
			super.notifyDestroy();
		}
		finally
		{
			setManualSaveAndReload(bOriginalSave);
		}
	}
	
	@Override
	public void notifyDestroyed()
	{
		try
		{
			super.notifyDestroyed();
		}
		finally
		{
			// This runs in finally, so bridging is switched off and the health check is queued
			// even if the parent cleanup fails.
			AbstractVisionX vx = (AbstractVisionX)getApplication();
			EmbeddedApplication embeddedApp = vx.getCurrentApplication();
			
			if (embeddedApp != null)
			{
				embeddedApp.setBridgedExceptionHandling(false);
			}
			
			// The check is passed by method name to invokeLater, so it does not run inside this
			// destroy call.
			invokeLater(this, "checkListenerHealth");
		}
	}
	
	/**
	 * Lets the wizard manager check the listener health of this work screen, if a wizard manager is available.
	 */
	public void checkListenerHealth()
	{
		WizardManager wizardManager = getWizardManager();
		
		if (wizardManager != null)
		{
			wizardManager.checkListenerHealth(this);
		}
	}
	
	/**
	 * Casts to AbstractVisionX, so any other application type causes a ClassCastException.
	 */
	public WizardManager getWizardManager()
	{
		AbstractVisionX vx = (AbstractVisionX)getApplication();
		return vx.getWizardManager();
	}
	
	/**
	 * Returns the application wrapped by the current embedded application, or null when none is
	 * current.
	 */
	protected IApplication getCurrentApplication()
	{
		AbstractVisionX vx = (AbstractVisionX)getApplication();
		EmbeddedApplication embeddedApp = vx.getCurrentApplication();
		
		if (embeddedApp != null)
		{
			return embeddedApp.getApplication();
		}
		return null;
	}
	
	public void doChangeLanguage(UIActionEvent aEvent)
	{
		// Both language buttons call this method; the action command, "en" or "de", names the
		// language whose translation map is loaded.
		String sLanguage = aEvent.getActionCommand();
		
		IContainer workScreen = getApplication().getContainer(this);
		
		AbstractVisionX vx = (AbstractVisionX)getApplication();			
		
		TranslationMap translationMap = vx.loadTranslationMap(sLanguage);

		// When the container is a UIComponent, an external translation named by its
		// "#external_translation#" object is stacked on top. The external map becomes the active
		// map, with the loaded map as its parent, or the launcher's translation if nothing was
		// loaded. Keys missing from the external map then fall back to the parent.
		if (workScreen instanceof UIComponent)
		{
			String externalTranslationName = (String)((UIComponent)workScreen).getObject("#external_translation#");

			if (externalTranslationName != null)
			{
				TranslationMap externalTranslationMap = vx.loadExternalTranslation(externalTranslationName, sLanguage);

				if (externalTranslationMap != null)
				{
					if (translationMap == null)
					{
						translationMap = vx.getLauncher().getTranslation();
					}

					externalTranslationMap.setParent(translationMap);
					translationMap = externalTranslationMap;
				}
			}
			((UIComponent)workScreen).setTranslation(translationMap);
		}
		else
		{
			// Any other container type gets the loaded map set on this screen directly, without an
			// external layer.
			setTranslation(translationMap);
		}
	}	
	
	public void doScreenshot() throws Throwable
	{
		//send a focus lost event to the current focus owner before taking the screenshot
		KeyboardFocusManager keyMgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Component comp = keyMgr.getFocusOwner();
		if (comp != null)
		{
			// The event is dispatched synchronously to the owner before focus moves to this screen
			// and before the image is taken.
			comp.dispatchEvent(new FocusEvent(comp, FocusEvent.FOCUS_LOST));
		}
		requestFocus();
		
		// Each button's visibility is recorded so the finally block restores exactly the earlier
		// state, not simply making them visible.
		boolean bTimerVisible = timerButton.isVisible();
		boolean bScreenshotVisible = screenshotButton.isVisible();	
		boolean bGermanVisible = germanButton.isVisible();
		boolean bEnglishVisible = englishButton.isVisible();
		
		// Hiding the buttons keeps them out of the captured image.
		timerButton.setVisible(false);
		screenshotButton.setVisible(false);
		germanButton.setVisible(false);
		englishButton.setVisible(false);

		try
		{
			IContainer workScreen = getApplication().getContainer(this);
			IDimension size = workScreen.getSize();
			// Captures the whole container at its current size.
			IImage image = workScreen.capture(size.getWidth(), size.getHeight());
			
			TransferableImage transferableImage = new TransferableImage(image);
			
			try
			{
				// The same object is both the clipboard content and its ownership listener.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferableImage, transferableImage);
			}
			catch (Exception e)
			{
				//fall back to saving the image as file
				error(e);
				// When the clipboard cannot be used, the error is reported and the image bytes are
				// handed to the launcher as wizard.png.
				getApplication().getLauncher().saveFileHandle(new FileHandle("wizard.png", transferableImage.getData()));
			}
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			timerButton.setVisible(bTimerVisible);
			screenshotButton.setVisible(bScreenshotVisible);	
			germanButton.setVisible(bGermanVisible);
			englishButton.setVisible(bEnglishVisible);
			
			// Focus goes back to the earlier owner; when there was no owner, nothing is focused.
			if (comp != null)
			{
				comp.requestFocus();
			}
		}
	}
	
	public void doTimer()
	{
		// Records and hides the four buttons as doScreenshot does, but leaves restoring to
		// TimerRestoreTask. That task receives this screen and the recorded flags and is started
		// through UIComponent.invokeInThread.
		boolean bTimerVisible = timerButton.isVisible();
		boolean bScreenshotVisible = screenshotButton.isVisible();	
		boolean bGermanVisible = germanButton.isVisible();
		boolean bEnglishVisible = englishButton.isVisible();
		
		timerButton.setVisible(false);
		screenshotButton.setVisible(false);
		germanButton.setVisible(false);
		englishButton.setVisible(false);
		
		UIComponent.invokeInThread(new TimerRestoreTask(this, 
															  bTimerVisible, 
															  bScreenshotVisible, 
															  bGermanVisible, 
															  bEnglishVisible));
	}
}
