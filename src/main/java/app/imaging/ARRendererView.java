package app.imaging;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The peer of a voltmx.ui.ARRenderer widget: the nodes of its scene by "id" (each with a "position" [x, y, z]),
 * whether it renders, the reference images (tables with a "name") it looks for with the callback that gets the
 * name of each one seen, and the cloud anchors it hosts ({nodeId, onSuccess(cloudAnchorId), onFailure(message)})
 * and resolves ({cloudAnchorId, onSuccess({cloudAnchorId, position}), onFailure(message)}). The drawing and
 * tracking are those of the AR engine (ArSession).
 */
public final class ARRendererView {

    private static final String TAG = "ARRendererView";

    private final Map<String, LuaTable> nodes = new LinkedHashMap<>();

    private boolean rendering;

    private final Vector<String> detectedNames = new Vector<>();

    private Function detectionCallback;

    public ARRendererView(LuaTable props) {
        // the scene starts empty; the widget's properties hold nothing it reads
    }

    public final void add(LuaTable node) {
        nodes.put(String.valueOf(CommonUtil.convertToType(node.getTable("id"), 2)), node);
    }

    /** Removes the nodes named in the list, by id or by node table. */
    public final void remove(LuaTable ids) {
        for (Object id : ids.list) {
            nodes.remove(String.valueOf(CommonUtil.convertToType(
                    id instanceof LuaTable ? ((LuaTable) id).getTable("id") : id, 2)));
        }
    }

    public final void startRendering() {
        rendering = true;
        ArSession.start(this);
    }

    public final void stopRendering() {
        rendering = false;
        ArSession.stop(this);
    }

    public final void startARImageDetection(Vector images, Function callback) {
        detectedNames.clear();
        for (Object image : images) {
            if (image instanceof LuaTable) {
                detectedNames.add(String.valueOf(((LuaTable) image).getTable("name")));
            }
        }
        detectionCallback = callback;
    }

    public final void stopARImageDetection() {
        detectionCallback = null;
    }

    /** Told by the AR engine that an image is in the camera's view. */
    final void imageSeen(String name) {
        Function callback = detectionCallback;
        if (rendering && callback != null && detectedNames.contains(name)) {
            callback.execute(new Object[]{name});
        }
    }

    public final void hostCloudAnchor(LuaTable params) {
        LuaTable node = nodes.get(String.valueOf(CommonUtil.convertToType(params.getTable("nodeId"), 2)));
        if (!rendering || node == null) {
            answer(params.getTable("onFailure"), rendering ? "No node " + params.getTable("nodeId")
                    : "The renderer is not rendering");
            return;
        }
        answer(params.getTable("onSuccess"), ArSession.host(position(node)));
    }

    public final void resolveCloudAnchor(LuaTable params) {
        Object id = CommonUtil.convertToType(params.getTable("cloudAnchorId"), 2);
        double[] pose = rendering ? ArSession.resolve((String) id) : null;
        if (pose == null) {
            answer(params.getTable("onFailure"), "Cloud anchor " + id + " can't be resolved");
            return;
        }
        LuaTable anchor = new LuaTable(0, 2);
        LuaTable position = new LuaTable(3, 0);
        for (double p : pose) {
            position.add(p);
        }
        anchor.setTable("cloudAnchorId", id);
        anchor.setTable("position", position);
        answer(params.getTable("onSuccess"), anchor);
    }

    private static double[] position(LuaTable node) {
        double[] pose = new double[3];
        Object position = node.getTable("position");
        List<Object> values = position instanceof LuaTable ? ((LuaTable) position).list : new Vector<>();
        for (int i = 0; i < 3 && i < values.size(); i++) {
            Object v = CommonUtil.convertToType(values.get(i), 1);
            pose[i] = v == null ? 0 : (Double) v;
        }
        return pose;
    }

    private static void answer(Object callback, Object value) {
        KonyApplication.getKonyLoggerInstance().log(0, TAG, "answer " + value);
        if (callback instanceof Function) {
            ((Function) callback).execute(new Object[]{value});
        }
    }
}
