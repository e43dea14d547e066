/*
 * Shows the signed-in user's notifications in a list and filters them locally as the user types.
 * loadNotifications fetches the full list through RetrofitClient and keeps it in allItems.
 * applyFilter is the only code that feeds the adapter. It is called both from the search box's
 * text watcher and after each successful load, so the shown rows match the current query. The
 * voice and filter icons only show toasts.
 */
package com.taldatix.user.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.R
import com.taldatix.user.network.NotificationDto
import com.taldatix.user.network.NotificationsResponse
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.ui.adapter.NotificationsAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationsActivity : AppCompatActivity() {

    private lateinit var rv: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var tvEmpty: TextView

    private lateinit var edtSearch: EditText
    private lateinit var imgVoiceMic: ImageView
    private lateinit var btnSearchFilter: ImageView

    private lateinit var adapter: NotificationsAdapter
    /**
     * The unfiltered server result; it stays empty until a load succeeds, so typing before then
     * matches nothing and shows the empty message.
     */
    private var allItems: List<NotificationDto> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        supportActionBar?.hide()

        rv = findViewById(R.id.rvNotifications)
        progress = findViewById(R.id.progress)
        tvEmpty = findViewById(R.id.tvEmpty)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        edtSearch = findViewById(R.id.edtSearch)
        imgVoiceMic = findViewById(R.id.imgVoiceMic)
        btnSearchFilter = findViewById(R.id.btnSearchFilter)

        imgVoiceMic.setOnClickListener {
            Toast.makeText(this, "Voice search coming soon", Toast.LENGTH_SHORT).show()
        }
        btnSearchFilter.setOnClickListener {
            Toast.makeText(this, "Filters coming soon", Toast.LENGTH_SHORT).show()
        }

        // Starts with no rows; rows appear only through applyFilter after data arrives.
        adapter = NotificationsAdapter(emptyList())
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit and refilters the cached list without another network call.
                applyFilter(s?.toString().orEmpty())
            }
        })

        loadNotifications()
    }

    private fun applyFilter(query: String) {
        // Matches case-insensitive substrings in the title or message; for example, the query "
        // Pay " becomes "pay" and matches the title "Payment due".
        val q = query.trim().lowercase()
        // A blank query returns the whole cached list.
        val filtered = if (q.isBlank()) {
            allItems
        } else {
            allItems.filter { n ->
                n.title.lowercase().contains(q) || n.message.lowercase().contains(q)
            }
        }
        adapter.update(filtered)
        // The empty message shows whenever the filtered result is empty, whether the user has no
        // notifications or none match.
        tvEmpty.visibility = if (filtered.isNotEmpty()) View.GONE else View.VISIBLE
    }

    private fun loadNotifications() {
        val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        // A missing user id closes the screen before any request is sent.
        if (userId <= 0) {
            Toast.makeText(this, "Please login", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        progress.visibility = View.VISIBLE
        // Hidden while loading so the empty message does not flash before results arrive.
        tvEmpty.visibility = View.GONE

        RetrofitClient.api.getNotifications(userId)
            .enqueue(object : Callback<NotificationsResponse> {
                override fun onResponse(
                    call: Call<NotificationsResponse>,
                    response: Response<NotificationsResponse>
                ) {
                    progress.visibility = View.GONE
                    val body = response.body()
                    // A failed HTTP status, a missing body or success false all stop here and keep
                    // the previous list; after this check body smart-casts to non-null.
                    if (!response.isSuccessful || body?.success != true) {
                        Toast.makeText(this@NotificationsActivity, body?.message ?: "Unable to load", Toast.LENGTH_SHORT).show()
                        return
                    }

                    // Null items are treated as an empty list.
                    allItems = body.items ?: emptyList()
                    // Reapplies any query typed while the request was in flight.
                    applyFilter(edtSearch.text?.toString().orEmpty())
                }

                override fun onFailure(call: Call<NotificationsResponse>, t: Throwable) {
                    progress.visibility = View.GONE
                    Toast.makeText(this@NotificationsActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            })
    }
}
