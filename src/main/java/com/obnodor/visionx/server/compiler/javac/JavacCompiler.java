package com.obnodor.visionx.server.compiler.javac;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.Execute;
import com.obnodor.util.FileSearch;
import com.obnodor.visionx.server.compiler.AbstractCompiler;
import com.obnodor.visionx.util.Problem.Type;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@link JavacCompiler} uses the 'javac' tool from the current Java version and starts the compiler process with the
 * given parameter settings (classpath, etc).
 * 
 * <p>
 * The Line like '$:3: error: class ... is public, should be declared in a file named ....' is given as Problem instance
 * with following information:
 * </p>
 * <code>
 * Problem#getMessage(): error: class ... is public, should be declared in a file named ....<br>
 * Problem#getLine(): 3<br>
 * Problem#getFile(): $<br>
 * Problem#getSeverity(): 100<br>
 * Problem#getType(): Type.Error<br>
 * </code>
 * <p>
 * The Line like '$:3: ';' expected' is given as Problem instance with following information:
 * </p>
 * <code>
 * Problem#getMessage(): ';' expected<br>
 * Problem#getLine(): 3<br>
 * Problem#getFile(): $<br>
 * Problem#getSeverity(): 100<br>
 * Problem#getType(): Type.Error<br>
 * </code>
 * <p>
 * A output line starting with a warning is also handled like a error message. The leading "warning: " is removed
 * from the message text and the type is set to Type.Warning.
 * </p>
 * Error example:<br>
 * <code>
 * $:5: error: class ASAS is public, should be declared in a file named ASAS.java<br>
 * </code>
 * <br>
 * Warning example:<br>
 * <code>
 * $:5: warning: ' long ' is deprecated; use '/cast &lt;newtype>/'<br>
 * </code>
 * 
 */
public class JavacCompiler extends AbstractCompiler
{
	
	/***************************************************************************
	* Fields                                                                   *
	***************************************************************************/
	
	/** Path to the javac compiler. */
	private String compilerPath = null;
	
	/** Pattern to find out all parts of a error, $: [line]: error: ... which is in the 'rest' group. */
	private final Pattern errorPattern = Pattern.compile("(.*):(\\d*): (.*)$");
	
	/** Pattern to detect another errors. */
	private final Pattern otherPattern = Pattern.compile("(.*): (.*): (.*)$");

	/**
	 * Pattern to find out the symbol: ^\s*symbol.*: (.*)
	 */
	private final Pattern symbolPattern = Pattern.compile("^\\s*symbol.*: (.*)");

	/**
	 * Pattern to find out the location: ^\s*location.*: (.*)
	 */
	private final Pattern locationPattern = Pattern.compile("^\\s*location.*: (.*)");
	
	/** List contains the options. */
	private ArrayList<String> options = null;
	
	/** The java home location, used to find the javac tool. */
	private String javaHome = System.getProperty("java.home") + "/../";
	
	/** Array contains all classpath entries. */
	private ArrayUtil<String> classpathEntries = null;

    /***************************************************************************
    * Member                                                                   *
    ***************************************************************************/

	/** Argument for deprecation details. */
	public static final String OPTION_DEPRECATION = "-deprecation";
	
	/** Argument for debuginfos. */
	public static final String OPTION_DEBUGINFO = "-g";

	/** Argument for disabling debuginfos. */
	public static final String OPTION_NO_DEBUGINFO = "-g:none";

	/** Argument for ignoring any warnings. */
	public static final String OPTION_NO_WARNINGS = "-nowarn";

	/** Option for the target java version. */
	public static final String OPTION_TARGET = "-target";

	/** Option for the source java language level. */
	public static final String OPTION_SOURCE = "-source";
	
	/***************************************************************************
    * Constructor                                                              *
    ***************************************************************************/

	/**
	 * Creates a new instance of the {@link JavacCompiler} with the target version set to 1.5.
	 */
	public JavacCompiler()
	{
		super();
		
		addOption(OPTION_TARGET);
		// The option and its value are separate arguments, so they must be added in this order.
		addOption("1.5");
	}
	
