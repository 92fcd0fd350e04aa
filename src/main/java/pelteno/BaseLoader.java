package pelteno;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * The BaseLoader class is the base class used for loading database tables.  The API
 * consists of failure wrappers for openConnection and counting and loading methods.
 * The subclasses implement each loading method.
 */
public abstract class BaseLoader extends BaseLoader2 {
    /** Connect retry timeout */
    public final static long RETRY_TIMEOUT_MS = 300000L;

    /** Connect retry sleep interval in milliseconds */
    public final static long RETRY_SLEEP_MS = 2000L;

    /** Connection configuration keys */
    public static final String CONN_HOST_KEY = "host";
    public static final String CONN_PORT_KEY = "port";
    public static final String CONN_DB_KEY = "db";
    public static final String CONN_UID_KEY = "uid";
    public static final String CONN_PWD_KEY = "pwd";
    public static final String CONN_ACC_KEY = "acc";
    public static final String CONN_WH_KEY = "wh";
    public static final String CONN_OPTIONS_KEY = "options";

    /** Pkey hash, record hash and current flag columns */
    public static String PKEY_HASH_NAME = "pkey_hash";
    public static String REC_HASH_NAME = "rec_hash";
    public static String CURR_FLAG_NAME = "curr_flag";

    /** Column names and unload expressions */
    protected List columnNames;
    protected List columnExprs;

    /** Source date column */
    protected String srcDateCol = Log.getSettings().getString(ConfigKeys.LOADER_SECTION, ConfigKeys.LOADER_GROUP,
                                                                "src_date", "").toLowerCase();

    /** History start, end column */
    protected String histStartCol = Log.getSettings().getString(ConfigKeys.LOADER_SECTION, ConfigKeys.LOADER_GROUP,
                                                                "hist_start", "").toLowerCase();
    protected String histEndCol = Log.getSettings().getString(ConfigKeys.LOADER_SECTION, ConfigKeys.LOADER_GROUP,
                                                                "hist_end", "").toLowerCase();

    /** Configured end date */
    protected String endDate = Log.getSettings().getStringOrNull(ConfigKeys.LOADER_SECTION, ConfigKeys.LOADER_GROUP,
                                                                  "end_date");

    /** History id start, end columns */
    protected String histIdStartCol = Log.getSettings().getString(ConfigKeys.LOADER_SECTION, ConfigKeys.LOADER_GROUP,
            "hist_id_start", "").toLowerCase();
    protected String histIdEndCol = Log.getSettings().getString(ConfigKeys.LOADER_SECTION, ConfigKeys.LOADER_GROUP,
            "hist_id_end", "").toLowerCase();

    protected String endIdCol = Log.getSettings().getString(ConfigKeys.LOADER_SECTION, ConfigKeys.LOADER_GROUP,
            "end_id", "9999999999");

    /** JDBC connection */
    protected Connection connection;

    /** Last SQL */
    protected String lastSql;

    /**
     * Creates an open JDBC connection to the target host with the specified
     * config parameters.
     * @return	JDBC connection
     */
    @SneakyThrows
    public Connection openConnection() {
        // Locate the driver.  Throws exception if not found
        try {
            // Loading the class lets the driver register itself with DriverManager before
            // getConnection runs.
            Class.forName(getDriverClass());
        } catch (ClassNotFoundException ce) {
            // connectWithRetry matches this exact message prefix to stop retrying, so the two
            // texts must change together.
            throw new Exception("Driver not found for " + ce.getMessage());
        }

        // Obtain JDBC connection
        return DriverManager.getConnection(getUrl(), (String) params.get(UID_KEY), (String) params.get(PWD_KEY));
    }

    /**
     * Closes database connection.
     * @param con   connection
     */
    @SneakyThrows
    public void closeConnection(Object con) {
        ((Connection) con).close();
    }

    /**
     * Connects to database with retry.  Retries up to retry timeout.
     * Abort connections if driver file not found.
     * @return connection
     */
    public Object connectWithRetry() {
        // Connection.  Do retries for connection failures, but not
        // for missing driver failures
        int retries = 1;
        while (true) {
            try {
                return openConnection();
            } catch (Exception e) {
                // A missing driver will not appear by waiting, so it ends the attempts at once.
                if (e.getMessage() != null && e.getMessage().startsWith("Driver not found for ")) {
                    Log.log(0, "Error(RDT108): " + e);
                    // Callers get null instead of a connection in this case.
                    return null;
                } else {
                    Log.log(0, "Error(RDT111): Connection error " + e);
                    Log.log(0,
                            "Retry connection attempt " + retries + " in " + (RETRY_TIMEOUT_MS / 1000) + " seconds...");
                    // The wait between attempts is 300000 / 2000 = 150 sleeps of 2 seconds.
                    // Attempts themselves are not capped: the loop ends only on success, a missing
                    // driver or cancellation.
                    for (int i = 0; i < RETRY_TIMEOUT_MS / RETRY_SLEEP_MS; i++) {
                        try {
                            // An interrupt only ends the current sleep early; the wait goes on.
                            Thread.sleep(RETRY_SLEEP_MS);
                        } catch (InterruptedException ie) {
                        }
                        // Cancellation is polled after each 2-second sleep, so a cancel takes
                        // effect within about 2 seconds during the wait.
                        if (cancelled) {
                            Log.log(2, "Info(RDT108): Cancel task received, no more retries");
                            throw new ConnectionException();
                        }
                    }
                }
            }
            retries++;
        }
    }

