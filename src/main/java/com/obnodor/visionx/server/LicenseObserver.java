package com.obnodor.visionx.server;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.KeyValueList;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.ByteUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.LaunchMode;
import com.obnodor.visionx.server.object.LicenseAccess;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.List;
import java.util.UUID;

import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;

/**
 * The <code>LicenseObserver</code> communicates with other VisionX clients.
 */
public final class LicenseObserver implements Runnable
{
    /**
     * The <code>MessageType</code> defines the message of the UDP packages.
     */
    public enum MessageType
    {
        /**
         * Ordinals are the wire values: sendPacket writes the ordinal as the first int and find
         * maps it back, so reordering these constants changes the protocol.
         */
        Startup,
        Syncronize,
        Shutdown;
        
        /**
         * Finds the MessageType with the passed value. If a type was not found an IllegalArgumentException is thrown. 
         * 
         * @param pValue the value to search.
         * @return MessageType the corresponding MessageType.
         */
        public static MessageType find(int pValue)
        {
            // A received value outside 0..2 throws, which run catches and logs, dropping the
            // packet.
            for(MessageType messageType : MessageType.class.getEnumConstants())
            {
                if(messageType.ordinal() == pValue)
                {
                    return messageType;
                }
            }

            throw new IllegalArgumentException("MessageType with ordinal value " + pValue + " was not found!");
        }        
    }
    
    /** the logger instance. */
    private static ILogger log;

    /** the singleton instance of this class. */
    private static LicenseObserver instance;
    
    /** the multicast connection. */
    private MulticastSocket socket;
    /** the address group. */
    private InetAddress group;

    /** the receiver thread. */
    private Thread thread;

    /** the list of all connected clients (inclusive this). */
    private ArrayUtil<ServerBroadcastInfo> clients = new ArrayUtil<ServerBroadcastInfo>();

    /** the identifier of this instance. */
    private String instanceId;
    
    /** indicates a violation. */
    private boolean licenseViolated = false;
    
    /**
     * Constructor.
     */
    private LicenseObserver()
    {
        // A random 36-character UUID string identifies this process in outgoing packets.
        instanceId = UUID.randomUUID().toString();
        
        log = LoggerFactory.getInstance(LicenseObserver.class);
        
        // Raises the level to INFO only when INFO is off, so client add and remove messages get
        // logged.
        if (!log.isEnabled(LogLevel.INFO))
        {
            log.setLevel(LogLevel.INFO);
        }
    }
    
    @Override
    public void run()
    {
        // One 8192-byte buffer is reused for every packet; sendPacket caps outgoing messages at
        // 4096 bytes, so they fit.
        byte udp[] = new byte[8192];
        
        // Closing the socket in stop makes a blocked receive throw, so the loop gets to recheck
        // this condition.
        while (!ThreadHandler.isStopped(thread))
        {
            DatagramPacket packet = new DatagramPacket(udp, udp.length);
            
            MessageType messageType;
            
            try
            {
                socket.receive(packet);

                byte[] data = packet.getData();
                
                // Reads the message type from the first four bytes, where sendPacket writes the
                // ordinal.
                messageType = MessageType.find(ByteUtil.toInt(data, 0));
                
                ServerBroadcastInfo rcvInfo = new ServerBroadcastInfo(packet);
                
                LicenseAccess ac = LicenseAccess.getInstance();
                
                // Packets with a different license identifier are ignored, so only instances
                // sharing this license are counted.
                if (ac.getIdentifier().equals(rcvInfo.licenseIdentifier))
                {
                    log.debug("LVC001| Received license message!");
                    
                    int concurrentCount = ac.getConcurrentCount();
                    
                    // A negative concurrent count skips all bookkeeping and the violation check.
                    if (concurrentCount >= 0)
                    {
                        log.debug("LVC001| Check with concurrent count: ", concurrentCount);
                        
                        switch (messageType)
                        {
                            // A new instance announced itself; after it is added, broadcastSync
                            // sends one Syncronize packet per known client, so the newcomer also
                            // learns about instances that started before it.
                            case Startup:
                                addClient(rcvInfo);
                                
                                //self check
                                broadcastSync();
                                
                                break;
                            case Syncronize: 
                                // The address length sits at 366 = 330 header bytes + 36 within
                                // the payload built by broadcastSync, and the address text starts
                                // at 370 = 330 + 40.
                                int addrLen = ByteUtil.toInt(data, 366);
                                
                                // Rejects lengths that would read past the received bytes; a
                                // 380-byte packet allows at most 10. The exception is caught below
                                // and the packet dropped.
                                if (addrLen < 0 || addrLen > packet.getLength() - 370)
                                {
                                    throw new IllegalArgumentException("Invalid address length: " + addrLen);
                                }
                                
                                rcvInfo.address = new String(data, 370, addrLen, "ISO-8859-1");
                                
                                addClient(rcvInfo);

                                break;
                            case Shutdown:
                                // Local entries are not removed on Shutdown; addClient ages them
                                // out.
                                if (!rcvInfo.isLocal())
                                {
                                    log.info("LVC001| Remove client: ", rcvInfo);
                                    
                                    synchronized (clients)
                                    {
                                        clients.remove(rcvInfo);
                                    }
                                }
                                
                                break;
                        }
                        
                        // Runs after every accepted message, Shutdown included, so the flag can
                        // fall back to false.
                        checkViolation(concurrentCount);
                    }
                }
            }
            catch (Exception e)
            {
                // A failure on one packet is logged at debug level and the loop goes on.
                log.debug("LVC003|", e);
            }
        }
        
        try
        {
            try
            {
                // Leaving the group fails if stop has already closed the socket, so that error is
                // ignored; the finally still closes and clears the socket.
                socket.leaveGroup(group);
            }
            catch (Exception e)
            {
                // Socket is probably closed do nothing
            }
        }
        finally
        {
            socket.close();
            
            socket = null;
        }
    }
    
