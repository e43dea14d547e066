/*
 * Presents a search screen whose single list merges categories, subcategories and rent items
 * filtered on the device with services fetched from the server for the typed query. On creation it
 * binds views, wires the cart, notification and bottom-navigation buttons, and starts background
 * preloads of the static lists. It then routes text changes reported by the watcher through a 350
 * ms debounce into doSearch. Preload callbacks and search callbacks write the cached lists and
 * then call rebuildRows, the only place where those caches become adapter rows. The cart and
 * location headers are re-read from CartManager and shared preferences on creation and on every
 * resume, and voice input fills the query box so that speech follows the same search path.
 */
package com.taldatix.user.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.CategoriesResponse
import com.taldatix.user.network.CategoryDto
import com.taldatix.user.network.RentItemDto
import com.taldatix.user.network.RentItemsResponse
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.network.SearchServicesResponse
import com.taldatix.user.network.ServiceDto
import com.taldatix.user.network.SubCategoriesResponse
import com.taldatix.user.network.SubCategoryDto
import com.taldatix.user.ui.adapter.SearchRow
import com.taldatix.user.ui.adapter.SearchUnifiedAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class SearchActivity : AppCompatActivity() {

    private lateinit var etQuery: EditText
    private lateinit var rv: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var tvEmpty: TextView

    private lateinit var navHome: TextView
    private lateinit var navBookings: TextView
    private lateinit var navRent: TextView
    private lateinit var navProfile: TextView

    private lateinit var txtLocationName: TextView
    private lateinit var txtLocationCity: TextView
    private lateinit var btnNotifications: ImageView
    private lateinit var btnCart: ImageView
    private lateinit var txtCartBadge: TextView

    private lateinit var layoutCartBar: LinearLayout
    private lateinit var txtCartSummary: TextView
    private lateinit var btnViewCart: TextView

    private lateinit var imgVoiceMic: ImageView
    private lateinit var btnSearchFilter: ImageView

    private lateinit var adapter: SearchUnifiedAdapter

    /**
     * Runnables posted to this main-looper handler run on the UI thread, so doSearch can touch
     * views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the last scheduled search so scheduleSearch can cancel it, which keeps at most one
     * search pending at a time.
     */
    private var pendingSearch: Runnable? = null

    // Cached “all” lists so we can filter instantly
    private var allCategories: List<CategoryDto> = emptyList()
    /**
     * Replaced as a whole only once every subcategory request started by preloadStaticLists has
     * answered.
     */
    private var allSubCategories: List<SubCategoryDto> = emptyList()
    private var allRent: List<RentItemDto> = emptyList()
    /**
     * Server results for the current non-blank query. It is reset to empty for a blank query and
     * on a failed or refused search.
     */
    private var currentServices: List<ServiceDto> = emptyList()

    // Voice input launcher
    private val voiceInputLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // A cancelled recognizer or a missing result intent leaves the query box untouched.
        val data = result.data ?: return@registerForActivityResult
        val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        // Only the top-ranked transcript is used, and it is trimmed. A null or empty result list
        // becomes an empty string, so nothing is written.
        val first = results?.firstOrNull()?.trim().orEmpty()
        if (first.isNotBlank()) {
            // setText fires the text watcher, so spoken text goes through the same debounced
            // search as typing. The selection then puts the cursor at the end, for example
            // position 7 for "plumber".
            etQuery.setText(first)
            etQuery.setSelection(first.length)
        }
    }

    // Mic permission launcher
    private val requestAudioPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startVoiceInput() else Toast.makeText(this, "Mic permission required", Toast.LENGTH_SHORT).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        supportActionBar?.hide()

        etQuery = findViewById(R.id.etSearchQuery)
        rv = findViewById(R.id.rvSearchResults)
        progress = findViewById(R.id.searchProgress)
        tvEmpty = findViewById(R.id.tvSearchEmpty)

        navHome = findViewById(R.id.navHome)
        navBookings = findViewById(R.id.navBookings)
        navRent = findViewById(R.id.navRent)
        navProfile = findViewById(R.id.navProfile)

        txtLocationName = findViewById(R.id.txtLocationName)
        txtLocationCity = findViewById(R.id.txtLocationCity)
        btnNotifications = findViewById(R.id.btnNotifications)
        btnCart = findViewById(R.id.btnCart)
        txtCartBadge = findViewById(R.id.txtCartBadge)

        layoutCartBar = findViewById(R.id.layoutCartBar)
        txtCartSummary = findViewById(R.id.txtCartSummary)
        btnViewCart = findViewById(R.id.btnViewCart)

        imgVoiceMic = findViewById(R.id.imgVoiceMic)
        btnSearchFilter = findViewById(R.id.btnSearchFilter)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        rv.layoutManager = LinearLayoutManager(this)

        // The adapter starts with no rows and is filled only by rebuildRows.
        adapter = SearchUnifiedAdapter(
            emptyList(),

            onServiceClick = { service ->
                Toast.makeText(this, "Tap Add to add in cart", Toast.LENGTH_SHORT).show()
            },

            onCategoryClick = { cat ->
                val i = Intent(this, ServiceListActivity::class.java)
                i.putExtra("category_id", cat.id)
                i.putExtra("category_name", cat.name)
                startActivity(i)
            },

            onSubCategoryClick = { sub ->
                val i = Intent(this, ServiceListActivity::class.java)
                i.putExtra("category_id", sub.category_id)
                i.putExtra("category_name", sub.name)
                i.putExtra("sub_category_id", sub.id)
                startActivity(i)
            },

            onRentClick = {
                startActivity(Intent(this, RentActivity::class.java))
            },

            onCartChanged = {
                updateCartUI()
            }
        )

        // The adapter reports Add taps through onCartChanged, which refreshes the badge and the
        // cart bar. Tapping a service row itself only shows a hint. A subcategory tap sends its
        // parent category id with the subcategory's own name and id.
        rv.adapter = adapter

        // Top actions
        btnCart.setOnClickListener { startActivity(Intent(this, CartActivity::class.java)) }
        btnNotifications.setOnClickListener { startActivity(Intent(this, NotificationsActivity::class.java)) }
        btnViewCart.setOnClickListener { startActivity(Intent(this, CartActivity::class.java)) }

        // Mic
        imgVoiceMic.setOnClickListener {
            // If the permission is missing, the launcher asks for it, and a grant calls
            // startVoiceInput from the permission callback.
            val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) startVoiceInput()
            else requestAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }

        btnSearchFilter.setOnClickListener {
            Toast.makeText(this, "Filters coming soon", Toast.LENGTH_SHORT).show()
        }

        // Bottom nav
        navHome.setOnClickListener {
            // Each bottom-nav target finishes this screen after starting, so Back from the target
            // does not return to search.
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
        navBookings.setOnClickListener {
            startActivity(Intent(this, BookingsActivity::class.java))
            finish()
        }
        navRent.setOnClickListener {
            startActivity(Intent(this, RentActivity::class.java))
            finish()
        }
        navProfile.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
            finish()
        }

        // Preload lists (categories/subcats/rent)
        preloadStaticLists()

        // Show cart bar initially
        updateCartUI()
        // Fills the header from stored location values before the first search renders.
        updateLocationTexts()

        // Search box listener (local filter + debounced server search)
        etQuery.addTextChangedListener(SimpleTextWatcher { text ->
            scheduleSearch(text)
        })

        // Initial render (empty query shows only cat/subcat/rent)
        scheduleSearch(etQuery.text?.toString().orEmpty())
    }

    // --------------------------
    // Voice
    // --------------------------
    private fun startVoiceInput() {
        // launch throws when no app can handle speech recognition. Any Throwable is caught here
        // and turned into a toast.
        try {
            val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // Asks the recognizer for the device locale as a BCP 47 tag, for example "en-US".
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
                putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak to search")
            }
            voiceInputLauncher.launch(i)
        } catch (_: Throwable) {
            Toast.makeText(this, "Voice input not available", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        updateCartUI()
        updateLocationTexts()
        // Cart and location may have changed on another screen. notifyDataSetChanged redraws the
        // current rows without rebuilding them from the caches.
        adapter.notifyDataSetChanged()
    }

    // --------------------------
    // Location text
    // --------------------------
    private fun updateLocationTexts() {
        // Display values are read first, with the zone values as fallbacks.
        val sp = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)

        val name = sp.getString("display_location_name", null)
        val city = sp.getString("display_location_city", null)

        val fallbackName = sp.getString("zone_name", null)
        val fallbackCity = sp.getString("zone_city", null)

        // Blank names fall through to the zone name
        val finalName = if (!name.isNullOrBlank()) name else if (!fallbackName.isNullOrBlank()) fallbackName else null
        // The city falls back only on null. A stored blank display city is kept and not replaced
        // by zone_city, unlike the name. For example, a display name "" with zone_name "Central"
        // yields "Central", but a display city "" stays "".
        val finalCity = city ?: fallbackCity

        // With neither name available, the header shows a prompt instead.
        txtLocationName.text = finalName ?: "Select location"
        txtLocationCity.text = finalCity ?: ""
    }

    // --------------------------
    // Cart UI
    // --------------------------
    private fun updateCartUI() {
        val totalQty = CartManager.getTotalQty(this)
        val total = CartManager.getTotalAmount(this)

        // A zero total quantity hides both the badge and the bottom cart bar, so neither shows
        // stale numbers.
        if (totalQty > 0) {
            txtCartBadge.visibility = View.VISIBLE
            txtCartBadge.text = totalQty.toString()

            layoutCartBar.visibility = View.VISIBLE
            // "%.0f" rounds to whole rupees in the default locale. A total of 249.5 with 3 items
            // shows "₹250 • 3 items".
            txtCartSummary.text = "₹${String.format("%.0f", total)} • $totalQty items"
        } else {
            txtCartBadge.visibility = View.GONE
            layoutCartBar.visibility = View.GONE
        }
    }

    // --------------------------
    // Preload lists (Cat + Sub + Rent)
    // --------------------------
    private fun preloadStaticLists() {
        // Only an HTTP success with success == true replaces the categories. A failure keeps
        // whatever list was already cached.
        RetrofitClient.api.getCategories().enqueue(object : Callback<CategoriesResponse> {
            override fun onResponse(call: Call<CategoriesResponse>, response: Response<CategoriesResponse>) {
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    allCategories = body.categories ?: emptyList()
                    // Rebuilding with the box's current text lets a late preload respect whatever
                    // the user has typed meanwhile.
                    rebuildRows(etQuery.text?.toString().orEmpty())
                }
            }
            override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) { /* ignore */ }
        })

        // Subcategories preload
        RetrofitClient.api.getCategories().enqueue(object : Callback<CategoriesResponse> {
            override fun onResponse(call: Call<CategoriesResponse>, response: Response<CategoriesResponse>) {
                // Any body's categories are used here, without checking the status or the success
                // flag. An empty list ends the work, so allSubCategories stays empty.
                val cats = response.body()?.categories ?: emptyList()
                if (cats.isEmpty()) return

                // Fetch subcategories for the first 12 categories
                val acc = mutableListOf<SubCategoryDto>()
                // Counts outstanding subcategory requests, at most 12. For example, 5 categories
                // give 5.
                var pending = cats.take(12).size

                // Publishes everything gathered so far and rebuilds the rows once the countdown
                // reaches zero.
                fun flush() {
                    allSubCategories = acc
                    rebuildRows(etQuery.text?.toString().orEmpty())
                }

                // One request per category runs in parallel. Retrofit delivers enqueue callbacks
                // on the Android main thread, so the shared counter and list are touched from one
                // thread only.
                cats.take(12).forEach { cat ->
                    RetrofitClient.api.getSubCategories(cat.id)
                        .enqueue(object : Callback<SubCategoriesResponse> {
                            override fun onResponse(
                                call: Call<SubCategoriesResponse>,
                                response: Response<SubCategoriesResponse>
                            ) {
                                // Every answer counts down, even an unsuccessful one, but only
                                // successful bodies are added. With 12 requests and 2 HTTP errors,
                                // flush runs after the twelfth answer with 10 categories'
                                // subcategories. The list follows arrival order, not category
                                // order.
                                pending--
                                val subs = response.body()?.sub_categories ?: emptyList()
                                if (response.isSuccessful) acc.addAll(subs)

                                if (pending <= 0) flush()
                            }

                            override fun onFailure(call: Call<SubCategoriesResponse>, t: Throwable) {
                                // Network failures also count down, so a single failing request
                                // does not stop flush from running.
                                pending--
                                if (pending <= 0) flush()
                            }
                        })
                }
            }
            override fun onFailure(call: Call<CategoriesResponse>, t: Throwable) {}
        })


        // Same rule as categories: only a successful body with success == true replaces the rent
        // cache.
        RetrofitClient.api.getRentItems().enqueue(object : Callback<RentItemsResponse> {
            override fun onResponse(call: Call<RentItemsResponse>, response: Response<RentItemsResponse>) {
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    allRent = body.items ?: emptyList()
                    rebuildRows(etQuery.text?.toString().orEmpty())
                }
            }
            override fun onFailure(call: Call<RentItemsResponse>, t: Throwable) { /* ignore */ }
        })
    }

    // --------------------------
    // Search pipeline (local + server)
    // --------------------------
    private fun scheduleSearch(q: String) {
        // Cancels the previous search. Typing "pl" and then "plu" within 350 ms runs doSearch only
        // once, with "plu".
        pendingSearch?.let { handler.removeCallbacks(it) }
        // The query is trimmed once here, and the search callbacks later compare against this
        // trimmed value.
        pendingSearch = Runnable { doSearch(q.trim()) }
        handler.postDelayed(pendingSearch!!, 350)
    }

    private fun doSearch(q: String) {
        // If empty => show only cat/subcat/rent
        if (q.isBlank()) {
            currentServices = emptyList()
            progress.visibility = View.GONE
            // An empty query makes rebuildRows show up to 15 categories, 15 subcategories and 10
            // rent items.
            val count = rebuildRows("")
            if (count == 0) {
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "No results"
            } else tvEmpty.visibility = View.GONE
            return
        }

        // If too short => show only local matches (cat/subcat/rent)
        if (q.length < 1) {
            currentServices = emptyList()
            progress.visibility = View.GONE
            val count = rebuildRows(q)
            if (count == 0) {
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "No results"
            } else tvEmpty.visibility = View.GONE
            return
        }

        // Server search for services
        val sp = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
        // A stored zone of 0 or below is sent as null, so the server searches without a zone.
        val zoneId = sp.getInt("zone_id", 0)

        // The spinner shows and any earlier empty message hides while the request is in flight.
        progress.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE

        // The server is asked for at most 50 services, and all of them are shown.
        RetrofitClient.api.searchServices(
            q = q,
            zoneId = if (zoneId > 0) zoneId else null,
            limit = 50
        ).enqueue(object : Callback<SearchServicesResponse> {
            override fun onResponse(call: Call<SearchServicesResponse>, response: Response<SearchServicesResponse>) {
                // An answer for a query the box no longer holds is dropped.
                if (q != etQuery.text?.toString().orEmpty().trim()) return
                progress.visibility = View.GONE
                val body = response.body()

                // On success the services replace the previous ones and appear between
                // subcategories and rent.
                if (response.isSuccessful && body?.success == true) {
                    currentServices = body.services ?: emptyList()
                    val count = rebuildRows(q)
                    if (count == 0) {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = "No results"
                    } else tvEmpty.visibility = View.GONE
                } else {
                    // On a refused search, local matches still show. The server's message appears
                    // only when nothing at all matches.
                    currentServices = emptyList()
                    val count = rebuildRows(q)
                    if (count == 0) {
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = body?.message ?: "No results"
                    } else tvEmpty.visibility = View.GONE
                }
            }

            override fun onFailure(call: Call<SearchServicesResponse>, t: Throwable) {
                // A failure for an outdated query is dropped, as responses are.
                if (q != etQuery.text?.toString().orEmpty().trim()) return
                progress.visibility = View.GONE
                currentServices = emptyList()
                val count = rebuildRows(q)
                if (count == 0) {
                    tvEmpty.visibility = View.VISIBLE
                    // "Network error" appears only when the local lists have no match either.
                    tvEmpty.text = "Network error"
                } else tvEmpty.visibility = View.GONE
            }
        })
    }

    /**
     * Build adapter rows (in ONE list):
     * - Categories
     * - SubCategories
     * - Services
     * - Rent
     *
     * Filtering uses query q when non-empty.
     */
    private fun rebuildRows(queryRaw: String): Int {
        // Matching is a case-insensitive substring test using locale-independent lowercase. "ac"
        // matches both "AC Repair" and "Vacuum".
        val q = queryRaw.trim().lowercase()

        val rows = mutableListOf<SearchRow>()

        // Filter local lists by query
        val catFiltered = if (q.isBlank()) {
            // Each local list is capped, 15 categories, 15 subcategories and 10 rent items,
            // whether or not it is filtered.
            allCategories.take(15)
        } else {
            allCategories.filter { it.name.lowercase().contains(q) }.take(15)
        }

        val rentFiltered = if (q.isBlank()) {
            allRent.take(10)
        } else {
            allRent.filter { it.name.lowercase().contains(q) }.take(10)
        }

        val subFiltered = if (q.isBlank()) {
            allSubCategories.take(15)
        } else {
            allSubCategories.filter { it.name.lowercase().contains(q) }.take(15)
        }

        // Services only when q != "" (the server search has already run)
        val servicesFiltered = if (q.length >= 1) currentServices else emptyList()

        // Add to rows in a nice order
        if (catFiltered.isNotEmpty()) rows += catFiltered.map { SearchRow.CategoryItem(it) }
        // Empty groups add no rows, so the list never has gaps for missing sections.
        if (subFiltered.isNotEmpty()) rows += subFiltered.map { SearchRow.SubCategoryItem(it) }
        if (servicesFiltered.isNotEmpty()) rows += servicesFiltered.map { SearchRow.ServiceItem(it) }
        if (rentFiltered.isNotEmpty()) rows += rentFiltered.map { SearchRow.RentItem(it) }

        // Replaces every row in the adapter with the freshly built list.
        adapter.update(rows)
        // Preloads rebuild the rows too, so rows that arrive hide an earlier "No results".
        if (rows.isNotEmpty()) tvEmpty.visibility = View.GONE
        // The row count lets doSearch decide whether to show the empty message.
        return rows.size
    }


}
