/*
 * Shows one connectivity warning bar on the Activity for each connectivity state that
 * ConnectivityStateObserver emits, unless the user has dismissed that state's bar. In init, each
 * state is logged and applied, meaning CONNECTED clears the dismissed flags. States that are
 * dismissed are dropped. The rest map to lazily built CroutonContent, then to a CroutonView from
 * the display manager, and on the main thread the old bar is hidden and the new one shown.
 * Dismissed flags are booleans in the controller's configuration, keyed per state, and are shared
 * by the filter, the dismiss callbacks and the CONNECTED reset. release hides the current bar and
 * disposes the stream that init stored.
 */
package com.gallavio.android.widget.connectivity

import android.app.Activity
import androidx.core.content.ContextCompat
import app.display.BaseScreen
import com.ethiotelecom.androidsync.R
import com.gallavio.android.activities.AndroidDisplayManager
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.CroutonContent
import com.gallavio.client.ui.connectivity.ConnectivityViewState
import com.gallavio.util.Logger
import com.gallavio.util.RXUtils
import connectivity.ConnectivityStateObserver
import crouton.CroutonView
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.Optional

class ConnectivityBar(private val activity: Activity) {

  private val tag = "ConnectivityBar"

  private val controller by lazy {
    Controller.getInstance()
  }

  private val localization by lazy {
    controller.storage
  }

  private val configuration by lazy {
    controller.configuration
  }

  private val displayManager: AndroidDisplayManager by lazy {
    controller.connectionProvider as AndroidDisplayManager
  }

  private val disconnectedCrouton: CroutonContent by lazy {
    CroutonContent(
        localization.getString("roaming_bar_no_connection"),
        CroutonContent.CroutonCategory.CONNECTIVITY_WARNING
    ).apply {
      backgroundColor = ContextCompat.getColor(activity, R.color.notificationbar_background_no_connection)
      textColor = ContextCompat.getColor(activity, R.color.notificationbar_foreground_no_connection)
      // Both actions record the DISCONNECTED bar as dismissed and dispose the subscription, so no
      // later state is handled until init runs again.
      primaryFilter = dismiss(ConnectivityViewState.DISCONNECTED)
      secondaryFilter = dismiss(ConnectivityViewState.DISCONNECTED)
    }
  }

  private val serverNotReachableCrouton: CroutonContent by lazy {
    CroutonContent(
        localization.getString("roaming_bar_server_not_reachable"),
        CroutonContent.CroutonCategory.CONNECTIVITY_WARNING
    ).apply {
      backgroundColor = ContextCompat.getColor(activity, R.color.notificationbar_background_no_connection)
      textColor = ContextCompat.getColor(activity, R.color.notificationbar_foreground_no_connection)
      primaryFilter = dismiss(ConnectivityViewState.SERVER_NOT_REACHABLE)
      secondaryFilter = dismiss(ConnectivityViewState.SERVER_NOT_REACHABLE)
    }
  }

  private val roamingCrouton: CroutonContent by lazy {
    CroutonContent(
        localization.getString("roaming_bar_roaming_connections_allowed"),
        CroutonContent.CroutonCategory.CONNECTIVITY_WARNING
    ).apply {
      backgroundColor = ContextCompat.getColor(activity, R.color.notificationbar_background_allow_connections)
      textColor = ContextCompat.getColor(activity, R.color.notificationbar_foreground_allow_connections)
      // The primary action opens the roaming settings screen without marking anything dismissed.
      // Only the secondary action records ROAMING as dismissed.
      primaryFilter = openRoamingSettings
      secondaryFilter = dismiss(ConnectivityViewState.ROAMING)
    }
  }

  private val roamingBlockedCrouton: CroutonContent by lazy {
    CroutonContent(
        localization.getString("roaming_bar_roaming_connections_blocked"),
        CroutonContent.CroutonCategory.CONNECTIVITY_WARNING
    ).apply {
      backgroundColor = ContextCompat.getColor(activity, R.color.notificationbar_background_block_connections)
      textColor = ContextCompat.getColor(activity, R.color.notificationbar_foreground_block_connections)
      primaryFilter = openRoamingSettings
      secondaryFilter = dismiss(ConnectivityViewState.ROAMING_BLOCKED)
    }
  }
  /**
   * Returns false and leaves the dismissed flags and the subscription untouched, unlike the
   * dismiss callbacks, which return true.
   */
  private val openRoamingSettings: (BaseScreen) -> Boolean = {
    displayManager.openLayoutSettings(R.id.settingsadvanced_layroaming)
    false
  }