	/***************************************************************************
    * Methods                                                                  *
    ***************************************************************************/

	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractCompiler#compile()
	 * @return The {@link List} of {@link JavacCompileResult} or <code>null</code> if there are no compilation
	 *         problems.
	 */
	@Override
	public List<JavacCompileResult> compile() throws Exception
	{
		Execute execute = new Execute();
		execute.setProgram(getCompilerPath());
		
		if (options != null)
		{
			for (String arg : options)
			{
				execute.addParameter(arg);
			}
		}
		
		String destLocation = getOutputDirectory();
		// Falls back to the system temp directory when no output directory is configured.
		if (destLocation == null)
		{
			destLocation = System.getProperty("java.io.tmpdir");
		}
    	
		execute.addParameter("-d");
		execute.addParameter(destLocation);

		String classpath = getClasspath();
		if (classpath != null && classpath.length() > 0)
		{
			execute.addParameter("-cp");
			execute.addParameter(classpath);
		}

		List<String> liFiles = getAllCompilableSourceFiles();
		if (liFiles != null)
		{
			for (String file : liFiles)
			{
				execute.addParameter(file);
			}
		}	
		
		// Output is taken from the error stream, where javac writes its diagnostics.
		execute.execute(true);

		return parseOutput(execute.getError());
	}

