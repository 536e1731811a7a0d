package com.solvavo.api.ui;

/**
 * A widget that scripts hold; it describes itself by its properties.
 */
public interface LuaWidget {
    String getPropertiesInfo();
}
