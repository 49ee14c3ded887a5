package com.obnodor.apps.server.object;

import com.obnodor.apps.MaintenanceException;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.IInjectObject;
import com.obnodor.rad.server.ISessionValidator;
import com.obnodor.rad.server.security.ISecurityManager;
import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.StringUtil;

import java.math.BigDecimal;

import jvx.rad.server.ICallBackBroker;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Session maintenance. If a session validation is done, you can check if the user is inside the maintenance mode and disallow access.
 */
public class Maintenance implements IInjectObject, ISessionValidator
{

	/** the registry key for the maintenance message. */
	private static final String REGKEY_MAINTENANCE_MESSAGE = "maintenance.message";

	/** the registry key for the maintenance delay. */
	private static final String REGKEY_MAINTENANCE_DELAY = "maintenance.delay";

	/** the registry key for the maintenance mode. */
	private static final String REGKEY_MAINTENANCE_ACTIVE = "maintenance.active";

	/** the current maintenance message. */
	private String sCurrentMessage;

	/** the current maintenance delay. */
	private int iCurrentDelay;

	/**
	 * Gets the default name of this object, the lower case simple class name.
	 * 
	 * @return the default name
	 */
	public String getDefaultName()
	{
		return getClass().getSimpleName().toLowerCase();
	}
	
	/**
	 * Sets up this object for initial use. Reads the stored maintenance message and delay.
	 *
	 * @param pSession the created session
	 */
	public void init(ISession pSession)
	{
		String sAppName = pSession.getApplicationName();
	
		String sValue = LauncherUtil.getRegistryKey(sAppName, REGKEY_MAINTENANCE_MESSAGE);
		
		if (!StringUtil.isEmpty(sValue))
		{
			try
			{
				sCurrentMessage = CodecUtil.decodeHex(sValue);
			}
			catch (Exception ex)
			{
				sCurrentMessage = null;
			}
		}
		
		sValue = LauncherUtil.getRegistryKey(sAppName, REGKEY_MAINTENANCE_DELAY);
		
		try
		{
			iCurrentDelay = Integer.parseInt(sValue);
		}
		catch (Exception ex)
		{
			iCurrentDelay = 0;
		}
	}
	
	/**
	 * Validates if the current user is allowed to log on.
	 * 
	 * @param pSession the current session
	 * @param pSecurityManager the security manager
	 * @throws Exception if validation fails
	 * @see com.obnodor.rad.server.ISessionValidator#validate(jvx.rad.server.ISession, com.obnodor.rad.server.security.ISecurityManager)
	 */
	public void validate(ISession pSession, ISecurityManager pSecurityManager) throws Exception
	{
		if (isMaintenanceMode() && !isAdminSession(pSession))
		{
			throw new MaintenanceException("<html><center>Application is in maintenance mode.<br/><br/>Please try again later!</center></html>");
		}
	}

	/**
	 * Sets the maintenance mode. All other master sessions will be informed about coming
	 * maintenance mode. You can define, after which delay the application will really switch to maintenance mode.
	 * 
	 * @param pMessage the message for the maintenance mode
	 * @param pDelay the delay after which maintenance mode will be initiated
	 * @param pEnable true to enable maintenance mode, false to disable maintenance mode
	 */
	public void setMaintenanceMode(String pMessage, BigDecimal pDelay, Boolean pEnable)
	{
		setMaintenanceMode(pMessage, pDelay != null ? pDelay.intValue() : 0, pEnable != null ? pEnable.booleanValue() : false);
	}
	
