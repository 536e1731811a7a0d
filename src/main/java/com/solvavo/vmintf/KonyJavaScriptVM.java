/*
 * Runs app scripts in a Rhino interpreter and binds Java libraries into its global scope as
 * namespaces, class constructors and global functions. Each bound call converts its arguments with
 * toJava, runs Library.execute, and converts the first result back with toJS; library exceptions
 * become script errors. runScript and runOnJsThread queue work on one JS thread, and a pending
 * counter tracks queued work for isIdle. A Java object handed to a script gets a PeerObject keyed
 * by identity and by a numeric handle, and pinned holds chosen objects by handle until they are
 * released.
 */
package com.solvavo.vmintf;

import android.content.Context;

import com.solvavo.android.ExceptionReporter;
import com.solvavo.android.KonyApplication;
import com.solvavo.js.api.KonyJSObject;
import com.solvavo.js.api.KonyJSONString;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.Function;
import com.solvavo.vm.JSObjectRef;
import com.solvavo.vm.JSObjectReleaser;
import com.solvavo.vm.KonyJSException;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The script VM over Rhino (interpreted). Scripts run on a JS thread of their own; the libraries
 * are bound into the global scope by name, as namespaces of functions or as classes of peers.
 */
public class KonyJavaScriptVM extends KonyJSVM implements JSObjectReleaser {

    /**
     * invokeFunction reports status 0 with "Success" and a null exception, or status 1 with the
     * Rhino message and a KonyJSException.
     */
    public interface FileCompileListener {
        void onFileCompiled(String statusMsg, int statusCode, KonyJSException e);
    }

    /** Builds the Java peer of a widget from the arguments of `new`. */
    public interface PeerFactory {
        /**
         * Receives the constructor arguments already converted by toJava, and is run on the main
         * thread.
         */
        Object create(Object[] args);
    }

    private static final String TAG = "KonyJavaScriptVM";

