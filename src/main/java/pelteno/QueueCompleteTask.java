/*
 * Counts the rows of one unit of a table on both sides so they can be compared. The unit is a
 * partition, one slice between two boundaries, or the whole table. loadSource counts on the source
 * and keeps the schema and slice data type. writeDest passes those to a loader to count the same
 * rows at the destination, so loadSource must run first. finishResult saves both counts and their
 * timings under the slice name. getKey, toString and getSliceName check the partition first, then
 * the number of boundaries, the same way the count methods choose their path.
 */
package pelteno;

public class QueueCompleteTask extends Task
{
	String sliceCol;

	String primaryKey;

	String query;

	String partition = null;

	String partitionName = null;

	/**
	 * Slice i spans sliceValues[i] to sliceValues[i + 1], so sliceIndex must be at most length -
	 * 2. For example, {"A","M","Z"} gives two slices, and index 1 is M to Z.
	 */
	String[] sliceValues;

	Table schema;

	/**
	 * TYPE_CHAR holds until loadSource reads the extractor's slice type.
	 */
	ColumnType dataType = ColumnType.TYPE_CHAR;
	
	/**
	 *  constructor for non-partition extracts
	 */
	public QueueCompleteTask(String table, String sliceCol, String primaryKey, String query, String[] sliceValues, int sliceIndex, int sliceCount)
	{
		this.table = table;
		this.primaryKey = primaryKey;
		this.sliceCol = sliceCol;
		this.query = query;
		this.sliceValues = sliceValues;
		this.sliceIndex = sliceIndex;
		this.sliceCount = sliceCount;
	}

	/**
	 *  constructor for partition extracts
	 */
	public QueueCompleteTask(String table, String primaryKey, String query, String partition, String partitionName, int sliceIndex, int sliceCount)
	{
		this.table = table;
		this.primaryKey = primaryKey;
		this.query = query;
		this.partition = partition;
		// An empty partition is turned into null so that both forms take the non-partition path,
		// which then runs on the whole table (no slice limits).
		if (this.partition != null && this.partition.length() == 0)
			this.partition = null;
		// A non-empty partition leaves sliceValues null. finishResult checks for null, and the
		// other methods test the partition before they touch the array.
		if (this.partition == null)
			this.sliceValues = new String[0];
		this.partitionName = partitionName;
		this.sliceIndex = sliceIndex;
		this.sliceCount = sliceCount;
	}

	@Override
	public String loadSource(TaskScheduler context)
	{
		this.context = context;
		try
		{
			SqlDialect extractor = SqlDialect.createExtractor(runId);
			sourceStage = extractor;
			srcStartMs = System.currentTimeMillis();
			// Partition first, then with at most one boundary the whole table, then the slice at
			// sliceIndex, which needs a slice column.
			if (partition != null && partition.length() != 0)
				extractor.countRowsInRange(table, primaryKey, query, partition, partitionName);
			else  if (sliceValues.length <= 1)      //  no slice limits
				extractor.countRowsInSlice(table, primaryKey, null, null, null, query);
			else  if (sliceCol != null && sliceCol.length() != 0)    //  count rows of the slice matching the where clause
				extractor.countRowsInSlice(table, primaryKey, sliceCol, sliceValues[sliceIndex], sliceValues[sliceIndex + 1], query);
			else
				throw new Exception("Slice limits specified but no slice column defined");
			dataType = extractor.getSliceType();
			recordCount = extractor.getCount();
			srcEndMs = System.currentTimeMillis();
			srcDurationMs = srcEndMs - srcStartMs;
			schema = extractor.getTable();
			// recordCount and srcRecordCount both hold the source count.
			srcRecordCount = recordCount;
		}
		catch (ConnectionException e)
		{
			// The assignment both records the message and returns it.
			return errorMessage = "Task cancelled";
		}
		catch (Exception err)
		{
			Log.log(0, "Error(QCT074): Error processing " + table + " - "
				+ (err.getMessage() == null || err.getMessage().length() == 0 ? err.toString() : err.getMessage()));
			errorMessage = err.toString();
			return errorMessage;
		}
		return null;
	}

