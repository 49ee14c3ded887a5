/*
 * Builds a small help tree in a JUnit temporary folder (a chapter folder, pages, an index page, a
 * style sheet and a hidden file) and checks what FileSystemCache lists for the root, given as
 * null, for a folder and for a file. It also checks how TableOfContentsTree.convertName turns file
 * names into the names the tree shows.
 */
package com.obnodor.rad.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the {@link FileSystemCache} that the table of contents of the online help reads its tree
 * from, and the names the tree shows for the help files.
 */
public class FileSystemCacheTest
{
	/** the help structure folder. */
	@TempDir
	Path structure;
	
	/**
	 * The children of the structure folder and of a sub folder are given relative to the structure
	 * folder, without hidden files, index pages and the style sheet; the shown name drops the
	 * ordering prefix and the extension.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testTableOfContentsEntries() throws Exception
	{
		Path chapter = Files.createDirectories(structure.resolve("01_Getting started"));
		
		Files.writeString(chapter.resolve("01_intro.html"), "<html/>");
		Files.writeString(chapter.resolve("index.html"), "<html/>");
		Files.writeString(structure.resolve("02_faq.html"), "<html/>");
		Files.writeString(structure.resolve("structure.css"), "");
		Files.writeString(structure.resolve(".hidden"), "");
		
		FileSystemCache cache = new FileSystemCache(structure);
		
		// The order of the root's children is not checked, hence the HashSet; the paths are
		// relative to the structure folder.
		assertEquals(Set.of(Paths.get("01_Getting started"), Paths.get("02_faq.html")), new HashSet<Path>(cache.getChildren(null)));
		
		List<Path> liChapter = cache.getChildren(Paths.get("01_Getting started"));
		
		assertEquals(List.of(Paths.get("01_Getting started", "01_intro.html")), liChapter);
		// A file has no children and gives an empty list, not null.
		assertTrue(cache.getChildren(liChapter.get(0)).isEmpty());
		
		assertEquals("intro", TableOfContentsTree.convertName(liChapter.get(0).getFileName().toString(), false));
		// With true the extension stays; the expected name has lost both the ordering prefix and
		// the "$v2" part.
		assertEquals("intro.html", TableOfContentsTree.convertName("01_intro$v2.html", true));
	}

}	// FileSystemCacheTest
