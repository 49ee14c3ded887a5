package com.obnodor.visionx.persist.db;

/**
 * Simple container class to hold the user name together with the URL to the newly created schema.
 * <p>
 * See also {@link DBManipulation#createUser(String, String, String)}.
 */
public class DBManipulation$UserAndUrl
{

    //-----------------------------------------------------------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------------------------------------------------------

    /** The user name. */
    private String userName;
    
    /** The URL pointing to the created schema */
    private String url;

    /** The owning manipulation. */
    final DBManipulation manipulation;

    //-----------------------------------------------------------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------------------------------------------------------

    /**
     * Used by {@link DBManipulation#createUser(String, String, String)} to encapsulate both return values.
     *
     * @param pManipulation the owning manipulation
     * @param pUserName the user name
     * @param pUrl  the URL pointing to the schema
     */
    public DBManipulation$UserAndUrl(DBManipulation pManipulation, String pUserName, String pUrl)
    {
        // The owning manipulation is fixed at construction; user name and URL can be replaced
        // later through the setters.
        manipulation = pManipulation;
        userName = pUserName;
        url = pUrl;
    }

    //-----------------------------------------------------------------------------------------------------------------------
    // Method implementation
    //-----------------------------------------------------------------------------------------------------------------------

    /**
     * Getter for the user name
     *
     * @return the new user name
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * Setter for the user name
     *
     * @param pUserName the user name
     */
    public void setUserName(String pUserName)
    {
        userName = pUserName;
    }

    /**
     * Getter for the new schema URL
     *
     * @return the URL pointing tho the new schema
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Setter for the new schema URL
     *
     * @param pUrl the URL pointing tho the new schema
     */
    public void setUrl(String pUrl)
    {
        url = pUrl;
    }

} // DBManipulation$UserAndUrl
