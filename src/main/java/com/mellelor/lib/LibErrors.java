/*
 * Shows error feedback in three forms: dialogs tied to an Activity, an ActAlertDialog activity
 * started from the app context, and a Snackbar on a given View (or a Toast when no View is given).
 * getErrorText turns integer codes into text. String messages are first tried as an integer code;
 * otherwise describeVolleyError maps Volley error class names to readable text. Static state is
 * shared across all calls: one tracked Toast and one Snackbar, each dismissed before the next
 * appears, and a dialogShown flag that stops the billing dialogs from stacking. Server code 506 is
 * thrown as UserFiredException rather than shown on the checked path. Many public methods are
 * plain aliases of dispatchError or dispatchErrorMessage.
 */
package com.mellelor.lib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.activity.ActAlertDialog;
import com.mellelor.exception.UserFiredException;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsHttpHelper;
import com.mellelor.utils.UtilsStatic;
import com.google.android.material.snackbar.Snackbar;

public abstract class LibErrors {


    /**
     * Only the most recent Toast from this class is kept, so it can be cancelled before the next
     * one shows and long toasts do not queue one after another.
     */
    private static Toast toast;
    /**
     * Snackbars follow the same single-slot rule: each new one dismisses the previous one.
     */
    private static Snackbar snackbar;
    /**
     * Guards the owner billing dialogs for codes 5000–5002 against stacking. It is set after
     * show() and cleared by the cancel or dismiss listener, by a build failure, or by reset(). All
     * three codes share this one flag, so an open 5000 dialog also blocks 5002.
     */
    private static boolean dialogShown = false;


