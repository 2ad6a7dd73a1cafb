// Stand-in for the providers' media hosts: audio previews and streams (audio-ssl.itunes.apple.com,
// cdnt-preview.dzcdn.net, YouTube watch pages, Piped streams) and cover art (*.mzstatic.com, *.dzcdn.net).
// It generates the bytes: a short WAV tone and a small PNG picture.
package prism.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class Media {
    private static final int RATE = 22050;

    /** A 3-second 16-bit mono WAV tone (132,344 bytes); the pitch depends on the seed. */
    public static byte[] tone(int seed) {
        int samples = RATE * 3;
        double freq = 220.0 * Math.pow(2, Math.floorMod(seed, 24) / 12.0);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - i) / (RATE * 0.05));
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / RATE) * 12000 * fade));
        }
        return b.array();
    }

    /** A size x size RGB PNG: a checked gradient in a colour taken from the seed. */
    public static byte[] picture(String seed, int size) {
        int h = seed.hashCode();
        int r0 = (h >> 16) & 0xFF, g0 = (h >> 8) & 0xFF, b0 = h & 0xFF;
        byte[] raw = new byte[size * (size * 3 + 1)];
        int k = 0;
        for (int y = 0; y < size; y++) {
            raw[k++] = 0;
            for (int x = 0; x < size; x++) {
                int bx = x / 16 * 16, by = y / 16 * 16, n = ((x >> 4) + (y >> 4)) % 2 == 0 ? 12 : 0;
                raw[k++] = (byte) ((r0 * (size - by) / size + bx * 255 / size / 2 + n) & 0xFF);
                raw[k++] = (byte) ((g0 * (size - bx) / size + by * 255 / size / 2 + n) & 0xFF);
                raw[k++] = (byte) ((b0 + (bx + by) * 64 / size + n) & 0xFF);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
            .put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", ihdr.array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Serves any path of a media host: a picture for image paths, else the tone of the song numbered in the path. */
    static StubServers.Resp serve(StubServers.Req q) {
        String p = q.path.toLowerCase();
        if (p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".webp") || p.contains("/images/")) {
            int size = 300;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)x\\d+").matcher(p);
            if (m.find()) size = Math.max(16, Math.min(300, Integer.parseInt(m.group(1))));
            String key = p.replaceAll("\\d+x\\d+[^/]*$", "");
            return new StubServers.Resp(200, "image/png", picture(q.host + key, size));
        }
        return new StubServers.Resp(200, "audio/wav", tone(Catalog.numberIn(p, "song")));
    }
}
