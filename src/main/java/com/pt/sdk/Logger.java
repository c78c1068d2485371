package com.pt.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Delegate that receives every SDK log call made through TLog.
 */
public interface Logger {
	/**
	 * Send a ERROR log message
	 * @param tag of the message
	 * @param msg is the message you would like logged.
	 */
	void e(@NonNull String tag, @Nullable String msg);

	/**
	 * Messages that reach this overload through TLog already begin with the SDK version label and
	 * a comma.
	 */
	void e(@NonNull String tag, @Nullable String msg, @NonNull Throwable tr);

	/**
	 * Send a WARN log message
	 * @param tag of the message
	 * @param msg is the message you would like logged.
	 */
	void w(@NonNull String tag, @Nullable String msg);

	void w(@NonNull String tag, @Nullable String msg, @NonNull Throwable tr);

	/**
	 * Send a INFO log message
	 * @param tag of the message
	 * @param msg is the message you would like logged.
	 */
	void i(@NonNull String tag, @Nullable String msg);

	/**
	 * Unlike the other overloads, the tag here is marked nullable and the Throwable carries no
	 * annotation.
	 */
	void i(@Nullable String tag, @Nullable String msg, Throwable tr);

	/**
	 * Send a DEBUG log message
	 * @param tag of the message
	 * @param msg is the message you would like logged.
	 */
	void d(@NonNull String tag, @Nullable String msg);

	void d(@NonNull String tag, @Nullable String msg, @NonNull Throwable tr);

	/**
	 * Send a VERBOSE log message
	 * @param tag of the message
	 * @param msg is the message you would like logged.
	 */
	void v(@NonNull String tag, @Nullable String msg);

	void v(@NonNull String tag,@Nullable String msg, @NonNull Throwable tr);
}
