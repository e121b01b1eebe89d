package cattura.encoding.x264;

import lombok.Getter;
import lombok.Setter;

/**
 * Rate-control settings applied when the encoder opens; a negative value leaves the preset's.
 * Bitrates and the VBV buffer are in kbit/s and kbit, as libx264 takes them.
 */
@Getter
@Setter
public class X264Params
{
    private X264Wrapper.RATE_CONTROL _rateControl = null;
    private int   _bitrate       = -1;
    private int   _keyintMax     = -1;
    private float _rfConstant    = -1;
    private int   _vbvMaxBitrate = -1;
    private int   _vbvBufferSize = -1;

    public static void applyRateControlMethod(final X264Params params, final X264Wrapper.RATE_CONTROL rateControl)
    {
        params.setRateControl(rateControl);
    }

    public static void applyVBVCeilingBufferSize(final X264Params params, final int vbvMaxBitrate, final int vbvBufferSize)
    {
        params.setVbvMaxBitrate(vbvMaxBitrate);
        params.setVbvBufferSize(vbvBufferSize);
    }

    /** The params of libx264 build 155. */
    public static class Build155 extends X264Params {}
}
