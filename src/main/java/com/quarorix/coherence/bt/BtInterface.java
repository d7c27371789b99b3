package com.quarorix.coherence.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.quarorix.coherence.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The link to a Zephyr HxM belt over RFCOMM: connects to a paired device, then turns each of its
 * packets into the message "ts1/ts2/ts3/ts4/ts5/hr" for the manager's receiver.
 */
public class BtInterface {
	//Serial Port Profile
	private static final UUID SPP_UUID=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	//packet start, HxM message id and payload length
	private static final int STX=0x02,HXM_ID=0x26,HXM_LENGTH=55;
	private final BtManager manager;
	private BluetoothDevice device;
	private volatile BluetoothSocket socket;

	BtInterface(BtManager manager){
		this.manager=manager;
	}

	/**
	 * @return the adapter's bonded devices, empty when there are none
	 */
	public BluetoothDevice[] getPairedDevices(){
		return BluetoothAdapter.getDefaultAdapter().getBondedDevices().toArray(new BluetoothDevice[0]);
	}

	/**
	 * Picks the bonded device called name; none when no device has that name.
	 */
	public void retrievePairedDevice(String name){
		device=null;
		for(BluetoothDevice paired : getPairedDevices()){
			if(paired.getName().equals(name)) device=paired;
		}
	}

	/**
	 * Opens the link to the picked device and starts reading it.
	 * @throws IOException when no device is picked or the connection fails
	 */
	public void connect() throws IOException{
		if(device==null) throw new IOException("no paired device picked");
		final BluetoothSocket linked=device.createRfcommSocketToServiceRecord(SPP_UUID);
		socket=linked;
		linked.connect();
		manager.setBtConnexionStatus(1);
		manager.sendToast(manager.context.getString(R.string.connectedTo)+" "+device.getName());
		Thread reader=new Thread(new Runnable() {
			@Override
			public void run() {
				read(linked);
			}
		});
		// A read blocked on a lost link must not keep the process alive.
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Closes the link and sets the status to 0.
	 */
	public void close(){
		manager.setBtConnexionStatus(0);
		try{
			if(socket!=null) socket.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Hands on one message a packet until the stream ends or fails.
	 */
	private void read(BluetoothSocket linked){
		byte[] packet=new byte[HXM_LENGTH+2];//payload, CRC and ETX
		try{
			DataInputStream in=new DataInputStream(linked.getInputStream());
			int previous=0;
			while(true){
				int current=in.readUnsignedByte();
				// Bytes are skipped until STX, the HxM id and its length start a packet.
				if(previous==STX && current==HXM_ID && in.readUnsignedByte()==HXM_LENGTH){
					in.readFully(packet);
					manager.sendMessage(decode(packet));
					current=0;
				}
				previous=current;
			}
		}
		catch(IOException e){
			// Only the link still up counts as the belt going away; close() already set 0.
			if(linked==socket && manager.getBtConnexionStatus()==1){
				manager.setBtConnexionStatus(0);
				manager.sendToast(manager.context.getString(R.string.disconnected));
			}
		}
	}

	/**
	 * @param payload an HxM payload
	 * @return the five newest beat time stamps, newest first, then the heart rate, joined by '/'
	 */
	static String decode(byte[] payload){
		String message="";
		// Stamps are unsigned 16-bit little endian from byte 11; the heart rate is byte 9.
		for(int x=0;x<5;x++){
			message+=((payload[11+2*x]&0xFF)|(payload[12+2*x]&0xFF)<<8)+"/";
		}
		return message+(payload[9]&0xFF);
	}
}
