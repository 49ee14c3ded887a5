package com.obnodor.visionx.deploy;

import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.Execute;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.visionx.server.ant.AntRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * This class starts a new process and executes a solid method. It is used to run ant scripts in 
 * a separate process.
 *
 */
abstract class RemoteProcessExecutor implements Serializable
{
	
	/**
	 * Main method of RemoteProcessExecutor. This method is running in an own process started by the sub classes.
	 * 
	 * @param aParameter parameters passed from the calling special class 
	 */
	public static void main(String[] aParameter)
	{
		try
		{
			// Clean-up is switched off in the child process, which exits right after processing.
			AntRunner.setCleanUpEnabled(false);
			
			// The first argument is this executor serialized in "[0xJ<hex>]" form; the rest are
			// hex-encoded parameters.
			RemoteProcessExecutor rpeExecuteContainer = (RemoteProcessExecutor)parseResults(aParameter[0]).get(0);
			
			String sParameters[] = new String[aParameter.length - 1];
			for (int i = 1, cnt = 0; i < aParameter.length; i++, cnt++)
			{
				sParameters[cnt] = CodecUtil.decodeHex(aParameter[i]);
				// Blank parameters become null, because execute has to encode a null parameter as
				// something; process implementations test for null.
				if (sParameters[cnt] != null && sParameters[cnt].trim().length() == 0)
				{
					sParameters[cnt] = null;
				}
			}
			
			Serializable result = rpeExecuteContainer.process(sParameters);
			
			if (result != null)
			{
				if (result instanceof Serializable)
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					oos.writeObject(result);
					oos.close();
					// The result is written to stdout between "[0xJ" and "]" so the parent can
					// pick it out of any other output.
					System.out.print("[0xJ");
					System.out.print(CodecUtil.encodeHex(baos.toByteArray()));
					System.out.println("]");
				}
			}
			
			// An explicit exit code of 0 tells the parent that processing succeeded.
			System.exit(0);
		}
		catch (Throwable e)
		{
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// Errors are written with the UniversalSerializer between "[0xU" and "]" on
				// stderr, which allows throwables that are not Java-serializable.
				new UniversalSerializer().write(dos, e);
				dos.close();
				System.err.print("[0xU");
				System.err.print(CodecUtil.encodeHex(baos.toByteArray()));
				System.err.println("]");
				dos.flush();
				dos.close();				
			}
			catch (Exception ex)
			{
				// ignore
			}
			
