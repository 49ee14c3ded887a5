package com.obnodor.visionx.server.compiler.jdt;

/**
 * Class that represents a compiled class in combination with its absolute path
 */
public final class CompiledClass 
{
	private String absolutePath;
	private String className;
	
	/**
	 * Plain holder of an output path and the matching class name; both values are kept as given.
	 */
	public CompiledClass(String absolutePath, String className)
	{
		this.absolutePath = absolutePath;
		this.className = className;
	}
	
	/**
	 * Gets the absolute path of the described compiled class.
	 * 
	 * @return   The absolute path of the described compiled class. 
	 */
	public String getAbsolutePath() 
	{
		return absolutePath;
	}
	
	/**
	 * Gets the name of the described compiled class.
	 * 
	 * @return   The name of the described compiled class (e.g. "java.util.Map$Entry"). 
	 */
	public String getClassName() 
	{
		return className;
	}
}
