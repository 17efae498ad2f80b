/*
 * RandomLabelProvider over the Controller singleton's labels, fixed to the "music" argument.
 */
package com.gallavio.search

import com.gallavio.client.controller.Controller
import com.gallavio.client.source.Labels

class MusicSearchLabelProvider(
  labels: Labels = Controller.getInstance().labels
) : RandomLabelProvider(labels, "music")
