/*
 * Serves the files needed to launch a preview of a developed application for requests under
 * /app/java/<name>. It builds the server base URL from the request, rejects names that are not
 * configured applications or are VisionX itself, and loads the application's stored record. If one
 * of the parameters jnlpapplet, jnlpapplication or index.jnlp is present, it reads a JNLP template
 * from the AppManager, fills in codebase, title, vendor, descriptions, jar resources and launch
 * settings from the record, and sends the result as a download. Otherwise it replaces placeholders
 * in an HTML template with the same data and streams the result. The jar list collected from the
 * client and shared library directories feeds both branches.
 */
package com.obnodor.visionx.server.http;

import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.FileSearch;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.persist.KeystoreStorage;
import com.obnodor.visionx.server.AppManager;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.IBean;

/**
 * Servlet which provides access to the required files to run the preview java version.
 */
public class JavaPreviewServlet extends HttpServlet
{
	/**
	 * Static and assigned in init, so doGet depends on the container calling init first, and all
	 * instances share it.
	 */
	private static ILogger logger;
	
	@Override
	public void init()
	{
		logger = LoggerFactory.getInstance(getClass());
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException
	{
		String request = req.getRequestURI();
		String query = req.getQueryString();
		logger.debug("Access resource: ", request, " with Query [", query, "]");
		
		// appLen is the length of the matched prefix, so appStart + appLen is the first character
		// of the application name: "/app/java/" has 10 characters and the form without a leading
		// slash has 9.
		int appStart = request.indexOf("/app/java/");
		int appLen = 10;
		
		// A URI without a leading slash that starts with app/java/ is also accepted, with the
		// prefix at position 0.
		if (appStart < 0 && request.startsWith("app/java/"))
		{
		    appStart = 0;
		    appLen = 9;
		}
		
		try
		{
	        // Neither form matched, so there is no application name to extract.
	        if (appStart < 0)
	        {
	            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
	            return;
	        }
	        
	        InputStream in = null;
            
	        int port = req.getServerPort();
	        String scheme = req.getScheme();
	        
	        String service;
	        
	        if ( (scheme.equalsIgnoreCase("http") && port == 80) ||
	        	 (scheme.equalsIgnoreCase("https") && port == 443))
	        {
	        	service = "";
	        }
	        else
	        {
	        	service = ":" + port;
	        }
	        
	        String serverBase = scheme + "://"+ req.getServerName() + service + request.substring(0, appStart);
	        
	        // The name ends at the next slash after the prefix: /app/java/demo/index.html gives
	        // demo, and /app/java/demo with no trailing slash takes the rest of the URI.
	        int appEnd = request.indexOf('/', appStart + appLen);
	        
	        String appName;
	        
	        if (appEnd > 0)
	        {
	        	appName = request.substring(appStart + appLen, appEnd);
	        }
	        else
	        {
	        	appName = request.substring(appStart + appLen);
	        }
	        
	        // Only configured applications are served, and VisionX itself is excluded; both cases
	        // answer 404.
	        if (!Configuration.isApplication(appName) || AppManager.isVisionX(appName))
	        {
	        	resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	        	return;
	        }
	        
	        AppManager mgr = null;
	        
	        // A failure to obtain the manager is logged and answered with 400, not propagated.
	        try
	        {
	            mgr = AppManager.getInstance(appName);
	        }
	        catch (Exception e)
	        {
	            logger.error(e);
	            
	            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
	            return;
	        }
			
			ApplicationStorage storage = new ApplicationStorage();
			storage.open();
			
			IBean bean;
			
			// The storage is opened only for this lookup and closed in finally, even when
			// fetchBean throws.
			try
			{
				// The record whose ID equals the name from the URL supplies NAME, TITLE,
				// COMPANY_NAME, VERSION, DESCRIPTION, APPCLASSNAME and CONFIG for the templates
				// below.
				bean = storage.fetchBean(new Equals("ID", appName));
			}
			finally
			{
				storage.close();
			}
			
			// No stored record for the application answers 404.
			if (bean == null)
			{
			    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// Direct requests for these JNLP file names are rejected; JNLP content comes only
			// through the query parameters handled below.
			if (   request.endsWith("/application.jnlp") 
				|| request.endsWith("/applet.jnlp")
				|| request.endsWith("/applet_signed.jnlp") 
				|| request.endsWith("/application_signed.jnlp"))
			{
		        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		        return;
			}

			// in is shared by both output branches and closed in the finally block, whichever
			// template was opened.
			try
			{
				String language = req.getParameter("language");
				
				FileSearch client = new FileSearch();
				// Jars from the client lib directory, then from the shared lib directory, are
				// collected into one list that both branches use.
				client.search(mgr.getClientLibDir(), false, new String[] {"*.jar"});
				client.search(mgr.getSharedLibDir(), false, new String[] {"*.jar"});
				
				// A default keystore selects the signed variants: templates with the _signed
				// suffix, and one signed client jar instead of the individual jars.
				IBean keystoreBean = KeystoreStorage.getDefaultKeystore(appName);
				
				String appSuffix = keystoreBean != null ? "_signed" : "";
				
				String path; 
				
		        // Any of these three parameters selects JNLP output; only their presence is
		        // checked, so their values are ignored.
		        if (   req.getParameter("jnlpapplet") != null 
		            || req.getParameter("jnlpapplication") != null
		            || req.getParameter("index.jnlp") != null)
		        {
		            XmlWorker xmlWorker = new XmlWorker();
		            XmlNode jnlp;
		            
		            // The parameters are tested in this order, so jnlpapplet wins when several are
		            // present.
		            if (req.getParameter("jnlpapplet") != null)
		            {
			            path = "applet" + appSuffix;
		            			
			            in = mgr.getTemplate("/application/template/preview/" + path, "/preview/" + path + ".jnlp");
			            
			            jnlp = xmlWorker.read(in);
		            }
		            else if (req.getParameter("jnlpapplication") != null)
		            {
		            	path = "application" + appSuffix;
		            	
			            in = mgr.getTemplate("/application/template/preview/" + path, "/preview/" + path + ".jnlp");
			            
			            jnlp = xmlWorker.read(in);
		            }
		            else
		            {
		                // For index.jnlp the first argument reuses the application template key,
		                // while the file name is index plus the suffix, e.g.
		                // /preview/index_signed.jnlp when a keystore exists.
		                path = "index" + appSuffix;
		                
			            in = mgr.getTemplate("/application/template/preview/application" + appSuffix, "/preview/" + path + ".jnlp");
			            
			            jnlp = xmlWorker.read(in);
		            }
		            
			        String name = (String)bean.get("NAME");
			        
			        // The JNLP codebase always uses the fixed all_0 segment, unlike the HTML
			        // branch, which may use a random one.
			        jnlp.setNode("/jnlp/codebase", serverBase + "/app/codebase/all_0/" + name + "/");
			        
			        XmlNode info = jnlp.getNode("/jnlp/information/");
			        
			        info.setNode("/title", bean.get("TITLE"));
			        info.setNode("/vendor", bean.get("COMPANY_NAME"));
			        
			        // Each description is handled by its kind: kind short gets the name with the
			        // version in parentheses, e.g. demo (1.2), or just the name when VERSION is
			        // null; one without a kind gets DESCRIPTION; other kinds keep the template
			        // text.
			        List<XmlNode> nodes = info.getNodes("/description");
			        
			        if (nodes != null)
			        {
			            for (XmlNode node : nodes)
			            {
			                XmlNode SUBnode = node.getNode("/kind");
			                
			                if (SUBnode != null)
			                {
			                    if ("short".equalsIgnoreCase(SUBnode.getValue()))
			                    {
			                        if (bean.get("VERSION") != null)
			                        {
			                            node.setValue(name + " (" + bean.get("VERSION") + ")");
			                        }
			                        else
			                        {
			                            node.setValue(name);
			                        }
			                    }
			                }
			                else
			                {
			                    node.setValue((String)bean.get("DESCRIPTION"));
			                }
			            }
			        }
			        
			        // For each resources element, unsigned previews list every found jar, with
			        // jvxclient.jar marked as main, plus ondemand$client.jar; signed previews add
			        // only ondemand$signedclient.jar as the main jar.
			        nodes = jnlp.getNodes("/jnlp/resources");
			        
			        if (nodes != null)
			        {
			            for (XmlNode node : nodes)
			            {
			                if (keystoreBean == null)
			                {
			                    for (Object file : client.getFoundFiles())
			                    {
			                        String fileName = FileUtil.getName((String)file);
			        
			                        XmlNode newNode = new XmlNode("jar");
			                        newNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "href", fileName));
			                        
			                        if ("jvxclient.jar".equals(fileName))
			                        {
			                        	newNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "main", "true"));
			                        }
			                        
			                        node.add(newNode);
			                    }
		                        XmlNode newNode = new XmlNode("jar");
		                        newNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "href", "ondemand$client.jar"));
		                        node.add(newNode);
			                }
			                else
			                {
		                        XmlNode newNode = new XmlNode("jar");
		                        newNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "href", "ondemand$signedclient.jar"));
		                        newNode.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "main", "true"));
		                        node.add(newNode);
			                }
			            }
			        }
			        
			        // A template with applet-desc gets its params rewritten; a template without it
			        // is handled as an application template through application-desc.
			        XmlNode applet = jnlp.getNode("/jnlp/applet-desc");
			        
			        if (applet != null)
			        {
				        applet.setNode("/documentbase", serverBase + "/");
				        applet.setNode("/name", bean.get("TITLE"));
				        
				        nodes = applet.getNodes("/param");
				        
				        if (nodes != null)
				        {
					        // Only params named main, config, Application.serverbase or
					        // Application.Help.url get new values; all others keep their template
					        // values.
					        for (XmlNode node : nodes)
					        {
					            XmlNode name2 = node.getNode("/name");
					            
					            if (name2 != null)
					            {
					                if ("main".equals(name2.getValue()))
					                {
					                    node.setNode("/value", bean.get("APPCLASSNAME"));
					                }
					                else if ("config".equals(name2.getValue()))
					                {
					                    node.setNode("/value", bean.get("CONFIG"));
					                }
					                else if ("Application.serverbase".equals(name2.getValue()))
					                {
					                    node.setNode("/value", serverBase + "/");
					                }
					                else if ("Application.Help.url".equals(name2.getValue()))
					                {
					                    node.setNode("/value", serverBase + "/app/help/ui/" + name + "/");
					                }
					            }
					        }
				        }

				        // A given language is appended as an extra Application.language param of
				        // the applet.
				        if (language != null)
					    {
				        	XmlNode param = new XmlNode("param");
				        	param.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", "Application.language"));
				        	param.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "value", language));
				        	
				        	applet.add(param);
					    }
			        }
			        else
			        {
			        	applet = jnlp.getNode("/jnlp/application-desc");
			        	
			        	if (applet != null)
				        {
				            // The first two arguments are overwritten with the quoted main class
				            // and configuration.
				            applet.setNode("/argument(0)", "\"" + bean.get("APPCLASSNAME") + "\"");
				            applet.setNode("/argument(1)", "\"" + bean.get("CONFIG") + "\"");

				            nodes = applet.getNodes("/argument");
				            if (nodes != null && nodes.size() > 2)
				            {
				            	String value;
				            	int size = nodes.size();
				            	
				            	for (int i = 2; i < size; i++)
				            	{
				            		value = nodes.get(i).getValue();
				            		
				            		if (value != null)
				            		{
						            	if (value.contains("Application.serverbase"))
						            	{
						            		nodes.get(i).setValue("\"Application.serverbase=" + serverBase + "/\"");
						            	}
						            	else if (value.contains("Application.Help.url"))
						            	{
						            		nodes.get(i).setValue("\"Application.Help.url=" + serverBase + "/app/help/ui/" + name + "/\"");
						            	}
				            		}  
				            	}	
				            }
				            
				            if (language != null)
						    {
				            	applet.add(new XmlNode(XmlNode.TYPE_NODE, "argument", "\"Application.language=" + language + "\""));
						    }
				        }
			        }
			        
			        // The download file name is the application NAME plus .jnlp.
			        resp.setContentType("application/x-java-jnlp-file");
			        resp.setHeader("Content-Disposition", "attachment; filename=" + name + ".jnlp");
			        
			        xmlWorker.write(resp.getOutputStream(), jnlp);
		        }
		        else
		        {
		                
		            // Builds a comma-separated list of jar names, e.g. a.jar, b.jar, for
		            // ${ARCHIVE}; the separator goes before every name except the first.
		            StringBuilder sbArchive = new StringBuilder();
		            
		            for (Object file : client.getFoundFiles()) 
		            {
		                if (sbArchive.length() > 0)
		                {
		                    sbArchive.append(", ");
		                }
		                
		                sbArchive.append(FileUtil.getName((String)file));
		            }
		            
		            String name = (String)bean.get("NAME");
		            
		            ApplicationZone zone = mgr.getApplicationZone();
		            
		            String keyCodebase;
		            
	                // With uniqueCodeBase true, each request gets a random codebase segment;
	                // otherwise all_0 is used. parseBoolean treats a missing property as false.
	                if (Boolean.parseBoolean(zone.getProperty("/application/html/uniqueCodeBase")))
	                {
	                    keyCodebase = UUID.randomUUID().toString();
	                }
	                else
	                {
	                    keyCodebase = "0";
	                }
		            
	                // Keys are the literal placeholders that FileUtil.replace substitutes.
	                // Hashtable rejects null values, so a null TITLE or APPCLASSNAME makes put
	                // throw, and the outer handler reports the failure.
	                Hashtable<String, String> map = new Hashtable<String, String>();
	                map.put("${CODEBASE}", serverBase + "/app/codebase/all_" + keyCodebase + "/" + name + "/");
	                map.put("${APPTITLE}", (String)bean.get("TITLE")); 
	                // company and configuration are optional settings of an application
	                map.put("${COMPANY_NAME}", (String)CommonUtil.nvl(bean.get("COMPANY_NAME"), ""));
	                map.put("${APPCLASSNAME}", (String)bean.get("APPCLASSNAME"));
	                map.put("${APPCONFIG}", (String)CommonUtil.nvl(bean.get("CONFIG"), ""));
	                map.put("${ARCHIVE}", sbArchive.toString());
	                map.put("${APPBASE}", serverBase + "/app/java/" + name + "/");
	                map.put("${SERVERBASE}", serverBase);
	                map.put("${HELPURL}", serverBase + "/app/help/ui/" + name + "/");
	                // A new random value on every request, so the version differs each time the
	                // page is generated.
	                map.put("${APPVERSION}", UUID.randomUUID().toString());
	                // separateJVM defaults to true when the property is absent and becomes the
	                // string true or false; any value other than true, ignoring case, gives false.
	                map.put("${SEPARATEJVM}", Boolean.toString(Boolean.parseBoolean(zone.getProperty("/application/html/separateJVM", "true"))));
	                
	                String parameters;
	                
	            	// e.g. en_US gives 'Application.language':'en_US', with a trailing comma;
	            	// without a language the placeholder becomes empty.
	            	if (language != null)
	            	{
	            		// the value is written into a script, so only characters of a language tag are kept
	            		parameters = "'Application.language':'" + language.replaceAll("[^A-Za-z0-9_\\-]", "") + "',";
	            	}
	            	else
	            	{
	            		parameters = "";
	            	}
	                
	            	map.put("${PARAMETERS}", parameters);
	                
	                // The html parameter selects index.html; without it the template file is
	                // indexjnlp.html.
	                if (req.getParameter("html") != null)
	                {
	                	path = "index";
	                	in = mgr.getTemplate("/application/template/preview/" + path, "/preview/" + path + ".html");
	                }
	                else
	                {
	                	path = "index";
	                	in = mgr.getTemplate("/application/template/preview/" + path, "/preview/" + path + "jnlp.html");
	                }
	                
	                // Streams the template through the placeholder map directly into the response.
	                FileUtil.replace(in, resp.getOutputStream(), map, null, null);	                
		        }
			}
			finally
			{
				// A close failure is ignored, so it cannot replace the response already written or
				// an earlier exception.
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
						// ignore it!
					}	
				}
			}
	    }
        catch (Exception ex)
        {
            // A client abort is matched by class name, so no container class is referenced; it is
            // logged at debug level and given status 400 instead of being rethrown.
            if (ex.getClass().getName().endsWith(".ClientAbortException"))
            {
                logger.debug("Client aborted!", ex);
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
            else
            {
        		// Any other failure is logged and rethrown as ServletException.
        		logger.error("Access failed!", ex);
        		
        		throw new ServletException(ex);
            }
        }
	}
}
