/*
 * Lets the user pick an application and a start mode, then launches a live preview of it. The
 * constructor always adds the application page. It builds the mode decision page only when more
 * than a plain direct start is possible, and its web and mobile entries depend on the license.
 * Their radio-button groups select their entry and store the choice as wizard data. startWizard
 * resets those choices and preselects the mode from "PREVIEW_MODE". finishWizard syncs the
 * information page and then either queues tunnel and start tasks or calls processPreview at once,
 * which reads the chosen entry's "previewMode" property to decide how to start.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.visionx.LaunchMode;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.util.DirectAppStarter;
import com.obnodor.visionx.util.DirectAppStarter.UITechnology;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage.DecisionEntry;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.preview.MobileDisplay;
import com.obnodor.visionx.wizards.preview.PreviewAppSelectionPage;
import com.obnodor.visionx.wizards.preview.PreviewInformationPage;
import com.obnodor.visionx.wizards.preview.PreviewMode;
import com.obnodor.visionx.wizards.preview.WebTechnology;

import jvx.rad.application.genui.RemoteApplication;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIRectangle;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.event.UIActionEvent;

/**
 * The <code>LivePreviewWizard</code> helps the user with the process
 * of starting a preview application.
 */
public class LivePreviewWizard extends Wizard
{
	/** the launch mode of VisionX. */
	private LaunchMode launchMode;
	
	/** the application selection page. */
	private PreviewAppSelectionPage appSelectionPage;

	/** the mode decision page. */
	private DecisionWizardPage modeDecisionPage;
	
	/** the decision entry for web application. */
	private DecisionEntry webDecisionEntry;
	
	/** the decision entry for mobile application. */
	private DecisionEntry mobileDecisionEntry;

	/** the information page. */
	private PreviewInformationPage informationPage;
	
	/** the action group for desktop technology. */
	private ActionGroup desktopGroup;
	
	/** the action group for web technology. */
	private ActionGroup webTechnologyGroup;
	
	/** the action group for mobile display. */
	private ActionGroup mobileDisplayGroup;
	
	/**
	 * Creates a new <code>LivePreviewWizard</code>.
	 * 
	 * @param pWizardManager the wizard manager.
	 * @throws Exception if the wizard could not be created.
	 */
	public LivePreviewWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		
		// Read once here and reused by processPreview, so the launch mode is fixed for the life of
		// this wizard instance.
		launchMode = VisionXUtil.getLaunchMode(getWizardManager().getVisionX());
		
