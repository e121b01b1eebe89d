/*
 * Runs ffprobe on a file and parses its key=value output into public fields. It records one codec
 * name and packet count per stream in stream order, the width and height, and the container
 * duration.
 */
package cattura.testing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** What ffprobe reads of a media file: its streams' codecs and packet counts (and video size) and its duration. */
public final class Probe
{
    public final List<String> codecs = new ArrayList<>();
    public final List<Integer> packets = new ArrayList<>();
    public int    width;
    public int    height;
    public double seconds;

    public static Probe of(Path file) throws IOException, InterruptedException
    {
        final Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries",
                "stream=codec_name,width,height,nb_read_packets:format=duration", "-of", "default=nw=1", file.toString())
                .redirectErrorStream(true).start();
        // All output is read before waiting so ffprobe cannot stall on a full pipe. Error lines
        // are merged in and dropped below when they lack an = or a matching key.
        final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        final Probe probe = new Probe();
        for (String line : out.split("\n")) {
            final String[] kv = line.split("=", 2);
            // Lines without a value and N/A values are skipped, so those fields keep their
            // defaults.
            if (kv.length < 2 || kv[1].equals("N/A")) continue;
            switch (kv[0]) {
                case "codec_name": probe.codecs.add(kv[1]); break;
                // When several streams print a width or height, the last one printed wins.
                case "width":      probe.width = Integer.parseInt(kv[1]); break;
                case "height":     probe.height = Integer.parseInt(kv[1]); break;
                case "nb_read_packets": probe.packets.add(Integer.parseInt(kv[1])); break;
                case "duration":   probe.seconds = Double.parseDouble(kv[1]); break;
            }
        }
        return probe;
    }
}
