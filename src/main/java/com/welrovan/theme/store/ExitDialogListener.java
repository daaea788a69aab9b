package com.welrovan.theme.store;

import dialog.ConfirmDialog;

/**
 * Leaves the screen when the user confirms; stays when the user cancels.
 */
public class ExitDialogListener implements ConfirmDialog.Listener {
    private final ThemeApplyActivity activity;
    private final ConfirmDialog dialog;

    public ExitDialogListener(ThemeApplyActivity activity, ConfirmDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        dialog.dismiss();
        activity.finish();
    }

    @Override
    public void onCancel() {
        dialog.dismiss();
    }
}
