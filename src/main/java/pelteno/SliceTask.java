/*
 * Computes slice data for a table through an extractor. In column mode it finds slice boundaries
 * between the given slice numbers. In partition mode it loads counts for each partition.
 * loadSource reads the boundaries, ranges and counts, and finishResult saves them to the task
 * store, so loadSource must run first. There is no destination step.
 */
package pelteno;

import java.util.List;

public class SliceTask extends Task
{
	String column;

	String query;

	/**
	 * sliceStart and sliceEnd are passed unchanged to computeSlices.
	 */
	int sliceStart;

	int sliceEnd;

	String partition = null;

	List sliceBoundaries;

	List sliceRanges;

	List sliceCounts;
	
	/** Create a task to process a single column. */
	public SliceTask(String table, String column, int sliceStart, int sliceEnd)
	{
		this.table = table;
		this.column = column;
		this.sliceStart = sliceStart;
		this.sliceEnd = sliceEnd;
	}

	/** Create a task to process a single partition. */
	public SliceTask(String table, String partition)
	{
		this.table = table;
		this.partition = partition;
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
			// An empty partition string takes the column path.
			if (partition == null || partition.length() == 0)
				extractor.computeSlices(table, column, sliceStart, sliceEnd, query);
			else
				extractor.loadPartitionCounts(table, partition, query);
			// All three lists are read in both modes, and finishResult picks ranges or boundaries.
			sliceBoundaries = extractor.getSliceBoundaries();
			sliceRanges = extractor.getSliceRanges();
			sliceCounts = extractor.getSliceCounts();
			srcEndMs = System.currentTimeMillis();
			srcDurationMs = srcEndMs - srcStartMs;
			return null;
		}
		catch (ConnectionException e)
		{
			errorMessage = "Task cancelled";
		}
		catch (Exception err)
		{
			Log.log(0, "Error(CTH034): " + err);
			errorMessage = err.getMessage();
		}
		return errorMessage;
	}

	@Override
	public String writeDest(TaskScheduler context)
	{
		return null;
	}

	@Override
	public String finishResult()
	{
		// Partition mode saves ranges, column mode saves boundaries, each with the counts.
		Settings.getTaskStore().saveSlices(table, partition != null, partition != null && partition.length() != 0 ? sliceRanges : sliceBoundaries, sliceCounts);
		return null;
	}

	public boolean isSameAs(Task obj)
	{
		CountTask other = (CountTask)obj;
		if (!table.equals(other.table))
			return false;
		if ((column == null && other.sliceColumn == null)
			|| (column != null && other.sliceColumn != null && column.equals(other.sliceColumn)))
			return true;
		return false;
	}

	@Override
	public String getKey()
	{
		// Partition tasks have a null column, so their key ends in ":null".
		return getType() + ":" + table + ":" + column;
	}
}
