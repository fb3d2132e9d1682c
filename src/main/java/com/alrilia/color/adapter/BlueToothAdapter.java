/*
 * Feeds a RecyclerView with two sections of Bluetooth devices, paired first and unpaired second,
 * each under a text header. getItemViewType maps an adapter position to one of four view types
 * using the paired list's size. onCreateViewHolder inflates a header or content row for each type
 * and tags content holders with their type; onBindViewHolder uses that tag to subtract the right
 * offset and fetch the device. Both setters replace a list and call notifyDataSetChanged, so
 * counts and types are recomputed. Clicking a row passes its device to the registered
 * OnMyItemClickListener, if one is set.
 */
package com.alrilia.color.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrilia.color.R;

import java.util.ArrayList;

/**
 * Row layout: header 1 at position 0, then the rows of mPairedDevices, then header 2, then the rows
 * of mUnpairedDevices. A null list counts as empty, so both headers always show.
 */
public class BlueToothAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * header和item的种类
     */
    public static final int TYPE_HEADER1 = 0; //头部1的类型
    public static final int TYPE_CONTENT1 = 1; //内容1的类型
    public static final int TYPE_HEADER2 = 2; //头部2的类型
    public static final int TYPE_CONTENT2 = 3; //内容2的类型

    /**
     * Read inside onClick, not at bind time, so a listener set after the rows are bound still
     * receives clicks.
     */
    private OnMyItemClickListener mMyItemClickListener;

    /**
     * 内容前面的头部数量，position减去它才是列表中的下标
     */
    private static final int COUNT_PRE_MY_HEADER = 1;
    /**
     * Offset of the second section, covering header 1 and header 2; getItemCount also adds it as
     * the total number of header rows.
     */
    private static final int COUNT_PRE_OTHER_HEADER = 2;

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * The list passed in is kept as is, and its size is read on each layout pass, so edits made to
     * it elsewhere need a notify call before they show.
     */
    private ArrayList<BluetoothDevice> mPairedDevices;
    private ArrayList<BluetoothDevice> mUnpairedDevices;

    public void setOnMyItemClickListener(OnMyItemClickListener itemClickListener) {
        mMyItemClickListener = itemClickListener;
    }

    public BlueToothAdapter(Context context, ArrayList<BluetoothDevice> pairedDevices, ArrayList<BluetoothDevice> unpairedDevices) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPairedDevices = pairedDevices;
        mUnpairedDevices = unpairedDevices;
    }

    public void setPairedDevices(ArrayList<BluetoothDevice> pairedDevices) {
        mPairedDevices = pairedDevices;
        // The paired count shifts header 2 and every unpaired position, so the whole set is
        // refreshed rather than a range.
        notifyDataSetChanged();
    }

    public void setUnpairedDevices(ArrayList<BluetoothDevice> unpairedDevices) {
        mUnpairedDevices = unpairedDevices;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_HEADER1:
                view = mInflater.inflate(R.layout.item_bluetooth_header, parent, false);
                MyHeaderViewHolder headerViewHolder1 = new MyHeaderViewHolder(view);
                headerViewHolder1.mTvName.setText("已配对设备");
                return headerViewHolder1;
            case TYPE_HEADER2:
                view = mInflater.inflate(R.layout.item_bluetooth_header, parent, false);
                MyHeaderViewHolder headerViewHolder2 = new MyHeaderViewHolder(view);
                headerViewHolder2.mTvName.setText("未配对设备");
                return headerViewHolder2;
            case TYPE_CONTENT1:
                view = mInflater.inflate(R.layout.item_bluetooth_content, parent, false);
                // onBindViewHolder picks the source list by this flag.
                return new MyContentViewHolder(view, TYPE_CONTENT1);
            case TYPE_CONTENT2:
                view = mInflater.inflate(R.layout.item_bluetooth_content, parent, false);
                return new MyContentViewHolder(view, TYPE_CONTENT2);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder1, int position) {
        if (viewHolder1 instanceof BlueToothAdapter.MyContentViewHolder) {
            final BlueToothAdapter.MyContentViewHolder viewHolder = (BlueToothAdapter.MyContentViewHolder) viewHolder1;
            BluetoothDevice device = null;
            if (viewHolder.flag == TYPE_CONTENT1) {
                // Example: with 2 paired devices, position 1 gives index 0 and position 2 gives
                // index 1.
                int mPosition = (position - COUNT_PRE_MY_HEADER);
                device = mPairedDevices.get(mPosition);
            } else if (viewHolder.flag == TYPE_CONTENT2) {
                // Example: with 2 paired and 3 unpaired devices, position 4 gives 4 - 2 - 2 = 0,
                // and position 6 gives index 2, the last unpaired device.
                int mPosition = (position - (mPairedDevices == null ? 0 : mPairedDevices.size()) - COUNT_PRE_OTHER_HEADER);
                device = mUnpairedDevices.get(mPosition);
            }
            if (device != null) {
                viewHolder.mTvName.setText(device.getName());
                viewHolder.mTvAddress.setText(device.getAddress());
                // A new listener is set on every bind because a recycled holder would otherwise
                // keep the click target of the device it showed before.
                final BluetoothDevice finalDevice = device;
                viewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mMyItemClickListener != null) {
                            mMyItemClickListener.onItemClick(finalDevice);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: 2 paired and 3 unpaired give 2 + 3 + 2 = 7 rows; two empty or null lists still
        // give 2, the two headers.
        return (mPairedDevices == null ? 0 : mPairedDevices.size()) + (mUnpairedDevices != null ? mUnpairedDevices.size() : 0) + COUNT_PRE_OTHER_HEADER;
    }

    @Override
    public int getItemViewType(int position) { //两个头部两个内容
        if (position == 0) { //position为0的为第一个头部
            return TYPE_HEADER1;
        } else if (position == (mPairedDevices == null ? 0 : mPairedDevices.size()) + COUNT_PRE_MY_HEADER) { //紧跟在内容1之后的为第二个头部
            return TYPE_HEADER2;
        } else if (position > 0 && position < (mPairedDevices == null ? 0 : mPairedDevices.size()) + COUNT_PRE_MY_HEADER) {
            return TYPE_CONTENT1;
        } else {
            // Every position after header 2 is treated as an unpaired row; positions beyond
            // getItemCount are not checked here.
            return TYPE_CONTENT2;
        }
    }

    class MyHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvName;

        public MyHeaderViewHolder(View view) {
            super(view);
            mTvName = view.findViewById(R.id.tv_name);
        }
    }

    class MyContentViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvName;
        private TextView mTvAddress;
        private View view;
        /**
         * Either TYPE_CONTENT1 or TYPE_CONTENT2, fixed at creation; RecyclerView reuses a holder
         * only for its own view type, so the flag stays in step with the positions it is bound to.
         */
        private int flag;

        public MyContentViewHolder(View view, int flag) {
            super(view);
            this.view = view;
            this.flag = flag;
            mTvName = view.findViewById(R.id.tv_name);
            mTvAddress = view.findViewById(R.id.tv_address);
        }
    }

    public interface OnMyItemClickListener {
        void onItemClick(BluetoothDevice device);
    }
}
