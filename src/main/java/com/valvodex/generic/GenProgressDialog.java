package com.valvodex.generic;

import android.app.ProgressDialog;
import android.content.Context;

/** Horizontal progress dialog (max, message, progress) of the restore screen. */
@SuppressWarnings("deprecation")
public class GenProgressDialog extends ProgressDialog {

    public GenProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setCancelable(false);
    }

    /** The caller drops the dialog after hiding it, so its window is removed. */
    @Override
    public void hide() {
        dismiss();
    }
}
