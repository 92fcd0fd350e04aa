/*
 * Builds tasks as SliceBuilder and the task classes do, and drives them through their stages by
 * hand, playing the scheduler's part. setUp gives each test a fresh sample config, the key and
 * select settings for tk_items, an empty slice catalog and a source table of three rows. Results
 * are read back from the status code, task JSON, slice catalog, table stats and target tables.
 * drive sets each stage running as the task thread queues it and waits until that thread ends.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tasks built as SliceBuilder builds them run their source, destination and result stages through
 * Task.run, moved on as the scheduler moves them (the licence gate keeps the scheduler itself idle).
 */
class TaskStagesTest {
	static final String TABLE = "default:public.tk_items";
	/**
	 * Row 2 carries a bar and a backslash in its name and NULLs in the last two columns.
	 */
	static final String ROWS = "(1, 'one', 1.50, '2024-01-02 03:04:05'), (2, 'a|b\\c', NULL, NULL), (3, 'three', 3.00, '2024-05-06 07:08:09')";
	static final String PG_COLUMNS = " (id INT PRIMARY KEY, name VARCHAR(40), price DECIMAL(10,2), added TIMESTAMP)";

	@BeforeEach
	void setUp() throws Exception {
		TestSupport.loadSampleConfig();
		Log.getSettings().setValue(ConfigKeys.TABLE_ITEMS, TABLE, "pkey", "id");
		Settings.getXlConfig().setValue(ConfigKeys.TABLE_ITEMS, TABLE, "select", "Y");
		// Clears the slice catalog, so slice() only finds entries this test saved.
		Settings.getTaskStore().saveSlices(TABLE, true, List.of(), null);
		TestSupport.sql(TestSupport.PG_SOURCE, "DROP TABLE IF EXISTS public.tk_items",
				"CREATE TABLE public.tk_items" + PG_COLUMNS, "INSERT INTO public.tk_items VALUES " + ROWS);
	}

	/** As the scheduler: each stage starts when the state is set to RUNNING; the task's thread runs it */
	static void drive(Task task) throws Exception {
		drive(task, "PC");
	}

	/**
	 * Each stage waits in STATE_QUEUED until set to RUNNING. The loop releases each one and gives
	 * up after 3000 × 20 ms = 60 s, after which the code check fails with the task's JSON.
	 */
	static void drive(Task task, String code) throws Exception {
		task.setTaskState(TaskState.STATE_RUNNING);
		task.start();
		for (int i = 0; task.isAlive() && i < 3000; i++) {
			if (task.getTaskState() == TaskState.STATE_QUEUED)
				task.setTaskState(TaskState.STATE_RUNNING);
			Thread.sleep(20);
		}
		assertEquals(code, task.getCode(), task.toJson());
	}

	/** The slice catalog entry a result was saved under */
	static Map slice(String sliceName) {
		for (Object item : Settings.getTaskStore().getSlices(TABLE))
			if (sliceName.equals(((Map) item).get("sliceName")))
				return (Map) item;
		// fail is generic, so it also serves as the Map return.
		return fail("no slice " + sliceName);
	}

	void syncInto(String url, String table, String columns) throws Exception {
		TestSupport.sql(url, "DROP TABLE IF EXISTS " + table, "CREATE TABLE " + table + columns);
		// The false flag builds a sync task; compareCountsEqualThenUnequal passes true for a
		// compare task.
		drive(SliceBuilder.buildTask(TABLE, 0, false));
		assertEquals(TestSupport.rows(TestSupport.PG_SOURCE, "SELECT * FROM public.tk_items ORDER BY id"),
				TestSupport.rows(url, "SELECT * FROM " + table + " ORDER BY id"));
		assertEquals("OK", slice("Full Table").get("status"));
		assertEquals("3", String.valueOf(slice("Full Table").get("dstRecords")));
		// ProgressState.recordCount is static and holds the 3 rows of this run.
		assertEquals(3, ProgressState.recordCount);
	}

	@Test
	void syncIntoPostgres() throws Exception {
		syncInto(TestSupport.PG_TARGET, "public.tk_items", PG_COLUMNS);
	}

	@Test
	void syncIntoSingleStore() throws Exception {
		// An rds.sstore target at TestSupport.MARIADB, with its schema fixed to test.
		String[][] target = { { "type", "rds.sstore" }, { "host", "127.0.0.1" }, { "port", "3306" }, { "db", "test" },
				{ "uid", "root" }, { "pwd", "" }, { ConfigKeys.FIXED_SCHEMA_KEY, "test" } };
		for (String[] kv : target)
			Log.getSettings().setValue(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_GROUP, kv[0], kv[1]);
		// DATETIME takes the place of TIMESTAMP for this target.
		syncInto(TestSupport.MARIADB, "test.tk_items", " (id INT PRIMARY KEY, name VARCHAR(40), price DECIMAL(10,2), added DATETIME)");
	}

	@Test
	void compareCountsEqualThenUnequal() throws Exception {
		Settings.getXlConfig().setValue(ConfigKeys.TABLE_ITEMS, TABLE, "sliceCol", "id");
		// The boundaries 1 3 9 on id give a slice from 1 to 3 that holds ids 1 and 2, hence 2
		// records.
		Settings.getXlConfig().setValue(ConfigKeys.TABLE_ITEMS, TABLE, "slices", "1 3 9");
		TestSupport.sql(TestSupport.PG_TARGET, "DROP TABLE IF EXISTS public.tk_items",
				"CREATE TABLE public.tk_items" + PG_COLUMNS, "INSERT INTO public.tk_items VALUES " + ROWS);
		String name = BaseLoader.formatRange("1", "3");
		drive(SliceBuilder.buildTask(TABLE, 0, true));
		assertEquals("OK", slice(name).get("status"));
		assertEquals("2", String.valueOf(slice(name).get("dstRecords")));

		// With id 2 gone from the target, the slice counts 2 in the source against 1 in the
		// target, giving DIFF.
		TestSupport.sql(TestSupport.PG_TARGET, "DELETE FROM public.tk_items WHERE id = 2");
		drive(SliceBuilder.buildTask(TABLE, 0, true));
		assertEquals("DIFF", slice(name).get("status"));
		assertEquals("2/1", slice(name).get("srcRecords") + "/" + slice(name).get("dstRecords"));
	}

