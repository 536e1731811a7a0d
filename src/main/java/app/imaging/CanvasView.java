package app.imaging;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.solvavo.api.ui.LuaWidget;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The peer of voltmx.ui.Canvas: shapes keyed by id, drawn in order. A shape is a table with "id",
 * "shapeType" ("line", "rect" or "circle"), "points" ([[x, y], ...]), and optionally "radius" and
 * "color" ("#rrggbb").
 */
public class CanvasView extends LuaWidget {
    private final Map<String, LuaTable> shapes = new LinkedHashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CanvasView(LuaTable properties) {
        super(properties);
        paint.setStrokeWidth(2);
    }

    @Override
    protected View createView(Context context) {
        return new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawShapes(canvas);
            }
        };
    }

    private void invalidate() {
        getWidget().postInvalidate();
    }

    /** Each entry of the list is a shape; a shape without an id or points raises an error. */
    public void addShapes(LuaTable shapesData) {
        for (Object item : shapesData.list) {
            LuaTable shape = checked(item);
            shapes.put((String) shape.getTable("id"), shape);
        }
        invalidate();
    }

    /** Replaces the properties given for each shape that is there by its id. */
    public void updateShapes(LuaTable shapesData) {
        for (Object item : shapesData.list) {
            LuaTable update = (LuaTable) item;
            LuaTable shape = shapes.get(String.valueOf(update.getTable("id")));
            if (shape != null) {
                shape.map.putAll(update.map);
            }
        }
        invalidate();
    }

    /** The list holds shape ids or shapes. */
    public void removeShapes(LuaTable shapesData) {
        for (Object item : shapesData.list) {
            shapes.remove(String.valueOf(item instanceof LuaTable ? ((LuaTable) item).getTable("id") : item));
        }
        invalidate();
    }

    public void clear() {
        shapes.clear();
        invalidate();
    }

    private static LuaTable checked(Object item) {
        if (!(item instanceof LuaTable) || !(((LuaTable) item).getTable("id") instanceof String)
                || !(((LuaTable) item).getTable("points") instanceof LuaTable)) {
            throw new LuaError("Each shape needs an id and points", 6001);
        }
        return (LuaTable) item;
    }

    private static float coordinate(LuaTable points, int index, int axis) {
        return ((Double) ((LuaTable) points.list.get(index)).list.get(axis)).floatValue();
    }

    private void drawShapes(Canvas canvas) {
        for (LuaTable shape : shapes.values()) {
            Object color = shape.getTable("color");
            paint.setColor(color instanceof String ? Color.parseColor((String) color) : Color.BLACK);
            LuaTable points = (LuaTable) shape.getTable("points");
            String type = String.valueOf(shape.getTable("shapeType"));
            if (points.list.isEmpty()) {
                continue;
            }
            if ("circle".equals(type)) {
                Object radius = shape.getTable("radius");
                canvas.drawCircle(coordinate(points, 0, 0), coordinate(points, 0, 1),
                        radius instanceof Double ? ((Double) radius).floatValue() : 1f, paint);
            } else if ("rect".equals(type) && points.list.size() > 1) {
                canvas.drawRect(coordinate(points, 0, 0), coordinate(points, 0, 1),
                        coordinate(points, 1, 0), coordinate(points, 1, 1), paint);
            } else {
                for (int i = 1; i < points.list.size(); i++) {
                    canvas.drawLine(coordinate(points, i - 1, 0), coordinate(points, i - 1, 1),
                            coordinate(points, i, 0), coordinate(points, i, 1), paint);
                }
            }
        }
    }
}
