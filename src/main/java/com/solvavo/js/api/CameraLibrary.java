/*
 * Dispatches camera calls made on a CameraSourceWidget. Opening, closing, picture and video calls
 * are wrapped in small Runnable tasks and posted to the main thread, so execute returns null
 * before the widget acts. getSupportedCameraSources answers directly, and releaseRawBytes goes to
 * a shared CameraRawBytesLibrary. Any other method name raises LuaError 108.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.CameraSourceWidget;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.LuaError;

import java.util.Objects;

public final class CameraLibrary extends JSLibrary {
	
	@Override
	public final String getNameSpace() {return "voltmx.ui.Camera";}
		
	@Override
	public final Object[ ] execute ( String methodName , Object[] data ) {

		methodName = methodName.intern() ;
		if ( Objects.equals(methodName, "takePicture") ) {
			// data[0] is read without a length check, so an empty array throws
			// ArrayIndexOutOfBoundsException. A null array or a non-widget first slot makes the
			// call do nothing.
			if ( data != null && data[0]  instanceof CameraSourceWidget ){
				KonyMain.runOnMainThread( new TakePictureTask( this , data ) ) ;
			}
		}
		else if ( Objects.equals(methodName, "closeCamera") ) {
			if ( data != null && data[0]  instanceof CameraSourceWidget ){
				KonyMain.runOnMainThread( new CloseCameraTask( this , data ) ) ;
			}
		}
		else if ( Objects.equals(methodName, "releaseRawBytes") ) {
			
			// Reduces the arguments to just the raw bytes: {widget, bytes} becomes {bytes}. A
			// missing or null second slot sets data to null, which the raw-bytes library treats as
			// nothing to release.
			if ( data != null && data.length > 1 && data[0]  instanceof CameraSourceWidget
					&& data[1] != null ){
				
				data = new Object[]{ data[1]};
			}
			else data = null;
			
			// Created lazily on first use and kept in a static field shared by all instances.
			if ( rawBytesLibrary == null ) rawBytesLibrary = new CameraRawBytesLibrary();
			rawBytesLibrary.execute(methodName, data);
		}
		else if ( Objects.equals(methodName, "openCamera") ) {
			if ( data != null && data[0]  instanceof CameraSourceWidget ){
				KonyMain.runOnMainThread( new OpenCameraTask( this , data ) ) ;
			}
		}
		else if ( Objects.equals(methodName, "getSupportedCameraSources") ) {
			if ( data != null && data[0]  instanceof CameraSourceWidget ){
				return new Object[]{CameraSourceWidget.getSupportedCameraSources()} ;
			}	
		}
		else if( Objects.equals(methodName, "startVideoCapture") ){
			
			// Only the array is checked here; the task casts the first slot when it runs on the
			// main thread.
			if(data != null){
				KonyMain.runOnMainThread(new StartVideoCaptureTask(this, data));
			}
		}
		else if( Objects.equals(methodName, "stopVideoCapture") ){
			
			if(data != null){
				KonyMain.runOnMainThread(new StopVideoCaptureTask(this, data));
			}
		}
		else {
			throw new LuaError( "Camera widget has no such smethod" , 108 ) ;
		}
		
		return null ;
	}	
	
	/*	Private Data	*/
	private static Library rawBytesLibrary;
}
