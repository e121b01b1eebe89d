/* aacutil: AAC bytes in native memory. fdkwrapper allocates them; AACUtil reads and frees them. */
#ifndef AACUTIL_H
#define AACUTIL_H

#include <stdint.h>

/* The AudioSpecificConfig of an encoder. */
typedef struct aac_header {
    long len;
    uint8_t *data;
} aac_header;

/* One encoded AAC frame (a raw access unit, or an ADTS frame). */
typedef struct aac_data {
    long len;
    uint8_t *data;
} aac_data;

#endif