    /**
     * Utility method to obtain a count of the number of rows that will be loaded to the target
     * for the given table.  The count is stored in the count member.
     * @param table			table definition
     * @param tableName		qualified table name (configuration table key)
     * @param keyName		comma-separated key columns; the first is counted
     * @param sliceCol		column used for the segment range
     * @param sliceValues	optional load enumeration
     * @param index			optional load enumerator index
     * @param filter		optional export filter
     * @param sliceType		type of the segment column
     */
    @Override
    public void countRows(Table table, String tableName, String keyName, String sliceCol, String[] sliceValues, int index, String filter,
            ColumnType sliceType) {
        // Restrict to current rows for transfer tables
        Map tableEntry = Log.getSettings().getEntry(ConfigKeys.TABLE_SECTION, tableName);
        // The current-row restriction is added only when the table's section sets xfer to a true
        // value; a missing section is logged and the count runs unrestricted.
        String where2 = "";
        if (tableEntry == null) {
            Log.log(0, "Error(RDT163): Entry for table " + tableName + " not found");
        } else {
            String xfer = (String) tableEntry.get("xfer");
            if (xfer != null && JdbcUtil.isTrue(xfer)) {
                // where2 follows "WHERE 1 = 1", which is why it starts with AND.
                where2 = "AND " + histEndCol + " = '" + endDate + "'";
            }
        }

        // Create target table name
        String name = buildTargetName(table.getQualifiedName());
        // An empty schema prefix, the default, leaves the target name unqualified.
        String schema = getSchemaPrefix();
        if (schema != null && schema.length() > 0) {
            name = schema + "." + name;
        }

        // Execute count query
        try {
            // Connect to database
            connection = (Connection) this.connectWithRetry();

            // Split key columns
            String[] keys = keyName.split(",");

            // Construct SQL statement and run the count
            Statement stmt = connection.createStatement();
            // "WHERE 1 = 1" lets every added condition begin with AND. Only the first key column
            // is counted, so keyName "id,ts" gives COUNT(id), which skips rows where id is null;
            // an empty keyName counts all rows.
            lastSql = "SELECT COUNT(" + ((keyName == null || keyName.length() == 0) ? "*" : keys[0]) + ")\n" + "FROM "
                    + name + "\n" + "WHERE 1 = 1\n" + where2;
            lastSql += buildFilter(table, tableName, keyName, sliceCol, sliceValues, index, filter, sliceType);
            ResultSet rs = stmt.executeQuery(lastSql);
            // With no result row the previous count is kept.
            if (rs.next()) {
                this.count = rs.getLong(1);
            }
            rs.close();
            stmt.close();
        } catch (ConnectionException se) {
            // Listed before the general catch so a cancel passes through unchanged instead of
            // being wrapped in TaskException.
            throw se;
        } catch (Exception e) {
            Log.log(0, "Error(RDT166): Error " + e);
            this.lastError = e.getMessage();
            throw new TaskException(this.lastError, e);

            // Disconnect
        } finally {
            // The connection is closed and cleared on success and failure alike; a close error is
            // only logged.
            if (connection != null) {
                try {
                    closeConnection(connection);
                    connection = null;
                } catch (Exception e) {
                    Log.log(0, "Error(RDT090): Error " + e);
                }
            }
        }
    }

