package com.solvavo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvavo.ffi.ActivityResultListener;
import com.solvavo.ffi.KonyActivityLifeCycleListener;
import com.solvavo.js.api.IoLibrary;
import com.solvavo.js.api.LanguageLibrary;
import com.solvavo.js.api.RawBytesLib;
import com.solvavo.js.api.VoltmxLibrary;
import com.solvavo.api.io.RawBytes;
import com.solvavo.vm.Function;
import com.solvavo.vm.JSObjectReleaser;
import com.solvavo.vmintf.KonyJSVM;
import com.solvavo.vmintf.KonyJavaScriptVM;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The runtime's activity: it starts the script VM, registers the libraries and runs the app's script.
 */
public class KonyMain extends Activity {
    private static final String TAG = "KonyMain";

    private static KonyMain activity;
    public static Context appContext;
    private static Handler mainHandler;
    private static KonyJavaScriptVM vm;
    private static Function uncaughtExceptionHandler;
    private static final Map<Integer, ActivityResultListener> resultListeners = new HashMap<>();

    public static int ACT_CODE;
    public static int appState;
    public static boolean db;
    public static int deviceSdkVersion;
    public static int sdkVersion;
    public static int targetSdkVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        appContext = getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper(), KonyMain::handleMessage);
        deviceSdkVersion = sdkVersion = Build.VERSION.SDK_INT;
        targetSdkVersion = getApplicationInfo().targetSdkVersion;
        vm = new KonyJavaScriptVM(appContext);
        registerLibraries(vm);
        try (InputStream in = getAssets().open("js/startup.js")) {
            vm.runScript("js/startup.js", new String(in.readAllBytes(), "UTF-8"));
        } catch (java.io.IOException e) {
            KonyApplication.getKonyLoggerInstance().log(0, TAG, "No app script js/startup.js");
        }
    }

    /** Every library in the build, under the names the scripts use. */
    private static void registerLibraries(KonyJavaScriptVM vm) {
        vm.registerFunctions("voltmx", new VoltmxLibrary());
        vm.registerFunctions("voltmx.lang", new LanguageLibrary());
        vm.registerFunctions("voltmx.io", new IoLibrary(), "unzip");
        vm.registerClass("voltmx.types.RawBytes", new RawBytesLib(), RawBytes.class);
        // issue 3
        // issue 4
        // issue 5
        // issue 6
        // issue 7
        // issue 8
        // issue 9
        // issue 10
        // issue 11
        // issue 12
        // issue 13
        // issue 14
        // issue 15
        // issue 16
        // issue 17
        vm.registerWidget("voltmx.ui.Map", new com.solvavo.js.api.MapUiLib(), com.solvavo.api.ui.MapWidget.class,
                args -> new com.solvavo.api.ui.MapWidget(args.length > 0 && args[0] instanceof com.solvavo.vm.LuaTable
                        ? (com.solvavo.vm.LuaTable) args[0] : null));
        vm.registerFunctions("voltmx.map", new com.solvavo.js.api.MapServiceLib());
        // issue 18
        vm.registerClass("voltmx.image.Image", new app.imaging.ImageLib(), app.imaging.ImageWrapper.class);
        vm.registerFunctions("voltmx.image", new app.imaging.ImageFactoryLib());
    }

    /** what 1 and 7 call the Function in obj with key0..keyN; what 6 needs no work. */
    private static boolean handleMessage(Message msg) {
        if ((msg.what == 1 || msg.what == 7) && msg.obj instanceof Function) {
            Bundle data = msg.getData();
            List<Object> args = new ArrayList<>();
            for (int i = 0; data.containsKey("key" + i); i++) {
                args.add(data.get("key" + i));
            }
            ((Function) msg.obj).execute(args.toArray());
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        appState = 1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        appState = 2;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ACT_CODE = resultCode;
        ActivityResultListener listener;
        synchronized (resultListeners) {
            listener = resultListeners.get(requestCode);
        }
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        for (KonyActivityLifeCycleListener l : f.listeners) {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void registerActivityResultListener(int requestCode, ActivityResultListener listener) {
        synchronized (resultListeners) {
            if (listener == null) {
                resultListeners.remove(requestCode);
            } else {
                resultListeners.put(requestCode, listener);
            }
        }
    }

    public static KonyMain getActivityContext() {
        return activity;
    }

    public static KonyMain getActContext() {
        return activity;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    public static Handler getMessageHandler() {
        return mainHandler;
    }

    public static Handler X() {
        return mainHandler;
    }

    public static void runOnMainThread(Runnable task) {
        mainHandler.post(task);
    }

    public static void post(Runnable task) {
        runOnMainThread(task);
    }

    public static void postRunnable(Runnable task) {
        runOnMainThread(task);
    }

    public static void postToUiThread(Runnable task) {
        runOnMainThread(task);
    }

    public static KonyJSVM getVM() {
        return vm;
    }

    public static KonyJavaScriptVM getRuntime() {
        return vm;
    }

    public static JSObjectReleaser getJSObjectReleaser() {
        return vm;
    }

    public static void setUncaughtExceptionHandler(Function handler) {
        uncaughtExceptionHandler = handler;
    }

    public static Function getUncaughtExceptionHandler() {
        return uncaughtExceptionHandler;
    }

    public static void exitNativeSplashScreen() {
    }

    public static void prepareForExit() {
        KonyApplication.getKonyLoggerInstance().log(0, TAG, "prepareForExit");
    }

    /** Starts a view of the url; false when there is none or nothing can show it. */
    public static boolean openUrl(String url) {
        return url != null && start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean dial(String number) {
        return start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (number == null ? "" : number))));
    }

    public static boolean sendSMS(String number, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        intent.putExtra("sms_body", text);
        activity.startActivity(intent);
        return true;
    }

    private static boolean start(Intent intent) {
        try {
            intent.addFlags(activity == null ? Intent.FLAG_ACTIVITY_NEW_TASK : 0);
            (activity == null ? appContext : activity).startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            return false;
        }
    }

    /** An app property from the manifest's application meta-data, or null. */
    public static String getAppProperty(String key) {
        try {
            Bundle meta = appContext.getPackageManager().getApplicationInfo(
                    appContext.getPackageName(), android.content.pm.PackageManager.GET_META_DATA).metaData;
            return meta == null || meta.get(key) == null ? null : String.valueOf(meta.get(key));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
