/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.util.db;

import java.sql.Connection;

/** Base of the project's query classes: holds the JDBC connection they work on. */
public abstract class GenericQuery {
    protected Connection dbConn;

    public GenericQuery() {
    }

    public GenericQuery(Connection dbConn) {
        this.dbConn = dbConn;
    }
}
