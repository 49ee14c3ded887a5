package com.obnodor.visionx.server;

import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.HttpUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.server.object.Deployment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.UUID;

/**
 * The <code>StartupReporter</code> determines server specific properties and sends them to the startup service.
 */
class StartupReporter implements Runnable
{
	/** Whether the local startup service is used. */
	final boolean local;
	/** The VisionX SessionManager. */
	final VisionXSessionManager sessionManager;
	
	/**
	 * Constructs a new <code>StartupReporter</code>.
	 * 
	 * @param pSessionManager the VisionX SessionManager
	 * @param pLocal whether the local startup service is used
	 */
	StartupReporter(VisionXSessionManager pSessionManager, boolean pLocal)
	{
		sessionManager = pSessionManager;
		local = pLocal;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		try
		{
			// The decoded value serves both as the proxy target below and as the base of the
			// remote service URL.
			String baseUrl = new String(CodecUtil.decodeBase64("aHR0cHM6Ly9jbG91ZC5zaWJ2aXNpb25zLmNvbQ=="));
			
			// The proxy is cleared in the finally block on every path, including failures.
			Deployment.setProxy(Configuration.getApplicationZone("visionx"), baseUrl);
			
			Properties properties = new Properties();
			
			try
			{
				// Each optional value has its own try block, so a failure here only drops that
				// value and the rest of the report is still sent.
				InetAddress address = InetAddress.getLocalHost();
				
				properties.put("host.name", address.getHostName());
				properties.put("host.address", address.getHostAddress());
			}
			catch (Exception e)
			{
				//no hostname or address if not available
			}
			
			try
			{
				// A missing uuid is generated once and stored only for the remote service. In
				// local mode nothing is written, so every local run reports a fresh uuid.
				String uuid = Configuration.getServerZone().getProperty("/server/uuid");
				
				if (StringUtil.isEmpty(uuid))
				{
					uuid = UUID.randomUUID().toString();
					
					if (!local)
					{
						Configuration.getServerZone().setProperty("/server/uuid", uuid);
					}
				}
				
				properties.put("host.uuid", uuid);
			
			}
			catch (Exception e)
			{
				//no uuid if server zone not set
			}
			
			try
			{
				// The cast fails when the default format is not a SimpleDateFormat. The catch then
				// drops only the pattern.
				properties.put("host.dateformat", ((SimpleDateFormat)DateFormat.getDateTimeInstance()).toPattern());
			}
			catch (Exception e)
			{
				//no dateformat if not available
			}
			
			// Properties is a Hashtable and rejects null values. If one of these system properties
			// is unset, put throws and the outer catch drops the whole report.
			properties.put("user.name", System.getProperty("user.name"));
			properties.put("os.name",   System.getProperty("os.name"));
			properties.put("os.version", System.getProperty("os.version"));
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(out);
			
			UniversalSerializer serializer = new UniversalSerializer();
			
			serializer.write(dout, properties);
			
			// The local service address and the remote one use different paths.
			String serviceUrl = null;
			
			if (local)
			{
				serviceUrl = "http://localhost:8082/VisionX.www/Startup";
			}
			else
			{
				serviceUrl = baseUrl + "/services/Startup";
			}
				
			// The body is the serialized Properties, and the response is not read. Any error in
			// this method is swallowed, so a failed report never reaches the caller.
			HttpUtil.post(serviceUrl, new ByteArrayInputStream(out.toByteArray()));
		}
		catch (Exception e)
		{
			//ignore any error
		}
		finally
		{
			Deployment.clearProxy();
		}
	}
}
