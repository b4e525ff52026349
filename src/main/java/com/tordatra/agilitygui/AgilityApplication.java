/*
 * Launches the Swing application. main sets up java.util.logging and one uncaught-exception
 * handler, then either prints a password hash or hands control to the framework, which calls
 * initialize, startup and shutdown in turn. The static applicationOpen flag, true between startup
 * and shutdown, decides whether an uncaught exception ends the process. Log output goes to the
 * console and, unless a system property turns it off, to rotating files in a temp subdirectory.
 */
package com.tordatra.agilitygui;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.UIManager;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.slf4j.LoggerFactory;

/**
 * The main class of the application.
 */
public class AgilityApplication extends SingleFrameApplication {
	
	private static final boolean LOG_FILE_ENABLED_BY_DEFAULT = true;
	private static final String LOG_SUB_DIR = "ems-logs";
	/**
	 * In the FileHandler pattern, %t is the system temp directory and %g the generation number, so
	 * with the count of 5 used below the files run from ems-log-0.txt to ems-log-4.txt.
	 */
	private static final String LOG_FILE_PATTERN = "%t/" + LOG_SUB_DIR + "/ems-log-%g.txt";
	
	private static final Class thisClass = AgilityApplication.class;
	static Personality personality;
	
	private static boolean applicationOpen = false;
	
	private static File logDir;
	
	@Override
	protected void initialize(String[] args) {
		super.initialize(args);
		// The property is this class's canonical name plus .lookAndFeel. A missing value or System
		// picks the platform look, CrossPlatform picks the Java one, Default keeps the current
		// look, and any other value is taken as a class name.
		String laf = System.getProperty(  getClass().getCanonicalName() + ".lookAndFeel", null  );
		if ((laf == null) || laf.equalsIgnoreCase("System")) {
			laf = UIManager.getSystemLookAndFeelClassName();
		}
		else if (laf.equalsIgnoreCase("CrossPlatform")) {
			laf = UIManager.getCrossPlatformLookAndFeelClassName();
		}
		try {
			if (!laf.equalsIgnoreCase("Default")) {
				UIManager.setLookAndFeel(laf);
			}
		}
		catch (Exception exc) {
			System.err.printf("Failed to set look-and-feel '%s': %s", laf, exc);
		}
	}
	
	@Override
	protected void startup() {
		mainView = new AgilityView(this);
		show(mainView);
		applicationOpen = true;
	}
	
	@Override
	protected void configureWindow(Window root) {
	}
	
	@Override
	protected void shutdown() {
		applicationOpen = false;
		mainView.prepareForApplicationShutdown();
		super.shutdown();
	}
	
	private AgilityView mainView;
	
	public static AgilityApplication getApplication() {
		return Application.getInstance(AgilityApplication.class);
	}
	
	private static void initLogging() {
		String tmpDir = System.getProperty("java.io.tmpdir");
		if (tmpDir == null) {
			tmpDir = System.getProperty("user.home");
		}
		logDir = new File(tmpDir, LOG_SUB_DIR);
		Logger globalLogger = getGlobalLogger();
		for (Handler handler : globalLogger.getHandlers()) {
			// Only a console handler still using the default SimpleFormatter is switched to the
			// plain formatter, so handlers set up otherwise keep their format.
			if (  (handler instanceof ConsoleHandler)  &&  (handler.getFormatter() instanceof SimpleFormatter)  ) {
				handler.setFormatter(new PlainLogFormatter());
			}
		}
		
		String enabled = System.getProperty(thisClass.getCanonicalName() + ".logFileEnabled", null);
		if (enabled == null) {
			enabled = Boolean.toString(LOG_FILE_ENABLED_BY_DEFAULT);
		}
		if (enabled.toLowerCase().equals("true") || enabled.equals("1")) {
			// The directory is created first because FileHandler throws IOException when the
			// directory in its pattern does not exist.
			logDir.mkdirs();
			try {
				// A limit of 0 puts no size cap on each file, and a count of 5 keeps up to five
				// generations.
				FileHandler fh = new FileHandler(LOG_FILE_PATTERN, 0, 5);
				fh.setFormatter(new PlainLogFormatter());
				globalLogger.addHandler(fh);
			}
			catch (IOException ex) {
				System.err.printf("Setting FileHandler: %s\n", ex);
			}
		}
		
		// Initialize slf4j
		LoggerFactory.getLogger(thisClass);
	}
	
	private static Logger getGlobalLogger() {
		// Climbs the parent chain from this class's logger to the root, so the handlers changed
		// above apply to every logger that reaches the root.
		Logger jLogger = Logger.getLogger(thisClass.getName());
		while (true) {
			Logger pLogger = jLogger.getParent();
			if (pLogger == null) {
				break;
			}
			jLogger = pLogger;
		}
		return jLogger;
	}
	
	public static File getLogDirectory() {
		return logDir;
	}
	
	public static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
		public void handle(Throwable thrown) {
			this.handleException(Thread.currentThread().getName(), thrown);
		}
		public void uncaughtException(Thread thread, Throwable thrown) {
			this.handleException(thread.getName(), thrown);
		}
		/**
		 * Logs through slf4j, and if that throws, prints both stack traces to standard error
		 * instead. Before startup or after shutdown, the process then exits with status 1.
		 */
		protected void handleException(String name, Throwable thrown) {
			try {
				// Get logger fresh rather than from a static field
				org.slf4j.Logger logger = LoggerFactory.getLogger(thisClass);
				logger.error("Exception on thread {}:", name, thrown);
			}
			catch (Throwable ex) {
				System.err.println("Exception while reporting exception:");
				ex.printStackTrace();
				System.err.println("Original exception:");
				thrown.printStackTrace();
			}
			if (!applicationOpen) {
				System.exit(1);
			}
		}
	}
	
	/**
	 * Main method launching the application.
	 */
	public static void main(String[] args) {
		
		// Do this first, before any method calls that might write a log
		try {
			initLogging();
		}
		catch (SecurityException ex) {
			ex.printStackTrace();
		}
		
		// Catch all uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		System.setProperty("sun.awt.exception.handler", ExceptionHandler.class.getName());
		
		// Exactly three arguments starting with pwh print a salted password hash, and main returns
		// without opening any window.
		if ( (args.length == 3) && args[0].equals("pwh") ) {
			// Special command to hash password
			String salt = args[1];
			String passwd = args[2];
			System.out.println( PasswordHashUtility.hashPassword(salt, passwd) );
		}
		else {
			Locale.setDefault(Locale.US);  // For decimal points, etc.
			launch(AgilityApplication.class, args);
		}
		
	}
	
}
