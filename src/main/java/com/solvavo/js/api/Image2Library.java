/*
 * Forwards the two overlay-widget methods under "voltmx.ui.Image2" to one Library from
 * WindowLibrary.create(). The first constructor call creates it, and all later instances share it
 * through a static field; any other method name returns null.
 */
package com.solvavo.js.api;

import com.solvavo.api.WindowLibrary;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;

/**
 * This is the proxy class for loading the Image2Library calls
 *
 */
public final class Image2Library extends JSLibrary {
    private static Library image2Library;

    public Image2Library() {
        // The null check keeps a single shared delegate across instances.
        if(image2Library == null) {
            image2Library = WindowLibrary.create();
        }
    }

    @Override
    public final String getNameSpace() {
        return "voltmx.ui.Image2";
    }

    @Override
    public final Object[] execute(String method, Object[] args) {

        switch(method.intern()) {
            case "addOverlayWidgets":
                return image2Library.execute("addOverlayWidgets", args);
            case "removeOverlayWidgets":
                return image2Library.execute("removeOverlayWidgets",args);
        }

        return null;
    }
}
