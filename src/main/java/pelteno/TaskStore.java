package pelteno;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Task history, the slice catalog with the last result of each slice, and table statistics. Kept
 * in the metadata database when the main document configures one, otherwise in memory. Each slice
 * is a map with sliceSeq, sliceName, lo, hi, recCount, status and the result values.
 */
public class TaskStore {
	static final String TASK_TABLE = "task_history";
	static final String SLICE_TABLE = "slice_catalog";
	static final String STATS_TABLE = "table_stats";

	List tasks = new ArrayList();
	Map slices = new HashMap();
	Map stats = new HashMap();
	Object schemaReady = null;

	/** The metadata database, with its tables created if missing; null when none is configured */
	synchronized JdbcConnector database() {
		Database db = Log.getDatabase();
		if (!(db instanceof JdbcConnector))
			return null;
		JdbcConnector con = (JdbcConnector) db;
		if (schemaReady != con) {
			con.setProperty(TASK_TABLE, "CREATE TABLE {s}" + TASK_TABLE
					+ " (run_id VARCHAR(200) NOT NULL PRIMARY KEY, task_json TEXT)");
			con.setProperty(SLICE_TABLE, "CREATE TABLE {s}" + SLICE_TABLE
					+ " (table_name VARCHAR(250) NOT NULL, slice_seq INT NOT NULL, slice_json TEXT, PRIMARY KEY (table_name, slice_seq))");
			con.setProperty(STATS_TABLE, "CREATE TABLE {s}" + STATS_TABLE
					+ " (table_name VARCHAR(250) NOT NULL PRIMARY KEY, stats_json TEXT)");
			schemaReady = con;
		}
		return con;
	}

	/** Runs a query with string parameters and returns the first column of each row */
	@SneakyThrows
	List query(JdbcConnector con, String sql, String... values) {
		List rows = new ArrayList();
		synchronized (con) {
			PreparedStatement st = con.getConnection().prepareStatement(JdbcConnector.replaceSchema((String) con.params.get(JdbcConnector.KEY_SCHEMA), sql));
			for (int i = 0; i < values.length; i++)
				st.setString(i + 1, values[i]);
			ResultSet rs = st.executeQuery();
			while (rs.next())
				rows.add(rs.getString(1));
			rs.close();
			st.close();
		}
		return rows;
	}

	/** JSON of the tasks saved before, newest first */
	public List loadTasks() throws SQLException {
		JdbcConnector con = database();
		if (con == null)
			return new ArrayList(tasks);
		return query(con, "SELECT task_json FROM {s}" + TASK_TABLE + " ORDER BY run_id DESC");
	}

	public void saveTask(String json) throws SQLException {
		JdbcConnector con = database();
		if (con == null)
			tasks.add(0, json);
		else
			con.executeUpdate("REPLACE INTO {s}" + TASK_TABLE + " (run_id, task_json) VALUES (?, ?)",
					new Object[] { DataUtils.parseMap(json).get("taskId"), json });
	}

	public List getSlices(String table) {
		JdbcConnector con = database();
		if (con == null)
			return slices.containsKey(table) ? new ArrayList((List) slices.get(table)) : new ArrayList();
		List list = new ArrayList();
		for (Object json : query(con, "SELECT slice_json FROM {s}" + SLICE_TABLE + " WHERE table_name = ? ORDER BY slice_seq", table))
			list.add(DataUtils.parseMap((String) json));
		return list;
	}

	private void putSlice(String table, HashMap slice) {
		JdbcConnector con = database();
		int seq = (Integer) slice.get("sliceSeq");
		if (con != null) {
			con.executeUpdate("REPLACE INTO {s}" + SLICE_TABLE + " (table_name, slice_seq, slice_json) VALUES (?, ?, ?)",
					new Object[] { table, seq, DataUtils.toJson(slice) });
			return;
		}
		List list = (List) slices.get(table);
		if (list == null)
			slices.put(table, list = new ArrayList());
		if (seq < list.size())
			list.set(seq, slice);
		else
			list.add(slice);
	}

