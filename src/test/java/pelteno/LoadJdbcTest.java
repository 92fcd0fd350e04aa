/*
 * Loads spool files into target databases through SyncTask.writeDest and the loader that
 * BaseLoader2.createLoader picks from the target entry's type, then checks the rows with SQL.
 * spool writes a file with the extract side's writer, and sync hands it to a SyncTask that must
 * report no error. target rewrites the connections/target entry, so the order of target and sync
 * calls decides which loader runs. The cases cover PostgreSQL and a Redshift type over it,
 * MariaDB, two Oracle paths on H2, and SQL Server through PostgreSQL. They also cover the errors
 * for an unknown type and for a missing driver, the latter under a class loader that hides the
 * driver.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;
import static pelteno.TestSupport.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The load side through BaseLoader2.createLoader with the sample settings: a spool file written by
 * the extract side's writer is loaded into the local targets by SyncTask.writeDest.
 */
class LoadJdbcTest {

	/**
	 * Reloads the sample settings before each test, since the tests rewrite the target entry.
	 */
	@BeforeEach
	void config() throws Exception {
		loadSampleConfig();
	}

	/** Sets the target entry's type and further key/value pairs */
	static void target(String type, String... kv) {
		// The type is set first; the pairs that follow alternate key and value, and an odd count
		// throws ArrayIndexOutOfBoundsException.
		Log.getSettings().setValue("connections", "target", "type", type);
		for (int i = 0; i < kv.length; i += 2)
			Log.getSettings().setValue("connections", "target", kv[i], kv[i + 1]);
	}

	/** Writes a spool file as the extract side does; each row is "v1|...|vN" */
	static CsvFileWriter spool(String table, String... rows) {
		// The load matches rows on id, so the table's pkey is set before any file is written.
		Log.getSettings().setValue("tables", table, "pkey", "id");
		String path = SyncTask.SPOOL_DIR + "/" + NameUtil.qualifiedToFlat(table) + "_test.dat";
		CsvFileWriter writer = new CsvFileWriter(table, path);
		for (String row : rows)
			writer.write(table + "|A|" + row + "|");
		// The writer is closed before its file is handed to a load.
		writer.close();
		return writer;
	}

	/** Loads the spool file as the scheduler's destination stage does after the extract */
	static SyncTask sync(String table, CsvFileWriter spool) {
		SyncTask task = new SyncTask(table, null, "id", null, new String[0], 0, 1);
		// These fields are what the extract stage leaves on the task; writeDest reads the file
		// named here.
		task.spoolWriter = spool;
		task.fileName = spool.getFilePath();
		task.schema = new Table(table);
		// writeDest answers null on success and an error text otherwise, as syncWithoutDriver
		// shows.
		assertNull(task.writeDest(null));
		return task;
	}

	/**
	 * The limit of -1 keeps trailing empty fields, so "a," becomes two fields.
	 */
	static List<List<String>> list(String... rows) {
		List<List<String>> out = new java.util.ArrayList<>();
		for (String row : rows)
			out.add(Arrays.asList(row.split(",", -1)));
		return out;
	}

