// STAND-IN for Amazon EMR (tests on this machine only; see the class comment and README "Stand-ins").
package pelteno;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * STAND-IN for Amazon EMR, for tests on this machine only; not the real service and not part of
 * the product. It answers the four calls IngestLoader makes (ListClusters, DescribeCluster,
 * AddJobFlowSteps, DescribeStep) in the EMR JSON protocol, for one cluster "j-STANDIN" in state
 * WAITING with the tags given at start. The real step program (a jar the first commit does not
 * hold) is not run: each step is run here, at once, from its own arguments (gzip + base64 of the
 * space-joined TransferCommand arguments) against the S3 stand-in, so DescribeStep answers
 * COMPLETED or FAILED.
 * - "Run" (load): rows of the previous output folder (-i) plus the spool rows of the data file
 *   (-d; rows "op|v1|...|vN|seq") keyed by the -k
 *   columns ("pos:code,..."), written to the output folder (-o) as
 *   part-r-00000 in the -c format ("csv.none|gzip|bzip2": '|'-delimited, '\' escapes). Each row
 *   is the values plus pkey_hash, rec_hash, and for -F/-h curr_flag, start and end time. -F keeps
 *   the current rows, -h also the closed ones (curr_flag N), -p appends every row. Result (-m):
 *   {"OutputRecsV": rows written, "DeltaRecs": spool rows read}.
 * - "Comp" (compare): counts the current rows of -i, one key per -p history; with -g
 *   "pos:code,b0,b1,...,bn" Count_i counts the rows with bi &lt;= value &lt; b(i+1), compared as
 *   numbers for codes I and F; with one value, rows equal to it. Result (-m): {"Count_0": ...}.
 * Other switches (-s, -n, -q, -b, -l, -t) are accepted and not used.
 */
public class EmrStandIn {
	static final String CLUSTER = "j-STANDIN";
	static final String END = "9999-12-31 00:00:00";
	static final Set<String> SWITCHES = Set.of("-p", "-h", "-F", "-s", "-q");

	final ObjectMapper json = new ObjectMapper();
	final Map<String, JsonNode> steps = new LinkedHashMap<>();
	final Map<String, String> tags = new LinkedHashMap<>();
	final AmazonS3 s3;

	EmrStandIn(String region, String... tags) {
		for (int i = 0; i + 1 < tags.length; i += 2)
			this.tags.put(tags[i], tags[i + 1]);
		s3 = AmazonS3ClientBuilder.standard().withRegion(region)
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("stand-in", "stand-in"))).build();
	}

	/** Serves on the given (configured, not started) server; tags are key, value pairs */
	public static HttpsServer start(HttpsServer server, String region, String... tags) {
		EmrStandIn emr = new EmrStandIn(region, tags);
		server.createContext("/", emr::handle);
		server.start();
		return server;
	}

	synchronized void handle(HttpExchange ex) throws java.io.IOException {
		String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
		JsonNode req = json.readTree(ex.getRequestBody());
		ObjectNode res = json.createObjectNode();
		int status = 200;
		switch (target.substring(target.indexOf('.') + 1)) {
		case "ListClusters":
			res.putArray("Clusters").add(cluster());
			break;
		case "DescribeCluster":
			if (!CLUSTER.equals(req.path("ClusterId").asText()))
				status = error(res, "Cluster id " + req.path("ClusterId").asText() + " is not valid");
			else {
				ObjectNode c = cluster();
				tags.forEach((k, v) -> c.withArray("Tags").addObject().put("Key", k).put("Value", v));
				res.set("Cluster", c);
			}
			break;
		case "AddJobFlowSteps":
			if (!CLUSTER.equals(req.path("JobFlowId").asText()))
				status = error(res, "Cluster id " + req.path("JobFlowId").asText() + " is not valid");
			else
				for (JsonNode step : req.path("Steps")) {
					String id = "s-STANDIN" + (steps.size() + 1);
					steps.put(id, run(id, step));
					res.withArray("StepIds").add(id);
				}
			break;
		case "DescribeStep":
			if (steps.containsKey(req.path("StepId").asText()))
				res.set("Step", steps.get(req.path("StepId").asText()));
			else
				status = error(res, "Step id " + req.path("StepId").asText() + " is not valid");
			break;
		default:
			status = error(res, "Operation " + target + " is not served by the EMR stand-in");
		}
		byte[] body = json.writeValueAsBytes(res);
		ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	int error(ObjectNode res, String message) {
		res.put("__type", "InvalidRequestException").put("message", message);
		return 400;
	}

	ObjectNode cluster() {
		ObjectNode c = json.createObjectNode().put("Id", CLUSTER).put("Name", "stand-in");
		c.putObject("Status").put("State", "WAITING");
		return c;
	}

	/** Runs a step and returns its description */
	JsonNode run(String id, JsonNode step) {
		JsonNode jar = step.path("HadoopJarStep");
		ObjectNode d = json.createObjectNode().put("Id", id).put("Name", step.path("Name").asText())
				.put("ActionOnFailure", step.path("ActionOnFailure").asText());
		d.putObject("Config").setAll((ObjectNode) jar.deepCopy());
		ObjectNode status = d.putObject("Status").put("State", "COMPLETED");
		try {
			List<String> args = new ArrayList<>();
			for (JsonNode a : jar.path("Args")) {
				InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(a.asText())));
				for (String s : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(" "))
					if (s.length() > 0)
						args.add(s);
			}
			Map<String, String> o = new LinkedHashMap<>();
			for (int i = 0; i < args.size(); i++)
				o.put(args.get(i), SWITCHES.contains(args.get(i)) || i + 1 == args.size() ? "" : args.get(++i));
			if (jar.path("MainClass").asText().equals("Run"))
				load(o);
			else if (jar.path("MainClass").asText().equals("Comp"))
				compare(o);
			else
				throw new IllegalArgumentException("Unknown main class " + jar.path("MainClass").asText());
		} catch (Exception e) {
			status.put("State", "FAILED").putObject("StateChangeReason").put("Message", e.toString());
			System.err.println("EMR stand-in: step " + id + " failed: " + e);
		}
		return d;
	}

	void load(Map<String, String> o) throws Exception {
		boolean history = o.containsKey("-p"), audited = o.containsKey("-h");
		int extras = history ? 2 : 5;
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		List<String[]> out = new ArrayList<>();
		Map<String, String[]> current = new LinkedHashMap<>();
		if (o.containsKey("-i"))
			for (String[] row : readFolder(o.get("-i"))) {
				if (history || "N".equals(row[row.length - 3]))
					out.add(row);
				else
					current.put(row[row.length - extras], row);
			}
		long delta = 0;
		for (String line : read(o.get("-d"))) {
			String[] f = split(line);
			String[] values = Arrays.copyOfRange(f, 1, f.length - 1);
			StringBuilder key = new StringBuilder();
			for (String k : o.get("-k").split(","))
				key.append(values[Integer.parseInt(k.split(":")[0]) - 1]).append('|');
			String pkey = md5(key.toString()), rec = md5(String.join("|", values));
			delta++;
			if (history) {
				out.add(append(values, pkey, rec));
				continue;
			}
			String[] old = current.remove(pkey);
			if (old != null && audited) {
				old[old.length - 3] = "N";
				old[old.length - 1] = now;
				out.add(old);
			}
			if (f[0].charAt(0) != 'D')
				current.put(pkey, append(values, pkey, rec, "Y", now, END));
		}
		out.addAll(current.values());
		String[] format = format(o.get("-c"));
		StringBuilder text = new StringBuilder();
		for (String[] row : out) {
			for (int i = 0; i < row.length; i++)
				text.append(i > 0 ? "|" : "").append(row[i].replace("\\", "\\\\").replace("|", "\\|"));
			text.append('\n');
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream z = format[1].equals("gzip") ? new GZIPOutputStream(bytes)
				: format[1].equals("bzip2") ? new BZip2CompressorOutputStream(bytes) : bytes) {
			z.write(text.toString().getBytes(StandardCharsets.UTF_8));
		}
		put(o.get("-o") + (o.get("-o").endsWith("/") ? "" : "/") + "part-r-00000" + format[2], bytes.toByteArray());
		put(o.get("-m"), json.writeValueAsBytes(json.createObjectNode().put("OutputRecsV", out.size()).put("DeltaRecs", delta)));
	}

	void compare(Map<String, String> o) throws Exception {
		boolean history = o.containsKey("-p");
		String[] g = o.containsKey("-g") ? o.get("-g").split(",") : null;
		int slices = g == null || g.length < 3 ? 1 : g.length - 2;
		long[] counts = new long[slices];
		Set<String> keys = new HashSet<>();
		if (o.containsKey("-i"))
			for (String[] row : readFolder(o.get("-i"))) {
				if (history ? !keys.add(row[row.length - 2]) : "N".equals(row[row.length - 3]))
					continue;
				if (g == null) {
					counts[0]++;
					continue;
				}
				String value = row[Integer.parseInt(g[0].split(":")[0]) - 1];
				boolean number = g[0].endsWith(":I") || g[0].contains(":F");
				if (g.length < 3)
					counts[0] += g.length == 2 && compare(value, g[1], number) == 0 ? 1 : 0;
				else
					for (int i = 0; i < slices; i++)
						if (compare(value, g[i + 1], number) >= 0 && compare(value, g[i + 2], number) < 0)
							counts[i]++;
			}
		ObjectNode res = json.createObjectNode();
		for (int i = 0; i < slices; i++)
			res.put("Count_" + i, counts[i]);
		put(o.get("-m"), json.writeValueAsBytes(res));
	}

	static int compare(String a, String b, boolean number) {
		return number ? new BigDecimal(a).compareTo(new BigDecimal(b)) : a.compareTo(b);
	}

	/** {format, compression, file extension} of a -c value such as "csv.bzip2" */
	static String[] format(String c) {
		String[] f = (c == null ? "csv.none" : c.indexOf('.') == -1 ? "csv." + c : c).toLowerCase().split("\\.");
		if (!f[0].equals("csv"))
			throw new IllegalArgumentException("The EMR stand-in writes csv only, not " + c);
		return new String[] { f[0], f[1], f[1].equals("gzip") ? ".gz" : f[1].equals("bzip2") ? ".bz2" : "" };
	}

	void put(String path, byte[] data) {
		String[] p = s3Path(path);
		ObjectMetadata meta = new ObjectMetadata();
		meta.setContentLength(data.length);
		s3.putObject(p[0], p[1], new ByteArrayInputStream(data), meta);
	}

	List<String[]> readFolder(String folder) throws Exception {
		String[] p = s3Path(folder);
		List<String[]> rows = new ArrayList<>();
		for (S3ObjectSummary s : s3.listObjects(p[0], p[1]).getObjectSummaries())
			if (s.getKey().contains("/part-r-"))
				for (String line : read("s3://" + p[0] + "/" + s.getKey()))
					rows.add(split(line));
		return rows;
	}

	/** Lines of an object, uncompressed by its extension */
	List<String> read(String path) throws Exception {
		String[] p = s3Path(path);
		InputStream in = s3.getObject(p[0], p[1]).getObjectContent();
		in = p[1].endsWith(".gz") ? new GZIPInputStream(in) : p[1].endsWith(".bz2") ? new BZip2CompressorInputStream(in) : in;
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			return r.lines().filter(l -> l.length() > 0).toList();
		}
	}

	/** Fields of a '|'-delimited line in which '\' escapes the next character */
	static String[] split(String line) {
		List<String> fields = new ArrayList<>();
		StringBuilder f = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length())
				f.append(line.charAt(++i));
			else if (c == '|') {
				fields.add(f.toString());
				f.setLength(0);
			} else
				f.append(c);
		}
		fields.add(f.toString());
		return fields.toArray(new String[0]);
	}

	static String[] append(String[] values, String... more) {
		String[] row = Arrays.copyOf(values, values.length + more.length);
		System.arraycopy(more, 0, row, values.length, more.length);
		return row;
	}

	static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	static String[] s3Path(String path) {
		String rest = path.substring("s3://".length());
		return new String[] { rest.substring(0, rest.indexOf('/')), rest.substring(rest.indexOf('/') + 1) };
	}
}
