/*
 * Reads an uploaded file against a report template and returns what the template's tags pick out,
 * as XML text. parseReport finds the template in reports/screens under the zone directory of the
 * calling session's application. It passes the template stream and the file's stream to
 * XlsParser.compare and returns the result as a string.
 */
package apps.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.report.parser.XlsParser;
import com.obnodor.util.type.FileUtil;

import jvx.rad.io.IFileHandle;
import jvx.rad.server.SessionContext;

/**
 * The life-cycle object of the application: its objects live as long as the application runs on
 * the server and are shared by all sessions.
 */
public class Application extends GenericBean
{
	/**
	 * Reads the data of a file with the tags of a report template, for the import actions of the screens
	 * (<code>ProjXUtil.importFile</code>).
	 * 
	 * @param pTemplateName the template, in the application's <code>reports/screens</code>
	 * @param pFile the file
	 * @return the data as XML
	 * @throws Exception if the template or the file can not be read
	 */
	public String parseReport(String pTemplateName, IFileHandle pFile) throws Exception
	{
		// The application name comes from the current session, so this must run inside a session
		// call; each application reads only templates of its own zone.
		File template = new File(Configuration.getApplicationZone(SessionContext.getCurrentSession().getApplicationName()).getDirectory(), 
		                         "/reports/screens/" + FileUtil.getName(pTemplateName));
		
		// Try-with-resources closes the template stream even when parsing throws.
		try (InputStream in = new FileInputStream(template))
		{
			// The template stream goes first and the uploaded file second; toString of the
			// parser's result gives the XML that is returned.
			return new XlsParser().compare(in, pFile.getInputStream()).toString();
		}
	}
	
}	// Application
