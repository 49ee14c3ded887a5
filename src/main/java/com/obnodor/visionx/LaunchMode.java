package com.obnodor.visionx;

/**
 * The <code>LaunchMode</code> defines the mode in which <i>VisionX</i> was launched.
 */
public enum LaunchMode 
{
	/** <i>VisionX</i> is running in direct mode. */
	Direct,
	/** <i>VisionX</i> is running in HTML launcher mode. */
	Browser,
	/** <i>VisionX</i> is running in JNLP read from HTML launcher mode. */
	BrowserJnlp,
    /** <i>VisionX</i> is running in JNLP launcher applet mode. */
	JnlpApplet,
	/** <i>VisionX</i> is running in JNLP launcher application mode. */
	JnlpApplication,
	/** <i>VisionX</i> is running in Desktop mode. */
	Desktop
}	// LaunchMode
