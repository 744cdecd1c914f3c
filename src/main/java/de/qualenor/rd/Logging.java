package de.qualenor.rd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observer;

/**
 * Log message collector enabling simple message handling
 */
public class Logging {

	public static enum LogLevel {
		DEBUG,
		INFO,
		WARN,
		ERROR
	};
	
	public static class LogEntry {
		public LogLevel level;
		public String message;
		public Throwable throwable;
		
		public LogEntry(LogLevel level, String message, Throwable throwable) {
			this.level = level;
			this.message = message;
			this.throwable = throwable;
		}
	}
	
	/**
	 * Messages with a level lower than this are not printed
	 */
	public static LogLevel level = LogLevel.INFO;
	
	
	/**
	 * Access is guarded by the class lock through the synchronized methods.
	 */
	private static Collection<Observer> observers = new ArrayList<Observer>();
	
	/**
	 * Pass a message to all observers and print it
	 * @param level	log level of the message
	 * @param string	message to log
	 * @param t	exception to log
	 */
	public static synchronized void log(LogLevel level, String string, Throwable t) {
		// Observers receive every entry whatever the level, and the Observable argument is always
		// null.
		LogEntry entry = new LogEntry(level, string, t);
		for (Observer o : observers)
			o.update(null, entry);
		// The threshold only filters console output.
		if (Logging.level.ordinal() > level.ordinal())
			return;
		if (string != null) {
			// WARN and ERROR go to standard error. Lower levels go to standard output.
			if (level.ordinal() >= LogLevel.WARN.ordinal())
				System.err.println(string);
			else
				System.out.println(string);
		}
		if (t != null)
			t.printStackTrace();
	}
	
	public static void debug(String string, Throwable t) {
		log(LogLevel.DEBUG, string, t);
	}
	
	public static void debug(String string) {
		log(LogLevel.DEBUG, string, null);
	}
	
	public static void info(String string, Throwable t) {
		log(LogLevel.INFO, string, t);
	}
	
	public static void info(String string) {
		log(LogLevel.INFO, string, null);
	}
	
	public static void warn(String string, Throwable t) {
		log(LogLevel.WARN, string, t);
	}
	
	public static void warn(String string) {
		log(LogLevel.WARN, string, null);
	}
	
	public static void error(String string, Throwable t) {
		log(LogLevel.ERROR, string, t);
	}
	
	public static void error(String string) {
		log(LogLevel.ERROR, string, null);
	}
	
	public static synchronized void addObserver(Observer o) {
		observers.add(o);
	}
}
