/*
 * Shows the services of one category as a searchable list, with sub-category chips, voice search,
 * a cart summary bar and bottom navigation. onCreate wires the views and starts two independent
 * Retrofit calls, one for the chips and one for the services. The services response is
 * deduplicated into allServices, and applyFilter narrows it locally by the search text before
 * handing it to ServiceListAdapter. Chip clicks and in-flight responses share
 * selectedSubCategoryId: a response for a chip that is no longer selected is discarded. The cart
 * bar is rebuilt from CartManager on create, on resume and after each add-to-cart.
 */
package com.taldatix.user.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.network.ServiceDto
import com.taldatix.user.network.ServicesResponse
import com.taldatix.user.network.SubCategoriesResponse
import com.taldatix.user.ui.adapter.ServiceListAdapter
import com.taldatix.user.ui.adapter.SubCategoryChipAdapter
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServiceListActivity : AppCompatActivity() {

    private lateinit var adapter: ServiceListAdapter
    /**
     * Last non-empty server result with duplicate ids removed; searching reads this cached list
     * instead of refetching.
     */
    private var allServices: List<ServiceDto> = emptyList()
    private lateinit var edtSearch: EditText
    private lateinit var layoutCartBar: LinearLayout
    private lateinit var txtCartSummary: TextView
    private lateinit var txtSavingsBar: TextView
    private lateinit var txtCartBadge: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    private lateinit var btnSearchIcon: ImageView
    private lateinit var btnNotifications: ImageView
    private lateinit var btnCart: ImageView
    private lateinit var cardInlineSearch: View
    private lateinit var imgVoiceMic: ImageView
    private lateinit var btnSearchFilter: ImageView

    private lateinit var navHome: TextView
    private lateinit var navBookings: TextView
    private lateinit var navRent: TextView
    private lateinit var navProfile: TextView

    private lateinit var subCatAdapter: SubCategoryChipAdapter
    /**
     * Null means no sub-category filter. It is seeded from the intent extra and replaced on each
     * chip click.
     */
    private var selectedSubCategoryId: Int? = null

    private var lastLoadWasZoneFallback: Boolean = false

    // Puts the first recognized phrase into the search field
    private val voiceInputLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            // An OK result without data is ignored, as is a blank first phrase.
            val data = result.data ?: return@registerForActivityResult
            val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            val first = results?.firstOrNull()?.trim() ?: ""
            if (first.isNotBlank()) {
                // setText fires the TextWatcher, so the spoken phrase filters the list at once.
                // The cursor is then moved to the end.
                edtSearch.setText(first)
                edtSearch.setSelection(first.length)
            }
        }

    /**
     * A grant starts voice input straight away, so the user does not tap the mic twice; a denial
     * only shows a toast.
     */
    private val requestAudioPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                startVoiceInput()
            } else {
                Toast.makeText(this, "Mic permission required", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_service_list)
        supportActionBar?.hide()

        layoutCartBar = findViewById(R.id.layoutCartBar)
        val bottomNav = findViewById<View>(R.id.bottomNavRoot)
        // The layout's own bottom padding is captured once, so each inset dispatch adds the system
        // bar height to it rather than stacking onto the previous result.
        val baseBottomNav = bottomNav.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                v.paddingLeft,
                v.paddingTop,
                v.paddingRight,
                baseBottomNav + nav.bottom
            )
            // The insets are returned unconsumed, so other views still receive them.
            insets
        }

        val txtTitle = findViewById<TextView>(R.id.txtTitle)

        edtSearch = findViewById(R.id.edtSearch)
        val rv = findViewById<RecyclerView>(R.id.rvServices)
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        val rvSubCategories = findViewById<RecyclerView>(R.id.rvSubCategories)

        txtCartSummary = findViewById(R.id.txtCartSummary)
        txtSavingsBar = findViewById(R.id.txtSavingsBar)
        val btnViewCart = findViewById<TextView>(R.id.btnViewCart)

        swipeRefresh = findViewById(R.id.swipeRefreshServices)

        btnSearchIcon = findViewById(R.id.btnSearchIcon)
        btnNotifications = findViewById(R.id.btnNotifications)
        btnCart = findViewById(R.id.btnCart)
        txtCartBadge = findViewById(R.id.txtCartBadge)
        cardInlineSearch = findViewById(R.id.cardInlineSearch)
        imgVoiceMic = findViewById(R.id.imgVoiceMic)
        btnSearchFilter = findViewById(R.id.btnSearchFilter)

        navHome = findViewById(R.id.navHome)
        navBookings = findViewById(R.id.navBookings)
        navRent = findViewById(R.id.navRent)
        navProfile = findViewById(R.id.navProfile)

        navHome.setOnClickListener {
            startActivity(Intent(this, HomeActivity::class.java))
        }
        navBookings.setOnClickListener {
            startActivity(Intent(this, BookingsActivity::class.java))
        }
        navRent.setOnClickListener {
            startActivity(Intent(this, RentActivity::class.java))
        }
        navProfile.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        btnCart.setOnClickListener {
            startActivity(Intent(this, CartActivity::class.java))
        }
        btnNotifications.setOnClickListener {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }
        btnSearchIcon.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        imgVoiceMic.setOnClickListener {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                startVoiceInput()
            } else {
                requestAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        btnSearchFilter.setOnClickListener {
            Toast.makeText(this, "Filters coming soon", Toast.LENGTH_SHORT).show()
        }

        swipeRefresh.setOnRefreshListener {
            loadServices()
        }

        val categoryId = intent.getIntExtra("category_id", 0)
        val categoryName = intent.getStringExtra("category_name") ?: "Services"
        // A missing extra gives 0 and any value of 0 or less becomes null, which means no
        // sub-category filter.
        val subCategoryId = intent.getIntExtra("sub_category_id", 0).takeIf { it > 0 }
        selectedSubCategoryId = subCategoryId

        txtTitle.text = categoryName

        // Adding to the cart from a row only refreshes the cart bar; the list itself is not
        // reloaded.
        adapter = ServiceListAdapter(
            items = emptyList(),
            onClick = { service ->
                val i = Intent(this, ServiceDetailsActivity::class.java)
                i.putExtra("service_id", service.id)
                startActivity(i)
            },
            onAddToCart = { updateCartBar() }
        )
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        rvSubCategories.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The chip callback may pass null, and then the filter is cleared. The selection is stored
        // before loadServices runs, so the new request captures the new id and any older pending
        // response fails the check in onResponse.
        subCatAdapter = SubCategoryChipAdapter(emptyList()) { sub ->
            val newId = sub?.id
            selectedSubCategoryId = newId
            subCatAdapter.setSelected(selectedSubCategoryId)
            loadServices()
        }
        rvSubCategories.adapter = subCatAdapter
        // Chips and services load in parallel; neither call waits for the other.
        loadSubCategories()

        updateCartBar()

        loadServices()

        // Filtering runs locally on every text change, with no network request per keystroke.
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                applyFilter(s?.toString() ?: "")
            }
        })

        btnViewCart.setOnClickListener {
            startActivity(Intent(this, CartActivity::class.java))
        }
    }

    /**
     * Cart contents may change in CartActivity or the detail screen, so the bar is recomputed
     * whenever this screen returns.
     */
    override fun onResume() {
        super.onResume()
        updateCartBar()
    }

    private fun loadSubCategories() {
        val categoryId = intent.getIntExtra("category_id", 0)
        // Without a category id no chips are fetched, and the chip row stays empty.
        if (categoryId == 0) return

        RetrofitClient.api.getSubCategories(categoryId)
            .enqueue(object : Callback<SubCategoriesResponse> {
                override fun onResponse(
                    call: Call<SubCategoriesResponse>,
                    response: Response<SubCategoriesResponse>
                ) {
                    val subs = response.body()?.sub_categories ?: emptyList()
                    // An empty or unsuccessful response leaves the current chips untouched, and
                    // onFailure ignores errors silently.
                    if (subs.isNotEmpty()) {
                        // The current selection is passed along, so a sub-category preselected by
                        // the intent shows as selected.
                        subCatAdapter.setItems(subs, selectedSubCategoryId)
                    }
                }

                override fun onFailure(call: Call<SubCategoriesResponse>, t: Throwable) {
                }
            })
    }

    /**
     * Every user-triggered load starts with the saved zone applied; the zone-free retry happens
     * only inside loadServicesInternal.
     */
    private fun loadServices() {
        lastLoadWasZoneFallback = false
        loadServicesInternal(forceNoZone = false)
    }

    private fun loadServicesInternal(forceNoZone: Boolean) {
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.visibility = View.VISIBLE
        swipeRefresh.isRefreshing = true

        val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)

        val categoryId = intent.getIntExtra("category_id", 0)
        // The saved zone is kept apart from the effective zoneId because the fallback decision
        // below depends on whether a zone was saved, not on what this request used.
        val zoneIdPref = prefs.getInt("zone_id", 0)
        val zoneId = if (forceNoZone) 0 else zoneIdPref
        // The chip this request is for; an answer for a chip no longer selected is dropped.
        val subCategoryId = selectedSubCategoryId

        RetrofitClient.api.getServices(
            categoryId = categoryId,
            subCategoryId = subCategoryId,
            zoneId = if (zoneId > 0) zoneId else null
        ).enqueue(object : Callback<ServicesResponse> {

            override fun onResponse(
                call: Call<ServicesResponse>,
                response: Response<ServicesResponse>
            ) {
                // Dropping a stale response here also leaves the spinner state to the request that
                // is still current.
                if (subCategoryId != selectedSubCategoryId) return
                progress.visibility = View.GONE
                swipeRefresh.isRefreshing = false

                val body = response.body()
                // A null body (Retrofit returns one for non-2xx responses) or success != true is
                // treated exactly like an empty result, so it can also trigger the zone-free
                // retry.
                val list = if (body?.success == true) body.services ?: emptyList() else emptyList()

                if (list.isNotEmpty()) {
                    allServices = list.distinctBy { it.id }
                    // The current search text is reapplied, so fresh data still respects a query
                    // that is already typed.
                    applyFilter(edtSearch.text?.toString() ?: "")
                } else {
                    // Nothing in the saved zone: retry once without the zone filter
                    if (!forceNoZone && zoneIdPref > 0) {
                        lastLoadWasZoneFallback = true
                        loadServicesInternal(forceNoZone = true)
                        return
                    }
                    // The cache is cleared as well, so typing afterwards cannot bring back
                    // services from an earlier load.
                    allServices = emptyList()
                    adapter.update(emptyList())
                    Toast.makeText(this@ServiceListActivity, "No services found", Toast.LENGTH_SHORT).show()
                }
            }

            // On failure the previous list and the cache are kept, so the user still sees the last
            // good results.
            override fun onFailure(call: Call<ServicesResponse>, t: Throwable) {
                progress.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                Toast.makeText(this@ServiceListActivity, "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun updateCartBar() {
        val totalQty = CartManager.getTotalQty(this)
        val totalAmount = CartManager.getTotalAmount(this)

        if (totalQty > 0) {
            layoutCartBar.visibility = View.VISIBLE
            // "%.0f" rounds to whole rupees. Example: a total of 1249.6 with 3 items shows "₹1250
            // • 3 items".
            txtCartSummary.text = "₹${"%.0f".format(totalAmount)} • $totalQty items"

            txtCartBadge.visibility = View.VISIBLE
            txtCartBadge.text = totalQty.toString()

            // The savings figure is a flat 10% of the cart total, not taken from item data.
            // Example: 1250 gives "₹125 saved".
            val savedAmount = totalAmount * 0.10
            txtSavingsBar.visibility = View.VISIBLE
            txtSavingsBar.text = "Congratulations! ₹${"%.0f".format(savedAmount)} saved so far"
        } else {
            layoutCartBar.visibility = View.GONE
            txtSavingsBar.visibility = View.GONE
            txtCartBadge.visibility = View.GONE
        }
    }

    private fun applyFilter(query: String) {
        val q = query.trim().lowercase()
        // The list is deduplicated by id again, so the adapter never gets repeated ids even if
        // allServices was set elsewhere.
        val base = allServices.distinctBy { it.id }
        val filtered = if (q.isEmpty()) {
            base
        } else {
            // Matching is a case-insensitive substring test on the name or the short description,
            // and a null description counts as empty. Example: " Clean " becomes "clean" and
            // matches "Deep Cleaning".
            base.filter { svc ->
                svc.name.lowercase().contains(q) ||
                        (svc.short_desc ?: "").lowercase().contains(q)
            }
        }
        adapter.update(filtered)
    }

    private fun startVoiceInput() {
        // If launching fails, for example because no speech recognizer activity exists, the user
        // gets a toast instead of a crash.
        try {
            val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // The device locale's language tag tells the recognizer which language to expect.
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak to search")
            voiceInputLauncher.launch(i)
        } catch (e: Throwable) {
            Toast.makeText(this, "Voice input not available", Toast.LENGTH_SHORT).show()
        }
    }
}
