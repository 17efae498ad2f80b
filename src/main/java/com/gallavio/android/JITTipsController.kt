/*
 * Shows tooltip tips anchored to activity views, limited by how recently a tag was last shown.
 * Checks are made through a JitTipsStore, which holds a set of stored tips and a last-shown time
 * for each tag. showEligibleTips picks one tip, and scheduleTooltip shows it after one second on
 * the main thread. showTooltip then records the tag. The timer handle is kept in the companion, so
 * every instance shares it.
 */
package com.gallavio.android

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import com.ethiotelecom.androidsync.R
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.BaseSource
import com.gallavio.util.RxUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import it.sephiroth.android.library.tooltip.Tooltip
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.io.Serializable
import java.util.HashSet
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Displays just-in-time contextual tips as tooltips anchored to views of an activity.
 *
 * A tag's tips are shown again only once more than a day has passed since that tag was last shown.
 */
class JITTipsController {

	/**
	 * Keeps the tips that were marked as shown and the time each tag was last shown.
	 */
	private val tipStore = JitTipsStore()

	private fun markShown(tip: Tip) = tipStore.markTipShown(tip)

	/**
	 * abs counts either direction: last shown 25 h ago gives 90,000,000 > 86,400,000, so expired;
	 * a time more than a day ahead also counts.
	 */
	private fun isExpired(timestamp: Long): Boolean =
			abs(System.currentTimeMillis() - timestamp) > MIN_DELAY_BETWEEN_SAME_TAG_MS
	private fun loadShownTips(): Single<HashSet<Tip>> =
			tipStore.loadShownTips()

	private fun loadLastShown(tag: TipTag): Single<Long> =
			tipStore.getLastShownTime(tag)

	private fun markTagShown(tag: TipTag) = tipStore.recordTagShown(tag)

	/**
	 * Each tip is handed to the store on its own; only tips stored this way can pass the
	 * intersection in showEligibleTips.
	 */
	fun markTipsShown(vararg tips: Tip) {
		for (tip in tips) markShown(tip)
	}

	enum class TipTag : Serializable {
		SOURCEHOLDER_FRAGMENT,
		LABELS,
		FAMILY_FRAGMENT
	}

	/**
	 * messageKey is looked up in Controller storage for the text; viewId is the view that must be
	 * found and visible in the activity.
	 */
	enum class Tip(val messageKey: String, val viewId: Int) {
		SOURCEHOLDER_FRAGMENT_SHARE("jit_tip_preview_share", R.id.menuid_fragment_share),
		SOURCEHOLDER_FRAGMENT_EDIT("jit_tip_preview_edit", R.id.menuid_fragment_edit),
		SOURCEHOLDER_FRAGMENT_FAVORITE("jit_tip_preview_favorite", R.id.menuid_fragment_mark_non_favorite),
		
		LABELS_FRAGMENT_ADD_LABEL("jit_tip_label_add_new_item", R.id.menuid_label_create),
		
		FAMILY_FRAGMENT_POST_TO_FAMILY("jit_tip_family_add_new_item", R.id.menuid_pin_to_family),
	}

	fun dismissTimer() {
		timerSubscription?.dispose()
	}

	/**
	 * Shows one of [tips] for [tag], if the tag is due again.
	 */
	fun showTips(activity: Activity, tag: TipTag, vararg tips: Tip) {
		showEligibleTips(activity, tag, tips)
	}

	@SuppressLint("CheckResult")
	fun showEligibleTips(activity: Activity, tag: TipTag, tips: Array<out Tip>, sourcePlugin: BaseSource? = null) {
		// When the tag is not yet due, filter leaves nothing and defaultIfEmpty yields an empty
		// set, so nothing is shown.
		val taggedTips: Single<Set<Tip>> = loadLastShown(tag)
				.filter { isExpired(it) }
				.map { tips.toSet() }
				.defaultIfEmpty(HashSet())

		// Keeps only requested tips already in the stored set; e.g. tips {SHARE, EDIT} with stored
		// {EDIT} gives {EDIT}, then random picks one.
		Single.zip(taggedTips, loadShownTips()) { tips_, shown -> tips_.intersect(shown) }
				.filter { it.isNotEmpty() }
				.map { it.random() }
				.subscribeOn(Schedulers.io())
				.subscribe({ scheduleTooltip(activity, it, sourcePlugin, tag) }, RxUtils.logError)
	}

	/**
	 * The new timer replaces the shared handle without disposing the previous one, so dismissTimer
	 * only cancels the latest.
	 */
	fun scheduleTooltip(activity: Activity?, config: Tip, sourcePlugin: BaseSource?, tag: TipTag) {
		if (activity == null) return
		timerSubscription = Observable.timer(1000, TimeUnit.MILLISECONDS, Schedulers.io())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				// timer errors are ignored
				.subscribe({ showTooltip(activity, config, sourcePlugin, tag) }, { RxUtils.emptyAction })
	}

	private fun showTooltip(activity: Activity, tip: Tip, sourcePlugin: BaseSource?, tag: TipTag) {
		val view: View? = activity.findViewById(tip.viewId)
		// A missing or hidden anchor view shows nothing and leaves the tag's time unchanged, so
		// the tag stays due.
		if (view != null && view.visibility == View.VISIBLE) {
			// Clears tooltips already on this activity so only one shows.
			Tooltip.removeAll(activity)
			val message = if (sourcePlugin != null)
				Controller.getInstance().storage.getStringForSuffix(tip.messageKey, sourcePlugin.label)
			else
				Controller.getInstance().storage.getString(tip.messageKey)
			Tooltip.make(activity, buildDefault(view, message)).show()
			markTagShown(tag)
		}
	}

	companion object {
		private const val MIN_DELAY_BETWEEN_SAME_TAG_MS: Long = 1000 * 60 * 60 * 24 // one day in ms

		/**
		 * Shared by all controllers, which lets dismissTimer cancel a timer scheduled from another
		 * instance.
		 */
		private var timerSubscription: Disposable? = null

		private fun applyStyle(
			view: View,
			message: String,
			builder: Tooltip.Builder
		): Tooltip.Builder = builder
			.anchor(view, Tooltip.Gravity.TOP)
			.closePolicy(Tooltip.ClosePolicy.g, 8000)
			.d(true)
			.text(message)
			.i(true)
			.j(true)
			.withStyleId(R.style.tool_tip_balloon_layout)

		/**
		 * Builds a tooltip builder that is anchored at [view] and displays [message].
		 */
		private fun buildDefault(view: View, message: String): Tooltip.Builder =
			applyStyle(view, message, Tooltip.Builder())

		/**
		 * Exposed as a static method for Java callers; unlike buildDefault, it gives the builder a
		 * caller-chosen id.
		 */
		@JvmStatic
		fun buildTooltip(view: View, message: String, tooltipId: Int): Tooltip.Builder =
			applyStyle(view, message, Tooltip.Builder(tooltipId))
	}
}
