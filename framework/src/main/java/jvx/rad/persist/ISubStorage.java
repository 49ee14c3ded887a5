package jvx.rad.persist;

/**
 * An <code>ISubStorage</code> is a storage that another storage creates and offers for its own columns,
 * for example the storage of a table that a foreign key refers to.
 */
public interface ISubStorage extends IStorage
{
}
