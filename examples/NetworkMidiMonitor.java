/*
 * Opens the first "rennotro" device whose name matches the argument, or the first such device when
 * there is no argument, while printing every device's name and vendor. Incoming messages reach the
 * printing Receiver on the device's own thread. Meanwhile the main thread turns each typed line
 * into one MIDI message and closes the device when standard input ends.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

/**
 * Lists the MIDI devices, opens the named Network MIDI device (default: the first), prints each
 * message that arrives in hex and sends each line typed, hex bytes such as 90 3C 64.
 * Start: java -cp target/network-midi-1.0.jar examples/NetworkMidiMonitor.java [device name]
 */
public class NetworkMidiMonitor {
	public static void main(String[] args) throws Exception {
		MidiDevice device = null;
		for(MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
			System.out.println(info.getName() + " (" + info.getVendor() + ")");
			if(device == null && info.getVendor().equals("rennotro") && (args.length == 0 || args[0].equals(info.getName())))
				device = MidiSystem.getMidiDevice(info);
		}
		if(device == null) {
			System.out.println("no such Network MIDI device");
			return;
		}
		device.open();
		System.out.println("opened " + device.getDeviceInfo().getName());
		// A device that offers no Transmitters is only written to.
		if(device.getMaxTransmitters() != 0) device.getTransmitter().setReceiver(new Receiver() {
			public void send(MidiMessage message, long timeStamp) {
				StringBuilder line = new StringBuilder(timeStamp + " us:");
				for(byte b : message.getMessage()) line.append(String.format(" %02X", b));
				System.out.println(line);
			}
			public void close() {}
		});
		// out stays null for a device without Receivers, so typed lines are then read and dropped.
		Receiver out = device.getMaxReceivers() != 0 ? device.getReceiver() : null;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null; ) {
			if(line.trim().isEmpty() || out == null) continue;
			try {
				String[] hex = line.trim().split("\\s+");
				byte[] b = new byte[hex.length];
				for(int i = 0; i < b.length; i++) b[i] = (byte)Integer.parseInt(hex[i], 16);
				// A leading F0 sends all the bytes as SysEx. Otherwise missing data bytes become
				// 0, so "C0 05" sends a program change to 5. Parse or MIDI errors are printed and
				// the loop goes on.
				out.send(b[0] == (byte)0xF0 ? new SysexMessage(b, b.length)
					: new ShortMessage(b[0] & 0xFF, b.length > 1 ? b[1] : 0, b.length > 2 ? b[2] : 0), -1);
			} catch(Exception e) {
				System.out.println(e);
			}
		}
		device.close();
	}
}
