/*
 * Builds a small tree of one-byte files in a JUnit temporary directory and runs FileSearch over it
 * with different include and exclude patterns, then compares the files and directories it found.
 * create makes each file along with any missing parent directories. relative turns the absolute
 * paths that FileSearch returns into sorted paths, relative to the tree and written with forward
 * slashes, so the expected lists hold on any platform and in any listing order. One FileSearch
 * instance serves every search, and clear is called before each later search.
 */
package com.obnodor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the include/exclude patterns of {@link FileSearch}, as the library and source searches use them.
 */
public class FileSearchTest
{
	/**
	 * Creates a file with content.
	 * 
	 * @param pDir the base directory
	 * @param pPath the relative path
	 * @throws Exception if writing fails
	 */
	private static void create(Path pDir, String pPath) throws Exception
	{
		Path path = pDir.resolve(pPath);
		// Needed for nested paths such as sub/b.jar or .git/c.jar; for a top-level file the parent
		// is the temporary directory itself, which already exists and is left as it is.
		Files.createDirectories(path.getParent());
		Files.write(path, new byte[] {1});
	}
	
	/**
	 * Gets the paths relative to a base directory, sorted, with forward slashes.
	 * 
	 * @param pBase the base directory
	 * @param pPaths the absolute paths
	 * @return the relative paths
	 */
	private static List<String> relative(Path pBase, List<String> pPaths)
	{
		List<String> result = new ArrayList<String>();
		
		for (String sPath : pPaths)
		{
			// The base is made absolute because the found paths are absolute, and Path.relativize
			// throws when one path is absolute and the other relative; backslashes become slashes
			// so Windows separators match the expected strings.
			result.add(pBase.toFile().getAbsoluteFile().toPath().relativize(new File(sPath).toPath()).toString().replace('\\', '/'));
		}
		
		// File system listing order is not fixed, so sorting makes the comparison with List.of
		// independent of it.
		Collections.sort(result);
		
		return result;
	}
	
	/**
	 * Excludes win over includes, hidden directories are skipped and recursion is optional.
	 * 
	 * @param pDir a temporary directory
	 * @throws Exception if the files can't be created
	 */
	@Test
	public void testPatterns(@TempDir Path pDir) throws Exception
	{
		create(pDir, "a.jar");
		create(pDir, "a.jar.old");
		create(pDir, "jvxclient.jar");
		create(pDir, "sub/b.jar");
		create(pDir, ".git/c.jar");
		create(pDir, "src/x/Test.java");
		create(pDir, ".recompile");
		
		FileSearch search = new FileSearch();
		// Not recursive, with the excludes given before the include: a.jar.old does not end in
		// .jar, jvxclient.jar matches *.jar but its exclude still removes it, and sub/b.jar lies
		// below the top level, so only a.jar is left.
		search.search(pDir.toFile(), false, "!*/.*/*", "!jvxclient.jar", "*.jar");
		assertEquals(List.of("a.jar"), relative(pDir, search.getFoundFiles()));
		
		search.clear();
		search.search(pDir.toFile(), true, "!*/.*", "*.jar");
		assertEquals(List.of("a.jar", "jvxclient.jar", "sub/b.jar"), relative(pDir, search.getFoundFiles()));
		
		search.clear();
		// A pattern with a directory part is matched against the path below the base, so only the
		// Java file inside the x directory qualifies.
		search.search(pDir.toFile(), true, "*/x/*.java");
		assertEquals(List.of("src/x/Test.java"), relative(pDir, search.getFoundFiles()));
		
		// a pattern ending with /* excludes hidden files, too
		search.clear();
		search.search(pDir.toFile(), false, "!*/.*/*");
		// With no include, every visible top-level file is found, and sub/b.jar stays out because
		// the search is not recursive.
		assertEquals(List.of("a.jar", "a.jar.old", "jvxclient.jar"), relative(pDir, search.getFoundFiles()));
		// The same exclude also removes the hidden .git directory from the directories found.
		assertEquals(List.of("src", "sub"), relative(pDir, search.getFoundDirectories()));
		
		// without patterns all directories directly below are found
		search.clear();
		search.search(pDir.toFile(), false);
		// Unlike the previous search, .git appears here, so the hidden directory is dropped only
		// by the pattern.
		assertEquals(List.of(".git", "src", "sub"), relative(pDir, search.getFoundDirectories()));
		
		// The only Java file lies two levels down in src/x, so a non-null result shows that
		// searchFirstFile looks into subdirectories.
		assertNotNull(FileSearch.searchFirstFile(pDir.toFile(), "*.java"));
		// No .class file exists anywhere in the tree, and the result is null rather than an
		// exception.
		assertNull(FileSearch.searchFirstFile(pDir.toFile(), "*.class"));
	}
	
}	// FileSearchTest
