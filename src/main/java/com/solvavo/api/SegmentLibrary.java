/*
 * Exposes SegmentView operations to scripts under the namespace "segui" by method name. A call by
 * name goes to dispatchMethod: directly when already on the UI thread, otherwise wrapped in a
 * SegmentDispatchTask inside a BlockingRunnable that is posted to the main looper, with the caller
 * waiting for it to finish. The value travels back through the shared lastResult field, which
 * dispatchMethod clears and then fills only for methods that return something. Each branch checks
 * argument count and types, converts script numbers to ints and calls the matching view method.
 * Calls by numeric index are not routed.
 */
package com.solvavo.api;

import android.os.Handler;
import android.os.Looper;

import com.solvavo.api.ui.BlockingRunnable;
import com.solvavo.libintf.Library;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.Objects;
import java.util.Vector;

import app.imaging.SegmentView;

final class SegmentLibrary
  implements Library
{
  /**
   * Result of the latest dispatchMethod call; on the off-thread path it is written on the UI
   * thread by SegmentDispatchTask and read back by execute after the wait.
   */
  Object[] lastResult = null;
  
  @Override
  public final Object[] execute(int methodIndex, Object[] args)
  {
    // Index-based calls reach no method; every index yields an empty array rather than null.
    return new Object[0];
  }
  
  @Override
  public final Object[] execute(String methodName, Object[] args)
  {
    // On the UI thread the call runs inline, since posting to the main looper and then waiting
    // would block the very thread that has to run the task.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      return dispatchMethod(methodName, args);
    }
    // Run the call on the UI thread and block until it has finished
    BlockingRunnable blockingTask = new BlockingRunnable(new SegmentDispatchTask(this, methodName, args));
    // The Handler is bound to the main looper, so the task runs on the UI thread after any
    // messages already queued there.
    new Handler(Looper.getMainLooper()).post(blockingTask);
    blockingTask.waitForCompletion();
    // A void method leaves lastResult null and this returns null; a value method returns its
    // one-element array.
    if (lastResult != null) {
      return lastResult;
    }
    return null;
  }
  
  /**
   * Rules shared by all branches: the view comes first, and script numbers arrive as Double and
   * are truncated to int (2.9 becomes 2, -0.5 becomes 0). Argument errors throw LuaError code
   * 11001. Every branch returns lastResult, which is cleared first; only value-returning methods
   * assign it here.
   */
  final Object[] dispatchMethod(String methodName, Object[] args)
  {
    // Cleared so that a void method never hands back the value of an earlier call.
    lastResult = null;
    // Objects.equals compares content, so the branches match the name whether or not the interned
    // copy is the same object.
    String str = methodName.intern();
    if (Objects.equals(str, "addAll"))
    {
      if ((args == null) || (args.length < 2)) {
        throw new LuaError("Invalid number of arguments to Segment addAll() method", 11001);
      }
      if ((!(args[0] instanceof SegmentView)) || (!(args[1] instanceof LuaTable))) {
        throw new LuaError("Invalid type of arguments to Segment addAll() method", 11001);
      }
      // Config is taken only when there are exactly three arguments; with four or more it is null.
      Object config = args.length == 3 ? args[2] : null;
      ((SegmentView)args[0]).addAll((LuaTable)args[1], config);
    }
    else if (Objects.equals(str, "addDataAt"))
    {
      if ((args == null) || (args.length < 3)) {
        throw new LuaError("Invalid number of arguments to Segment addDataAt method", 11001);
      }
      if (!(args[0] instanceof SegmentView)) {
        throw new LuaError("Invalid type of arguments to Segment addDataAt method", 11001);
      }
      // Exactly three arguments use the flat form (table, row); four or more use the sectioned
      // form (table, row, section).
      if (args.length == 3)
      {
        if ((!(args[1] instanceof LuaTable)) || (!(args[2] instanceof Double))) {
          throw new LuaError("Invalid type of arguments to Segment addDataAt method", 11001);
        }
        ((SegmentView)args[0]).addDataAt((LuaTable)args[1], (int)((Double)args[2]).doubleValue());
      }
      else
      {
        if ((!(args[1] instanceof LuaTable)) || (!(args[2] instanceof Double)) || (!(args[3] instanceof Double))) {
          throw new LuaError("Invalid type of arguments to Segment addDataAt method", 11001);
        }
        // Config is taken only at exactly five arguments; with four it is null.
        Object config = args.length == 5 ? args[4] : null;
        SegmentView segment = (SegmentView)args[0];
        // The row comes before the section in the arguments, so {view, t, 2.0, 1.0} inserts at row
        // 2 of section 1.
        int rowIndex = (int)((Double)args[2]).doubleValue();
        int sectionIndex = (int)((Double)args[3]).doubleValue();
        segment.addDataAtInSection((LuaTable)args[1], rowIndex, sectionIndex, config);
      }
    }
    else if (Objects.equals(str, "setData"))
    {
      if ((args == null) || (args.length < 2)) {
        throw new LuaError("Invalid number of arguments to Segment setData() method", 11001);
      }
      if ((!(args[0] instanceof SegmentView)) || (!(args[1] instanceof LuaTable))) {
        throw new LuaError("Invalid type of arguments to Segment setData() method", 11001);
      }
      Object config = args.length == 3 ? args[2] : null;
      ((SegmentView)args[0]).setData((LuaTable)args[1], config);
    }
    else if (Objects.equals(str, "setDataAt"))
    {
      if ((args == null) || (args.length < 3)) {
        throw new LuaError("Invalid number of arguments to Segment setDataAt() method", 11001);
      }
      if (!(args[0] instanceof SegmentView)) {
        throw new LuaError("Invalid type of arguments to Segment setDataAt  method", 11001);
      }
      // Same split as addDataAt: three arguments for a flat row, four or more for row then
      // section.
      if (args.length == 3)
      {
        if ((!(args[1] instanceof LuaTable)) || (!(args[2] instanceof Double))) {
          throw new LuaError("Invalid type of arguments to Segment setDataAt method", 11001);
        }
        ((SegmentView)args[0]).setDataAt((LuaTable)args[1], (int)((Double)args[2]).doubleValue());
      }
      else
      {
        if ((!(args[1] instanceof LuaTable)) || (!(args[2] instanceof Double)) || (!(args[3] instanceof Double))) {
          throw new LuaError("Invalid type of arguments to Segment setDataAt  method", 11001);
        }
        // As in addDataAt, args[2] is the row and args[3] the section, and config is passed only
        // when there are exactly five arguments.
        Object config = args.length == 5 ? args[4] : null;
        ((SegmentView)args[0]).setDataAtInSection((LuaTable)args[1], (int)((Double)args[2]).doubleValue(), (int)((Double)args[3]).doubleValue(), config);
      }
    }
    else if (Objects.equals(str, "removeAll"))
    {
      // Only the view is required; a second argument becomes config only when there are exactly
      // two.
      if ((args == null) || (args.length <= 0)) {
        throw new LuaError("Invalid number of arguments to Segment removeAll() method", 11001);
      }
      if (!(args[0] instanceof SegmentView)) {
        throw new LuaError("Invalid type of arguments to Segment removeAll() method", 11001);
      }
      Object config = args.length == 2 ? args[1] : null;
      ((SegmentView)args[0]).removeAll(config);
    }
    else if (Objects.equals(str, "removeAt"))
    {
      if ((args == null) || (args.length < 2)) {
        throw new LuaError("Invalid number of arguments to Segment removeAt() method", 11001);
      }
      if (!(args[0] instanceof SegmentView)) {
        throw new LuaError("Invalid type of arguments to Segment removeAt() method", 11001);
      }
      // Two arguments remove a flat row; three or more pass two indices, with config only at
      // exactly four.
      if (args.length == 2)
      {
        if (!(args[1] instanceof Double)) {
          throw new LuaError("Invalid type of arguments to Segment removeAt() method", 11001);
        }
        ((SegmentView)args[0]).removeAt((int)((Double)args[1]).doubleValue());
      }
      else
      {
        if ((!(args[1] instanceof Double)) || (!(args[2] instanceof Double))) {
          throw new LuaError("Invalid type of arguments to Segment removeAt() method", 11001);
        }
        // intValue truncates the same way as the casts in other branches, so 1.7 becomes 1.
        Object config = args.length == 4 ? args[3] : null;
        ((SegmentView)args[0]).removeAtInSection(((Double)args[1]).intValue(), ((Double)args[2]).intValue(), config);
      }
    }
    else if (Objects.equals(str, "addSectionAt"))
    {
      if ((args == null) || (args.length < 3)) {
        throw new LuaError("Invalid number of arguments to Segment addSectionAt method", 11001);
      }
      if ((!(args[0] instanceof SegmentView)) || (!(args[1] instanceof LuaTable)) || (!(args[2] instanceof Double))) {
        throw new LuaError("Invalid type of arguments to Segment addSectionAt method", 11001);
      }
      // args[2] is the section position; config is passed only with exactly four arguments.
      Object config = args.length == 4 ? args[3] : null;
      ((SegmentView)args[0]).addSectionAt((LuaTable)args[1], (int)((Double)args[2]).doubleValue(), config);
    }
    else if (Objects.equals(str, "removeSectionAt"))
    {
      if ((args == null) || (args.length < 2)) {
        throw new LuaError("Invalid number of arguments to Segment removeSectionAt method", 11001);
      }
      if ((!(args[0] instanceof SegmentView)) || (!(args[1] instanceof Double))) {
        throw new LuaError("Invalid type of arguments to Segment removeSectionAt method", 11001);
      }
      // Config is passed only with exactly three arguments.
      Object config = args.length == 3 ? args[2] : null;
      ((SegmentView)args[0]).removeSectionAt((int)((Double)args[1]).doubleValue(), config);
    }
    else if (Objects.equals(str, "setSectionAt"))
    {
      if ((args == null) || (args.length < 3)) {
        throw new LuaError("Invalid number of arguments to Segment setSectionAt method", 11001);
      }
      if ((!(args[0] instanceof SegmentView)) || (!(args[1] instanceof LuaTable)) || (!(args[2] instanceof Double))) {
        throw new LuaError("Invalid type of arguments to Segment.setSectionAt method", 11001);
      }
      // Config is passed only with exactly four arguments.
      Object config = args.length == 4 ? args[3] : null;
      ((SegmentView)args[0]).setSectionAt((LuaTable)args[1], (int)((Double)args[2]).doubleValue(), config);
    }
    else if (Objects.equals(str, "removeRowsInRange"))
    {
      if ((args == null) || (args.length < 2)) {
        throw new LuaError("Invalid number of arguments to Segment removeRowsInRange method", 11001);
      }
      if ((!(args[0] instanceof SegmentView)) || (!(args[1] instanceof Double))) {
        throw new LuaError("Invalid type of arguments to Segment removeRowsInRange method", 11001);
      }
      // The whole argument array, view included, goes to the view, so any arguments after the
      // first index are read there; only the view and that first index are checked here.
      Object result = ((SegmentView)args[0]).removeRowsInRange(args);
      // Wrapped in a one-element array so that execute returns it as a single script result.
      lastResult = new Object[] { result };
    }
    else if (Objects.equals(str, "getFirstVisibleRow"))
    {
      // There is no count check, so a null or empty array throws on indexing. A non-view first
      // argument returns null.
      if ((args[0] instanceof SegmentView))
      {
        Object result = ((SegmentView)args[0]).getFirstVisibleRow();
        lastResult = new Object[] { result };
      }
    }
    else if (Objects.equals(str, "getLastVisibleRow"))
    {
      // Same rules as getFirstVisibleRow: no count check, and a non-view first argument returns
      // null.
      if ((args[0] instanceof SegmentView))
      {
        Object result = ((SegmentView)args[0]).getLastVisibleRow();
        lastResult = new Object[] { result };
      }
    }
    else if (Objects.equals(str, "setAnimations"))
    {
      // The full argument array, view included, is passed on; a non-view first argument does
      // nothing and returns null.
      if ((args[0] instanceof SegmentView)) {
        ((SegmentView)args[0]).setAnimations(args);
      }
    }
    else if (Objects.equals(str, "animateRows"))
    {
      if ((args[0] instanceof SegmentView)) {
        ((SegmentView)args[0]).animateRows(args);
      }
    }
    else if (Objects.equals(str, "resetSwipeMove"))
    {
      // The second and third arguments go to the view without type checks, the view itself is cast
      // directly, and arguments past the third are ignored.
      if ((args == null) || (args.length < 3)) {
        throw new LuaError("Invalid number of arguments to Segment resetSwipeMove() method", 11001);
      }
      ((SegmentView)args[0]).resetSwipeMove(args[1], args[2]);
    }
    else if (Objects.equals(str, "searchText"))
    {
      // Exactly three arguments are required; the two tables are type-checked while the view in
      // args[0] is cast directly.
      if ((args == null) || (args.length != 3)) {
        throw new LuaError("Invalid number of arguments to Segment searchText() method", 11001);
      }
      if ((!(args[1] instanceof LuaTable)) || (!(args[2] instanceof LuaTable))) {
        throw new LuaError("Invalid type of arguments to Segment searchText() method", 11001);
      }
      Object result = ((SegmentView)args[0]).searchText((LuaTable)args[1], (LuaTable)args[2]);
      lastResult = new Object[] { result };
    }
    else if (Objects.equals(str, "clearSearch"))
    {
      ((SegmentView)args[0]).clearSearch();
    }
    else if (Objects.equals(str, "getUpdatedSearchResults"))
    {
      // The view is taken from args[0] without count or type checks, and the result is wrapped
      // like the other getters.
      Object result = ((SegmentView)args[0]).getUpdatedSearchResults();
      lastResult = new Object[] { result };
    }
    else if (Objects.equals(str, "getrowbyIndex"))
    {
      // Only exactly two arguments with a table second are handled. Anything else returns
      // null.
      if (args.length == 2) {
        if ((args[1] instanceof LuaTable))
        {
          // One index is a row in section 0; two indices are section and row
          Vector list = ((LuaTable)args[1]).list;
          int rowIndex;
          int sectionIndex;
          if (list.size() == 1)
          {
            // A table of {3} gives section 0, row 3.
            rowIndex = ((Double)list.get(0)).intValue();
            sectionIndex = 0;
          }
          else if (list.size() == 2)
          {
            // A table of {1, 4} gives section 1, row 4.
            sectionIndex = ((Double)list.get(0)).intValue();
            rowIndex = ((Double)list.get(1)).intValue();
          }
          else
          {
            // Any other list size, such as empty or three entries, asks the view for row -1 of
            // section 0.
            rowIndex = -1;
            sectionIndex = 0;
          }
          Object result = ((SegmentView)args[0]).getRowByIndex(sectionIndex, rowIndex);
          lastResult = new Object[] { result };
        }
      }
    }
    // Void methods, unmatched names and the skipped cases above all return null.
    return lastResult;
  }
  
  @Override
  public final String getNameSpace()
  {
    // Scripts reach the methods listed by getMethods through this namespace.
    return "segui";
  }
  
  @Override
  public final String[] getMethods()
  {
    // Every name here must match a branch string in dispatchMethod exactly, including the case of
    // "getrowbyIndex". A name with no branch returns null.
    return new String[] { "addAll", "addDataAt", "setData", "setDataAt", "removeAll", "removeAt", "addSectionAt", "removeSectionAt", "setSectionAt", "removeRowsInRange", "getFirstVisibleRow", "getLastVisibleRow", "setAnimations", "animateRows", "resetSwipeMove", "searchText", "clearSearch", "getUpdatedSearchResults", "getrowbyIndex" };
  }
}
