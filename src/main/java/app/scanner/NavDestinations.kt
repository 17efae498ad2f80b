package app.scanner

/**
 * Ids of the scanner's navigation graph (res/xml/rts_scanner_graph.xml): the graph, its host view,
 * its destinations and actions, under the names that the scanner's screens use.
 */
object NavDestinations {
    val SCANNER_GRAPH = R.id.rts_scanner_graph
    val scannerNavGraph = R.id.rts_scanner_graph

    /** The view that hosts the graph, through which the screens find the NavController. */
    val rt_navigation_host_fragment = R.id.rt_navigation_host_fragment
    val nav_host_fragment = R.id.rt_navigation_host_fragment
    val navHostFragment = R.id.rt_navigation_host_fragment
    val scannerDestination = R.id.rt_navigation_host_fragment

    val pop_up_destination = R.id.scannerFragment
    val scannerToCropAction = R.id.action_scannerFragment_to_cropFragment
    val action_scanner_to_preview = R.id.action_scannerFragment_to_previewFragment
    val action_to_permissions = R.id.action_scannerFragment_to_permissionsFragment
    val toHelpAction = R.id.action_scannerFragment_to_helpFragment
    val actionToCamera = R.id.action_permissionsFragment_to_scannerFragment
    val action_crop_to_preview = R.id.action_cropFragment_to_previewFragment
}

/** Destinations reached without an action. */
object NavActions {
    val toTextDetection = R.id.textDetectionFragment
}
