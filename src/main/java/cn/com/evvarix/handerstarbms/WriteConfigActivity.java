/*
 * Builds an 8-byte write-register request from a hex address and a decimal value, adds its CRC and
 * sends it to BleService as a WRITE command. isWaitingForEcho ties the steps together. It is set
 * when a request goes out and cleared by the first DID_UPDATE_DATA reply starting 0106. onDestroy
 * checks it so the home polls are never left paused.
 */
package cn.com.evvarix.handerstarbms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Writes one BMS register (Modbus function 6). The home polls are paused (SYNC_CONFIG_START)
 * from the write until the device's echo is shown, then resumed (SYNC_CONFIG_END).
 */
public class WriteConfigActivity extends AppCompatActivity {

    private EditText addressEdit, valueEdit;
    private TextView replyText;
    /**
     * True from sending a request until its echo arrives or the screen closes.
     */
    private boolean isWaitingForEcho = false;
    private DATAMsgReceiver bleReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_config);
        addressEdit = findViewById(R.id.config_address);
        valueEdit = findViewById(R.id.config_value);
        replyText = findViewById(R.id.config_reply);

        findViewById(R.id.config_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.config_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeRegister();
            }
        });

        bleReceiver = new DATAMsgReceiver();
        registerReceiver(bleReceiver, new IntentFilter("com.handerstarBMS.DATA"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(bleReceiver);
        if (isWaitingForEcho) {
            sendSync("SYNC_CONFIG_END");
        }
        super.onDestroy();
    }

    private void writeRegister() {
        int address, value;
        try {
            String addressHex = addressEdit.getText().toString().trim();
            // At most four hex digits, so the address is 0 to 0xFFFF; longer text is refused as
            // -1.
            address = addressHex.length() <= 4 ? Integer.parseInt(addressHex, 16) : -1;
            // Decimal; a minus sign parses but is then refused by the range check.
            value = Integer.parseInt(valueEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            address = -1;
            value = -1;
        }
        if (address < 0 || value < 0 || value > 0xFFFF) {
            Toast.makeText(this, getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
            return;
        }

        // High byte first. Example: address d034 and value 300 give 01 06 d0 34 01 2c.
        int[] frame = {0x01, 0x06, address >> 8, address & 0xFF, value >> 8, value & 0xFF};
        int crc = crc16(frame);
        String hex = "";
        for (int b : frame) {
            hex += String.format("%02x", b);
        }
        // The CRC is sent low byte first, giving 16 hex characters in all. That is the fixed
        // 8-byte length BleService cuts for any reply not of function 3.
        hex += String.format("%02x%02x", crc & 0xFF, crc >> 8);

        // Polls pause before the write goes out so their replies don't mix with the echo. The flag
        // is set before sending so the echo can't arrive unseen.
        sendSync("SYNC_CONFIG_START");
        isWaitingForEcho = true;
        // Clears the previous echo so an old reply isn't taken for this one's.
        replyText.setText("");
        Intent intent = new Intent("com.handerstarBMS.BLE");
        intent.putExtra("TYPE", "WRITE");
        intent.putExtra("DATA", hex);
        sendBroadcast(intent);
    }

    // Modbus CRC-16: start at 0xFFFF, reflected polynomial 0xA001.
    private static int crc16(int[] data) {
        int crc = 0xFFFF;
        for (int b : data) {
            crc ^= b;
            for (int i = 0; i < 8; i++) {
                // Shifts the CRC right one bit at a time, XORing in the polynomial when the bit
                // shifted out was 1; inputs are 0 to 255, so the result stays within 16 bits.
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    private void sendSync(String type) {
        Intent intent = new Intent("com.handstart.home");
        intent.putExtra("TYPE", type);
        sendBroadcast(intent);
    }

    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("DATA");
            // Only the echo of a write (function 6) ends the sync; poll replies are function 3.
            if (isWaitingForEcho && "DID_UPDATE_DATA".equals(intent.getStringExtra("TYPE"))
                    && data != null && data.startsWith("0106")) {
                // Only the first matching reply is shown; later ones are ignored until the next
                // write.
                isWaitingForEcho = false;
                replyText.setText(data);
                sendSync("SYNC_CONFIG_END");
            }
        }
    }
}
