package pelteno;

import java.util.Comparator;

/**
 * Comparator class for sorting the tasks in date order using the task label. Label is a string constructed using
 * the task state (scheduled, running, complete, failed) and the timestamp of the task.
 */
class StatusTimeComparator implements Comparator {

    final TaskScheduler scheduler;

    StatusTimeComparator(TaskScheduler ts) {
        scheduler = ts;
    }

    /**
     * Arguments are reversed for descending label order: queued, then running, then finished
     * tasks, newest first within each group.
     */
    public int compareByLabel(Task t1, Task t2) {
        return (t2.getStatusLabel().compareTo(t1.getStatusLabel()));
    }

    public int compare(Object obj1, Object obj2) {
        return compareByLabel((Task) obj1, (Task) obj2);
    }

}
