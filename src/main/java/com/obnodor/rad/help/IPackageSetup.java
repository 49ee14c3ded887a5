package com.obnodor.rad.help;

import com.vaadin.shared.Version;

/**
 * Provide misc information about this component.
 */
public interface IPackageSetup 
{

	/** the package version */
	public final static String VERSION = "1.2";
	
	/** the package identifier */
	public final static String NAME = "JVx Online Help";
	
	/** the version of the used vaadin framework */
	public final static String VAADIN_VERSION = Version.getFullVersion();
	
}
