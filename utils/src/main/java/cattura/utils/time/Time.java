package cattura.utils.time;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Time
{
    private Time() {}

    /** Sleeps, and on interruption returns early with the thread's interrupt flag set again. */
    public static void safeSleep(final Duration duration)
    {
        safeSleep(duration.toMillis());
    }

    public static void safeSleep(final long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public static final class VO
    {
        private VO() {}

        /** Runs its task every interval, on a thread of its own, until cleared. */
        public static class Timeout
        {
            private static final Logger LOGGER = Logger.getLogger(Timeout.class.getName());

            private final long     _intervalMs;
            private final Runnable _task;
            private ScheduledExecutorService _executor;

            public Timeout(final long intervalMs, final Runnable task)
            {
                _intervalMs = intervalMs;
                _task = task;
            }

            /**
             * Starts the runs after the first delay; maxRuns 0 means no limit. A run that throws is
             * logged, and with stopOnError it also ends the runs. A running schedule is replaced.
             */
            public synchronized void schedule(final long firstDelayMs, final long maxRuns, final boolean stopOnError)
            {
                clear();
                final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
                    final Thread thread = new Thread(task, "Timeout");
                    thread.setDaemon(true);
                    return thread;
                });
                final AtomicLong runs = new AtomicLong();
                executor.scheduleWithFixedDelay(() -> {
                    try {
                        _task.run();
                    } catch (RuntimeException ex) {
                        LOGGER.log(Level.WARNING, "Timeout task failed", ex);
                        if (stopOnError) executor.shutdown();
                    }
                    if (maxRuns > 0 && runs.incrementAndGet() >= maxRuns) executor.shutdown();
                }, firstDelayMs, _intervalMs, TimeUnit.MILLISECONDS);
                _executor = executor;
            }

            public synchronized void clear()
            {
                if (_executor != null) _executor.shutdownNow();
                _executor = null;
            }
        }

        public static final class Timestamp
        {
            private Timestamp() {}

            /** False for no unit or a duration that isn't above zero. */
            public static boolean isPositive(final long duration, final TimeUnit unit)
            {
                return unit != null && duration > 0;
            }
        }
    }
}
