/*
 * Shows device and server version details for the connected device. The hardware and software
 * versions, and either the BLE version or the MAC address, come from the intent extras that
 * BaseActivityWithSpinnerInActionbar sets. The server version comes from Controller.serverVersion.
 * Which image, label and value appear depends on Controller.getDeviceType(), and any empty value
 * is shown as "--".
 */
package com.evrerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerio.Controller;
import com.evrerio.R;

public class DevInfo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_info);

        ImageView ivDevice      = (ImageView)findViewById(R.id.ivDevice);
        TextView tvHWVer        = (TextView)findViewById(R.id.tvHwVer);
        TextView tvSWVer        = (TextView)findViewById(R.id.tvSwVer);
        TextView tvBleVer       = (TextView)findViewById(R.id.tvBleVer);
        TextView tvSvrVer       = (TextView)findViewById(R.id.tvSvrVer);
        TextView tvBleVerLbl    = (TextView)findViewById(R.id.tvBleVerLbl);

        Intent intent           = getIntent();
        String hdwVer           = intent.getStringExtra("HdwVer");
        String swVer            = intent.getStringExtra("SwVer");
        String bleVer           = intent.getStringExtra("BleVer");
        String macAddr          = intent.getStringExtra("MacAddr");

        // Every device type other than 1, including 0 and unknown values, gets the wrist device
        // image.
        if(Controller.getDeviceType()== 1)
            ivDevice.setImageResource(R.drawable.pulse_oximeter);
        else
            ivDevice.setImageResource(R.drawable.wrist_pls_oxy150);


        // getStringExtra returns null for a missing extra, and isEmpty would then throw. The
        // sender must include HdwVer, SwVer and the extra that matches the device type.
        if(!hdwVer.isEmpty())
            tvHWVer.setText(hdwVer);
        else
            tvHWVer.setText("--");


        if(!swVer.isEmpty())
            tvSWVer.setText(swVer);
        else
            tvSWVer.setText("--");


        // For device types other than 1 or 2, this label and value keep whatever the layout
        // defines.
        if(Controller.getDeviceType()== 1) {
            tvBleVerLbl.setText(R.string.ble_ver);
            if (!bleVer.isEmpty())
                tvBleVer.setText(bleVer);
            else
                tvBleVer.setText("--");
        } else if(Controller.getDeviceType()== 2) {
            tvBleVerLbl.setText(R.string.mac_addr);
            if (!macAddr.isEmpty())
                tvBleVer.setText(macAddr);
            else
                tvBleVer.setText("--");
        }

        // serverVersion starts as "--", so this shows "--" unless it has been set to some other
        // non-empty value.
        if(!Controller.serverVersion.isEmpty())
            tvSvrVer.setText(Controller.serverVersion);
        else
            tvSvrVer.setText("--");

    }
}
