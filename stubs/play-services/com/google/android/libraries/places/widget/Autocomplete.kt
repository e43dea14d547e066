// Stand-in for the Places SDK's autocomplete widget (the served Places 6.x has none): the Intent opens
// AutocompleteActivity, a plain form where the user types the place.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {

    internal const val EXTRA_FIELDS = "com.google.android.libraries.places.widget.FIELDS"
    internal const val EXTRA_PLACE = "com.google.android.libraries.places.widget.PLACE"

    /** The form asks only for the requested fields; the mode makes no difference to it. */
    class IntentBuilder(@Suppress("UNUSED_PARAMETER") mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {

        fun build(context: Context): Intent {
            check(Places.isInitialized()) { "Places must be initialized first" }
            return Intent(context, AutocompleteActivity::class.java)
                .putStringArrayListExtra(EXTRA_FIELDS, ArrayList(fields.map { it.name }))
        }
    }

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place =
        Place.fromBundle(requireNotNull(intent.getBundleExtra(EXTRA_PLACE)) { "The Intent carries no place" })
}
