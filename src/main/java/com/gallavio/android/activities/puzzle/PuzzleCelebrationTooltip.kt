/*
 * Wraps a Balloon tooltip shown when a puzzle is solved. The constructor builds the balloon
 * through TooltipsFacade, sets its message and wires three buttons. Each button handler logs its
 * own event, closes the balloon and runs the caller's callback. show() picks which of the
 * share-app and download buttons is visible, logs the show event, writes the solve time and
 * anchors the balloon below the given view. Button taps close the balloon without the dismiss
 * event, while overlay taps and outside calls to dismiss() log it.
 */
package com.gallavio.android.activities.puzzle

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.Event
import com.skydoves.balloon.Balloon
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import app.localization.MessageResolver
import analytics.Analytics2 as Analytics
import app.tooltip.TooltipsFacade

/**
 * Only monitor is kept as a property; the three callbacks and localization are used inside init,
 * and the click lambdas capture the callbacks.
 */
class PuzzleCelebrationTooltip(
    context: Context,
    lifecycleOwner: LifecycleOwner?,
    private val monitor: Analytics,
    sharePuzzleCallback: () -> Unit,
    shareAppCallback: () -> Unit,
    downloadPicCallback: () -> Unit,
    localization: MessageResolver
) {

    private val tooltip: Balloon

    /**
     * Kept as fields because show() toggles their visibility on every call; the challenge button
     * is looked up once and is never hidden.
     */
    private val shareAppButton: Button
    private val downloadButton: Button

    init {
        tooltip = TooltipsFacade.createPuzzleCelebrationTooltip(context, lifecycleOwner)
        tooltip.getContentView().findViewById<TextView>(R.id.puzzle_celebration_tooltip_message).apply {
            this.text = localization.getString("puzzle_celebration_message")
        }
        tooltip.getContentView().findViewById<Button>(R.id.puzzle_celebration_tooltip_button_challenge).apply {
            this.setOnClickListener { v: View -> onChallengeClick(this@PuzzleCelebrationTooltip, sharePuzzleCallback, v) }
        }
        shareAppButton = tooltip.getContentView().findViewById<Button>(R.id.puzzle_celebration_tooltip_button_share_app)
        shareAppButton.setOnClickListener { v: View -> onShareAppClick(this@PuzzleCelebrationTooltip, shareAppCallback, v) }

        downloadButton = tooltip.getContentView().findViewById<Button>(R.id.puzzle_celebration_tooltip_button_download_picture)
        downloadButton.setOnClickListener { v: View -> onDownloadClick(this@PuzzleCelebrationTooltip, downloadPicCallback, v) }
        // Inside this lambda, this is the tooltip wrapper, so an overlay tap goes through
        // dismiss() below rather than straight to the balloon.
        tooltip.setOnBalloonOverlayClickListener { this.dismiss() }
    }

    private fun onChallengeClick(
        celebrationTooltip: PuzzleCelebrationTooltip,
        sharePuzzleCallback: () -> Unit,
        v: View?
    ) {
        // The event is logged first, then the balloon is closed, then the callback runs, so the
        // callback sees the balloon already dismissed.
        celebrationTooltip.monitor.trackEvent(Event.PUZZLE_CELEBRATION_PUZZLE_SHARE_CLICK)
        celebrationTooltip.tooltip.dismiss()
        sharePuzzleCallback()
    }

    private fun onShareAppClick(
        celebrationTooltip: PuzzleCelebrationTooltip,
        shareAppCallback: () -> Unit,
        v: View?
    ) {
        celebrationTooltip.monitor.trackEvent(Event.PUZZLE_CELEBRATION_SHARE_APP_CLICK)
        celebrationTooltip.tooltip.dismiss()
        shareAppCallback()
    }

    private fun onDownloadClick(
        celebrationTooltip: PuzzleCelebrationTooltip,
        downloadPicCallback: () -> Unit,
        v: View?
    ) {
        celebrationTooltip.monitor.trackEvent(Event.PUZZLE_CELEBRATION_DOWNLOAD)
        celebrationTooltip.tooltip.dismiss()
        downloadPicCallback()
    }

    /**
     * Only this path tracks PUZZLE_CELEBRATION_DISMISS. The button handlers call tooltip.dismiss directly, so
     * they never emit it.
     */
    fun dismiss() {
        monitor.trackEvent(Event.PUZZLE_CELEBRATION_DISMISS)
        tooltip.dismiss()
    }

    val isShowing: Boolean
        get() = tooltip.isShowing

    fun setOnDismissListener(dismissCallback: () -> Unit) {
        // The caller's callback takes no arguments; it is wrapped in the balloon's dismiss
        // listener.
        tooltip.setOnBalloonDismissListener { dismissCallback() }
    }

    fun show(view: View, timeToSolve: Long, challengeMode: Boolean) {
        // Exactly one of the two buttons is visible: challenge mode offers the download, otherwise
        // sharing the app.
        if (challengeMode) {
            shareAppButton.visibility = View.GONE
            downloadButton.visibility = View.VISIBLE
        } else {
            shareAppButton.visibility = View.VISIBLE
            downloadButton.visibility = View.GONE
        }

        monitor.trackEvent(Event.PUZZLE_CELEBRATION_SHOW)

        val timerView = tooltip.getContentView().findViewById<TextView>(R.id.puzzle_celebration_timer)
        val formatter = SimpleDateFormat("mm:ss", Locale.getDefault())
        // UTC keeps the millisecond count from being shifted by the local offset, which would
        // change the minutes in zones with half-hour offsets.
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        // Under one hour the formatter is used, e.g. 125000 ms gives 02:05. From one hour on, the
        // minutes are not wrapped, e.g. 3723000 ms gives 62:03.
        timerView.text = if (timeToSolve < 3600000L) formatter.format(timeToSolve)
            else String.format(Locale.getDefault(), "%02d:%02d", timeToSolve / 60000, timeToSolve / 1000 % 60)

        tooltip.showAlignBottom(view)
    }
}
