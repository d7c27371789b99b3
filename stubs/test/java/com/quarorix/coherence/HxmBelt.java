package com.quarorix.coherence;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the Zephyr HxM heart-rate belt, which cannot be had here. It is registered as the
 * one paired device, and from beat-to-beat intervals it keeps the running time stamps and writes
 * one 60-byte HxM packet a beat into the input of the socket the app connected.
 */
public class HxmBelt {
	public final BluetoothDevice device;
	/**
	 * Time stamps in ms, newest first, wrapping at 65536.
	 */
	private final int[] stamps=new int[15];
	private int beatNumber=0;

	public HxmBelt(String name){
		device=ShadowBluetoothDevice.newInstance("00:07:80:00:00:01");
		shadowOf(device).setName(name);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
	}

	/**
	 * The socket the app connects, which the device hands out to every caller.
	 */
	public BluetoothSocket socket() throws IOException{
		return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/**
	 * The input of that socket, which the app reads once connected.
	 */
	public OutputStream socketInput() throws IOException{
		return shadowOf(socket()).getInputStreamFeeder();
	}

	/**
	 * Writes the packet of a beat intervalMs after the previous one.
	 */
	public void beat(int intervalMs) throws IOException{
		System.arraycopy(stamps, 0, stamps, 1, 14);
		stamps[0]=(stamps[1]+intervalMs)%65536;
		beatNumber=(beatNumber+1)%256;
		byte[] packet=new byte[60];
		packet[0]=0x02;//STX
		packet[1]=0x26;//message id
		packet[2]=55;//payload length
		// The payload starts at byte 3: heart rate at 9, beat number at 10, stamps from 11.
		packet[3+9]=(byte) Math.round(60000f/intervalMs);
		packet[3+10]=(byte) beatNumber;
		for(int x=0;x<15;x++){
			packet[14+2*x]=(byte) stamps[x];
			packet[15+2*x]=(byte) (stamps[x]>>8);
		}
		packet[58]=crc(packet);
		packet[59]=0x03;//ETX
		OutputStream out=socketInput();
		out.write(packet);
		// Wakes the reader at once.
		out.flush();
	}

	/**
	 * CRC-8 of the payload, polynomial 0x8C.
	 */
	private static byte crc(byte[] packet){
		int crc=0;
		for(int x=3;x<58;x++){
			crc^=packet[x]&0xFF;
			for(int bit=0;bit<8;bit++) crc=(crc&1)!=0 ? (crc>>1)^0x8C : crc>>1;
		}
		return (byte) crc;
	}
}
