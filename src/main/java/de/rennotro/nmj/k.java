package de.rennotro.nmj;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

/**
 * The RTP-MIDI session of one channel, on its local control port and the data port above it.
 * Answers invitations and clock syncs, invites the channel's host if it has one, sends MIDI to
 * every peer and hands the MIDI that arrives to the registered transmitters.
 */
class k {
	private int channel;
	private final DatagramSocket control, data;
	private final int ssrc = new Random().nextInt();
	// the session name, with its closing 0 byte
	private final byte[] name;
	// the threads that read the control and the data port
	private final Thread[] listeners;
	// the peers' data ports
	private final CopyOnWriteArrayList<InetSocketAddress> peers = new CopyOnWriteArrayList<InetSocketAddress>();
	private final List<NetworkMidiDevice.NetworkMidiTransmitter> transmitters = new CopyOnWriteArrayList<NetworkMidiDevice.NetworkMidiTransmitter>();
	private short sequence;

	/**
	 * Starts the session of the channel and invites its host, if it has one.
	 * @throws SocketException if a local port is in use
	 * @throws UnknownHostException if the host can't be resolved
	 */
	k(int channel) throws SocketException, UnknownHostException {
		this.channel = channel;
		String ip = NMJConfig.getIP(channel);
		InetAddress host = ip == null ? null : InetAddress.getByName(ip);
		name = (NMJConfig.getName(channel) + "\0").getBytes(StandardCharsets.UTF_8);
		int port = NMJConfig.getLocalPort(channel);
		control = new DatagramSocket(port);
		try {
			data = new DatagramSocket(port + 1);
		} catch(SocketException e) {
			control.close();
			throw e;
		}
		listeners = new Thread[] { listen(control), listen(data) };
		if(host != null) command(control, new InetSocketAddress(host, NMJConfig.getPort(channel)), "IN", new Random().nextInt());
	}

	/**
	 * Gives the session its new channel number.
	 */
	final void a(int channel) { this.channel = channel; }

	/**
	 * Registers a transmitter for the MIDI that arrives.
	 */
	final void a(NetworkMidiDevice.NetworkMidiTransmitter transmitter) { transmitters.add(transmitter); }

	/**
	 * Removes a registered transmitter.
	 */
	final void b(NetworkMidiDevice.NetworkMidiTransmitter transmitter) { transmitters.remove(transmitter); }

	/**
	 * Sends one MIDI message to every peer.
	 */
	final synchronized void a(byte[] message) {
		ByteBuffer packet = ByteBuffer.allocate(14 + message.length);
		packet.put((byte)0x80).put((byte)0x61).putShort(sequence++).putInt((int)now()).putInt(ssrc);
		// the 12-bit length, flag B, for a message over 15 bytes
		if(message.length > 15) packet.putShort((short)(0x8000 | message.length));
		else packet.put((byte)message.length);
		packet.put(message);
		for(InetSocketAddress peer : peers) send(data, packet.array(), packet.position(), peer);
	}

