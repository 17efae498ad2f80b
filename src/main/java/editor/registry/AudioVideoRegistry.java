package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.backend.decoder.sound.$AudioCompositionPCMData_EventAccessor;
import ly.img.android.pesdk.backend.decoder.sound.$AudioSourcePlayer_EventAccessor;
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData;
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer;
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings;
import ly.img.android.pesdk.backend.model.state.b0_2;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxVideoCompositionOperation;
import ly.img.android.pesdk.backend.operator.videocomposition.x0_2;

/**
 * Four entries, each created once when this class loads. The two audio keys use their paired event
 * accessor classes. Lookup matches the exact Class object, so subclasses of these keys find
 * nothing unless registered themselves.
 */
public class AudioVideoRegistry {
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(AudioCompositionPCMData.class, new $AudioCompositionPCMData_EventAccessor());
        modelsByType.put(AudioSourcePlayer.class, new $AudioSourcePlayer_EventAccessor());
        modelsByType.put(VideoCompositionSettings.class, new b0_2());
        modelsByType.put(RoxVideoCompositionOperation.class, new x0_2());
    }
}