	/**
	 * Count the records in the destination slice.
	 */
	@Override
	public String writeDest(TaskScheduler context)
	{
		this.context = context;

		if (partition != null && partition.length() != 0)
		{
			try
			{
				BaseLoader2 loader = BaseLoader2.createLoader(runId);
				dstStartMs = System.currentTimeMillis();
				loader.prepare(schema, table, primaryKey, partitionName);
				dstRecords = loader.getCount();
				dstEndMs = System.currentTimeMillis();
				dstDurationMs = dstEndMs - srcStartMs;
			}
			catch (ConnectionException e)
			{
				return "Task cancelled";
			}
			catch (TaskException err)
			{
				// EMR_NEW_TABLE is counted as an empty destination: zero rows, and the step
				// succeeds.
				if (err.getErrorCode() == TaskErrorCode.EMR_NEW_TABLE)
				{
					dstRecords = 0;
					dstDurationMs = System.currentTimeMillis() - srcStartMs;
					return null;
				}
				// Destination failures are kept in description, not errorMessage.
				return description = err.toString();
			}
			catch (Exception err)
			{
				return description = err.toString();
			}
		}
		else
		{
			try
			{
				BaseLoader2 loader = BaseLoader2.createLoader(runId);
				destStage = loader;
				dstStartMs = System.currentTimeMillis();
				// The loader gets the whole boundary array and the index, not the two bounds.
				loader.countRows(schema, table, primaryKey, sliceCol, sliceValues, sliceIndex, query, dataType);
				dstRecords = loader.getCount();
				dstEndMs = System.currentTimeMillis();
				dstDurationMs = dstEndMs - srcStartMs;
			}
			catch (ConnectionException e)
			{
				return "Task cancelled";
			}
			catch (TaskException err)
			{
				return description = err.toString();
			}
			catch (Exception err)
			{
				return description = err.toString();
			}
		}
		return null;
	}

	@Override
	public String finishResult()
	{
		// Whole-table and partition results are saved without bounds, under the partition name or
		// "Full Table".
		if (sliceValues == null || sliceValues.length <= 1)
			Settings.getTaskStore().saveSliceResult(table, getType(), partitionName == null ? "Full Table" : partitionName, null, null,
				new Object[]{"srcRecords", recordCount, "dstRecords", dstRecords, "srcRunTime", formatTimestamp(srcStartMs),
				"srcEndTime", formatTimestamp(srcEndMs), "srcDuration", srcDurationMs, "dstRunTime", formatTimestamp(dstStartMs),
				"dstEndTime", formatTimestamp(dstEndMs), "dstDuration", dstDurationMs});
		else
			Settings.getTaskStore().saveSliceResult(table, getType(), getSliceName(), sliceValues[sliceIndex], sliceValues[sliceIndex + 1],
				new Object[]{"srcRecords", recordCount, "dstRecords", dstRecords, "srcRunTime", formatTimestamp(srcStartMs),
				"srcEndTime", formatTimestamp(srcEndMs), "srcDuration", srcDurationMs, "dstRunTime", formatTimestamp(dstStartMs),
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

	@Override
	public String toString()
	{
		if (partition != null && partition.length() != 0)
			return "Task:" + getType() + ",tab=" + table + ",partition=" + partition;
		else if (sliceValues.length <= 1)
			return "Task:" + getType() + ",tab=" + table + ",No slices";
		else
			return "Task:" + getType() + ",tab=" + table + ",sliceCol=" + sliceCol + "," + sliceValues[sliceIndex] + "->" + sliceValues[sliceIndex + 1];
	}

	@Override
	public String getSliceName()
	{
		if (partition != null && partition.length() != 0)
			return partitionName;
		if (sliceValues.length <= 1)
			return "Full Table";
		// The name is the range text built from the slice's lower and upper bounds.
		return BaseLoader.formatRange(sliceValues[sliceIndex], sliceValues[sliceIndex + 1]);
	}
}
