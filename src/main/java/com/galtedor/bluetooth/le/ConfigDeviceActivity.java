/*
 * Lets the user pick an equipment type for one Bluetooth device and saves the choice into that
 * device's DeviceInfo, which it gets from the bound BPointService. The device comes from the
 * address in the launching intent, and the current choice is highlighted only once the service
 * connection delivers the DeviceInfo. Tapping one of the fourteen icons selects it through
 * iconPush, and Done writes the name and index back. The last icon instead opens CameraActivity,
 * and when that returns, the same screen switches to a name-entry layout whose confirmation stores
 * the typed name and returns the device address to the caller.
 */
package com.galtedor.bluetooth.le;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ConfigDeviceActivity 
	extends Activity
{
	private static final String TAG = ConfigDeviceActivity.class.getSimpleName();
	/* Global */
	public static final int GET_CAM_CONFIG = 0;
	/**
	 * Declared for callers; no shown code in this activity reads it.
	 */
	public static final String EXTRAS_DEVICE_ID = "DEVICE_ID";
	private Context 		mContext;
	private BPointService.MyBinder mMyBinder;
	private String			mDeviceAdd;
	/**
	 * Stays null until onServiceConnected runs, yet the click handlers set in onResume call
	 * methods on it directly.
	 */
	private DeviceInfo		mDeviceInfo;
	/* Edit device name */	
	private TextView 		mEditDone;
	private EditText 		mDeviceName;
	private int				mInitial   = R.drawable.icon03_undefined_question_circle_normal;
	private ImageView		mPhotoIcon;
	private int				mResult    = 0;
	/* Devices */
	private TextView		mDone;
	private ImageView 		mBackButton;
	private TextView		mEquipmentChoice;
	/**
	 * The order here fixes the indexes passed to iconPush, and index 13 is the camera icon. Each
	 * view's tag is used to build resource names, so every tag needs a matching string and a
	 * matching pair of drawables.
	 */
	private ArrayList<ImageView> mIconArray;
	private String          mSelectedEquipment;
	private String          mSelectedIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mContext       = this;
		mDeviceInfo    = null;
		Intent btIntent = new Intent(this, BPointService.class);
		// The bind is asynchronous: mDeviceAdd, set a few lines later, is read only inside the
		// connection callback, after onCreate has returned.
		bindService(btIntent, connection, BIND_AUTO_CREATE);
		
		mIconArray = new ArrayList<ImageView>();
		// Must run before any findViewById below, because it inflates the layout that holds these
		// views.
		setLayout();
		mDeviceAdd = getIntent()
		            .getStringExtra(BPointDEF.BPointUI.DEVICE_ADDRESS);
		Typeface face   = Typeface.createFromAsset(getAssets(),"fonts/helvetica_neue_regular.ttf");
		mBackButton     = (ImageView) findViewById(R.id.config_device_back);
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_coffee_maker));
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_dehumidifier));
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_fan));
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_floor_lamp));
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_heater));
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_humidifier));
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_modem_router));
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_night_light));
		mIconArray.add((ImageView) findViewById(R.id.config_device_reading_light));
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_rice_cooker));
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_table_lamp));
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_tv));
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_water_boiler));
		mIconArray.add((ImageView) findViewById(R.id.config_device_icon_others));
        mDone           = (TextView) findViewById(R.id.config_device_done);
        // Hidden until an icon is selected, so Done cannot be tapped with mSelectedEquipment and
        // mSelectedIndex still null.
        mDone.setVisibility(View.INVISIBLE);
        mEquipmentChoice= (TextView) findViewById(R.id.config_device_choice);
        mDone.setTypeface(face, Typeface.BOLD);
        mEquipmentChoice.setTypeface(face, Typeface.BOLD);
	}
	 
	 @Override
	 protected void onResume()
	 {
		 super.onResume();
		 
		 // Listeners are attached again on every resume. Each new listener replaces the one
		 // before, so repeats do no harm.
		 mBackButton.setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				onBackPressed();
   			 }
		 });
		 
		 mDone.setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				 // Copies the current selection into the service's DeviceInfo. The result carries
   				 // no data intent, unlike the name-entry path.
   				 mDeviceInfo.setEquipmentName(mSelectedEquipment);
   				 mDeviceInfo.setEquipmentResIndex(mSelectedIndex);
   				 setResult(RESULT_OK);
   				 finish();
   			 }
		 });
		 
		 mIconArray.get(0).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				// Clears any stored equipment picture, because a built-in icon stands in for the
   				// photo. The camera icon at index 13 skips this step.
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(0);
   			 }
		 });
		 
		 mIconArray.get(1).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(1);
   			 }
		 });
		 
		 mIconArray.get(2).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(2);
   			 }
		 });
		 
		 mIconArray.get(3).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(3);
   			 }
		 });

		 mIconArray.get(4).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(4);
   			 }
		 });
		 
		 mIconArray.get(5).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(5);
   			 }
		 });

		 mIconArray.get(6).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(6);
   			 }
		 });

		 mIconArray.get(7).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(7);
   			 }
		 });

		 mIconArray.get(8).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(8);
   			 }
		 });

		 mIconArray.get(9).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(9);
   			 }
		 });
		 
		 mIconArray.get(10).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(10);
   			 }
		 });

		 mIconArray.get(11).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(11);
   			 }
		 });

		 mIconArray.get(12).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				mDeviceInfo.setImage(DeviceInfo.Image.EQUIPMENT, null);
   				iconPush(12);   				
   			 }
		 });

		 mIconArray.get(13).setOnClickListener(new View.OnClickListener() 
		 {
   			 public void onClick(View arg0) 
   			 {
   				// The "others" index is recorded before the camera starts, because
   				// finishEditDeviceName copies mSelectedIndex once the name is confirmed.
   				iconPush(13);
   				// The device address is passed under the image key, apparently so the captured
   				// photo can be matched to this device.
   				String img  = mDeviceInfo.getDeviceAddress();
    	    	Intent intent = new Intent(mContext, CameraActivity.class);
    			Bundle bundle = new Bundle();
    			bundle.putSerializable(BPointDEF.BPointUI.ACTION_ADD_IMG, img);
    			bundle.putString(BPointDEF.BPointUI.ACTION_CAMERA_BY_WHO, "equipment");
    			intent.putExtras(bundle);
    			startActivityForResult(intent, GET_CAM_CONFIG);
   			 }
		 });
	 }
		
	 @Override
	 protected void onPause()
	 {
		 super.onPause();
	 }

	 @Override
	 protected void onDestroy()
	 {
		super.onDestroy();
		// Ends the binding from onCreate. The connection object must be the same instance that was
		// passed to bindService.
		unbindService(connection);
	 }
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {	 
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode)
	    {
	    		case GET_CAM_CONFIG:
	    		// Opens the name editor for any result code, so cancelling the camera still leads
	    		// to name entry.
	    		startEditDeviceName();
	    		break;
	    }
	 }
	
	 private void startEditDeviceName()
	 {
   		InputMethodManager imm = 
   				(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open before the layout is replaced, so the user can type the
		// name at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		// Replaces the icon grid with the name-entry layout in the same activity, and the fields
		// below belong to this new layout. After this, the icon views in mIconArray are no longer
		// on screen.
		setContentView(R.layout.edit_device_name);
		mEditDone    = (TextView) findViewById(R.id.config_name_done_text);
		mDeviceName  = (EditText) findViewById(R.id.edittext);
		mPhotoIcon   = (ImageView) findViewById(R.id.photo_icon);
		// Reached only after the camera icon was pushed, so this works only if that icon's tag is
		// the string others. The stored photo is then shown beside the name field.
		if(mSelectedIndex.equals("others"))
		{
		    mPhotoIcon.setImageBitmap(
		    		mDeviceInfo.getImage(DeviceInfo.Image.EQUIPMENT));
            mPhotoIcon.setVisibility(View.VISIBLE);
		}   			
   		else
           mPhotoIcon.setVisibility(View.GONE);
   		mDeviceName.requestFocus();
   		
   		mEditDone.setOnClickListener(new View.OnClickListener() 
   		{
   			 public void onClick(View arg0) 
   			 {
   				finishEditDeviceName();
   			 }
		});		

   		mDeviceName.setOnKeyListener(new View.OnKeyListener() 
   		{
  		    @Override
   		    public boolean onKey(View v, int keyCode, KeyEvent event) 
   		    {
   		        // If hardware ENTER key pressed
   		        if (keyCode == KeyEvent.KEYCODE_ENTER) 
   		        {
   		            // Handles only the down event of ENTER, so the keyboard is hidden once per key
   		            // press rather than on both down and up.
   		            if(event.getAction() == KeyEvent.ACTION_DOWN) 
   		            {
   		            	// Hide keyboard
                		imm.hideSoftInputFromWindow(mDeviceName.getWindowToken(),0);
  		            }
   		        }
   		        // Returning false leaves the key to the EditText's own handling, so ENTER is not
   		        // consumed here.
   		        return false;
  		    }
   		});
	 }
	 
	 private void finishEditDeviceName()
	 {
		 // The typed text replaces the equipment name even when empty. The index stays the camera
		 // icon's tag set by iconPush.
		 mDeviceInfo.setEquipmentName(mDeviceName.getText().toString());
		 mDeviceInfo.setEquipmentResIndex(mSelectedIndex);
		 // The target class has no effect on a result intent. The caller reads only the address
		 // extra, to learn which device changed.
		 Intent resultIntent = new Intent(this, DeviceScanActivity.class);
		 resultIntent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS, mDeviceInfo.getDeviceAddress());
		 setResult(RESULT_OK, resultIntent);
		 finish();
	 }
	
	 private ServiceConnection connection = new ServiceConnection()
	 {
		 @Override
		 public void onServiceConnected(ComponentName name, IBinder service)
		 {
			 mMyBinder = (BPointService.MyBinder) service;
			 
			 if(mMyBinder != null)
			 {
				 // Looks up the device by the address from the launching intent, then highlights
				 // its saved equipment.
				 mDeviceInfo = mMyBinder.getDevice(mDeviceAdd);
				 setInitState(mDeviceInfo);
			 }
		 }

		 @Override
		 public void onServiceDisconnected(ComponentName name)
		 {
		 }
  	 
	 };

	 /**
	  * Resets every icon first, because resetIconImage also hides Done; Done is shown again below.
	  * For an icon tagged fan, this sets the text from config_device_name_fan and the image to
	  * icon03_fan_active.
	  */
	 private void iconPush(int i)
	 {
		 mSelectedEquipment = getIconDescription(i);
	     mSelectedIndex     = mIconArray.get(i).getTag().toString();
   		 resetIconImage();
   		 setIconActive(i);
   		 mEquipmentChoice.setText(mSelectedEquipment);
  	     mEquipmentChoice.setTextColor(Color.WHITE);
   	     mEquipmentChoice.setVisibility(View.VISIBLE);
         mDone.setVisibility(View.VISIBLE);
         mDone.setTextColor(Color.WHITE);		 
	 }
	 
	 private String getIconDescription(int i)
	 {
         String resName = "config_device_name_" 
                          + mIconArray.get(i).getTag().toString();
         // getIdentifier returns 0 when no resource has that name, and getString(0) then throws,
         // so every tag needs a string resource.
         int id = getResources().getIdentifier(resName, "string", getPackageName());
         
		 return getString(id);
	 }
	 
	 private void resetIconImage()
	 {
		 int count   = mIconArray.size();
		 for (int j = 0; j < count; j++) 
		 {
			 String resName = "icon03_" + mIconArray.get(j).getTag().toString() 
					          + "_normal";
			 int id = getResources().getIdentifier(resName, "drawable", getPackageName());    		        
             mIconArray.get(j).setImageResource(id);
		 }			    		
		 // Hiding Done here means any caller that wants it visible must show it after this call,
		 // as iconPush does.
		 mDone.setVisibility(View.INVISIBLE);
	 }

	 private void setIconActive(int i)
	 {
   	     String resName = "icon03_" + mIconArray.get(i).getTag().toString() 
                          +"_active";
   	     int id = getResources().getIdentifier(resName, "drawable", getPackageName()); 
		 mIconArray.get(i).setImageResource(id);		 
	 }
	 
	 /**
	  * Restores the saved selection by comparing the stored index with each tag. If a stored index
	  * of fan matches icon 2's tag, iconPush(2) runs. If two tags match, the later icon wins, and
	  * if none match, every icon stays normal and Done stays hidden.
	  */
	 private void setInitState(DeviceInfo dI)
	 {		
         int count   = mIconArray.size();
		 resetIconImage();
		 for (int j = 0; j < count; j++)
		 {
			 View v = mIconArray.get(j);
			 if(dI.getEquipmentResIndex().equals(v.getTag().toString()))
			 {
				 iconPush(j);
			 }
		 }
	 }	
	 
	 private void setLayout()
	 {
		// Locks the screen to portrait, so rotation does not recreate the activity, which would
		// rebind the service and lose the name-entry layout.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
   		setContentView(R.layout.devices);
		}
	}
