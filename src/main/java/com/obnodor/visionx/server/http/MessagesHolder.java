package com.obnodor.visionx.server.http;

import com.vaadin.server.SystemMessages;

/**
 * Normal POJO
 */
class MessagesHolder
{
    /** the system messages */
    SystemMessages messages; 
        
    /** the associated text */
    String text;
        
}