		setTitle("Live Preview");
		setDescription("This wizard helps you to start an application in Live mode.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/livepreview.png"));

		appSelectionPage = new PreviewAppSelectionPage(this);
		
		addWizardPage(appSelectionPage);
		
		// A non-null embedded server URL enables the mode page even in Direct launch mode. The
		// page is skipped only for Direct launch with no URL and no IDE mode; then
		// modeDecisionPage and informationPage stay null, which every later use checks.
		String sEmbeddedURL = HeadlessUtil.getEmbeddedServerURL();
		
		// Offer the mode selection unless only a direct start is possible.
		if (launchMode != LaunchMode.Direct || sEmbeddedURL != null || SharedUtil.isIDEMode())
		{
			informationPage  = new PreviewInformationPage(this);
			modeDecisionPage = new DecisionWizardPage(this);
			
			modeDecisionPage.setName("Select start mode");
			modeDecisionPage.setDescription("Choose one of the following modes.");
			
			DecisionEntry decisionEntry;
			
			// When a direct start is possible, the desktop entry has no follow-up page and carries
			// PreviewMode.Direct, so processPreview starts the application in this process.
			// Otherwise it leads to the information page with PreviewMode.Desktop.
			if (launchMode == LaunchMode.Desktop || launchMode == LaunchMode.Direct || sEmbeddedURL != null)
			{
				decisionEntry = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/preview/desktop.png"), 
													"<html><b>Desktop</b> application</html>", null);
				decisionEntry.setProperty("previewMode",PreviewMode.Direct);
			}
			else
			{
				decisionEntry = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/preview/desktop.png"), 
											"<html><b>Desktop</b> application</html>", null, informationPage);
				decisionEntry.setProperty("previewMode",PreviewMode.Desktop);
			}
			
			modeDecisionPage.addDecisionEntry(decisionEntry);
			// Each entry's panel is expected to hold its text label at child index 1; the cast
			// fails if it does not.
			UIPanel pnlContent = modeDecisionPage.getDecisionEntryComponent(decisionEntry);
			UILabel lblText = (UILabel)pnlContent.getComponent(1);
			
			UIFlowLayout flayoutL = new UIFlowLayout();
			flayoutL.setMargins(0,0,0,0);
			flayoutL.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
			flayoutL.setHorizontalGap(10);
			
			UIFlowLayout flayoutR = new UIFlowLayout();
			flayoutR.setMargins(0,0,0,0);
			flayoutR.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
			flayoutR.setHorizontalGap(15);

			UIBorderLayout layout = new UIBorderLayout();
			layout.setMargins(0, 0, 0, 0);

			UIPanel pnlDesktop  = new UIPanel(layout);
			pnlDesktop.setBackground(null);
			pnlDesktop.add(lblText,"Center");

			// The label is re-added inside a border-layout panel placed in the center of the entry
			// panel.
			pnlContent.add(pnlDesktop,"Center");
			
			decisionEntry  = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/preview/java_icon.png"),
													"<html><b>Embedded</b> in Browser<br>(Java plugin required)</html>", null, informationPage);
			decisionEntry.setProperty("previewMode",PreviewMode.Browser);
			
			// Without the Html5 feature there is no web entry, and webDecisionEntry and
			// webTechnologyGroup stay null. Without Mobile the same holds for the mobile fields.
			LicenseInfo liInfo = getWizardManager().getVisionX().getLicenseInformation();
			if (liInfo.hasFeature(ProductFeature.Html5))
			{
				decisionEntry = new DecisionEntry(UIImage.getImage(getBrowserIconPath()),
													"<html><b>Web</b> application in Browser</html>", null, informationPage);
				decisionEntry.setProperty("previewMode",PreviewMode.Html5);
				modeDecisionPage.addDecisionEntry(decisionEntry);
				
				// Kept so doChangeWebTechnology can select this entry when a technology button is
				// used.
				webDecisionEntry = decisionEntry;
				
				pnlContent = modeDecisionPage.getDecisionEntryComponent(decisionEntry);

				UIRadioButton buttonVaadin = new UIRadioButton("Standard");
				// Action commands are the enum constant names, because doChangeWebTechnology turns
				// them back with WebTechnology.valueOf; a command that names no constant makes
				// valueOf throw.
				buttonVaadin.setActionCommand(WebTechnology.Vaadin.name());

				UIRadioButton buttonReact = new UIRadioButton("Next generation");
				buttonReact.setActionCommand(WebTechnology.React.name());

				webTechnologyGroup = new ActionGroup(new IToggleActionComponent[] {buttonVaadin, buttonReact});
				// The group is set to dispatch its action event on programmatic selection as well,
				// so startWizard's setSelectedIndex(0) also runs doChangeWebTechnology and stores
				// Vaadin. The mode preselection that follows in startWizard then decides which
				// entry ends up selected.
				webTechnologyGroup.setAutoDispatchActionEventOnSetSelect(true);
				webTechnologyGroup.eventAction().addListener(this, "doChangeWebTechnology");
				
				lblText = (UILabel)pnlContent.getComponent(1);

				flayoutL = new UIFlowLayout();
				flayoutL.setMargins(0,0,0,0);
				flayoutL.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
				flayoutL.setHorizontalGap(10);
				
				flayoutR = new UIFlowLayout();
				flayoutR.setMargins(0,0,0,0);
				flayoutR.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
				flayoutR.setHorizontalGap(15);
				
				UIPanel pnlVaaR = new UIPanel(flayoutR);
				pnlVaaR.setBackground(null);
				pnlVaaR.add(buttonVaadin);
				pnlVaaR.add(buttonReact);
				
				UIPanel pnlVaaL = new UIPanel(flayoutL);
				pnlVaaL.setBackground(null);
				pnlVaaL.eventMouseEntered().addListener(new LivePreviewMouseListener(this));
				pnlVaaL.add(new UILabel("Technology"));
				pnlVaaL.add(pnlVaaR);

				layout = new UIBorderLayout();
				layout.setMargins(0, 0, 0, 0);

				UIPanel pnlVaaadin = new UIPanel(layout);
				pnlVaaadin.setBackground(null);
				pnlVaaadin.add(lblText,"Center");
				// Layout of the web entry: the original text label in the center, and below it a
				// "Technology" caption followed by the two radio buttons.
				pnlVaaadin.add(pnlVaaL, "South");
				
				pnlContent.add(pnlVaaadin,"Center");
			}

			if (liInfo.hasFeature(ProductFeature.Mobile))
			{
				// Held in a field because doSelectionChanged compares the selected entry to it by
				// identity to switch the information page into mobile mode.
				mobileDecisionEntry = new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/mobile.png"),
														"<html><b>Mobile</b> app</html>", null, informationPage);
				mobileDecisionEntry.setProperty("previewMode",PreviewMode.Mobile);
				modeDecisionPage.addDecisionEntry(mobileDecisionEntry);
				
				pnlContent = modeDecisionPage.getDecisionEntryComponent(mobileDecisionEntry);

				UIRadioButton buttonDevice = new UIRadioButton("Real Device");
				// The command is the MobileDisplay constant name, parsed back by
				// doChangeMobileDisplay.
				buttonDevice.setActionCommand(MobileDisplay.Device.name());
				
				UIRadioButton buttonBrowser = new UIRadioButton("Browser");
				buttonBrowser.setActionCommand(MobileDisplay.Browser.name());
				
				mobileDisplayGroup = new ActionGroup(new IToggleActionComponent[] {buttonDevice, buttonBrowser});
				mobileDisplayGroup.setAutoDispatchActionEventOnSetSelect(true);
				mobileDisplayGroup.eventAction().addListener(this, "doChangeMobileDisplay");
				
				lblText = (UILabel)pnlContent.getComponent(1);

				flayoutL = new UIFlowLayout();
				flayoutL.setMargins(0,0,0,0);
				flayoutL.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
				flayoutL.setHorizontalGap(10);
				
				flayoutR = new UIFlowLayout();
				flayoutR.setMargins(0,0,0,0);
				flayoutR.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
				flayoutR.setHorizontalGap(15);
				
				UIPanel pnlMobR = new UIPanel(flayoutR);
				pnlMobR.setBackground(null);
				pnlMobR.add(buttonDevice);
				pnlMobR.add(buttonBrowser);
				
				UIPanel pnlMobL = new UIPanel(flayoutL);
				pnlMobL.setBackground(null);
				pnlMobL.eventMouseEntered().addListener(new LivePreviewHoverListener(this));
				pnlMobL.add(new UILabel("Display"));
				pnlMobL.add(pnlMobR);
				
				layout = new UIBorderLayout();
				layout.setMargins(0, 0, 0, 0);

				UIPanel pnlMobile = new UIPanel(layout);
				pnlMobile.setBackground(null);
				pnlMobile.add(lblText,"Center");
				pnlMobile.add(pnlMobL,"South");
				
				pnlContent.add(pnlMobile,"Center");
			}
			
			// Keeps the information page's visible parts, finish state and preview mode in step
			// with the chosen entry.
			modeDecisionPage.eventSelectionChanged().addListener(this, "doSelectionChanged");
			
			// Added after the application page, so the page order is application first, then mode.
			addWizardPage(modeDecisionPage);
		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startWizard() throws Throwable 
	{
		super.startWizard();
		
		// Each start resets every option group that exists to its first option, so an earlier
		// run's choice does not carry over.
		if (desktopGroup != null)
		{
			desktopGroup.setSelectedIndex(0);
		}
		if (webTechnologyGroup != null)
		{
			webTechnologyGroup.setSelectedIndex(0);
		}
		
		if (mobileDisplayGroup != null)
		{
			mobileDisplayGroup.setSelectedIndex(0);
		}
		
		// Initialized before the visibility check, so the page is ready if it is shown.
		appSelectionPage.init(); 
		
		// Only the Boolean.TRUE instance hides the application page. Any other value re-adds it at
		// index 0 if an earlier run removed it, and leaves it alone if it is already present.
		if (getWizardData("PREVIEW_HIDE_APPS") == Boolean.TRUE)
		{
			removeWizardPage(appSelectionPage);
		}
		else if (indexOfPage(appSelectionPage) < 0)
		{
			addWizardPage(0,appSelectionPage);
		}
		
		if (informationPage != null)
		{
			informationPage.init();
		}
		
		if (modeDecisionPage != null)
		{
			// Defaults to Html5. The loop selects the first entry whose property is that mode; if
			// none matches, for example Html5 without the license, index 0, the desktop entry, is
			// selected.
			PreviewMode mode = (PreviewMode)getWizardData("PREVIEW_MODE");
			
			if (mode == null)
			{
				mode = PreviewMode.Html5;
			}

			boolean bFound = false;

			DecisionEntry[] entries = modeDecisionPage.getDecisionEntries();
			
			for (int i = 0; i < entries.length && !bFound; i ++)
			{
				if (entries[i].getProperty("previewMode") == mode)
				{
					modeDecisionPage.selectDecisionEntry(entries[i]);
					bFound = true;
				}
			}
			
			if (!bFound)
			{
				modeDecisionPage.setSelectedIndex(0);
			}
		}
		
		if (getWizardData("APPLICATION_ID") != null)
		{
			// Go to the mode page if an application was preselected.
			setCurrentWizardPage(modeDecisionPage);
		}
	}	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishWizard() throws Throwable 
	{
		// Run before finishing so the information page gets the currently selected entry's mode
		// even if no change event fired; with no mode page it receives null.
		doSelectionChanged(null,modeDecisionPage != null ? modeDecisionPage.getSelectedDecisionEntry() : null);
		
		super.finishWizard();
		
		// Open tunnel if necessary.
		if (appSelectionPage.getSelectedApplication().getValueAsString("TUNNEL_PROVIDER") != null)
		{
			// With a tunnel provider, opening the tunnel and starting the application run as tasks
			// after the wizard closes, in this order. Without one the preview starts synchronously
			// inside finishWizard.
			addTask(new Task("Opening tunnel",this,"processOpenTunnel",true));
			addTask(new Task("Starting application",this,"processPreview"));
		}
		else
		{
			processPreview();
		}
	}

	/**
	 * Returns the browser icon path, depending on the current OS.
	 * 
	 * @return the browser icon path.
	 */
	public static String getBrowserIconPath()
	{
		// Set icon depending on OS.
		String sOS = System.getProperty("os.name").toLowerCase();

		// Chosen by a substring of the lower-cased OS name: "Mac OS X" gives "mac os x", which
		// contains "mac", so safari.png. "Windows 10" matches neither test and gives edge.png.
		String sName = null;

		if (sOS.indexOf("mac") >= 0)
		{
			sName = "safari.png";
		}
		else if (sOS.indexOf("linux") >= 0)
		{
			sName = "konqueror.png";
		}
		else
		{
			sName = "edge.png";
		}

		return "/com/obnodor/visionx/images/wizards/preview/" + sName;
	}

	/**
	 * Opens the tunnel.
	 * 
	 * @throws Throwable if an error occurred.
	 */
	public void processOpenTunnel() throws Throwable
	{
		// Remote call of action "openTunnel" on object "resourceAccess", with the selected
		// application's NAME as the only argument.
		getWizardManager().getVisionX().getConnection().call(
				"resourceAccess", "openTunnel",
				new Object[] { appSelectionPage.getSelectedApplication()
						.getValue("NAME") });
	}
	
	/**
	 * Starts the preview application.
	 * 
	 * @throws Throwable if an error occurred.
	 */
	public void processPreview() throws Throwable
	{
		// Stays null when there is no mode page or no entry is selected.
		PreviewMode mode = null;
		
		if (modeDecisionPage != null)
		{
			DecisionEntry entry = modeDecisionPage.getSelectedDecisionEntry();
			
			if (entry != null)
			{
				mode = (PreviewMode)entry.getProperty("previewMode");
			}
		}
		
		// Starts the application in this process either in Direct launch mode without an embedded
		// server or when the Direct entry was chosen. Swing is used unless desktopGroup exists and
		// its selected index is not 0, which gives JavaFX.
		if ((launchMode == LaunchMode.Direct && HeadlessUtil.getEmbeddedServerURL() == null) || mode == PreviewMode.Direct)
		{
			RemoteApplication app = getWizardManager().getVisionX();
			
			try
			{
				// wait cursor
				app.getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
				
				// Start application.
				DirectAppStarter.startup(
						app, 
						appSelectionPage.getSelectedApplication(), 
						desktopGroup != null && desktopGroup.getSelectedIndex() != 0 
							? UITechnology.JavaFX : UITechnology.Swing);
			}
			finally
			{
				// In finally, so the wait cursor is cleared even when startup throws.
				app.getLauncher().setCursor(null);
			}
		}
		else if (mode != PreviewMode.Manual && informationPage != null)
		{
			RemoteApplication app = getWizardManager().getVisionX();
			
			String sURL = informationPage.getURL();
			
			app.debug("START application with URL: ",sURL);
			
			if (sURL != null)
			{
				// Opens the URL in a 1024x768 window at the origin, with the selected
				// application's NAME as the third argument.
				app.getLauncher().showDocument(sURL,new UIRectangle(0,0,1024,768),appSelectionPage.getSelectedApplication().getValueAsString("NAME"));
			}
		}
	}
	
	/**
	 * Sets the enabled/disabled state of the finish button, depending on the 
	 * selected mode.
	 * 
	 * @param pOldDecision the previous selected decision entry.
	 * @param pNewDecision the new selected decision entry.
	 */
	public void doSelectionChanged(DecisionEntry pOldDecision,DecisionEntry pNewDecision)
	{
		if (informationPage != null)
		{
			// Comparison is by identity with the mobile entry. Selecting it shows the application
			// name and QR code and disallows finishing; any other entry does the reverse.
			informationPage.setApplicationNameVisible(pNewDecision == mobileDecisionEntry);
			informationPage.setQRCodeVisible(pNewDecision == mobileDecisionEntry);
			informationPage.setFinishAllowed(pNewDecision != mobileDecisionEntry);
			
			if (pNewDecision != null)
			{
				// Passes the entry's "previewMode" property on to the information page; with no
				// entry the preview mode is cleared to null.
				informationPage.setPreviewMode((PreviewMode)pNewDecision.getProperty("previewMode"));
			}
			else
			{
				informationPage.setPreviewMode(null);
			}
		}
	}

	/**
	 * Selects the web entry when changing the web technology.
	 * 
	 * @param pActionEvent the action event.
	 */
	public void doChangeWebTechnology(UIActionEvent pActionEvent)
	{
		// Using a technology button also selects the web entry, then stores the enum parsed from
		// the button's action command under "PREVIEW_WEB_TECHNOLOGY".
		modeDecisionPage.selectDecisionEntry(webDecisionEntry);
		
		setWizardData("PREVIEW_WEB_TECHNOLOGY",WebTechnology.valueOf(pActionEvent.getActionCommand()));
	}

	/**
	 * Selects the mobile entry when changing the display technology.
	 * 
	 * @param pActionEvent the action event.
	 */
	public void doChangeMobileDisplay(UIActionEvent pActionEvent)
	{
		// Mirrors doChangeWebTechnology for the mobile entry, storing the parsed MobileDisplay
		// under "PREVIEW_MOBILE_DISPLAY".
		modeDecisionPage.selectDecisionEntry(mobileDecisionEntry);
		
		setWizardData("PREVIEW_MOBILE_DISPLAY",MobileDisplay.valueOf(pActionEvent.getActionCommand()));
	}

}
