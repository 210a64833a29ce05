/*
 * A wire format identified by its name alone.
 */
package app.format;

/** A wire format a destination accepts, by name ("proto", "json"). */
public final class DataEncoding {
    public final String name;

    public DataEncoding(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        // Equal names give equal hashes, so sets such as Destination.ENCODINGS match entries by
        // name.
        return other instanceof DataEncoding && name.equals(((DataEncoding) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
