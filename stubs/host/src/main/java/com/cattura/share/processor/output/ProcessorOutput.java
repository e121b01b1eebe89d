/* Stand-in for the host's plug-in API (not served here): where a processor registers its outputs. */
package com.cattura.share.processor.output;

public interface ProcessorOutput
{
    void register(String path, Object output);
}
