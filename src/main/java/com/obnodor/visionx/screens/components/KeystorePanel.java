package com.obnodor.visionx.screens.components;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.VisionXUtil;

import jvx.rad.application.IApplication;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.layout.IFormLayout;

/**
 * Panel to edit keystores.
 */
public class KeystorePanel extends UIPanel
{
    //is used to show information messages
    private IApplication application;
    //To edit keystores(encapsulate a databook)
    private IDataBook dataBook;
    //they are defined here because they need to be accessed by diffrent methods
    private UIButton verifyButton;
    /**
     * Creates a new instance of {@link KeystorePanel}.
     * 
     * @param pApplication the {@link IApplication}
     * @param pDataBook the {@link IDataBook}
     * @throws ModelException
     */
    public KeystorePanel(IApplication pApplication, IDataBook pDataBook) throws ModelException
    {
        // The application is used by doVerify to show the success message and is expected to be a
        // ProjX.
        this.application = pApplication;
        this.dataBook = pDataBook;
        //sets this panel's doEnableVerify method as a listener to the after row selected event of this dataBook
        dataBook.eventAfterRowSelected().addListener(this, "doEnableVerify");
        // Order matters: VERIFIED is reset before doEnableVerify reads it, so the button reflects
        // the change made in the same event.
        dataBook.eventValuesChanged().addListener(this, "doClearVerified");
        dataBook.eventValuesChanged().addListener(this, "doEnableVerify");
        
        // Columns are configured before the editors and table are built, so the password cell
        // editor and the table view apply to them.
        configureColumns();
        buildLayout();
    }

    /**
     * Configures the columns, which columns are visible and how to display them.
     * 
     * @throws ModelException
     */
    private void configureColumns() throws ModelException
    {
        // The table shows only NAME and DEFAULT; the other columns are edited through the detail
        // editors.
        dataBook.getRowDefinition().setColumnView(ITableControl.class, new ColumnView("NAME", "DEFAULT"));
        // STOREPASS is shown through the password editor so the stored password is not displayed
        // in clear text.
        dataBook.getRowDefinition().getColumnDefinition("STOREPASS").getDataType().setCellEditor(ProjXUtil.PASSWORD_EDITOR);
    }
    
