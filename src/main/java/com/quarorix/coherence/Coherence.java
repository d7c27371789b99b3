package com.quarorix.coherence;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorix.coherence.bt.BtManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.codeandmagic.android.gauge.GaugeView;

/**
 * Session screen: turns each heart-rate message into a coherence index, keeps a running session
 * score and drives the guide audio.
 */
public class Coherence extends Activity implements View.OnClickListener,BtInterface{
	//Private Field		
	//Debug
	private static final String TAG = "COHERENCE";
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	/**
	 * The selected bluetooth device
	 */
	private String choosenDevice;
	/**
	 * Text views for heart rate, coherence index, session score and status.
	 */
	private TextView logHR,logIC,logSC,logStatus;//for log
	//for gauge
	private GaugeView gaugeIC, gaugeSC;
	/**
	 * Taken from BtManager in onCreate and closed on back press and in onDestroy.
	 */
	private com.quarorix.coherence.bt.BtInterface bt;
	
	/* ref */
	/*inspi*/
	private int expi=0,inspi=0;
	/**
	 * Length in seconds of the last finished expiration or inspiration run; 0 until the first
	 * switch.
	 */
	private double expiOldSmoothed=0;
	private double inspiOldSmoothed=0;
	/**
	 * Reference lengths in seconds, 4 s in and 5 s out by default; the menu sets 3 to 10, and they
	 * are used as divisors.
	 */
	private float ref_expi=5,ref_inspi=4;//valeur BASE pro
	private int cmpIndiceCOherence=0;//for coherence
	private int cmpFastIndiceCOherence=0;//for fast coherence
	
	private String displayedOne ="";//for store stats
	/* ref */
	
	/**
	 * Session coherence score, mean of the stored coherence indices
	 */
	private double score_coherence=0;
	/**
	 * Number of coherence indices taken into account to get the base coherence.
	 */
	private int timerCoherence =100;
	
	/**
	 * Set to true once more than timerCoherence indices were counted, and never reset.
	 */
	private boolean isBaseTimerOver=false;
	
	PowerManager.WakeLock wakeLock;//to keep awake the cpu when he tries to sleep
	
	/*Music*/
	private MediaPlayer mp;
	
	/**
	 * Saved before the volume is forced to maximum; only the quit menu item restores it.
	 */
	private int originalVolume;
	
	private AudioManager mAudioManager;
	
	
	//for computation
	private String[] ts_zephyr=new String[6];//for raw values
	/**
	 * Cells 0 to 4 hold the five parsed time stamps; ts_RR and ts_mean_RR are sized to match.
	 */
	private int[] ts_zephyr_int=new int[5];//for int values
	private int[] ts_RR=new int[5];//for tic/(whatever) tic value
	private double[] ts_mean_RR=new double[5];//for mean ts_RR (second by second)
	/**
	 * The moving average reads cells 0 to 8 only.
	 */
	private double[] array_percent_coherence=new double[10];//history of percent coherence

