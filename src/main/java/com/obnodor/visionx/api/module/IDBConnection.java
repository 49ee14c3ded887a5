package com.obnodor.visionx.api.module;

import com.obnodor.visionx.api.IDBConnector;

/**
 * The {@link IDBConnection} is the database access of a module (the database of the
 * application).
 */
public interface IDBConnection extends IDBConnector
{
}	// IDBConnection
