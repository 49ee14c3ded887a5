package com.obnodor.rad.help;

import com.obnodor.util.type.CodecUtil;
import com.vaadin.data.provider.AbstractBackEndHierarchicalDataProvider;
import com.vaadin.data.provider.HierarchicalQuery;
import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.server.FileResource;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Tree based component to show the directory structure of a given root directory. Uses files and folders to display
 * a hierarchical structure. 
 */
@SuppressWarnings({"serial"})
public class TableOfContentsTree 
{
	
	/** The Vaadin component. */ 
	private Tree<Path> tree = new Tree<Path>();
	
	/** The directory cache. */
	private FileSystemCache fileSystemCache = null;
	
	/** Map of icons to use for folders and files. */
	private Map<String, Resource> iconCache = new HashMap<String, Resource>();
	
	/** The path to structure documentation. */
	private Path rootPath = null;
	
	/** The path to structure directories of documentation (below root). */
	private Path structurePath = null;
	
	/** The configuration of this help application. */
	private Config config;
	
	/** The encoding of paths/files. */
	private String sURIEncoding;
	
	/**
	 * Creates a new instance of <code>TableOfContentsTree</code>.
	 * 
	 * @param pConfig configuration object
	 */
	public TableOfContentsTree(Config pConfig)
	{
		config = pConfig;
		
		rootPath = config.getRootPath().toPath();
		structurePath = config.getStructurePath().toPath();

		// Images used for icons of folders and files.
		iconCache.put("DIR", new FileResource(rootPath.resolve("images/tree/folder.png").toFile()));
		iconCache.put("DIR_OPEN", new FileResource(rootPath.resolve("images/tree/folder_expanded.png").toFile()));
		iconCache.put("FILE", new FileResource(rootPath.resolve("images/tree/file.png").toFile()));
		
		VaadinServlet servlet = VaadinServlet.getCurrent();
		
		sURIEncoding = servlet.getInitParameter("URIEncoding");
		
		// Falls back to ISO-8859-1 when the servlet gives no URIEncoding or only whitespace.
		if (sURIEncoding == null || sURIEncoding.trim().length() == 0)
		{
			sURIEncoding = "ISO-8859-1";
		}

		// The cache is rooted at the structure path, so tree items are paths relative to it, not
		// to the root path.
		fileSystemCache = new FileSystemCache(structurePath);
		tree.setDataProvider(new PathDataProvider());
		tree.setItemCaptionGenerator(this::getCaption);
		tree.setItemIconGenerator(this::getIcon);
		tree.setRowHeight(21);
		tree.setSelectionMode(Grid.SelectionMode.SINGLE);
		tree.setStyleName("v-tableofcontents");
		
		// The intersection cast makes the method reference serializable, so the listener can be
		// stored with the Vaadin session.
		tree.addSelectionListener((SelectionListener<Path> & Serializable)this::onSelectionChanged);
	}

	/**
	 * Converts a file name into an internal name or back, depends on <code>pKeepExtension</code>.
	 * Overall converting means removing any leading numbers at the beginning separated with an
	 * underscore. If the name only contains an underscore and an empty string behind the underscore,
	 * this would result into a complete empty new name. So normally users of this feature should
	 * hide empty labels.
	 * 
	 * @param pName original name
	 * @param pKeepExtension <code>true</code> to keep the extension but only remove the index at the
	 *        beginning, <code>false</code> to strip the extension too
	 * @return converted name
	 */
	public static String convertName(String pName, boolean pKeepExtension)
	{
		String sName = pName;
		
		int iPos = sName.indexOf('_');
		
		// A leading prefix up to the first underscore is dropped only when the underscore is not
		// the first character, e.g. "02_intro.html" becomes "intro.html" but "_intro" is kept.
		if (iPos > 0)
		{
			sName = sName.substring(iPos + 1);
		}
		
		iPos = sName.indexOf("$");

		if (pKeepExtension)
		{
			if (iPos > 0)
			{
				int iDotPos = sName.lastIndexOf('.');
				
				// With an extension kept, text from '$' up to the last dot is cut out, e.g.
				// "page$x.html" becomes "page.html"; without a dot after '$' everything from '$'
				// is dropped.
				if (iDotPos > iPos)
				{
					sName = sName.substring(0, iPos) + sName.substring(iDotPos);
				}
				else
				{
					sName = sName.substring(0, iPos);
				}
			}
		}
		else
		{
			// Without keeping the extension, a '$' part wins over the extension, e.g. "a$b.html"
			// becomes "a", and "intro.html" becomes "intro".
			if (iPos > 0)
			{
				sName = sName.substring(0, iPos);
			}
			else
			{
				iPos = sName.lastIndexOf('.');
				
				if (iPos > 0)
				{
					sName = sName.substring(0, iPos);
				}
			}
		}
		
		return sName;
	}

