package com.welrovan.theme.store;

/**
 * Posted once the content is laid out: from then on the preview follows each layout pass.
 */
public class InitPreviewRunnable implements Runnable {
    private final ThemeApplyActivity activity;

    public InitPreviewRunnable(ThemeApplyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.layoutReady = true;
        activity.onGlobalLayout();
    }
}
