/*
 * Checks TaskScheduler from three sides: with the sample config it logs a licence error and leaves
 * a submitted task unstarted, submits from four threads are all kept, and Run's context start
 * leaves a live daemon scheduler. Log output is captured by swapping in a LogSink.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SchedulerTest {

	@Test
	void noTaskRunsWithoutLicence() throws Exception {
		TestSupport.loadSampleConfig();
		// Copy-on-write because the scheduler thread adds lines while the test thread reads them.
		List<String> lines = new CopyOnWriteArrayList<>();
		Log.setLogger(new LogSink(2) {
			@Override
			public synchronized void log(int level, String message) {
				lines.add(message);
			}
		});
		TaskScheduler scheduler = new TaskScheduler();
		// As a daemon, a scheduler that never stops cannot keep the JVM alive.
		scheduler.setDaemon(true);
		Task task = new CountTask("default:public.tk_items", null);
		scheduler.submit(task);
		scheduler.start();
		// Waits at most 500 × 20 ms = 10 s for the message.
		for (int i = 0; !lines.contains("Licence configuration invalid") && i < 500; i++)
			Thread.sleep(20);
		assertTrue(lines.contains("Licence configuration invalid"), lines.toString());
		assertEquals("SQ", task.getCode());
		// NEW means the task's thread was never started.
		assertEquals(Thread.State.NEW, task.getState());
	}

	/** Tasks submitted from several threads at once are all kept */
	@Test
	void concurrentSubmitsAreAllKept() throws Exception {
		TaskScheduler scheduler = new TaskScheduler();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			// Names like tk_2_4999 differ across all 4 × 5000 tasks, so 20000 are expected.
			String table = "default:public.tk_" + t + "_";
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 5000; i++)
					scheduler.submit(new CountTask(table + i, null));
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		assertEquals(20000, scheduler.getTaskList().size());
	}

	@Test
	void startBuildsTheScheduler() {
		Run run = new Run();
		run.contextInitialized(null);
		try {
			assertTrue(Run.getInstance().isAlive() && Run.getInstance().isDaemon());
			assertEquals("rds.pgres", Log.getSettings().getString(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.SOURCE_CREDENTIALS, "type", null));
		} finally {
			// Shuts the scheduler down even when an assert fails.
			run.contextDestroyed(null);
		}
	}
}
