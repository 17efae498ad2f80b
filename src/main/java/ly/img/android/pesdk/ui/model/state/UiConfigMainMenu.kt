/*
 * Configures the editor's main menu: which tools appear, whether a lone tool opens directly,
 * whether closing asks for confirmation, and which entries fill the quick-option bar. Values live
 * in ImglySettings properties backed by ValueDelegate, and the real work happens in
 * initProperties. It first removes the mute and play/pause quick options outside VESDK. Next it
 * fills an empty toolList from the enabled features whose panel classes can be loaded. Last it
 * passes the starting tool to UiStateMenu. applyInitialTool depends on isSingleToolMode, so it
 * must run only after toolList has its final contents.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import brushresources.BrushLabels
import resources.ImageResources
import coreresources.UiLabels
import focusresources.FocusLabels
import frameresources.FrameLabels
import stickerresources.StickerLabels
import ip.SafeSupplier
import textdesignresources.StringResIds
import textresources.TextLabels
import transformresources.TransformLabels
import trimresources.TrimLabels

import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.AdjustmentToolPanel
import ly.img.android.pesdk.ui.panels.AudioOverlayOptionsToolPanel
import ly.img.android.pesdk.ui.panels.BrushToolPanel
import ly.img.android.pesdk.ui.panels.FilterToolPanel
import ly.img.android.pesdk.ui.panels.FocusToolPanel
import ly.img.android.pesdk.ui.panels.FrameOptionToolPanel
import ly.img.android.pesdk.ui.panels.OverlayToolPanel
import ly.img.android.pesdk.ui.panels.StickerToolPanel
import ly.img.android.pesdk.ui.panels.TextDesignToolPanel
import ly.img.android.pesdk.ui.panels.TextToolPanel
import ly.img.android.pesdk.ui.panels.TransformToolPanel
import ly.img.android.pesdk.ui.panels.VideoCompositionToolPanel
import ly.img.android.pesdk.ui.panels.VideoTrimToolPanel
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.panels.item.ToolItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.ui.video_composition.R as VESDKR
import ly.img.android.pesdk.ui.audio_composition.R as AudioR
import ly.img.android.pesdk.utils.DataSourceArrayList

class UiConfigMainMenu(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Holds the stored starting tool id, null by default. getInitialTool returns it unchanged,
     * even when single tool mode makes applyInitialTool ignore it.
     */
    private var initialToolValue: String? by ValueDelegate<String?>(
        null,
        String::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf<String>(),
        null,
        null,
        null,
        null,
        null
    )

    /** The list of Tool items that will be shown in the main menu.
     *  If no tool items are set a standard list will be set including all
     *  available tools.
     */
    var toolList: DataSourceIdItemList<ToolItem> by ValueDelegate(
        DataSourceIdItemList<ToolItem>(),
        DataSourceIdItemList::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf<String>(),
        null,
        null,
        null,
        null,
        null
    )
        /**
         * Only the reference is private. initProperties appends to this same list when it is
         * empty.
         */
        private set

    /**
     * Defaults to true. For isSingleToolMode, this flag must be true and toolList must hold
     * exactly one item whose id is in singleToolIds.
     */
    var singleToolUse: Boolean by ValueDelegate(
        true,
        Boolean::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf<String>(),
        null,
        null,
        null,
        null,
        null
    )
        private set

    /**
     * Defaults to true. Like singleToolUse, it cannot be reassigned from outside the class.
     */
    var showConfirmCloseDialog: Boolean by ValueDelegate(
        true,
        Boolean::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf<String>(),
        null,
        null,
        null,
        null,
        null
    )
        private set

    // Tool ids that may be used in single tool mode
    private val singleToolIds = setOf(
        "imgly_tool_composition",
        "imgly_tool_trim",
        "imgly_tool_transform",
        "imgly_tool_filter",
        "imgly_tool_adjustment",
        "imgly_tool_focus",
        "imgly_tool_overlay",
        "imgly_tool_brush"
    )

    /**
     * Checks if editor should be in single tool mode. Single tool mode is set if SingleToolUse
     * is true and only one tool item, which supports single tool use, is inside the toolList.
     *
     * @return `True` if single tool mode should be activated, `false`if not.
     */
    val isSingleToolMode: Boolean
        get() = singleToolUse && (toolList.size == 1 && toolList[0].itemId in singleToolIds)

    /**
     * In single tool mode this selects the only tool in toolList. Otherwise it sets the selection
     * in UiStateMenu to the stored initial tool id, which may be null.
     */
    private fun applyInitialTool() {
        // In single tool mode the lone tool's id wins. For example, toolList [imgly_tool_filter]
        // with singleToolUse true passes imgly_tool_filter even if initialToolValue is
        // imgly_tool_text. A toolList of [imgly_tool_sticker_selection] is not single tool mode,
        // so the stored value is passed instead, and it may be null.
        getStateByKClass(UiStateMenu::class).setInitialToolId(
            if (isSingleToolMode) toolList[0].itemId else initialToolValue
        )

        // This only logs a warning; initialToolValue itself is left unchanged.
        if (isSingleToolMode && initialToolValue != null) {
            Log.w("IMG.LY", "Initial tool is ignored while in single tool mode")
        }
    }

    /**
     * Always reports no pending changes, whatever the property values are.
     */
    override fun hasChanges(): Boolean = false

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        // Delegates to the ImglySettings clone; this class adds no copying of its own.
        return super.clone()
    }

    /**
     * The default bar passes three groups to SpaceItem.fillWithSpacing: background removal
     * together with mute, play/pause on its own, and undo together with redo. The mute and
     * play/pause entries are swapped out again in initProperties when the product is not VESDK.
     */
    var quickOptionsList: DataSourceArrayList<OptionItem> by ValueDelegate(
        DataSourceArrayList<OptionItem>().apply {
            SpaceItem.fillWithSpacing(
                list = this,
                groups = listOf(
                    listOf(
                        ToggleOption(4, UiLabels.bgRemovalLabel, ImageSource.create(ImageResources.bgRemovalIcon)),
                        ToggleOption(3, UiLabels.mediaControlLabel, ImageSource.create(ImageResources.muteUnmuteIcon))
                    ),
                    listOf(ToggleOption(2, UiLabels.mediaControlLabel, ImageSource.create(ImageResources.playPauseOptionIcon))),
                    listOf(
                        HistoryOption(0, ImageResources.undoIcon, false),
                        HistoryOption(1, ImageResources.redoIcon, false)
                    )
                )
            )
        },
        DataSourceArrayList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf<String>(),
        null,
        null,
        null,
        null,
        null
    )
        private set

    override fun initProperties() {
        // The base setup runs before any property below is read or changed.
        super.initProperties()
        if (product != IMGLYProduct.VESDK) {
            // Mute and play/pause options are replaced outside of the video editor
            for (index in 0 until quickOptionsList.size) {
                val option = quickOptionsList[index]
                val itemId = option.value
                if (itemId == 3 || itemId == 2) {
                    // The matching item is swapped for a SpaceItem at the same index instead of
                    // being removed, so the list length does not change.
                    quickOptionsList[index] = SpaceItem()
                }
            }
        }

        // Defaults are built only when the list is empty, so a list the caller already filled is
        // kept exactly as it is. Tools are appended in the order of the blocks below, and that
        // order becomes the menu order.
        if (toolList.size == 0) {
            if (product == IMGLYProduct.VESDK) {

                // Becomes true only after the composition ToolItem has actually been added, which
                // is the one case that blocks the trim tool.
                var video = false

                if (hasFeature(Feature.COMPOSITION)) {
                    // Every tool block follows the same pattern. The feature must be enabled. If
                    // requireClass throws NoClassDefFoundError, the error is swallowed, that tool
                    // is silently left out, and the remaining blocks still run.
                    try {
                        SafeSupplier.requireClass(VideoCompositionToolPanel::class)
                        toolList.add(
                            ToolItem(
                                "imgly_tool_composition",
                                VESDKR.string.vesdk_video_composition_title_name,
                                ImageSource.create(ImageResources.compositionToolIcon)
                            )
                        )
                        video = true
                    } catch (e: NoClassDefFoundError) {
                    }
                }

                // The trim tool is only added when the composition tool is not available
                if (hasFeature(Feature.TRIM) && !video) {
                    // For example, with COMPOSITION enabled but requireClass failing for its
                    // panel, video stays false and the trim tool can still be added.
                    try {
                        SafeSupplier.requireClass(VideoTrimToolPanel::class)
                        toolList.add(
                            ToolItem(
                                "imgly_tool_trim",
                                TrimLabels.toolTitle,
                                ImageSource.create(ImageResources.trimToolIcon)
                            )
                        )
                    } catch (e: NoClassDefFoundError) {
                    }
                }

                // The audio tool does not check the video flag, so it can appear alongside either
                // composition or trim.
                if (hasFeature(Feature.AUDIO)) {
                    try {
                        SafeSupplier.requireClass(AudioOverlayOptionsToolPanel::class)
                        toolList.add(
                            ToolItem(
                                "imgly_tool_audio_overlay_options",
                                AudioR.string.vesdk_audio_composition_title_name,
                                ImageSource.create(ImageResources.audioOverlayToolIcon)
                            )
                        )
                    } catch (e: NoClassDefFoundError) {
                    }
                }

            }

            /******************************
             * Tools for every product
             */
            if (hasFeature(Feature.TRANSFORM)) {
                // From here on, tools are added for every product. For VESDK they come after the
                // video-only tools.
                try {
                    SafeSupplier.requireClass(TransformToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_transform",
                            TransformLabels.toolTitle,
                            ImageSource.create(ImageResources.transformToolIcon)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }

            if (hasFeature(Feature.FILTER)) {
                try {
                    SafeSupplier.requireClass(FilterToolPanel::class)
                    // The label comes from filterresources by its full package name because it is
                    // not imported.
                    toolList.add(ToolItem("imgly_tool_filter", filterresources.FilterLabels.toolTitle, ImageSource.create(ImageResources.filterToolIcon)))
                } catch (e: NoClassDefFoundError) {
                }
            }

            if (hasFeature(Feature.ADJUSTMENTS)) {
                try {
                    SafeSupplier.requireClass(AdjustmentToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_adjustment",
                            adjustmentresources.AdjustmentLabels.toolTitle,
                            ImageSource.create(ImageResources.adjustmentToolIcon)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }

            if (hasFeature(Feature.FOCUS)) {
                try {
                    SafeSupplier.requireClass(FocusToolPanel::class)
                    toolList.add(ToolItem("imgly_tool_focus", FocusLabels.toolTitle, ImageSource.create(ImageResources.focusToolIcon)))
                } catch (e: NoClassDefFoundError) {
                }
            }

            // The sticker, text, text design, frame and audio ids are not in singleToolIds. A
            // toolList holding only one of them therefore never turns on single tool mode.
            if (hasFeature(Feature.STICKER)) {
                try {
                    SafeSupplier.requireClass(StickerToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_sticker_selection",
                            StickerLabels.toolTitle,
                            ImageSource.create(ImageResources.stickerToolIcon)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }

            if (hasFeature(Feature.TEXT)) {
                try {
                    SafeSupplier.requireClass(TextToolPanel::class)
                    toolList.add(ToolItem("imgly_tool_text", TextLabels.toolTitle, ImageSource.create(ImageResources.textToolIcon)))
                } catch (e: NoClassDefFoundError) {
                }
            }

            if (hasFeature(Feature.TEXT_DESIGN)) {
                try {
                    SafeSupplier.requireClass(TextDesignToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_text_design",
                            StringResIds.toolTitle,
                            ImageSource.create(ImageResources.textDesignToolIcon)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }

            if (hasFeature(Feature.OVERLAY)) {
                try {
                    SafeSupplier.requireClass(OverlayToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_overlay",
                            overlayresources.OverlayLabels.toolTitle,
                            ImageSource.create(ImageResources.overlayToolIcon)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }

            if (hasFeature(Feature.FRAME)) {
                try {
                    SafeSupplier.requireClass(FrameOptionToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_frame",
                            FrameLabels.toolTitle,
                            ImageSource.create(ImageResources.frameToolIcon)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }

            if (hasFeature(Feature.BRUSH)) {
                try {
                    SafeSupplier.requireClass(BrushToolPanel::class)
                    toolList.add(
                        ToolItem(
                            "imgly_tool_brush",
                            BrushLabels.toolTitle,
                            ImageSource.create(ImageResources.brushToolIcon)
                        )
                    )
                } catch (e: NoClassDefFoundError) {
                }
            }
        }

        // Runs after toolList is final because isSingleToolMode reads it. It runs whether the list
        // was built above or supplied by the caller.
        applyInitialTool()
    }

    /**
     * Return the initially set selected [ToolItem], identified by its
     * itemId, or null if no item is set.
     */
    fun getInitialTool() = initialToolValue

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UiConfigMainMenu> {
            // Android calls this when it rebuilds the settings from a Parcel, passing the parcel
            // to the constructor.
            override fun createFromParcel(parcel: Parcel) = UiConfigMainMenu(parcel)

            override fun newArray(size: Int) = arrayOfNulls<UiConfigMainMenu>(size)
        }

        /**
         * The same id string that the default transform ToolItem uses in initProperties.
         */
        val TOOL_TRANSFORM_ITEM_ID = "imgly_tool_transform"
    }

}
