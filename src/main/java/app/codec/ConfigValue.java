package app.codec;

import java.io.IOException;

/**
 * Base of the property-list values: a dictionary, array, number, string, date, data or uid. Each
 * value writes itself as XML (appendTo) and in the binary form (writeTo).
 */
public abstract class ConfigValue implements Cloneable {
    /** The line separator used in the XML form. */
    public static final String NEWLINE = "\n";
    static final String INDENT = "\t";

    /** A deep copy. */
    public abstract ConfigValue copy();

    @Override
    public Object clone() {
        return copy();
    }

    public abstract void writeTo(ByteWriter writer) throws IOException;

    /** Appends the XML form at the given depth of indentation. */
    public abstract void appendTo(StringBuilder b, int depth);

    protected void indent(StringBuilder b, int depth) {
        for (int i = 0; i < depth; i++)
            b.append(INDENT);
    }
}
