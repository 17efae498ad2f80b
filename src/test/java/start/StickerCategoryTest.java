/*
 * Reuses the page-sticker steps against a sticker catalog in which one category lists no sticker
 * ids. It ends by taking the first sticker through PageStickerTest.firstSticker, so the picker
 * must still offer the other category's stickers.
 */
package start;

import androidx.fragment.app.FragmentActivity;

import com.altarel.realtimes.photoutils.editor.PhotoEditor;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import resources.StringIds;
import resources.ViewIds;
import server.ProductServer;

/**
 * Stickers on a page (PageStickerTest's steps) while the sticker server lists a category without stickers: the
 * picker still shows the other categories' stickers (StickerLoader).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, qualifiers = "mcc050", shadows = ShadowPdfDocument.class)
public class StickerCategoryTest {

    @Test
    public void aCategoryWithoutStickersLeavesTheOthersInThePicker() throws Exception {
        FragmentActivity scanner = ScanEditPageTest.scannedPage();
        // The route is registered after the page is scanned but before the editor opens, so the
        // picker's request gets this catalog. expiryDate is one day (86,400,000 ms) past now, and
        // category 3 has an empty validStickerIds array.
        ProductServer.start().route("GET", "/stickers/categories", null, call -> ProductServer.Reply.json(200, JsonParser.parseString(
                "{\"expiryDate\":" + (System.currentTimeMillis() + 86_400_000L) + ",\"categories\":[{\"id\":1,\"name\":\"shapes\","
                        + "\"modDate\":1,\"validStickerIds\":[1,2,3]},{\"id\":3,\"name\":\"empty\",\"modDate\":1,\"validStickerIds\":[]}]}")));
        PhotoEditor editor = ScanEditPageTest.editor(ScanEditPageTest.edit(scanner));
        // Opens the stickers option by matching its label text in the edit options list.
        ScanEditPageTest.pick(editor.findViewById(ViewIds.editOptionList), editor.getString(StringIds.stickers));
        PageStickerTest.firstSticker();
    }
}
