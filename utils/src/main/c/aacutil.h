/* aacutil: AAC bytes in native memory. fdkwrapper allocates them; AACUtil reads and frees them. */
#ifndef AACUTIL_H
#define AACUTIL_H

#include <stdint.h>

/* One encoded AAC frame (a raw access unit, or an ADTS frame), or an encoder's AudioSpecificConfig. */
typedef struct aac_data {
    long len;
    uint8_t *data;
} aac_data;

#endif
