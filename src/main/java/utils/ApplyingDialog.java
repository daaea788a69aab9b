package utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import launcher.launcher.note.R;

/**
 * Shown while a theme is applied. It can't be cancelled with Back: the finish broadcast closes it.
 */
public class ApplyingDialog extends Dialog {
    public ApplyingDialog(Context context, int style, int layout) {
        super(context, style);
        setContentView(layout);
        setCancelable(false);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.applying_message)).setText(message);
    }
}
