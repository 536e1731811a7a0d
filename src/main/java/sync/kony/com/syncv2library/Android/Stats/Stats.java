/*
 * Accumulates per-object upload and download counts during a session and reports them as maps. The
 * add methods and toMap synchronize on the instance, so counts can be added from several threads
 * while a report is being built.
 */
package sync.kony.com.syncv2library.Android.Stats;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The counts of a sync session: records uploaded and downloaded, per object.
 */
public class Stats {
    /**
     * Each array holds the uploaded count at index 0 and the downloaded count at index 1.
     */
    private final Map<String, int[]> objects = new LinkedHashMap<>();

    public final synchronized void addUploaded(String objectName, int count) {
        counts(objectName)[0] += count;
    }

    public final synchronized void addDownloaded(String objectName, int count) {
        counts(objectName)[1] += count;
    }

    private int[] counts(String objectName) {
        int[] counts = objects.get(objectName);
        // The first use of a name starts both of its counts at zero.
        if (counts == null) {
            counts = new int[2];
            objects.put(objectName, counts);
        }
        return counts;
    }

    /**
     * Always the verbose form, with the per-object counts.
     */
    public final HashMap<String, Object> getSyncStats() {
        return toMap(true);
    }

    /**
     * @param verbose whether to add the per-object counts under "objects"
     * @return {"uploaded", "downloaded"[, "objects": {name: {"uploaded", "downloaded"}}]}
     */
    public final synchronized HashMap<String, Object> toMap(boolean verbose) {
        int uploaded = 0;
        int downloaded = 0;
        HashMap<String, Object> perObject = new HashMap<>();
        // Example: object A with 2 up and 5 down and object B with 0 up and 3 down give totals of
        // 2 uploaded and 8 downloaded.
        for (Map.Entry<String, int[]> object : objects.entrySet()) {
            uploaded += object.getValue()[0];
            downloaded += object.getValue()[1];
            HashMap<String, Object> counts = new HashMap<>(2);
            counts.put("uploaded", object.getValue()[0]);
            counts.put("downloaded", object.getValue()[1]);
            perObject.put(object.getKey(), counts);
        }
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("uploaded", uploaded);
        map.put("downloaded", downloaded);
        if (verbose) {
            map.put("objects", perObject);
        }
        return map;
    }
}
