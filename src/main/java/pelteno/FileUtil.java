package pelteno;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * S3 file helpers. Paths are either "s3://bucket/key" or keys in the bucket of the settings map
 * passed in.
 */
public class FileUtil {

	/** Uploads a data file to s3://bucket/dir/(file name) */
	public static void uploadFile(Map settings, Map env, FileTarget file) {
		uploadFile(settings, env, settings.get("dir") + "/" + file.getFileName(), file.getFilePath());
	}

	public static void uploadFile(Map settings, Map env, String path, String localPath) {
		String[] s3 = locate(settings, path);
		AwsClients.getS3Client().putObject(s3[0], s3[1], new File(localPath));
	}

	/** Returns the content of an object as text */
	@SneakyThrows
	public static String readFile(Map settings, Map env, String path) {
		String[] s3 = locate(settings, path);
		InputStream in = AwsClients.getS3Client().getObject(s3[0], s3[1]).getObjectContent();
		String text = new String(in.readAllBytes(), "utf-8");
		in.close();
		return text;
	}

	public static void deleteFile(Map settings, Map env, String path) {
		String[] s3 = locate(settings, path);
		AwsClients.getS3Client().deleteObject(s3[0], s3[1]);
	}

	/** Bucket and key of a path; a key alone is taken in the bucket of the settings */
	static String[] locate(Map settings, String path) {
		if (path.startsWith("s3://"))
			return splitS3Path(path);
		return new String[] { (String) settings.get("bucket"), path };
	}

	public static String buildPath(String bucket, String dir, String name) {
		return "s3://" + bucket + "/" + dir + "/" + name;
	}

	/** Splits "s3://bucket/key" into bucket and key */
	public static String[] splitS3Path(String path) {
		String rest = path.startsWith("s3://") ? path.substring(5) : path;
		int slash = rest.indexOf('/');
		if (slash == -1)
			return new String[] { rest, "" };
		return new String[] { rest.substring(0, slash), rest.substring(slash + 1) };
	}

	/** Name of the manifest of a table and partition; the same as DataFileWriter.getBaseNameEscaped */
	public static String manifestName(String table, String partition) {
		String[] parts = NameUtil.splitName(table);
		String qualified = (parts[0] == null ? "default" : parts[0]) + ":" + parts[1] + "." + parts[2];
		return NameUtil.qualifiedToFlat(qualified) + PathUtil.escape(partition);
	}

	/** Key of the manifest folder entry of a table and partition, without an extension */
	public static String buildPathPrefix(String table, String partition) {
		return IngestLoader.loadBaseSettings().get("tdir") + "/manifest/" + manifestName(table, partition);
	}

	/** A partition path below a root path; the root alone without a partition */
	public static String resolvePath(String root, String partition) {
		return partition == null ? root : root + "/" + partition;
	}

	/**
	 * Uploads the EMR step program, a classpath resource, to s3://bucket/dir/(jar name) where the
	 * steps run it from. Without the resource nothing is uploaded.
	 */
	@SneakyThrows
	public static void initConfig(Map config, Map options, String resource, String jarName) {
		InputStream in = FileUtil.class.getResourceAsStream(resource);
		if (in == null) {
			Log.log(0, "Warning(FUT090): EMR step program " + resource + " not found");
			return;
		}
		AmazonS3 s3 = AwsClients.getS3Client();
		s3.putObject((String) config.get("bucket"), config.get("dir") + "/" + jarName, in, new ObjectMetadata());
		in.close();
	}
}
