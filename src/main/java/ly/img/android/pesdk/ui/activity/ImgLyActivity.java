/*
 * Base editor activity that owns the StateHandler shared by its views, along with themed contexts
 * and inflaters. readStateHandler builds the handler once, taking it from the instance retained
 * across a configuration change, then from the saved bundle, then from the intent's settings list.
 * The static helpers delegate to ImgLyContext when a context implements it. Activity results go
 * through a map from request code to callback. The lifecycle methods pair the setup in onCreate
 * with the release in onDestroy when finishing, and switch the editor preview on in onResume and
 * off in onPause.
 */
package ly.img.android.pesdk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import inflater.AsyncInflater;

import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.views.EditorPreview;
import ly.img.android.pesdk.ui.model.state.UiConfigTheme;
import ly.img.android.pesdk.utils.ThreadUtils;

import org.jetbrains.annotations.NotNull;

public class ImgLyActivity extends AppCompatActivity implements ImgLyContext {
    /**
     * The size of the HTTP response cache in megabytes
     */
    public static int cacheSizeInMB = 12;

    /**
     * Bundle key for the settings dump written in onSaveInstanceState and read back in
     * readStateHandler.
     */
    private static String settingsListKey = "settingsList";
    /**
     * Pending result callbacks by request code; onActivityResult removes each entry once it is
     * delivered.
     */
    private final HashMap<Integer, ImgLyActivity.ActivityResultCallback2> activityCallbacks = new HashMap<>();
    private LayoutInflater layoutInflater;
    private AsyncInflater asyncInflater;
    /**
     * Counts up from 0 and is changed only inside tasks run on the main thread.
     */
    private int nextRequestCode = 0;
    /**
     * Fair lock so only one caller builds the StateHandler in readStateHandler.
     */
    private Lock stateLock = new ReentrantLock(true);
    private ImgLyIntent imgLyIntent = null;
    private StateHandler stateHandler = null;
    private StyledContext styledContext;
    private EditorPreview editorPreview;
    protected String sourceUri = null;
    protected String outputUri = null;

