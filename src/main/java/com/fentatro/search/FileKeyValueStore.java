/*
 * Keeps string values as one file per key in a per-class directory under the user's home, and
 * hands out exclusive locks on per-key files in that same directory. forClass creates the
 * directory and builds the store, since the constructor is private. put writes through a temporary
 * file and a rename, and get reads the file back whole. lock pairs a blocking file lock with two
 * tasks on one shared daemon timer: one bounds the wait, and the other ends the program if the
 * lock is held too long.
 */
package com.fentatro.search;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Stores a few key-value pairs in files, one file per key,
 * and provides file locks guarded by timers.
 */
public final class FileKeyValueStore {
    /**
     * A daemon thread never keeps the JVM alive; this timer's single thread runs the wait-timeout
     * tasks and every handle's hold-limit task.
     */
    private Timer safeguardTimer = new Timer("file-kv-safeguard", true);
    private Path rootDir;
    private int lockWaitMs;

    private FileKeyValueStore(Path rootDir) {
        this.rootDir = rootDir;
        this.lockWaitMs = 70_000;
    }

    public void put(String key, String value) {
        Path destination = rootDir.resolve(key);
        // The random 32-hex-character suffix keeps concurrent writers of the same key off one
        // temporary file, and the file sits beside the destination so the move below can be
        // atomic.
        Path tmpFile = rootDir.resolve(key + "." + UUID.randomUUID().toString().replace("-", "").toLowerCase());
        ByteBuffer buffer = ByteBuffer.wrap(value.getBytes());
        try (FileChannel channel = FileChannel.open(tmpFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // CREATE without TRUNCATE_EXISTING keeps old content, so this clears leftovers from an
            // existing file.
            channel.truncate(0);
            while (buffer.hasRemaining()) channel.write(buffer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            // Readers see either the old file or the new one whole, never a partial write.
            Files.move(tmpFile, destination,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String get(String key) {
        Path file = rootDir.resolve(key);
        if (!Files.exists(file)) return null;
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            int size = 0;
            ArrayList<ByteBuffer> buffers = new ArrayList<>();
            while (true) {
                // Reads in 1024-byte chunks, filling each until it is full or read returns 0 or
                // -1; a chunk that ends less than full stops the loop. Example: 2,500 bytes gives
                // chunks of 1024, 1024 and 452. Exactly 1024 bytes gives a full chunk and then an
                // empty one, with size still 1024.
                ByteBuffer buffer = ByteBuffer.allocate(1024);
                do {
                    if (buffer.position() < buffer.capacity() && channel.read(buffer) > 0) {
                        continue;
                    }
                    break;
                } while (true);
                size += buffer.position();
                buffer.flip();
                buffers.add(buffer);
                if (buffer.limit() < buffer.capacity()) break;
            }
            byte[] data = new byte[size];
            int writeAt = 0;
            for (ByteBuffer buffer : buffers) {
                // After flip each chunk's position starts at 0, so the position after get is the
                // count copied.
                writeAt += buffer.get(data, writeAt, Math.min(data.length - writeAt, buffer.limit())).position();
            }
            return new String(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void remove(String key) {
        Path file = rootDir.resolve(key);
        try {
            // lock uses the same path for a key, so this also deletes that key's lock file.
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public FileLockHandle lock(String key, boolean wait) {
        Path lockFile = rootDir.resolve(key);
        FileChannel channel = null;
        TimerTask task = null;
        try {
            channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileChannel channel1 = channel;
            // closes the channel if the lock is not acquired in time, which interrupts channel.lock()
            task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        channel1.close();
                    } catch (IOException ignored) {
                    }
                }
            };
            // When the task closes the channel, a blocked lock() throws an
            // AsynchronousCloseException, which is a ClosedChannelException and is handled below.
            safeguardTimer.schedule(task, lockWaitMs);
            FileLock lock = channel.lock();
            // Cancelling cannot undo a run that already happened, so the channel may have been
            // closed just after the lock was granted; the isOpen check catches that.
            task.cancel();
            if (!channel.isOpen()) {
                // wait does not change whether lock() blocks; it only picks between an empty
                // handle and an exception when no lock is held.
                if (wait)
                    return new FileLockHandle(null, null);
                else
                    throw new RuntimeException("Failed to acquire a lock (race): " + key);
            } else {
                FileLockHandle handle = new FileLockHandle(channel, lock);
                safeguardTimer.schedule(handle.keepAliveTask, 65_000);
                return handle;
            }
        } catch (OverlappingFileLockException | IOException e) {
            // OverlappingFileLockException comes when this JVM already holds a lock on the file.
            if (task != null) task.cancel();
            if (channel != null) try {
                channel.close();
            } catch (IOException ignored) {
            }
            // An empty handle holds nothing and its close() does nothing, so callers can use
            // try-with-resources in both cases.
            if (wait) return new FileLockHandle(null, null);
            else if (e instanceof ClosedChannelException)
                throw new RuntimeException("Failed to acquire a lock: " + key);
            else
                throw new RuntimeException(e);
        }
    }

    public final static class FileLockHandle implements AutoCloseable {
        private final FileChannel channel;
        private final FileLock fileLock;
        final TimerTask keepAliveTask;

        public FileLockHandle(FileChannel channel, FileLock fileLock) {
            if ((channel == null) != (fileLock == null))
                throw new IllegalArgumentException();
            this.channel = channel;
            this.fileLock = fileLock;
            // releases the lock and terminates the program if the lock is held for too long
            this.keepAliveTask = fileLock == null ? null : new TimerTask() {
                @Override
                public void run() {
                    try {
                        FileLockHandle.this.close();
                    } finally {
                        System.out.println(
                                "ERROR: File lock safeguard was triggered. " +
                                        "Please report this error to support@vendor.example.");
                        System.exit(24);
                    }
                }
            };
        }

        @Override
        public void close() {
            // Empty handles have no task, so returning here also avoids the null keepAliveTask.
            if (fileLock == null) return;
            try {
                fileLock.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                // Nested finally blocks make sure the channel closes and the task is cancelled
                // even if an earlier step throws.
                try {
                    channel.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    keepAliveTask.cancel();
                }
            }
        }
    }

    public static FileKeyValueStore forClass(Class<?> clazz) {
        Path dir = Paths.get(System.getProperty("user.home")).resolve(".mi").resolve(clazz.getCanonicalName());
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new FileKeyValueStore(dir);
    }
}
