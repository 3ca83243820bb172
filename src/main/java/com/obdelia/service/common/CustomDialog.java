/*
 * Builds a CustomDialog from the dialog_custom layout. The Builder collects the title, message and
 * button texts and listeners, and create or CreateOk inflates the layout, fills it in and returns
 * the dialog without showing it. The buttons are plain layout views, so bind_button wires their
 * clicks, passing the dialog and the BUTTON_POSITIVE or BUTTON_NEGATIVE code to the listener.
 * Values never set stay null.
 */
package com.obdelia.service.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obdelia.service.R;

/**
 * A dialog with its own layout: title, message and one or two buttons. Each button calls its
 * listener with the dialog; the listener decides whether to dismiss it.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Each setter returns the builder so calls chain, as UpdateManager does, and a later call to
     * the same setter replaces the earlier value.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Both buttons.
         */
        public CustomDialog create() {
            return build(true);
        }

        /**
         * The positive button only.
         */
        public CustomDialog CreateOk() {
            return build(false);
        }

        private CustomDialog build(boolean withNegative) {
            final CustomDialog dialog = new CustomDialog(context);
            // Has to come before setContentView; with the system title gone, tv_title is the only
            // heading.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Inflated without a parent, so the root is sized by setContentView and not by a
            // container.
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
            ((TextView) layout.findViewById(R.id.tv_title)).setText(title);
            ((TextView) layout.findViewById(R.id.tv_message)).setText(message);
            // A null text or listener is passed through; with a null listener the button does
            // nothing.
            bind_button((Button) layout.findViewById(R.id.btn_positive), positiveButtonText,
                    positiveButtonClickListener, dialog, DialogInterface.BUTTON_POSITIVE);
            Button btn_negative = layout.findViewById(R.id.btn_negative);
            if (withNegative) {
                bind_button(btn_negative, negativeButtonText, negativeButtonClickListener, dialog,
                        DialogInterface.BUTTON_NEGATIVE);
            } else {
                // GONE takes the button out of the layout, and any negative text or listener that
                // was set is ignored.
                btn_negative.setVisibility(View.GONE);
            }
            // The dialog is returned unshown; the caller sets cancelability and calls show.
            dialog.setContentView(layout);
            return dialog;
        }

        private void bind_button(Button button, String text, final DialogInterface.OnClickListener listener,
                                 final CustomDialog dialog, final int which) {
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, a click neither calls anything nor closes the dialog.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
