package com.obnodor.visionx.wizard;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.LocaleUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.TransferableImage;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.components.task.TaskWorker;
import com.obnodor.visionx.designer.UIDesigner;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.UIInsets;
import jvx.rad.genui.UIRectangle;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIInternalFrame;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.FileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.IRectangle;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.event.Key;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.util.EventHandler;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.TranslationMap;

/**
 * The <code>WizardFrame</code> is the container for a series of <b>Wizard</b> pages. It contains
 * the graphical components for the wizard header and the typical navigation controls. So any WizardFrame
 * has the graphical header with the wizard information like wizard title, description and icon.
 * With the optional legend panel it is possible to show the wizard pages tree which will be updated fully
 * automatic with any wizard page change.<br><br>
 * For example:
 *
 * <pre>
 *   WizardFrame wizardFrame = new WizardFrame(getWizardManager());
 *
 *   wizardFrame.setLegendVisible(true);      // enables the Wizard legend.
 *   wizardFrame.setNavigationVisible(true);  // enables the Wizard page navigation buttons.
 *   wizardFrame.setCancelVisible(true);      // enables the Wizard cancel button.
 *   wizardFrame.setLanguageVisible(false);   // hides the Wizard language toggle buttons.
 *
 *   wizardFrame.showWizard(anyWizard);       // open the wizard frame as a dialog
 * </pre>
 *
 * @see WizardPage
 */
public class WizardFrame extends UIInternalFrame implements IControl
{
	/** Error color. */
	public static final UIColor COLOR_ERROR   = new UIColor(229,12,12);
	/** Warning color. */
	public static final UIColor COLOR_WARNING = new UIColor(202,146,41);

	/** The default component font. */
	private final static UIFont defaultFont = UIFont.getDefaultFont();
	/** The bold variant of the default component font. */
	private final static UIFont boldFont    = defaultFont.deriveFont(UIFont.BOLD);

    /** Form layout for the content panel.               */  private UIFormLayout legendLayout      = new UIFormLayout();
    /** Form layout for the header panel.                */  private UIFormLayout headerLayout      = new UIFormLayout();
    /** Form layout for the button panel.                */  private UIFormLayout buttonLayout      = new UIFormLayout();
    /** Main content panel, contains all wizard areas.   */  private UIPanel contentPanel           = new UIPanel();
    /** Header panel, contains all wizard header infos.  */  private UIPanel			headerPanel        = new UIPanel();
    /** The panel which contains the navigation buttons. */  private UIPanel			buttonPanel        = new UIPanel();
    /** The panel which contains the wizard page legend. */  private UIPanel			legendPanel        = new UIPanel();
    /** Another panel for the wizard legend.             */  private UIPanel			legendTextPanel    = new UIPanel();
    /** Wizard title.                                    */  private UILabel           titleLabel         = new UILabel();
    /** Wizard page description.                         */  private UILabel           descriptionLabel   = new UILabel();
    /** Wizard page image.                               */  private UIIcon			headerIcon         = new UIIcon();
    /** Wizard page error icon.                          */  private UIIcon			errorIcon          = new UIIcon("/com/obnodor/visionx/images/16x16/invalid.png");

    /** Debug purpose for switching the language button. */  UIToggleButton            languageEnButton, languageDeButton;
    /** Debug purpose to take a screenshot.              */  UIButton                  screenshotButton;
    /** Debug purpose to create a screenshot delay.      */  UIButton                  timerButton;
    
	/** Navigation back button.             */ private UIButton backButton     = new UIButton();
	/** Navigation forward button.          */ private UIButton forwardButton  = new UIButton();
	/** Navigation cancel button.           */ private UIButton cancelButton   = new UIButton();
	/** Navigation finish button.           */ private UIButton finishButton   = new UIButton();

	/** The current selected wizard page.   */ private WizardPage currentPage;
	/** Group for the lang buttons.         */ private ActionGroup languageGroup;

	/** The list of all pending wizards.    */ private List<Wizard> pendingWizards = new ArrayList<Wizard>();
	/** The list of all finished wizards.   */ private List<Wizard> finishedWizards = new ArrayList<Wizard>();
    /** The list of all started wizards. */ private List<Wizard> startedWizards = new ArrayList<Wizard>();

    /** List of viewer configuration links.  */ 
    private List<IWizardFrameConfiguration> configurations = new ArrayList<IWizardFrameConfiguration>();

    /** The event handler of the WizardFrame. */
	private EventHandler<IWizardFrameListener> frameListeners = null;

    /** Constraint for the pages area. */
    private IFormLayout.IConstraints pageConstraints; 

    /** The wizard for the page.        */
    private Wizard currentWizard;
    
    /** The wizard manager. */
    private WizardManager wizardManager;
    
	/** The task worker. */
	private TaskWorker taskWorker;

	/** Saved bounds for the relative location. */
	private IRectangle savedBounds;

	/** The last applied size. */
	private IDimension lastSize;

	/** The maximum legend panel width. Legend is updated with each page change, and each page title width can change. */
	private int maxLegendWidth;

	/** Frame should be repainted. */
	private boolean repaintPending = false;
	/** Whether the navigation panel, i.e. the back / forward buttons are visible. */
	private boolean navigationVisible = true;
    /** Whether to restore the data on close. */
    private boolean ignoreRestoreOnClose = false;
    /** Whether to reload datbooks upon error. */
    private boolean ignoreReloadOnError = false;

    /**
	 * Stores only a link to the visionX and to the desktop pane,
	 * nothing else. Use {@link #showWizard(Wizard)} to open the
	 * requested wizard.
	 * 
	 * @param pWizardManager The <code>WizardManager</code> which started this frame.
	 */
	public WizardFrame(WizardManager pWizardManager)
	{
		// The frame lives inside the VisionX desktop pane, so its size and location are bounded by
		// that pane rather than by the screen.
		super(pWizardManager.getVisionX().getDesktopPane());
		
		// Bridged exception handling is switched on only by the first frame of a stack; stacked
		// frames reuse the setting, and dispose() or finishWizard switch it off once no frames
		// remain.
		if (pWizardManager.getCurrentWizardFrame() == null)
		{
		    EmbeddedApplication app = pWizardManager.getVisionX().getCurrentApplication();
		    if (app != null)
		    {
		        app.setBridgedExceptionHandling(true);
		    }
		}

		wizardManager = pWizardManager;
		
	    // configure viewer
        wizardManager.getVisionX().configureFrame(this);    

        UIFlowLayout legendTextLayout = new UIFlowLayout();
		legendTextLayout.setOrientation(UIFlowLayout.VERTICAL);
		legendTextLayout.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
		legendTextLayout.setVerticalAlignment(UIFlowLayout.ALIGN_TOP);
		legendTextLayout.setComponentAlignment(UIFlowLayout.ALIGN_LEFT);
		legendTextLayout.setVerticalGap(2);
		legendTextLayout.setMargins(new UIInsets(5, 10, 5, 10));

		legendTextPanel.setLayout(legendTextLayout);
		legendTextPanel.setBackground(null);

		UIFlowLayout overviewLayout = new UIFlowLayout();
		overviewLayout.setMargins(5, 5, 0, 5);
		overviewLayout.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);

