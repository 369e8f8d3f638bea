package com.music.HarinderSamraSongs;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, for example 65000 as "1:05".
     */
    static String format(int millis) {
        int seconds = millis / 1000;

        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
