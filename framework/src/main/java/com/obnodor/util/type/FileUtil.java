/*
 * Reads, writes, copies, moves, deletes and zips files and directories, and works on path strings.
 * Stream work goes through copy(InputStream, boolean, OutputStream, boolean), whose flags decide
 * which streams are closed. Directory operations ask a FileSearch for the found files and
 * directories and turn each absolute path into a target path by cutting off the base path's
 * length, so they rely on found paths starting with that base. Deletion runs files first and then
 * directories deepest first, and the internal deleteFile decides between returning false and
 * throwing. No state is shared between calls.
 */
package com.obnodor.util.type;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.obnodor.util.FileSearch;

/**
 * File helpers: read, save, copy, move, delete, zip and name operations. Methods with patterns select the
 * entries of a directory like {@link FileSearch} does (wildcards, <code>!</code> to exclude).
 */
public final class FileUtil
{
	/**
	 * How existing targets are handled when copying.
	 */
	public enum CopyMode
	{
		/** the files are copied over existing files; other existing files stay. */
		Merge,
		/** an existing target is deleted before copying. */
		Overwrite
	}
	
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private FileUtil()
	{
	}
	
	//****************************************************************
	// Content
	//****************************************************************
	
	/**
	 * Reads all bytes of a stream and closes it.
	 * 
	 * @param pStream the stream
	 * @return the bytes
	 * @throws IOException if reading fails
	 */
	public static byte[] getContent(InputStream pStream) throws IOException
	{
		// Use the two-argument form to keep the stream open, e.g. for an archive that goes on with
		// its next entry.
		return getContent(pStream, true);
	}
	
