package de.rennotro.nmj;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

/**
 * MidiDevice for one Network MIDI channel, backed by a local session. <br> 
 * Transmitting: passes MIDI messages received by the session on to the attached Receivers.
 */
class NetworkMidiDevice implements MidiDevice {
	/**
	 * The Info object representing this device
	 */
	private Info info; 
	 
	private boolean open;
	private int channel;
	private long openTimeMicros = 0;  

	/**
	 * Both lists stay null until the first getReceiver/getTransmitter or
	 * addReceivers/addTransmitters call, so getReceivers() and getTransmitters() can return null.
	 */
	private Vector receivers, transmitters;
	private k sessionK;
	private I sessionI;
	
	/**
	 * Creates the device for the channel described by the given MidiDeviceInfo
	 */
	public NetworkMidiDevice(MidiDevice.Info deviceInfo) { 
		 info = deviceInfo;
		 // The Info must be a NetworkMidiProvider.NetworkMidiDeviceInfo, otherwise this cast
		 // throws ClassCastException.
		 channel = ((NetworkMidiProvider.NetworkMidiDeviceInfo)info).channel;
	}
	
	// MidiDevice compulsory 
	/**
	 * The Info object representing this device
	 */
	public Info getDeviceInfo() { return info; }

	/**
	 * Opens this device: sets up the local session depending on the channel's IO configuration.
	 * @throws MidiUnavailableException if the configured port is in use
	 */
	public void open() throws MidiUnavailableException {
		if(open) return;

		try {
			// getIO 0 means transmitters only, 1 means receivers only, and any other value means
			// both. The two getters therefore never both return 0, and one of the three branches
			// always runs.
			if(getMaxTransmitters()==-1 && getMaxReceivers()==0) { // transmitters only				
				initSession(false); // initSession opens a k session
			} 
			else if(getMaxReceivers()==-1 && getMaxTransmitters()==0) { // receivers only				
				sessionI = new I(channel);
			} 
			// transmitters and receivers
			else if(getMaxReceivers()==-1 && getMaxTransmitters()==-1) {
				initSession(true); // initSession opens a k session			
			}		
		} catch(Exception e) { 		
			// Any other failure, such as an unknown host or a busy port of an output-only channel,
			// is logged and reaches the caller as MidiUnavailableException; the device stays closed.
			if(e instanceof MidiUnavailableException) throw (MidiUnavailableException)e;
			j.b(-1, e.toString());
			throw new MidiUnavailableException(e.toString());
		}
		
		// The open time is stored in microseconds so getMicrosecondPosition can subtract it
		// directly. For example, opened at 1,000 ms gives 1,000,000, and at 1,250 ms the position
		// is 250,000.
		openTimeMicros = System.currentTimeMillis()*1000;
		 open = true; 
		 NMJConfig.a(((NetworkMidiProvider.NetworkMidiDeviceInfo)info).channel, 1, 0);
	}

	/**
	 * Closes the local sessions and drops the transmitters
	 */
	public void close() {
		// Either session may be null for this IO configuration, so each failure is swallowed to
		// make sure open is always reset.
		try {	sessionK.b();
		} catch(Exception e) {}
		
		try {
			sessionI.a();
		} catch(Exception e) {}
		
		 open = false;
		 if(transmitters != null) transmitters.removeAllElements();
	}

	/**
	 * @return number of Receivers available for this device
	 */
	public int getMaxReceivers() { 
		// Any getIO value other than 0 allows an unlimited number of receivers (-1).
		if(NMJConfig.getIO(((NetworkMidiProvider.NetworkMidiDeviceInfo)info).channel) == 0) return 0;
		else return -1;
	}

	/**
	 * @return number of Transmitters available for this device
	 */
	public int getMaxTransmitters() {
		if(NMJConfig.getIO(((NetworkMidiProvider.NetworkMidiDeviceInfo)info).channel) == 1) return 0;
		else return -1;
	}

