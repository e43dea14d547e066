// Stand-in for the Places SDK's client (the app creates one but calls nothing on it).
package com.google.android.libraries.places.api.net

interface PlacesClient
