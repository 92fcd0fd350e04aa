package pelteno;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * The servlet's commands. Each reads its parameters, reaches the scheduler, SliceBuilder,
 * ServiceHandle, the task store, DriverRegistry or a configuration document, and writes the JSON
 * the code returns. A missing or bad parameter is answered with {"success":false,"message":...}.
 */
public class CommandHandler {

	/** A missing or bad parameter; its message is the answer */
	static class BadParameter extends RuntimeException {
		BadParameter(String message) {
			super(message);
		}
	}

	// Status, progress and licence fields
	public void handleSt(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> {
			Map map = Run.getInstance().getStatusSummary();
			map.put("recordCount", ProgressState.recordCount);
			map.put("byteCount", ProgressState.byteCount);
			map.put("statusCode", ProgressState.statusCode);
			map.put("statusText", ProgressState.statusText);
			map.put("phaseCode", ProgressState.phaseCode);
			map.put("phaseText", ProgressState.phaseText);
			map.put("prod_id", Settings.getProperties().getProperty("prod_id", ""));
			map.put("expiry", Settings.getProperties().getProperty("expiry", ""));
			return DataUtils.toJsonValue(map);
		});
	}

	// Free disk and memory, measured as the scheduler's housekeeping does
	public void handleCroom(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> {
			Map map = new LinkedHashMap();
			map.put("diskFreeGB", (int) (new File(".").getFreeSpace() / (1024d * 1024d * 1024d)));
			map.put("memFreeMB", (int) (Runtime.getRuntime().freeMemory() / (1024d * 1024d)));
			return DataUtils.toJsonValue(map);
		});
	}

	public void handleTl(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> toJson(Run.getInstance().getTaskList()));
	}

	public void handleTd(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> findTask(req).toJson());
	}

	public void handleTdp(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> DataUtils.toPrettyJson(DataUtils.parseMap(findTask(req).toJson())));
	}

	public void handleHtl(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> toJson(Run.getInstance().getSortedTasks()));
	}

	public void handleHtd(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> findTask(req).toJson());
	}

	// Sync one slice or partition
	public void handleTsy(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> SliceBuilder.syncTableRange(param(req, "table"), req.getParameter("pkey"),
				req.getParameter("where"), req.getParameter("sliceCol"), req.getParameter("slices"),
				req.getParameter("partition"), sliceIndex(req)));
	}

	// Compare one slice or partition
	public void handleTqc(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> SliceBuilder.compareTableRange(param(req, "table"), req.getParameter("pkey"),
				req.getParameter("where"), req.getParameter("sliceCol"), req.getParameter("slices"),
				req.getParameter("partition"), req.getParameter("partitionName"), sliceIndex(req)));
	}

	public void handleTcn(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> SliceBuilder.newCountTask(param(req, "table"), req.getParameter("sliceColumn")).toJson());
	}

	// Slices of a column, or the counts of a partition when one is given
	public void handleTsl(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> {
			String table = param(req, "table");
			String partition = req.getParameter("partition");
			if (partition != null && partition.length() > 0)
				return SliceBuilder.newPartitionSliceTask(table, partition).toJson();
			return SliceBuilder.newSliceTask(table, param(req, "column"), intParam(req, "sliceStart", null),
					intParam(req, "sliceEnd", null)).toJson();
		});
	}

	public void handleTgqc(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> ServiceHandle.start(TaskGroupType.TG_COMPARE, param(req, "table")).toJson());
	}

	public void handleTgfc(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> ServiceHandle.start(TaskGroupType.TG_COMPARE_ALL, param(req, "table")).toJson());
	}

	public void handleTgsy(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> ServiceHandle.start(TaskGroupType.TG_SYNC, param(req, "table")).toJson());
	}

	public void handleTgfs(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> ServiceHandle.start(TaskGroupType.TG_SYNC_ALL, param(req, "table")).toJson());
	}

	public void handleTgst(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> findSession(req).toJson());
	}

	public void handleTgk(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> {
			findSession(req).cancel();
			return result(null);
		});
	}

	// Cancel one run
	public void handleKl(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> result(Run.getInstance().cancelRun(param(req, "id"))));
	}

	// Cancel every active task of a table
	public void handleKlt(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> cancelTasks(param(req, "table")));
	}

	// Cancel every active task
	public void handleKc(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> cancelTasks(null));
	}

	// The selection document
	public void handleCf(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> DataUtils.toJsonValue(Settings.getXlConfig().getDocument()));
	}

	// The body replaces the selection document; last_run makes the scheduler regenerate slices
	public void handleCfp(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> {
			Map document = DataUtils.parseMap(body(req));
			if (document == null)
				throw new BadParameter("The body must be a JSON object");
			Settings.getXlConfig().setDocument(document);
			Settings.getXlConfig().save();
			Settings.getProperties().setProperty(ConfigDefaults.LAST_RUN_PARAM, Task.formatTimestamp(System.currentTimeMillis()));
			return result(null);
		});
	}

	// One entry of the main document
	public void handleCfm(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> DataUtils.toJsonValue(findEntry(param(req, "section"), param(req, "entry"))));
	}

	public void handleCfmp(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> {
			String section = param(req, "section");
			String entry = param(req, "entry");
			Log.getSettings().setValue(section, entry, param(req, "key"), param(req, "value"));
			Log.getSettings().save();
			return DataUtils.toJsonValue(findEntry(section, entry));
		});
	}

	// The drivers of a type
	public void handleRl(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> {
			int type = intParam(req, "type", null);
			try {
				return DataUtils.toJsonValue(DriverRegistry.getDrivers(type));
			} catch (ArrayIndexOutOfBoundsException x) {
				throw new BadParameter("No driver type " + type);
			}
		});
	}

	// The parameter definitions of a driver
	public void handleRd(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> {
			int type = intParam(req, "type", null);
			String name = param(req, "name");
			String[][] defs = DriverRegistry.getDriverOptions(type, name);
			if (defs == null)
				throw new BadParameter("No parameter definitions for driver " + name + " of type " + type);
			return DataUtils.toJsonValue(defs);
		});
	}

	// Slice results of a table
	public void handleRsl(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> DataUtils.toJsonValue(Settings.getTaskStore().getSlices(param(req, "table"))));
	}

	// Table statistics of a table
	public void handleSk(HttpServletRequest req, HttpServletResponse res) {
		answer(res, () -> {
			String table = param(req, "table");
			Map stats = Settings.getTaskStore().getTableStats(table);
			if (stats == null)
				throw new BadParameter("No statistics for table " + table);
			return DataUtils.toJsonValue(stats);
		});
	}

	/** Writes the command's JSON, or the error JSON when a parameter is missing or bad */
	@SneakyThrows
	void answer(HttpServletResponse res, Supplier<String> command) {
		String json;
		try {
			json = command.get();
		} catch (BadParameter x) {
			Map map = new LinkedHashMap();
			map.put("success", false);
			map.put("message", x.getMessage());
			json = DataUtils.toJsonValue(map);
		}
		res.setContentType("application/json;charset=UTF-8");
		res.getWriter().print(json);
	}

	static String param(HttpServletRequest req, String name) {
		String value = req.getParameter(name);
		if (value == null || value.length() == 0)
			throw new BadParameter("Missing parameter " + name);
		return value;
	}

	/** An integer parameter; without a default it must be given */
	static int intParam(HttpServletRequest req, String name, String defaultValue) {
		String value = req.getParameter(name);
		if (value == null || value.length() == 0)
			value = defaultValue == null ? param(req, name) : defaultValue;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException x) {
			throw new BadParameter("Parameter " + name + " must be a whole number, not " + value);
		}
	}

	/** sliceIndex (default 0); without a partition it must name a slice of the slices list */
	static int sliceIndex(HttpServletRequest req) {
		int sliceIndex = intParam(req, "sliceIndex", "0");
		String slices = req.getParameter("slices");
		String partition = req.getParameter("partition");
		int count = slices == null || slices.length() == 0 ? 0 : slices.split(" ").length - 1;
		if (sliceIndex < 0 || ((partition == null || partition.length() == 0) && count > 0 && sliceIndex >= count))
			throw new BadParameter("sliceIndex " + sliceIndex + " is not a slice of '" + slices + "'");
		return sliceIndex;
	}

	/** The request body; a form body was already read as parameters */
	@SneakyThrows
	static String body(HttpServletRequest req) {
		try {
			return req.getReader().lines().collect(Collectors.joining("\n"));
		} catch (IllegalStateException x) {
			throw new BadParameter("The body must be sent as application/json");
		}
	}

	/** {"success":true} when message is null, else the error JSON */
	static String result(String message) {
		Map map = new LinkedHashMap();
		map.put("success", message == null);
		if (message != null)
			map.put("message", message);
		return DataUtils.toJsonValue(map);
	}

	/** A task, active or from history, by its run id */
	static Task findTask(HttpServletRequest req) {
		String id = param(req, "id");
		for (Object task : Run.getInstance().getSortedTasks())
			if (id.equals(((Task) task).runId))
				return (Task) task;
		throw new BadParameter("Task " + id + " not found");
	}

	static ServiceHandle findSession(HttpServletRequest req) {
		String table = param(req, "table");
		ServiceHandle session = Run.getInstance().getSession(table);
		if (session == null)
			throw new BadParameter("No task group for " + table);
		return session;
	}

	static Map findEntry(String section, String entry) {
		Map map = Log.getSettings().getEntry(section, entry);
		if (map == null)
			throw new BadParameter("No entry " + entry + " in section " + section);
		return map;
	}

	/** Cancels the active tasks of a table (all when table is null): run id to cancelRun's answer */
	static String cancelTasks(String table) {
		Map cancelled = new LinkedHashMap();
		for (Iterator it = Run.getInstance().getTaskList().iterator(); it.hasNext();) {
			Task task = (Task) it.next();
			if (table == null || table.equals(task.getTable()))
				cancelled.put(task.runId, Run.getInstance().cancelRun(task.runId));
		}
		Map map = new LinkedHashMap();
		map.put("success", true);
		map.put("tasks", cancelled);
		return DataUtils.toJsonValue(map);
	}

	static String toJson(List tasks) {
		StringBuilder out = new StringBuilder("[");
		for (Object task : tasks)
			out.append(out.length() > 1 ? "," : "").append(((Task) task).toJson());
		return out.append("]").toString();
	}
}
