/*
 * Wraps one AlertDialog built from the process_dialog layout, which holds a message, a spinner and
 * two buttons. initFirst must run first, because it creates and shows the dialog and looks up the
 * views. initSecond then sets a busy state on those views, and setControls sets a result with a
 * mode, colour and button labels. The mode stays public for an activity's button handler to read.
 * Calling initFirst again dismisses the previous dialog, so one instance shows at most one dialog.
 */
package com.drasarex.breakingbelizenews;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class TanaDialog {

    public final static int MODECOLOR_BLACK = 1;
    public final static int MODECOLOR_GREEN = 2;
    public final static int MODECOLOR_RED = 3;

    public AlertDialog.Builder builder;
    public AlertDialog dialog;
    public int mode;
    public TextView text;
    public Button button1;
    public Button button2;

    ProgressBar pLoading;

    public void initFirst(Context context, LayoutInflater inflater, Boolean cancelable)
    {
        // Closing any earlier dialog first keeps one instance from stacking two dialogs.
        if (dialog != null) dialog.dismiss();
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(cancelable);
        builder.setView(inflater.inflate(R.layout.process_dialog, null));
        dialog = builder.create();
        // The views are looked up after show(), once the dialog's content view exists.
        dialog.show();
        text = (TextView) dialog.findViewById(R.id.tDialogMessage);
        button1 = (Button) dialog.findViewById(R.id.bDialogButton1);
        button2 = (Button) dialog.findViewById(R.id.bDialogButton2);
        pLoading = (ProgressBar) dialog.findViewById(R.id.pLoading);
    }

    /**
     * Busy state: the spinner shows and both buttons are removed from the layout with GONE.
     */
    public void initSecond(String message)
    {
            text.setText(message);
            text.setTextColor(Color.parseColor("#062E36"));
            pLoading.setVisibility(View.VISIBLE);
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
    }


    public void setControls(int _mode, String _message, int _messageColorMode, String _button1, String _button2)
    {
        // Stored for the caller's click handler, which chooses its action by mode.
        mode = _mode;
        text.setText(_message);
        pLoading.setVisibility(View.GONE);
        // Any colour mode other than the three constants gets the same colour as MODECOLOR_BLACK.
        if (_messageColorMode == MODECOLOR_BLACK) text.setTextColor(Color.parseColor("#000000"));
        else if (_messageColorMode == MODECOLOR_GREEN) text.setTextColor(Color.parseColor("#14692F"));
        else if (_messageColorMode == MODECOLOR_RED) text.setTextColor(Color.parseColor("#FF0000"));
        else text.setTextColor(Color.parseColor("#000000"));
        // An empty label hides the button with INVISIBLE, so it keeps its space in the layout.
        if (_button1.isEmpty()) button1.setVisibility(View.INVISIBLE);
        else {
            button1.setVisibility(View.VISIBLE);
            button1.setText(_button1);
        }
        if (_button2.isEmpty()) button2.setVisibility(View.INVISIBLE);
        else {
            button2.setVisibility(View.VISIBLE);
            button2.setText(_button2);
        }
    }

    /**
     * Does nothing when no dialog has been created yet, so callers such as onDestroy need no check
     * of their own.
     */
    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

}
