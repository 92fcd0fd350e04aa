/*
 * Publishes each rendered event as one message to a single SNS topic. The client is built on the
 * first send from the target's key, secret and region parameters plus proxy settings from the
 * application settings. It is kept for later sends until close shuts it down. deliver in the base
 * class may call send twice per event, once for the type and once for type.subtype, and each call
 * that renders publishes its own message.
 */
package pelteno;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;

import java.util.LinkedHashMap;

public class SnsTarget extends EventTarget {

	/**
	 * The topic is passed unchanged as the publish destination and is read afresh on every send.
	 */
	public static final String TOPIC_KEY = "topic";

	public static final String REGION_KEY = "region";

	public static final String ACCESS_KEY_KEY = "s3key";

	public static final String SECRET_KEY_KEY = "s3skey";

	// Parameter definitions for user interface
	String[][] paramDefinitions = new String[][] { { TOPIC_KEY, "text80", "SNS Topic", "N" }, { REGION_KEY, "text30", "Region", "Y" },
			{ ACCESS_KEY_KEY, "text40", "AWS Key", "Y" }, { SECRET_KEY_KEY, "text40", "AWS Secret Key", "Y" } };

	// The AWS SNS client, built on the first send and kept until close
	AmazonSNS snsClient = null;

	// Get the parameter definitions
	@Override
	public String[][] getParameterDefs() {
		return null;
	}

	// Create the client
	public AmazonSNS createSnsClient() {
		// Pull the parameters
		String accessKey = (String) params.get(ACCESS_KEY_KEY);
		String secretKey = (String) params.get(SECRET_KEY_KEY);
		String region = (String) params.get(REGION_KEY);
		// Check application property info for proxy server
		String proxyHost = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUB_SECTION, ConfigKeys.PROXY_HOST_KEY, "");
		// Proxy settings are shared application settings, each defaulting to an empty string.
		String proxyPort = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUB_SECTION, ConfigKeys.PROXY_PORT_KEY, "");
		String proxyUser = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUB_SECTION, ConfigKeys.PROXY_USER_KEY, "");
		String proxyPassword = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUB_SECTION, ConfigKeys.PROXY_PASSWORD_KEY, "");
		// Connect
		BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
		AmazonSNS client;
		// With proxy
		if (proxyHost != null && proxyHost.length() > 0) {
			// This proxy configuration applies only when the host is non-empty; user and password
			// are each added only when non-empty.
			ClientConfiguration clientConfig = new ClientConfiguration();
			clientConfig.setProtocol(Protocol.HTTPS);
			clientConfig.setSignerOverride("AWSS3V4SignerType");
			clientConfig.setProxyHost(proxyHost);
			// An empty or non-numeric port makes parseInt throw NumberFormatException, so no
			// client is built.
			clientConfig.setProxyPort(Integer.parseInt(proxyPort));
			if (proxyUser != null && proxyUser.length() > 0) {
				clientConfig.setProxyUsername(proxyUser);
			}
			if (proxyPassword != null && proxyPassword.length() > 0) {
				clientConfig.setProxyPassword(proxyPassword);
			}
			// The region is set only when given; otherwise the builder is left to choose it.
			if (region != null && region.length() > 0) {
				client = AmazonSNSClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awsCreds))
						.withClientConfiguration(clientConfig).build();
			} else {
				client = AmazonSNSClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withClientConfiguration(clientConfig)
						.build();
			}
		} else {
			// Without proxy
			if (region != null && region.length() > 0) {
				client = AmazonSNSClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
			} else {
				client = AmazonSNSClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
			}
		}
		return client;
	}

	// SNS target name
	@Override
	public String getSubdirectory() {
		return "SNS";
	}

	// No name prefix
	@Override
	public String getNamePrefix() {
		return null;
	}

	// Send to SNS
	@Override
	public boolean send(String eventType, LinkedHashMap eventParams, boolean verbose) {
		// Client
		if (snsClient == null) {
			// Built lazily here, so a target that never receives an event never creates a client.
			snsClient = createSnsClient();
		}
		// Save the topic
		String topic = (String) params.get(TOPIC_KEY);
		// Compose the output
		String message = render(eventType, eventParams);
		// When render yields null nothing is published and false is returned; deliver can still
		// report success through its other send call.
		if (message == null) {
			return false;
		}
		// Create publish request
		PublishRequest publishRequest = new PublishRequest(topic, message);
		// Fire off message
		PublishResult publishResult = snsClient.publish(publishRequest);
		// Errors from publish are not caught, so they propagate out of send to its caller;
		// reaching this line means publish returned a message id.
		System.out.println("MessageId - " + publishResult.getMessageId());
		return true;
	}

	// Pretend to flush (does nothing)
	@Override
	public void flush() {
	}

	// Shut down the client
	@Override
	public void close() {
		if (snsClient != null) {
			snsClient.shutdown();
			// Clearing the field lets a later send build a new client after close.
			snsClient = null;
		}
	}

}
