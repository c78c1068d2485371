package com.pt.sdk;

import android.content.Context;

import com.pt.TLog;

/**
 * Process-wide singleton, created eagerly when the class loads and reached through getInstance.
 */
public class Sdk {

	public static final String API_VERSION_LABEL = "6.9.0";
	public static final int API_LEVEL=19;

	//FLAGS AND SETTINGS
	protected boolean mIsInitialized = false;
	protected boolean mDevMode = false; // default false
	protected String mApiKey;

	//CALLBACKS
	protected Logger logger = null;


	private Sdk() {

	}

	/**
	 * Always returns 0; the version line is logged only if a Logger was set before this call.
	 */
	public int initialize(Context context){
		mIsInitialized=true;

		TLog.i("PT","PT SDK version:"+API_VERSION_LABEL+","+API_LEVEL);

		return 0;
	}

	/**
	 * Initialised at class load, so getInstance never returns null.
	 */
	private static Sdk ourInstance = new Sdk();

	public static Sdk getInstance() {
		return ourInstance;
	}


	/**
	 * Returns whether or not the singleton has been initialized.
	 *
	 * @return true if the singleton has been initialized.
	 * @see #initialize(Context)
	 */
	protected boolean isInitialized() {
		return mIsInitialized;
	}


	/**
	 * Sets the {@code apiKey} for the SDK.
	 *
	 * @param apiKey the {@code apiKey} for the SDK
	 */
	public Sdk setApiKey(String apiKey) {
		mApiKey = apiKey;
		return this;
	}

	/**
	 * Retrieves the current {@code apiKey} for the SDK.
	 *
	 * @return the {@code apiKey} for the SDK
	 */
	public String getApiKey() {
		return mApiKey;
	}


	/**
	 * These write to Configuration maps that are static and shared by the whole process, with a
	 * separate map for each value type.
	 */
	public void setProp(String key, String val){
		Configuration.mStringProps.put(key,val);
	}

	public void setProp(String key, Integer val){
		Configuration.mIntProps.put(key,val);
	}

	public void setProp(String key, Boolean val){
		Configuration.mBoolProps.put(key,val);
	}


	/**
	 * Sets whether or not the SDK is in development mode.
	 *
	 * @param flag whether or not to enable development mode
	 */
	public void setDevMode(boolean flag) {
		mDevMode = flag;
	}

	/**
	 * Returns whether or not the SDK is in development mode.
	 *
	 * @return whether or not the SDK is in development mode
	 * @see #setDevMode(boolean)
	 */
	public boolean isDevMode() {
		return mDevMode;
	}


	/**
	 * Sets the Logger that handles SDK logging.
	 * <p>For example:
	 * <pre><code>
	 * Sdk.getInstance().setLogger(new Logger() {
	 *
	 *     // handle TLog.d
	 *     public void d(@NonNull String tag, @Nullable String msg) {
	 *        ...
	 *     }
	 *
	 *     // handle TLog.d with exception
	 *     public void d(@NonNull String tag, @Nullable String msg, @NonNull Throwable tr) {
	 *        ...
	 *     }
	 *
	 *     ...
	 * });
	 * </code></pre>
	 *
	 * @param logger your Logger delegate
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Returns the Logger that handles SDK logging.
	 *
	 * @return Logger that handles SDK logging.
	 */
	public Logger getLogger() {
		return logger;
	}


}
