package com.solvavo.api.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvavo.android.KonyMain;

import app.imaging.WidgetContainer;

/**
 * The activity's UI state: the form shown as its content view, between the app-level widgets.
 * Used on the main thread.
 */
public final class UiStateManager {
    private static UiStateManager instance;
    private WidgetContainer currentForm;

    /** The manager, or null before the app has a context. */
    public static synchronized UiStateManager getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new UiStateManager();
        }
        return instance;
    }

    public WidgetContainer getCurrentForm() {
        return currentForm;
    }

    /** Makes the form, with the type one widget above it and the type two widget below, the content view. */
    public void show(WidgetContainer form) {
        KonyMain activity = KonyMain.getActivityContext();
        cleanup();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        add(content, KonyMain.typeOneAppLevelWidget, 0);
        add(content, form, 1);
        add(content, KonyMain.typeTwoAppLevelWidget, 0);
        activity.setContentView(content);
        currentForm = form;
    }

    private static void add(LinearLayout content, WidgetContainer container, float weight) {
        if (container != null) {
            View view = detach(container);
            content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    weight == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, weight));
        }
    }

    /** Takes the container's view out of its parent. */
    public static View detach(WidgetContainer container) {
        View view = container.getWidget();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    /** Lays out and redraws the shown form. */
    public void refresh() {
        if (currentForm != null) {
            currentForm.getWidget().requestLayout();
            currentForm.getWidget().invalidate();
        }
    }

    /** Takes the shown form and the app-level widgets off the screen. */
    public void cleanup() {
        for (WidgetContainer c : new WidgetContainer[]{currentForm, KonyMain.typeOneAppLevelWidget, KonyMain.typeTwoAppLevelWidget}) {
            if (c != null) {
                detach(c);
            }
        }
        currentForm = null;
    }

    /** Gives the activity an empty content view, ready for the next form. */
    public void reinitialize() {
        KonyMain.getActivityContext().setContentView(new FrameLayout(KonyMain.getActivityContext()));
    }
}
