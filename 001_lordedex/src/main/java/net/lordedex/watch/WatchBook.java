package net.lordedex.watch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.lordedex.law.OffenceKind;

/**
 * The act log in the world folder, {@code polis-watch/<dimension>/<day>.log}: one file per
 * dimension and UTC day, each a run of length-prefixed records, and {@code restored.log}, the
 * sequence numbers restores have put back.
 *
 * <p>Acts are numbered and written on the book's own writer thread, so the server thread never
 * waits on the disk; reads run on the reader thread through {@link #reader()}.
 */
public final class WatchBook {
    private static final long DAY = 86_400L;

    private final Path root;
    private final BiConsumer<String, Throwable> errorLog;
    /** Every dimension with a folder, or named at start; reads without a dimension go through these. */
    private final Set<String> known = ConcurrentHashMap.newKeySet();
    private final Set<Long> restored = ConcurrentHashMap.newKeySet();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(named("Polis watch writer"));
    private final ExecutorService reading = Executors.newSingleThreadExecutor(named("Polis watch reader"));
    private final Reader reader = new Reader();
    /** Writes handed over and not yet on disk. */
    private final AtomicInteger waiting = new AtomicInteger();
    private volatile boolean loaded;

    // Owned by the writer thread.
    private long next;
    private final Map<String, Open> open = new HashMap<>();
    private DataOutputStream restoredOut;

    /** The file a dimension's acts go to now, and the day it is for. */
    private record Open(long day, DataOutputStream out) {}

    public WatchBook(Path worldDir, List<String> dimensions, BiConsumer<String, Throwable> errorLog) {
        this.root = worldDir.resolve("polis-watch");
        this.errorLog = errorLog;
        known.addAll(dimensions);
    }

    private static java.util.concurrent.ThreadFactory named(String name) {
        return job -> {
            Thread thread = new Thread(job, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Reads the book's ends on the writer thread: nothing is numbered before the last number is known. */
    public void start() {
        writer.execute(() -> {
            try {
                Files.createDirectories(root);
                try (Stream<Path> folders = Files.list(root)) {
                    for (Path folder : (Iterable<Path>) folders::iterator) {
                        if (Files.isDirectory(folder)) known.add(dimensionOf(folder));
                    }
                }
                for (String dimension : known) next = Math.max(next, lastOf(dimension));
                Path marks = root.resolve("restored.log");
                if (Files.exists(marks)) {
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(marks)))) {
                        while (true) restored.add(in.readLong());
                    } catch (EOFException end) {
                        // Every whole mark is read.
                    }
                }
            } catch (IOException | RuntimeException failed) {
                errorLog.accept("Polis watch book could not be read", failed);
            } finally {
                loaded = true;
            }
        });
    }

