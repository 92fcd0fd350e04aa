/*
 * Models one unit of work as a thread that moves through three stages: source load, destination
 * write and post-processing. A subclass supplies each stage as a method that returns null on
 * success or an error message. The thread does not advance on its own: after each stage it drops
 * back to queued and polls every two seconds until the scheduler sets it running again, so
 * TaskScheduler decides when every stage runs. Stage and state combine into a short code such as
 * SQ or DR that the scheduler switches on, and the task renders itself as JSON for storage and
 * reporting.
 */
package pelteno;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

public abstract class Task extends Thread {
    protected String table;
    /**
     * Set once when the task object is built, from getNextId(), so two tasks with the same
     * getKey() still carry different run ids.
     */
    protected String runId = getNextId();
    protected Timestamp startTime;
    protected Timestamp endTime;
    protected Timestamp updateTime;
    protected long srcStartMs;
    protected long dstStartMs;
    protected long srcEndMs;
    protected long dstEndMs;
    protected long srcDurationMs;
    protected long dstDurationMs;
    protected String errorMessage = null;
    protected String label;
    protected String description;
    protected long dstRecordCount = 0;
    protected long srcRecordCount = 0;
    /**
     * -1 marks unset; toJson writes a sliceIndex or sliceCount of -1 as JSON null.
     */
    protected long dstRecords = -1;
    protected long recordCount = -1;
    protected int sliceIndex = -1;
    protected int sliceCount = -1;
    protected SqlDialect sourceStage;
    protected BaseLoader2 destStage;
    protected TaskScheduler context;
    /**
     * A new task starts queued in the source stage, code SQ, which is the only code the scheduler
     * starts threads for.
     */
    protected TaskState state = TaskState.STATE_QUEUED;
    protected TaskStage stage = TaskStage.STAGE_SRC;
    /**
     * Creation time; it orders getStatusLabel() and decides when the scheduler drops the task from
     * history after a day.
     */
    protected long requestTimeMs = System.currentTimeMillis();

    /**
     * Failure and cancel share F, so a cancelled task gets the same code as a failed one and the
     * scheduler retires it the same way.
     */
    public char getStateCode() {
        switch (state) {
            case STATE_QUEUED:
                return 'Q';
            case STATE_RUNNING:
                return 'R';
            case STATE_SUCCESS:
                return 'C';
            case STATE_FAILURE:
            case STATE_CANCEL:
                return 'F';
            default:
                return '?';
        }
    }

    public TaskState getTaskState() {
        return state;
    }

    public void setTaskState(TaskState val) {
        state = val;
    }

    public char getStageCode() {
        switch (stage) {
            case STAGE_SRC:
                return 'S';
            case STAGE_DST:
                return 'D';
            case STAGE_POST:
                return 'P';
            case STAGE_DONE:
                return 'C';
            default:
                return '?';
        }
    }

    /**
     * A finished task reads just C whatever its state; otherwise the code is the stage letter then
     * the state letter, e.g. destination stage and queued give DQ.
     */
    public String getCode() {
        if (stage == TaskStage.STAGE_DONE)
            return "C";
        else
            return getStageCode() + "" + getStateCode();
    }

    public TaskStage getStage() {
        return stage;
    }

    public void setStage(TaskStage val) {
        stage = val;
    }

    public boolean isSameTask(Object obj) {
        if (obj instanceof Task) {
            return isSameTask((Task)obj);
        } else {
            return false;
        }
    }

    /**
     * Two tasks match when their keys match, even with different run ids.
     */
    public boolean isSameTask(Task task) {
        return getKey().equals(task.getKey());
    }

    /**
     * Only the source and destination stages can be interrupted, through whichever stage object is
     * set; in the post or done stage this does nothing.
     */
    public void cancelTask() {
        switch(stage) {
        case STAGE_SRC:
            if (sourceStage != null)
                sourceStage.cancelTask();
            break;
        case STAGE_DST:
            if (destStage != null)
                destStage.cancelTask();
            break;
        default:
        }
    }

    /**
     * Each pass runs only a stage whose state is running. Success moves the task to queued in the
     * next stage, which the following check then skips until the scheduler flips it to running. A
     * failure sets the failure state, logs and ends the thread, leaving the stage where it failed
     * so the code becomes SF, DF or PF.
     */
    public void run() {
        while(true) {
            if (stage == TaskStage.STAGE_SRC && state == TaskState.STATE_RUNNING) {
                try {
                    errorMessage = loadSource(context);
                } catch (Exception x) {
                    // An exception with no message falls back to its toString, so a throw always
                    // leaves errorMessage set and the stage counts as failed.
                    errorMessage = x.getMessage() == null ? x.toString() : x.getMessage();
                }
                if (errorMessage != null) {
                    state = TaskState.STATE_FAILURE;
                    Log.log(0, "Error(TTH172): Source failed - " + errorMessage);
                    return;
                }
                state = TaskState.STATE_QUEUED;
                stage = TaskStage.STAGE_DST;
            }
            if (stage == TaskStage.STAGE_DST && state == TaskState.STATE_RUNNING) {
                try {
                    errorMessage = writeDest(context);
                } catch (NullPointerException x) {
                    errorMessage = x.getMessage() == null ? x.toString() : x.getMessage();
                    x.printStackTrace();
                } catch (Exception x) {
                    errorMessage = x.getMessage() == null ? x.toString() : x.getMessage();
                    x.printStackTrace();
                }
                if (errorMessage != null) {
                    state = TaskState.STATE_FAILURE;
                    Log.log(0, "Error(TTH190): Dest. failed - " + errorMessage);
                    return;
                }
                state = TaskState.STATE_QUEUED;
                stage = TaskStage.STAGE_POST;
            }
            if (stage == TaskStage.STAGE_POST && state == TaskState.STATE_RUNNING) {
                try {
                    errorMessage = finishResult();
                } catch (NullPointerException x) {
                    errorMessage = x.getMessage() == null ? x.toString() : x.getMessage();
                    x.printStackTrace();
                }
                catch (Exception x) {
                    errorMessage = x.getMessage() == null ? x.toString() : x.getMessage();
                }
                // Success leaves the code PC, which the scheduler retires on its next pass.
                if (errorMessage == null) {
                    state = TaskState.STATE_SUCCESS;
                    stage = TaskStage.STAGE_POST;
                    return;
                } else {
                    state = TaskState.STATE_FAILURE;
                    Log.log(0, "Error(TTH211): Result failed - " + errorMessage);
                    return;
                }
            }
            // Interrupts are ignored; the wait only limits how often the thread checks for a state
            // change.
            try {
                sleep(2000);
            } catch (InterruptedException x) {
            }
        }
    }

