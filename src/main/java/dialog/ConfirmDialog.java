/*
 * An AlertDialog with the message and two buttons, leave and stay, set up in the constructor; each
 * press is forwarded to the Listener given through setListener.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import launcher.launcher.note.R;

/**
 * Asks whether to leave while a picked icon shape is not applied.
 */
public class ConfirmDialog extends AlertDialog {
    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private Listener listener;

    public ConfirmDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.icon_shape_not_applied));
        // The listener is read only when a button is pressed, so setListener must run before the
        // dialog is shown; with none set, a press throws NullPointerException.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.leave), (dialog, which) -> listener.onConfirm());
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.stay), (dialog, which) -> listener.onCancel());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
