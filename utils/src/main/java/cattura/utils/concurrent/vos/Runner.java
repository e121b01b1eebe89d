/*
 * Runs listener callbacks on one thread, driven by a target state that the synchronized request
 * methods set and the thread polls. requestStartup creates and starts the thread. Each pass of its
 * loop compares the target with the current state. It calls onHalt or onResume on a change,
 * onCycle while running, and sleeps 10 ms while halted, until the target becomes IDLE; then it
 * calls onShutdown.
 */
package cattura.utils.concurrent.vos;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread that calls its listeners' onStart, then onCycle until shutdown is requested, onHalt and
 * onResume when asked, and onShutdown at the end. targetState() is where it was asked to go,
 * state() where it is.
 */
public abstract class Runner
{
    public interface Listener
    {
        enum STATE {IDLE, RUNNING, HALTED}

        void onStart();

        void onCycle();

        void onShutdown();

        void onHalt();

        void onResume();
    }

    /**
     * A shared idle runner for holders that have none of their own yet: it is not alive and refuses
     * halt, resume and shutdown, but requestStartup() starts its thread like any other.
     */
    public static final Runner Option = new Atomic("Option", true);

    public abstract void register(Listener listener);

    public abstract boolean requestStartup();

    public abstract boolean requestHalt();

    public abstract boolean requestResume();

    public abstract boolean requestShutdown();

    public abstract boolean isAliveAndUsable();

    public abstract Listener.STATE state();

    public abstract Listener.STATE targetState();

    public static class Atomic extends Runner
    {
        private static final Logger LOGGER = Logger.getLogger(Atomic.class.getName());

        private final String         _name;
        private final boolean        _isDaemon;
        private final List<Listener> _listeners = new CopyOnWriteArrayList<>();
        /**
         * Written only by the runner thread, and volatile so that state() sees its latest step.
         */
        private volatile Listener.STATE _state  = Listener.STATE.IDLE;
        private volatile Listener.STATE _target = Listener.STATE.IDLE;
        private volatile Thread _thread;

        public Atomic(final String name, final boolean isDaemon)
        {
            _name = name;
            _isDaemon = isDaemon;
        }

        @Override
        public void register(final Listener listener) {_listeners.add(listener);}

        @Override
        public synchronized boolean requestStartup()
        {
            // A runner starts at most once: the thread field is never cleared, so this returns
            // false even after the thread has ended.
            if (_thread != null) return false;
            _target = Listener.STATE.RUNNING;
            _thread = new Thread(this::run, _name);
            _thread.setDaemon(_isDaemon);
            _thread.start();
            return true;
        }

        @Override
        public synchronized boolean requestHalt()
        {
            // Halt, resume and shutdown only move the target; the thread acts on its next pass, so
            // state() can still show the old state after they return true.
            if (_target != Listener.STATE.RUNNING) return false;
            _target = Listener.STATE.HALTED;
            return true;
        }

        @Override
        public synchronized boolean requestResume()
        {
            if (_target != Listener.STATE.HALTED) return false;
            _target = Listener.STATE.RUNNING;
            return true;
        }

        @Override
        public synchronized boolean requestShutdown()
        {
            // Taken from RUNNING or HALTED; a halted runner then goes straight to onShutdown
            // without onResume.
            if (_target == Listener.STATE.IDLE) return false;
            _target = Listener.STATE.IDLE;
            return true;
        }

        @Override
        public boolean isAliveAndUsable()
        {
            final Thread thread = _thread;
            return thread != null && thread.isAlive();
        }

        @Override
        public Listener.STATE state() {return _state;}

        @Override
        public Listener.STATE targetState() {return _target;}

        private void each(final java.util.function.Consumer<Listener> callback)
        {
            // A listener that throws a RuntimeException is logged and the others still get the
            // callback; anything else thrown leaves run() without onShutdown.
            for (final Listener listener : _listeners) {
                try {
                    callback.accept(listener);
                } catch (RuntimeException ex) {
                    LOGGER.log(Level.WARNING, _name + " listener failed", ex);
                }
            }
        }

        private void run()
        {
            each(Listener::onStart);
            _state = Listener.STATE.RUNNING;
            // The target is read once per pass, so every branch of that pass acts on the same
            // value.
            for (Listener.STATE target; (target = _target) != Listener.STATE.IDLE; ) {
                // E.g. requestHalt while running: the next pass sees HALTED and RUNNING, calls
                // onHalt once and records HALTED; later passes fall to the sleep until a resume or
                // shutdown.
                if (target == Listener.STATE.HALTED && _state == Listener.STATE.RUNNING) {
                    each(Listener::onHalt);
                    _state = Listener.STATE.HALTED;
                } else if (target == Listener.STATE.RUNNING && _state == Listener.STATE.HALTED) {
                    each(Listener::onResume);
                    _state = Listener.STATE.RUNNING;
                } else if (_state == Listener.STATE.RUNNING) {
                    each(Listener::onCycle);
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        // An interrupt ends the loop as a shutdown would and still calls
                        // onShutdown, though the target keeps its value.
                        break;
                    }
                }
            }
            each(Listener::onShutdown);
            _state = Listener.STATE.IDLE;
        }
    }
}
