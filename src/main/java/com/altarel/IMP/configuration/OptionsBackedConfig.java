/*
 * Answers some of the player and editor switches from the options held by the StoryPlayerSession
 * singleton, looked up afresh on each call. When an option is absent or of the wrong type, the
 * inherited AppConfig answer is used.
 */
package com.altarel.IMP.configuration;

import com.altarel.realtimes.StoryPlayer;

import app.media4.StoryPlayerSession;

/**
 * A config for hosts that use the public SDK: the switches the host passed as options when it
 * opened the player override the defaults.
 */
public class OptionsBackedConfig extends AppConfig {
    public OptionsBackedConfig(String configName) {
        super(configName);
    }

    /**
     * Only a Boolean counts: null or a value of another type, such as the String "true", yields
     * defaultValue.
     */
    protected boolean option(String key, boolean defaultValue) {
        Object value = StoryPlayerSession.getInstance().getOption(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    @Override
    public boolean isShareEnabled() {
        return option("option_share_enabled", super.isShareEnabled());
    }

    @Override
    public boolean isSaveEnabled() {
        return option("option_save_enabled", super.isSaveEnabled());
    }

    @Override
    public boolean isCustomActionEnabled() {
        return option("option_custom_action_enabled", super.isCustomActionEnabled());
    }

    @Override
    public boolean shouldCloseAfterSave() {
        return option(StoryPlayer.OPTION_EXIT_STORY_EDITOR_AFTER_SAVE, super.shouldCloseAfterSave());
    }

    @Override
    public int getWatermarkLayout() {
        Object value = StoryPlayerSession.getInstance().getOption(StoryPlayer.OPTION_STORY_WATERMARK_LAYOUT_ID);
        // An Integer 0 counts as unset, so it falls back to the base watermark layout.
        return value instanceof Integer && (Integer) value != 0 ? (Integer) value : super.getWatermarkLayout();
    }

    @Override
    public StoryPlayer.StoryWatermarkPosition getWatermarkPosition() {
        Object value = StoryPlayerSession.getInstance().getOption(StoryPlayer.OPTION_STORY_WATERMARK_POSITION);
        // Any value that is not a StoryWatermarkPosition, null included, falls back to the base
        // position.
        return value instanceof StoryPlayer.StoryWatermarkPosition ? (StoryPlayer.StoryWatermarkPosition) value : super.getWatermarkPosition();
    }
}
