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

import app.imaging.AffineTransform;

import com.solvavo.api.CalendarLibraryFactory;
import com.solvavo.api.ui.ToastWidget;
import app.imaging.CanvasView;
import app.imaging.SegmentView;
import com.solvavo.api.ui.BottomSheetController;
import com.solvavo.api.ui.Image2Widget;
import com.solvavo.api.ui.NativeContainer;
import com.solvavo.api.ui.TextboxWidget;
import com.solvavo.js.api.BottomSheetLibrary;
import com.solvavo.js.api.CalendarLibrary;
import com.solvavo.js.api.CanvasLibrary;
import com.solvavo.js.api.DataGridLib;
import com.solvavo.js.api.FlexContainerLib;
import com.solvavo.js.api.Image2Library;
import com.solvavo.js.api.NativeContainerLib;
import com.solvavo.js.api.PickerViewLib;
import com.solvavo.js.api.SegmentedUI2Lib;
import com.solvavo.js.api.SegmentedUILib;
import com.solvavo.js.api.Textbox2Lib;
import com.solvavo.vm.LuaTable;
import widgets.FlexContainerWidget;
import com.solvavo.ffi.ActivityResultListener;
import com.solvavo.ffi.KonyActivityLifeCycleListener;
import com.solvavo.js.api.GlobalLib;
import com.solvavo.js.api.IoLibrary;
import com.solvavo.js.api.LanguageLibrary;
import com.solvavo.js.api.RawBytesLib;
import com.solvavo.js.api.ToastLibrary;
import com.solvavo.js.api.TransformLibrary;
import com.solvavo.js.api.UiLibrary;
import com.solvavo.js.api.VoltmxLibrary;
import com.solvavo.api.io.RawBytes;
import com.solvavo.vm.Function;
import com.solvavo.vm.JSObjectReleaser;
import com.solvavo.vm.LuaTable;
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
        vm.registerFunctions("window", new CalendarLibraryFactory());
        vm.registerGlobals(new GlobalLib(), "alert", "importScripts");
        vm.registerFunctions("voltmx.ui", new UiLibrary(), "Alert", "dismissAlert", "createAnimation", "makeAffineTransform");
        vm.registerClass("voltmx.ui.AnimationTransform", new TransformLibrary(), AffineTransform.class);
        vm.registerWidget("voltmx.ui.Toast", new ToastLibrary(), ToastWidget.class, args -> new ToastWidget((LuaTable) args[0]));
        // issue 4
        // issue 5
        vm.registerFunctions("voltmx.crypto", new com.solvavo.js.api.CryptoLib());
        vm.registerFunctions("keychain", new com.solvavo.js.api.KeyChainLibrary());
        vm.registerFunctions("voltmx.store", new com.solvavo.js.api.LocalStorageLibrary());
        vm.registerClass("voltmx.net.FormData", new com.solvavo.js.api.KeyValueMapLib(),
                com.solvavo.api.net.NetKeyValueStore.class);
        // issue 6
        vm.registerClass("voltmx.io.File", new com.solvavo.js.api.FileLib(), com.solvavo.api.io.FileHandle.class);
        vm.registerFunctions("voltmx.io", new com.solvavo.js.api.FileSystemLib());
        com.solvavo.api.io.FileSystemPaths.cacheDirectoryPath = appContext.getCacheDir().getAbsolutePath();
        vm.registerFunctions("voltmx.db", new com.solvavo.js.api.DatabaseLib());
        com.solvavo.js.api.DatabaseLib.reset();
        // issue 7
        vm.registerClass("voltmx.net.DOMParser", new com.solvavo.api.net.DOMParserLibrary(),
                com.solvavo.api.net.DOMParser.class);
        vm.registerClass("voltmx.net.DOMDocument", new com.solvavo.api.net.DOMDocumentLibrary(),
                com.solvavo.api.net.DOMDocument.class);
        vm.registerClass("voltmx.net.XhrEventListeners", new com.solvavo.api.net.EventListenerLibrary(),
                com.solvavo.api.net.XhrEventListeners.class);
        java.net.CookieHandler.setDefault(new java.net.CookieManager(
                new com.solvavo.api.net.KonyCookieStore(), java.net.CookiePolicy.ACCEPT_ALL));
        // issue 8
        vm.registerFunctions("voltmx.push", new com.solvavo.js.api.PushLib());
        vm.registerFunctions("voltmx.localnotifications", new com.solvavo.js.api.LocalNotificationsLibrary());
        vm.registerFunctions("voltmx.notificationsettings", new com.solvavo.js.api.NotificationSettingsLib());
        // issue 9
        vm.registerClass("voltmx.apm.Apm", new com.solvavo.js.api.ApmLibrary(), com.solvavo.apm.ApmMetricsService2.class);
        vm.registerClass("voltmx.apm.Metrics", new com.solvavo.js.api.ApmMetricsLib(),
                com.solvavo.apm.ApmMetricsService.class);
        vm.registerFunctions("payment", new com.solvavo.js.api.PaymentsLib());
        vm.registerFunctions("voltmx.safetynet", new com.solvavo.js.api.SafetyNetLib());
        // issue 10
        // issue 11
        // issue 12
        // issue 13
        // issue 14
        // issue 15
        vm.registerWidget("voltmx.ui.FlexContainer", new FlexContainerLib(), FlexContainerWidget.class,
                a -> new FlexContainerWidget(properties(a)));
        vm.registerWidget("voltmx.ui.SegmentedUI", new SegmentedUILib(), SegmentView.class,
                a -> new SegmentView(properties(a)));
        vm.registerWidget("voltmx.ui.SegmentedUI2", new SegmentedUI2Lib(), SegmentView.class,
                a -> new SegmentView(properties(a)));
        vm.registerWidget("voltmx.ui.textbox2", new Textbox2Lib(), TextboxWidget.class,
                a -> new TextboxWidget(properties(a)));
        vm.registerWidget("voltmx.ui.Canvas", new CanvasLibrary(), CanvasView.class, a -> new CanvasView(properties(a)));
        vm.registerWidget("voltmx.ui.BottomSheet", new BottomSheetLibrary(), BottomSheetController.class,
                a -> new BottomSheetController(properties(a)));
        vm.registerWidget("voltmx.ui.NativeContainer", new NativeContainerLib(), NativeContainer.class,
                a -> new NativeContainer(properties(a)));
        vm.registerWidget("voltmx.ui.Image2", new Image2Library(), Image2Widget.class,
                a -> new Image2Widget(properties(a)));
        vm.registerFunctions("voltmx.ui.DataGrid", new DataGridLib());
        vm.registerFunctions("voltmx.ui.PickerView", new PickerViewLib());
        vm.registerFunctions("voltmx.ui.Calendar", new CalendarLibrary());
        // issue 16
        // issue 17
        // issue 18
    }

    /** The property table a widget is built from. */
    private static LuaTable properties(Object[] args) {
        return args.length > 0 && args[0] instanceof LuaTable ? (LuaTable) args[0] : new LuaTable();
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

    /** A tapped push notification opens the app with its message, which goes to the offline callback. */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBundleExtra("push-notification-msg") != null) {
            app.imaging.PushManager.deliverPushNotificationMessage(intent, 2);
        }
    }
}
