/*
 * Runs the file-target loaders against the local S3 and IAM endpoints that StandIns starts. The
 * three cases are a spool file uploaded gzipped to a bucket, an rds.snowflake target whose
 * uploaded file ends up in a table read back over JDBC, and IAM role names resolved to ARNs. Each
 * test loads the sample config first and then points the target connection at its own bucket
 * through StandIns.target.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.services.identitymanagement.model.CreateRoleRequest;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/** File targets on the S3 stand-in: the S3 repository load, and IAM role names on moto */
class S3LoaderTest {

	@Test
	void s3RepositoryUploadsTheSpoolFile() throws Exception {
		TestSupport.loadSampleConfig();
		StandIns.target("rds.s3repo", "s3emr-repo");
		List<String> rows = List.of("I|1|a|1", "I|2|b\\|c|2");
		Files.createDirectories(Paths.get("spool"));
		// The spool file is written by hand here, with the second row's bar escaped.
		Files.write(Paths.get("spool/s3emr_repo.dat"), rows);

		BaseLoader2 loader = BaseLoader2.createLoader("s3emr_repo");
		loader.loadBatch(new Table("default:public.s3_repo"), "default:public.s3_repo", null, "id", null, null, 0, "./spool/s3emr_repo.dat", null, null);
		// After this two-row upload the loader reports a max sequence of -2.
		assertEquals(-2, loader.getMaxSeq());
		// The object key is the upload dir "load" plus the spool file name plus .gz.
		try (InputStream in = new GZIPInputStream(AwsClients.getS3Client().getObject("s3emr-repo", "load/s3emr_repo.dat.gz").getObjectContent())) {
			// The content is the rows byte for byte, each ending in a newline, with the escape
			// kept.
			assertEquals(String.join("\n", rows) + "\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// After the upload, neither the spool file nor its gzipped copy is left on disk.
		assertFalse(Files.exists(Paths.get("spool/s3emr_repo.dat")) || Files.exists(Paths.get("spool/s3emr_repo.dat.gz")));
	}

	@Test
	void snowflakeTargetCopiesTheUploadedFile() throws Exception {
		TestSupport.loadSampleConfig();
		StandIns.target("rds.snowflake", "s3-snowflake");
		LoadJdbcTest.target("rds.snowflake", "host", "127.0.0.1", "db", "ldsf", "uid", "sa", "pwd", "sa", "acc", "stand-in", "wh", "stand-in");
		Properties login = new Properties();
		login.putAll(Map.of("db", "ldsf", "user", "sa", "password", "sa"));
		// The driver is registered before connecting and unregistered when the try block closes
		// it.
		try (AutoCloseable driver = new SnowflakeStandIn().install(); Connection c = DriverManager.getConnection("jdbc:snowflake://127.0.0.1/", login)) {
			// Row 1 already exists, so the sync updates that row and adds rows 2 and 3.
			TestSupport.sql(c, "CREATE SCHEMA IF NOT EXISTS ldsf_public", "DROP TABLE IF EXISTS ldsf_public.ld_sf", "CREATE TABLE ldsf_public.ld_sf (id INT PRIMARY KEY, name VARCHAR(20))",
					"INSERT INTO ldsf_public.ld_sf VALUES (1, 'one')");
			String table = "default:public.ld_sf";
			SyncTask task = LoadJdbcTest.sync(table, LoadJdbcTest.spool(table, "1|one", "2|a\\|b", "3|"));
			// The escaped bar is unescaped to a|b, and the empty name of row 3 is stored as NULL,
			// which COALESCE shows as '-'.
			assertEquals(LoadJdbcTest.list("1,one", "2,a|b", "3,-"), TestSupport.rows(c, "SELECT id, COALESCE(name, '-') FROM ldsf_public.ld_sf ORDER BY id"));
			// For the three spool rows, the task reports 2 in dstRecordCount and 3 in dstRecords.
			assertEquals(2, task.dstRecordCount);
			assertEquals(3, task.dstRecords);
			// The staged file is gone from the bucket after the load.
			assertFalse(AwsClients.getS3Client().doesObjectExist("s3-snowflake", "load/default_public_ld_sf_test.dat"));
		}
	}

	@Test
	void roleNameResolvesToItsArn() throws Exception {
		TestSupport.loadSampleConfig();
		// IAM requests go to the server that StandIns.moto starts.
		StandIns.moto();
		StandIns.target("rds.snows3", "s3emr-role");
		// The nanoTime suffix keeps the role name unique on a server that outlives one test run.
		String name = "s3emr-role-" + System.nanoTime();
		String arn = AwsClients.getIamClient().createRole(new CreateRoleRequest().withRoleName(name).withAssumeRolePolicyDocument("{}")).getRole().getArn();
		S3Loader loader = new S3Loader();
		assertEquals(arn, loader.resolveRoleArn(name));
		// A value already in ARN form comes back unchanged, with no lookup.
		assertEquals("arn:aws:iam::1:role/x", loader.resolveRoleArn("arn:aws:iam::1:role/x"));
		// An unknown name throws a RuntimeException that names the role.
		assertEquals("Role " + name + "x does not exist", assertThrows(RuntimeException.class, () -> loader.resolveRoleArn(name + "x")).getMessage());
	}
}
