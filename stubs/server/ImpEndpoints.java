// Stand-in for the story SDK's track and sticker servers: the featured track catalogue (/tracks),
// each track's audio (a generated tone, WAV) and cover (/tracks/<id>, /tracks/<id>/image), the
// sticker categories (/stickers/categories) and the sticker archive (/stickers/stickers.zip, one
// image per sticker under <category>/<sticker>.webp).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every route answers without checking an account, and each call builds its content anew from the
 * two static tables. Each track row gets its own audio and image routes: its fourth value drives
 * tone and its colour drives solidPng. The sticker archive reuses solidPng for every entry, and
 * its sticker ids count from 1 within each category, matching validStickerIds. tone writes a
 * RIFF/WAV header and then its samples little-endian through le. solidPng deflates eight rows,
 * each a zero filter byte followed by eight RGB pixels, and wraps them in IHDR, IDAT and IEND
 * chunks, each with a big-endian length and a CRC-32 over type and data.
 */
public class ImpEndpoints implements ProductServer.Endpoints {

    /** id, title, artist, genre, tone in Hz, cover RGB */
    private static final Object[][] TRACKS = {
            {1, "Morning Walk", "Studio One", "Acoustic", 440, 0xE67E22},
            {2, "City Lights", "Studio Two", "Electronic", 523, 0x8E44AD},
            {3, "Long Road", "Studio One", "Cinematic", 392, 0x16A085}};
    /** category id, name, sticker colours */
    private static final Object[][] STICKERS = {
            {1, "shapes", new int[]{0xE74C3C, 0x3498DB, 0xF1C40F}},
            {2, "party", new int[]{0x9B59B6, 0x2ECC71}}};
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/tracks", null, call -> ProductServer.Reply.json(200, trackList()));
        for (Object[] track : TRACKS) {
            server.route("GET", "/tracks/" + track[0], null,
                    call -> new ProductServer.Reply(200, "audio/wav", tone((Integer) track[4])));
            server.route("GET", "/tracks/" + track[0] + "/image", null,
                    call -> new ProductServer.Reply(200, "image/png", solidPng((Integer) track[5])));
        }
        server.route("GET", "/stickers/categories", null, call -> ProductServer.Reply.json(200, categories()));
        server.route("GET", "/stickers/stickers.zip", null,
                call -> new ProductServer.Reply(200, "application/zip", stickerArchive()));
    }

    private static JsonObject trackList() {
        JsonArray tracks = new JsonArray();
        for (Object[] t : TRACKS) {
            JsonObject track = new JsonObject();
            track.addProperty("trackId", (Integer) t[0]);
            track.addProperty("title", (String) t[1]);
            JsonObject artist = new JsonObject();
            artist.addProperty("name", (String) t[2]);
            JsonArray artists = new JsonArray();
            artists.add(artist);
            track.add("artists", artists);
            JsonArray genres = new JsonArray();
            genres.add((String) t[3]);
            track.add("genres", genres);
            track.add("profiles", new JsonArray());
            tracks.add(track);
        }
        JsonObject list = new JsonObject();
        list.addProperty("expiryDate", System.currentTimeMillis() + DAY_MS);
        list.add("tracks", tracks);
        return list;
    }

    private static JsonObject categories() {
        JsonArray categories = new JsonArray();
        for (Object[] c : STICKERS) {
            JsonObject category = new JsonObject();
            category.addProperty("id", (Integer) c[0]);
            category.addProperty("name", (String) c[1]);
            category.addProperty("modDate", 1);
            JsonArray ids = new JsonArray();
            for (int i = 1; i <= ((int[]) c[2]).length; i++) ids.add(i);
            category.add("validStickerIds", ids);
            categories.add(category);
        }
        JsonObject result = new JsonObject();
        result.addProperty("expiryDate", System.currentTimeMillis() + DAY_MS);
        result.add("categories", categories);
        return result;
    }

    private static byte[] stickerArchive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Object[] c : STICKERS) {
                int[] colours = (int[]) c[2];
                for (int i = 0; i < colours.length; i++) {
                    zip.putNextEntry(new ZipEntry(c[0] + "/" + (i + 1) + ".webp"));
                    zip.write(solidPng(colours[i]));
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Five seconds of a sine tone: 22050 Hz mono 16-bit PCM in a WAV container. */
    private static byte[] tone(int hz) {
        int rate = 22050;
        int samples = rate * 5;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(wav, 36 + samples * 2, 4);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(wav, 16, 4);
        le(wav, 1, 2);
        le(wav, 1, 2);
        le(wav, rate, 4);
        le(wav, rate * 2, 4);
        le(wav, 2, 2);
        le(wav, 16, 2);
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(wav, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            le(wav, (int) (Math.sin(2 * Math.PI * hz * i / rate) * 8000), 2);
        }
        return wav.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i) & 0xFF);
    }

    /** An 8x8 PNG of one colour. */
    private static byte[] solidPng(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 8; y++) {
            raw.write(0);
            for (int x = 0; x < 8; x++) {
                raw.write(rgb >> 16 & 0xFF);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[512];
        int length = deflater.deflate(buffer);
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 8, 0, 0, 0, 8, 8, 2, 0, 0, 0});
        byte[] idat = new byte[length];
        System.arraycopy(buffer, 0, idat, 0, length);
        chunk(png, "IDAT", idat);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        be32(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        be32(out, (int) crc.getValue());
    }

    private static void be32(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16 & 0xFF);
        out.write(value >>> 8 & 0xFF);
        out.write(value & 0xFF);
    }
}
