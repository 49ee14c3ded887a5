/*
 * Lets the user turn an HTTP(S) proxy on or off and edit its host, port, username and password,
 * and mirrors those choices as "visionx.run.proxy*" entries in both the JVM system properties and
 * the connection's properties. A checkbox and a four-column in-memory row drive the editors. init
 * fills the row from the system properties, and each change to the row's values is pushed out by
 * doChangeProxySettings. process sends the final settings to the server's "administration" object,
 * while processClean empties the connection's proxy properties.
 */
package com.obnodor.visionx.wizards.setup;

import com.obnodor.apps.components.PasswordEditor;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.math.BigDecimal;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.remote.AbstractConnection;

public class ProxyPage extends WizardPage
{
	/**
	 * Its action listener, doChangeProxyEnable, switches the editors on or off and publishes the
	 * enabled flag.
	 */
	private UICheckBox proxyEnabledBox = new UICheckBox();
	
	/**
	 * Backing row for the four editors; its values-changed listener passes on every edit.
	 */
	private DataRow proxyData = new DataRow();
	
	private UIEditor hostEditor;
	private UIEditor portEditor;
	private UIEditor usernameEditor;
	private PasswordEditor passwordEditor;
	
	public ProxyPage(Wizard pwizard) throws Exception
	{
		super(pwizard);
		
		setName("Proxy");
		
		proxyEnabledBox.setText("Use a http(s) proxy");
		proxyEnabledBox.eventAction().addListener(this, "doChangeProxyEnable");
		
		// The port is typed as a BigDecimal with precision 5 and scale 0, meaning whole numbers of
		// up to five digits such as 65535.
		BigDecimalDataType npdDt = new BigDecimalDataType();
		npdDt.setPrecision(5);
		npdDt.setScale(0);
		proxyData.getRowDefinition().addColumnDefinition(new ColumnDefinition("HOST"));
		proxyData.getRowDefinition().addColumnDefinition(new ColumnDefinition("PORT", npdDt));
		proxyData.getRowDefinition().addColumnDefinition(new ColumnDefinition("USERNAME"));
		proxyData.getRowDefinition().addColumnDefinition(new ColumnDefinition("PASSWORD"));
		proxyData.eventValuesChanged().addListener(this, "doChangeProxySettings");
		
		hostEditor = new UIEditor(proxyData, "HOST");
		portEditor = new UIEditor(proxyData, "PORT");
		usernameEditor = new UIEditor(proxyData, "USERNAME");
		passwordEditor = new PasswordEditor(proxyData, "PASSWORD");
		
		UIFormLayout playout = new UIFormLayout();
		setLayout(playout);

		UILabel infoLabel = new UILabel("Configure VisionX for use with a proxy server.");

		add(infoLabel, playout.getConstraints(0, 0, -1, 0));
		
        playout.setVerticalGap(12);
		
		add(proxyEnabledBox, playout.getConstraints(0, 1, -1, 1));

		playout.setVerticalGap(8);
		
		add(new UILabel("Server"), playout.getConstraints(0, 2));
		playout.setVerticalGap(5);
		
		add(hostEditor, playout.getConstraints(1, 2));
		add(new UILabel("Port"), playout.getConstraints(2, 2));
		add(portEditor, playout.getConstraints(3, 2));

		add(new UILabel("Username"), playout.getConstraints(0, 3));
		add(usernameEditor, playout.getConstraints(1, 3));

		add(new UILabel("Password"), playout.getConstraints(0, 4));
		add(passwordEditor, playout.getConstraints(1, 4));
	}
	
