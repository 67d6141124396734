/*
 * Manages Bluetooth RFCOMM links to up to two devices, kept in independent slots 1 and 2, for a
 * Unity app, and reports results to Unity through UnitySendMessage. initBluetooth must run first,
 * because every other method uses the adapter it stores. connectDevice creates a socket in the
 * chosen slot and hands the blocking connect to a background task, which fetches the slot's
 * streams and tells Unity whether it connected. sendCommand discards stale input, starts a
 * background poller and then writes the command. The poller calls getResponseX every 10 ms for
 * about two seconds, which collects incoming text until a "<<...>>" frame appears and forwards
 * that frame to Unity.
 */
package se.brabevan.btpluginjry;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * Each slot has its own socket, stream pair, partial-input buffer and last-frame field, and the
 * suffix 2 marks slot 2. The UI thread and the background tasks share these fields without
 * locking.
 */
public class GarmetroBluetooth {
	/**
	 * Only initBluetooth writes to the Android log under this tag; the other methods log through
	 * the bridge.
	 */
	private final static String TAG = "FIXTURLASERJRYBT";
    /**
     * Service record UUID passed when creating the socket for either slot.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");


	ArrayAdapter<String> btArrayAdapter;
	
	private BluetoothAdapter mBluetoothAdapter = null;
	
    /**
     * Last complete frame received on slot 1. startrx1 resets it to "" before each command.
     */
    private String rxbuffer=null;
    private String rxbuffer2=null;
    /**
     * Raw text read on slot 1 and not yet matched to a frame. It is reset to null after a frame is
     * taken or after a stray end marker.
     */
    private String inbuff=null;
    private String inbuff2=null;
    /**
     * Total reply wait in milliseconds. The rx tasks split it into 200 sleeps of 2000/200 = 10 ms
     * each.
     */
    private static int responsetimeout = 2000;

