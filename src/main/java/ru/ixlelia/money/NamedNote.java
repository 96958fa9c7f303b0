package ru.ixlelia.money;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This class is a helper class used to store a name and a note.
 *
 * <p>The class is a simple holder class for two strings, which can be
 * serialized to and restored from a byte array.</p>
 */
public class NamedNote {

    private String name, note;

    /**
     * Creates a new instance of NamedNote
     *
     * @param name the name
     * @param note notes
     */
    public NamedNote(String name, String note) {
        // Null name or note becomes an empty string, so serialize never passes null to writeUTF
        // and getName never returns null.
        if (name == null) name = "";
        if (note == null) note = "";

        this.name = name;
        this.note = note;
    }

    /**
     * Returns the name of this object.
     *
     * @return name
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Returns a serialized version of this object.
     *
     * @return a serialized copy of this object
     */
    public final byte[] serialize() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);

            try {
                // The order here must match deserialize: name first, then note. Each string is
                // written with a two-byte length prefix in modified UTF-8.
                dataOut.writeUTF(name);
                dataOut.writeUTF(note);

                return out.toByteArray();
            } finally {
                dataOut.close();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Creates a new instance of this class from its serialized form
     *
     * @param b a serialized copy
     * @return the deserialized object
     */
    public static NamedNote deserialize(byte[] b) {
        try {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(b));

            try {
                // Arguments are evaluated left to right, so the first string read becomes the
                // name. Truncated input makes readUTF throw EOFException, which is passed on
                // unchanged.
                return new NamedNote(dataIn.readUTF(), dataIn.readUTF());
            } finally {
                dataIn.close();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // rethrows the given exception unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception propagates as is. The
        // RuntimeException return type only lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
