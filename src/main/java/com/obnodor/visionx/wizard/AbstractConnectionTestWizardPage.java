package com.obnodor.visionx.wizard;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.util.SharedUtil;

import jvx.rad.application.ILauncher;
import jvx.rad.genui.UIColor;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextArea;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataRow;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.ICursor;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.util.CallableHandler;
import jvx.rad.util.SilentAbortException;

/**
 * Represents an abstract wizard page that provide a connection test function. Implementing classes
 * must override {@link #checkConnection()}.
 */
public abstract class AbstractConnectionTestWizardPage extends WizardPage 
{
    /** The test button image. */
    private static final UIImage testImage = UIImage.getImage("IMAGE_TEST");

    /** The button image when the connection test was successful. */
    private static final UIImage okImage = UIImage.getImage("OK_SMALL");
    
    /** The message set when the connection test was successful. */
    public static final String MESSAGE_SUCCESS = "The connection was successfully established.";
    
    /** The callable handler listening to connection changed events. */
    private CallableHandler connectionChangedHandler = null;
    
    /** The area where wizard pages put its additional content. */
    private UIPanel contentPanel = new UIPanel();
    
    /** The test connection button. */
    private UIButton testButton = new UIButton();
    
    /** The result label. */
    private UILabel resultLabel = new UILabel();
    
    /** Containing the text when connection fails.*/
    private UITextArea messageArea = new UITextArea();
    
    /** The data row containing connection values. */
    private IDataRow connectionRow;
    
    /** The columns, responsible for connection establishment. */
    private String[] connectionColumns;
    
    /** The columns, that will automatically trigger an connection test. */
    private String[] automaticConnectionColumns;
    
    /** Whether or not the connection was successfully established. */
    private boolean connected;
    
    /** Indicates whether connection test was already executed. */
    private boolean connectionAttempted;
    
    /** Whether or not the layout of the wizard page was initialized. */
    private boolean layoutInitialized = false;
    
    /** Whether or not no connection test is ever performed. */
    private boolean ignoreConnectionTest = false;
    
    /**
     * Whether the editing controls of the connection data row are saved before the connection
     * test. Defaults to <code>true</code>.
     */
    private boolean autoSaveControls = true;

    /** Indicator that the current connection test is only invoked by clicking the test button. */
    private boolean manualTestConnection = false;
    
    /**
     * Creates a new instance of <code>AbstractConnectionTestWizardPage</code>.
     * 
     * @param pWizard the wizard to which the page belongs to
     * @throws Exception if setting the appearance of the components fails
     */
    protected AbstractConnectionTestWizardPage(Wizard pWizard) throws Exception
    {
        super(pWizard);
        
        resultLabel.setText("Test result");
        
        // A null background makes these controls take the page background.
        contentPanel.setBackground(null);
        
        messageArea.setWordWrap(true);
        messageArea.setBackground(null);
        messageArea.setRows(2);
        messageArea.setFont(UIFont.getDefaultFont());
        messageArea.setEditable(false);
        messageArea.setFocusable(false);
        
        testButton.setText("Test Connection");
        testButton.setImage(testImage);
        testButton.setImageTextGap(10);
        testButton.setBackground(null);
        testButton.setFocusable(false);
        IInsets lMargins = testButton.getMargins();
        lMargins.setTop(2);
        lMargins.setBottom(2);
        // The side margins are reduced by 2 each, so the button stays compact in the option panel.
        lMargins.setLeft(lMargins.getLeft() - 2);
        lMargins.setRight(lMargins.getRight() - 2);
        testButton.setMargins(lMargins);
        testButton.eventAction().addListener(this, "doTestConnectionManual");
        
        // create layout
        UIFormLayout lLayoutRoot = new UIFormLayout();
        lLayoutRoot.setMargins(0, 10, 10, 10);
        
        setLayout(lLayoutRoot);
        
        // add components
        add(messageArea, lLayoutRoot.getConstraints(0, -1, -1, -1));
        lLayoutRoot.setVerticalGap(2);
        add(resultLabel, lLayoutRoot.getConstraints(0, -2, -1, -2));
        lLayoutRoot.setVerticalGap(10);
        add(contentPanel, lLayoutRoot.getConstraints(0, 0, -1, -3));
        
        // From here on, layout and component calls are redirected to the content panel; before
        // this, they apply to the page itself.
        layoutInitialized = true;
    }
    
