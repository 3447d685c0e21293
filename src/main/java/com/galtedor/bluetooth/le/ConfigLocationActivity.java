/*
 * Lets the user pick a location for one device from a grid of icons and writes the choice into the
 * DeviceInfo held by the bound BPointService. The device address arrives as an intent extra. Once
 * the service connection delivers the binder, the stored location tag preselects the matching
 * icon. Every tap goes through iconPush, which looks up the label and highlights the icon by
 * building resource names from the view's tag. Done saves the label and tag and finishes, while
 * the last icon opens CameraActivity, whose result swaps the screen to a name editor that saves
 * the typed name with the tag.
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

/**
 * 
 * 
 * Device location configuration
 * 
 */
public class ConfigLocationActivity extends Activity{
    private final static String TAG = ConfigLocationActivity.class.getSimpleName();
    private Context mContext;
    
    public static final String EXTRAS_LOCATION_ID 					= "LOCATION_ID";
	
	private String mDeviceAdd;
	private ImageView mBackButton;
    private ImageView mPhotoIcon;
    private TextView mDone;
    private TextView mEditDone;
    private TextView mLocationChoice;
    private EditText mDeviceName;
    private String mSelectedIndex;
    private String mSelectedLocation;
    private int mInitial = R.drawable.icon02_undefined_question_circle_normal;
    
    private BPointService.MyBinder mMyBinder;
	/**
	 * Stays null until onServiceConnected runs; the icon, Done and name-editing handlers all read
	 * it.
	 */
	private DeviceInfo mDeviceInfo = null;
    /**
     * List order fixes the index passed to iconPush: 0 to 11 are predefined locations and 12 is
     * the entry that opens the camera. Each view's tag is the key from which string and drawable
     * names are built.
     */
    private ArrayList<ImageView> mIconArray = new ArrayList<ImageView>();
    
    /**
     * Request code for CameraActivity; onActivityResult matches it to open the name editor.
     */
    public static final int GET_CAM_CONFIG = 0;
    //Create service connection
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Connection callbacks arrive on the main thread after onCreate returns, so mDeviceAdd
            // is already set when the device is fetched here.
            mMyBinder =  (BPointService.MyBinder) service;
            if(mMyBinder != null){
                mDeviceInfo = mMyBinder.getDevice(mDeviceAdd);
                setInitState(mDeviceInfo);
            }
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		Intent bindIntent = new Intent(ConfigLocationActivity.this, BPointService.class);
		// Binding is asynchronous: mDeviceInfo is filled in later by the connection callback, not
		// during onCreate.
		bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
		// Must come before the findViewById calls below, which look up views in this layout.
		setLayout();
		final Intent intent = getIntent();	
		mDeviceAdd = intent.getStringExtra(BPointDEF.BPointUI.DEVICE_ADDRESS);
		
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/helvetica_neue_regular.ttf");

