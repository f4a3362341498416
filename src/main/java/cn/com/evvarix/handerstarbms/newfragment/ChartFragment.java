/*
 * Shows live battery data in a fragment by listening for app-local broadcasts that carry
 * hex-encoded frames. Each frame is decoded by its type byte at index 2 into fields, and the
 * fields then drive two rotating gauges, a temperature bar, a cycle-count bar and a row of status
 * icons. Each frame type overwrites only its own fields, and every data broadcast redraws from all
 * fields, so values from earlier frames of other types stay on screen. The receiver is registered
 * in onCreateView, swapped out and registered again in onHiddenChanged when the fragment is shown,
 * and removed in onDestroyView.
 */
package cn.com.evvarix.handerstarbms.newfragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.com.evvarix.handerstarbms.R;
import cn.com.evvarix.handerstarbms.Utility.Utils;
import cn.com.evvarix.handerstarbms.myApplication;

public class ChartFragment extends Fragment {
    public static String TAG = "cn.com.evvarix.handerstarbms.newfragment.ChartFragment";
    private View view;

    private NewMainActivity mActivity;
    private DATAMsgReceiver bleReceiver;
    /**
     * Set to 1 or 0 by refreshNewUI from the current charge current; the standby icon further down
     * depends on this value and on discharge.
     */
    private int charge = 0;
    /**
     * 1 when none of the pre, charge or discharge MOS bits is set in a 0x18 frame, otherwise 0.
     */
    private int isRelayMode = 0;
    private boolean isConnected;
    /**
     * Right-hand limit for the cycle-count label and marker: screen width minus Utils.dip2px(…,
     * 50). They are pinned against it once the count reaches 4800.
     */
    private int width;
    private ProgressBar progress;
    /**
     * Screen width minus Utils.dip2px(…, 75); only used to place wendu_0.
     */
    private int pro2;
    private int discharge;

    /**
     * Copied raw from bytes 21 to 41 of a 0x2a frame; each holds a whole byte, 0 to 255, not a
     * single bit.
     */
    private int AFE1, AFE2, SPI, CAN, Client1, EEPcommunicate, Upper, LCD, Wifi, BLE, EEPstorage, APP, HSE, LSE, FLASH;
    private int BALANCE, ADC, HEAT, COOL;
    /**
     * One bit each from byte 4 of a 0x18 frame, stored as 0 or 1.
     */
    private int startUp, preMOS, preRelay, chgMOS, chgRelay, dsgMOS, dsgRelay, mainRelay;
    private int DSG_0C, CHG_0C;
    private int Directshort, Tmos_OTP;
    private int cbc_DSG;
    private int cbc_CHG;
    private int Cellchg_0T, Celldsg_0T,SOC_low_p;
    /**
     * 0 or 1 flags taken from bits of byte 48 of a 0x32 frame.
     */
    private int Vcell_0v, Vbat_0V, Vcell_UV, Vbat_UV,Vdelta_0p;
    private int thirdSafetyStatus;
    private int thirdSafetyStatusSecondByte;

    /**
     * Charge and discharge current in amps, decoded from tenths of an amp in a 0x32 frame.
     */
    float currentDsg, currentChg;
    private float totalVoltage, current;
    private float batteryLowTemperature;
    private float batteryHighTemperature;
    /**
     * Unsigned 16-bit count from bytes 41 and 42 of a 0x32 frame, so it ranges from 0 to 65535.
     */
    private float batteryLoopCount;

