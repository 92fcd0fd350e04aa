package pelteno;

/** Supplies the S3 connection settings */
public abstract class ConfigProvider {

	public abstract ConnectionConfig getS3Config();
}