  private var currentCrouton: CroutonView? = null
  /**
   * Set through doOnSubscribe in init, then disposed by release or by any dismiss callback.
   */
  private var subscription: Disposable? = null

  /**
   * The Disposable returned here is the same one stored in subscription. For example, if
   * DISCONNECTED arrives and its flag is false, it passes the filter, maps to disconnectedCrouton
   * and is shown. After the user dismisses it, the stream is disposed. On the next init,
   * DISCONNECTED is filtered out until a CONNECTED state clears the flag.
   */
  fun init(): Disposable {
    return ConnectivityStateObserver().observe()
        .observeOn(Schedulers.computation())
        .doOnNext { Logger.info(tag) { String.format("got new connectivity state: %s", it) } }
        .doOnNext { state -> applyConnectivityState(state) }
        .filter { isNotDismissed(it) }
        .map { getCroutonContent(it) }
        .map { toCroutonOption(it) }
        .doOnSubscribe { subscription = it }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::showCrouton, RXUtils.LOG_ERROR)
  }

  fun release() {
    // Both fields are null-checked, so calling release before init, or twice, does nothing more.
    currentCrouton?.hide()
    subscription?.dispose()
  }

  /**
   * Runs before the dismissed filter, so CONNECTED arrives here even though it never produces a
   * bar. It clears the dismissed flags for these four states so their bars can appear again after
   * a later drop.
   */
  private fun applyConnectivityState(state: ConnectivityViewState) {
    when (state) {
      ConnectivityViewState.CONNECTED -> {
        dismiss(ConnectivityViewState.DISCONNECTED, false)
        dismiss(ConnectivityViewState.SERVER_NOT_REACHABLE, false)
        dismiss(ConnectivityViewState.ROAMING, false)
        dismiss(ConnectivityViewState.ROAMING_BLOCKED, false)
      }
      else -> {
        // no-op
      }
    }
  }

  private fun showCrouton(crouton: Optional<CroutonView>) {
    // The previous bar is hidden even when the new Optional is empty, so a CONNECTED state removes
    // the visible bar and resets currentCrouton to null.
    currentCrouton?.hide()
    crouton.ifPresent(Companion::displayCrouton)
    currentCrouton = crouton.orElse(null)
  }

  private fun toCroutonOption(croutonContent: Optional<CroutonContent>): Optional<CroutonView> {
    return if (croutonContent.isPresent()) {
      // A null result from displayManager.showCrouton becomes an empty Optional, which showCrouton
      // treats like CONNECTED.
      Optional.ofNullable(displayManager.showCrouton(croutonContent.get(), activity))
    } else {
      Optional.empty()
    }
  }

  private fun getCroutonContent(state: ConnectivityViewState): Optional<CroutonContent> {
    // Every non-CONNECTED state returns one shared lazy instance, so repeated events for the same
    // state reuse a single content object.
    return when (state) {
      ConnectivityViewState.DISCONNECTED -> Optional.of(disconnectedCrouton)
      ConnectivityViewState.SERVER_NOT_REACHABLE -> Optional.of(serverNotReachableCrouton)
      ConnectivityViewState.ROAMING -> Optional.of(roamingCrouton)
      ConnectivityViewState.ROAMING_BLOCKED -> Optional.of(roamingBlockedCrouton)
      ConnectivityViewState.CONNECTED -> Optional.empty()
    }
  }

  private fun dismiss(state: ConnectivityViewState): (BaseScreen) -> Boolean {
    // Sets this state's dismissed flag to true, then disposes the whole subscription, so every
    // state stops being processed, not only this one.
    return { _ ->
      dismiss(state, true)
      subscription?.dispose()
      true
    }
  }

  private fun dismiss(state: ConnectivityViewState, toggle: Boolean) {
    // Uses the same key format as isNotDismissed, so writes here are what the filter in init
    // reads.
    val key = String.format("CONF_KEY_CONNECTIVITY_BAR_DISMISSED_%s", state)
    configuration.putBoolean(key, toggle)
    // notifyChanged runs after every write, including each of the four resets that a CONNECTED
    // state triggers.
    configuration.notifyChanged()
  }

  private fun isNotDismissed(state: ConnectivityViewState): Boolean {
    val key = String.format("CONF_KEY_CONNECTIVITY_BAR_DISMISSED_%s", state)
    // A key that was never written defaults to false, so a state that was never dismissed passes
    // the filter.
    return !configuration.getBooleanValue(key, false)
  }

  companion object {
    private fun displayCrouton(crouton: CroutonView) {
      crouton.show()
    }
  }
}
