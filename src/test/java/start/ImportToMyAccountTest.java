package start;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.view.ActionMode;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.FamilyEndpoints;
import server.ProductServer;
import server.UploadEndpoints;

/**
 * Background work: in the family hub's gallery the user selects a picture another member posted and picks "Import to
 * my account"; the app has the server copy it into the user's own account (ImportToMyAccountWorker).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ImportToMyAccountTest {

    @Test
    public void aFamilyPictureImportedIsInTheUsersAccount() throws Exception {
        ProductServer.Account kim = ProductServer.start().addAccount("kim", "secret");
        String key = ProductServer.start().openSession(kim);
        String picture = MediaSyncTest.storeOnServer(key, "kite.jpg", "the bytes of kite.jpg".getBytes(StandardCharsets.UTF_8));
        Browse.post("/sapi/family/media?action=share&validationkey=" + key, "{\"data\":{\"fdoids\":[" + picture + "]}}");
        SignedIn.mainScreen("ivy", "secret", ivy -> FamilyEndpoints.makeFamily(kim, ivy));

        ActionMode selection = RemoveFromFamilyTest.selectInHub();
        Ui.await(() -> selection.getMenu().findItem(R.id.menuid_multiselect_importToMyAccount).isVisible() ? Boolean.TRUE : null);
        selection.getMenu().performIdentifierAction(R.id.menuid_multiselect_importToMyAccount, 0);

        Ui.await(() -> UploadEndpoints.uploadsOf("ivy").isEmpty() ? null : Boolean.TRUE);
        assertEquals("kite.jpg", UploadEndpoints.uploadsOf("ivy").get(0).name);
    }
}
