/*
 * CameraLibrary posts this only after checking that the first argument is a CameraSourceWidget.
 * When run, it casts that slot and takes a picture on the main thread.
 */
package com.solvavo.js.api;

import com.solvavo.api.ui.CameraSourceWidget;

/*	Task for Camera.takePicture invocation	*/
final class TakePictureTask implements Runnable {
	
	TakePictureTask( final CameraLibrary lib , final Object[] params ) { camera = lib; args = params; }
	@Override
	public final void run() {
		((CameraSourceWidget )args[0]).takePicture();
	}
	
	private CameraLibrary camera = null;
	private Object[] args = null;
}
