/*
 * Lists the devices held by BPointService and lets the user delete one after confirming. onCreate
 * only binds the service. The layout and PlugAdapter are created in onServiceConnected, so
 * myBinder and mAdapter stay null until binding completes. While the activity is resumed,
 * MyReceiver listens for device-update and GATT-disconnect broadcasts and reloads the whole list
 * from the binder. Deleting goes through showAlterDialog: on OK, the binder removes the device
 * from the database and from its device list, and then the adapter drops the row.
 */
package com.galtedor.bluetooth.le;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class PlugEditActivity extends ListActivity {
    private final static String TAG = PlugEditActivity.class.getSimpleName();
    private PlugAdapter mAdapter;
    private ImageView mBackButton;
    /**
     * A new receiver is created in each onResume and stays registered until the matching onPause.
     */
    MyReceiver myReceiver;
    private BPointService.MyBinder myBinder;
    /**
     * Set in onCreate so the service callback can build the adapter with this activity as the
     * context.
     */
    private Context mContext;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the service's binder to be a BPointService.MyBinder.
            myBinder = (BPointService.MyBinder) service;
            // The content view is set only here, so the screen has no layout until the service
            // connects.
            setLayout();
            mAdapter = new PlugAdapter(mContext);
            setListAdapter(mAdapter);
            // Loads the initial list. Later reloads come from the broadcasts handled by
            // MyReceiver.
            mAdapter.addPlugsList(myBinder.getAllDevices());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent bindIntent = new Intent(this, BPointService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered later on the main thread, so it sees this value even
        // though it is set after bindService.
        mContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BPointDEF.BPointService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BPointDEF.BPointService.ACTION_DEVICE_UPDATE);

        registerReceiver(myReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registerReceiver in onResume, so each registered receiver is unregistered
        // exactly once.
        unregisterReceiver(myReceiver);
        Log.e("Tester", "PlugEditActivity onPause()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connection);
        // mAdapter is null if the service never connected before the activity was destroyed.
        if (mAdapter != null) {
            mAdapter.clearPlugs();
        }
        Log.e("Tester", "PlugEditActivity onDestroy()");
    }

    private int getIconResource(DeviceInfo deviceInfo) {
        // Builds a drawable name from the equipment index, for example index "x" gives
        // "icon03_x_active". getIdentifier returns 0 when no drawable has that name.
        String resName = "icon03_" + deviceInfo.getEquipmentResIndex() + "_active";
        return getResources().getIdentifier(resName, "drawable", getPackageName());
    }

    private void setLayout() {
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.edit_plug);

        mBackButton = (ImageView) findViewById(R.id.edit_bpoint_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Caches one row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView deviceIcon;
        ImageView deviceDelete;
        TextView deviceDescription;
        TextView deviceFwVersion;
    }

    public class PlugAdapter extends BaseAdapter {
        /**
         * The adapter keeps its own list, and addPlugsList copies elements into it rather than
         * keeping the caller's list.
         */
        private ArrayList<DeviceInfo> mPlugs;
        private LayoutInflater mInflator;

        public PlugAdapter(Context context) {
            super();
            mPlugs = new ArrayList<DeviceInfo>();
            mInflator = PlugEditActivity.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return mPlugs.size();
        }

        @Override
        public Object getItem(int position) {
            return mPlugs.get(position);
        }

        /**
         * Returns the live list. Changes made through it are not followed by notifyDataSetChanged.
         */
        public ArrayList<DeviceInfo> getItemList() {
            return mPlugs;
        }

        @Override
        public long getItemId(int position) {
            // The item ID is just the position, so it changes when rows above are removed.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // General ListView optimization code.
            ViewHolder viewHolder;
            // Inflates and builds a holder only when the ListView has no recycled view to offer.
            if (view == null) {
                view = mInflator.inflate(R.layout.edit_plug_list, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceDelete = (ImageView) view.findViewById(R.id.edit_device_icon_delete);
                viewHolder.deviceDescription = (TextView) view.findViewById(R.id.edit_device_description);
                viewHolder.deviceIcon = (ImageView) view.findViewById(R.id.edit_device_icon);
                viewHolder.deviceFwVersion = (TextView) view.findViewById(R.id.edit_device_fw);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            DeviceInfo deviceInfo = mPlugs.get(position);

            // The font is loaded from assets again on every getView call.
            Typeface type = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_regular.ttf");
            viewHolder.deviceDescription.setTypeface(type, Typeface.BOLD);
            String strEquipment = deviceInfo.getSpaceName() + " / " + deviceInfo.getLocationName() + " / " + deviceInfo.getEquipmentName();
            viewHolder.deviceDescription.setText(strEquipment);

            viewHolder.deviceFwVersion.setTypeface(type, Typeface.BOLD);
            // The second line shows the firmware version followed by " Connected" or "
            // Disconnected", depending on the device's connection state.
            String fwVer = deviceInfo.getFwVer1();


            if(deviceInfo.getConnectionState() == DeviceInfo.State.CONNECTED) {
                fwVer = fwVer + " Connected";
            } else {
                fwVer = fwVer + " Disconnected";
            }

            viewHolder.deviceFwVersion.setText(fwVer);

            // A stored equipment image takes precedence. Otherwise the drawable looked up by
            // getIconResource is used.
            if(deviceInfo.getImage(DeviceInfo.Image.EQUIPMENT) == null){
                viewHolder.deviceIcon.setImageResource(getIconResource(deviceInfo));
            } else {
                viewHolder.deviceIcon.setImageBitmap(deviceInfo.getImage(DeviceInfo.Image.EQUIPMENT));
            }

            // The listener is replaced on every bind, so a recycled row's delete icon acts on the
            // position it currently shows.
            viewHolder.deviceDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAlterDialog(position);
                }
            });

            return view;
        }

        public void removeItem(int position) {
            // Removes by index and refreshes the list.
            mPlugs.remove(position);
            notifyDataSetChanged();
        }

        public void clearPlugs() {
            mPlugs.clear();
            notifyDataSetChanged();
        }

        public void addPlugsList(ArrayList<DeviceInfo> deviceInfoArrayList) {
            // Replaces the whole contents, so repeated reloads do not duplicate devices.
            mPlugs.clear();
            mPlugs.addAll(deviceInfoArrayList);
            notifyDataSetChanged();
        }
    }

    private void reDrawDevice() {
        // myBinder and mAdapter are both set in onServiceConnected, so a non-null binder also
        // means the adapter exists.
        if(myBinder != null) {
            mAdapter.addPlugsList(myBinder.getAllDevices());
            mAdapter.notifyDataSetChanged();
        }
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both actions lead to the same full reload from the service.
            if (action.equals(BPointDEF.BPointService.ACTION_DEVICE_UPDATE)) {
                reDrawDevice();
                Log.d(TAG, "device connected");
            } else if(action.equals(BPointDEF.BPointService.ACTION_GATT_DISCONNECTED)) {
                reDrawDevice();
            }
        }
    }

    void showAlterDialog(final int position) {
        final DeviceInfo deviceInfo = (DeviceInfo) mAdapter.getItem(position);
        String strEquipment = deviceInfo.getSpaceName() + "-" + deviceInfo.getLocationName() +  "-" + deviceInfo.getEquipmentName();
        // Replaces the "xxxx" placeholder in the string resource with space-location-equipment.
        String strMsg = getResources().getString(R.string.delete_message).replace("xxxx", strEquipment);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // Reuses the delay_dialog layout, hiding its minute field and second message so only the
        // confirmation text shows.
        View dialogView = inflater.inflate(R.layout.delay_dialog, null);
        builder.setView(dialogView);

        EditText timeText = (EditText) dialogView.findViewById(R.id.setminute);
        timeText.setVisibility(View.GONE);
        TextView text2 = (TextView) dialogView.findViewById(R.id.msg2);
        text2.setVisibility(View.GONE);
        TextView text1 = (TextView) dialogView.findViewById(R.id.msg1);
        text1.setText(strMsg);

        builder.setPositiveButton(getString(R.string.common_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The device is looked up again when OK is clicked, using the position
                        // captured when the dialog was opened.
                        final DeviceInfo deviceInfo = (DeviceInfo) mAdapter.getItem(position);
                        // Removal happens in order: from the database, then from the service's
                        // device list, then from this adapter. All three use the device address
                        // except the adapter, which uses the position.
                        myBinder.deleteDeviceFromDatabase(deviceInfo.getDeviceAddress());
                        myBinder.removeDevice(deviceInfo.getDeviceAddress());
                        mAdapter.removeItem(position);
                    }
                })
                .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // The dialog cannot be dismissed without pressing one of its two buttons.
        builder.setCancelable(false);
        builder.show();
    }
}
