/*
 * Handles a click on the icon shape button: it marks the activity's icon as changed, then starts
 * the app's own shape picker for a result.
 */
package com.welrovan.theme.store;

import android.content.Intent;
import android.view.View;

/**
 * Opens the launcher's icon shape picker; ThemeApplyActivity.onActivityResult takes its answer.
 */
public class ChangeIconShapeListener implements View.OnClickListener {
    private final ThemeApplyActivity activity;

    public ChangeIconShapeListener(ThemeApplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.iconChanged = true;

        // The action is built from the app's package name, and setPackage keeps the intent inside
        // that package, so only this app's picker can answer.
        Intent intent = new Intent(activity.getPackageName() + ".ACTION_CHANGE_ICON_SHAPE");
        intent.setPackage(activity.getPackageName());
        activity.startActivityForResult(intent, 414);
    }
}
