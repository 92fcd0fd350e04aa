/*
 * Gathers source-side statistics for one table: loadSource asks an extractor for the row count,
 * min and max values, the slice column and its type, and the average row size and time.
 * finishResult then writes these to the task store and stores the count in the table's config
 * entry. loadSource must succeed before finishResult, because finishResult only reads the fields
 * that loadSource fills. There is no destination step.
 */
package pelteno;

public class CountTask extends Task
{
	String		sliceColumn;

	String		sliceType;

	long		count;

	String		srcMin,
				srcMax;

	int			rowSize;

	long		srcTime1K;

	public CountTask(String table, String sliceColumn)
	{
		this.table = table;
		this.sliceColumn = sliceColumn;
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
			// collectTableStats runs first because every getter below reads what it gathered.
			extractor.collectTableStats(table);
			count = extractor.getCount();
			srcMin = extractor.getMinValue();
			srcMax = extractor.getMaxValue();
			// The extractor's slice column replaces the one given to the constructor.
			sliceColumn = extractor.getSliceColumn();
			sliceType = extractor.getSliceColumnType();
			rowSize = extractor.getAvgRowSize();
			srcTime1K = extractor.getAvgRowTime();
			srcEndMs = System.currentTimeMillis();
			srcDurationMs = srcEndMs - srcStartMs;
			return null;
		}
		catch (ConnectionException e)
		{
			// A cancelled connection is reported without logging.
			errorMessage = "Task cancelled";
		}
		catch (Exception e)
		{
			Log.log(0, "Error(CTH034): " + e);
			errorMessage = e.getMessage();
		}
		// Any non-null return is the failure text, and null means success.
		return errorMessage;
	}

	@Override
	public String writeDest(TaskScheduler context)
	{
		return null;
	}

	public boolean isSkippable()
	{
		return false;
	}

	@Override
	public String finishResult()
	{
		Settings.getTaskStore().saveTableStats(table, getType(), "srcCount", count, "srcRunTime", formatTimestamp(srcStartMs),
				"srcEndTime", formatTimestamp(srcEndMs), "srcDuration", srcDurationMs, "srcMin", srcMin, "srcMax", srcMax,
				"sliceCol", sliceColumn, "sliceType", sliceType, "srcRowSize", rowSize,
				"src1KTime", srcTime1K);

		ConfigKeys config = Settings.getXlConfig();
		// The count is stored as a string; config.save then persists the change.
		config.setValue(ConfigKeys.TABLE_ITEMS, table, "recCount", count +"");
		config.save();
		return null;
	}

	public boolean isSameAs(Task obj)
	{
		CountTask other = (CountTask)obj;
		if (!table.equals(other.table))
			return false;
		// Two slice columns match when both are null or both are equal strings.
		if ((sliceColumn == null && other.sliceColumn == null)
			|| (sliceColumn != null && other.sliceColumn != null && sliceColumn.equals(other.sliceColumn)))
			return true;
		return false;
	}

	@Override
	public String getKey()
	{
		// The key leaves out the slice column, so count tasks for one table share a key even when
		// isSameAs tells them apart.
		return getType() + ":" + table;
	}

	@Override
	public String getType()
	{
		return "Count";
	}

	@Override
	public String toString()
	{
		return "Task:" + getType() + ",tab=" + table;
	}
}