		UIPanel overviewPanel = new UIPanel();
		overviewPanel.setLayout(overviewLayout);
		overviewPanel.add(new UILabel("Overview"));

		overviewPanel.setBackground(null);

		UIFormLayout legendPanelLayout = new UIFormLayout();
		legendPanelLayout.setMargins(0, 0, 0, 0);
		legendPanelLayout.setVerticalGap(0);

		UIIcon shadowIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/wizards/wizard_shadow_left.png"));
		shadowIcon.setVerticalAlignment(UIIcon.ALIGN_STRETCH);
		shadowIcon.setHorizontalAlignment(UIIcon.ALIGN_STRETCH);

		legendPanel.setLayout(legendPanelLayout);
		legendPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
		legendPanel.add(overviewPanel, legendPanelLayout.getConstraints(0, 0, -1, 0));
		legendPanel.add(legendTextPanel, legendPanelLayout.getConstraints(0, 1, -1, -1));
		// Shadow icons are inserted at the bottom of the z-order so they paint behind the other
		// legend components; the index flips because VisionX.isWrongAddOrder() reports whether the
		// platform reverses add order.
		legendPanel.add(shadowIcon, legendPanelLayout.getConstraints(0, 0, -1, -1), VisionX.isWrongAddOrder() ? -1 : 0);

		titleLabel.setFont(new UIFont("dialog",1,15));

		UIIcon shadowRightIcon;
		if (VisionXUtil.isFlatLaF())
		{
			shadowRightIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/wizards/wizard_shadow_flat.png"));
		}
		else
		{
			shadowRightIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/wizards/wizard_shadow.png"));
		}

		shadowRightIcon.setVerticalAlignment(UIIcon.ALIGN_STRETCH);

		UIIcon wizardBackIcon = new UIIcon(UIImage.getImage("/com/obnodor/visionx/images/wizards/magic.png"));

		errorIcon.setVisible(false);

		headerLayout.setMargins(new UIInsets(5, 5, 5, 5));

		headerPanel.setBackground(UIColor.white);
		headerPanel.setLayout(headerLayout);
		headerPanel.add(titleLabel, headerLayout.getConstraints(0, 0));
		headerPanel.add(wizardBackIcon, headerLayout.getConstraints(1, 0));
		headerPanel.add(errorIcon, headerLayout.getLeftAlignedConstraints(0, 1));
		headerPanel.add(descriptionLabel, headerLayout.getConstraints(1, 1, -2, 1));
		// Same z-order rule as the legend shadow: header icon and shadow must sit beneath title,
		// description and buttons.
		headerPanel.add(headerIcon, headerLayout.getConstraints(-1, 0, -1, 1), VisionX.isWrongAddOrder() ? -1 : 0);
		headerPanel.add(shadowRightIcon, headerLayout.getConstraints(headerLayout.getTopAnchor(), null, headerLayout.getBottomAnchor(), headerLayout.getRightAnchor()), VisionX.isWrongAddOrder() ? -1 : 0);

		if (VisionXUtil.isRuntimeDebugEnabled(wizardManager))
		{
			UIColor tbColor = new UIColor(0,63,112);
			IFont tbFont = UIFont.getDefaultFont().deriveFont(UIFont.BOLD);

			languageEnButton = new UIToggleButton("en");
			languageEnButton.setForeground(tbColor);
			languageEnButton.setFont(tbFont);
			languageEnButton.setActionCommand("en");
			languageEnButton.setMargins(1, 4, 1, 4);
			languageEnButton.setFocusable(false);
			languageEnButton.setBorderOnMouseEntered(true);
			languageEnButton.eventAction().addListener(this, "doChangeLanguage");

			languageDeButton = new UIToggleButton("de");
			languageDeButton.setFont(tbFont);
			languageDeButton.setForeground(tbColor);
			languageDeButton.setActionCommand("de");
			languageDeButton.setMargins(1, 4, 1, 4);
			languageDeButton.setFocusable(false);
			languageDeButton.setBorderOnMouseEntered(true);
			languageDeButton.eventAction().addListener(this, "doChangeLanguage");

			screenshotButton = new UIButton();
			screenshotButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/camera.png"));
			screenshotButton.setMargins(1, 4, 1, 4);
			screenshotButton.setFocusable(false);
			screenshotButton.setBorderOnMouseEntered(true);
			screenshotButton.eventAction().addListener(this, "doScreenshot");

			timerButton = new UIButton();
			timerButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/timer.png"));
			timerButton.setMargins(0, 4, 0, 4);
			timerButton.setFocusable(false);
			timerButton.setBorderOnMouseEntered(true);
			timerButton.eventAction().addListener(this, "doTimer");

			languageGroup = new ActionGroup(new IToggleActionComponent[] {languageDeButton, languageEnButton});

			if ("de".equalsIgnoreCase(LocaleUtil.getLanguage(pWizardManager.getVisionX().getLanguage())))
			{
				languageGroup.setSelectedButton(languageDeButton);
			}
			else
			{
				languageGroup.setSelectedButton(languageEnButton);
			}

			// The gap is set to 0 only while the debug buttons are placed and restored to 5
			// afterwards, so constraints created in between do not take the wider gap.
			headerLayout.setHorizontalGap(0);

			// Debug buttons go to the top of the z-order, the opposite of the shadows, so they
			// stay clickable above the header icon.
			headerPanel.add(languageEnButton, headerLayout.getConstraints(-3, 0), VisionX.isWrongAddOrder() ? 0 : -1);
			headerPanel.add(languageDeButton, headerLayout.getConstraints(-4, 0), VisionX.isWrongAddOrder() ? 0 : -1);
			headerPanel.add(screenshotButton, headerLayout.getConstraints(-5, 0), VisionX.isWrongAddOrder() ? 0 : -1);
			headerPanel.add(timerButton, headerLayout.getConstraints(-6, 0), VisionX.isWrongAddOrder() ? 0 : -1);

			headerLayout.setHorizontalGap(5);
		}

		// The error icon gets its own anchor chain from the left margin; the description then
		// hangs off the icon's right anchor, so hiding the icon pulls the description left.
		IFormLayout.IAnchor errorIconLeft = headerLayout.createAnchor(headerLayout.getLeftMarginAnchor(), 2);

		IFormLayout.IConstraints cons = headerLayout.getConstraints(errorIcon);
		cons.setLeftAnchor(headerLayout.createAnchor(errorIconLeft, 3));
		// Clearing the right anchor lets the icon keep its preferred width instead of stretching
		// across the header column.
		cons.setRightAnchor(null);

		cons = headerLayout.getConstraints(descriptionLabel);
		cons.setLeftAnchor(headerLayout.createAnchor(headerLayout.getConstraints(errorIcon).getRightAnchor(), 3));