    /**
     * Create partial filter for queries
     * @param sliceCol   column used for the range
     * @param pair       load enumeration
     * @param index      load enumerator index
     * @param filter     export filter
     * @param sliceType  type of the range column
     * @return query filter
     */
    protected String buildFilter(Table table, String tableName, String keyName, String sliceCol, String[] pair, int index,
            String filter, ColumnType sliceType) {
        String q = "";
        // A range needs two bounds, pair[index] and pair[index + 1], so index must be at most
        // pair.length - 2. The range is half-open, so adjacent segments never share a row: pair
        // {"0", "100", "200"} with index 0 gives "id >= 0" and "id < 100".
        if (pair != null && pair.length > 1) {

            // Numeric range
            if (sliceType == ColumnType.TYPE_NUM) {
                q += "\nAND " + Table.sanitizeIdentifier(sliceCol) + " >= " + pair[index] + "\nAND "
                        + Table.sanitizeIdentifier(sliceCol) + " < " + pair[index + 1];
            }

            else if (sliceType == ColumnType.TYPE_TSTAMP) {
                // Timestamp bounds are quoted and passed through toDate, which pads short literals
                // to the YYYY-MM-DD form.
                q += "\nAND " + sliceCol + " >= " + toDate("'" + pair[index] + "'") + "\nAND " + sliceCol + " < "
                        + toDate("'" + pair[index + 1] + "'");
            }

            // Otherwise, build clause for string compare
            else {
                // Any other type compares the bounds as quoted strings.
                q += "\nAND " + Table.sanitizeIdentifier(sliceCol) + " >= '" + pair[index] + "'\nAND "
                        + Table.sanitizeIdentifier(sliceCol) + " < '" + pair[index + 1] + "'";
            }
        }

        // If export filter defined, add to query
        if (filter != null && filter.length() > 0) {
            // The filter is appended as given, after the range conditions.
            q += "\nAND " + filter;
        }
        return q;
    }

    /**
     * Drops the table if it exists.
     * @param tableName   qualified table name
     */
    @SneakyThrows
    public void dropTable(String tableName) {
        // Create schema-qualified statement
        Statement stmt = connection.createStatement();
        try {
            boolean tableExists = false;
            // The parts are lower-cased for the metadata lookup, while expSplit keeps the name's
            // own case.
            String[] split = splitTableName(tableName);
            String[] expSplit = tableName.split("\\.");
            DatabaseMetaData m = connection.getMetaData();
            {
                String types[] = {"TABLE"};
                // getTables takes patterns in which '_' and '%' are wildcards, so each hit is
                // checked against the dotted name, ignoring case, before the table counts as
                // existing.
                ResultSet rs = m.getTables(split[0], split[1], split[2], types);
                while (rs.next()) {
                    String sch = rs.getString("TABLE_SCHEM");
                    String tab = rs.getString("TABLE_NAME");
                    if (sch.equalsIgnoreCase(expSplit[0]) && tab.equalsIgnoreCase(expSplit[1])) {
                        tableExists = true;
                        break;
                    }
                }
                rs.close();
                if (tableExists) {
                    Log.debugLog("LDR", "RSL389", "Dropping table " + tableName);
                    lastSql = "DROP TABLE " + tableName;
                    stmt.executeUpdate(lastSql);
                    Log.debugLog("LDR", "RSL389", "Dropped table " + tableName);
                } else {
                    Log.debugLog("LDR", "RSL389", "Table exists " + tableName);
                }
            }
        } catch (SQLException se) {
            // Log and ignore SQL errors
            Log.log(1, "Info(RL797): Drop " + tableName + " caused " + se);
        } finally {
            // The statement is closed whether the drop ran or failed; SQL errors above are logged
            // at level 1 and do not reach the caller.
            stmt.close();
        }
    }

    /**
     * Defines list of columns for output files and expressions for unloading.
     * History, hash and flag columns are skipped.
     * @param tableName   table to get columns
     * @param job         load job
     */
    public void loadColumns(String tableName, DataFileWriter job) {
        // Set up column arrays
        this.columnNames = new ArrayList();
        this.columnExprs = new ArrayList();
        for (Column col : describeTable(tableName).columns) {
            // The configured column names were lower-cased when the fields were set, so each
            // column name is lower-cased before comparing; a matching column is left out of both
            // lists.
            if (!col.name.toLowerCase().equals(this.srcDateCol) && !col.name.toLowerCase().equals(this.histStartCol)
                    && !col.name.toLowerCase().equals(this.histEndCol)
                    && !col.name.toLowerCase().equals(this.histIdStartCol)
                    && !col.name.toLowerCase().equals(this.histIdEndCol)
                    && !col.name.toLowerCase().equals(PKEY_HASH_NAME)
                    && !col.name.toLowerCase().equals(REC_HASH_NAME)
                    && !col.name.toLowerCase().equals(CURR_FLAG_NAME)) {
                this.columnNames.add(col.name);
                // columnExprs receives one default expression per kept column, in the same order
                // as columnNames.
                this.columnExprs.add(defaultValue(col));
            }
        }
        // These removals use exact-case equals; each takes the expression at the same position
        // from columnExprs, so the two lists stay aligned.
        if (this.columnNames.contains(CHG_TYPE_COL))
            this.columnExprs.remove(this.columnNames.indexOf(CHG_TYPE_COL));
        this.columnNames.remove(CHG_TYPE_COL);
        if (this.columnNames.contains(SEQ_NO_COL))
            this.columnExprs.remove(this.columnNames.indexOf(SEQ_NO_COL));
        this.columnNames.remove(SEQ_NO_COL);

    }

