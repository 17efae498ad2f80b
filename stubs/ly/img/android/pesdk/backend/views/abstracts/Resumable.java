// Stands in for the IMG.LY PhotoEditor SDK's Resumable (ly.img.android.pesdk.backend.views.abstracts), which is not
// served: a view part that picks up again when the editor's show state resumes.
package ly.img.android.pesdk.backend.views.abstracts;

public interface Resumable {
    void resume();
}
