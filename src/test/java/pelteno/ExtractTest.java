package pelteno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The source half of the tasks, through SqlDialect.createExtractor, on each engine that runs here */
class ExtractTest {
	static final String CREATE = "CREATE TABLE ext_items (id %s, name VARCHAR(40), amount NUMERIC(10,2), created %s)";
	static final String ROWS = "INSERT INTO ext_items VALUES (1,'plain',1.50,'2024-01-15'),(2,'a|b%sc',NULL,'2024-01-31'),"
			+ "(11,NULL,3.00,'2024-02-01'),(12,'x',4.00,'2024-02-20'),(21,'z',5.25,'2024-03-01')";
	/** The rows as the spool file holds them, up to the time of the date column */
	static final String[] SPOOL = { "A|1|plain|1.50|2024-01-15", "A|2|a\\|b\\\\c||2024-01-31", "A|11||3.00|2024-02-01",
			"A|12|x|4.00|2024-02-20", "A|21|z|5.25|2024-03-01" };
	static final String PATH = NameUtil.SPOOL_DIR + "/ext.dat";
	static final String MONTHS = "{4:y}-{4:M}";

	@BeforeEach
	void config() throws Exception {
		TestSupport.loadSampleConfig();
	}

	/** Points the source connection at an engine and builds its extractor */
	static SqlDialect source(String... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2)
			Log.getSettings().setValue(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.SOURCE_CREDENTIALS, keyValues[i], keyValues[i + 1]);
		return SqlDialect.createExtractor("ext");
	}

	/** Creates ext_items in an H2 database in the given mode; returns the source settings for it */
	static String[] h2(String type, String mode, String idType, String dateType) throws Exception {
		String url = "jdbc:h2:mem:ext_" + mode + ";DB_CLOSE_DELAY=-1;MODE=" + mode;
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS ext_items");
			st.execute(String.format(CREATE, idType, dateType));
			st.execute(String.format(ROWS, "\\"));
		}
		return new String[] { "type", type, "url", url, "drv", "org.h2.Driver", "uid", "sa" };
	}

	static CsvFileWriter writer(String tab) {
		return new CsvFileWriter(tab, PATH);
	}

	/** Lines of the spool file; their number must be the count the extract returned */
	static List<String> lines(long count) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(PATH));
		assertEquals(count, lines.size());
		return lines;
	}

	/** Expected spool lines: rows from..to-1, numbered from 1 */
	static List<String> spool(String time, int from, int to) {
		List<String> rows = new ArrayList<>();
		for (int k = from; k < to; k++)
			rows.add(SPOOL[k] + time + "|" + (k - from + 1));
		return rows;
	}

	/**
	 * Extracts the whole table and the id slice [2, 20). With counts, also: table statistics, slice
	 * boundaries of id, partition counts by month, and the count and extract of one month.
	 */
	static void check(SqlDialect x, String tab, String time, boolean counts) throws Exception {
		assertEquals(spool(time, 0, 5), lines(x.extractWithFilter(tab, null, null, null, null, writer(tab))));
		assertEquals(spool(time, 1, 4), lines(x.extractWithFilter(tab, "id", "2", "20", null, writer(tab))));
		if (!counts)
			return;
		Settings.getXlConfig().setValue(ConfigKeys.TABLE_SECTION, tab, "sliceCol", "id");
		x.collectTableStats(tab);
		assertNull(x.lastError);
		assertEquals(List.of(5L, "1", "21"), List.of(x.getCount(), x.getMinValue(), x.getMaxValue()));
		x.countRowsInSlice(tab, "id", "id", "2", "20", null);
		assertEquals(3, x.getCount());
		// a count that fails is an error, not a count of 0
		assertThrows(RuntimeException.class, () -> x.countRowsInSlice(tab, "id", "id", "2", "20", "nosuch > 0"));
		assertThrows(RuntimeException.class, () -> x.countRowsInRange(tab, null, "nosuch > 0", MONTHS, "2024-02"));
		x.computeSlices(tab, "id", 1, 2, null);
		assertEquals(List.of("0", "10", "20", "999"), x.getSliceBoundaries());
		assertEquals(List.of(2L, 2L, 1L), x.getSliceCounts());
		// one slice of each column holds every row: the last slice ends above the data
		for (String col : List.of("id", "name")) {
			SqlDialect y = source();
			y.computeSlices(tab, col, 1, 1, col + " IS NOT NULL");
			y.countRowsInSlice(tab, "id", col, (String) y.getSliceBoundaries().get(0), (String) y.getSliceBoundaries().get(1), null);
			assertEquals(col.equals("id") ? 5 : 4, y.getCount(), col);
		}
		x.loadPartitionCounts(tab, MONTHS, null);
		assertEquals(List.of("2024-01", "2024-02", "2024-03"), x.getSliceRanges());
		assertEquals(List.of(2L, 2L, 1L), x.getSliceCounts());
		x.countRowsInRange(tab, null, null, MONTHS, "2024-02");
		assertEquals(2, x.getCount());
		assertEquals(spool(time, 2, 4), lines(x.extractAll(tab, MONTHS, "2024-02", null, writer(tab))));
	}

	@Test
	void postgres() throws Exception {
		TestSupport.sql(TestSupport.PG_SOURCE, "DROP TABLE IF EXISTS ext_items", String.format(CREATE, "INT", "TIMESTAMP"),
				String.format(ROWS, "\\"));
		// a fetch size that is no number leaves the driver's own
		Log.getSettings().setValue(ConfigKeys.EXTRACT_SECTION, ConfigKeys.EXTRACT_GROUP, ConfigKeys.FETCH_SIZE, "all");
		String tab = "default:public.ext_items";
		check(source(), tab, " 00:00:00.000000", true);
		// a BIT column comes as its number; the sysdate query and a column's null-safe text run here
		TestSupport.sql(TestSupport.PG_SOURCE, "ALTER TABLE ext_items ADD flag BIT DEFAULT B'1'");
		PostgresDialect x = (PostgresDialect) source();
		assertEquals(spool(" 00:00:00.000000|1", 0, 5), lines(x.extractWithFilter(tab, null, null, null, null, writer(tab))));
		TestSupport.sql(TestSupport.PG_SOURCE, x.getSysdateQuery(), "SELECT " + x.toCharExpression(x.getTable().findColumn("name")) + " FROM ext_items");
	}

	@Test
	void mariaDb() throws Exception {
		TestSupport.sql(TestSupport.MARIADB, "DROP TABLE IF EXISTS ext_items", String.format(CREATE, "INT", "DATETIME"),
				String.format(ROWS, "\\\\"));
		// partition formats join their parts in the default SQL mode
		check(source("type", "rds.mysql", "port", "3306", "uid", "root"), "default:test.ext_items", " 00:00:00.000000", true);
	}

	@Test
	void oracleOnH2() throws Exception {
		String[] h2 = h2("rds.ora", "Oracle", "NUMBER(10)", "TIMESTAMP");
		check(source(h2), "default:PUBLIC.EXT_ITEMS", " 00:00:00.000000", true);
		// a name with a special character and no schema
		try (Connection c = DriverManager.getConnection(h2[3], "sa", "")) {
			TestSupport.sql(c, "CREATE TABLE \"EXT/ITEMS\" AS SELECT * FROM ext_items");
		}
		assertEquals(spool(" 00:00:00.000000", 0, 5), lines(source().extractWithFilter("default:EXT/ITEMS", null, null, null, null, writer("default:EXT/ITEMS"))));
	}

	/** H2 knows neither FORMAT nor TO_DATE, which SQL Server partitions use */
	@Test
	void sqlServerOnH2() throws Exception {
		check(source(h2("rds.ms", "MSSQLServer", "INT", "DATETIME")), "default:PUBLIC.EXT_ITEMS", " 00:00:00", false);
	}

	@Test
	void jdbcOnH2() throws Exception {
		check(source(h2("rds.jdbcfe", "Regular", "INT", "DATE")), "default:PUBLIC.EXT_ITEMS", " 00:00:00", false);
	}

	/** Every form of a table name is decoded; a table with no columns yet has none to find */
	@Test
	void namesDecodeAndEmptyTableFindsNoColumn() {
		assertArrayEquals(new String[] { "c d", "s", "t_1" }, NameUtil.splitNameDecoded("c%20d.s.t%5F1"));
		assertNull(new Table("c", "s", "t").findColumn("id"));
	}

	/** A cancel ends the connection retries of an extract and of a partition count */
	@Test
	void cancelDuringConnectRetry() {
		String tab = "default:public.ext_items";
		for (int k = 0; k < 2; k++) {
			SqlDialect x = source("port", "1");
			Executable job = k == 0 ? () -> x.extractWithFilter(tab, null, null, null, null, writer(tab))
					: () -> x.loadPartitionCounts(tab, MONTHS, null);
			CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(x::cancelTask);
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(ConnectionException.class, job));
		}
	}
}
