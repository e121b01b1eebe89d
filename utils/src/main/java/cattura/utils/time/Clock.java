package cattura.utils.time;

/** The host's clocks, injected into processors. */
public interface Clock
{
    /** Counts from zero at the start of a session and never goes back. */
    interface MonotonicFromZero extends Clock {}

    /** Stands still while the session is paused. */
    interface Pausable extends Clock {}
}
