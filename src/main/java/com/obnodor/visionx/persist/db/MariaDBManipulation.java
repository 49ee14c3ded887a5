package com.obnodor.visionx.persist.db;

/**
 * Special DBManipulation for MARIADB
 */
public class MariaDBManipulation extends MySQLDBManipulation {
}
