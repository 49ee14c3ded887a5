/*
 * Callback receiving each mail attachment's sender, file name and content.
 */
package com.obnodor.apps.server.object.dex.read.event;

import java.io.InputStream;

public interface MailListener
{
    public void attachment(String pFrom, String pFileName, InputStream pInput);
}
