/*
 * Carries media picker results back to the script. PhoneLib's media-gallery call creates one with
 * the script callback. When the picker reports a single or multiple selection, the result is
 * packed into a Message with what 1 and obj set to the callback. Its bundle carries key0 (the
 * media as a RawBytes script object, or nil), key1 (50002) and key2 (the file name or names). The
 * message is then posted to KonyMain's main handler, and nothing is posted when the callback is
 * null.
 */
package com.solvavo.js.api;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.MediaPickerListener;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;
import com.solvavo.vmintf.KonyJSVM;

import java.util.ArrayList;
import java.util.List;

public final class PickerResultCallback implements MediaPickerListener{

	private PhoneLib phoneLib;
	private Function callback;

	@Override
	public final void onMediaPicked(boolean status, Uri uri, String fileName, int fileSize) {
		if(callback != null){
			Message msg = Message.obtain();
			msg.what = 1;
			msg.obj = callback;
			Bundle dataBundle = new Bundle(3);
			// A failed pick or a null Uri yields nil in key0, though the file name is still sent.
			if(status == true && uri != null){
				dataBundle.putSerializable("key0", KonyJSVM.createJSObject("voltmx.types.RawBytes", new Object[]{uri}));
			}else{
				dataBundle.putSerializable("key0", LuaNil.nil);
			}
			dataBundle.putSerializable("key1", 50002);
			dataBundle.putSerializable("key2", fileName);
			
			msg.setData(dataBundle);
			KonyMain.getMainHandler().sendMessage(msg);
			
		}
	}
	
	PickerResultCallback(PhoneLib phoneLib, Function callback) {
		this.phoneLib = phoneLib;
		this.callback = callback;
	}

  @Override
  public void onMultipleMediaPicked(boolean isSucess, List<Uri> uriList, ArrayList<String> fileList, int errorCode) {
    if (callback != null) {
      Message msg = Message.obtain();
      msg.what = 1;
      msg.obj = callback;
      Bundle dataBundle = new Bundle(3);

      // key0 depends only on uriList being non-null; the whole list becomes the RawBytes content.
      if (uriList != null) {
        dataBundle.putSerializable("key0", KonyJSVM.createJSObject("voltmx.types.RawBytes", new Object[]{uriList}));
      } else {
        dataBundle.putSerializable("key0", LuaNil.nil);
      }
      dataBundle.putSerializable("key1", 50002);
      dataBundle.putSerializable("key2", fileList);

      msg.setData(dataBundle);
      KonyMain.getMainHandler().sendMessage(msg);

    }
  }

}