    /**
     * Gets the instance of this observer.
     * 
     * @return LicenseObserver the instance.
     */
    public static synchronized LicenseObserver getInstance()
    {
        if (instance == null)
        {
            instance = new LicenseObserver();
        }
        
        // Runs on every call; openSocket returns at once when the socket is open or the license is
        // floating.
        instance.openSocket();
        
        return instance;
    }

    /**
     * Gets the instance id.
     * 
     * @return String the instance id.
     */
    private static synchronized String getInstanceId()
    {
        // Creates the singleton without opening a socket, so sendMessage can get an id before
        // startup.
        if (instance == null)
        {
            instance = new LicenseObserver();
        }
        
        return instance.instanceId;
    }

    /**
     * Starts the observer.
     */
    public static void startup()
    {
        // A floating license skips the whole observer; stop, openSocket and sendMessage check the
        // same.
        if (LicenseAccess.getInstance().isFloating())
        {
            return;
        }
        
        getInstance();
    }
    
    /**
     * Stops the observer.
     */
    public static synchronized void stop()
    {
        if (LicenseAccess.getInstance().isFloating())
        {
            return;
        }
        
        if (instance != null)
        {
            if (instance.socket != null)
            {
                CommonUtil.close(instance.socket);
            }
            
            // The socket is closed before this, so a receive blocked in run returns; the field
            // takes what ThreadHandler.stop returns.
            instance.thread = ThreadHandler.stop(instance.thread);
            
            // The next getInstance builds a new observer with a new instance id and socket.
            instance = null;
        }
    }
    
    /**
     * Opens a multicast connection.
     */
    private void openSocket()
    {
        if (LicenseAccess.getInstance().isFloating())
        {
            return;
        }
        
        // On an IOException the socket is closed and set to null, so a later getInstance tries
        // again.
        if (socket == null)
        {
            try
            {
                socket = new MulticastSocket(57000);
                
                group = InetAddress.getByName("225.4.5.6");
                
                socket.joinGroup(group);
                
                // The receiver thread runs this object's run method.
                thread = ThreadHandler.start(this);
            }
            catch (IOException e)
            {
                log.debug("LVC003|", e);
                
                try
                {
                    if (socket != null)
                    {
                        socket.close();
                    }
                }
                finally
                {
                    socket = null;
                }
            }
        }
    }
    
    /**
     * Adds the passed client to the list.
     * 
     * @param pClient the client information.
     */
    private void addClient(ServerBroadcastInfo pClient)
    {
        synchronized (clients)
        {
            long now = System.currentTimeMillis();
            
            // Walks backwards so removing the current entry does not shift the entries still to
            // visit.
            for (int i = clients.size() - 1; i >= 0; i--)
            {
                ServerBroadcastInfo tmp = clients.get(i);
                
                // Entries not updated for a day (86,400,000 ms) are dropped.
                if (tmp.updateTime + 24 * 60 * 60000 < now) //1 day
                {
                    clients.remove(tmp);
                }
                else if (tmp.isLocal())
                {
                    // A local entry is dropped when an earlier local entry has the same address
                    // and this one is more than five minutes (300,000 ms) old; setting j to -1
                    // ends the inner scan after the removal.
                    for (int j = i - 1; j >= 0; j--)
                    {
                        ServerBroadcastInfo inner = clients.get(j);
                        
                        if (inner.isLocal() && CommonUtil.equals(tmp.address, inner.address) && tmp.updateTime + 5 * 60000 < now)
                        {
                            clients.remove(tmp);
                            
                            j = -1;
                        }
                    }
                }
            }
            
            // Matching uses ServerBroadcastInfo's equals; a known client only has its update time
            // merged, so it is not counted twice.
            int pos = clients.indexOf(pClient);
            
            if (pos < 0)
            {
                log.info("LVC001| Add client: ", pClient);
                
                clients.add(pClient);
            }
            else
            {
                ((ServerBroadcastInfo)clients.get(pos)).mergeUpdateTime(pClient);
            }
        }
    }
    
