package com.obnodor.visionx.wizards;

import java.awt.Font;

import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.app.ApplicationInfoPage;
import com.obnodor.visionx.wizards.app.DefaultStylingPage;
import com.obnodor.visionx.wizards.app.ModuleSelectionPage;
import com.obnodor.visionx.wizards.datasource.ApplicationDataSourcePage;
import com.obnodor.visionx.wizards.user.UserRolePage;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;

/**
 * The {@link NewApplicationWizard} helps the user to create a new application
 * from scratch. Therefore it prompts for several essential components that are mandatory
 * for a new application like application info, admin user / role, database connection.
 */
public class NewApplicationWizard extends Wizard
{
	/** the info page */
	private ApplicationInfoPage infoPage;
	/** the data source page */
	private ApplicationDataSourcePage dataSourcePage;
	/** the admin user and role page */
	private UserRolePage userRolePage;
	/** the styling page */
	private DefaultStylingPage stylingPage;
	/** the module selection page */
	private ModuleSelectionPage modulePage;
	
	/**
	 * Creates a new instance of {@link NewApplicationWizard}.
	 * 
	 * @param wizardManager the wizard manager
	 * @throws Exception if the wizard could not be initialized
	 */
	public NewApplicationWizard(WizardManager wizardManager) throws Exception
	{
		super(wizardManager);
		
		setTitle("Create new Application");
		setDescription("This wizard helps you to create a new application from scratch.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/application.png"));

		
		infoPage = new ApplicationInfoPage(this);
		infoPage.eventTemplateChanged().addListener(this, "doTemplateChanged");
		addWizardPage(infoPage);
		
		dataSourcePage = new ApplicationDataSourcePage(this);
		// The OpenShift option is only offered when creating a new application.
		dataSourcePage.setOpenShiftVisible(true);
		addWizardPage(dataSourcePage);
		
		userRolePage = new UserRolePage(this);
		addWizardPage(userRolePage);
		
		stylingPage = new DefaultStylingPage(this);
		addWizardPage(stylingPage);
		
		modulePage = new ModuleSelectionPage(this);
		
		// The module page is always created so startWizard and finishWizard can call it, but it is
		// only shown when the license has the Development feature.
		if (wizardManager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.Development))
	    {
		    addWizardPage(modulePage);	
	    }
	}

	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();

		// Pages are initialized after super.startWizard so each begins from fresh defaults on
		// every run of the wizard.
		infoPage.initApplication();
		dataSourcePage.initDataSource();
		dataSourcePage.setPlainTextPassword(true);
		userRolePage.initAdminUser();
		stylingPage.init();
		modulePage.init();
	}

	@Override
	public void cancelWizard() throws Throwable
	{
		super.cancelWizard();
		
		// Both the data source and its temporary tunnel are released on cancel, because no finish
		// task will run to close the tunnel.
		dataSourcePage.release();
		dataSourcePage.closeTemporaryTunnel();
	}
	
	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();

		dataSourcePage.release();

		// check if custom style was choosed
		boolean bConfigure = indexOfPage(stylingPage) >= 0 && stylingPage.isCustomStyle();

		if (bConfigure)
		{
			// Configuring the style is queued before the application is created, and its install
			// is queued after the database setup.
			addTask(new Task("Configure style", stylingPage, "processConfigure", true));
		}
		
		// Start real work
		addTask(new Task("Create Application", infoPage, "processCreateApplication"));
		addTask(new Task("Database User setup", dataSourcePage, "processCreateSchemaUserAndProjxAnsi"));
		addTask(new Task("Configure Database objects", userRolePage, "processCreateAdminUserAndRole"));

		if (bConfigure)
		{
			addTask(new Task("Apply style", stylingPage, "processInstall"));	
		}
		
		// The module page adds its own tasks here, so they run after styling and before the
		// notification.
		modulePage.process();
		
		addTask(new Task("Notification", this, "notifyNewApplication", true));
		
		// release resources as soon as possible
		addPostTask(new Task("Release resources", dataSourcePage, "closeTemporaryTunnel", true));
		
		Task taskStartApplication = new Task("Start Application"); 
		taskStartApplication.setFont(UIFont.getDefaultFont().deriveFont(Font.BOLD));
		addPostTask(taskStartApplication);
	}
	
	@Override
	public void finished() throws Throwable
	{
		// Starting the application is deferred to the UI thread, so it runs after the finish
		// processing returns.
		UIComponent.invokeLater(new NewApplicationStarter(this));
	}
	
	/**
	 * {@link ApplicationInfoPage#eventTemplateChanged()} fires this method.
	 * Adds or removes the styling page depending of the parameter is <code>null</code> or not
	 * 
	 * @param pTemplateName name of the template
	 */
	public void doTemplateChanged(String pTemplateName)
	{
		// Index 3 is the styling page's original slot after info, data source and user/role; a
		// null template means no template, so custom styling is offered again.
		if (pTemplateName == null)
		{
			addWizardPage(3, stylingPage);
		}
		else
		{
			removeWizardPage(stylingPage);
		}
	}
	
	/**
	 * Executes a remote call to notify the application server about a new application
	 * 
	 * @throws Throwable if the communication fails
	 */
	public void notifyNewApplication() throws Throwable 
	{
		// The ID of the selected row in "applications" is sent to the server; the cast requires
		// that value to be a String.
		getWizardManager().getVisionX().getConnection().call("resourceAccess", "newApplication", new Object[] { (String)getDataBook("applications").getValue("ID") });
	}
}
