package cattura.utils.time;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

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
