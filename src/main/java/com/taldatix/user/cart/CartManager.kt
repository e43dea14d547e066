/*
 * Keeps the cart as one JSON list in private SharedPreferences and rebuilds it on every call.
 * getItems decodes a fresh list, the mutators change that copy and save writes the whole list
 * back, and the totals read it again. The object holds no cart state besides the Gson instance, so
 * a change only lasts once save runs.
 */
package com.taldatix.user.cart

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taldatix.user.network.ServiceDto

/**
 * The cart shared by every screen, kept as JSON in SharedPreferences so it survives moving
 * between activities and restarts.
 */
object CartManager {

    private const val PREFS = "taldatix_cart"
    private const val KEY_ITEMS = "items"
    private val gson = Gson()

    /**
     * No stored key gives an empty list, and a stored JSON null decodes to null, which orEmpty
     * also turns into an empty list.
     */
    fun getItems(context: Context): List<CartItem> {
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ITEMS, null) ?: return emptyList()
        return gson.fromJson<List<CartItem>>(json, object : TypeToken<List<CartItem>>() {}.type)
            .orEmpty()
    }

    private fun save(context: Context, items: List<CartItem>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ITEMS, gson.toJson(items))
            .apply()
    }

    /** Adds qty to the service's line, or starts a new line for it. */
    fun addItem(context: Context, service: ServiceDto, qty: Int) {
        val items = getItems(context).toMutableList()
        val existing = items.firstOrNull { it.serviceId == service.id }
        if (existing != null) {
            // existing is an element of items, so raising its qty changes the list that is saved;
            // a line at 2 given qty 3 becomes 5.
            existing.qty += qty
        } else {
            items.add(
                CartItem(
                    serviceId = service.id,
                    name = service.name,
                    price = service.base_price,
                    qty = qty,
                    image = service.thumb_image,
                    approxDurationMin = service.approx_duration_min
                )
            )
        }
        save(context, items)
    }

    /** Sets the line's quantity; zero or less removes the line. */
    fun updateQty(context: Context, serviceId: Int, qty: Int) {
        val items = getItems(context).toMutableList()
        if (qty <= 0) {
            items.removeAll { it.serviceId == serviceId }
        } else {
            // An id not in the cart changes nothing, yet the unchanged list is still written back.
            items.firstOrNull { it.serviceId == serviceId }?.qty = qty
        }
        save(context, items)
    }

    fun getQtyForService(context: Context, serviceId: Int): Int =
        getItems(context).firstOrNull { it.serviceId == serviceId }?.qty ?: 0

    fun getTotalQty(context: Context): Int = getItems(context).sumOf { it.qty }

    fun getTotalAmount(context: Context): Double = getItems(context).sumOf { it.price * it.qty }

    fun clear(context: Context) = save(context, emptyList())
}
