package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.popup.PopupMenuPage;

import jvx.rad.genui.UIImage;

/**
 * Wizard that creates pop-up menus.
 *
 */
public class PopupMenuWizard extends Wizard
{
	
	/** Popup menu page of wizard */
	private PopupMenuPage popupMenuPage;
	
	/**
	 * Creates a new instance of <code>PopupMenuWizard</code>.
	 *
	 * @param pWizardManager the {@link WizardManager}
	 */
	public PopupMenuWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		setTitle("Popup menu");
		setDescription("This wizard helps you to create and edit popup menus.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/popupmenu.png"));
		
		popupMenuPage = new PopupMenuPage(this);
		
		addWizardPage(popupMenuPage);
	}
	
	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// The legend is hidden because the wizard has only a single page.
		getWizardFrame().setLegendVisible(false);
	}
	
	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		
		// The menu is saved directly on finish rather than through a task.
		popupMenuPage.doSavePopupMenu();
	}
	
}
