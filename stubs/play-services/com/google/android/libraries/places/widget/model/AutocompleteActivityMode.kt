// Stand-in for the Places SDK's autocomplete modes (the served Places 6.x has no autocomplete widget);
// the stand-in place form looks the same in both.
package com.google.android.libraries.places.widget.model

enum class AutocompleteActivityMode { OVERLAY, FULLSCREEN }
