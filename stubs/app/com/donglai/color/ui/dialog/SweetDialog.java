package com.donglai.color.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the SweetDialog library, which can't be had here: a plain AlertDialog with the
 * text, a confirm button that calls the listener and, when asked, a cancel button.
 */
public class SweetDialog extends AlertDialog {

    private OnSweetClickListener confirmClickListener;

    public interface OnSweetClickListener {
        void onClick(SweetDialog sweetDialog);
    }

    public SweetDialog(Context context) {
        super(context);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmClickListener != null) {
                    confirmClickListener.onClick(SweetDialog.this);
                }
            }
        });
    }

    public void setContentText(String text) {
        setMessage(text);
    }

    public void showCancelButton(boolean show) {
        setButton(BUTTON_NEGATIVE, show ? getContext().getString(android.R.string.cancel) : null, (OnClickListener) null);
    }

    public void setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
    }
}
