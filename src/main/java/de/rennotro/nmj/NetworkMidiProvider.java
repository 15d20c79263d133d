package de.rennotro.nmj;

import java.net.SocketException;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiDevice.Info;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Class implementing a MidiDeviceProvider for Network MIDI devices
 */
public class NetworkMidiProvider extends MidiDeviceProvider {
	
	// enumeration of devices
	private static Info[] channelInfos = null;
	/**
	 * These arrays are static, so all provider instances share them. Both are indexed by channel
	 * number and kept the same length.
	 */
	private static MidiDevice[] channelDevices = null;

	/**
	 * Checks system initialisation state.
	 * Registers known Network MIDI devices (depends on the configuration). 
	 */
	public NetworkMidiProvider() {
		// A second provider instance only logs here and then reuses the shared arrays.
		if(channelInfos != null) {
			j.b(5, "oops, system creates new provider" );
		}
		// When NMJConfig.a(0) is false, the arrays are never filled. getDeviceInfo then returns an
		// empty array and getDevice returns null.
		if(!NMJConfig.a(0)) {
			j.a_6("de.rennotro.nmj.NetworkMidiProvider: System allready initialized via nmj public api");
			return;
		}

		refreshChannels(); 
	}

	
	/***** private methods *****/
	
	/**
	 * Enumerates channels and creates devices for channels not yet known.
	 * Autostart channels without a host IP are opened.
	 */
	private void refreshChannels() {
		int nChan = NMJConfig.getNumChannels();
		Info[] cInfoTemp = null;
		MidiDevice[] cDevTemp = null;
		
		if(channelInfos != null) {
			// If the channel count is unchanged, the existing devices and their open sessions are
			// kept as they are.
			if(channelInfos.length == nChan) return;
			else {
				cInfoTemp = new Info[channelInfos.length];
				System.arraycopy(channelInfos, 0, cInfoTemp, 0, channelInfos.length);
				cDevTemp = new MidiDevice[channelInfos.length];
				System.arraycopy(channelDevices, 0, cDevTemp, 0, channelInfos.length);
				}
		}
		
		channelInfos = new Info[nChan];
		channelDevices = new MidiDevice[nChan];
		
		if(cInfoTemp != null) {
			// channel count changed, copy over old info/device arrays 
			System.arraycopy(cInfoTemp, 0, channelInfos, 0, Math.min(nChan, cInfoTemp.length));
			System.arraycopy(cDevTemp, 0, channelDevices, 0, Math.min(nChan, cInfoTemp.length));
			if(nChan<cInfoTemp.length) return;
			for(int i = cInfoTemp.length; i<nChan; i++) {
				channelInfos[i] = new NetworkMidiDeviceInfo(NMJConfig.getName(i), i, this);
				channelDevices[i] = new NetworkMidiDevice(channelInfos[i]);
				// A channel autostarts only if it is in mode 1, has no host IP, and has flag 0x20
				// set.
				if(NMJConfig.getMode(i) == 1 && (NMJConfig.getIP(i) == null)) {
					// no host IP but set up to autostart
					 if((NMJConfig.getFlags(i) & 0x20) != 0) openChannel(i); 
				}
			}
		}
		else {
			// create devices for all channels
			for(int i = 0; i<nChan; i++) {
				channelInfos[i] = new NetworkMidiDeviceInfo(NMJConfig.getName(i), i, this);
				channelDevices[i] = new NetworkMidiDevice(channelInfos[i]);
				if(NMJConfig.getMode(i) == 1 && (NMJConfig.getIP(i) == null)) {
					// no host IP but set up to autostart
					 if((NMJConfig.getFlags(i) & 0x20) != 0) openChannel(i); 
				}
			}
		}
	}
	
	// a negative channel marks a retry after the local port was raised
	private void openChannel(int ch) {
		try {
			// Math.abs undoes the negative retry marker before indexing.
			channelDevices[Math.abs(ch)].open();
			NMJConfig.b(Math.abs(ch), 4);
		} catch(Exception e) {
			if(e instanceof SocketException) {
				// The port is raised only once: the retry passes -ch, which fails the ch >= 0
				// test. For example, channel 2 retries as -2 with its port plus 100.
				if(ch >= 0 && (NMJConfig.getFlags(-1) & 0x100) != 0) {
					j.b(2, "Ch." + ch + " - Port in use on init local session, raising local port number");
					NMJConfig.setLocalPort(ch, NMJConfig.getLocalPort(ch)+100);
					openChannel(-ch);
					return;
				} 
			}
			NMJConfig.a_4(Math.abs(ch));
			NMJConfig.a(Math.abs(ch), -2, "Failed to initialize local session "+e.toString());
		}	
	}	
		
	 
	 /***** overridden MidiDeviceProvider methods *****/

	/**
	 * Provide the MidiDevice.Info objects offered by Network MIDI
	 */
	public Info[] getDeviceInfo() { 
		if(!NMJConfig.a(0)) {
			j.a_6("de.rennotro.nmj.NetworkMidiProvider: System allready initialized via nmj public api");
			return new Info[0];
		}
		// channel count changed
		if(NMJConfig.getNumChannels() != channelInfos.length) refreshChannels();
		return channelInfos;
	}

