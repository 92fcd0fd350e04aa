/*
 * Loads one batch into Redshift: it refuses partitioned loads, builds a data file writer with the
 * table definition, runs a RedshiftCopy on that writer, uploads the file and then cleans up the
 * copy.
 */
package pelteno;

public class RedshiftLoader extends S3Loader
{
    @Override
    public void loadBatch(final Table table, final String tableName, final String partValue, final String keyName, final String sliceCol, final String[] sliceValues, final int sliceIndex, final String filePath, final String filter, final ColumnType sliceType) {
        if (partValue != null) {
            throw new TaskException(TaskErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Redshift");
        }
        try {
            this.count = 0L;
            final String fileName = this.buildTargetName(table.getQualifiedName());
            final DataFileWriter writer = new DataFileWriter(Log.getSettings(), table.getQualifiedName(), partValue, fileName);
            writer.setTableDef(table);
            writer.setFileName(filePath.substring(filePath.lastIndexOf("/") + 1));
            // The copy runs before the upload, and cleanup runs after it; maxSeq becomes -2 only
            // when every step succeeds.
            final RedshiftCopy copy = new RedshiftCopy(writer);
            copy.execute();
            FileUtil.uploadFile(this.getSettings(), this.getEnvMap(), writer);
            copy.cleanup();
            this.maxSeq = -2L;
        }
        catch (Exception ex) {
            // Any failure in these steps is logged and rethrown as an UNKNOWN_ERROR TaskException,
            // with the original as its cause.
            Log.log(0, "Error(RDT319): Error " + ex);
            Log.logException(ex);
            this.lastError = ex.getMessage();
            throw new TaskException(TaskErrorCode.UNKNOWN_ERROR, this.lastError, ex);
        }
    }
}
