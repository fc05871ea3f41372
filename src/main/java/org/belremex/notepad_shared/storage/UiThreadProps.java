/*
 * Keeps app-wide string properties in memory for the UI thread and mirrors them to the info file
 * under filesRoot. The constructor starts a background task that reads or creates the file and
 * adds install and self-test values. The task hands the result to the UI thread, which builds the
 * in-memory map. Until then reads return null, and writes or removals are queued as handlers that
 * run once the map exists. Each change rewrites the whole map through a background write task. A
 * shared semaphore keeps file reads and writes from overlapping, and a serial counter lets an
 * outdated write skip itself.
 */
package org.belremex.notepad_shared.storage;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import org.belremex.notepad_shared.api.Consumer;
import org.belremex.notepad_shared.api.Utils;
import org.belremex.notepad_shared.api.logging.Log;
import org.belremex.notepad_shared.api.logging.LogFactory;
import org.belremex.notepad_shared.di.Inject;
import org.belremex.notepad_shared.di.Singleton;

@Singleton
public class UiThreadProps implements PropStore {
	
	public static final String PROP_INSTANCE_ID = "INSTANCE_ID";
	public static final String PROP_INITIAL_VERSION = "INITIAL_VERSION";
	public static final String PROP_INSTALL_DATE = "INSTALL_DATE";

	public static final String PROP_GETNP_HIDDEN = "GETNP_HIDDEN";
	public static final String PROP_RATE_HIDDEN = "RATE_HIDDEN";
	public static final String PROP_RATE_COUNT = "RATE_COUNT";
	public static final String PROP_CUR_PAGE = "CUR_PAGE";
	public static final String PROP_START_COUNT = "START_COUNT";

    public static final String PROP_RATE_COMPLETE = "RATE_COMPLETE";

	public static final String PROP_FONT_SIZE = "PROP_FONT_SIZE";

	public static final String PROP_THEME = "PROP_THEME";

	public static final String PROP_SELF_TEST = "PROP_SELF_TEST";

	private static final String NOTEPAD_CONFIGURATION_1 = "Simple notepad configuration";
	private static final String NOTEPAD_CONFIGURATION_2 = "Notepad Pro configuration";

	private static final Log log = LogFactory.getLog(UiThreadProps.class);

	private final AppData appData;

	private final File infoFile;

	/**
	 * Null until the init task delivers, and null is the "not loaded yet" signal each accessor
	 * checks. It is volatile so a background thread sees the map once it is assigned.
	 */
	private volatile ConcurrentMap<String, String> uiThreadProps;
	/**
	 * Work waiting for the map. addOnUiPropsReadyHandler fills it, and the init callback on the UI
	 * thread runs it and then clears it.
	 */
	private final Collection<Runnable> onThreadPropsLoadedHandlers = new ArrayList<Runnable>();
	
	/**
	 * One permit, held while reading or writing the info file, so a write never overlaps the load
	 * in readInfoFile or another write.
	 */
	private final Semaphore propsSemaphore = new Semaphore(1);

    /**
     * Incremented by each WritePropertiesTask when it is constructed. A task writes only if its
     * number is still the latest.
     */
    private final AtomicLong propsSerial = new AtomicLong();
	
	@Inject
	public UiThreadProps(SelfTest selfTest, final AppData appData) {
		this.appData = appData;
		this.infoFile = PageStorage.getInfoFile(appData.filesRoot);

		PropsInitTask propsInitTask = new PropsInitTask(appData, appData.appVersion, selfTest, new Consumer<Properties>() {
			@Override
			public void accept(Properties props) {

				// uiThreadProps is still null here, so this call does not write yet. It is queued,
				// runs in the handler loop below once the map is set, and then saves the new id.
				if (props.get(PROP_INSTANCE_ID) == null)
					setUiThreadProperty(PROP_INSTANCE_ID, UUID.randomUUID().toString());
				
				ConcurrentMap<String, String> uiThreadProps = new ConcurrentHashMap<String, String>();
				for (Map.Entry<Object, Object> entry: props.entrySet())
					uiThreadProps.put(entry.getKey().toString(), entry.getValue().toString());

				// Published only after the map is complete, so readers never see a partial map.
				UiThreadProps.this.uiThreadProps = uiThreadProps;
				
				// Handlers run in the order they were queued. Any handler added from here on runs
				// at once, because the map is no longer null.
				for (Runnable runnable: onThreadPropsLoadedHandlers)
					runnable.run();
				onThreadPropsLoadedHandlers.clear();
			}
		}, propsSemaphore);
		propsInitTask.execute();
	}
	
