/* Stand-in for the host application's plug-in API (not served here): only the members the plug-ins use. */
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;

public class AudioFormat extends Element
{
    private int _channels;
    private int _sampleRate;

    public AudioFormat() {}

    public AudioFormat(final int channels, final int sampleRate)
    {
        _channels = channels;
        _sampleRate = sampleRate;
    }

    public int getChannels() {return _channels;}

    public int getSampleRate() {return _sampleRate;}

    public void setSampleRate(final int sampleRate) {_sampleRate = sampleRate;}

    @Override
    public String toString() {return "AudioFormat[" + _channels + " ch, " + _sampleRate + " Hz]";}
}
