package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * Every launch parameter, given by the caller as a {@code String}, is provided in a {@code ApplicationParameters}.
 * <br>
 * <br>
 * The content could look like:
 * <br>
 * <pre>
 * {
 *    "server": "https://server.example:8080",
 *    "app": "myapplication/myscreen",
 *    "readOfflineData": true
 *    [..]
 * }
 * </pre>
 */
public class ApplicationParameters extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "applicationParameters";
	
	/**
	 * Initializes a new instance of {@code ApplicationParameters}.
	 */
	public ApplicationParameters()
	{
		// No typed accessors are defined. Launch parameters like those in the class doc are plain
		// entries of this named bean.
		setName(NAME);
	}

}
