package com.obnodor.visionx.server.ant.addon;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The <code>ApplicationTemplateTask</code> updates the application templates registry.
 */
public class ApplicationTemplateTask extends Task
{
	/** the displayName. */
	private String displayName;

	/** the name. */
	private String name;

	/** the class. */
	private String className;

	/** the opearation (add or remove). */
	private String operation;
	
	/**
	 * Creates a new instance of <code>ApplicationTemplateTask</code>.
	 */
	public ApplicationTemplateTask()
	{
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public void execute()
	{
		// Validation runs first, so name and operation are known to be non-empty before
		// name.equals is used in the child loop below.
		checkParameters();
		
		File fileTemplates = new File(AppManager.getVisionX().getTemplatesDir(), "templates.xml");
		
		String sDisplayName = displayName;
		
		// Without an explicit display name one is derived from the simple class name, e.g.
		// "a.b.MyTemplate" becomes the text form of "MyTemplate".
		if (StringUtil.isEmpty(sDisplayName) && className != null)
		{
			String sClassName = className;
			int index = sClassName.lastIndexOf(".");
			if (index >= 0)
			{
				sClassName = sClassName.substring(index + 1);
			}
			sDisplayName = StringUtil.convertMemberNameToText(sClassName);
		}
		
		XmlWorker worker = new XmlWorker();
		XmlNode nodeTemplates = null;
		
		if (fileTemplates.exists())
		{
			try
			{
				nodeTemplates = worker.read(fileTemplates);
				
				XmlNode nodeApplication = nodeTemplates.getNode("/templates/application");
				
				boolean found = false;
				
				if (nodeApplication != null)
				{
					// Iterates over a copy of the children so that removing a matching node does
					// not disturb the iteration.
					for (XmlNode nodeChild : new ArrayUtil<XmlNode>(nodeApplication.getNodes()))
					{
						// Every template with the same name is removed, not only the first, and
						// any match marks the entry as found.
						if ("template".equals(nodeChild.getName()) && name.equals(nodeChild.getNodeValue("/name")))
						{
							found = true;
							
							if ("remove".equalsIgnoreCase(operation))
							{
								nodeApplication.remove(nodeChild);
							}
						}
					}				
				}
				
				
				// Add is skipped when a template of that name already exists, so repeated runs do
				// not create duplicates.
				if ("add".equalsIgnoreCase(operation) && !found)
				{
					// The new template is inserted at index count, which appends it after the
					// existing templates.
					int count = nodeTemplates.getNodeCount("/templates/application/template");
					nodeTemplates.insertNode("/templates/application/template(" + count + ")", buildTemplateNode(className, sDisplayName, name));
				}
			}
			catch (Exception e)
			{
				throw new BuildException(e, getLocation());
			}
		}
		else
		{
			// Remove on a missing file does nothing and no file is written; only add creates a new
			// registry.
			if ("add".equalsIgnoreCase(operation))
			{
				nodeTemplates = new XmlNode("templates");
				
				nodeTemplates.setNode("/application/template", buildTemplateNode(className, sDisplayName, name));
			}
		}
		
		// The file is written only when it was read or newly created.
		if (nodeTemplates != null)
		{
			try
			{
				worker.write(fileTemplates, nodeTemplates);
			}
			catch (Exception e)
			{
				throw new BuildException(e, getLocation());
			}
		}
	}

	/**
	 * Check parameters, generate exception if necessary.
	 */
	protected void checkParameters()
	{
		if (StringUtil.isEmpty(operation))
		{
			throw new BuildException("property 'operation' must be set!", getLocation());
		}
		
		if (StringUtil.isEmpty(name))
		{
			throw new BuildException("property 'name' must be set!", getLocation());
		}
		
		// This check is case sensitive while execute compares with equalsIgnoreCase, so "ADD"
		// passes here without a class and then adds a template.
		if ("add".equals(operation))
		{
			if (StringUtil.isEmpty(className))
			{
				throw new BuildException("property 'class' must be set!", getLocation());
			}
		}
	}

	/**
	 * Sets the name of the template.
	 * 
	 * @param pName the name to set.
	 */
	public void setName(String pName)
	{
		name = pName;
	}
	
	/**
	 * Sets the displayName of the template.
	 * 
	 * @param pDisplayName the name to set.
	 */
	public void setDisplayName(String pDisplayName)
	{
		displayName = pDisplayName;
	}
	
	/**
	 * Sets the class name of the application template.
	 * 
	 * @param pClass the name of the class
	 */
	public void setClass(String pClass)
	{
		className = pClass;
	}

	/**
	 * Sets the operation to be executed.
	 * 
	 * @param pOperation the operation, add or remove.
	 */
	public void setOperation(String pOperation)
	{
		operation = pOperation;
	}
	
	/**
	 * Creates the xml nodes for a new template.
	 * 
	 * @param pClassName the class name.
	 * @param pDisplayName the display name.
	 * @param pName the name.
	 * @return the xml node.
	 */
	private XmlNode buildTemplateNode(String pClassName, String pDisplayName, String pName)
	{
		XmlNode node = new XmlNode("template");
		
		// attribute nodes
		node.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "class", pClassName));
		node.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "displayName", pDisplayName));
		node.add(new XmlNode(XmlNode.TYPE_ATTRIBUTE, "name", pName));
		
		return node;
	}
}
