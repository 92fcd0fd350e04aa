/*
 * Orders tasks by comparing their getKey strings as text; a non-Task argument throws
 * ClassCastException.
 */
package pelteno;

import java.util.Comparator;

public class TaskComparator implements Comparator
{
	public int compareKeys(Task t1, Task t2)
	{
		return t1.getKey().compareTo(t2.getKey());
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		return compareKeys((Task)o1, (Task)o2);
	}
}