    /**
     * Builds the layout.
     * 
     * @throws ModelException
     */
    private void buildLayout() throws ModelException
    {
        setBackground(VisionXUtil.COLOR_PANELGRAY);
        //Controls
        NavigationTable table = new NavigationTable();
        table.setDataBook(dataBook);
        
        UIEditor nameEditor = new UIEditor(dataBook, "NAME");        
        UIEditor aliasEditor = new UIEditor(dataBook, "ALIAS");
        UIEditor defaultEditor = new UIEditor(dataBook, "DEFAULT");
        UIEditor passwordEditor = new UIEditor(dataBook, "STOREPASS");
        verifyButton = new UIButton("Verify");
        verifyButton.setImageTextGap(10);
        verifyButton.setMargins(5, 10, 5, 10);
        verifyButton.setImage(UIImage.getImage("IMAGE_TEST"));
        // doVerify runs on click; the button is enabled only while VERIFIED is "N", see
        // doEnableVerify.
        verifyButton.eventAction().addListener(this, "doVerify");
        //Layout stuff
        //table panel
        UIBorderLayout tableLayout = new UIBorderLayout();
        tableLayout.setMargins(7, 2, 5, 5);
        UIPanel tablePanel = new UIPanel(tableLayout);
        tablePanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
        tablePanel.add(table, "Center");
        //detail panel
        UIFormLayout formLayout = new UIFormLayout();
        UIGroupPanel detailsPanel = new UIGroupPanel("Details");
        detailsPanel.setBackground(null);
        detailsPanel.setLayout(formLayout);
        detailsPanel.add(new UILabel("Name"));
        detailsPanel.add(nameEditor, formLayout.getLeftAlignedConstraints(1, 0));
        detailsPanel.add(new UILabel("Default"));
        detailsPanel.add(defaultEditor, formLayout.getLeftAlignedConstraints(1, 1));        
        
        formLayout.setVerticalGap(15);
        
        detailsPanel.add(new UILabel("Alias"));
        detailsPanel.add(aliasEditor, formLayout.getLeftAlignedConstraints(1, 2));
        
        formLayout.setVerticalGap(5);
        
        detailsPanel.add(new UILabel("Password"));
        detailsPanel.add(passwordEditor, formLayout.getLeftAlignedConstraints(1, 3));
        
        formLayout.setVerticalGap(15);
        
        detailsPanel.add(verifyButton, formLayout.getLeftAlignedConstraints(1, 4));
        
        //Size for all edtiors
        //name
        IFormLayout.IConstraints constraints = formLayout.getConstraints(nameEditor);
        constraints.getRightAnchor().setAutoSize(false);
        constraints.getRightAnchor().setPosition(120);
        //alias
        constraints = formLayout.getConstraints(aliasEditor);
        constraints.getRightAnchor().setAutoSize(false);
        constraints.getRightAnchor().setPosition(120);
        //password
        constraints = formLayout.getConstraints(passwordEditor);
        constraints.getRightAnchor().setAutoSize(false);
        constraints.getRightAnchor().setPosition(180);
        //detail panel border and margins
        UIBorderLayout rightPanelLayout = new UIBorderLayout();
        rightPanelLayout.setMargins(5, 5, 5, 5);
        UIPanel rightPanel = new UIPanel(rightPanelLayout);
        rightPanel.setBackground(VisionXUtil.COLOR_PANELGRAY);
        rightPanel.add(detailsPanel, "Center");
        //Split panel -> two of the above                   
        UISplitPanel splitPanel = new UISplitPanel();
        splitPanel.setBackground(null);
        splitPanel.setDividerPosition(200);
        splitPanel.add(tablePanel, "FIRST_COMPONENT");
        splitPanel.add(rightPanel, "SECOND_COMPONENT");
        //all to the keystorepanel
        setLayout(new UIBorderLayout());
        add(splitPanel, "Center");
        
        // The first row is selected, if there is one, and doEnableVerify sets the initial button
        // state (selecting the row that is selected already fires no event).
        dataBook.setSelectedRow(dataBook.getRowCount() > 0 ? 0 : -1);
        doEnableVerify();
    }
    
    /**
     * {@inheritDoc}
     * <br>
     * Removes listeners, see {@link UIComponent#removeNotify()}.
     */
    @Override
    public void removeNotify()
    {
        super.removeNotify();
        //remove listeners
        dataBook.eventAfterRowSelected().removeListener(this);
        dataBook.eventValuesChanged().removeListener(this);
    }
    /**
     * Verifies the selected keystore.
     * 
     * @throws Throwable
     */
    public void doVerify() throws Throwable
    {
        //RemoteDataSource with dataBook access -> call with current databook name, method name and params as a values map
        ((RemoteDataSource)dataBook.getDataSource()).getConnection().call(dataBook.getName(), "verify", dataBook.getValues("ID", "FILE", "ALIAS", "STOREPASS"));
        //marks the row as verified
        dataBook.setValue("VERIFIED", "Y");
        //updates the verify button state
        doEnableVerify();
        ((ProjX)application).showInformation(this, "Successfully verified!");
        
    }
    /**
     * Set verfied in this row to "N"
     * @param pEvent
     * @throws ModelException
     */
    public void doClearVerified(DataRowEvent pEvent) throws ModelException
    {
        // Changes to VERIFIED and DEFAULT alone are ignored. Otherwise setting VERIFIED here, or
        // in doVerify, would fire this listener again and reset the row to "N".
        String[] changedColumnNames = ArrayUtil.removeAll(pEvent.getChangedColumnNames(), new String[]{"VERIFIED", "DEFAULT"});
        
        // Any other changed column, such as FILE, ALIAS or STOREPASS, invalidates an earlier
        // verification.
        if(changedColumnNames.length > 0)
        {
            dataBook.setValue("VERIFIED", "N");
        }
    }
    
    /**
     * Checks if this keystore alais and keystore is verified, and enables/ disables the verify button.
     * @throws ModelException
     */
    public void doEnableVerify() throws ModelException
    {
        //sets verify button enabled only when the verified column is N
        verifyButton.setEnabled("N".equals(dataBook.getValue("VERIFIED")));
    }
}
