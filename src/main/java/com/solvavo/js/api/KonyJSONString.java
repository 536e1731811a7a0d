/*
 * Holds JSON text and a metadata table; parse hands this object to the runtime, which records the
 * native handle through setJSObject, with zero meaning no handle. cleanup has the runtime release
 * it and then zeroes the field, and finalize releases any handle still set through the releaser
 * captured at construction.
 */
package com.solvavo.js.api;

import com.solvavo.android.KonyMain;
import com.solvavo.vm.JSObjectRef;
import com.solvavo.vm.JSObjectReleaser;
import com.solvavo.vm.LuaTable;

public class KonyJSONString {

	private String content;
	private LuaTable metaData;
	private long jsObject;
	private JSObjectReleaser vm = null;

	public KonyJSONString(String content, LuaTable metaData) {
		this.content = content;
		this.metaData = metaData;
		this.jsObject = 0;
		this.vm = KonyMain.getJSObjectReleaser();
	}

	@Override
	public String toString() {
		return content;
	}

	public boolean parse() {
		return KonyMain.getRuntime().parseJSONString(this);
	}

	public void cleanup() {
		KonyMain.getRuntime().releaseJSONString(this);
		this.jsObject = 0;
	}

	public String getContent() {
		return content;
	}

	public LuaTable getMetaData() {
		return metaData;
	}

	public void setJSObject(long jsObj) {
		this.jsObject = jsObj;
	}

	public long getJSObject() {
		return this.jsObject;
	}

	@Override
	protected void finalize() throws Throwable {
		// cleanup zeroes the handle, so finalize skips a handle that cleanup already released.
		if (this.jsObject != 0) {
			vm.release(new JSObjectRef(this.jsObject));
		}
	}
}
