package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Formats a time in milliseconds as the player shows it: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millisecs) {
        int seconds = Math.max(millisecs, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
