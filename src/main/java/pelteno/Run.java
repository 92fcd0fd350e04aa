package pelteno;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * Starts the program with the web app: loads the configuration, restores the task history and
 * starts the task scheduler and the event handler. File paths come from the system properties
 * pelteno.settings, pelteno.selection and pelteno.properties, with defaults under config/.
 */
@WebListener
public class Run implements ServletContextListener {
	static TaskScheduler scheduler;

	static EventHandler eventHandler;

	/** The running task scheduler */
	public static TaskScheduler getInstance() {
		return scheduler;
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		Log.setLogger(new LogSink(Integer.parseInt(System.getProperty("pelteno.logLevel", "2"))));
		Settings.load(System.getProperty("pelteno.settings", "config/settings.json"),
				System.getProperty("pelteno.selection", "config/selection.json"),
				System.getProperty("pelteno.properties", "config/pelteno.properties"));
		scheduler = new TaskScheduler();
		scheduler.setDaemon(true);
		scheduler.loadPreviousTasks();
		scheduler.start();
		eventHandler = new EventHandler(Log.getSettings());
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		eventHandler.interrupt();
	}
}
