package com.quarorix.coherence.bt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The one Bluetooth link that both screens share: it keeps the connection status and hands the
 * link's toasts and messages to the screen in use, on the main thread.
 */
public class BtManager {
	private static BtManager defaultManager;
	private final BtInterface bt=new BtInterface(this);
	/**
	 * The application, for the link's strings.
	 */
	Context context;
	private com.quarorix.coherence.BtInterface usedGui;
	/**
	 * 1 while the belt is connected, 0 otherwise.
	 */
	private volatile int btConnexionStatus=0;

	public static synchronized BtManager getDefaultManager(Context context){
		if(defaultManager==null) defaultManager=new BtManager();
		defaultManager.context=context.getApplicationContext();
		return defaultManager;
	}

	public BtInterface getBt(){
		return bt;
	}

	/**
	 * Makes gui the receiver of the link's toasts and messages.
	 */
	public void setUsedGui(com.quarorix.coherence.BtInterface gui){
		usedGui=gui;
	}

	public int getBtConnexionStatus(){
		return btConnexionStatus;
	}

	void setBtConnexionStatus(int status){
		btConnexionStatus=status;
	}

	void sendToast(final String str){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				usedGui.sendToastMEssage(str);
			}
		});
	}

	void sendMessage(final String str){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				usedGui.setTextLogView(str);
			}
		});
	}
}
