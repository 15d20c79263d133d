package de.rennotro.nmj;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.sound.midi.MidiDevice.Info;
import javax.sound.midi.MidiSystem;

/**
 * The settings of the Network MIDI channels, read once from the properties file named by the
 * system property networkmidi.config (default networkmidi.properties). Channels are counted from 0.
 */
public class NMJConfig {
	/**
	 * The keys of one channel's settings, each stored as chN.key
	 */
	private static final String[] keys = { "name", "mode", "ip", "port", "localport", "io", "flags" };
	private static final Properties settings = load();
	// how the system was started, -1 until the first call of a(int)
	private static int startedAs = -1;

	private static Properties load() {
		Properties p = new Properties();
		try(InputStream in = new FileInputStream(System.getProperty("networkmidi.config", "networkmidi.properties"))) {
			p.load(in);
		} catch(IOException e) {
			// no file: all defaults
			j.b(1, "no settings read, " + e);
		}
		return p;
	}

	/**
	 * @return the value of a global key (channel -1) or a channel's key, null when unset or empty
	 */
	private static String get(int ch, String key) {
		String value = settings.getProperty(ch < 0 ? key : "ch" + ch + "." + key, "").trim();
		return value.isEmpty() ? null : value;
	}

	private static int get(int ch, String key, int def) {
		String value = get(ch, key);
		return value == null ? def : Integer.decode(value);
	}

	/**
	 * Settles how the system was started on the first call (0: through Java Sound).
	 * @return whether the system was started that way
	 */
	static synchronized boolean a(int how) {
		if(startedAs < 0) startedAs = how;
		return startedAs == how;
	}

	static int getNumChannels() { return get(-1, "channels", 1); }
	static String getName(int ch) { String name = get(ch, "name"); return name == null ? "Network MIDI ch." + (ch+1) : name; }
	static int getMode(int ch) { return get(ch, "mode", 1); }
	/** @return the host to invite, null when the channel waits to be invited */
	static String getIP(int ch) { return get(ch, "ip"); }
	/** @return the host's control port */
	static int getPort(int ch) { return get(ch, "port", 5004); }
	/** @return the local control port, the data port is the next */
	static int getLocalPort(int ch) { return get(ch, "localport", 5004 + 2*ch); }
	static void setLocalPort(int ch, int port) { settings.setProperty("ch" + ch + ".localport", String.valueOf(port)); }
	/** @return 0 input only, 1 output only, 2 both */
	static int getIO(int ch) { return get(ch, "io", 2); }
	/** @return the channel's flags, or for channel -1 the global flags */
	static int getFlags(int ch) { return get(ch, "flags", 0); }

	/**
	 * Reports that the channel changed its state (1: opened).
	 */
	static void a(int ch, int state, int value) {
		j.b(1, "Ch." + (ch+1) + " state " + state + ", " + value);
	}

	/**
	 * Reports a message on the channel; a negative code marks a problem.
	 */
	static void a(int ch, int code, String message) {
		j.b(code < 0 ? code : 1, message);
	}

	/**
	 * Reports that the provider started the channel.
	 */
	static void b(int ch, int state) {
		j.b(1, "Ch." + (ch+1) + " started by the provider, state " + state);
	}

	/**
	 * Reports that the channel's local session failed.
	 */
	static void a_4(int ch) {
		j.b(-1, "Ch." + (ch+1) + " local session failed");
	}

	/**
	 * Adds a channel with default settings, and its device.
	 */
	public static void addChannel() {
		NetworkMidiProvider provider = provider();
		settings.setProperty("channels", String.valueOf(getNumChannels() + 1));
		if(provider != null) provider.addChannel();
	}

	/**
	 * Removes a channel and its device; later channels move down by one, keeping open sessions.
	 */
	public static void removeChannel(int ch) {
		NetworkMidiProvider provider = provider();
		if(provider != null) provider.removeChannel(ch);
		int nChan = getNumChannels();
		for(int i = ch; i < nChan; i++) {
			for(String key : keys) {
				String value = settings.getProperty("ch" + (i+1) + "." + key);
				if(value == null) settings.remove("ch" + i + "." + key);
				else settings.setProperty("ch" + i + "." + key, value);
			}
		}
		settings.setProperty("channels", String.valueOf(nChan - 1));
	}

	/**
	 * @return the provider of the offered devices, null when there is none; looked up before the
	 * channel count changes, since the provider refreshes its devices on a changed count
	 */
	private static NetworkMidiProvider provider() {
		for(Info info : MidiSystem.getMidiDeviceInfo())
			if(info instanceof NetworkMidiProvider.NetworkMidiDeviceInfo)
				return ((NetworkMidiProvider.NetworkMidiDeviceInfo)info).provider();
		return null;
	}
}
