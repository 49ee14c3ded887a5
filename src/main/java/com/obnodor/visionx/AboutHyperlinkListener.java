package com.obnodor.visionx;

import com.obnodor.util.FileViewer;

import java.io.File;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import jvx.rad.application.genui.Application;

/**
 * Implementation of the hyperlink listener, opens the document or license file referenced by the URL.
 * 
 * @see HyperlinkListener
 */
class AboutHyperlinkListener implements HyperlinkListener 	
{
	
	/**
	 * Placeholder for the {@link About}.
	 */
	final About about;
	
	/**
	 * Creates a new instance of <code>AboutHyperlinkListener</code>.
	 * 
	 * @param about the {@link About}.
	 */
	AboutHyperlinkListener(About about)
	{
		this.about = about;
	}
	
	/**
	 * Opens the clicked link or shows an information if the license file was not found. HTML-files are shown as document,
	 * other files are opened with the {@link FileViewer}.
	 * 
	 * @param pEvent the {@link HyperlinkEvent} with the clicked link.
	 */
	public void hyperlinkUpdate(HyperlinkEvent pEvent)
	{
		// Only clicks are handled; hover enter and exit events are ignored.
		if (pEvent.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
		{
			URL url = pEvent.getURL();
			
			if (url != null)
			{
				String sRef = url.toExternalForm();

				// A file URL is first looked up under "licenses/", and only then as a path of its
				// own.
				if (sRef.startsWith("file://"))
				{
					sRef = sRef.substring("file://".length());
					
					File file = new File("licenses/" + sRef);

					//search in different location
					if (!file.exists())
					{
						file = new File(sRef);
					}
					
					if (file.exists())
					{
						// This checks the referenced name, not the resolved file, so ".html"
						// decides between a browser document and the FileViewer.
						if (sRef.endsWith(".html"))
						{
							try
							{
								about.getApplication().getLauncher().showDocument(file.toURI().toString(), null, "_blank");
							}
							catch (Throwable ex)
							{
								about.debug(ex);
							}
						}
						else
						{
							try
							{
								FileViewer.open(file.toURI().toString());
							}
							catch (Throwable ex)
							{
								about.debug(ex);
							}
						}
					}
					else
					{
						// Only a missing file leads to the information dialog. Errors while
						// opening go to debug output only.
						try
						{
							((Application)about.getApplication()).showInformation(about.getApplication(), "License not found: " + sRef);
						}
						catch (Throwable ex)
						{
							about.debug(ex);
						}
					}
				}
				else
				{
					try
					{
						// URLs that are not files are handed to the launcher unchanged.
						about.getApplication().getLauncher().showDocument(sRef, null, "_blank");
					}
					catch (Throwable ex)
					{
						about.debug(ex);
					}
				}
			}
		}
	}

}
