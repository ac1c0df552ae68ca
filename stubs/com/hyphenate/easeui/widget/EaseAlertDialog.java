// Replacement for the chat UI kit's EaseAlertDialog: a dialog with an optional title, a message, OK and optional cancel.
package com.hyphenate.easeui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EaseAlertDialog extends Dialog {
    public interface AlertDialogUser {
        void onResult(boolean confirmed, Bundle bundle);
    }

    public EaseAlertDialog(Context context, String msg) {
        this(context, null, msg, null, null, false);
    }

    public EaseAlertDialog(Context context, String title, String msg, final Bundle bundle, final AlertDialogUser user,
                           boolean showCancel) {
        super(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        // The kit's dialog inflates its own layout resource; this stub builds plain views in code
        // instead, with fixed button labels.
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (title != null) {
            TextView t = new TextView(context);
            t.setText(title);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setPadding(0, 0, 0, pad);
            root.addView(t);
        }
        TextView message = new TextView(context);
        message.setText(msg);
        message.setPadding(0, 0, 0, pad);
        root.addView(message);
        LinearLayout buttons = new LinearLayout(context);
        root.addView(buttons);
        if (showCancel) {
            Button cancel = new Button(context);
            cancel.setText("取消");
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                    if (user != null) user.onResult(false, bundle);
                }
            });
            buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        }
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (user != null) user.onResult(true, bundle);
            }
        });
        buttons.addView(ok, new LinearLayout.LayoutParams(0, -2, 1));
        setContentView(root);
    }
}