    /**
     * Показать ошибку пользователю в виде Dialog.
     */
    public static void showErrorByCode(final Activity activity, int code) {
        // Only the owner role with a real Activity gets the billing dialogs. A null activity or
        // any other role gets the generic dialog carrying getErrorText(code).
        if (activity == null || !UtilsStatic.isOwner()) {
            showErrorDialog(activity, App.getLocalizedContext().getString(R.string.toast_error), code);
        } else {
            switch (code) {
                // 5000 and 5001 build the same payment dialog, and confirming opens the billing
                // URL. A call while any billing dialog is up returns at once.
                case 5000:
                    if (dialogShown) return;
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.er_payment);
                        builder.setMessage(R.string.msg_payment_error);
                        builder.setPositiveButton(R.string.btn_dlg_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UtilsStatic.openUrl(activity, UtilsHttpHelper.getBillingUrl());
                                dialog.dismiss();
                            }
                        });
                        // A null click listener still closes the dialog, which fires the dismiss
                        // listener below.
                        builder.setNegativeButton(R.string.lbl_no, null);
                        // Cancelling a dialog also dismisses it, so both listeners may run. Each
                        // one only writes false, so the order does not matter.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialogShown = false;
                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogShown = false;
                            }
                        });
                        builder.show();
                        // Set only after show(). If building or showing throws, the catch leaves
                        // the flag false and a later call can try again.
                        dialogShown = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        dialogShown = false;
                    }
                    break;
                case 5001:
                    if (dialogShown) return;

                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.er_payment);
                        builder.setMessage(R.string.msg_payment_error);
                        builder.setPositiveButton(R.string.btn_dlg_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UtilsStatic.openUrl(activity, UtilsHttpHelper.getBillingUrl());
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.lbl_no, null);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialogShown = false;
                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogShown = false;
                            }
                        });
                        builder.show();
                        dialogShown = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        dialogShown = false;
                    }
                    break;
                case 5002:
                    if (dialogShown) return;
                    try {
                        // 5002 uses the trial-end layout instead of a message. The layout's own
                        // tariff button takes the place of a positive button.
                        View view = activity.getLayoutInflater().inflate(R.layout.dlg_trial_end, null, false);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.er_title);
                        builder.setView(view);
                        builder.setNegativeButton(R.string.lbl_cancel, null);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialogShown = false;
                            }
                        });
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogShown = false;
                            }
                        });

                        final AlertDialog tariffDialog = builder.create();
                        tariffDialog.show();

                        // Wired after create() because the handler needs the dialog instance to
                        // dismiss it. Dismissing fires the listener that clears dialogShown before
                        // the billing URL opens.
                        view.findViewById(R.id.btn_selectTariff).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tariffDialog.dismiss();
                                UtilsStatic.openUrl(activity, UtilsHttpHelper.getBillingUrl());
                            }
                        });

                        dialogShown = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        dialogShown = false;
                    }
                    break;
                default:
                    // An owner with any other code gets the same generic dialog as non-owners.
                    showErrorDialog(activity, App.getLocalizedContext().getString(R.string.toast_error), code);
                    break;
            }
        }
    }

    public static void showErrorText(Activity activity, String text) {
        // The text may itself be a numeric code; showErrorMessageDialog decides how to show it.
        showErrorMessageDialog(activity, App.getLocalizedContext().getString(R.string.toast_error), text);
    }

    /**
     * Any failure while building or showing the dialog is printed and swallowed, so callers never
     * get an exception from here.
     */
    public static void showErrorDialog(Activity activity, String title, int code) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(getErrorText(code));
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showErrorMessageDialog(Activity activity, String title, String message) {
        // Numeric text is treated as a code: "402" yields getErrorText(402) under the localized
        // error title. Text that does not parse keeps the default -1 and is shown verbatim.
        int code = UtilsStatic.parseInt(message, -1);
        if (code < 0) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showErrorDialog(activity, App.getLocalizedContext().getString(R.string.toast_error), code);
        }
    }


    /**
     * Выбрать и показать ошибку
     */
    public static void dispatchError(int code, View view) {
        switch (code) {
            case 10000: {
                // 10000 always opens ActAlertDialog with the code as ARG.type, whatever the role.
                // NEW_TASK is needed because the app context, not an Activity, starts it.
                Intent intent = new Intent(App.getAppContext(), ActAlertDialog.class);
                intent.putExtra("ARG.type", code);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getAppContext().startActivity(intent);
                break;
            }
            case 5000:
            case 5001:
            case 5002:
                // For non-owners there is no break, so control falls into default and the code is
                // shown as a Snackbar or Toast.
                if (UtilsStatic.isOwner()) {
                    Intent intent = new Intent(App.getAppContext(), ActAlertDialog.class);
                    intent.putExtra("ARG.type", code);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(intent);
                    break;
                }
                // не владелец — показываем обычную ошибку
            default:
                showErrorView(code, view);
                break;
        }
    }

    /**
     * Выбрать и показать ошибку
     */
    public static void dispatchErrorMessage(String errorMessage, View view) {
        // Uses the same numeric test as showErrorMessageDialog. "5001" goes through dispatchError;
        // a message that does not parse goes through describeVolleyError.
        int code = UtilsStatic.parseInt(errorMessage, -1);
        if (code < 0) {
            showErrorMessageView(errorMessage, view);
        } else {
            dispatchError(code, view);
        }
    }

    /**
     * Вызвать ошибку (показать ошибку SnackBar/Toast)
     *
     * @param code    код ошибки
     * @param view    view для вызова SnackBar, если null - Toast
     *
     * @throws UserFiredException ошибка, говорящая о том что пользователя уволили
     */
    public static void handleServerError(int code, View view) throws UserFiredException {
        // 506 is not displayed. It is thrown as UserFiredException with the localized 506 text and
        // USER_IS_FIRED, leaving the reaction to the caller.
        if (code == 506) {
            throw new UserFiredException(App.getLocalizedContext().getString(R.string.toast_error_server_506), Enums.ErrorCode.USER_IS_FIRED);
        } else {
            LibErrors.dispatchError(code, view);
        }
    }

    public static void dispatchErrorChecked(int code, View view) throws UserFiredException {
        // This is the only alias that checks 506. The int aliases below call dispatchError
        // directly, so for them 506 is simply shown as text.
        handleServerError(code, view);
    }

    /**
     * The aliases from here down add no behaviour. Activity ones go to dialogs, int ones to
     * dispatchError, and String ones to dispatchErrorMessage.
     */
    public static void showError(Activity activity, String text) {
        showErrorText(activity, text);
    }

    public static void showErrorCode(Activity activity, int code) {
        showErrorByCode(activity, code);
    }

    public static void showError(int code, View view) {
        dispatchError(code, view);
    }

    public static void showErrorCode(int code, View view) {
        dispatchError(code, view);
    }

    public static void handleError(int code, View view) {
        dispatchError(code, view);
    }

    public static void handleErrorCode(int code, View view) {
        dispatchError(code, view);
    }

    public static void showError(String errorMessage, View view) {
        dispatchErrorMessage(errorMessage, view);
    }

    public static void showErrorMessage(String errorMessage, View view) {
        dispatchErrorMessage(errorMessage, view);
    }

    public static void showMessage(String errorMessage, View view) {
        dispatchErrorMessage(errorMessage, view);
    }

    public static void showResponseError(String errorMessage, View view) {
        dispatchErrorMessage(errorMessage, view);
    }

    public static void handleError(String errorMessage, View view) {
        dispatchErrorMessage(errorMessage, view);
    }

    public static void handleErrorMessage(String errorMessage, View view) {
        dispatchErrorMessage(errorMessage, view);
    }

    private static void showSnackbarForCode(int code, View view) {
        try {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            // For the storeman role nothing new is shown, but the previous Snackbar has already
            // been dismissed.
            if (!UtilsStatic.isStoreman()) {
                snackbar = Snackbar.make(view, getErrorText(code), Snackbar.LENGTH_LONG);
                snackbar.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showSnackbarForMessage(String errorMessage, View view) {
        try {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            // Message Snackbars have no storeman check, so every role sees them.
            snackbar = Snackbar.make(view, describeVolleyError(errorMessage), Snackbar.LENGTH_LONG);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds "<error>: <detail>" from app-context resources. Example: 401 gives toast_error, then
     * ": ", then toast_error_server_401.
     */
    public static String getErrorText(int code) {
        Resources res = App.getAppContext().getResources();
        StringBuilder sb = new StringBuilder();
        sb.append(res.getString(R.string.toast_error));
        sb.append(": ");
        switch (code) {
            case 600:
                sb.append(res.getString(R.string.toast_error_server_600));
                break;

            case 601:
                sb.append(res.getString(R.string.toast_error_server_601));
                break;

            case 508:
                // 508 swaps in a fresh builder, so the result is an empty string with no prefix.
                // The Snackbar, Toast or dialog then shows an empty message.
                sb = new StringBuilder();
                break;

            case 500:
                sb.append(res.getString(R.string.toast_error_server_500));
                break;

            case 501:
                sb.append(res.getString(R.string.toast_error_server_501));
                break;

            case 505:
                sb.append(res.getString(R.string.toast_error_server_505));
                break;

            case 506:
                sb.append(res.getString(R.string.toast_error_server_506));
                break;

            case 701:
                sb.append(res.getString(R.string.toast_error_server_701));
                break;

            case 401:
                sb.append(res.getString(R.string.toast_error_server_401));
                break;

            case 403:
                sb.append(res.getString(R.string.toast_error_server_403));
                break;

            case 402:
                sb.append(res.getString(R.string.toast_error_server_402));
                break;

            case 5002:
                sb.append(res.getString(R.string.toast_error_server_5002));
                break;

            case 5001:
                sb.append(res.getString(R.string.toast_error_server_5001));
                break;

            case 5000:
                sb.append(res.getString(R.string.toast_error_server_5000));
                break;

            case 10000:
                sb.append(res.getString(R.string.toast_error_server_10000));
                break;

            case 1002:
                sb.append(res.getString(R.string.toast_error_server_1002));
                break;

            case 1000:
                sb.append(res.getString(R.string.toast_error_server_1000));
                break;

            case 1001:
                sb.append(res.getString(R.string.toast_error_server_1001));
                break;

            case 604:
                sb.append(res.getString(R.string.toast_error_server_604));
                break;

            case 605:
                sb.append(res.getString(R.string.toast_error_server_605));
                break;

            case 602:
                sb.append(res.getString(R.string.toast_error_server_602));
                break;

            case 603:
                sb.append(res.getString(R.string.toast_error_server_603));
                break;

            default:
                // Unlisted codes use the unknown-code format string with the code passed as text,
                // so 999 is passed as "999".
                sb.append(String.format(res.getString(R.string.toast_error_server_unknown), String.valueOf(code)));
                break;
        }

        return sb.toString();
    }

    /**
     * Указывает что за ошибку Volley получается.
     */
    public static String describeVolleyError(String errorMessage) {
        String error;
        Resources res = App.getAppContext().getResources();
        error = res.getString(R.string.toast_error);

        // The part before the first colon is matched against fully qualified Volley error class
        // names, the "Class: message" shape that Throwable.toString() produces.
        String[] errsplit = errorMessage.split(":");
        switch (errsplit[0]) {
            case "com.android.volley.NoConnectionError":
                error = res.getString(R.string.toast_volley_no_connection_error);
                break;
            case "com.android.volley.NetworkError":
                error = res.getString(R.string.toast_volley_network_error);
                break;
            case "com.android.volley.ClientError":
                error = res.getString(R.string.toast_volley_client_error);
                break;
            case "com.android.volley.TimeoutError":
                error = res.getString(R.string.toast_volley_timeout_error);
                break;
            case "com.android.volley.ServerError":
                error = res.getString(R.string.toast_volley_server_error);
                break;
            case "com.android.volley.AuthFailureError":
                error = res.getString(R.string.toast_volley_auth_error);
                break;
            case "com.android.volley.VolleyError":
                // Each later piece is appended after the generic error word and keeps its leading
                // space. Example: "com.android.volley.VolleyError: bad: x" gives toast_error + " :
                // bad" + " :  x".
                errsplit = errorMessage.split(":");
                for (int i = 1; i < errsplit.length; i++) {
                    error = error + " : " + errsplit[i];
                }
                break;
            // Any other text is returned unchanged, including text without a colon, which splits
            // into itself.
            default:
                // неизвестная ошибка — показываем исходный текст
                error = errorMessage;
                break;
        }

        return error;
    }

    private static void showToastForCode(int code) {
        try {
            if (toast != null) {
                toast.cancel();
            }
            // Same storeman rule as the Snackbar path: the old Toast is cancelled even when no new
            // one appears.
            if (!UtilsStatic.isStoreman()) {
                toast = Toast.makeText(App.getAppContext(), getErrorText(code), Toast.LENGTH_LONG);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showToastForMessage(String errorMessage) {
        try {
            if (toast != null) {
                toast.cancel();
            }
            // Uses the app context, so this path needs neither a view nor an Activity.
            toast = Toast.makeText(App.getAppContext(), describeVolleyError(errorMessage), Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showErrorView(int code, View view) {
        // A Snackbar needs a view to attach to; with none, a Toast on the app context is used.
        if (view != null) {
            showSnackbarForCode(code, view);
        } else {
            showToastForCode(code);
        }
    }

    private static void showErrorMessageView(String errorMessage, View view) {
        if (view != null) {
            showSnackbarForMessage(errorMessage, view);
        } else {
            showToastForMessage(errorMessage);
        }
    }

    /**
     * Unlike the code paths, this resolves the string through the localized context and has no
     * storeman check.
     */
    public static void showSnackbarForResource(int stringResId, View view) {
        try {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            snackbar = Snackbar.make(view, App.getLocalizedContext().getString(stringResId), Snackbar.LENGTH_LONG);
            snackbar.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showSnackbarForText(String text, View view) {
        try {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only forgets state. The Toast and Snackbar are dropped without cancel or dismiss and stay
     * until they time out, and a billing dialog still open no longer blocks a new one.
     */
    public static void reset() {

        dialogShown = false;
        toast = null;
        snackbar = null;

    }

}
