/*
 * Gives PdfDocument a working page and write path in the JVM runtime. Between startPage and
 * finishPage, drawing goes to a white ARGB_8888 bitmap the size of the page. finishPage files that
 * bitmap with its PageInfo, so pages must be started and finished in turn. writeTo then serializes
 * all filed pages. Object numbers are fixed by write order: 1 is the catalog, 2 the page tree, and
 * each page i takes 3+3i (page), 4+3i (content stream) and 5+3i (JPEG image). With two pages that
 * ends at object 8.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native half of android.graphics.pdf.PdfDocument (Skia's PDF backend), which Robolectric's runtime
 * lacks: each page is drawn on a bitmap canvas of the page's size, and writeTo writes a plain PDF with one JPEG image
 * per page.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /**
     * Kept in step with pages: index i of each belongs to the same page.
     */
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();
    /**
     * Holds a bitmap only between startPage and finishPage; a second startPage before finishing
     * replaces it.
     */
    private Bitmap current;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        // Areas never drawn on come out white instead of the transparent default, which JPEG
        // cannot keep.
        current.eraseColor(Color.WHITE);
        // Page's constructor is not public, so it is reached by reflection.
        Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        page.setAccessible(true);
        return page.newInstance(new Canvas(current), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws Exception {
        pages.add(current);
        infos.add(page.getInfo());
        current = null;
        Method finish = PdfDocument.Page.class.getDeclaredMethod("finish");
        finish.setAccessible(true);
        finish.invoke(page);
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        // A read-only view of infos, so later finished pages show through it.
        return Collections.unmodifiableList(infos);
    }

    /**
     * Does nothing, so the filed pages are kept and writeTo still works afterwards.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // The whole file is built in memory so every object's byte offset is simply the buffer's
        // size at that moment.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        int count = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Page i is object 3+3i; with two pages the list reads "3 0 R 6 0 R ".
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        // Numbers come from call order, so the catalog must be written first to get 1 and the page
        // tree second to match "2 0 R".
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>");
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = pages.get(i);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int page = 3 + 3 * i;
            // The MediaBox uses the bitmap's pixel size as PDF units, which is the page size given
            // in the PageInfo.
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (page + 1)
                    + " 0 R /Resources << /XObject << /Im" + i + " " + (page + 2) + " 0 R >> >> >>");
            // The cm operator scales the image's unit square to w by h; for 612 by 792 the stream
            // is "q 612 0 0 792 0 0 cm /Im0 Do Q".
            byte[] content = ("q " + w + " 0 0 " + h + " 0 0 cm /Im" + i + " Do Q\n").getBytes(StandardCharsets.ISO_8859_1);
            stream(pdf, offsets, "<< /Length " + content.length + " >>", content);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The JPEG goes in untouched under /DCTDecode, so a reader decodes it as a JPEG.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            stream(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>",
                    jpeg.toByteArray());
        }
        // startxref must point at the xref keyword, which is the buffer's size just before the
        // table.
        int xref = pdf.size();
        // The size counts entry 0, the free head with generation 65535, plus one entry per object.
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry is 20 bytes: a 10-digit offset, space, 5-digit generation, space, n,
            // space and newline.
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        pdf.writeTo(out);
    }

    /**
     * The offset is recorded before writing, and the list's new size becomes the object's number.
     */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    /**
     * The caller's /Length must equal data.length; the newline before endstream is not counted in
     * it.
     */
    private static void stream(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] data)
            throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + dictionary + "\nstream\n");
        pdf.write(data);
        write(pdf, "\nendstream\nendobj\n");
    }

    /**
     * ISO-8859-1 writes one byte per char, so the offsets stay exact as long as the text has no
     * char above 255.
     */
    private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
