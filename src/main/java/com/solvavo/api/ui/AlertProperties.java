package com.solvavo.api.ui;

/**
 * The keys of an alert's definition table.
 */
public final class AlertProperties {
    public static final String MESSAGE = "message";
    public static final String ALERT_TYPE = "alertType";

    private AlertProperties() {
    }
}
