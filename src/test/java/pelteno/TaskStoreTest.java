package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskStoreTest {

	/** Slices, a result per slice and a task, as the tasks save them */
	void keepsTasksAndSliceResults(TaskStore store, String table) throws Exception {
		store.saveSlices(table, false, Arrays.asList("0", "100", "999"), Arrays.asList(60L, 40L));
		store.saveSliceResult(table, "Sync", BaseLoader.formatRange("0", "100"), "0", "100",
				new Object[] { "srcRecords", 60L, "dstRecords", 60L });
		store.saveSliceResult(table, "QComp", BaseLoader.formatRange("100", "999"), "100", "999",
				new Object[] { "srcRecords", 40L, "dstRecords", 39L });
		List slices = store.getSlices(table);
		assertEquals(2, slices.size());
		Map first = (Map) slices.get(0), second = (Map) slices.get(1);
		assertEquals(0, first.get("sliceSeq"));
		assertEquals("0 - 100", first.get("sliceName"));
		assertEquals("OK", first.get("status"));
		assertEquals(1, second.get("sliceSeq"));
		assertEquals("DIFF", second.get("status"));

		store.saveSliceResult(table, "Sync", "Full Table", null, null, new Object[] { "srcRecords", 5L, "dstRecords", 5L });
		assertEquals(2, ((Map) store.getSlices(table).get(2)).get("sliceSeq"));

		store.saveTableStats(table, "Count", "srcCount", 100L);
		assertEquals(100, ((Number) store.getTableStats(table).get("srcCount")).intValue());

		String json = "{\"taskId\":\"" + table + "_Run1\",\"taskType\":\"Sync\",\"table\":\"" + table + "\"}";
		store.saveTask(json);
		assertTrue(store.loadTasks().contains(json));
	}

	@Test
	void keepsTasksAndResultsInMetadataDatabase() throws Exception {
		TestSupport.loadSampleConfig();
		TestSupport.sql(TestSupport.MARIADB, "DELETE FROM task_history WHERE run_id = 'default:public.cfg_db_Run1'");
		keepsTasksAndSliceResults(new TaskStore(), "default:public.cfg_db");
		assertEquals(3, TestSupport.rows(TestSupport.MARIADB,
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
