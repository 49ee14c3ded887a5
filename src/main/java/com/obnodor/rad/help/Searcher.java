/*
 * Provides full text search over the help pages through an inverted index from each word to the
 * relative paths of the pages that contain it. The index is loaded lazily on the first search:
 * first from memory, then from the index file, and otherwise it is built by walking the structure
 * directory and is then written to the index file. A search splits the query into words, treats
 * each word as a prefix and keeps only the pages that match every word. The public methods are
 * synchronized, so searching and deleting never see a half-built index.
 */
package com.obnodor.rad.help;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The {@link Searcher} is the full text search of an online help. It indexes the words of the
 * html files below the structure directory (lower case, markup removed) and keeps the index in an
 * index file, so it is built once. {@link #deleteIndex()} removes the index, e.g. after the help
 * was changed; the next search builds it again.
 */
public class Searcher
{
	/** the structure directory. */
	private final Path structurePath;
	
	/** the index file. */
	private final File indexFile;
	
	/** the index: word to the relative paths of the files that contain it. */
	private Map<String, Set<String>> index;
	
	/**
	 * Creates a new {@link Searcher}.
	 * 
	 * @param pStructurePath the directory of the help pages
	 * @param pIndexFile the file for the index
	 */
	public Searcher(File pStructurePath, File pIndexFile)
	{
		structurePath = pStructurePath.toPath();
		indexFile = pIndexFile;
	}
	
	/**
	 * Searches pages that contain all words of a text.
	 * 
	 * @param pText the searched words
	 * @return the relative paths of the pages, in index order
	 * @throws IOException if the index can not be built or read
	 */
	public synchronized List<Path> search(String pText) throws IOException
	{
		List<Path> liResult = new ArrayList<Path>();
		
		// Null or blank text gives an empty list without loading the index.
		if (pText == null || pText.trim().length() == 0)
		{
			return liResult;
		}
		
		Map<String, Set<String>> map = getIndex();
		
		Set<String> hits = null;
		
		// Each query word is a prefix: "tab" matches indexed words such as "table" and "tabs", and
		// all their pages are merged.
		for (String sWord : split(pText))
		{
			Set<String> files = new LinkedHashSet<String>();
			
			for (Map.Entry<String, Set<String>> entry : map.entrySet())
			{
				if (entry.getKey().startsWith(sWord))
				{
					files.addAll(entry.getValue());
				}
			}
			
			// The first word's pages are the starting set, and each later word narrows it by
			// intersection; for "data tab" a page must contain a word starting with "data" and one
			// starting with "tab".
			if (hits == null)
			{
				hits = files;
			}
			else
			{
				hits.retainAll(files);
			}
		}
		
		// hits stays null when the query holds only one-character words, since split drops them,
		// and then the result is empty.
		if (hits != null)
		{
			for (String sPath : hits)
			{
				// Stored paths use forward slashes and are turned back into paths of the structure
				// directory's file system, relative to that directory.
				liResult.add(structurePath.getFileSystem().getPath(sPath));
			}
		}
		
		return liResult;
	}
	
	/**
	 * Deletes the index.
	 */
	public synchronized void deleteIndex()
	{
		// Clearing the cache makes the next search load or rebuild the index.
		index = null;
		
		try
		{
			Files.deleteIfExists(indexFile.toPath());
		}
		catch (IOException ioe)
		{
			// If the file cannot be deleted now, it is scheduled for deletion when the JVM exits.
			indexFile.deleteOnExit();
		}
	}
	
	/**
	 * Gets the index: from the index file, or built from the help pages.
	 * 
	 * @return the index
	 * @throws IOException if the index can not be built
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Set<String>> getIndex() throws IOException
	{
		if (index != null)
		{
			return index;
		}
		
		// A file that cannot be read or deserialized falls through to a full rebuild, which then
		// overwrites it.
		if (indexFile.isFile())
		{
			try (InputStream in = Files.newInputStream(indexFile.toPath()); ObjectInputStream oin = new ObjectInputStream(in))
			{
				index = (Map<String, Set<String>>)oin.readObject();
				
				return index;
			}
			catch (ClassNotFoundException | IOException e)
			{
				// rebuild a broken index
			}
		}
		
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		
		// A missing structure directory gives an empty index, which is still written to the file.
		if (Files.isDirectory(structurePath))
		{
			try (Stream<Path> files = Files.walk(structurePath))
			{
				for (Path file : (Iterable<Path>)files::iterator)
				{
					// The English locale makes the extension check independent of the default
					// locale, so .HTML files are found as well.
					String sName = file.getFileName().toString().toLowerCase(Locale.ENGLISH);
					
					if (Files.isRegularFile(file) && (sName.endsWith(".html") || sName.endsWith(".htm")))
					{
						// Backslashes are replaced so that index keys look the same on every
						// platform.
						String sRelative = structurePath.relativize(file).toString().replace('\\', '/');
						
						// Pages are read as UTF-8, and every tag is replaced by a space so that
						// words on both sides of a tag stay separate.
						String sText = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replaceAll("(?s)<[^>]*>", " ");
						
						for (String sWord : split(sText))
						{
							map.computeIfAbsent(sWord, k -> new LinkedHashSet<String>()).add(sRelative);
						}
					}
				}
			}
		}
		
		// The index is cached before it is written, so if writing the file fails, the search
		// throws but later searches use the in-memory index.
		index = new LinkedHashMap<String, Set<String>>(map);
		
		File dir = indexFile.getParentFile();
		
		if (dir != null)
		{
			dir.mkdirs();
		}
		
		// Writing happens only after a rebuild; an index read from the file is never written
		// again.
		try (OutputStream out = Files.newOutputStream(indexFile.toPath()); ObjectOutputStream oout = new ObjectOutputStream(out))
		{
			oout.writeObject(index);
		}
		
		return index;
	}
	
	/**
	 * Splits a text into lower case words.
	 * 
	 * @param pText the text
	 * @return the words
	 */
	private static List<String> split(String pText)
	{
		List<String> liWords = new ArrayList<String>();
		
		// Lower-casing with the root locale gives the same words for query and index, whatever the
		// default locale; any run of characters other than letters and digits separates words.
		for (String sWord : pText.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
		{
			// Words of one character and the empty string that split gives for leading separators
			// are dropped, so "a b" yields no words.
			if (sWord.length() > 1)
			{
				liWords.add(sWord);
			}
		}
		
		return liWords;
	}
	
}	// Searcher