    /**
     * This routine reads a table into column data
     */
    @SneakyThrows
    protected Table describeTable(String tableName) {
        // Read column definitions from database metadata
        Log.log(2, "Checking table " + tableName + "...");
        // The lower-cased parts serve as metadata patterns.
        String[] split = splitTableName(tableName);
        Table tab = new Table(tableName);
        {
            DatabaseMetaData m;
            m = this.connection.getMetaData();
            ResultSet rs = m.getColumns(split[0], split[1], split[2], null);
            while (rs.next()) {
                Column col = new Column();
                col.name = rs.getString("COLUMN_NAME");
                col.dataType = rs.getString("TYPE_NAME");
                col.length = rs.getInt("COLUMN_SIZE");
                col.colScale = rs.getInt("DECIMAL_DIGITS");
                tab.columns.add(col);
            }
            rs.close();

            // Fail if no columns were found
            if (tab.columns.size() == 0) {
                // No columns at all is treated as a missing table.
                throw new RuntimeException("Unable to get columns for table " + tableName);
            }

            // Return table
            return tab;
        }
    }

    /**
     * Text split table name into catalog, schema and table name (optional catalog name is null).
     * @param tableName full table name [catalog:]schema.tableName
     * @return tableName array [catalog, schema, tableName]
     */
    public String[] splitTableName(String tableName) {
        // Split the script into parts separated by the separator
        String[] split = NameUtil.splitName(tableName);
        String[] parts = new String[3];

        // Get the individual parts
        parts[0] = (split[0] == null) ? null : split[0].toLowerCase();
        // A name without '.' has a null schema from splitName, so this line throws
        // NullPointerException; names must carry a schema.
        parts[1] = split[1].toLowerCase();
        parts[2] = split[2].toLowerCase();

        // Return parts
        return parts;
    }

    protected String toDate(String col) {
        StringBuilder sb = new StringBuilder();
        // toDate("'abcd'") gives "TO_DATE('abcd-01-01','YYYY-MM-DD')" after padding.
        sb.append("TO_DATE(").append(quoteLiteral(col)).append(",'YYYY-MM-DD')");
        return sb.toString();
    }

    protected String toChar(String col) {
        StringBuilder sb = new StringBuilder();
        // Quoted values are padded the same way as in toDate.
        sb.append("TO_CHAR(").append(quoteLiteral(col)).append(",'YYYY-MM-DD')");
        return sb.toString();
    }

    /**
     * Pads a quoted partial date literal to the full YYYY-MM-DD form.
     * Unquoted values are returned unchanged.
     * @param value   value to pad
     * @return    padded value
     */
    public String quoteLiteral(String value) {
        if (!value.startsWith("'")) {
            return value;
        } else {
            // The inner text is completed from "0000-01-01" starting at its own length, so
            // "'abcd'" becomes "'abcd-01-01'" and a ten-character inner value is kept as is. Inner
            // text longer than ten characters throws StringIndexOutOfBoundsException.
            return "'" + value.substring(1, value.length() - 1) + "0000-01-01".substring(value.length() - 2) + "'";
        }
    }

    /**
     * Splits a spool line on each '|' that no backslash escapes. Escapes stay in the fields, and
     * trailing empty fields are kept, so "a|b\|c|" gives "a", "b\|c" and "".
     * @param line   spool line
     * @return fields
     */
    public static String[] parse(String line) {
        List fields = new ArrayList();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                field.append(c).append(line.charAt(++i));
            } else if (c == '|') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return (String[]) fields.toArray(new String[fields.size()]);
    }

    /**
     * Splits a spool line into its unescaped field values.
     * @param line   spool line
     * @return field values
     */
    public static String[] parseLine(String line) {
        String[] fields = parse(line);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = DataFileWriter.unescape(fields[i]);
        }
        return fields;
    }

    /**
     * Label of the slice from lo to hi, used in task results and in the slice catalog.
     * @param lo   lower bound, included
     * @param hi   upper bound, excluded
     * @return slice label
     */
    public static String formatRange(String lo, String hi) {
        return lo + " - " + hi;
    }

    /**
     * Returns JDBC driver class defined for the type. Only relevant for
     * JDBC-based loaders.
     * @return driver class name
     */
    public abstract String getDriverClass();

    /**
     * Returns connection URL for target database
     * @return database connection URL
     */
    public abstract String getUrl();

    /**
     * Returns appropriate default value based on column type
     * @param col    column
     * @return value to substitute
     */
    protected abstract String defaultValue(Column col);

}
