/*
 * Starts and tracks a group of compare or sync tasks for one table. start refuses, with an error
 * handle, when the table's session is still running or any task for the table is not done. It also
 * refuses when no slices qualify. Otherwise it builds one task per qualifying slice, submits each,
 * and registers the handle as the table's session. toJson and isRunning work out progress from the
 * stages of the held tasks, and cancel cancels each task by its run id.
 */
package pelteno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** handle to track a group of tasks submitted for one table */
public class ServiceHandle
{
	TaskGroupType type;

	List tasks = new ArrayList();

	/**
	 * Cached by isRunning on each call.
	 */
	boolean running = false;

	String table;

	/**
	 * Non-null only for a refused start, and such a handle holds no tasks.
	 */
	protected String error = null;

	/**
	 *  Start all tasks for a table request.
	 */
	public static ServiceHandle start(TaskGroupType type, String table)
	{
		ServiceHandle session = Run.getInstance().getSession(table);
		if (session != null && session.isRunning())
			return new ServiceHandle(type, table, "Task Group for " + table + " already running");

		for (Iterator it = Run.getInstance().getTaskList().iterator(); it.hasNext();)
		{
			Task task = (Task)it.next();
			if (task.getTable() != null && task.getTable().equals(table) && task.getStage() != TaskStage.STAGE_DONE)
				return new ServiceHandle(type, table, table + " has running tasks");
		}

		ArrayList list = new ArrayList();

		Iterator i = Settings.getTaskStore().getSlices(table).iterator();
		while (i.hasNext())
		{
			HashMap slice = (HashMap)i.next();
			// Without "all", a slice is skipped only when its status is exactly "OK"; a missing
			// status counts as pending.
			if (type.isAllTables() || slice.get("status") == null || !((String)slice.get("status")).equals("OK"))
				list.add(slice);
		}
		if (list.size() == 0)
			return new ServiceHandle(type, table, table + " has no tasks to run");

		ServiceHandle handle = new ServiceHandle(type, table);
		i = list.iterator();
		while (i.hasNext())
		{
			HashMap slice = (HashMap)i.next();
			Integer sliceSeq = (Integer)slice.get("sliceSeq");
			// A slice without sliceSeq is built as index 0.
			int sliceIndex = sliceSeq == null ? 0 : sliceSeq.intValue();
			Task theTask = SliceBuilder.buildTask(table, sliceIndex, type.isCompare());
			handle.tasks.add(theTask);
			SliceBuilder.submit(theTask);
		}
		Run.getInstance().putSession(table, handle);
		return handle;
	}

	private ServiceHandle(TaskGroupType type, String table, String error)
	{
		this.type = type;
		this.table = table;
		this.error = error;
	}

	private ServiceHandle(TaskGroupType type, String table)
	{
		this.type = type;
		this.table = table;
	}

	public String toJson()
	{
		HashMap map = new HashMap();
		map.put("type", type.getCode());
		if (error != null)
		{
			map.put("table", table);
			// Error handles report not running and omit the task totals.
			map.put("isRunning", false);
			map.put("error", error);
			return DataUtils.toJson(map);
		}
		map.put("table", table);
		map.put("tasksTotal", tasks.size());
		boolean isRunning = false;
		int complete = 0;
		Iterator i = tasks.iterator();
		while (i.hasNext())
		{
			Task task = (Task)i.next();
			// For example, 3 tasks with 2 done give tasksComplete 2 and isRunning true.
			if (task.getStage() != TaskStage.STAGE_DONE)
				isRunning = true;
			else
				complete++;
		}
		map.put("tasksComplete", complete);
		map.put("isRunning", isRunning);
		return DataUtils.toJson(map);
	}

	public boolean isRunning()
	{
		Iterator i = tasks.iterator();
		boolean running = false;

		while (i.hasNext())
		{
			Task task = (Task)i.next();
			if (task.getStage() != TaskStage.STAGE_DONE)
			{
				running = true;
				break;
			}
		}
		this.running = running;
		return running;
	}

	public void cancel()
	{
		Iterator i = tasks.iterator();
		while (i.hasNext())
		{
			Task task = (Task)i.next();
			// Every held task is cancelled by run id, including ones already done.
			Run.getInstance().cancelRun(task.runId);
		}
	}
}
