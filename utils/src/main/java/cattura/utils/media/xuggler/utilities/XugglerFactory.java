/*
 * Builds Xuggler objects without letting their failures escape. It makes an audio format for
 * decoded samples, a media writer wrapped in an Optional that is empty when creation throws, and
 * finds the first stream coder of a wanted codec type in a container. The nested classes only
 * group static helpers and cannot be instantiated.
 */
package cattura.utils.media.xuggler.utilities;

import com.xuggle.mediatool.IMediaListener;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStreamCoder;

import java.util.Optional;

import javax.sound.sampled.AudioFormat;

public final class XugglerFactory
{
    private XugglerFactory() {}

    /** The samples' format as signed little-endian PCM; null without samples or a sample rate. */
    public static AudioFormat toAudioFormat(final IAudioSamples samples)
    {
        // Example: 44100 Hz stereo samples give signed little-endian PCM at 44100 Hz with 2
        // channels and 4-byte frames; the bit depth is always 16, whatever the samples hold.
        if (samples == null || samples.getSampleRate() <= 0 || samples.getChannels() <= 0) return null;
        return new AudioFormat(samples.getSampleRate(), 16, samples.getChannels(), true, false);
    }

    public static final class Writer
    {
        private Writer() {}

        public static Optional<IMediaWriter> makeMediaWriter(final String url, final IMediaListener... listeners)
        {
            // Interleaving is forced unless the caller says otherwise.
            return makeMediaWriter(url, true, listeners);
        }

        /** Empty when no writer can be made for the url, such as for an unknown extension. */
        public static Optional<IMediaWriter> makeMediaWriter(final String url, final boolean forceInterleave,
                                                             final IMediaListener... listeners)
        {
            try {
                final IMediaWriter writer = ToolFactory.makeWriter(url);
                writer.setForceInterleave(forceInterleave);
                for (final IMediaListener listener : listeners) writer.addListener(listener);
                return Optional.of(writer);
            } catch (RuntimeException ex) {
                return Optional.empty();
            }
        }
    }

    public static final class Decoder
    {
        private Decoder() {}

        public static Optional<IStreamCoder> returnFirstStreamCoderOfType(final ICodec.Type type, final IContainer container)
        {
            // The container's coder order is kept, so the first listed match wins; the result is
            // empty when no coder has the type.
            return container.getStreamCoders().stream().filter(coder -> coder.getCodecType() == type).findFirst();
        }
    }
}