    /**
     * KonyJSVM reads the package name from it, and require opens assets through it.
     */
    final Context appContext;
    /**
     * Every context this VM enters comes from this factory, which selects interpreted mode
     * (optimization level -1) and the ES6 language level.
     */
    private final ContextFactory factory = new ContextFactory() {
        @Override
        protected org.mozilla.javascript.Context makeContext() {
            org.mozilla.javascript.Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            return cx;
        }
    };
    /**
     * The global scope shared by scripts, required files and all library bindings; it is created
     * once in the constructor.
     */
    private final ScriptableObject scope;
    /**
     * A single thread, so runScript and runOnJsThread tasks run one at a time in submission order.
     */
    private final ExecutorService jsThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "JSThread"));
    /**
     * An unbounded pool; runOnWorker tasks may run in parallel with each other and with the JS
     * thread.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Raised before a task is submitted and lowered when it ends, whether or not it succeeds.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * Starts at 1 and is shared by peers and parsed JSON, so each handle given out is distinct.
     */
    private final AtomicLong nextHandle = new AtomicLong(1);
    /**
     * Maps each name given to registerClass to its library; ClassConstructor and newObject read
     * it.
     */
    private final Map<String, JSLibrary> classes = new HashMap<>();
    /**
     * Maps Java peer classes to libraries; libraryOf searches it up the superclass chain.
     */
    private final Map<Class<?>, Library> peerClasses = new HashMap<>();
    /**
     * Keyed by identity, so two equal but distinct Java objects get separate script objects. It is
     * synchronized because toJS can run on any thread that calls call.
     */
    private final Map<Object, PeerObject> peers = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Maps each handle to its PeerObject; pin looks peers up here.
     */
    private final Map<Long, PeerObject> handles = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds pinned peers and parsed JSON values by handle until unpin, release or
     * releaseJSONString removes them.
     */
    private final Map<Long, Object> pinned = Collections.synchronizedMap(new HashMap<>());
    /**
     * A cache that lets wrap return the same Function for the same Rhino function.
     */
    private final Map<org.mozilla.javascript.Function, Function> functions =
            Collections.synchronizedMap(new WeakHashMap<>());

    public KonyJavaScriptVM(Context appContext) {
        this.appContext = appContext;
        // A context must be entered to build the standard objects, and the finally block exits it
        // even if setup fails.
        org.mozilla.javascript.Context cx = factory.enterContext();
        try {
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "require", new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                    return require(cx, String.valueOf(args[0]));
                }
            });
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        // The last VM constructed becomes the one the static KonyJSVM methods use.
        current = this;
    }

    // ---- registration

    /** Binds a library's methods as the functions of a namespace; `only` limits it to those names. */
    public void registerFunctions(String namespace, Library lib, String... only) {
        namespace(namespace).add(lib, only.length == 0 ? null : Arrays.asList(only));
    }

    /** Binds a library as a class: `new name(...)` makes its peer through createInstance. */
    public void registerClass(String name, JSLibrary lib, Class<?> peerClass) {
        // Registering the same name again replaces the library and rebinds the constructor
        // property.
        classes.put(name, lib);
        if (peerClass != null) {
            peerClasses.put(peerClass, lib);
        }
        // The text after the last dot becomes the property name and the text before it the
        // namespace, e.g. "a.b.C" puts C on a.b, while "C" goes on the global scope.
        int dot = name.lastIndexOf('.');
        Scriptable owner = dot < 0 ? scope : namespace(name.substring(0, dot));
        ScriptableObject.putProperty(owner, name.substring(dot + 1), new ClassConstructor(name));
    }

    /** Binds a widget library: its functions take the widget first, and `new namespace({...})` builds one. */
    public void registerWidget(String namespace, Library lib, Class<?> peerClass, PeerFactory peerFactory) {
        // Adds the library with no name filter, so it serves any name; a later registration
        // replaces the factory.
        NamespaceObject ns = namespace(namespace);
        ns.add(lib, null);
        ns.peerFactory = peerFactory;
        peerClasses.put(peerClass, lib);
    }

    private NamespaceObject namespace(String path) {
        // An empty path has no namespace object and gives null.
        if (path.isEmpty()) {
            return null;
        }
        Scriptable owner = scope;
        NamespaceObject ns = null;
        // Walks the dotted path from the global scope, reusing existing namespaces and replacing
        // any other value at a step with a new NamespaceObject.
        for (String part : path.split("\\.")) {
            Object child = ScriptableObject.getProperty(owner, part);
            if (!(child instanceof NamespaceObject)) {
                child = new NamespaceObject();
                ScriptableObject.putProperty(owner, part, child);
            }
            ns = (NamespaceObject) child;
            owner = ns;
        }
        return ns;
    }

    /** Binds a global-scope library (namespace ""): each of the names calls it. */
    public void registerGlobals(Library lib, String... names) {
        // Each name gets its own LibraryFunction, so lib.execute receives that name as the method.
        for (String name : names) {
            ScriptableObject.putProperty(scope, name, new LibraryFunction(lib, name, null));
        }
    }

    // ---- running scripts

    /** Runs a script on the JS thread; the future gives its converted result. */
    public Future<Object> runScript(final String name, final String source) {
        // Evaluates the script in a fresh context on the JS thread and converts the result with
        // toJava, so a script ending in 1+1 yields the Double 2.0.
        return submit(jsThread, () -> {
            org.mozilla.javascript.Context cx = factory.enterContext();
            try {
                return toJava(cx.evaluateString(scope, source, name, 1, null));
            } catch (RhinoException e) {
                // Script errors are logged and reported, then rethrown so the future fails with
                // them.
                report(e);
                throw e;
            } finally {
                org.mozilla.javascript.Context.exit();
            }
        });
    }

    /** Runs a task on the JS thread, after the scripts and callbacks queued there. */
    public void runOnJsThread(Runnable task) {
        submit(jsThread, () -> {
            task.run();
            return null;
        });
    }

    public void runOnWorker(Runnable task) {
        submit(workers, () -> {
            task.run();
            return null;
        });
    }

    private <T> Future<T> submit(ExecutorService executor, Callable<T> task) {
        // Counting before submission means a task still waiting in the queue already keeps isIdle
        // false.
        pending.incrementAndGet();
        return executor.submit(() -> {
            try {
                return task.call();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** True when no script or worker task is queued or running. */
    public boolean isIdle() {
        // Counts only work sent through submit; direct calls to call or invokeFunction are not
        // counted.
        return pending.get() == 0;
    }

    private Object require(org.mozilla.javascript.Context cx, String file) {
        String path = "js/" + file;
        try (InputStream in = appContext.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the whole asset in 8 KB chunks, then decodes it as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Evaluated in the global scope, so the file's top-level declarations become globals.
            return cx.evaluateString(scope, out.toString("UTF-8"), path, 1, null);
        } catch (java.io.IOException e) {
            // A missing or unreadable asset becomes a script runtime error that names the path.
            throw org.mozilla.javascript.Context.reportRuntimeError("Cannot load " + path + ": " + e);
        }
    }

    /** Calls a global script function with one argument and reports the outcome to the listener. */
    public void invokeFunction(String fnName, String arg, FileCompileListener listener) {
        // Runs on the calling thread, not the JS thread. A script error goes to the listener with
        // status 1 instead of being thrown.
        org.mozilla.javascript.Context cx = factory.enterContext();
        try {
            Object fn = ScriptableObject.getProperty(scope, fnName);
            ((org.mozilla.javascript.Function) fn).call(cx, scope, scope, new Object[]{arg});
            listener.onFileCompiled("Success", 0, null);
        } catch (RhinoException e) {
            listener.onFileCompiled(e.getMessage(), 1, exception(e));
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /** The global script function of that name, or null. */
    public Function getFunction(String globalName) {
        // Goes through the wrapper cache, so repeated lookups of the same global return the same
        // Function.
        Object fn = ScriptableObject.getProperty(scope, globalName);
        return fn instanceof org.mozilla.javascript.Function
                ? wrap((org.mozilla.javascript.Function) fn) : null;
    }

    public boolean parseJSONString(KonyJSONString json) {
        org.mozilla.javascript.Context cx = factory.enterContext();
        try {
            // Parses the JSON text into a script value and pins it under a new handle stored on
            // the json object. Invalid JSON returns false and sets no handle.
            Object parsed = new org.mozilla.javascript.json.JsonParser(cx, scope).parseValue(json.getContent());
            long handle = nextHandle.getAndIncrement();
            pinned.put(handle, parsed);
            json.setJSObject(handle);
            return true;
        } catch (org.mozilla.javascript.json.JsonParser.ParseException e) {
            return false;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    public void releaseJSONString(KonyJSONString json) {
        pinned.remove(json.getJSObject());
    }

    @Override
    public void release(JSObjectRef ref) {
        pinned.remove(ref.handle);
    }

    // ---- calls from Java

    /** Calls a script function on this thread. A script error raised outside any script run is reported. */
    public Object[] call(Function function, Object[] args) {
        // Checked before entering, so the code can tell whether this thread is already inside a
        // running script.
        boolean nested = org.mozilla.javascript.Context.getCurrentContext() != null;
        org.mozilla.javascript.Context cx = factory.enterContext();
        try {
            // Null args count as no arguments; each argument goes through toJS.
            Object[] jsArgs = new Object[args == null ? 0 : args.length];
            for (int i = 0; i < jsArgs.length; i++) {
                jsArgs[i] = toJS(cx, args[i]);
            }
            // The result is a one-element array holding the toJava value, e.g. a script returning
            // 'x' yields {"x"}.
            return new Object[]{toJava(function.jsFunction.call(cx, scope, scope, jsArgs))};
        } catch (RhinoException e) {
            // Inside a running script, the error propagates to the outer script. At top level it
            // is logged and reported, and the caller gets null instead of an array.
            if (nested) {
                throw e;
            }
            report(e);
            return null;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    private KonyJSException exception(RhinoException e) {
        KonyJSException jsException = new KonyJSException(e.details());
        // Holds the thrown value for a script throw, otherwise the Rhino error details text.
        jsException.error = e instanceof JavaScriptException ? ((JavaScriptException) e).getValue() : e.details();
        return jsException;
    }

    private void report(RhinoException e) {
        KonyApplication.getKonyLoggerInstance().log(2, TAG, e.getMessage() + "\n" + e.getScriptStackTrace());
        ExceptionReporter.getInstance().reportException(1, e.getMessage(), exception(e));
    }

    Object newObject(String className, Object[] args) {
        // Serves KonyJSVM.createJSObject: it builds the object through the registered library and
        // returns the Java peer rather than the script object.
        JSLibrary lib = classes.get(className);
        org.mozilla.javascript.Context cx = factory.enterContext();
        try {
            return construct(cx, lib, args).peer;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    private PeerObject construct(org.mozilla.javascript.Context cx, JSLibrary lib, Object[] args) {
        // The handle is registered before createInstance, which receives it. Mapping the peer
        // afterwards makes a later toJS of that peer return this same object.
        long handle = nextHandle.getAndIncrement();
        PeerObject object = new PeerObject(handle, lib);
        handles.put(handle, object);
        object.peer = lib.createInstance(args, handle);
        peers.put(object.peer, object);
        object.setPrototype(ScriptableObject.getObjectPrototype(scope));
        return object;
    }

    long pin(long handle) {
        // Stores the PeerObject under its own handle; a handle with no peer stores null.
        pinned.put(handle, handles.get(handle));
        return handle;
    }

    void unpin(long handle) {
        pinned.remove(handle);
    }

    // ---- conversions

    private Function wrap(org.mozilla.javascript.Function fn) {
        // Lookup and insert share one lock, so two threads wrapping the same function get one
        // wrapper and Function.equals stays consistent.
        synchronized (functions) {
            Function function = functions.get(fn);
            if (function == null) {
                function = new Function(this, fn);
                functions.put(fn, function);
            }
            return function;
        }
    }

    /** A script value as the libraries take it. */
    public Object toJava(Object value) {
        // Peers are checked first and come back as the Java object they stand for.
        if (value instanceof PeerObject) {
            return ((PeerObject) value).peer;
        }
        // Java objects that Rhino wrapped are unwrapped before the checks below.
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        if (value == null || value instanceof Undefined) {
            return LuaNil.nil;
        }
        // Every number becomes a Double, e.g. an int 3 becomes 3.0.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Rhino can give concatenated strings as other CharSequence types; toString flattens them
        // to String.
        if (value instanceof CharSequence) {
            return value.toString();
        }
        // Namespaces and non-script values such as Boolean pass through unchanged.
        if (value instanceof NamespaceObject || !(value instanceof Scriptable)) {
            return value;
        }
        if (value instanceof org.mozilla.javascript.Function) {
            return wrap((org.mozilla.javascript.Function) value);
        }
        LuaTable table = new LuaTable();
        Scriptable object = (Scriptable) value;
        if (value instanceof NativeArray) {
            for (long i = 0, n = ((NativeArray) value).getLength(); i < n; i++) {
                table.add(toJava(object.get((int) i, object)));
            }
            return table;
        }
        // Other objects fill the map part with their property ids as string keys, so {1:'a'} gives
        // key "1" rather than a list entry.
        for (Object id : object.getIds()) {
            // Index ids are Integers and must be read through the int overload.
            Object item = id instanceof Integer ? object.get((Integer) id, object) : object.get((String) id, object);
            table.setTable(String.valueOf(id), toJava(item));
        }
        return table;
    }

    /** A library's value as the script sees it. */
    Object toJS(org.mozilla.javascript.Context cx, Object value) {
        // Java null becomes undefined and LuaNil.nil becomes null, so a script can tell them
        // apart.
        if (value == null) {
            return Undefined.instance;
        }
        if (value == LuaNil.nil) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Scriptable) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        // A wrapper gives back its Rhino function, so functions make the round trip unchanged.
        if (value instanceof Function) {
            return ((Function) value).jsFunction;
        }
        if (value instanceof LuaTable) {
            LuaTable table = (LuaTable) value;
            // A table with no map entries, including an empty table, becomes an array. Otherwise
            // it becomes an object with list items under indexes 0..n-1 plus the map entries, e.g.
            // list [a] and map {k:v} give {0:a, k:v}.
            if (table.map.isEmpty()) {
                return array(cx, table.list);
            }
            Scriptable object = cx.newObject(scope);
            for (int i = 0; i < table.list.size(); i++) {
                object.put(i, object, toJS(cx, table.list.get(i)));
            }
            for (Map.Entry<Object, Object> entry : table.map.entrySet()) {
                object.put(String.valueOf(entry.getKey()), object, toJS(cx, entry.getValue()));
            }
            return object;
        }
        if (value instanceof Map) {
            Scriptable object = cx.newObject(scope);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), object, toJS(cx, entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            return array(cx, (List<?>) value);
        }
        if (value instanceof Object[]) {
            return array(cx, Arrays.asList((Object[]) value));
        }
        // Any other Java object gets one PeerObject per identity, made the first time it is seen;
        // the lock makes the check and insert one step.
        synchronized (peers) {
            PeerObject object = peers.get(value);
            if (object == null) {
                // The library comes from the object's class or nearest registered superclass. With
                // none, the PeerObject exposes only its own properties.
                object = new PeerObject(nextHandle.getAndIncrement(), libraryOf(value.getClass()));
                object.peer = value;
                object.setPrototype(ScriptableObject.getObjectPrototype(scope));
                peers.put(value, object);
                handles.put(object.handle, object);
            }
            return object;
        }
    }

    private Scriptable array(org.mozilla.javascript.Context cx, List<?> list) {
        List<Object> items = new ArrayList<>();
        for (Object item : list) {
            items.add(toJS(cx, item));
        }
        return cx.newArray(scope, items.toArray());
    }

    private Library libraryOf(Class<?> type) {
        // Only the superclass chain is searched, not interfaces.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Library lib = peerClasses.get(c);
            if (lib != null) {
                return lib;
            }
        }
        return null;
    }

    private Object[] javaArgs(Object peer, Object[] args) {
        // A bound peer goes in as the first argument, e.g. w.setText('a') on peer w calls execute
        // with [w, "a"].
        int offset = peer == null ? 0 : 1;
        Object[] result = new Object[args.length + offset];
        if (peer != null) {
            result[0] = peer;
        }
        for (int i = 0; i < args.length; i++) {
            result[i + offset] = toJava(args[i]);
        }
        return result;
    }

    private Object result(org.mozilla.javascript.Context cx, Object[] result) {
        // Only the first returned element is used; a null or empty array gives undefined.
        return result == null || result.length == 0 ? Undefined.instance : toJS(cx, result[0]);
    }

    /** A library's fault as a script error: a LuaError with its code and name, any other as Rhino wraps it. */
    private RuntimeException scriptError(org.mozilla.javascript.Context cx, Throwable fault) {
        // Exceptions other than LuaError are rethrown the way Rhino wraps Java exceptions.
        if (!(fault instanceof LuaError)) {
            return org.mozilla.javascript.Context.throwAsScriptRuntimeEx(fault);
        }
        LuaError e = (LuaError) fault;
        // Builds a real script Error carrying a numeric code and a name, so a script catch block
        // can read e.code and e.name, e.g. 100 and "Error".
        Scriptable error = cx.newObject(scope, "Error", new Object[]{e.getMessage()});
        ScriptableObject.putProperty(error, "code", (double) e.code);
        ScriptableObject.putProperty(error, "name", e.name);
        return new JavaScriptException(error, null, 0);
    }

    // ---- script objects

    /** A library method, bound to a peer when it is an instance method. */
    private final class LibraryFunction extends BaseFunction {
        private final Library lib;
        private final String name;
        private final Object peer;

        LibraryFunction(Library lib, String name, Object peer) {
            this.lib = lib;
            this.name = name;
            this.peer = peer;
        }

        @Override
        public Object call(org.mozilla.javascript.Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
            // Any runtime exception from the library or from argument conversion is turned into a
            // script error.
            try {
                return result(cx, lib.execute(name, javaArgs(peer, args)));
            } catch (RuntimeException e) {
                throw scriptError(cx, e);
            }
        }
    }

    /** A namespace: any name that is not a child answers with a function of its libraries. */
    private final class NamespaceObject extends BaseFunction {
        /**
         * Parallel to names: names.get(i) filters libs.get(i), and null means that library serves
         * any name.
         */
        private final List<Library> libs = new ArrayList<>();
        private final List<List<String>> names = new ArrayList<>();
        PeerFactory peerFactory;

        void add(Library lib, List<String> only) {
            libs.add(lib);
            names.add(only);
        }

        @Override
        public String getClassName() {
            return "Object";
        }

        @Override
        public Object get(String name, Scriptable start) {
            Object value = super.get(name, start);
            // A function's own length, name and arity give way to library methods (voltmx.store.length).
            boolean own = value != NOT_FOUND && !(name.equals("length") || name.equals("name") || name.equals("arity"));
            // Real properties such as child namespaces and class constructors win; with no
            // libraries, unknown names stay NOT_FOUND.
            if (own || libs.isEmpty()) {
                return value;
            }
            // First pass, in registration order: a library whose filter lists the name wins, or an
            // unfiltered library whose getMethods lists it.
            for (int i = 0; i < libs.size(); i++) {
                List<String> only = names.get(i);
                String[] methods = libs.get(i).getMethods();
                if ((only != null && only.contains(name))
                        || (only == null && methods != null && Arrays.asList(methods).contains(name))) {
                    return new LibraryFunction(libs.get(i), name, null);
                }
            }
            // Second pass: the first unfiltered library takes any remaining name, so an unknown
            // method still reaches its execute.
            for (int i = 0; i < libs.size(); i++) {
                if (names.get(i) == null) {
                    return new LibraryFunction(libs.get(i), name, null);
                }
            }
            // A name is absent only when every library is filtered and none lists it.
            return NOT_FOUND;
        }

        /** Builds the widget on the main thread, where views belong, and keeps its given properties. */
        @Override
        public Scriptable construct(org.mozilla.javascript.Context cx, Scriptable s, Object[] args) {
            // Arguments are converted on the calling thread before the factory runs on the main
            // thread.
            Object[] javaArgs = javaArgs(null, args);
            java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<>(
                    () -> peerFactory.create(javaArgs));
            // On the main thread the task runs directly, because posting it and then blocking on
            // get would wait forever.
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                task.run();
            } else {
                com.solvavo.android.KonyMain.getMainHandler().post(task);
            }
            Scriptable widget;
            try {
                widget = (Scriptable) toJS(cx, task.get());
            } catch (Exception e) {
                // An ExecutionException carries the factory's own exception as its cause, so a
                // LuaError from the factory reaches the script with its code.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw scriptError(cx, cause);
            }
            // Each string-keyed property of the first argument is then written onto the widget;
            // for a KonyJSObject peer that goes through setTable.
            if (args.length > 0 && args[0] instanceof Scriptable) {
                Scriptable properties = (Scriptable) args[0];
                for (Object id : properties.getIds()) {
                    if (id instanceof String) {
                        widget.put((String) id, widget, properties.get((String) id, properties));
                    }
                }
            }
            return widget;
        }
    }

    /** The constructor of a native class. */
    private final class ClassConstructor extends BaseFunction {
        private final String name;

        ClassConstructor(String name) {
            this.name = name;
        }

        @Override
        public Scriptable construct(org.mozilla.javascript.Context cx, Scriptable s, Object[] args) {
            try {
                // The library is looked up by name on each construction, so registering the name
                // again changes what new builds.
                return KonyJavaScriptVM.this.construct(cx, classes.get(name), javaArgs(null, args));
            } catch (RuntimeException e) {
                throw scriptError(cx, e);
            }
        }
    }

    /** The script side of a Java peer: methods go to its library, other properties to the peer. */
    private final class PeerObject extends ScriptableObject {
        final long handle;
        final Library lib;
        Object peer;

        PeerObject(long handle, Library lib) {
            this.handle = handle;
            this.lib = lib;
        }

        @Override
        public String getClassName() {
            return "Object";
        }

        @Override
        public Object get(String name, Scriptable start) {
            // Lookup order: names in getMethods give bound library functions, then KonyJSObject
            // peer values, then properties stored on this object, and last, when a library exists,
            // any other name gives a bound library call.
            String[] methods = lib == null ? null : lib.getMethods();
            if (methods != null && Arrays.asList(methods).contains(name)) {
                return new LibraryFunction(lib, name, peer);
            }
            if (peer instanceof KonyJSObject) {
                Object value = ((KonyJSObject) peer).getTable(name);
                // A null from getTable means absent and falls through to the next step.
                if (value != null) {
                    org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.getCurrentContext();
                    return toJS(cx, value);
                }
            }
            Object own = super.get(name, start);
            if (own != NOT_FOUND || lib == null) {
                return own;
            }
            return new LibraryFunction(lib, name, peer);
        }

        @Override
        public void put(String name, Scriptable start, Object value) {
            // For KonyJSObject peers, writes go to the Java peer as converted values and nothing
            // is stored on the script object.
            if (peer instanceof KonyJSObject) {
                ((KonyJSObject) peer).setTable(name, toJava(value));
            } else {
                super.put(name, start, value);
            }
        }

        @Override
        public Object getDefaultValue(Class<?> hint) {
            // Used when the script converts the object to a primitive, as in string concatenation,
            // giving the peer's String.valueOf text.
            return String.valueOf(peer);
        }
    }
}
