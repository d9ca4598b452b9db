/*
 * Demo screen that starts an SDK login with fixed credentials as soon as it is created, then
 * reports the result as a toast through a status listener. Tapping its button opens
 * ControlActivity and passes a fixed camera id, title and status as string extras.
 */
package com.solrinor.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solrinor.camera.control.ITHKInitSDK;
import com.solrinor.camera.control.ITHKStatusListener;

public class TestActivity extends Activity implements View.OnClickListener {
    private final String TAG = TestActivity.class.getSimpleName();
    private Context context;

    private Button test_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept in a field so the click handler and the anonymous status listener
        // can use it as their Context.
        context = this;
        setContentView(R.layout.activity_test);
        initViews();
        // Views must be looked up before listeners are attached, because initEvents would fail on
        // a null button.
        initEvents();

        initSDK();
    }

    private void initViews() {
        test_btn = (Button) findViewById(R.id.test_btn);
    }

    private void initEvents() {
        test_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity, so clicks from any other view do nothing.
        if (v == test_btn) {
            Intent intent = new Intent();
            intent.setClass(context, ControlActivity.class);
            intent.putExtra("sid", "SOLRINOR0001");
            intent.putExtra("title", "Demo camera");
            // The status travels as the string "0", not an int, so it must be read back as a
            // string extra.
            intent.putExtra("status", "0");
            startActivity(intent);
        }
    }

    private void initSDK() {
        ITHKInitSDK ithkInitSDK = new ITHKInitSDK(
                context);

        ithkInitSDK.initSDKWithUsername("example_user", "YOUR_PASSWORD");
        // The listener is registered after the login call returns; the toast tells success (0)
        // from a failure code.
        ithkInitSDK.setITHKInitSDKListener(new ITHKStatusListener() {

            @Override
            public void ithkStatus(final int statu) {
                Toast.makeText(context, statu == 0 ? "SDK初始化成功" : "SDK初始化失败：" + statu, Toast.LENGTH_SHORT).show();
            }
        });
    };
}