	@Test
	void postgresInsertsNewRowsHonoursDeleteMissingAndCounts() throws Exception {
		sql(PG_TARGET, "DROP TABLE IF EXISTS ld_pg",
				"CREATE TABLE ld_pg (id int PRIMARY KEY, name varchar(20), amount numeric(10,2), ts timestamp)",
				"INSERT INTO ld_pg VALUES (1, 'one', 1.5, NULL), (2, 'two', 2, NULL)");
		String table = "default:public.ld_pg";
		Log.getSettings().setValue("settings", "connections", "delete_missing", "N");
		// In the file a\|b is an escaped delimiter and c\\d an escaped backslash; they load as a|b
		// and c\d.
		SyncTask task = sync(table, spool(table, "2|changed|2|", "3|a\\|b|3.25|2024-02-03 04:05:06", "4|c\\\\d|4|2024-02-04 05:06:07.789000"));
		// With delete_missing N only ids 3 and 4 are added, row 2 keeps its old name, and id 1
		// stays; the task reports 2 rows and 4 in the table.
		assertEquals(list("1,one", "2,two", "3,a|b", "4,c\\d"), rows(PG_TARGET, "SELECT id, name FROM ld_pg ORDER BY id"));
		// The fraction .789000 comes back as .789.
		assertEquals(list("2024-02-03 04:05:06", "2024-02-04 05:06:07.789"), rows(PG_TARGET, "SELECT ts FROM ld_pg WHERE id > 2 ORDER BY id"));
		assertEquals(2, task.dstRecordCount);
		assertEquals(4, task.dstRecords);

		// A Redshift type loads through the same loader, on the PostgreSQL protocol
		target("rds.redshift");
		Log.getSettings().setValue("settings", "connections", "delete_missing", "Y");
		task = sync(table, spool(table, "2|changed|2|", "3|x|3|", "4|x|4|"));
		// With delete_missing Y, id 1 is not in the file and is removed, leaving 2, 3 and 4; the
		// task reports 1 and 3.
		assertEquals(list("2", "3", "4"), rows(PG_TARGET, "SELECT id FROM ld_pg ORDER BY id"));
		assertEquals(1, task.dstRecordCount);
		assertEquals(3, task.dstRecords);

		// With keep_case, use_schema "Y" keeps a catalog-qualified name's own schema
		target("rds.pgres", "use_schema", "Y");
		sync("sales:public.ld_pg", spool("sales:public.ld_pg", "5|five|5|"));
		assertEquals(list("5"), rows(PG_TARGET, "SELECT id FROM ld_pg ORDER BY id"));
		// An empty file (an empty source) loads nothing and deletes the missing rows
		task = sync(table, spool(table));
		assertEquals(0, rows(PG_TARGET, "SELECT id FROM ld_pg").size());
		// Only id 5 was left, so deleting the missing rows gives a count of 1.
		assertEquals(1, task.dstRecordCount);
	}

	@Test
	void countRowsOverOneSlice() throws Exception {
		sql(PG_TARGET, "DROP TABLE IF EXISTS ld_pg_count", "CREATE TABLE ld_pg_count (id int PRIMARY KEY, name varchar(20))",
				"INSERT INTO ld_pg_count SELECT g, 'n' || g FROM generate_series(1, 9) g");
		String table = "default:public.ld_pg_count";
		Log.getSettings().setValue("tables", table, "pkey", "id");
		// Slice 1 of the boundaries 1, 4, 10 holds ids 4 to 9 of the nine rows, a count of 6.
		QueueCompleteTask task = new QueueCompleteTask(table, "id", "id", null, new String[] { "1", "4", "10" }, 1, 2);
		task.schema = new Table(table);
		task.dataType = ColumnType.TYPE_NUM;
		assertNull(task.writeDest(null));
		assertEquals(6, task.dstRecords);
	}

	@Test
	void mariaDbTargetLoadsTheDelimitedFile() throws Exception {
		sql(MARIADB, "DROP TABLE IF EXISTS ld_ss",
				"CREATE TABLE ld_ss (id int PRIMARY KEY, name varchar(20), amount decimal(10,2), ts datetime)",
				"INSERT INTO ld_ss VALUES (1, 'one', 1.5, NULL), (2, 'two', 2, NULL)");
		// The rows are read back from ld_ss in MARIADB's test database although the name says
		// public, with fixed_schema set to test.
		target("rds.sstore", "port", "3306", "db", "test", "uid", "root", "fixed_schema", "test");
		String table = "default:public.ld_ss";
		SyncTask task = sync(table, spool(table, "2|changed|2|", "3|a\\|b|3.25|2024-02-03 04:05:06", "4|c\\\\d||"));
		// Id 1 is not in the file and is gone, and id 2 keeps its name; empty amount and ts fields
		// load as NULL.
		assertEquals(list("2,two,2.00,null", "3,a|b,3.25,2024-02-03 04:05:06", "4,c\\d,null,null"),
				rows(MARIADB, "SELECT id, name, COALESCE(amount, 'null'), COALESCE(ts, 'null') FROM ld_ss ORDER BY id"));
		assertEquals(3, task.dstRecordCount);
		assertEquals(3, task.dstRecords);
	}

	/** Makes the target entry an Oracle target on the stand-in (H2 in Oracle mode over TCP) and connects to it */
	static Connection oracle(String type, String db) throws Exception {
		StandIns.oracle();
		target(type, "host", "127.0.0.1", "port", "" + StandIns.ORACLE_PORT, "db", db, "uid", "sa", "pwd", "sa");
		// A separate connection to the same database lets the test create the table and read the
		// rows the load wrote.
		return DriverManager.getConnection("jdbc:oracle:thin:sa/sa@127.0.0.1:" + StandIns.ORACLE_PORT + "/" + db);
	}

