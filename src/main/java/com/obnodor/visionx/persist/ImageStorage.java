/*
 * Exposes a client application's image files as rows keyed by application id and resource name.
 * loadData builds the rows by scanning the compiled class directory, while insert, update and
 * delete write, move or delete the files under the source directory. After a write, the manager's
 * resource update and mobile notification run, and the matching class-directory file must then
 * exist before both paths are written back to the row. Every file path built from row values
 * passes through checkInside, which rejects paths that resolve outside the source or class
 * directory.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * The <code>ImageStorage</code> class handles the storage of an image by primary row information like applID and resource name.
 */
public class ImageStorage extends AbstractManagedStorage
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowDefinition getRowDefinition()
		throws ModelException
	{
		RowDefinition rowDefinition = new RowDefinition();
		rowDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("RESOURCENAME", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("IMAGE", new BinaryDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("SRC_PATH", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("CLASS_PATH", new StringDataType()));
		// Indices follow the add order above: APPL_ID, RESOURCENAME, IMAGE and SRC_PATH become
		// mandatory, while CLASS_PATH stays nullable.
		rowDefinition.getColumnDefinition(0).setNullable(false);
		rowDefinition.getColumnDefinition(1).setNullable(false);
		rowDefinition.getColumnDefinition(2).setNullable(false);
		rowDefinition.getColumnDefinition(3).setNullable(false);
		rowDefinition.setPrimaryKeyColumnNames(new String[]{"APPL_ID", "RESOURCENAME"});
		// The default view hides both path columns; they are only needed internally for update and
		// delete.
		rowDefinition.setColumnView(null, new ColumnView(new String[]{"APPL_ID", "RESOURCENAME", "IMAGE"}));
		return rowDefinition;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadData(AppManager pManager, MemDataBook pDataBook)
		throws ModelException
	{
		// Runs before the scan, so the class directory that is read reflects the manager's
		// resource update.
		pManager.updateResources();
		
		File classDir = pManager.getClientClassDir();
		File resourceDir = pManager.getClientSourceDir();

		FileSearch search = new FileSearch();
		// match image extensions regardless of case
		search.setCaseSensitive(false); 
		// Recursive search; the leading exclusion skips anything below a dot-directory, and the
		// extension patterns match in any case.
		search.search(classDir, true, new String[]{"!*/.*/*", "*.png", "*.jpg", "*.bmp", "*.gif"});
		
		String applicationName = pManager.getApplicationName();
		List<String> foundFiles = search.getFoundFiles();
		// Found paths are cut after the class directory's absolute path, keeping the leading
		// separator; e.g. classDir /app/classes and /app/classes/img/a.png give resource name
		// /img/a.png, also on Windows after backslashes are replaced.
		int pathOffset = classDir.getAbsolutePath().length();
		
		for (String file : foundFiles)
		{
			// The same resource name is resolved against the source directory to build SRC_PATH.
			String resourceName = StringUtil.replace(file.substring(pathOffset), "\\", "/");
			File classFile = new File(file);
			try
			{
				pDataBook.insert(false);
				pDataBook.setValues(new String[]
				{
					"APPL_ID",
					"RESOURCENAME",
					"IMAGE",
					"SRC_PATH",
					"CLASS_PATH"
				},
				new Object[]
				{
					applicationName,
					resourceName,
					FileUtil.getContent(classFile),
					new File(resourceDir, resourceName).getAbsolutePath(),
					classFile.getAbsolutePath()
				});
			}
			catch (IOException ex)
			{
				// An unreadable file is reported and the loop continues with the next file.
				error(new Object[]{"Can't access '", file, "'!", ex});
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insert(AppManager pManager, DataBookEvent pEvent)
		throws ModelException
	{
		IDataRow insertedRow = pEvent.getChangedDataBook();
		File sourceFile = checkInside(pManager.getClientSourceDir(), new File(pManager.getClientSourceDir(), insertedRow.getValueAsString("RESOURCENAME")));
		// An existing source file is never overwritten by an insert.
		if (sourceFile.exists())
		{
			throw new ModelException("Image '" + insertedRow.getValueAsString("RESOURCENAME") +"' already exists!");
		}
		byte[] image = (byte[])insertedRow.getValue("IMAGE");
		if (image == null)
		{
			throw new ModelException("Column 'IMAGE' can not be null!");
		}
		try
		{
			FileUtil.save(sourceFile, image);
			// The source file is already saved here, so it stays on disk even if the class file
			// check below fails.
			pManager.updateResources();
			pManager.notifyMobileResourceChanged();
			File classFile = checkInside(pManager.getClientClassDir(), new File(pManager.getClientClassDir(), insertedRow.getValueAsString("RESOURCENAME")));
			if (classFile.exists())
			{
				insertedRow.setValues(new String[]{"SRC_PATH", "CLASS_PATH"}, new String[]{sourceFile.getAbsolutePath(), classFile.getAbsolutePath()});
			}
			else
			{
				throw new ModelException("Resource '" + sourceFile.getAbsolutePath() + "' is not available!");
			}
		}
		catch (IOException ex)
		{
			throw new ModelException("Can't save image '" + sourceFile.getAbsolutePath() + "'!", ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(AppManager pManager, DataBookEvent pEvent)
		throws ModelException
	{
		IDataRow selectedRow = pEvent.getOriginalDataRow();
		IDataRow changedRow = pEvent.getChangedDataBook();
		byte[] selectedImage = (byte[])selectedRow.getValue("IMAGE");
		byte[] changedImage = (byte[])changedRow.getValue("IMAGE"); 
		// A changed RESOURCENAME means the image file must end up at a new path.
		boolean isRename = !CommonUtil.equals(selectedRow.getValueAsString("RESOURCENAME"), changedRow.getValueAsString("RESOURCENAME"));
		// The old path comes from the stored SRC_PATH, the new one from the resource name, so both
		// must lie inside the source directory.
		File oldSourceFile = checkInside(pManager.getClientSourceDir(), new File(selectedRow.getValueAsString("SRC_PATH")));
		File newSourceFile = checkInside(pManager.getClientSourceDir(), new File(pManager.getClientSourceDir(), changedRow.getValueAsString("RESOURCENAME")));
		if (isRename && newSourceFile.exists())
		{
			throw new ModelException("Image '" + newSourceFile.getAbsolutePath() +"' already exists!");
		}
		// Arrays.equals treats two null arrays as equal, so an unchanged null image takes the move
		// branch.
		boolean isImageUpdated = !Arrays.equals(selectedImage, changedImage);
		if (isImageUpdated)
		{
			if (changedImage == null)
			{
				throw new ModelException("Column 'IMAGE' can not be null!");
			}
			// On a rename with new content the old file is deleted first; without a rename the
			// save below overwrites the same path.
			if (isRename && !FileUtil.delete(oldSourceFile))
			{
				throw new ModelException("Can't delete image file '" + oldSourceFile.getAbsolutePath() +"'!");
			}
			try
			{
				FileUtil.save(newSourceFile, changedImage);
			}
			catch (IOException ex)
			{
				throw new ModelException("Can't create image file '" + newSourceFile.getAbsolutePath() +"'!", ex);
			}
		}
		else
		{
			try
			{
				FileUtil.move(oldSourceFile, newSourceFile);
			}
			catch (IOException ex)
			{
				throw new ModelException("Update image failed!", ex);
			}
		}
		pManager.updateResources();
		pManager.notifyMobileResourceChanged();
		// As in insert, the row only gets its new paths once the class file exists after the
		// resource update.
		File newClassFile = checkInside(pManager.getClientClassDir(), new File(pManager.getClientClassDir(), changedRow.getValueAsString("RESOURCENAME")));
		if (newClassFile.exists())
		{
			changedRow.setValues(new String[]{"SRC_PATH", "CLASS_PATH"}, new String[]{newSourceFile.getAbsolutePath(), newClassFile.getAbsolutePath()});
		}
		else
		{
			throw new ModelException("Resource '" + newClassFile.getAbsolutePath() + "' is not available!");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(AppManager pManager, DataBookEvent pEvent)
		throws ModelException
	{
		IDataRow selectedRow = pEvent.getOriginalDataRow();
		File imageClassFile = checkInside(pManager.getClientClassDir(), new File(selectedRow.getValueAsString("CLASS_PATH")));
		// Missing files are skipped; only a failed deletion of an existing file is an error.
		if (imageClassFile.exists() && !FileUtil.delete(imageClassFile))
		{
			throw new ModelException("Can't delete image '" + imageClassFile.getAbsolutePath() +"'!");
		}
		File imageSourceFile = checkInside(pManager.getClientSourceDir(), new File(selectedRow.getValueAsString("SRC_PATH")));
		if (imageSourceFile.exists() && !FileUtil.delete(imageSourceFile))
		{
			throw new ModelException("Can't delete image '" + imageSourceFile.getAbsolutePath() +"'!");
		}
		// Cleans up the source subdirectory if this image was its last file.
		FileUtil.deleteIfEmpty(imageSourceFile.getParentFile());
		pManager.setModified();
		pManager.notifyMobileResourceChanged();
	}

	/**
	 * Ensures that the given file is located within the given base directory.
	 * 
	 * @param pBase the base directory
	 * @param pFile the file
	 * @return the given file
	 * @throws ModelException if the file is not located within the base directory
	 */
	private static File checkInside(File pBase, File pFile)
		throws ModelException
	{
		try
		{
			// Canonical paths resolve ".." and links, so base /src with name ../x.png becomes
			// /x.png and fails the prefix test.
			String base = pBase.getCanonicalPath();
			String path = pFile.getCanonicalPath();
			// The trailing separator keeps a sibling such as /src2/a.png from passing for base
			// /src.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!path.startsWith(prefix))
			{
				throw new ModelException("Invalid image path '" + pFile.getPath() + "'!");
			}
		}
		catch (IOException ex)
		{
			throw new ModelException("Invalid image path '" + pFile.getPath() + "'!", ex);
		}
		// The original file is returned, not its canonical form.
		return pFile;
	}

}
