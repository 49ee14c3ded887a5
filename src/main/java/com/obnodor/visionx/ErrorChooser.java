/*
 * Extends the base error dialog with a bottom hint panel and a "Design" button that switches the
 * embedded application into design mode and can then open a named work screen. The constructor
 * lets the base class build its layout, and initComponents then re-anchors the OK and details
 * buttons above the hint panel and the text area above the buttons. updateAnchors redoes this
 * whenever the base layout is refreshed, removing the hint panel while details are selected.
 * notifyVisible translates texts, hides the Design button when it is not needed and hides the hint
 * unless setOpenWorkScreen was called beforehand.
 */
package com.obnodor.visionx;

import com.obnodor.apps.projx.ProjX;

import java.awt.Font;

import jvx.rad.application.IApplication;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.container.IDesktopPanel;
import jvx.rad.ui.layout.IFormLayout;
import jvx.rad.util.TranslationMap;

/**
 * The <code>ErrorChooser</code> is an error dialog which offers switching to design mode.
 */
public class ErrorChooser extends com.obnodor.rad.application.Error
{

	/** Panel with message text. */
	private UIPanel messagePanel;
	
	/** Button to switch to design mode. */
	private UIButton designButton;
	
	/** Label with hint to switching to design mode. */
	private UILabel messageLabel;
	
	/** Name of a work screen that should be opened after switching to design mode (if known) */
	private String openWorkScreen = null;
	
	/**
	 * Creates a new instance of <code>ErrorChooser</code>.
	 *
	 * @param pDesktopPanel the desktop panel
	 * @throws Exception if the initialization failed.
	 */
	public ErrorChooser(IDesktopPanel pDesktopPanel) throws Exception
	{
		// The base constructor must run first, because initComponents reads the layout, text area,
		// OK button and details button that it creates.
		super(pDesktopPanel);
		
		initComponents();
	}
	
