package cattura.utils.time;

import java.time.Duration;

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
}
