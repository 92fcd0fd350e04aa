/*
 * Drives EventHandler and the three EventTarget kinds against local services and reads back what
 * arrived. SNS messages come from moto's data endpoint, log events through a CloudWatch Logs
 * client, and metric datums from MetricsStandIn.DATA. A test that sends calls targets first: it
 * loads the sample settings, starts the services, creates a topic, log group and stream under a
 * fresh name and writes them into the credentials entries. Only an EventHandler built after that
 * sees those names. Messages carry their generation time, which generic replaces with T before
 * messages are compared.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.logs.AWSLogs;
import com.amazonaws.services.logs.AWSLogsClientBuilder;
import com.amazonaws.services.logs.model.CreateLogGroupRequest;
import com.amazonaws.services.logs.model.CreateLogStreamRequest;
import com.amazonaws.services.logs.model.GetLogEventsRequest;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.junit.jupiter.api.Test;

/** Events through EventHandler and the shipped templates to SNS and CloudWatch Logs (moto) and CloudWatch metrics (stand-in) */
class EventTargetsTest {
	/**
	 * Used as tabName in the events and is the only metric dimension value.
	 */
	static final String TABLE = "default:public.ev_items";

	@Test
	void jobEventsReachEveryTarget() throws Exception {
		// The nanoTime suffix keeps this run's topic, log group and namespace apart from those of
		// other tests, since datums filters the shared datum list by namespace.
		String name = "ev-" + System.nanoTime();
		AWSLogs logs = targets(name);
		String topic = Log.getSettings().getString(ConfigKeys.CREDENTIALS_CATEGORY, "SNS", "topic", "");

		EventHandler handler = new EventHandler(Log.getSettings());
		handler.onLogfileProcessed(event("tabName", TABLE)); // no template: sends nothing
		handler.onTableLoaded(event("tabName", TABLE, "recCount", 12));
		handler.onJobCompleted(event("jobType", "LOAD", "tabName", TABLE, "recCount", 12, "duration", 340));
		// The quotes and backslash test JSON escaping; the expected message builds the escaped
		// form with ObjectMapper.
		String error = "relation \"public.x\" does not exist at C:\\x";
		handler.onHaltError(event("tabName", TABLE, "error", error));
		// the handler delivers on its 10 s loop; the last delivery is HaltError's metric
		for (int i = 0; i < 300 && datums(name).size() < 3; i++)
			Thread.sleep(100);
		handler.interrupt();

		// Three messages are expected in send order; the LogfileProcessed event has no template
		// and adds none.
		List<String> messages = List.of("{\"event\":\"TableLoaded\",\"table\":\"" + TABLE + "\",\"records\":12,\"generated\":\"T\",\"source\":\"backend\"}",
				"{\"event\":\"LoadCompleted\",\"job\":\"LOAD\",\"table\":\"" + TABLE
						+ "\",\"records\":12,\"duration\":340,\"generated\":\"T\",\"source\":\"backend\"}",
				"{\"event\":\"HaltError\",\"table\":\"" + TABLE + "\",\"error\":" + new ObjectMapper().writeValueAsString(error)
						+ ",\"generated\":\"T\",\"source\":\"backend\"}");
		assertEquals(messages, generic(published(topic)));
		// The same three texts must appear as log events in the stream jobs of the group name.
		assertEquals(messages, generic(logs.getLogEvents(new GetLogEventsRequest(name, "jobs")).getEvents().stream().map(e -> e.getMessage())
				.collect(Collectors.toList())));
		String dimension = "\"Dimensions\":[{\"Name\":\"Table\",\"Value\":\"" + TABLE + "\"}]";
		// One datum per sent event: RecordsLoaded 12 as a Count, LoadDuration 340 in Milliseconds
		// and HaltErrors 1, each with the table as its dimension.
		assertEquals(List.of("{\"MetricName\":\"RecordsLoaded\"," + dimension + ",\"Value\":12.0,\"Unit\":\"Count\",\"Namespace\":\"" + name + "\"}",
				"{\"MetricName\":\"LoadDuration\"," + dimension + ",\"Value\":340.0,\"Unit\":\"Milliseconds\",\"Namespace\":\"" + name + "\"}",
				"{\"MetricName\":\"HaltErrors\"," + dimension + ",\"Value\":1.0,\"Unit\":\"Count\",\"Namespace\":\"" + name + "\"}"),
				datums(name));
	}

