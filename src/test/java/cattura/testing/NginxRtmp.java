/*
 * Runs a local nginx RTMP server for tests. The constructor picks a free loopback port, writes a
 * configuration into a fresh temp directory and starts nginx, and start() polls the port until it
 * answers. stop() and close() end the process. url() and recording() give the publish address for
 * a stream and its FLV file under the rec directory.
 */
package cattura.testing;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import cattura.streaming.rtmpdump.RTMPDumpWrapper;

/** Debian's nginx with the rtmp module, configured as in the example, on a free loopback port. */
public final class NginxRtmp implements AutoCloseable
{
    private final Path _dir;
    private final int  _port;
    private Process    _process;

    public NginxRtmp() throws IOException, InterruptedException
    {
        _dir = Files.createTempDirectory("nginx-rtmp");
        Files.createDirectories(_dir.resolve("rec"));
        // Binding port 0 and closing the socket again reveals a free port and leaves it for nginx.
        try (ServerSocket socket = new ServerSocket(0)) {
            _port = socket.getLocalPort();
        }
        // The example's configuration, with the run directory and a free port in place
        Files.writeString(_dir.resolve("nginx.conf"), Files.readString(Path.of("example/nginx-rtmp.conf"))
                .replace("@DIR@", _dir.toString()).replace("127.0.0.1:1935", "127.0.0.1:" + _port));
        start();
    }

    public void start() throws IOException, InterruptedException
    {
        // nginx's output goes to out.log in the run directory.
        _process = new ProcessBuilder("nginx", "-p", _dir.toString(), "-c", "nginx.conf").redirectErrorStream(true)
                .redirectOutput(_dir.resolve("out.log").toFile()).start();
        // Up to 100 probes of 100 ms each, with 50 ms pauses between them; start returns when the
        // port answers or when the probes run out, without reporting which.
        for (int i = 0; i < 100 && !RTMPDumpWrapper.isReachable("127.0.0.1", _port, 100); i++) {
            Thread.sleep(50);
        }
    }

    public void stop() throws InterruptedException
    {
        // Asks the process to terminate and waits at most five seconds for it to exit.
        _process.destroy();
        _process.waitFor(5, TimeUnit.SECONDS);
    }

    public int port() {return _port;}

    public String url(String stream) {return "rtmp://127.0.0.1:" + _port + "/live/" + stream;}

    public Path recording(String stream) {return _dir.resolve("rec").resolve(stream + ".flv");}

    @Override
    public void close() throws InterruptedException {stop();}
}