		backButton.setText("< Previous");
		backButton.eventAction().addListener(this, "previousWizardPage");
		backButton.setBackground(null);
		backButton.setMargins(2, 15, 2, 16);

		forwardButton.setText("Next >");
		forwardButton.eventAction().addListener(this, "nextWizardPage");
		forwardButton.setBackground(null);
		forwardButton.setMargins(2, 16, 2, 15);

		cancelButton.setText("Cancel");
		cancelButton.eventAction().addListener(this, "cancelWizard");
		// 27 = escape key
		cancelButton.setAccelerator(Key.getKeyOnPressed(27));
		cancelButton.setBackground(null);
		// Cancel is the default button, so Enter closes without finishing rather than applying a
		// half completed wizard.
		cancelButton.setDefaultButton(true);

		finishButton.setText("Finish");
		finishButton.eventAction().addListener(this, "finishWizard");
		finishButton.setBackground(null);

		buttonLayout.setMargins(new UIInsets(5, 5, 5, 5));

		buttonPanel.setBackground(UIColor.white);
		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(backButton, buttonLayout.getConstraints(0, 0));
		buttonPanel.add(forwardButton, buttonLayout.getConstraints(1, 0));
		buttonPanel.add(cancelButton, buttonLayout.getConstraints(-1, 0));
		buttonPanel.add(finishButton, buttonLayout.getConstraints(-2, 0));

		legendLayout.setHorizontalGap(1);
		legendLayout.setVerticalGap(1);
		legendLayout.setMargins(new UIInsets(0, 0, 0, 0));

		contentPanel.setMinimumSize(0, 0);
		contentPanel.setBackground(UIColor.gray);
		contentPanel.setLayout(legendLayout);

		contentPanel.add(headerPanel, legendLayout.getConstraints(0, 0, -1, 0));
		contentPanel.add(legendPanel, legendLayout.getConstraints(0, 1, 0, -1));
		contentPanel.add(buttonPanel, legendLayout.getConstraints(1, -1, -1, -1));

		// The page area spans from column 1 right of the legend to the row above the buttons;
		// every page is added with this same constraint object.
		pageConstraints = legendLayout.getConstraints(1, 1, -1, -2);

		// Closing the window by its frame control takes the same path as the Cancel button,
		// including data book restore.
		eventWindowClosing().addListener(this, "cancelWizard");

		add(contentPanel);
		
		// Modal so the user cannot edit the underlying application while the wizard holds data
		// book changes.
		setModal(true);
		
