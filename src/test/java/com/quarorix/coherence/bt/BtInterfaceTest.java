/*
 * Robolectric tests of the reader in BtInterface. The step before each test connects the shared
 * BtManager to a belt, routes toasts and messages into one list, then clears the connection toast,
 * so each test sees only what its own bytes produce.
 */
package com.quarorix.coherence.bt;

import static org.junit.Assert.assertEquals;

import com.quarorix.coherence.HxmBelt;
import com.quarorix.coherence.R;
import com.quarorix.coherence.StartSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BtInterfaceTest {
	private final List<String> received=new ArrayList<>();
	private HxmBelt belt;
	private BtManager manager;

	@Before
	public void connect() throws IOException{
		belt=new HxmBelt("HxM 1");
		manager=BtManager.getDefaultManager(RuntimeEnvironment.getApplication());
		manager.setUsedGui(new com.quarorix.coherence.BtInterface(){
			@Override
			public void sendToastMEssage(String str){
				received.add(str);
			}

			@Override
			public void setTextLogView(String str){
				received.add(str);
			}
		});
		manager.getBt().retrievePairedDevice("HxM 1");
		manager.getBt().connect();
		StartSession.runPosted();
		received.clear();
	}

	@Test
	public void packetsAreFoundAfterNoiseAndDecodedLittleEndian() throws IOException{
		// Noise, then a false start whose length is not the HxM one.
		belt.socketInput().write(new byte[]{7, 0x02, 0x02, 0x26, 54, 0x03});
		// Traced through read: 7 is skipped, 0x02 after 0x02 is not the id, then 0x02 and 0x26
		// match but the length 54 is not 55, so nothing is sent and the belt's STX starts the next
		// packet.
		belt.beat(700);
		StartSession.runPosted();
		belt.beat(800);
		StartSession.runPosted();
		// Beat 700 gives round(60000/700)=86; beat 800 makes the newest stamp 1500, sent low byte
		// 0xDC first, then 0x05.
		assertEquals(Arrays.asList("700/0/0/0/0/86", "1500/700/0/0/0/75"), received);
	}

	@Test
	public void theEndOfTheStreamDisconnects() throws IOException{
		// Ending the stream makes the reader's read throw while its link is current and the status
		// is 1, giving status 0 and one toast.
		belt.socketInput().close();
		StartSession.runPosted();
		assertEquals(0, manager.getBtConnexionStatus());
		assertEquals(Arrays.asList(RuntimeEnvironment.getApplication().getString(R.string.disconnected)), received);
	}
}
