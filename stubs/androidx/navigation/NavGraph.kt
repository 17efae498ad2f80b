// Stand-in for androidx.navigation (served by Maven Central but not wired in yet): the navigation graph, read from an XML
// resource (res/xml, as Debian's aapt knows no navigation resource type) with the same elements
// and attributes as a real graph: <navigation android:id app:startDestination>, <fragment
// android:id android:name> and <action android:id app:destination app:popUpTo
// app:popUpToInclusive>, an action either inside a fragment or global.
package androidx.navigation

import android.content.Context
import org.xmlpull.v1.XmlPullParser

class NavAction(val id: Int, val destinationId: Int, val popUpToId: Int, val popUpToInclusive: Boolean)

class NavDestination(val id: Int, val className: String) {
    val actions = HashMap<Int, NavAction>()
}

class NavGraph(val id: Int, val startDestinationId: Int) {
    val destinations = LinkedHashMap<Int, NavDestination>()
    val actions = HashMap<Int, NavAction>()

    companion object {
        private const val ANDROID = "http://schemas.android.com/apk/res/android"

        fun inflate(context: Context, graphResId: Int): NavGraph {
            val parser = context.resources.getXml(graphResId)
            var graph: NavGraph? = null
            var current: NavDestination? = null
            try {
                var event = parser.next()
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        when (parser.name) {
                            "navigation" -> graph = NavGraph(
                                parser.getAttributeResourceValue(ANDROID, "id", 0),
                                attr(parser, "startDestination")
                            )
                            "fragment" -> current = NavDestination(
                                parser.getAttributeResourceValue(ANDROID, "id", 0),
                                parser.getAttributeValue(ANDROID, "name")
                            ).also { graph!!.destinations[it.id] = it }
                            "action" -> {
                                val action = NavAction(
                                    parser.getAttributeResourceValue(ANDROID, "id", 0),
                                    attr(parser, "destination"),
                                    attr(parser, "popUpTo"),
                                    boolAttr(parser, "popUpToInclusive")
                                )
                                (current?.actions ?: graph!!.actions)[action.id] = action
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && parser.name == "fragment") {
                        current = null
                    }
                    event = parser.next()
                }
            } finally {
                parser.close()
            }
            return graph ?: throw IllegalArgumentException("No <navigation> in resource $graphResId")
        }

        /** An app-namespace attribute, found by its name. */
        private fun attr(parser: XmlPullParser, name: String): Int {
            val set = parser as android.util.AttributeSet
            for (i in 0 until set.attributeCount) {
                if (set.getAttributeName(i) == name) return set.getAttributeResourceValue(i, 0)
            }
            return 0
        }

        private fun boolAttr(parser: XmlPullParser, name: String): Boolean {
            val set = parser as android.util.AttributeSet
            for (i in 0 until set.attributeCount) {
                if (set.getAttributeName(i) == name) return set.getAttributeBooleanValue(i, false)
            }
            return false
        }
    }
}