	public void init() throws Throwable 
	{
		// Boolean.getBoolean is true only when the property's text equals "true", ignoring case,
		// so a missing or different value leaves the box cleared.
		if (Boolean.getBoolean("visionx.run.proxyEnabled"))
		{
			proxyEnabledBox.setSelected(true);
		}
		else
		{
			proxyEnabledBox.setSelected(false);
		}
		String host = System.getProperty("visionx.run.proxyHost");
		String port = System.getProperty("visionx.run.proxyPort");
		String username = System.getProperty("visionx.run.proxyUsername");
		String password = System.getProperty("visionx.run.proxyPassword");

		// The port defaults to 3128 when the property is missing or can't be parsed; for example,
		// "8080" becomes 8080, while "abc" throws and leaves 3128.
		BigDecimal nPort = BigDecimal.valueOf(3128);
		if (port != null)
		{
			try
			{
				nPort = new BigDecimal(port);
			}
			catch (Exception e)
			{
				// invalid port: keep the default
			}
		}
		
		proxyData.setValues(new String[]{"HOST", "PORT", "USERNAME", "PASSWORD"}, 
				            new Object[]{host, nPort, username, password});
		
		// Brings the editors' enabled state and the stored flag in line with the checkbox state
		// just restored.
		doChangeProxyEnable();
	}
	
	/**
	 * System.setProperty rejects a null value, so an empty field removes the property instead of
	 * setting it.
	 */
	private void setOrClearProperty(String pname, String pvalue)
	{
		if (pvalue != null)
		{
			System.setProperty(pname, pvalue);
		}
		else
		{
			System.clearProperty(pname);
		}
	}
	
	/**
	 * Sends the checkbox state and the row's raw values in this argument order to the server's
	 * setProxy; PORT is still a BigDecimal at this point.
	 */
	public void process() throws Throwable
	{
		AbstractConnection conn = (AbstractConnection) getWizardManager().getVisionX().getConnection();

		conn.call("administration", "setProxy", new Object[]{proxyEnabledBox.isSelected(),
				                                             proxyData.getValue("HOST"),
				                                             proxyData.getValue("PORT"),
				                                             proxyData.getValue("USERNAME"),
				                                             proxyData.getValue("PASSWORD")});
	}
	
	/**
	 * Nulls only the five connection properties; the JVM system properties written by the
	 * listeners stay as they are.
	 */
	public void processClean() throws Throwable
	{
		AbstractConnection conn = getWizardManager().getVisionX().getConnection();
		
		conn.setProperty("visionx.run.proxyEnabled", null);
		conn.setProperty("visionx.run.proxyHost", null);
		conn.setProperty("visionx.run.proxyPort", null);
		conn.setProperty("visionx.run.proxyUsername", null);
		conn.setProperty("visionx.run.proxyPassword", null);
	}
	
	/**
	 * Runs as the checkbox's action handler and also from init. The editors are usable only while
	 * the box is checked, and the flag is stored as the text "true" or "false" in both places.
	 */
	public void doChangeProxyEnable() throws Throwable
	{
		boolean enabled = proxyEnabledBox.isSelected();
		
		hostEditor.setEnabled(enabled);
		portEditor.setEnabled(enabled);
		usernameEditor.setEnabled(enabled);
		passwordEditor.setEnabled(enabled);

		System.setProperty("visionx.run.proxyEnabled", enabled ? "true" : "false");
		
		AbstractConnection conn = getWizardManager().getVisionX().getConnection();
		conn.setProperty("visionx.run.proxyEnabled", enabled ? "true" : "false");
	}
	
	/**
	 * Reads every column as a string, so the port goes out as text such as "3128". A null column
	 * clears its system property through setOrClearProperty, while the connection receives the
	 * null unchanged.
	 */
	public void doChangeProxySettings() throws Throwable
	{
		AbstractConnection conn = (AbstractConnection)getWizardManager().getVisionX().getConnection();

		String host = proxyData.getValueAsString("HOST");
		String port = proxyData.getValueAsString("PORT");
		String username = proxyData.getValueAsString("USERNAME");
		String password = proxyData.getValueAsString("PASSWORD");
		
		setOrClearProperty("visionx.run.proxyHost", host);
		setOrClearProperty("visionx.run.proxyPort", port);
		setOrClearProperty("visionx.run.proxyUsername", username);
		setOrClearProperty("visionx.run.proxyPassword", password);
		
		conn.setProperty("visionx.run.proxyHost", host);
		conn.setProperty("visionx.run.proxyPort", port);
		conn.setProperty("visionx.run.proxyUsername", username);
		conn.setProperty("visionx.run.proxyPassword", password);
	}
}
