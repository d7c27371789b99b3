/*
 * Robolectric tests of the session screen Coherence, each starting from a session opened through
 * the pairing screen with a belt named "HxM 1". Most tests feed the screen messages in the link's
 * "ts1/ts2/ts3/ts4/ts5/hr" form straight through setTextLogView, built by the beats helpers, then
 * read the views back with StartSession.text. The others drive the menu, the buttons, the media
 * player, the music volume and the wake lock.
 */
package com.quarorix.coherence;

import static com.quarorix.coherence.PairingActivityTest.assertExits;
import static com.quarorix.coherence.StartSession.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;

import com.quarorix.coherence.bt.BtManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoherenceTest {
	private HxmBelt belt;
	private Coherence coherence;

	@Before
	public void openSession(){
		// The list is static, so it is emptied before each test; indices kept from an earlier test
		// would otherwise change the index and score values asserted below.
		Coherence.indices_coherence.clear();
		belt=new HxmBelt("HxM 1");
		coherence=StartSession.openSession(belt, false);
	}

	/**
	 * Reads the private field mp by reflection, so the tests check the very player that the screen
	 * starts, stops and rewinds.
	 */
	private static MediaPlayer player(Coherence coherence) throws ReflectiveOperationException{
		java.lang.reflect.Field mp=Coherence.class.getDeclaredField("mp");
		mp.setAccessible(true);
		return (MediaPlayer) mp.get(coherence);
	}

	/**
	 * Messages of mean RR m: five stamps m ms apart, newest first, from offset.
	 */
	private void beats(int offset, int... means){
		// Each mean gives one message: offset 0 and m=1000 give 4000/3000/2000/1000/0/60, and the
		// modulo keeps stamps in the belt's 16-bit range, so offset 63000 with m=1000 makes the
		// newest stamp 67000%65536=1464.
		for(int m : means){
			coherence.setTextLogView((offset+4*m)%65536+"/"+(offset+3*m)%65536+"/"+(offset+2*m)%65536+"/"+(offset+m)%65536+"/"+offset+"/60");
		}
	}

	/**
	 * Three breaths of five expiration beats and three inspiration beats at 1 s a beat.
	 */
	private void breathe(int offset){
		// Each breath is eight messages, so three breaths send 24, all with heart rate 60.
		for(int x=0;x<3;x++) beats(offset, 1000, 1001, 1002, 1003, 1004, 1000, 999, 998);
	}

	private void messages(int count){
		// Every message repeats 4000/3000/2000/1000/0/60, so only the count of messages varies.
		for(int x=0;x<count;x++) beats(0, 1000);
	}

	private String notEnoughData(){
		// The toast text, with the 100 the screen asks for between its two parts.
		return coherence.getString(R.string.notEnoughDatas1)+" 100 "+coherence.getString(R.string.notEnoughDatas2);
	}

	@Test
	public void beltMessagesShowHeartRateAndIndex() throws IOException{
		// An 800 ms beat makes the belt report round(60000/800)=75, which the posted message
		// carries to logHR.
		belt.beat(800);
		StartSession.runPosted();
		assertEquals("75", text(coherence, R.id.logHR));
		// A first index of 50 over the nine-value window.
		assertEquals("5.55", text(coherence, R.id.logIC));
		coherence.setTextLogView("1/2/3/4/5/180");
		assertEquals("75", text(coherence, R.id.logHR));
	}

	@Test
	public void scoreIsRefreshedEveryHundredMessages(){
		messages(100);
		assertEquals(notEnoughData(), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(coherence, R.id.logSC));
		messages(100);
		assertEquals("50.0", text(coherence, R.id.logSC));
		assertEquals(coherence.getString(R.string.statusBeginning)+" 4.0s/5.0s "+coherence.getString(R.string.statusMiddle)+" 100 "
				+coherence.getString(R.string.statusEnd), text(coherence, R.id.logStatus));
	}

	@Test
	public void refreshShowsTheScoreOnlyAfterMoreThanHundredIndices(){
		// One hundred messages are not enough for a refresh and one more is, so the rule is more
		// than 100 indices, not at least 100.
		messages(100);
		coherence.findViewById(R.id.buttonRefresh).performClick();
		assertEquals(notEnoughData(), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(coherence, R.id.logSC));
		messages(1);
		coherence.findViewById(R.id.buttonRefresh).performClick();
		assertEquals("48.0", text(coherence, R.id.logSC));
	}

	@Test
	public void soundStartsTheTrackAtTheDefaultReferenceThenStopsAndRewindsIt() throws ReflectiveOperationException{
		MediaPlayer mp=player(coherence);
		// inspi10 is chosen before the sound starts, yet the status read after expi5 says 4.0s, so
		// starting the track puts the inspiration back at its default.
		shadowOf(coherence).clickMenuItem(R.id.inspi10);
		coherence.findViewById(R.id.buttonSound).performClick();
		assertTrue(mp.isPlaying());
		assertEquals(coherence.getString(R.string.play), ShadowToast.getTextOfLatestToast());
		shadowOf(coherence).clickMenuItem(R.id.expi5);
		assertTrue(text(coherence, R.id.logStatus).contains(" 4.0s/5.0s "));
		// Moving the position off 0 lets the later check show that stopping also rewinds the
		// track.
		shadowOf(mp).setCurrentPosition(1000);
		coherence.findViewById(R.id.buttonSound).performClick();
		// Runs whatever the click posted before the player is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mp.isPlaying());
		assertEquals(0, mp.getCurrentPosition());
		assertEquals(coherence.getString(R.string.stop), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void labOpensItsPageInABrowser(){
		coherence.findViewById(R.id.buttonQuarorix).performClick();
		Intent page=shadowOf(coherence).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("http://www.lab.example/spip.php?article18", page.getDataString());
	}

	@Test
	public void menuSetsTheReferenceLengths(){
		// Pairs n and 13-n go from 3/10 to 10/3; the item ids are looked up by the names inspiN
		// and expiN.
		for(int n=3;n<=10;n++){
			shadowOf(coherence).clickMenuItem(coherence.getResources().getIdentifier("inspi"+n, "id", coherence.getPackageName()));
			shadowOf(coherence).clickMenuItem(coherence.getResources().getIdentifier("expi"+(13-n), "id", coherence.getPackageName()));
			assertTrue(text(coherence, R.id.logStatus).contains(" "+n+".0s/"+(13-n)+".0s "));
		}
		// Selecting the parent items sets each title to its length string.
		RoboMenuItem inspi=new RoboMenuItem(R.id.inspi), expi=new RoboMenuItem(R.id.expi);
		coherence.onOptionsItemSelected(inspi);
		coherence.onOptionsItemSelected(expi);
		assertEquals(coherence.getString(R.string.inspi_length), inspi.getTitle());
		assertEquals(coherence.getString(R.string.expi_length), expi.getTitle());
		// Breathing 3 s in and 5 s out now matches the reference in full.
		shadowOf(coherence).clickMenuItem(R.id.inspi3);
		shadowOf(coherence).clickMenuItem(R.id.expi5);
		breathe(0);
		assertEquals("100.", text(coherence, R.id.logIC));
	}

	private void assertPdfOpened(int item, int name) throws IOException{
		// The item must copy the asset of that name byte for byte into the files directory and
		// open the copy by its file URI in a PDF viewer.
		shadowOf(coherence).clickMenuItem(item);
		File copy=new File(coherence.getFilesDir(), coherence.getString(name));
		try(InputStream asset=coherence.getAssets().open(coherence.getString(name))){
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		Intent viewer=shadowOf(coherence).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals("file://"+copy, viewer.getDataString());
	}

	@Test
	public void helpOpensTheManual() throws IOException{
		assertPdfOpened(R.id.help, R.string.manualPDFFile);
	}

	@Test
	public void termsOpenTheirPdf() throws IOException{
		assertPdfOpened(R.id.cgu, R.string.coherence_serenity_cgu_pdp);
	}

	@Test
	public void quitStopsTheTrackAndGivesBackTheVolume() throws ReflectiveOperationException{
		AudioManager audio=(AudioManager) coherence.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// A new screen is built after the volume is set to 3; creating it raises music to the
		// maximum, and quitting must give the 3 back.
		coherence=Robolectric.buildActivity(Coherence.class).setup().get();
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		MediaPlayer mp=player(coherence);
		coherence.findViewById(R.id.buttonSound).performClick();
		// From here the shadow treats calls that the player's state forbids as a device would,
		// instead of ignoring them.
		shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		assertExits(() -> shadowOf(coherence).clickMenuItem(R.id.quit));
		// State END shows that quitting released the player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void backAndDestructionStopTheTrackAndCloseTheLink() throws ReflectiveOperationException{
		AudioManager audio=(AudioManager) coherence.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// This screen is built on a controller so that its destruction can be driven too; the link
		// of the session opened before each test is still up, hence status 1.
		ActivityController<Coherence> controller=Robolectric.buildActivity(Coherence.class).setup();
		Coherence coherence=controller.get();
		MediaPlayer mp=player(coherence);
		coherence.findViewById(R.id.buttonSound).performClick();
		assertEquals(1, BtManager.getDefaultManager(coherence).getBtConnexionStatus());
		assertExits(coherence::onBackPressed);
		assertFalse(mp.isPlaying());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, BtManager.getDefaultManager(coherence).getBtConnexionStatus());
		assertEquals(coherence.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
		// The volume changes after back, yet destruction must still restore the 3 held at
		// creation, not this 7.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		assertExits(controller::destroy);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void cpuIsKeptAwakeWhileTheScreenRuns(){
		// The screen holds a wake lock under this tag while it runs.
		PowerManager.WakeLock lock=ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertEquals("allowDimScreen-noFullStandBy", shadowOf(lock).getTag());
	}

	@Test
	public void coherenceIndexFollowsTheFormulaAcrossTheStampWrap(){
		// Reference 4 s / 5 s, measured 3 s / 5 s: 50 - 25 x 1/4 + 50 = 93.75 over the window.
		breathe(0);
		// The view shows the index to four characters, so 93.75 reads 93.7.
		assertEquals("93.7", text(coherence, R.id.logIC));
		Coherence plain=coherence;
		// A fresh screen takes the moved stamps: from offset 63000 the newest stamps pass 65536,
		// as 63000+4x1004=67016 becomes 1480, and the index must equal the one without the wrap.
		coherence=Robolectric.buildActivity(Coherence.class).setup().get();
		// The same stamps moved to wrap at 65536.
		breathe(63000);
		assertEquals(text(plain, R.id.logIC), text(coherence, R.id.logIC));
	}
}
