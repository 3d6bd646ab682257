/*
 * Writes formatted messages to the Android log under one tag, filtered by a minimum level that the
 * whole process shares. The four level methods test that threshold before any formatting is done,
 * then pass the message to log. log fills in the format with String.format, cuts the text to a
 * fixed length and adds the time of day in front. It indents text that parses as a JSON object and
 * sends the result to the Log call that matches the level.
 */
package com.volcengine.VolcApiEngine.logger;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志工具类
 */
public class VolcLogger {
    private static final String TAG = "VolcApiEngine";
    private static final int MAX_LOG_LENGTH = 4096; // 日志内容最大长度
    /**
     * Created lazily by getInstance; volatile so that a thread reading it without the lock sees a
     * fully built object.
     */
    private static volatile VolcLogger instance;
    /**
     * Static and volatile, so one threshold applies to every caller at once; starting at WARN
     * means debug and info calls are dropped until setLogLevel lowers it.
     */
    private static volatile int level = LogLevel.WARN.value;
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread builds its own,
     * fixed to the US locale so digits do not vary by device.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        }
    };

    // 私有构造函数，防止外部实例化
    private VolcLogger() {
    }

    /**
     * 获取VolcLogger单例实例
     * @return VolcLogger实例
     */
    public static VolcLogger getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each building one.
        if (instance == null) {
            synchronized (VolcLogger.class) {
                if (instance == null) {
                    instance = new VolcLogger();
                }
            }
        }
        return instance;
    }

    /**
     * The numeric values set the order of the levels; NONE is far above ERROR, so once it is
     * chosen no logging method passes the threshold check.
     */
    public enum LogLevel {
        DEBUG(0),
        INFO(1),
        WARN(2),
        ERROR(3),
        NONE(999);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }
    }

    public static void setLogLevel(LogLevel level) {
        VolcLogger.level = level.value;
    }

    private static boolean isLoggable(LogLevel level) {
        // A message passes when the threshold is at or below its level; with the default WARN (2),
        // debug (0) is dropped and error (3) is written.
        return VolcLogger.level <= level.value;
    }

    public void debug(String format, Object... args) {
        if (isLoggable(LogLevel.DEBUG)) {
            log(LogLevel.DEBUG, format, args);
        }
    }

    public void info(String format, Object... args) {
        if (isLoggable(LogLevel.INFO)) {
            log(LogLevel.INFO, format, args);
        }
    }

    public void warn(String format, Object... args) {
        if (isLoggable(LogLevel.WARN)) {
            log(LogLevel.WARN, format, args);
        }
    }

    public void error(String format, Object... args) {
        if (isLoggable(LogLevel.ERROR)) {
            log(LogLevel.ERROR, format, args);
        }
    }

    private void log(LogLevel level, String format, Object... args) {
        // Locking on the singleton keeps concurrent messages from interleaving while they are
        // formatted and written.
        synchronized (this) {
            try {
                // A format that does not match its arguments throws here; the catch below logs the
                // exception text instead of letting it reach the caller.
                String message = String.format(format, args);
                
                // 如果日志内容超过最大长度，进行截取
                if (message.length() > MAX_LOG_LENGTH) {
                    message = message.substring(0, MAX_LOG_LENGTH);
                }
                
                String formattedMessage = getCurrentTimestamp() + " " + formatMessageIfNeeded(message);
                
                switch (level) {
                    case DEBUG:
                        Log.d(TAG, formattedMessage);
                        break;
                    case INFO:
                        Log.i(TAG, formattedMessage);
                        break;
                    case WARN:
                        Log.w(TAG, formattedMessage);
                        break;
                    case ERROR:
                        Log.e(TAG, formattedMessage);
                        break;
                }
            } catch (Exception e) {
                // 防止日志本身可能抛出的异常影响应用
                Log.e(TAG, "Log error: " + e.getMessage());
            }
        }
    }

    private String getCurrentTimestamp() {
        return dateFormatter.get().format(new Date());
    }

    private String formatMessageIfNeeded(String message) {
        try {
            // The parse only tests the text; a top-level JSON array or plain text throws
            // JSONException and is returned unchanged.
            new JSONObject(message);
            // 是 JSON，格式化
            return "\n    " + message.replace("\n", "\n    "); // 基本缩进
        } catch (JSONException e) {
            return message;
        }
    }
}
