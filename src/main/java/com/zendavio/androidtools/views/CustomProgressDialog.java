/*
 * Shows an alert dialog with a custom progress layout whose single text view displays a message
 * that can be set before or after the dialog is created.
 */
package com.zendavio.androidtools.views;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendavio.androidtools.R;
import com.zendavio.androidtools.activities.BaseActivity;

public class CustomProgressDialog extends AlertDialog {

    private String message;
    private TextView messageView;

    public CustomProgressDialog(BaseActivity context,String message) {
        // The dialog theme comes from the activity's getDialogStyle, so the dialog matches that
        // activity's style.
        super(context,context.getDialogStyle());
        this.message = message;
    }

    public CustomProgressDialog(BaseActivity context,int messageId) {
        this(context,context.getString(messageId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_progress);

        messageView = (TextView) findViewById(R.id.progress_dialog_textView_message);
        setMessage(message);
    }

    @Override
    public void setMessage(CharSequence message) {
        // The text is stored even before onCreate has found the view, and onCreate then applies
        // it; a null message throws here because toString is called on it.
        this.message = message.toString();
        if (messageView != null) {
            messageView.setText(message);
        }
    }
}
