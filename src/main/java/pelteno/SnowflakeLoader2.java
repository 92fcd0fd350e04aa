/*
 * Loads one batch into a Snowflake table through a staging table. loadBatch uploads the local data
 * file and deletes it locally, then connects and recreates a per-slice staging table shaped like
 * the target. It fills that table from the uploaded file with copyIntoTable, inserts only rows
 * whose primary key the target lacks, drops the staging table and, unless debugging or keep_files
 * is Y, deletes the uploaded file. The connection field holds the connection for one loadBatch
 * call and is closed in its finally block. Checked JDBC exceptions pass on unchecked through
 * sneakyThrow.
 */
package pelteno;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class SnowflakeLoader2 extends JdbcTableLoader
{
    private static final boolean ENABLED = false;
    public static final String ACC_KEY = "acc";
    public static final String WH_KEY = "wh";

    @Override
    public String getDriverClass() {
        return "net.snowflake.client.jdbc.SnowflakeDriver";
    }

    @Override
    public String getUrl() {
        // The URL names only the host; the database is passed as the db property and set again as
        // the catalog after connecting.
        return "jdbc:snowflake://" + this.params.get("host") + "/";
    }

    public String getDatabaseName() {
        // The db parameter must be present. Its value is upper-cased, so sales becomes SALES, and
        // this name also serves as schema prefix and bucket name.
        return ((String) this.params.get("db")).toUpperCase();
    }

    @Override
    public Connection openConnection() {
        try {
            // Loading the driver class by name registers it with DriverManager; a missing driver
            // becomes an Exception whose message names the class.
            try {
                Class.forName(this.getDriverClass());
            }
            catch (ClassNotFoundException ec) {
                throw new Exception("Driver not found for " + ec.getMessage());
            }
            // User, password, account, warehouse and database come from the params map under uid,
            // pwd, acc, wh and db.
            final Properties props = new Properties();
            props.put("user", this.params.get("uid"));
            props.put("password", this.params.get("pwd"));
            props.put("account", this.params.get("acc"));
            props.put("warehouse", this.params.get("wh"));
            props.put("APPLICATION", "ExampleApp_Loader");
            props.put("db", this.params.get("db"));
            return DriverManager.getConnection(this.getUrl(), props);
        }
        catch (Throwable t) {
            // Any failure, SQLException included, reaches the caller as the same object, without
            // wrapping.
            throw sneakyThrow(t);
        }
    }

    @Override
    protected String getSchemaPrefix() {
        return this.getDatabaseName();
    }

    public String getBucketName(final String[] tableNameParts) {
        return this.getDatabaseName();
    }

    @Override
    public void loadBatch(final Table table, final String tableName, final String partValue, final String keyName, final String sliceCol, final String[] sliceValues, final int sliceIndex, final String filePath, final String filter, final ColumnType sliceType) {
        if (partValue != null) {
            throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Snowflake");
        }
        try {
            this.count = 0L;
            // The dir setting is the folder prefix used at the end to delete the uploaded file as
            // dir/fileName.
            final String bucket = this.getSetting("dir");
            final String origTableName = this.buildTargetName(table.getQualifiedName());
            final DataFileWriter writer = new DataFileWriter(Log.getSettings(), table.getQualifiedName(), partValue, origTableName);
            final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            writer.setFileName(fileName);
            // The file is uploaded and its local copy deleted before any connection opens; the
            // COPY below reads the uploaded file through the stage.
            FileUtil.uploadFile(this.getSettings(), this.getEnvMap(), writer);
            final File localFile = new File(writer.getFilePath());
            localFile.delete();
            try {
                this.connection = (Connection)this.connectWithRetry();
                // setCatalog selects the upper-cased database for the statements below.
                this.connection.setCatalog(this.getDatabaseName());
            }
            catch (ConnectionException ce) {
                // The outer catch wraps both of these again as UNKNOWN_ERROR, so they reach the
                // caller as its cause.
                throw ce;
            }
            catch (Exception ex) {
                throw new TaskException(TaskErrorCode.CONNECTION_ERROR, "Error creating connection", ex);
            }
            // The file is copied into an STX_ staging table, then rows with new keys are merged into the target
            // One staging table per sliceIndex. For example, table ORDERS with sliceIndex 2 gives
            // STX_ORDERS_2.
            final String stagingTable = "STX_" + writer.getTableName() + "_" + sliceIndex;
            final String fullTableName = writer.getDatabaseName() + "." + stagingTable;
            // Dropped first so a table left by an earlier run with the same sliceIndex does not block
            // the CREATE.
            this.dropTable(fullTableName);
            this.loadColumns(origTableName, writer);
            final Statement stmnt = this.connection.createStatement();
            // The staging table holds an op_ column set to 'X', the columns in this.columnNames,
            // the source date column when the table is source-dated, and a seq_no_ column of
            // 9999999999. It is created by CREATE TABLE AS SELECT from the target table with
            // getFalseWhereClause appended, and getPrimaryKeyExpr contributes an empty string.
            this.lastSql = "CREATE TABLE " + fullTableName + "\n" + this.getPrimaryKeyExpr(writer.getPrimaryKey()) + " AS\nSELECT 'X' op_,\n" + NameUtil.joinWithTemplate(this.columnNames, "%", ",") + (Log.isSourceDated(table) ? ("," + this.srcDateCol + "\n") : "") + ",9999999999 AS " + "seq_no_" + "\nFROM " + writer.getDatabaseName() + "." + writer.getTableName() + "\n" + this.getFalseWhereClause();
            stmnt.executeUpdate(this.lastSql);
            stmnt.close();
            // copyIntoTable returns 0 or throws, so in practice only the success path gets past
            // this check.
            int result = this.copyIntoTable(writer.getDatabaseName(), stagingTable, fileName);
            Log.log(3, "Loaded data for " + writer.getQualifiedName());
            if (result != 0) {
                throw new RuntimeException("Copy command failed");
            }
            if (result == 0) {
                final Statement stmnt2 = this.connection.createStatement();
                final String pkey = writer.getPrimaryKey();
                // Without a primary key the join below cannot be built, so the load stops here.
                if (pkey == null) {
                    throw new TaskException(TaskErrorCode.PRIMARY_KEY_NOT_FOUND, "Primary key not found");
                }
                // Only the first key column is tested for NULL: with key id,region that is b.id.
                final String[] pkeyParts = pkey.split(",");
                if (writer.isCompressed()) {
                    // The LEFT OUTER JOIN on the key, together with the IS NULL test, keeps only
                    // staging rows with no matching target row, so keys already in the target are
                    // not inserted again. A compressed writer also gets the source date column and
                    // endDate as a literal.
                    this.lastSql = "INSERT INTO " + writer.getDatabaseName() + "." + writer.getTableName() + "\nSELECT " + NameUtil.joinWithTemplate(this.columnNames, "a.%", ",") + ",a." + this.srcDateCol + ",'" + this.endDate + "'\nFROM " + fullTableName + " a\nLEFT OUTER JOIN " + writer.getDatabaseName() + "." + writer.getTableName() + " b\n\tON  " + NameUtil.expandTokens(pkey, "a.% = b.%", "\n\tAND ") + "\nWHERE b." + pkeyParts[0] + " IS NULL";
                }
                else {
                    this.lastSql = "INSERT INTO " + writer.getDatabaseName() + "." + writer.getTableName() + "\nSELECT " + NameUtil.joinWithTemplate(this.columnNames, "a.%", ",") + "\nFROM " + fullTableName + " a\nLEFT OUTER JOIN " + writer.getDatabaseName() + "." + writer.getTableName() + " b\n\tON  " + NameUtil.expandTokens(pkey, "a.% = b.%", "\n\tAND ") + "\nWHERE b." + pkeyParts[0] + " IS NULL";
                }
                // count and minSeq take the number of inserted rows. The staging table is dropped
                // before countRows runs, and maxSeq then takes whatever count holds afterwards.
                this.count = stmnt2.executeUpdate(this.lastSql);
                this.minSeq = this.count;
                stmnt2.close();
                this.dropTable(fullTableName);
                this.countRows(table, tableName, keyName, sliceCol, sliceValues, sliceIndex, filter, sliceType);
                this.maxSeq = this.count;
            }
            if (result == 0) {
                // The local file is deleted again unless Log.isDebug is true.
                if (!Log.isDebug()) {
                    writer.deleteFile();
                }
                // Uploaded files are removed only when not debugging and keep_files is not Y; any
                // other value, the default N included, deletes them.
                final String keepFiles = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, ConfigKeys.KEEP_FILES, "N");
                if (!Log.isDebug() && !keepFiles.equals("Y")) {
                    String s3Name = null;
                    int s3Try = 0;
                    // There are up to three delete attempts. Each failure is logged and retried, a
                    // success ends the loop, and after the third failure the method goes on
                    // without throwing.
                    while (s3Try < 3) {
                        s3Name = bucket + "/" + fileName;
                        try {
                            FileUtil.deleteFile(this.getSettings(), this.getEnvMap(), s3Name);
                            s3Name = null;
                            break;
                        }
                        catch (Exception e) {
                            ++s3Try;
                            Log.log(0, "Error(RDT312): S3 error " + e);
                            continue;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Every exception from the steps above, TaskExceptions included, is printed, stored in
            // lastError and rethrown as UNKNOWN_ERROR with the original as its cause.
            Log.log(0, "Error(SDT319): Error " + e);
            e.printStackTrace();
            this.lastError = e.getMessage();
            throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, this.lastError, e);
        }
        finally {
            // The connection is closed on success and failure alike, and the field is reset to
            // null. A close error is only logged, so it cannot replace an exception already being
            // thrown.
            if (this.connection != null) {
                try {
                    this.closeConnection(this.connection);
                    this.connection = null;
                }
                catch (Exception e) {
                    Log.log(0, "Error(RDT090): Error " + e);
                }
            }
        }
    }

    /**
     * The schema, upper-cased, holds the file format, the stage and
     * destTable. The method returns 0 on success and throws otherwise.
     */
    protected int copyIntoTable(final String schema, final String destTable, final String fileName) {
        try {
            final String database = (String) this.params.get("db");
            // The schema name is upper-cased for every object created here; the database name is
            // used as given.
            final String shortSchema = schema.toUpperCase();
            Statement stmnt = null;
            try {
                final ConnectionConfig awsConfig = Log.newS3ConfigProvider().getS3Config();
                // Each table gets its own object names: schema sales and table STX_ORDERS_2 give
                // SALES.FF_STX_ORDERS_2 for the file format and SALES.SN_STX_ORDERS_2 for the
                // stage.
                final String fileFormatName = shortSchema + ".FF_" + destTable;
                String stageName = shortSchema + ".SN_" + destTable;
                stmnt = this.connection.createStatement();
                // CREATE or replace redefines the format on each run: pipe-separated fields, no
                // header row, empty fields loaded as NULL, and an error for a row with the wrong
                // number of columns.
                this.lastSql = "CREATE or replace FILE FORMAT " + fileFormatName + " TYPE = 'CSV' COMPRESSION = 'AUTO' FIELD_DELIMITER = '|' RECORD_DELIMITER = '\\n' SKIP_HEADER = 0 FIELD_OPTIONALLY_ENCLOSED_BY = NONE TRIM_SPACE = FALSE ERROR_ON_COLUMN_COUNT_MISMATCH = TRUE ESCAPE = 'NONE' ESCAPE_UNENCLOSED_FIELD = '\\134' DATE_FORMAT = 'AUTO' TIMESTAMP_FORMAT = 'AUTO' EMPTY_FIELD_AS_NULL = TRUE";
                // These statements return a status row, and its first column is logged.
                ResultSet rs = stmnt.executeQuery(this.lastSql);
                if (rs.next()) {
                    Log.log(3, "Info(SFL641): " + rs.getString(1));
                }
                rs.close();
                final String s3Bucket = this.getSetting("bucket");
                final String s3folder = this.getSetting("dir");
                // With an instance role, the stage authenticates through a role ARN resolved from
                // the iam_role setting, which must be non-empty.
                if (awsConfig.useInstanceRole) {
                    final String iamRole = this.getSetting("iam_role");
                    if (iamRole == null || iamRole.length() == 0) {
                        throw new RuntimeException("IAM Role not specified for Redshift (needed for IAM access)");
                    }
                    final String roleArn = this.resolveRoleArn(iamRole);
                    this.lastSql = "CREATE or replace STAGE " + stageName + " URL = 's3://" + s3Bucket + "' CREDENTIALS = (AWS_ROLE = '" + roleArn + "')";
                }
                else {
                    // With access keys, the per-table stage name is replaced by the
                    // database-qualified INGEST_STG name of the schema.
                    stageName = database + "." + shortSchema + ".INGEST_STG";
                    this.lastSql = "CREATE or replace STAGE " + stageName + " URL = 's3://" + s3Bucket + "' CREDENTIALS = (AWS_KEY_ID = '" + awsConfig.accessKey + "' AWS_SECRET_KEY = '" + awsConfig.secretKey + "')";
                }
                ResultSet rs1 = stmnt.executeQuery(this.lastSql);
                if (rs1.next()) {
                    Log.log(3, "Info(SFL641): " + rs1.getString(1));
                }
                rs1.close();
                // The file is read from @stage/dir/fileName. ON_ERROR = 'ABORT_STATEMENT' makes
                // one bad row fail the whole copy, force = true loads the file even if it was
                // loaded before, and PURGE = false leaves it in the bucket.
                this.lastSql = "COPY INTO " + database + "." + shortSchema + "." + destTable + " FROM '@" + stageName + "/" + s3folder + "/" + fileName + "' FILE_FORMAT = \"" + fileFormatName + "\" ON_ERROR = 'ABORT_STATEMENT' PURGE = false force = true";
                ResultSet rs2 = stmnt.executeQuery(this.lastSql);
                if (rs2.next()) {
                    // The COPY result row gives the loaded row count in its rows_loaded column.
                    Log.log(3, "Info(SFL643): " + rs2.getString("rows_loaded") + " records loaded");
                }
                rs2.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // Errors are printed and rethrown; the finally block closes the statement, but the
                // connection stays open for loadBatch to use and close.
                throw ex;
            }
            finally {
                if (stmnt != null) {
                    stmnt.close();
                }
                Log.log(4, "Disconnected LDR (" + this.connection + ")");
            }
            // Reached only when every statement succeeded.
            return 0;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public String[] splitTableName(final String tableName) {
        final String[] names = NameUtil.splitName(tableName);
        // The first part is always the upper-cased database name, whatever the input's first part.
        // The other two parts are upper-cased, and underscores in the second get a backslash, so
        // ORDER_ITEMS becomes ORDER\_ITEMS.
        final String[] sNames = { this.getSchemaPrefix().toUpperCase(), names[1].toUpperCase(), null };
        if (sNames[1] != null && sNames[1].contains("_")) {
            sNames[1] = sNames[1].replaceAll("_", "\\\\_");
        }
        sNames[2] = names[2].toUpperCase();
        return sNames;
    }

    @Override
    protected String getPrimaryKeyExpr(final String pkey) {
        // Every branch returns an empty string, so the CREATE TABLE in loadBatch never gets a key
        // clause.
        if (pkey == null) {
            return "";
        }
        if (pkey.indexOf(",") == -1) {
            return "";
        }
        return "";
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is; the
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
