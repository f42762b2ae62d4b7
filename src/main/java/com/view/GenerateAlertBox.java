/*
 * Wraps an AlertDialog.Builder: content, cancelability and the positive button are set on the
 * builder, and each showAlertBox builds and shows a new dialog. The positive button reports id 1
 * to whatever listener is set at click time, so setBtnClickList may come before or after
 * setPositiveBtn. With no listener a click only closes the dialog.
 */
package com.view;

import android.app.AlertDialog;
import android.content.Context;

public class GenerateAlertBox {
    public interface HandleAlertBtnClick {
        void handleBtnClick(int btn_id);
    }

    private final AlertDialog.Builder builder;
    private HandleAlertBtnClick listener;

    public GenerateAlertBox(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public void setContentMessage(String title, String message) {
        builder.setTitle(title).setMessage(message);
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public void setPositiveBtn(String text) {
        builder.setPositiveButton(text, (dialog, which) -> {
            if (listener != null) {
                listener.handleBtnClick(1);
            }
        });
    }

    public void setBtnClickList(HandleAlertBtnClick listener) {
        this.listener = listener;
    }

    public void showAlertBox() {
        builder.show();
    }
}
