package com.obnodor.visionx.wizards.user;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.application.IApplication;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.event.DataBookEvent;

/**
 * The user selection page.
 * 
 */
public class UserSelectionPage extends WizardPage
{

	/** the form layout */
	private UIFormLayout formLayout = new UIFormLayout();

	/** label instructionLabel */
	private UILabel instructionLabel = new UILabel();

	/** label loggedOnLabel */
	private UILabel loggedOnLabel = new UILabel();

	/** the user type group */
	private ActionGroup userTypeGroup = new ActionGroup();

	/** the VisionX user radio button */
	UIRadioButton visionXUserButton = new UIRadioButton();

	/** the application user radio button */
	private UIRadioButton applicationUserButton = new UIRadioButton();

	/** the table */
	private UITable userTable = new UITable();

	/** the user data book */
	IDataBook userDataBook;

	/**
	 * Constructor for the <code>UserSelectionPage</code>.
	 * 
	 * @param pWizard the parent wizard
	 * @throws Exception if construction fails
	 */
	public UserSelectionPage(Wizard pWizard) throws Exception
	{
		super(pWizard);

		setName("Choose User");

		instructionLabel.setText("Please choose the desired Username.");

		visionXUserButton.setText("VisionX User");
		applicationUserButton.setText("Application User");

		formLayout.setHorizontalAlignment(UIFormLayout.ALIGN_LEFT);
		formLayout.setVerticalAlignment(UIFormLayout.ALIGN_TOP);

		// configure layout
		setLayout(formLayout);
		setFinishOnDoubleClicked(userTable);

		userTypeGroup.addButton(visionXUserButton);
		userTypeGroup.addButton(applicationUserButton);

		userTypeGroup.setAutoDispatchActionEventOnSetSelect(true);
		userTypeGroup.eventAction().addListener(this, "doRadioChanged");

		// configure layout
		UIFormLayout layout = new UIFormLayout();

		setLayout(layout);

		add(instructionLabel, layout.getConstraints(0, 0, -1, 0));

		layout.setVerticalGap(12);
		add(loggedOnLabel, layout.getConstraints(0, 1, -1, 1));

		layout.setVerticalGap(8);
		add(visionXUserButton, layout.getConstraints(0, 2, -1, 2));

		layout.setVerticalGap(6);
		add(applicationUserButton, layout.getConstraints(0, 3, -1, 3));

		layout.setVerticalGap(4);
		add(userTable, layout.getConstraints(0, 4, -1, -1));

		setPreferredSize(new UIDimension(280, 250));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getErrorMessage() throws Throwable
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFinishAllowed() throws Throwable
	{
		int nIndex = userTypeGroup.getSelectedIndex();
		// Index 0 means the VisionX user and needs nothing more; index 1 needs a selected row in
		// the user table.
		return nIndex == 0 || (nIndex == 1 && userDataBook.getSelectedRow() >= 0);
	}

	/**
	 * Initializes the page with the available users and the current login state.
	 * 
	 * @throws ModelException if an error occurs
	 */
	public void init() throws ModelException
	{
		//navigate to the current dataSource
		IDataBook dataSourcesDataBook = getWizardManager().getDataBook("dataSources");
		// The data source marked as security manager is selected so that dBUsers below reads from
		// it; none found leaves the selection as it was.
		int nIndex = dataSourcesDataBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
		if (nIndex >= 0)
		{
			dataSourcesDataBook.setSelectedRow(nIndex);
		}

		IDataBook dbUserDataBook = getDataBook("dBUsers");
		dbUserDataBook.reload();

		// create clone of dataBook
		userDataBook = copyDataBook(dbUserDataBook);
		userDataBook.setSort(new SortDefinition(new String[] { "USERNAME" }));
		userDataBook.eventAfterRowSelected().addListener(this, "doTableChanged");
		userDataBook.setReadOnly(true);
		userTable.setDataBook(userDataBook);
		userDataBook.addControl(this);

		EmbeddedApplication application = getWizardManager().getVisionX().getCurrentApplication();
		if (application.isVisionXLogin())
		{
			// we are logged in by VisionX
			applicationUserButton.setEnabled(true);
			visionXUserButton.setEnabled(false);
			// When logged in through VisionX, only application users can be chosen.
			userTypeGroup.setSelectedIndex(1);
			loggedOnLabel.setText("<html>" + translate("Currently logged on:") + 
					" <b>" + translate("VisionX User") + "</b></html>");
		}
		else
		{
			// own login / projX
			visionXUserButton.setEnabled(true);
			IApplication app = application.getApplication();
			if (app instanceof ProjX)
			{
				int index = userDataBook.searchNext(new Equals("USERNAME", ((ProjX)app).getConnection().getUserName()));
				if (index >= 0)
				{
					// the logged on user should not be selectable
					userDataBook.setReadOnly(false);
					try
					{
						userDataBook.setSelectedRow(index);
						userDataBook.delete();
						userDataBook.saveAllRows();
					}
					finally
					{
						userDataBook.setReadOnly(true);
					}
				}
				// With no other users left, the application user choice is disabled.
				applicationUserButton.setEnabled(userDataBook.getRowCount() > 0);
				loggedOnLabel.setText("<html>" + translate("Currently logged on:") + 
						" <b>" + ((ProjX)app).getConnection().getUserName() + "</b></html>");
			}
			else
			{
				applicationUserButton.setEnabled(true);
				loggedOnLabel.setText("<html>" + translate("Currently logged on:") + translate("Application User") + "</html>");
			}
			userTypeGroup.setSelectedIndex(0);
		}
	}

	/**
	 * Switches the user of the current application.
	 * 
	 * @throws Exception if an error occurs
	 */
	public void processSwitchUser() throws Exception
	{
		EmbeddedApplication application = getWizardManager().getVisionX().getCurrentApplication();
		IApplication app = application.getApplication();
		if (app instanceof ProjX)
		{
			ProjX projectX = (ProjX)app;
			// Runs the switch on the UI thread and waits until it has finished.
			UIComponent.invokeAndWait(new UserSwitchTask(this, projectX, application));
		}

	}

	/**
	 * Updates the selection state.
	 * 
	 * @throws ModelException if a problem occurs
	 */
	public void doRadioChanged() throws ModelException
	{
		if (userTypeGroup.getSelectedIndex() == 0)
		{
			IDataBook dataBook = userTable.getDataBook();
			if (dataBook != null)
			{
				// Choosing the VisionX user clears the table selection so the two choices stay
				// consistent.
				dataBook.setSelectedRow(-1);
			}
		}
		notifyRepaint();
	}

	/**
	 * Evaluates the selection state.
	 * 
	 * @param pDataBookEvent the data book event
	 * @throws ModelException if a problem occurs
	 */
	public void doTableChanged(DataBookEvent pDataBookEvent) throws ModelException
	{
		// Selecting a row switches to the application user; clearing the selection switches back
		// to the VisionX user.
		if (pDataBookEvent.getChangedDataBook().getSelectedRow() >= 0)
		{
			if (userTypeGroup.getSelectedIndex() < 1)
			{
				userTypeGroup.setSelectedIndex(1);
			}
		}
		else if (userTypeGroup.getSelectedIndex() != 0)
		{
			userTypeGroup.setSelectedIndex(0);
		}
	}

} // UserSelectionPage