	/**
	 * Replaces the slice catalog of a table with the slices of {@link #sliceList}.
	 */
	public synchronized void saveSlices(String table, boolean partitioned, List ranges, List counts) {
		JdbcConnector con = database();
		if (con == null)
			slices.remove(table);
		else
			con.executeUpdate("DELETE FROM {s}" + SLICE_TABLE + " WHERE table_name = ?", new Object[] { table });
		for (Object slice : sliceList(partitioned, ranges, counts))
			putSlice(table, (HashMap) slice);
	}

	/** Slices numbered from 0: partitions are named by their values; column slices run from each boundary to the next */
	static List sliceList(boolean partitioned, List ranges, List counts) {
		List list = new ArrayList();
		int n = partitioned ? ranges.size() : ranges.size() - 1;
		for (int i = 0; i < n; i++) {
			HashMap slice = new HashMap();
			slice.put("sliceSeq", i);
			String lo = (String) ranges.get(i);
			String hi = partitioned ? null : (String) ranges.get(i + 1);
			slice.put("sliceName", partitioned ? lo : BaseLoader.formatRange(lo, hi));
			slice.put("lo", partitioned ? null : lo);
			slice.put("hi", hi);
			slice.put("recCount", counts != null && i < counts.size() ? counts.get(i) : null);
			list.add(slice);
		}
		return list;
	}

	/**
	 * Records the result of a task on the catalog entry of its slice, found by name. A table with no
	 * catalog yet gets the slices of its "slices" in the selection document ("Full Table" without
	 * them). A result for no slice of the catalog is not kept. Its status is "OK" when srcRecords
	 * and dstRecords agree, else "DIFF".
	 */
	public synchronized void saveSliceResult(String table, String type, String sliceName, String lo, String hi, Object[] kv) {
		HashMap slice = null;
		List list = getSlices(table);
		boolean created = list.isEmpty();
		if (created) {
			String[] bounds = Settings.getXlConfig().getString(ConfigKeys.TABLE_ITEMS, table, "slices", "").split(" ");
			list = bounds.length <= 1 ? sliceList(true, List.of("Full Table"), null) : sliceList(false, Arrays.asList(bounds), null);
		}
		for (Object item : list)
			if (sliceName.equals(((Map) item).get("sliceName")))
				slice = (HashMap) item;
		if (slice == null)
			return;
		slice.put("type", type);
		for (int i = 0; i + 1 < kv.length; i += 2)
			slice.put(kv[i], kv[i + 1]);
		slice.put("status", String.valueOf(slice.get("srcRecords")).equals(String.valueOf(slice.get("dstRecords"))) ? "OK" : "DIFF");
		for (Object item : created ? list : List.of(slice))
			putSlice(table, (HashMap) item);
	}

	public synchronized void saveTableStats(String table, String type, Object... kv) {
		HashMap map = new HashMap();
		map.put("table", table);
		map.put("type", type);
		for (int i = 0; i + 1 < kv.length; i += 2)
			map.put(kv[i], kv[i + 1]);
		JdbcConnector con = database();
		if (con == null)
			stats.put(table, map);
		else
			con.executeUpdate("REPLACE INTO {s}" + STATS_TABLE + " (table_name, stats_json) VALUES (?, ?)",
					new Object[] { table, DataUtils.toJson(map) });
	}

	/** The statistics saved last for a table, or null */
	public Map getTableStats(String table) {
		JdbcConnector con = database();
		if (con == null)
			return (Map) stats.get(table);
		List rows = query(con, "SELECT stats_json FROM {s}" + STATS_TABLE + " WHERE table_name = ?", table);
		return rows.isEmpty() ? null : DataUtils.parseMap((String) rows.get(0));
	}
}