	/**
	 * Finds a specific item of this tree whose URL ends with param name and selects the first found item.
	 * 
	 * @param pName the name of the searched item.
	 */	
	public void findAndSelect(String pName)
	{
		if (pName == null || pName.length() == 0)
		{
			return;
		}
		
		// try resolving pName by comparing the full URL name. 
		if (!findAndSelect(null, pName, false))
		{
			// try resolving pName by comparing a aliased URL name.
			// this happens when a user only specifies a URL name without an ordering at the beginning. 
			findAndSelect(null, pName, true);
		}
	}
	
	/**
	 * Gets the vaadin ui component.
	 * 
	 * @return the vaadin ui component
	 */
	public Tree<Path> getTreeComponent()
	{
		return tree;
	}
	
	/**
	 * Gets the url of a path relative to the root path.
	 * This method always uses structure path for finding the target file or folder.
	 * If given path does not exist, <code>null</code> will be returned.
	 * 
	 * @param pPath the path to build the url from
	 * @return the url to access the pPath 
	 */
	public String getUrl(Path pPath)
	{
		Path p = structurePath.resolve(pPath);
		
		// A directory maps to its index.html URL, or to null when it has none.
		if (Files.isDirectory(p))
		{
			p = p.resolve("index.html");
			
			if (Files.isRegularFile(p))
			{
				return getUrl(structurePath.relativize(p));
			}
			
			return null;
		}
		
		if (Files.exists(p))
		{
			StringBuilder url = new StringBuilder();
			
			url.append(config.getServerUrl());
			
			// Segments between the root path and the structure path come first, each URL-encoded
			// with the configured encoding and followed by a slash.
			for (Path part :rootPath.relativize(structurePath))
			{
				url.append(CodecUtil.encodeURLPart(part.toString(), sURIEncoding)).append("/");
			}
			
			for (Path part : pPath)
			{
				url.append(CodecUtil.encodeURLPart(part.toString(), sURIEncoding)).append("/");
			}
			
			// Removes the trailing slash added after the last segment; pPath must have at least
			// one segment here or the result lacks its final part.
			url.deleteCharAt(url.length() - 1);
			return url.toString();
		}
		
		return null;
	}
	
	/**
	 * Selects an item in the tree view.
	 * 
	 * @param pPath an existing item
	 */
	public void select(Path pPath)
	{
		if (pPath == null)
		{
			tree.getSelectionModel().deselectAll();
		}
		else
		{
			findAndSelect(null, pPath);
		}
	}
	
	/**
	 * Compare a complete URL name or when <code>pConvertName</code> a id name of a path with a specific value.
	 * First tries the complete name. 
	 * @param pPath the path itself
	 * @param pFileName the full or id name of a path
	 * @param pConvertName if the id name of a path should used for comparison 
	 * @return <code>true</code> if the path matches the given name, <code>false</code> otherwise
	 */
	private boolean compare(Path pPath, String pFileName, boolean pConvertName)
	{
		String sName = pPath.getFileName().toString();
		
		int iPos = pFileName.indexOf('$');
		
		// A name starting with '$' matches any file name ending with it; a '$' later in the name
		// compares only the suffix from '$' onwards, ignoring the part before.
		if (iPos == 0)
		{
			return sName.endsWith(pFileName);
		}
		else if (iPos >= 0)
		{
			return sName.endsWith(pFileName.substring(iPos));
		}
		
		if (sName.equals(pFileName))
		{
			return true;
		}
		
		// Converted comparison strips the ordering prefix and extension, so "intro" matches
		// "02_intro.html".
		return pConvertName && convertName(sName, false).equals(pFileName);
	}
	
