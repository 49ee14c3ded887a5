/*
 * Reads mail from a folder of a mail store, sorts the messages by sent date and walks each
 * message's content tree to find file parts. Each file found is handed as a stream to every
 * registered MailListener through the attachment event handler. Callers set server, credentials
 * and options through the setters before calling readMessages; protocol, folder and port start as
 * "pop3", "INBOX" and -1. Each message is marked seen, a message whose search ends without an
 * exception is also marked deleted, and closing the folder with true expunges the deleted ones.
 */
package com.obnodor.apps.server.object.dex.read;

import com.obnodor.apps.server.object.dex.read.event.MailListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.mail.search.SubjectTerm;
import jvx.rad.util.EventHandler;

public class MailReader
{
    /**
     * Listeners registered here receive sender address, file name and content stream for each
     * attachment, dispatched by storeAttachment.
     */
    private EventHandler<MailListener> evhAttachment = new EventHandler<MailListener>(MailListener.class);
    
    private String sProtocol = "pop3";
    
    private String sServer;

    private String sUsername = null;
    
    private String sPassword = null;
    
    /**
     * Null or blank means every message in the folder is read; otherwise only messages that match
     * this subject term are read.
     */
    private String sSubjectFilter = null;
    
    private String sInbox = "INBOX";
    
    /**
     * With -1, Store.connect uses the protocol's default port.
     */
    private int iPort = -1;

    public EventHandler<MailListener> eventAttachment()
    {
        return evhAttachment;
    }
    
    public void setProtocol(String pProtocol)
    {
        sProtocol = pProtocol;
    }
    
    public String getProtocol()
    {
        return sProtocol;
    }
    
    public void setServer(String pServer)
    {
        sServer = pServer;
    }
    
    public String getServer()
    {
        return sServer;
    }
    
    public void setPort(int pPort)
    {
        iPort = pPort;
    }
    
    public int getPort()
    {
        return iPort;
    }
    
    public void setUsername(String pUsername)
    {
        sUsername = pUsername;
    }
    
    public String getUsername()
    {
        return sUsername;
    }
    
    public void setPassword(String pPassword)
    {
        sPassword = pPassword;
    }
    
    public String getPassword()
    {
        return sPassword;
    }
    
    public void setInbox(String pInbox)
    {
        sInbox = pInbox;
    }
    
    public String getInbox()
    {
        return sInbox;
    }
    
    public void setSubjectFilter(String pFilter)
    {
        sSubjectFilter = pFilter;
    }
    
    public String getSubjectFilter()
    {
        return sSubjectFilter;
    }

    public void readMessages() throws Throwable
    {
        // Empty properties, so the store is picked only by the protocol name, such as pop3 or
        // imap.
        Session session = Session.getInstance(new Properties());
        Store store = session.getStore(sProtocol);

        try
        {
            store.connect(sServer, iPort, sUsername, sPassword);

            Folder foInbox = store.getFolder(sInbox);
            try
            {
                // Read-write access is needed so that the DELETED and SEEN flags set below are
                // kept.
                foInbox.open(Folder.READ_WRITE);

                Message[] messages;
                
                // The trim makes a filter of only spaces behave like no filter.
                if (sSubjectFilter != null && sSubjectFilter.trim().length() > 0)
                {
                    messages = foInbox.search(new SubjectTerm(sSubjectFilter));
                }
                else
                {
                    messages = foInbox.getMessages();
                }
                
                if (messages != null)
                {
                    // sort the messages by sent date, oldest first
                    for (int i = messages.length; i > 0; i--)
                    {
                        // Bubble sort on sent dates; a pair where either date is null is never
                        // swapped. Example: dates 3, 1, 2 become 1, 3, 2 and then 1, 2, 3 in the
                        // first pass.
                        for (int j = 0; j < i - 1; j++)
                        {
                            Date datFirst  = messages[j].getSentDate();
                            Date datSecond = messages[j+1].getSentDate();
                            
                            if (datFirst != null && datSecond != null && datFirst.compareTo(datSecond) > 0)
                            {
                                Message messTmp = messages[j];
                                messages[j] = messages[j+1];
                                messages[j+1] = messTmp;
                            }
                        }
                    }
                    
                    int anz = messages.length;
                    for (int i = 0; i < anz; i++)
                    {
                        Message messRead = messages[i];

                        try
                        {
                            // Only the first sender's address is passed on to the listeners.
                            InternetAddress[] iaFrom = (InternetAddress[])messRead.getFrom();
                            String sFrom = iaFrom[0].getAddress();
                           
                            searchAttachment(messRead.getContent(), messRead.getFileName(), sFrom);
                            
                            // Reached only if the search and every listener ran without an
                            // exception; otherwise the message stays in the folder, the exception
                            // leaves readMessages and later messages are not read.
                            messRead.setFlag(Flags.Flag.DELETED, true);
                        }
                        finally
                        {
                            // Runs for success and failure alike, so a failed message is still
                            // marked as read.
                            messRead.setFlag(Flags.Flag.SEEN, true);
                        }
                    }
                }
            }
            finally
            {
                // Passing true expunges the messages flagged DELETED above.
                foInbox.close(true);
            }
        }
        finally
        {
            store.close();
        }
    }
    