	@Override
	public String getUiThreadProperty(String name) {
		// Before loading finishes, every name reads as missing.
		if (uiThreadProps == null)
			return null;
		
		return uiThreadProps.get(name);
	}
	
	@Override
	public String getUiThreadProperty(String name, String defaultVal) {
		String val = getUiThreadProperty(name);
		return val != null ? val : defaultVal;
	}

	@Override
	public void setUiThreadProperty(final String name, final String value) {
		// Deferred rather than dropped: the same call is replayed when the map is ready.
		if (uiThreadProps == null) {
			addOnUiPropsReadyHandler(new Runnable() {
				@Override
				public void run() {
					setUiThreadProperty(name, value);
				}
			});
			return;
		}
		uiThreadProps.put(name, value);

		// A full snapshot is copied so the background write sees a fixed set of values, even if
		// the map changes again before the write runs.
		final Properties props = new Properties();
		for (Map.Entry<String, String> entry: uiThreadProps.entrySet())
			props.put(entry.getKey(), entry.getValue());

		new WritePropertiesTask(appData, props, propsSemaphore, infoFile).execute();
	}
	
	/**
	 * Removing an absent name is harmless; the file is still rewritten once per call.
	 */
	public void removeUiThreadProperty(final String ... names) {
		if (uiThreadProps == null) {
			addOnUiPropsReadyHandler(new Runnable() {
				@Override
				public void run() {
					removeUiThreadProperty(names);
				}
			});
			return;
		}

		for (String name: names)
			uiThreadProps.remove(name);
		
		Properties props = new Properties();
		for (Map.Entry<String, String> entry: uiThreadProps.entrySet())
			props.put(entry.getKey(), entry.getValue());

		new WritePropertiesTask(appData, props, propsSemaphore, infoFile).execute();
	}

	/**
	 * Runs the handler at once if the map is loaded, otherwise queues it. Either way it runs once.
	 */
	public void addOnUiPropsReadyHandler(Runnable runnable) {
		if (uiThreadProps != null)
			runnable.run();
		else
			onThreadPropsLoadedHandlers.add(runnable);
	}

	/**
	 * Merges rather than replaces: keys in properties overwrite, and keys not in it keep their
	 * values. Keys and values are turned into strings with toString.
	 */
	void replaceProperties(final Properties properties) {
		if (uiThreadProps == null) {
			addOnUiPropsReadyHandler(new Runnable() {
				@Override
				public void run() {
					replaceProperties(properties);
				}
			});
			return;
		}

		for (Map.Entry<Object, Object> entry: properties.entrySet())
			uiThreadProps.put(entry.getKey().toString(), entry.getValue().toString());

		Properties props = new Properties();
		for (Map.Entry<String, String> entry: uiThreadProps.entrySet())
			props.put(entry.getKey(), entry.getValue());

		new WritePropertiesTask(appData, props, propsSemaphore, infoFile).execute();
	}

	private static class PropsInitTask extends AsyncTask<Void, Void, Properties> {

		private final AppData appData;
		private final String versionName;
		private final Consumer<Properties> propsReady;
		private final Semaphore propsSemaphore;

		private final SelfTest selfTest;
		
		private PropsInitTask(AppData appData, String version, SelfTest selfTest, Consumer<Properties> propsReady, Semaphore propsSemaphore) {
			// A null app version is recorded as 1.0.
			this.versionName = version == null ? "1.0" : version;
			this.appData = appData;
			this.selfTest = selfTest;
			this.propsReady = propsReady;
			this.propsSemaphore = propsSemaphore;
		}
		
		@Override
		protected Properties doInBackground(Void ... params) {
			// readProps returns null when filesRoot is missing or a read or write fails. Then a
			// fresh set with the current version and the install time in milliseconds is built. A
			// file without INITIAL_VERSION gets both values added.
			Properties props = readProps();
			if (props == null) {
				props = new Properties();
				props.setProperty(UiThreadProps.PROP_INITIAL_VERSION, versionName);
				props.setProperty(UiThreadProps.PROP_INSTALL_DATE, Long.toString(System.currentTimeMillis()));
			} else
				if (!props.containsKey(UiThreadProps.PROP_INITIAL_VERSION)) {
				props.put(UiThreadProps.PROP_INITIAL_VERSION, versionName);
				props.put(UiThreadProps.PROP_INSTALL_DATE, Long.toString(System.currentTimeMillis()));
			}

			// Stores the self-test result as true or false; an IOException stores false.
			try {
				props.setProperty(PROP_SELF_TEST, Boolean.toString(selfTest.getSelfTestResult()));
			} catch (IOException e) {
				log.error("Failed to do self test", e);
				props.setProperty(PROP_SELF_TEST, Boolean.toString(false));
			}

			return props;
		}

