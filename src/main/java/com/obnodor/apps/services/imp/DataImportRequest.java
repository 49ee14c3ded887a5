/*
 * Holds the parameters of one import call: application name, credentials, screen, import and save
 * action names, and the file as a DataHandler. JAXB binds it through the annotated setters and
 * plain getters. ScreenDataImportImpl first checks every value for emptiness, then uses them in
 * the order login, open screen, import, save.
 */
package com.obnodor.apps.services.imp;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;

/**
 * The <code>DataImportRequest</code> contains all data required by a data import operation.
 */
public class DataImportRequest
{

    //****************************************************************************************************
    //Members
    //****************************************************************************************************

    /** the application name. */
    private String sApplicationName;
    
    /** the user name. */
    private String sUserName;
    
    /** the password. */
    private String sPassword;
    
    /** the screen name. */
    private String sScreenName;

    /** the import action. */
    private String sImportAction;
    
    /** the save action. */
    private String sSaveAction;
    
    /** the file name. */
    private String sFileName;
    
    /** the file. */
    private DataHandler dataHandler;

    //****************************************************************************************************
    //Public methods
    //****************************************************************************************************
    
    /**
     * Gets the application name.
     * 
     * @return the application name
     */
    public String getApplicationName()
    {
        return sApplicationName;
    } //getApplicationName
    
    /**
     * Sets the application name.
     * 
     * @param pApplicationName the application name.
     */
    @XmlElement(required = true)
    public void setApplicationName(String pApplicationName)
    {
        // required = true marks the element as mandatory in the generated schema; whether the
        // value is actually non-empty is checked by validateRequest in ScreenDataImportImpl, not
        // here.
        this.sApplicationName = pApplicationName;
    } //setApplicationName
    
    /**
     * Gets the user name.
     * 
     * @return the user name
     */    
    public String getUserName()
    {
        return sUserName;
    } //getUserName

    /**
     * Sets the user name.
     * 
     * @param pUserName the user name
     */
    @XmlElement(required = true)
    public void setUserName(String pUserName)
    {
        // Passed unchanged, together with the password, to ApplicationHandler.login.
        this.sUserName = pUserName;
    } //setUserName

    /**
     * Gets the password.
     * 
     * @return the password.
     */    
    public String getPassword()
    {
        return sPassword;
    } //getPassword

    /**
     * Sets the password.
     * 
     * @param pPassword the password
     */
    @XmlElement(required = true)
    public void setPassword(String pPassword)
    {
        // Stored as given; an empty value is rejected only by the endpoint's validation.
        this.sPassword = pPassword;
    } //setPassword

    /**
     * Gets the import screen name.
     * 
     * @return the import screen name
     */    
    public String getScreenName()
    {
        return sScreenName;
    } //getScreenName

    /**
     * Sets the import screen name.
     * 
     * @param pScreenName the import screen name
     */
    @XmlElement(required = true)
    public void setScreenName(String pScreenName)
    {
        // Must name a screen that openScreen can open; the class of that screen receives both the
        // import and the save call.
        this.sScreenName = pScreenName;
    } //setScreenName
    
    /**
     * Gets the import action name.
     * 
     * @return the import action name
     */    
    public String getImportAction()
    {
        return sImportAction;
    } //getImportAction

    /**
     * Sets the import action name.
     * 
     * @param pImportAction the import action name.
     */
    @XmlElement(required = true)
    public void setImportAction(String pImportAction)
    {
        // Names a method of the work screen, which is called either with a null UIActionEvent or
        // without arguments.
        this.sImportAction = pImportAction;
    } //setImportAction
    
    /**
     * Gets the save action name.
     * 
     * @return the save action name
     */    
    public String getSaveAction()
    {
        return sSaveAction;
    } //getSaveAction

    /**
     * Sets the save action name.
     * 
     * @param pSaveAction the save action name.
     */
    @XmlElement(required = true)
    public void setSaveAction(String pSaveAction)
    {
        // This method is called after the import; the screen is then searched for validation
        // messages.
        this.sSaveAction = pSaveAction;
    } //setSaveAction
    
    /**
     * Gets the file name.
     * 
     * @return the file name
     */
    public String getFileName()
    {
        return sFileName;
    } //getFileName
    
    /**
     * Sets the file name.
     * 
     * @param pFileName the file name.
     */
    @XmlElement(required = true)
    public void setFileName(String pFileName)
    {
        // Only used as the name of the FileHandle handed to the screen; the content always comes
        // from the DataHandler.
        this.sFileName = pFileName;
    } //setFileName
    
    /**
     * Sets the {@link DataHandler} to get the file.
     * 
     * @param pDataHandler the data handler
     */
    @XmlMimeType("application/octet-stream")
    @XmlElement(required = true)
    public void setDataHandler(DataHandler pDataHandler)
    {
        // The octet-stream MIME type lets the binary content travel as an attachment under the
        // endpoint's MTOM setting; doImport reads it once through getInputStream.
        dataHandler = pDataHandler;
    } //setDataHandler
    
    /**
     * Gets the {@link DataHandler} to get the file.
     * 
     * @return the data handler
     */
    public DataHandler getDataHandler()
    {
        return dataHandler;
    } //getDataHandler
    
} //DataImportRequest