	@Test
	void oracleJdbcTargetRunsItsSqlOnH2() throws Exception {
		// The driver is installed for the block only and removed when the resources close, after
		// the connection.
		try (AutoCloseable driver = new OracleStandIn().install(); Connection c = oracle("rds.oraclejdbc", "mem:ld_ora")) {
			sql(c, "DROP TABLE IF EXISTS ld_ora", "CREATE TABLE ld_ora (id NUMBER(10) PRIMARY KEY, name VARCHAR2(20), ts TIMESTAMP)",
					"INSERT INTO ld_ora VALUES (1, 'one', NULL)");
			String table = "default:public.ld_ora";
			SyncTask task = sync(table, spool(table, "2|two|2024-02-03 04:05:06.789000", "3|a\\|b|"));
			// The empty ts field of id 3 loads as NULL, shown as -, and the microsecond fraction
			// comes back as .789.
			assertEquals(list("2,two,2024-02-03 04:05:06.789", "3,a|b,-"),
					rows(c, "SELECT id, name, COALESCE(CAST(ts AS VARCHAR2(30)), '-') FROM ld_ora ORDER BY id"));
			assertEquals(3, task.dstRecordCount);
			assertEquals(2, task.dstRecords);
			// An empty file (an empty source) loads nothing and deletes the missing rows
			task = sync(table, spool(table));
			assertEquals(0, rows(c, "SELECT id FROM ld_ora").size());
		}
	}

	@Test
	void oracleTargetLoadsThroughSqlldr() throws Exception {
		try (AutoCloseable driver = new OracleStandIn().install(); Connection c = oracle("rds.oracle", "mem:ld_sqlldr")) {
			sql(c, "DROP TABLE IF EXISTS ld_sqlldr", "CREATE TABLE ld_sqlldr (id NUMBER(10) PRIMARY KEY, name VARCHAR2(20), ts DATE)",
					"INSERT INTO ld_sqlldr VALUES (1, 'one', NULL), (9, 'nine', NULL)");
			String table = "default:public.ld_sqlldr";
			// The name of id 2 holds double quotes, an escaped delimiter and an escaped backslash;
			// id 3 has an empty name and date; id 9 is not in the file.
			SyncTask task = sync(table, spool(table, "1|one|", "2|\"hi\" a\\|b\\\\c|2024-02-03 04:05:06", "3||"));
			assertEquals(list("1,one,-", "2,\"hi\" a|b\\c,2024-02-03 04:05:06", "3,-,-"),
					rows(c, "SELECT id, COALESCE(name, '-'), COALESCE(CAST(ts AS VARCHAR2(30)), '-') FROM ld_sqlldr ORDER BY id"));
			assertEquals(3, task.dstRecordCount);
			assertEquals(3, task.dstRecords);
			// After the load no .ctl or .log file is left in the spool directory.
			assertEquals(0, new File(SyncTask.SPOOL_DIR).list((dir, name) -> name.endsWith(".ctl") || name.endsWith(".log")).length);

			// A db given as ":SID" reaches sqlldr as a connect descriptor, and the password
			// only in a parameter file, not on its command line
			target("rds.oracle", "db", ":mem:ld_sqlldr");
			List<String> commands = new ArrayList<>();
			// Records every command line passed to the loader tool and still runs it, so the load
			// goes ahead and its text can be checked.
			OracleLoader loader = new OracleLoader() {
				@Override
				protected int runLoaderCommand(String command) {
					commands.add(command);
					return super.runLoaderCommand(command);
				}
			};
			// A loader built directly has no parameters, so the target entry is given to it here.
			loader.params = Log.getSettings().getEntry("connections", "target");
			loader.loadBatch(new Table(table), table, null, "id", null, null, 0, spool(table, "4|four|").getFilePath(), null, null);
			// Only id 4 remains, so ids 1 to 3 of the earlier load were removed as missing.
			assertEquals(list("4,four"), rows(c, "SELECT id, name FROM ld_sqlldr ORDER BY id"));
			assertFalse(commands.get(0).contains("sa/sa"), commands.get(0));
		}
	}

