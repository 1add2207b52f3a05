package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Application-wide singleton that AndromoApplication creates last at start-up through its holder.
 */
public final class StartupSingleton {

	private StartupSingleton() {
	}

	public static final class Holder {
		public static final StartupSingleton INSTANCE = new StartupSingleton();
	}
}
