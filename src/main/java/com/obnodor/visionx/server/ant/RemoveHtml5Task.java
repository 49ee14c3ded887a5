package com.obnodor.visionx.server.ant;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The <code>RemoveHtml5Task</code> removes entries from the XML document <code>web.xml</code>:
 * the UIRedirector servlet for help pages, the Vaadin servlets, their mappings, related comments
 * and the <code>productionMode</code> flag for Vaadin.
 */
public class RemoveHtml5Task extends Task
{

	/** Input file. */
	private String file;
	
	/** Output file (file will be overwritten). */
	private String toFile;
	
	/**
	 * Removes the entries from the input file and writes the result.
	 */
	@Override
	public void execute()
	{
		// Without tofile the input file is overwritten in place.
		checkParameters();

		String strInput = file;
		String strOutput;
		
		if (toFile != null)
		{
			strOutput = toFile;
		}
		else
		{
			strOutput = strInput;
		}

		try
		{
			XmlWorker worker = new XmlWorker();
			
			XmlNode input = worker.read(new File(strInput));
			XmlNode web = input.getNode("/web-app");
			List<XmlNode> nodes = web.getNodes();
			
			int i;
			
			//remove productionMode
			for (i = nodes.size() - 1; i >= 0; i--)
			{
				XmlNode node = nodes.get(i);
				
				if ("context-param".equals(node.getName()) &&
					"productionMode".equals(node.getNodeValue("param-name")))
				{
					web.remove(node);
				}
			}
			
			// Collects the names of removed servlets so their mappings can be removed in the next
			// pass.
			ArrayUtil<String> auServletNames = new ArrayUtil<String>();
			String name;
			
			//remove servlets
			for (i = nodes.size() - 1; i >= 0; i--)
			{
				XmlNode node = nodes.get(i);
				
				if ("servlet".equals(node.getName()))
				{
					name = node.getNodeValue("/servlet-class");
					
					if ("com.obnodor.rad.help.UIRedirectorServlet".equals(name) || 
						"com.vaadin.server.VaadinServlet".equals(name) ||
						"com.obnodor.rad.ui.vaadin.server.VaadinServlet".equals(name))
					{
						web.remove(node);
						auServletNames.add(node.getNodeValue("/servlet-name"));
					}
				}
			}
			
			//remove mappings
			for (i = nodes.size() - 1; i >= 0; i--)
			{
				XmlNode node = nodes.get(i);
				
				if ("servlet-mapping".equals(node.getName()))
				{
					if (auServletNames.contains(node.getNodeValue("/servlet-name")))
					{
						web.remove(node);
					}
				}
			}
			
			//remove comments
			for (i = nodes.size() - 1; i >= 0; i--)
			{
			    XmlNode node = nodes.get(i);

			    // Only comments naming help integration or WebUI are removed.
			    if (node.getType() == XmlNode.TYPE_COMMENT)
			    {
			        String value = node.getValue();

			        if (value.contains("Help integration") ||
			            value.contains("WebUI"))
			        {
			            web.remove(node);
			        }
			    }
			}

			worker.write(new File(strOutput), input);
		}
		catch (Exception e)
		{
			throw new BuildException(e, getLocation());
		}
	}

	/**
	 * Checks if all parameters are set correctly.
	 * 
	 * @throws BuildException
	 *             if any parameter is not available
	 */
	protected void checkParameters()
	{
		if (file == null)
		{
			throw new BuildException("Property 'file' must be set!", getLocation());
		}
	}

	/**
	 * Sets the input file.
	 * 
	 * @param pFile
	 *            the input file
	 */
	public void setFile(String pFile)
	{
		file = pFile;
	}
	
	/**
	 * Sets the output file.
	 * 
	 * @param pToFile
	 *            output file
	 */
	public void setTofile(String pToFile)
	{
		this.toFile = pToFile;
	}
	
}
