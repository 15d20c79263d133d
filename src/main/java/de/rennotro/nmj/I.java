package de.rennotro.nmj;

import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The RTP-MIDI session of an output-only channel.
 */
class I extends k {
	I(int channel) throws SocketException, UnknownHostException {
		super(channel);
	}

	/**
	 * Ends the session.
	 */
	final void a() { b(); }
}