    /**
     * Unlike createStyledInflater, a plain context is rejected here because a StyledContext needs
     * the activity.
     */
    public static StyledContext createStyledContext(Context context, int themeRes) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).createStyledContext(themeRes);
        } else {
            throw new IllegalArgumentException("Context needs to be an ImgLyContext");
        }
    }

    /**
     * A plain context falls back to a standard inflater over a ContextThemeWrapper with the given
     * theme.
     */
    public static LayoutInflater createStyledInflater(Context context, int themeRes) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).createStyledInflater(themeRes);
        } else {
            return LayoutInflater.from(new ContextThemeWrapper(context, themeRes));
        }
    }

    /**
     * For a plain context a new AsyncInflater is built on every call.
     */
    public static AsyncInflater getAsyncInflater(Context context) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).getAsyncInflater();
        } else {
            return new AsyncInflater(context);
        }
    }

    public static LayoutInflater getInflater(Context context) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).getInflater();
        } else {
            return LayoutInflater.from(context);
        }
    }

    /**
     * Theme 0 makes createStyledContext return the activity's shared styledContext rather than a
     * new one.
     */
    public static StyledContext getStyledContext(Context context) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).createStyledContext(0);
        } else {
            throw new IllegalArgumentException("Context needs to be an ImgLyContext");
        }
    }

    public static LayoutInflater getStyledInflater(Context context, int themeRes) {
        if (context instanceof ImgLyContext) {
            return ((ImgLyContext) context).createStyledInflater(themeRes);
        } else {
            throw new IllegalArgumentException("Context needs to be an ImgLyContext");
        }
    }

    /**
     * Null by default, which makes readStateHandler use the StateHandler constructor without a
     * product; subclasses may override it.
     */
    protected IMGLYProduct getProduct() {
        return null;
    }

    /**
     * Uses the external cache dir, or the internal one when that is missing. Size example: 12 MB
     * gives 12 * 1024 * 1024 = 12582912 bytes. On IOException the trace is printed and no cache is
     * installed.
     */
    protected void installHttpCache() {
        try {
            File sdcard = ly.img.android.AppContext.getAppContext().getExternalCacheDir();
            if (sdcard == null || !sdcard.exists()) {
                sdcard = ly.img.android.AppContext.getAppContext().getCacheDir();
            }
            File httpCacheDir = new File(sdcard, "http");
            int httpCacheSize = cacheSizeInMB * 1024 * 1024;
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if no response cache is installed.
     */
    protected void flushHttpCache() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    /**
     * Depth-first search in child order; returns the first EditorPreview found, or null if the
     * tree has none.
     */
    public EditorPreview findEditorPreview(ViewGroup parent) {
        EditorPreview editorPreviewRet = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof EditorPreview) {
                editorPreviewRet = (EditorPreview) child;
                break;
            } else if (child instanceof ViewGroup) {
                editorPreviewRet = findEditorPreview((ViewGroup) child);
                if (editorPreviewRet != null) {
                    break;
                }
            }
        }
        return editorPreviewRet;
    }

    /**
     * The return type is inferred at the call site, so a wrong target type fails with
     * ClassCastException there.
     */
    public <ViewClass extends View> ViewClass findView(int id) {
        return findViewById(id);
    }

    /**
     * Just to hold the use easy
     *
     * @return this
     */
    public ImgLyActivity getActivity() {
        return this;
    }

    /**
     * Posted to the main thread, so the counter and map are changed there. Example: the first call
     * uses request code 0 and the next uses 1, each mapped to its own callback.
     */
    public void getActivityResult(final Intent intent, final ImgLyActivity.ActivityResultCallback2 callback) {
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
            @Override
            public void run() {
                int requestCode = nextRequestCode++;
                activityCallbacks.put(requestCode, callback);
                startActivityForResult(intent, requestCode);
            }
        });
    }

    @Override
    public AssetConfig getConfig() {
        return getStateHandler().getStateModel(AssetConfig.class);
    }

    /**
     * Searches from the window's root view and caches the first match; a null result is searched
     * again on the next call.
     */
    public EditorPreview getEditorPreview() {
        if (editorPreview == null) {
            editorPreview = findEditorPreview((ViewGroup) getWindow().getDecorView().getRootView());
        }
        return editorPreview;
    }

    /*
    Please do not use
     */
    @Deprecated
    @Override
    public Intent getIntent() {
        return super.getIntent();
    }

    public ImgLyIntent getImgLyIntent() {
        // Built once from the raw intent and then cached until onDestroy clears it.
        return imgLyIntent != null ? imgLyIntent : (imgLyIntent = ImgLyIntent.createFromIntent(super.getIntent()));
    }

    @Override
    public StateHandler getStateHandler() {
        // Reads with no bundle, so only a retained instance or the intent's settings can be the
        // source here.
        if (stateHandler == null) {
            readStateHandler(null);
        }
        return stateHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Removing the entry means each request code delivers at most once; the callback then runs
        // as a worker task, not on the main thread.
        final ImgLyActivity.ActivityResultCallback2 callback = activityCallbacks.remove(Integer.valueOf(requestCode));
        if (callback != null) {
            ThreadUtils.getWorker().addTask(new ThreadUtils.NamedFontThread("onActivityResult") {
                @Override
                public void run() {
                    callback.deliverResult(resultCode, data);
                }
            });
        } else {
            Log.e("IMGLY", "OnActivityResult callback is null");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installHttpCache();
        layoutInflater = LayoutInflater.from(this);
        asyncInflater = new AsyncInflater(this);
        styledContext = new ImgLyActivity.StyledContext(this, 0);

        sourceUri = getImgLyIntent().getBroadcastName();
        outputUri = getImgLyIntent().getBroadcastPermission();

        // The GL render is acquired only on a fresh start, not when a retained instance survives a
        // configuration change; onDestroy releases it only when finishing.
        if (getLastCustomNonConfigurationInstance() == null) {
            ThreadUtils.acquireGlRender();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy: the wrapper is built on the application context with the current
        // theme, not on this activity.
        int theme = getStateHandler().getStateModel(UiConfigTheme.class).getTheme();
        ImageSource.setContextThemeWrapper(
            new ContextThemeWrapper(ly.img.android.AppContext.getAppContext(), theme)
        );
        // The release steps run only when the activity is finishing, so a recreated activity keeps
        // the GL render and its state.
        if (isFinishing()) {
            EditorPreview preview = getEditorPreview();
            if (preview != null) {
                preview.deactivatePreview();
            }

            flushHttpCache();
            ThreadUtils.saveReleaseGlRender();

            // Drops the references so nothing held here outlives the finished activity.
            activityCallbacks.clear();
            imgLyIntent = null;
            stateHandler = null;
            styledContext = null;
            layoutInflater = null;
            asyncInflater = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview is reset on pause and activated again in onResume.
        EditorPreview preview = getEditorPreview();
        if (preview != null) {
            preview.resetPreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EditorPreview preview = getEditorPreview();
        if (preview != null) {
            preview.activatePreview();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The handler returned here is what getLastCustomNonConfigurationInstance gives the next
        // instance inside readStateHandler.
        stateHandler.prepareToRetain();
        return stateHandler;
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped on configuration changes, when the retained StateHandler carries the state
        // instead.
        if (!isChangingConfigurations()) {
            outState.putParcelable(settingsListKey, getStateHandler().createSettingsListDump());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns true if this call set the handler and false if one already existed. Order of
     * sources: the retained instance, then the settings list in the bundle, then the intent's
     * settings list, with the product constructor when getProduct is not null. The lock spans the
     * whole check so two callers cannot both build a handler.
     */
    public boolean readStateHandler(Bundle savedInstanceState) {
        stateLock.lock();
        boolean exists = stateHandler != null;
        if (!exists) {
            StateHandler lastCustomNonConfigurationInstance =
                (StateHandler) getLastCustomNonConfigurationInstance();
            if (lastCustomNonConfigurationInstance == null) {
                SettingsList list = savedInstanceState == null ?
                    null : savedInstanceState.getParcelable(settingsListKey);
                if (list != null) {
                    lastCustomNonConfigurationInstance = new StateHandler(
                        this,
                        list
                    );
                }
                // Reached when there was no bundle or it held no settings list.
                if (lastCustomNonConfigurationInstance == null) {
                    list = getImgLyIntent().getSettingsList();
                    IMGLYProduct product = getProduct();
                    if (product == null) {
                        lastCustomNonConfigurationInstance = new StateHandler(
                            this,
                            list
                        );
                    } else {
                        lastCustomNonConfigurationInstance = new StateHandler(
                            this,
                            product,
                            list
                        );
                    }
                }
                // Releases whichever list built the new handler; a retained handler skips this
                // step.
                list.release();
            }
            // Every source, including the retained one, is bound to this activity before it is
            // stored.
            lastCustomNonConfigurationInstance.bindActivity(this);
            stateHandler = lastCustomNonConfigurationInstance;
        }
        stateLock.unlock();
        return !exists;
    }

    @Override
    public void setTheme(int resid) {
        // Each of the inflaters, the styled context and the ImageSource wrapper gets its own
        // StyledContext with the new theme.
        super.setTheme(resid);
        layoutInflater = LayoutInflater.from(new ImgLyActivity.StyledContext(this, resid));
        asyncInflater = new AsyncInflater(new ImgLyActivity.StyledContext(this, resid));
        styledContext = new ImgLyActivity.StyledContext(this, resid);
        ImageSource.setContextThemeWrapper(new ImgLyActivity.StyledContext(this, resid));
    }

    @Override
    public ImgLyActivity.StyledContext createStyledContext(int themeRes) {
        // Theme 0 returns the shared context set in onCreate or setTheme; any other theme builds a
        // new one.
        if (themeRes == 0) {
            return styledContext;
        } else {
            return new ImgLyActivity.StyledContext(this, themeRes);
        }
    }

    @Override
    public LayoutInflater createStyledInflater(int themeRes) {
        // Theme 0 returns the shared inflater; other themes get a fresh one.
        if (themeRes == 0) {
            return layoutInflater;
        } else {
            return LayoutInflater.from(new ImgLyActivity.StyledContext(this, themeRes));
        }
    }

    @Override
    public AsyncInflater getAsyncInflater() {
        return asyncInflater;
    }

    @Override
    public LayoutInflater getInflater() {
        return layoutInflater;
    }

    public interface ActivityResultCallback2 {
        void deliverResult(int resultCode, Intent data);
    }

    /**
     * Holds the activity through a WeakReference, and every method dereferences it, so the calls
     * need the activity to still be reachable.
     */
    public static class StyledContext extends ContextThemeWrapper implements ImgLyContext {
        private final WeakReference<ImgLyActivity> activityRef;

        public StyledContext(ImgLyActivity imgLyActivity, int themeRes) {
            super(imgLyActivity, themeRes);
            activityRef = new WeakReference<>(imgLyActivity);
        }

        @Override
        public ImgLyActivity.StyledContext createStyledContext(int themeRes) {
            return activityRef.get().createStyledContext(themeRes);
        }

        @Override
        public LayoutInflater createStyledInflater(int themeRes) {
            return activityRef.get().createStyledInflater(themeRes);
        }

        @Override
        public AsyncInflater getAsyncInflater() {
            // Reads the activity's fields directly, giving the same objects as its getters.
            return activityRef.get().asyncInflater;
        }

        @Override
        public AssetConfig getConfig() {
            return activityRef.get().getConfig();
        }

        @Override
        public LayoutInflater getInflater() {
            return activityRef.get().layoutInflater;
        }

        @Override
        public StateHandler getStateHandler() {
            return activityRef.get().getStateHandler();
        }
    }
}
