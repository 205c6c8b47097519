package com.tordavan.wsdm.client.persist;

import android.app.Activity;

import com.tordavan.android.content.SharedPreferencesManager;

/**
 * The Class SettingsManager.
 */
public class SettingsManager extends SharedPreferencesManager {

	/** The Constant SETTING_SERVER_PORT. */
	public static final String SETTING_SERVER_PORT = "serverPort";

	/** The Constant DEFAULT_PRINTER_NAME. */
	public static final String DEFAULT_PRINTER_NAME = "defaultPrinterName";

	/** The Constant DEFAULT_PRINTER_ADDRESS. */
	public static final String DEFAULT_PRINTER_ADDRESS = "defaultPrinterAddress";

	/** The Constant SETTING_SERVER_URL. */
	public static final String SETTING_SERVER_URL = "serverUrl";

	/** The Constant SETTING_USERNAME. */
	public static final String SETTING_USERNAME = "username";

	/** The Constant SETTING_PASSWORD. */
	public static final String SETTING_PASSWORD = "password";

	/** The Constant SETTING_NEEDS_SYNC. */
	public static final String SETTING_NEEDS_SYNC = "needsSync";

	/** The Constant SETTING_DISTRIBUTION_CENTER_ID. */
	public static final String SETTING_DISTRIBUTION_CENTER_ID = "distributionCenterId";
	
	/** The Constant SETTING_IS_LIVE_SYNC. */
	public static final String SETTING_IS_LIVE_SYNC = "isLiveSync";
	
	/** The Constant SETTING_DEVICE_ID. */
	public static final String SETTING_DEVICE_ID = "deviceId";
	
    /** The Constant SETTINGS_NAME. */
    private static final String SETTINGS_NAME = "com.tordavan.wsdm.client.settings";
	

	/**
	 * Instantiates a new settings manager.
	 *
	 * @param context the context
	 */
	public SettingsManager(Activity context) {
		// All settings below live in the one preferences file named by SETTINGS_NAME; changing
		// that name starts from empty settings.
		super(context, SETTINGS_NAME);
	}

	/**
	 * Gets the default printer name.
	 *
	 * @return the default printer name
	 */
	public String getDefaultPrinterName(){

		// Unset string settings come back as null, not an empty string, so callers must check for
		// null.
		return getPrefs().getString(DEFAULT_PRINTER_NAME, null);
	}

	/**
	 * Gets the default printer address.
	 *
	 * @return the default printer address
	 */
	public String getDefaultPrinterAddress(){
		return getPrefs().getString(DEFAULT_PRINTER_ADDRESS, null);
	}

	/**
	 * Sets the default printer name.
	 *
	 * @param printername the new default printer name
	 */
	public void setDefaultPrinterName(String printername){
		// Each setter writes under the same key its getter reads, so changing a key constant
		// leaves earlier saved values unreachable.
		setPref(DEFAULT_PRINTER_NAME, printername);		
	}

	/**
	 * Sets the default printer address.
	 *
	 * @param printeraddress the new default printer address
	 */
	public void setDefaultPrinterAddress(String printeraddress){
		setPref(DEFAULT_PRINTER_ADDRESS, printeraddress);		
	}


	/**
	 * Gets the username.
	 *
	 * @return the username
	 */
	public String getUsername(){

		return getPrefs().getString(SETTING_USERNAME,null);
	}
	
	/**
	 * Sets the username.
	 *
	 * @param username the new username
	 */
	public void setUsername(String username){
		setPref(SETTING_USERNAME,username);
	}
	
	/**
	 * Gets the password.
	 *
	 * @return the password
	 */
	public String getPassword(){
		// Returns exactly what setPassword stored, or null if it was never set.
		return getPrefs().getString(SETTING_PASSWORD, null);
	}

	/**
	 * Sets the password.
	 *
	 * @param password the new password
	 */
	public void setPassword(String password){
		setPref(SETTING_PASSWORD,password);
	}

	/**
	 * Gets the deviceId.
	 *
	 * @return the deviceId
	 */
	public String getDeviceId(){

		// Null until setDeviceId has been called.
		return getPrefs().getString(SETTING_DEVICE_ID,null);
	}
	
	/**
	 * Sets the deviceId.
	 *
	 * @param deviceId the new deviceId
	 */
	public void setDeviceId(String deviceId){
		setPref(SETTING_DEVICE_ID,deviceId);
	}
	
	
	/**
	 * Gets the server url.
	 *
	 * @return the server url
	 */
	public String getServerUrl(){
		return getPrefs().getString(SETTING_SERVER_URL, null);
	}

	/**
	 * Sets the server url.
	 *
	 * @param url the new server url
	 */
	public void setServerUrl(String url){
		setPref(SETTING_SERVER_URL,url);
	}
	
	/**
	 * Gets the server port.
	 *
	 * @return the server port
	 */
	public String getServerPort(){
		// The port is kept as a string, so any parsing is left to the caller.
		return getPrefs().getString(SETTING_SERVER_PORT, null);
	}
	
	/**
	 * Sets the server port.
	 *
	 * @param port the new server port
	 */
	public void setServerPort(String port){
		setPref(SETTING_SERVER_PORT,port);
	}
	
	/**
	 * Checks if is live sync.
	 *
	 * @return true, if is live sync
	 */
	public boolean isLiveSync(){
		// This flag defaults to false when it has never been stored.
		return getPrefs().getBoolean(SETTING_IS_LIVE_SYNC, false);
	}
	
	/**
	 * Sets the live sync.
	 *
	 * @param isLiveSync the new live sync
	 */
	public void setLiveSync(boolean isLiveSync){
		setPref(SETTING_IS_LIVE_SYNC,isLiveSync);
	}

	/**
	 * Checks if is sync needed.
	 *
	 * @return true, if is sync needed
	 */
	public boolean isSyncNeeded(){
		// This flag also defaults to false when it has never been stored.
		return getPrefs().getBoolean(SETTING_NEEDS_SYNC, false);
	}

	/**
	 * Sets the sync needed.
	 *
	 * @param isSyncNeeded the new sync needed
	 */
	public void setSyncNeeded(boolean isSyncNeeded){
		setPref(SETTING_NEEDS_SYNC, isSyncNeeded);
	}

	/**
	 * Gets the distribution center id.
	 *
	 * @return the distribution center id
	 */
	public int getDistributionCenterId(){
		// A result of -1 means no distribution center id has been stored.
		return getPrefs().getInt(SETTING_DISTRIBUTION_CENTER_ID, -1);
	}

	/**
	 * Sets the distribution center id.
	 *
	 * @param id the new distribution center id
	 */
	public void setDistributionCenterId(int id){
		// Storing -1 cannot be told apart from never having set the id.
		setPref(SETTING_DISTRIBUTION_CENTER_ID,id);
	}


}
