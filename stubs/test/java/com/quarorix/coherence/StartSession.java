package com.quarorix.coherence;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app in its host, Robolectric, as the launcher would, with the stand-in belt HxmBelt:
 * the belt is chosen in the picker and continue pressed, then each beat-to-beat interval (ms, one
 * a line) of the file named by -Dbeats goes through the belt, and what the session screen shows
 * is printed. Not part of the normal test run:
 * mvn -q test -Dtest=StartSession -Dbeats=path/to/intervals.txt
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {
	private static int toastsShown=0;

	@Test
	public void start() throws IOException{
		File file=new File(System.getProperty("beats", ""));
		List<Integer> intervals=new ArrayList<>();
		if(file.isFile()){
			for(String line : Files.readAllLines(file.toPath())){
				if(!line.trim().isEmpty()) intervals.add(Integer.parseInt(line.trim()));
			}
		}
		if(intervals.isEmpty()){
			System.out.println("No intervals in '"+file+"': name a file of beat-to-beat intervals in ms, one a line, with -Dbeats=FILE");
			return;
		}
		HxmBelt belt=new HxmBelt("HxM belt");
		Coherence coherence=openSession(belt, true);
		for(int x=0;x<intervals.size();x++){
			belt.beat(intervals.get(x));
			runPosted();
			System.out.println("beat "+(x+1)+" ("+intervals.get(x)+" ms): heart rate "+text(coherence, R.id.logHR)
					+", coherence index "+text(coherence, R.id.logIC)+", session score "+text(coherence, R.id.logSC)
					+", status: "+text(coherence, R.id.logStatus));
			printToasts();
		}
	}

	/**
	 * The host's part up to the session screen: the launcher opens PairingActivity, the belt is
	 * chosen, continue is pressed and Coherence opens as the started intent asks.
	 */
	static Coherence openSession(HxmBelt belt, boolean print){
		PairingActivity pairing=Robolectric.buildActivity(PairingActivity.class).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		if(print) printToasts();
		runPosted();
		if(print) printToasts();
		pairing.findViewById(R.id.buttoncontinuer).performClick();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.quarorix.coherence/"+R.raw.biofeed_5min_4ins_5exp), new ShadowMediaPlayer.MediaInfo(300000, 0));
		return Robolectric.buildActivity(Coherence.class, shadowOf(pairing).getNextStartedActivity()).setup().get();
	}

	/**
	 * Waits up to 5 s for what the link posts to the main thread, then runs it.
	 */
	public static void runPosted(){
		ShadowLooper main=shadowOf(Looper.getMainLooper());
		long end=System.currentTimeMillis()+5000;
		while(main.isIdle() && System.currentTimeMillis()<end){
			try{
				Thread.sleep(1);
			}
			catch(InterruptedException e){
				break;
			}
		}
		main.idle();
	}

	static String text(Coherence coherence, int id){
		return ((TextView) coherence.findViewById(id)).getText().toString();
	}

	private static void printToasts(){
		if(ShadowToast.shownToastCount()>toastsShown) System.out.println("toast: "+ShadowToast.getTextOfLatestToast());
		toastsShown=ShadowToast.shownToastCount();
	}
}
