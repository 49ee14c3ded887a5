package com.obnodor.visionx.server.ant;

import com.obnodor.addons.ant.XmlEncryptionTask;
import com.obnodor.addons.ant.XmlEncryptionTask.Node;

/**
 * Ant-Task welcher die Applikationskonfiguration verschlüsselt. Konfigurationen für Datenquellen, Security-Manager und Lifecycle-Beans werden verschlüsselt.
 * 
 * 
 */
public class ConfigEncryptionTask extends XmlEncryptionTask 
{
	
	/**
	 * Creates a new instance of ConfigEncryptionTask.
	 */
	public ConfigEncryptionTask() 
	{
		// Only the security manager, lifecycle and datasource nodes are encrypted. Other nodes
		// stay in plain text unless added here.
		super();
		
		//Knoten, die verschlüsselt werden: Security-Manager, Lifecycle und Datasource.
		addNode(new Node("/application/securitymanager"));
		addNode(new Node("/application/lifecycle"));
		addNode(new Node("/application/datasource"));
	}
	
}
