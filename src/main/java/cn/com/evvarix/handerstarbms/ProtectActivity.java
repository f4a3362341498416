/*
 * Shows a numbered list of records that the home screen sends back. It refreshes the list by
 * sending a PROTECTION request right away and then once a second until the screen closes. Requests
 * go out on com.handstart.home and replies come in on com.aashop.homeya.broadcast, where only
 * GET_PROTECTION replies are used. Clear sends CLEARPROTECTION, and the next poll's reply shows
 * the result.
 */
package cn.com.evvarix.handerstarbms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * The 12 power-off protection records. While open it asks the home screen for them (PROTECTION)
 * every second and shows its GET_PROTECTION reply; Clear asks it to clear them (CLEARPROTECTION).
 */
public class ProtectActivity extends AppCompatActivity {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView recordsText;
    private ProtectionReceiver protectionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protect);
        recordsText = findViewById(R.id.protect_records);

        findViewById(R.id.protect_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.protect_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHomeRequest("CLEARPROTECTION");
            }
        });

        protectionReceiver = new ProtectionReceiver();
        // Registered before the first poll, so the reply to it can't be missed.
        registerReceiver(protectionReceiver, new IntentFilter("com.aashop.homeya.broadcast"), Context.RECEIVER_NOT_EXPORTED);
        // post runs the first request as soon as the main thread is free, and each run reposts
        // itself.
        mHandler.post(pollRunnable);
    }

    @Override
    protected void onDestroy() {
        // Stops the polling first; without it the runnable would keep sending requests after the
        // screen is gone.
        mHandler.removeCallbacks(pollRunnable);
        unregisterReceiver(protectionReceiver);
        super.onDestroy();
    }

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            sendHomeRequest("PROTECTION");
            mHandler.postDelayed(this, 1000);
        }
    };

    private void sendHomeRequest(String type) {
        Intent intent = new Intent("com.handstart.home");
        intent.putExtra("TYPE", type);
        sendBroadcast(intent);
    }

    private class ProtectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra("bundle");
            // Other reply types on the same action, and replies without a bundle, are ignored.
            if (!"GET_PROTECTION".equals(intent.getStringExtra("TYPE")) || bundle == null) {
                return;
            }
            List<String> records = (List<String>) bundle.getSerializable("data");
            StringBuilder rows = new StringBuilder();
            // A null list gives an empty text; rows are numbered from 1, so ["1", "4"] becomes "1.
            // 1" and "2.  4" on two lines.
            for (int i = 0; records != null && i < records.size(); i++) {
                rows.append(i + 1).append(".  ").append(records.get(i)).append('\n');
            }
            // trim removes the final newline.
            recordsText.setText(rows.toString().trim());
        }
    }
}
