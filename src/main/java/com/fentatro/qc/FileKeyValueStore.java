/*
 * Stores string values as files named by key, all in one directory per class under the user's
 * home. write puts the content in a uniquely named sibling file and atomically moves it over the
 * key's file. read returns null for a missing key and otherwise gathers every byte in 1024-byte
 * chunks. acquireLock takes an exclusive lock on the key's file and returns it inside a
 * LockHandle. One daemon timer is shared by all lock calls: one task bounds the wait for a lock,
 * and a second ends the process if a handle stays open too long, so callers must close handles
 * promptly.
 */
package com.fentatro.qc;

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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public final class FileKeyValueStore {
    private Path root;
    /**
     * Daemon timer, so pending safeguard tasks never keep the JVM alive on their own; its single
     * thread serves every acquireLock call and every handle safeguard of this store.
     */
    private Timer safeguardTimer = new Timer("file-kv-safeguard", true);
    // 22 sec timeout
    private int lockTimeoutMillis = 22000;

    private FileKeyValueStore(Path root) {
        this.root = root;
    }

    /**
     * Builds the store's directory under the user's home, with the class's canonical name as its
     * last element, and creates any missing directories; an IOException is rethrown unchecked.
     */
    public static FileKeyValueStore forClass(Class<?> cls) {
        Path root = Paths.get(System.getProperty("user.home"))
                .resolve("")
                .resolve(cls.getCanonicalName());
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new FileKeyValueStore(root);
    }

    public void write(String key, String content) {
        // The temporary name adds a dot and the UUID as 32 lowercase hex digits, so concurrent
        // writers of one key each get their own sibling file in the same directory, which the
        // atomic move relies on.
        Path file = root.resolve(key),
                tmp = root.resolve(key + "." + UUID.randomUUID().toString().replace("-", "").toLowerCase());
        // getBytes() without a charset uses the platform default, the same charset that read
        // decodes with.
        ByteBuffer buffer = ByteBuffer.wrap(content.getBytes());

        // create tmp file
        try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // CREATE does not truncate an existing file, so this clears leftover bytes; the loop
            // below repeats because one write call may not drain the buffer.
            channel.truncate(0);
            while (buffer.hasRemaining()) channel.write(buffer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // atomically replace value
        try {
            // ATOMIC_MOVE means a concurrent read sees either the old file or the complete new
            // one, never a partly written value.
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String read(String key) {
        Path file = root.resolve(key);
        if (!Files.exists(file))
            return null;

        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            List<ByteBuffer> buffers = new ArrayList<>();
            int len = 0;
            ByteBuffer buffer;
            // Fills 1024-byte chunks, each until it is full or read returns 0 or -1, and stops
            // after the first chunk that is not full. Example: a 2500-byte file gives chunks of
            // 1024, 1024 and 452, so len is 2500; a 2048-byte file needs a third, empty chunk to
            // see the end.
            do {
                buffer = ByteBuffer.allocate(1024);
                while (buffer.position() < buffer.capacity() && channel.read(buffer) > 0 /* read fully */) ;
                len += buffer.position();
                buffer.flip();
                buffers.add(buffer);
            } while (buffer.limit() >= buffer.capacity() /* is still reading */);
            byte[] res = new byte[len];
            int off = 0;
            for (ByteBuffer singleBuffer : buffers) {
                // Each flipped chunk copies its limit bytes into res at off; get returns the chunk
                // itself, whose position then equals the count copied, which advances off.
                ByteBuffer b = singleBuffer.get(res, off, Math.min(res.length - off, singleBuffer.limit()));
                off += b.position();
            }
            return new String(res);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void delete(String key) {
        Path file = root.resolve(key);
        try {
            // A missing key is not an error; any other I/O failure is rethrown unchecked.
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Owns an open channel and its exclusive lock for one key, or neither, the empty form standing
     * for a lock that could not be taken when the caller allowed failure. Use it with
     * try-with-resources, since its safeguard task ends the process if it stays open.
     */
    public static final class LockHandle implements AutoCloseable {
        private final FileChannel channel;
        private final FileLock lock;
        final TimerTask safeguardTask;

        public LockHandle(FileChannel channel, FileLock lock) {
            if ((channel == null) != (lock == null))
                throw new IllegalArgumentException();
            this.channel = channel;
            this.lock = lock;
            // terminates the process if the lock is held for too long
            this.safeguardTask = lock == null ? null : new TimerTask() {

                private LockHandle lockHandle = LockHandle.this;

                @Override
                public void run() {
                    try {
                        lockHandle.close();
                    } finally {
                        System.out.println("ERROR: File lock safeguard was triggered. Please report this " +
                                "error to support@vendor.example.");
                        System.exit(24);
                    }
                }
            };
        }

        @Override
        public void close() {
            if (lock == null)
                return;
            try {
                lock.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    channel.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } finally {
                    safeguardTask.cancel();
                }
            }
        }
    }

    /**
     * Blocks until an exclusive lock on the key's file is held, creating the file if needed. If
     * the wait reaches lockTimeoutMillis, the timer closes the channel and lock() fails with a
     * ClosedChannelException; with mayFail the caller gets an empty handle, otherwise an unchecked
     * exception.
     */
    public LockHandle acquireLock(String key, boolean mayFail) {
        Path file = root.resolve(key);

        try {
            FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // closes the channel if the lock can't be taken in time
            TimerTask task = new TimerTask() {
                private FileChannel task_channel = channel;

                @Override
                public void run() {
                    try {
                        task_channel.close();
                    } catch (IOException ignored) {
                    }
                }
            };

            safeguardTimer.schedule(task, lockTimeoutMillis);
            FileLock lock = channel.lock();
            // The timer may already have closed the channel between lock() returning and this
            // cancel, so the open check below decides the outcome.
            task.cancel();

            if (!channel.isOpen()) {
                if (mayFail)
                    return new LockHandle(null, null);

                throw new RuntimeException("Failed to acquire a lock (race): " + key);
            }
            LockHandle lockHandle = new LockHandle(channel, lock);
            // Once held, the lock has 21000 ms before the safeguard closes the handle and exits
            // the process.
            safeguardTimer.schedule(lockHandle.safeguardTask, 21000L);
            return lockHandle;
        } catch (ClosedChannelException e) {
            if (mayFail)
                return new LockHandle(null, null);

            throw new RuntimeException("Failed to acquire a lock: " + key);
        } catch (OverlappingFileLockException | IOException e) {
            throw new RuntimeException(e);
        }
    }
}
