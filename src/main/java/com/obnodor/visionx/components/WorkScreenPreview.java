/*
 * Shows a generated work screen inside a frame built from image slices, with radio buttons that
 * resize the surrounding internal frame to phone, tablet or desktop width. The constructor picks
 * the screen class from a prefix plus the UI generator's layout settings, falls back to a default
 * class, and instantiates it with null connection and parameters. Most IWorkScreen calls are
 * delegated to that instance. With an embedded server, an environment switch swaps the native
 * screen for a browser in the same cell, and the browser is loaded on its own thread.
 */
package com.obnodor.visionx.components;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.projx.InternalFrameWorkScreenManagerResponsive;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.uigenerator.AbstractUIGeneratorWizardPage;
import com.obnodor.visionx.uigenerator.IUIGenerator;
import com.obnodor.visionx.util.HeadlessUtil;

import java.lang.reflect.Constructor;
import java.util.Map;

import jvx.rad.application.ILauncher;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.Content;
import jvx.rad.application.genui.responsive.ResponsiveUtil;
import jvx.rad.application.genui.responsive.ResponsiveUtil.LayoutMode;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.container.UIDesktopPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.TranslationMap;

@SuppressWarnings("serial")
public class WorkScreenPreview extends Content implements IWorkScreen
{
	AbstractVisionX application;
	private IUIGenerator uiGenerator;
	/**
	 * Created while the launcher's responsive parameter is cleared; it later configures and
	 * destroys the internal frame.
	 */
	private InternalFrameWorkScreenManagerResponsive screenManager;
	/**
	 * Stays null when no class was found or construction failed; the delegating methods check for
	 * that.
	 */
	private IWorkScreen workScreen;
	private UIFormLayout formLayout;
	private UIPanel screenPanel;
	/**
	 * Only created when an embedded server URL exists, otherwise null.
	 */
	Browser browser;	
	private UIRadioButton desktopEnvRadio;
	private UIRadioButton webEnvRadio;
	private UIRadioButton phoneRadio;
	private UIRadioButton tabletRadio;
	private UIRadioButton desktopSizeRadio;
	private ActionGroup sizeGroup;
	/**
	 * The bottom slice, hidden only in Mini layout mode.
	 */
	private UIIcon sliceIcon;
	private UILabel sizeLabel = new UILabel();
	private UILabel statusLabel = new UILabel();
	
	/**
	 * Package-visible values: the server URL and class name are set by the constructor, and the
	 * language code follows setTranslation.
	 */
	String embeddedServerUrl;
	String languageCode;
	String className;
	
