/*
 * Buffers packets between the producers that call pushToFrameBuffer and one Runner thread that
 * drains them into an encoder. Entries sit in a fixed-size fair queue, each paired with a
 * callback. readHead takes one entry, waiting only when given a positive timeout, and passes it to
 * unpackAndProcessPacket, which subclasses override to encode. startup replaces any earlier runner
 * with a fresh one that calls back into the registered listener, and pause, resume and shutdown
 * only forward requests to that runner. elapsedTimestampInMicros shares a single start time across
 * every caller, so all timestamps become offsets from the first one seen.
 */
package cattura.encoding.writer;

import cattura.packet.Packets;
import cattura.utils.concurrent.vos.Runner;
import cattura.utils.interfaces.IPausable;
import cattura.utils.time.Time;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.IStreamCoder;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractStreamCoder implements IPausable {

    /**
     * Set by the subclass at the end of its shutdown work and cleared by startup; volatile because
     * it is read from threads other than the runner's.
     */
    protected volatile boolean _hasFlushed = false;
    /**
     * -1 means no start time has been claimed yet; the first call to elapsedTimestampInMicros
     * replaces it atomically.
     */
    private AtomicLong _startTimeNs = new AtomicLong(-1);
    protected final IMediaWriter _mediaWriter;
    protected final IStreamCoder _coder;
    protected final int _streamIndex;
    protected final Object _muxerLock;
    protected final ArrayBlockingQueue<PacketWithCallback> _frameBuffer;
    protected final Logger _logger;
    /**
     * Runner.Option stands in until startup installs a real runner, so the lifecycle calls below
     * always have a runner to forward to.
     */
    private Runner _runner = Runner.Option;
    protected final XugglerMediaWriter.Listener _listener;
    private boolean _flushBufferBeforeReconfiguring = true;
    private boolean _deletePacketsAfterUse = false;
    private boolean _copyPackets = true;
    private boolean _isDebug = false;
    private boolean _logReadFailures = false;

    public AbstractStreamCoder(IMediaWriter $writer, IStreamCoder $coder, int $streamIndex, Object $muxerLock, int $bufferSize, Logger $logger, XugglerMediaWriter.Listener $listener) {

        _mediaWriter = $writer;
        _coder = $coder;
        _streamIndex = $streamIndex;
        _muxerLock = $muxerLock;
        _logger = $logger;
        _listener = ($listener == null) ? XugglerMediaWriter.Listener.NOOP : $listener;
        // Capacity is fixed at $bufferSize, and fairness makes threads blocked on the queue
        // proceed in FIFO order.
        _frameBuffer = new ArrayBlockingQueue<>(
            $bufferSize,
            true);
    }

    public abstract boolean pushToFrameBuffer(Packets $packet, Consumer<Packets> $callback);

    public final void startup(Runner.Listener $listener) {

        // The previous runner is asked to stop before the field is replaced, so it is not left
        // running with no reference held.
        _runner.requestShutdown();
        _runner = new Runner.Atomic(this.getClass().getSimpleName() + "Runner", false);
        _runner.register($listener);
        // Cleared before the new runner starts, so a restarted coder does not report a flush from
        // its previous run.
        _hasFlushed = false;
        _runner.requestStartup();
    }

    public final boolean pauseProcessing() {

        if (!_runner.requestHalt()) {
            return false;
        }
        _logger.info("pauseProcessing()");
        return true;
    }

    public final boolean resumeProcessing() {

        if (!_runner.requestResume()) {
            return false;
        }
        _logger.info("resumeProcessing()");
        return true;
    }

    public final boolean shutdown() {

        if (!_runner.requestShutdown()) {
            return false;
        }
        _logger.log(
            Level.INFO,
            "{0}.shutdown()",
            this.getClass().getSimpleName());
        return true;
    }

    public final boolean flushBufferBeforeReconfiguring() {

        return _flushBufferBeforeReconfiguring;
    }

    public final void flushBufferBeforeReconfiguring(boolean $flushBufferBeforeReconfiguring) {

        _flushBufferBeforeReconfiguring = $flushBufferBeforeReconfiguring;
    }

    public final boolean deletePacketsAfterUse() {

        return _deletePacketsAfterUse;
    }

    public final void deletePacketsAfterUse(boolean $deletePacketsAfterUse) {

        _deletePacketsAfterUse = $deletePacketsAfterUse;
    }

    public final boolean copyPackets() {

        return _copyPackets;
    }

    public final void copyPackets(boolean $copyPackets) {

        _copyPackets = $copyPackets;
    }

    public final boolean hasFlushed() {

        return _hasFlushed;
    }

    public final boolean isShutdown() {

        // Counts as shut down when the runner can no longer be used or has reached IDLE.
        return !_runner.isAliveAndUsable() || _runner.state() == Runner.Listener.STATE.IDLE;
    }

    public final boolean isShuttingDown() {

        // Becomes true as soon as shutdown is requested, before the runner actually reaches IDLE.
        return _runner.targetState() == Runner.Listener.STATE.IDLE;
    }

    public final boolean isDebug() {

        return _isDebug;
    }

    public final void isDebug(boolean $isDebug) {

        _isDebug = $isDebug;
    }

    public final boolean isLoggingReadFailures() {

        return _logReadFailures;
    }

    public final void isLoggingReadFailures(boolean $logReadFailures) {

        _logReadFailures = $logReadFailures;
    }

    protected abstract Class<?> filterPrefferedType(Packets $packet);

    protected abstract List<Class<?>> filterCorrectTypes(Packets $packet);

    /**
     * The first caller's timestamp becomes the origin and gets 0. With an origin of 1,000,000 ns,
     * a later 3,500,000 ns returns 2,500 µs; sub-microsecond remainders are truncated.
     */
    protected final long elapsedTimestampInMicros(long $timestampInNs) {

        if (_startTimeNs.compareAndSet(
                -1,
                $timestampInNs)) {
            return 0L;
        }
        return TimeUnit.MICROSECONDS.convert(
            $timestampInNs - _startTimeNs.get(),
            TimeUnit.NANOSECONDS);
    }

    protected final boolean unpackAndProcessPacket(Packets $packet) {

        return unpackAndProcessPacket(
            $packet,
            PacketWithCallback.NOOP);
    }

    /**
     * The base step only screens out empty packets: they go straight back through the callback and
     * return false. A true result tells the overriding method to go on and encode.
     */
    protected boolean unpackAndProcessPacket(Packets $packet, Consumer<Packets> $callback) {

        if (!$packet.getPackets().isEmpty()) {
            return true;
        }
        if ($callback != null) {
            $callback.accept($packet);
        }
        return false;
    }

    protected final boolean readHead() {

        return readHead(
            -1,
            null);
    }

    protected final boolean readHead(long $waitDuration, TimeUnit $timeUnit) {

        PacketWithCallback packetWithCallback;

        try {
            // A positive timeout blocks for up to that long; otherwise the poll returns at once,
            // with null if nothing is queued.
            packetWithCallback = (Time.VO.Timestamp.isPositive($waitDuration /* aka timeout */, $timeUnit)
                ? _frameBuffer.poll(
                    $waitDuration /* duration */,
                    $timeUnit /* timeout unit */)
                : _frameBuffer.poll());
        } catch (InterruptedException $dropFrame) {
            _logger.log(
                Level.WARNING,
                "Failed to retrieve packet from frame buffer because read interrupted.",
                $dropFrame);
            return false;
        }
        // A null here means the wait timed out or the buffer was empty; the entry's callback is
        // not involved because there is no entry.
        if (packetWithCallback == null) {
            if (_logReadFailures) {
                final String justification = ($waitDuration > 0
                    ? "failed to get new packets while reading before timeout."
                    : "frame buffer is empty.");

                _logger.log(
                    Level.WARNING,
                    "{0} failed to retrieve packet from frame buffer because {1}",
                    new Object[]{this.getClass().getSimpleName(), justification} /* parameters */);
            }
            return false;
        }
        return unpackAndProcessPacket(
            packetWithCallback.getPacket(),
            packetWithCallback.getCallback());
    }


    /**
     * Will do everything in its power and in its circumstances to dump every thing
     * from the buffer.
     */
    protected final void readRemaining(boolean $flushRemaining) {

        readRemaining(
            -1 /* timeout */,
            null /* timeout unit */,
            $flushRemaining);
    }

    /**
     * Only the entries present at the start are read, each with its own timeout. Entries added
     * while this loop runs are discarded by the clear when $flushRemaining is set, and their
     * callbacks are not called.
     */
    protected final void readRemaining(long $waitDuration, TimeUnit $timeUnit, boolean $flushRemaining) {

        final int numbRemaining = _frameBuffer.size();
        int numbProcessed = 0;

        while (numbProcessed++ < numbRemaining) {
            readHead(
                $waitDuration,
                $timeUnit);
        }
        if ($flushRemaining) {
            _frameBuffer.clear();
        }
    }

    /**
     * Pairs a queued packet with the consumer that is handed that packet once it has been
     * processed or dropped.
     */
    public static final class PacketWithCallback {

        public static final Consumer<Packets> NOOP = $packet -> {
        };

        private final Packets _packet;
        private final Consumer<Packets> _callback;

        PacketWithCallback(Packets $packet, Consumer<Packets> $callback) {

            _packet = $packet;
            // Substituting NOOP means getCallback never returns null.
            _callback = ($callback == null ? NOOP : $callback);
        }

        public Packets getPacket() {

            return _packet;
        }

        public Consumer<Packets> getCallback() {

            return _callback;
        }
    }
}
