/*
 * Every public call is wrapped by runOnMain, and each dialog shown goes through show or
 * showProgress, which close the stored dialog before opening the next. The static field dialog is
 * the only shared state: it is set when a dialog opens and cleared by closeDialog or by a button
 * click on that same dialog. Resource ids are turned into text on the calling thread, before any
 * switch to the main thread.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.mivitra.taxidriver.R;

/**
 * Toasts, messages, confirmations and the progress spinner. One message is shown at a time: a new
 * one replaces the one on screen, and closeMessage closes it. Every call may come from any thread;
 * the work runs on the main thread.
 */
public class Messages {

    /**
     * A button callback with no arguments, used so callers need not see the dialog or which button
     * was pressed.
     */
    public interface Listener {
        void onClick();
    }

    /**
     * Bound to the main looper, so anything posted here runs on the main thread whatever thread
     * posts it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one message or spinner on screen, or null; it is only read or written on the main
     * thread.
     */
    private static Dialog dialog;

    private static void runOnMain(Runnable runnable) {
        // On the main thread the work runs at once; from any other thread it is posted and runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public static AlertDialog.Builder getBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static void showToast(Context context, int message, boolean isLong) {
        // The string is looked up here, on the calling thread, and only the text is passed to the
        // main thread.
        showToast(context, context.getString(message), isLong);
    }

    public static void showToast(final Context context, final String message, final boolean isLong) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showMessage(Context context, int message) {
        showMessage(context, context.getString(message), null);
    }

    public static void showMessage(Context context, String message) {
        showMessage(context, message, null);
    }

    public static void showMessage(Context context, int message, Listener listener) {
        showMessage(context, context.getString(message), listener);
    }

    public static void showMessage(final Context context, final String message, final Listener listener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Showing the new message closes whatever dialog was on screen.
                show(context, getBuilder(context).setMessage(message)
                        .setPositiveButton(android.R.string.ok, click(listener)));
            }
        });
    }

    public static void showMessageConfirm(Context context, int message, Listener yesListener) {
        // Cancel does nothing beyond closing; Yes runs yesListener.
        showMessageConfirm(context, message, R.string.cancel, R.string.yes, null, yesListener);
    }

    public static void showMessageConfirm(final Context context, final int message, final int negative,
                                          final int positive, final Listener negativeListener,
                                          final Listener positiveListener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                show(context, getBuilder(context).setMessage(message)
                        .setNegativeButton(negative, click(negativeListener))
                        .setPositiveButton(positive, click(positiveListener)));
            }
        });
    }

    public static void showMessageConfirm(final Context context, final View view, final int negative,
                                          final int positive, final Listener positiveListener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The view is shown as the body of the dialog, and the negative button only closes
                // it.
                show(context, getBuilder(context).setView(view)
                        .setNegativeButton(negative, click(null))
                        .setPositiveButton(positive, click(positiveListener)));
            }
        });
    }

    public static void showProgress(Context context) {
        // 0 is taken as no message, so the spinner is shown without text.
        showProgress(context, 0);
    }

    public static void showProgress(final Context context, final int message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no spinner, and the dialog already on screen stays
                // open.
                if (!canShow(context)) {
                    return;
                }
                closeDialog();
                ProgressDialog progress = new ProgressDialog(context);
                if (message != 0) {
                    progress.setMessage(context.getString(message));
                }
                // The user cannot dismiss it with back; it stays until closeMessage or until
                // another message replaces it.
                progress.setCancelable(false);
                progress.show();
                dialog = progress;
            }
        });
    }

    public static void showGPSRequire(final Context context) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                show(context, getBuilder(context).setMessage(R.string.gps_require)
                        .setPositiveButton(android.R.string.ok, click(new Listener() {
                            @Override
                            public void onClick() {
                                // Opens the system location settings screen once the user accepts.
                                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })));
            }
        });
    }

    public static void closeMessage() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                closeDialog();
            }
        });
    }

    private static DialogInterface.OnClickListener click(final Listener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface shown, int which) {
                // The field is cleared only if it still holds this dialog, so a click on an older
                // dialog never loses track of a newer one.
                if (dialog == shown) {
                    dialog = null;
                }
                if (listener != null) {
                    listener.onClick();
                }
            }
        };
    }

    private static boolean canShow(Context context) {
        // Any other Context, such as an application context, always passes this check.
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }

    private static void show(Context context, AlertDialog.Builder builder) {
        if (!canShow(context)) {
            return;
        }
        closeDialog();
        // Every message is non-cancelable, so it closes only through its buttons, closeMessage or
        // a replacing message.
        dialog = builder.setCancelable(false).show();
    }

    private static void closeDialog() {
        if (dialog != null) {
            try {
                // Errors from dismissing are ignored, so closing can always go on to clear the
                // field.
                dialog.dismiss();
            } catch (Exception e) {
                // the window of a finished activity is already gone
            }
            // The field is cleared even when dismissing failed, so the next dialog never tries to
            // close this one again.
            dialog = null;
        }
    }
}
