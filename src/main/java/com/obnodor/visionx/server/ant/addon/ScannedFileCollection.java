package com.obnodor.visionx.server.ant.addon;

import java.io.File;
import java.util.Iterator;

import org.apache.tools.ant.types.ResourceCollection;
import org.apache.tools.ant.types.resources.FileResourceIterator;

/**
 * A class to represent a set of files scanned by FileSets.
 * Each FileSet within a {@link DeleteLibraryTask} creates a
 * {@link ScannedFileCollection} for its included files.
 *
 * @see DeleteLibraryTask
 */
class ScannedFileCollection implements ResourceCollection
{
    /** string representation of the filenames */
    final String[] fileNames;

    /** base directory */
    final File baseDir;

    /** the task from which this originates */
    final DeleteLibraryTask task;

    /** construct a <code>ScannedFileCollection</code> given the names of component files */
    ScannedFileCollection(DeleteLibraryTask task, String[] fileNames, File baseDir) 
    {
        this.task = task;
        this.fileNames = fileNames;
        this.baseDir = baseDir;
    }

    /**
     * Overridden method form ResourceCollection.
     *
     * @return true - ScannedFileCollection is filesystem only.
     */
    public boolean isFilesystemOnly() 
    {
        return true;
    }

    /**
     * Overridden method from ResourceCollection.
     *
     * @return the number of files in this collection.
     */
    public int size() 
    {
        return fileNames.length;
    }

    /**
     * Overridden method from ResourceCollection.
     *
     * @return an Iterator to files of this collection.
     */
    public Iterator iterator() 
    {
        return new FileResourceIterator(task.getProject(), baseDir, fileNames);
    }
}
