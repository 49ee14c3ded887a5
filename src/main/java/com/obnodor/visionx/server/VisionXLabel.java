package com.obnodor.visionx.server;

/**
 * VisionX label to provide a descriptive "toString" method.
 */
final class VisionXLabel
{
	/** the provided label */
	private String label;

	/**
	 * Creates the VisionX label.
	 * 
	 * @param pLabel the label to append
	 */
	VisionXLabel(Object pLabel)
	{
		// A null label gives "VisionX". Any other value is appended, e.g. 42 gives "VisionX: 42".
		if (pLabel != null)
		{
			label = "VisionX: " + pLabel;
		}
		else
		{
			label = "VisionX";
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return label;
	}
}
