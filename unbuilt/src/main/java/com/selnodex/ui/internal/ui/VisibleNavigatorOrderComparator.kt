/*
 * Orders visible navigators by their config order, lowest first.
 */
package com.selnodex.ui.internal.ui

internal class VisibleNavigatorOrderComparator : Comparator<VisibleNavigator> {
    override fun compare(a: VisibleNavigator, b: VisibleNavigator): Int =
        compareValues(a.config.order, b.config.order)
}
