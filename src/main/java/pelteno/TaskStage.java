/*
 * Ordered stages a task passes through: source, destination, post-processing, then done once
 * retired.
 */
package pelteno;

public enum TaskStage
{
    STAGE_SRC,
    STAGE_DST,
    STAGE_POST,
    STAGE_DONE;

    /** Cloned copy of all values */
    static public TaskStage[] copyValues() {
        return TaskStage.values().clone();
    }

    static public TaskStage fromName(String name){
        return Enum.valueOf(TaskStage.class,name);
    }
}
