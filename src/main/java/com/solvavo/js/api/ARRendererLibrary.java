/*
 * Routes script calls on an AR renderer to the ARRendererView held in the first argument slot,
 * checking argument count and types first. In every handled branch, data[0] is cast to
 * ARRendererView, so callers must put the view there. Calls that take options expect a LuaTable in
 * the second slot. add, hostCloudAnchor and resolveCloudAnchor pass on the first list element of
 * that table, remove passes the table itself, and startARImageDetection passes the whole list plus
 * a callback. Bad input raises LuaError with code 100, or code 101 for calls that need only the
 * view.
 */
package com.solvavo.js.api;

import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.Vector;

import app.imaging.ARRendererView;

public final class ARRendererLibrary extends JSLibrary {
	
	/**
	 * The eight names returned here match the eight branches in execute one to one, so adding a
	 * method means updating both places.
	 */
	@Override
	public final String[] getMethods() { return methodNames; }
	@Override
	public final String getNameSpace() { return "voltmx.ui.ARRenderer"; }
	
	@Override
	public final Object[] execute(String methodName, Object[] data) {
		
		// A null methodName throws NullPointerException here, before any branch runs.
		methodName = methodName.intern();
		if( "add".equals( methodName ) ) {
			
			// Requires the view plus an options table. A shorter array or a non-table second slot
			// falls to the outer else and throws code 100. Example: data = {view, {{...}}} hands
			// the inner table {...} to add.
			if( data.length >= 2 && data[1] instanceof LuaTable ) {
				
				// Only the table's list vector is read, and an empty list throws the same code 100
				// error as a wrong type.
				Vector params = ((LuaTable)data[1]).list;
				if( params.size() > 0 ) {
					
					Object arParams = params.get( 0 );
					// The first element must be a table; anything else is rejected with code 100.
					if( arParams instanceof LuaTable ) ((ARRendererView)data[0]).add( (LuaTable)arParams );
					else throw new LuaError("Invalid number of arguments or invalid type of arguments to arRenderer.add method", 100);
				}
				else throw new LuaError("Invalid number of arguments or invalid type of arguments to arRenderer.add method", 100);
			}
			else throw new LuaError("Invalid number of arguments or invalid type of arguments to arRenderer.add method", 100);
		}
		else if( "remove".equals( methodName ) ) {
			
			// Unlike add, remove hands the whole second-slot table to the view instead of
			// unwrapping its first list element, and it does not check that the list is non-empty.
			if( data.length >= 2 && data[1] instanceof LuaTable ) {
				
				((ARRendererView)data[0]).remove( (LuaTable)data[1] );
			}
			else throw new LuaError("Invalid number of arguments or invalid type of arguments to arRenderer.remove method", 100);
		}
		else if( "startRendering".equals( methodName ) ) {
			
			// An empty argument array throws code 101; any arguments beyond the view are ignored.
			if( data.length > 0 ) {
				/* No parameters or configurations are expected */
				((ARRendererView)data[0]).startRendering();
			}
			else throw new LuaError("Invalid number of arguments to arRenderer.startRendering method", 101);
		}
		else if( "stopRendering".equals( methodName ) ) {
			
			if( data.length > 0 ) {
				
				((ARRendererView)data[0]).stopRendering();
			}
			else throw new LuaError("Invalid number of arguments to arRenderer.stopRendering method", 101);
		}
		else if( "startARImageDetection".equals( methodName ) ) {
			
			// Needs three slots: the view, a table whose list has at least one entry, and a
			// Function callback. The list Vector is passed on as is together with the callback.
			if( data.length >= 3 && data[1] instanceof LuaTable && data[2] instanceof Function ) {
				
    			Vector params = ((LuaTable)data[1]).list;
    			if( params.size() > 0 ) ((ARRendererView)data[0]).startARImageDetection( params, (Function)data[2] );
    			else throw new LuaError("Invalid number of arguments or invalid type of arguments to arRenderer.startARImageDetection method", 100);
    		}
			else throw new LuaError("Invalid number of arguments or invalid type of arguments to arRenderer.startARImageDetection method", 100);
		}
		else if( "stopARImageDetection".equals( methodName ) ) {
			
			if( data.length > 0 ) {
				
				((ARRendererView)data[0]).stopARImageDetection();
			}
			else throw new LuaError("Invalid number of arguments to arRenderer.stopARImageDetection method", 101);
		}
		else if( "hostCloudAnchor".equals( methodName ) ) {
			
			// Checked exactly like add: the first list element must itself be a table, and that
			// inner table is what the view receives.
			if( data.length >= 2 && data[1] instanceof LuaTable ) {
				
				Vector params = ((LuaTable)data[1]).list;
				if( params.size() > 0 ) {
					
					Object arParams = params.get( 0 );
					if( arParams instanceof LuaTable ) ((ARRendererView)data[0]).hostCloudAnchor( (LuaTable)arParams );
					else throw new LuaError("Invalid number of arguments or invalid type of arguments to arRenderer.hostCloudAnchor method", 100);
				}
				else throw new LuaError("Invalid number of arguments or invalid type of arguments to arRenderer.hostCloudAnchor method", 100);
			}
			else throw new LuaError("Invalid number of arguments or invalid type of arguments to arRenderer.hostCloudAnchor method", 100);
		}
		else if( "resolveCloudAnchor".equals( methodName ) ) {
			
			// Validation is identical to hostCloudAnchor; only the view method called differs.
			if( data.length >= 2 && data[1] instanceof LuaTable ) {
				
				Vector params = ((LuaTable)data[1]).list;
				if( params.size() > 0 ) {
					
					Object arParams = params.get( 0 );
					if( arParams instanceof LuaTable ) ((ARRendererView)data[0]).resolveCloudAnchor( (LuaTable)arParams );
					else throw new LuaError("Invalid number of arguments or invalid type of arguments to arRenderer.resolveCloudAnchor method", 100);
				}
				else throw new LuaError("Invalid number of arguments or invalid type of arguments to arRenderer.resolveCloudAnchor method", 100);
			}
			else throw new LuaError("Invalid number of arguments or invalid type of arguments to arRenderer.resolveCloudAnchor method", 100);
		}
		
		// Reached after every successful call and also for any unrecognised method name, which
		// therefore produces no error.
		return null;
	}
	
	/*	Private Data	*/
	private static String[] methodNames = new String[] {
		
		"add",
		"remove",
		"startRendering",
		"stopRendering",
		"startARImageDetection",
		"stopARImageDetection",
		"hostCloudAnchor",
		"resolveCloudAnchor"
	};
}
