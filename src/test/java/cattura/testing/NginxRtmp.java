package cattura.testing;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import cattura.streaming.rtmpdump.RTMPDumpWrapper;

/** Debian's nginx with the rtmp module on a free loopback port; application "live" records all. */
public final class NginxRtmp implements AutoCloseable
{
    public static final String APP = "live";

    private final Path _dir;
    private final int  _port;
    private Process    _process;

    public NginxRtmp() throws IOException, InterruptedException
    {
        _dir = Files.createTempDirectory("nginx-rtmp");
        Files.createDirectories(_dir.resolve("rec"));
        try (ServerSocket socket = new ServerSocket(0)) {
            _port = socket.getLocalPort();
        }
        Files.writeString(_dir.resolve("nginx.conf"), String.join("\n",
                "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;",
                "daemon off;", "master_process off;",
                "error_log " + _dir.resolve("error.log") + ";", "pid " + _dir.resolve("nginx.pid") + ";",
                "events {}",
                "rtmp { server { listen 127.0.0.1:" + _port + "; application " + APP + " {",
                "  live on; record all; record_path " + _dir.resolve("rec") + "; } } }", ""));
        start();
    }

    public void start() throws IOException, InterruptedException
    {
        _process = new ProcessBuilder("nginx", "-p", _dir.toString(), "-c", _dir.resolve("nginx.conf").toString())
                .redirectErrorStream(true).redirectOutput(_dir.resolve("out.log").toFile()).start();
        for (int i = 0; i < 100 && !RTMPDumpWrapper.isReachable("127.0.0.1", _port, 100); i++) {
            Thread.sleep(50);
        }
    }

    public void stop() throws InterruptedException
    {
        _process.destroy();
        _process.waitFor(5, TimeUnit.SECONDS);
    }

    public int port() {return _port;}

    public String url(String stream) {return "rtmp://127.0.0.1:" + _port + "/" + APP + "/" + stream;}

    public Path recording(String stream) {return _dir.resolve("rec").resolve(stream + ".flv");}

    @Override
    public void close() throws InterruptedException {stop();}
}
