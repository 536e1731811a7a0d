/*
 * Posted by CameraLibrary for stopVideoCapture, which checks only that the array is non-null. When
 * run on the main thread, this casts the first stored argument to CameraSourceWidget, so a wrong
 * type fails here.
 */
package com.solvavo.js.api;

import com.solvavo.api.ui.CameraSourceWidget;

final class StopVideoCaptureTask implements Runnable{
	
	StopVideoCaptureTask( final CameraLibrary lib , final Object[] params ) { camera = lib; args = params; }
	@Override
	public final void run() {
		((CameraSourceWidget )args[0]).stopVideoCapture();
	}
	
	private CameraLibrary camera = null;
	private Object[] args = null;
}
