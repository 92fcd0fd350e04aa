// STAND-IN for Amazon CloudWatch metrics (tests on this machine only; see the class comment and README "Stand-ins").
package pelteno;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Amazon CloudWatch metrics, for tests on this machine only; not the real service and
 * not part of the product. It answers the one call CloudWatchMetricsTarget makes, PutMetricData,
 * as the SDK v1 client (1.12.797) sends it: Smithy RPC v2 CBOR, POST
 * /service/GraniteServiceVersion20100801/operation/PutMetricData with a CBOR body
 * {Namespace, MetricData: [{MetricName, Dimensions: [{Name, Value}], Value, Unit}]}. Each datum
 * is recorded in DATA with its request's Namespace added, and the answer is the empty CBOR map
 * (PutMetricData returns no fields). Other operations get a 400 error. Signatures are not checked.
 */
public class MetricsStandIn {
	static final String OPERATION = "/service/GraniteServiceVersion20100801/operation/";

	/** The datums received, in order, each with "Namespace" */
	public static final List<JsonNode> DATA = new ArrayList<>();

	static final ObjectMapper cbor = new ObjectMapper(new CBORFactory());

	/** Serves on the given (configured, not started) server */
	public static HttpsServer start(HttpsServer server) {
		server.createContext("/", MetricsStandIn::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		JsonNode req = cbor.readTree(ex.getRequestBody().readAllBytes());
		ObjectNode res = cbor.createObjectNode();
		int status = 200;
		if (path.equals(OPERATION + "PutMetricData") && req != null && req.hasNonNull("Namespace")) {
			synchronized (DATA) {
				for (JsonNode datum : req.path("MetricData"))
					DATA.add(((ObjectNode) datum.deepCopy()).put("Namespace", req.get("Namespace").asText()));
			}
		} else {
			res.put("__type", "InvalidParameterValue").put("message", "Not served by the metrics stand-in: " + path);
			status = 400;
		}
		byte[] body = cbor.writeValueAsBytes(res);
		ex.getResponseHeaders().set("Content-Type", "application/cbor");
		ex.getResponseHeaders().set("smithy-protocol", "rpc-v2-cbor");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