	/**
	 * Initializes the message panel and the design button.
	 */
	private void initComponents()
	{
		messageLabel = new UILabel("<html>Switch to <b>Design</b> mode to fix the problem!</html>");
		messageLabel.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
		
		
		// The 1-pixel top margin lets messagePanel's gray background show as a thin line above the
		// white inner panel.
		UIBorderLayout messagePanelLayout = new UIBorderLayout(0, 0);
		messagePanelLayout.setMargins(1, 0, 0, 0);		
		
		UIPanel panelWihIndependentBorder = new UIPanel(new UIBorderLayout(0, 0));
        panelWihIndependentBorder.setBackground(UIColor.white);

        messagePanel = new UIPanel(messagePanelLayout); 
        messagePanel.setBackground(UIColor.gray);

		
		designButton = new UIButton("Design");
		
		designButton.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD));
		designButton.setImageTextGap(10);
		designButton.setBackground(null);
		designButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/options/design_small.png"));
		
		// The listener is bound by method name, so renaming doSwitchToDesignMode also requires
		// changing this string.
		designButton.eventAction().addListener(this, "doSwitchToDesignMode");

        panelWihIndependentBorder.add(messageLabel, "Center");
        messagePanel.add(panelWihIndependentBorder, "Center");

		UIFormLayout uiLayout = (UIFormLayout)getLayout();
		
		IButton oKButton = getOKButton();
		
		oKButton.setText("Close");
		
		IFormLayout.IConstraints textConstraints = uiLayout.getConstraints(getTextArea());
		
		IFormLayout.IConstraints okConstraints = uiLayout.getConstraints(oKButton);
		IFormLayout.IConstraints detailsConstraints = uiLayout.getConstraints(getDetailsButton());

		// With a null top anchor the panel keeps its preferred height, pinned to the bottom, left
		// and right edges.
		add(messagePanel, uiLayout.getConstraints(null, uiLayout.getLeftAnchor(), uiLayout.getBottomAnchor(), uiLayout.getRightAnchor()));
		
		IFormLayout.IConstraints messageAreaConstraints = uiLayout.getConstraints(messagePanel);
		
		// The OK button sits 10 pixels above the hint panel, and clearing its top anchor keeps it
		// at its preferred height; the details button then copies both anchors so the two share
		// one row.
		okConstraints.setBottomAnchor(uiLayout.createAnchor(messageAreaConstraints.getTopAnchor(), -10));
		okConstraints.setTopAnchor(null);
		
		detailsConstraints.setBottomAnchor(okConstraints.getBottomAnchor());
		detailsConstraints.setTopAnchor(okConstraints.getTopAnchor());
		
		// The Design button joins that same row at the left margin.
		add(designButton, uiLayout.getConstraints(okConstraints.getTopAnchor(), uiLayout.getLeftMarginAnchor(), okConstraints.getBottomAnchor(), null));
		
		// The text area ends 7 pixels above the OK button.
		textConstraints.setBottomAnchor(uiLayout.createAnchor(uiLayout.getConstraints(oKButton).getTopAnchor(), -7));
	}
	
	@Override
	protected void updateAnchors()
	{
		super.updateAnchors();

		UIFormLayout uiLayout = (UIFormLayout)getLayout();
		
		UIButton oKButton = getOKButton();
		
		IFormLayout.IConstraints okConstraints = uiLayout.getConstraints(oKButton);
		IFormLayout.IConstraints designConstraints = uiLayout.getConstraints(designButton);

		if (getDetailsButton().isSelected())
		{
			remove(messagePanel);
			//make space for design button
			IFormLayout.IConstraints dgrConstraints = uiLayout.getConstraints(getDetailsGroupPanel());
			
			if (designButton.isVisible())
			{
				// The details group is pushed down to position 10 only while the Design button is
				// actually shown.
				dgrConstraints.getTopAnchor().setPosition(10);
			}
		}
		else
		{
			// The panel is added again because the details branch removes it.
			add(messagePanel, uiLayout.getConstraints(null, uiLayout.getLeftAnchor(), uiLayout.getBottomAnchor(), uiLayout.getRightAnchor()));
			
			IFormLayout.IConstraints messageAreaConstraints = uiLayout.getConstraints(messagePanel);
			
			if (messagePanel.isVisible())
			{
				okConstraints.setBottomAnchor(uiLayout.createAnchor(messageAreaConstraints.getTopAnchor(), -10));
			}
			else
			{
				// With the hint hidden, the buttons drop to the bottom margin instead of leaving a
				// gap above an empty panel.
				okConstraints.setBottomAnchor(uiLayout.getBottomMarginAnchor());
			}
			
			okConstraints.setTopAnchor(null);
			
			IFormLayout.IConstraints dtlConstraints = uiLayout.getConstraints(getDetailsButton());
			
			dtlConstraints.setBottomAnchor(okConstraints.getBottomAnchor());
			dtlConstraints.setTopAnchor(okConstraints.getTopAnchor());
			
			IFormLayout.IConstraints textAreaConstraints = uiLayout.getConstraints(getTextArea());
			textAreaConstraints.setBottomAnchor(uiLayout.createAnchor(uiLayout.getConstraints(oKButton).getTopAnchor(), -7));
		}
		
		// In both branches the Design button follows the OK button's row.
		designConstraints.setTopAnchor(okConstraints.getTopAnchor());
		designConstraints.setBottomAnchor(okConstraints.getBottomAnchor());
	}
	
	@Override
	public void notifyVisible()
	{
		super.notifyVisible();
		
		// The cast chain expects the opener to be an IApplication whose launcher is a UILauncher
		// wrapping an EmbeddedApplication; any other setup throws ClassCastException.
		EmbeddedApplication application = (EmbeddedApplication)((UILauncher)((IApplication)getOpener()).getLauncher()).getUIResource();

		TranslationMap tm = application.getDesigner().getTranslation();
		
		getOKButton().setTranslation(tm);
		designButton.setTranslation(tm);
		messageLabel.setTranslation(tm);
		
		// The button is hidden when design mode is already visible or exception handling is
		// bridged.
		if (application.isDesignModeVisible() || application.isBridgedExceptionHandling())
		{
			designButton.setVisible(false);
		}
		
		// Without a work screen name, the hint is hidden, the anchors are recomputed without it,
		// and pack shrinks the dialog to fit.
		if (openWorkScreen == null)
		{
			messagePanel.setVisible(false);
			
			updateAnchors();

			pack();
		}
	}
	
	/**
	 * Switches to design mode (VisionX).
	 * 
	 * @throws Throwable If the switching failed.
	 */
	public void doSwitchToDesignMode() throws Throwable
	{
		// This uses the same opener, launcher and EmbeddedApplication chain as notifyVisible.
		IApplication application = (IApplication)getOpener();
		((EmbeddedApplication)((UILauncher)application.getLauncher()).getUIResource()).setDesignModeVisible(true);
		
		// The cast to ProjX is only reached when a work screen name was set.
		if (openWorkScreen != null)
		{
			((ProjX)application).openWorkScreen(openWorkScreen);
		}
		
		// The dialog closes once design mode is on.
		dispose();
	}
	
	/**
	 * Sets the name of the work screen that should be opened after switching to design mode.
	 * 
	 * @param pOpenWorkScreen name of the work screen
	 */
	public void setOpenWorkScreen(String pOpenWorkScreen)
	{
		openWorkScreen = pOpenWorkScreen;
	}
	
}
