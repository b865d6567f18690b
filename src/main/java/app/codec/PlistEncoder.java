package app.codec;

import java.nio.charset.StandardCharsets;

/**
 * The text form of a value for a Drive copy of a track log. It is the XML property list that
 * ConfigLoader.writePlist stores in TrackLog_*.plist, so that a downloaded copy written straight
 * to that file reads back as the same track (JSON has no form for the points' data values).
 */
public final class PlistEncoder {
    private PlistEncoder() {
    }

    public static byte[] encode(ConfigValue value) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(ConfigValue.NEWLINE)
                .append("<plist version=\"1.0\">").append(ConfigValue.NEWLINE);
        value.appendTo(s, 0);
        s.append(ConfigValue.NEWLINE).append("</plist>");
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }
}
