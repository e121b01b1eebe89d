package cattura.encoding.x264;

import lombok.Getter;
import lombok.Setter;

/**
 * The profile, preset and tune labels the encoder opens with (libx264's names, any case). A null
 * label leaves libx264's default.
 */
@Getter
@Setter
public abstract class X264Config
{
    private String _profileLabel;
    private String _presetLabel;
    private String _tuneLabel;

    protected X264Config(final String profileLabel, final String presetLabel, final String tuneLabel)
    {
        _profileLabel = profileLabel;
        _presetLabel = presetLabel;
        _tuneLabel = tuneLabel;
    }

    /** Low-latency live streaming: no B-frames or lookahead, cheap to encode. */
    public static class LIVE_STREAMING_LOW extends X264Config
    {
        public LIVE_STREAMING_LOW()
        {
            super("baseline", "veryfast", "zerolatency");
        }
    }
}
