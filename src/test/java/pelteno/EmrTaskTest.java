/*
 * Runs the loader for target type rds.emrfs, chosen by BaseLoader2.createLoader, against the EMR
 * and S3 services that StandIns sets up, and checks the manifest writing of IngestLoader. The
 * first test loads a spool file of insert, update and delete rows, counts one slice, then points
 * the target at an unknown cluster id and expects a failure within a minute. The second test fills
 * an S3 prefix with more keys than one listing page and checks the manifest written for them. It
 * then deletes the prefix, and checks that an unreadable partition summary raises PSF023 and is
 * left as it was.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** An EMR target (rds.emrfs) load and a slice count, run as steps on the EMR stand-in */
class EmrTaskTest {

	/**
	 * Builds a table with an INTEGER id and a VARCHAR name, the shape the spool rows and manifests
	 * here use.
	 */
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
		// Each spool line is an operation (I, U or D), the id, the name and a trailing number from
		// 1 to 7; e\|f is a name holding an escaped delimiter, U changes id 1 and D removes id 2.
		Files.write(Paths.get(spool), List.of("I|1|a|1", "I|2|b|2", "I|3|c|3", "I|4|d|4", "I|5|e\\|f|5", "U|1|z|6", "D|2|b|7"));

		BaseLoader2 loader = BaseLoader2.createLoader("s3emr_orders");
		loader.loadBatch(table, "default:public.s3_orders", null, "id", null, null, 0, spool, null, null);
		assertEquals(7, loader.getMinSeq());
		assertEquals(4, loader.getMaxSeq());

		BaseLoader2 counter = BaseLoader2.createLoader("s3emr_orders_count");
		// Slice 1 of the boundaries 1, 3, 9 starts at id 3; after the load the table holds ids 1,
		// 3, 4 and 5, so the slice holds ids 3, 4 and 5, a count of 3.
		counter.countRows(table, "default:public.s3_orders", "id", "id", new String[] { "1", "3", "9" }, 1, null, null);
		assertEquals(3, counter.getCount());

		// A step for a cluster that is gone fails at once instead of being submitted again and again
		Log.getSettings().setValue("connections", "target", "emrid", "j-GONE");
		// The timeout wraps the call so that a step submitted again and again fails the test after
		// 60 s, while the AmazonServiceException thrown inside passes out to assertThrows.
		assertThrows(AmazonServiceException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(60),
				() -> counter.countRows(table, "default:public.s3_orders", "id", "id", new String[] { "1", "3", "9" }, 1, null, null)));
	}

	/** Manifests list the whole output folder; a partition summary that cannot be read stays as it is */
	@Test
	void manifestListsEveryPartFileAndKeepsTheSummary() throws Exception {
		TestSupport.loadSampleConfig();
		StandIns.target("rds.emrfs", "s3emr-manifest");
		Log.getSettings().setValue(ConfigKeys.TABLE_SECTION, "default:public.s3_parts", "transfer", "C");
		Map target = Log.getSettings().getEntry("connections", "target");
		AmazonS3 s3 = AwsClients.getS3Client();
		// More objects than one listing page holds (1000), the last of them no part file
		IntStream.rangeClosed(0, 1000).parallel().forEach(i -> s3.putObject("s3emr-manifest", String.format("data/out/part-r-%05d", i), ""));
		// This key sorts after the 1001 part files and is no part file, so the manifest below must
		// leave it out and still count 1001 entries.
		s3.putObject("s3emr-manifest", "data/out/stats", "");
		IngestLoader loader = new IngestLoader(target, null);
		DataFileWriter job = new DataFileWriter(Log.getSettings(), "default:public.s3_parts", null);
		loader.writeManifests(s3, target, null, "s3://s3emr-manifest/data/out/", table("default:public.s3_parts"), job, null, "csv.none");
		HashMap manifest = DataUtils.parseMap(s3.getObjectAsString("s3emr-manifest", "data/manifest/" + job.getBaseNameEscaped() + ".manifest"));
		assertEquals(1001, DataUtils.getList(manifest, "entries").size());
		// Deleting the output prefix removes every object under it, including the key that is no
		// part file.
		loader.deleteOutput("s3://s3emr-manifest/data/out/");
		assertEquals(0, s3.listObjects("s3emr-manifest", "data/out/").getObjectSummaries().size());

		s3.putObject("s3emr-manifest", "data/out/part-r-00000", "");
		String summary = "data/manifest/" + NameUtil.qualifiedToFlat("default:public.s3_parts") + ".psum";
		// The summary is cut off in the middle of its JSON, so reading it fails.
		s3.putObject("s3emr-manifest", summary, "{\"partitionList\": [{\"partitionKey\": \"p=1\"},");
		// The third argument names a partition, /p=2, so writing its manifest needs the partition
		// summary read above.
		DataFileWriter part = new DataFileWriter(Log.getSettings(), "default:public.s3_parts", "/p=2");
		part.setTableDef(table("default:public.s3_parts"));
		assertTrue(assertThrows(RuntimeException.class, () -> loader.writeManifests(s3, target, null, "s3://s3emr-manifest/data/out/", part.getTableDef(), part, null,
				"csv.none")).getMessage().startsWith("Error(PSF023)"));
		// The failed write leaves the summary object byte for byte as it was put.
		assertEquals("{\"partitionList\": [{\"partitionKey\": \"p=1\"},", s3.getObjectAsString("s3emr-manifest", summary));
	}
}
