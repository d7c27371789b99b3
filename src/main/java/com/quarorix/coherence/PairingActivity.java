/*
 * Lets the user pick a paired device and open a connection before the coherence screen starts. On
 * creation the activity takes the link from BtManager, registers itself as the manager's GUI
 * callback and, when paired devices exist, lists their names in a dialog. A pick stores the name
 * and runs connectionStep2, which shows a progress dialog, selects that device and connects.
 * sendToastMEssage shows each incoming message and, once the manager reports status 1, dismisses
 * the progress dialog and relabels the continue button. The continue button starts Coherence and
 * finishes this screen.
 */
package com.quarorix.coherence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quarorix.coherence.bt.BtManager;

import java.io.IOException;

public class PairingActivity extends Activity implements BtInterface{
	private ProgressDialog dialog;
	private Button btcontinuer;
	private com.quarorix.coherence.bt.BtInterface bt;//bt interface
	private BtManager btmanager;
	private String choosenDevice;
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pairing);
        btcontinuer=(Button) findViewById(R.id.buttoncontinuer);
        
        btmanager=BtManager.getDefaultManager(this);// to get the instance
		bt=btmanager.getBt();//For the communication   
		btmanager.setUsedGui(this);
	   
        // With no paired devices no dialog appears, so the continue button is the only way
        // forward.
        if(bt.getPairedDevices().length > 0){
        	CharSequence[] items = new CharSequence[bt.getPairedDevices().length];
        	for(int i = 0; i < bt.getPairedDevices().length;i++){
        		// Entries follow the order of getPairedDevices, so the index the dialog reports
        		// maps back to the same name.
        		items[i] = bt.getPairedDevices()[i].getName();
        	}        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(getString(R.string.pickDevice));
        	builder.setItems(items, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int item) {
        			// Kept for connectionStep2 and for the button label once connected.
        			choosenDevice = items[item].toString();
        			Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
        			connectionStep2();
        		}
        	});
        	AlertDialog alert = builder.create();
        	alert.show();
        }
        
        
        btcontinuer.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View arg0) {   	
            	Intent myIntent = new Intent(PairingActivity.this,Coherence.class);
                PairingActivity.this.startActivity(myIntent);
                PairingActivity.this.finish();
            }
        });
    }  
    
    public void connectionStep2(){
    	dialog = ProgressDialog.show(this, "", getString(R.string.loadingWaiter),true);
    	// The device must be selected by name before connect is called.
    	bt.retrievePairedDevice(choosenDevice);
		try {
			bt.connect();
		} catch (IOException e) {
			try {
				bt.close();
			}
			finally{
			e.printStackTrace();
			}
			// After a failed connect, this dialog's only button finishes the screen and exits the
			// process.
			AlertDialog.Builder adb=new AlertDialog.Builder(PairingActivity.this);
        	adb.setPositiveButton("OK", new  DialogInterface.OnClickListener() {                	
              @Override
              public void onClick(DialogInterface dialog, int which) {
            	  PairingActivity.this.finish();
            	  PairingActivity.this.onDestroy();
            	  System.exit(0);//close  
              }
            });
            adb.setTitle(getString(R.string.sorry));
            adb.setMessage(getString(R.string.noBelt));
            AlertDialog adb1=adb.create();
            adb1.show();
		}
    	
    }
    
	@Override
	public void sendToastMEssage(String str) {
		Toast.makeText(PairingActivity.this, str, Toast.LENGTH_SHORT).show();
    	// Only status 1 dismisses the progress dialog; other statuses just show the toast.
    	if (btmanager.getBtConnexionStatus()==1){       		
    		dialog.dismiss();
    		btcontinuer.setText(getString(R.string.connectedTo)+" "+choosenDevice+"\n"+getString(R.string.pressToContinue));    		
    	}
	}

	@Override
	public void setTextLogView(String str) {
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// close is called only when the manager reports status 1.
		if (btmanager.getBtConnexionStatus()==1){
			bt.close();
		}
		finish();
	     System.exit(0);//close
	}

	
}