	/**
	 * @return the current device time in microseconds 
	 */
	public long getMicrosecondPosition() { 
        if (!isOpen()) { return 0; }
        return 1000 * System.currentTimeMillis() - openTimeMicros;	    }

	/**
	 * Creates a new Receiver that sends MIDI into this channel's session
	 * @throws MidiUnavailableException if not open
	 */
	public Receiver getReceiver() throws MidiUnavailableException {
        // The configuration check runs before the open check, so a channel without output reports
        // that reason even while it is closed.
        if(getMaxReceivers() == 0) {
           	throw new MidiUnavailableException(info.getName() + " - no Receiver available, device not configured for output.");
        }
		if(!isOpen()) {
		 	throw new MidiUnavailableException(info.getName() + " - device not opened");
		} 	   	  	
		if(receivers == null) receivers = new Vector();
		NetworkMidiReceiver receiver = new NetworkMidiReceiver(info);
		receivers.add(receiver);
		return receiver;
	}
	
	/**
	 * Creates a new Transmitter that passes on MIDI received by this channel's session
	 * @throws MidiUnavailableException if not open
	 */
	public Transmitter getTransmitter() throws MidiUnavailableException {
        if(getMaxTransmitters() == 0) {
           	throw new MidiUnavailableException(info.getName() + " - no Transmitter available, device not configured for input.");
        }
		if(!isOpen()) {
		 	throw new MidiUnavailableException(info.getName() + " - device not opened");
		} 
		
	   	if(transmitters == null) transmitters = new Vector();
		// The transmitter registers itself with sessionK in its constructor. sessionK is set by
		// open() for any configuration that has transmitters, or by addTransmitters.
		NetworkMidiTransmitter transmitter = new NetworkMidiTransmitter(info);
		transmitters.add(transmitter);
		return transmitter;
	}
	
	// actual registered transmitters/receivers
	final void setOpen(boolean open) { this.open = open; } 
	public boolean isOpen() { return open; } 	
	public List getReceivers() { return receivers; } 	
	public List getTransmitters() {	return transmitters; } 
	
	/**
	 * Adds transmitters previously bound to another device on same channel, which then belong to
	 * this one. Transfers currently existing local session and open time of the passed device to
	 * channel of this one.
	 */
	final void addTransmitters(MidiDevice device) {
		// The argument must be a NetworkMidiDevice. This device takes over that device's session
		// object, if it has one, and passes its own channel to it.
		sessionK = ((NetworkMidiDevice)device).sessionK;
		if(sessionK != null) sessionK.a(channel);
		openTimeMicros = ((NetworkMidiDevice)device).openTimeMicros;
		if(device.getTransmitters() == null) return;
	 	List devTransmitters = device.getTransmitters();

	 	if(transmitters == null) transmitters = new Vector();
	 	for(int i = 0; i < devTransmitters.size(); i++) {
			transmitters.add(devTransmitters.get(i));
			((NetworkMidiTransmitter)devTransmitters.get(i)).device = this;
		}
	}
	
	/**
	 * Adds receivers previously bound to another device on same channel, which then belong to
	 * this one.
     * Transfers currently existing local session of the passed device to channel of this one. 
	 */
	final void addReceivers(MidiDevice device) {
	 	sessionI = ((NetworkMidiDevice)device).sessionI;
	 	if(sessionI != null) sessionI.a(channel);
		if(device.getReceivers() == null) return;
	 	List devReceivers = device.getReceivers();
	 	
	 	if(receivers == null) receivers = new Vector();
	 	for(int i = 0; i < devReceivers.size(); i++) {
			receivers.add(devReceivers.get(i));	
			((NetworkMidiReceiver)devReceivers.get(i)).device = this;
		}
	}
	
	final k getSessionK() { return sessionK; }
	         
	final class NetworkMidiTransmitter implements Transmitter {
		private Receiver receiver = null;
		private boolean receiverAvailable;
		// the device this transmitter belongs to, the replacement after its channel moved
		private NetworkMidiDevice device = NetworkMidiDevice.this;

