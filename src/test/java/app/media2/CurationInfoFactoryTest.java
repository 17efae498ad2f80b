/*
 * Serialises a video CurationInfo whose non-personal flag is set, parses the JSON back, and checks
 * that the flag is still set.
 */
package app.media2;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.altarel.realtimes.CurationInfo;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.VideoSegmentScore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CurationInfoFactoryTest {
    @Test
    public void theNonPersonalFlagSurvivesTheJsonRoundTrip() {
        CurationInfo info = new CurationInfo(0.5f, new VideoSegmentScore[0], "3c", true);
        String json = CurationInfoFactory.toJsonString(info, MediaType.VIDEO).get();
        // The JSON is the failure message, so a lost flag shows what was written; parsing takes
        // the type as the string "video".
        assertTrue(json, CurationInfoFactory.parseCurationInfo(json, "video").get().isNonPersonal());
    }
}
