/*
 * Builds S3 connection settings from the S3 credentials entry, falling back to the target
 * credentials entry, and takes the bucket and prefix from the general settings.
 */
package pelteno;

import java.util.Map;

public class S3ConfigProvider extends ConfigProvider {
    /*
     * S3 keys are taken from the credentials entry, or from the instance role
     * when the credentials type is aws.iam.
     */

    @Override
    public ConnectionConfig getS3Config() {
        ConnectionConfig config = new ConnectionConfig();

        Map m = Log.getSettings().getEntry(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.S3_CREDENTIALS);

        if (m == null) {
            // fall back to the target credentials
            m = Log.getSettings().getEntry(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_CREDENTIALS);
        }

        if (m == null)
            throw new AwsClientException("Neither the s3 nor the target credentials entry is configured", null);

        String credType = (String)m.get(ConfigKeys.TYPE_KEY);

        // For aws.iam both keys are null and the instance role is used. Any other type, or none,
        // reads s3key and s3skey from the entry. Region comes from reg either way.
        if (credType != null && credType.equals("aws.iam")) {
            config.accessKey = null;
            config.secretKey = null;
            config.useInstanceRole = true;

        } else {
            config.accessKey = (String)m.get("s3key");
            config.secretKey = (String)m.get("s3skey");
            config.useInstanceRole = false;
        }

        config.region = (String)m.get("reg");
        config.bucket = Log.getSettings().getString(ConfigKeys.SETTINGS_CATEGORY, ConfigKeys.SETTINGS_NAME, ConfigKeys.S3_BUCKET_KEY, "");
        config.prefix = Log.getSettings().getString(ConfigKeys.SETTINGS_CATEGORY, ConfigKeys.SETTINGS_NAME, ConfigKeys.S3_PREFIX_KEY, "");

        return config;
    }
}
