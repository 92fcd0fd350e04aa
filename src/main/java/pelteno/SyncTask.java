/*
 * Copies one unit of a table from source to destination through a CSV spool file. The unit is a
 * partition, one slice between two boundaries, or the whole table. loadSource extracts rows into
 * ./spool/<runId>.dat and keeps the schema, slice type, writer and file name. writeDest loads that
 * file with a loader, so it depends on loadSource having run. finishResult saves the counts and
 * timings under the slice name. The constructors put the table name in front of runId, which names
 * the spool file.
 */
package pelteno;

public class SyncTask extends Task
{
	/**
	 * A relative path, resolved against the process working directory.
	 */
	public static final String SPOOL_DIR = "./spool";

	String sliceCol;

	String[] sliceValues;

	String partition = null;

	String partitionName = null;

	String sliceLabel;

	String query;

	String primaryKey;

	Table schema;

	CsvFileWriter spoolWriter;

	String fileName;

	/**
	 * The count returned by extraction; it becomes srcRecordCount and the progress record count.
	 */
	long loadedCount;

	ColumnType dataType = ColumnType.TYPE_CHAR;

	/**
	 * constructor for non-partition extracts
	 */
	public SyncTask(String table, String sliceCol, String primaryKey, String query, String[] sliceValues, int sliceIndex, int sliceCount)
	{
		this.table = table;
		this.sliceCol = sliceCol;
		this.query = query;
		this.primaryKey = primaryKey;
		this.sliceValues = sliceValues;
		this.sliceIndex = sliceIndex;
		this.sliceCount = sliceCount;
		if (this.table.startsWith("default:") && runId.length() > 12)
		{
			// Drops the 8-character "default:" prefix from the table and the first 9 characters of
			// runId.
			runId = this.table.substring(8) + "_" + runId.substring(9);
		}
		else
		{
			runId = this.table + "_" + runId;
			// Only the first colon is replaced: table "sales:orders" with runId R gives
			// "sales_orders_R".
			int pos = runId.indexOf(":");	//  replace the schema separator; the id is used in the spool file name
			if (pos != -1)
				runId = runId.substring(0, pos) + "_" + runId.substring(pos + 1);
		}
	}

	/** constructor for partition extracts */
	public SyncTask(String table, String primaryKey, String query, String partition, String partitionName, int sliceIndex, int sliceCount)
	{
		this.table = table;
		this.primaryKey = primaryKey;
		this.query = query;
		this.partition = partition;
		// An empty partition is turned into null so that both forms take the non-partition path,
		// which then runs on the whole table (no slice limits).
		if (this.partition != null && this.partition.length() == 0)
			this.partition = null;
		if (this.partition == null)
			this.sliceValues = new String[0];
		this.partitionName = partitionName;
		this.sliceIndex = sliceIndex;
		this.sliceCount = sliceCount;
		// Here the table is used as given, colon included.
		this.runId = this.table + "_" + runId;
	}

	/**
	 *  Extract records from the source database loading them into a Csv spool file.
	 */
	@Override
	public String loadSource(TaskScheduler context)
	{
		String[] parts ;
		this.context = context;
		parts = NameUtil.splitName(table);
		if (parts[0] == null)
			parts[0] = "default";
		// For example, runId sales_orders_R gives ./spool/sales_orders_R.dat.
		fileName  = SPOOL_DIR + "/" + runId + ".dat";
		try
		{
			SqlDialect extractor = SqlDialect.createExtractor(runId);
			sourceStage = extractor;
			srcStartMs = System.currentTimeMillis();
			// The writer is opened before extraction so the extractor can write rows into it.
			spoolWriter = new CsvFileWriter(table, fileName);
			if (partition == null || partition.length() == 0)
			{
				if (sliceValues.length <= 1)			// no slice limits
					loadedCount = extractor.extractWithFilter(table, null, null, null, query, spoolWriter);
				else  									// extract content of slices
					loadedCount = extractor.extractWithFilter(table, sliceCol, sliceValues[sliceIndex],
						sliceValues[sliceIndex + 1], query, spoolWriter);
			}
			else
				loadedCount = extractor.extractAll(table, partition, partitionName, query, spoolWriter);
			srcEndMs = System.currentTimeMillis();
			dataType = extractor.getSliceType();
			srcDurationMs = srcEndMs - srcStartMs;
			srcRecordCount = loadedCount;
			// recordCount is the extractor's rows written, which finishResult saves;
			// srcRecordCount keeps the returned count.
			recordCount = extractor.getRowsWritten();
			schema = extractor.getTable();
			ProgressState.setRecordCount(loadedCount);
		}
		catch (ConnectionException e)
		{
			// A cancelled connection is returned without logging.
			return "Task cancelled";
		}
		catch (Exception err)
		{
			Log.log(0, "Error(ELT082): Error " + err);
			err.printStackTrace();
			return err.toString();
		}
		return null;
	}