	/**
	 * Recursively finds and selects the specified path below the given parent path.
	 * 
	 * @param pPath the parent path relative to the structure root, or <code>null</code> for the root
	 * @param pTarget the path that should be selected
	 * @return <code>true</code> then this recursion found the path
	 */
	private boolean findAndSelect(Path pPath, Path pTarget)
	{
		for (Path path : fileSystemCache.getChildren(pPath))
		{
			if (path.equals(pTarget))
			{
				tree.select(path);
				return true;
			}
			else
			{
				// Depth-first search: ancestors are expanded on the way back out, so the selected
				// item becomes visible.
				if (findAndSelect(path, pTarget))
				{
					tree.expand(path);
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Recursively finds and selects the specified URL name below the given parent path.
	 * 
	 * @param pPath the parent path relative to the structure root, or <code>null</code> for the root
	 * @param pFileName the URL name that should be selected
	 * @param pConvertName if the id name of a path should used for comparison
	 * @return <code>true</code> then this recursion found the URL name
	 */
	private boolean findAndSelect(Path pPath, String pFileName, boolean pConvertName)
	{
		for (Path path : fileSystemCache.getChildren(pPath))
		{
			if (compare(path, pFileName, pConvertName))
			{
				tree.select(path);
				return true;
			}
			else
			{
				if (findAndSelect(path, pFileName, pConvertName))
				{
					tree.expand(path);
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the caption of given path, depending on path type this could be a plain name with or without file extension
	 * or a complete path. Caption will be translated before returning if possible. 
	 * 
	 * @param pPath represent Java based path of file or folder
	 * @return the translated caption 
	 */
	private String getCaption(Path pPath)
	{
		// Captions hide ordering prefixes and extensions; this requires the current UI to be a
		// JVxOnlineHelpUI.
		return ((JVxOnlineHelpUI)UI.getCurrent()).translate(convertName(pPath.getFileName().toString(), false));
	}
	
	/**
	 * Returns the icon for a specific file (or folder). If a custom icon is found for the file itself, it is returned.
	 * If an icon isn't found for a file, the icon of the extension is returned. If the icon is not found for an extension,
	 * the default file icon is returned.
	 * 
	 * @param pPath represent Java based path of file or folder
	 * @return the icon for the file
	 */
	private Resource getIcon(Path pPath)
	{
		String fileName = convertName(pPath.getFileName().toString(), false);
		
		// A per-name icon image under images/tree overrides the folder and extension icons.
		Path resolvedPath = rootPath.resolve("images/tree/" + fileName.toLowerCase() + ".png");
		
		if (Files.exists(resolvedPath))
		{
			return new FileResource(resolvedPath.toFile());
		}
		else
		{
			if (Files.isDirectory(structurePath.resolve(pPath)))
			{
				// The folder icon reflects the expanded state at the time the icon is generated.
				if (tree.isExpanded(pPath))
				{
					return iconCache.get("DIR_OPEN");
				}
				else
				{
					return iconCache.get("DIR");
				}
			}
			else
			{
				String sExtension;
				
				String sFileName = pPath.getFileName().toString();
				
				int iExt = sFileName.lastIndexOf('.');
						
				// Names without a dot, or with only a leading dot, get the default file icon.
				if (iExt > 0)
				{
					sExtension = sFileName.substring(iExt + 1);
					
					Resource icon = iconCache.get(sExtension);

					if (icon == null)
					{
						resolvedPath = rootPath.resolve("images/tree/" + sExtension + ".png");
						
						if (Files.exists(resolvedPath))
						{
							icon = new FileResource(resolvedPath.toFile());
						}
						else
						{
							icon = iconCache.get("FILE");
						}
						
						// Extension lookups are remembered, including the fallback to the default
						// file icon, so the disk is checked once per extension.
						iconCache.put(sExtension , icon);
					}
					
					return icon;
				}

				return iconCache.get("FILE");
			}
		}
	}
	
	/**
	 * Notifies the selection of another path in tree.
	 * 
	 * @param pEvent contains the path information
	 */
	private void onSelectionChanged(SelectionEvent<Path> pEvent)
	{
		if (pEvent.getFirstSelectedItem().isPresent())
		{
			((JVxOnlineHelpUI)UI.getCurrent()).setBrowserFrameContent(pEvent.getFirstSelectedItem().get());
		}
	}
	
	/**
	 * Data provider for access to hierarchically organised file system paths. 
	 */
	private class PathDataProvider extends AbstractBackEndHierarchicalDataProvider<Path, Path>
	{
		@Override
		public boolean hasChildren(Path path)
		{
			return !fileSystemCache.getChildren(path).isEmpty();
		}

		@Override
		protected Stream<Path> fetchChildrenFromBackEnd(HierarchicalQuery<Path, Path> query)
		{
			return fileSystemCache.getChildren(query.getParent()).stream();
		}

		@Override
		public int getChildCount(HierarchicalQuery<Path, Path> query)
		{
			return fileSystemCache.getChildren(query.getParent()).size();
		}
	}

}