    /**
     * Recurses by content type: a multipart visits each body part, a nested message visits its
     * content, and a string with a file name or a stream becomes an attachment. Any other content,
     * such as body text without a file name, is skipped.
     */
    public void searchAttachment(Object pMailObject, String pFileName, String pFrom) throws Throwable
    {
        if (pMailObject instanceof Multipart)
        {
            Multipart mpPart = (Multipart)pMailObject;
            
            int anz = mpPart.getCount();
            
            for (int i = 0; i < anz; i++)
            {
                BodyPart bp = mpPart.getBodyPart(i);
                
                searchAttachment(bp.getContent(), bp.getFileName(), pFrom);
            }
        }
        else if (pMailObject instanceof String && pFileName != null)
        {
            String sFoundFileName;
            
            try 
            {
                // Decodes an encoded-word file name; if decoding fails the raw name is used.
                sFoundFileName = MimeUtility.decodeWord(pFileName);
            }
            catch (Exception se)
            {
                sFoundFileName = pFileName;
            }
            
            // The text is turned into bytes with the platform's default charset.
            handleAttachment(pFrom, sFoundFileName, ((String) pMailObject).getBytes());
        }
        else if (pMailObject instanceof InputStream)
        {
            // The stream is read in full into memory before listeners see it; unlike the string
            // branch, no file name is required here.
            InputStream in = (InputStream)pMailObject;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            
            while ((len = in.read(buffer)) > 0)
            {
                baos.write(buffer, 0, len);
                baos.flush();
            }
            baos.close();
            
            String sFoundFileName;
            
            try 
            {
                sFoundFileName = MimeUtility.decodeWord(pFileName);
            }
            catch (Exception se)
            {
                sFoundFileName = pFileName;
            }
            
            handleAttachment(pFrom, sFoundFileName, baos.toByteArray());
        }
        else if (pMailObject instanceof Message)
        {
            // A message embedded in another is searched with the outer message's sender.
            searchAttachment(((Message)pMailObject).getContent(), ((Message)pMailObject).getFileName(), pFrom);
        }
    }
    
    private void handleAttachment(String pFrom, String pFileName, byte[] pContent) throws Throwable
    {
        // The stream is closed once storeAttachment returns, so listeners must read it during the
        // call.
        ByteArrayInputStream bisInput = new ByteArrayInputStream(pContent);

        try
        {
            storeAttachment(pFrom, pFileName, bisInput);
        }
        finally
        {
            bisInput.close();
        }
    }
    
    public void storeAttachment(String pFrom, String pFileName, InputStream pInput) throws Throwable
    {
        // The array holds the arguments for MailListener.attachment in order: sender, file name,
        // stream.
        evhAttachment.dispatchEvent(new Object[] {pFrom, pFileName, pInput});
    }
}
