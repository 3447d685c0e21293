/*
 * Same flow as the location screen, but for the device's space, using three icons: the first two
 * are fixed choices and the third opens CameraActivity and then a name editor. The DeviceInfo
 * comes from the bound BPointService once the connection delivers it, and its stored space tag
 * preselects the matching icon through iconPush. Done writes the chosen tag and label to the
 * DeviceInfo and finishes. The name editor instead writes the typed name with the tag and returns
 * the device address in the result.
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
 * Device space description configuration
 * 
 */
public class ConfigSpaceActivity extends Activity{
    private final static String TAG = ConfigSpaceActivity.class.getSimpleName();
    private Context mContext;
    
	private String mDeviceAdd;
	private ImageView mBackButton;
    private TextView mDone;
    private TextView mSpaceChoice;
    private TextView mEditDone;
    private EditText mDeviceName;
    private ImageView mPhotoIcon;
    private String mSelectedIndex;
    private String mSelectedSpace;
    private int mInitial = R.drawable.icon01_undefined_question_circle_normal;
    
    private BPointService.MyBinder mMyBinder;
	/**
	 * Null until onServiceConnected runs; the icon, Done and name-editor handlers all read it.
	 */
	private DeviceInfo mDeviceInfo = null;
    /**
     * Indexes 0 and 1 are fixed spaces and index 2 is the camera entry; each view's tag keys the
     * string and drawable lookups.
     */
    private ArrayList<ImageView> mIconArray = new ArrayList<ImageView>();
    
    public static final  int GET_CAM_CONFIG = 0;    
    
