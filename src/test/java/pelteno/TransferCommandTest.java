/*
 * Builds the EMR step arguments for a load and a compare of one table whose key column is id, with
 * transfer type C and four threads, and checks each argument list in full, order included.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Step arguments of a load and of a compare, as EmrTask builds them */
class TransferCommandTest {

	@Test
	void loadKeepsSummaryAndThreadsCompareDropsThem() throws Exception {
		TestSupport.loadSampleConfig();
		StandIns.target("rds.emrfs", "s3emr-args");
		ConfigKeys settings = Log.getSettings();
		settings.setValue(ConfigKeys.TABLE_SECTION, "default:public.s3_args", "pkey", "id");
		settings.setValue(ConfigKeys.TABLE_SECTION, "default:public.s3_args", "transfer", "C");
		settings.setValue(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, ConfigKeys.THREADS_KEY, "4");
		Table table = EmrTaskTest.table("default:public.s3_args");
		DataFileWriter writer = new DataFileWriter(settings, "public.s3_args", null);
		writer.setTableDef(table);

		LoadCommand load = LoadCommand.create(settings, table, writer, "default:public.s3_args", "name", "x", "csv.gzip", "s3://b/r.proc");
		load.resolvePaths();
		load.setKeyColumns(writer.getPrimaryKeyIndex());
		load.setTransferType(writer);
		load.setDataFile("s3://b/load/r.dat");
		// The output folder lies under the bucket the target was given above, in its data folder.
		assertTrue(load.getOutputPath().startsWith("s3://s3emr-args/data/"), load.getOutputPath());
		// The load list carries -s and -n 4 from the threads setting; -k "1:I" is the key's column
		// position and type code, and -g "2:V,x" is the name column with the value x passed to
		// create.
		assertEquals(List.of("-o", load.getOutputPath(), "-d", "s3://b/load/r.dat", "-g", "2:V,x", "-k", "1:I", "-F", "-s", "-n", "4",
				"-c", "csv.gzip", "-m", "s3://b/r.proc"), load.buildArgs());

		// Here -g joins the key column id, position 1 and code I, with the boundaries 1,5,9; the
		// list has no -o, -d, -s or -n and ends with -q.
		CompareCommand compare = CompareCommand.create(settings, table, "default:public.s3_args", "id", "1,5,9", "csv.gzip", "s3://b/r.proc");
		compare.setTransferType(writer);
		assertEquals(List.of("-g", "1:I,1,5,9", "-F", "-c", "csv.gzip", "-m", "s3://b/r.proc", "-q"), compare.buildArgs());
	}
}
