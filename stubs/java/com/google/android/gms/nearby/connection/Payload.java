/*
 * Stand-in for Nearby Connections' Payload (see ConnectionsClient): bytes or a file, with an id
 * that both sides' transfer updates carry.
 */
package com.google.android.gms.nearby.connection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

public class Payload {
    private static final AtomicLong LAST_ID = new AtomicLong();

    public interface Type {
        int BYTES = 1;
        int FILE = 2;
    }

    private final long id;
    private final int type;
    private final byte[] bytes;
    private final File file;

    private Payload(long id, int type, byte[] bytes, File file) {
        this.id = id;
        this.type = type;
        this.bytes = bytes;
        this.file = file;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(LAST_ID.incrementAndGet(), Type.BYTES, bytes, null);
    }

    public static Payload fromFile(java.io.File javaFile) throws FileNotFoundException {
        if (!javaFile.isFile()) {
            throw new FileNotFoundException(javaFile.getPath());
        }
        return new Payload(LAST_ID.incrementAndGet(), Type.FILE, null, new File(javaFile));
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /** Null unless this is a BYTES payload. */
    public byte[] asBytes() {
        return bytes;
    }

    /** Null unless this is a FILE payload. */
    public File asFile() {
        return file;
    }

    /** What the other side receives: the bytes copied, or the file copied to a new download. */
    Payload receivedCopy() throws IOException {
        if (type == Type.BYTES) {
            return new Payload(id, type, bytes.clone(), null);
        }
        java.io.File download = java.io.File.createTempFile("nearby_", ".download");
        Files.copy(file.asJavaFile().toPath(), download.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new Payload(id, type, null, new File(download));
    }

    public static class File {
        private final java.io.File javaFile;

        private File(java.io.File javaFile) {
            this.javaFile = javaFile;
        }

        public java.io.File asJavaFile() {
            return javaFile;
        }
    }
}
