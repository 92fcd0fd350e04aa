/*
 * Publishes event-driven metrics to CloudWatch. A definitions file is read once into
 * metricDefinitions and maps each event type to one or more tab-separated template lines. For
 * every event, send renders each matching line with Velocity using the event's values, parses the
 * result as a MetricRecord and turns it into a MetricDatum with a single dimension. Datums go out
 * in batches of at most 20 through publishBatch, which builds the client on first use. close shuts
 * the client down, so a later publish builds a new one.
 */
package pelteno;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;
import com.amazonaws.services.cloudwatch.model.StandardUnit;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class CloudWatchMetricsTarget extends EventTarget {

	public static final String REGION_KEY = "region";

	public static final String ACCESS_KEY_KEY = "s3key";

	public static final String SECRET_KEY_KEY = "s3skey";

	/**
	 * Read only by getMetricNamespace; it is not among the parameter definitions below.
	 */
	public static final String NAMESPACE_KEY = "nspace";

	// Metric definition lines by event type
	protected HashMap metricDefinitions = null;

	// Parameter definitions for user interface
	String[][] paramDefinitions = new String[][] { { REGION_KEY, "text30", "Region", "Y" }, { ACCESS_KEY_KEY, "text40", "AWS Key", "Y" },
			{ SECRET_KEY_KEY, "text40", "AWS Secret Key", "Y" } };

	// The AWS CloudWatch client, built on the first publish and kept until close
	AmazonCloudWatch cloudWatchClient = null;

	// Get the parameter definitions
	@Override
	public String[][] getParameterDefs() {
		return null;
	}

	// Create the client
	public AmazonCloudWatch createCloudWatchClient() {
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
		AmazonCloudWatch client;
		// With proxy
		if (proxyHost != null && proxyHost.length() > 0) {
			// A proxy is configured only when the host setting is non-empty; user and password are
			// each applied only when non-empty.
			ClientConfiguration clientConfig = new ClientConfiguration();
			clientConfig.setProtocol(Protocol.HTTPS);
			clientConfig.setSignerOverride("AWSS3V4SignerType");
			clientConfig.setProxyHost(proxyHost);
			// The port setting must then be numeric; an empty or non-numeric value makes parseInt
			// throw NumberFormatException out of this method, and no client is built.
			clientConfig.setProxyPort(Integer.parseInt(proxyPort));
			if (proxyUser != null && proxyUser.length() > 0) {
				clientConfig.setProxyUsername(proxyUser);
			}
			if (proxyPassword != null && proxyPassword.length() > 0) {
				clientConfig.setProxyPassword(proxyPassword);
			}
			// The region is set only when the parameter is non-empty; otherwise the builder is
			// left to choose it.
			if (region != null && region.length() > 0) {
				client = AmazonCloudWatchClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awsCreds))
						.withClientConfiguration(clientConfig).build();
			} else {
				client = AmazonCloudWatchClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withClientConfiguration(clientConfig)
						.build();
			}
		} else {
			// Without proxy
			if (region != null && region.length() > 0) {
				client = AmazonCloudWatchClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
			} else {
				client = AmazonCloudWatchClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
			}
		}
		return client;
	}

	// CloudWatch Metrics template
	@Override
	public String getSubdirectory() {
		return "CWMetrics";
	}

	// Template file extension
	@Override
	public String getTemplateExtension() {
		return ".txt";
	}

	//Get metric namespace
	public String getMetricNamespace() {
		String nspace = (String) params.get(NAMESPACE_KEY);
		// A missing parameter falls back to Pelteno/CDC, while an empty string is used as it
		// stands.
		return nspace == null ? "Pelteno/CDC" : nspace;
	}

	// Set up internal state
	@Override
	public void init() {
		// Load metric definitions
		if (metricDefinitions == null) {
			// The null check makes loading happen once per instance; send calls init on every
			// event, so this also covers a target that was never initialised.
			loadTemplates();
		}
	}

	// Load the metric definitions file
	@Override
	protected void loadTemplates() {
		// The map is created before the read, so if the file cannot be opened it stays empty and
		// send finds no lines for any event type.
		metricDefinitions = new HashMap();
		try {
			// The path is the template directory followed by /CWMetrics.txt.
			BufferedReader inReader = new BufferedReader(new FileReader(getTemplateDir() + "/" + getSubdirectory() + getTemplateExtension()));
			String intext;
			while ((intext = inReader.readLine()) != null) {
				// Each line splits at its first run of tabs into at most two parts, the event type
				// key and the rest with its own tabs kept; a line TableLoaded, two tabs, then a
				// metric template gives key TableLoaded and that template text.
				String[] fields = intext.split("\\t+", 2);
				if (fields.length != 2) {
					// Lines with no tab, blank ones included, are skipped.
					continue;
				}
				// Several lines for the same event type are kept in file order under one key.
				List metricLines = (List) metricDefinitions.get(fields[0]);
				if (metricLines == null) {
					metricLines = new ArrayList();
					metricDefinitions.put(fields[0], metricLines);
				}
				metricLines.add(fields[1]);
			}
			inReader.close();
		} catch (Exception e) {
			// The error is only logged; any lines read before the failure stay in the map.
			Log.log(0, "Error(CMC091): Cannot load metrics definition file - " + e);
		}
	}

	// No name prefix
	@Override
	public String getNamePrefix() {
		return null;
	}

	// Send to CloudWatch
	@Override
	public boolean send(String eventType, LinkedHashMap eventParams, boolean verbose) {
		// Stays false when no lines match the event type, so deliver can tell whether this type
		// produced any metrics.
		boolean isSent = false;
		init();
		List aggregationList = new ArrayList();
		// The lookup needs an exact key, so the type.subtype name passed by deliver needs its own
		// lines in the file.
		List metricLines = (List) metricDefinitions.get(eventType);
		if (metricLines != null) {
			// Date values in the event are formatted with the shared pattern in the default time
			// zone, without the UTC conversion and trailing Z that formatTimestamp adds.
			SimpleDateFormat fmt = new SimpleDateFormat(EventHandler.TIMESTAMP_FORMAT);
			for (String line : (List<String>) metricLines) {
				// Initialize the Velocity engine
				VelocityEngine velocityEngine = new VelocityEngine();
				// The engine loads resources from the classpath; the definition line itself is
				// handed to evaluate as the template text.
				velocityEngine.setProperty("resource.loader", "classpath");
				velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
				velocityEngine.init();
				// Create a context
				VelocityContext context = new VelocityContext();
				// Append values from event
				for (String var : (Set<String>) eventParams.keySet()) {
					Object val = eventParams.get(var);
					if (val instanceof Date) {
						val = fmt.format((Date) val);
					}
					context.put(var, val);
				}
				// Render
				StringWriter writer = new StringWriter();
				// Each event key is a Velocity variable here, so a reference such as $tabName in
				// the line takes that event's value.
				velocityEngine.evaluate(context, writer, "Template", line);
				// The rendered text must hold five tab-separated fields in the order MetricRecord
				// reads them.
				MetricRecord metricRecord = new MetricRecord(writer.toString());
				Dimension dimension = new Dimension().withName(metricRecord.dimensionName).withValue(metricRecord.dimensionValue);
				// Each datum carries exactly one dimension; the unit text maps to a StandardUnit
				// and a value that does not parse becomes 0.
				aggregationList.add(new MetricDatum().withMetricName(metricRecord.metricName).withUnit(toStandardUnit(metricRecord.unit)).withValue(parseMetricValue(metricRecord.metricValue)).withDimensions(dimension));
				// Send a batch every 20 metrics
				if (aggregationList.size() >= 20) {
					publishBatch(aggregationList);
					// A fresh list is started instead of clearing the old one, which was handed to
					// the request.
					aggregationList = new ArrayList();
					isSent = true;
				}
			}
			// Send anything left over
			if (aggregationList.size() > 0) {
				publishBatch(aggregationList);
				isSent = true;
			}
		}
		return isSent;
	}

	// Publish batch
	private void publishBatch(List aggregationList) {
		// Client
		if (cloudWatchClient == null) {
			// The client is built on the first batch rather than in init, so bad credentials or
			// proxy settings surface only when metrics are sent.
			cloudWatchClient = createCloudWatchClient();
		}
		// Send the batch of metrics
		if (aggregationList.size() <= 20) {
			// Exceptions from putMetricData are not caught here and propagate out of send to its
			// caller.
			PutMetricDataRequest request = new PutMetricDataRequest().withNamespace(getMetricNamespace()).withMetricData(aggregationList);
			cloudWatchClient.putMetricData(request);
			System.out.println(request);
		} else {
			// send flushes at 20 and is the only caller, so the list it passes never exceeds 20.
			throw new RuntimeException("Error(CMC182): " + aggregationList.size() + " exceeds " + 20);
		}
	}

	// Translate a unit into a standard unit
	private StandardUnit toStandardUnit(String unit) {
		// Matching ignores case; any unit other than milliseconds or count becomes None.
		if (unit.toLowerCase().equals("milliseconds")) {
			return StandardUnit.Milliseconds;
		} else if (unit.toLowerCase().equals("count")) {
			return StandardUnit.Count;
		} else {
			return StandardUnit.None;
		}
	}

	// Parse string metric to double
	private double parseMetricValue(String s) {
		try {
			// Input that is not a number, e.g. n/a or null, yields 0.0 instead of failing the
			// batch.
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0D;
		}
	}

	// Pretend to flush (does nothing)
	@Override
	public void flush() {
	}

	// Shut down the client
	@Override
	public void close() {
		if (cloudWatchClient != null) {
			cloudWatchClient.shutdown();
			// Clearing the field lets a later publish build a fresh client after close.
			cloudWatchClient = null;
		}
	}

}
