/*
 * Maps two audio decoder classes, the video composition settings class and the video composition
 * operation class to one CallRegistry instance each, built once in the static initializer.
 */
package editor.registry;

import java.util.HashMap;

import ly.img.android.pesdk.backend.decoder.sound.$AudioCompositionPCMData_EventAccessor;
import ly.img.android.pesdk.backend.decoder.sound.$AudioSourcePlayer_EventAccessor;
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData;
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer;
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings;
import ly.img.android.pesdk.backend.operator.videocomposition.RoxVideoCompositionOperation;

public class AudioVideoRegistry {
    /**
     * The field is public and non-final, so other code may add or replace entries; a later put
     * with an existing key replaces the earlier value.
     */
    public static HashMap<Class<?>, ly.img.android.pesdk.backend.model.CallRegistry> modelsByType = new HashMap<>();
    static {
        modelsByType.put(AudioCompositionPCMData.class, new $AudioCompositionPCMData_EventAccessor());
        modelsByType.put(AudioSourcePlayer.class, new $AudioSourcePlayer_EventAccessor());
        modelsByType.put(VideoCompositionSettings.class, new ly.img.android.pesdk.backend.model.state.VideoCompositionSettingsState());
        modelsByType.put(RoxVideoCompositionOperation.class, new ly.img.android.pesdk.backend.operator.videocomposition.VideoCompositionCalls());
    }
}
