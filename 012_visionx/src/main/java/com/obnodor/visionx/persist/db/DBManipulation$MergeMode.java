package com.obnodor.visionx.persist.db;

/**
 * An enum to define the mode used for merges.
 */
public enum DBManipulation$MergeMode
{
	/** Standard merge. */
	STANDARD,

	/** Merge only tables, without dropping anything. */
	ONLY_TABLES_NO_DROP
}
