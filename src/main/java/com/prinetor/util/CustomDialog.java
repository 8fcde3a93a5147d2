/*
 * Builds a dialog in code. The Builder collects a title, a message, and up to two button labels
 * with their listeners. create() lays them out in a vertical LinearLayout on a new untitled
 * dialog, so each call returns a separate dialog. A button exists only when its label was set. A
 * button with a null listener still dismisses the dialog.
 */
package com.prinetor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog drawing its own title, message and buttons, made with {@link Builder}. A button click
 * calls its listener with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, then dismisses it.
 */
public class CustomDialog extends Dialog {

    private CustomDialog(Context context) {
        super(context);
        // Drops the system title bar, since create() draws its own title. This must come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private CharSequence message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            // Resolved at once from the context; getText keeps any styling in the resource.
            this.message = context.getText(messageId);
            return this;
        }

        /**
         * A null text means no positive button is added.
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Lays out the title, the message and a row with the positive button before the negative
         * one; parts never set are left out.
         */
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // 16 dp in pixels: density 2.0 gives 32 px, and the layout's bottom padding is half of
            // that, 16 px.
            int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding / 2);

            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                // Sizes are in sp, the default unit of setTextSize.
                titleView.setTextSize(20);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                titleView.setPadding(0, 0, 0, padding);
                layout.addView(titleView);
            }
            if (message != null) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                messageView.setTextSize(16);
                messageView.setPadding(0, 0, 0, padding);
                layout.addView(messageView);
            }

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // END puts the buttons at the trailing edge of the row.
            buttons.setGravity(Gravity.END);
            // Added first, so the positive button sits before the negative one in the row.
            addButton(dialog, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            addButton(dialog, buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            layout.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));

            dialog.setContentView(layout);
            return dialog;
        }

        private void addButton(final CustomDialog dialog, LinearLayout buttons, String text,
                final DialogInterface.OnClickListener listener, final int which) {
            // An unset label leaves the button out entirely, whatever its listener.
            if (text == null) {
                return;
            }
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener runs before dismiss, while the dialog is still showing.
                        listener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                }
            });
            buttons.addView(button);
        }
    }
}