    /**
     * Zero means never set and yields null, which toJson writes as the quoted text null; other
     * values are formatted in the JVM default time zone with milliseconds and no zone suffix.
     */
    public static String formatTimestamp(long utms) {
        if (utms == 0) {
            return null;
        }
        Date dt = new Date(utms);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        return f.format(dt);
    }

    /**
     * Subclass checks run in this order, and a CustomTask reports its own taskType field instead
     * of a fixed name.
     */
    public String getType() {
        if (this instanceof CountTask)
            return "Count";
        else if (this instanceof SyncTask)
            return "Sync";
        else if (this instanceof QueueCompleteTask)
            return "QComp";
        else if (this instanceof SliceTask)
            return "Slice";
        else if (this instanceof CustomTask) {
            return ((CustomTask)this).taskType;
        }
        return "Unknown";
    }

    public String getTable() {
        return table;
    }

    /**
     * Counts and durations are written as bare numbers, and the error field is added only when
     * errorMessage is set.
     */
    public String toJson() {
        StringBuffer out = new StringBuffer();
        out.append("{");
        out.append("\"taskId\":\"" + runId + "\",");
        out.append("\"taskType\":\"" + getType() + "\",");
        out.append("\"stage\":\"" + getStageCode() + "\",");
        out.append("\"status\":\"" + getStateCode() + "\",");
        out.append("\"table\":\"" + DataUtils.escape(getTable()) + "\",");
        out.append("\"sliceInx\":" + (getSliceIndex() == -1 ? "null" : getSliceIndex()) + ",");
        out.append("\"sliceCount\":" + (sliceCount == -1 ? "null" : sliceCount) + ",");
        out.append("\"sliceName\":\"" + DataUtils.escape(getSliceName()) + "\",");
        out.append("\"requestTS\":\"" + formatTimestamp(requestTimeMs) + "\",");
        out.append("\"srcStartTS\":\"" + formatTimestamp(srcStartMs) + "\",");
        out.append("\"srcEndTS\":\"" + formatTimestamp(srcEndMs) + "\",");
        out.append("\"srcDuration\":" + srcDurationMs + ",");
        out.append("\"dstStartTS\":\"" + formatTimestamp(dstStartMs) + "\",");
        out.append("\"dstEndTS\":\"" + formatTimestamp(dstEndMs) + "\",");
        out.append("\"dstDuration\":" + dstDurationMs + ",");
        out.append("\"srcRecCount\":" + srcRecordCount + ",");
        out.append("\"dstRecCount\":" + dstRecordCount);
        // Double quotes become single quotes and line breaks are turned into spaces or dropped;
        // backslashes and other control characters are escaped, so the message stays one JSON string.
        if (errorMessage != null)
            out.append(",\"error\":\"" + new String(JsonStringEncoder.getInstance().quoteAsString(errorMessage.replaceAll("\"", "'").replaceAll("\n", " ").replaceAll("\r", ""))) + "\"");
        out.append("}");
        return out.toString();
    }

    public int getSliceIndex() {
        return sliceIndex;
    }

    public String getSliceName() {
        return "None";
    }

    /**
     * The prefix ranks queued 2, running 1 and finished 0, and StatusTimeComparator compares
     * labels in reverse, so queued tasks sort first, then running, then finished, each group
     * newest first to the second.
     */
    public String getStatusLabel() {
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String n = dt.format(new Date(requestTimeMs));
        switch (state) {
            case STATE_QUEUED:
                return "2:" + n;
            case STATE_RUNNING:
                return "1:" + n;
            case STATE_FAILURE:
            case STATE_SUCCESS:
            case STATE_CANCEL:
                return "0:" + n;
            default:
                return "?:" + n;
        }
    }

    /**
     * The key identifies the work itself; the scheduler's map and isSameTask both compare keys.
     */
    public abstract String getKey();

    public abstract String loadSource(TaskScheduler context);

    public abstract String writeDest(TaskScheduler context);

    public abstract String finishResult();

    static long lastIdMs = 0;
    static int idCounter = 0;
    /**
     * Builds Run, then the millisecond clock in hex padded to 12 digits, then a per-millisecond
     * counter in hex padded to 4; e.g. a third id in the same millisecond ends in 0003, and the
     * first id of the next millisecond resets to 0001.
     */
    public static synchronized String getNextId() {
        long now = System.currentTimeMillis();
        if (now == lastIdMs)
            idCounter++;
        else {
            lastIdMs = now;
            idCounter = 1;
        }
        String idStr = Long.toHexString(lastIdMs);
        String cntStr = Integer.toHexString(idCounter);
        return "Run" + "000000000000".substring(idStr.length()) + idStr + "0000".substring(cntStr.length()) + cntStr;
    }

}
