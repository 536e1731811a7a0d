package com.wellato.binarydatamanager.util;

import java.util.HashMap;
import java.util.Map;

public final class CommonUtils {
    private CommonUtils() {
    }

    /**
     * @return the network options of a download task: chunks are read whole, never streamed
     */
    public static Map<String, Object> getNetworkOptions(Map<String, Object> inputContext) {
        Map<String, Object> options = new HashMap<>(2);
        options.put("streamResponse", false);
        return options;
    }
}
