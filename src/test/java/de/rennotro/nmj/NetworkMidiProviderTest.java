/*
 * Drives the provider only through MidiSystem, with Peer standing in for a remote session on
 * loopback and the channels taken from provider.properties. Channel 0 is opened by the provider at
 * startup, and channel 1 invites it. Channel 2 is output-only, channel 3 is input-only and channel
 * 4 waits to be invited. The devices are shared by all tests, so each test that opens a device
 * closes it again, and closeAll closes whatever is still open.
 */
package de.rennotro.nmj;

import static de.rennotro.nmj.Peer.bytes;
import static de.rennotro.nmj.Peer.device;
import static org.junit.Assert.*;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * The provider used through Java Sound, and the wire rules it rests on, with a plain
 * DatagramSocket as the peer.
 */
public class NetworkMidiProviderTest {
	static {
		// This must run before the first Java Sound lookup, because NMJConfig reads its settings
		// only once, when its class is loaded.
		System.setProperty("networkmidi.config", "src/test/resources/provider.properties");
	}

	static final byte[] NOTE = bytes(0x90, 60, 100);

	@AfterClass
	public static void closeAll() throws Exception {
		for(int ch = 0; ch < 5; ch++) device(ch).close();
	}

	/**
	 * Checks both the exception type and that its message contains the given text.
	 */
	static void fails(ThrowingRunnable call, String message) {
		assertTrue(assertThrows(MidiUnavailableException.class, call).getMessage().contains(message));
	}

	@Test
	public void offersOneDevicePerChannel() throws Exception {
		// Channel 0 has a name in the settings, and channel 4 falls back to the default name,
		// numbered from 1.
		assertEquals("Waiting", Peer.infos().get(0).getName());
		assertEquals("Network MIDI ch.5", Peer.infos().get(4).getName());
		assertEquals(5, Peer.infos().size());
		assertTrue(device(4) instanceof NetworkMidiDevice);
	}

	@Test
	public void startsWaitingChannelsWithTheFlag() throws Exception {
		assertTrue(device(0).isOpen());
		assertFalse(device(1).isOpen());
	}

	@Test
	public void invitingChannelJoinsItsHostAndMidiFlowsBothWays() throws Exception {
		MidiDevice host = device(0), guest = device(1);
		guest.open();
		Peer.Inbox atHost = new Peer.Inbox(), atGuest = new Peer.Inbox();
		host.getTransmitter().setReceiver(atHost);
		guest.getTransmitter().setReceiver(atGuest);
		// the invitation runs on while open() returns: send until the host has the guest
		for(int i = 0; i < 50 && atHost.messages.isEmpty(); i++) {
			guest.getReceiver().send(new ShortMessage(0x90, 60, 100), -1);
			Thread.sleep(100);
		}
		assertArrayEquals(NOTE, atHost.next());
		host.getReceiver().send(new ShortMessage(0x80, 60, 0), -1);
		assertArrayEquals(bytes(0x80, 60, 0), atGuest.next());
		guest.close();
	}

	@Test
	public void waitingChannelAnswersInvitationAndClock() throws Exception {
		MidiDevice device = device(4);
		device.open();
		try(Peer peer = new Peer(16000)) {
			peer.send(peer.control, 15012, Peer.command("IN", 0x01020304));
			byte[] ok = peer.receive(peer.control);
			assertArrayEquals(bytes(0xFF, 0xFF, 'O', 'K', 0, 0, 0, 2, 1, 2, 3, 4), Arrays.copyOf(ok, 12));
			assertEquals("Network MIDI ch.5\0", new String(ok, 16, ok.length - 16, "UTF-8"));
			assertEquals('O', peer.join(15012)[2]);
			// This is a CK with count 0, SSRC 99 and the timestamp 42 at byte 12. The answer must
			// have count 1, keep 42 at byte 12 and add its own time at byte 20 (12 + 8·1).
			peer.send(peer.data, 15013, ByteBuffer.allocate(36).putShort((short)-1).put("CK".getBytes()).putInt(99).putInt(0).putLong(42).array());
			ByteBuffer ck = ByteBuffer.wrap(peer.receive(peer.data));
			assertEquals(36, ck.limit());
			assertEquals(1, ck.get(8));
			assertEquals(42, ck.getLong(12));
			assertTrue(ck.getLong(20) > 0);
			// the peer has joined
			device.getReceiver().send(new ShortMessage(0x90, 60, 100), -1);
			// Byte 12 is the one-byte length 3, followed by the three note bytes.
			assertArrayEquals(bytes(3, 0x90, 60, 100), Arrays.copyOfRange(peer.receive(peer.data), 12, 16));
		}
		device.close();
	}

