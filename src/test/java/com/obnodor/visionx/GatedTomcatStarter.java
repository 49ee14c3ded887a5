/*
 * Launches the embedded server in a licensed state: the configuration base directory comes from
 * the third argument, a fixed feature set is licensed, and control then passes to TomcatStarter
 * with the same arguments.
 */
package com.obnodor.visionx;

/**
 * Starts the embedded server ({@link TomcatStarter}, with the arguments that <code>DesktopLauncher</code>
 * gives it) in the state the server JVM has after its licence gate passed, as
 * {@link GatePassed#license(ProductFeature...)} leaves it: the features of a read licence, and the licence check
 * of the application managers passed.
 * Test scope only.
 */
public final class GatedTomcatStarter
{
	/**
	 * Invisible constructor, because <code>GatedTomcatStarter</code> is a utility class.
	 */
	private GatedTomcatStarter()
	{
	}
	
	/**
	 * Passes the gate and starts the server.
	 * 
	 * @param pArgs the arguments of {@link TomcatStarter#main(String[])}
	 * @throws Exception if the server can't be started
	 */
	public static void main(String[] pArgs) throws Exception
	{
		// pArgs must have at least three elements; index 2 becomes Configuration.basedir before
		// licensing and the server start.
		System.setProperty("Configuration.basedir", pArgs[2]);
		
		GatePassed.license(ProductFeature.Development, ProductFeature.Desktop, ProductFeature.Html5, ProductFeature.Mobile, ProductFeature.RESTServices);
		
		TomcatStarter.main(pArgs);
	}
	
}	// GatedTomcatStarter
