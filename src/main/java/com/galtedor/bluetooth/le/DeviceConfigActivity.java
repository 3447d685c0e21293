/*
 * Screen that assigns a space, a location and an equipment type to one Bluetooth device,
 * identified by the address passed in the launching intent. It binds to BPointService and, once
 * connected, fetches that device's DeviceInfo and fills the three icon and label pairs. Tapping an
 * icon opens a picker for result, and on RESULT_OK the matching pair is redrawn from mDeviceInfo,
 * which is not fetched again. The add text is shown only when all three names are non-empty;
 * tapping it returns the address to the caller with RESULT_OK and finishes. All drawing reads
 * mDeviceInfo, so it depends on the service connection having been made.
 */
package com.galtedor.bluetooth.le;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class DeviceConfigActivity extends Activity {
	
	private final static String TAG = DeviceConfigActivity.class.getSimpleName();
    /**
     * Request codes that tell onActivityResult which picker returned.
     */
    private final static int GET_SPACE = 0;
    private final static int GET_LOCATION = 1;
    private final static int GET_DEVICE = 2;
	
	private Context mContext;
	
	private ImageView mBackButton;
	private ImageView mSpaceIcon;
	private ImageView mLocationIcon;
	private ImageView mDeviceIcon;
	private TextView mAddText;	
	private TextView mSpaceText;
	private TextView mLocationText;
	private TextView mDeviceText;
	
	private BPointService.MyBinder mMyBinder;
	/**
	 * Stays null until onServiceConnected sets it.
	 */
	private DeviceInfo mDeviceInfo = null;
	private String mDeviceAdd;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDeviceInfo = null;
		mContext = this;

        Intent bindIntent = new Intent(this, BPointService.class);
        // Binding completes asynchronously and the connection callback runs on the main thread
        // after onCreate returns. By then the views below and mDeviceAdd are already assigned.
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);	
		

		setLayout();
		Typeface bpointtf = Typeface.createFromAsset(this.getAssets(), "fonts/helvetica_neue_regular.ttf");

		mBackButton = (ImageView)findViewById(R.id.config_bpoint_back);
		
		mSpaceIcon = (ImageView)findViewById(R.id.config_space_icon);
		mLocationIcon = (ImageView)findViewById(R.id.config_location_icon);
		mDeviceIcon = (ImageView)findViewById(R.id.config_device_icon);
		mAddText = (TextView)findViewById(R.id.config_addtolist_text);
		mSpaceText = (TextView)findViewById(R.id.config_space_text);
		mLocationText = (TextView)findViewById(R.id.config_location_text);
		mDeviceText = (TextView)findViewById(R.id.config_device_text);

        mAddText.setTypeface(bpointtf, Typeface.BOLD);
        mSpaceText.setTypeface(bpointtf, Typeface.BOLD);
        mLocationText.setTypeface(bpointtf, Typeface.BOLD);
        mDeviceText.setTypeface(bpointtf, Typeface.BOLD);
        
		final Intent intent = getIntent();
		mDeviceAdd = intent.getStringExtra(BPointDEF.BPointUI.DEVICE_ADDRESS);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listeners are set again on every resume, which simply replaces the previous ones.
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mSpaceIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,ConfigSpaceActivity.class);
				intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS,mDeviceAdd);
				startActivityForResult(intent, GET_SPACE);
			}
		});	
		mLocationIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,ConfigLocationActivity.class);
				intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS,mDeviceAdd);
				startActivityForResult(intent, GET_LOCATION);
			}
		});
		mDeviceIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,ConfigDeviceActivity.class);
				intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS,mDeviceAdd);
				startActivityForResult(intent, GET_DEVICE);
			}
		});
		mAddText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,DeviceScanActivity.class);
				intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS,mDeviceAdd);
				// The caller reads the device address from this intent's extra.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK redraws a slot; a cancelled picker leaves the current icon and text as
		// they were.
		if(requestCode==GET_SPACE) {	
			if(resultCode==Activity.RESULT_CANCELED) {
        	} else if(resultCode==Activity.RESULT_OK) {
        		setSpaceResult();
        	}
        } else if(requestCode==GET_LOCATION) {
        	if(resultCode==Activity.RESULT_CANCELED) {
        	} else if(resultCode==Activity.RESULT_OK) {
        		setLocationResult();
        	}
        } else if(requestCode==GET_DEVICE) {
        	if(resultCode==Activity.RESULT_CANCELED) {
        	} else if(resultCode==Activity.RESULT_OK) {
        		setEquipmentResult();
        	}
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(connection);	
	}
	
    private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMyBinder = (BPointService.MyBinder)service;
			if(mMyBinder!=null) {
				// mDeviceAdd comes from the launching intent and is read before this callback can
				// run.
				mDeviceInfo = mMyBinder.getDevice(mDeviceAdd);
				initState();
			}
		}
    };
    
    private int getSpaceIconResource() {
		// Builds a drawable name from the index, for example index "3" gives "icon01_3_active".
		// getIdentifier returns 0 when no drawable has that name, and "others" is forced to 0 so
		// the caller falls back to a custom image or the placeholder.
		String res = "icon01_"+mDeviceInfo.getSpaceResIndex()+"_active";
		int resId = getResources().getIdentifier(res,"drawable", getPackageName());
		if(mDeviceInfo.getSpaceResIndex().equals("others")) resId = 0;
		return resId;    	
    }
    
    private int getLocationIconResource() {
		String res = "icon02_"+mDeviceInfo.getLocationResIndex()+"_active";
		int resId = getResources().getIdentifier(res,"drawable", getPackageName());
		if(mDeviceInfo.getLocationResIndex().equals("others")) resId = 0;
		return resId;    	
    }
    
    private int getEquipmentIconResource() {
		String res = "icon03_"+mDeviceInfo.getEquipmentResIndex()+"_active";
		int resId = getResources().getIdentifier(res,"drawable", getPackageName());
		if(mDeviceInfo.getEquipmentResIndex().equals("others")) resId = 0;
		return resId;    	
    }
    
    private void setSpaceResult() {
    	// Three-way fallback: a bundled icon if one resolves, else the stored SPACE bitmap, else
    	// the question-mark placeholder with a prompt text.
    	int result = getSpaceIconResource();
    	if(result>0) {
    		mSpaceIcon.setImageResource(result);	//icon
    		mSpaceText.setText(mDeviceInfo.getSpaceName());	//text
    	} else if(mDeviceInfo.getImage(DeviceInfo.Image.SPACE)!=null) {
    		mSpaceIcon.setImageBitmap(mDeviceInfo.getImage(DeviceInfo.Image.SPACE));
    		mSpaceText.setText(mDeviceInfo.getSpaceName());
    	} else {
			mSpaceIcon.setImageResource(R.drawable.icon01_undefined_question_circle_normal);
			mSpaceText.setText(R.string.config_device_choose_space);    		
    	}  	
    	showDoneIcon();
    }
    
    private void setLocationResult() {
    	int result = getLocationIconResource();
    	if(result>0) {
    		mLocationIcon.setImageResource(result);
    		mLocationText.setText(mDeviceInfo.getLocationName());
    	} else if(mDeviceInfo.getImage(DeviceInfo.Image.LOCATION)!=null) {
    		mLocationIcon.setImageBitmap(mDeviceInfo.getImage(DeviceInfo.Image.LOCATION));
    		mLocationText.setText(mDeviceInfo.getLocationName());
    	} else {
			mLocationIcon.setImageResource(R.drawable.icon02_undefined_question_circle_normal);
			mLocationText.setText(R.string.config_device_choose_location);    		
    	}
    	showDoneIcon();
    }
    
    private void setEquipmentResult() {
    	int result = getEquipmentIconResource();
    	if(result>0) {
    		mDeviceIcon.setImageResource(result);
    		mDeviceText.setText(mDeviceInfo.getEquipmentName());
    	} else if(mDeviceInfo.getImage(DeviceInfo.Image.EQUIPMENT)!=null) {
    		mDeviceIcon.setImageBitmap(mDeviceInfo.getImage(DeviceInfo.Image.EQUIPMENT));
    		mDeviceText.setText(mDeviceInfo.getEquipmentName());
    	} else {
			mDeviceIcon.setImageResource(R.drawable.icon03_undefined_question_circle_normal);
			mDeviceText.setText(R.string.config_device_choose_device);    		
    	}
    	showDoneIcon();
    }
    
    private void showDoneIcon() {
    	// Hidden while any of the three names is empty, so the device cannot be returned until
    	// every category is chosen.
    	if(mDeviceInfo.getSpaceName().equals("")||mDeviceInfo.getLocationName().equals("")
    			||mDeviceInfo.getEquipmentName().equals("")) {
        	mAddText.setVisibility(View.INVISIBLE);    		
    	} else {
        	mAddText.setVisibility(View.VISIBLE);    		
    	}   	
    }
    
    public void initState() {
    	
    	// Draws all three slots from the freshly fetched DeviceInfo when the service connects.
    	setSpaceResult();
    	
    	setLocationResult();
    	
    	setEquipmentResult();
    	
    	showDoneIcon();
    }
    
	private void setLayout() {
		// Fixed to portrait before the layout is inflated.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.config_device);
	}
}
