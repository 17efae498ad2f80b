package app.media4;

import com.altarel.IMP.photoeditor.rotation.EditorRotationOption;

/**
 * Listener notified when a rotation option is chosen in the editor.
 */
public interface RotationListener {
    void onRotationChosen(EditorRotationOption rotation);
}