		// initialize wizard frame customizations
		for (IWizardFrameConfiguration config : ServiceLoader.load(IWizardFrameConfiguration.class, getClass().getClassLoader()))
		{
		    // Configurations are kept so the same instances receive show, update and dispose calls
		    // for this frame's whole life.
		    configurations.add(config);
		    config.initialized(this);
		}
	}
	
	/** {@inheritDoc} */
	public void notifyRepaint()
	{
		// Repaint requests are coalesced: many notifications before the queued update runs cause a
		// single updateWizardFrame call, and updateWizardFrame clears the flag in its finally
		// block.
		if (!repaintPending)
		{
			repaintPending = true;
			invokeLater(this, "updateWizardFrame");
		}
	}
	
	/** {@inheritDoc} */
	public void cancelEditing()
	{
	    // do nothing
	}
	
	/** {@inheritDoc} */
	public void saveEditing() throws ModelException
	{
	    // do nothing
	}
	
	/** {@inheritDoc} */
	@Override
	public void dispose()
	{
		// Resources are released before bridged handling is reset so data book controls and
		// configurations are detached while the application state is unchanged.
		releaseResources();

		if (!wizardManager.hasStackedFrames())
		{
			doResetBridgedExceptionHandling();
		}
	}

	/**
	 * Disposes this {@link UIInternalFrame} and releases ressources.
	 */
	private void releaseResources()
	{
		if (currentPage != null)
		{
			// Removing the page before super.dispose() detaches it so it can be shown again or
			// collected.
			contentPanel.remove(currentPage);
		}

		IDataBook[] books = wizardManager.getDataBooks();
		for (int i=0;i<books.length; i++)
		{
			// Unregisters this frame as a control so data book changes stop triggering
			// notifyRepaint on a disposed frame.
			books[i].removeControl(this);
		}
		
        // dispose wizard frame customizations
        for (IWizardFrameConfiguration config : configurations)
        {
            config.dispose(this);
        }

		super.dispose();
	}

	/**
	 * Shows a wizard as a dialog. If the wizard is not <code>null</code> the
	 * wizard pages are shown and in case where the first wizard page has no
	 * following wizard only the first page is shown.
	 * 
	 * @param pWizard the starting wizard page.
	 * @throws Throwable if anything goes wrong and the startWizard() of the pWizard
	 *  has not been called, or if the current wizard page cannot be shown.
	 * @see WizardPage
	 */
	public void showWizard(Wizard pWizard) throws Throwable
	{
		AbstractVisionX visionX = wizardManager.getVisionX();
		// Cursor 3 is the wait cursor; on success updateWizardFrame resets it, on failure the
		// catch block does.
		visionX.getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));

		try
		{
			// All wizard lists are cleared so a reused frame starts with only pWizard as root;
			// startedWizards must hold it before collectPages runs so the root is not started
			// twice.
			pendingWizards.clear();
			finishedWizards.clear();
			startedWizards.clear();

			// Reset so the legend width may shrink for a new wizard; within one wizard it only
			// grows.
			maxLegendWidth = 0;

			startedWizards.add(pWizard);

			EmbeddedApplication application = visionX.getCurrentApplication();
			if (application != null)
			{
				// use the translation of the designer
				UIDesigner designer = application.getDesigner();
				if (designer != null)
				{
					setTranslation(designer.getTranslation());
				}
			}
			else
			{
				// load external translation of wizard class
				TranslationMap wizardMap = visionX.loadExternalTranslation(pWizard.getClass().getName());

				if (wizardMap != null)
				{
					wizardMap.setResourcePath("#external#" + wizardMap.getResourcePath());

					TranslationMap current = getTranslation();

					// An existing translation on the frame wins; the loaded map is used only when
					// the frame had none, and then it falls back to the launcher translation.
					if (current != null)
					{
						wizardMap = current;
					}
					else
					{
						wizardMap.setParent(visionX.getLauncher().getTranslation());
					}

					setTranslation(wizardMap);
				}
			}

			// starts the wizard
			pWizard.startWizard();

			// pack() before showing the first page gives savedBounds the packed size, so
			// updateSize can tell whether the frame was moved.
			pack();

			savedBounds = getBounds();
			showWizardPage(pWizard.getCurrentWizardPage());

			// If the start page is hidden, one forward step is tried; if that page is also hidden
			// the wizard cannot be shown and the exception aborts showWizard.
			if (!currentPage.isVisible())
			{
				nextWizardPage();
			}

			if (!currentPage.isVisible())
			{
				throw new Exception("The Wizard needs at least one visible page.");
			}

			// show initial wizard frame customizations
            for (IWizardFrameConfiguration config : configurations)
            {
                config.show(pWizard);
            }
			
			// For a modal frame this may block until the frame closes, so the bounds below are
			// read after the first display.
			setVisible(true);

			// reset the saved bounds as the wizard has changed.
			savedBounds = getBounds();

			IDataBook[] books = wizardManager.getDataBooks();
			for (int i=0;i<books.length; i++)
			{
				// Data books are bound only after a successful show, so a failed start never
				// leaves this frame registered as a control.
				books[i].addControl(this);
			}
		}
		catch (Throwable e)
		{
			visionX.getLauncher().setCursor(null);
			throw e;
		}
	}

	/**
	 * Shows a wizard page in the content area. Like in every UI container, the old
	 * page becomes hidden and can be collected by the garbage collector. If the
	 * new page belongs to another wizard, the old wizard is notified to repaint.
	 * 
	 * @param pPage the new wizard page to show.
	 * @throws Throwable Any exception or error thrown by the the activatePage().
	 * @see #nextWizardPage()
	 * @see #previousWizardPage()
	 */
	public void showWizardPage(WizardPage pPage) throws Throwable
	{
		try
		{
			Wizard oldWizard = null;
			// The old page is removed before the new one is added because both would otherwise
			// occupy pageConstraints.
			boolean hadPage = currentPage != null;
			
			if (hadPage)
			{
				// Remove the old wizard page from the content panel
				contentPanel.remove(currentPage);

				// Re-showing the same page does not notify its wizard as old, avoiding a redundant
				// repaint.
				if (currentPage != pPage)
				{
					oldWizard = currentPage.getWizard();
				}
			}

			currentWizard = pPage.getWizard();
			currentPage = pPage;

			debug("showWizardPage: Wizard: " + currentWizard.getClass().getName() + " WizardPage: " + currentPage);
			// setCurrentWizardPage is expected to trigger the wizard's own repaint; when the page
			// is already current, notifyRepaint is called explicitly instead.
			if (currentPage != currentWizard.getCurrentWizardPage())
			{
				currentWizard.setCurrentWizardPage(currentPage);
			}
			else
			{
				currentWizard.notifyRepaint();
			}

			if (oldWizard != null)
			{
				oldWizard.notifyRepaint();
			}

			// Add the new wizard page to the content panel
			contentPanel.add(currentPage, pageConstraints);
			
			// tell the wizard to use this page as active station.
			currentPage.activatePage();

			// show wizard frame customizations
            for (IWizardFrameConfiguration config : configurations)
            {
                config.show(pPage);
            }
		}
		finally
		{
			// The frame is refreshed even when activatePage or a configuration throws, so buttons
			// and header never show the previous page's state.
			updateWizardFrame();
		}
	}

	/**
	 * Updates whole content after loading a wizard or after leaving a page.
	 * 
	 * @throws Throwable Any error thrown by the accessing the properties of a wizard, page, databook or control.
	 * @see #notifyRepaint()
	 */
	public void updateWizardFrame() throws Throwable
	{
		UILauncher launcher = wizardManager.getVisionX().getLauncher();

		try
		{
			// Guards against queued notifyRepaint calls that arrive before the first page or after
			// dispose.
			if (currentPage == null || isDisposed())
			{
				return;
			}

			// While a task worker exists it owns the cursor, so this method leaves it alone.
			if (taskWorker == null)
			{
				launcher.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
			}

			// Title, image and description always come from the root wizard, even when the current
			// page belongs to a sub wizard.
			Wizard wizard = startedWizards.get(0);

			setTitle(wizard.getTitle());

			// An error message takes priority over a warning; with neither, the root wizard's
			// description is shown in black.
			boolean pageOK = (currentPage.getErrorMessage() == null);

			titleLabel.setText(wizard.getTitle());
			headerIcon.setImage(wizard.getImage());

			errorIcon.setVisible(!pageOK);

			if (pageOK)
			{
				if (currentPage.getWarningMessage() != null)
				{
					descriptionLabel.setText(currentPage.getWarningMessage());
					descriptionLabel.setForeground(COLOR_WARNING);
				}
				else
				{
					descriptionLabel.setText(wizard.getDescription());
					descriptionLabel.setForeground(UIColor.black);
				}
			}
			else
			{
				descriptionLabel.setText(currentPage.getErrorMessage());
				descriptionLabel.setForeground(COLOR_ERROR);
			}

			// Only the Swing factory needs the legend width fix: the preferred size is cleared so
			// it can be measured fresh, then pinned to the widest width seen.
			boolean htmlSource = getFactory() instanceof SwingFactory;

			if (htmlSource)
			{
				legendTextPanel.setPreferredSize(null);
			}

			int componentCount = legendTextPanel.getComponentCount();
			WizardPage[] pages = getAllWizardPages(wizard);

			boolean enabled = true;
			for (int i = 0; i < pages.length; i++)
			{
				UIPanel hPanel;
				UILabel iconLabel, textLabel;

				// Legend rows are reused by index; new rows are created only when there are more
				// pages than before, and surplus rows are hidden below.
				if (i < componentCount)
				{
					hPanel = (UIPanel)legendTextPanel.getComponent(i);
					iconLabel = (UILabel)hPanel.getComponent(0);
					textLabel = (UILabel)hPanel.getComponent(1);
				}
				else
				{
					iconLabel = new UILabel("\u2219");
					// A null font makes the labels inherit the row panel's font, so setting the
					// panel font switches both labels at once.
					iconLabel.setFont(null);

					textLabel = new UILabel();
					textLabel.setFont(null);

					hPanel = new UIPanel(new UIBorderLayout(5, 0));
					hPanel.setBackground(null);

					hPanel.add(iconLabel, "West");
					hPanel.add(textLabel, "Center");

					legendTextPanel.add(hPanel);
				}

				WizardPage wPage = pages[i];

				hPanel.setVisible(true);

				textLabel.setText(wPage.getName());
				textLabel.setEnabled(enabled);
				iconLabel.setEnabled(enabled);

				// Pages up to and including the current one are enabled; every later page is
				// greyed out. Example: pages A, B, C with B current gives A and B enabled and C
				// disabled.
				if (enabled && wPage == currentWizard.getCurrentWizardPage())
				{
					enabled = false;
				}

				// Every row is first set bold; the loop below reverts all but the current page to
				// the default font, leaving only the current row bold.
				hPanel.setFont(boldFont);
			}

			for (int i = pages.length; i < componentCount; i++)
			{
				legendTextPanel.getComponent(i).setVisible(false);
			}

			if (htmlSource)
			{
				IDimension size = legendTextPanel.getPreferredSize();

				// Example: widths 120 then 90 keep the panel at 120 so the frame does not shrink
				// when a shorter page title appears.
				if (size.getWidth() > maxLegendWidth)
				{
					maxLegendWidth = size.getWidth();
				}

				legendTextPanel.setPreferredSize(maxLegendWidth, size.getHeight());
			}

			for (int i = 0; i < pages.length; i++)
			{
				if (pages[i] != currentWizard.getCurrentWizardPage())
				{
					legendTextPanel.getComponent(i).setFont(defaultFont);
				}
			}

			// Navigation is hidden for single page wizards even when navigationVisible is true.
			backButton.setVisible(navigationVisible && pages.length > 1);
			forwardButton.setVisible(navigationVisible && pages.length > 1);

			backButton.setEnabled(canGoBack());
			// Forward and Finish are blocked while the current page has an error message; Back
			// stays available so the user can correct earlier input.
			forwardButton.setEnabled(pageOK && canGoForward());
			finishButton.setEnabled(pageOK && isFinishAllowed());

			updateSize();

			// update wizard frame customizations
            for (IWizardFrameConfiguration config : configurations)
            {
                config.update(this);
            }
		}
		finally
		{
			repaintPending = false;

			if (taskWorker == null)
			{
				launcher.setCursor(null);
			}
		}
	}
	
	/**
	 * Resets the frame size, so that the update size is guaranteed on next
	 * notification.
	 */
	public void resetSize()
	{
	    // Clearing lastSize forces the next updateSize to resize even if the preferred size is
	    // unchanged.
	    lastSize = null;
	    notifyRepaint();
	}

	/**
	 * Updates the size of the wizard frame to fit the content.
	 */
	public void updateSize()
	{
	    // Resizing is done only when isNotified() is true.
	    if (isNotified())
	    {
    		IRectangle bounds = this.getBounds();
    
    		IDimension size = getPreferredSize();
    		
    		// The resize is skipped when the preferred size equals the last applied one, so a user
    		// resized frame is not reset on every repaint.
    		if (lastSize == null || 
    		    lastSize.getWidth() != size.getWidth() || 
    		    lastSize.getHeight() != size.getHeight())
    		{
    		    lastSize = new UIDimension(size.getWidth(), size.getHeight());
    		    
        		// The frame grows but never shrinks: each dimension is the larger of preferred and
        		// current size, then capped to the desktop it stands in (in design mode the designer's,
        		// smaller than the application pane).
        		if (size.getWidth() < bounds.getWidth())
        		{
        			size.setWidth(bounds.getWidth());
        		}
        
        		if (size.getHeight() < bounds.getHeight())
        		{
        			size.setHeight(bounds.getHeight());
        		}
        
        		IContainer desktop = getParent();
        
        		IRectangle desktopBounds = new UIRectangle(0, 0, desktop.getSize().getWidth(), desktop.getSize().getHeight());
        
        		if (size.getWidth() > desktopBounds.getWidth())
        		{
        			size.setWidth(desktopBounds.getWidth());
        		}
        
        		if (size.getHeight() > desktopBounds.getHeight())
        		{
        			size.setHeight(desktopBounds.getHeight());
        		}
        
        		setSize(size);
        
        		// If the frame has not moved since savedBounds, it is recentred; otherwise growth
        		// is split around its current spot. Example: growing from 400 to 500 wide shifts x
        		// left by 50, clamped so the right edge stays inside the pane and x not below the
        		// pane's left.
        		if (savedBounds == null || savedBounds.getX() != bounds.getX() || savedBounds.getY() != bounds.getY())
        		{
        			IPoint newLocation = getLocationRelativeTo(desktop);
        
        			if (size.getWidth() > bounds.getWidth())
        			{
        				newLocation.setX( Math.max(desktopBounds.getX(), Math.min(newLocation.getX() - ((size.getWidth() - bounds.getWidth()) / 2), (desktopBounds.getX() + desktopBounds.getWidth()) - size.getWidth())));
        			}
        
        			if (size.getHeight() > bounds.getHeight())
        			{
        				// Vertically only the bottom is clamped; the top edge stays put unless the
        				// frame would overflow the pane.
        				newLocation.setY( Math.min(newLocation.getY(), (desktopBounds.getY() + desktopBounds.getHeight()) - size.getHeight()));
        			}
        
        			setLocationRelativeTo(desktop, newLocation);
        		}
        		else
        		{
        			centerRelativeTo(desktop);
        			// Storing bounds after centring lets the next resize detect whether the user
        			// moved the frame.
        			savedBounds = getBounds();
        		}
    		}
	    }
	}

	/**
	 * Returns all currently contained wizard pages, from all wizards. The
	 * first page is the one of the initial wizard, and each following page
	 * belongs to a sub wizard.
	 * 
	 * @return the array of visible wizard pages.
	 * @throws Throwable
	 */
	public WizardPage[] getAllWizardPages() throws Throwable
	{
		// Requires showWizard to have run; otherwise startedWizards is empty and get(0) throws.
		return getAllWizardPages(startedWizards.get(0));
	}

	/**
	 * Returns all wizard pages of a wizard and subwizards of it.
	 * 
	 * @param wizard the wizard to retrieve the pages for.
	 * @return array of all visible wizard pages of the wizard.
	 * @throws Throwable
	 */
	public WizardPage[] getAllWizardPages(Wizard wizard) throws Throwable
	{
		List<WizardPage> list = new ArrayList<WizardPage>();
		collectPages(wizard, list);

		return list.toArray(new WizardPage[list.size()]);
	}

	/**
	 * Returns whether the specified wizard was started.
	 * 
	 * @param wizard the wizard to look for if started.
	 * @return <code>true</code> if the wizard was started, <code>false</code> if not.
	 */
	public boolean isWizardStarted(Wizard wizard)
	{
		return startedWizards.contains(wizard);
	}

	/**
	 * Gets the number of started wizards.
	 * 
	 * @return the number of started wizards.
	 */
	public int getStartedWizardCount()
	{
		return startedWizards.size();
	}

	/**
	 * Collects recursive wizard pages.
	 * 
	 * @param pWizard the current wizard.
	 * @param pPages the collection to append the pages.
	 * @throws Throwable
	 */
	private void collectPages(Wizard pWizard, List<WizardPage> pPages) throws Throwable
	{
		// Collecting pages also starts sub wizards lazily, the first time a page links to them;
		// startedWizards prevents a wizard from being started twice.
		if (!startedWizards.contains(pWizard))
		{
			AbstractVisionX visionX = wizardManager.getVisionX();

			if (visionX.getCurrentApplication() == null)
			{
				TranslationMap wizardMap = wizardManager.getVisionX().loadExternalTranslation(pWizard.getClass().getName());

				if (wizardMap != null)
				{
					wizardMap.setResourcePath("#external#" + wizardMap.getResourcePath());

					TranslationMap current = getTranslation();

					if (current != null)
					{
						// The first external map chains onto a non external translation; later
						// maps are merged into the existing external one so the parent chain does
						// not grow with each sub wizard.
						String path = current.getResourcePath();
						if (path == null || !path.startsWith("#external#"))
						{
							wizardMap.setParent(current);
							setTranslation(wizardMap);
						}
						else
						{
							current.setAsProperties(wizardMap.getAsProperties());
						}
					}
					else
					{
						wizardMap.setParent(visionX.getLauncher().getTranslation());
						setTranslation(wizardMap);
					}
				}
			}

			startedWizards.add(pWizard);
			pWizard.startWizard();
		}

		WizardPage[] wizPages = pWizard.getWizardPages();

		// Pages are listed depth first: a sub wizard's pages follow the page that links to it.
		// Hidden pages still have their next wizard collected.
		for (int i = 0; i < wizPages.length; i++)
		{
			WizardPage wPage = wizPages[i];

			if (wPage.isVisible())
			{
				pPages.add(wPage);
			}

			if (wPage.getNextWizard() != null)
			{
				collectPages(wPage.getNextWizard(), pPages);
			}
		}
	}

	/**
	 * Returns <code>true</code> if it is possible to go back to the previous page.
	 * 
	 * @return <code>true</code> if the previous page can be reached, <code>false</code> if not.
	 * @throws Throwable
	 */
	private boolean canGoBack() throws Throwable
	{
		if (currentPage.isBackAllowed())
		{
			WizardPage[] pages = getAllWizardPages();

			// An index of -1 means the current page is no longer visible, and going back is then
			// not offered.
			int ix = ArrayUtil.indexOf(pages, currentPage);

			return ix > 0;
		}

		return false;
	}

	/**
	 * Returns <code>true</code> if it is possible to go forward to the next page.
	 * 
	 * @return <code>true</code> if the next page can be reached, <code>false</code> if not.
	 * @throws Throwable
	 */
	private boolean canGoForward() throws Throwable
	{
		if (currentPage.isForwardAllowed())
		{
			WizardPage[] pages = getAllWizardPages();

			int ix = ArrayUtil.indexOf(pages, currentPage);

			return ix >= 0 && ix < pages.length - 1;
		}

		return false;
	}

	/**
	 * Goes to the previous visible wizard page, and shows it by using the showWizardPage().
	 * 
	 * @throws Throwable any exception thrown back by the activatePage() of a {@link WizardPage}.
	 * @see #showWizardPage(WizardPage)
	 * @see #nextWizardPage()
	 */
	public void previousWizardPage() throws Throwable
	{
		if (currentPage.isBackAllowed())
		{
			// Check which page to go back to
			WizardPage[] pages = getAllWizardPages();

			if (pages.length == 0)
			{
				return;
			}

			int ix = ArrayUtil.indexOf(pages, currentPage);

			// If the current page is no longer in the visible list, navigation falls back to the
			// first visible page.
			if (ix < 0)
			{
				currentPage.cancelPage();

				// Load first page
				showWizardPage(pages[0]);
			}
			else if (ix > 0)
			{
				// finishPage() is NOT executed because the user goes back!!!
				currentPage.cancelPage();

				showWizardPage(pages[ix - 1]);
			}
		}
	}

	/**
	 * Goes to the next visible wizard page, and shows it by using the showWizardPage().
	 * 
	 * @throws Throwable any exception thrown back by the activatePage() of a {@link WizardPage}.
	 * @see #showWizardPage(WizardPage)
	 */
	public void nextWizardPage() throws Throwable
	{
		if (currentPage.isForwardAllowed())
		{
			// Check which page to go forward to
			WizardPage[] pages = getAllWizardPages();

			if (pages.length == 0)
			{
				return;
			}

			int ix = ArrayUtil.indexOf(pages, currentPage);

			// Forward from a page that dropped out of the list still finishes it before jumping to
			// the first visible page.
			if (ix < 0)
			{
				currentPage.finishPage();

				// Load first page
				showWizardPage(pages[0]);
			}
			else if (ix < pages.length - 1)
			{
				currentPage.finishPage();

				// go to next page.
				showWizardPage(pages[ix + 1]);
			}
		}
	}

	/**
	 * Returns the current wizard page.
	 * 
	 * @return page the current visible wizard page.
	 */
	public WizardPage getCurrentWizardPage()
	{
		return currentPage;
	}

	/**
	 * Returns true if finish is allowed. This implies that all
	 * pages returned by {@link #getAllWizardPages()} have to return
	 * the value true when {@link WizardPage#isFinishAllowed()} is
	 * called.
	 * 
	 * @return <code>true</code> if all pages allow finish, <code>false</code> if at least one page does not allow finish.
	 * @throws Throwable
	 */
	public boolean isFinishAllowed() throws Throwable
	{
		// Finish needs every visible page of the root wizard and its sub wizards to agree, not
		// only the current page; an empty list allows finish.
		WizardPage[] pages = getAllWizardPages(startedWizards.get(0));

		for (int i = 0; i < pages.length; i++)
		{
			if (!pages[i].isFinishAllowed())
			{
				debug("Page " + pages[i].getClass().getName() + " does not allow finish.");
				if (pages[i].getErrorMessage() != null)
				{
					debug("Page " + pages[i].getClass().getName() + " error message : " + pages[i].getErrorMessage());
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Cancels the wizard.
	 * 
	 * @throws Throwable
	 */
	public void cancelWizard() throws Throwable
	{
		// The current page is cancelled before the root wizard so the page can discard its edits
		// first.
		currentPage.cancelPage();

		startedWizards.get(0).cancelWizard();

		if (!wizardManager.hasStackedFrames() && !ignoreRestoreOnClose)
		{
		    // if no wizards are stacked, then all wizards from this stack were canceled.
		    // the attached databooks are restored.
		    wizardManager.restoreAllDataBooks();
		}

		// dispose() runs before listeners are told, so listeners see a closed frame.
		dispose();

		notifyWizardCancel();
	}

	/**
	 * Finishes the wizard, the {@link WizardPage#finishPage()} of
	 * the current displayed {@link WizardPage} and the whole
	 * {@link Wizard#finishWizard()} are called before this
	 * method terminates.
	 * 
	 * @throws Throwable any exception thrown by the {@link Wizard#finishWizard()} of the {@link Wizard}.
	 */
	public void finishWizard() throws Throwable
	{
		// The page is finished before the wizard so its data is stored when finishWizard runs.
		currentPage.finishPage();

		Wizard wizard = startedWizards.get(0);

		try
		{
			wizard.finishWizard();
		}
		catch (Throwable te)
		{
			// A failed finish drops the task worker so queued tasks are not run later, and the
			// current page is reactivated to stay editable.
			taskWorker = null;

			try
			{
				// reactivate current page
				currentPage.activatePage();
			}
			catch (Throwable t)
			{
				error(t);
			}

			throw te;
		}

		// Resources are released before the worker starts so the frame is gone while background
		// tasks run.
		releaseResources();

		if (taskWorker != null && taskWorker.getTaskCount() > 0)
		{
			if (!wizardManager.hasStackedFrames() && !ignoreRestoreOnClose)
            {
				// The data book restore is queued last, after the wizard's own tasks, so it runs
				// only when they have completed.
				Task task = new Task("Revert changes", wizardManager, "restoreAllDataBooks");
				task.setBackground(true);

		        taskWorker.addTask(task);
		    }

			taskWorker.eventBeforeFinished().addListener(wizard, "finished");
			taskWorker.eventTaskError().addListener(this, "doTaskError");
			taskWorker.eventAfterFinished().addListener(this, "notifyWizardFinish");
			taskWorker.eventAfterCanceled().addListener(this, "notifyWizardCancel");
			// Bridged handling is reset when the worker finishes or is cancelled, not here,
			// because tasks still run under it.
			taskWorker.eventBeforeFinished().addListener(this, "doResetBridgedExceptionHandling");
			taskWorker.eventAfterCanceled().addListener(this, "doResetBridgedExceptionHandling");

			taskWorker.start();
		}
		else
		{
            // The stack size is read once so restore and reset decide on the same value.
            int size = wizardManager.getFrameStackSize();

            if (size == 0 && !ignoreRestoreOnClose)
            {
                // if no wizards are stacked, the attached databooks are restored.
                wizardManager.restoreAllDataBooks();
            }

			wizard.finished();

			// notify outstanding finish actions on the frame
			notifyWizardFinish();

            if (size == 0)
            {
                doResetBridgedExceptionHandling();
            }
		}
	}

	/**
	 * Returns the task worker, creates one if not yet exists.
	 * 
	 * @return the task worker.
	 */
	public TaskWorker getTaskWorker()
	{
		// Created lazily; once one exists, updateWizardFrame leaves the cursor to it and
		// finishWizard runs its tasks in the background.
		if (taskWorker == null)
		{
			taskWorker = new TaskWorker(this);
		}

		return taskWorker;
	}

	/**
	 * Turns on the legend panel which shows the wizard tree structure.
	 * 
	 * @param legendVisible <code>true</code> to make it visible, <code>false</code> to hide.
	 */
	public void setLegendVisible(boolean legendVisible)
	{
		legendPanel.setVisible(legendVisible);

		if (legendVisible)
		{
			legendLayout.getConstraints(buttonPanel).getLeftAnchor().setPosition(1);
		}
		else
		{
			legendLayout.getConstraints(buttonPanel).getLeftAnchor().setPosition(0);
		}

		// Only a hidden frame is repacked; a visible frame keeps the size the user sees.
		if (!isVisible())
		{
			pack();

			savedBounds = getBounds();
			updateSize();
		}

		// update wizard frame customizations
        for (IWizardFrameConfiguration config : configurations)
        {
            config.update(this);
        }
	}

	/**
	 * Returns whether the wizard legend is visible.
	 * 
	 * @return <code>true</code> if the wizard legend is visible, <code>false</code> if not.
	 */
	public boolean isLegendVisible()
	{
		return legendPanel.isVisible();
	}

	/**
	 * Turns on the language panel in the title if it is a debug application.
	 * 
	 * @param pVisible <code>true</code> to make it visible, <code>false</code> to hide.
	 */
	public void setLanguageVisible(boolean pVisible)
	{
		// The language buttons exist only in runtime debug mode; otherwise this call does nothing.
		if (languageEnButton != null)
		{
			languageEnButton.setVisible(pVisible);
			languageDeButton.setVisible(pVisible);
		}
	}

	/**
	 * Returns whether languages selection is visible.
	 * 
	 * @return Whether the languages selection is visible.
	 */
	public boolean isLanguageVisible()
	{
		return languageEnButton != null && languageEnButton.isVisible();
	}

	/**
	 * Sets whether the navigation panel is visible.
	 * 
	 * @param navigationVisible <code>true</code> if visible, <code>false</code> if not.
	 */
	public void setNavigationVisible(boolean navigationVisible)
	{
		this.navigationVisible = navigationVisible;

		// Hiding takes effect at once; showing goes through a repaint because single page wizards
		// must keep the buttons hidden.
		if (!navigationVisible)
		{
			backButton.setVisible(false);
			forwardButton.setVisible(false);
		}
		else
		{
			notifyRepaint();
		}
	}

	/**
	 * Returns whether the navigation panel is visible.
	 * 
	 * @return true if navigation panel is visible.
	 * @throws Throwable
	 */
	public boolean isNavigationVisible() throws Throwable
	{
		return navigationVisible && getAllWizardPages(startedWizards.get(0)).length > 1;
	}

	/**
	 * Sets whether the cancel button is visible.
	 * 
	 * @param cancelVisible <code>true</code> if visible, <code>false</code> if not.
	 */
	public void setCancelVisible(boolean cancelVisible)
	{
		cancelButton.setVisible(cancelVisible);
	}

	/**
	 * Returns whether the cancel button is visible.
	 * 
	 * @return true if cancel button is visible, false if not.
	 */
	public boolean isCancelVisible()
	{
		return cancelButton.isVisible();
	}

	/**
	 * Returns the button panel instance.
	 * 
	 * @return the button panel.
	 */
	public UIPanel getButtonPanel()
	{
		return buttonPanel;
	}

	/**
	 * Returns the header panel.
	 * 
	 * @return the header panel.
	 */
	public UIPanel getHeaderPanel()
	{
		return headerPanel;
	}

	/**
	 * Returns the content panel, which includes the header, the wizard page area and the menu area.
	 * 
	 * @return the complete wizard frame.
	 */
	public UIPanel getContentPanel()
	{
		return contentPanel;
	}

	/**
	 * Returns the legend panel, which shows the names of the wizard pages.
	 * 
	 * @return the legend panel, contains the tree of pages with the icons.
	 */
	public UIPanel getLegendPanel()
	{
		return legendPanel;
	}

	/**
	 * Returns the legend text panel.
	 * 
	 * @return the legend text panel.
	 */
	public UIPanel getLegendTextPanel()
	{
		return legendTextPanel;
	}

	/**
	 * Returns the cancel button.
	 * 
	 * @return the cancel button.
	 */
	public UIButton getCancelButton()
	{
		return cancelButton;
	}

	/**
	 * Returns the finish button.
	 * 
	 * @return the finish button.
	 */
	public UIButton getFinishButton()
	{
		return finishButton;
	}

	/**
	 * Returns the forward button.
	 * 
	 * @return the forward button.
	 */
	public UIButton getForwardButton()
	{
		return forwardButton;
	}

	/**
	 * Returns the back button.
	 * 
	 * @return the back button.
	 */
	public UIButton getBackButton()
	{
		return backButton;
	}

	/**
	 * Returns the event handler for the frame close action being fired
	 * from the WizardFrame. This is important to know if the actions
	 * target to reload the data from a previously started wizard. To execute
	 * code after a "finish" or "cancelled" action this an easy and intuitive
	 * way to provide the appropriate action code.
	 * 
	 * @return the <code>EventHandler</code> of the frame, never <code>null</code>.
	 * 
	 */
	public EventHandler<IWizardFrameListener> eventWizardFrameClosed()
	{
		if (frameListeners == null)
		{
			frameListeners = new EventHandler<IWizardFrameListener>(IWizardFrameListener.class);
		}

		return frameListeners;
	}

	/**
	 * Fires a <code>wizardFinished</code> event to all registered {@link IWizardFrameListener}s.
	 * 
	 * @see #eventWizardFrameClosed()
	 */
	public void notifyWizardFinish()
	{
		// Listener errors are reported and swallowed so a failing listener does not abort closing.
		if (frameListeners != null)
		{
			try
			{
				frameListeners.dispatchEvent(new Object[] {this, IWizardFrameListener.CloseType.FINISH});
			}
			catch (Throwable th)
			{
				error(th);
			}
		}
	}

	/**
	 * Fires a <code>wizardCancelled</code> event to all registered {@link IWizardFrameListener}s.
	 * 
	 * @see #eventWizardFrameClosed()
	 */
	public void notifyWizardCancel()
	{
		if (frameListeners != null)
		{
			try
			{
				frameListeners.dispatchEvent(new Object[] {this, IWizardFrameListener.CloseType.CANCEL});
			}
			catch (Throwable th)
			{
                error(th);
			}
		}
	}
	
	/**
	 * Sets whether the controlled data books should not be restored on close.
	 * If set to <code>true</code> the data will not be restored when the wizard is closed.
	 * Default is <code>false</code>.
	 * 
	 * @param ignore <code>true</code> to ignore full data recovery.
	 */
	public void setIgnoreRestoreOnClose(boolean ignore)
	{
	    ignoreRestoreOnClose = ignore;
	}
	
	/**
	 * Returns whether the controlled data books should not be recovered on close.
	 * 
	 * @return <code>true</code> if data should not be recovered, <code>false</code> to recover the data.
	 */
	public boolean isIgnoreRestoreOnClose()
	{
	    return ignoreRestoreOnClose;
	}
	
	/**
	 * Sets whether the controlled data books should not be reloaded on error.
	 * If set to <code>true</code> the data will not be reloaded when an errror occurs.
	 * Default is <code>false</code>.
	 * 
	 * @param ignore <code>true</code> to ignore reloading.
	 */
	public void setIgnoreReloadOnError(boolean ignore)
	{
        ignoreReloadOnError = ignore;
	}
	
	/**
	 * Returns whether the controlled data books should not be reloaded on error.
	 * 
	 * @return <code>true</code> if data should not be reloaded, <code>false</code> to reloaded the data.
	 */
	public boolean isIgnoreReloadOnError()
	{
        return ignoreReloadOnError;
	}
    
    /**
     * Gets the wizard manager.
     * 
     * @return the wizard manager.
     */
    public WizardManager getWizardManager()
    {
        return wizardManager;
    }

    /**
	 * Called when an error occurs on the task.
	 * 
	 * @param pTask The task that caused the error.
     * @param pThrowable The error.
     * @throws Exception if any error occurs.
	 */
    public void doTaskError(Task pTask, Throwable pThrowable) throws Exception
    {
		ExceptionHandler.show(pThrowable);
		
		// reload databooks after error
		if (wizardManager.getFrameStackSize() == 0 && !ignoreReloadOnError)
		{
			wizardManager.reloadAllDataBooks();
		}
    }
    
    /**
     * Resets bridged application exception handling (post finish).
     */
    public void doResetBridgedExceptionHandling()
	{
	    EmbeddedApplication app = wizardManager.getVisionX().getCurrentApplication();
	    if (app != null)
	    {
	        app.setBridgedExceptionHandling(false);
	    }
	}

	/**
	 * Only in debug mode available for switching the default dictionary language.
	 * 
	 * @param pEvent the event containing the locale to switch to.
	 */
	public void doChangeLanguage(UIActionEvent pEvent)
	{
		String locale = pEvent.getActionCommand();
		setTranslation(wizardManager.getVisionX().loadTranslationMap(locale));
	}

	/**
	 * Only in debug mode available for clipboard capture of the currently
	 * displayed wizard page. The result is set in the system clipboard. If that
	 * fails, the image is saved as a file.
	 * 
	 * @throws Throwable
	 */
	public void doScreenshot() throws Throwable
	{
		// Sending a focus lost event commits any pending editor value before the capture.
		Component focusComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

		if (focusComponent != null)
		{
			focusComponent.dispatchEvent(new FocusEvent(focusComponent, FocusEvent.FOCUS_LOST));
		}
		requestFocus();

		// Debug buttons are hidden for the capture and restored in finally; the fields are set
		// only in debug mode, so this method needs that mode.
		boolean timerVisibleState = timerButton.isVisible();
		boolean screenshotButtonVisibleState = screenshotButton.isVisible();
		boolean languageDeButtonVisibleState = languageDeButton.isVisible();
		boolean languageEnButtonVisibleState = languageEnButton.isVisible();

		timerButton.setVisible(false);
		screenshotButton.setVisible(false);
		languageDeButton.setVisible(false);
		languageEnButton.setVisible(false);

		try
		{
			IDimension size = getSize();
			TransferableImage transferable = new TransferableImage(capture(size.getWidth(), size.getHeight()));

			try
			{
				Toolkit tlk = Toolkit.getDefaultToolkit();

				//try to set in clipboard, but if an exception is thrown, save it.
				tlk.getSystemClipboard().setContents(transferable, transferable);
			}
			catch (Exception e)
			{
				error(e);
				// If the clipboard is unavailable the image is offered as a file named wizard.png
				// instead.
				wizardManager.getVisionX().getLauncher().saveFileHandle(new FileHandle("wizard.png", transferable.getData()));
			}
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
		finally
		{
			timerButton.setVisible(timerVisibleState);
			screenshotButton.setVisible(screenshotButtonVisibleState);
			languageDeButton.setVisible(languageDeButtonVisibleState);
			languageEnButton.setVisible(languageEnButtonVisibleState);

			if (focusComponent != null)
			{
				focusComponent.requestFocus();
			}
		}
	}

	/**
	 * Hides the debug buttons and restores their visibility
	 * in a separate thread.
	 */
	public void doTimer()
	{
		boolean timerVisibleState = timerButton.isVisible();
		boolean screenshotButtonVisibleState = screenshotButton.isVisible();
		boolean languageDeButtonVisibleState = languageDeButton.isVisible();
		boolean languageEnButtonVisibleState = languageEnButton.isVisible();

		timerButton.setVisible(false);
		screenshotButton.setVisible(false);
		languageDeButton.setVisible(false);
		languageEnButton.setVisible(false);

		// Visibility is restored later by DelayedVisibilityTask on another thread, giving time to
		// take an external screenshot without the debug buttons.
		UIComponent.invokeInThread(new DelayedVisibilityTask(this, timerVisibleState,
				screenshotButtonVisibleState, languageDeButtonVisibleState, languageEnButtonVisibleState));
	}
	
}
