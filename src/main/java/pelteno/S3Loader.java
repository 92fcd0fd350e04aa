/*
 * Moves a finished data file without any database connection. loadBatch uploads the file with
 * FileUtil.uploadFile, deletes the local copy and sets maxSeq to -2, while the connection
 * accessors return null and countRows does nothing. The constructor reads the source-date and
 * history column names from the settings once, lower-cased, and hist_start falls back to src_date.
 * Partition requests are refused with TaskException.
 */
package pelteno;

import java.io.File;
import java.sql.Connection;
import java.util.List;

public class S3Loader extends BaseLoader2
{
    /**
     * 300000 ms is five minutes.
     */
    public final static long TIMEOUT_MS = 300000L;
    /**
     * These parameter keys are the same literal strings SnowflakeLoader2 uses to read its params
     * map.
     */
    public static final String HOST_KEY3 = "host";
    public static final String PORT_KEY3 = "port";
    public static final String DB_KEY3 = "db";
    public static final String UID_KEY3 = "uid";
    public static final String PWD_KEY3 = "pwd";
    public static final String ACC_KEY3 = "acc";
    public static final String WH_KEY3 = "wh";
    static String PKEY_HASH_COLUMN = "pkey_hash";
    static String REC_HASH_COLUMN = "rec_hash";
    static String CURR_FLAG_COLUMN = "curr_flag";
    protected List columnNames;
    protected List columnExprs;
    protected String srcDateColumn;
    protected String histStartColumn;
    protected String histEndColumn;
    protected String endDateValue;
    protected String histIdStartColumn;
    protected String histIdEndColumn;
    protected String endIdValue;

    public S3Loader() {
        this.srcDateColumn = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, "src_date", "").toLowerCase();
        this.histStartColumn = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, "hist_start", "").toLowerCase();
        if (this.histStartColumn.length() == 0) {
            // An empty hist_start setting makes the source date column serve as the history start
            // column as well.
            this.histStartColumn = this.srcDateColumn;
        }
        this.histEndColumn = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, "hist_end", "").toLowerCase();
        // end_date has no default and may stay null; the other settings default to an empty
        // string, or to 9999999999 for end_id.
        this.endDateValue = Log.getSettings().getStringOrNull(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, "end_date");
        this.histIdStartColumn = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, "hist_id_start", "").toLowerCase();
        this.histIdEndColumn = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, "hist_id_end", "").toLowerCase();
        this.endIdValue = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, "end_id", "9999999999");
    }

    public Connection openConnection() {
        // No JDBC connection is used; this method and the other connection accessors return null.
        return null;
    }

    public void closeConnection(Object connObj) {
    }

    public String driverClassName() {
        return null;
    }

    public String jdbcUrl() {
        return null;
    }

    public Object getConnectionHandle() {
        return null;
    }

    @Override
    public void countRows(final Table table, final String qualifiedName, final String primaryKey, final String sliceColumn, final String[] sliceValues, final int sliceIndex, final String query, final ColumnType columnType) {
    }

    @Override
    public void loadBatch(final Table table, final String qualifiedName, final String partValue, final String primaryKey, final String sliceColumn, final String[] sliceValues, final int sliceIndex, final String filePath, final String query, final ColumnType columnType) {
        // The partition check runs before the try block, so its TaskException is neither logged
        // nor wrapped.
        if (partValue != null) {
            throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Redshift");
        }
        try {
            this.count = 0L;
            final String fileName = this.buildTargetName(table.getQualifiedName());
            final DataFileWriter writer = new DataFileWriter(Log.getSettings(), table.getQualifiedName(), partValue, fileName);
            // The file name is the last path segment: /tmp/out/orders.csv gives orders.csv.
            writer.setFileName(filePath.substring(filePath.lastIndexOf("/") + 1));
            FileUtil.uploadFile(this.getSettings(), this.getEnvMap(), writer);
            // After the upload, the local copy of the file is deleted.
            final File localFile = new File(writer.getFilePath());
            if (!localFile.delete()) {
            }
            // maxSeq changes only when the upload and the delete get through without an exception.
            this.maxSeq = -2L;
        }
        catch (Exception ex) {
            // Failures are logged, their message is kept in lastError, and they are rethrown as
            // UNKNOWN_ERROR.
            Log.log(0, "Error(RDT319): Error " + ex);
            Log.logException(ex);
            this.lastError = ex.getMessage();
            throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, this.lastError, ex);
        }
    }

    public String getBucketName(final String[] tableNameParts) {
        // The first part of the split table name serves as the bucket name.
        return tableNameParts[0];
    }

    @Override
    public void prepare(final Table table, final String qualifiedName, final String primaryKey, final String partition) {
        // This always throws, so any call to prepare on this loader fails.
        throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Redshift");
    }

    public void rejectPartitions(final Table table, final String partitionField, final String partitionId, final String database) {
        throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Redshift");
    }

    protected String getDbName() {
        return "S3";
    }
}