	public WorkScreenPreview(AbstractVisionX app, IUIGenerator generator, String classPrefix)
	{
		application = app;
		uiGenerator = generator;
		phoneRadio = new UIRadioButton("Phone");
		tabletRadio = new UIRadioButton("Tablet");
		desktopSizeRadio = new UIRadioButton("Desktop");
				
		//create the screen manager while the responsive parameter of the launcher is cleared
		ILauncher launcher = application.getLauncher();
		// The earlier value is restored in finally, even if creating or initializing the screen
		// manager fails.
		String value = launcher.getParameter("Application.responsive");
		
		try
		{
			launcher.setParameter("Application.responsive", null);
			screenManager = new InternalFrameWorkScreenManagerResponsive(); 
			screenManager.init(application);
		}
		finally
		{
			launcher.setParameter("Application.responsive", value);
		}
		
		// An empty page name makes the first lookup classPrefix + "WorkScreen".
		String pageName = "";
		
		if (uiGenerator != null)
		{
			try
			{
				AbstractUIGeneratorWizardPage uiLayoutOption = uiGenerator.getLayoutOptionWizardPage();
				
				if (uiLayoutOption != null)
				{
					pageName = uiLayoutOption.getSettingsAsString();
				}
			}
			catch (Throwable e)
			{
				// Generator errors are only logged, and the empty page name is kept.
				error(e);
			}
		}
		
		@SuppressWarnings("rawtypes")
		Class cls = null;
		
		try
		{
			// Example: prefix "x.Preview" with settings "Mobile" gives
			// "x.PreviewMobileWorkScreen". If that class is missing, "x.PreviewDefaultWorkScreen"
			// is tried. If that fails too, cls stays null.
			cls = Class.forName(classPrefix + pageName + "WorkScreen");
		}
		catch (Exception e)
		{
			debug(e);
			try
			{
				cls = Class.forName(classPrefix + "DefaultWorkScreen");
			}
			catch (Exception ex)
			{
				error(ex);
			}
		}
		
		// Without a class nothing is built: no layout, radios, slices or screen.
		if (cls != null)
		{
			setLayout(new UIBorderLayout());
			
			sizeLabel.setForeground(UIColor.white);
			sizeLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			sizeLabel.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
			statusLabel.setText("- Fully functional -");
			statusLabel.setForeground(UIColor.white);
			statusLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
			statusLabel.setVerticalAlignment(IAlignmentConstants.ALIGN_CENTER);
			
			sizeGroup = new ActionGroup(new IToggleActionComponent[] {phoneRadio, tabletRadio, desktopSizeRadio});
			// Selecting a radio in code, as setParameter does, fires no action event, so only user
			// clicks reach doLayoutModeChanged and resize the frame.
			sizeGroup.setAutoDispatchActionEventOnSetSelect(false);
			sizeGroup.setRepeatEvents(false);
			sizeGroup.eventAction().addListener(this, "doLayoutModeChanged");
			
			UIFormLayout radioLayout = new UIFormLayout();
			radioLayout.setMargins(10, 10, 5, 10);
			radioLayout.setHorizontalGap(10);
			radioLayout.setVerticalGap(10);
			
			UIPanel radioPanel = new UIPanel(radioLayout);			
			radioPanel.add(new UILabel("Size:"), radioLayout.getVCenterConstraints(0, 1));
			radioPanel.add(phoneRadio, radioLayout.getConstraints(1, 1));
			radioPanel.add(tabletRadio, radioLayout.getConstraints(2, 1));
			radioPanel.add(desktopSizeRadio, radioLayout.getConstraints(3, 1));

			formLayout = new UIFormLayout();
			formLayout.setVerticalGap(0);
			formLayout.setHorizontalGap(0);
			formLayout.setMargins(5, 5, 5, 5);
			formLayout.setResponsive(Boolean.FALSE);
			
			// Corner slices go in the outer columns and rows, stretched edge slices between them,
			// the two labels over the top and bottom bars, and the screen in the center cell from
			// (1,1) to (-2,-3).
			sliceIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/preview/slice_4_2.png"));
			screenPanel = new UIPanel(formLayout);
			screenPanel.add(new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/preview/slice_1_1.png")), formLayout.getConstraints(0, 0));
			screenPanel.add(statusLabel, formLayout.getConstraints(0, 0, -1, 0));
			screenPanel.add(new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/preview/slice_1_2.png"), 3, 0), formLayout.getConstraints(1, 0, -2, 0));
			screenPanel.add(new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/preview/slice_1_3.png")), formLayout.getConstraints(-1, 0));
			
			screenPanel.add(new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/preview/slice_2_1.png"), 0, 3), formLayout.getConstraints(0, 1, 0, -3));
			screenPanel.add(new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/preview/slice_2_3.png"), 0, 3), formLayout.getConstraints(-1, 1, -1, -3));
			
			screenPanel.add(new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/preview/slice_3_1.png")), formLayout.getConstraints(0, -2, 0, -2));
			screenPanel.add(sizeLabel, formLayout.getConstraints(0, -2, -1, -2));
			screenPanel.add(new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/preview/slice_3_2.png"), 3, 0), formLayout.getConstraints(1, -2, -2, -2));
			screenPanel.add(new UIIcon(UIImage.getImage("/com/obnodor/visionx/components/images/preview/slice_3_3.png")), formLayout.getConstraints(-1, -2, -1, -2));
			
			screenPanel.add(sliceIcon, formLayout.getConstraints(0, -1, -1, -1));
			
			try
			{
				className = cls.getName();
								
				@SuppressWarnings("unchecked")
				Constructor<IWorkScreen> c = cls.getConstructor(IWorkScreenApplication.class, AbstractConnection.class, Map.class);
				// The connection and parameter map are passed as null, so the previewed screen
				// runs without a server connection.
				workScreen = c.newInstance(application, null, null);
				// A zero minimum size keeps the screen from limiting how far the frame can shrink.
				workScreen.setMinimumSize(new UIDimension(0, 0));
				
				ResponsiveUtil.setResponsive(workScreen, true);
				
				embeddedServerUrl = HeadlessUtil.getEmbeddedServerURL();
				
				// Without an embedded server there is no environment switch, and the screen goes
				// straight into the center cell.
				if (embeddedServerUrl != null)
				{
					try
					{
						browser = new Browser();
						desktopEnvRadio = new UIRadioButton("Desktop");
						webEnvRadio = new UIRadioButton("Web");
						
						ActionGroup group = new ActionGroup(new IToggleActionComponent[] {desktopEnvRadio, webEnvRadio});
						group.setRepeatEvents(false);
						group.setSelectedButton(desktopEnvRadio);
						group.eventAction().addListener(this, "doEnvironmentChanged");
						
						radioPanel.add(new UILabel("Environment:"), radioLayout.getVCenterConstraints(0, 0));
						radioPanel.add(desktopEnvRadio, radioLayout.getConstraints(1, 0));
						radioPanel.add(webEnvRadio, radioLayout.getConstraints(2, 0));					
						screenPanel.add(workScreen, formLayout.getConstraints(1, 1, -2, -3));
					}
					catch (Throwable e)
					{
						// If the browser or its controls fail, the native screen is still added so
						// the preview stays usable.
						error(e);
						screenPanel.add(workScreen, formLayout.getConstraints(1, 1, -2, -3));
					}
				}
				else
				{
					screenPanel.add(workScreen, formLayout.getConstraints(1, 1, -2, -3));
				}				
				
				add(screenPanel, "Center");
			
				//trigger visibility event
				workScreen.notifyVisible();
			}
			catch (Throwable e)
			{	
				// Failures here are only logged; workScreen may then be null or not yet in the
				// panel, and the radio panel is still added.
				error(e);;
			}	
			
			add(radioPanel, "North");
		}
	}
	
	public void save() throws Throwable
	{
		if (workScreen != null)
		{
			workScreen.save();
		}
	}

	public void reload() throws Throwable
	{
		if (workScreen != null)
		{
			workScreen.reload();
		}
	}

	public void notifyActivate()
	{
		if (workScreen != null)
		{
			workScreen.notifyActivate();
		}
	}

	public IWorkScreenApplication getApplication()
	{
		if (workScreen != null)
		{
			return workScreen.getApplication();
		}
		return null;
	}

	public boolean isModal()
	{
		return true;
	}

	public void setModal(boolean bModal)
	{
	}

	public Object setParameter(String sKey, Object oValue)
	{
		// The layout mode also syncs the size radio and label. Full selects Desktop with "Full
		// size", Small selects Tablet and Mini selects Phone, each labelled with the mode's string
		// form. Null only clears the label.
		if ("Application.config.layoutMode".equals(sKey))
		{
			if (oValue != null)
			{
				switch ((LayoutMode)oValue)
				{
					case Full:
						sizeGroup.setSelectedButton(desktopSizeRadio);
						sizeLabel.setText("Full size");
						break;
						
					case Small:					
						sizeGroup.setSelectedButton(tabletRadio);
						sizeLabel.setText(oValue.toString());
						break;
						
					case Mini:
						sizeGroup.setSelectedButton(phoneRadio);
						sizeLabel.setText(oValue.toString());
						break;
						
					default:
						throw new IllegalArgumentException("Invalid layout mode: " + oValue);
				}
			}
			else
			{
				sizeLabel.setText(null);
				
			}
			
			if (sliceIcon != null)
			{
				// The bottom slice stays visible for null, Full and Small and is hidden only for
				// Mini.
				sliceIcon.setVisible(oValue == null || oValue == LayoutMode.Full || oValue == LayoutMode.Small);
			}
		}
		
		// Every key, including the layout mode, is then passed on to the screen.
		if (workScreen != null)
		{
			return workScreen.setParameter(sKey, oValue);
		}
		return null;
	}

	public Object getParameter(String sKey)
	{
		if (workScreen != null)
		{
			return workScreen.getParameter(sKey);
		}
		return null;
	}

	public boolean isParameterSet(String pKey)
	{
		if (workScreen != null)
		{
			return workScreen.isParameterSet(pKey);
		}
		return false;
	}

	public Object removeParameter(String pKey)
	{
		if (workScreen != null)
		{
			return workScreen.removeParameter(pKey);
		}
		return null;
	}
	
	@Override
	public void setTranslation(TranslationMap map)
	{
		super.setTranslation(map);
		if (map != null)
		{
			// Keeps the language code of the current translation, or null when the map is removed.
			languageCode = map.getLanguage();
		}
		else
		{
			languageCode = null;
		}
	}
	
	@Override
	public void notifyVisible()
	{
		super.notifyVisible();
		
		if (workScreen != null)
		{	
			IInternalFrame internalFrame = getInternalFrame();
			
			// Only when the screen has no preferred size is the frame sized by the class's simple
			// name. Desktop or Universal get full width, Web tablet width and Mobile phone width,
			// each 600 pixels high. Other names keep their size but are still centered.
			if (!workScreen.isPreferredSizeSet())
			{
				String className = workScreen.getClass().getSimpleName();
				
				if (className.startsWith("Desktop") || className.startsWith("Universal"))
				{
					internalFrame.setSize(computeFrameSize(LayoutMode.Full, 600));
				}
				else if (className.startsWith("Web"))
				{
					internalFrame.setSize(computeFrameSize(LayoutMode.Small, 600));
				}
				else if (className.startsWith("Mobile"))
				{
					internalFrame.setSize(computeFrameSize(LayoutMode.Mini, 600));
				}
				
				//center internal frame because of different dimension
				internalFrame.centerRelativeTo(internalFrame.getParent());
			}
			
			//let the screen manager configure the internal frame
			screenManager.configure(internalFrame, this);
		}
		
		// A plain new thread is used, so visibility handling does not wait for the page to load.
		if (browser != null)
		{
			//run the browser task in a separate thread
			new Thread(new BrowserLoadTask(this)).start();
		}
	}
	
	@Override
	public void notifyDestroy()
	{
		super.notifyDestroy();
		
		IInternalFrame internalFrame = getInternalFrame();   		
		// The screen manager destroys the surrounding frame first; the browser, if any, is
		// unloaded after that.
		screenManager.destroyContainer(internalFrame);
		
		if (browser != null)
		{
			browser.unload();
		}
	}
	
	private IInternalFrame getInternalFrame()
	{
		// Requires the preview to sit inside an internal frame; the walk goes up parent by parent
		// until it finds one.
		IComponent parent = getParent();
		
		while (!(parent instanceof IInternalFrame))
		{
			parent = parent.getParent();
		}

		return (IInternalFrame)parent;
	}
	
	public void doEnvironmentChanged(UIActionEvent event)
	{
		// Desktop takes the browser out and puts the native screen into the center cell; Web does
		// the reverse with the same constraints.
		if (event.getSource() == desktopEnvRadio)
		{
			if (browser != null)
			{
				screenPanel.remove(browser);
			}
			if (workScreen != null)
			{
				screenPanel.add(workScreen, formLayout.getConstraints(1, 1, -2, -3));
			}
		}
		else
		{
			if (workScreen != null)
			{
				screenPanel.remove(workScreen);
			}
			if (browser != null)
			{
				screenPanel.add(browser, formLayout.getConstraints(1, 1, -2, -3));
			}			
		}
	}
	
	public void doLayoutModeChanged(UIActionEvent event)
	{
		// Only the width follows the chosen size; the frame's current height is kept.
		IInternalFrame frame = getInternalFrame();
		
		if (event.getSource() == desktopSizeRadio)
		{
			//full size
			frame.setSize(computeFrameSize(LayoutMode.Full, frame.getSize().getHeight()));
		}
		else if (event.getSource() == tabletRadio)
		{
			frame.setSize(computeFrameSize(LayoutMode.Small, frame.getSize().getHeight()));
		}
		else
		{ 
			//phone size
			frame.setSize(computeFrameSize(LayoutMode.Mini, frame.getSize().getHeight()));
		}
		
		// The frame's parent is cast to a desktop panel so it can be used as the centering
		// reference.
		UIDesktopPanel desktopPanel = (UIDesktopPanel)frame.getParent();
		
		ILauncher launcher = application.getLauncher();
		// If the right edge passes the launcher width, the frame is recentered. Example: a frame
		// at x 900, widened to 500 in a 1200 wide launcher, ends at 1400 and is recentered.
		if (frame.getLocation().getX() + frame.getSize().getWidth() > launcher.getSize().getWidth())
		{
			//ensure the internal frame is in the screen bounds
			frame.centerRelativeTo(desktopPanel);
		}
	}
	
	/**
	 * Compute a suitable frame size for the given layout mode and height.
	 *
	 * @param layoutMode the required layout mode
	 * @param height the required height
	 * @return an instance of (maybe extended or reduced) {@link IDimension}
	 */
	@SuppressWarnings("deprecation")
	private IDimension computeFrameSize(LayoutMode layoutMode, int height)
	{
		IDimension frameSize; 
		
		switch (layoutMode)
		{
			case Small:
				int tabletIdealWidth;
				int maxTabletWidth = ResponsiveUtil.getMaxWidth(application.getLauncher(), LayoutMode.Small);
				int maxPhoneWidth = ResponsiveUtil.getMaxWidth(application.getLauncher(), LayoutMode.Mini);
				
				// Tablet width lies halfway between the phone and tablet maximums. Example: 480
				// and 1024 give 480 + 544 / 2 = 752.
				tabletIdealWidth = maxPhoneWidth + ((maxTabletWidth - maxPhoneWidth) / 2);
				frameSize = new UIDimension(tabletIdealWidth, height);
				break;
				
			case Mini:
				int phoneIdealWidth;
				int maxPhoneWidthFull = ResponsiveUtil.getMaxWidth(application.getLauncher(), LayoutMode.Mini);
				
				// Phone width is four fifths of the phone maximum, using integer division.
				// Example: 480 - 96 = 384.
				phoneIdealWidth = maxPhoneWidthFull - (maxPhoneWidthFull / 5);
				frameSize = new UIDimension(phoneIdealWidth, height);
				break;

			default:
				// Full, and any other mode, gets one pixel more than the tablet maximum, e.g. 1025
				// for 1024, so the width lies above the Small range.
				frameSize = new UIDimension(ResponsiveUtil.getMaxWidth(application.getLauncher(), LayoutMode.Small) + 1, height);
				break;
		}
		
		return frameSize;
	}
	
}
