// Stand-in for the style server of the art-style (style transfer) tool: the style list (/styles/) and the
// archive of style icons and models (/styles/all). The styles are kept here; the TFLite models can't be had,
// so the archive carries plain stand-in model files under the names the list gives.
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

public class StyleEndpoints implements ProductServer.Endpoints {

    /** name, RGB of its icon */
    private static final Object[][] STYLES = {{"mosaic", 0xC0392B}, {"starry", 0x2E86C1}, {"sketch", 0x7F8C8D}};
    private static final int MOD_DATE = 1;

    @Override
    public void install(ProductServer server) {
        server.route("GET", "/styles/", null, call -> authorized(call)
                ? ProductServer.Reply.json(200, info()) : unauthorized());
        server.route("GET", "/styles/all", null, call -> authorized(call)
                ? new ProductServer.Reply(200, "application/zip", archive()) : unauthorized());
    }

    /** The SDK signs each call with "arslversdk:" and Base64 of key and time. */
    private static boolean authorized(ProductServer.Call call) {
        String header = call.header("X-RSL-AUTHORIZATION");
        return header != null && header.startsWith("arslversdk:") && header.length() > "arslversdk:".length();
    }

    private static ProductServer.Reply unauthorized() {
        return ProductServer.Reply.error(401, "UNAUTHORIZED", "Missing style server authorization");
    }

    private static JsonObject info() {
        JsonObject models = new JsonObject();
        models.addProperty("modDate", MOD_DATE);
        models.addProperty("predictPath", "models/predict.tflite");
        models.addProperty("transferPath", "models/transfer.tflite");
        JsonArray styles = new JsonArray();
        for (int i = 0; i < STYLES.length; i++) {
            JsonObject style = new JsonObject();
            style.addProperty("name", (String) STYLES[i][0]);
            style.addProperty("modDate", MOD_DATE);
            style.addProperty("iconPath", "icons/" + STYLES[i][0] + ".png");
            style.addProperty("w", 1.0f);
            JsonArray bottleneck = new JsonArray();
            for (int j = 0; j < 100; j++) bottleneck.add((i + 1) * 0.25f + j * 0.01f);
            style.add("bottleneck", bottleneck);
            styles.add(style);
        }
        JsonObject info = new JsonObject();
        info.addProperty("version", 1);
        info.add("modelsInfo", models);
        info.add("stylesInfo", styles);
        return info;
    }

    private static byte[] archive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "models/predict.tflite", "stand-in predict model".getBytes(StandardCharsets.UTF_8));
            put(zip, "models/transfer.tflite", "stand-in transfer model".getBytes(StandardCharsets.UTF_8));
            for (Object[] style : STYLES) put(zip, "icons/" + style[0] + ".png", solidPng((Integer) style[1]));
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** A 4x4 PNG of one colour. */
    private static byte[] solidPng(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 4; y++) {
            raw.write(0);
            for (int x = 0; x < 4; x++) {
                raw.write(rgb >> 16 & 0xFF);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[256];
        int length = deflater.deflate(buffer);
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 4, 0, 0, 0, 4, 8, 2, 0, 0, 0});
        byte[] idat = new byte[length];
        System.arraycopy(buffer, 0, idat, 0, length);
        chunk(png, "IDAT", idat);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16 & 0xFF);
        out.write(value >>> 8 & 0xFF);
        out.write(value & 0xFF);
    }
}
