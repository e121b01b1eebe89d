/*
 * Tests the RTMP publishing wrapper against a real nginx server from NginxRtmp. The main test
 * encodes AAC silence and blank H.264 pictures and sends them in timestamp order. It then checks
 * with Probe that the server recorded both codecs for about two seconds. Other tests stop the
 * server to force a reconnect status. They hold a reconnect inside the wrapper while close is
 * attempted, and probe reachability on a port with no listener. The static URL, buffer-size and
 * status-code helpers are checked without a server.
 */
package cattura.streaming.rtmpdump;

import cattura.encoding.fdk.FDKWrapper;
import cattura.encoding.x264.X264Config;
import cattura.encoding.x264.X264Params;
import cattura.encoding.x264.X264Wrapper;
import cattura.testing.NginxRtmp;
import cattura.testing.Probe;
import cattura.utils.aac.AACUtil;
import cattura.utils.h264.H264Util;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import org.junit.jupiter.api.Test;

import java.awt.Dimension;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RTMPDumpWrapperTest
{
    private static final Logger LOGGER = Logger.getLogger(RTMPDumpWrapperTest.class.getName());
    private static final Dimension SIZE = new Dimension(320, 240);

    private static RTMPDumpWrapper connect(NginxRtmp server, String stream)
    {
        // Empty strings, four false flags and the sizes 8192 and 512 KiB are shared by every test
        // that connects this way.
        return new RTMPDumpWrapper(server.url(stream), "", "", false, false, false, false, 8_192, 512 * 1024, LOGGER);
    }

    /**
     * Binding port 0 and releasing it yields a port number with nothing listening on it just
     * afterwards.
     */
    private static int closedPort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void publishesTwoSecondsOfAacAndH264ThatTheServerRecords() throws Exception
    {
        try (NginxRtmp server = new NginxRtmp()) {
            final FDKWrapper fdk = new FDKWrapper(128_000, true, 44_100, 1, LOGGER);
            final X264Wrapper x264 = new X264Wrapper(SIZE, 30, 1, 1_000, new X264Config.LIVE_STREAMING_LOW(), new X264Params(), LOGGER);
            final RTMPDumpWrapper rtmp = connect(server, "job");
            assertTrue(rtmp.isConnected());
            assertEquals(0, rtmp.sendMetadata(SIZE, 1000, 30, 128, 44_100, 2, 1));

            final long aacHeader = fdk.getHeaderAddress();
            assertEquals(RTMPDumpWrapper.STATUS.OK, rtmp.sendAACHeader(aacHeader));
            AACUtil.free_aac_header(aacHeader);
            final long h264Header = x264.getHeaderAddress();
            assertEquals(RTMPDumpWrapper.STATUS.OK, rtmp.sendH264Header(h264Header));
            H264Util.free_NALUS(h264Header);

            // The buffer holds zero bytes and is reused unchanged for every AAC frame, so the
            // audio is silence.
            final byte[] silence = new byte[(int) fdk.getExpectedInLenB(2)];
            // The picture is never filled; only its timing matters for the recording's length.
            final IVideoPicture picture = IVideoPicture.make(IPixelFormat.Type.YUV420P, SIZE.width, SIZE.height);
            int audioFrames = 0;
            for (int frame = 0; frame < 60; frame++) {
                final long ms = frame * 1000L / 30;
                // An AAC frame of 1024 samples at 44.1 kHz lasts 1024000/44100 ms, and every frame
                // starting at or before this picture's time is sent first. Before the 33 ms
                // picture, frames 0 (0 ms) and 1 (23 ms) go out, while frame 2 (46 ms) waits.
                for (; audioFrames * 1024_000L / 44_100 <= ms; audioFrames++) {
                    final long aac = fdk.encode(silence, 2);
                    assertEquals(RTMPDumpWrapper.STATUS.OK, rtmp.sendAACData(aac, Duration.ofMillis(audioFrames * 1024_000L / 44_100)));
                    AACUtil.free_aac_data(aac);
                }
                final long nals = x264.encode(picture.getMyCPtr(), ms, X264Wrapper.OUTPUT_TYPE.H264_NALUS);
                // Zero means no output for this picture, so there is nothing to send or free.
                if (nals > 0) {
                    assertEquals(RTMPDumpWrapper.STATUS.OK, rtmp.sendH264NALS(nals));
                    H264Util.free_NALUS(nals);
                }
            }
            picture.delete();
            rtmp.close();
            assertFalse(rtmp.isConnected());
            // After close, a send throws IllegalStateException rather than returning a status.
            assertThrows(IllegalStateException.class, () -> rtmp.sendAACData(0, Duration.ZERO));
            x264.close();
            fdk.close();

            // Gives nginx time to finish writing the recording before ffprobe reads it.
            Thread.sleep(500);
            final Probe probe = Probe.of(server.recording("job"));
            assertTrue(probe.codecs.contains("h264") && probe.codecs.contains("aac"), probe.codecs.toString());
            // 60 pictures at 30 fps make two seconds, checked within 0.3 s.
            assertEquals(2.0, probe.seconds, 0.3);
        }
    }

    @Test
    void aLostConnectionAsksForAReconnect() throws Exception
    {
        final NginxRtmp server = new NginxRtmp();
        final RTMPDumpWrapper rtmp = connect(server, "lost");
        final FDKWrapper fdk = new FDKWrapper(128_000, true, 44_100, 1, LOGGER);
        final long header = fdk.getHeaderAddress();
        // The server goes away after the connection is made, and the first sends can still succeed
        // because a write to a closed TCP peer is usually accepted locally. The loop retries up to
        // 50 times, 20 ms apart, until a status other than OK comes back.
        server.stop();
        RTMPDumpWrapper.STATUS status = RTMPDumpWrapper.STATUS.OK;
        for (int i = 0; i < 50 && status == RTMPDumpWrapper.STATUS.OK; i++) {
            status = rtmp.sendAACHeader(header);
            Thread.sleep(20);
        }
        AACUtil.free_aac_header(header);
        fdk.close();
        rtmp.close();
        assertEquals(RTMPDumpWrapper.STATUS.NEEDS_TO_RECONNECT, status);
    }

    @Test
    void closeWaitsForACallStillInNativeCodeWhenAnotherOfItsChannelEnds() throws Exception
    {
        final NginxRtmp server = new NginxRtmp();
        final RTMPDumpWrapper rtmp = connect(server, "busy");
        server.stop();
        // A server that takes the connection and never answers keeps the reconnect in native code
        try (ServerSocket silent = new ServerSocket()) {
            // This lets the socket bind the port nginx just released, even if earlier connections
            // on it linger.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", server.port()));
            final Thread reconnect = new Thread(rtmp::reconnectStream);
            reconnect.start();
            final Socket peer = silent.accept();
            assertEquals(server.url("busy"), rtmp.getUri());
            // While the reconnect thread is inside the wrapper, close throws
            // IllegalStateException, yet getUri still answers.
            assertThrows(IllegalStateException.class, rtmp::close);
            // Dropping the accepted connection ends the pending reconnect, so the thread can be
            // joined and the second close succeeds.
            peer.close();
            reconnect.join();
        }
        rtmp.close();
        assertTrue(rtmp.isClosed());
    }

    @Test
    void testConnectAndIsReachableAnswerForTheServerOnly() throws Exception
    {
        try (NginxRtmp server = new NginxRtmp()) {
            final int closed = closedPort();
            assertTrue(RTMPDumpWrapper.testConnect(server.url("probe")));
            // A port with no listener and an empty URL both give false rather than throwing.
            assertFalse(RTMPDumpWrapper.testConnect("rtmp://127.0.0.1:" + closed + "/live/probe"));
            assertFalse(RTMPDumpWrapper.testConnect(""));
            assertTrue(RTMPDumpWrapper.isReachable("127.0.0.1", server.port(), 1000));
            assertFalse(RTMPDumpWrapper.isReachable("127.0.0.1", closed, 1000));
            // Unlike testConnect, the constructor throws when it cannot connect.
            assertThrows(RuntimeException.class, () -> new RTMPDumpWrapper("rtmp://127.0.0.1:" + closed + "/live/x",
                    "", "", false, false, false, false, 1024, 1024, LOGGER));
        }
    }

    @Test
    void urlsBufferSizesAndStatusCodes()
    {
        assertEquals("rtmp://host:1935/app/key", RTMPDumpWrapper.buildURL("rtmp", "host", 1935, "app", "key"));
        // Empty app and key still leave the trailing slash, while a null scheme, host or key drops
        // out together with its separators.
        assertEquals("rtmp://host:1935/", RTMPDumpWrapper.buildURL("rtmp", "host", 1935, "", ""));
        assertEquals("1935/app/", RTMPDumpWrapper.buildURL(null, null, 1935, "app", null));

        // The expected sizes read as (audio + video) × 128, with a video rate of 4000 counted as
        // 10000 and an audio rate of 0 counted as 160; 20000 stays as given.
        assertEquals((192 + 10_000) * 128, RTMPDumpWrapper.idealBufferSize(192, 4000));
        assertEquals((160 + 20_000) * 128, RTMPDumpWrapper.idealBufferSize(0, 20_000));

        assertEquals(RTMPDumpWrapper.STATUS.OK, RTMPDumpWrapper.STATUS.getStatusFromCode(7));
        assertEquals(RTMPDumpWrapper.STATUS.NEEDS_TO_RECONNECT, RTMPDumpWrapper.STATUS.getStatusFromCode(-12));
        // Codes without a named constant, such as -99 here and -50 below, map to UNKNOWN rather
        // than throwing.
        assertEquals(RTMPDumpWrapper.STATUS.UNKNOWN, RTMPDumpWrapper.STATUS.getStatusFromCode(-99));
        assertEquals(RTMPDumpWrapper.CONN_STATUS.CONNECTED, RTMPDumpWrapper.CONN_STATUS.getStatusFromCode(3));
        assertEquals(RTMPDumpWrapper.CONN_STATUS.CLOSED, RTMPDumpWrapper.CONN_STATUS.getStatusFromCode(-3));
        assertEquals(RTMPDumpWrapper.CONN_STATUS.UNKNOWN, RTMPDumpWrapper.CONN_STATUS.getStatusFromCode(-50));
    }
}
