/*
 * Settings screen for the wedge input method. It starts and binds MobileWedgeService when the IME
 * is enabled in system settings, and stops the service when it is not. Paired Bluetooth devices
 * are offered in a ListPreference. The choices for connect mode, auto-connect and selected device
 * are saved to the "MobileWedgeIni" preferences file and passed to the service through the bound
 * AIDL interface. The service answers through mCallback on a binder thread, and each answer is
 * posted to mHandler, which applies it on the main thread through setDeviceStatusValue. Which of
 * the four preferences can be edited is decided by connect mode first, then auto-connect, then the
 * result of setDeviceList.
 */
package com.norsarex.mobilewedgetest;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

public class MobileWedgeIMESettingActivity extends PreferenceActivity 
	implements Preference.OnPreferenceChangeListener {
	/***************************************************
	 * 
	 * Class name
	 * 
	 **************************************************/
	private static final String CLASS_NAME = "MobileWedgeIMESettingActivity";
	
	/***************************************************
	 * 
	 * Interface
	 * 
	 **************************************************/
	private IMobileWedgeService mMobileWedgeService  = null;
	
	/***************************************************
	 * 
	 * Data
	 * 
	 **************************************************/
	private CheckBoxPreference mDeviceStatusPref;
	/**
	 * Its entries and entry values are the paired devices' names and addresses, filled by
	 * setDeviceListValue.
	 */
	private ListPreference mSelectedDevicePref;
	private CheckBoxPreference mAutoConnectPref;
	private CheckBoxPreference mConnectModePref;
	/**
	 * Stays null until setInitLayout creates it, and goes back to null when initialize() fails;
	 * while it is null, getPairingDeviceList does nothing.
	 */
	private BluetoothConnector mBtConnector = null;
	
	/**
	 * Parallel lists rebuilt together by getPairingDeviceList: index i holds a device's name here
	 * and its address in mPairedDeviceIDs. Both stay null if no connector ever existed.
	 */
	ArrayList<String> mPairedDeviceNames = null;
	ArrayList<String> mPairedDeviceIDs = null;
	
	/**
	 * Message codes that mHandler switches on. MSG_DEVICE_STATUS carries one boolean under
	 * RCV_DEVICE_STATUS, and MSG_AUTO_CONNECT_OFF carries two booleans under the keys
	 * "mAutoConnectPref" and "mDeviceStatusPref".
	 */
	private static final int MSG_DEVICE_STATUS = 1;
	private static final int MSG_AUTO_CONNECT_OFF = 2;
	private static final String RCV_DEVICE_STATUS = "RcvDeviceStatus";
	/**
	 * Results of setDeviceList. PAIRED_DEVICE_SELECTED, the initial resultCode, is returned when a
	 * selected device is still paired.
	 */
	private static final int NO_PAIRED_DEVICE = -1;
	/**
	 * NO_SELECT_DEVICE means devices are paired but none is chosen; NO_PAIRED_SELECTED_DEVICE
	 * means the stored choice is no longer among the paired addresses.
	 */
	private static final int NO_SELECT_DEVICE = -2;
	private static final int NO_PAIRED_SELECTED_DEVICE = -3;
	private static final int PAIRED_DEVICE_SELECTED = 0;
    
    /**
     * 
     * @brief	Activity on-create
     * @return	void
     * 
     ******************************************************/
	public void onCreate(Bundle savedInstanceState) {
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "onCreate()", "Start");
    	super.onCreate(savedInstanceState);
    	// At 1st time only.
    	if (checkEnableIME() && mMobileWedgeService == null) {
    		// Runs only when the IME is enabled and no binding exists yet; an enabled IME with a
    		// live binding does nothing here. Starting the service before binding keeps it running
    		// after this activity unbinds.
    		Intent thisIntent = new Intent(this, MobileWedgeService.class);
    		startService(thisIntent);
			// The action-name intent is pinned to this package with setPackage, because
			// bindService needs an explicit intent on Android 5.0 and later. The bound interface
			// arrives later in mServiceConnection.
			bindService(new Intent(IMobileWedgeService.class.getName()).setPackage(getPackageName()), mServiceConnection, BIND_AUTO_CREATE); 
    	} else if (!checkEnableIME()) {
    		Intent thisIntent = new Intent(this, MobileWedgeService.class);
    		// With the IME disabled the service is stopped, and initLayout then disables every
    		// preference.
    		stopService(thisIntent);
    	}
    	    	
		// The bind above completes only after onCreate returns, so mMobileWedgeService is still
		// null during this call, and callGetDeviceStatus binds again instead of calling the
		// service.
		initLayout();
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "onCreate()", "End");
    }
    
    /**
     * 
     * @brief	Activity on-destroy
     * @return	void
     * 
     ******************************************************/
    @Override
    protected void onDestroy() {
    	AppLog.print(AppLog.DEBUG, CLASS_NAME, "onDestroy()", "Start");
    	
        if (mMobileWedgeService != null) {
	        try {
	            // A RemoteException is only logged, so unbinding and super.onDestroy still run.
	            mMobileWedgeService.unregisterNotify(mCallback);
	        } catch (RemoteException e) {
	        	AppLog.print(AppLog.ERROR, CLASS_NAME, "onDestroy()", e.getMessage());
	        }
			unbindService(mServiceConnection);
			mServiceConnection = null;
        }
		super.onDestroy();
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "onDestroy()", "End");
    }
	
    /***************************************************
     * 
     * Check whether this IME is enabled in Device Setting
     * 
     **************************************************/
    private boolean checkEnableIME() {
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "checkEnableIME()", "Start");
		boolean result = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> list = imm.getEnabledInputMethodList();
		// Checks every enabled input method without stopping early. The result is true if any
		// service name equals the mobilewedge_ime_service_name resource, and false for an empty
		// list.
		for (int i = 0; i < list.size(); i++) {
			InputMethodInfo imi = list.get(i);
			if (imi.getServiceName().equals(getText(R.string.mobilewedge_ime_service_name).toString())) {
				result = true;
			}
		}
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "checkEnableIME() End", String.valueOf(result));
		return result;
    }
    
    /******************************************************
     * 
     * @brief	Create layout.
     * @return	void
     * 
     ******************************************************/
	private void initLayout() {
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "initLayout()", "Start");
		// Each findPreference key below must exist in R.xml.pref; a missing key yields null, and
		// the setOnPreferenceChangeListener call after it throws.
		addPreferencesFromResource(R.xml.pref);
		
		// Device Status
		mDeviceStatusPref = (CheckBoxPreference)findPreference("settings_key_device_status");
		mDeviceStatusPref.setOnPreferenceChangeListener(this);

		// Selected Device
		mSelectedDevicePref = (ListPreference) findPreference("settings_key_selected_device_id");
		mSelectedDevicePref.setOnPreferenceChangeListener(this);
		
		mAutoConnectPref = (CheckBoxPreference)findPreference("settings_key_auto_connect");
		mAutoConnectPref.setOnPreferenceChangeListener(this);
		
		mConnectModePref = (CheckBoxPreference)findPreference("settings_key_mode_sel");
		mConnectModePref.setOnPreferenceChangeListener(this);
		
		
		// A disabled IME leaves every preference disabled and unchecks auto-connect and status,
		// without touching Bluetooth or the service.
		if (!checkEnableIME()) {
			setPrefEnable(false, false, false, false);
			mAutoConnectPref.setChecked(false);
			mDeviceStatusPref.setChecked(false);
		} else {
			setInitLayout();
			AppLog.print(AppLog.DEBUG, CLASS_NAME, "initLayout()", "End");
		}
	}
	
	
    /******************************************************
     * 
     * @brief	Initial layout.
     * @return	void
     * 
     ******************************************************/
	private void setInitLayout() {
		
		if (mBtConnector == null) {
			mBtConnector = new BluetoothConnector();
		}
		// If Bluetooth can't be initialised, the connector is dropped, everything is disabled and no
		// status is requested here; the reply to onCreate's bind then finds no paired device.
		if (!mBtConnector.initialize()) {
			mBtConnector = null;
	        setPrefEnable(false, false, false, false);
		} else {
			
			// Stored settings come from the MobileWedgeIni file that onPreferenceChange writes,
			// not from the preference screen's default store.
			SharedPreferences pref = getSharedPreferences("MobileWedgeIni", Context.MODE_PRIVATE);
			
			mConnectModePref.setChecked(pref.getBoolean(getText(R.string.settings_key_mode_sel).toString(), false));
			
			mSelectedDevicePref.setSummary(pref.getString(getText(R.string.settings_key_selected_device_name).toString(), ""));
			
			mAutoConnectPref.setChecked(pref.getBoolean(getText(R.string.settings_key_auto_connect).toString(), false));
			// Connect mode wins over auto-connect. For example, both stored as true gives status
			// and mode enabled, with selection and auto-connect disabled.
			if (mConnectModePref.isChecked()) {
				setPrefEnable(true, false, false, true);
			} else if (mAutoConnectPref.isChecked()) {
				//Auto Connect
				setPrefEnable(false, false, true, false);
			} else {
				// The device list matters only when both modes are off. PAIRED_DEVICE_SELECTED has
				// no case here, so enabled states stay as they are until a status reply reaches
				// setDeviceStatusValue.
				int devicelistStatus = setDeviceList();
				switch (devicelistStatus) {
				case NO_PAIRED_DEVICE:
					setPrefEnable(false, false, false, true);
					break;
				case NO_SELECT_DEVICE:
				case NO_PAIRED_SELECTED_DEVICE:
					setPrefEnable(false, true, false, true);
					break;
				}
			}
			
			// The connection state is still unknown here; the answer comes back through
			// notifyDeviceStatus and sets the final enabled states.
			callGetDeviceStatus();
		}
	}
	
    /******************************************************
     * 
     * @brief	Set Device List.
     * @return	result code
     * 
     ******************************************************/
	private int setDeviceList() {
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "setDeviceList()", "Start");
		int resultCode = PAIRED_DEVICE_SELECTED;
		
		// Refreshes both lists first, so the checks below see the current pairings.
		getPairingDeviceList();
		// With nothing paired, a blank stored value shows the no-pairing text as the summary, and
		// any other value shows the stored device name. Either way the result is NO_PAIRED_DEVICE.
		if (mPairedDeviceIDs == null || mPairedDeviceIDs.size() == 0) {
			AppLog.print(AppLog.ERROR, CLASS_NAME, "setDeviceList() mSelectedDevicePref", String.valueOf(mSelectedDevicePref.getValue()));
			if (mSelectedDevicePref.getValue() == null 
				|| mSelectedDevicePref.getValue().equals("")) {
				mSelectedDevicePref.setSummary(getText(R.string.settings_bluetooth_no_pairing_device).toString());
			} else {
				SharedPreferences pref = getSharedPreferences("MobileWedgeIni", Context.MODE_PRIVATE);
				if (pref != null) {
					mSelectedDevicePref.setSummary(pref.getString(getText(R.string.settings_key_selected_device_name).toString(), ""));
				}
			}
			resultCode = NO_PAIRED_DEVICE;
		} else {
			// The list is filled only when something is paired. The NO_SELECT_DEVICE result leaves
			// the summary as it was.
			setDeviceListValue(mPairedDeviceNames,mPairedDeviceIDs);
			if (mSelectedDevicePref.getValue() == null 
				|| mSelectedDevicePref.getValue().equals("")) {
				resultCode = NO_SELECT_DEVICE;
			} else {
				SharedPreferences pref = getSharedPreferences("MobileWedgeIni", Context.MODE_PRIVATE);
				if (pref != null) {
					mSelectedDevicePref.setSummary(pref.getString(getText(R.string.settings_key_selected_device_name).toString(), ""));
				}
				// Example: with paired addresses A and B and stored value C, the summary becomes
				// the stored name plus the not-pairing notice, and the result is
				// NO_PAIRED_SELECTED_DEVICE. A stored value of B keeps the initial
				// PAIRED_DEVICE_SELECTED.
				if (!mPairedDeviceIDs.contains(mSelectedDevicePref.getValue())) {
					mSelectedDevicePref.setSummary(mSelectedDevicePref.getSummary().toString() + 
							getText(R.string.settings_bluetooth_not_pairing_selected_device).toString());
					resultCode = NO_PAIRED_SELECTED_DEVICE;
				}
				
			}
		}
		
		return resultCode;
	}

    /******************************************************
     * 
     * @brief	Call get device status.
     * @return	void
     * 
     ******************************************************/
    private void callGetDeviceStatus() {
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "callGetDeviceStatus()", "Start");
		// When unbound, the status request is deferred: onServiceConnected calls getDeviceStatus
		// after registering mCallback. When bound, the request goes out now, and the answer
		// arrives later through notifyDeviceStatus, not as a return value.
		if (mMobileWedgeService == null) {
    		Intent thisIntent = new Intent(this, MobileWedgeService.class);
    		startService(thisIntent);
			bindService(new Intent(IMobileWedgeService.class.getName()).setPackage(getPackageName()), mServiceConnection, BIND_AUTO_CREATE); 
		} else {
	        try {
	        	mMobileWedgeService.getDeviceStatus();
			} catch (RemoteException e) {
	        	AppLog.print(AppLog.ERROR, CLASS_NAME, "callGetDeviceStatus()", e.getMessage());
			}
		}
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "callGetDeviceStatus()", "End");
    }
	
    /******************************************************
     * 
     * @brief	Get Paired Device(Devices).
     * @return	void
     * 
     ******************************************************/
	private void getPairingDeviceList() {
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "getPairingDeviceList()", "Start");
		// Without a connector the lists keep their previous contents, which may be null;
		// setDeviceList treats null like an empty list.
		if (mBtConnector != null) {
			// New lists on every call, so a device unpaired since the last call drops out.
			mPairedDeviceNames = new ArrayList<String>();
			mPairedDeviceIDs = new ArrayList<String>();
			// Each device adds its name and its address in the same pass, which keeps index i
			// aligned in both lists.
			for (BluetoothDevice device: mBtConnector.getDevices()) {
				mPairedDeviceNames.add(device.getName());
				mPairedDeviceIDs.add(device.getAddress());
			}
		}
		AppLog.print(AppLog.DEBUG, CLASS_NAME, "getPairingDeviceList()", "End");
	}
			
    /******************************************************
     * 
     * @brief	Set layout.
     * @return	void
     * 
     ******************************************************/
	private void setPrefEnable(boolean deviceStatus, boolean selectedDevice, boolean autoConnect, boolean connectMode) {
		// Arguments are status, selected device, auto-connect and connect mode, in that order.
		// Callers pass all four, so each call fully sets which preferences can be edited.
		mDeviceStatusPref.setEnabled(deviceStatus);
		mSelectedDevicePref.setEnabled(selectedDevice);
		mConnectModePref.setEnabled(connectMode);
		mAutoConnectPref.setEnabled(autoConnect);
	}
	
    /******************************************************
     * 
     * @brief	Set Device Status Value.
     * @return	void
     * 
     ******************************************************/
	private void setDeviceStatusValue(boolean status) {
		// Runs only on the main thread, through mHandler.
		AppLog.print(AppLog.ERROR, CLASS_NAME, "setDeviceStatusValue()", String.valueOf(status));
		if (status) {
			// Connected: the status box stays editable so it can be unticked to disconnect, while
			// selection and connect mode are locked. Auto-connect keeps whatever enabled state it
			// had.
			mDeviceStatusPref.setChecked(true);
			mDeviceStatusPref.setEnabled(true);
			mDeviceStatusPref.setTitle(R.string.settings_bluetooth_connected);
			mSelectedDevicePref.setEnabled(false);
			mConnectModePref.setEnabled(false);
		} else {
			mDeviceStatusPref.setTitle(R.string.settings_bluetooth_disconnected);
			// Disconnected: same priority as setInitLayout. Unlike there, a still-paired selection
			// (the default case) enables status, selection and connect mode.
			if (mConnectModePref.isChecked()) {
				setPrefEnable(true, false, false, true);
				mDeviceStatusPref.setChecked(false);
			} else if (mAutoConnectPref.isChecked()) {
				setPrefEnable(false, false, true, false);
				mDeviceStatusPref.setChecked(false);
			} else {
				mDeviceStatusPref.setChecked(false);
				int devicelistStatus = setDeviceList();
				switch (devicelistStatus) {
				case NO_PAIRED_DEVICE:
					setPrefEnable(false, false, false, true);
					break;
				case NO_SELECT_DEVICE:
				case NO_PAIRED_SELECTED_DEVICE:
					setPrefEnable(false, true, false, true);
					break;
				default:
					setPrefEnable(true, true, false, true);
					break;
				}
			}
		}
	}
    /******************************************************
     * 
     * @brief	Set device list value.
     * @param[in]	alEntries
     * @param[in]	alEntriesValues
     * @return	void
     * 
     ******************************************************/
    private void setDeviceListValue(ArrayList<String> alEntries, ArrayList<String> alEntriesValues) {
    	
    	// Both arrays take alEntries' length, so alEntriesValues must be at least as long;
    	// getPairingDeviceList fills both lists to the same size.
    	CharSequence[] entries = new CharSequence[alEntries.size()];
    	CharSequence[] entriesValues = new CharSequence[alEntries.size()];
    	for (int i=0; i<alEntries.size(); i++) {
    		entries[i] = alEntries.get(i);
    		entriesValues[i] = alEntriesValues.get(i);
    	}
    	if (mSelectedDevicePref != null) {
	    	mSelectedDevicePref.setEntries(entries);
	    	mSelectedDevicePref.setEntryValues(entriesValues);
    	}
    }
    
    /******************************************************
     * 
     * @brief	Device status changed.
     * @param[in]	preference  The Preference whose value has been changed.
     * @param[in]	newValue  Changed value.
     * @return	Always returns true.
     * 
     ******************************************************/
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Each of the three checks below matches at most one preference. Returning true also lets
		// the framework store newValue in the preference itself.
		AppLog.print(AppLog.ERROR, CLASS_NAME, "onPreferenceChange()", "start");

		SharedPreferences pref = getSharedPreferences("MobileWedgeIni", Context.MODE_PRIVATE);
		SharedPreferences.Editor editPref = pref.edit();
		// Manual mode changed
		if (preference.equals(mConnectModePref) ) {  
			// A CheckBoxPreference delivers a Boolean, which is read here through its string form.
			if (Boolean.parseBoolean(newValue.toString())) {
				// Manual mode on: only the status box and the mode box stay editable.
				setPrefEnable(true, false, false, true);
			} else {
				// Turning manual mode off first shows the disconnected state, then setDeviceList
				// narrows the enabled set. For example, NO_PAIRED_DEVICE leaves only connect mode
				// editable.
				setPrefEnable(true, true, false, true);
				mDeviceStatusPref.setChecked(false);
				mDeviceStatusPref.setTitle(R.string.settings_bluetooth_disconnected);
				
				int devicelistStatus = setDeviceList();
				switch (devicelistStatus) {
				case NO_PAIRED_DEVICE:
					setPrefEnable(false, false, false, true);
					break;
				case NO_SELECT_DEVICE:
				case NO_PAIRED_SELECTED_DEVICE:
					setPrefEnable(false, true, false, true);
					break;
				default:
					setPrefEnable(true, true, false, true);
					break;
				}
			}
			// commit writes synchronously, so setInitLayout reads the new value the next time the
			// activity is created.
			editPref.putBoolean(getText(R.string.settings_key_mode_sel).toString(), Boolean.parseBoolean(newValue.toString()));
			editPref.commit();
			
			
			try {
				// If unbound, nothing is sent now; onServiceConnected later sends the mode read
				// from the default shared preferences.
				if (mMobileWedgeService != null) mMobileWedgeService.setConnectMode(Boolean.parseBoolean(newValue.toString()));
			} catch (RemoteException e1) {
				AppLog.print(AppLog.ERROR, CLASS_NAME, "onServiceConnected()setConnectMode", e1.getMessage());
			}
		}	
		// Paired device selected.
		if (preference.equals(mSelectedDevicePref)) {

			// newValue is one of the entry values that setDeviceListValue copied from
			// mPairedDeviceIDs, so indexOf gives the index of the matching name; index 1, for
			// example, yields mPairedDeviceNames.get(1). indexOf returns -1 for any value outside
			// that list.
			String selectedDeviceName = mPairedDeviceNames.get(mPairedDeviceIDs.indexOf(newValue.toString()));
			String lGetAddress = mPairedDeviceIDs.get(mPairedDeviceIDs.indexOf(newValue.toString()));
			mSelectedDevicePref.setSummary(selectedDeviceName);
			editPref.putString(getText(R.string.settings_key_selected_device_name).toString(), selectedDeviceName);
			editPref.putString(getText(R.string.settings_key_selected_device_id).toString(), lGetAddress);
			AppLog.print(AppLog.ERROR, CLASS_NAME, "onPreferenceChange() selectedDeviceName", selectedDeviceName);
			AppLog.print(AppLog.ERROR, CLASS_NAME, "onPreferenceChange() mPairedDeviceIDs", lGetAddress);
			AppLog.print(AppLog.ERROR, CLASS_NAME, "onPreferenceChange() mSelectedDevicePref.getValue", mSelectedDevicePref.getValue());
			editPref.commit();
			// Once a device is chosen, the status box and connect mode become editable.
			mDeviceStatusPref.setEnabled(true);
			mConnectModePref.setEnabled(true);
			if (mMobileWedgeService != null) {
				try {
					mMobileWedgeService.setDeviceAddress(lGetAddress);
				} catch (RemoteException e1) {
					AppLog.print(AppLog.ERROR, CLASS_NAME, "onServiceConnected()setDeviceAddress", e1.getMessage());
				}
			}
		}
		// Device Status Changed
		if (preference.equals(mDeviceStatusPref)) {
			// Connect request: with manual mode off, selection and status are locked until a
			// status reply re-enables them. Connect mode is locked in both cases.
			if (Boolean.parseBoolean(newValue.toString())) {
				try {
					if (!mConnectModePref.isChecked()) {
						mSelectedDevicePref.setEnabled(false);
						mDeviceStatusPref.setEnabled(false);
					}
					mConnectModePref.setEnabled(false);
					if (mMobileWedgeService != null) mMobileWedgeService.connectDevice();
				} catch(RemoteException e) {
					AppLog.print(AppLog.ERROR, CLASS_NAME, "mMobileWedgeService.connectDevice()", e.getMessage());
				}
			} else {
				try {
					// Disconnecting also turns auto-connect off in the service and in its box. A
					// RemoteException from disconnectDevice skips the remaining steps.
					if (mMobileWedgeService != null) mMobileWedgeService.disconnectDevice();
					mConnectModePref.setEnabled(true);
					if (mMobileWedgeService != null) mMobileWedgeService.setAutoConnect(false);
					mAutoConnectPref.setChecked(false);
				} catch(RemoteException e) {
					AppLog.print(AppLog.ERROR, CLASS_NAME, "mMobileWedgeService.disconnectDevice()", e.getMessage());
				}
			}
			
		}
			
		return true;
		
	}

	
    /******************************************************
     * 
     * @brief	Service Connection. 
     * 
     ******************************************************/
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			AppLog.print(AppLog.ERROR, CLASS_NAME, "onServiceConnected()", String.valueOf(className));
			// asInterface wraps the binder in a proxy, or returns the local object when the
			// service runs in the same process.
			mMobileWedgeService = IMobileWedgeService.Stub.asInterface(service);
			 
	        if (mMobileWedgeService != null) {
		        try {
		            // Registration comes first, because notifyDeviceStatus can only reach this
		            // activity through mCallback. If registration fails, the method returns
		            // without asking for status.
		            mMobileWedgeService.registerNotify(mCallback);
		        } catch (RemoteException e) {
		        	AppLog.print(AppLog.ERROR, CLASS_NAME, "onServiceConnected()", e.getMessage());
		        	return;
		        }
		
		        try {
		            mMobileWedgeService.getDeviceStatus();
	
					// Reads the default store, which the preference screen writes under the same
					// literal keys that initLayout passes to findPreference.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MobileWedgeIMESettingActivity.this);
					if (pref != null) {
						boolean lSetMode = pref.getBoolean("settings_key_mode_sel", false);
						AppLog.print(AppLog.ERROR, CLASS_NAME, "onServiceConnected() settings_key_mode_sel", String.valueOf(lSetMode));
						mMobileWedgeService.setConnectMode(lSetMode);
						String lSetDevice = pref.getString("settings_key_selected_device_id", "");
						AppLog.print(AppLog.ERROR, CLASS_NAME, "onServiceConnected() settings_key_selected_device_id", lSetDevice);
						mMobileWedgeService.setDeviceAddress(lSetDevice);
					}
				} catch (RemoteException e) {
					AppLog.print(AppLog.ERROR, CLASS_NAME, "onServiceConnected()getDeviceStatus", e.getMessage());
				}
	        }
		}
		
		public void onServiceDisconnected(ComponentName className) {
			AppLog.print(AppLog.ERROR, CLASS_NAME, "onServiceDisconnected()", String.valueOf(className));
			// The status box is unticked at once, since the service can no longer report the
			// connection.
			mDeviceStatusPref.setChecked(false);
			if (mMobileWedgeService != null) {
		        try {
		            mMobileWedgeService.unregisterNotify(mCallback);
		        } catch (RemoteException e) {
		        	AppLog.print(AppLog.ERROR, CLASS_NAME, "onServiceDisconnected", e.getMessage());
		        }
		        // With the field cleared, onPreferenceChange skips the service and
		        // callGetDeviceStatus binds again.
		        mMobileWedgeService = null;
			}
		}
	};

    /**************************************************************
     * 
     * Callbacks from MobileWedgeService
     * 
     *************************************************************/
    private IMobileWedgeServiceCallback mCallback = new IMobileWedgeServiceCallback.Stub() {
		@Override
		public void notifyReceiveData(String receiveData) throws RemoteException {
		}
		@Override
		public void notifyDeviceStatus(boolean status) throws RemoteException {
			AppLog.print(AppLog.ERROR, CLASS_NAME, "notifyDeviceStatus()", String.valueOf(status));
	    	// Runs on a binder thread, so the value is packed into a Message for mHandler. The UI
	    	// is touched only in handleMessage on the main thread, 100 ms later.
	    	Message message = new Message();
	    	message.what = MSG_DEVICE_STATUS;
			Bundle bundle = new Bundle();
			bundle.putBoolean(RCV_DEVICE_STATUS, status);
			message.setData(bundle);
	    	mHandler.sendMessageDelayed(message, 100);
		}
		@Override
		public void setAutoConnectOFF(boolean aSetAuto, boolean aSetStatus)
				throws RemoteException {
			AppLog.print(AppLog.ERROR, CLASS_NAME, "setAutoConnectOFF()", "start");
			Message message = new Message();
			message.what = MSG_AUTO_CONNECT_OFF;
			Bundle bundle = new Bundle();
			// The bundle keys are the literal strings that handleMessage reads back for
			// MSG_AUTO_CONNECT_OFF.
			bundle.putBoolean("mAutoConnectPref", aSetAuto);
			bundle.putBoolean("mDeviceStatusPref", aSetStatus);
			message.setData(bundle);
	    	mHandler.sendMessageDelayed(message, 100);
		}
    };
    
    /******************************************************
     * 
     * @brief	Handler.
     * 
     ******************************************************/
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// mHandler is created while the activity is constructed on the main thread, so it uses the
		// main looper and handleMessage runs there.
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();
			switch (message.what) {
			case MSG_DEVICE_STATUS:
				boolean setStatus = bundle.getBoolean(RCV_DEVICE_STATUS);
				setDeviceStatusValue(setStatus);
				break;
			case MSG_AUTO_CONNECT_OFF:
				boolean lSetAuto = bundle.getBoolean("mAutoConnectPref");
				boolean lSetStatus = bundle.getBoolean("mDeviceStatusPref");
				
				mAutoConnectPref.setChecked(lSetAuto);
				mDeviceStatusPref.setChecked(lSetStatus);
				// setDeviceStatusValue(false) unchecks the status box in every branch, so the box
				// ends unchecked whatever lSetStatus was. It also recomputes the enabled states
				// from the new auto-connect value.
				setDeviceStatusValue(false);
				break;
			default:
				// Unknown codes are ignored.
				break;
			}
		}
	};
	
}
