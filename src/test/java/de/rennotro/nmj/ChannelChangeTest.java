package de.rennotro.nmj;

import static de.rennotro.nmj.Peer.bytes;
import static de.rennotro.nmj.Peer.device;
import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Channels added and removed while the provider runs, and the busy port raised by flag 0x100.
 */
public class ChannelChangeTest {
	static final DatagramSocket busy;
	static {
		System.setProperty("networkmidi.config", "src/test/resources/channels.properties");
		// channel 2's data port is busy when the provider starts it
		try {
			busy = new DatagramSocket(15209, Peer.LOCAL);
		} catch(SocketException e) {
			throw new IllegalStateException(e);
		}
	}

	@AfterClass
	public static void closeAll() throws Exception {
		busy.close();
		for(int ch = 0; ch < Peer.infos().size(); ch++) device(ch).close();
	}

	@Test
	public void busyPortIsRaisedWithTheFlag() throws Exception {
		try(Peer peer = new Peer(16100)) {
			assertEquals('O', peer.join(15308)[2]);
		}
	}

	@Test
	public void addedChannelIsOfferedNotOpened() throws Exception {
		int nChan = Peer.infos().size();
		NMJConfig.addChannel();
		assertEquals(nChan + 1, Peer.infos().size());
		assertEquals("Network MIDI ch." + (nChan + 1), Peer.infos().get(nChan).getName());
		assertFalse(device(nChan).isOpen());
	}

	@Test
	public void removingAChannelKeepsTheOpenSessionsAbove() throws Exception {
		MidiDevice old = device(1);
		old.open();
		Peer.Inbox oldInbox = new Peer.Inbox(), inbox = new Peer.Inbox();
		Transmitter oldTransmitter = old.getTransmitter();
		oldTransmitter.setReceiver(oldInbox);
		Receiver oldReceiver = old.getReceiver();
		try(Peer peer = new Peer(16110)) {
			peer.join(15206);
			NMJConfig.removeChannel(0);
			assertEquals("Network MIDI ch.1", Peer.infos().get(0).getName());
			MidiDevice moved = device(0);
			assertTrue(moved.isOpen());
			moved.getTransmitter().setReceiver(inbox);
			peer.midi(15206, 3, 0x90, 60, 100);
			assertArrayEquals(bytes(0x90, 60, 100), oldInbox.next());
			// stamped in microseconds since the channel was opened
			assertTrue(oldInbox.stamp > 0 && oldInbox.stamp < 60000000);
			assertArrayEquals(bytes(0x90, 60, 100), inbox.next());
			oldReceiver.send(new ShortMessage(0x80, 60, 0), -1);
			assertArrayEquals(bytes(3, 0x80, 60, 0), Arrays.copyOfRange(peer.receive(peer.data), 12, 16));
			// they belong to the moved device now
			oldTransmitter.close();
			oldReceiver.close();
			assertEquals(1, moved.getTransmitters().size());
			assertEquals(0, moved.getReceivers().size());
			moved.getReceiver().send(new ShortMessage(0x80, 61, 0), -1);
			assertArrayEquals(bytes(3, 0x80, 61, 0), Arrays.copyOfRange(peer.receive(peer.data), 12, 16));
			// the channel opened at the start, with no Transmitter yet, hands on its session too
			assertTrue(device(1).isOpen());
			device(1).getTransmitter();
			moved.close();
		}
	}
}
