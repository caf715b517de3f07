/*
 * Stand-in: part of the replacement of the missing commons library (com.synametrics.commons),
 * written from its callers in this project.
 */
package com.synametrics.commons.util.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * A small JDBC connection pool, one per program, set up once. Idle connections wait in a Vector;
 * at most maxIdle of them are kept, the rest are closed when returned.
 */
public class ConnectionPool {
    private static ConnectionPool instance;

    private String url;
    private String user;
    private String pwd;
    private int maxIdle;
    private Vector idle = new Vector();

    private ConnectionPool(String url, String user, String pwd, int maxIdle) {
        this.url = url;
        this.user = user;
        this.pwd = pwd;
        this.maxIdle = maxIdle;
    }

    /**
     * Loads the driver and opens `initial` connections (so a bad URL or login fails here); keeps
     * at most `max` idle ones.
     */
    public static synchronized ConnectionPool getInstance(String url, String user, String pwd, String driverClass,
            int initial, int max) throws ClassNotFoundException, SQLException {
        Class.forName(driverClass);
        ConnectionPool pool = new ConnectionPool(url, user, pwd, max);
        for (int i = 0; i < initial; i++) {
            pool.idle.addElement(pool.open());
        }
        instance = pool;
        return instance;
    }

    /** The pool set up earlier; null when none was. */
    public static synchronized ConnectionPool getInstance() {
        return instance;
    }

    private Connection open() throws SQLException {
        return DriverManager.getConnection(url, user, pwd);
    }

    /** An idle connection that is still open, else a new one. */
    public Connection getConnection() throws SQLException {
        synchronized (idle) {
            while (idle.size() > 0) {
                Connection c = (Connection) idle.remove(idle.size() - 1);
                if (!c.isClosed()) {
                    return c;
                }
            }
        }
        return open();
    }

    /** Gives a connection back; it is closed when the pool already holds enough idle ones. */
    public void returnConnection(Connection c) {
        synchronized (idle) {
            if (idle.size() < maxIdle) {
                idle.addElement(c);
                return;
            }
        }
        try {
            c.close();
        } catch (SQLException e) {
            // A broken connection is dropped.
        }
    }
}
