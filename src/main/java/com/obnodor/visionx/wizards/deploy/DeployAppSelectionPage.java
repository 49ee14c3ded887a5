package com.obnodor.visionx.wizards.deploy;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileViewer;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.LaunchMode;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.beans.DeployFeature;
import com.obnodor.visionx.beans.LicenseInfo;
import com.obnodor.visionx.components.ApplicationSearchPanel;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.components.task.TaskWorker;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.WizardUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFlowLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.MasterConnection;
import jvx.rad.ui.component.IToggleActionComponent;

/**
 * The <code>DeployAppSelectionPage</code> the page which displays all
 * available applications for installations.
 */
public class DeployAppSelectionPage extends WizardPage
{

	/**
	 * The wizard for tomcat installation.
	 */
	private Wizard tomcatWizard;

	/**
	 * The wizard for jboss installation.
	 */
	private Wizard jbossWizard;
	
	/**
	 * The wizard for glassfish installation.
	 */
	private Wizard glassfishWizard;
	
	/**
	 * The wizard for webservice/swagger installation.
	 */
	private Wizard webserviceWizard;
	
	/**
	 * The page for Tomcat selection.
	 */
	private TomcatPage tomcatPage;

	/**
	 * The page for JBoss options.
	 */
	private JBossPage jbossPage;

	/**
	 * The page for Glassfish options.
	 */
	private GlassfishPage glassfishPage;

	/**
	 * The page for webservice import.
	 */
	private WebserviceImportPage webservicePage;

	/**
	 * The layout of the whole page.
	 */
	private UIFormLayout formLayout = new UIFormLayout();
	
	/**
	 * A panel for the technology radio buttons. 
	 */
	private UIPanel technologyPanel;
	
	/**
	 * The label to show the installation type.
	 */
	private UILabel typeLabel = new UILabel();
	
	/**
	 * The label for the applications.
	 */
	private UILabel applicationLabel = new UILabel();
	
	/**
	 * The label of the technology.
	 */
	private UILabel technologyLabel = new UILabel();

	/**
	 * The editor used for displaying the installation type.
	 */
	private UIEditor typeEditor = new UIEditor();

	/**
	 * The editor used for displaying the tunnel installation type.
	 */
	private UIEditor tunnelTypeEditor = new UIEditor();
	
	/**
	 * The different applications.
	 */
	private UITable applicationTable = new UITable();
	
	/**
	 * Navigation to the Swing technology.
	 */
	private UIRadioButton swingRadio = new UIRadioButton();
	
	/**
	 * Navigation to the Java FX technology.
	 */
	private UIRadioButton javaFxRadio = new UIRadioButton();
	
	/**
	 * The encrypt check box.
	 */
	private UICheckBox encryptCheckBox = new UICheckBox();

	/**
	 * The combined check box.
	 */
	private UICheckBox autoInstallCheckBox = new UICheckBox();
	
	/**
	 * The HTML5 check box.
	 */
	private UICheckBox html5CheckBox = new UICheckBox();
	
	/**
	 * The search panel for applications.
	 */
	private ApplicationSearchPanel applicationSearchPanel;
	
	/**
	 * The group mapping the technology radio buttons.
	 */
	private ActionGroup technologyGroup;
	
	/**
	 * The data book of the different types.
	 */
	private MemDataBook typeDataBook;

	/**
	 * The data book of the different tunnel types.
	 */
	private MemDataBook tunnelTypeDataBook;

	/**
	 * The data row of the type databook.
	 */
	private IDataRow typeRow;

	/**
	 * The data row of the tunnel type selection.
	 */
	private IDataRow tunnelTypeRow;
	
	/**
	 * The data book of the different applications.
	 */
	private IDataBook applicationDataBook;
	
	/**
	 * The master connection.
	 */
	private MasterConnection progressConnection;
	
	/**
	 * The cell editor of the installation type.
	 */
	private UILinkedCellEditor typeCellEditor;

	/**
	 * The cell editor of the tunnel installation type.
	 */
	private UILinkedCellEditor tunnelTypeCellEditor;
	
	/**
	 * Stores removed wizard pages which come after this page.
	 */
	private List<WizardPage> removedPages;
	
	/**
	 * The path of the deployed file to launch it in the default application after finished.
	 */
	private String deployedFilePath;
	
