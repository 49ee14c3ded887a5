package com.obnodor.visionx.server;

import com.obnodor.util.type.ByteUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.visionx.LaunchMode;

import java.net.DatagramPacket;

/**
 * Holds all information of a received server broadcast.
 */
final class ServerBroadcastInfo
{
	/** IP of the server. */
	String address;
	
	/** The UUID of the server. */
	String uuid;
	
	/** The version string of the server. */
	String version;
	
	/** The product of the server. */
	String product;
	
	/** The user that started the server. */
	String user;
	
	/** The identifier of the license. */
	String licenseIdentifier;
	
	/** The launch mode e.g <code>Direct</code>. */
	LaunchMode launchMode;
	
	/** The time when this broadcast has been updated the last time. */
	long updateTime;
	
	/**
	 * Creates a new <code>ServerBroadcastInfo</code> instance.
	 * 
	 * @param pDatagramPacket The datagram packet that has been received from a server listener.
	 * @throws Exception Any exception that may occurred during the transformation of the bytes. 
	 */
	ServerBroadcastInfo(DatagramPacket pDatagramPacket) throws Exception
	{
		this.updateTime = System.currentTimeMillis();
		
		byte[] data = pDatagramPacket.getData();
		
		// The first 4 bytes are skipped; the fields follow at fixed offsets after them.
		int index = 4;
		address = pDatagramPacket.getAddress().getHostAddress(); 
		// Fixed width fields: version 20, product 50, user 180, UUID 36 bytes, then a 4 byte
		// launch mode and a 36 byte license identifier. The packet needs at least 330 bytes.
		// Trailing padding is removed by trim.
		version = new String(data, 0 + index, 20, "ISO-8859-1").trim();
		product = new String(data, 20 + index, 50, "ISO-8859-1").trim();
		user = new String(data, 70 + index, 180, "ISO-8859-1").trim();
		uuid = new String(data, 250 + index, 36, "ISO-8859-1").trim();
		int launchModeOrdinal = ByteUtil.toInt(data, 286 + index);
		licenseIdentifier = new String(data, 290 + index, 36, "ISO-8859-1").trim();
		
		LaunchMode[] lmis = LaunchMode.class.getEnumConstants();
		// The ordinal is matched against the enum constants; an unknown ordinal ends with an
		// exception below instead of a null launch mode.
		for (int i = 0; i < lmis.length && launchMode == null; i++)
		{
			if (lmis[i].ordinal() == launchModeOrdinal)
			{
				launchMode = lmis[i];
			}
		}
		
		if (launchMode == null)
		{
			throw new IllegalArgumentException("LaunchMode with ordinal value " + launchModeOrdinal + " was not found!");
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// Only address and UUID are hashed. equals compares more fields, which keeps equal objects
		// on equal hashes.
		int result = 17 * (address == null ? 0 : address.hashCode());
		result = 17 * result + (uuid == null ? 0 : uuid.hashCode());
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (obj == null)
		{
			return false;
		}
		
		if (getClass() != obj.getClass())
		{
			return false;
		}
		
		ServerBroadcastInfo other = (ServerBroadcastInfo)obj;
		
		// Two local broadcasts with the same address and UUID are equal regardless of user; remote
		// ones must also match the user, and a local one never equals a remote one.
		return CommonUtil.equals(address, other.address) && 
			CommonUtil.equals(uuid, other.uuid) &&
			((isLocal() && other.isLocal()) ||
			(!isLocal() && !other.isLocal() && CommonUtil.equals(user, other.user)));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		if (isLocal())
		{
			sb.append("[Local] ");
		}
		else
		{
			sb.append("[Remote] ");
		}
		
		sb.append("IP = ");
		sb.append(address);
		sb.append(", UUID = ");
		sb.append(uuid);
		sb.append(", User = ");
		sb.append(user);
		sb.append(", Version = ");
		sb.append(version);
		sb.append("(");
		sb.append(product);
		sb.append(")");
		sb.append(", Launch mode = ");
		sb.append(launchMode.toString());
		sb.append(", License identifier = ");
		sb.append(licenseIdentifier);
		sb.append(", UpdateTime = ");
		sb.append(DateUtil.format(updateTime, "dd.MM.yyyy HH:mm:ss"));
		
		return sb.toString();
	}
	
	/**
	 * Returns whether the server has been launched directly.
	 * 
	 * @return true if the launch mode is a direct launch
	 */
	public boolean isLocal()
	{
		return isDirectLaunch(launchMode);
	}
	
	/**
	 * Gets <code>true</code> if the launchmode is a direct launch.
	 * 
	 * @param pLaunchMode the launchmode
	 * @return <code>true</code> if direct
	 */
	public static boolean isDirectLaunch(LaunchMode pLaunchMode)
	{
		return pLaunchMode == LaunchMode.Direct;
	}
	
	/**
	 * Merges the update time of the other <code>ServerBroadcastInfo</code> instance. The <code>updateTime</code> of this
	 * <code>ServerBroadcastInfo</code> will be updated with the <code>updateTime</code> defined in the other <code>ServerBroadcastInfo</code>
	 * if the <code>updateTime</code> of the other <code>ServerBroadcastInfo</code> is more current.
	 * 
	 * @param pOtherInfo The other <code>ServerBroadcastInfo</code>.
	 */
	public void mergeUpdateTime(ServerBroadcastInfo pOtherInfo)
	{
		// Only moves forward, so merging an older broadcast never makes this one look older.
		if (pOtherInfo.updateTime > this.updateTime)
		{
			this.updateTime = pOtherInfo.updateTime;
		}
	}
}
