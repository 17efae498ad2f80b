/*
 * Defines the fixed catalog of downloadable fonts, and helpers to look them up by id or position
 * and to load one. buildFontList creates new DownloadedFont objects on every call, so the static
 * helpers each work on their own copies, and loading through them leaves a
 * DownloadedFontsManager's list untouched. Lookups by id fall back to the entry with the default
 * id, or to the first entry if none has it. loadFont fetches on the calling thread, while
 * loadFontAsync uses a one-off HandlerThread that quits after its callback runs.
 */
package com.altarel.IMP.ui.text;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.resources.FontCertificates;
import app.resources.FontIds;

public class FontCatalog {
    /**
     * Returns the list position of the first entry with fontId, or 0 when none matches; for
     * example ROBOTO_BOLD gives 1, and an unknown id gives the same 0 as ROBOTO_REGULAR.
     */
    public static int findFontIndex(int fontId) {
        int index = 0;
        ArrayList<DownloadedFont> fonts = buildFontList();
        for (DownloadedFont font : fonts) {
            if (font.getId() == fontId) {
                return index;
            }
            ++index;
        }
        return 0;
    }

    /**
     * Authority and package of the Google Play services font provider; the query string picks
     * family, weight and italic.
     */
    static FontRequest buildRequest(DownloadedFont font) {
        return new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                font.getQuery(),
                FontCertificates.certificates);
    }

    /**
     * fetchFonts waits for the provider's answer, so the caller blocks; an id not in the catalog
     * loads the default font instead.
     */
    public static DownloadedFont loadFont(Context context, int fontId) {
        ArrayList<DownloadedFont> fonts = buildFontList();
        DownloadedFont font = FontCatalog.findFont(fonts, fontId);
        try {
            FontsContractCompat.FontFamilyResult fontResult = FontsContractCompat.fetchFonts(context, null, buildRequest(font));
            // A result with no font entries gives null, just like a missing provider package.
            if (fontResult.getFonts() == null || fontResult.getFonts().length <= 0) {
                return null;
            }
            final Typeface typeface = FontsContractCompat.buildTypeface(context, null, fontResult.getFonts());
            font.applyStyle(typeface);
            return font;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    public static DownloadedFont findDefaultFont(@NonNull List<DownloadedFont> fonts) {
        Objects.requireNonNull(fonts);
        if (fonts.size() == 0) {
            throw new IllegalArgumentException("List of fonts is empty!");
        }
        return findFontOrDefault(fonts, getDefaultFontId(), fonts.get(0));
    }

    @NonNull
    public static DownloadedFont findFont(@NonNull List<DownloadedFont> fonts, int fontId) {
        return findFontOrDefault(fonts, fontId, findDefaultFont(fonts));
    }

    @NonNull
    public static DownloadedFont findFontOrDefault(@NonNull List<DownloadedFont> fonts, int fontId, @NonNull DownloadedFont defaultValue) {
        return fonts
                .stream()
                .filter(font -> matchesId(fontId, font))
                .findFirst()
                .orElse(defaultValue);
    }

    /**
     * Order matters: findFontIndex and getFontIdAt depend on these positions, and family names
     * containing "Bold" or "Italic" decide the style applyStyle adds.
     */
    static ArrayList<DownloadedFont> buildFontList() {
        ArrayList<DownloadedFont> list = new ArrayList<>();
        list.add(new DownloadedFont("name=Roboto", FontIds.ROBOTO_REGULAR, "Roboto"));
        list.add(new DownloadedFont("name=Roboto&weight=700", FontIds.ROBOTO_BOLD, "Roboto Bold"));
        list.add(new DownloadedFont("name=Roboto&italic=1", FontIds.ROBOTO_ITALIC, "Roboto Italic"));
        list.add(new DownloadedFont("name=Roboto&weight=700&italic=1", FontIds.ROBOTO_BOLD_ITALIC, "Roboto Bold Italic"));
        list.add(new DownloadedFont("name=Montserrat&weight=400", FontIds.MONTSERRAT, "Montserrat"));
        list.add(new DownloadedFont("name=Montserrat&weight=700", FontIds.MONTSERRAT_BOLD, "Montserrat Bold"));
        list.add(new DownloadedFont("name=Open Sans", FontIds.OPEN_SANS, "Open Sans"));
        list.add(new DownloadedFont("name=Open Sans&weight=700", FontIds.OPEN_SANS_BOLD, "Open Sans Bold"));
        list.add(new DownloadedFont("name=Alegreya", FontIds.ALEGREYA, "Alegreya"));
        list.add(new DownloadedFont("name=Arima Madurai", FontIds.ARIMA_MADURAI, "Arima Madurai"));
        list.add(new DownloadedFont("name=Atma", FontIds.ATMA, "Atma"));
        list.add(new DownloadedFont("name=Bangers", FontIds.BANGERS, "Bangers"));
        list.add(new DownloadedFont("name=Black Ops One", FontIds.BLACK_OPS_ONE, "Black Ops One"));
        list.add(new DownloadedFont("name=Changa", FontIds.CHANGA, "Changa"));
        list.add(new DownloadedFont("name=Eater", FontIds.EATER, "Eater"));
        list.add(new DownloadedFont("name=Hanalei", FontIds.HANALEI, "Hanalei"));
        list.add(new DownloadedFont("name=Inknut Antiqua", FontIds.INKNUT_ANTIQUA, "Inknut Antiqua"));
        list.add(new DownloadedFont("name=Italianno", FontIds.ITALIANNO, "Italianno"));
        list.add(new DownloadedFont("name=MedievalSharp", FontIds.MEDIEVALSHARP, "MedievalSharp"));
        list.add(new DownloadedFont("name=Merriweather", FontIds.MERRIWEATHER, "Merriweather"));
        list.add(new DownloadedFont("name=Mitr", FontIds.MITR, "Mitr"));
        list.add(new DownloadedFont("name=Montserrat Alternates", FontIds.MONTSERRAT_ALTERNATES, "Montserrat Alternates"));
        list.add(new DownloadedFont("name=Oswald", FontIds.OSWALD, "Oswald"));
        list.add(new DownloadedFont("name=Pridi", FontIds.PRIDI, "Pridi"));
        list.add(new DownloadedFont("name=Princess Sofia", FontIds.PRINCESS_SOFIA, "Princess Sofia"));
        list.add(new DownloadedFont("name=Raleway", FontIds.RALEWAY, "Raleway"));
        list.add(new DownloadedFont("name=Ribeye", FontIds.RIBEYE, "Ribeye"));
        list.add(new DownloadedFont("name=Ribeye Marrow", FontIds.RIBEYE_MARROW, "Ribeye Marrow"));
        list.add(new DownloadedFont("name=Roboto Mono", FontIds.ROBOTO_MONO, "Roboto Mono"));
        list.add(new DownloadedFont("name=Sacramento", FontIds.SACRAMENTO, "Sacramento"));
        list.add(new DownloadedFont("name=Vollkorn", FontIds.VOLLKORN, "Vollkorn"));
        return list;
    }

    /**
     * Each call starts its own thread; the callback reports the font on success or failure and
     * then quits that thread.
     */
    public static void loadFontAsync(@NonNull Context context, int fontId, @NonNull FontLoadCallback fontCallback) {
        ArrayList<DownloadedFont> fonts = buildFontList();
        final DownloadedFont font = FontCatalog.findFont(fonts, fontId);
        HandlerThread thread = new HandlerThread("download-font-async");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        final FontsContractCompat.FontRequestCallback callback = new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRequestFailed(int reason) {
                font.setError(reason);
                fontCallback.onFontLoaded(font);
                thread.quitSafely();
            }

            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                font.applyStyle(typeface);
                fontCallback.onFontLoaded(font);
                thread.quitSafely();
            }
        };
        FontsContractCompat.requestFont(context, FontCatalog.buildRequest(font), callback, handler);
    }

    private static boolean matchesId(int id, DownloadedFont font) {
        return font.getId() == id;
    }

    public static int getDefaultFontId() {
        return FontIds.ROBOTO_REGULAR;
    }

    /**
     * An index outside 0 to size minus 1 gives 0 rather than throwing; for a catalog id,
     * getFontIdAt(findFontIndex(id)) gives back the same id.
     */
    public static int getFontIdAt(int index) {
        ArrayList<DownloadedFont> fonts = buildFontList();
        if (index >= 0 && index < fonts.size()) {
            DownloadedFont font = fonts.get(index);
            return font.getId();
        }
        return 0;
    }

    /**
     * Called for both outcomes, so the receiver should check isLoaded before using the typeface.
     */
    public interface FontLoadCallback {
        void onFontLoaded(DownloadedFont font);
    }
}