		private NetworkMidiTransmitter(Info info) {
 			sessionK.a(this);
	 		// This flag is fixed when the transmitter is created; later configuration changes do
	 		// not affect how close() behaves.
	 		receiverAvailable = getMaxReceivers() != 0;
		}
		
		/**
		 * Setting a null receiver also closes this transmitter.
		 */
		public final void setReceiver(Receiver r) { receiver = r; if(r == null) close(); }
		public final Receiver getReceiver() { return receiver; }
		public final void close() {
			device.sessionK.b(this);
			device.transmitters.removeElement(this);
			// no more transmitters bound to this device -> close session		
			if(device.transmitters.size() == 0) {
				// A transmit-only device shuts its session down when the last transmitter goes. A
				// bidirectional device does so only when no receivers remain and the channel has
				// an IP configured.
				if(!receiverAvailable) {
					device.sessionK.b();
					device.open = false;
				} else if(device.receivers == null || device.receivers.size() == 0) {
					if(NMJConfig.getIP(device.channel) == null) return;
					j.b(4, "NetworkMidiTransmitter close, no more receivers");
					device.sessionK.b();
					device.open = false;
				}
			}
		}
		public final void a(MidiMessage message) {
			// Until a receiver is set, messages are dropped. Timestamps are in device microseconds
			// since open.
			if(receiver != null) receiver.send(message, device.getMicrosecondPosition());
		}
	}

	private final class NetworkMidiReceiver implements Receiver {
		private boolean hasTransmitter;
		// the device this receiver belongs to, the replacement after its channel moved
		private NetworkMidiDevice device = NetworkMidiDevice.this;
		
		private NetworkMidiReceiver(Info info) {
			// This flag decides which session send() uses: sessionI for a receive-only channel,
			// otherwise sessionK.
			hasTransmitter = getMaxTransmitters() != 0;
		}
		
		public final void send(MidiMessage message, long timeStamp) {
		
		    try {
		    	// A NullPointerException here is swallowed, so the message is dropped. Any other
		    	// failure is rethrown as IllegalStateException.
		    	if(!hasTransmitter) sessionI.a(message.getMessage());
		  		else sessionK.a(message.getMessage());
		    } catch(NullPointerException e) {
		    } catch(Exception e) {
		    	throw new IllegalStateException(e.toString());
			}
		}
		public final void close() {
			device.receivers.remove(this);
			// This mirrors the transmitter close rule: the session shuts down only when the last
			// receiver goes.
			if(device.receivers.size() == 0) {
				if(!hasTransmitter) {
					device.sessionI.a(); 
					device.open = false;
				} else if(device.transmitters == null || device.transmitters.size() == 0) {
					if(NMJConfig.getIP(device.channel) == null) return;
					j.b(2, "NetworkMidiReceiver close, no more transmitters");
					device.sessionK.b();
					device.open = false;
				}
			}
		}
	}
	
	
	/***** private methods *****/

	private void initSession(boolean withReceivers) throws UnknownHostException, MidiUnavailableException {
		try {
			sessionK = new k(channel);
		} catch (SocketException e) {
			// If global flag 0x100 is set, a busy port is raised by 100 and the method retries
			// recursively, for example 5004, then 5104, then 5204.
			if((NMJConfig.getFlags(-1) & 0x100) != 0) {
				// Channel numbers in user-facing messages are 1-based.
				NMJConfig.a(channel, -2, "Ch." + (channel+1) + " - Port in use on init local session, raising local port number");
				NMJConfig.setLocalPort(channel, NMJConfig.getLocalPort(channel)+100);
				initSession(withReceivers);
				return;
			} else {
				NMJConfig.a_4(channel);
				throw new MidiUnavailableException("NMJClient, ch." + (channel + 1) + " port is in use, caught " + e.toString());
			}
		}
	}
	
}