    private TextView temperature_str;
    private TextView wendu_0;
    private ProgressBar temperature_progressbar;
    private ImageView progress_pre_icon, total_pressure_img, electric_current_view;
    private TextView total_pressure_text, electric_current_text;
    private TextView discharging_text, standby_text, charging_text;
    private TextView short_circuit_text, over_current_text, over_temperature_text, over_voltage_text, under_voltage_text;
    private TextView cycle_life_vule;
    private ImageView progress_precent;
    private float currentPosition, currentPositiontwo;
    private float scrollDistance, scrollDistancetwo;
    private int currentStatus;
    private int tvWidth, imWidth;
    private int iMW;
    private int Res;
    private int Cellchg_UT, Celldsg_UT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chart, container, false);
        // initView assigns mActivity, so it must run before the registerReceiver call below uses
        // it.
        initView();
        bleReceiver = new DATAMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        mActivity.registerReceiver(bleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        return view;
    }

    private void initView() {
        // Casting to NewMainActivity throws ClassCastException if the fragment is hosted by any
        // other activity.
        mActivity = (NewMainActivity) getActivity();
        // This is only a snapshot; later CONNECT_STATUS_CHANGED broadcasts update the flag.
        isConnected = mActivity.isConnected;

        total_pressure_img = view.findViewById(R.id.total_pressure_img);
        progress_pre_icon = view.findViewById(R.id.progress_pre_icon);
        electric_current_view = view.findViewById(R.id.electric_current_view);
        temperature_str = view.findViewById(R.id.temperature_str);
        wendu_0 = view.findViewById(R.id.wendu_0);
        total_pressure_text = view.findViewById(R.id.total_pressure_text);
        electric_current_text = view.findViewById(R.id.electric_current_text);
        temperature_progressbar = view.findViewById(R.id.temperature_progressbar);
        standby_text = view.findViewById(R.id.standby_text);
        discharging_text = view.findViewById(R.id.discharging_text);
        charging_text = view.findViewById(R.id.charging_text);
        short_circuit_text = view.findViewById(R.id.short_circuit_text);
        over_current_text = view.findViewById(R.id.over_current_text);
        over_temperature_text = view.findViewById(R.id.over_temperature_text);
        over_voltage_text = view.findViewById(R.id.over_voltage_text);
        under_voltage_text = view.findViewById(R.id.under_voltage_text);
        progress = view.findViewById(R.id.progress);
        cycle_life_vule = view.findViewById(R.id.cycle_life_vule);
        progress_precent = view.findViewById(R.id.progress_precent);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        width = display.getWidth() - Utils.dip2px(getActivity(), 50);
        iMW = display.getWidth() - Utils.dip2px(getActivity(), 37);
        currentStatus = 0;
        currentPosition = 0;
        currentPositiontwo = 0;

        progress.setProgress(0);
        pro2 = display.getWidth() - Utils.dip2px(getActivity(), 75);
        // Integer division runs before the multiply. For example, pro2 = 1005 gives 1005 / 13 =
        // 77, then 77 * 3 = 231 px.
        wendu_0.setTranslationX(pro2 / 13 * 3);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so a destroyed view does not keep a
        // receiver that writes into its stale widgets.
        mActivity.unregisterReceiver(bleReceiver);
        super.onDestroyView();
    }


    private class DATAMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");
                if ("DID_UPDATE_DATA".equals(type)) {
                    String text = intent.getStringExtra("DATA");
                    Log.e("data", "Read data: " + text);
                    // A broadcast without a DATA extra is logged and then ignored.
                    if (text != null) {
                        updateUI(text);
                    }
                }
                if ("CONNECT_STATUS_CHANGED".equals(type)) {
                    String status = intent.getStringExtra("STATUS");
                    if (status == null) {
                        return;
                    }
                    if (status.equals("CONNECTED")) {
                        // After CONNECTED, status holds the NAME extra, so the DISCONNECTED test
                        // below compares that name rather than the status.
                        status = intent.getStringExtra("NAME");
                        isConnected = true;
                        // Resets the activity's send and receive counters on every new connection.
                        mActivity.sendCount = -1;
                        mActivity.receiveCount = 0;
                    }
                    if ("DISCONNECTED".equals(status)) {
                        Log.e("ble", "device disconnected");
                        isConnected = false;
                    }
                }
            }
        }
    }

    private void updateUI(String display) {
        Log.e("HOME", display);
        byte[] tmpRing = Utils.hexToBytes(display);
        Log.e("Main", "received：Len:" + display.length() + " [" + display + "]");
        int[] receive = new int[tmpRing.length];
        for (int i = 0; i < tmpRing.length; i++) {
            // Masking with 0xff turns signed bytes into 0 to 255, so the 256-based sums below read
            // each byte pair as an unsigned big-endian value.
            receive[i] = tmpRing[i] & 0xff;
        }
        // Index 2 holds the frame type, so shorter frames cannot be classified and nothing is
        // redrawn.
        if (receive.length < 3) {
            Log.e("data", "length <3");
            return;
        }

        if ((receive[2] == 0x4c) & (receive.length > 78)) {
            // Hundredths of a volt. For example, bytes 0x14 and 0x82 give 20*256+130 = 5250, which
            // is 52.5 V.
            totalVoltage = ((receive[77] * 256 + receive[78]) / 100.0f);
        }
        if ((receive[2] == 0x32) & (receive.length > 48)) {
            // Tenths of a degree with an offset of 400. A raw value of 650 gives (650-400)/10 =
            // 25.0 °C.
            batteryHighTemperature = ((receive[23] * 256 + receive[24]) - 400) / 10.0f;
            float DSG_current = receive[29] * 256 + receive[30];
            currentDsg = DSG_current / 10f;
            float CHG_current = receive[27] * 256 + receive[28];
            currentChg = (CHG_current / 10.0f);
            // The displayed current is the charge current whenever it is above zero, otherwise the
            // discharge current.
            current = currentDsg;
            if (currentChg > 0) {
                current = currentChg;
            }
            batteryLoopCount = receive[41] * 256 + receive[42];
            // Bit map of byte 48: 0x01 cell and 0x04 pack over-voltage, 0x02 cell and 0x08 pack
            // under-voltage, 0x10 charge and 0x20 discharge over-current, 0x40 charge and 0x80
            // discharge over-temperature.
            thirdSafetyStatusSecondByte = (receive[48] & 0xff);
            //充电OC alarm
            CHG_0C = ((thirdSafetyStatusSecondByte) & 0x10) > 0 ? 1 : 0;
            //放电OC alarm
            DSG_0C = ((thirdSafetyStatusSecondByte) & 0x20) > 0 ? 1 : 0;
            Cellchg_0T = ((thirdSafetyStatusSecondByte) & 0x40) > 0 ? 1 : 0;
            Celldsg_0T = ((thirdSafetyStatusSecondByte) & 0x80) > 0 ? 1 : 0;
            Vbat_0V = ((thirdSafetyStatusSecondByte) & 0x04) > 0 ? 1 : 0;
            Vcell_0v = ((thirdSafetyStatusSecondByte) & 0x01) > 0 ? 1 : 0;
            Vcell_UV = ((thirdSafetyStatusSecondByte) & 0x02) > 0 ? 1 : 0;
            Vbat_UV = ((thirdSafetyStatusSecondByte) & 0x08) > 0 ? 1 : 0;

        }

        // A length above 41 is required because the highest index read here is 41; cbc_CHG comes
        // from byte 32, out of sequence with the others.
        if ((receive.length > 41) & (receive[2] == 0x2a)) {
            AFE1 = receive[21];
            AFE2 = receive[22];
            CAN = receive[23];
            EEPcommunicate = receive[24];
            SPI = receive[25];
            Upper = receive[26];
            Client1 = receive[27];
            LCD = receive[28];
            Wifi = receive[29];
            BLE = receive[30];
            APP = receive[31];
            EEPstorage = receive[33];
            HSE = receive[34];
            LSE = receive[35];
            FLASH = receive[36];
            BALANCE = receive[37];
            ADC = receive[38];
            HEAT = receive[39];
            COOL = receive[40];
            cbc_DSG = receive[41];
            cbc_CHG = receive[32];

        }
        //实时状态
        if ((receive[2] == 0x18) && (receive.length > 4)) {
            int byte04 = receive[4] & 0xff;
            //系统状态
            startUp = (byte04 & 0x01) > 0 ? 1 : 0;
            preMOS = (byte04 & 0x02) > 0 ? 1 : 0;
            chgMOS = (byte04 & 0x04) > 0 ? 1 : 0;
            dsgMOS = (byte04 & 0x08) > 0 ? 1 : 0;
            preRelay = (byte04 & 0x10) > 0 ? 1 : 0;
            chgRelay = (byte04 & 0x20) > 0 ? 1 : 0;
            dsgRelay = (byte04 & 0x40) > 0 ? 1 : 0;
            mainRelay = (byte04 & 0x80) > 0 ? 1 : 0;
            // Any MOS bit set means the pack is switching through MOS, not relays.
            if ((preMOS + chgMOS + dsgMOS) > 0) {
                isRelayMode = 0;
            } else {
                isRelayMode = 1;
            }
        }
        Log.e("zsy", "current=" + current);
        // All three display steps run after every data frame, even when the type byte matched none
        // of the cases above.
        displayVoltageGauge();
        displayCurrentGauge();
        refreshNewUI();

    }

    //总压仪表
    private void displayVoltageGauge() {
        //实际求得单位为V
        float devi_Range = totalVoltage / 6;
        if (devi_Range > 60) {
            devi_Range = 10;
        }
        // The voltage divided by 6, times 140/6 degrees. For example, 52.5 V gives 8.75 * 23.33 ≈
        // 204.2°. Above 360 V the factor is forced to 10, which gives about 233.3°.
        float final_Range = (float) (devi_Range * (140 / 6.0));
        // The needle turns about a point at width/1.4 and height/1.9 of the image; before layout
        // both sizes are 0, so the pivot is 0,0.
        total_pressure_img.setPivotX((float) (total_pressure_img.getWidth() / 1.4));
        total_pressure_img.setPivotY((float) (total_pressure_img.getHeight() / 1.9));

        total_pressure_img.setRotation(final_Range);
    }

    //总流仪表
    private void displayCurrentGauge() {
        //实际求得单位为A
        float devi_Range = current / 20;
        if (devi_Range > 200) {
            devi_Range = 10;
        }
        // This works out to 1.2 degrees per amp. For example, 50 A gives 2.5 * 24 = 60°. Above
        // 4000 A the factor is forced to 10, which gives 240°.
        float final_Range = devi_Range * 24;
        // The pivot is the centre of the image. Integer division truncates odd sizes by half a
        // pixel.
        electric_current_view.setPivotX(electric_current_view.getWidth() / 2);
        electric_current_view.setPivotY(electric_current_view.getHeight() / 2);

        electric_current_view.setRotation(final_Range);
    }

    /**
     * 刷新界面
     */
    private void refreshNewUI() {
        // 温度
        temperature_str.setText(batteryHighTemperature + "");

        //进度条实现
        temperature_progressbar.setProgress((int) (batteryHighTemperature + 30));
        //总压
        total_pressure_text.setText(totalVoltage + "V");
        //总流
        electric_current_text.setText(current + "A");
        //寿命条
        progress.setProgress((int) batteryLoopCount);
        //放电
        if (currentDsg > 0) {
            discharge = 1;
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_sta_selected);
            discharging_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            discharging_text.setTextColor(mActivity.getColor(R.color.emerald_green));
        } else {
            discharge = 0;
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_sta_selected_1);
            discharging_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            discharging_text.setTextColor(mActivity.getColor(R.color.gray));
        }

        //充电
        if (currentChg > 0) {
            charge = 1;
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_cha_selected);
            charging_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            charging_text.setTextColor(mActivity.getColor(R.color.emerald_green));
        } else {
            charge = 0;
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_cha_selected_1);
            charging_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            charging_text.setTextColor(mActivity.getColor(R.color.gray));
        }

        // 空闲
        if (discharge == 0 && charge == 0) {
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_sta_normal);
            standby_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            standby_text.setTextColor(mActivity.getColor(R.color.emerald_green));
        } else {
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_sta_normal_1);
            standby_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            standby_text.setTextColor(mActivity.getColor(R.color.gray));
        }
        // 短路
        if (cbc_DSG > 0 && preMOS == 0 && chgMOS == 0 && dsgMOS == 0 && preRelay == 0 && chgRelay == 0 && dsgRelay == 0 && mainRelay == 0) {
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_sho_selected);
            short_circuit_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            short_circuit_text.setTextColor(mActivity.getColor(R.color.emerald_green));
        } else {
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_sho_selected_1);
            short_circuit_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            short_circuit_text.setTextColor(mActivity.getColor(R.color.gray));
        }
        // 过流保护
        if (CHG_0C > 0 || DSG_0C > 0) {
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_cur_selected);
            over_current_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            over_current_text.setTextColor(mActivity.getColor(R.color.emerald_green));
        } else {
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_cur_selected_1);
            over_current_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            over_current_text.setTextColor(mActivity.getColor(R.color.gray));
        }
        //过温保护
        if (Cellchg_0T > 0 || Celldsg_0T > 0) {
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_tem_selected);
            over_temperature_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            over_temperature_text.setTextColor(mActivity.getColor(R.color.emerald_green));
        } else {
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_tem_selected_1);
            over_temperature_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            over_temperature_text.setTextColor(mActivity.getColor(R.color.gray));
        }
        //过压
        if (Vcell_0v > 0 || Vbat_0V > 0 || myApplication.SOC >= 100) {
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_43);
            over_voltage_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            over_voltage_text.setTextColor(mActivity.getColor(R.color.white));
        } else {
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_42);
            over_voltage_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            over_voltage_text.setTextColor(mActivity.getColor(R.color.gray));
        }

        //欠压保护
        if (Vcell_UV > 0 || Vbat_UV > 0) {
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_underv_selected);
            under_voltage_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            under_voltage_text.setTextColor(mActivity.getColor(R.color.emerald_green));
        } else {
            Drawable drawable = mActivity.getDrawable(R.mipmap.icon_underv_selected_1);
            under_voltage_text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            under_voltage_text.setTextColor(mActivity.getColor(R.color.gray));
        }

        // 画图
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (batteryHighTemperature > 40) {
                    progress_pre_icon.setTranslationX((temperature_progressbar.getWidth() / 130f) * (batteryHighTemperature + 30) + progress_pre_icon.getWidth() / 2);
                } else if (batteryHighTemperature <= 40 && batteryHighTemperature >= 10) {
                    progress_pre_icon.setTranslationX((temperature_progressbar.getWidth() / 130f) * (batteryHighTemperature + 30) + progress_pre_icon.getWidth() / 10);
                } else if (batteryHighTemperature < 10) {
                    progress_pre_icon.setTranslationX((temperature_progressbar.getWidth() / 130f) * (batteryHighTemperature + 30) - progress_pre_icon.getWidth() / 4);
                }
            }
        });
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cycle_life_vule.setText("" + (int) batteryLoopCount);
                // These widths are read inside the posted block, after setText, and are 0 if the
                // views have not been laid out yet.
                tvWidth = cycle_life_vule.getWidth();
                imWidth = progress_precent.getWidth();
                currentPosition = currentPosition + scrollDistance;
                currentPositiontwo = currentPositiontwo + scrollDistancetwo;
                if (batteryLoopCount < 4800) {
                    // Below 4800 cycles the label moves count/5.7 px; for example, 2850 cycles
                    // gives 500 px. From 4800 up it is pinned so its right edge meets width.
                    cycle_life_vule.setTranslationX((int) (batteryLoopCount / 5.7));
                } else {
                    cycle_life_vule.setTranslationX(width - cycle_life_vule.getWidth());
                }
                if (batteryLoopCount < 4800) {
                    // The marker uses a slightly different divisor, 5.37, so it moves a little
                    // farther than the label for the same count.
                    progress_precent.setTranslationX((int) (batteryLoopCount / 5.37));
                } else {
                    progress_precent.setTranslationX((width - progress_precent.getWidth()));
                }
            }
        });
    }

    //显示界面
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The receiver is already registered from onCreateView, so it is removed and then added
        // again. unregisterReceiver throws IllegalArgumentException if the receiver is not
        // registered at that moment.
        if (!hidden) {//fragment显示状态
            //注册接收器
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.handerstarBMS.DATA");
            getActivity().unregisterReceiver(bleReceiver);
            getActivity().registerReceiver(bleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }
}
