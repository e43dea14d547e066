/*
 * Adds a second sort key that is used only when the wrapped comparator returns 0.
 */
package com.taldatix.user.ui

import com.taldatix.user.network.HomeHighlightGroupDto

class ThenBySortOrderComparator(
    private val comparator: Comparator<HomeHighlightGroupDto>
) : Comparator<HomeHighlightGroupDto> {
    override fun compare(a: HomeHighlightGroupDto, b: HomeHighlightGroupDto): Int {
        val c = comparator.compare(a, b)
        if (c != 0) return c
        // A missing sort_order sorts after every set value.
        val so1 = a.sort_order ?: Int.MAX_VALUE
        val so2 = b.sort_order ?: Int.MAX_VALUE
        return compareValues(so1, so2)
    }
}
