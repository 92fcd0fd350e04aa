/*
 * Base class for JDBC drivers. Subclasses supply the driver class, URL and parameter definitions,
 * and this class opens connections with the uid and pwd params. It keeps one cached connection.
 * getConnection checks that connection with a test query, reconnects through connectWithRetry when
 * needed, and turns on auto-commit. getMaxId and executeUpdate run SQL on that connection after
 * replacing {s} with the schema param, and pass any failure up unchanged.
 */
package pelteno;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/** JdbcConnector parent class */

public abstract class JdbcConnector
    extends Database {
    /**
     * 120000 ms is two minutes between connection attempts.
     */
    public static final long RETRY_DELAY_MS = 120000L;
    public static final String KEY_HOST = "host";
    public static final String KEY_PORT = "port";
    public static final String KEY_DB = "db";
    public static final String KEY_UID = "uid";
    public static final String KEY_PWD = "pwd";
    public static final String KEY_SCHEMA = "schema";
    private Connection connection = null;
    /**
     * getMaxId holds this lock as well as the instance monitor, while executeUpdate holds only the
     * monitor.
     */
    Object connectionLock = new Object();

    @Override
    public abstract String[][] getParameterDefs();

    public abstract String getDriverClass();

    public abstract String getUrl();

    @Override
    public String testConnection() {
        try {
            // Returns null on success and the failure message otherwise. The test connection is
            // closed at once.
            createConnection().close();

            return null;
        } catch (Exception exception) {
            return exception.getMessage();
        }
    }

    public Object openConnection() {
        return createConnection();
    }

    /** Open the JDBC connection */

    public Connection createConnection() {
        try {
            try {
                // A missing driver becomes an Exception whose message starts "Driver not found for
                // ", the marker connectWithRetry treats as final.
                Class.forName(getDriverClass());
            } catch (ClassNotFoundException classNotFoundException) {
                throw new Exception("Driver not found for "
                    + classNotFoundException.getMessage());
            }

            return DriverManager.getConnection(getUrl(),
                    (String)params.get(KEY_UID),
                    (String)params.get(KEY_PWD));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void closeConnection(Object connection) {
        try {
            ((Connection)connection).close();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     *  Check result from open; if fatal print message and return null; if
     *  retry wait interval and retry.
     */

    public Object connectWithRetry() {
        // Retries without limit, waiting RETRY_DELAY_MS between attempts. A missing driver or an
        // interrupt during the wait ends the loop, returning null; the interrupt status is kept.
        int attempt = 1;

        while (true) {
            try {
                // SQLExceptions passed through sneakyThrow are caught here and retried. Throwables
                // that are not Exceptions propagate out of the loop.
                return openConnection();
            } catch (Exception exception) {
                // handle special error messages

                if (exception.getMessage() != null && exception.getMessage().startsWith("Driver not found for ")) {
                    Log.log(0,
                        "Error(JMD070): " + exception);

                    return null;
                } else {
                    Log.log(0,
                        "Error(JMD073): Connection error "
                        + exception);

                    // try again after a delay

                    Log.log(0,
                        "Retry connection attempt " + attempt + " in "
                        + (RETRY_DELAY_MS / 1000L) + " seconds...");

                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();

                        return null;
                    }

                    attempt++;
                }
            }
        }
    }

    protected Connection getConnection() {
        // check liveness of cached connection

        if (connection != null) {
            // A cached connection that fails the probe is closed, ignoring close errors, and
            // dropped.
            if (!isConnectionAlive(connection)) {
                try {
                    connection.close();
                } catch (SQLException sqlException) {}
                finally {
                    connection = null;
                }
            }
        }

        if (connection == null) {
            // connectWithRetry may block across many delays and can return null.
            connection = (Connection)connectWithRetry();

            try {
                // If auto-commit cannot be set, the connection is dropped and null is returned, as
                // it is when connectWithRetry returns null.
                if (connection != null) {
                    connection.setAutoCommit(true);
                }
            } catch (SQLException sqlException) {
                connection = null;
            }
        }

        return connection;
    }

    /** Replace {s} with schema name in a SQL statement */

    public static String replaceSchema(String schema, String sql) {
        int pos;

        // Every {s} is replaced. For example, schema "app" turns "select max(id) from {s}orders"
        // into "select max(id) from app.orders". With no schema the marker is simply removed.
        while ((pos = sql.indexOf("{s}")) != -1) {
            sql = sql.substring(0, pos)
                + ((schema == null) ? "" : (schema + "."))
                + sql.substring(pos + "{s}".length());
        }

        return sql;
    }

    public abstract void setProperty(String name, String value);

    public synchronized long getMaxId(String sql) {
        try {
            synchronized (connectionLock) {
                long maxId = 0L;
                Connection con = getConnection();

                sql = JdbcConnector.replaceSchema((String)params.get(KEY_SCHEMA), sql);

                try {
                    Statement stmt = con.createStatement();

                    ResultSet rs = stmt.executeQuery(sql);

                    // Reads column 1 of the first row only. An empty result leaves 0.
                    if (rs.next()) {
                        maxId = rs.getLong(1);
                    }

                    rs.close();
                    stmt.close();
                } catch (SQLException sqlException) {
                    Log.log(0,
                        "Error(DBA197): Error getting max id "
                        + sqlException);

                    throw sqlException;
                }

                return maxId;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Execute an update; uses PreparedStatement */

    public synchronized void executeUpdate(String sql, Object parameters[]) {
        try {
            try {
                Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(JdbcConnector.replaceSchema((String)params.get(KEY_SCHEMA), sql));

                // Parameters bind to 1-based positions, and SqlType binds a typed null. Values of
                // any other type are skipped, leaving that placeholder unbound.
                for (int x = 0; (parameters != null) && (x < parameters.length);
                        x++) {
                    if (parameters[x]instanceof String) {
                        stmt.setString(x + 1, (String)parameters[x]);
                    } else if (parameters[x]instanceof SqlType) {
                        stmt.setNull(x + 1, ((SqlType)parameters[x]).getType());
                    } else if (parameters[x]instanceof Long) {
                        stmt.setLong(x + 1, ((Long)parameters[x]).longValue());
                    } else if (parameters[x]instanceof Integer) {
                        stmt.setInt(x + 1, ((Integer)parameters[x]).intValue());
                    } else if (parameters[x]instanceof Timestamp) {
                        stmt.setTimestamp(x + 1, (Timestamp)parameters[x]);
                    }
                }

                stmt.executeUpdate();
                stmt.close();

                // getConnection turns auto-commit on, so commit runs only if a caller has switched
                // it off.
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            } catch (SQLException sqlException) {
                Log.log(0, "Error(DS151): " + sqlException);

                throw sqlException;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Check if cached connection is still alive */

    private boolean isConnectionAlive(Connection con) {
        Statement stmt = null;
        ResultSet rs = null;
        boolean err = true;

        try {
            stmt = con.createStatement();

            // Any SQLException from the probe, or from closing its result set or statement, marks
            // the connection as dead.
            rs = stmt.executeQuery("SELECT NOW()");
            rs.next();
            rs.close();
            rs = null;

            stmt.close();
            stmt = null;

            err = false;
        } catch (SQLException sqle) {
            err = true;
        } finally {
            try {
                // Close the ResultSet
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException sqle) {
                err = true;
            }

            try {
                // Close the Statement
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException sqle) {
                err = true;
            }
        }

        return !err;
    }

    /** Rethrows any exception unchanged without declaring it */

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
