package pelteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.amazonaws.services.s3.AmazonS3;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FileUtil on the S3 stand-in: paths as s3://bucket/key or as keys in the target's bucket */
class FileUtilTest {
	static Map target;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.loadSampleConfig();
		StandIns.target("rds.s3repo", "s3emr-files");
		target = Log.getSettings().getEntry(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_CREDENTIALS);
	}

	@Test
	void readsAndDeletesByPathOrKey() {
		AmazonS3 s3 = AwsClients.getS3Client();
		s3.putObject("s3emr-files", "load/a.json", "{\"a\":1}");
		s3.putObject("s3emr-files", "load/b.json", "{\"b\":2}");
		assertEquals("{\"a\":1}", FileUtil.readFile(target, null, "s3://s3emr-files/load/a.json"));
		assertEquals("{\"b\":2}", FileUtil.readFile(target, null, "load/b.json"));
		FileUtil.deleteFile(target, null, "s3://s3emr-files/load/a.json");
		FileUtil.deleteFile(target, null, "load/b.json");
		assertFalse(s3.doesObjectExist("s3emr-files", "load/a.json"));
		assertFalse(s3.doesObjectExist("s3emr-files", "load/b.json"));
	}

	/** The manifest a load writes (named by the writer) is the one the next load looks for */
	@Test
	void manifestNameIsTheWritersBaseName() {
		for (String[] c : new String[][] { { "public.s3_items", null }, { "sales:public.s3_items", "y=2024/m 1" } })
			assertEquals(new DataFileWriter(Log.getSettings(), c[0], c[1]).getBaseNameEscaped(), FileUtil.manifestName(c[0], c[1]));
	}
}