	@Test
	void sqlServerTargetLoadsThroughBcp() throws Exception {
		sql(PG_TARGET, "DROP TABLE IF EXISTS ld_ms", "CREATE TABLE ld_ms (id int PRIMARY KEY, name varchar(20), ts timestamp)",
				"INSERT INTO ld_ms VALUES (1, 'one', NULL)");
		// The SQL Server type is pointed at the PostgreSQL server with the SqlServerStandIn
		// installed, and the rows are read back from PG_TARGET.
		target("rds.mssql", "host", "127.0.0.1", "port", "5432", "db", "postgres", "uid", "postgres", "pwd", "");
		String table = "default:public.ld_ms";
		try (AutoCloseable driver = new SqlServerStandIn().install()) {
			SyncTask task = sync(table, spool(table, "1|changed|", "2|a\\|b\\\\c|2024-02-03 04:05:06", "3||"));
			// Id 1 keeps its name one, escapes are undone in id 2, and the empty fields of id 3
			// load as NULL.
			assertEquals(list("1,one,-", "2,a|b\\c,2024-02-03 04:05:06", "3,-,-"),
					rows(PG_TARGET, "SELECT id, COALESCE(name, '-'), COALESCE(ts::text, '-') FROM ld_ms ORDER BY id"));
			assertEquals(2, task.dstRecordCount);
			assertEquals(3, task.dstRecords);
		}
	}

	@Test
	void unknownTypeAndMissingDriverGiveTheirErrors() throws Exception {
		target("rds.nosuch");
		// An unknown type fails at loader creation with NO_DRIVER and a message naming the type.
		TaskException e = assertThrows(TaskException.class, () -> BaseLoader2.createLoader("ld"));
		assertEquals(TaskErrorCode.NO_DRIVER, e.getErrorCode());
		assertEquals("No driver for rds.nosuch", e.getMessage());
		// The targets with no server here are joined all the same
		for (Object[] t : new Object[][] { { "rds.oracle", OracleLoader.class }, { "rds.mssql", SqlServerDatabase.class },
				{ "rds.snowflake", SnowflakeLoader2.class }, { "rds.mssflakem", SnowflakeLoader2.class } }) {
			target((String) t[0]);
			// Each type must give exactly this loader class, with no connection made.
			assertEquals(t[1], BaseLoader2.createLoader("ld").getClass());
		}

		// The classes are loaded afresh by a loader that hides the PostgreSQL driver, as on a
		// machine without its jar: the load stops at once, without connection retries
		URL[] own = { Paths.get("target/classes").toUri().toURL(), Paths.get("target/test-classes").toUri().toURL() };
		// org.postgresql classes fail to load, other outside classes come from the parent, and
		// pelteno classes are defined again here from the build folders. Their static settings and
		// logger are thus separate, and their driver lookups resolve through this loader.
		try (URLClassLoader noDriver = new URLClassLoader(own, getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.startsWith("org.postgresql."))
					throw new ClassNotFoundException(name);
				if (!name.startsWith("pelteno."))
					return super.loadClass(name, resolve);
				// The lock and the findLoadedClass check keep a class from being defined twice in
				// this loader, which would throw LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}
		}) {
			// The test class is loaded through the new loader so that syncWithoutDriver runs
			// against the fresh classes.
			Method run = noDriver.loadClass(getClass().getName()).getDeclaredMethod("syncWithoutDriver");
			// The copied class lies in a different runtime package from this one, so its
			// package-private method needs setAccessible before invoke.
			run.setAccessible(true);
			String log = (String) run.invoke(null);
			assertTrue(log.startsWith("Task Error: "), log);
			assertTrue(log.contains("Error(RDT108): java.lang.Exception: Driver not found for org.postgresql.Driver"), log);
			assertFalse(log.contains("Retry connection attempt"), log);
		}
	}

	/** A sync to the PostgreSQL target: the task's error, then the log */
	static String syncWithoutDriver() throws Exception {
		loadSampleConfig();
		StringWriter log = new StringWriter();
		// The log goes to a StringWriter, so the retry messages can be looked for in the answer.
		Log.setLogger(new LogSink(1, new PrintWriter(log)));
		String table = "default:public.ld_pg";
		SyncTask task = new SyncTask(table, null, "id", null, new String[0], 0, 1);
		task.spoolWriter = spool(table, "1|one|1|");
		task.fileName = task.spoolWriter.getFilePath();
		task.schema = new Table(table);
		// Joins the task's error text and everything logged, separated by a newline.
		return task.writeDest(null) + "\n" + log;
	}
}
