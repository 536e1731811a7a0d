/*
 * Acts as the runtime's main activity and holds shared static state: the current activity, the app
 * context, the main-thread handler and the script VM. On first creation it builds the VM,
 * registers the script libraries and widget factories under their script names, and runs
 * js/startup.js from the assets. When it is re-created with saved state and a live VM, it only
 * shows the current form again. The main handler turns queued messages into callback calls on the
 * VM's script thread. Activity results go to a per-request listener and then to each life-cycle
 * listener. Static helpers start intents for URLs, dialing, SMS, mail and media picking.
 */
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

import com.solvavo.api.WindowLibrary;
import com.solvavo.api.ui.ToastWidget;
import app.imaging.CanvasView;
import com.solvavo.api.ApiDispatcher;
import com.solvavo.api.EventLibrary;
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

    /**
     * These statics outlive each activity instance. activity is replaced on every onCreate, while
     * vm survives re-creation, so the running script is not restarted.
     */
    private static KonyMain activity;
    public static Context appContext;
    private static Handler mainHandler;
    private static KonyJavaScriptVM vm;
    private static Function uncaughtExceptionHandler;
    /**
     * Listeners by request code. Every access locks the map itself.
     */
    private static final Map<Integer, ActivityResultListener> resultListeners = new HashMap<>();

    /**
     * ACT_CODE keeps the result code of the last activity result. appState is 1 while the activity
     * is resumed and 2 after a pause.
     */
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
        // The handler is created before registration and before the startup script, so code they
        // run can already post to it.
        mainHandler = new Handler(Looper.getMainLooper(), KonyMain::handleMessage);
        // Both SDK fields hold the device's API level.
        deviceSdkVersion = sdkVersion = Build.VERSION.SDK_INT;
        targetSdkVersion = getApplicationInfo().targetSdkVersion;
        // The VM is static, so after a re-creation with saved state it still holds the running
        // script. Going on would build a second VM and run startup.js again.
        if (savedInstanceState != null && vm != null) {
            // recreated (a rotation, recreate()): the app's script keeps running; the new activity shows its form
            com.solvavo.api.ui.UiStateManager ui = com.solvavo.api.ui.UiStateManager.getInstance(appContext);
            if (ui.getCurrentForm() != null) {
                ui.show(ui.getCurrentForm());
            }
            return;
        }
        vm = new KonyJavaScriptVM(appContext);
        registerLibraries(vm);
        // The startup script is read whole and decoded as UTF-8. A missing asset is only logged at
        // debug level, and the app then runs with no script.
        try (InputStream in = getAssets().open("js/startup.js")) {
            vm.runScript("js/startup.js", new String(in.readAllBytes(), "UTF-8"));
        } catch (java.io.IOException e) {
            KonyApplication.getKonyLoggerInstance().log(0, TAG, "No app script js/startup.js");
        }
    }

    /** Every library in the build, under the names the scripts use. */
    private static void registerLibraries(KonyJavaScriptVM vm) {
        // registerFunctions binds a library under a namespace. registerClass binds a script class
        // to a Java type. registerWidget pairs a widget library and peer class with a factory that
        // builds the peer from the script's constructor arguments.
        vm.registerFunctions("voltmx", new VoltmxLibrary());
        vm.registerFunctions("voltmx.lang", new LanguageLibrary());
        // voltmx.io is registered twice: here with IoLibrary and the name unzip, and further down
        // with FileSystemLib.
        vm.registerFunctions("voltmx.io", new IoLibrary(), "unzip");
        vm.registerClass("voltmx.types.RawBytes", new RawBytesLib(), RawBytes.class);
        vm.registerFunctions("window", new WindowLibrary());
        vm.registerGlobals(new GlobalLib(), "alert", "importScripts");
        vm.registerFunctions("voltmx.ui", new UiLibrary(), "Alert", "dismissAlert", "createAnimation", "makeAffineTransform");
        vm.registerClass("voltmx.ui.AnimationTransform", new TransformLibrary(), AffineTransform.class);
        vm.registerWidget("voltmx.ui.Toast", new ToastLibrary(), ToastWidget.class, args -> new ToastWidget((LuaTable) args[0]));
        vm.registerFunctions("voltmx.i18n", new com.solvavo.js.api.I18nLibrary(appContext));
        vm.registerFunctions("voltmx.automation", new com.solvavo.js.api.AutomationLibrary());
        vm.registerFunctions("voltmx.reactNative", new com.solvavo.js.api.ReactNativeLib());
        vm.registerFunctions("voltmx.search", com.solvavo.search.SearchDataAdapter.getInstance());
        vm.registerWidget("voltmx.ui.form", new com.solvavo.js.api.FormLib(), app.imaging.WidgetContainer.class,
                args -> new app.imaging.WidgetContainer((LuaTable) args[0]));
        vm.registerFunctions("_kony.mvc", new com.solvavo.js.api.MvcLib());
        vm.registerFunctions("voltmx.crypto", new com.solvavo.js.api.CryptoLib());
        vm.registerFunctions("keychain", new com.solvavo.js.api.KeyChainLibrary());
        vm.registerFunctions("voltmx.store", new com.solvavo.js.api.LocalStorageLibrary());
        vm.registerClass("voltmx.net.FormData", new com.solvavo.js.api.KeyValueMapLib(),
                com.solvavo.api.net.NetKeyValueStore.class);
        vm.registerClass("voltmx.io.File", new com.solvavo.js.api.FileLib(), com.solvavo.api.io.FileHandle.class);
        vm.registerFunctions("voltmx.io", new com.solvavo.js.api.FileSystemLib());
        // The cache path is set during registration, so the file functions have it before the
        // startup script runs.
        com.solvavo.api.io.FileSystemPaths.cacheDirectoryPath = appContext.getCacheDir().getAbsolutePath();
        vm.registerFunctions("voltmx.db", new com.solvavo.js.api.DatabaseLib());
        com.solvavo.js.api.DatabaseLib.reset();
        vm.registerClass("voltmx.net.DOMParser", new com.solvavo.api.net.DOMParserLibrary(),
                com.solvavo.api.net.DOMParser.class);
        vm.registerClass("voltmx.net.DOMDocument", new com.solvavo.api.net.DOMDocumentLibrary(),
                com.solvavo.api.net.DOMDocument.class);
        vm.registerClass("voltmx.net.XhrEventListeners", new com.solvavo.api.net.EventListenerLibrary(),
                com.solvavo.api.net.XhrEventListeners.class);
        // Installs a process-wide cookie manager for java.net connections made afterwards. It
        // accepts every cookie and keeps them in KonyCookieStore.
        java.net.CookieHandler.setDefault(new java.net.CookieManager(
                new com.solvavo.api.net.KonyCookieStore(), java.net.CookiePolicy.ACCEPT_ALL));
        vm.registerFunctions("voltmx.push", new com.solvavo.js.api.PushLib());
        vm.registerFunctions("voltmx.localnotifications", new com.solvavo.js.api.LocalNotificationsLibrary());
        vm.registerFunctions("voltmx.notificationsettings", new com.solvavo.js.api.NotificationSettingsLib());
        vm.registerClass("voltmx.apm.Apm", new com.solvavo.js.api.ApmLibrary(), com.solvavo.apm.ApmSetup.class);
        vm.registerClass("voltmx.apm.Metrics", new com.solvavo.js.api.ApmMetricsLib(),
                com.solvavo.apm.ApmMetricsService.class);
        vm.registerFunctions("payment", new com.solvavo.js.api.PaymentsLib());
        vm.registerFunctions("voltmx.safetynet", new com.solvavo.js.api.SafetyNetLib());
        vm.registerFunctions("voltmx.phone", new com.solvavo.js.api.PhoneLib());
        vm.registerFunctions("voltmx.location", new com.solvavo.js.api.GeoLocationLib());
        vm.registerFunctions("voltmx.media", new app.imaging.MediaFactoryLib());
        vm.registerClass("voltmx.media.Media", new app.imaging.MediaLib(), app.imaging.MediaPlayer.class);
        vm.registerClass("voltmx.media.Record", new app.imaging.RecordLib(), app.imaging.MediaRecorder.class);
        vm.registerWidget("voltmx.ui.Camera", new com.solvavo.js.api.CameraLibrary(),
                com.solvavo.api.ui.CameraSourceWidget.class,
                a -> new com.solvavo.api.ui.CameraSourceWidget((com.solvavo.vm.LuaTable) a[0]));
        vm.registerFunctions("voltmx.camera", new com.solvavo.js.api.CameraRawBytesLibrary());
        vm.registerWidget("voltmx.ui.ml.MLCamera", new com.solvavo.js.api.MLCameraLibrary(),
                app.imaging.MLCameraWidget.class, a -> new app.imaging.MLCameraWidget((com.solvavo.vm.LuaTable) a[0]));
        vm.registerClass("voltmx.ml.ImageClassifier", new com.solvavo.js.api.ImageClassifierLibrary(),
                app.imaging.ImageClassifier.class);
        vm.registerWidget("voltmx.ui.ARRenderer", new com.solvavo.js.api.ARRendererLibrary(),
                app.imaging.ARRendererView.class, a -> new app.imaging.ARRendererView((com.solvavo.vm.LuaTable) a[0]));
        vm.registerFunctions("voltmx.wearable", new com.solvavo.js.api.WearableLibrary());
        // Factories that go through properties get an empty table when the script passes none. The
        // factories above cast args[0] as given.
        vm.registerWidget("voltmx.ui.FlexContainer", new FlexContainerLib(), FlexContainerWidget.class,
                a -> new FlexContainerWidget(properties(a)));
        // Both segmented widget names build the same SegmentView peer, each with its own library.
        vm.registerWidget("voltmx.ui.SegmentedUI", new SegmentedUILib(), SegmentView.class,
                a -> new SegmentView(properties(a)));
        vm.registerWidget("voltmx.ui.SegmentedUI2", new SegmentedUI2Lib(), SegmentView.class,
                a -> new SegmentView(properties(a)));
        vm.registerWidget("voltmx.ui.textbox2", new Textbox2Lib(), TextboxWidget.class,
                a -> new TextboxWidget(properties(a)));
        vm.registerWidget("voltmx.ui.Canvas", new ApiDispatcher(new CanvasLibrary()), CanvasView.class,
                a -> new CanvasView(properties(a)));
        vm.registerWidget("voltmx.ui.BottomSheet", new EventLibrary(new BottomSheetLibrary()), BottomSheetController.class,
                a -> new BottomSheetController(properties(a)));
        vm.registerWidget("voltmx.ui.NativeContainer", new NativeContainerLib(), NativeContainer.class,
                a -> new NativeContainer(properties(a)));
        vm.registerWidget("voltmx.ui.Image2", new Image2Library(), Image2Widget.class,
                a -> new Image2Widget(properties(a)));
        vm.registerFunctions("voltmx.ui.DataGrid", new DataGridLib());
        vm.registerFunctions("voltmx.ui.PickerView", new PickerViewLib());
        vm.registerFunctions("voltmx.ui.Calendar", new CalendarLibrary());
        vm.registerWidget("voltmx.ui.WebWidget", new com.solvavo.js.api.WebWidgetLibrary(), com.solvavo.api.ui.BrowserWidget.class,
                args -> new com.solvavo.api.ui.BrowserWidget((LuaTable) args[0]));
        vm.registerWidget("voltmx.ui.CordovaWebWidget", new com.solvavo.js.api.CordovaWebWidgetLib(), com.solvavo.api.ui.CordovaWebWidget.class,
                args -> new com.solvavo.api.ui.CordovaWebWidget((LuaTable) args[0]));
        vm.registerFunctions("voltmx.ui.BrowserSettings", new com.solvavo.js.api.BrowserSettingsLibrary());
        vm.registerFunctions("voltmx.hybrid", new com.solvavo.js.api.HybridLib());
        // Only the map widget gets null, rather than a table, when no property table is passed.
        vm.registerWidget("voltmx.ui.Map", new com.solvavo.js.api.MapUiLib(), com.solvavo.api.ui.MapWidget.class,
                args -> new com.solvavo.api.ui.MapWidget(args.length > 0 && args[0] instanceof com.solvavo.vm.LuaTable
                        ? (com.solvavo.vm.LuaTable) args[0] : null));
        vm.registerFunctions("voltmx.map", new com.solvavo.js.api.MapServiceLib());
        vm.registerClass("voltmx.image.Image", new app.imaging.ImageLib(), app.imaging.ImageWrapper.class);
        vm.registerFunctions("voltmx.image", new app.imaging.ImageFactoryLib());
    }

    /** The property table a widget is built from. */
    private static LuaTable properties(Object[] args) {
        // For example, calling with no arguments, or with a number first, gives a fresh empty
        // table.
        return args.length > 0 && args[0] instanceof LuaTable ? (LuaTable) args[0] : new LuaTable();
    }

    /** what 1 and 7 call the Function in obj with key0..keyN; what 6 needs no work. */
    private static boolean handleMessage(Message msg) {
        // Only codes 1 and 7 with a Function in obj cause any work. Every other message, including
        // 6, is still consumed, because true is always returned.
        if ((msg.what == 1 || msg.what == 7) && msg.obj instanceof Function) {
            Bundle data = msg.getData();
            List<Object> args = new ArrayList<>();
            // Arguments are read from key0, key1 and so on up to the first missing key, so a gap
            // ends the list. For example, key0 and key2 give one argument.
            for (int i = 0; data.containsKey("key" + i); i++) {
                args.add(data.get("key" + i));
            }
            Function callback = (Function) msg.obj;
            // The callback runs on the VM's script thread, not on the main thread that delivered
            // the message.
            vm.runOnJsThread(() -> callback.execute(args.toArray()));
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
        // The result goes first to the listener for its request code and then to each life-cycle
        // listener. The lock is held only for the lookup, so the listener itself runs after the
        // lock is released.
        ACT_CODE = resultCode;
        ActivityResultListener listener;
        synchronized (resultListeners) {
            listener = resultListeners.get(requestCode);
        }
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        for (KonyActivityLifeCycleListener l : ActivityLifeCycleListeners.listeners) {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null listener removes the entry for the code. A new listener replaces any listener already
     * stored under that code.
     */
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

    public static Context getAppContext() {
        return appContext;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Queues the task on the main looper, so it runs later even when called from the main thread.
     */
    public static void runOnMainThread(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * These three getters return the same VM object, each under a different interface.
     */
    public static KonyJSVM getVM() {
        return vm;
    }

    public static KonyJavaScriptVM getRuntime() {
        return vm;
    }

    public static JSObjectReleaser getJSObjectReleaser() {
        return vm;
    }

    /**
     * Scripts set this handler, and ExceptionReporter reads it on each reported error. Setting
     * null stops the forwarding.
     */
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
        // A null URL gives false without starting anything.
        return url != null && start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean dial(String number) {
        // A null number gives the URI tel: with nothing after it.
        return start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (number == null ? "" : number))));
    }

    public static boolean sendSMS(String number, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
        intent.putExtra("sms_body", text);
        // Unlike dial and openUrl, this starts the intent through the activity directly, without
        // the start helper, and always returns true.
        activity.startActivity(intent);
        return true;
    }

    private static boolean start(Intent intent) {
        try {
            // Without an activity, the app context starts the intent, and that needs
            // FLAG_ACTIVITY_NEW_TASK. When no app handles the intent, the method returns false
            // instead of throwing.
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
            // Any meta-data value comes back as text, so a number or a boolean in the manifest is
            // returned in its String.valueOf form.
            return meta == null || meta.get(key) == null ? null : String.valueOf(meta.get(key));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The app-level widgets shown above (type one) and below (type two) every form. */
    public static app.imaging.WidgetContainer typeOneAppLevelWidget;
    public static app.imaging.WidgetContainer typeTwoAppLevelWidget;
    /** Starts a mail client with the message; false when none can take it. */
    public static boolean openEmailClient(String[] to, String[] cc, String[] bcc, String subject, String message,
            boolean isHtml, Uri[] attachments, String mimeType, boolean quirkyMode) {
        // Null attachment entries are dropped, and a null array gives no attachments.
        ArrayList<Uri> files = new ArrayList<>();
        for (int i = 0; attachments != null && i < attachments.length; i++) {
            if (attachments[i] != null) {
                files.add(attachments[i]);
            }
        }
        // Two or more files need ACTION_SEND_MULTIPLE with a list extra. A single file goes as one
        // stream extra.
        Intent intent = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        // The given MIME type is used only when there are attachments. Otherwise the type is
        // text/html for HTML bodies and message/rfc822 for the rest; for example, a PDF type with
        // no files still gives message/rfc822.
        intent.setType(mimeType != null && !files.isEmpty() ? mimeType : isHtml ? "text/html" : "message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to).putExtra(Intent.EXTRA_CC, cc).putExtra(Intent.EXTRA_BCC, bcc)
                .putExtra(Intent.EXTRA_SUBJECT, subject);
        if (message != null) {
            // HTML bodies become styled text through Html.fromHtml with flags 0, which is legacy
            // mode.
            intent.putExtra(Intent.EXTRA_TEXT, isHtml ? android.text.Html.fromHtml(message, 0) : message);
        }
        if (files.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        } else if (files.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        }
        // Read permission is granted so the receiving app can open content URIs among the
        // attachments.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (quirkyMode) {
            // only apps that take mailto: links, for clients that answer any ACTION_SEND
            intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        }
        return start(intent);
    }

    /** Opens the system picker for the mime types (comma separated); the listener gets what was picked. */
    public void openMediaPicker(final com.solvavo.api.ui.MediaPickerListener listener, String mimeTypes,
            final boolean allowMulti) {
        // The request code is fixed, so opening a second picker before the first one returns
        // replaces the first picker's listener.
        final int requestCode = 7102;
        String[] types = mimeTypes.split(",");
        for (int i = 0; i < types.length; i++) {
            types[i] = types[i].trim();
        }
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(types.length == 1 ? types[0] : "*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMulti);
        if (types.length > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        registerActivityResultListener(requestCode, (code, resultCode, data) -> {
            // The listener removes itself first, which frees the request code for the next picker.
            registerActivityResultListener(code, null);
            List<Uri> uris = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            int size = 0;
            // ClipData is checked first, since multiple picks arrive there. A single pick may come
            // only through getData. A cancelled or empty result leaves the list empty.
            if (resultCode == RESULT_OK && data != null && data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri uri : uris) {
                String name = uri.getLastPathSegment();
                // A file URI takes its size from the file on disk, cast to int. A content URI
                // takes its display name and size from the provider's OpenableColumns when a row
                // is found; otherwise it keeps the last path segment and 0. size is overwritten
                // for each URI, so it ends up holding the last URI's size.
                size = "file".equals(uri.getScheme()) ? (int) new java.io.File(uri.getPath()).length() : 0;
                if ("content".equals(uri.getScheme())) {
                    try (android.database.Cursor c = getContentResolver().query(uri, null, null, null, null)) {
                        if (c != null && c.moveToFirst()) {
                            name = c.getString(c.getColumnIndexOrThrow(android.provider.OpenableColumns.DISPLAY_NAME));
                            size = c.getInt(c.getColumnIndexOrThrow(android.provider.OpenableColumns.SIZE));
                        }
                    } catch (RuntimeException e) {
                        KonyApplication.getKonyLoggerInstance().log(0, TAG, "No name for " + uri + ": " + e);
                    }
                }
                names.add(name);
            }
            if (allowMulti) {
                // For multiple picks, the last argument is the result code only when nothing was
                // picked, and 0 otherwise. A single pick passes the first URI, its name and the
                // size computed for the last URI.
                listener.onMultipleMediaPicked(!uris.isEmpty(), uris.isEmpty() ? null : uris, names, uris.isEmpty() ? resultCode : 0);
            } else {
                listener.onMediaPicked(!uris.isEmpty(), uris.isEmpty() ? null : uris.get(0), names.isEmpty() ? null : names.get(0), size);
            }
        });
        // The picker is started on the main thread. When no app can handle the intent, a cancelled
        // result goes through onActivityResult, so the listener still runs with nothing picked and
        // removes itself.
        runOnMainThread(() -> {
            try {
                startActivityForResult(intent, requestCode);
            } catch (android.content.ActivityNotFoundException e) {
                onActivityResult(requestCode, RESULT_CANCELED, null);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to the permission manager after the framework call.
        platform.PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** A tapped push notification opens the app with its message, which goes to the offline callback. */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents that carry the push-notification-msg bundle are handed to PushManager, with
        // 2 as its second argument.
        if (intent.getBundleExtra("push-notification-msg") != null) {
            app.imaging.PushManager.deliverPushNotificationMessage(intent, 2);
        }
    }
}
