package com.obnodor.apps.util;

import jvx.rad.remote.AbstractConnection;

/**
 * QR is a helper class to create QRCode images.
 */
public final class QRUtil
{
    /**
     * Creates a new instance of QRUtil.
     */
    protected QRUtil()
    {
    }
    
    /**
     * Sets the text to qr image.
     * 
     * @param pConnection the connection
     * @param pField variable to where the image content should be set
     * @param pText text of the qr image
     */
    public static void setText(AbstractConnection pConnection, Var pField, String pText) throws Throwable
    {
        // The remote object "qRGenerator" must return a byte array, otherwise the cast throws
        // ClassCastException; errors from the call are passed on to the caller.
        byte[] byContent = (byte[])pConnection.call("qRGenerator", "createText", new Object[] { pText });
        
        DataBookUtil.set(pField, byContent);
    }
    
    /**
     * Sets the phone number to qr image.
     * 
     * @param pConnection the connection
     * @param pField variable to where the image content should be set
     * @param pPhoneNumber phone number of the qr image
     */
    public static void setPhoneNumber(AbstractConnection pConnection, Var pField, String pPhoneNumber) throws Throwable
    {
        // Same remote object as setText, with the "createPhoneNumber" action.
        byte[] byContent = (byte[])pConnection.call("qRGenerator", "createPhoneNumber", new Object[] { pPhoneNumber });
        
        DataBookUtil.set(pField, byContent);
    }
    
    /**
     * Sets the e-mail content to qr image.
     * 
     * @param pConnection the connection
     * @param pField variable to where the image content should be set
     * @param pEMail e-mail of the qr image
     */
    public static void setEMail(AbstractConnection pConnection, Var pField, String pEMail) throws Throwable
    {
        // Same remote object as setText, with the "createEMail" action.
        byte[] byContent = (byte[])pConnection.call("qRGenerator", "createEMail", new Object[] { pEMail });
        
        DataBookUtil.set(pField, byContent);
    }
    
    /**
     * Sets the geo location to qr image.
     * 
     * @param pConnection the connection
     * @param pField variable to where the image content should be set
     * @param pLatitude latitude of the geo location
     * @param pLongitude longitude of the geo location
     * @param pQuery query of the search
     */
    public static void setGeoLocation(AbstractConnection pConnection, Var pField, String pLatitude, String pLongitude, String pQuery) throws Throwable
    {
        // Coordinates are passed as strings, in the order latitude, longitude, query.
        byte[] byContent = (byte[])pConnection.call("qRGenerator", "createGeoLocation", new Object[] { pLatitude, pLongitude, pQuery });
        
        DataBookUtil.set(pField, byContent);
    }

    /**
     * Sets the contact to qr image.
     * 
     * @param pConnection the connection
     * @param pField variable to where the image content should be set
     * @param pName name
     * @param pCompany company
     * @param pTitle title
     * @param pPhone phone
     * @param pEmail e-mail
     * @param pAddress address
     * @param pWebsite website
     * @param pNote note
     */
    public static void setContact(AbstractConnection pConnection, Var pField, String pName, String pCompany, String pTitle, String pPhone, String pEmail, String pAddress, String pWebsite, String pNote) throws Throwable
    {
        // The remote side reads the arguments by position, so this order must not change.
        byte[] byContent = (byte[])pConnection.call("qRGenerator", "createContact", new Object[] { pName, pCompany, pTitle, pPhone, pEmail, pAddress, pWebsite, pNote });
        
        DataBookUtil.set(pField, byContent);
    }
}