	/**
	 * Store the session coherence
	 */
	public static List<Double> indices_coherence = Collections.synchronizedList(new ArrayList<Double>());
	
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coherence);

        // Clears both halves of the ten-cell history; ts_zephyr[5] stays null until the first
        // message.
        for (int x=0;x<5;x++){
			ts_zephyr[x]="";
			ts_zephyr_int[x]=0;
			ts_RR[x]=0;
			ts_mean_RR[x]=0;
			array_percent_coherence[x]=0;
			array_percent_coherence[x+5]=0;
        }
        //wake lock
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);  
        // A partial lock keeps the CPU running while the screen may turn off, so messages keep
        // being processed.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "allowDimScreen-noFullStandBy");
        
        
        	    	
		gaugeIC = (GaugeView) findViewById(R.id.gauge_view1);
		gaugeIC.setTargetValue(0);
		// setLayerType only exists from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    gaugeIC.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		gaugeSC = (GaugeView) findViewById(R.id.gauge_view2);
		gaugeSC.setTargetValue(0);
		
		logHR= (TextView)findViewById(R.id.logHR);
		logIC= (TextView)findViewById(R.id.logIC);
		logSC= (TextView)findViewById(R.id.logSC);	
		
		logStatus= (TextView)findViewById(R.id.logStatus);
		logStatus.setText(getString(R.string.statusBeginning)+" "+ref_inspi+"/"+ref_expi);
		
		BtManager btmanager=BtManager.getDefaultManager(this);// to get the instance
		bt=btmanager.getBt();//For the communication      
		btmanager.setUsedGui(this);
		
		Button btSound=(Button) findViewById(R.id.buttonSound);
		Button btRefresh=(Button) findViewById(R.id.buttonRefresh);
		Button btQuarorix=(Button) findViewById(R.id.buttonQuarorix);
	    
        
	    
	    
	    
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The null listener means focus changes are never reported back.
		mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	    //for cas mettre le volume du telephone au max
		
		originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Forces the music stream to maximum without sound or vibration feedback.
		mAudioManager.setStreamVolume(
	    		AudioManager.STREAM_MUSIC,
	    		mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),//get the max - to set to max
	    		AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	  
	    //MEDIA PLAYER	
		mp = null;
		// The track plays once and is not looped.
		mp = MediaPlayer.create(Coherence.this, R.raw.biofeed_5min_4ins_5exp);
		mp.setLooping(false);
	    
	    
	    btSound.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View arg0) { 
            	// Starting playback resets the reference rhythm to 4 s in and 5 s out.
            	if(!mp.isPlaying()){	            	
                	ref_expi=5;//compte de base de PdP
                	ref_inspi=4;
                	mp.start();
                	Toast.makeText(Coherence.this, 
     		    			getString(R.string.play),
     		                Toast.LENGTH_SHORT).show();
            	}
            	else{
                	mp.pause();
                	// Rewinding after the pause makes the next start play from the beginning.
                	mp.seekTo(0);
                	Toast.makeText(Coherence.this, 
     		    			getString(R.string.stop),
     		                Toast.LENGTH_SHORT).show();
            	}
            }
        });
	    
	    btRefresh.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View arg0) {   	
            	// Source 2 refreshes the score and status without the status toast.
            	getScoreCoherence(2);
            }
        });
	    
	    
	    //Quarorix
	    btQuarorix.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View arg0) {   	
              	Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setData(Uri.parse("http://www.lab.example/spip.php?article18"));
                startActivity(i);
            }
        });        
	  
    }
    

	@Override
    public void onDestroy() {
        super.onDestroy();
        
        // Stops audio, restores the saved volume, closes the link and ends the process, which
        // also drops the static indices_coherence list.
        if(mp!=null && mp.isPlaying()){
        	mp.stop();
        }
        
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        
        bt.close();
        Toast.makeText(Coherence.this, 
                getString(R.string.disconnected),
                Toast.LENGTH_SHORT).show();
        
        finish();
        System.exit(0);
        
    }
    
	@Override
	public void onBackPressed(){
		// Same shutdown as onDestroy, reached through the back key.
		super.onBackPressed();
		
		if(mp.isPlaying()){
        	mp.stop();
        }
        
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        
        bt.close();
        Toast.makeText(Coherence.this, 
                getString(R.string.disconnected),
                Toast.LENGTH_SHORT).show();
        
        finish();
        System.exit(0);
	}
    
	
	/**
	 * Empty; every button registers its own listener.
	 */
	public void onClick(View v) {
    }
	
	
	/**
	 * Parses a heart-rate message and updates the coherence index,
	 * its gauge and the session coherence score.
	 * @param str the received message
	 */
	public void setTextLogView(final String str){
				
				// Messages of 13 characters or fewer are ignored; longer ones need six
				// '/'-separated fields, the first five integers, otherwise parsing throws.
				if (str.length() > 13){
					double temp_incr_IC=0;
					// Keeps the previous mean RR for comparison before computing the new one.
					ts_mean_RR[1]=ts_mean_RR[0];//history shift
					ts_mean_RR[0]=0;//new one begin empty
					// Fields 0 to 4 are time stamps, field 5 is the heart rate shown as received.
					ts_zephyr = str.trim().split("/");
					
					
					//Display messages
					logHR.setText(ts_zephyr[5]);

					// The time stamps wrap at 65536.
					int cmp_upper_bound=65536;

					
					//Zephyr time stamp translation from string to int 
					for (int x=0;x<5;x++){
						//string to int
						ts_zephyr_int[x]=Integer.parseInt(ts_zephyr[x]);
						

						//computing difference between each TS
						if (x>0){
							
							// A wrapped pair adds 65536: 100 after 65400 gives 100+65536-65400 =
							// 236; equal stamps give 65536.
							if(ts_zephyr_int[x-1]>ts_zephyr_int[x])
								ts_RR[x-1] = ts_zephyr_int[x-1]-ts_zephyr_int[x];						
							else ts_RR[x-1] = (ts_zephyr_int[x-1]+cmp_upper_bound-ts_zephyr_int[x]);

							// Sums the four intervals between the five stamps.
							ts_mean_RR[0]=ts_mean_RR[0]+ts_RR[x-1];//Cumul						
						}											
					}


					// Mean of four intervals, e.g. 800+820+790+810 = 3220, /4 = 805 ms.
					ts_mean_RR[0]/=4;

					// A mean RR equal to or above the previous one counts as an expiration beat;
					// the first message compares against 0, so it always counts as expiration.
					if (ts_mean_RR[0]>=ts_mean_RR[1]){//expi
						expi++;
						// On the switch to expiration, the finished inspiration lasts beats ×
						// current mean RR / 1000, e.g. 4 × 1000 ms = 4 s.
						if(inspi != 0){//pour l'indice de coherence : expi et inspi a tjr le meme nombre d elements
							int inspiOld=inspi;
							inspi=0;
							inspiOldSmoothed=(inspiOld*ts_mean_RR[0])/1000;//expi in millieme of second, passing to seconds
						}
					}
					else{//inspi
						inspi++;
						// The same conversion for a finished expiration, e.g. 5 × 1000 ms = 5 s.
						if(expi != 0){//pour l'indice de coherence : expi et inspi a tjr le meme nombre d elements
							int expiOld=expi;
							expi=0;
							expiOldSmoothed=(expiOld*ts_mean_RR[0])/1000;
						}
					}

					//Le seul delta se pose en seconde : delta seconde debut expi*durée expi - delat seconde fin expi (on passe donc par les secondes puisque RR (moyen) en millieme de seconde)
					double delta_expi = abs(ref_expi-expiOldSmoothed);
					// Both deltas are non-negative, so each half scores at most 50.
					double delta_inspi = abs(ref_inspi-inspiOldSmoothed);

					//%coherence formule-- d'ou le SG
					//PdP moins la différence par PdP , ramené en %
					//c'est un truc du genre P = 50 - (25*d/E) sachant que ca doit pas etre négatif
					//en SG P = -25*d/E +50

					double percent_coherence_inspi = (-25)*(delta_inspi/ref_inspi)+50;	
					// Each half gives 50 − 25·d/ref, e.g. ref 4 s, measured 3 s: 50 − 6.25 =
					// 43.75; with a matching expiration the sum is 93.75 of 100.
					double percent_coherence_expi = (-25)*(delta_expi/ref_expi)+50;	

					//Le %de coherence est la somme des%

					double percent_coherence =percent_coherence_inspi + percent_coherence_expi;

					// Cells 1 to 8 shift left and the new value goes into cell 8; a sum of 0 or
					// below repeats the previous cell.
					int nb_percent_coherence_meaned=9;
					//To avoid loss of datas
					// shift of one value to the left

					System.arraycopy(array_percent_coherence, 1, array_percent_coherence, 0, 8);
					//add the new percent coherence to the last cell
					if (percent_coherence>0)
						array_percent_coherence[8] = percent_coherence;
					else array_percent_coherence[8] = array_percent_coherence[7];
					//increment the counter
					cmpIndiceCOherence++;
					cmpFastIndiceCOherence++;

					// now displaying


					for (int x=0;x<nb_percent_coherence_meaned;x++){								
							// Cells start at 0, so early means are low: a first value of 90
							// averages to 10.
							temp_incr_IC+=array_percent_coherence[x];
					}

					// Window of 9 values.
					temp_incr_IC=temp_incr_IC/nb_percent_coherence_meaned;	
					
					

					//log display indice coherence
					
						
					displayedOne=temp_incr_IC + "";
						// Cuts to four characters without rounding: 93.75 shows as "93.7", 100.0
						// as "100.".
						if(displayedOne.length() > 4) displayedOne=displayedOne.substring(0,4);
						logIC.setText(displayedOne);
						
						gaugeIC.setTargetValue((float)temp_incr_IC);
						
					// Every accepted message appends one index to the session list.
					indices_coherence.add(temp_incr_IC);
						
					
					
					//compute score coherence
					Iterator<Double> sessionIt = indices_coherence.iterator();
					// The score is the mean of the list before trimming, so it can cover
					// timerCoherence + 1 entries.
					score_coherence=0;//reset score
					while(sessionIt.hasNext()){
	            		score_coherence+=sessionIt.next();	            		
	            	}
	            	score_coherence=score_coherence/indices_coherence.size();
	            	// Keeps the stored indices near timerCoherence = 100.
	            	if(indices_coherence.size()>timerCoherence){//remove the older one if too much
	            		int cmpDel=indices_coherence.size()-timerCoherence;
	            		for(int x=0;x<cmpDel;x++){
	            			indices_coherence.remove(x);
	            		}
	            	}
					
					//we display status and coherence each calling timerCoherence times
					if(cmpIndiceCOherence%timerCoherence==0){
				    	// Runs every 100 messages; at message 100 the counter is not yet above
				    	// 100, so that call only shows the not-enough toast and the first score
				    	// appears at message 200.
				    	getScoreCoherence(1);
					}
					
				}//fin computation		
		
	}

	
	/**
	 * display the inspi/expi in the status zone
	 **/
	public void updateInspiExpi(){

    	// Shows the reference lengths and the number of stored indices.
    	logStatus.setText(getString(R.string.statusBeginning)+" "+ref_inspi+"s/"+ref_expi+"s "+ getString(R.string.statusMiddle) + " " + indices_coherence.size() + " " + getString(R.string.statusEnd));
	}
	
	/**
	 * display after beined the status zone (inspi/expi and # coherence calculated)
	 * and a toast if not enough values
	 */
	public void updateStatus(){
		// The toast branch is reached only while isBaseTimerOver is false.
		if(isBaseTimerOver) logStatus.setText(getString(R.string.statusBeginning)+" "+ref_inspi+"s/"+ref_expi+"s "+ getString(R.string.statusMiddle) + " " + indices_coherence.size() + " " + getString(R.string.statusEnd));
		else{
			Toast.makeText(Coherence.this, 
	    			getString(R.string.notEnoughDatas1)+" "+timerCoherence+" "+ getString(R.string.notEnoughDatas2)+" ("+cmpIndiceCOherence +")",
	                Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Same status text as updateStatus, without any toast.
	 */
	public void updateStatus2(){
		if(isBaseTimerOver) logStatus.setText(getString(R.string.statusBeginning)+" "+ref_inspi+"s/"+ref_expi+"s "+ getString(R.string.statusMiddle) + " " + indices_coherence.size() + " " + getString(R.string.statusEnd));
		
	}
	
	/**
	 * update the gauge seinsor with the session coherence score,
	 * or show a toast if not enough values were computed yet
	 * @param SourceCall 1 for the periodic update, otherwise a refresh request
	 */
	public void getScoreCoherence(int SourceCall){
		//if it is possible
		if(cmpIndiceCOherence>timerCoherence)
			isBaseTimerOver=true;
		
		// Shows the score only after more than timerCoherence indices were counted.
		if(isBaseTimerOver){
			
			displayedOne=score_coherence + "";
			if(displayedOne.length() > 4) displayedOne=displayedOne.substring(0,4);
			logSC.setText(displayedOne);
			
			//gauge seinsor
	    	gaugeSC.setTargetValue((float)score_coherence);
	    	
	    	
	    	// Source 1 is the periodic call from setTextLogView.
	    	if(SourceCall==1)
	    		updateStatus();
	    	else 
	    		updateStatus2();
	    	
		}
		else{
			Toast.makeText(Coherence.this, 
	    			getString(R.string.notEnoughDatas1)+" "+getTimerCoherence()+" "+ getString(R.string.notEnoughDatas2),
	                Toast.LENGTH_SHORT).show();
		}
		
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_coherence, menu);
        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Selecting a header changes its title, so titles are reset each time the menu opens.
		MenuItem inspiSuperItem=menu.findItem(R.id.inspi);
		MenuItem expiSuperItem=menu.findItem(R.id.expi);

		inspiSuperItem.setTitle(getString(R.string.inspi));
		expiSuperItem.setTitle(getString(R.string.expi));
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	switch (item.getItemId()) {
    	// Stops and releases the player only while it is playing, restores the saved volume, then
    	// ends the process, so the next case is never reached.
    	case R.id.quit:
    		try{	
    			if(mp.isPlaying()){
	            	mp.stop();
	            	mp.release();
	            	mp=null;
	            }
    		}
		    catch (Exception ex){
	    		ex.printStackTrace();
	    		
	    		Toast.makeText(Coherence.this, 
	    				getString(R.string.audioIssue),
	    				Toast.LENGTH_SHORT).show();
	    	}
		
    		
    		//To restore the previous volume in order to give back the controls to person
			mAudioManager.setStreamVolume(
					AudioManager.STREAM_MUSIC,
					originalVolume,
					0);      
    		finish();
    		onDestroy();
    		System.exit(0);//close
    	case R.id.inspi:
    		// Shows the length prompt as the header title.
    		item.setTitle(getString(R.string.inspi_length));
    		break;
    	case R.id.inspi3:
    		// A new reference is used from the next message on.
    		ref_inspi=3;
    		updateInspiExpi();
    		break;
    	case R.id.inspi4:
    		ref_inspi=4;
    		updateInspiExpi();
    		break;
    	case R.id.inspi5:
    		ref_inspi=5;
    		updateInspiExpi();
    		break;
    	case R.id.inspi6:
    		ref_inspi=6;
    		updateInspiExpi();
    		break;
    	case R.id.inspi7:
    		ref_inspi=7;
    		updateInspiExpi();
    		break;
    	case R.id.inspi8:
    		ref_inspi=8;
    		updateInspiExpi();
    		break;
    	case R.id.inspi9:
    		ref_inspi=9;
    		updateInspiExpi();
    		break;
    	case R.id.inspi10:
    		ref_inspi=10;
    		updateInspiExpi();
    		break;
    	case R.id.expi:
    		item.setTitle(getString(R.string.expi_length));
    		break;
    	case R.id.expi3:
    		ref_expi=3;
    		updateInspiExpi();
    		break;
    	case R.id.expi4:
    		ref_expi=4;
    		updateInspiExpi();
    		break;
    	case R.id.expi5:
    		ref_expi=5;
    		updateInspiExpi();
    		break;
    	case R.id.expi6:
    		ref_expi=6;
    		updateInspiExpi();
    		break;
    	case R.id.expi7:
    		ref_expi=7;
    		updateInspiExpi();
    		break;
    	case R.id.expi8:
    		ref_expi=8;
    		updateInspiExpi();
    		break;
    	case R.id.expi9:
    		ref_expi=9;
    		updateInspiExpi();
    		break;
    	case R.id.expi10:
    		ref_expi=10;
    		updateInspiExpi();
    		break;
    	case R.id.help:
    		 CopyReadAssets();
    		break;
    	case R.id.cgu:
    		CopyReadAssetsCGU();
    		break;
    	default:
    		result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }
	
	//for Toast message
	public void sendToastMEssage(final String message){
    	Toast.makeText(this, 
    			message,
    			Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * @param a for the value to modify
	 * @return the absolute of a, absolute is employed to convert inspi and expi in abolute value
     */
	public static double abs(double a) 
    { 
        // For a = 0.0 or −0.0 the result is 0.0, so deltas are never negative.
        return ((a<=0.0D) ?0.0D-a : a); 
    } 
	
	//Wakelock to avoir the processor to sleep
	@Override
	protected void onStart() {
		super.onStart();
		// Wake locks count acquisitions by default; each acquire in onStart and onResume is
		// matched by a release in onStop and onPause.
		wakeLock.acquire();   
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();  
	}

	@Override
	protected void onStop() {
		super.onStop();
		wakeLock.release();    
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release(); 
	}
	
	  /**
	   * Copies the manual PDF from assets into the app files folder and asks a viewer to open it.
	   */
	  private void CopyReadAssets()
	    {
	        AssetManager assetManager = getAssets();
	        
	        InputStream in = null;
	        
	        OutputStream out = null;
	        
	        File file=null;
	        
	        
	        //pdf
	        file = new File(getFilesDir(), this.getString(R.string.manualPDFFile));
	        
	        try
	        {
	            in = assetManager.open(this.getString(R.string.manualPDFFile));
	            
	            out = openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
	            
	            copyFile(in, out);
	            
	            in.close();
	            
	            in = null;
	            
	            out.flush();
	            
	            out.close();
	            
	            out = null;
	            
	            
	        } catch(Exception e)
	        {
	            Log.e("tag", e.getMessage());
	            
	            try{
	            	if(in != null) in.close();
	            	if(out != null) out.close();
	            } catch(IOException closing){}
	        }
	        
	        
	        // The viewer is started even if the copy failed.
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        
	        intent.setDataAndType(Uri.parse("file://" + getFilesDir() + "/"+this.getString(R.string.manualPDFFile)), "application/pdf");
	        
	        startActivity(intent);
	        
	    }
	  
	  /**
	   * Same as CopyReadAssets for the terms PDF.
	   */
	  private void CopyReadAssetsCGU()
	    {
	        AssetManager assetManager = getAssets();
	        
	        InputStream in = null;
	        
	        OutputStream out = null;
	        
	        File file=null;
	        
	        
	        //pdf
	        file = new File(getFilesDir(), this.getString(R.string.coherence_serenity_cgu_pdp));
	        
	        try
	        {
	            in = assetManager.open(this.getString(R.string.coherence_serenity_cgu_pdp));
	            
	            out = openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
	            
	            copyFile(in, out);
	            
	            in.close();
	            
	            in = null;
	            
	            out.flush();
	            
	            out.close();
	            
	            out = null;
	            
	            
	        } catch(Exception e)
	        {
	            Log.e("tag", e.getMessage());
	            
	            try{
	            	if(in != null) in.close();
	            	if(out != null) out.close();
	            } catch(IOException closing){}
	        }
	        
	        
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        
	        intent.setDataAndType(Uri.parse("file://" + getFilesDir() + "/"+this.getString(R.string.coherence_serenity_cgu_pdp)), "application/pdf");
	        
	        startActivity(intent);
	        
	    }
	  
	  /**
	   * Copies in 1 KB chunks until end of stream; the caller closes both streams.
	   */
	  private void copyFile(InputStream in, OutputStream out) throws IOException
	    {
	        byte[] buffer = new byte[1024];
	        
	        int read;
	        
	        while((read = in.read(buffer)) != -1)
	        {
	            out.write(buffer, 0, read);
	        }
	    }

	public int getTimerCoherence() {
		return timerCoherence;
	}
	
}
