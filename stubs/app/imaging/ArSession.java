package app.imaging;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the AR engine under the AR renderer (camera tracking, image detection, drawing) and for its
 * cloud anchor service. It draws nothing. The images in the camera's view are those a host shows with
 * showImage; rendering views that look for such an image are told of it. Hosted anchors are kept in process
 * by cloud anchor id.
 */
public final class ArSession {

    private static final Set<ARRendererView> rendering = new CopyOnWriteArraySet<>();

    private static final Map<String, double[]> cloudAnchors = new ConcurrentHashMap<>();

    private ArSession() {
    }

    static void start(ARRendererView view) {
        rendering.add(view);
    }

    static void stop(ARRendererView view) {
        rendering.remove(view);
    }

    /** An image of that name comes into the camera's view. */
    public static void showImage(String name) {
        for (ARRendererView view : rendering) {
            view.imageSeen(name);
        }
    }

    static String host(double[] pose) {
        String id = UUID.randomUUID().toString();
        cloudAnchors.put(id, pose.clone());
        return id;
    }

    static double[] resolve(String cloudAnchorId) {
        return cloudAnchorId == null ? null : cloudAnchors.get(cloudAnchorId);
    }
}