    /**
     * Checks the connection to a server.
     * 
     * @throws Throwable if the connection to the server failed.
     */
    public abstract void checkConnection() throws Throwable;
    
    //-----------------------------------------------------------------------------------------------------------------
    // Overwritten methods
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void setLayout(ILayout pLayout)
    {
        if (layoutInitialized)
        {
            contentPanel.setLayout(pLayout);
        }
        else
        {
            super.setLayout(pLayout);
        }
    }
    
    @Override
    public ILayout getLayout()
    {
        if (layoutInitialized)
        {
            return contentPanel.getLayout();
        }
        else
        {
            return super.getLayout();
        }
    }
    
    @Override
    public void add(IComponent pComponent, Object pConstraints, int pIndex)
    {
        if (layoutInitialized)
        {
            contentPanel.add(pComponent, pConstraints, pIndex);
        }
        else
        {
            super.add(pComponent, pConstraints, pIndex);
        }
    }
    
    @Override
    public void remove(int pIndex)
    {
        if (layoutInitialized)
        {
            contentPanel.remove(pIndex);
        }
        else
        {
            super.remove(pIndex);
        }
    }
    
    @Override
    public void activatePage() throws Throwable 
    {
        super.activatePage();
        
        // add test connection button to option panel
        setTestConnectionVisible(true);
    }
    
    @Override
    public void finishPage() throws Throwable 
    {
        super.finishPage();
        
        setTestConnectionVisible(false);
    }
    
    @Override
    public void cancelPage() throws Throwable
    {
        super.cancelPage();
        
        setTestConnectionVisible(false);
    }
    
    @Override
    public boolean isForwardAllowed() throws Throwable
    {
        // Forward is allowed only after a successful connection test with no error message
        // pending.
        return isConnected() && getErrorMessage() == null;
    }
    
    @Override
    public boolean isFinishAllowed() throws Throwable
    {
        return isForwardAllowed();
    }
    