	/**
	 * Reads all bytes of a stream.
	 * 
	 * @param pStream the stream
	 * @param pClose <code>true</code> to close the stream
	 * @return the bytes
	 * @throws IOException if reading fails
	 */
	public static byte[] getContent(InputStream pStream, boolean pClose) throws IOException
	{
		// A null stream is rejected before the try block, so the finally never calls close on
		// null.
		if (pStream == null)
		{
			throw new IOException("No input stream");
		}
		
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			// Neither flag closes here; closing is left to the finally below, so it also happens
			// when reading fails.
			copy(pStream, false, out, false);
			
			return out.toByteArray();
		}
		finally
		{
			if (pClose)
			{
				pStream.close();
			}
		}
	}
	
	/**
	 * Reads all bytes of a file.
	 * 
	 * @param pFile the file
	 * @return the bytes
	 * @throws IOException if reading fails
	 */
	public static byte[] getContent(File pFile) throws IOException
	{
		// The whole file is held in memory; a missing file fails with the IOException from
		// Files.readAllBytes.
		return Files.readAllBytes(pFile.toPath());
	}
	
	/**
	 * Reads all bytes of a file.
	 * 
	 * @param pFileName the file path
	 * @return the bytes
	 * @throws IOException if reading fails
	 */
	public static byte[] getContent(String pFileName) throws IOException
	{
		return getContent(new File(pFileName));
	}
	
	/**
	 * Saves bytes to a file. Missing parent directories are created.
	 * 
	 * @param pFile the file
	 * @param pContent the bytes
	 * @throws IOException if writing fails
	 */
	public static void save(File pFile, byte[] pContent) throws IOException
	{
		createParent(pFile);
		
		// A null content writes an empty file; Files.write without options creates the file or
		// truncates an existing one.
		Files.write(pFile.toPath(), pContent == null ? new byte[0] : pContent);
	}
	
	/**
	 * Saves the content of a stream to a file and closes the stream. Missing parent directories are created.
	 * 
	 * @param pFile the file
	 * @param pStream the stream
	 * @throws IOException if reading or writing fails
	 */
	public static void save(File pFile, InputStream pStream) throws IOException
	{
		createParent(pFile);
		
		try (OutputStream out = new FileOutputStream(pFile))
		{
			// The input flag is true, so copy closes the stream; the file output is closed by
			// try-with-resources, hence false for it.
			copy(pStream, true, out, false);
		}
	}
	
	//****************************************************************
	// Copy and move
	//****************************************************************
	
	/**
	 * Copies a stream to another and closes both.
	 * 
	 * @param pIn the source
	 * @param pOut the target
	 * @throws IOException if copying fails
	 */
	public static void copy(InputStream pIn, OutputStream pOut) throws IOException
	{
		copy(pIn, true, pOut, true);
	}
	
	/**
	 * Copies a stream to another.
	 * 
	 * @param pIn the source
	 * @param pCloseIn <code>true</code> to close the source
	 * @param pOut the target
	 * @param pCloseOut <code>true</code> to close the target
	 * @throws IOException if copying fails
	 */
	public static void copy(InputStream pIn, boolean pCloseIn, OutputStream pOut, boolean pCloseOut) throws IOException
	{
		try
		{
			// Reads in 8192-byte chunks until read returns -1, so memory use doesn't grow with the
			// stream size.
			byte[] buffer = new byte[8192];
			int len;
			
			while ((len = pIn.read(buffer)) >= 0)
			{
				pOut.write(buffer, 0, len);
			}
			
			// Flushed here so buffered data reaches the target even when the caller keeps it open.
			pOut.flush();
		}
		finally
		{
			// The nested finally closes the output even if closing the input throws.
			try
			{
				if (pCloseIn)
				{
					pIn.close();
				}
			}
			finally
			{
				if (pCloseOut)
				{
					pOut.close();
				}
			}
		}
	}
	
	/**
	 * Copies a stream to a file. The stream stays open, e.g. the stream of an archive that goes on
	 * with its next entry. Missing parent directories are created.
	 * 
	 * @param pIn the source
	 * @param pFile the target file
	 * @throws IOException if copying fails
	 */
	public static void copy(InputStream pIn, File pFile) throws IOException
	{
		// Missing directories are created first because FileOutputStream does not create them.
		createParent(pFile);
		
		try (OutputStream out = new FileOutputStream(pFile))
		{
			// Only the file stream is closed, by try-with-resources; pIn stays open.
			copy(pIn, false, out, false);
		}
	}
	
	/**
	 * Copies a file or directory. A file copied to an existing directory is placed into it; a directory is
	 * copied with all its content into the target directory.
	 * 
	 * @param pSource the source
	 * @param pTarget the target
	 * @param pPatterns the patterns that select the copied entries of a directory
	 * @throws IOException if copying fails
	 */
	public static void copy(File pSource, File pTarget, String... pPatterns) throws IOException
	{
		copy(pSource, pTarget, CopyMode.Merge, pPatterns);
	}
	
	/**
	 * Copies a file or directory. A file copied to an existing directory is placed into it; a directory is
	 * copied with all its content into the target directory.
	 * 
	 * @param pSource the source
	 * @param pTarget the target
	 * @param pMode how an existing target is handled
	 * @param pPatterns the patterns that select the copied entries of a directory
	 * @throws IOException if copying fails
	 */
	public static void copy(File pSource, File pTarget, CopyMode pMode, String... pPatterns) throws IOException
	{
		// Fails before touching the target, so a missing source never deletes an existing target
		// in Overwrite mode.
		if (!pSource.exists())
		{
			throw new IOException("Source not found: " + pSource.getAbsolutePath());
		}
		
		if (pSource.isDirectory())
		{
			// Overwrite removes the whole target tree first, so files that exist only in the
			// target vanish; Merge keeps them.
			if (pMode == CopyMode.Overwrite && pTarget.exists())
			{
				delete(pTarget);
			}
			
			pTarget.mkdirs();
			
			// Target paths are built by cutting this prefix off each found path: with source /src
			// and found file /src/a/b.txt the target is pTarget/a/b.txt.
			String sBase = pSource.getAbsolutePath();
			
			FileSearch search = new FileSearch();
			search.search(pSource, true, pPatterns);
			
			// Directories are created first so that selected empty directories also appear in the
			// target.
			for (String sDir : search.getFoundDirectories())
			{
				new File(pTarget, sDir.substring(sBase.length())).mkdirs();
			}
			
			for (String sFile : search.getFoundFiles())
			{
				copyFile(new File(sFile), new File(pTarget, sFile.substring(sBase.length())));
			}
		}
		else
		{
			// A file copied into an existing directory keeps its name: copying a.txt to the
			// directory out writes out/a.txt; otherwise pTarget is the target file itself.
			File fiTarget = pTarget.isDirectory() ? new File(pTarget, pSource.getName()) : pTarget;
			
			if (pMode == CopyMode.Overwrite && fiTarget.exists())
			{
				delete(fiTarget);
			}
			
			copyFile(pSource, fiTarget);
		}
	}
	
	/**
	 * Moves a file or directory. If renaming is not possible, it is copied and deleted.
	 * 
	 * @param pSource the source
	 * @param pTarget the target
	 * @throws IOException if moving fails
	 */
	public static void move(File pSource, File pTarget) throws IOException
	{
		// Parents are created first so that both renameTo and the fallback copy find the target
		// directory.
		createParent(pTarget);
		
		// Only an existing file target is removed; an existing directory target stays.
		if (pTarget.isFile())
		{
			pTarget.delete();
		}
		
		// If renaming fails, the data is copied and the source deleted afterwards, which is two
		// steps, not one atomic move.
		if (!pSource.renameTo(pTarget))
		{
			copy(pSource, pTarget);
			
			// If the source can't be fully deleted, the copy stays at the target and an
			// IOException names the source.
			if (!delete(pSource))
			{
				throw new IOException("Can't delete " + pSource.getAbsolutePath() + " after copying it");
			}
		}
	}
	
	/**
	 * Copies a text file and replaces texts: every key of the map is replaced by its value.
	 * 
	 * @param pSource the source file
	 * @param pTarget the target file (may be the source)
	 * @param pReplacements the replacements
	 * @param pEncoding the encoding of source and target, <code>null</code> for the default
	 * @throws IOException if reading or writing fails
	 */
	public static void replace(File pSource, File pTarget, Map<String, ?> pReplacements, String pEncoding) throws IOException
	{
		// The source is read completely before saving, so pTarget may be the same file as pSource.
		byte[] content = getContent(pSource);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// The same encoding is used for reading and writing.
		replace(new java.io.ByteArrayInputStream(content), out, pReplacements, pEncoding, pEncoding);
		
		save(pTarget, out.toByteArray());
	}
	
	/**
	 * Copies text from a stream to another and replaces texts. The source is closed, the target stays open.
	 * 
	 * @param pIn the source
	 * @param pOut the target
	 * @param pReplacements the replacements (key is replaced by value)
	 * @param pInEncoding the encoding of the source, <code>null</code> for the default
	 * @param pOutEncoding the encoding of the target, <code>null</code> for the default
	 * @throws IOException if reading or writing fails
	 */
	public static void replace(InputStream pIn, OutputStream pOut, Map<String, ?> pReplacements, 
			                   String pInEncoding, String pOutEncoding) throws IOException
	{
		// getContent closes pIn; pOut is only flushed and left open for the caller.
		String sText = new String(getContent(pIn, true), charset(pInEncoding));
		
		if (pReplacements != null)
		{
			// Each replacement works on the text produced by the earlier ones, so the map's
			// iteration order can change the result when a value contains another key.
			for (Map.Entry<String, ?> entry : pReplacements.entrySet())
			{
				// A null value is passed on as null rather than as the text null.
				sText = StringUtil.replace(sText, entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
			}
		}
		
		pOut.write(sText.getBytes(charset(pOutEncoding)));
		pOut.flush();
	}
	
	//****************************************************************
	// Delete
	//****************************************************************
	
	/**
	 * Deletes a file or directory. Without patterns, a directory is deleted with all its content. With
	 * patterns, only the selected entries of the directory are deleted (sub directories only if they are
	 * empty then), and the directory stays.
	 * 
	 * @param pFile the file or directory
	 * @param pPatterns the patterns that select entries of a directory
	 * @return <code>true</code> if all selected entries are deleted
	 */
	public static boolean delete(File pFile, String... pPatterns)
	{
		// Failures are reported through the return value only; use the three-argument form to get
		// an exception.
		return delete(pFile, false, pPatterns);
	}
	
	/**
	 * Deletes a file or directory, like {@link #delete(File, String...)}.
	 * 
	 * @param pFile the file or directory
	 * @param pFailOnError <code>true</code> to throw an {@link UncheckedIOException} if something can't be deleted
	 * @param pPatterns the patterns that select entries of a directory
	 * @return <code>true</code> if all selected entries are deleted
	 */
	public static boolean delete(File pFile, boolean pFailOnError, String... pPatterns)
	{
		// A null or missing file counts as deleted, so repeated calls return true.
		if (pFile == null || !pFile.exists())
		{
			return true;
		}
		
		boolean bDeleted;
		
		if (pFile.isDirectory())
		{
			bDeleted = deleteContent(pFile, pFailOnError, pPatterns);
			
			// Only without patterns is the directory itself removed; the non-short-circuit &=
			// still tries it after a failed content deletion.
			if (pPatterns == null || pPatterns.length == 0)
			{
				bDeleted &= deleteFile(pFile, pFailOnError);
			}
		}
		else
		{
			bDeleted = deleteFile(pFile, pFailOnError);
		}
		
		return bDeleted;
	}
	
	/**
	 * Deletes the content of a directory; the directory stays.
	 * 
	 * @param pDirectory the directory
	 * @param pPatterns the patterns that select the deleted entries
	 * @return <code>true</code> if all selected entries are deleted
	 */
	public static boolean deleteSub(File pDirectory, String... pPatterns)
	{
		return deleteSub(pDirectory, false, pPatterns);
	}
	
	/**
	 * Deletes the content of a directory; the directory stays.
	 * 
	 * @param pDirectory the directory
	 * @param pFailOnError <code>true</code> to throw an {@link UncheckedIOException} if something can't be deleted
	 * @param pPatterns the patterns that select the deleted entries
	 * @return <code>true</code> if all selected entries are deleted
	 */
	public static boolean deleteSub(File pDirectory, boolean pFailOnError, String... pPatterns)
	{
		// A null, missing or non-directory argument does nothing and returns true; a plain file is
		// never deleted here.
		if (pDirectory == null || !pDirectory.isDirectory())
		{
			return true;
		}
		
		return deleteContent(pDirectory, pFailOnError, pPatterns);
	}
	
	/**
	 * Deletes the empty sub directories of a directory (also those that are empty after their empty sub
	 * directories were deleted). The directory itself stays.
	 * 
	 * @param pDirectory the directory
	 * @param pPatterns the patterns that select the checked directories
	 * @return <code>true</code> if all selected empty directories are deleted
	 */
	public static boolean deleteEmpty(File pDirectory, String... pPatterns)
	{
		if (pDirectory == null || !pDirectory.isDirectory())
		{
			return true;
		}
		
		FileSearch search = new FileSearch();
		search.search(pDirectory, true, pPatterns);
		
		// The found directories are copied into a new list, and only that copy is sorted.
		List<String> liDirs = new ArrayList<String>(search.getFoundDirectories());
		
		// deepest first
		Collections.sort(liDirs, Collections.reverseOrder());
		
		boolean bDeleted = true;
		
		// Reverse order puts /d/a/b before /d/a, because a path sorts after its own prefix, so
		// children are removed before their parents are checked.
		for (String sDir : liDirs)
		{
			File dir = new File(sDir);
			
			String[] content = dir.list();
			
			// list() gives null when the directory is gone or can't be read; such entries are
			// skipped and don't change the result.
			if (content != null && content.length == 0)
			{
				bDeleted &= dir.delete();
			}
		}
		
		return bDeleted;
	}
	
	/**
	 * Deletes directories if they are empty.
	 * 
	 * @param pDirectories the directories
	 * @return <code>true</code> if all given directories are deleted (or didn't exist)
	 */
	public static boolean deleteIfEmpty(File... pDirectories)
	{
		// Starts true, so a null or empty array, null entries and paths that aren't directories
		// all count as success.
		boolean bDeleted = true;
		
		if (pDirectories != null)
		{
			for (File dir : pDirectories)
			{
				if (dir != null && dir.isDirectory())
				{
					String[] content = dir.list();
					
					if (content != null && content.length == 0)
					{
						bDeleted &= dir.delete();
					}
					else
					{
						// A directory that still has content makes the result false, but the
						// remaining directories are still tried.
						bDeleted = false;
					}
				}
			}
		}
		
		return bDeleted;
	}
	
	//****************************************************************
	// Compare and names
	//****************************************************************
	
	/**
	 * Compares the content of two files.
	 * 
	 * @param pFirst the first file
	 * @param pSecond the second file
	 * @return <code>true</code> if both exist and have the same content
	 * @throws IOException if reading fails
	 */
	public static boolean equals(File pFirst, File pSecond) throws IOException
	{
		// Missing files, directories and null never compare equal, not even two nulls.
		if (pFirst == null || pSecond == null || !pFirst.isFile() || !pSecond.isFile())
		{
			return false;
		}
		
		// Different lengths answer false without reading either file; otherwise both files are
		// loaded completely into memory.
		if (pFirst.length() != pSecond.length())
		{
			return false;
		}
		
		return Arrays.equals(getContent(pFirst), getContent(pSecond));
	}
	
	/**
	 * Matches a path against a pattern: <code>*</code> stands for any characters except <code>/</code>,
	 * <code>**</code> for any characters and <code>?</code> for one character. Backslashes count as
	 * <code>/</code>.
	 * 
	 * @param pPath the path
	 * @param pPattern the pattern
	 * @return <code>true</code> if the path matches
	 */
	public static boolean like(String pPath, String pPattern)
	{
		if (pPath == null || pPattern == null)
		{
			return false;
		}
		
		return matchPath(pPath.replace('\\', '/'), 0, pPattern.replace('\\', '/'), 0);
	}
	
	/**
	 * Gets the name of a path (the part after the last separator).
	 * 
	 * @param pPath the path
	 * @return the name, or <code>null</code>
	 */
	public static String getName(String pPath)
	{
		if (pPath == null)
		{
			return null;
		}
		
		// A trailing slash is dropped except for a bare root, so a/b/ and a/b both give b.
		String sPath = pPath.replace('\\', '/');
		
		if (sPath.endsWith("/") && sPath.length() > 1)
		{
			sPath = sPath.substring(0, sPath.length() - 1);
		}
		
		return sPath.substring(sPath.lastIndexOf('/') + 1);
	}
	
	/**
	 * Gets the directory of a path (the part before the last separator, without it).
	 * 
	 * @param pPath the path
	 * @return the directory, or <code>null</code> if the path has no separator
	 */
	public static String getDirectory(String pPath)
	{
		if (pPath == null)
		{
			return null;
		}
		
		// Whichever separator comes last counts, so the mixed path c:\data/x.txt gives c:\data.
		int iPos = Math.max(pPath.lastIndexOf('/'), pPath.lastIndexOf('\\'));
		
		if (iPos < 0)
		{
			return null;
		}
		
		return pPath.substring(0, iPos);
	}
	
	/**
	 * Gets the extension of a file name, without the dot.
	 * 
	 * @param pPath the file name or path
	 * @return the extension, or <code>null</code> if there is none
	 */
	public static String getExtension(String pPath)
	{
		String sName = getName(pPath);
		
		if (sName == null)
		{
			return null;
		}
		
		// The dot is searched in the name only, so dir.v2/file has no extension; for a.tar.gz the
		// result is gz.
		int iPos = sName.lastIndexOf('.');
		
		return iPos < 0 ? null : sName.substring(iPos + 1);
	}
	
	/**
	 * Removes the extension of a file name or path.
	 * 
	 * @param pPath the file name or path
	 * @return the path without extension, or <code>null</code>
	 */
	public static String removeExtension(String pPath)
	{
		if (pPath == null)
		{
			return null;
		}
		
		int iDot = pPath.lastIndexOf('.');
		int iSep = Math.max(pPath.lastIndexOf('/'), pPath.lastIndexOf('\\'));
		
		// A dot before the last separator belongs to a directory and is ignored: dir.v2/file stays
		// unchanged, while dir/a.tar.gz becomes dir/a.tar.
		return iDot > iSep ? pPath.substring(0, iDot) : pPath;
	}
	
	/**
	 * Formats a path as directory: forward slashes and a trailing slash.
	 * 
	 * @param pPath the path
	 * @return the directory path, or <code>null</code>
	 */
	public static String formatAsDirectory(String pPath)
	{
		if (pPath == null)
		{
			return null;
		}
		
		String sPath = pPath.replace('\\', '/');
		
		// Backslashes become slashes before the check, so c:\data gives c:/data/ and a path
		// already ending in / is not doubled.
		return sPath.endsWith("/") ? sPath : sPath + "/";
	}
	
	/**
	 * Gets a file that doesn't exist: the file itself, or a file with a number appended to the name
	 * (<code>name_1.ext</code>, <code>name_2.ext</code>, ...).
	 * 
	 * @param pFile the wanted file
	 * @return the file that doesn't exist
	 */
	public static File getNotExistingFile(File pFile)
	{
		return getNotExistingFile(pFile, "_", "");
	}
	
	/**
	 * Gets a file that doesn't exist: the file itself, or a file with a number between prefix and suffix
	 * appended to the name, e.g. <code>name(1).ext</code>.
	 * 
	 * @param pFile the wanted file
	 * @param pPrefix the text before the number
	 * @param pSuffix the text after the number
	 * @return the file that doesn't exist
	 */
	public static File getNotExistingFile(File pFile, String pPrefix, String pSuffix)
	{
		// pFile must not be null; if it doesn't exist it is returned unchanged.
		if (!pFile.exists())
		{
			return pFile;
		}
		
		String sName = pFile.getName();
		String sExtension = getExtension(sName);
		// report.pdf splits into base report and extension pdf; a name without a dot keeps the
		// whole name as base and gets no extension appended.
		String sBase = removeExtension(sName);
		
		File file;
		int i = 1;
		
		// Counting starts at 1 and stops at the first free name: if report.pdf and report_1.pdf
		// exist, the default prefix and suffix give report_2.pdf; with ( and ) the first try is
		// report(1).pdf.
		do
		{
			// A null prefix or suffix counts as nothing; the extension goes after the number, with
			// its dot.
			file = new File(pFile.getParentFile(), sBase + (pPrefix == null ? "" : pPrefix) + i + (pSuffix == null ? "" : pSuffix) 
					                               + (sExtension == null ? "" : "." + sExtension));
			i++;
		}
		while (file.exists());
		
		return file;
	}
	
	//****************************************************************
	// Zip
	//****************************************************************
	
	/**
	 * Gets the names of all entries of a zip stream, and closes the stream.
	 * 
	 * @param pStream the zip stream
	 * @return the entry names
	 * @throws IOException if reading fails
	 */
	public static List<String> listZipEntries(InputStream pStream) throws IOException
	{
		List<String> result = new ArrayList<String>();
		
		// Closing the ZipInputStream closes pStream too, also when reading fails.
		try (ZipInputStream zis = new ZipInputStream(pStream))
		{
			ZipEntry entry;
			
			while ((entry = zis.getNextEntry()) != null)
			{
				result.add(entry.getName());
			}
		}
		
		return result;
	}
	
	/**
	 * Extracts a zip file.
	 * 
	 * @param pArchive the zip file
	 * @param pTargetDirectory the target directory
	 * @throws IOException if extracting fails
	 */
	public static void unzip(File pArchive, String pTargetDirectory) throws IOException
	{
		// The file stream is handed over and closed when the stream variant closes its
		// ZipInputStream.
		unzip(new FileInputStream(pArchive), new File(pTargetDirectory));
	}
	
	/**
	 * Extracts a zip stream, and closes it.
	 * 
	 * @param pStream the zip stream
	 * @param pTargetDirectory the target directory
	 * @param pPatterns the patterns that select the extracted entries (relative path with leading <code>/</code>)
	 * @throws IOException if extracting fails
	 */
	public static void unzip(InputStream pStream, File pTargetDirectory, String... pPatterns) throws IOException
	{
		// The canonical target is computed once, and each entry is checked against it below.
		String sTarget = pTargetDirectory.getCanonicalPath();
		
		try (ZipInputStream zis = new ZipInputStream(pStream))
		{
			ZipEntry entry;
			
			while ((entry = zis.getNextEntry()) != null)
			{
				String sName = entry.getName().replace('\\', '/');
				
				// Patterns see the entry path with a leading slash: entry docs/a.txt is matched as
				// /docs/a.txt.
				if (!matches("/" + sName, pPatterns))
				{
					continue;
				}
				
				File file = new File(pTargetDirectory, sName);
				
				// Canonical paths resolve .. and links, so an entry like ../x.txt resolves outside
				// the target and stops the extraction with an IOException; entries written before
				// it remain.
				if (!file.getCanonicalFile().toPath().startsWith(new File(sTarget).toPath()))
				{
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
				
				// Directory entries only create directories; file entries create their parents
				// themselves, so a file works even without a preceding directory entry.
				if (entry.isDirectory())
				{
					file.mkdirs();
				}
				else
				{
					createParent(file);
					
					try (OutputStream out = new FileOutputStream(file))
					{
						// Both flags are false: the entry's output is closed by
						// try-with-resources, and zis must stay open for the next entry.
						copy(zis, false, out, false);
					}
					
					// getTime is -1 for an entry without a time, so only a known time is applied.
					if (entry.getTime() > 0)
					{
						file.setLastModified(entry.getTime());
					}
				}
			}
		}
	}
	
	/**
	 * Writes files (and directories with their content) into a zip stream. The stream is finished, not
	 * closed.
	 * 
	 * @param pOut the stream, a {@link ZipOutputStream} is used as it is
	 * @param pMethod the compression method ({@link ZipOutputStream#DEFLATED} or {@link ZipOutputStream#STORED})
	 * @param pFiles the files and directories, stored with their name as entry name
	 * @throws IOException if writing fails
	 */
	public static void zip(OutputStream pOut, int pMethod, File... pFiles) throws IOException
	{
		// A given ZipOutputStream is used as it is, so a caller can add entries before or after;
		// any other stream is wrapped.
		ZipOutputStream zos = pOut instanceof ZipOutputStream ? (ZipOutputStream)pOut : new ZipOutputStream(pOut);
		
		for (File file : pFiles)
		{
			if (file.isDirectory())
			{
				FileSearch search = new FileSearch();
				search.search(file, true);
				
				// Names are relative to the directory's parent, so /data/docs/a.txt is stored as
				// docs/a.txt; only files become entries, so empty directories are not stored.
				addZipEntries(zos, pMethod, file.getAbsoluteFile().getParentFile(), search);
			}
			else
			{
				// A plain file is stored under its bare name, without any directory.
				addZipEntry(zos, pMethod, file.getName(), file);
			}
		}
		
		// finish writes the end of the archive but leaves pOut open; the caller closes it.
		zos.finish();
	}
	
	/**
	 * Writes the selected content of directories into a zip stream. Entry names are relative to the
	 * directories. The stream is finished, not closed.
	 * 
	 * @param pOut the stream, a {@link ZipOutputStream} is used as it is
	 * @param pMethod the compression method ({@link ZipOutputStream#DEFLATED} or {@link ZipOutputStream#STORED})
	 * @param pDirectories the directories
	 * @param pPatterns the patterns that select the entries
	 * @throws IOException if writing fails
	 */
	public static void zip(OutputStream pOut, int pMethod, String[] pDirectories, String[] pPatterns) throws IOException
	{
		ZipOutputStream zos = pOut instanceof ZipOutputStream ? (ZipOutputStream)pOut : new ZipOutputStream(pOut);
		
		for (String sDir : pDirectories)
		{
			File dir = new File(sDir);
			
			FileSearch search = new FileSearch();
			search.search(dir, true, pPatterns);
			
			// Names are relative to each directory itself, /data/docs/a.txt becoming a.txt, so
			// equal relative paths in two directories give the same entry name, which
			// ZipOutputStream rejects with a ZipException.
			addZipEntries(zos, pMethod, dir, search);
		}
		
		zos.finish();
	}
	
	//****************************************************************
	// Internal
	//****************************************************************
	
	/**
	 * Adds the found files of a search as zip entries.
	 * 
	 * @param pZip the zip stream
	 * @param pMethod the compression method
	 * @param pBase the directory that entry names are relative to
	 * @param pSearch the search
	 * @throws IOException if writing fails
	 */
	private static void addZipEntries(ZipOutputStream pZip, int pMethod, File pBase, FileSearch pSearch) throws IOException
	{
		// Found paths must begin with this absolute path; the rest, with backslashes made slashes
		// and a leading slash removed, is the entry name.
		String sBase = pBase == null ? "" : pBase.getAbsolutePath();
		
		for (String sFile : pSearch.getFoundFiles())
		{
			String sName = sFile.substring(sBase.length()).replace('\\', '/');
			
			if (sName.startsWith("/"))
			{
				sName = sName.substring(1);
			}
			
			addZipEntry(pZip, pMethod, sName, new File(sFile));
		}
	}
	
	/**
	 * Adds a file as zip entry.
	 * 
	 * @param pZip the zip stream
	 * @param pMethod the compression method
	 * @param pName the entry name
	 * @param pFile the file
	 * @throws IOException if writing fails
	 */
	private static void addZipEntry(ZipOutputStream pZip, int pMethod, String pName, File pFile) throws IOException
	{
		// The whole file is read first because a STORED entry needs its size and CRC before the
		// entry is started.
		byte[] content = getContent(pFile);
		
		ZipEntry entry = new ZipEntry(pName);
		entry.setTime(pFile.lastModified());
		
		// ZipOutputStream needs size, compressed size and CRC of a STORED entry before
		// putNextEntry, while for DEFLATED it computes them itself; any other method value is
		// written as DEFLATED.
		if (pMethod == ZipOutputStream.STORED)
		{
			CRC32 crc = new CRC32();
			crc.update(content);
			
			entry.setMethod(ZipOutputStream.STORED);
			entry.setSize(content.length);
			entry.setCompressedSize(content.length);
			entry.setCrc(crc.getValue());
		}
		else
		{
			entry.setMethod(ZipOutputStream.DEFLATED);
		}
		
		pZip.putNextEntry(entry);
		pZip.write(content);
		pZip.closeEntry();
	}
	
	/**
	 * Copies one file, replacing an existing target file. Missing parent directories are created.
	 * 
	 * @param pSource the source file
	 * @param pTarget the target file
	 * @throws IOException if copying fails
	 */
	private static void copyFile(File pSource, File pTarget) throws IOException
	{
		// Canonical files catch the same file reached by different paths, e.g. a/../b.txt and
		// b.txt, and such a copy is skipped.
		if (pSource.getCanonicalFile().equals(pTarget.getCanonicalFile()))
		{
			return;
		}
		
		createParent(pTarget);
		
		// REPLACE_EXISTING overwrites a target file; COPY_ATTRIBUTES keeps e.g. the modification
		// time.
		Files.copy(pSource.toPath(), pTarget.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}
	
	/**
	 * Creates the parent directory of a file.
	 * 
	 * @param pFile the file
	 */
	private static void createParent(File pFile)
	{
		// The absolute form gives a relative name like x.txt a parent, the working directory,
		// instead of null.
		File parent = pFile.getAbsoluteFile().getParentFile();
		
		if (parent != null && !parent.exists())
		{
			parent.mkdirs();
		}
	}
	
	/**
	 * Deletes the selected content of a directory.
	 * 
	 * @param pDirectory the directory
	 * @param pFailOnError whether to throw if something can't be deleted
	 * @param pPatterns the patterns
	 * @return <code>true</code> if all selected entries are deleted
	 */
	private static boolean deleteContent(File pDirectory, boolean pFailOnError, String[] pPatterns)
	{
		// Without patterns everything under the directory goes, which changes how directories are
		// handled below.
		boolean bAll = pPatterns == null || pPatterns.length == 0;
		
		FileSearch search = new FileSearch();
		search.search(pDirectory, true, pPatterns);
		
		boolean bDeleted = true;
		
		// Files go first so that selected directories can be empty when they are checked.
		for (String sFile : search.getFoundFiles())
		{
			bDeleted &= deleteFile(new File(sFile), pFailOnError);
		}
		
		List<String> liDirs = new ArrayList<String>(search.getFoundDirectories());
		// Reverse order puts deeper paths before their parents, e.g. /d/a/b before /d/a.
		Collections.sort(liDirs, Collections.reverseOrder());
		
		for (String sDir : liDirs)
		{
			File dir = new File(sDir);
			
			if (bAll)
			{
				// symbolic links and hidden leftovers are removed, too
				bDeleted &= deleteTree(dir, pFailOnError);
			}
			else
			{
				// With patterns, a directory is removed only if the selection left it empty; a
				// directory still holding unselected entries stays and doesn't make the result
				// false.
				String[] content = dir.list();
				
				if (content != null && content.length == 0)
				{
					bDeleted &= deleteFile(dir, pFailOnError);
				}
			}
		}
		
		return bDeleted;
	}
	
	/**
	 * Deletes a directory tree.
	 * 
	 * @param pFile the file or directory
	 * @param pFailOnError whether to throw if something can't be deleted
	 * @return <code>true</code> if deleted
	 */
	private static boolean deleteTree(File pFile, boolean pFailOnError)
	{
		// A broken symbolic link reports exists() as false yet is still deleted, because the link
		// check keeps it from being skipped.
		if (!pFile.exists() && !Files.isSymbolicLink(pFile.toPath()))
		{
			return true;
		}
		
		boolean bDeleted = true;
		
		// Links to directories are not followed: the link itself is deleted and the linked content
		// stays.
		if (pFile.isDirectory() && !Files.isSymbolicLink(pFile.toPath()))
		{
			File[] files = pFile.listFiles();
			
			if (files != null)
			{
				for (File file : files)
				{
					bDeleted &= deleteTree(file, pFailOnError);
				}
			}
		}
		
		// deleteFile is evaluated first, so the entry itself is tried even when a child failed.
		return deleteFile(pFile, pFailOnError) && bDeleted;
	}
	
	/**
	 * Deletes one file or empty directory.
	 * 
	 * @param pFile the file
	 * @param pFailOnError whether to throw if it can't be deleted
	 * @return <code>true</code> if deleted
	 */
	private static boolean deleteFile(File pFile, boolean pFailOnError)
	{
		// A file that is already gone counts as deleted, e.g. when it was removed in the meantime.
		if (pFile.delete() || !pFile.exists())
		{
			return true;
		}
		
		if (pFailOnError)
		{
			// Wrapped in UncheckedIOException, so it passes through the delete methods that
			// declare no IOException.
			throw new UncheckedIOException(new IOException("Can't delete " + pFile.getAbsolutePath()));
		}
		
		return false;
	}
	
	/**
	 * Gets whether a relative path is selected by patterns.
	 * 
	 * @param pRelative the relative path with leading <code>/</code>
	 * @param pPatterns the patterns
	 * @return <code>true</code> if selected
	 */
	private static boolean matches(String pRelative, String[] pPatterns)
	{
		if (pPatterns == null || pPatterns.length == 0)
		{
			return true;
		}
		
		String sName = getName(pRelative);
		
		// At least one include pattern must match, but any matching exclude returns false at once,
		// even after an include has matched.
		boolean bInclude = false;
		boolean bHasInclude = false;
		
		for (String pattern : pPatterns)
		{
			boolean bExclude = pattern.startsWith("!");
			String sPattern = bExclude ? pattern.substring(1) : pattern;
			
			boolean bMatch;
			
			// Patterns containing / are matched against the full relative path and others against
			// the last name only, so *.txt can select /a/b.txt by its name.
			if (sPattern.indexOf('/') >= 0)
			{
				// like the file search: a pattern ending with /* matches the entry itself, too
				bMatch = StringUtil.like(pRelative, sPattern) 
						 || (sPattern.endsWith("/*") && StringUtil.like(pRelative, sPattern.substring(0, sPattern.length() - 2)));
			}
			else
			{
				bMatch = StringUtil.like(sName, sPattern);
			}
			
			if (bExclude)
			{
				if (bMatch)
				{
					return false;
				}
			}
			else
			{
				bHasInclude = true;
				bInclude |= bMatch;
			}
		}
		
		// With only exclude patterns, everything not excluded is selected.
		return !bHasInclude || bInclude;
	}
	
	/**
	 * Matches a path against a pattern where <code>*</code> doesn't cross <code>/</code>.
	 * 
	 * @param pPath the path
	 * @param pPathIndex the position in the path
	 * @param pPattern the pattern
	 * @param pPatternIndex the position in the pattern
	 * @return <code>true</code> if the rest matches
	 */
	private static boolean matchPath(String pPath, int pPathIndex, String pPattern, int pPatternIndex)
	{
		int iPath = pPathIndex;
		int iPattern = pPatternIndex;
		
		while (iPattern < pPattern.length())
		{
			char ch = pPattern.charAt(iPattern);
			
			if (ch == '*')
			{
				// A double star may cross slashes; a single star stops at the next slash.
				boolean bDouble = iPattern + 1 < pPattern.length() && pPattern.charAt(iPattern + 1) == '*';
				int iNext = iPattern + (bDouble ? 2 : 1);
				
				for (int i = iPath; i <= pPath.length(); i++)
				{
					if (matchPath(pPath, i, pPattern, iNext))
					{
						return true;
					}
					
					if (i < pPath.length() && !bDouble && pPath.charAt(i) == '/')
					{
						return false;
					}
				}
				
				return false;
			}
			
			// ? matches one character but never a slash; any other character must match exactly,
			// and running out of path fails.
			if (iPath >= pPath.length() || (ch != '?' && ch != pPath.charAt(iPath)) || (ch == '?' && pPath.charAt(iPath) == '/'))
			{
				return false;
			}
			
			iPath++;
			iPattern++;
		}
		
		// The pattern is used up, so the path must be too: a/b against the pattern a fails.
		return iPath == pPath.length();
	}
	
	/**
	 * Gets a charset.
	 * 
	 * @param pEncoding the encoding name, or <code>null</code> for the default
	 * @return the charset
	 */
	private static Charset charset(String pEncoding)
	{
		// Charset.forName throws an unchecked exception for unknown or invalid names.
		return pEncoding == null ? Charset.defaultCharset() : Charset.forName(pEncoding);
	}
	
}	// FileUtil