    //Create service connection
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMyBinder =  (BPointService.MyBinder) service;
            if(mMyBinder != null){
                // Runs on the main thread after onCreate returns, so mDeviceAdd, read after
                // bindService, is already set.
                mDeviceInfo = mMyBinder.getDevice(mDeviceAdd);
                setInitState(mDeviceInfo);
            }
        }
    };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent bindIntent = new Intent(ConfigSpaceActivity.this, BPointService.class);
		bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
		mContext = this;
		// Must come before the findViewById calls below, which look up views in this layout.
		setLayout();
		final Intent intent = getIntent();	
		mDeviceAdd = intent.getStringExtra(BPointDEF.BPointUI.DEVICE_ADDRESS);
		
	    Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/helvetica_neue_regular.ttf");
		
        mIconArray.add((ImageView) this.findViewById(R.id.config_space_icon_home));
        mIconArray.add((ImageView) this.findViewById(R.id.config_space_icon_office));
        mIconArray.add((ImageView) this.findViewById(R.id.config_space_icon_others));

        mBackButton = (ImageView) this.findViewById(R.id.config_space_back);
        
        mDone = (TextView) findViewById(R.id.config_space_done);
        // Hidden until an icon is picked.
        mDone.setVisibility(View.INVISIBLE);
        mSpaceChoice = (TextView) findViewById(R.id.config_space_choice);
        
        mDone.setTypeface(tf,Typeface.BOLD);
        mSpaceChoice.setTypeface(tf,Typeface.BOLD);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the tag and label from the last iconPush; setResult carries no data on
				// this path.
				mDeviceInfo.setSpaceResIndex(mSelectedIndex);
				mDeviceInfo.setSpaceName(mSelectedSpace);
				setResult(RESULT_OK);
				finish();
			}
		});

		/** Set on click listeners: icons */
		mIconArray.get(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking a fixed space clears any stored space photo.
				mDeviceInfo.setImage(DeviceInfo.Image.SPACE,null);
				iconPush(0);
			}
		});
		
		mIconArray.get(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    mDeviceInfo.setImage(DeviceInfo.Image.SPACE,null);
				iconPush(1);
			}
		});
		
        mIconArray.get(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bring up camera
                iconPush(2);
                String deviceAdd = mDeviceInfo.getDeviceAddress();
                Intent galleryIntent = new Intent(mContext, CameraActivity.class); 
                Bundle bundle = new Bundle();
                bundle.putSerializable(BPointDEF.BPointUI.ACTION_ADD_IMG, deviceAdd);
                bundle.putString(BPointDEF.BPointUI.ACTION_CAMERA_BY_WHO, "space");
                galleryIntent.putExtras(bundle);
                // iconPush above set mSelectedIndex to this entry's tag; the editor shown on
                // return checks it to decide whether to show the photo.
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
		unbindService(connection);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code, a cancel included, opens the name editor.
		switch (requestCode){
		case GET_CAM_CONFIG:
			startEditDeviceName();
			break;
		}
	}
	
  private void startEditDeviceName(){
  	final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	// Replaces the three-icon layout with the name editor, so the icons and Done leave the screen.
	setContentView(R.layout.edit_device_name);
  	mEditDone = (TextView) findViewById(R.id.config_name_done_text);
  	mDeviceName = (EditText) findViewById(R.id.edittext);
  	mPhotoIcon = (ImageView) findViewById(R.id.photo_icon);
  	
    // The tag is stored only when the typed name is confirmed.
    if(mSelectedIndex.equals("others")){
    	mPhotoIcon.setImageBitmap(mDeviceInfo.getImage(DeviceInfo.Image.SPACE));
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
	            // Enter only hides the keyboard; returning false leaves the key to the EditText.
	            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
	            	imm.hideSoftInputFromWindow(mDeviceName.getWindowToken(), 0);
	            }
	            return false;
	        }
    });
  }
    
  private void finishEditDeviceName(){
	  // The typed text becomes the space name, while the tag stays that of the camera entry.
	  mDeviceInfo.setSpaceName(mDeviceName.getText().toString());
	  mDeviceInfo.setSpaceResIndex(mSelectedIndex);
    
      // pass data in intent via extras
      Intent intent = new Intent(this, DeviceScanActivity.class);
      // Returns the device address to the caller, which the Done path does not.
      intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS, mDeviceInfo.getDeviceAddress());
      
      setResult(RESULT_OK,intent);
      finish();  
  }
	
    private void iconPush(int buttonClicked){
        // The label is read first. resetIconImage hides Done, so it must run before Done is shown
        // again below.
        mSelectedSpace = getIconDescription(buttonClicked);
        mSelectedIndex = mIconArray.get(buttonClicked).getTag().toString();
        resetIconImage();
        setIconActive(buttonClicked);  
        mSpaceChoice.setText(mSelectedSpace);
        mSpaceChoice.setTextColor(Color.WHITE);
        mSpaceChoice.setVisibility(View.VISIBLE);
        mDone.setVisibility(View.VISIBLE);
        mDone.setTextColor(Color.WHITE);
    }
    
    private String getIconDescription(int index){
        // For example, tag "others" builds "config_space_name_others". If that string is missing,
        // getIdentifier returns 0 and getString throws.
        String space = "config_space_name_" + mIconArray.get(index).getTag().toString();
        int resId = getResources().getIdentifier(space, "string", getPackageName());
        space = getString(resId);
        return space;
    }
    
    private void resetIconImage(){
        int numSpaces = mIconArray.size();
        String icon;
        int resId;
        
        for(int i=0;i<numSpaces;i++){
            // Repaints each icon with "icon01_<tag>_normal", so only the one set next by
            // setIconActive looks active.
            icon = "icon01_" + mIconArray.get(i).getTag().toString() + "_normal";
            resId = getResources().getIdentifier(icon, "drawable", getPackageName());
            mIconArray.get(i).setImageResource(resId);
        }
        mDone.setVisibility(View.INVISIBLE);
    }
    
    private void setIconActive(int index){  
        String icon = "icon01_" + mIconArray.get(index).getTag().toString() + "_active";
        int resId = getResources().getIdentifier(icon, "drawable", getPackageName());
        mIconArray.get(index).setImageResource(resId);
    }
    
    private void setInitState(DeviceInfo deviceInfo){
        int numSpaces = mIconArray.size();
        ImageView location;
        
        resetIconImage();
      
        for (int i=0;i<numSpaces;i++){
            location = mIconArray.get(i);
	        // A match replays iconPush as though the user tapped it; with no match, every icon
	        // stays normal and Done stays hidden.
	        if (deviceInfo.getSpaceResIndex().equals(location.getTag().toString())){
                iconPush(i);
            }
        }
    }
    
    private void setLayout(){
    	// lock screen orientation in portrait
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.space);
    }
}