    /**
     * Sends a synchronize message with the id of this instance for every known client.
     */
    private void broadcastSync()
    {
        ArrayUtil<ServerBroadcastInfo> current;
        
        synchronized (clients)
        {
            // Copies the list under the lock, so packets are sent without holding it.
            current = new ArrayUtil<ServerBroadcastInfo>(clients);
        }
        
        byte[] id = getInstanceId().getBytes();
        
        for (ServerBroadcastInfo client : current)
        {
            try
            {
                int addrLen = client.address.length(); 
                // Payload layout: bytes 0..31 hold the first 32 bytes of this instance's id,
                // 32..35 stay zero, 36..39 hold the address length and the address follows. An
                // 8-character address gives 40 + 8 = 48 bytes.
                byte[] addrData = new byte[40 + addrLen]; 
                
                System.arraycopy(id, 0, addrData, 0, 32);
                System.arraycopy(ByteUtil.toByte(addrLen), 0, addrData, 36, 4);
                System.arraycopy(client.address.getBytes("ISO-8859-1"), 0, addrData, 40, addrLen);
                
                // Each packet repeats the client's own fields, so receivers update that client's
                // entry and take its address from the payload.
                sendPacket(MessageType.Syncronize, 
                           client.version, 
                           client.product,
                           client.uuid,
                           client.user,
                           client.launchMode,
                           client.licenseIdentifier,
                           addrData);
            }
            catch (Exception e)
            {
                log.debug("LVC003|", e);
            }
        }
    }
    
    /**
     *  Checks for a violation.
     * 
     * @param pConcurrentCount the count of concurrent user.
     */
    private void checkViolation(int pConcurrentCount)
    {
        ArrayUtil<ServerBroadcastInfo> current;
        
        synchronized (clients)
        {
            current = new ArrayUtil<ServerBroadcastInfo>(clients);
        }
        
        int localCount = 0;
        int remoteCount = 0;

        // Local clients count once per distinct address.
        ArrayUtil<String> locClients = new ArrayUtil<String>();
        KeyValueList<String, String> remClients = new KeyValueList<String, String>();
        
        //count..
        for (ServerBroadcastInfo client : current)
        {
            if (client.isLocal())
            {
                if (!locClients.contains(client.address))
                {
                    locClients.add(client.address);
                }
            }
            else
            {
                // Remote users are grouped under their license identifier; only the group for this
                // license is counted.
                remClients.put(client.licenseIdentifier, client.user, true);
            }
        }
        
        //evaluate..
        localCount = locClients.size();
        
        List<String> users = remClients.get(LicenseAccess.getInstance().getIdentifier());
        
        if (users != null)
        {
            remoteCount = users.size();
        }
        
        // For example, 2 local addresses plus 1 remote user against a concurrent count of 2 gives
        // 3 > 2, so the flag is set.
        licenseViolated = localCount + remoteCount > pConcurrentCount;
        
        // Logged at error level on every check, whether or not the license is violated.
        log.error("LVC001| License violation check: L ", localCount, " + R ", remoteCount, " > ", pConcurrentCount, " = ", licenseViolated);
    }

