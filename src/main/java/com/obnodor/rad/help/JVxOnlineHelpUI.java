/*
 * Builds a Vaadin page for an online help: a search field, a hidden result list and the table of
 * contents on the left, and a browser frame for the page on the right. On init a subclass makes
 * the configuration from the request, and that configuration then drives the translation, the
 * search index and the table of contents, so it must exist before any of them. Typing in the
 * search field asks the Searcher for matching pages and fills the result list. Choosing a result
 * selects the page in the table of contents. Pages are shown by turning their path into a URL
 * through the table of contents.
 */
package com.obnodor.rad.help;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import com.obnodor.util.log.LoggerFactory;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import jvx.rad.util.TranslationMap;

/**
 * The {@link JVxOnlineHelpUI} shows an online help in the browser: the table of contents and a
 * full text search on the left, the selected page on the right. Sub classes create the
 * configuration of the help from the request.
 */
public abstract class JVxOnlineHelpUI extends UI
{
	/** the configuration. */
	private Config config;
	
	/** the table of contents. */
	private TableOfContentsTree tableOfContents;
	
	/** the page frame. */
	private BrowserFrame browserFrame;
	
	/** the search. */
	private Searcher searcher;
	
	/** the translation of the help texts. */
	private TranslationMap translation;
	
	/**
	 * Creates the configuration of the help for a request.
	 * 
	 * @param pRequest the request
	 * @return the configuration
	 * @throws Exception if the request names no valid help
	 */
	protected abstract Config createConfiguration(VaadinRequest pRequest) throws Exception;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void init(VaadinRequest pRequest)
	{
		try
		{
			// The configuration has to come first, because the translation reads the root
			// directory and the search reads the structure directory and the server address.
			config = createConfiguration(pRequest);
			
			// The translation is loaded before the components are built, because the search field
			// placeholder and the result captions are translated.
			translation = loadTranslation(getLocale());
			
			initSearch();
		}
		catch (Exception e)
		{
			// Any failure while making the configuration, translation or search ends the UI start
			// with an unchecked exception, so a help without a valid configuration is never shown.
			throw new IllegalStateException("Online help can not be started!", e);
		}
		
		tableOfContents = new TableOfContentsTree(config);
		
		browserFrame = new BrowserFrame();
		browserFrame.setSizeFull();
		
		TextField searchField = new TextField();
		searchField.setPlaceholder(translate("Search"));
		searchField.setWidth("100%");
		
		ListSelect<Path> results = new ListSelect<Path>();
		results.setWidth("100%");
		results.setRows(6);
		// The result list stays hidden until a search finds at least one page, and it shows six
		// rows at most before scrolling.
		results.setVisible(false);
		// Each result is labelled with its file name, passed through
		// TableOfContentsTree.convertName and then translated, instead of showing the full path.
		results.setItemCaptionGenerator(p -> translate(TableOfContentsTree.convertName(p.getFileName().toString(), false)));
		// Picking a result does not open the page directly; it hands the path to the table of
		// contents, which does the selecting.
		results.addSelectionListener(e -> e.getFirstSelectedItem().ifPresent(p -> tableOfContents.select(p)));
		
		searchField.addValueChangeListener(e -> 
		{
			try
			{
				// Runs on every value change; empty or blank text gives an empty list, which hides
				// the result list again.
				List<Path> paths = searcher.search(e.getValue());
				
				results.setItems(paths);
				results.setVisible(!paths.isEmpty());
			}
			catch (IOException ioe)
			{
				// On an index error the result list keeps its previous items and visibility, and
				// the error is only logged.
				LoggerFactory.getInstance(JVxOnlineHelpUI.class).error(ioe);
			}
		});
		
		VerticalLayout left = new VerticalLayout(searchField, results, tableOfContents.getTreeComponent());
		left.setSizeFull();
		// The tree gets all of the left side's remaining height, while the search field and result
		// list keep their natural size.
		left.setExpandRatio(tableOfContents.getTreeComponent(), 1f);
		
		HorizontalSplitPanel split = new HorizontalSplitPanel(left, browserFrame);
		split.setSplitPosition(25f);
		split.setSizeFull();
		
		setContent(split);
	}
	
