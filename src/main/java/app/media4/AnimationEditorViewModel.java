/*
 * Holds the state of an animation editor screen across configuration changes and drives preview
 * loading, filter changes and export. A caller first passes the animation config to
 * setAnimationSource, because the size, the loaders and the frame URIs all read from it.
 * preloadPhotos then decodes the first photo, may swap the preview orientation, posts that photo
 * as the preview and loads every frame through the lazily built frame source. Filter changes
 * reload the frames on the same shared executor. exportAnimation flattens the overlays into one
 * bitmap that the chosen exporter combines with the frames, and results reach the UI through
 * LiveData that background callbacks post to.
 */
package app.media4;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.altarel.IMP.animation.AnimationEditorOptions;
import com.altarel.IMP.animation.AnimationRepetitionType;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.stickeredphotoeditor.OverlayCollection;
import com.altarel.IMP.stickeredphotoeditor.OverlayRenderer;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhotoOverlay;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AnimationEditorViewModel extends AndroidViewModel {

    private final MutableLiveData<AnimationRepetitionType> repetitionTypeData = new MutableLiveData<>();
    private final OverlayCollection overlayStore = new OverlayCollection();
    private final MutableLiveData<Boolean> busyData = new MutableLiveData<>(false);
    private final MutableLiveData<Bitmap> previewBitmapData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> exportDoneData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> preloadFailedData = new MutableLiveData<>();

    private final MutableLiveData<RealTimesFilter> appliedFilterData = new MutableLiveData<>();
    /**
     * Starts equal to the applied filter and moves ahead of it while a new filter is being
     * applied; it is not reset when applying fails.
     */
    private final MutableLiveData<RealTimesFilter> selectedFilterData;

    private ThumbnailLoader preloader;
    private AnimationPreviewLoader frameSource;

    private AnimationConfig animationSource;
    private AnimationEditorOptions options;
    /**
     * Created on first use by getExecutor and shut down in onCleared.
     */
    private ThreadPoolExecutor executor;

    public AnimationEditorViewModel(Application application) {
        super(application);

        appliedFilterData.setValue(RealTimesFilter.ORIGINAL);
        selectedFilterData = new MutableLiveData<>();
        selectedFilterData.setValue(appliedFilterData.getValue());
    }

    /**
     * The pool keeps one core thread. Because a SynchronousQueue holds no tasks, each submission
     * goes to an idle thread or starts a new one, so preload, filter and export work never wait in
     * a queue behind each other. Extra threads exit after one idle second.
     */
    private ExecutorService getExecutor(){
        if(executor == null){
            executor = new ThreadPoolExecutor(
                1,Integer.MAX_VALUE,1L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
        }
        return executor;
    }

    /**
     * Uses postValue because it is reached from loader and export callbacks that may run off the
     * main thread.
     */
    private void onPreloadError() {
        Log.e("RtAnimation", "Error preloading animation photos. Close Animation editor");
        preloadFailedData.postValue(true);
    }

    /**
     * With an overlay, frames come from a wrapper built from the plain frame source, the animation
     * size and the overlay bitmap; without one, the frame source itself is returned.
     */
    private ThumbnailLoader createFrameSourceFor(Bitmap overlayBitmap){
        if (overlayBitmap != null) {
            return new BitmapFrameProvider(getFrameSource(), getSize(), getApplication(), overlayBitmap);
        } else {
            return getFrameSource();
        }
    }

    /**
     * Callback for the decode of the first photo; an error or a null bitmap ends in the
     * preload-failed flag, and nothing else runs.
     */
    private void onPhotosPreloaded(Uri uri, Bitmap bitmap, Throwable error) {
        if (error != null || bitmap == null) {
            onPreloadError();
            return;
        }

        float bitmapAspectRatio = (float)bitmap.getWidth()/bitmap.getHeight();
        Size animationSize = getSize();
        float animationAspectRatio = (float) animationSize.getWidth() / animationSize.getHeight();

        // Example: a 3000x4000 photo has ratio 0.75 and a 1920x1080 animation has 1.78, so the
        // size becomes 1080x1920. A square photo or size, with a ratio of exactly 1, never
        // triggers the swap.
        if ((bitmapAspectRatio < 1 && animationAspectRatio > 1) || (bitmapAspectRatio > 1 && animationAspectRatio < 1) ) {
            setPreviewSize(new Size(animationSize.getHeight(), animationSize.getWidth()));
        }

        previewBitmapData.postValue(bitmap);
        // The swap comes before this call, so a frame source created here for the first time gets
        // the swapped size. Loading all frames completes in onExportFinished, which sets the
        // export-done flag on success; after that, preloadPhotos skips further preloads.
        getFrameSource().loadAll(animationSource.getImageUris(), getExecutor(),this::onExportFinished);
    }

    /**
     * On failure the applied filter falls back to ORIGINAL, while the selected filter keeps the
     * value setFilter gave it.
     */
    private void onFilterApplied(RealTimesFilter appliedFilter, Throwable throwable) {
        if (throwable != null) {
            RtLog2.errorWithCause("RtAnimation", "Error applying filter to animation", throwable);
            appliedFilterData.postValue(RealTimesFilter.ORIGINAL);
        } else {
            appliedFilterData.postValue(appliedFilter);
        }
    }

    private void onExportFinished(Throwable throwable){
        if(throwable != null){
            onPreloadError();
        }else{
            exportDoneData.postValue(true);
        }
    }

    private File createOutputFile() {
        File outputDirectory = new File(getOptions().getSaveDir());
        if (!outputDirectory.exists()) {
            // make sure the directory exists before we create the
            // output file
            outputDirectory.mkdirs();
        }
        String fileName = getOptions().getFileName();
        if(fileName == null){
            // With no file name in the options, VIDEO gets an mp4 name, and every other export
            // type falls through default into the GIF case.
            switch(getOptions().getExportType()){
                case VIDEO:{
                    fileName = "animation.mp4";
                    break;
                }
                default:
                case GIF:{
                    fileName = "animation.gif";
                }
            }
        }
        return new File(outputDirectory,fileName);
    }

    public MutableLiveData<RealTimesFilter> getAppliedFilterData() {
        return appliedFilterData;
    }

    /**
     * Needs setAnimationSource to have run, since the loader is sized from the config; it is built
     * once, so later size changes do not reach it.
     */
    public ThumbnailLoader getPreloader() {
        if (preloader == null) {
            preloader = new BitmapLoader(animationSource.getSize());
        }
        return preloader;
    }

    public LiveData<Boolean> getPreloadFailedData() {
        return preloadFailedData;
    }

    public MutableLiveData<RealTimesFilter> getSelectedFilterData() {
        return selectedFilterData;
    }

    public LiveData<Bitmap> getPreviewBitmapData() {
        return previewBitmapData;
    }

    public LiveData<Boolean> getExportDoneData() {
        return exportDoneData;
    }

    public LiveData<Boolean> getBusyData() {
        return busyData;
    }

    public AnimationEditorOptions getOptions() {
        return options;
    }

    /**
     * Built once with the filter applied at that moment; later filters reach it through setFilter
     * rather than through a rebuild.
     */
    public ThumbnailLoader getFrameSource() {
        if (frameSource == null) {
            frameSource = new AnimationPreviewLoader(getPreloader(), getSize(), appliedFilterData.getValue(), getApplication());
        }
        return frameSource;
    }

    @NonNull
    public OverlayCollection getOverlayStore() {
        return overlayStore;
    }

    public int getFrameCount() {
        return animationSource.getFrameDuration();
    }

    /**
     * Skips loading when the export-done flag is already true; an empty URI list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    public void preloadPhotos() {
        if (exportDoneData.getValue() == null || !exportDoneData.getValue()) {
            getPreloader().load(animationSource.getImageUris().get(0),this::onPhotosPreloaded);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Drops the loaders and shuts down the executor, which lets running tasks finish but
        // refuses new ones.
        preloader = null;
        frameSource = null;
        if(executor != null){
            executor.shutdown();
            executor = null;
        }
    }

    public List<Uri> getExportUris(){

        return animationSource.buildFrames(getOptions().getExportType());
    }

    public void setFrameDuration(int frameDuration) {
        animationSource.setFrameDuration(frameDuration);
    }

    public void setPreviewSize(Size size) {
        animationSource.setSize(size);
    }

    public void setOptions(AnimationEditorOptions options) {
        this.options = options;
    }

    /**
     * Publishes the value read back from the config rather than the argument; setValue requires
     * the main thread.
     */
    public void setRepetitionType(AnimationRepetitionType repetitionType) {
        animationSource.setRepetition(repetitionType);
        repetitionTypeData.setValue(animationSource.getRepetition());
    }

    /**
     * The selection is always recorded. The filter is compared with == to the applied one, so
     * reselecting the applied filter changes nothing else. If no frame source exists yet, the
     * applied filter stays as it was.
     */
    public void setFilter(RealTimesFilter filter) {
        selectedFilterData.setValue(filter);
        if (appliedFilterData.getValue() == filter) {
            return;
        }
        if (frameSource != null) {
            frameSource.setFilter(filter);
            frameSource.loadAll(animationSource.getImageUris(), getExecutor(), t -> onFilterApplied(filter, t));
        }
    }

    /**
     * Only the first config is kept and later calls are ignored, so a recreated screen that passes
     * a fresh config keeps the existing state.
     */
    public void setAnimationSource(AnimationConfig animationConfig) {
        if (animationSource == null) {
            animationSource = animationConfig;
            repetitionTypeData.setValue(animationSource.getRepetition());
        }
    }

    public void exportAnimation(FileErrorListener errorListener) {
        // Cleared before the export is set up, so observers see false from this point.
        exportDoneData.setValue(false);

        Context context = getApplication();
        ContentResolver resolver = context.getContentResolver();

        Size size = getSize();
        int width = size.getWidth();
        int height = size.getHeight();
        float parentRatio = (float)width/height;
        // A newly created ARGB_8888 bitmap is fully transparent, so only overlay pixels will cover
        // the frames.
        Bitmap overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlayBitmap);

        for (StickeredPhotoOverlay overlay : getOverlayStore().getOverlays()) {
            OverlayRenderer renderer = OverlayRenderer.create(context, overlay);
            if (renderer != null) {
                // Each renderer is fitted to the animation size and drawn through its own matrix
                // between save and restore, so the transform of one overlay does not carry into
                // the next; a null renderer is skipped.
                renderer.fitContent(width, height, parentRatio);
                canvas.save();
                canvas.concat(renderer.getMatrix());
                renderer.draw(canvas);
                canvas.restore();
            }
        }

        FileTaskRunner fileTaskRunner;
        // Only VIDEO and GIF are handled; any other type throws before createOutputFile runs, so
        // no output directory is created for it.
        switch(options.getExportType()){
            case VIDEO:{
                fileTaskRunner = new AnimationExportRunner(createFrameSourceFor(overlayBitmap), resolver, getExecutor());
                break;
            }
            case GIF:{
                fileTaskRunner = new GifExporter(createFrameSourceFor(overlayBitmap), getExecutor());
                break;
            }
            default:{
                throw new RuntimeException("Invalid animation export type: " + options.getExportType());
            }
        }

        File outputFile = createOutputFile();
        fileTaskRunner.submitExport(animationSource, outputFile, errorListener);
    }

    public void setBusy(boolean busy) {
        busyData.setValue(busy);
    }

    public Size getSize() {
        return animationSource.getSize();
    }

    public LiveData<AnimationRepetitionType> getRepetitionTypeData() {
        return repetitionTypeData;
    }
}
