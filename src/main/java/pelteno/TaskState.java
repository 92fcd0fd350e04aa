/*
 * Progress within the current stage: queued, running, or one of three finished outcomes (success,
 * failure or cancel).
 */
package pelteno;

public enum TaskState
{
    STATE_QUEUED,
    STATE_RUNNING,
    STATE_SUCCESS,
    STATE_FAILURE,
    STATE_CANCEL;

    /** Cloned copy of all values */
    static public TaskState[] copyValues() {
        return TaskState.values().clone();
    }

    static public TaskState fromName(String name){
        return Enum.valueOf(TaskState.class,name);
    }
}
