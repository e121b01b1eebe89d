/* Stand-in for the FDK AAC encoder library's C API (not served here): only the part that
 * fdkwrapper calls. The encoding is handed on to libavcodec's AAC encoder (AAC-LC). */
#ifndef AACENC_LIB_H
#define AACENC_LIB_H

typedef unsigned int UINT;
typedef int INT;
typedef unsigned char UCHAR;

typedef enum {
    AACENC_OK = 0x0000,
    AACENC_INVALID_HANDLE = 0x0020,
    AACENC_MEMORY_ERROR = 0x0021,
    AACENC_UNSUPPORTED_PARAMETER = 0x0022,
    AACENC_INVALID_CONFIG = 0x0023,
    AACENC_INIT_ERROR = 0x0040,
    AACENC_ENCODE_ERROR = 0x0060,
    AACENC_ENCODE_EOF = 0x0080
} AACENC_ERROR;

typedef enum {
    AACENC_AOT = 0x0100,         /* audio object type: 2 is AAC-LC, the only one served */
    AACENC_BITRATE = 0x0101,     /* bits per second */
    AACENC_SAMPLERATE = 0x0103,
    AACENC_CHANNELMODE = 0x0106, /* 1 mono, 2 stereo */
    AACENC_TRANSMUX = 0x0300     /* 0 raw access units, 2 ADTS */
} AACENC_PARAM;

typedef enum {
    IN_AUDIO_DATA = 0,
    OUT_BITSTREAM_DATA = 3
} AACENC_BufferIdentifier;

typedef struct {
    INT numBufs;
    void **bufs;
    INT *bufferIdentifiers;
    INT *bufSizes;
    INT *bufElSizes;
} AACENC_BufDesc;

typedef struct {
    INT numInSamples; /* samples of all channels; -1 flushes */
    INT numAncBytes;
} AACENC_InArgs;

typedef struct {
    INT numOutBytes;
    INT numInSamples; /* samples taken from the input */
    INT numAncBytes;
    INT bitResState;
} AACENC_OutArgs;

typedef struct {
    UINT maxOutBufBytes;
    UINT maxAncBytes;
    UINT inBufFillLevel;  /* samples of all channels waiting for a frame */
    UINT inputChannels;
    UINT frameLength;     /* samples per channel in a frame */
    UINT nDelay;
    UINT nDelayCore;
    UCHAR confBuf[64];    /* AudioSpecificConfig */
    UINT confSize;
} AACENC_InfoStruct;

typedef struct AACENCODER *HANDLE_AACENCODER;

AACENC_ERROR aacEncOpen(HANDLE_AACENCODER *phAacEncoder, const UINT encModules, const UINT maxChannels);
AACENC_ERROR aacEncoder_SetParam(const HANDLE_AACENCODER hAacEncoder, const AACENC_PARAM param, const UINT value);
/* With all arguments but the handle NULL, initialises the encoder with the parameters set. */
AACENC_ERROR aacEncEncode(const HANDLE_AACENCODER hAacEncoder, const AACENC_BufDesc *inBufDesc,
                          const AACENC_BufDesc *outBufDesc, const AACENC_InArgs *inargs,
                          AACENC_OutArgs *outargs);
AACENC_ERROR aacEncInfo(const HANDLE_AACENCODER hAacEncoder, AACENC_InfoStruct *pInfo);
AACENC_ERROR aacEncClose(HANDLE_AACENCODER *phAacEncoder);

#endif
