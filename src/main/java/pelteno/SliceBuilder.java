package pelteno;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SliceBuilder
{

	/**
	 *  Create a new count task request.
	 *
	 * @param table the table to query
	 * @param sliceColumn the target column for slicing a table
	 */
	public static TaskResponse newCountTask(String table, String sliceColumn)
    {
		return submit(new CountTask(table, sliceColumn));
	}

	/**
	 * Create a new slice task request for a column.
	 *
	 * @param table
	 * @param column is the name of the column to slice
	 * @param sliceStart the first slice number to compute
	 * @param sliceEnd is the last slice number to compute
	 */
	public static TaskResponse newSliceTask(String table, String column, int sliceStart, int sliceEnd)
	{
		return submit(new SliceTask(table, column, sliceStart, sliceEnd));
	}

	/**
	 * Create a new slice task request for a partition.
	 *
	 * @param table name of table to process
	 * @param partition partition value to check
	 * @return response for the submitted task
	 */
	public static TaskResponse newPartitionSliceTask(String table, String partition)
	{
		return submit(new SliceTask(table, partition));
	}

	/**
	 *  Compare a single partition or slice.
	 *
	 * @param table name of table to process
	 * @param primaryKey primary key of table
	 * @param query partial SQL query to restrict read. Empty string if none
	 * @param sliceCol name of column used to slice table. Null or empty string if no slice
	 * @param slices list of slice boundaries in "slice1 slice2 ... slicen". Null if no slices
	 * @param partition name of partition to extract. Null or empty string if no partition
	 * @param sliceIndex index in slice list of current slice to run
	 *
	 * @return status result
	 */
	public static String compareTableRange(String table, String primaryKey, String query, String sliceCol, String slices, String partition, String partitionName, int sliceIndex)
	{
		String[] sliceValues;

		// The slice list is checked against the index. With 3 entries, index 3 or higher is
		// rejected.
		if (partition != null && partition.length() > 0)
		{
			List list = Settings.getTaskStore().getSlices(table);
			if (list == null || list.size() - 1 < sliceIndex)
				return "{\"error\":\"Partition " + sliceIndex + " does not exist in partition list with " +(list == null ? 0 : list.size())+ "\"}";
			// The slice count passed is the number of partitions in the list.
			return newComparePartitionTask(table, primaryKey, query, partition, partitionName, sliceIndex, list.size()).toJson();
		}
		else
		{
			if (slices == null || slices.length() == 0)
				sliceValues = new String[0];
			else
				sliceValues = slices.split(" ");
			// n boundaries give n-1 slices. With no boundaries, the count passed is 1 (the whole table).
			return newCompareSliceTask(table, sliceCol, primaryKey, query, sliceValues, sliceIndex,
				sliceValues.length == 0 ? 1 : sliceValues.length - 1).toJson();
		}
	}


	private static TaskResponse newCompareSliceTask(String table, String sliceCol, String primaryKey, String query, String[] sliceValues, int sliceIndex, int sliceCount)
	{
		return submit(new QueueCompleteTask(table, sliceCol, primaryKey,query,sliceValues,sliceIndex,sliceCount));
	}

	private static TaskResponse newComparePartitionTask(String table, String primaryKey, String query, String partition, String partitionName, int sliceIndex, int sliceCount)
	{
		return submit(new QueueCompleteTask(table, primaryKey, query, partition, partitionName, sliceIndex,sliceCount));
	}

	/**
	 * Sync a single partition or slice.
	 *
	 * @param table name of table to process
	 * @param primaryKey primary key of table
	 * @param query partial SQL query to restrict read. Empty string if none
	 * @param sliceCol name of column used to slice table. Null or empty string if no slice
	 * @param slices list of slice boundaries in "slice1 slice2 ... slicen". Null if no slices
	 * @param partition name of partition to extract. Null or empty string if no partition
	 * @param sliceIndex index in slice list of current slice to run
	 *
	 * @return status result
	 */
	public static String syncTableRange(String table, String primaryKey, String query, String sliceCol, String slices,
		String partition,  int sliceIndex)
	{
		String[] sliceValues;

		if (partition != null && partition.length() > 0)
		{
			List list = Settings.getTaskStore().getSlices(table);
			if (list == null || list.size() - 1 < sliceIndex)
				return "{\"error\":\"Partition " + sliceIndex + " does not exist in partition list with " +(list == null ? 0 : list.size())+ "\"}";
			// The partition label is read from the "sliceName" of the entry at sliceIndex.
			String partitionName = (String)((HashMap)list.get(sliceIndex)).get("sliceName");
			return submit(new SyncTask(table, primaryKey, query, partition, partitionName, sliceIndex, list.size())).toJson();
		}
		else
		{
			if (slices == null || slices.length() == 0)
				sliceValues = new String[0];
			else
				sliceValues = slices.split(" ");
			return submit(new SyncTask(table, sliceCol, primaryKey, query, sliceValues, sliceIndex,
				sliceValues.length == 0 ? 1 : sliceValues.length - 1)).toJson();
		}
	}

	/**
	 * Build the task for a single partition or slice. Get the table info from internal table
	 */
	public static Task buildTask(String table, int sliceIndex, boolean isCompare)
	{
		Task task;
		String[] sliceValues;
		Map map;

		// The table must appear in both the XL and the ingest config. Otherwise null is returned
		// and only a log line records why.
		map = Settings.getXlConfig().getEntry(ConfigKeys.TABLE_ITEMS, table);
		if (map == null)
		{
			Log.log(0, "Error(TCR136): Table " + table + " does not exist in XL");
			return null;
		}
		ConfigKeys ingest = Log.getSettings();
		Map ingestEntry = ingest.getEntry(ConfigKeys.TABLE_ITEMS, table);
		if (ingestEntry == null)
		{
			Log.log(0, "Error(TCR136): Table " + table + " does not exist in Ingest");
			return null;
		}
		// The partition comes from the ingest "partition_folder" entry; an empty value means no
		// partition.
		String partition = ingest.getString(ConfigKeys.TABLE_ITEMS, table, "partition_folder", "");
		if (partition.equals(""))
			partition = null;
		String primaryKey = (String)ingestEntry.get("pkey");
		String query = (String)map.get("where");
		String sliceCol = (String)map.get("sliceCol");
		String slices = (String)map.get("slices");

		if (partition != null && partition.length() > 0)
		{
			List list = Settings.getTaskStore().getSlices(table);
			// sliceIndex must be a valid index into the stored slice list, because it is not
			// range-checked here.
			String partitionName = (String)((HashMap)list.get(sliceIndex)).get("sliceName");
			if (isCompare)
				task = new QueueCompleteTask(table, primaryKey, query, partition, partitionName, sliceIndex, list.size());
			else
				task = new SyncTask(table, primaryKey, query, partition, partitionName, sliceIndex, list.size());
		}
		else
		{
			if (slices == null || slices.length() == 0)
				sliceValues = new String[0];
			else
				sliceValues = slices.split(" ");
			if (isCompare)
				task = new QueueCompleteTask(table, sliceCol, primaryKey, query, sliceValues, sliceIndex,
					sliceValues.length == 0 ? 1 : sliceValues.length - 1);
			else
				task = new SyncTask(table, sliceCol, primaryKey, query, sliceValues, sliceIndex,
					sliceValues.length == 0 ? 1 : sliceValues.length - 1);
		}
		return task;
	}

	/**
	 * Submit new task request.
	 *
	 * @param task request
	 * @return TaskResponse holding ID
	 */
	public static TaskResponse submit(Task task)
	{
		// A matching task blocks a new one only while it is queued or running. A finished one can
		// be submitted again.
		Task old = Run.getInstance().findTask(task);
		if (old != null && (old.getTaskState() == TaskState.STATE_QUEUED || old.getTaskState() == TaskState.STATE_RUNNING))
			return TaskResponse.alreadyExists();
		Run.getInstance().submit(task);
		return TaskResponse.ofScheduled(task);
	}
}
