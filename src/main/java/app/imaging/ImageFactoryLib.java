/*
 * Dispatches script calls in the image factory namespace to image creation, tiling and gallery
 * lookup, returning results wrapped in a one-element Object array. execute switches on the method
 * name, checks arguments for the creation and gallery calls, and either asks the script VM to
 * build an image object or calls static helpers on ImageWrapper. A single image is returned
 * directly, while crop results are packed into a LuaTable list. A method name the switch does not
 * match, or a crop that yields nothing, makes execute return null.
 */
package app.imaging;

import android.graphics.Rect;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.ui.LuaWidget;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;
import com.solvavo.vmintf.KonyJSVM;

import java.util.Vector;

public final class ImageFactoryLib extends JSLibrary {

    @Override
    public final String getNameSpace() {
        // Script code reaches the methods handled in execute under this namespace.
        return "voltmx.ui.imagingAPI";
    }

    @Override
    public final Object[] execute(String methodName, Object[] args) {

        // Only one of these two result holders is set per call; the return block checks the single
        // image first, then the table.
        ImageWrapper jsImageToReturn = null;
        LuaTable luaImgTable = null;
        String formattedDebugString;
        KonyApplication.getKonyLoggerInstance().log(1, "JSImageFactoryLib", " ENTRY  voltmx.image." + methodName);

        // Each case logs its own exit message; argument errors are raised as LuaError with code
        // 100 for missing arguments and 101 for wrong types.
        switch (methodName.intern()) {
            case "createImage":
                if (args == null || args.length == 0) {
                    KonyApplication.getKonyLoggerInstance().log(1, "JSImageFactoryLib", " EXIT  voltmx.image.createImage via with invalid no of args");
                    throw new LuaError(100, "Error", "Empty parameters passed to voltmx.image.createImage()");
                } else {
                    Object firstArg = args[0];
                    if (firstArg instanceof RawBytes || firstArg instanceof String || firstArg instanceof ImageWrapper) {
                        // The whole argument array goes to the VM, so the script-side Image object
                        // is built from the same values the type check above accepted.
                        jsImageToReturn = (ImageWrapper) KonyJSVM.createJSObject("voltmx.image.Image", args);
                        KonyApplication.getKonyLoggerInstance().log(1, "JSImageFactoryLib", " EXIT  voltmx.image.createImage");
                    } else {
                        KonyApplication.getKonyLoggerInstance().log(1, "JSImageFactoryLib", " EXIT  voltmx.image.createImage via with invalid args");
                        throw new LuaError(101, "Error", "Invalid types of parameters passed to voltmx.image.createImage()");
                    }
                }
                break;
            case "createImageFromSnapShot":
                // Only the first argument's type is checked; any further arguments pass through to
                // the VM unchanged.
                if (args != null && args.length != 0) {
                    if ((args[0] instanceof LuaWidget)) {
                        jsImageToReturn = (ImageWrapper) KonyJSVM.createJSObject("voltmx.image.Image", args);
                        KonyApplication.getKonyLoggerInstance().log(1, "JSImageFactoryLib", " EXIT  voltmx.image.createImageFromSnapshot");
                    } else {
                        KonyApplication.getKonyLoggerInstance().log(1, "JSImageFactoryLib", " EXIT  voltmx.image.createImageFromSnapshot via with invalid args");
                        throw new LuaError(101, "Error", "Invalid types of parameters passed to voltmx.image.createImageFromSnapshot()");
                    }
                } else {
                    KonyApplication.getKonyLoggerInstance().log(1, "JSImageFactoryLib", " EXIT  voltmx.image.createImageFromSnapshot via with invalid no of args");
                    throw new LuaError(100, "Error", "Empty parameters passed to voltmx.image.createImageFromSnapshot()");
                }
                break;
            case "cropImageInTiles":
                // Arguments are taken as an image and two numbers, and the sizes are truncated, so
                // a tile width of 64.9 becomes 64.
                ImageWrapper image = (ImageWrapper) args[0];
                double tileWidth = (double) args[1];
                double tileHeight = (double) args[2];
                ImageWrapper[] images = ImageWrapper.cropImageInTiles(image, (int) tileWidth, (int) tileHeight);
                formattedDebugString = String.format("cropImageInTiles  with param { %s ,%s , %s }", "ci", args[1], args[2]);
                KonyApplication.getKonyLoggerInstance().log(1, "JSImageFactoryLib", formattedDebugString);
                // A null or empty result leaves luaImgTable null, so the call returns null rather
                // than an empty table.
                if (images != null && images.length > 0) {
                    luaImgTable = new LuaTable(images.length, 0);
                    for (ImageWrapper img : images) {
                        luaImgTable.list.add(img);
                    }
                }

                KonyApplication.getKonyLoggerInstance().log(1, "JSImageFactoryLib", " EXIT  voltmx.image.cropImageInTiles");
                break;
            case "cropImageInTilesForRects":
                ImageWrapper imageToProcess = (ImageWrapper) args[0];
                // The second argument is a table of rectangles, each itself a table of four
                // numbers read in order as left, top, right, bottom.
                LuaTable rects = (LuaTable) args[1];
                Vector<Object> rectJavaObType = rects.list;
                formattedDebugString = String.format("cropImageInTiles  with param { %s ,%s  }", "ci", "LuaTable");
                KonyApplication.getKonyLoggerInstance().log(1, "JSImageFactoryLib", formattedDebugString);
                int rectListSize = rectJavaObType.size();
                Rect[] rectArr = new Rect[rectListSize];
                for (int rectIndex = 0; rectIndex < rectListSize; rectIndex++) {
                    Vector<Object> rectItem = ((LuaTable) rectJavaObType.get(rectIndex)).list;
                    int x1 = ((Double) rectItem.get(0)).intValue();
                    int y1 = ((Double) rectItem.get(1)).intValue();
                    int x2 = ((Double) rectItem.get(2)).intValue();
                    int y2 = ((Double) rectItem.get(3)).intValue();
                    // For example {10, 20, 110, 70} becomes a 100 by 50 pixel region whose
                    // top-left corner is at (10, 20).
                    Rect rect = new Rect(x1, y1, x2, y2);
                    rectArr[rectIndex] = rect;
                }

                // rectArr keeps the order of the script table, and the tiles are copied into the
                // result table in the order the helper returns them.
                ImageWrapper[] images2 = ImageWrapper.cropImageInRects(imageToProcess, rectArr);
                if (images2 != null && images2.length > 0) {
                    luaImgTable = new LuaTable(images2.length, 0);

                    for (ImageWrapper img : images2) {
                        luaImgTable.list.add(img);
                    }
                }

                KonyApplication.getKonyLoggerInstance().log(1, "JSImageFactoryLib", " EXIT  voltmx.image.cropImageInTilesForRects");
                break;
            case "findImageInGallery":
            	if (args == null || args.length == 0) {
            		throw new LuaError(100, "Error", "Empty parameters passed to voltmx.image.findImageInGallery()");
            	}
            	else if(!(args[0] instanceof LuaTable)) { 
            		throw new LuaError(101, "Error","Invalid types of parameters passed to voltmx.image.findImageInGallery()");
            	}
            	// The query table is passed through as given; the image found, or null, becomes
            	// the return value.
            	jsImageToReturn = ImageWrapper.findImageInGallery(args[0]);	
            	break;
        }
        if (jsImageToReturn != null) {
            return (new Object[]{jsImageToReturn});
        } else if (luaImgTable != null) {
        	return (new Object[]{luaImgTable});
        }
        return null;
    }
}
