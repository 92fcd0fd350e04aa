package pelteno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

/** An EMR target (rds.emrfs) load and a slice count, run as steps on the EMR stand-in */
class EmrTaskTest {

	static Table table(String name) {
		Table table = new Table(name);
		for (String[] c : new String[][] { { "id", "INTEGER" }, { "name", "VARCHAR" } }) {
			Column column = new Column();
			column.name = c[0];
			column.dataType = c[1];
			table.columns.add(column);
		}
		return table;
	}

	@Test
	void loadMergesSpoolRowsAndCountsSlices() throws Exception {
		TestSupport.loadSampleConfig();
		StandIns.emr();
		StandIns.target("rds.emrfs", "s3emr-emr");
		Log.getSettings().setValue(ConfigKeys.TABLE_SECTION, "default:public.s3_orders", "pkey", "id");
		Log.getSettings().setValue(ConfigKeys.TABLE_SECTION, "default:public.s3_orders", "transfer", "C");
		Table table = table("default:public.s3_orders");
		String spool = "./spool/s3emr_orders.dat";
		Files.createDirectories(Paths.get("spool"));
		Files.write(Paths.get(spool), List.of("I|1|a|1", "I|2|b|2", "I|3|c|3", "I|4|d|4", "I|5|e\\|f|5", "U|1|z|6", "D|2|b|7"));

		BaseLoader2 loader = BaseLoader2.createLoader("s3emr_orders");
		loader.loadBatch(table, "default:public.s3_orders", null, "id", null, null, 0, spool, null, null);
		assertEquals(7, loader.getMinSeq());
		assertEquals(4, loader.getMaxSeq());

		BaseLoader2 counter = BaseLoader2.createLoader("s3emr_orders_count");
		counter.countRows(table, "default:public.s3_orders", "id", "id", new String[] { "1", "3", "9" }, 1, null, null);
		assertEquals(3, counter.getCount());
	}
}
