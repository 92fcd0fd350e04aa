/*
 * Lists the failure categories a TaskException can carry; fromName maps an exact constant name
 * back to its value and throws for any other name.
 */
package pelteno;

public enum TaskErrorCode
{
    NO_DRIVER,
    PARTITIONS_NOT_SUPPORTED,
    CONNECTION_ERROR,
    PRIMARY_KEY_NOT_FOUND,
    EMR_PROCESS_ERROR,
    NO_COLUMN_TYPE,
    SLICE_COLUMN_NOT_SELECTED,
    BAD_PREFIX_SIZE,
    SLICING_ERROR,
    EMR_NEW_TABLE,
    TABLE_NOT_FOUND,
    UNKNOWN_ERROR;

    /** Cloned copy of all values */
    static public TaskErrorCode[] copyValues() {
        return TaskErrorCode.values().clone();
    }

    static public TaskErrorCode fromName(String name){
        return Enum.valueOf(TaskErrorCode.class,name);
    }
}
