package cattura.utils.time;

import java.util.concurrent.TimeUnit;

public final class FPS
{
    private FPS() {}

    public static final class VO
    {
        private VO() {}

        /** Keeps frames at the target rate: a frame that comes too soon after the last kept one is dropped. */
        public static class AnalyzeTimestampsCounter
        {
            private final long _intervalNs;
            private long _nextNs = -1;

            public AnalyzeTimestampsCounter(final double targetFps)
            {
                _intervalNs = (long) (TimeUnit.SECONDS.toNanos(1) / targetFps);
            }

            /** The frame interval in milliseconds. */
            public long fpsInMillis() {return TimeUnit.NANOSECONDS.toMillis(_intervalNs);}

            /**
             * True when the frame at this time should be kept. A quarter interval early still
             * counts as on time; after a gap of more than an interval the schedule restarts.
             */
            public synchronized boolean shouldUseWithUpdateInternals(final long timestampNs)
            {
                if (_nextNs >= 0 && timestampNs < _nextNs - _intervalNs / 4) return false;
                _nextNs = _nextNs < 0 || timestampNs - _nextNs > _intervalNs ? timestampNs + _intervalNs : _nextNs + _intervalNs;
                return true;
            }

            public synchronized void pause() {_nextNs = -1;}

            /** The first frame after a resume is kept. */
            public synchronized void resume() {_nextNs = -1;}
        }
    }
}