	/** Each target keeps one client from its first send until close, and builds it again on the next send; a stopped handler delivers what it holds and closes its targets */
	@Test
	void targetsKeepOneClientUntilClosed() throws Exception {
		String name = "ev-" + System.nanoTime();
		AWSLogs logs = targets(name);
		EventHandler handler = new EventHandler(Log.getSettings());
		// Waits until the handler thread is in its timed sleep, so the sends below do not race its
		// start.
		while (handler.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(10);
		for (EventTarget target : (List<EventTarget>) handler.targets) {
			// Closing a target that has not sent yet must not stop the next send from working.
			target.close(); // before any send
			assertTrue(target.send("TableLoaded", event("type", "TableLoaded", "tabName", TABLE, "recCount", 1), false));
			// The client is read after the first send and compared after the second: one client
			// must serve both sends.
			Object client = client(target);
			assertTrue(target.send("TableLoaded", event("type", "TableLoaded", "tabName", TABLE, "recCount", 2), false));
			assertNotNull(client);
			assertSame(client, client(target));
		}
		// This event is only queued; interrupting and joining the handler makes it deliver it and
		// close its targets.
		handler.onTableLoaded(event("tabName", TABLE, "recCount", 3));
		handler.interrupt();
		handler.join();
		for (EventTarget target : (List<EventTarget>) handler.targets) {
			// A closed target has dropped its client, and the next send builds a new one.
			assertNull(client(target));
			assertTrue(target.send("TableLoaded", event("type", "TableLoaded", "tabName", TABLE, "recCount", 4), false));
			target.close();
		}
		// Every target saw four sends: two made directly, one delivered by the handler and one
		// after close; the pattern pulls the records value out of each message.
		List<String> records = List.of("1", "2", "3", "4");
		assertEquals(records, published(Log.getSettings().getString(ConfigKeys.CREDENTIALS_CATEGORY, "SNS", "topic", "")).stream()
				.map(m -> m.replaceAll(".*\"records\":(\\d+).*", "$1")).collect(Collectors.toList()));
		assertEquals(records, logs.getLogEvents(new GetLogEventsRequest(name, "jobs")).getEvents().stream()
				.map(e -> e.getMessage().replaceAll(".*\"records\":(\\d+).*", "$1")).collect(Collectors.toList()));
		// The metrics target made one datum per send, 4 in all for this namespace.
		assertEquals(4, datums(name).size());
		// a put that fails is not reported as sent
		Map missing = new HashMap(Log.getSettings().getEntry(ConfigKeys.CREDENTIALS_CATEGORY, "CWLOG"));
		// The stream missing was never created, so the put fails and send must answer false.
		missing.put("log_stream", "missing");
		CloudWatchLogsTarget lost = new CloudWatchLogsTarget();
		lost.configure(missing);
		assertFalse(lost.send("TableLoaded", event("type", "TableLoaded", "tabName", TABLE, "recCount", 5), false));
		lost.close();
	}

	/** Rendering keeps values that hold '$' words, answers null for output that is no JSON object, and sees whole templates while another thread reloads them */
	@Test
	void templatesRender() throws Exception {
		TestSupport.loadSampleConfig();
		SnsTarget sns = new SnsTarget();
		// The $ in $LOAD and t$x stays literal; the missing recCount renders as null, and
		// generated and source render empty outside the handler.
		assertEquals("{\"event\":\"LoadCompleted\",\"job\":\"$LOAD\",\"table\":\"t$x\",\"records\":null,\"duration\":5,\"generated\":\"\",\"source\":\"\"}",
				sns.render("LoadCompleted", event("type", "LoadCompleted", "jobType", "$LOAD", "tabName", "t$x", "duration", 5)));
		// The quote inside t"x makes the rendered text no JSON object, so render answers null.
		assertNull(sns.render("TableLoaded", event("type", "TableLoaded", "tabName", "t\"x", "recCount", 5)));
		// Reloads the templates 200 times on a second thread while this thread renders; each
		// render must find a whole template and so answer non-null.
		Thread reload = new Thread(() -> {
			for (int i = 0; i < 200; i++)
				sns.loadTemplates();
		});
		reload.start();
		while (reload.isAlive())
			assertNotNull(sns.render("TableLoaded", event("type", "TableLoaded", "tabName", TABLE, "recCount", 5)));
	}

	/** The three targets on the stand-ins: topic, log group and namespace named name, log stream jobs */
	static AWSLogs targets(String name) throws Exception {
		TestSupport.loadSampleConfig();
		StandIns.moto();
		StandIns.metrics();
		// Fixed test keys, the same values target writes into the settings for the handler's
		// clients.
		AWSStaticCredentialsProvider keys = new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test"));
		// createTopic answers the topic ARN, which is stored as the SNS topic and is also the key
		// published() matches.
		String topic = AmazonSNSClientBuilder.standard().withRegion(StandIns.REGION).withCredentials(keys).build().createTopic(name).getTopicArn();
		AWSLogs logs = AWSLogsClientBuilder.standard().withRegion(StandIns.REGION).withCredentials(keys).build();
		logs.createLogGroup(new CreateLogGroupRequest(name));
		logs.createLogStream(new CreateLogStreamRequest(name, "jobs"));
		target("SNS", "topic", topic);
		target("CWLOG", "log_group", name);
		target("CWLOG", "log_stream", "jobs");
		target("CWMETRIC", "nspace", name);
		return logs;
	}

	/**
	 * Reads the client field of each target by its class; a target that is neither SNS nor logs is
	 * taken to be the metrics one.
	 */
	static Object client(EventTarget target) {
		return target instanceof SnsTarget ? ((SnsTarget) target).snsClient
				: target instanceof CloudWatchLogsTarget ? ((CloudWatchLogsTarget) target).logsClient : ((CloudWatchMetricsTarget) target).cloudWatchClient;
	}

	/**
	 * Writes the given key together with the region and both key fields into the named credentials
	 * entry, so each target can build its client from its own entry.
	 */
	static void target(String entry, String key, String value) {
		for (String[] kv : new String[][] { { key, value }, { "region", StandIns.REGION }, { "s3key", "test" }, { "s3skey", "test" } })
			Log.getSettings().setValue(ConfigKeys.CREDENTIALS_CATEGORY, entry, kv[0], kv[1]);
	}

	/**
	 * Pairs alternate keys and values; a LinkedHashMap keeps their order, and an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static LinkedHashMap event(Object... kv) {
		LinkedHashMap event = new LinkedHashMap();
		for (int i = 0; i < kv.length; i += 2)
			event.put(kv[i], kv[i + 1]);
		return event;
	}

	/** Messages with the generated time (an ISO UTC time) replaced by T */
	static List<String> generic(List<String> messages) {
		// Only an ISO time of the form yyyy-mm-ddThh:mm:ss with optional fraction and a Z suffix
		// is replaced; an empty generated value stays empty.
		return messages.stream().map(m -> m.replaceAll("\"generated\":\"\\d{4}-\\d\\d-\\d\\dT[\\d:.]+Z\"", "\"generated\":\"T\"")).collect(Collectors.toList());
	}

	/**
	 * Holds DATA's monitor while streaming it, and answers each datum of the namespace as its JSON
	 * text in the order stored.
	 */
	static List<String> datums(String namespace) {
		synchronized (MetricsStandIn.DATA) {
			return MetricsStandIn.DATA.stream().filter(d -> d.path("Namespace").asText().equals(namespace)).map(JsonNode::toString)
					.collect(Collectors.toList());
		}
	}

	/** Messages published to the topic, from moto's model data */
	static List<String> published(String topic) throws Exception {
		try (CloseableHttpClient http = HttpClients.custom().setSSLContext(SSLContexts.custom().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
				.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build()) {
			JsonNode data = new ObjectMapper()
					.readTree(http.execute(new HttpGet("https://127.0.0.1:" + StandIns.MOTO_PORT + "/moto-api/data.json")).getEntity().getContent());
			List<String> messages = new ArrayList<>();
			// Each entry of sent_notifications is an array whose element 1 is the message text.
			for (JsonNode t : data.path("sns").path("Topic"))
				if (t.path("arn").asText().equals(topic))
					t.path("sent_notifications").forEach(n -> messages.add(n.get(1).asText()));
			return messages;
		}
	}
}
