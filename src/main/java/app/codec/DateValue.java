package app.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A date value. Time values are seconds since 2001-01-01T00:00:00Z, the property-list epoch. */
public class DateValue extends ConfigValue {
    static final long EPOCH_2001_SECONDS = 978307200L;

    public final Date date;
    /** The same as date. */
    public final Date value;

    public DateValue(Date date) {
        this.date = date;
        this.value = date;
    }

    /** The date of a time value in seconds since 2001. */
    public static Date toDate(double time) {
        return new Date(Math.round((time + EPOCH_2001_SECONDS) * 1000));
    }

    /** The date of a time value in seconds since 2001 (as toDate). */
    public static Date fromMillis(double time) {
        return toDate(time);
    }

    static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public ConfigValue copy() {
        return new DateValue(new Date(date.getTime()));
    }

    @Override
    public void writeTo(ByteWriter writer) throws IOException {
        writer.writeLength(0x33);
        writer.write(ByteBuffer.allocate(8).putDouble(date.getTime() / 1000.0 - EPOCH_2001_SECONDS).array());
    }

    @Override
    public void appendTo(StringBuilder b, int depth) {
        indent(b, depth);
        b.append("<date>").append(isoFormat().format(date)).append("</date>");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateValue && date.equals(((DateValue) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }
}
