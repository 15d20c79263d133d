package de.rennotro.nmj;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;

/**
 * A session peer of two plain DatagramSockets on 127.0.0.1, and what the tests share.
 */
class Peer implements AutoCloseable {
	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	final DatagramSocket control, data;

	Peer(int port) throws IOException {
		control = new DatagramSocket(port, LOCAL);
		data = new DatagramSocket(port + 1, LOCAL);
		control.setSoTimeout(3000);
		data.setSoTimeout(3000);
	}

	/** IN, OK or BY with the given token */
	static byte[] command(String command, int token) {
		return ByteBuffer.allocate(21).putShort((short)-1).put(command.getBytes()).putInt(2).putInt(token).putInt(99).put("peer\0".getBytes()).array();
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for(int i = 0; i < b.length; i++) b[i] = (byte)values[i];
		return b;
	}

	void send(DatagramSocket socket, int port, byte[] packet) throws IOException {
		socket.send(new DatagramPacket(packet, packet.length, LOCAL, port));
	}

	byte[] receive(DatagramSocket socket) throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	/** Joins the session at the control port given; returns the OK of the data port. */
	byte[] join(int port) throws IOException {
		send(control, port, command("IN", 7));
		receive(control);
		send(data, port + 1, command("IN", 7));
		return receive(data);
	}

	/** Sends an RTP-MIDI packet with the given MIDI command section to the data port. */
	void midi(int port, int... section) throws IOException {
		send(data, port + 1, ByteBuffer.allocate(12 + section.length).put(bytes(0x80, 0x61, 0, 1, 0, 0, 0, 0, 0, 0, 0, 99)).put(bytes(section)).array());
	}

	public void close() {
		control.close();
		data.close();
	}

	/** The devices of the provider, as a Java Sound program finds them */
	static List<MidiDevice.Info> infos() {
		List<MidiDevice.Info> infos = new ArrayList<MidiDevice.Info>();
		for(MidiDevice.Info info : MidiSystem.getMidiDeviceInfo())
			if(info.getVendor().equals("rennotro")) infos.add(info);
		return infos;
	}

	static MidiDevice device(int ch) throws Exception {
		return MidiSystem.getMidiDevice(infos().get(ch));
	}

	/** A Receiver that keeps what it gets */
	static class Inbox implements Receiver {
		final BlockingQueue<MidiMessage> messages = new LinkedBlockingQueue<MidiMessage>();
		volatile long stamp;

		public void send(MidiMessage message, long timeStamp) {
			stamp = timeStamp;
			messages.add(message);
		}

		public void close() {}

		byte[] next() throws InterruptedException {
			MidiMessage message = messages.poll(3, TimeUnit.SECONDS);
			return message == null ? null : message.getMessage();
		}
	}
}
