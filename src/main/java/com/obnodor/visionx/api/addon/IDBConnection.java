package com.obnodor.visionx.api.addon;

import com.obnodor.visionx.api.IDBConnector;

/**
 * The {@link IDBConnection} is the database access of an add-on (the VisionX database).
 */
public interface IDBConnection extends IDBConnector
{
}	// IDBConnection