		private Properties readProps() {
			// read info file
			if (!appData.filesRoot.exists())
				return null; // first time called after fresh install

			// A directory without the info file gets a new file at once, holding version, install
			// time and a fresh instance id. If that write fails, null sends doInBackground to a
			// fresh set without an id, and the UI-thread callback adds the id.
			if (!PageStorage.getInfoFile(appData.filesRoot).exists()) {
				// first time called after updating to version with properties from an old version without
				Properties props = new Properties();
				props.put(UiThreadProps.PROP_INITIAL_VERSION, versionName);
				props.put(UiThreadProps.PROP_INSTALL_DATE, Long.toString(System.currentTimeMillis()));
				props.put(UiThreadProps.PROP_INSTANCE_ID, UUID.randomUUID().toString());

				BufferedOutputStream out = null;
				try {
					out = new BufferedOutputStream(new FileOutputStream(PageStorage.getInfoFile(appData.filesRoot)));
					// Picks the file's header comment: the first text if the app version starts
					// with 1, otherwise the second.
					if (appData.appVersion.startsWith("1"))
						props.store(out, NOTEPAD_CONFIGURATION_1);
					else
						props.store(out, NOTEPAD_CONFIGURATION_2);
				} catch (IOException e) {
					log.error("Failed to write properties file", e);
					return null;
				} finally {
					Utils.closeQuietly(out);
				}
				return props;
			}

			return readInfoFile();
		}

		@Override
		protected void onPostExecute(Properties properties) {
			// Runs on the UI thread and passes the result to the constructor's callback.
			propsReady.accept(properties);
		}

		private Properties readInfoFile() {
			try {
				// If interrupted while waiting, an empty set is returned. doInBackground then adds
				// INITIAL_VERSION and the install date, as for a file without them.
				propsSemaphore.acquire();
			} catch (InterruptedException e) {
				return new Properties();
			}
			try {
				final Properties props = new Properties();
				BufferedInputStream in = null;
				try {
					in = new BufferedInputStream(new FileInputStream(PageStorage.getInfoFile(appData.filesRoot)));
					props.load(in);
				} catch (Exception e) {
					// Any load failure returns null; the outer finally still releases the
					// semaphore.
					return null;
				} finally {
					Utils.closeQuietly(in);
				}
				return props;
			} finally {
				propsSemaphore.release();
			}
		}
	}
	
	private class WritePropertiesTask extends AsyncTask<Void, Void, Void> {
		
		private final AppData appData;
		private final Properties props;
		private final Semaphore propsSemaphore;
		private final File infoFile;
        private final long serial;
		
		private WritePropertiesTask(AppData appData, Properties props, Semaphore propsSemaphore, File infoFile) {
			this.appData = appData;
			this.props = props;
			this.propsSemaphore = propsSemaphore;
			this.infoFile = infoFile;
            // Taken on the thread that schedules the write, so the numbers follow the order of
            // changes. Example: three quick sets create serials 1, 2 and 3. If tasks 1 and 2 run
            // after the third was created, they see 3 and return, and task 3 writes a snapshot
            // that already holds all three changes.
            this.serial = propsSerial.incrementAndGet();
		}
		
		@Override
		protected Void doInBackground(Void ... params) {
            // a newer write has been scheduled; skip this outdated one
            if (serial != propsSerial.get())
                return null;

			try {
				// If interrupted while waiting, this write is skipped.
				propsSemaphore.acquire();
			} catch (InterruptedException e) {
				return null;
			}
			try {
				BufferedOutputStream out = null;
				try {
					out = new BufferedOutputStream(new FileOutputStream(infoFile));
					if (appData.appVersion.startsWith("1"))
						props.store(out, NOTEPAD_CONFIGURATION_1);
					else
						props.store(out, NOTEPAD_CONFIGURATION_2);
				} catch (Exception e) {
					// A failed write is only logged; the in-memory map keeps the change.
					log.error("Failed to write properties file", e);
				} finally {
					Utils.closeQuietly(out);
				}
			} finally {
				propsSemaphore.release();
			}
			return null;
		}
	}
}
