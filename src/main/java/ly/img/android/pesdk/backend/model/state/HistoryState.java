package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.backend.model.state.manager.Settings;

/**
 * The editor's undo history. Each history level (the main menu is 0, each tool its own) keeps a list of
 * snapshots of the settings it records; the first snapshot is the state the level started from.
 */
public class HistoryState extends ImglyState {
    public static final String HISTORY_CREATED = "HistoryState.HISTORY_CREATED";
    public static final String UNDO = "HistoryState.UNDO";
    public static final String REDO = "HistoryState.REDO";

    private static class Step {
        final Map<Class<?>, Settings.SaveState> states = new HashMap<>();
    }

    private static class Level {
        final List<Step> steps = new ArrayList<>();
        int position = -1;
    }

    private final Map<Integer, Level> levels = new HashMap<>();

    private Level level(int historyLevel) {
        Level level = levels.get(historyLevel);
        if (level == null) {
            level = new Level();
            levels.put(historyLevel, level);
        }
        return level;
    }

    /**
     * Records the current values of the settings as a new step of the level; any steps undone before
     * are dropped. The first call of a level records its starting point.
     */
    @SuppressWarnings("unchecked")
    public synchronized void saveState(int historyLevel, @NonNull Class<?>... settingsClasses) {
        Level level = level(historyLevel);
        Step step = new Step();
        for (Class<?> type : settingsClasses) {
            Settings<?> settings = getStateHandler().getSettingsModel((Class<Settings<?>>) (Class<?>) type);
            step.states.put(type, settings.createSaveState());
        }
        while (level.steps.size() > level.position + 1) {
            level.steps.remove(level.steps.size() - 1);
        }
        level.steps.add(step);
        level.position = level.steps.size() - 1;
        notifyChanged(HISTORY_CREATED);
    }

    public synchronized boolean hasUndoState(int historyLevel) {
        Level level = levels.get(historyLevel);
        return level != null && level.position > 0;
    }

    public synchronized boolean hasRedoState(int historyLevel) {
        Level level = levels.get(historyLevel);
        return level != null && level.position < level.steps.size() - 1;
    }

    public boolean canUndo(int historyLevel) {
        return hasUndoState(historyLevel);
    }

    public boolean canRedo(int historyLevel) {
        return hasRedoState(historyLevel);
    }

    /** Puts back the step before the current one of the level. */
    public void undo(int historyLevel) {
        synchronized (this) {
            if (!hasUndoState(historyLevel)) return;
            Level level = levels.get(historyLevel);
            level.position--;
            restore(level.steps.get(level.position));
        }
        notifyChanged(UNDO);
    }

    /** Puts back the step after the current one of the level. */
    public void redo(int historyLevel) {
        synchronized (this) {
            if (!hasRedoState(historyLevel)) return;
            Level level = levels.get(historyLevel);
            level.position++;
            restore(level.steps.get(level.position));
        }
        notifyChanged(REDO);
    }

    /** Puts back the first step of the level (where it started) and drops the level. */
    public void revertLevel(int historyLevel) {
        synchronized (this) {
            Level level = levels.remove(historyLevel);
            if (level == null || level.steps.isEmpty()) return;
            restore(level.steps.get(0));
        }
        notifyChanged(UNDO);
    }

    /** Drops the history of the level, once its tool is left. */
    public synchronized void removeLevel(int historyLevel) {
        levels.remove(historyLevel);
    }

    /** Whether the level has recorded anything yet. */
    public synchronized boolean hasLevel(int historyLevel) {
        Level level = levels.get(historyLevel);
        return level != null && !level.steps.isEmpty();
    }

    private void restore(Step step) {
        for (Settings.SaveState state : step.states.values()) {
            state.getSettings().restoreState(state);
        }
    }

    /** A new picture: the history of the old one no longer applies. */
    public synchronized void onSourceChanged() {
        levels.clear();
        notifyChanged(HISTORY_CREATED);
    }
}
