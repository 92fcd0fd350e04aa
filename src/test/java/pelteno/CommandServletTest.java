/*
 * Drives the whole program over HTTP and checks each command's JSON answer. Setup saves a finished
 * task in the shared task store, points Run at the copied config files and starts Jetty; Run then
 * loads the settings and restores the history, so the saved task shows up later. Settings.load
 * leaves the task store in place, which is why the task saved first survives. All tests share one
 * server, scheduler and store, so each test uses its own table name, and checks stay true when
 * other tests' tasks are queued as well.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The servlet commands over HTTP, in an embedded Jetty running CommandServlet with the Run listener
 * on a copy of the sample configuration. No licence: submitted tasks stay queued.
 */
class CommandServletTest {
	/**
	 * Each test appends its own suffix, because submitting the same task twice is refused with
	 * "Task already exists".
	 */
	static final String T = "default:public.cmd_";
	/**
	 * This id is saved as a finished Sync task before the server starts. The history test looks
	 * for it after the queued tasks.
	 */
	static final String HIST_ID = "cmd_hist_Run000000000001";
	static Server server;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// Must come before saveTask, so that the task lands in the store the program will use.
		TestSupport.loadSampleConfig();
		// A finished task saved before the start is restored into history
		Settings.getTaskStore().saveTask("{\"taskId\":\"" + HIST_ID + "\",\"taskType\":\"Sync\",\"table\":\"" + T
				+ "hist\",\"requestTS\":\"" + Task.formatTimestamp(System.currentTimeMillis()) + "\",\"srcDuration\":5,\"dstDuration\":7}");
		// Run's Settings.load reads these copies, and the configuration tests write back to them
		// and read the files again.
		for (String name : new String[] { "settings", "selection" })
			System.setProperty("pelteno." + name, "target/test-config/" + name + ".json");
		System.setProperty("pelteno.properties", "target/test-config/pelteno.properties");
		// Port 0 lets the system pick a free port; base is built from the actual port once the
		// server has started.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		// With Run as listener, server.start runs contextInitialized, so settings and scheduler
		// exist before the first request.
		context.addEventListener(new Run());
		ServletHolder holder = new ServletHolder(new CommandServlet());
		// One holder is mapped to every urlPattern of CommandServlet's own @WebServlet annotation,
		// so requests use the same paths as the class declares.
		for (String pattern : CommandServlet.class.getAnnotation(WebServlet.class).urlPatterns())
			context.addServlet(holder, pattern);
		// The start page the "main" command forwards to
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
				res.getWriter().print("start page");
			}
		}), "/index.html");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Any HTTP method works, always with a JSON content type. A null body sends none, and only the
	 * body text is returned, whatever the status code.
	 */
	static String http(String method, String path, String body) throws Exception {
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json");
		HttpRequest request = rb.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** Runs a command ("st", "td&id=...") and parses its JSON object */
	static Map cmd(String command) throws Exception {
		// Extra parameters follow the command after '&', so "td&id=x" requests /ixl?cmd=td&id=x.
		return DataUtils.parseMap(http("GET", "/ixl?cmd=" + command, null));
	}

	/**
	 * For commands that answer with a JSON array instead of an object.
	 */
	static List list(String command) throws Exception {
		return DataUtils.parseList(http("GET", "/ixl?cmd=" + command, null));
	}

	/**
	 * A refused submission fails the test and shows the whole answer; otherwise the new task's id
	 * is returned.
	 */
	static String submitted(String command) throws Exception {
		Map answer = cmd(command);
		assertEquals("SUCCESS", answer.get("status"), answer.toString());
		return (String) answer.get("taskId");
	}

	static Map task(String id) throws Exception {
		return cmd("td&id=" + id);
	}

	@Test
	void dispatchAndUnknownCommand() throws Exception {
		// Without a command the servlet forwards to the start page. A command may also come as the
		// last path segment, and PATCH is dispatched like GET.
		assertEquals("start page", http("GET", "/ixl", null));
		assertEquals("start page", http("GET", "/ixl/cmd", null));
		assertTrue(DataUtils.parseMap(http("GET", "/ixl/cmd/st", null)).containsKey("queueCount"));
		assertTrue(DataUtils.parseMap(http("PATCH", "/ixl?cmd=croom", null)).containsKey("diskFreeGB"));
		assertEquals(Map.of("success", false, "message", "Unknown command nope"), cmd("nope"));
	}

	@Test
	void missingOrBadParameter() throws Exception {
		// Parameter errors answer with success false and a message.
		assertEquals(Map.of("success", false, "message", "Missing parameter id"), cmd("td"));
		assertEquals("Missing parameter table", cmd("tsy&sliceIndex=1").get("message"));
		assertEquals("Parameter sliceIndex must be a whole number, not x", cmd("tqc&table=" + T + "x&sliceIndex=x").get("message"));
		// %20 encodes a space. Boundaries "1 5 9" give two slices, indices 0 and 1, so index 2 is
		// rejected.
		assertEquals("sliceIndex 2 is not a slice of '1 5 9'", cmd("tsy&table=" + T + "x&slices=1%205%209&sliceIndex=2").get("message"));
		assertEquals("Missing parameter sliceEnd", cmd("tsl&table=" + T + "x&column=id&sliceStart=1").get("message"));
		assertEquals("Task nope not found", cmd("htd&id=nope").get("message"));
	}

	@Test
	void status() throws Exception {
		// With no licence the task stays queued, so queueCount includes it.
		submitted("tcn&table=" + T + "status");
		Map st = cmd("st");
		// The check is at least one because other tests' tasks may also be queued.
		assertTrue((Integer) st.get("queueCount") >= 1, st.toString());
		assertEquals(ProgressState.statusText, st.get("statusText"));
		assertEquals(Settings.getProperties().getProperty("prod_id", ""), st.get("prod_id"));
		assertTrue(st.containsKey("expiry") && st.containsKey("recordCount") && st.containsKey("diskFreeGB"));
	}

	@Test
	void room() throws Exception {
		Map room = cmd("croom");
		assertTrue((Integer) room.get("diskFreeGB") > 0 && (Integer) room.get("memFreeMB") > 0, room.toString());
	}

	@Test
	void taskListAndDetail() throws Exception {
		String id = submitted("tcn&table=" + T + "list&sliceColumn=id");
		Map listed = (Map) list("tl").stream().filter(t -> id.equals(((Map) t).get("taskId"))).findFirst().get();
		assertEquals("Q", listed.get("status"));
		// The list entry and the detail answer must be the same object.
		assertEquals(listed, task(id));
		String pretty = http("GET", "/ixl?cmd=tdp&id=" + id, null);
		// tdp gives the same task pretty-printed, over several lines with " : " after each key.
		assertTrue(pretty.contains("\n") && pretty.contains("\"taskType\" : \"Count\""), pretty);
	}

	@Test
	void history() throws Exception {
		String id = submitted("tcn&table=" + T + "history");
		List ids = list("htl").stream().map(t -> ((Map) t).get("taskId")).toList();
		// Queued tasks come before finished ones
		assertTrue(ids.indexOf(id) >= 0 && ids.indexOf(id) < ids.indexOf(HIST_ID), ids.toString());
		Map hist = cmd("htd&id=" + HIST_ID);
		// The restored task reports stage "C" and the two durations it was saved with.
		assertEquals(Arrays.asList("Sync", "C", 5, 7), Arrays.asList(hist.get("taskType"), hist.get("stage"), hist.get("srcDuration"), hist.get("dstDuration")));
	}

	@Test
	void submitSyncCompareCountSlice() throws Exception {
		// Boundaries 1, 5, 9 make slices "1 - 5" and "5 - 9"; sliceIndex 1 selects "5 - 9" out of
		// sliceCount 2.
		String sync = submitted("tsy&table=" + T + "sync&pkey=id&sliceCol=id&slices=1%205%209&sliceIndex=1");
		// A refused duplicate answers with status FAILURE, not with success false.
		assertEquals(Map.of("status", "FAILURE", "message", "Task already exists"), cmd("tsy&table=" + T + "sync&pkey=id&sliceCol=id&slices=1%205%209&sliceIndex=1"));
		Map t = task(sync);
		assertEquals(Arrays.asList("Sync", 1, 2, "5 - 9"), Arrays.asList(t.get("taskType"), t.get("sliceInx"), t.get("sliceCount"), t.get("sliceName")));
		// Without sliceIndex the task starts at slice 0.
		t = task(submitted("tqc&table=" + T + "sync&pkey=id&sliceCol=id&slices=1%205%209"));
		assertEquals(Arrays.asList("QComp", 0, 2), Arrays.asList(t.get("taskType"), t.get("sliceInx"), t.get("sliceCount")));
		// No slice boundaries: one slice, the whole table
		assertEquals(1, task(submitted("tqc&table=" + T + "sync&pkey=id")).get("sliceCount"));
		// A partition must be in the table's slice list
		assertEquals("Partition 0 does not exist in partition list with 0", cmd("tqc&table=" + T + "sync&partition=day").get("error"));
		assertEquals("Count", task(submitted("tcn&table=" + T + "count")).get("taskType"));
		assertEquals("Slice", task(submitted("tsl&table=" + T + "slice&column=id&sliceStart=1&sliceEnd=4")).get("taskType"));
		assertEquals("Slice", task(submitted("tsl&table=" + T + "part&partition=day")).get("taskType"));
	}

	@Test
	void taskGroups() throws Exception {
		String table = T + "group";
		// Selection slices and sliceCol, a primary key in the main settings and a two-slice
		// catalog with counts 4 and 4 give the groups two tasks each.
		Settings.getXlConfig().setValue(ConfigKeys.TABLE_ITEMS, table, "slices", "1 5 9");
		Settings.getXlConfig().setValue(ConfigKeys.TABLE_ITEMS, table, "sliceCol", "id");
		Log.getSettings().setValue(ConfigKeys.TABLE_ITEMS, table, "pkey", "id");
		Settings.getTaskStore().saveSlices(table, false, List.of("1", "5", "9"), List.of(4, 4));
		// Two slices give tasksTotal 2. The queued tasks never finish, so the group stays running.
		assertEquals(Map.of("type", "QC", "table", table, "tasksTotal", 2, "tasksComplete", 0, "isRunning", true), cmd("tgqc&table=" + table));
		// A second QC group for the same table is refused while the first runs.
		assertEquals(cmd("tgqc&table=" + table).get("error"), "Task Group for " + table + " already running");
		// Each other group type answers with its code in upper case as type.
		for (String code : new String[] { "fc", "sy", "fs" })
			assertEquals(code.toUpperCase(), cmd("tg" + code + "&table=" + table).get("type"));
		assertEquals(2, cmd("tgst&table=" + table).get("tasksTotal"));
		// Killing the group cancels its queued tasks.
		assertEquals(Map.of("success", true), cmd("tgk&table=" + table));
		// Cancelled, waiting for the scheduler to retire them
		for (Object t : list("tl"))
			if (table.equals(((Map) t).get("table")))
				assertEquals("F", ((Map) t).get("status"));
		assertEquals("No task group for " + T + "none", cmd("tgst&table=" + T + "none").get("message"));
	}

	@Test
	void cancel() throws Exception {
		String id = submitted("tcn&table=" + T + "kill");
		assertEquals(Map.of("success", true), cmd("kl&id=" + id));
		assertEquals("F", task(id).get("status"));
		assertEquals("Task status is STATE_CANCEL", cmd("kl&id=" + id).get("message"));
		assertEquals("Task with run id nope not found", cmd("kl&id=nope").get("message"));
		// a and b share one table, while other is on a different table, so klt must leave other
		// queued.
		String a = submitted("tcn&table=" + T + "killt"), b = submitted("tsl&table=" + T + "killt&partition=day");
		String other = submitted("tcn&table=" + T + "killc");
		Map both = new HashMap();
		both.put(a, null);
		both.put(b, null);
		// klt answers with each cancelled task's id mapped to null.
		assertEquals(both, cmd("klt&table=" + T + "killt").get("tasks"));
		assertEquals("Q", task(other).get("status"));
		Map all = (Map) cmd("kc").get("tasks");
		// kc maps a newly cancelled task to null and an already cancelled one to the reason it was
		// skipped.
		assertTrue(all.containsKey(other) && all.get(other) == null && "Task status is STATE_CANCEL".equals(all.get(a)), all.toString());
		assertEquals("F", task(other).get("status"));
	}

	@Test
	void configurationGetAndPut() throws Exception {
		Map doc = cmd("cf");
		Map tables = (Map) doc.get("tables");
		assertTrue(tables.containsKey("default:public.items"));
		// The changed document goes back with cfp, and both cf and the selection file must then
		// equal it.
		tables.put(T + "cfg", Map.of("select", "Y", "sliceCol", "id"));
		assertEquals(Map.of("success", true), DataUtils.parseMap(http("POST", "/ixl?cmd=cfp", DataUtils.toJsonValue(doc))));
		assertEquals(doc, cmd("cf"));
		assertEquals(doc, DataUtils.parseMap(Files.readString(Paths.get("target/test-config/selection.json"))));
		// Saving the configuration also records last_run as a readable timestamp.
		assertTrue(CustomTask.parseTimestamp(Settings.getProperties().getProperty(ConfigDefaults.LAST_RUN_PARAM)) > 0);
		// A body that is not a JSON object is rejected with a message.
		assertEquals("The body must be a JSON object", DataUtils.parseMap(http("PATCH", "/ixl?cmd=cfp", "[1")).get("message"));

		// cfm reads one entry of a section in the main document; cfmp sets a key and answers with
		// the updated entry, which must also reach settings.json.
		assertEquals("postgres", cmd("cfm&section=connections&entry=target").get("db"));
		assertEquals("7", cmd("cfmp&section=settings&entry=main&key=cmd_limit&value=7").get("cmd_limit"));
		Map saved = DataUtils.parseMap(Files.readString(Paths.get("target/test-config/settings.json")));
		assertEquals("7", ((Map) ((Map) saved.get("settings")).get("main")).get("cmd_limit"));
		assertEquals("No entry nope in section settings", cmd("cfm&section=settings&entry=nope").get("message"));
	}

	@Test
	void driverRegistry() throws Exception {
		// Each listed driver is a row of name, label and class name.
		assertTrue(list("rl&type=6").contains(List.of("rds.aurora", "AWS Aurora", "pelteno.MariaDbDatabase")));
		assertEquals("No driver type 9", cmd("rl&type=9").get("message"));
		assertFalse(list("rd&type=6&name=rds.aurora").isEmpty());
		assertEquals("No parameter definitions for driver nope of type 6", cmd("rd&type=6&name=nope").get("message"));
	}

	@Test
	void results() throws Exception {
		String table = T + "results";
		// Slices with counts 4 and 3 are listed in order: slice 0 is named "1 - 5" and slice 1
		// carries recCount 3.
		Settings.getTaskStore().saveSlices(table, false, List.of("1", "5", "9"), List.of(4, 3));
		Settings.getTaskStore().saveTableStats(table, "Count", "srcCount", 7);
		List slices = list("rsl&table=" + table);
		assertEquals(Arrays.asList("1 - 5", 3), Arrays.asList(((Map) slices.get(0)).get("sliceName"), ((Map) slices.get(1)).get("recCount")));
		assertEquals(7, cmd("sk&table=" + table).get("srcCount"));
		assertEquals("No statistics for table " + T + "none", cmd("sk&table=" + T + "none").get("message"));
	}
}