    /**
     * The highest sequence number in a dimension's newest file holding a whole record. A record
     * cut short by a crash is trimmed off, so appends start on a whole record.
     */
    private long lastOf(String dimension) throws IOException {
        TreeMap<Long, Path> days = daysOf(dimension);
        for (Path day : days.descendingMap().values()) {
            long last = 0L;
            long whole = 0L;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(day)))) {
                while (true) {
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    last = Math.max(last, decode(body, dimension).seq());
                    whole += 4 + body.length;
                }
            } catch (EOFException end) {
                // The rest, if any, is a record cut short.
            }
            if (whole < Files.size(day)) {
                try (FileChannel file = FileChannel.open(day, StandardOpenOption.WRITE)) {
                    file.truncate(whole);
                }
            }
            if (last > 0L) return last;
        }
        return 0L;
    }

    /** Queues an act to be numbered and written. */
    public void write(Act act) {
        waiting.incrementAndGet();
        try {
            writer.execute(() -> {
                try {
                    Act numbered = act.numbered(++next);
                    byte[] body = encode(numbered);
                    DataOutputStream out = outFor(numbered.dimension(), Math.floorDiv(numbered.at(), DAY));
                    out.writeInt(body.length);
                    out.write(body);
                } catch (IOException | RuntimeException failed) {
                    errorLog.accept("Polis watch book could not write an act", failed);
                }
                settle();
            });
        } catch (RejectedExecutionException closed) {
            // The book is closed: the act is lost, as it would be on any write after stopping.
            waiting.decrementAndGet();
        }
    }

    /** Marks acts as put back by a restore. */
    public void restored(List<Long> seqs) {
        restored.addAll(seqs);
        waiting.incrementAndGet();
        try {
            writer.execute(() -> {
                try {
                    if (restoredOut == null) restoredOut = append(root.resolve("restored.log"));
                    for (long seq : seqs) restoredOut.writeLong(seq);
                } catch (IOException | RuntimeException failed) {
                    errorLog.accept("Polis watch book could not mark restored acts", failed);
                }
                settle();
            });
        } catch (RejectedExecutionException closed) {
            waiting.decrementAndGet();
        }
    }

    /** After each write: the last one waiting flushes everything to disk. */
    private void settle() {
        if (waiting.get() == 1) flush();
        waiting.decrementAndGet();
    }

    private void flush() {
        try {
            for (Open each : open.values()) each.out().flush();
            if (restoredOut != null) restoredOut.flush();
        } catch (IOException failed) {
            errorLog.accept("Polis watch book could not flush", failed);
        }
    }

    /** The book has read its ends and everything handed to it is on disk: reads see it all. */
    public boolean settled() {
        return loaded && waiting.get() == 0;
    }

    /** The sequence numbers restores have put back. */
    public Set<Long> restoredSeqs() {
        return Set.copyOf(restored);
    }

    private DataOutputStream outFor(String dimension, long day) throws IOException {
        Open current = open.get(dimension);
        if (current != null && current.day() == day) return current.out();
        // A new day closes the dimension's old file; only one file per dimension is open.
        if (current != null) current.out().close();
        known.add(dimension);
        Path folder = root.resolve(URLEncoder.encode(dimension, StandardCharsets.UTF_8));
        Files.createDirectories(folder);
        DataOutputStream out = append(folder.resolve(day + ".log"));
        open.put(dimension, new Open(day, out));
        return out;
    }

    private static DataOutputStream append(Path file) throws IOException {
        OutputStream raw = Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return new DataOutputStream(new BufferedOutputStream(raw));
    }

    private static String dimensionOf(Path folder) {
        return URLDecoder.decode(folder.getFileName().toString(), StandardCharsets.UTF_8);
    }

    /** A dimension's day files by day. */
    private TreeMap<Long, Path> daysOf(String dimension) throws IOException {
        TreeMap<Long, Path> days = new TreeMap<>();
        Path folder = root.resolve(URLEncoder.encode(dimension, StandardCharsets.UTF_8));
        if (!Files.isDirectory(folder)) return days;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (!name.endsWith(".log")) continue;
                try {
                    days.put(Long.parseLong(name.substring(0, name.length() - 4)), file);
                } catch (NumberFormatException stray) {
                    // Not a day file.
                }
            }
        }
        return days;
    }

    /** Flushes and closes the files once every act handed over is written. */
    public void close() {
        try {
            writer.execute(() -> {
                flush();
                try {
                    for (Open each : open.values()) each.out().close();
                    if (restoredOut != null) restoredOut.close();
                } catch (IOException failed) {
                    errorLog.accept("Polis watch book could not close", failed);
                }
                open.clear();
                restoredOut = null;
            });
        } catch (RejectedExecutionException already) {
            return;
        }
        writer.shutdown();
        reading.shutdown();
        try {
            if (!writer.awaitTermination(30, TimeUnit.SECONDS)) {
                errorLog.accept("Polis watch book did not finish writing in time", null);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    /** Every act answering the query, read on the reader thread. */
    public CompletableFuture<? extends Collection<Act>> find(Query query) {
        return reader.ask(() -> reader.scanNow(query));
    }

    public Reader reader() {
        return reader;
    }

    /** The reader thread: jobs run there one at a time, and may scan the book directly. */
    public final class Reader {
        private Reader() {}

        public <T> CompletableFuture<T> ask(Supplier<T> job) {
            try {
                return CompletableFuture.supplyAsync(job, reading);
            } catch (RejectedExecutionException closed) {
                return CompletableFuture.failedFuture(closed);
            }
        }

        /** Reads every act answering the query, in the order written; for jobs on the reader thread. */
        public List<Act> scanNow(Query query) {
            List<Act> found = new ArrayList<>();
            long fromDay = Math.floorDiv(query.from(), DAY);
            long toDay = Math.floorDiv(query.to(), DAY);
            for (String dimension : query.dimensions() == null ? Set.copyOf(known) : query.dimensions()) {
                try {
                    for (Path file : daysOf(dimension).subMap(fromDay, true, toDay, true).values()) {
                        read(file, dimension, query, found);
                    }
                } catch (IOException failed) {
                    errorLog.accept("Polis watch book could not be read", failed);
                }
            }
            return found;
        }
    }

    private void read(Path file, String dimension, Query query, List<Act> found) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                Act act = decode(body, dimension);
                if (query.test(act)) found.add(act);
            }
        } catch (EOFException end) {
            // Read up to the last whole record; one being written may follow.
        }
    }

    private static byte[] encode(Act act) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(160);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(act.seq());
        out.writeLong(act.at());
        out.writeInt(act.x());
        out.writeInt(act.y());
        out.writeInt(act.z());
        uuid(out, act.holder());
        Actor actor = act.actor();
        out.writeUTF(actor.kind().name());
        out.writeUTF(actor.type());
        uuid(out, actor.person());
        out.writeUTF(actor.personName());
        out.writeUTF(actor.profile());
        // Kinds go by name, so the file outlives a change in the order of the kinds.
        out.writeUTF(act.kind().name());
        out.writeUTF(act.before());
        out.writeUTF(act.after());
        out.writeUTF(act.what());
        out.writeInt(act.amount());
        out.writeLong(act.offence());
        out.writeInt(act.flags());
        out.writeInt(act.payload() == null ? -1 : act.payload().length);
        if (act.payload() != null) out.write(act.payload());
        return bytes.toByteArray();
    }

    private static Act decode(byte[] body, String dimension) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        long seq = in.readLong();
        long at = in.readLong();
        int x = in.readInt();
        int y = in.readInt();
        int z = in.readInt();
        UUID holder = uuid(in);
        Actor.Kind actorKind = Actor.Kind.valueOf(in.readUTF());
        Actor actor = new Actor(actorKind, in.readUTF(), uuid(in), in.readUTF(), in.readUTF());
        OffenceKind kind;
        try {
            kind = OffenceKind.valueOf(in.readUTF());
        } catch (IllegalArgumentException gone) {
            kind = OffenceKind.NOT_RECORDED;
        }
        String before = in.readUTF();
        String after = in.readUTF();
        String what = in.readUTF();
        int amount = in.readInt();
        long offence = in.readLong();
        int flags = in.readInt();
        int size = in.readInt();
        byte[] payload = size < 0 ? null : in.readNBytes(size);
        return new Act(seq, at, dimension, x, y, z, holder, actor, kind, before, after, what, amount, offence, flags,
                payload);
    }

    private static void uuid(DataOutputStream out, UUID id) throws IOException {
        out.writeBoolean(id != null);
        if (id != null) {
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
        }
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        return in.readBoolean() ? new UUID(in.readLong(), in.readLong()) : null;
    }
}
