/*
 * Bean for a legacy client button that adds a label to the component id kept by Component; the
 * no-argument constructor with the setter lets it be filled field by field, and the two-argument
 * constructor sets both at once.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy;

import com.obnodor.rad.server.http.rest.bean.application.ui.Component;

/**
 * An <code>Action</code> describes a button of a legacy client: the component id of the
 * button and the label which is shown.
 */
public class Action extends Component
{
	/** label. */
	private String label;
	
	/**
	 * Initializes a new instance of <code>Action</code>.
	 */
	public Action()
	{
	}
	
	/**
	 * Initializes a new instance of <code>Action</code> for a button.
	 * 
	 * @param pComponentId the component id of the button
	 * @param pLabel the label
	 */
	public Action(String pComponentId, String pLabel)
	{
		super(pComponentId);
		
		label = pLabel;
	}
	
	/**
	 * Sets the label.
	 * 
	 * @param pLabel the label
	 */
	public void setLabel(String pLabel)
	{
		label = pLabel;
	}
	
	/**
	 * Gets the label.
	 * 
	 * @return the label
	 */
	public String getLabel()
	{
		return label;
	}

}	// Action