	/**
	 *  Load the contents of the Csv spool file into the destination database.
	 */
	@Override
	public String writeDest(TaskScheduler context)
	{
		this.context = context;

		try
		{
			BaseLoader2 loader = BaseLoader2.createLoader(runId);
			destStage = loader;
			dstStartMs = System.currentTimeMillis();
			if (partition == null || partition.length() == 0)
			{
				// For the whole table, the slice column and bounds are null. For a slice, the full
				// boundary array and index are passed. For a partition, the partition name and
				// index 0 are passed.
				if (sliceValues.length <= 1)									// no slice limits
					loader.loadBatch(schema, table, null, primaryKey,null,
						null, sliceIndex, fileName, query, dataType);
				else   															// load content of slices
					loader.loadBatch(schema, table, null, primaryKey,
						sliceCol, sliceValues, sliceIndex, fileName, query, dataType);
			}
			else
				loader.loadBatch(schema, table, partitionName, primaryKey,
					null, null, 0, fileName, query, dataType);
			dstEndMs = System.currentTimeMillis();
			dstDurationMs = dstEndMs - srcStartMs;
			// dstRecordCount comes from the loader's minimum sequence and dstRecords from its
			// maximum.
			dstRecordCount = loader.getMinSeq();
			dstRecords = loader.getMaxSeq();
			// When the maximum is -2, the source's written count is used instead.
			if (dstRecords == -2L)
				dstRecords = recordCount;
			// spoolWriter is the writer that loadSource opened.
			ProgressState.setByteCount(spoolWriter.getBytes());
			return null;
		}
		catch (ConnectionException e)
		{
			return "Task cancelled";
		}
		catch (Exception err)
		{
			Log.log(0, "Error(ELT137): Error " + err);
			return err.toString();
		}
	}

	@Override
	public String finishResult()
	{
		// Partition and whole-table results are saved without bounds; getSliceName supplies the
		// partition name or "Full Table".
		if (sliceValues == null || sliceValues.length <= 1)
			Settings.getTaskStore().saveSliceResult(table, getType(), getSliceName(), null, null,
				new Object[]{"srcRecords", recordCount, "srcRunTime", formatTimestamp(srcStartMs),
				"srcEndTime", formatTimestamp(srcEndMs), "srcDuration", srcDurationMs,
				"dstRecords", dstRecords, "dstRunTime", formatTimestamp(dstStartMs),
				"dstEndTime", formatTimestamp(dstEndMs), "dstDuration", dstDurationMs});
		else
			Settings.getTaskStore().saveSliceResult(table, getType(), getSliceName(), sliceValues[sliceIndex], sliceValues[sliceIndex + 1],
				new Object[]{"srcRecords", recordCount, "srcRunTime", formatTimestamp(srcStartMs),
				"srcEndTime", formatTimestamp(srcEndMs), "srcDuration", srcDurationMs,
				"dstRecords", dstRecords, "dstRunTime", formatTimestamp(dstStartMs),
				"dstEndTime", formatTimestamp(dstEndMs), "dstDuration", dstDurationMs});
		return null;
	}

	@Override
	public String getKey()
	{
		if (partition != null && partition.length() != 0)
			return getType() + ":" + table + ":" + partitionName;
		if (sliceValues.length <= 1)
			return getType() + ":" + table + ":" + sliceCol + "::";
		// For table T, column C, boundaries {"A","M"} and index 0, this gives type:T:C:A:M.
		return getType() + ":" + table + ":" + sliceCol + ":" + sliceValues[sliceIndex] + ":" + sliceValues[sliceIndex + 1];
	}

	/**
	 *  Return the partition name or the range of the current slice.
	 */
	@Override
	public String getSliceName()
	{
		if (partition != null && partition.length() != 0)
			return partitionName;
		if (sliceValues.length <= 1)
			return "Full Table";
		return BaseLoader.formatRange(sliceValues[sliceIndex], sliceValues[sliceIndex + 1]);
	}
}
