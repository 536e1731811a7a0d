/*
 * Runs on the main thread after CameraLibrary posts it; it casts the first stored argument to
 * CameraSourceWidget and opens its camera. The argument array is held as passed.
 */
package com.solvavo.js.api;

import com.solvavo.api.ui.CameraSourceWidget;

/**
 * 
 * Task for Camera.openCamera invoke.
 * 
 */
final class OpenCameraTask implements Runnable {
	OpenCameraTask( final CameraLibrary lib , final Object[] params ) { camera = lib; args = params; }
	@Override
	public final void run() {
		((CameraSourceWidget )args[0]).openCamera();
	}
	
	private CameraLibrary camera = null;
	private Object[] args = null;
}
