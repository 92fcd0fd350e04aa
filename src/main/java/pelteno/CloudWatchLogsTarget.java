package pelteno;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.logs.AWSLogs;
import com.amazonaws.services.logs.AWSLogsClientBuilder;
import com.amazonaws.services.logs.model.DescribeLogStreamsRequest;
import com.amazonaws.services.logs.model.DescribeLogStreamsResult;
import com.amazonaws.services.logs.model.InputLogEvent;
import com.amazonaws.services.logs.model.LogStream;
import com.amazonaws.services.logs.model.PutLogEventsRequest;
import com.amazonaws.services.logs.model.PutLogEventsResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Writes each rendered event as one log event to the configured log group and stream.
 */
public class CloudWatchLogsTarget extends EventTarget {

	public static final String LOG_GROUP_KEY = "log_group";

	public static final String LOG_STREAM_KEY = "log_stream";

	public static final String REGION_KEY = "region";

	public static final String ACCESS_KEY_KEY = "s3key";

	public static final String SECRET_KEY_KEY = "s3skey";

	// Parameter definitions for user interface
	String[][] paramDefinitions = new String[][] { { LOG_GROUP_KEY, "text40", "CW Log Group", "N" }, { LOG_STREAM_KEY, "text40", "CW Log Stream", "N" },
			{ REGION_KEY, "text30", "Region", "Y" }, { ACCESS_KEY_KEY, "text40", "AWS Key", "Y" }, { SECRET_KEY_KEY, "text40", "AWS Secret Key", "Y" } };

	// The AWS CloudWatch Logs client, built on the first send and kept until close
	AWSLogs logsClient = null;

	// Next token
	String sequenceToken = null;

	// Get the parameter definitions
	@Override
	public String[][] getParameterDefs() {
		return null;
	}

	// Create the client
	private AWSLogs createLogsClient() {
		// Pull the parameters
		String accessKey = (String) params.get(ACCESS_KEY_KEY);
		String secretKey = (String) params.get(SECRET_KEY_KEY);
		String region = (String) params.get(REGION_KEY);
		// Check application property info for proxy server
		String proxyHost = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUB_SECTION, ConfigKeys.PROXY_HOST_KEY, "");
		String proxyPort = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUB_SECTION, ConfigKeys.PROXY_PORT_KEY, "");
		String proxyUser = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUB_SECTION, ConfigKeys.PROXY_USER_KEY, "");
		String proxyPassword = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUB_SECTION, ConfigKeys.PROXY_PASSWORD_KEY, "");
		// Connect
		BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
		AWSLogs client;
		// With proxy
		if (proxyHost != null && proxyHost.length() > 0) {
			ClientConfiguration clientConfig = new ClientConfiguration();
			clientConfig.setProtocol(Protocol.HTTPS);
			clientConfig.setSignerOverride("AWSS3V4SignerType");
			clientConfig.setProxyHost(proxyHost);
			clientConfig.setProxyPort(Integer.parseInt(proxyPort));
			if (proxyUser != null && proxyUser.length() > 0) {
				clientConfig.setProxyUsername(proxyUser);
			}
			if (proxyPassword != null && proxyPassword.length() > 0) {
				clientConfig.setProxyPassword(proxyPassword);
			}
			if (region != null && region.length() > 0) {
				client = AWSLogsClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awsCreds))
						.withClientConfiguration(clientConfig).build();
			} else {
				client = AWSLogsClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withClientConfiguration(clientConfig)
						.build();
			}
		} else {
			// Without proxy
			if (region != null && region.length() > 0) {
				client = AWSLogsClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
			} else {
				client = AWSLogsClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
			}
		}
		return client;
	}

	// CloudWatch Logs target name
	@Override
	public String getSubdirectory() {
		return "CWLogs";
	}

	// No name prefix
	@Override
	public String getNamePrefix() {
		return null;
	}

	/**
	 * Asks the service for the stream's upload token only when none is cached. The streams are
	 * listed by name from the stream's own name as prefix, so it comes first if it exists; if it
	 * does not, the token stays null.
	 */
	private String getNextToken() {
		// Get previous token (if any)
		if (sequenceToken == null) {
			String logGroupName = (String) params.get(LOG_GROUP_KEY);
			String logStreamName = (String) params.get(LOG_STREAM_KEY);
			DescribeLogStreamsRequest describeRequest = new DescribeLogStreamsRequest(logGroupName).withLogStreamNamePrefix(logStreamName);
			DescribeLogStreamsResult describeResult = logsClient.describeLogStreams(describeRequest);
			List<LogStream> logStreams = describeResult.getLogStreams();
			for (LogStream logStream : logStreams) {
				if (logStream.getLogStreamName().equals(logStreamName)) {
					sequenceToken = logStream.getUploadSequenceToken();
				}
			}
		}
		return sequenceToken;
	}

	// Send to CloudWatchLogs
	@Override
	public boolean send(String eventType, LinkedHashMap eventParams, boolean verbose) {
		// Client
		if (logsClient == null) {
			logsClient = createLogsClient();
		}
		// The log group and stream
		String logGroup = (String) params.get(LOG_GROUP_KEY);
		String logStream = (String) params.get(LOG_STREAM_KEY);
		// Compose the output
		String message = render(eventType, eventParams);
		// A null render means no template for this event type, which is reported as not sent.
		if (message == null) {
			return false;
		}
		PutLogEventsRequest putLogEventsRequest = new PutLogEventsRequest();
		// Set parameters
		putLogEventsRequest.setLogGroupName(logGroup);
		putLogEventsRequest.setLogStreamName(logStream);
		putLogEventsRequest.setSequenceToken(getNextToken());
		// Convert to list
		InputLogEvent inputLogEvent = new InputLogEvent();
		inputLogEvent.setMessage(message);
		// The log timestamp is the send time, not the event's generated time.
		inputLogEvent.setTimestamp(Calendar.getInstance().getTimeInMillis());
		List<InputLogEvent> inputLogEvents = new ArrayList<InputLogEvent>();
		inputLogEvents.add(inputLogEvent);
		putLogEventsRequest.setLogEvents(inputLogEvents);
		// Fire off message
		try {
			PutLogEventsResult putLogEventsResult = logsClient.putLogEvents(putLogEventsRequest);
			sequenceToken = putLogEventsResult.getNextSequenceToken();
		} catch (Exception e) {
			Log.log(0, "Error(CLC100): " + e + " (Group=" + logGroup + ",Stream=" + logStream + ")");
			sequenceToken = null;
			return false;
		}
		return true;
	}

	// Pretend to flush (does nothing)
	@Override
	public void flush() {
	}

	// Shut down the client
	@Override
	public void close() {
		if (logsClient != null) {
			logsClient.shutdown();
			logsClient = null;
		}
	}

}
