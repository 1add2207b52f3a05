package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Application-wide singleton that AndromoApplication creates at start-up through its holder.
 */
public final class EagerSingleton {

	private EagerSingleton() {
	}

	public static final class Holder {
		public static final EagerSingleton INSTANCE = new EagerSingleton();
	}
}