	/**
	 * Creates the search of the help. The index is kept in the temporary directory, one per help
	 * ({@link #getUniqueApplicationKey()}).
	 * 
	 * @throws IOException if the search can not be created
	 */
	protected void initSearch() throws IOException
	{
		// The index lives in a folder named onlinehelp below the JVM temporary directory, so it
		// survives restarts and is shared by all UIs of the same help.
		File dirIndex = new File(System.getProperty("java.io.tmpdir"), "onlinehelp");
		
		// The index is built from the structure directory only, and its file name comes from the
		// server address, so two helps with different addresses never share an index file.
		searcher = new Searcher(config.getStructurePath(), new File(dirIndex, getUniqueApplicationKey() + ".idx"));
	}
	
	/**
	 * Gets a key that identifies the help (server and path of the help files), e.g. for the name
	 * of the search index.
	 * 
	 * @return the key, letters, digits and <code>_</code> only
	 * @throws MalformedURLException if the server address of the help is invalid
	 */
	protected String getUniqueApplicationKey() throws MalformedURLException
	{
		URL url = new URL(config.getServerUrl());
		
		// Every character other than a letter, digit or underscore becomes an underscore; for
		// example host a.b, port 8080 and path /help/ give a_b_8080__help_, and a URL without a
		// port gives -1, so a_b__1__help_.
		return (url.getHost() + "_" + url.getPort() + "_" + url.getPath()).replaceAll("[^A-Za-z0-9_]", "_");
	}
	
	/**
	 * Gets the configuration of the help.
	 * 
	 * @return the configuration
	 */
	public Config getConfiguration()
	{
		return config;
	}
	
	/**
	 * Gets the search of the help.
	 * 
	 * @return the search
	 */
	public Searcher getSearcher()
	{
		return searcher;
	}
	
	/**
	 * Shows a page of the help.
	 * 
	 * @param pPath the path of the page, relative to the structure directory
	 */
	public void setBrowserFrameContent(Path pPath)
	{
		String sUrl = tableOfContents.getUrl(pPath);
		
		// If the table of contents has no URL for the path, the frame keeps showing the current
		// page.
		if (sUrl != null)
		{
			browserFrame.setSource(new ExternalResource(sUrl));
		}
	}
	
	/**
	 * Translates a text of the help into the language of the user.
	 * 
	 * @param pText the text
	 * @return the translation, or the text itself
	 */
	public String translate(String pText)
	{
		// Before init has loaded a translation, texts are returned unchanged.
		return translation == null ? pText : translation.translate(pText);
	}
	
	/**
	 * Loads the translation of a language (<code>translation/translation_&lt;language&gt;.xml</code>
	 * below the root of the help, xml properties).
	 * 
	 * @param pLocale the locale
	 * @return the translation
	 */
	private TranslationMap loadTranslation(Locale pLocale)
	{
		TranslationMap map = new TranslationMap();
		
		// Without a locale the map has neither language nor entries.
		if (pLocale != null)
		{
			map.setLanguage(pLocale.getLanguage());
			
			// The file name uses the language code only; for a German locale this reads
			// translation/translation_de.xml below the root directory.
			File file = new File(config.getRootPath(), "translation/translation_" + pLocale.getLanguage() + ".xml");
			
			// A missing file is not an error; the map keeps its language but gets no entries.
			if (file.isFile())
			{
				try (InputStream in = Files.newInputStream(file.toPath()))
				{
					Properties props = new Properties();
					props.loadFromXML(in);
					
					map.setAsProperties(props);
				}
				catch (IOException ioe)
				{
					// An unreadable or malformed file is only logged, and the map is returned
					// without the file's entries.
					LoggerFactory.getInstance(JVxOnlineHelpUI.class).error(ioe);
				}
			}
		}
		
		return map;
	}
	
}	// JVxOnlineHelpUI