	/**
	 * Defines the default constructor to create this instance.
	 * 
	 * @param pWizard the parent wizard.
	 * @throws Exception if the page could not be created.
	 */
	public DeployAppSelectionPage(Wizard pWizard) throws Exception
	{
		// Builds the option lists from the license features, so each installation type ID only
		// exists when its feature is licensed. process() and doTypeChanged() dispatch on these
		// IDs: 0 war, 10 Jakarta war, 9 Docker, 1 Tomcat, 6 webservice, 7 desktop, 8 embedded, -1
		// tunnel.
		super(pWizard);
		
		setName("Select Options");
		setForwardOnDoubleClicked(applicationTable);
		
		// Each server type gets its own sub-wizard. doTypeChanged() chains one of them as the next
		// wizard, depending on the selected ID.
		tomcatWizard = new Wizard(getWizardManager());
		jbossWizard = new Wizard(getWizardManager());
		glassfishWizard = new Wizard(getWizardManager());
		webserviceWizard = new Wizard(getWizardManager());
		
		tomcatPage = new TomcatPage(tomcatWizard);
		tomcatWizard.addWizardPage(tomcatPage);
		
		jbossPage = new JBossPage(jbossWizard);
		jbossWizard.addWizardPage(jbossPage);
		
		glassfishPage = new GlassfishPage(glassfishWizard);
		glassfishWizard.addWizardPage(glassfishPage);
		
		webservicePage = new WebserviceImportPage(webserviceWizard);
		webserviceWizard.addWizardPage(webservicePage);
		
		tunnelTypeDataBook = new MemDataBook(); 
		tunnelTypeDataBook.setName("type_tunnel");
		tunnelTypeDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType())); 
		tunnelTypeDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("TYPE"));
		tunnelTypeDataBook.open();
		
		typeDataBook = new MemDataBook(); 
		typeDataBook.setName("type");
		typeDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType())); 
		typeDataBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("TYPE"));
		typeDataBook.open();
		
		AbstractVisionX visionX = getWizardManager().getVisionX();
		
		LicenseInfo info = visionX.getLicenseInformation(); 
		boolean bFull = info.hasFeature(ProductFeature.Installation);
		//technology selection is currently disabled
		boolean bTechnology = false;
		
		if (bFull)
		{
			// Row 0 of the tunnel list must be the -1 entry, because doCheckTunnel() always
			// selects row 0 and overwrites its TYPE with the provider name. It is only inserted
			// with the Installation feature.
			Object[] values = new Object[]{BigDecimal.valueOf(-1L), null};
			tunnelTypeDataBook.insert(false);
			tunnelTypeDataBook.setValues(new String[]{"ID", "TYPE"}, values);
		}
		
		// The desktop type needs either an embedded server URL or direct launch mode, in addition
		// to the Desktop feature.
		if (info.hasFeature(ProductFeature.Desktop)
			&& (HeadlessUtil.getEmbeddedServerURL() != null || VisionXUtil.getLaunchMode(visionX) == LaunchMode.Direct))
		{
			Object[] values = new Object[]{BigDecimal.valueOf(7L), translate("Desktop application")};
			typeDataBook.insert(false);
			typeDataBook.setValues(new String[]{"ID", "TYPE"}, values);
		}

		if (info.hasFeature(ProductFeature.IoT))
		{
			Object[] values = new Object[]{BigDecimal.valueOf(8L), translate("Embedded device application")};
			typeDataBook.insert(false);
			typeDataBook.setValues(new String[]{"ID", "TYPE"}, values);
		}
		
		// The tunnel list gets the manual war entries too, so a tunnel application can still be
		// exported as a plain archive.
		if (bFull)
		{
			Object[] values = new Object[]{BigDecimal.valueOf(0L), translate("Manual (.war)")};
			typeDataBook.insert(false);
			typeDataBook.setValues(new String[]{"ID", "TYPE"}, values);
			
			values = new Object[]{BigDecimal.valueOf(10L), translate("Manual, Jakarta (.war)")};
			typeDataBook.insert(false);
			typeDataBook.setValues(new String[]{"ID", "TYPE"}, values);
			
			values = new Object[]{BigDecimal.valueOf(0L), translate("Manual (.war)")};
			tunnelTypeDataBook.insert(false);
			tunnelTypeDataBook.setValues(new String[]{"ID", "TYPE"}, values);
			
			values = new Object[]{BigDecimal.valueOf(10L), translate("Manual, Jakarta (.war)")};
			tunnelTypeDataBook.insert(false);
			tunnelTypeDataBook.setValues(new String[]{"ID", "TYPE"}, values);

			values = new Object[]{BigDecimal.valueOf(9L), translate("Docker definition")};
			typeDataBook.insert(false);
			typeDataBook.setValues(new String[]{"ID", "TYPE"}, values);
		}
			
		if (bFull)
		{
			Object[] values = new Object[]{BigDecimal.valueOf(1L), translate("Tomcat")};
			typeDataBook.insert(false);
			typeDataBook.setValues(new String[]{"ID", "TYPE"}, values);
		}

		if (info.hasFeature(ProductFeature.WebServices))
		{
			Object[] values = new Object[]{BigDecimal.valueOf(6L), translate("WebService Import (.war)")};
			typeDataBook.insert(false);
			typeDataBook.setValues(new String[]{"ID", "TYPE"}, values);
		}
		
		// Rows are saved so that the linked cell editors and getDataRow(0) in init() see committed
		// values.
		typeDataBook.saveAllRows();
		tunnelTypeDataBook.saveAllRows();
		
		typeCellEditor = new UILinkedCellEditor();
		typeCellEditor.setLinkReference(new ReferenceDefinition(
			new String[]{"ID", "TYPE"}, typeDataBook, new String[]{"ID", "TYPE"}));
		
		tunnelTypeCellEditor = new UILinkedCellEditor();
		tunnelTypeCellEditor.setLinkReference(new ReferenceDefinition(
			new String[]{"ID", "TYPE"}, tunnelTypeDataBook, new String[]{"ID", "TYPE"}));
			
		// The editors link ID and TYPE together, so choosing a display text also sets the ID that
		// getInstallationType() reads.
		typeDataBook.getRowDefinition().getColumnDefinition("TYPE").getDataType().setCellEditor(typeCellEditor);
		tunnelTypeDataBook.getRowDefinition().getColumnDefinition("TYPE").getDataType().setCellEditor(tunnelTypeCellEditor);
		
		// Both detached rows report to doTypeChanged. Either editor can change the type, and only
		// the visible one is evaluated.
		typeRow = typeDataBook.createEmptyDataRow(null);
		typeRow.eventValuesChanged().addListener(this, "doTypeChanged");
		typeRow.addControl(this);

		tunnelTypeRow = tunnelTypeDataBook.createEmptyDataRow(null);
		tunnelTypeRow.eventValuesChanged().addListener(this, "doTypeChanged");
		tunnelTypeRow.addControl(this);
		
		typeLabel.setText("Choose installation type");
		applicationLabel.setText("Select an Application.");
		encryptCheckBox.setText("Encrypt configuration");
		encryptCheckBox.eventAction().addListener(this, "doUpdateDeployFeature");
		html5CheckBox.setText("HTML5 application");
		html5CheckBox.eventAction().addListener(this, "doUpdateDeployFeature");
		autoInstallCheckBox.setText("Auto-installable database");
		autoInstallCheckBox.eventAction().addListener(this, "doUpdateDeployFeature");
		autoInstallCheckBox.eventAction().addListener(this, "doAutoInstallChanged");
		
		typeEditor.setDataRow(typeRow);
		typeEditor.setColumnName("TYPE");
		
		tunnelTypeEditor.setDataRow(tunnelTypeRow);
		tunnelTypeEditor.setColumnName("TYPE");
		tunnelTypeEditor.setVisible(false);
		
		// The embedded entry has the longest label, so the editors are made wider when it may
		// appear.
		if (info.hasFeature(ProductFeature.IoT))
		{
			typeEditor.setMinimumSize(190, Integer.MIN_VALUE);
			tunnelTypeEditor.setMinimumSize(190, Integer.MIN_VALUE);
		}
		else
		{
			typeEditor.setMinimumSize(150, Integer.MIN_VALUE);
			tunnelTypeEditor.setMinimumSize(150, Integer.MIN_VALUE);
		}
		
		// bTechnology is false, so this block never runs and technologyPanel and technologyGroup
		// stay null. Later code checks for null before using them.
		if (bTechnology)
		{
			technologyLabel.setText("Technology");
			
			swingRadio.setText("<html>Standard (<span style=\"color:#62727b\">Swing</span>)</html>");
			javaFxRadio.setText("<html>Modern (<span style=\"color:#e77003\">Java</span><span style=\"color:#3f7493\">FX</span>)</html>");
			javaFxRadio.setEnabled(VisionXUtil.isJava8());
			
			technologyGroup = new ActionGroup(new IToggleActionComponent[]{swingRadio, javaFxRadio});
			technologyGroup.eventAction().addListener(this, "doUpdateDeployFeature");
			technologyGroup.setSelectedButton(swingRadio);
			
			UIFlowLayout flowLayout = new UIFlowLayout();
			flowLayout.setMargins(0, 0, 0, 0);
			flowLayout.setHorizontalAlignment(UIFlowLayout.ALIGN_LEFT);
			flowLayout.setHorizontalGap(15);
			
			technologyPanel = new UIPanel(flowLayout);
			technologyPanel.setBackground(null);
			technologyPanel.add(swingRadio);
			technologyPanel.add(javaFxRadio);
		}
		
		applicationSearchPanel = new ApplicationSearchPanel(pWizard.getWizardManager().getVisionX());
		
		setLayout(formLayout);
		
		add(typeLabel, formLayout.getConstraints(0, 0));
		add(typeEditor, formLayout.getConstraints(1, 0));
		// Both editors share cell (1,0). doCheckTunnel() keeps exactly one of them visible.
		add(tunnelTypeEditor, formLayout.getConstraints(1, 0));
		int y = 1;
		
		if (bTechnology)
		{
			add(technologyLabel, formLayout.getConstraints(0, y));
			// y++ makes the panel end on row y and moves the following rows down by one.
			add(technologyPanel, formLayout.getConstraints(1, y, -1, y++));
		}

		formLayout.setVerticalGap(15);
		add(applicationLabel, formLayout.getConstraints(0, y, -1, y++));
		formLayout.setVerticalGap(2);
		
		// Negative rows count from the bottom. Each optional check box takes the next row upward,
		// and the table fills the space from y down to the last free bottom row.
		int bottomY = -1;
		
		if (bFull)
		{
			formLayout.setVerticalGap(2);
			add(autoInstallCheckBox, formLayout.getConstraints(0, bottomY, -1, bottomY));
			formLayout.setVerticalGap(5);
			bottomY--;
		}

		if (info.hasFeature(ProductFeature.Development))
		{
			formLayout.setVerticalGap(2);
			add(encryptCheckBox, formLayout.getConstraints(0, bottomY, -1, bottomY));
			formLayout.setVerticalGap(5);
			bottomY--;
		}

		if (info.hasFeature(ProductFeature.Html5))
		{
			formLayout.setVerticalGap(2);
			add(html5CheckBox, formLayout.getConstraints(0, bottomY, -1, bottomY));
			formLayout.setVerticalGap(5);
			bottomY--;
		}
		
		add(applicationSearchPanel, formLayout.getConstraints(0, bottomY, -1, bottomY));
		bottomY--;

		add(applicationTable, formLayout.getConstraints(0, y, -1, bottomY));
		// The auto-install box starts hidden. Callers enable it through setCombinedMode().
		setCombinedMode(false);
		
		setMinimumSize(0, 0);
		setPreferredSize(470, 370);
	}
	
	/**
	 * Checks the visibility and selection of the page. 
	 */
	@Override
	public boolean isForwardAllowed() throws Exception
	{
		// A type only counts when its editor is visible, so a stale value in the hidden row cannot
		// allow moving forward.
		return applicationDataBook != null && applicationDataBook.getSelectedRow() >= 0
			&& (typeRow.getValue("ID") != null && typeEditor.isVisible() 
				|| tunnelTypeRow.getValue("ID") != null && tunnelTypeEditor.isVisible());
	}
	
	/**
	 * Checks the visibility and selection of the page.
	 */
	@Override
	public boolean isFinishAllowed() throws Exception
	{
		// Finishing only needs a selected application, regardless of the installation type.
		return applicationDataBook != null && applicationDataBook.getSelectedRow() >= 0;
	}
	
	/**
	 * Saves the application and its id.
	 */
	@Override
	public void finishPage() throws Throwable
	{
		super.finishPage();

		setWizardData("APPLICATION_NAME", applicationDataBook.getValue("NAME"));
		setWizardData("APPLICATION_DATAROW", applicationDataBook.getDataRow(applicationDataBook.getSelectedRow()));
	}
	
	@Override
	public String getErrorMessage() throws Throwable
	{
		// HAS_ERROR is filled in lazily by doCheckInvalidApplication(). Until then it is null, and
		// no error is reported.
		if ("Y".equals(applicationDataBook.getValue("HAS_ERROR")))
		{
			return "The application has errors. Please check them!";
		}
		else
		{
			return super.getErrorMessage();
		}
	}
	
	/**
	 * Prepares the page to be displayed.
	 */
	public void init() throws Throwable
	{
		deployedFilePath = null;

		// The previous copy is detached and closed, so that repeated init() calls don't leave
		// listeners or open books behind.
		if (applicationDataBook != null)
		{
			applicationDataBook.removeControl(this);
			applicationDataBook.close();
		}
		
		// A private copy with an extra HAS_ERROR column keeps the per-row error flag out of the
		// shared applications book. Locked applications are filtered out.
		applicationDataBook = copyDataBook(getDataBook("applications"), new ColumnDefinition("HAS_ERROR"));
		applicationDataBook.setFilter(new Equals("LOCKED", "N"));
		applicationDataBook.setReadOnly(true);
		applicationDataBook.addControl(this);
		applicationDataBook.eventAfterRowSelected().addListener(this, "doSyncApplicationSelection");
		applicationDataBook.eventAfterRowSelected().addListener(this, "doCheckInvalidApplication");
		applicationDataBook.eventAfterRowSelected().addListener(this, "doCheckTunnel");
		
		applicationTable.setDataBook(applicationDataBook);
		
		encryptCheckBox.setSelected(true);
		
		if (technologyGroup != null)
		{
			technologyGroup.setSelectedButton(swingRadio);
		}
		
		LicenseInfo info = getWizardManager().getVisionX().getLicenseInformation();
		
		html5CheckBox.setSelected(info.hasFeature(ProductFeature.Html5));
		autoInstallCheckBox.setSelected(false);
		// Called after the check boxes are reset, so DEPLOY_FEATURE matches the defaults before
		// any user action.
		doUpdateDeployFeature();
		
		if (typeDataBook.getRowCount() > 0)
		{
			// Preselects the first licensed type. With no licensed types the row is cleared, and
			// getInstallationType() then returns Integer.MIN_VALUE.
			typeRow.setValues(new String[]{"ID", "TYPE"}, typeDataBook.getDataRow(0).getValues(new String[]{"ID", "TYPE"}));
		}
		else
		{
			typeRow.setValues(null, null);
		}		
	
		applicationSearchPanel.setDataBook(applicationDataBook);
		
		WizardUtil.selectApplication(this, applicationDataBook);
		
		tomcatPage.init();
		jbossPage.init();
		glassfishPage.init();
		webservicePage.init();
	}

	/**
	 * Creates a new deploy feature based on the user input. 
	 * 
	 * @return the deploy feature.
	 */
	private DeployFeature createDeployFeature() throws Exception
	{
		int type = getInstallationType();
		
		DeployFeature feature = new DeployFeature();
		// Disabled boxes count as unselected. For example, the webservice type disables HTML5, so
		// HTML5 is false there even if the box is checked.
		feature.setEncrypt(encryptCheckBox.isEnabled() && encryptCheckBox.isSelected());
		feature.setHtml5(html5CheckBox.isEnabled() && html5CheckBox.isSelected());
		feature.setJavaFX(technologyPanel != null && javaFxRadio.isVisible() && javaFxRadio.isEnabled() && javaFxRadio.isSelected());
		// Docker (9) always self-installs. Other types only do so when the combined-mode box is
		// visible, enabled and checked.
		feature.setSelfInstall(type == 9 || autoInstallCheckBox.isVisible() && autoInstallCheckBox.isEnabled() && autoInstallCheckBox.isSelected());
		
		return feature;
	}
	
	/**
	 * Sets whether the combined mode for application and database deployment is enabled.
	 * 
	 * @param pCombinedMode <code>true</code> enables the combined mode, <code>false</code> disables it.
	 */
	public void setCombinedMode(boolean pCombinedMode)
	{
		autoInstallCheckBox.setVisible(pCombinedMode);
	}
	
	/**
	 * Determines whether the combined mode for application and database deployment is enabled.
	 * 
	 * @return <code>true</code> if the combined mode is enabled, <code>false</code> otherwise.
	 */
	public boolean isCombinedMode()
	{
		return autoInstallCheckBox.isVisible();
	}
	
	/**
	 * @return the installation type.
	 */
	private int getInstallationType() throws ModelException
	{
		Object typeValue;
		
		if (typeEditor.isVisible())
		{
			typeValue = typeRow.getValue("ID");
		}
		else
		{
			typeValue = tunnelTypeRow.getValue("ID");
		}
		
		if (typeValue == null)
		{
			// Integer.MIN_VALUE marks "no type". process() rejects it through the default branch.
			return Integer.MIN_VALUE;
		}
		
		return ((BigDecimal)typeValue).intValue();
	}
	
	/**
	 * Processes the wizards functionality.
	 */
	public void process() throws Throwable
	{
		int type = getInstallationType();
		
		// Each branch checks the license again, so a type without its feature adds no task at all.
		switch (type)
		{
			case 0:
				if (getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.Installation))
				{
					addTask(new Task("Create Web Application Archive", this, "processCreateWar"));
				}
				break;
			case 10:
				if (getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.Installation))
				{
					addTask(new Task("Create Web Application Archive", this, "processCreateJakartaWar"));
				}
				break;
			case 9:
				if (getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.Installation))
				{
					addTask(new Task("Create Docker definition", this, "processCreateDocker"));
				}
				break;
			case 1:
				if (getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.Installation))
				{
					tomcatPage.process();
				}
				break;
			case 2:
				if (getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.Installation))
				{
					jbossPage.process();
				}
				break;
			case 3:
				if (getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.Installation))
				{
					glassfishPage.process();
				}
				break;
			// Type 4 is accepted but does nothing.
			case 4:
				break;
			case 6:
				if (getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.WebServices))
				{
					webservicePage.process();
				}
				
				break;
			case 7:
				if (getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.Desktop))
				{
					addTask(new Task("Create Application", this, "processCreateDesktopApplication"));
				}
				
				break;
			case 8:
				if (getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.IoT))
				{
					addTask(new Task("Create Embedded device Application", this, "processCreateIoTApplication"));
				}
				
				break;
			// The tunnel install runs first, because it sets deployedFilePath, which the launch
			// task opens afterward. Progress polling stops when the task worker closes.
			case -1:
				addTask(new Task("Install Application", this, "processDeployTunnelProvider"));
				addTask(new Task("Launch Application", this, "processLaunchApplication"));
				
				TaskWorker taskWorker = getWizardFrame().getTaskWorker();
				
				taskWorker.setProgressTask(new Task("Status", this, "doUpdateProgress"));
				taskWorker.eventClosed().addListener(this, "doStopUpdateProgress");
				break;
				
			default:
				throw new UnsupportedOperationException("Installation type '" + type + "' is not supported!");
		}
	}
	
	/**
	 * Processes the wizards functionality and creates a .war file.
	 */
	public void processCreateWar() throws Throwable
	{
		AbstractVisionX visionX = getWizardManager().getVisionX();
		
		IFileHandle file = (IFileHandle)visionX.getConnection().call(
			"deployment", "createWar", 
			new Object[]{applicationDataBook.getValueAsString("ID"), getWizardData("DEPLOY_FEATURE")});
		
		visionX.getLauncher().saveFileHandle(file);
	}

	/**
	 * Processes the wizards functionality and creates a Jakarta .war file.
	 */
	public void processCreateJakartaWar() throws Throwable
	{
		AbstractVisionX visionX = getWizardManager().getVisionX();
		
		IFileHandle file = (IFileHandle)visionX.getConnection().call(
			"deployment", "createJakartaWar", 
			new Object[]{applicationDataBook.getValueAsString("ID"), getWizardData("DEPLOY_FEATURE")});
		
		visionX.getLauncher().saveFileHandle(file);
	}

	/**
	 * Creates a Docker definition.
	 */
	public void processCreateDocker() throws Throwable
	{
		AbstractVisionX visionX = getWizardManager().getVisionX();
		
		IFileHandle file = (IFileHandle)visionX.getConnection().call(
			"deployment", "createDocker", 
			new Object[]{applicationDataBook.getValueAsString("ID"), isCombinedMode() ? Boolean.TRUE : Boolean.FALSE, getWizardData("DEPLOY_FEATURE")});
		
		visionX.getLauncher().saveFileHandle(file);
	}

	/**
	 * Creates a jar desktop application.
	 */
	public void processCreateDesktopApplication() throws Throwable
	{
		AbstractVisionX visionX = getWizardManager().getVisionX();
		
		IFileHandle file = (IFileHandle)visionX.getConnection().call(
			"deployment", "createDesktopApplication", 
			new Object[]{applicationDataBook.getValueAsString("ID"), getWizardData("DEPLOY_FEATURE")});
		
		visionX.getLauncher().saveFileHandle(file);
	}

	/**
	 * Creates a .tar application for IoT devices.
	 */
	public void processCreateIoTApplication() throws Throwable
	{
		AbstractVisionX visionX = getWizardManager().getVisionX();
		
		IFileHandle file = (IFileHandle)visionX.getConnection().call(
			"deployment", "createIoTApplication", 
			new Object[]{applicationDataBook.getValueAsString("ID"), getWizardData("DEPLOY_FEATURE")});
		
		visionX.getLauncher().saveFileHandle(file);
	}

	/**
	 * Installs the application to the tunnel provider.
	 * 
	 * @throws Throwable if the installation failed.
	 */
	public void processDeployTunnelProvider() throws Throwable
	{
		getWizardFrame().getTaskWorker().setProgressMessage(translate("Creating archive"));
		
		// The returned path stays null if no archive was produced, and then the launch step is
		// skipped.
		deployedFilePath = (String)getWizardManager().getVisionX().getConnection().call(
			"deployment", "deployTunnelProvider", 
			new Object[]{applicationDataBook.getValueAsString("ID"), getWizardData("DEPLOY_FEATURE")});
	}

	/**
	 * Launches the installed application in the default client application.
	 * 
	 * @throws IOException if the archive could not be launched.
	 */
	public void processLaunchApplication() throws IOException
	{
		if (deployedFilePath != null)
		{
			FileViewer.open(deployedFilePath);
		}
	}
	
	/**
	 * Selects the next wizard depending on the installation type which was selected.
	 */
	public void doTypeChanged() throws Exception
	{
		int type = getInstallationType();
		
		html5CheckBox.setEnabled(true);
		// Auto-install is only offered for war, Tomcat, JBoss and Glassfish (0, 1, 2, 3).
		autoInstallCheckBox.setEnabled(type == 0 || type == 1 || type == 2 || type == 3);
		
		// Pages are restored before the switch, so each type change starts from the full page
		// list. Docker then removes them again.
		restoreRemovedPages();
		
		switch(type)
		{
			case 0:
			case 10:
				setNextWizard(null);
				break;
			case 9:
				setNextWizard(null);
				removeFollowingPages();
				break;
			case 1:
				setNextWizard(tomcatWizard);				
				break;
			case 2:
				setNextWizard(jbossWizard);
				break;
			case 3:
				setNextWizard(glassfishWizard);				
				break;
			case 4:
				break;
			case 5:
				break;
			case 6:
				html5CheckBox.setEnabled(false);
				setNextWizard(webserviceWizard);
				
				break;
			default:
				setNextWizard(null);
				break;
		}
		
		if (technologyPanel != null)
		{
			boolean bVisible = type == 7 || type == 8;
			
			technologyLabel.setVisible(bVisible);
			technologyPanel.setVisible(bVisible);
		}
		
		// The feature depends on the type (for example, Docker forces self-install), so it is
		// rebuilt after every type change.
		doUpdateDeployFeature();
	}
	
	/**
	 * Removes or restores the following wizard pages depending on the auto-install selection.
	 */
	public void doAutoInstallChanged() throws ModelException
	{
		// Restores first, so that unchecking brings the removed pages back. Checking removes them
		// again.
		restoreRemovedPages();
		
		if (autoInstallCheckBox.isSelected())
		{
			removeFollowingPages();
		}
	}
	
	/**
	 * Restores formerly removed wizard pages (based on the current installation type).
	 */
	private void restoreRemovedPages() throws ModelException
	{
		// While Docker is selected, the removed pages stay removed even if auto-install is turned
		// off.
		if (getInstallationType() != 9 && removedPages != null)
		{
			Wizard wizard = getWizard();
			int pageIndex = ArrayUtil.indexOf(wizard.getWizardPages(), this);
			
			for (int i = 0, size = removedPages.size(); i < size; i++)
			{
				// Pages are reinserted directly after this page in their original order.
				wizard.addWizardPage(pageIndex + i + 1, removedPages.get(i));
			}
			
			removedPages = null;
		}
	}

	/**
	 * Removes following wizard pages (based on the current installation type).
	 */
	private void removeFollowingPages()
	{
		// The null check makes this idempotent. A second call would otherwise overwrite the saved
		// list and lose the pages.
		if (removedPages == null)
		{
			removedPages = new ArrayUtil<WizardPage>();
			
			Wizard wizard = getWizard();
			WizardPage[] pages = wizard.getWizardPages();
			
			int startIndex = ArrayUtil.indexOf(pages, this) + 1;
			
			for (int i = startIndex; i < pages.length; i++)
			{
				wizard.removeWizardPage(pages[i]);
				removedPages.add(pages[i]);
			}
		}
	}
	
	/**
	 * Synchronizes the application databook and stores the selection in the wizard data to know which 
	 * application is selected. 
	 * 
	 * @throws ModelException if the selection could not be synced.
	 */
	public void doSyncApplicationSelection(DataBookEvent pEvent) throws ModelException
	{
		IDataBook masterDataBook = getDataBook("applications");
		Object id = applicationDataBook.getValue("ID");
		// Keeps the shared applications book on the same record, so that other pages see the
		// selection.
		masterDataBook.setSelectedRow(masterDataBook.searchNext(new Equals("ID", id)));
		setWizardData("APPLICATION_ID", id);
	}

	/**
	 * Determines if the invalid application flag for the application table must be determined and set.
	 */
	public void doCheckInvalidApplication() throws Throwable
	{
		// Queries the server only once per row. After that, the cached Y/N is used.
		if (applicationDataBook.getValueAsString("ID") != null && applicationDataBook.getValue("HAS_ERROR") == null)
		{
			Boolean hasErrors = (Boolean)getWizardManager().getVisionX().getConnection().call(
					"resourceAccess", "hasErrors", new Object[] {applicationDataBook.getValueAsString("ID")});
			
			// The copy is read-only for the table, so it is opened briefly to store the flag.
			// finally locks it again even if the set fails.
			applicationDataBook.setReadOnly(false);
			
			try
			{
				applicationDataBook.setValue("HAS_ERROR", hasErrors.booleanValue() ? "Y" : "N");
			}
			finally
			{
				applicationDataBook.setReadOnly(true);
			}
		}
	}
	
	/**
	 * Updates the deploy feature if one of its values is changed.
	 * 
	 * @throws Exception if the deploy could not be created.
	 */
	public void doUpdateDeployFeature() throws Exception
	{
		setWizardData("DEPLOY_FEATURE", createDeployFeature());
	}
	
	/**
	 * Updates the tunnel selection in the GUI depending on the visibility of the applications
	 * tunnel support.
	 * 
	 * @throws Exception if the operation fails.
	 */
	public void doCheckTunnel() throws Exception
	{
		// Without the Installation feature the tunnel list is empty, and the normal editor stays
		// as it is.
		if (tunnelTypeDataBook.getRowCount() > 0)
		{
			String tunnel = applicationDataBook.getValueAsString("TUNNEL_PROVIDER");
			
			typeEditor.setVisible(tunnel == null);
			tunnelTypeEditor.setVisible(tunnel != null);
			
			tunnelTypeDataBook.setReadOnly(false);
			// Row 0 is the -1 tunnel entry. Its text is replaced with the translated provider
			// name, so the option reads as that provider.
			tunnelTypeDataBook.setSelectedRow(0);
			tunnelTypeDataBook.setValue("TYPE", translate(tunnel));
			tunnelTypeDataBook.saveSelectedRow();
			
			tunnelTypeDataBook.setReadOnly(true);
			
			// Copies the whole selected row into the detached row, which fires doTypeChanged.
			tunnelTypeRow.setValues(null, tunnelTypeDataBook.getValues(null));
			
			if (tunnel != null) 
			{
				//do not allow this for tunnel providers
				if (technologyPanel != null)
				{
					technologyLabel.setVisible(false);
					technologyPanel.setVisible(false);
				}
				
				// The tunnel install needs no follow-up sub-wizard.
				setNextWizard(null);
			}
			else
			{
				doTypeChanged();
			}
		}
	}
	
	/**
	 * Updates the progress message in the task dialog.
	 */
	public void doUpdateProgress() throws Throwable
	{
		AbstractVisionX visionX = getWizardManager().getVisionX();
		AbstractConnection conn = visionX.getConnection();
		
		// The connection is created lazily on the first poll and reused. doStopUpdateProgress()
		// closes it and clears the field.
		if (progressConnection == null)
		{
			//a separate connection is used for the progress requests
			progressConnection = visionX.copyConnection();
			progressConnection.open();
		}
		
		String progress = (String)progressConnection.call(
				"resourceAccess", "getProgress", 
				new Object[]{conn.getConnectionId()});
			
		if (progress != null)
		{
			getWizardFrame().getTaskWorker().setProgressMessage(progress);
		}
	}
	
	/**
	 * Stops updating the progress message in the task dialog.
	 */
	public void doStopUpdateProgress()
	{
		// CommonUtil.close's result is stored back, so the next poll opens a new connection.
		progressConnection = (MasterConnection)CommonUtil.close(new Object[]{progressConnection});
	}
	
}	// DeployAppSelectionPage
