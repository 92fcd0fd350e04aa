package pelteno;

/** S3 keys or instance role, region, bucket and key prefix */
public class ConnectionConfig {
	public String accessKey;

	public String secretKey;

	public boolean useInstanceRole;

	public String region;

	public String bucket;

	public String prefix;
}
