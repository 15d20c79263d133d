package de.rennotro.nmj;

/**
 * The log of Network MIDI: lines go to standard error.
 */
final class j {
	/**
	 * Messages up to this level are printed, set by the system property networkmidi.debug
	 */
	private static final int level = Integer.getInteger("networkmidi.debug", 0);

	/**
	 * Prints the message when its level is at most the one set; negative levels are errors and
	 * always print.
	 */
	static void b(int lvl, String message) {
		if(lvl < 0) a_6("error: " + message);
		else if(lvl <= level) a_6(message);
	}

	/**
	 * Always prints the message.
	 */
	static void a_6(String message) {
		System.err.println("nmj: " + message);
	}
}
