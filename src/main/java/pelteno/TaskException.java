/*
 * Unchecked exception that pairs a message and optional cause with a TaskErrorCode, which stays
 * UNKNOWN_ERROR unless a constructor is given one.
 */
package pelteno;

public class TaskException extends RuntimeException {
    static final long serialVersionUID = 0;
    TaskErrorCode errorCode = TaskErrorCode.UNKNOWN_ERROR;

    public TaskException(String msg) {
        super(msg);
    }

    public TaskException(String msg, Exception x) {
        super(msg, x);
    }

    public TaskException(TaskErrorCode errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public TaskException(TaskErrorCode errorCode, String msg, Exception x) {
        super(msg, x);
        this.errorCode = errorCode;
    }

    public TaskErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Renders as Task Error: (CODE) message, using Unknown when there is no message.
     */
    public String toString() {
        String msg = getLocalizedMessage();

        return "Task Error: (" + errorCode + ") " + (msg != null ? msg : "Unknown");
    }

}