			// Exit code 1 makes the parent read stderr and rethrow the decoded throwable.
			System.exit(1);
		}
	}
	
	/**
	 * Provides the class path to the corresponding classes of the calling class.
	 * 
	 * @return list of class paths in String format
	 */
	protected abstract List<String> getClassPath();
	
	/**
	 * Execute the method to be overridden in the sub classes 
	 * @param aParameter String array of parameters
	 * @return instance, which should be returned to the client
	 * @throws Throwable if some error occurs in the processing sub class
	 */
	protected abstract Serializable process(String... aParameter) throws Throwable;

	/**
	 * Execute the process method in a new process
	 * 
	 * @param aParameters parameters.
	 * @return result entity.
	 * @throws Throwable if some error occurs during the processing
	 */
	@SuppressWarnings("unchecked")
	public Serializable execute(String... aParameters) throws Throwable
	{
		Execute exeAnt = new Execute();
		
		// The child runs on the same Java installation as this process.
		exeAnt.setProgram(System.getProperty("java.home") + "/bin/java");
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole executor, including fields such as host and credentials, is serialized, so
		// subclasses must keep their fields serializable.
		new ObjectOutputStream(baos).writeObject(this);
		
		String sContent = CodecUtil.encodeHex(baos.toByteArray());

		List<String> lstClassPath = getClassPath();
		String sClassPath = null;

		if (lstClassPath != null && lstClassPath.isEmpty() == false)
		{
			exeAnt.addParameter("-cp");
			
			StringBuilder sbClassPath = new StringBuilder();
			for (String sPath : lstClassPath)
			{
				// A path separator is appended after every entry, including the last one.
				sbClassPath.append(sPath).append(File.pathSeparator);
			}

			sClassPath = sbClassPath.toString();
			exeAnt.addParameter(sClassPath);
		}
		
		String sConfigurationDir = System.getProperty("Configuration.basedir");
		if (sConfigurationDir != null)
		{
			// The configuration directory is passed on so the child process reads the same
			// configuration.
			exeAnt.addParameter("-DConfiguration.basedir=" + sConfigurationDir);
		}
		
		exeAnt.addParameter(getClass().getName());

		exeAnt.addParameter("[0xJ" + sContent + "]");
		
		// Child output is forwarded to the console only when debug logging is enabled.
		if (LoggerFactory.getInstance(RemoteProcessExecutor.class).isEnabled(LogLevel.DEBUG))
		{
			exeAnt.setOutputForwarder(System.out);
			exeAnt.setErrorForwarder(System.err);
		}
		
		if (aParameters != null)
		{
			for (String sParam : aParameters)
			{
				exeAnt.addParameter(CodecUtil.encodeHex(sParam));
			}
		}
		
		// no limits!
		exeAnt.setBufferCharacterCount(-1);
		
		if (exeAnt.execute(true) == false)
		{
			String sError = exeAnt.getError();
			
			Throwable throwable = null;
			try
			{
				List<Serializable> list = parseResults(sError);
				
				if (!list.isEmpty())
				{
					// The last encoded object on stderr is taken as the thrown error.
					throwable = (Throwable)list.get(list.size() - 1);
				}
				else
				{
					throw new Exception("Error object is missing!");	
				}
			}
			catch (Throwable th)
			{
				th.printStackTrace();
				LoggerFactory.getInstance(getClass()).error(sError);
				
				// If stderr has no decodable error, the raw text is logged and a generic exception
				// is thrown instead.
				throw new Exception("Execution failed!");
			}
			
			throw throwable;			
		}
		
		String sOutput = exeAnt.getOutput();
		List<Serializable> daoResult = parseResults(sOutput);
		
		if (daoResult.isEmpty())
		{
			return null;
		}
		else
		{
			// The last encoded object wins; without one, the result is null.
			return daoResult.get(daoResult.size() - 1);
		}
	}
	
	/**
	 * Read and parse the result object from string format.
	 * 
	 * @param anEncodedByteArray string to be parsed.
	 * @return list of parsed objects
	 * @throws Exception if some error occurs during parsing.
	 */
	private static List<Serializable> parseResults(String anEncodedByteArray) throws Exception
	{
		List<Serializable> lstResults = new ArrayUtil();
		
		DataInputStream dis;
		ObjectInputStream ois;
		
		if (anEncodedByteArray != null)
		{
			anEncodedByteArray = anEncodedByteArray.trim();
			
			int iStart;
			int iEnd;
			int iOffset = 0;
			
			while ((iStart = anEncodedByteArray.indexOf("[0x", iOffset)) >= 0)
			{
				// The offset moves past "[0x"; the next character is the mode, U or J.
				iOffset = iStart + 3;
				
				// A closing bracket directly after "[0x" does not count, and the search goes on
				// from the current offset; unknown modes are skipped.
				if ((iEnd = anEncodedByteArray.indexOf("]", iOffset)) > iOffset)
				{
					String sMode = anEncodedByteArray.substring(iOffset, iOffset + 1);
					
					if ("U".equals(sMode))
					{
						dis = null;
						
						try
						{
							dis = new DataInputStream(new ByteArrayInputStream(CodecUtil.decodeHexAsBytes(anEncodedByteArray.substring(iOffset + 1, iEnd))));
							lstResults.add((Serializable)new UniversalSerializer().read(dis));
						}
						finally
						{
							if (dis != null)
							{
								dis.close();
							}
						}
					}
					else if ("J".equals(sMode))
					{
						ois = null;
						
						try
						{
							ois = new ObjectInputStream(new ByteArrayInputStream(CodecUtil.decodeHexAsBytes(anEncodedByteArray.substring(iOffset + 1, iEnd))));
							lstResults.add((Serializable)ois.readObject());							
						}
						finally
						{
							if (ois != null)
							{
								ois.close();
							}
						}
					}
					
					iOffset = iEnd + 1;
				}
			}
		}
		
		return lstResults;
	}
}
