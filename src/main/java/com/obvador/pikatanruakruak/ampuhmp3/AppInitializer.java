package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Start-up step that AndromoApplication runs between the two singletons. The app has nothing
 * more to set up there.
 */
public final class AppInitializer {

	private AppInitializer() {
	}

	public static void init() {
	}
}
