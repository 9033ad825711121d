/*
 * Builds an AlertDialog from the title, message and button texts stored in its arguments, and
 * forwards the user's answer, tagged with the dialog id, to its target fragment. Instances must
 * come from newInstance so that the arguments exist, and the caller must set the target fragment.
 * Without a target that implements the listener interface, every answer is dropped. The id lets
 * one listener tell apart several dialogs it has opened.
 */
package cn.bralefen.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * A yes/no dialog that reports the choice to its target fragment, which implements
 * ConfirmationDialogFragmentListener.
 */
public class ConfirmationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener,
        DialogInterface.OnCancelListener {
    private static final String ARG_DIALOG_ID = "dialog_id";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CONFIRM_TEXT = "confirm";
    private static final String ARG_CANCEL_TEXT = "cancel";

    public interface ConfirmationDialogFragmentListener {
        void doPositiveClick(int dialogId);

        void doNegativeClick(int dialogId);

        void dialogCancelled(int dialogId);
    }

    /**
     * Arguments survive the fragment being recreated, so the id and texts are read back from them
     * each time instead of being kept in fields.
     */
    public static ConfirmationDialogFragment newInstance(int dialogId, String title, String message,
            String confirmText, String cancelText) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_ID, dialogId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_CONFIRM_TEXT, confirmText);
        args.putString(ARG_CANCEL_TEXT, cancelText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getString(ARG_MESSAGE));
        builder.setPositiveButton(args.getString(ARG_CONFIRM_TEXT), this);
        builder.setNegativeButton(args.getString(ARG_CANCEL_TEXT), this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ConfirmationDialogFragmentListener listener = getListener();
        // Only BUTTON_POSITIVE counts as yes. Any other button value is reported as a negative
        // click.
        if (listener == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.doPositiveClick(getDialogId());
        } else {
            listener.doNegativeClick(getDialogId());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a touch outside the dialog ends up here instead of in onClick, and is reported
        // separately as dialogCancelled.
        super.onCancel(dialog);
        ConfirmationDialogFragmentListener listener = getListener();
        if (listener != null) {
            listener.dialogCancelled(getDialogId());
        }
    }

    private int getDialogId() {
        // Returns the id given to newInstance unchanged, so the listener can match it against its
        // own constants.
        return getArguments().getInt(ARG_DIALOG_ID);
    }

    private ConfirmationDialogFragmentListener getListener() {
        Fragment target = getTargetFragment();
        // Anything other than a fragment implementing the listener, including no target at all,
        // yields null.
        return target instanceof ConfirmationDialogFragmentListener ? (ConfirmationDialogFragmentListener) target : null;
    }
}
