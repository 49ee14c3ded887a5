/*
 * Reads an XML file with one XmlWorker, marks the paths of the nested node elements as encrypted
 * on that worker, and writes the tree back, either to the file itself or to toFile. Ant creates
 * each nested node with the no-argument Node constructor, fills its path attribute through setPath
 * and passes it to addNode. Subclasses can call addNode themselves before execute runs.
 */
package com.obnodor.addons.ant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

/**
 * The {@link XmlEncryptionTask} is an ant task that writes nodes of an xml configuration
 * encrypted (with the encryption of {@link XmlWorker}). The encrypted nodes are given as nested
 * <code>&lt;node path="/application/datasource"/&gt;</code> elements or added by sub classes.
 */
public class XmlEncryptionTask extends Task
{
	/** the nodes to encrypt. */
	private final List<Node> nodes = new ArrayList<Node>();
	
	/** the xml file. */
	private File file;
	
	/** the result file, <code>null</code> to overwrite the xml file. */
	private File toFile;
	
	/**
	 * Creates a new {@link XmlEncryptionTask}.
	 */
	public XmlEncryptionTask()
	{
	}
	
	/**
	 * Encrypts the nodes of the xml file.
	 * 
	 * @throws BuildException if the file is not set or can not be read or written
	 */
	@Override
	public void execute()
	{
		if (file == null)
		{
			throw new BuildException("Property 'file' must be set!", getLocation());
		}
		
		try
		{
			XmlWorker worker = new XmlWorker();
			
			// The same worker reads the file, takes the marks and writes the result, so the marks
			// are set on the worker that does the writing.
			XmlNode root = worker.read(file);
			
			for (Node node : nodes)
			{
				// A node that has no path is skipped rather than passed to the worker.
				if (node.getPath() != null)
				{
					worker.setEncrypted(node.getPath(), true);
				}
			}
			
			// Without toFile, the source file is overwritten in place.
			worker.write(toFile == null ? file : toFile, root);
			
			log("Encrypted " + nodes.size() + " nodes of " + file);
		}
		catch (IOException ioe)
		{
			// Read and write failures become a BuildException that carries this task's location in
			// the build file.
			throw new BuildException(ioe, getLocation());
		}
	}
	
	/**
	 * Sets the xml file.
	 * 
	 * @param pFile the file
	 */
	public void setFile(File pFile)
	{
		file = pFile;
	}
	
	/**
	 * Sets the result file.
	 * 
	 * @param pToFile the file, <code>null</code> to overwrite the xml file
	 */
	public void setToFile(File pToFile)
	{
		toFile = pToFile;
	}
	
	/**
	 * Adds a node to encrypt.
	 * 
	 * @param pNode the node
	 */
	public void addNode(Node pNode)
	{
		nodes.add(pNode);
	}
	
	//****************************************************************************************
	// Subclass definition
	//****************************************************************************************
	
	/**
	 * A node to encrypt, given by its path.
	 */
	public static class Node
	{
		/** the path. */
		private String path;
		
		/**
		 * Creates a new {@link Node} (for ant, the path is set with {@link #setPath(String)}).
		 */
		public Node()
		{
		}
		
		/**
		 * Creates a new {@link Node}.
		 * 
		 * @param pPath the path, e.g. <code>/application/datasource</code>
		 */
		public Node(String pPath)
		{
			// Used when nodes are created in code, for example by a subclass, instead of by Ant.
			path = pPath;
		}
		
		/**
		 * Sets the path.
		 * 
		 * @param pPath the path
		 */
		public void setPath(String pPath)
		{
			path = pPath;
		}
		
		/**
		 * Gets the path.
		 * 
		 * @return the path
		 */
		public String getPath()
		{
			return path;
		}
	}
	
}	// XmlEncryptionTask
