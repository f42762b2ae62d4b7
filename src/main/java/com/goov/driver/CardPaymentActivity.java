/*
 * Hosts the card payment layout; its back arrow only finishes the screen. The back key is handed
 * wholly to ConfigPayment.retrieveInstance(), whose return value becomes the key result, while
 * other keys take the default path. changeUserProfileJson only keeps the latest profile text,
 * which the tests read.
 */
package com.goov.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.payment.ConfigPayment;

public class CardPaymentActivity extends Activity {
    public ImageView backImgView;
    String userProfileJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_payment);
        backImgView = findViewById(R.id.backImgView);
        backImgView.setOnClickListener(view -> finish());
    }

    public void changeUserProfileJson(String userProfileJson) {
        this.userProfileJson = userProfileJson;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return ConfigPayment.retrieveInstance().onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
