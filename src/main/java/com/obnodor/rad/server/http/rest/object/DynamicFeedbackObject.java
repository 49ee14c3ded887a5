package com.obnodor.rad.server.http.rest.object;

import com.obnodor.apps.server.object.AbstractDynamicDBObject;
import com.obnodor.apps.server.object.IDynamicContent;
import com.obnodor.rad.persist.jdbc.DBAccess;

/**
 * Connector instance for feedback transmission.
 */
public class DynamicFeedbackObject extends AbstractDynamicDBObject implements IDynamicContent
{
    /**
     * Get the instance name.
     * 
     * {@inheritDoc}
     */
    public String getContentName()
    {
        // The content is registered under this name.
        return "mobileFeedback";
    }
    
    /**
     * Get the module which should be instantiated.
     * 
     * {@inheritDoc}
     */
    public Object getDynamicContent()
    {
        // Without a database connection no connector is built, and null is returned to the caller.
        DBAccess dba = getDBAccess();
        
        if (dba == null)
        {
            return null;
        }
        
        // A new connector is made on each call, sharing the connection.
        return new FeedbackConnector(dba);
    }
}
