/*
 * Checks BlueToothAdapter in a real RecyclerView: paired devices under one header and unpaired
 * under another, each row with name and address. Null lists show only the headers, the setters
 * redraw the list, and a tap passes the device to the listener.
 */
package com.alrilia.color.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alrilia.color.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BlueToothAdapterTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView list = new RecyclerView(activity);

    private static ArrayList<BluetoothDevice> devices(String... names) {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        for (String name : names) {
            // The address ends with the name's last two characters, so "Meter 04" gets
            // 00:11:22:33:44:04 and each row can be checked against its name.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:" + name.substring(name.length() - 2));
            shadowOf(device).setName(name);
            devices.add(device);
        }
        return devices;
    }

    private String rows() {
        // Measuring and laying out at 480 by 2000 pixels makes the RecyclerView bind rows, and
        // that height fits every row used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView address = row.findViewById(R.id.tv_address);
            // Header rows have no tv_address and give just their title; rows are joined with '|'.
            rows.append(((TextView) row.findViewById(R.id.tv_name)).getText()).append(address == null ? "" : " " + address.getText()).append('|');
        }
        return rows.toString();
    }

    /**
     * Each call sets a fresh LinearLayoutManager and a fresh adapter on the same list.
     */
    private BlueToothAdapter show(ArrayList<BluetoothDevice> paired, ArrayList<BluetoothDevice> unpaired) {
        list.setLayoutManager(new LinearLayoutManager(activity));
        BlueToothAdapter adapter = new BlueToothAdapter(activity, paired, unpaired);
        list.setAdapter(adapter);
        return adapter;
    }

    @Test
    public void pairedAndUnpairedDevicesFollowTheirHeaders() {
        ArrayList<BluetoothDevice> unpaired = devices("Meter 04", "Meter 05");
        BlueToothAdapter adapter = show(devices("Meter 01", "Meter 02", "Meter 03"), unpaired);
        BluetoothDevice[] tapped = new BluetoothDevice[1];
        adapter.setOnMyItemClickListener(device -> tapped[0] = device);

        assertEquals("已配对设备|Meter 01 00:11:22:33:44:01|Meter 02 00:11:22:33:44:02|Meter 03 00:11:22:33:44:03|"
                + "未配对设备|Meter 04 00:11:22:33:44:04|Meter 05 00:11:22:33:44:05|", rows());
        // Child 6 is Meter 05: the header, three paired rows, the second header, Meter 04 and
        // Meter 05 fill indexes 0 to 6.
        list.getChildAt(6).performClick();
        assertSame(unpaired.get(1), tapped[0]);
    }

    @Test
    public void nullListsShowTheHeadersAndNewListsRedraw() {
        BlueToothAdapter adapter = show(null, null);
        assertEquals("已配对设备|未配对设备|", rows());

        // The test never notifies the adapter, so these setters must refresh the list themselves
        // before the next layout.
        adapter.setPairedDevices(devices("Meter 01"));
        adapter.setUnpairedDevices(devices("Meter 02"));
        assertEquals("已配对设备|Meter 01 00:11:22:33:44:01|未配对设备|Meter 02 00:11:22:33:44:02|", rows());
    }
}