    /**
     * Sends an UDP-Package for the passed type, version, product and user.
     * 
     * @param pType the type of the message (start, shutdown, sync).
     * @param pVersion the version of VisionX.
     * @param pProduct the product name.
     * @param pUUID the UUID of the caller.<br>
     * @param pUser the current user with address.
     * @param pLaunchMode the launch mode of this client.
     * @param pLicenseIdentifier the license identifier.
     * @param pData optional data.
     */
    private static void sendPacket(MessageType pType, 
                                   String pVersion,
                                   String pProduct,
                                   String pUUID,
                                   String pUser,
                                   LaunchMode pLaunchMode,
                                   String pLicenseIdentifier,
                                   byte... pData)
    {
        DatagramSocket c = null;
        
        try
        {
            /* 
             * Message
             *  int - MessageType
             *  byte(20) - Version
             *  byte(50) - Product
             *  byte(180) - User
             *  byte(36) - UUID
             *  int - LaunchMode
             *  byte(36) - LicenseIdentifier
             *  byte... - optional Data
             */
            
            byte message[] = new byte[Math.min(4096, 330 + pData.length)];
            
            // The fixed fields take 4+20+50+180+36+4+36 = 330 bytes, so the array is 330 plus the
            // payload, capped at 4096. Unused bytes of a slot stay zero.
            int offset = 0;
            
            System.arraycopy(ByteUtil.toByte(pType.ordinal()), 0, message, 0, 4);
            offset += 4;
            
            byte[] bytes = pVersion.getBytes("ISO-8859-1");
            // Text longer than its slot is cut off; the offset always advances by the full slot
            // width.
            System.arraycopy(bytes, 0, message, offset, Math.min(20, bytes.length));
            offset += 20;
            
            bytes = pProduct.getBytes("ISO-8859-1");
            System.arraycopy(bytes, 0, message, offset, Math.min(50, bytes.length));
            offset += 50;
            
            bytes = pUser.getBytes("ISO-8859-1");
            System.arraycopy(bytes, 0, message, offset, Math.min(180, bytes.length));
            offset += 180;
            
            bytes = pUUID.getBytes("ISO-8859-1");
            // The UUID is copied whole with no cap; a 36-character id fills its slot exactly.
            System.arraycopy(bytes, 0, message, offset, bytes.length);
            offset += 36;
            
            System.arraycopy(ByteUtil.toByte(pLaunchMode.ordinal()), 0, message, offset, 4);
            offset += 4;
            
            bytes = pLicenseIdentifier.getBytes("ISO-8859-1");
            System.arraycopy(bytes, 0, message, offset, Math.min(36, bytes.length));
            offset += 36;
            
            if (pData != null && pData.length > 0)
            {
                // 3766 = 4096 - 330, the room left after the header in a capped message.
                System.arraycopy(pData, 0, message, offset, Math.min(3766, pData.length));
            }
            
            if (message != null)
            {
                if (log.isEnabled(LogLevel.DEBUG))
                {
                    log.debug("LVC001| Send message", StringUtil.toString(message));
                }
                
                DatagramPacket packet =  new DatagramPacket(message, 
                                                            message.length, 
                                                            InetAddress.getByName("225.4.5.6"), 
                                                            57000);
                
                // A new unbound socket is used for each send and closed in finally; sending to the
                // group needs no membership.
                c = new DatagramSocket();
                c.send(packet);
            }
        }
        catch (IOException e)
        {
            log.debug("LVC003|", e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }
    
    /**
     * Sends a broadcast message.
     * 
     * @param pMessageType the message type.
     */
    public static void sendMessage(MessageType pMessageType)
    {
        if (LicenseAccess.getInstance().isFloating())
        {
            return;
        }
        
        String version = LicenseAccess.getVisionXVersion();
        String product = LicenseAccess.getVisionXType();
        String uuid = getInstanceId();
        String licenseIdentifier = LicenseAccess.getInstance().getIdentifier();
        
        // Without a session, the user is "<unknown>" and the mode is Desktop.
        ISession session = SessionContext.getCurrentSession();
        
        String user;
        LaunchMode launchMode;
        
        if (session != null)
        {
            user = session.getUserName();
            
            String monilent = (String)session.getProperty("client.monilent");
            String coderlent = (String)session.getProperty("client.coderlent");
            String modeProperty = (String)session.getProperty("client.VisionX.launchMode");
            
            // An explicit launch-mode property wins; otherwise either client flag being true means
            // Browser, and neither throws.
            if (modeProperty != null)
            {
                launchMode = LaunchMode.valueOf(modeProperty);
            }
            else if (Boolean.parseBoolean(monilent) || Boolean.parseBoolean(coderlent))
            {
                launchMode = LaunchMode.Browser;
            }
            else
            {
                IllegalArgumentException iae = new IllegalArgumentException("Unknown launch mode: " + modeProperty);
                // The thrown exception carries no stack frames.
                iae.setStackTrace(new StackTraceElement[0]);
                
                throw iae;
            }
            
            if (!ServerBroadcastInfo.isDirectLaunch(launchMode))
            {
                String address = (String)session.getProperty("server.request.remoteaddr");
                
                if (address != null)
                {
                    user += "@" + address;
                }
            }
        }
        else
        {
            user = "<unknown>";
            launchMode = LaunchMode.Desktop;
        }
        
        sendPacket(pMessageType,
                   version,
                   product,
                   uuid,
                   user,
                   launchMode,
                   licenseIdentifier);
    }

    /**
     * Gets, if the license is violated.
     * 
     * @return boolean the information.
     */
    public boolean isLicenseViolated()
    {
        return licenseViolated;
    }
    
    /**
     * Checks for a license violation. 
     */
    public static void checkLicenseViolation()
    {
        // getInstance also opens the socket if needed; the flag reflects the last check made by
        // run.
        if (getInstance().isLicenseViolated())
        {
            log.info("LVC002| License violated!");
                        
            throw new SecurityException("License violated!");
        }
    }
}	// LicenseObserver
