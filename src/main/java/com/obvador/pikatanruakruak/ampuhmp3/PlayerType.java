package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * How the player plays a track; stored by name in the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM
}
