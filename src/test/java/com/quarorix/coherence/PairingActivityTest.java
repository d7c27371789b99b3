/*
 * Robolectric tests of the pairing screen: the picker of bonded belts, connecting to the chosen
 * one, the alert on a failed connection, continue and back. assertExits, also used by
 * CoherenceTest, lets a test run code that ends the app with System.exit(0) by trapping the exit
 * in a security manager, so the test JVM keeps running.
 */
package com.quarorix.coherence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import com.quarorix.coherence.bt.BtManager;

import java.io.IOException;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest {
	/**
	 * Thrown from checkExit to stop System.exit; as its own type it is the only error caught as
	 * the expected end, while assertion failures pass through.
	 */
	private static class Exit extends SecurityException {
	}

	/**
	 * Runs action, which must end in System.exit(0); the exit is trapped.
	 */
	static void assertExits(Runnable action){
		System.setSecurityManager(new SecurityManager(){
			// Allowing every permission also lets the finally block remove this manager again.
			@Override
			public void checkPermission(Permission permission){
			}

			@Override
			public void checkExit(int status){
				// A non-zero status fails here with an assertion error, which is not an Exit and
				// so fails the test.
				assertEquals(0, status);
				throw new Exit();
			}
		});
		try{
			action.run();
			// Reached only when the action returns without calling System.exit.
			fail("the app did not end");
		}
		catch(Exit expected){
		}
		finally{
			System.setSecurityManager(null);
		}
	}

	private static PairingActivity pickBelt(){
		PairingActivity pairing=Robolectric.buildActivity(PairingActivity.class).setup().get();
		// Item 0 is the first bonded device in the picker; each test here registers at most one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return pairing;
	}

	@Test
	public void pickerListsThePairedBeltsAndNoneWithoutBelts(){
		PairingActivity pairing=Robolectric.buildActivity(PairingActivity.class).setup().get();
		// With no bonded belt no picker opens and continue is shown at once.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(pairing.findViewById(R.id.buttoncontinuer).isShown());

		new HxmBelt("HxM 1");
		Robolectric.buildActivity(PairingActivity.class).setup();
		ShadowAlertDialog picker=shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(pairing.getString(R.string.pickDevice), picker.getTitle());
		assertArrayEquals(new CharSequence[]{"HxM 1"}, picker.getItems());
	}

	@Test
	public void choosingTheBeltConnects(){
		new HxmBelt("HxM 1");
		PairingActivity pairing=pickBelt();
		Dialog wait=ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		StartSession.runPosted();
		assertEquals("Connected to HxM 1", ShadowToast.getTextOfLatestToast());
		assertFalse(wait.isShowing());
		assertEquals("Connected to HxM 1\nPress to continue", ((Button) pairing.findViewById(R.id.buttoncontinuer)).getText().toString());
	}

	@Test
	public void failedConnectionShowsTheAlertWhoseOkEndsTheApp() throws IOException{
		// The device hands the app this same socket, so closing it first makes the app's connect
		// fail.
		new HxmBelt("HxM 1").socket().close();
		PairingActivity pairing=pickBelt();
		final AlertDialog alert=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pairing.getString(R.string.sorry), shadowOf(alert).getTitle());
		assertEquals(pairing.getString(R.string.noBelt), shadowOf(alert).getMessage());
		assertExits(() -> {
			// The looper runs inside the trapped action, so whatever the click posts also runs
			// while the exit is still trapped.
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		});
	}

	@Test
	public void continueOpensTheSessionScreen(){
		PairingActivity pairing=Robolectric.buildActivity(PairingActivity.class).setup().get();
		pairing.findViewById(R.id.buttoncontinuer).performClick();
		assertEquals(Coherence.class.getName(), shadowOf(pairing).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pairing.isFinishing());
	}

	@Test
	public void backClosesTheLinkAndEndsTheApp(){
		new HxmBelt("HxM 1");
		PairingActivity pairing=pickBelt();
		BtManager manager=BtManager.getDefaultManager(pairing);
		// The status is already 1 right after the pick, before any posted work runs.
		assertEquals(1, manager.getBtConnexionStatus());
		assertExits(pairing::onBackPressed);
		assertEquals(0, manager.getBtConnexionStatus());
	}
}
