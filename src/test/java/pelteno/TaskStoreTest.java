/*
 * Runs one sequence of TaskStore calls against two stores, one backed by the MariaDB metadata
 * database and one with no database configured, and checks that both give the same answers. The
 * sequence saves slice results in either order, ignores a result for a range outside the catalog,
 * replaces the catalog with a computed one, then stores a table statistic and a task.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskStoreTest {

	/** Slices, a result per slice and a task, as the tasks save them */
	void keepsTasksAndSliceResults(TaskStore store, String table) throws Exception {
		// No catalog yet: the slices of the selection document, whatever order the results come in
		store.saveSlices(table, true, List.of(), null);
		// The boundaries 0, 100, 999 give two slices, "0 - 100" and "100 - 999"; the results below
		// are saved second slice first, yet getSlices lists them by sliceSeq.
		Settings.getXlConfig().setValue(ConfigKeys.TABLE_ITEMS, table, "slices", "0 100 999");
		// 40 source against 39 destination records gives DIFF; the 60 and 60 of the next result
		// give OK.
		store.saveSliceResult(table, "QComp", BaseLoader.formatRange("100", "999"), "100", "999",
				new Object[] { "srcRecords", 40L, "dstRecords", 39L });
		store.saveSliceResult(table, "Sync", BaseLoader.formatRange("0", "100"), "0", "100",
				new Object[] { "srcRecords", 60L, "dstRecords", 60L });
		List slices = store.getSlices(table);
		assertEquals(2, slices.size());
		Map first = (Map) slices.get(0), second = (Map) slices.get(1);
		assertEquals(Arrays.asList(0, "0 - 100", "OK"), Arrays.asList(first.get("sliceSeq"), first.get("sliceName"), first.get("status")));
		assertEquals(Arrays.asList(1, "100 - 999", "DIFF"), Arrays.asList(second.get("sliceSeq"), second.get("sliceName"), second.get("status")));

		// A result for no slice of the catalog leaves it as it was
		store.saveSliceResult(table, "Sync", "Full Table", null, null, new Object[] { "srcRecords", 5L, "dstRecords", 5L });
		assertEquals(slices, store.getSlices(table));

		// A computed catalog keeps the result on its entry
		store.saveSlices(table, false, Arrays.asList("0", "50", "999"), Arrays.asList(50L, 50L));
		// With boundaries 0, 50, 999 and counts 50, 50, the range "50 - 999" is the second entry,
		// sliceSeq 1, and keeps its count of 50 beside the new status.
		store.saveSliceResult(table, "Sync", BaseLoader.formatRange("50", "999"), "50", "999",
				new Object[] { "srcRecords", 50L, "dstRecords", 50L });
		second = (Map) store.getSlices(table).get(1);
		assertEquals(Arrays.asList(1, 50, "OK"), Arrays.asList(second.get("sliceSeq"), ((Number) second.get("recCount")).intValue(), second.get("status")));

		store.saveTableStats(table, "Count", "srcCount", 100L);
		assertEquals(100, ((Number) store.getTableStats(table).get("srcCount")).intValue());

		String json = "{\"taskId\":\"" + table + "_Run1\",\"taskType\":\"Sync\",\"table\":\"" + table + "\"}";
		store.saveTask(json);
		assertTrue(store.loadTasks().contains(json));
	}

	@Test
	void keepsTasksAndResultsInMetadataDatabase() throws Exception {
		TestSupport.loadSampleConfig();
		// Removes any task row a previous run saved under the id the shared routine uses, the
		// table name plus "_Run1".
		TestSupport.sql(TestSupport.MARIADB, "DELETE FROM task_history WHERE run_id = 'default:public.cfg_db_Run1'");
		keepsTasksAndSliceResults(new TaskStore(), "default:public.cfg_db");
		// The last catalog saved, boundaries 0, 50, 999, leaves exactly two rows for the table.
		assertEquals(2, TestSupport.rows(TestSupport.MARIADB,
				"SELECT slice_seq FROM slice_catalog WHERE table_name = 'default:public.cfg_db'").size());
	}

	@Test
	void keepsTasksAndResultsInMemoryWithoutDatabase() throws Exception {
		TestSupport.loadSampleConfig();
		Log.getSettings().getSection(ConfigKeys.CREDENTIALS_CATEGORY).remove(ConfigKeys.DATABASE_CREDENTIALS);
		Log.setDatabase(null);
		keepsTasksAndSliceResults(new TaskStore(), "default:public.cfg_mem");
	}
}
