package com.obnodor.visionx.persist.db;

/**
 * Special DBManipulation for Microsoft SQL Server
 */
public class MicrosoftSQLDBManipulation extends MSSQLDBManipulation {
}