	@Test
	public void receiverSendsToEveryPeerOfAnOutputOnlyChannel() throws Exception {
		MidiDevice device = device(2);
		device.open();
		// At 17 bytes, over 15, this SysEx forces the two-byte length with flag B, so the payload
		// starts at byte 14.
		byte[] sysex = bytes(0xF0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0xF7);
		try(Peer a = new Peer(16010); Peer b = new Peer(16020)) {
			a.join(15008);
			b.join(15008);
			device.getReceiver().send(new ShortMessage(0x90, 60, 100), -1);
			device.getReceiver().send(new SysexMessage(sysex, 17), -1);
			for(Peer peer : new Peer[] { a, b }) {
				ByteBuffer note = ByteBuffer.wrap(peer.receive(peer.data));
				assertEquals(0x8061, note.getShort(0) & 0xFFFF);
				assertArrayEquals(bytes(3, 0x90, 60, 100), Arrays.copyOfRange(note.array(), 12, 16));
				ByteBuffer sysexPacket = ByteBuffer.wrap(peer.receive(peer.data));
				// Each message sent uses the next sequence number, so the SysEx packet's number is
				// one above the note's.
				assertEquals(note.getShort(2) + 1, sysexPacket.getShort(2));
				assertEquals(0x8000 | 17, sysexPacket.getShort(12) & 0xFFFF);
				assertArrayEquals(sysex, Arrays.copyOfRange(sysexPacket.array(), 14, sysexPacket.limit()));
			}
		}
		device.close();
	}

	@Test
	public void everyTransmitterGetsMidiFromPeersStampedInDeviceTime() throws Exception {
		MidiDevice device = device(3);
		device.open();
		// a transmitter with no receiver drops the messages: the others still get them
		device.getTransmitter();
		Peer.Inbox inbox = new Peer.Inbox();
		device.getTransmitter().setReceiver(inbox);
		try(Peer peer = new Peer(16030)) {
			peer.join(15010);
			peer.midi(15010, 3, 0x90, 60, 100);
			assertArrayEquals(NOTE, inbox.next());
			// Arriving MIDI is stamped with the device clock, so the stamp cannot exceed the
			// device's current position.
			assertTrue(inbox.stamp >= 0 && inbox.stamp <= device.getMicrosecondPosition());
			peer.midi(15010, 3, 0x80, 60, 0);
			assertArrayEquals(bytes(0x80, 60, 0), inbox.next());
		}
		device.close();
	}

	@Test
	public void midiListRules() throws Exception {
		Peer.Inbox inbox = new Peer.Inbox();
		device(0).getTransmitter().setReceiver(inbox);
		try(Peer peer = new Peer(16040)) {
			peer.join(15004);
			// B, J and Z set, a 12-bit length of 18: a delta time before the first command, running
			// status past a clock, a two-byte delta time, SysEx, then a journal to skip
			peer.midi(15004, 0xE0, 18, 0, 0x90, 60, 100, 0, 0xF8, 0, 62, 101, 0x81, 0, 0xC0, 5, 0, 0xF0, 1, 2, 0xF7, 0x90, 61, 0x7F);
			// Z clear: no delta time before the first command
			peer.midi(15004, 3, 0x80, 60, 0);
			for(byte[] message : new byte[][] { NOTE, bytes(0xF8), bytes(0x90, 62, 101), bytes(0xC0, 5), bytes(0xF0, 1, 2, 0xF7), bytes(0x80, 60, 0) })
				assertArrayEquals(message, inbox.next());
		}
	}

	@Test
	public void ioSettingDecidesReceiverAndTransmitter() throws Exception {
		MidiDevice input = device(3), output = device(2);
		// The input-only channel has no Receiver even when open, and the output-only channel never
		// has a Transmitter.
		fails(input::getTransmitter, "device not opened");
		fails(input::getReceiver, "no Receiver available");
		fails(output::getTransmitter, "no Transmitter available");
		input.open();
		input.getTransmitter();
		fails(input::getReceiver, "no Receiver available");
		input.close();
	}

	@Test
	public void busyPortFailsOpen() throws Exception {
		try(DatagramSocket busy = new DatagramSocket(15011, Peer.LOCAL)) {
			// Binding the data port fails after the control port was bound, so that control port
			// must have been released.
			fails(device(3)::open, "port is in use");
			// the control port is free again
			new DatagramSocket(15010, Peer.LOCAL).close();
		}
		// an output-only channel fails and stays closed
		try(DatagramSocket busy = new DatagramSocket(15008, Peer.LOCAL)) {
			fails(device(2)::open, "BindException");
			assertFalse(device(2).isOpen());
		}
	}

	@Test
	public void closeSaysByeAndFreesPorts() throws Exception {
		MidiDevice device = device(4);
		device.open();
		try(Peer peer = new Peer(16050)) {
			peer.join(15012);
			// BY goes to the peer's control port, one below the data port it joined from.
			device.close();
			assertArrayEquals(bytes(0xFF, 0xFF, 'B', 'Y'), Arrays.copyOf(peer.receive(peer.control), 4));
		}
		// The ports are free right after close, because close waits for both listener threads to
		// leave.
		new DatagramSocket(15012, Peer.LOCAL).close();
		new DatagramSocket(15013, Peer.LOCAL).close();
		// closing the last Transmitter of an input-only channel ends its session
		MidiDevice input = device(3);
		input.open();
		// Closing the only Transmitter of an input-only channel closes the device and frees port
		// 15010.
		input.getTransmitter().close();
		assertFalse(input.isOpen());
		new DatagramSocket(15010, Peer.LOCAL).close();
	}
}
