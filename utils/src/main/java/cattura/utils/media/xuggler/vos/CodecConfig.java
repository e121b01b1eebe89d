package cattura.utils.media.xuggler.vos;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.ICodec;

/** The codec of a stream and its properties; valid with a codec and positive properties. */
public final class CodecConfig
{
    private CodecConfig() {}

    public static class Audio
    {
        private ICodec.ID _codecID;
        private int _numberOfChannels = -1;
        private int _sampleRate = -1;

        public void updateAudioFormatProperties(final int numberOfChannels, final int sampleRate)
        {
            _numberOfChannels = numberOfChannels;
            _sampleRate = sampleRate;
        }

        /** The writer and the output path the codec is for are not needed to hold it. */
        public void updateCodecID(final ICodec.ID codecID, final IMediaWriter mediaWriter, final String fullPath)
        {
            _codecID = codecID;
        }

        public boolean isValid() {return _codecID != null && _numberOfChannels > 0 && _sampleRate > 0;}

        public ICodec.ID getCodecID() {return _codecID;}

        public int getNumberOfChannels() {return _numberOfChannels;}

        public int getSampleRate() {return _sampleRate;}
    }

    public static class Video
    {
        private ICodec.ID _codecID;
        private int _width = -1;
        private int _height = -1;

        /** Takes the size when both are positive; false, leaving the size, otherwise. */
        public boolean updateDimensions(final int width, final int height)
        {
            if (width <= 0 || height <= 0) return false;
            _width = width;
            _height = height;
            return true;
        }

        /** The writer and the output path the codec is for are not needed to hold it. */
        public void updateCodecID(final ICodec.ID codecID, final IMediaWriter mediaWriter, final String fullPath)
        {
            _codecID = codecID;
        }

        public boolean isValid() {return _codecID != null && _width > 0 && _height > 0;}

        public ICodec.ID getCodecID() {return _codecID;}

        public int getWidth() {return _width;}

        public int getHeight() {return _height;}
    }
}
