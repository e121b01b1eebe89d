# Builds the JNI libraries into target/native/lib<name>.so; Maven runs it before compiling.
JAVA_HOME ?= $(shell dirname $$(dirname $$(readlink -f $$(command -v javac))))
OUT       := target/native
CDIRS     := utils/src/main/c stubs/fdk-aac/src
CFLAGS    += -O2 -fPIC -Wall -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux $(addprefix -I,$(CDIRS))
LDFLAGS   += -shared -L$(OUT) -Wl,-rpath,'$$ORIGIN'

LIBS := nativeutil h264util aacutil flvutil fdk-aac fdkwrapper x264wrapper rtmpdumpwrapper

all: $(addprefix $(OUT)/lib,$(addsuffix .so,$(LIBS)))

$(OUT):
	mkdir -p $@

$(OUT)/libnativeutil.so: utils/src/main/c/nativeutil.c | $(OUT)
	$(CC) $(CFLAGS) $< -o $@ $(LDFLAGS)

$(OUT)/libh264util.so: utils/src/main/c/h264util.c $(OUT)/libnativeutil.so
	$(CC) $(CFLAGS) $< -o $@ $(LDFLAGS) -lnativeutil

$(OUT)/libaacutil.so: utils/src/main/c/aacutil.c $(OUT)/libnativeutil.so
	$(CC) $(CFLAGS) $< -o $@ $(LDFLAGS) -lnativeutil

$(OUT)/libflvutil.so: utils/src/main/c/flvutil.c | $(OUT)
	$(CC) $(CFLAGS) $< -o $@ $(LDFLAGS)

# Stand-in for the FDK AAC library, over Debian's libavcodec.
$(OUT)/libfdk-aac.so: stubs/fdk-aac/src/aacenc_lib.c stubs/fdk-aac/src/aacenc_lib.h | $(OUT)
	$(CC) $(CFLAGS) $< -o $@ $(LDFLAGS) -lavcodec -lavutil

$(OUT)/libfdkwrapper.so: fdk/src/main/c/fdkwrapper.c $(OUT)/libnativeutil.so $(OUT)/libfdk-aac.so
	$(CC) $(CFLAGS) $< -o $@ $(LDFLAGS) -lnativeutil -lfdk-aac

$(OUT)/libx264wrapper.so: x264/src/main/c/x264wrapper.c $(OUT)/libnativeutil.so $(OUT)/libh264util.so
	$(CC) $(CFLAGS) $< -o $@ $(LDFLAGS) -lnativeutil -lh264util -lx264

$(OUT)/librtmpdumpwrapper.so: rtmpdump/src/main/c/rtmpdumpwrapper.c $(OUT)/libnativeutil.so $(OUT)/libflvutil.so
	$(CC) $(CFLAGS) $< -o $@ $(LDFLAGS) -lnativeutil -lflvutil -lrtmp -lpthread

clean:
	rm -rf $(OUT)

.PHONY: all clean