	/**
	 * Sets the maintenance mode. All other master sessions will be informed about coming
	 * maintenance mode. You can define, after which delay the application will really switch to maintenance mode.
	 * 
	 * @param pMessage the message for the maintenance mode
	 * @param pDelay the delay after which maintenance mode will be initiated
	 * @param pEnable true to enable maintenance mode, false to disable maintenance mode
	 */
	public void setMaintenanceMode(String pMessage, int pDelay, boolean pEnable)
	{
		String sMessage = pMessage; 
		boolean bDefaultMessage = false;
		
		if (pEnable && StringUtil.isEmpty(sMessage))
		{
			bDefaultMessage = true;
			
			if (pDelay > 0)
			{
				sMessage = "<html><center>Application will switch to maintenance mode.<br/><br/>Please save your changes and logout!</center></html>";
			}
			else
			{
				sMessage = "<html><center>Application will switch to maintenance mode!</center></html>";
			}
		}
		
		sCurrentMessage = pMessage;
		iCurrentDelay = pDelay;
		
		IBean bnMaintenance = new Bean();
		bnMaintenance.put("MESSAGE", sMessage);
		bnMaintenance.put("DELAY", pEnable ? pDelay: 0);
		bnMaintenance.put("ACTIVE", pEnable);
		
		SessionContext.getCurrentInstance().getCallBackBroker().publish("MAINTENANCE", 
                                                                        bnMaintenance, 
                                                                        ICallBackBroker.PublishMode.AllOtherMasterSessions);
		
		String sAppName = SessionContext.getCurrentSession().getApplicationName();
		
		if (pEnable)
		{			
			LauncherUtil.setRegistryKey(sAppName, REGKEY_MAINTENANCE_ACTIVE, "true");
			LauncherUtil.setRegistryKey(sAppName, REGKEY_MAINTENANCE_DELAY, bnMaintenance.get("DELAY").toString());
			
			if (bDefaultMessage)
			{
				LauncherUtil.setRegistryKey(sAppName, REGKEY_MAINTENANCE_MESSAGE, null);
			}
			else
			{
				try
				{
					LauncherUtil.setRegistryKey(sAppName, REGKEY_MAINTENANCE_MESSAGE, CodecUtil.encodeHex(StringUtil.isEmpty(sMessage) ? null : sMessage));
				}
				catch (Exception e)
				{
					LauncherUtil.setRegistryKey(sAppName, REGKEY_MAINTENANCE_MESSAGE, null);
				}
			}
		}
		else
		{
			LauncherUtil.setRegistryKey(sAppName, REGKEY_MAINTENANCE_ACTIVE, null);
			LauncherUtil.setRegistryKey(sAppName, REGKEY_MAINTENANCE_DELAY, null);
			LauncherUtil.setRegistryKey(sAppName, REGKEY_MAINTENANCE_MESSAGE, null);
		}
		
		if (!pEnable)
		{
			DBAccess.clearMetaData(SessionContext.getCurrentSession().getApplicationName());
		}
	}
	
	/**
	 * Gets the active state of the maintenance mode. Maintenance mode can be activated via the application 
	 * configuration or via the "setMaintenanceMode(String, BigDecimal, Boolean)" method of this class.
	 * 
	 * @return the active state of the maintenance mode
	 */
	public boolean isMaintenanceMode()
	{
		return Boolean.parseBoolean(SessionContext.getCurrentSessionConfig().getProperty("/application/maintenance")) || Boolean.parseBoolean(
							  LauncherUtil.getRegistryKey(SessionContext.getCurrentSession().getApplicationName(), REGKEY_MAINTENANCE_ACTIVE));
	}

	/**
	 * Gets the message for the maintenance mode.
	 * 
	 * @return the maintenance message
	 */
	public String getMessage()
	{
		return sCurrentMessage;
	}

	/**
	 * Gets the delay after which maintenance mode will be initiated.
	 * 
	 * @return the maintenance mode delay
	 */
	public int getDelay()
	{
		return iCurrentDelay;
	}
	
	/**
	 * Gets the status whether current session is an admin session or not.
	 * 
	 * @param pSession the session
	 * @return true if current session is an admin session, false otherwise
	 */
	private boolean isAdminSession(ISession pSession)
	{
		if (pSession == null)
		{
			return false;
		}
		
		Object obj = pSession.getProperties().get("client.monilent");
		
		boolean bIsAdmin;
		
		if (obj instanceof Boolean)
		{
			bIsAdmin = ((Boolean)obj).booleanValue();
		}
		else
		{
			bIsAdmin = Boolean.parseBoolean((String) obj);
		}
		
		return bIsAdmin;
	}
	
}	// Maintenance
