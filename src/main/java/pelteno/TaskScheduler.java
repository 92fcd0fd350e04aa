/*
 * Runs a polling loop that moves submitted tasks through their stages. Each pass reads limits,
 * starts queued source work, releases queued destination and post stages, and retires finished
 * tasks into a history kept for a day, saving each one as JSON. Tasks enter through submit(),
 * which records them in a key map and in a submission-ordered queue. The map and queue share the
 * activeQueue lock, and code that also touches history takes historyList inside it; reporting
 * methods copy the data under those locks. Each pass also checks the licence and calls the slice
 * builder for selected tables when the last-run setting changes.
 */
package pelteno;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TaskScheduler extends Thread {
    /**
     * Timeinerval for writing status message to log file
     **/
    public static long statusLogIntervalSec = 300;
    /**
     * Loop time between poll for work
     **/
    static int pollSec = 1;
    /**
     * Delay time between errors
     **/
    static int errorBackoffSec = 60;

    static int retryLimit = 1;

    /**
     * Reset from the licence result on every loop pass.
     */
    static boolean ingestEnabled = false;

    static boolean paused = false;

    /**
     * Stay -1 until the first housekeeping pass measures them; getStatusSummary reports them
     * truncated to whole numbers.
     */
    double freeDiskGB = -1;
    double freeMemMB = -1;

    protected HashMap taskById = new HashMap(); // Active tasks by key
    protected LinkedList historyList = new LinkedList(); // Finished tasks, newest first
    protected LinkedList activeQueue = new LinkedList(); // Queue for active tasks
    protected HashMap sessions = new HashMap();
    /**
     * -1 until generateSlices records the first last-run stamp it sees; afterwards holds the stamp
     * it last acted on.
     */
    long lastSliceStamp = -1;

    /**
     * Turns each stored JSON string into a CustomTask and appends it to history in the store's
     * order; any failure stops loading and logs, keeping the tasks already added.
     */
    public void loadPreviousTasks()  {
        try {
            List tasks = Settings.getTaskStore().loadTasks();
            for (Iterator tit = tasks.iterator();tit.hasNext();) {
                String json = (String) tit.next();
                CustomTask task = new CustomTask(json);
                synchronized (historyList) {
                    historyList.add(task);
                }
            }
        } catch (Exception x) {
            x.printStackTrace();
            Log.log(0, "Error(THP040): Error loading previous data - " + x);
        }
    }


    /**
     * The map is keyed by getKey(). The queue keeps submission order and is what run() scans. The
     * map is guarded by the activeQueue lock, which run() holds when it retires tasks.
     */
    public void submit(Task task) {
        // A task whose key is already mapped replaces the map entry, while the earlier task stays
        // in the queue until run() retires it.
        synchronized (activeQueue) {
            taskById.put(task.getKey(), task);
            activeQueue.add(task);
        }
    }

    /**
     * Matches by key, so a different Task object describing the same work counts as submitted.
     */
    public boolean isSubmitted(Task task) {
        synchronized (activeQueue) {
            return taskById.containsKey(task.getKey());
        }
    }

    public Task findTask(Task task) {
        synchronized (activeQueue) {
            return (Task) taskById.get(task.getKey());
        }
    }

    /**
     * Takes activeQueue then historyList, the same nesting run() uses; the sort runs on the copy
     * after both locks are released.
     */
    public List getSortedTasks() {
        List ret = new ArrayList();
        synchronized (activeQueue) {
            if (taskById != null && taskById.size() > 0) ret.addAll(taskById.values());
            synchronized (historyList) {
                ret.addAll(historyList);
            }
        }
        Collections.sort(ret, new StatusTimeComparator(this));
        return ret;
    }

    /**
     * Only tasks still in the key map, so retired history tasks are left out.
     */
    public List getTaskList() {
        List ret = new ArrayList();
        synchronized (activeQueue) {
            for (Iterator tit = taskById.values().iterator(); tit.hasNext();) {
                ret.add(tit.next());
            }
        }
        return ret;
    }

    /**
     * Searches only the active queue. A queued task is marked cancelled and null is returned; the
     * scheduler then retires it because cancel shares the failure code, e.g. a queued source task
     * becomes SF. A running task is asked to stop through cancelTask(), and its state is returned
     * as text instead of null.
     */
    public String cancelRun(String runId) {
        synchronized (activeQueue) {
            for (Iterator iter = activeQueue.iterator(); iter.hasNext(); ) {
                Task task = (Task) iter.next();
                if (task.runId.equals(runId)) {
                    if (task.getTaskState() == TaskState.STATE_QUEUED) {
                        task.setTaskState(TaskState.STATE_CANCEL);
                        task.errorMessage = "Task cancelled";
                    } else {
                        task.cancelTask();
                        return "Task status is " + task.getTaskState();
                    }
                    return null;
                }
            }
        }
        return "Task with run id " + runId + " not found";
    }

    public ServiceHandle getSession(String key) {
        return (ServiceHandle) sessions.get(key);
    }

    public void putSession(String key, ServiceHandle session) {
        sessions.put(key, session);
    }

    public HashMap getStatusSummary() {
        HashMap ret = new HashMap();
        int queueCnt = 0;
        int srcCnt = 0;
        int dstWaitCnt = 0;
        int dstCnt = 0;
        int cmpCnt = 0;
        long srcRuntimeMs = 0;
        long srcLastMs = 0;
        long dstRuntimeMs = 0;
        long dstLastMs = 0;
        long recUpdated = 0;
        long recTransferred = 0;
        List tasks = getSortedTasks();
        for (Iterator it = tasks.iterator(); it.hasNext(); ) {
            Task task = (Task) it.next();
            // Any code not listed, such as C for history entries or SF and PF for failed tasks
            // still queued, counts as complete.
            String code = task.getCode();
            switch (code) {
                case "SQ":
                    queueCnt++;
                    break;
                case "SR":
                    srcCnt++;
                    break;
                case "SC":
                    dstWaitCnt++;
                    break;
                case "DQ":
                    dstWaitCnt++;
                    break;
                case "DR":
                    dstCnt++;
                    break;
                default:
                    cmpCnt++;
                    break;
            }
            srcRuntimeMs += task.srcDurationMs;
            dstRuntimeMs += task.dstDurationMs;
            recUpdated += task.dstRecordCount;
            // Only Sync tasks add to the transferred count, while updated records are summed over
            // every task.
            if (task.getType().equals("Sync"))
                recTransferred += task.srcRecordCount;
            // Tracks the latest finish time, start plus duration, among tasks with a recorded
            // start; e.g. starts 1000 and 5000 ms with durations 9000 and 2000 give 10000.
            if (task.srcStartMs > 0 && (task.srcStartMs + task.srcDurationMs) > srcLastMs)
                srcLastMs = task.srcStartMs + task.srcDurationMs;
            if (task.dstStartMs > 0 && (task.dstStartMs + task.dstDurationMs) > dstLastMs)
                dstLastMs = task.dstStartMs + task.dstDurationMs;
        }
        ret.put("queueCount", queueCnt);
        ret.put("srcProcCount", srcCnt);
        ret.put("dstWaitCount", dstWaitCnt);
        ret.put("dstProcCount", dstCnt);
        ret.put("completeCount", cmpCnt);
        // Rounds milliseconds to the nearest second: 1499 gives 1 and 1500 gives 2.
        ret.put("srcDuration", (srcRuntimeMs + 500) / 1000);
        if (srcLastMs > 0) ret.put("srcTime", DataUtils.formatEpochMillis(srcLastMs));
        ret.put("dstDuration", (dstRuntimeMs + 500) / 1000);
        if (dstLastMs > 0) ret.put("dstTime", DataUtils.formatEpochMillis(dstLastMs));
        ret.put("recTransferCount", recTransferred);
        ret.put("recUpdatedCount", recUpdated);
        ret.put("diskFreeGB", (int) freeDiskGB);
        ret.put("memFreeMB", (int) freeMemMB);
        return ret;
    }

    public void run() {
        // Zero makes the housekeeping block run on the first pass.
        long lastHk = 0;
        while (true) {
            try {
                // Element 0 gates all scheduling, elements 1 and 2 are kept in the settings by
                // saveLicence, and element 3 sets ingestEnabled.
                Object[] lic0 = CsvFileWriter.checkLicense();
                saveLicence(lic0);
                ingestEnabled = (Boolean)lic0[3];
                HashMap tCounts = new HashMap();
                if (((Boolean)lic0[0]).booleanValue()) {

                    // When the logger's settings object is an IngestService, no tasks are
                    // scheduled; the loop logs and retries after a minute.
                    if (Log.getSettings() instanceof IngestService) {
                        Log.log(0, "Ingest instance not found");
                        try {
                            Thread.sleep(60 * 1000);
                        } catch (InterruptedException x) {
                        }
                        continue;
                    }

                    // Split any slicing tasks requested by configuration changes
                    generateSlices();

                    try {
                        int srcTaskCnt = 0;
                        // A setting that is not a number is logged and the default limit kept.
                        int srcTaskLim = ConfigDefaults.DEFAULT_TASK_LIMIT;
                        int dstTaskCnt = 0;
                        String defSrcTaskLim = Settings.getProperties().getProperty(ConfigDefaults.SRC_TASK_LIMIT_PARAM, ConfigDefaults.DEFAULT_TASK_LIMIT + "");
                        if (defSrcTaskLim.length() > 0) {
                            try {
                                srcTaskLim = Integer.parseInt(defSrcTaskLim);
                            } catch (NumberFormatException x) {
                                Log.log(0, "Error(CTH063): Invalid number " + defSrcTaskLim + " for parameter " + ConfigDefaults.SRC_TASK_LIMIT_PARAM);
                            }
                        }
                        // A non-zero value from usesEmrFs becomes the destination limit outright;
                        // only zero falls back to the property, where empty means the default
                        // limit and an invalid number leaves 0, which the DQ check treats as no
                        // limit.
                        int dstTaskLim = BaseLoader2.usesEmrFs();
                        if (dstTaskLim == 0) {
                            String defDstTaskLim = Settings.getProperties().getProperty(ConfigDefaults.DST_TASK_LIMIT_PARAM,"");
                            if (defDstTaskLim.length() > 0) {
                                try {
                                    dstTaskLim = Integer.parseInt(defDstTaskLim);
                                } catch (NumberFormatException x) {
                                    Log.log(0, "Error(CTH063): Invalid number " + defDstTaskLim + " for parameter " + ConfigDefaults.DST_TASK_LIMIT_PARAM);
                                }
                            } else {
                                dstTaskLim = ConfigDefaults.DEFAULT_DST_TASK_LIMIT;
                            }
                        }
                        synchronized (activeQueue) {
                            synchronized (historyList) {
                                // First pass counts tasks already running on each side, so the
                                // limits include work started on earlier passes.
                                for (Iterator iter = activeQueue.iterator(); iter.hasNext(); ) {
                                    Task task = (Task)iter.next();
                                    switch (task.getCode()) {
                                        case "SR":
                                            srcTaskCnt++;
                                            break;
                                        case "DR":
                                            dstTaskCnt++;
                                            break;
                                    }
                                }
                                // Second pass acts on each task by its code; SC, SR, DR and codes
                                // not handled here are left for a later pass.
                                for (Iterator iter = activeQueue.iterator(); iter != null && iter.hasNext(); ) {
                                    Task task = (Task) iter.next();
                                    Integer cnt = (Integer)tCounts.get(task.getCode());
                                    tCounts.put(task.getCode(), (cnt == null ? 0 : cnt + 1));
                                    switch (task.getCode()) {
                                        case "SC":
                                            break;
                                        case "SF":
                                        case "DF":
                                        case "PF":
                                        case "PC":
                                        // Finished, failed and cancelled tasks are retired: marked
                                        // DONE, put at the head of history, dropped from the map
                                        // (unless a newer task with its key took its place there)
                                        // and queue, and saved as JSON. A save failure is logged,
                                        // but the task is still retired.
                                        case "C":
                                            task.setStage(TaskStage.STAGE_DONE);
                                            historyList.add(0, task);
                                            taskById.remove(task.getKey(), task);
                                            iter.remove();
                                            try {
                                                Settings.getTaskStore().saveTask(task.toJson());
                                            } catch (SQLException x) {
                                                Log.log(0, "Error(THP259): Error " + x + " inserting record for task " + task.getName());
                                            } catch (Exception x) {
                                                Log.log(0, "Error(THP260): Error " + x + " inserting record for task " + task.getName());
                                                x.printStackTrace();
                                            }
                                            Log.log(1, "Info(THP242): Finish " + task.getKey() + " (count=" + task.recordCount + " recs)");
                                            break;
                                        case "SQ":
                                            // A limit of 0 means unlimited; e.g. with limit 2 and
                                            // two tasks already running, this task stays queued
                                            // until a later pass.
                                            if (!(srcTaskCnt < srcTaskLim || srcTaskLim == 0)) break;
                                            task.setTaskState(TaskState.STATE_RUNNING);
                                            // The only place a task thread is started; from here
                                            // the thread runs its own stages and waits on this
                                            // loop only to be set running.
                                            task.start();
                                            Log.log(1, "Info(THP242): Start " + task.getKey() + " on source");
                                            if (task instanceof SyncTask) {
                                                ProgressState.setStatus(null,"Extracting " + task.getTable() + " - " + task.getSliceName());
                                            }
                                            // Counted at once so later queued tasks in the same
                                            // pass see the new total.
                                            srcTaskCnt++;
                                            break;
                                        case "SR":
                                            break;
                                        case "DQ":
                                            if (!(dstTaskCnt < dstTaskLim || dstTaskLim == 0)) break;
                                            // The task thread is already alive and polling, so
                                            // setting it running is enough; it picks the stage up
                                            // after its two-second wait.
                                            task.setTaskState(TaskState.STATE_RUNNING);
                                            dstTaskCnt++;
                                            Log.log(1,"Info(THP242): Run " + task.getKey() + " on dest");
                                            if (task instanceof SyncTask) {
                                                ProgressState.setPhase(null,"Loading " + task.getTable() + " - " + task.getSliceName());
                                            }
                                            break;
                                        case "DR":
                                            break;
                                        case "PQ":
                                            // Post stages have no limit and are released as soon
                                            // as they are seen.
                                            task.setTaskState(TaskState.STATE_RUNNING);
                                            break;
                                        default:
                                            continue;
                                    }
                                }
                            }
                        }
                        // Progress reflects the counts after this pass, including tasks just
                        // started.
                        if (srcTaskCnt == 0) {
                            ProgressState.setStatus("I", "Idle");
                        } else {
                            ProgressState.setStatus("R", null);
                        }
                        if (dstTaskCnt == 0) {
                            ProgressState.setPhase("I", "Idle");
                        } else {
                            ProgressState.setPhase("R", null);
                        }
                        sleep(pollSec * 1000);
                    } catch (InterruptedException x) {
                        // N/A - continue main loop
                    }
                    // Every statusLogIntervalSec this measures free space of the working directory
                    // in GB and the free memory the JVM reports in MB, logs them with queue,
                    // history and map sizes, then drops history entries requested more than a day
                    // ago.
                    if (System.currentTimeMillis() - lastHk > statusLogIntervalSec * 1000) {
                        freeDiskGB = new File(".").getFreeSpace() / (1024d * 1024d * 1024d);
                        freeMemMB = Runtime.getRuntime().freeMemory() / (1024d * 1024d);
                        Log.log(0, "Info(STH075): Job scheduler running(" + activeQueue.size() + "/" + historyList.size() + "/" + taskById.size() + ")(Mem=" + (int) freeMemMB + "MB, Disk=" + (int) freeDiskGB + "GB)...");
                        lastHk = System.currentTimeMillis();
                        synchronized (historyList) {
                            for (Iterator iter = historyList.iterator(); iter != null && iter.hasNext(); ) {
                                Task task = (Task) iter.next();
                                if (System.currentTimeMillis() - task.requestTimeMs > DateConstants.MILLIS_PER_DAY) {
                                    iter.remove();
                                }
                            }
                        }
                    }
                 } else {
                    // An invalid licence result skips all scheduling and retries after a minute.
                    Log.log(0,"Licence configuration invalid");
                    try {
                        Thread.sleep(60 * 1000);
                    } catch (InterruptedException x) {
                        // N/A - continue main loop
                    }
                }
            } catch (Exception x) {
                Log.log(0,"Error(STH305): System error - " + x);
                x.printStackTrace();
                try {
                    sleep(errorBackoffSec * 1000);
                } catch (InterruptedException y) {
                    // N/A
                }
            }
        }
    }

    /**
     * Acts only when the last-run setting changes between passes: the first stamp seen is recorded
     * without slicing, and an unchanged stamp returns at once.
     */
    private void generateSlices() {
        String lastRun = Settings.getProperties().getProperty(ConfigDefaults.LAST_RUN_PARAM, "");
        if (lastRun.length() == 0) return;
        long lastRunStamp = CustomTask.parseTimestamp(lastRun);
        if (lastSliceStamp == -1) {
            lastSliceStamp = lastRunStamp;
            return;
        }
        if (lastSliceStamp == lastRunStamp) {
            return; // No changes
        }
        lastSliceStamp = lastRunStamp;
        String sc = ConfigKeys.TABLE_SECTION;
        String filterKeyName = "select";
        ConfigKeys xlConfig = Settings.getXlConfig();
        Map cc = xlConfig.getSection(sc);
        if (cc == null) return;
        ConfigKeys ingestConfig = Log.getSettings();
        for (Iterator it = cc.keySet().iterator(); it.hasNext(); ) {
            String table = (String) it.next();
            Map tm = (Map) cc.get(table);
            String sel = (String) tm.get(filterKeyName);
            // A table is used only when select is Y in both the section map and its own entry, and
            // it has an ingest entry.
            if (sel == null || !sel.equals("Y")) continue;
            Map sconfig = xlConfig.getEntry(sc, table);
            if (sconfig == null) continue;
            String tsel = (String) sconfig.get("select");
            if (tsel == null || !tsel.equals("Y")) continue;
            // Skip tables without an ingest configuration
            Map ingestEntry = ingestConfig.getEntry(sc,table);
            if (ingestEntry == null) continue;
            String partition = ingestConfig.getString(sc, table, "partition_folder", "");
            // An empty partition folder is passed on as null.
            if (partition.equals("")) partition = null;
            // Gets the slicing details
            String primaryKey = (String)ingestEntry.get("pkey");
            String sliceCol = (String)tm.get("sliceCol");
            String query = (String)tm.get("where");
            String slices = (String)tm.get("slices");
            String [] sliceValues = new String[0];
            if (slices != null && slices.length() != 0) {
                // Slice values are separated by single spaces.
                sliceValues = slices.split(" ");
            }
            // n values give n - 1 calls, and there is always at least one; e.g. 10 20 30 gives
            // calls with i 0 and 1, while no slices or a single value gives one call with i 0.
            for (int i = 0; i < (sliceValues.length - 1) || i == 0; i++) {
                SliceBuilder.syncTableRange(table, primaryKey, query, sliceCol, slices, partition, i);
            }

        }
    }

    /**
     * Writes product id and expiry into the settings properties only when either differs from the
     * stored value.
     */
    static public void saveLicence(Object [] lic) {
        String pid0 = Settings.getProperties().getProperty("prod_id", "");
        String exp0 = Settings.getProperties().getProperty("expiry", "");
        if (!lic[1].equals(pid0) || !lic[2].equals(exp0)) {
            Settings.getProperties().setProperty("prod_id", (String) lic[1]);
            Settings.getProperties().setProperty("expiry", (String) lic[2]);
        }
    }

}
