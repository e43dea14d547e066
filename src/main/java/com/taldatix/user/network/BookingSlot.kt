package com.taldatix.user.network

// ── Booking ──────────────────────────────────────────────────────────────
data class BookingSlot(val date: String, val time: String, val minutes: Int? = null)
