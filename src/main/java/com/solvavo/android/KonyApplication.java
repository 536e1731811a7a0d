package com.solvavo.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The application: holds the app context and the runtime's logger.
 */
public class KonyApplication extends Application {

    /** Writes the runtime's log to android.util.Log: 0 debug, 1 trace, 2 error, other levels info. */
    public static final class Logger {
        public void log(int level, String tag, String msg) {
            Log.println(level == 0 ? Log.DEBUG : level == 1 ? Log.VERBOSE : level == 2 ? Log.ERROR : Log.INFO,
                    tag, String.valueOf(msg));
        }
    }

    private static final Logger logger = new Logger();
    private static Context appContext;
    public static int pushNotificationType;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Logger getKonyLoggerInstance() {
        return logger;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** The automation client's settings: the address of its automation server and JS debugging. */
    public static final class AutomationVM {
        public String ipAddress;
        public boolean jsDebuggingEnabled;

        public void setJSDebuggingEnabled(boolean enabled) {
            jsDebuggingEnabled = enabled;
        }
    }

    private static final AutomationVM automationVM = new AutomationVM();

    public static AutomationVM getKonyAutomationVM() {
        return automationVM;
    }
}
