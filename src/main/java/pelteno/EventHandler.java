package pelteno;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Background thread that fans each queued event out to every configured target. Constructing it
 * starts the thread, so targets must be built before the start call below.
 */
public class EventHandler extends Thread {

	public static final boolean VERBOSE = false;
	public static final int SLEEP_INTERVAL_MS = 10000;
	public static final int MAX_QUEUE_SIZE = 1000;

	public final static String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	public static final String[] TARGET_TYPES = { "CWLOG", "SNS", "CWMETRIC" };

	public static final String TYPE_KEY = "type";

	public static final String SUB_TYPE_KEY = "subType";

	public static final String GENERATED_KEY = "generated";

	public static final String SOURCE_KEY = "source";

	public static final String SOURCE_TYPE_KEY = "sourceType";

	public static final String CDC_SOURCE_TYPE = "CDC";

	// Static name for this installation
	public static String sourceName = "Default";
	
	// The targets
	protected List targets = new ArrayList();

	// Thread-safe queue for pending events
	protected ConcurrentLinkedQueue eventQueue = new ConcurrentLinkedQueue();

	/**
	 * Builds one target for each TARGET_TYPES entry that has a map in the target section, in the
	 * order CWLOG, SNS, CWMETRIC. A target whose setup throws is logged and left out, so the
	 * handler may run with no targets. sourceName is static, so each new handler replaces it for
	 * all events.
	 */
	public EventHandler(ConfigKeys config) {
		// Get the source (installation) name
		sourceName = Log.getSettings().getString(ConfigKeys.SECTION, ConfigKeys.SUB_SECTION, ConfigKeys.SOURCE_NAME_KEY, "");
		// Start targets
		for (int i = 0; i < TARGET_TYPES.length; i++) {
			Map params = config.getEntry(ConfigKeys.CREDENTIALS_CATEGORY, TARGET_TYPES[i]);
			if (params != null) {
				try {
					if (TARGET_TYPES[i].equals("SNS")) {
						SnsTarget target = new SnsTarget();
						target.configure(params);
						target.init();
						targets.add(target);
					} else if (TARGET_TYPES[i].equals("CWLOG")) {
						CloudWatchLogsTarget target = new CloudWatchLogsTarget();
						target.configure(params);
						target.init();
						targets.add(target);
					} else if (TARGET_TYPES[i].equals("CWMETRIC")) {
						CloudWatchMetricsTarget target = new CloudWatchMetricsTarget();
						target.configure(params);
						target.init();
						targets.add(target);
					}
				} catch (Exception e) {
					Log.log(0, "Error(DEH047): " + e);
				}
			}
		}
		// Start the thread
		start();
		Log.log(2, "Info(DEH047): Started event handler");
	}

	@Override
	public void run() {
		Log.log(2, "Info(DEH047): Running event handler");
		int itnum = 0;
		boolean stopping = false;
		// Each pass drains the whole queue and then sleeps SLEEP_INTERVAL_MS (10 s), so an event
		// can wait about 10 seconds before delivery. An interrupt during the sleep is the only way
		// out of the loop: one more pass drains the queue, then each target is flushed and closed.
		while (true) {
			// Iteration counter, wraps after 12
			if (++itnum > 12) {
				itnum = 0;
			}
			try {
				while (eventQueue.size() > 0) {
					LinkedHashMap event = (LinkedHashMap) eventQueue.remove();
					Iterator it = targets.iterator();
					while (it.hasNext()) {
						EventTarget target = (EventTarget) it.next();
						// Errors are caught per target so the remaining targets still get the
						// event. A failed event is not requeued.
						try {
							target.deliver((String) event.get(TYPE_KEY), event, VERBOSE);
						} catch (Exception e) {
							if (Log.isDebug()) {
								e.printStackTrace();
							}
							Log.log(0, "Error(DEH105): Target: " + target.getSubdirectory() + ", Error: " + e);
						}
					}
				}
			} catch (Exception e) {
				Log.log(0, "Error(CEH096): " + e);
			}
			if (stopping) {
				for (Object target : targets) {
					((EventTarget) target).flush();
					((EventTarget) target).close();
				}
				return;
			}
			try {
				sleep(SLEEP_INTERVAL_MS);
			} catch (InterruptedException e) {
				Log.log(0, "Info(CEH077): Terminating event handler");
				stopping = true;
			}
		}
	}

	public void onTableLoaded(LinkedHashMap event) {
		enqueue("TableLoaded", (String) event.get("tabName"), event);
	}

	public void onTableExtracted(LinkedHashMap event) {
		enqueue("TableExtracted", (String) event.get("tabName"), event);
	}

	public void onLogfileProcessed(LinkedHashMap event) {
		enqueue("LogfileProcessed", null, event);
	}

	public void onStructureMismatch(LinkedHashMap event) {
		enqueue("StructureMismatch", null, event);
	}

	/**
	 * Any jobType other than exactly "LOAD", including a missing one, is reported as
	 * ExtractCompleted.
	 */
	public void onJobCompleted(LinkedHashMap event) {
		// Job completion for initial LOAD and ongoing EXTRACT tasks
		String type = (String) event.get("jobType");
		if (type != null && type.equals("LOAD")) {
			enqueue("LoadCompleted", null, event);
		} else {
			enqueue("ExtractCompleted", null, event);
		}
	}

	public void onRetryError(LinkedHashMap event) {
		enqueue("RetryError", null, event);
	}

	public void onHaltError(LinkedHashMap event) {
		enqueue("HaltError", null, event);
	}

	// Add the event to the queue
	protected void enqueue(String eventType, String subtype, LinkedHashMap event) {
		// Copy the event
		LinkedHashMap eventCopy = new LinkedHashMap();
		// Add type
		eventCopy.put(TYPE_KEY, eventType);
		// Add subtype, if any
		if (subtype != null) {
			eventCopy.put(SUB_TYPE_KEY, subtype);
		}
		// The header keys are written first, so a same-named key in the caller's event replaces
		// them when it is merged in below.
		eventCopy.put(GENERATED_KEY, formatTimestamp(new Date()));
		// Add static name for this install
		eventCopy.put(SOURCE_KEY, sourceName);
		// Add that this is an instance from CDC
		eventCopy.put(SOURCE_TYPE_KEY, CDC_SOURCE_TYPE);
		// Add the event
		eventCopy.putAll(event);
		// Add to the queue - remove at head if past the limit
		if (eventQueue.size() >= MAX_QUEUE_SIZE) {
			eventQueue.remove();
		}
		eventQueue.add(eventCopy);
	}

	// Format a timestamp in ISO-8601 UTC format ("2011-01-01T14:30:00.000Z")
	public static String formatTimestamp(Date ts) {
		// A null date gives the literal text "null", not an exception.
		if (ts == null) {
			return "null";
		}
		// A new formatter on each call, because SimpleDateFormat is not thread-safe. Example:
		// 14:30 UTC on 2011-01-01 gives "2011-01-01T14:30:00.000Z".
		SimpleDateFormat fmt = new SimpleDateFormat(TIMESTAMP_FORMAT);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return fmt.format(ts) + "Z";
	}

}