	/**
	 * Ends the session: BY to each peer's control port, then both ports are freed. A second call
	 * does nothing.
	 */
	final void b() {
		synchronized(this) {
			if(control.isClosed()) return;
			for(InetSocketAddress peer : peers)
				command(control, new InetSocketAddress(peer.getAddress(), peer.getPort() - 1), "BY", ssrc);
			peers.clear();
			control.close();
			data.close();
		}
		// a closed socket frees its port only when the thread blocked on it has left
		for(Thread listener : listeners) {
			try {
				if(listener != Thread.currentThread()) listener.join();
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/***** private methods *****/

	// the session time in units of 100 microseconds
	private static long now() { return System.currentTimeMillis() * 10; }

	private Thread listen(final DatagramSocket socket) {
		Thread thread = new Thread("Network MIDI session ch." + (channel+1)) {
			public void run() {
				byte[] buffer = new byte[65536];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				while(!socket.isClosed()) {
					try {
						packet.setLength(buffer.length);
						socket.receive(packet);
						handle(socket, buffer, packet.getLength(), (InetSocketAddress)packet.getSocketAddress());
					} catch(Exception e) {
						if(!socket.isClosed()) j.b(-1, "Ch." + (channel+1) + " " + e);
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * Answers a session command, or hands the MIDI list of a packet on the data port to the
	 * transmitters.
	 */
	private void handle(DatagramSocket socket, byte[] b, int length, InetSocketAddress from) throws InvalidMidiDataException {
		if(length >= 16 && b[0] == -1 && b[1] == -1) {
			String command = new String(b, 2, 2, StandardCharsets.US_ASCII);
			int token = ByteBuffer.wrap(b).getInt(8);
			if(command.equals("IN")) {
				// the peer joins before it hears OK, so that MIDI sent after the OK reaches it
				if(socket == data) peers.addIfAbsent(from);
				command(socket, from, "OK", token);
			} else if(command.equals("OK") && socket == control) {
				command(data, new InetSocketAddress(from.getAddress(), from.getPort() + 1), "IN", token);
			} else if(command.equals("OK")) {
				peers.addIfAbsent(from);
				clock(b, 0, from);
			} else if(command.equals("BY")) {
				peers.remove(new InetSocketAddress(from.getAddress(), from.getPort() + (socket == control ? 1 : 0)));
			} else if(command.equals("CK") && length >= 36 && b[8] < 2) {
				clock(b, b[8] + 1, from);
			}
			return;
		}
		if(socket != data || length < 13 || (b[0] & 0xC0) != 0x80) return;

		// the MIDI command section: flags B J Z P and the length
		int pos = 13, len = b[12] & 0x0F;
		if((b[12] & 0x80) != 0) len = len << 8 | b[pos++] & 0xFF;
		int end = Math.min(pos + len, length), running = 0;
		// the first command has a delta time only when Z is set; a journal after the list is skipped
		boolean delta = (b[12] & 0x20) != 0;
		while(pos < end) {
			if(delta) while(pos < end && (b[pos++] & 0x80) != 0);
			delta = true;
			if(pos >= end) break;
			int status = b[pos] & 0xFF;
			if(status >= 0x80) pos++;
			else status = running;
			if(status < 0xF0) running = status;
			MidiMessage message;
			if(status == 0xF0) {
				int start = pos - 1;
				while(pos < end && b[pos++] != (byte)0xF7);
				message = new SysexMessage(Arrays.copyOfRange(b, start, pos), pos - start);
			} else {
				// the length of a ShortMessage set with this status tells its number of data bytes
				ShortMessage shortMessage = new ShortMessage(status, 0, 0);
				int n = shortMessage.getLength() - 1;
				shortMessage.setMessage(status, n > 0 ? b[pos] : 0, n > 1 ? b[pos+1] : 0);
				pos += n;
				message = shortMessage;
			}
			for(NetworkMidiDevice.NetworkMidiTransmitter transmitter : transmitters) {
				try {
					transmitter.a(message);
				} catch(Exception e) {
					j.b(-1, "Ch." + (channel+1) + " transmitter failed, " + e);
				}
			}
		}
	}

	/**
	 * Sends CK with the given count from the data port: the timestamps of the CK it answers, if
	 * any, and this side's time.
	 */
	private void clock(byte[] b, int count, SocketAddress to) {
		ByteBuffer ck = ByteBuffer.allocate(36);
		if(count > 0) ck.put(b, 0, 36);
		ck.putShort(0, (short)-1).put(2, (byte)'C').put(3, (byte)'K').putInt(4, ssrc).put(8, (byte)count);
		ck.putLong(12 + 8*count, now());
		send(data, ck.array(), 36, to);
	}

	/**
	 * Sends the session command IN, OK or BY.
	 */
	private void command(DatagramSocket socket, SocketAddress to, String command, int token) {
		ByteBuffer packet = ByteBuffer.allocate(16 + name.length);
		packet.putShort((short)-1).put(command.getBytes(StandardCharsets.US_ASCII)).putInt(2).putInt(token).putInt(ssrc);
		if(!command.equals("BY")) packet.put(name);
		send(socket, packet.array(), packet.position(), to);
	}

	private void send(DatagramSocket socket, byte[] packet, int length, SocketAddress to) {
		try {
			socket.send(new DatagramPacket(packet, length, to));
		} catch(Exception e) {
			j.b(-1, "Ch." + (channel+1) + " " + e);
		}
	}
}
