package se.brabevan.btpluginjry;

import android.util.Log;

/* this class handles all inward calls from Unity and either handle the call or delegates it to the 
correct object */

public class GarmetroUnityBridge 
{
	public static int btcount = 0;
	
	private static String TAG = "FIXTURLASERJRYBT";
	
	public GarmetroBluetooth jBT;
	
	public static String values = "";
	public static String sobj;
	public static String smethod;
	public static String buildtime = "2016-02-05 09:21";

	private static GarmetroUnityBridge instance;
	
	/**
	 * Default name fragments. A device passes the filter when its name contains any one of them.
	 * A_SetUnitFilter replaces the whole list.
	 */
	private static String[] unitFilters = {"FL-BT-","MEAX-", "LASERDIAL"};
	public static boolean debugOn=false;

	/**
	 * Each construction overwrites the shared instance, so instance() returns the most recently
	 * built bridge.
	 */
	public GarmetroUnityBridge() {
		instance = this;
	}
	
	
	public void A_SetUnitFilter(String filter) {
		
		try {
		// "A;B" gives two fragments. An empty string gives one empty fragment, which every name
		// contains, so all devices pass. A null filter throws, is logged, and keeps the old list.
		unitFilters = filter.split(";");
		} catch (Exception e) {
			warnLog(e.getMessage());
		}
		for (int i = 0; i < unitFilters.length; i++) {
			debugLog("Bluetooth Unit Filter " + i + ": " + unitFilters[i]);
		}
		
	}
	
	public String[] A_GetUnitFilter() {
		
		for (int i = 0; i < unitFilters.length; i++) {
			debugLog("Bluetooth Unit Filter " + i + ": " + unitFilters[i]);
		}
		
		// This is the live array, so changes made through it alter the filtering.
		return unitFilters;
		
	}

		
	/**
	 * A null or empty list accepts every name. With a non-null fragment, a null unitName throws
	 * NullPointerException, which callers must catch.
	 */
	public static boolean unitFilter(String unitName) {
		if(unitFilters == null || unitFilters.length == 0){
			return true;
		}
		for (int i = 0; i < unitFilters.length; i++) {
			if(unitFilters[i] != null && unitName.contains(unitFilters[i])) {
				return true;
			} 
		}
		return false;
	}
	
	public static GarmetroUnityBridge instance() {
		
		if (instance == null) {
			instance = new GarmetroUnityBridge();
		}
		return instance;
	}
	
	/**
	 * Logs only while debugOn is set. Each line is prefixed with sobj, which reads "null" before
	 * A_SetupRxCallback.
	 */
	public static void debugLog(String themessage) {
		if (debugOn) {
			Log.d(TAG, sobj + " " + themessage);
		}
	}
	
	public static void warnLog(String themessage) {
		if (debugOn) {
			Log.w(TAG, sobj + " " + themessage);
		}
	}
	
	public static void errorLog(String themessage) {
		if (debugOn) {
			Log.e(TAG, sobj + " " + themessage);
		}
	}
	
	/* instantiate one object of the bluetooth class. This instance handles all bluetooth communication */
	public void A_CreateInstance(){

		// Only the first call creates the object. Later calls keep the existing one and its state.
		if (jBT ==null)	{
			jBT = new GarmetroBluetooth();
			Log.d(TAG, "Created new GarmetroBluetooth instance. Java plugin buildtime: " + buildtime);
		} else {
			Log.w(TAG, "Can't create new instance. GarmetroBluetooth instance already exists. Java plugin buildtime: "  + buildtime);
		}
		
	}
	
	/* activate/deactivate debugging logs from the java comm plugin */
	public void A_ComDebugOn(boolean state) {
		
		debugOn = state;
		
		if (debugOn) Log.d(TAG, "Debug output is enabled");
		
	}
	
	/* get the buildtime for this build */
	public String A_GetBuildTime() {
		
		debugLog("Java plugin buildtime: " + buildtime); 
		
		return buildtime;
	}
	
	/* setup for Rx callbacks */
	public void A_SetupRxCallback(String obj, String method) {
		
		debugLog("Rx will call back to object: " + obj + ", method: " + method);
		
		// The receivers read these statics to address every UnitySendMessage. Until they are set,
		// messages go to a null object and method.
		sobj = obj;
		smethod = method;
		
		// jBT is null until A_CreateInstance runs, so this call and every other jBT call throws
		// NullPointerException before then.
		jBT.initBluetooth();
	}
	
/* find Bluetooth devices */
	
	public boolean A_startDiscovery() {
		
		// Jrybcr appends to values and skips names already listed, so clearing it lets devices
		// from an earlier scan be reported again.
		values = "";
		
		return jBT.scanDevices();
	}
	
	public boolean A_cancelDiscovery() {
	
		return jBT.cancelScan();
	}

	/* return bonded devices as a string */	
	public String A_getBondedDevices() {
		
		return jBT.returnBondedDevices();
		
	}
	
	
	/* return values found during bluetooth scan */
	
	public String A_getFoundDevices() {
	
		return values;		
	} 
	
	/* trigger a bond to a device */
	
	public boolean A_bondDevice(String address) {
		
		
		boolean ok = false;
		
		// Any exception from bonding is reported as false.
		try {ok = jBT.createBond(address);} catch (Exception e){}
		
		return ok;
		
	}
	
	/* trigger a break of a bond */
	
	public boolean A_unbondDevice(String address) {
		
		
		boolean ok = false;
		
		try {ok = jBT.removeBond(address);} catch (Exception e){}
		
		return ok;
		
	}

	/* connect to a bt device */
	
	public boolean A_connectDevice(String btaddress, int socket) {
		
		
		return jBT.connectDevice(btaddress, socket);
	}
	
	/* disconnect from a bt device */
	
	public boolean A_disconnectDevice(String btaddress, int socket) {
		
		return jBT.disconnectDevice(btaddress, socket);
	}
	
	/* check if a bt device is connected */
	
	public boolean A_checkIfConnected(String btaddress) {
		
		return jBT.checkIfConnected(btaddress);
	}
	
	/* the internal address of the device's BT adapter is not provided */
	
	public String A_getInternalAddress() {
		
		return "NA";
		
	}
	
	/* the internal name of the device's BT adapter is not provided */
	
	public String A_getInternalName() {
		
		return "NA";
		
	}
	
	/* send command to BT device */
	
	public String A_sendCommand(String command, int socket) {
	
	// Unity receives the strings "Ack" or "Nack".
	if (jBT.sendCommand(command, socket)) {return "Ack";} else {return "Nack";}

}
}