		mBackButton = (ImageView) findViewById(R.id.config_location_back);
		
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_icon_bedroom));
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_icon_bathroom));
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_icon_cafeteria));
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_icon_dining_room));
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_icon_garage));
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_icon_guest_room));
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_icon_kitchen));
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_icon_living_room));
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_icon_lobby));
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_icon_meeting_room));
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_icon_reception));
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_icon_study_room));
        mIconArray.add((ImageView) this.findViewById(R.id.config_location_others));
     
        mDone 			= (TextView) findViewById(R.id.config_location_done);
        // Done stays hidden until an icon is chosen, since nothing is selected to save before
        // then.
        mDone.setVisibility(View.INVISIBLE);
        mLocationChoice = (TextView) findViewById(R.id.config_location_choice);
     
        mDone.setTypeface(tf,Typeface.BOLD);
        mLocationChoice.setTypeface(tf,Typeface.BOLD);     
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listeners are set on every resume; setOnClickListener replaces the earlier listener, so
		// repeated resumes don't stack handlers.
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the localized label and the tag chosen by the last iconPush, then returns
				// RESULT_OK with no data.
				mDeviceInfo.setLocationName(mSelectedLocation);
                mDeviceInfo.setLocationResIndex(mSelectedIndex);
                setResult(RESULT_OK);
				finish();
			}
		});
		
        /** Set on click listeners: icons */
        mIconArray.get(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a predefined location clears any photo stored for the location, so only
                // the camera entry keeps an image.
                mDeviceInfo.setImage(DeviceInfo.Image.LOCATION,null);
                iconPush(0);
            }
        });
        
        mIconArray.get(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceInfo.setImage(DeviceInfo.Image.LOCATION,null);
                iconPush(1);
            }
        });
        
        mIconArray.get(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceInfo.setImage(DeviceInfo.Image.LOCATION,null);
                iconPush(2);
            }
        });
        
        mIconArray.get(3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceInfo.setImage(DeviceInfo.Image.LOCATION,null);
                iconPush(3);
            }
        });
        
        mIconArray.get(4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceInfo.setImage(DeviceInfo.Image.LOCATION,null);
                iconPush(4);
            }
        });
        
        mIconArray.get(5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceInfo.setImage(DeviceInfo.Image.LOCATION,null);
                iconPush(5);
            }
        });
        
        mIconArray.get(6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceInfo.setImage(DeviceInfo.Image.LOCATION,null);
                iconPush(6);
            }
        });
        
        mIconArray.get(7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceInfo.setImage(DeviceInfo.Image.LOCATION,null);
                iconPush(7);
            }
        });
        
        mIconArray.get(8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceInfo.setImage(DeviceInfo.Image.LOCATION,null);
                iconPush(8);
            }
        });
        
        mIconArray.get(9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceInfo.setImage(DeviceInfo.Image.LOCATION,null);
                iconPush(9);
            }
        });
        
        mIconArray.get(10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceInfo.setImage(DeviceInfo.Image.LOCATION,null);
                iconPush(10);
            }
        });
        
        
        mIconArray.get(11).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeviceInfo.setImage(DeviceInfo.Image.LOCATION,null);
                iconPush(11);
            }
        });
    
        mIconArray.get(12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             // bring up camera
                iconPush(12);
                // The device address and the "location" marker are passed so CameraActivity knows
                // which device and which caller started it.
                String deviceAdd = mDeviceInfo.getDeviceAddress();
                Intent galleryIntent = new Intent(mContext, CameraActivity.class); 
                Bundle bundle = new Bundle();
                bundle.putSerializable(BPointDEF.BPointUI.ACTION_ADD_IMG, deviceAdd);
                bundle.putString(BPointDEF.BPointUI.ACTION_CAMERA_BY_WHO, "location");
                galleryIntent.putExtras(bundle);
                // iconPush above has already set mSelectedIndex to this entry's tag, which
                // startEditDeviceName checks once the result comes back.
                startActivityForResult(galleryIntent,GET_CAM_CONFIG);
                
            }
        });
    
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

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked: any return from CameraActivity, a cancel included, leads
		// to the name editor.
		switch (requestCode){
		case GET_CAM_CONFIG:
			startEditDeviceName();
			break;
		}
	}
	
  private void startEditDeviceName(){
  	final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	// Forces the keyboard up so the name can be typed at once.
	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	// Replaces the icon grid, so the icon views and Done are no longer on screen after this.
	setContentView(R.layout.edit_device_name);
  	mEditDone = (TextView) findViewById(R.id.config_name_done_text);
  	mDeviceName = (EditText) findViewById(R.id.edittext);
  	mPhotoIcon = (ImageView) findViewById(R.id.photo_icon);
  	
    // Only the "others" choice shows the captured photo. Predefined choices hide the preview.
    // The tag is stored only when the name is confirmed.
    if(mSelectedIndex.equals("others")){
    	mPhotoIcon.setImageBitmap(mDeviceInfo.getImage(DeviceInfo.Image.LOCATION));
    	mPhotoIcon.setVisibility(View.VISIBLE);
    }else{
    	mPhotoIcon.setVisibility(View.GONE);
    }
	   
    mDeviceName.requestFocus();
    
    mEditDone.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			finishEditDeviceName();
		}
    });
    mDeviceName.setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Enter only hides the keyboard; returning false below lets the EditText still
	            // handle the key.
	            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
	            	imm.hideSoftInputFromWindow(mDeviceName.getWindowToken(), 0);
	            }
	            return false;
	        }
    });
  }
    
  private void finishEditDeviceName(){
	  // The typed text, not the icon label, becomes the location name; an empty field stores an
	  // empty string.
	  mDeviceInfo.setLocationName(mDeviceName.getText().toString());
	  mDeviceInfo.setLocationResIndex(mSelectedIndex);
    
      // pass data in intent via extras
      Intent intent = new Intent(this, DeviceScanActivity.class);
      // Unlike the Done path, this result carries the device address back to the caller.
      intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS, mDeviceInfo.getDeviceAddress());
      
      setResult(RESULT_OK,intent);
      finish();  
  }
	
    private void iconPush(int buttonClicked){
        // The label is read first. Reset must run before setIconActive and before Done is shown,
        // because resetIconImage repaints every icon as normal and hides Done.
        mSelectedLocation = getIconDescription(buttonClicked);
        mSelectedIndex = mIconArray.get(buttonClicked).getTag().toString();
        resetIconImage();
        setIconActive(buttonClicked);  
        mLocationChoice.setText(mSelectedLocation);
        mLocationChoice.setTextColor(Color.WHITE);
        mLocationChoice.setVisibility(View.VISIBLE);
        mDone.setVisibility(View.VISIBLE);
        mDone.setTextColor(Color.WHITE);
    }
    
    private String getIconDescription(int index){
        // For example, tag "others" gives the string name "config_location_name_others". If no
        // such string exists, getIdentifier returns 0 and getString then throws
        // Resources.NotFoundException.
        String location = "config_location_name_" + mIconArray.get(index).getTag().toString();
        int resId = getResources().getIdentifier(location, "string", getPackageName());
        location = getString(resId);
        return location;
    }
    
    private void resetIconImage(){
        int numLocations = mIconArray.size();
        String icon;
        int resId;
        
        // Repaints all 13 icons with their "icon02_<tag>_normal" drawable, so only the icon passed
        // next to setIconActive looks active.
        for(int i=0;i<numLocations;i++){
            icon = "icon02_" + mIconArray.get(i).getTag().toString() + "_normal";
            resId = getResources().getIdentifier(icon, "drawable", getPackageName());
            mIconArray.get(i).setImageResource(resId);
        }
        mDone.setVisibility(View.INVISIBLE);
    }
    
    private void setIconActive(int index){  
        // For example, tag "others" selects the drawable "icon02_others_active".
        String icon = "icon02_" + mIconArray.get(index).getTag().toString() + "_active";
        int resId = getResources().getIdentifier(icon, "drawable", getPackageName());
        mIconArray.get(index).setImageResource(resId);
    }
    
    private void setInitState(DeviceInfo deviceInfo){
        int numLocations = mIconArray.size();
        ImageView location;
        
        // Starts from all icons normal and Done hidden; if no tag equals the stored index, nothing
        // is preselected.
        resetIconImage();
      
        for (int i=0;i<numLocations;i++){
            location = mIconArray.get(i);
	        // A match runs the same iconPush as a tap, so the label, highlight and Done button
	        // appear as if the user had chosen that icon.
	        if (deviceInfo.getLocationResIndex().equals(location.getTag().toString())){
                iconPush(i);
            }
        }
    }
    
    private void setLayout(){
    	// lock screen orientation in portrait
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.location);
    }
}
