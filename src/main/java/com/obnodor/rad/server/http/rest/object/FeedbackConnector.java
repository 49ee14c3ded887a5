/*
 * Stores feedback rows in the database: user feedback with text and an image goes to USERFEEDBACK,
 * and system error messages go to ERRORFEEDBACK. Each call builds its own DBStorage on the shared
 * access object, opens it, inserts one bean and closes it, and any failure is logged rather than
 * rethrown.
 */
package com.obnodor.rad.server.http.rest.object;

import com.obnodor.rad.persist.jdbc.DBStorage;
import com.obnodor.rad.persist.jdbc.IDBAccess;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;

import java.util.Date;

import jvx.rad.type.bean.Bean;

/**
 * Feedback transmission service. 
 */
public class FeedbackConnector
{
    /** DBAccess instance. */
    private IDBAccess dbAccess;
    
    /**
     * Constructor.
     * 
     * @param pDBAccess the connection.
     */
    public FeedbackConnector(IDBAccess pDBAccess)
    {
        // Only keeps the access object; no storage is opened until a method is called.
        dbAccess = pDBAccess;
    }
    
    /**
     * Feedback message by the user.
     * 
     * @param pUserName user name.
     * @param pText text.
     * @param pImage image.
     */
    public void user(String pUserName, String pText, byte[] pImage)
    {
        try
        {
            // A new storage per call means calls share nothing but the access object; the table
            // and the switches are set before open().
            DBStorage dbs = new DBStorage();
            dbs.setDBAccess(dbAccess);
            dbs.setWritebackTable("USERFEEDBACK");
            dbs.setAutoLinkReference(false);
            dbs.setAllowedValues(false);
            dbs.setDefaultValue(false);
            dbs.setLazyFetchEnabled(false);
            dbs.open();
            try
            {
                Bean bn = new Bean();
                // Keys are the table's column names; CREATED_ON is the server time at the moment
                // of the call.
                bn.put("CREATED_BY", pUserName);
                bn.put("CREATED_ON", new Date());
                bn.put("TEXT", pText);
                bn.put("IMAGE", pImage);
                dbs.insert(bn);
            }
            finally
            {
                // Closing in finally releases the storage even when insert throws; that exception
                // still reaches the catch below.
                CommonUtil.close(dbs);
            }
        }
        catch (Throwable th)
        {
            // Catching Throwable means neither a failed open nor a failed insert reaches the
            // caller, which cannot tell whether the row was stored.
            LoggerFactory.getInstance(FeedbackConnector.class.getName()).error(th);
        }
    }
    
    /**
     * System error message.
     * 
     * @param pUserName user name.
     * @param pMessage message.
     */
    public void systemError(String pUserName, String pMessage)
    {
        try
        {
            DBStorage dbs = new DBStorage();
            dbs.setDBAccess(dbAccess);
            dbs.setWritebackTable("ERRORFEEDBACK");
            dbs.setAutoLinkReference(false);
            dbs.setAllowedValues(false);
            dbs.setDefaultValue(false);
            dbs.setLazyFetchEnabled(false);
            dbs.open();
            try
            {
                Bean bn = new Bean();
                bn.put("CREATED_BY", pUserName);
                bn.put("CREATED_ON", new Date());
                bn.put("MESSAGE", pMessage);
                // Same steps as user(), but against ERRORFEEDBACK with a MESSAGE column and no
                // image.
                dbs.insert(bn);
            }
            finally
            {
                CommonUtil.close(dbs);
            }
        }
        catch (Throwable th)
        {
            LoggerFactory.getInstance(FeedbackConnector.class.getName()).error(th);
        }
    }
}
