/*
 * Builds S3, EMR and IAM clients from one set of S3 connection settings, which each call fetches
 * afresh from a new config provider. The region and credentials helpers turn those settings into
 * the builder's region and credentials provider. All three clients therefore share the same region
 * fallback and the same choice between instance role and static keys. Only the IAM getter wraps
 * its failures in AwsClientException.
 */
package pelteno;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClientBuilder;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * S3, EMR and IAM clients, with the keys (or the instance role) and the region of the S3
 * settings.
 */
public class AwsClients {

	static String region(ConnectionConfig config) {
		// A null or empty region falls back to the default, so a region of "" gives "us-east-1".
		return config.region == null || config.region.length() == 0 ? "us-east-1" : config.region;
	}

	static AWSCredentialsProvider credentials(ConnectionConfig config) {
		// When the instance role is chosen, the access and secret keys are ignored entirely.
		if (config.useInstanceRole)
			return InstanceProfileCredentialsProvider.getInstance();
		return new AWSStaticCredentialsProvider(new BasicAWSCredentials(config.accessKey, config.secretKey));
	}

	public static AmazonS3 getS3Client() {
		// Settings are read again on each call and nothing is cached, so every getter builds a new
		// client.
		ConnectionConfig config = Log.newS3ConfigProvider().getS3Config();
		return AmazonS3ClientBuilder.standard().withRegion(region(config)).withCredentials(credentials(config)).build();
	}

	public static AmazonElasticMapReduce getEmrClient() {
		ConnectionConfig config = Log.newS3ConfigProvider().getS3Config();
		return AmazonElasticMapReduceClientBuilder.standard().withRegion(region(config)).withCredentials(credentials(config)).build();
	}

	public static AmazonIdentityManagement getIamClient() {
		try {
			ConnectionConfig config = Log.newS3ConfigProvider().getS3Config();
			return AmazonIdentityManagementClientBuilder.standard().withRegion(region(config)).withCredentials(credentials(config)).build();
		} catch (Exception e) {
			// Any failure, whether in reading the settings or in building the client, becomes an
			// unchecked AwsClientException that keeps the original message and cause.
			throw new AwsClientException("IAM client not available: " + e.getMessage(), e);
		}
	}
}
