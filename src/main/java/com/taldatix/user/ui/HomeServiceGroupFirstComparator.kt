/*
 * Ranks highlight groups by whether their title, once trimmed and lowercased, is exactly "home
 * service" or "home services".
 */
package com.taldatix.user.ui

import com.taldatix.user.network.HomeHighlightGroupDto

// Puts the "home service(s)" group ahead of all others
class HomeServiceGroupFirstComparator : Comparator<HomeHighlightGroupDto> {
    override fun compare(a: HomeHighlightGroupDto, b: HomeHighlightGroupDto): Int {
        val aIsHome = a.title.trim().lowercase(java.util.Locale.getDefault()) == "home service" ||
            a.title.trim().lowercase(java.util.Locale.getDefault()) == "home services"
        val bIsHome = b.title.trim().lowercase(java.util.Locale.getDefault()) == "home service" ||
            b.title.trim().lowercase(java.util.Locale.getDefault()) == "home services"
        // Two matching or two non-matching groups compare as 0, so their order is left to any
        // later comparator.
        return compareValues(if (aIsHome) 0 else 1, if (bIsHome) 0 else 1)
    }
}
