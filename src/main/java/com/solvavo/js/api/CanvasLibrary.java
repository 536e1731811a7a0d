/*
 * Validates script calls for a canvas and forwards them to the CanvasView in the first argument.
 * addShapes, updateShapes and removeShapes need the view plus a LuaTable of shape data and accept
 * extra trailing arguments; clear needs exactly the view. A mismatched count or type raises
 * LuaError 11001. addShapes rewraps any LuaError from the view as code 6001 with the original
 * message, while the other calls let view errors pass unchanged.
 */
package com.solvavo.js.api;

import com.solvavo.libintf.JSLibrary;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.Objects;

import app.imaging.CanvasView;

public final class CanvasLibrary extends JSLibrary {
	
	@Override
	public final String getNameSpace() { return "voltmx.ui.Canvas"; }
	
	/*Expected params will be 
	 * 
	 * args[0]: canvas instance object
	 * args[1]: LuaTable with the shapes data
	 */
	@Override
	public final Object[ ] execute( String methodName, Object[] args ) {
		
		methodName = methodName.intern();
		if( Objects.equals(methodName, "addShapes") ) {
			
			// Both a null array and fewer than two arguments give the count error; type errors are
			// reported separately below.
			if( args != null && args.length >= 2 ) {
				
				Object arg1 = args[0];
				if( arg1 instanceof CanvasView ) {
					
					Object arg2 = args[1];
					if( arg2 instanceof LuaTable ) {
						
						// Scripts therefore see Invalid shapesData with code 6001 for bad shape
						// content, keeping the view's message as detail.
						try { ((CanvasView)arg1).addShapes( (LuaTable)arg2 ); }
						catch( LuaError err ) {
							
							throw new LuaError( 6001, "Invalid shapesData", err.getMessage() );
						}
					}
					else throw new LuaError("Invalid type of arguments to Canvas addShapes() method", 11001);
				}
				else throw new LuaError("Invalid type of arguments to Canvas addShapes() method", 11001);
			}
			else throw new LuaError("Invalid number of arguments to Canvas addShapes() method", 11001);
		}
		else if( Objects.equals(methodName, "updateShapes") ) {
			
			if( args != null && args.length >= 2 ) {
				
				Object arg1 = args[0];
				if( arg1 instanceof CanvasView ) {
					
					Object arg2 = args[1];
					// Errors thrown by updateShapes are not converted, so they reach the script
					// with the view's own code.
					if( arg2 instanceof LuaTable )
						((CanvasView)arg1).updateShapes( (LuaTable)arg2 );
					else throw new LuaError("Invalid type of arguments to Canvas updateShapes() method", 11001);
				}
				else throw new LuaError("Invalid type of arguments to Canvas updateShapes() method", 11001);
			}
			else throw new LuaError("Invalid number of arguments to Canvas updateShapes() method", 11001);
		}
		else if( Objects.equals(methodName, "removeShapes") ) {
			
			if( args != null && args.length >= 2 ) {
				
				Object arg1 = args[0];
				if( arg1 instanceof CanvasView ) {
					
					Object arg2 = args[1];
					if( arg2 instanceof LuaTable )
						((CanvasView)arg1).removeShapes( (LuaTable)arg2 );
					else throw new LuaError("Invalid type of arguments to Canvas removeShapes() method", 11001);
				}
				else throw new LuaError("Invalid type of arguments to Canvas removeShapes() method", 11001);
			}
			else throw new LuaError("Invalid number of arguments to Canvas removeShapes() method", 11001);
		}
		else if( Objects.equals(methodName, "clear") ) {
			
			// clear is the only call that rejects extra arguments: the array length must be
			// exactly one.
			if( args != null && args.length == 1 ) {
				
				Object arg1 = args[0];
				if( arg1 instanceof CanvasView ) ((CanvasView)arg1).clear();
				else throw new LuaError("Invalid type of arguments to Canvas clear() method", 11001);
			}
			else throw new LuaError("Invalid number of arguments to Canvas clear() method", 11001);
		}
		
		// Unknown method names also end here, with no effect and no error.
		return null;
	}
	
	private Object[] pendingData = null;
}
