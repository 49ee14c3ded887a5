package com.obnodor.rad.server.http.rest.bean.response;

import com.obnodor.rad.server.http.rest.bean.AbstractBean;

/**
 * This class is a parent for application challenge classes which has to send and receive
 * modifications to the open screen. It is important to have this 
 * class, because within an application its could be nessesary that screens 
 * communicate with the session.
 */
public class ApplicationResponse extends AbstractBean
{

}