    @Override
    public String getErrorMessage() throws Throwable
    {
        String lMessage = super.getErrorMessage();
        
        if (lMessage == null)
        {
            String lErrorMessage = messageArea.getText();
            // The connection error is reported when a test failed, or when the message area shows
            // text other than the success message.
            if ((connectionAttempted && !isConnected()) || (!StringUtil.isEmpty(lErrorMessage) && !MESSAGE_SUCCESS.equals(lErrorMessage)))
            {
                boolean lFeature;
                try
                {
                    // The full error text is shown only with the Development feature; without it,
                    // or if the license check fails, a generic message is shown.
                    lFeature = getWizardManager().getVisionX().getLicenseInformation().hasFeature(ProductFeature.Development);
                }
                catch (Exception e)
                {
                    lFeature = false;
                }
                if (lFeature)
                {
                    lMessage = lErrorMessage;
                }
                else
                {
                    lMessage = "Connection is not possible!";
                }
            }
        }
        
        return lMessage;
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Public methods
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Gets the root layout of this wizard page.
     * 
     * @return the root layout
     */
    public ILayout<?> getRootLayout()
    {
        return super.getLayout();
    }

    /**
     * The content panel where other content of the wizard page can be added to.
     * 
     * @return the content panel
     */
    public UIPanel getContentPanel()
    {
        return contentPanel;
    }
    
    /**
     * Shows or hides the test connection button.
     * 
     * @param pVisible the new visibility of the test connection button
     * @throws Throwable if the option panel couldn't be found or initialized
     */
    protected void setTestConnectionVisible(boolean pVisible) throws Throwable
    {
        UIPanel lOptionPanel = getOptionPanel();
        
        if (pVisible)
        {
            UIFormLayout lLayout = (UIFormLayout)lOptionPanel.getLayout();
            
            // The button is added on activation and removed on finish or cancel, so only the
            // active page shows it.
            lOptionPanel.add(testButton, lLayout.getConstraints(0, 0, -1, -1)); 
        }
        else
        {
            lOptionPanel.remove(testButton);
        }
    }
    
    /**
     * Sets whether or not the connection was successfully established.
     * 
     * @param pConnected <code>true</code> if a connection to the external server could be opened,
     *          <code>false</code> otherwise
     */
    public void setConnected(boolean pConnected)
    {
        if (pConnected)
        {
            messageArea.setForeground(UIColor.black);
            messageArea.setText(MESSAGE_SUCCESS);
            testButton.setImage(okImage);
        }
        else
        {
            // Setting the state to disconnected also clears connectionAttempted, so a later error
            // message depends on a new test attempt.
            connectionAttempted = false;
            messageArea.setText(null);
            messageArea.setForeground(WizardFrame.COLOR_ERROR);
            testButton.setImage(testImage);
        }

        // The change event fires only when the state actually flips, not on repeated calls with
        // the same value.
        boolean lChanged = pConnected != connected;
        
        connected = pConnected;
        
        if (lChanged && connectionChangedHandler != null)
        {
            connectionChangedHandler.dispatchEvent(new Object[]{connected});
        }
    }
    
    /**
     * Gets whether or not the connection was successfully established.
     * 
     * @return <code>true</code> if connected to an external server, <code>false</code> otherwise
     */
    public boolean isConnected()
    {
        return connected;
    }
    
    /**
     * Sets a special message.
     * 
     * @param pMessage the message to display
     */
    public void setConnectionMessage(String pMessage)
    {
        // A null message means success; any other message marks the page as disconnected and
        // replaces the cleared text.
        setConnected(pMessage == null);
        
        if (pMessage != null)
        {
            messageArea.setText(pMessage);
        }
        
        notifyRepaint();
    }
    
    /**
     * Gets the currently set connection message.
     * 
     * @return the connection message, or <code>null</code>
     */
    public String getConnectionMessage()
    {
        return messageArea.getText();
    }
    
    /**
     * Shows or hides the connection test message area.
     *  
     * @param pVisible <code>true</code> if to be shown, <code>false</code> otherwise
     */
    public void setConnectionMessageVisible(boolean pVisible)
    {
        resultLabel.setVisible(pVisible);
        messageArea.setVisible(pVisible);
    }
    
    /**
     * Sets the text of the test connection button.
     * 
     * @param pText the button text
     */
    public void setTestButtonText(String pText)
    {
        testButton.setText(pText);
    }
    
    /**
     * Gets the text of the test connection button.
     * 
     * @return the button text
     */
    public String getTestButtonText()
    {
        return testButton.getText();
    }
    
    /**
     * Gets the whether the connection check was manually triggered or not.
     * 
     * @return <code>true</code> when the connection check was manually triggered
     */
    public boolean isManualTestConnection()
    {
        return manualTestConnection;
    }
    
    /**
     * Handles manually triggered connection test events.
     * 
     * @throws Throwable if an error occurred during the event dispatching
     */
    public void doTestConnectionManual() throws Throwable
    {
        // The flag is reset in finally, so it stays true only while a manual test is running, even
        // if the test throws.
        manualTestConnection = true;
        
        try
        {
            doTestConnection();
        }
        finally
        {
            manualTestConnection = false;
        }
    }
    
    /**
     * Handles connection test events.
     * 
     * @throws Throwable if an error occurred during the event dispatching
     */
    public void doTestConnection() throws Throwable
    {
        if (ignoreConnectionTest)
        {
            return;
        }
        
        if (connectionRow instanceof DataRow)
        {
            if (autoSaveControls)
            {
                ((DataRow)connectionRow).saveEditingControls();
            }
        }

        // The page is marked disconnected before each test, so a failing test never keeps an
        // earlier success.
        setConnected(false);

        Object lMessage = null;
        
        try
        {
            String errorMessage;
            try
            {
                errorMessage = getErrorMessage();
            } 
            catch (Throwable e)
            {
                // connectionAttempted is set when validation throws, so getErrorMessage then
                // reports the failed attempt.
                connectionAttempted = true;
                throw e;
            }

            // The real check runs only when no validation error is pending.
            if (errorMessage == null)
            {
                ILauncher lLauncher = getWizardManager().getVisionX().getLauncher();
                
                ICursor lCursor = lLauncher.getCursor();
                // The wait cursor is set only if it is not already active, and the original cursor
                // is always restored.
                if (lCursor.getType() != UICursor.WAIT_CURSOR)
                {
                    lLauncher.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
                }
    
                try
                {
                    connectionAttempted = true;
                    
                    checkConnection();
                    
                    setConnected(true);
                }
                finally
                {
                    lLauncher.setCursor(lCursor);
                }
            }
        }
        catch (Throwable th)
        {
            th.printStackTrace();
            
            info(th);
            
            // A silent abort leaves the message area empty and sends no change event.
            if (!(th instanceof SilentAbortException))
            {
                messageArea.setText(SharedUtil.getLastNotEmptyMessage(th));
                
                if (connectionChangedHandler != null)
                {
                    // The event is sent again after a failure so that listeners see the new
                    // message even though the connected state did not change.
                    connectionChangedHandler.dispatchEvent(new Object[]{connected});
                }
            }
        }

        notifyRepaint();
    }
    
    /**
     * Initializes the wizard page.
     * 
     * @throws Throwable if the initialization goes wrong
     */
    public void init() throws Throwable
    {
        setConnected(false);
    }
    
    /**
     * Sets the data row containing the connection data.
     * 
     * @param pConnectionData the data row containing the connection data
     */
    public void setConnectionData(IDataRow pConnectionData)
    {
        if (connectionRow != null)
        {
            // The listener is moved from the old row to the new one, so value changes are tracked
            // on only one row at a time.
            connectionRow.eventValuesChanged().removeListener(this);
        }
        
        connectionRow = pConnectionData;

        if (connectionRow != null)
        {
            connectionRow.eventValuesChanged().addListener(this, "doValueChanged");
        }
    }
    
    /**
     * Sets the names of the columns, responsible for connection establishment.
     * 
     * @param pColumnNames the names of the columns, responsible for connection establishment
     */
    public void setConnectionColumns(String... pColumnNames)
    {
        connectionColumns = pColumnNames;
    }
    
    /**
     * Sets the names of the columns, that will automatically trigger a connection test.
     * 
     * @param pColumnNames the names of the columns, that will automatically trigger a connection 
     *          test
     */
    public void setAutomaticConnectionColumns(String... pColumnNames)
    {
        automaticConnectionColumns = pColumnNames;
    }
    
    /**
     * Sets the enabled state of the test button.
     * 
     * @param pEnabled <code>true</code> if this button should be enabled, <code>false</code> 
     *          otherwise
     */
    public void setTestButtonEnabled(boolean pEnabled)
    {
        testButton.setEnabled(pEnabled);
    }
    
    /**
     * Gets whether or not the test button is enabled.
     * 
     * @return <code>true</code> if the button is enabled, <code>false</code> otherwise
     */
    public boolean isTestButtonEnabled()
    {
        return testButton.isEnabled();
    }

    /**
     * Sets whether the connection test is skipped. If set, {@link #doTestConnection()} and value
     * changes of the connection data row don't trigger any connection test.
     * 
     * @param pIgnoreConnectionTest <code>true</code>, if there is no need of connection for this
     *            page
     */
    protected void setIgnoreConnectionTest(boolean pIgnoreConnectionTest)
    {
        ignoreConnectionTest = pIgnoreConnectionTest;
    }

    /**
     * Gets whether the connection test is skipped.
     * 
     * @return <code>true</code>, if the connection test is skipped
     */
    protected boolean isIgnoreConnectionTest()
    {
        return ignoreConnectionTest;
    }
    
    /**
     * Sets whether the editing controls of the connection data row are saved before the
     * connection is tested in {@link #doTestConnection()}. Defaults to <code>true</code>.
     * 
     * @param pAutoSaveControls <code>true</code> to save the editing controls of the connection
     *          data row before the connection test
     */
    protected void setAutoSaveControls(boolean pAutoSaveControls)
    {
        autoSaveControls = pAutoSaveControls;
    }
    
    /**
     * Gets whether the editing controls of the connection data row are saved before the
     * connection test.
     * 
     * @return <code>true</code> if the editing controls are saved before the connection test
     * @see #setAutoSaveControls(boolean)
     */
    protected boolean isAutoSaveControls()
    {
        return autoSaveControls;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Protected event handler methods
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Gets the test button actionListener. This actionListener can be used to remove automatically
     * assigned actionListener.
     * 
     * @return the actionListener of the test button
     */
    public ActionHandler eventTest()
    {
        return testButton.eventAction();
    }

    /**
     * Gets the event, which is called when the test result changes.
     * 
     * @return the event handler for connection test result changes
     */
    public CallableHandler eventConnectionChanged()
    {
        if (connectionChangedHandler == null)
        {
            // The handler is created lazily; until someone asks for it, state changes are not
            // dispatched.
            connectionChangedHandler = new CallableHandler(new Class[]{Boolean.class});
        }
        return connectionChangedHandler;
    }

    /**
     * Handles value change events in the {@link #connectionRow connection data row}.
     * 
     * @param pEvent the event that represents the changed values
     * @throws Throwable if the automatic connection test fails
     */
    public void doValueChanged(DataRowEvent pEvent) throws Throwable
    {
        if (ignoreConnectionTest)
        {
            return;
        }
        
        String[] lChangedColumns = pEvent.getChangedColumnNames();
        boolean lChanged = false;
        String[] lColumnNames;

        if (connectionColumns == null)
        {
            // With no connection columns set, a change to any column of the row resets the
            // connection.
            lColumnNames = connectionRow.getRowDefinition().getColumnView(null).getColumnNames();
        }
        else
        {
            lColumnNames = connectionColumns;
        }
        int i = 0;
        for (; i < lChangedColumns.length && !lChanged; i++)
        {
            if (ArrayUtil.indexOf(lColumnNames, lChangedColumns[i]) >= 0)
            {
                // Changing a column to the value it already had does not reset the connection.
                if (!CommonUtil.equals(pEvent.getOriginalDataRow().getValue(lChangedColumns[i]), pEvent.getChangedDataRow().getValue(lChangedColumns[i])))
                {
                    lChanged = true;
                    setConnected(false);
                }
            }
        }
        if (automaticConnectionColumns != null)
        {
            // An automatic test runs at most once per event, when any changed column is in the
            // automatic list, even if the value itself is unchanged.
            lChanged = false;
            for (i = 0; i < automaticConnectionColumns.length && !lChanged; i++)
            {
                if (ArrayUtil.indexOf(lChangedColumns, automaticConnectionColumns[i]) >= 0)
                {
                    lChanged = true;

                    ILauncher lLauncher = getWizardManager().getVisionX().getLauncher();

                    ICursor lCursor = lLauncher.getCursor();
                    lLauncher.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));

                    try
                    {
                        doTestConnection();
                    }
                    finally
                    {
                        lLauncher.setCursor(lCursor);
                    }
                }
            }
        }
    }

}