	/** A partition task given no partition syncs and compares the whole table */
	@Test
	void emptyPartitionTakesTheWholeTable() throws Exception {
		TestSupport.sql(TestSupport.PG_TARGET, "DROP TABLE IF EXISTS public.tk_items", "CREATE TABLE public.tk_items" + PG_COLUMNS);
		// The empty partition string makes both tasks work on the whole table, recorded under Full
		// Table.
		drive(new SyncTask(TABLE, "id", null, "", (String) null, 0, 1));
		drive(new QueueCompleteTask(TABLE, "id", null, "", (String) null, 0, 1));
		assertEquals("OK", slice("Full Table").get("status"));
		assertEquals("3/3", slice("Full Table").get("srcRecords") + "/" + slice("Full Table").get("dstRecords"));
	}

	/** A stage that throws fails the task at that stage, also when the exception has no message */
	@Test
	void stageExceptionFailsTheTask() throws Exception {
		// The expected code for a failure in the source, destination and result stage, in that
		// order.
		String[] codes = { "SF", "DF", "PF" };
		for (int k = 0; k < 3; k++) {
			// The first message holds a backslash and a tab, to check that they survive the JSON
			// round trip. The others have no message, so the error falls back to toString.
			RuntimeException error = k == 0 ? new IllegalStateException("C:\\spool\\x.dat:\tnot found") : new IllegalStateException();
			int failing = k;
			Task task = new CountTask(TABLE, null) {
				String fail(int stage) {
					if (stage == failing)
						throw error;
					return null;
				}
				public String loadSource(TaskScheduler context) { return fail(0); }
				public String writeDest(TaskScheduler context) { return fail(1); }
				public String finishResult() { return fail(2); }
			};
			drive(task, codes[k]);
			// The task's JSON error field holds the message, or toString when the message is null.
			assertEquals(error.getMessage() == null ? error.toString() : error.getMessage(), DataUtils.parseMap(task.toJson()).get("error"));
		}
	}

	@Test
	void countWritesRecCount() throws Exception {
		drive(new CountTask(TABLE, null));
		// The count goes both to the table's recCount setting and to its srcCount stat.
		assertEquals("3", Settings.getXlConfig().getString(ConfigKeys.TABLE_ITEMS, TABLE, "recCount", null));
		assertEquals("3", String.valueOf(Settings.getTaskStore().getTableStats(TABLE).get("srcCount")));
	}

	@Test
	void sliceTaskFillsCatalog() throws Exception {
		drive(new SliceTask(TABLE, "id", 0, 2));
		StringBuilder catalog = new StringBuilder();
		for (Object item : Settings.getTaskStore().getSlices(TABLE))
			catalog.append(((Map) item).get("sliceSeq")).append(' ').append(((Map) item).get("sliceName"))
					.append(" = ").append(((Map) item).get("recCount")).append("; ");
		// Ids 1, 2 and 3 each land in their own slice, with ranges 1–2, 2–3 and 3–99 and one
		// record each.
		assertEquals("0 " + BaseLoader.formatRange("1", "2") + " = 1; 1 " + BaseLoader.formatRange("2", "3") + " = 1; 2 "
				+ BaseLoader.formatRange("3", "99") + " = 1; ", catalog.toString());
	}

	@Test
	void cancelledSourceStageFailsTheTask() throws Exception {
		// Pointing the source at port 1 keeps the source stage from loading its rows, so the task
		// is still running when cancelled.
		Log.getSettings().setValue(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.SOURCE_CREDENTIALS, "port", "1");
		TaskScheduler scheduler = new TaskScheduler();
		for (boolean compare : new boolean[] { false, true }) {
			Task task = SliceBuilder.buildTask(TABLE, 0, compare);
			scheduler.submit(task);
			task.setTaskState(TaskState.STATE_RUNNING);
			task.start();
			// Waits until the task has entered its source stage before cancelling it.
			for (int i = 0; task.sourceStage == null && i < 500; i++)
				Thread.sleep(20);
			// cancelRun reports the task's state as it was when cancelled.
			assertEquals("Task status is STATE_RUNNING", scheduler.cancelRun(task.runId));
			// Waits up to 20 s for the task thread to end after the cancel.
			task.join(20000);
			assertEquals("SF", task.getCode(), task.toJson());
			assertEquals("Task cancelled", task.errorMessage);
		}
	}

	@Test
	void retiredTaskIsRestoredFromHistory() throws Exception {
		Task task = new CountTask(TABLE, null);
		drive(task);
		// retired as the scheduler retires a finished task
		task.setStage(TaskStage.STAGE_DONE);
		Settings.getTaskStore().saveTask(task.toJson());

		TaskScheduler restarted = new TaskScheduler();
		// A new scheduler reads back the saved tasks, and the restored task must equal the
		// original down to its JSON.
		restarted.loadPreviousTasks();
		for (Object restored : restarted.getSortedTasks())
			if (((Task) restored).runId.equals(task.runId)) {
				assertEquals(task.toJson(), ((Task) restored).toJson());
				return;
			}
		fail("task " + task.runId + " not restored");
	}
}