	/**
	 * A null slot means no device is assigned. connectDevice fills it, and disconnectDevice or a
	 * failed connect task sets it back to null.
	 */
	private BluetoothSocket btSocket = null;
	private BluetoothSocket btSocket2 = null;
	/**
	 * The stream fields are assigned only by the connect tasks, after connect() has succeeded on
	 * the matching socket.
	 */
	private OutputStream outStream = null;
	private InputStream inStream = null;
	private OutputStream outStream2 = null;
	private InputStream inStream2 = null;
	


	
	/**
	 * Returns false when the device has no adapter or Bluetooth is switched off, and true
	 * otherwise. Each outcome is also sent to Unity as a text message.
	 */
	public boolean initBluetooth()
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(mBluetoothAdapter == null)
        {
			Log.d(TAG,GarmetroUnityBridge.sobj+"_Error: Bluetooth adapter not available");
	    	// UnitySendMessage crosses into native code, so an UnsatisfiedLinkError is caught
	    	// here. When the native side is not linked, the message is only logged.
	    	try {
	            UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "Error: Bluetooth adapter not available");
	    	}catch(UnsatisfiedLinkError e) {
	    		GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_this is an UnsatisfiedLinkError catch clausule in JryConnectBcr (connect)");
	    		GarmetroUnityBridge.warnLog(e.getMessage()==null? " unknown ":e.getMessage());
	    	}
        	return false;
        }
		
	    if(!mBluetoothAdapter.isEnabled())
	    {
	    	Log.d(TAG,GarmetroUnityBridge.sobj+"_Error: Bluetooth not enabled");
	    	try {
	            UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "Error: Bluetooth not enabled");
	    	}catch(UnsatisfiedLinkError e) {
	    		GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_this is an UnsatisfiedLinkError catch clausule in JryConnectBcr (connect)");
	    		GarmetroUnityBridge.warnLog(e.getMessage()==null? " unknown ":e.getMessage());
	    	}
	    	return false;
	    }
	    else Log.d(TAG,GarmetroUnityBridge.sobj+"Bluetooth enabled");
	    try {
            UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "Bluetooth enabled");
	    }catch(UnsatisfiedLinkError e) {
    		GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_this is an UnsatisfiedLinkError catch clausule in JryConnectBcr (connect)");
	    	GarmetroUnityBridge.warnLog(e.getMessage()==null? " unknown ":e.getMessage());
	    }
	    return true;
	}

	/**
	 * Discovery runs asynchronously, so true means only that the scan started. Found devices
	 * arrive later as system broadcasts.
	 */
	public boolean scanDevices()
	{
		GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_start Discovery");
		return mBluetoothAdapter.startDiscovery();
	}

	/**
	 * Returns true when no discovery is running. Otherwise it returns the adapter's result for the
	 * cancel request.
	 */
	public boolean cancelScan()
	{
		GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_cancelDiscovery");
		if(mBluetoothAdapter.isDiscovering())
		{
			return mBluetoothAdapter.cancelDiscovery();
		}
		return true;
	}
	
	/**
	 * Looks up the public createBond method by name through reflection and unboxes the Boolean
	 * that invoke returns. Any failure, such as a malformed address rejected by getRemoteDevice,
	 * propagates to the caller.
	 */
	public boolean createBond(String btaddress) throws Exception
	{
		GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_createBond("+ btaddress +")");
	    BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(btaddress);
	    Class<?> deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
	    Method createBondMethod = deviceClass.getMethod("createBond");
	    Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
	    return returnValue.booleanValue();
	}
	
	public boolean removeBond(String btaddress) throws Exception
	{
		// Starts as a boxed false, so an address that is not in the bonded list returns false
		// without any reflective call.
		Boolean returnValue = false;
		// This is a substring test on the "address;name;" string. When nothing is bonded the
		// string is "BT NPR", so an ordinary address does not match.
		if(returnBondedDevices().contains(btaddress))
		{
		    BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(btaddress);
		    Class<?> deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
		    Method removeBondMethod = deviceClass.getMethod("removeBond");
		    returnValue = (Boolean) removeBondMethod.invoke(btDevice);
		}
	    return returnValue.booleanValue();
	}
	
	/**
	 * Builds one string of "address;name;" pairs. For two bonded devices A named n1 and B named n2
	 * the result is "A;n1;B;n2;", and with none bonded it is "BT NPR".
	 */
	public String returnBondedDevices()
	{
		String returnstring = "";
	    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
	    if (pairedDevices.size() > 0) {
	        // Loop through paired devices
	        for (BluetoothDevice device : pairedDevices) {
	            // Append "address;name;" for each device
	            returnstring += device.getAddress() +";" + device.getName() + ";";
	        }
	    }else{
	    	GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Exit returnBondedDevices NPR");
	    	return "BT NPR";
	    }
	    return returnstring;
	}
	

	/**
	 * Slot 1 is checked before slot 2. A slot counts only when it is non-null, holds the given
	 * address and its socket reports itself connected.
	 */
	public boolean checkIfConnected(String btaddress)
	{	
		boolean returner = false;
		if((btSocket!=null)&&(btSocket.getRemoteDevice().getAddress().equals(btaddress))&&btSocket.isConnected())
		{
			GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Connected to 1 "+ btaddress);
			returner = true;
		}else if((btSocket2!=null)&&(btSocket2.getRemoteDevice().getAddress().equals(btaddress))&&btSocket2.isConnected())
		{
			GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Connected to 2 "+ btaddress);
			returner = true; 
		}
		return returner;
	}
	
	/**
	 * Returns true when the chosen slot held a socket, and false when the slot was empty or the
	 * number was neither 1 nor 2. Streams and socket are closed only when the slot's device has
	 * the given address.
	 */
	public boolean disconnectDevice(String btaddress, int socket)
	{
		
		GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_disconnectDevice "+btaddress+" socket "+socket);
		if(socket == 1){
		if(btSocket!= null) 
		{
			GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_btsock1 "+ btSocket.getRemoteDevice().getAddress());
			if(btSocket.getRemoteDevice().getAddress().equals(btaddress))
			{
				try
				{
					// Streams are closed before the socket. A close failure is logged and the slot
					// is still cleared.
					if(inStream!=null)inStream.close();
					if(outStream!=null)outStream.close();
					btSocket.close();
				}
				catch (IOException e1) 
				{
					GarmetroUnityBridge.warnLog(e1.getMessage()==null? "unknown":e1.getMessage());
				}
				btSocket = null; 
				GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Disconnected "+ btaddress +" from socket 1");
			}
			// Reached whether or not the address matched, so any non-null slot 1 is emptied and
			// true is returned. On a mismatch the close calls above are skipped.
			btSocket = null;
			return true;
		}
		}else if(socket == 2)
		{
			if(btSocket2!= null)
			{
				GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_btsock2 "+ btSocket2.getRemoteDevice().getAddress());
				if(btSocket2.getRemoteDevice().getAddress().equals(btaddress))
				{
					try
					{
						if(inStream2!=null)inStream2.close();
						if(outStream2!=null)outStream2.close();
						btSocket2.close();
					}catch(IOException e1)
					{
						GarmetroUnityBridge.warnLog(e1.getMessage()==null?"unknown":e1.getMessage());
					}
					GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Disconnected "+  btaddress +" from socket 2");
				}
				// As for slot 1, slot 2 is emptied even when the address did not match.
				btSocket2 = null;
				return true;
			}
		}else
		{
			GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_socket number "+socket+" is not valid for LaserDials. Use 1 or 2 instead.");
			return false;
		}
		// Reached only when the chosen slot was already null.
		return false;
	}
	
	/**
	 * A true result means only that the connect task was started. Whether the connection succeeded
	 * arrives later as the Unity message "connected socket N" or "connect failed socket N".
	 */
	public boolean connectDevice(String btaddress, int socket)
	{
		// Cancel discovery before connecting
	    GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Enter connectDevice");
		
		if(mBluetoothAdapter.isDiscovering()){
		    mBluetoothAdapter.cancelDiscovery();
		}
		GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Called canceldiscovery");
		// This call is outside the try, so a malformed address throws from this method instead of
		// returning false.
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(btaddress);
		GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Device: "+ device.getName()+btaddress+" socket:"+socket);
		
		try{
			if(socket == 1)
			{
				//sätt upp socket 1
				if(btSocket != null)
				{
					GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_socket 1 is busy. trying disconnect()");
					// The slot's own address is passed, so disconnectDevice closes the streams and
					// socket whichever device holds the slot.
					disconnectDevice(btSocket.getRemoteDevice().getAddress(), socket);
				}
				try
				{
					// Creating the socket does not open the link. connectTask1 runs the blocking
					// connect() later.
					btSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
				}catch(IOException e1)
				{
					GarmetroUnityBridge.errorLog(GarmetroUnityBridge.sobj+"_fel:"+e1.getMessage());
					return false;
				}
				GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_set btsocket 1");
				// The slot field is set before the task starts because the task reads btSocket
				// directly.
				startConnectTask1();
			}else if(socket == 2)
			{
				//set up socket 2
				if(btSocket2 != null)
				{
					GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_socket 2 is busy. trying disconnect()");
					// As for slot 1, the slot's own address is passed so that the old connection
					// is closed first.
					disconnectDevice(btSocket2.getRemoteDevice().getAddress(), socket);
				}
				try
				{
					btSocket2 = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
				}catch(IOException e1)
				{
					GarmetroUnityBridge.errorLog(GarmetroUnityBridge.sobj+"_fel2:"+e1.getMessage());
					return false;
				}
				GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_set btsocket 2");
				startConnectTask2();
			}else
			{
				GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_socket number "+socket+" is not valid for LaserDials. Use 1 or 2 instead.");
				return false;
			}
		} catch(Exception e3)
		{
			// Catches unexpected runtime failures from disconnecting, creating the socket or
			// starting the task, and returns false.
			GarmetroUnityBridge.errorLog(GarmetroUnityBridge.sobj+"_connectDevice failed");
			GarmetroUnityBridge.warnLog(e3.getMessage()==null? "unknown":e3.getMessage());
			return false;
		}
		GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Exit connectDevice");
		return true;
	}

	/**
	 * Returns true once the bytes are written to a connected slot. The reply reaches Unity through
	 * the rx task and is never returned here.
	 */
	public boolean sendCommand(String command, int socket)
	{
	
    	if(socket == 1)
    	{
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			byte[] msgBuffer = command.getBytes();
			try
			{
				// When socket 1 is not connected, nothing is written and false is returned.
				if((btSocket!=null)&&(btSocket.isConnected()))
				{
					GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Tx1:"+command);
					// Runs before the write: bytes already waiting are discarded, and polling has
					// started before the device can answer. Writing first could let a fast reply
					// be thrown away by the drain.
					startrx1();
					outStream.write(msgBuffer);
				}else return false;
			}catch(IOException e1){
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_sendCommand on socket 1 failed");
				GarmetroUnityBridge.warnLog(e1.getMessage()==null? "unknown":e1.getMessage());
				return false;
			}
    	}else if (socket==2)
    	{		
    		// Same order as slot 1: drain and start rxTask2, then write.
    		byte[] msgBuffer = command.getBytes();
    		try
    		{
    			if((btSocket2!=null)&&(btSocket2.isConnected()))
    			{
    				GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Tx2:"+command);
    				startrx2();
    				outStream2.write(msgBuffer);
    			}else return false;
    		}catch(IOException e1){
    			// Unlike slot 1, this failure is logged at debug level.
    			GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_sendCommand on socket 2 failed");
    			GarmetroUnityBridge.warnLog(e1.getMessage()==null? "unknown":e1.getMessage());
    			return false;
    		}
    	}else
    	{
    		GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_socket number "+socket+" is not valid for LaserDials. Use 1 or 2 instead.");
    		return false;
    	}
		return true;
	}
	
	/**
	 * Does at most one read per call, and only when available() reports waiting bytes, so it does
	 * not block when the link is idle. It returns a complete "<<...>>" frame, or "" when no frame
	 * is ready.
	 */
	public String getResponseX(int socket) 
	{
		
		String retbuff ="";
		// One call reads at most 1024 bytes, so a longer frame is assembled over several calls in
		// inbuff.
		byte[] buffer = new byte[1024];
		int bytes;
		
		if(socket == 1)
		{
			try {
				if(btSocket!= null)
				{
					if((inStream!=null)&&(inStream.available()>0))
					{
						// Read from the InputStream
						try {
							bytes = inStream.read(buffer);
							retbuff = new String(buffer, 0, bytes);
							// Appends the new chunk to the partial input, so a frame split across
							// several reads is joined before the markers are searched.
							inbuff+=retbuff;
							// A frame needs the first "<<" to come before the first ">>". For
							// input ">>x<<" this test fails and the next branch clears the buffer.
							if(inbuff.contains("<<")&&inbuff.contains(">>")&&(inbuff.indexOf("<<")<inbuff.indexOf(">>")))
							{
								// The end index adds 2 to include both ">" characters. For
								// accumulated text "ab<<123>>xy" the result is "<<123>>".
								rxbuffer=inbuff.substring(inbuff.indexOf("<<"), inbuff.indexOf(">>")+2);
								GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Rx1:"+rxbuffer);
								try
								{
									UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, rxbuffer);
								}catch(UnsatisfiedLinkError e){
									GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_this is the UnsatisfiedLinkError catch clausule in getResponseX");
									GarmetroUnityBridge.warnLog(e.getMessage()==null? " unknown ":e.getMessage());
								}
								// Text after the frame, such as "xy" above, is dropped with the
								// rest of the buffer.
								inbuff=null;
								return rxbuffer;
							}else if(inbuff.contains(">>"))
							{
								// End marker without a preceding start marker: clear the buffer and notify unity.
								GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_sending to unity");
								try
								{
									UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "cleared inbuff");
								}catch(UnsatisfiedLinkError e){
									GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_this is the UnsatisfiedLinkError catch clausule in getResponseX");
									GarmetroUnityBridge.warnLog(e.getMessage()==null? " unknown ":e.getMessage());
								}
								GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_sent to unity");
								inbuff = null;
								// Returning "" here keeps rxTask1 polling until a full frame
								// arrives or the wait runs out.
								return "";
							}
						} catch (IOException e1) {
							GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_messread fail");
							GarmetroUnityBridge.warnLog(e1.getMessage()==null? "unknown":e1.getMessage());
							return "";
						}
					}else return "";
				}else return "";
			}catch (IOException e) {
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_instream fail");
				GarmetroUnityBridge.warnLog(e.getMessage()==null? "unknown":e.getMessage());
				return "";
			}
		
		}else
		{
			try {
				// The nested if leaves socket values other than 1 or 2 with nothing to do, so they
				// reach the final return "".
				if(socket==2)
					if(btSocket2!= null)
					{
						if((inStream2!=null)&&(inStream2.available()>0))
						{
							// Read from the InputStream
							try {
								bytes = inStream2.read(buffer);
								retbuff = new String(buffer, 0, bytes);
								inbuff2+=retbuff;
								// Same framing rule as slot 1, applied to inbuff2.
								if(inbuff2.contains("<<")&&inbuff2.contains(">>")&&(inbuff2.indexOf("<<")<inbuff2.indexOf(">>")))
								{
									rxbuffer2=inbuff2.substring(inbuff2.indexOf("<<"), inbuff2.indexOf(">>")+2);
									GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_Rx2:"+rxbuffer2);
									try
									{
										UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, rxbuffer2);
									}catch(UnsatisfiedLinkError e){
										GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_this is the UnsatisfiedLinkError catch clausule in getResponseX");
										GarmetroUnityBridge.warnLog(e.getMessage()==null? " unknown ":e.getMessage());
									}
									inbuff2=null;
									return rxbuffer2;
								}else if(inbuff2.contains(">>"))
								{
									try{
										GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_sending to unity2");
										UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "cleared inbuff2");
									}catch(UnsatisfiedLinkError e) {
										GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_this is the UnsatisfiedLinkError catch clausule in getResponseX");
										GarmetroUnityBridge.warnLog(e.getMessage()==null? " unknown ":e.getMessage());
									}
									GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_sent to unity2");
									inbuff2 = null;
									// An empty result keeps rxTask2 polling.
									return "";
								}
							} catch (IOException e1) {
								GarmetroUnityBridge.errorLog(GarmetroUnityBridge.sobj+"_messread fail 2");
								GarmetroUnityBridge.warnLog(e1.getMessage()==null? "unknown":e1.getMessage());
								return "";
							}
						}else return "";
					}else return "";
			}catch (IOException e) {
				GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_instream fail 2");
				GarmetroUnityBridge.warnLog(e.getMessage()==null? "unknown":e.getMessage());
				return "";
			}
		}
		// Reached when data was read but no end marker has arrived yet, and for an invalid slot
		// number.
		return "";
	}
	
	/**
	 * Clears the last frame, reads and discards every byte waiting on slot 1, then starts a new
	 * rxTask1 to wait for the reply.
	 */
	public void startrx1(){
		rxbuffer = "";
		try
		{
			if(inStream!=null)
				while(inStream.available()>0)
					{
						// Each pass reads up to 1024 bytes. The loop ends once available() reports
						// nothing waiting.
						byte[] buffer = new byte[1024]; 
						inStream.read(buffer);
					}
		}catch(IOException e1){
			GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_Rx task start fail");
			GarmetroUnityBridge.warnLog(e1.getMessage()==null? "unknown":e1.getMessage());
		}
        // execute() queues the task on AsyncTask's default serial executor, so it may wait behind
        // a connect or rx task that is still running.
        rxTask1 rxt1 = new rxTask1();
        rxt1.execute();
	}
	
	public void startrx2(){
		rxbuffer2 = "";
		try
		{
			if(inStream2!=null)
				while(inStream2.available()>0)
					{
						byte[] buffer = new byte[1024]; 
						inStream2.read(buffer);
					}
		}catch(IOException e1){
			GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_Rx task2 start fail");
			GarmetroUnityBridge.warnLog(e1.getMessage()==null? "unknown":e1.getMessage());
		}
        rxTask2 rxt2 = new rxTask2();
        rxt2.execute();
	}
	
	/**
	 * Starting failures are logged, and connectDevice still returns true.
	 */
	public void startConnectTask1() {
		try{
			connectTask1 ct1 = new connectTask1();
			ct1.execute();
		}catch(Exception e1)
		{
			GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_connectTask1 start fail");
			GarmetroUnityBridge.warnLog(e1.getMessage()==null? "unknown":e1.getMessage());
		}
			
	}
	
	/**
	 * Any exception while starting the task is ignored without logging.
	 */
	public void startConnectTask2() {
		try{
			connectTask2 ct2 = new connectTask2();
			ct2.execute();
		}catch(Exception e2){}
	}
	
	
	/**
	 * Connects slot 1 off the UI thread, fetches its streams and reports the outcome to Unity.
	 */
	private class connectTask1 extends AsyncTask<Void, Void, Void>{
		
		@Override
        protected Void doInBackground(Void... params) {
			
			boolean returnvalue = true;
			try {
				GarmetroUnityBridge.debugLog(GarmetroUnityBridge.sobj+"_calling btSocket.connect() in connecttask1");
				// connect() blocks until the link is open or fails.
				btSocket.connect();
			}catch (IOException e) {
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_connecting btSocket failed");
				GarmetroUnityBridge.warnLog(e.getMessage()==null? "unknown":e.getMessage());
				try{
					GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_trying to close socket 1");
					btSocket.close();
					GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_closed socket 1");
				}catch(IOException e1){
					GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_closing btSocket 1 failed");
					GarmetroUnityBridge.warnLog(e.getMessage()==null? "unknown":e.getMessage());
				}
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_setting socket 1 to null");
				// Clearing the slot makes the stream steps below skip it, and later calls treat
				// slot 1 as empty.
				btSocket = null;
				returnvalue = false;
			}
			try {
				if(btSocket!=null)
				{
				    // Streams are taken only from a socket that connected. A failure here still
				    // sends the failure message to Unity.
				    outStream = btSocket.getOutputStream();
				}
			}catch (IOException e) {
				GarmetroUnityBridge.errorLog(GarmetroUnityBridge.sobj+"_connectDevice outstream fail 1");
				GarmetroUnityBridge.errorLog(e.getMessage()==null? "unknown":e.getMessage());
				returnvalue = false;
			}
			try {
				if(btSocket!=null)
				{
					inStream = btSocket.getInputStream();
				}
			}catch (IOException e) {
				GarmetroUnityBridge.errorLog(GarmetroUnityBridge.sobj+"_connectDevice instream fail 1");
				GarmetroUnityBridge.errorLog(e.getMessage()==null? "unknown":e.getMessage());
				returnvalue = false;
			}
			
			try
	    	{
				// The outcome is sent as plain text. A missing native link is ignored silently
				// here, unlike in connectTask2.
				if(returnvalue)UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "connected socket 1");
				else UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "connect failed socket 1");
	    	}catch(UnsatisfiedLinkError e) {}
	    	
	    	return null;
		
		}
		
	}
	
	
	/**
	 * Same steps as connectTask1 for slot 2, with more warn-level logging around the Unity
	 * message.
	 */
	private class connectTask2 extends AsyncTask<Void, Void, Void>{
		
		@Override
        protected Void doInBackground(Void... params) {
			
			boolean returnvalue = true;
			try {
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_calling btSocket.connect() in connecttask2");
				btSocket2.connect();
			}catch (IOException e) {
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_connecting btSocket2 failed");
				GarmetroUnityBridge.warnLog(e.getMessage()==null? "unknown":e.getMessage());
				try{
					GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_trying to close socket 2");
					btSocket2.close();
					GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_closed socket 2");
				}catch(IOException e1){
					GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_closing btSocket2 failed");
					GarmetroUnityBridge.warnLog(e.getMessage()==null? "unknown":e.getMessage());
				}
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_setting socket 2 to null");
				btSocket2 = null;
				returnvalue = false;
			}
			try {
				if(btSocket2!=null)
				{
				    outStream2 = btSocket2.getOutputStream();
				}
			}catch (IOException e) {
				GarmetroUnityBridge.errorLog(GarmetroUnityBridge.sobj+"_connectDevice outstream2 fail");
				GarmetroUnityBridge.errorLog(e.getMessage()==null? "unknown":e.getMessage());
				returnvalue = false;
			}
			try {
				if(btSocket2!=null)
				{
					inStream2 = btSocket2.getInputStream();
				}
			}catch (IOException e) {
				GarmetroUnityBridge.errorLog(GarmetroUnityBridge.sobj+"_connectDevice instream2 fail 2");
				GarmetroUnityBridge.errorLog(e.getMessage()==null? "unknown":e.getMessage());
				returnvalue = false;
			}
			
			try
	    	{
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_sending unity message 2");
				if(returnvalue)UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "connected socket 2");
				else UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "connect failed socket 2");
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_sent unity message 2");
	    	}catch(UnsatisfiedLinkError e) {
	    		GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_this is the UnsatisfiedLinkError catch clausule in connectTask2");
	    		GarmetroUnityBridge.warnLog(e.getMessage()==null? " unknown ":e.getMessage());
	    	}
	    	
			GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_returning from connecttask 2");
	    	return null;
		
		}
		
	}
	
	/**
	 * Polls slot 1 up to 200 times, 10 ms apart, and stops at the first complete frame.
	 * getResponseX has already sent that frame to Unity.
	 */
	private class rxTask1 extends AsyncTask<Void, Void, Void>{
		
		
        
		@Override
        protected Void doInBackground(Void... params) {
			try{
				String str = "";
				int i = 0;
				do{
					str = getResponseX(1);
					// Any frame is at least "<<>>", which is 4 characters, while the no-frame
					// result is "". So this test separates a received frame from an empty poll.
					if(str.length()>1) 
					{
						cancel(true);
						return null;
					}
					try 
					{
						// 2000 / 200 = 10 ms per sleep. With 200 polls this gives a wait of about
						// 2 s plus read time.
						Thread.sleep(responsetimeout/200);
					}catch (InterruptedException e1)
					{
						// An interrupted sleep is only logged, and polling continues with the next
						// attempt.
						GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_Rx task1 fail");
						GarmetroUnityBridge.warnLog(e1.getMessage()==null? "unknown":e1.getMessage());
					}
				}while(++i<200);
				
				try
		    	{
		    		// Sent only after all 200 polls found no frame.
		    		UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "rx timeout");
		    	}catch(UnsatisfiedLinkError e) {
		    		GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_this is the UnsatisfiedLinkError catch clausule in rxTask2");
		    		GarmetroUnityBridge.warnLog(e.getMessage()==null? " unknown ":e.getMessage());
		    	}
	    	// Marks the task cancelled before it returns.
	    	cancel(true);
	    	return null;
			}catch(Exception ee)
			{
				// A runtime exception from getResponseX ends polling without sending "rx timeout".
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_this is the main catch clausule in doInBackground");
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_Rx task1 fail");
				GarmetroUnityBridge.warnLog(ee.getMessage()==null? "unknown":ee.getMessage());
			}
			return null;
        }

	}
	
	/**
	 * Same polling and timeout as rxTask1, using slot 2 through getResponseX(2).
	 */
	private class rxTask2 extends AsyncTask<Void, Void, Void>{
        
		@Override
        protected Void doInBackground(Void... params) {
			try{
				String str = "";
				int i = 0;
				do{
					str = getResponseX(2);
					if(str.length()>1) 
					{
						cancel(true);
						return null;
					}
					try 
					{
						// Same 10 ms step as rxTask1, for a wait of about 2 s in total.
						Thread.sleep(responsetimeout/200);
					}catch (InterruptedException e1)
					{
						GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_Rx task2 fail");
						GarmetroUnityBridge.warnLog(e1.getMessage()==null? "unknown":e1.getMessage());
					}
				}while(++i<200);
				
				try
		    	{
		    		UnityPlayer.UnitySendMessage(GarmetroUnityBridge.sobj, GarmetroUnityBridge.smethod, "rx timeout");
		    	}catch(UnsatisfiedLinkError e) {
		    		GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_this is the UnsatisfiedLinkError catch clausule in rxTask2");
		    		GarmetroUnityBridge.warnLog(e.getMessage()==null? " unknown ":e.getMessage());
		    	}
	    	cancel(true);
	    	return null;
			}catch(Exception ee)
			{
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_this is the main catch clausule in doInBackground");
				GarmetroUnityBridge.warnLog(GarmetroUnityBridge.sobj+"_Rx task2 fail");
				GarmetroUnityBridge.warnLog(ee.getMessage()==null? "unknown":ee.getMessage());
			}
	    	return null;
        }

	}
	

}
