/*
 * Rebuilds a finished task from a JSON map, so that externally run work shows up like any other
 * task. The constructor reads the ids, table, timestamps, durations, counts and slice position.
 * Success or failure is set by whether an error is present. The source, destination and finish
 * steps do nothing, and the stage is already done.
 */
package pelteno;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * CustomTask holds the results of an externally run task, read from its JSON description.
 */

public class CustomTask extends Task
{
	String json;

	/**
	 * Set from the JSON "taskType" and returned as the type, so it is null if that key is absent.
	 */
	String taskType = "";

	public CustomTask(String json)
	{
		this.json = json;
	    this.stage = TaskStage.STAGE_DONE;
		try
		{
	        HashMap obj = DataUtils.parseMap(json);
	        runId = (String)obj.get("taskId");
	        taskType = (String)obj.get("taskType");
	        table = (String)obj.get("table");
	        // "tabName" is accepted as a second name for the table key.
	        if (table == null)
	        	table = (String)obj.get("tabName");

			requestTimeMs = parseTimestamp(obj.get("requestTS"));
			srcStartMs = parseTimestamp(obj.get("srcStartTS"));
			srcEndMs = parseTimestamp(obj.get("srcEndTS"));
			dstStartMs = parseTimestamp(obj.get("dstStartTS"));
			dstEndMs = parseTimestamp(obj.get("dstEndTS"));

			srcDurationMs = DataUtils.getLong(obj, "srcDuration");
			dstDurationMs = DataUtils.getLong(obj, "dstDuration");

			// Record counts change only when the key is present; otherwise the values from Task
			// stay.
			Long tmp = DataUtils.getLong(obj, "srcRecCount");
			if (tmp != null)
				srcRecordCount = tmp;
			tmp = DataUtils.getLong(obj, "dstRecCount");
			if (tmp != null)
				dstRecordCount = tmp;

			tmp = DataUtils.getLong(obj, "sliceInx");
			// A missing slice index or count becomes -1.
			sliceIndex = tmp == null ? -1 : (int)tmp.longValue();
			tmp = DataUtils.getLong(obj, "sliceCount");
			sliceCount = tmp == null ? -1 : (int)tmp.longValue();
			errorMessage = (String)obj.get("error");
			// The presence of any "error" value decides the state.
			state = errorMessage == null ? TaskState.STATE_SUCCESS : TaskState.STATE_FAILURE;
		}
		catch (Exception err)
		{
			// A description that cannot be read shows as a failed task with the reason.
			errorMessage = err.toString();
			state = TaskState.STATE_FAILURE;
		}
	}

	public static long parseTimestamp(Object sts)
	{
		if (sts == null)
			return 0L;
		try
		{
			// The pattern needs milliseconds, so text without ".SSS" fails to parse and yields 0.
			// A non-string value throws ClassCastException instead, which the constructor's catch
			// turns into a failure.
			Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse((String)sts);
			return date.getTime();
		}
		catch (ParseException e)
		{
		}
		return 0L;
	}

	@Override
	public String getType()
	{
		return taskType;
	}

	@Override
	public String getKey()
	{
		// Unlike other keys, this one ends with a colon after the table.
		return getType() + ":" + table + ":";
	}

	@Override
	public String loadSource(TaskScheduler context)
	{
		return null;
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
		return null;
	}
}
