/*
 * Callbacks through which a screen receives short messages and log text for display.
 */
package com.quarorix.coherence;

public interface BtInterface {
	 public void sendToastMEssage(String str);
	 public void setTextLogView(String str);
}
