package cattura.utils.media.properties;

public final class MediaTypes
{
    private MediaTypes() {}

    /** What a writer encodes. */
    public enum Encoder {AUDIO, VIDEO, AUDIO_VIDEO}
}
