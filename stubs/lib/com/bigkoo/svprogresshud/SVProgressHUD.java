/*
 * Stand-in for the SVProgressHUD library (not served by a registry here): a small dialog that
 * shows the status text. Success and error statuses dismiss themselves after a short while.
 * Only the members that the app calls.
 */
package com.bigkoo.svprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.bigkoo.svprogresshud.listener.OnDismissListener;

public class SVProgressHUD {

    /** Whether the HUD blocks the screen; the stand-in's dialog looks the same either way. */
    public enum SVProgressHUDMaskType {
        /**
         * The library has further mask types; this stub has only None.
         */
        None
    }

    private static final long AUTO_DISMISS_MS = 1500;

    private final Dialog dialog;
    private final TextView statusView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnDismissListener onDismissListener;

    public SVProgressHUD(Context context) {
        dialog = new Dialog(context);
        statusView = new TextView(context);
        statusView.setId(android.R.id.message);
        statusView.setPadding(48, 48, 48, 48);
        dialog.setContentView(statusView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(SVProgressHUD.this);
                }
            }
        });
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        handler.removeCallbacks(autoDismiss);
        dialog.dismiss();
    }

    public void setText(String status) {
        statusView.setText(status);
    }

    public void showWithStatus(String status) {
        handler.removeCallbacks(autoDismiss);
        setText(status);
        dialog.show();
    }

    public void showSuccessWithStatus(String status) {
        showWithStatus(status);
        handler.postDelayed(autoDismiss, AUTO_DISMISS_MS);
    }

    /**
     * Shows just like success here, with no error image, unlike the library.
     */
    public void showErrorWithStatus(String status) {
        showSuccessWithStatus(status);
    }

    public void showErrorWithStatus(String status, SVProgressHUDMaskType maskType) {
        showErrorWithStatus(status);
    }

    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
}
