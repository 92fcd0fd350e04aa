/*
 * Reply to a task request as a small JSON object; the task id appears only on success, and the
 * message is inserted as it stands.
 */
package pelteno;

public class TaskResponse {
    boolean success = false;
    String message;
    String taskId;

    public String toJson() {
        return "{\"status\":\"" + (success ? "SUCCESS" : "FAILURE") + "\",\"message\":\"" + message + "\"" +
               (success ? ",\"taskId\":\"" + taskId + "\"" : "") + "}";
    }

    public static TaskResponse alreadyExists() {
        TaskResponse x = new TaskResponse();
        x.success = false;
        x.message = "Task already exists";
        return x;
    }

    public static TaskResponse ofScheduled(Task task) {
        TaskResponse x = new TaskResponse();
        x.success = true;
        x.message = "Task scheduled";
        x.taskId = task.runId;
        return x;
    }

}
