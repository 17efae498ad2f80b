package refreshable;

import com.gallavio.analytics.constants.ActivityName;

import app.plugins.SyncSource;

/**
 * A screen showing one source, reported under the source's label and, when set, its own activity
 * name.
 */
public interface RefreshableScreen {

    SyncSource getRefreshablePlugin();

    ActivityName getReportActivityName();
}
