/*
 * Releases the storage behind a camera RawBytes object, then clears that object. Only content type
 * 1003 is handled, as a Uri. For file URIs it deletes either the video file at that path or a
 * cached image plus its thumbnail. For content URIs it deletes the matching MediaStore row, first
 * deleting the file that a video row points to. Arguments may arrive as {widget, bytes} or as
 * {bytes}.
 */
package com.solvavo.js.api;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.io.RawBytes;
import com.solvavo.api.ui.CameraSourceWidget;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaNil;

import java.io.File;
import java.util.Objects;

public final class CameraRawBytesLibrary extends JSLibrary{
	
	@Override
	public final String getNameSpace() {
		
		return "voltmx.camera";
	}
	
	@Override
    public final Object[] execute(String methodName, Object[] data) {

		KonyApplication.getKonyLoggerInstance().log(1, "JSCameraLib", " ENTER kony.camera. " + methodName);
		
		methodName = methodName.intern();

		if(Objects.equals(methodName, "releaseRawBytes")) {
			
			// Shifts the bytes into slot 0 so that both call forms continue identically.
			if(data != null && data.length > 1 && (data[0] instanceof CameraSourceWidget)) {
				data = new Object[] { data[1] };
			}
			// With nothing to release, this returns early and clear is not called.
			if (data == null || data.length == 0 || data[0] == LuaNil.nil) {
				return null;
			}
			// Any other non-nil slot 0 is cast here, so a wrong type throws ClassCastException.
			RawBytes imgRawBytes = (RawBytes)data[0];
			if(imgRawBytes.getContentType() == 1003){
				Uri uri = (Uri) imgRawBytes.getContent();
				if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
					// A path containing /video is deleted where it is; any other file URI is
					// looked up by its last segment inside the app cache directory.
					if (uri.toString().contains("/video")) {
						File file = new File(uri.getPath());
						if (file.exists())
							file.delete();
						
						KonyApplication.getKonyLoggerInstance().log(3, "JSCameraLib", " EXIT kony.camera.releaseRawbytes via /video file type ");
					} else {
						File cacheDir = KonyMain.getAppContext().getCacheDir();
						File file = new File(cacheDir, uri.getLastPathSegment());
						if (file.exists()) {
							// The thumbnail is looked for only when the main image was actually
							// deleted.
							if (file.delete()) {
								// Remove the thumbnail stored next to the deleted image
								String largeImageFileName = uri.getLastPathSegment();
								// Inserts Thumb before the first dot. For example, img.jpg becomes
								// imgThumb.jpg, and a.b.jpg becomes aThumb.b.jpg.
								int indx = largeImageFileName.indexOf(".");
								String thumbFileName = largeImageFileName.substring(0, indx) + "Thumb"
											+ largeImageFileName.substring(indx, largeImageFileName.length());
								File thumbFile = new File(cacheDir, thumbFileName);
								if (thumbFile.exists())
									thumbFile.delete();
							}
						}
						KonyApplication.getKonyLoggerInstance().log(3, "JSCameraLib", " EXIT kony.camera.releaseRawbytes via file in cacheDir ");
					}
				} else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
					// parseId reads the trailing numeric id of the URI; that id then addresses the
					// row in the external images or video collection.
					long id = ContentUris.parseId(uri);
					ContentResolver cr = KonyMain.getAppContext().getContentResolver();
					Uri contentUri = null;
					if (uri.toString().contains("/video")) {
						Cursor c = cr.query(uri, new String[] { MediaStore.Video.VideoColumns.DATA }, null, null, null);
						// The cursor is closed both when a row is found and when it is empty,
						// before the row delete below.
						if (c != null && c.moveToFirst()) {
							String filePath = c.getString(c.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
							c.close();
							if (filePath != null) {
								File file = new File(filePath);
								if (file.exists())
									file.delete();
							}
						} else if (c != null) {
							c.close();
						}
						// Example: id 42 from a video URI targets row 42 of the external video
						// collection.
						contentUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
					} else {
						contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
					}
					cr.delete(contentUri, null, null);
					
					KonyApplication.getKonyLoggerInstance().log(3, "JSCameraLib", " EXIT kony.camera.releaseRawbytes via content uri scheme ");
				}
			}
			else{
				KonyApplication.getKonyLoggerInstance().log(3, "JSCameraLib", " EXIT kony.camera.releaseRawbytes params should be URI type ");
			}
			// Runs for every non-nil argument, whatever the content type or scheme, so the object
			// is cleared even when nothing was deleted.
			imgRawBytes.clear();
		}
		
		return null;
	}
}
