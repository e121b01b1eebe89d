package cattura.packet;

import cattura.utils.bytes.PrimitiveUtils;
import cattura.utils.media.PrimitiveStruct;

import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** One piece of media (a picture, an image, audio samples or bytes) with its time and sources. */
public class Packet<T>
{
    public enum Type {AUDIO, VIDEO}

    private final T           _content;
    private final Type        _type;
    private final Duration    _timestamp;
    private final Set<String> _sourceIds;

    public Packet(final T content, final Type type, final Duration timestamp, final Collection<String> sourceIds)
    {
        _content = content;
        _type = type;
        _timestamp = timestamp;
        _sourceIds = new LinkedHashSet<>(sourceIds);
    }

    public T getContent() {return _content;}

    public Type getType() {return _type;}

    public Duration getTimestamp() {return _timestamp;}

    public Set<String> getSourceIds() {return _sourceIds;}

    /** With copyData, the content is copied too, so the copy outlives a delete of the original. */
    public Packet<T> copy(final boolean copyData)
    {
        return new Packet<>(copyData ? copyOf(_content) : _content, _type, _timestamp, _sourceIds);
    }

    @SuppressWarnings("unchecked")
    private static <T> T copyOf(final T content)
    {
        if (content instanceof PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata) {
            final PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk =
                    new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata((PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata) content);
            chunk.data = PrimitiveUtils.deepCopy(chunk.data);
            return (T) chunk;
        }
        if (content instanceof BufferedImage) {
            final BufferedImage image = (BufferedImage) content;
            return (T) new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
        }
        if (content instanceof IVideoPicture) return (T) IVideoPicture.make((IVideoPicture) content);
        // IAudioSamples live on the Java heap, which a delete leaves to the garbage collector.
        return content;
    }

    /** Frees native content. */
    void delete()
    {
        if (_content instanceof IVideoPicture) ((IVideoPicture) _content).delete();
    }
}