	/**
	 * Returns the path to the javac process, based on the java home location.
	 * 
	 * @return Absolute path to the process.
	 */
	public String getCompilerPath()
	{
		if (compilerPath == null)
		{
			// Default javaHome is java.home plus "/../", i.e. the parent of a JRE folder inside a
			// JDK.
			String compilerPath = javaHome + "/bin/javac";
			
			// os.name is read without a null check.
			if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0)
			{
				compilerPath += ".exe";
			}
			
			this.compilerPath = new File(compilerPath).getAbsolutePath();
			return this.compilerPath;
		}
		else 
		{
			return compilerPath;
		}
	}
	
	/**
	 * Adds a jar or class directory to the classpath.
	 * 
	 * @param pClasspathEntry
	 *            A jar or class directory to the classpath.
	 */
	public void addClasspath(String pClasspathEntry)
	{
		if (pClasspathEntry != null)
		{
			if (classpathEntries == null)
			{
				classpathEntries = new ArrayUtil<String>();
			}
			
			classpathEntries.add(pClasspathEntry);
		}
	}

	/**
	 * Removes a classpath entry.
	 * 
	 * @param pClasspathEntry
	 *            The classpath entry to remove.
	 * @return <code>true</code> on success, otherwise <code>false</code>.
	 */
	public boolean removeClasspath(String pClasspathEntry)
	{
		if (pClasspathEntry != null && classpathEntries != null)
		{
			return classpathEntries.remove(pClasspathEntry);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns a valid classpath for a Classloader.
	 * 
	 * @return The generated classpath for the usage of a classloader.
	 */
	public String getClasspath()
	{
		StringBuilder buildClassPath = new StringBuilder();
		
		if (classpathEntries != null)
		{
			File dir;
			FileSearch search = null;
			
			for (String path : classpathEntries)
			{
				dir = new File(path);
				
				// Directories are put on the classpath themselves and are also searched
				// recursively for jars.
				if (dir.isDirectory())
				{
					if (buildClassPath.length() > 0)
					{
						buildClassPath.append(File.pathSeparator);
					}
					
					buildClassPath.append(path);
					
					if (search == null)
					{
						search = new FileSearch();
					}
					else
					{
						// Reusing the search requires clearing, or jars from earlier directories
						// would be appended again.
						search.clear();
					}
					
					search.search(dir, true, new String[]{"*.jar"});
					
					for (String file : search.getFoundFiles())
					{
						if (buildClassPath.length() > 0)
						{
							buildClassPath.append(File.pathSeparator);
						}
						
						buildClassPath.append(file);
					}
				}
				else
				{
					if (buildClassPath.length() > 0)
					{
						buildClassPath.append(File.pathSeparator);
					}

					buildClassPath.append(path);
				}
			}
		}
		
		return buildClassPath.toString();
	}
	
	/**
	 * Parses the compiler output and fills the error list if there was a problem.
	 * 
	 * @param pErrorOutput
	 *            The captured error output
	 * @return The {@link List} of {@link JavacCompileResult} or <code>null</code> if there are no compilation
	 *         problems.
	 * @throws IOException
	 *             Read from buffer or parsing went wrong.
	 */
	private List<JavacCompileResult> parseOutput(String pErrorOutput) throws IOException
	{
		ArrayUtil<JavacCompileResult> result = null;
		
		JavacCompileResult proError = null;

		String line = null;
		
		Matcher matcher;
		
		if (pErrorOutput != null && pErrorOutput.length() > 0)
		{
			StringBuilder sbErrorCode = null;
			StringBuilder sbErrorMark = null;
			
			// Parse complete Buffer
			BufferedReader reader = new BufferedReader(new StringReader(pErrorOutput));
			
			// read all lines of the buffer and find error lines
			while ((line = reader.readLine()) != null)
			{
				matcher = errorPattern.matcher(line);

				// The pattern has exactly three groups, so the count check always holds; the line
				// group may be empty, which makes parseInt throw.
				if (matcher.find() && matcher.groupCount() == 3)
				{
					sbErrorCode = new StringBuilder();
					sbErrorMark = new StringBuilder();
					// The rest after "file:line: ", e.g. "warning: x is deprecated" or "error: ';'
					// expected".
					String pLine = matcher.group(3);
					
					Type pType = Type.Error;
					
					if (pLine.startsWith("warning:"))
					{
						pType = Type.Warning;
						// Removes "warning: " (9 characters including the space).
						pLine = pLine.substring(9);
					}
					
					proError = new JavacCompileResult(pType, 
													  matcher.group(1), // file name 
													  Integer.parseInt(matcher.group(2)), // line
													  pLine, // error description
													  sbErrorCode);
					
					if (result == null)
					{
						result = new ArrayUtil<JavacCompileResult>();
					}

					result.add(proError);
				}
				else if (proError == null)
				{
					// Detect other parameter failures like an unset encoding parameter.
					matcher = otherPattern.matcher(line);
					
					if (matcher.find() && matcher.groupCount() == 3)
					{
						// file "Note: ....used or overridden" is ignored
						if ("Note".equals(matcher.group(1)) == false)
						{
							sbErrorCode = new StringBuilder();
							sbErrorCode.append(line);
							
							// Group 3 is passed as the file and group 2 as the message, with line
							// 0 marking that no position is known.
							proError = new JavacCompileResult(Type.Other, 
															  matcher.group(3), // file name 
															  0, // line
															  matcher.group(2), // error description
															  sbErrorCode);
							
							// Store found problems
							if (result == null)
							{
								result = new ArrayUtil<JavacCompileResult>();
							}
							
							result.add(proError);
						}
					}
				}
				else
				{
					matcher = symbolPattern.matcher(line);
					
					if (matcher.find() && matcher.groupCount() == 1)
					{
						proError.setSymbol(matcher.group(1));
					}
					else
					{
						matcher = locationPattern.matcher(line);
						
						if (matcher.find() && matcher.groupCount() == 1)
						{
							proError.setLocation(matcher.group(1));
						}
						else if (sbErrorMark != null && sbErrorMark.toString().endsWith("^") == false)
						{
							if (sbErrorMark.length() > 0)
							{
								sbErrorMark.append("\n");
							}
							else
							{
								// The mark is attached only when its first line is added, so a
								// problem without such lines keeps a null mark.
								proError.setErrorMark(sbErrorMark);
							}
							
							sbErrorMark.append(line);
						}
					}
				}
				
				// first error line: file:line error: error description
				// errors mark: ......^
				if (proError != null)
				{
					// line number exists and not have it added
					if (proError.getLine() > 0 && sbErrorCode != null && sbErrorCode.toString().endsWith("^") == false)
					{
						if (sbErrorCode.length() > 0)
						{
							sbErrorCode.append("\n");
						}
						
						sbErrorCode.append(line);
					}
				}
			}
		}
		
		// Null, not an empty list, when the output holds no recognised problem.
		return result;
	}

    /***************************************************************************
     * Getter/Setter                                                            *
     ***************************************************************************/

	/**
	 * Adds an option for the compilation
	 * 
	 * @param pOption The compiler option e.g. -g.
	 */
	public void addOption(String pOption)
	{
		if (options == null)
		{
			options = new ArrayList<String>();
		}
		
		options.add(pOption);	
	}

	/**
	 * Set's the java home location. 
	 * 
	 * @param pJavaHome The JavaHome location as {@link String}.
	 */
	public void setJavaHome(String pJavaHome)
	{
		javaHome = pJavaHome;
	}
	
	/**
	 * Get's the java home location.
	 * 
	 * @return The JavaHome as {@link String}.
	 */
	public String getJavaHome()
	{
		return javaHome;
	}

}