	/**
	 * Provide a MidiDevice instance for one of the Info objects offered by Network MIDI
	 */
	public MidiDevice getDevice(Info info) {
		if(!NMJConfig.a(0)) {
			j.a_6("de.rennotro.nmj.NetworkMidiProvider: System allready initialized via nmj public api");
			return null;
		}

		// Devices are matched by name, description and vendor, ignoring case, not by object
		// identity.
		for(int i = 0; i<channelInfos.length; i++) {
			if(info.getName().equalsIgnoreCase(channelInfos[i].getName()))
				if(info.getDescription().equalsIgnoreCase(channelInfos[i].getDescription()))
					if(info.getVendor().equalsIgnoreCase(channelInfos[i].getVendor()))
						return channelDevices[i];
		} 
		
		j.b(3, "oops " );
		j.b(3, info.getDescription());
		for(int i = 0; i<channelInfos.length; i++) {
			j.b(3, "  " + channelInfos[i] + " " + channelInfos[i].getDescription());
		}
		return null;
	}

	/**
	 * Checks whether Network MIDI supports a given MidiDevice.Info
	 */
	public boolean isDeviceSupported(Info info) {
		// Only this provider's Info subclass counts as supported, even though getDevice compares
		// by strings.
		if(info instanceof NetworkMidiDeviceInfo) return true;
		return false;
	}
	
	
	final class NetworkMidiDeviceInfo extends Info {
		int channel = -1;
		final NetworkMidiProvider provider() { return provider; }
		private NetworkMidiProvider provider;
		
		protected NetworkMidiDeviceInfo(String name, int ch, NetworkMidiProvider provider) {
			// The description is set equal to the name, so getDevice effectively matches on name
			// and vendor.
			super(name, "rennotro", name, "1.0");
			this.channel = ch;
			this.provider = provider;
		}
	}

	/**
	 * Adds a device for a newly added channel (the last one).
	 */
	synchronized final void addChannel() {
		// NMJConfig must already count the new channel. Existing devices are kept, and the added
		// device is not opened.
		if(channelInfos == null) return;
		int nChan = NMJConfig.getNumChannels();
	
		Info[] cInfoTemp = new Info[nChan-1];
		MidiDevice[] cDevTemp = new MidiDevice[nChan-1];
		System.arraycopy(channelInfos, 0, cInfoTemp, 0, cInfoTemp.length);
		for(int i = 0; i<cDevTemp.length; i++) {
			try {
				cDevTemp[i] = channelDevices[i];
			} catch (Exception e) {
				j.b(2, "ouch " + i + " "+ cDevTemp.length+" "+channelDevices.length);
			}
		}

		channelInfos = new Info[nChan];
		channelDevices = new MidiDevice[nChan];
		System.arraycopy(cInfoTemp, 0, channelInfos, 0, cInfoTemp.length);
		for(int i = 0; i<cDevTemp.length; i++) channelDevices[i] = cDevTemp[i];

		channelInfos[channelInfos.length-1] = new NetworkMidiDeviceInfo(NMJConfig.getName(channelInfos.length-1), channelInfos.length-1, this);
		channelDevices[channelDevices.length-1] = new NetworkMidiDevice(channelInfos[channelDevices.length-1]);	
	}
	
	/**
	 * Removes the device of the given channel; devices of later channels move down by one,
	 * taking over open sessions.
	 */
	final void removeChannel(int chan) {
		if(channelInfos == null) return;
		// NMJConfig must still count the removed channel. For example, removing channel 2 of 5
		// keeps 0 and 1 and shifts 3 and 4 down to 2 and 3.
		int nChan = NMJConfig.getNumChannels()-1;
		
		Info[] cInfoTemp = new Info[nChan];
		MidiDevice[] cDevTemp = new MidiDevice[nChan];
		if(chan > 0) System.arraycopy(channelInfos, 0, cInfoTemp, 0, chan);
		if(chan < nChan+1) {
			for(int i = chan+1; i<channelInfos.length; i++) {
				try {
					// Default-named channels get a fresh Info whose name uses the old index, which
					// is the new 1-based number. Other channels keep their Info with the channel
					// number renumbered.
					if(channelInfos[i].getName().indexOf("Network MIDI") != -1) {
					System.out.println("new " + i);
						cInfoTemp[i-1] = new NetworkMidiDeviceInfo("Network MIDI ch."+ i, i-1, this);
					} else {
						 cInfoTemp[i-1] = channelInfos[i];
						 ((NetworkMidiDeviceInfo)cInfoTemp[i-1]).channel = i-1;
					} 
				} catch(Exception e) {
				}
			}
		}

		if(chan > 0) {
			for(int i = 0; i<chan; i++) cDevTemp[i] = channelDevices[i];
		}
		if(chan < nChan+1) {
			for(int i = chan+1; i<channelInfos.length; i++) {
				// An open device hands its session and port lists to its replacement. The old
				// device is only marked closed, so its sessions stay alive.
				boolean hasSession = channelDevices[i]!=null && channelDevices[i].isOpen();
				cDevTemp[i-1] = new NetworkMidiDevice(cInfoTemp[i-1]);
				if(hasSession) {
					((NetworkMidiDevice)cDevTemp[i-1]).addTransmitters(channelDevices[i]);
					((NetworkMidiDevice)cDevTemp[i-1]).addReceivers(channelDevices[i]);
					((NetworkMidiDevice)cDevTemp[i-1]).setOpen(true);
					((NetworkMidiDevice)channelDevices[i]).setOpen(false);
				}
			}
		}

		channelInfos = new Info[nChan];
		channelDevices = new MidiDevice[nChan];
		System.arraycopy(cInfoTemp, 0, channelInfos, 0, nChan);
		for(int i = 0; i<cDevTemp.length; i++) channelDevices[i] = cDevTemp[i];
	}
	
	
}
