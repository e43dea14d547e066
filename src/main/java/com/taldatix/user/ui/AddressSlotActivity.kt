/*
 * Runs one screen in two modes. In checkout mode it shows the cart's services, tip chips and
 * payment totals, and Confirm leads to choosing or adding an address. In slot mode
 * (EXTRA_MODE_SLOT) it adds a map, place search, an address form, a date picker and hourly slot
 * chips, then builds a booking request for the payment page. Rent extras replace the cart total
 * with a fixed amount, hide tip and services, and send a rent booking directly. Callbacks share
 * fields such as selectedAddressId, selectedLat/Lng, selectedDate, selectedSlotStart,
 * subtotalAmount and selectedTipAmount, which updatePaymentSummary and onConfirmBooking read.
 * Views must be bound in initViews before any of this runs, and the address list arrives
 * asynchronously.
 */
package com.taldatix.user.ui

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.Gson
import com.taldatix.user.R
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.BaseResponse
import com.taldatix.user.network.BookingAddress
import com.taldatix.user.network.BookingItem
import com.taldatix.user.network.BookingSlot
import com.taldatix.user.network.CreateBookingRequest
import com.taldatix.user.network.CreateBookingResponse
import com.taldatix.user.network.CreateRentBookingRequest
import com.taldatix.user.network.CreateRentBookingResponse
import com.taldatix.user.network.DeleteAddressRequest
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.network.UpdateAddressRequest
import com.taldatix.user.network.UserAddressDto
import com.taldatix.user.network.UserAddressesResponse
import com.taldatix.user.ui.adapter.CheckoutServiceAdapter
import com.taldatix.user.ui.adapter.SavedAddressAdapter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in initPlacesAndMap hands the map to
 * onMapReady.
 */
class AddressSlotActivity : AppCompatActivity(), OnMapReadyCallback {

  /**
   * Intent extra keys. This class also uses them when it relaunches itself in slot mode with a
   * chosen address id.
   */
  companion object {
    const val EXTRA_MODE_SLOT = "EXTRA_MODE_SLOT"
    const val EXTRA_ADDRESS_ID = "EXTRA_ADDRESS_ID"

    // Rent-mode extras (optional)
    const val EXTRA_RENT_MODE = "EXTRA_RENT_MODE"
    /**
     * Read in onCreate, but they only matter when EXTRA_RENT_MODE is true; an item id of 0 or a
     * missing date blocks the rent booking in onConfirmBooking.
     */
    const val EXTRA_RENT_ITEM_ID = "EXTRA_RENT_ITEM_ID"
    const val EXTRA_RENT_START_DATE = "EXTRA_RENT_START_DATE"
    const val EXTRA_RENT_END_DATE = "EXTRA_RENT_END_DATE"
    const val EXTRA_RENT_PLAN_TYPE = "EXTRA_RENT_PLAN_TYPE"
    const val EXTRA_RENT_TOTAL_AMOUNT = "EXTRA_RENT_TOTAL_AMOUNT"
  }

  /**
   * Every request below is enqueued, so the callbacks run later and may find fields changed since
   * the call was made.
   */
  private val api = RetrofitClient.api

  // ===== Modes =====
  private var isSlotMode = false
  /**
   * When true, saving and tip are forced to zero in the totals, the tip and service UI is hidden,
   * and Confirm sends a rent request rather than opening the payment page.
   */
  private var isRentMode = false
  private var rentItemId = 0
  private var rentStartDate: String? = null
  private var rentEndDate: String? = null
  /**
   * Used when the launching intent carries no plan type.
   */
  private var rentPlanType: String = "daily"
  private var rentTotalAmount = 0.0

  // ===== Views =====
  private lateinit var tvTitle: TextView
  private lateinit var etSearchLocation: EditText
  private lateinit var txtSelectedAddressTitle: TextView
  private lateinit var txtSelectedAddressBody: TextView


  /**
   * The address form. It is visible when no saved address is in use, when the address load fails
   * or returns nothing, and while an address is being edited.
   */
  private lateinit var layoutNewAddress: LinearLayout
  private lateinit var cardSelectAddress: LinearLayout
  private lateinit var etHouseNo: EditText
  private lateinit var etLandmark: EditText

  private lateinit var etAddress: EditText
  private lateinit var etCity: EditText
  private lateinit var etPincode: EditText
  private lateinit var spinnerLabel: Spinner
  private lateinit var checkboxDefault: CheckBox

  private lateinit var tvSelectedDate: TextView
  private lateinit var tvSlotInfo: TextView
  private lateinit var chipGroupSlots: ChipGroup

  private lateinit var tvToPay: TextView
  private lateinit var btnConfirm: Button
  /**
   * Holds the map, date and slot sections; applyModeUi shows it only in slot mode.
   */
  private lateinit var slotFlowContainer: View

  private lateinit var txtSavingAmount: TextView

  // Checkout services
  private lateinit var rvCheckoutServices: RecyclerView
  private lateinit var checkoutAdapter: CheckoutServiceAdapter
  /**
   * Checked in onActivityResult to recognise the Places autocomplete result.
   */
  private val placePickerRequestCode = 9001
  private lateinit var btnAddMoreService: MaterialButton

  // Tip UI
  private lateinit var chipGroupTip: ChipGroup
  private lateinit var txtSelectedTip: TextView
  /**
   * Read only outside rent mode; the custom dialog never stores a negative value.
   */
  private var selectedTipAmount: Int = 0  // 0 = no tip

  // Payment amounts UI
  private lateinit var txtPaySubtotal: TextView
  private lateinit var txtPaySavings: TextView
  private lateinit var txtPayTip: TextView
  private lateinit var txtPayTax: TextView
  private lateinit var txtPayTotal: TextView

  // Bottom nav
  private lateinit var navHome: TextView
  private lateinit var navBookings: TextView
  private lateinit var navRent: TextView
  private lateinit var navProfile: TextView
  private lateinit var btnNotifications: ImageView
  private lateinit var btnCart: ImageView
  private lateinit var txtCartBadge: TextView

  private var addressSheet: BottomSheetDialog? = null

  // ===== Saved addresses state =====
  private var hasSavedAddresses = false
  private var savedAddresses: List<UserAddressDto> = emptyList()
  /**
   * A positive id makes Confirm send that saved address; null or 0 makes it validate and send the
   * form fields instead.
   */
  private var selectedAddressId: Int? = null
  /**
   * Set together with isEditMode by startEditAddress. Confirm then saves the form as an update to
   * this id before the booking.
   */
  private var editingAddressId: Int? = null
  private var isEditMode: Boolean = false

  // ===== Slot/date/time state =====
  private var selectedDate: String? = null       // yyyy-MM-dd
  private var selectedSlotStart: String? = null  // HH:mm:ss

  /**
   * Sum of approximate duration times quantity from the cart. It is only shown in tvSlotInfo and
   * stays 0 in rent mode.
   */
  private var totalDurationMin: Int = 0
  /**
   * The cart total, or the rent amount in rent mode; savings and totals are derived from it.
   */
  private var subtotalAmount: Double = 0.0

  // ===== Map state =====
  private var googleMap: GoogleMap? = null
  private var mapMarker: Marker? = null
  /**
   * Set by a saved-address choice, an edit, a place pick or a map tap. A new address cannot be
   * confirmed while either coordinate is null.
   */
  private var selectedLat: Double? = null
  private var selectedLng: Double? = null

  // Slot config (extendable)
  private val allowedSlotStartTimes: List<String> = listOf(
    "08:00:00","09:00:00","10:00:00","11:00:00","12:00:00","13:00:00",
    "14:00:00","15:00:00","16:00:00","17:00:00","18:00:00","19:00:00"
  )

  // Triple(start, end, label)
  private var slotDefinitions: List<Triple<String, String, String>> = emptyList()

  /**
   * Order matters here: the login check runs before any layout, the views are bound before mode
   * setup, and mode UI is applied last so the title and button text match the chosen mode.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
    val token = prefs.getString("auth_token", null)
    val userId = prefs.getInt("user_id", 0)

    // A missing token or a non-positive user id sends the user to login and stops here, so nothing
    // below runs without both.
    if (token.isNullOrBlank() || userId <= 0) {
      startActivity(Intent(this, OtpLoginActivity::class.java))
      finish()
      return
    }

    setContentView(R.layout.activity_address_slot)
    supportActionBar?.hide()
    // Bottom bar ko gesture nav ke upar rakho
    val bottomBar = findViewById<View>(R.id.bottomBarRoot)
    // The layout padding is captured once so that repeated inset passes do not stack. For example,
    // base 8 and a 48 px bar always give 56, never 104.
    val baseBottomBar = bottomBar.paddingBottom

    ViewCompat.setOnApplyWindowInsetsListener(bottomBar) { v, insets ->
      val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      v.setPadding(
        v.paddingLeft,
        v.paddingTop,
        v.paddingRight,
        sys.bottom + baseBottomBar
      )
      // The insets are returned unconsumed, so other views still receive them.
      insets
    }
    isSlotMode = intent.getBooleanExtra(EXTRA_MODE_SLOT, false)
    // 0 means no preference, and loadSavedAddresses then falls back to the default or the first
    // address.
    val preferredAddressId = intent.getIntExtra(EXTRA_ADDRESS_ID, 0)

    // ===== Read rent extras =====
    isRentMode = intent.getBooleanExtra(EXTRA_RENT_MODE, false)
    rentItemId = intent.getIntExtra(EXTRA_RENT_ITEM_ID, 0)
    rentStartDate = intent.getStringExtra(EXTRA_RENT_START_DATE)
    rentEndDate = intent.getStringExtra(EXTRA_RENT_END_DATE)
    rentPlanType = intent.getStringExtra(EXTRA_RENT_PLAN_TYPE) ?: "daily"
    rentTotalAmount = intent.getDoubleExtra(EXTRA_RENT_TOTAL_AMOUNT, 0.0)

    // Must run before the mode branches, because every later step writes to lateinit views.
    initViews()

    // Map, date and slot listeners are only wired in slot mode; the edit path in
    // openSavedAddressesSheet wires them later if checkout mode switches over.
    if (isSlotMode) {
      initPlacesAndMap()
      setupDateClick()
      setupSlotChips()
    }

    // Load addresses (Add-address mode ko lock karega)
    loadSavedAddresses(preferredAddressId)

    // Cart ya rent dono ke din summary
    if (isRentMode) {
      // ===== Rent mode: use rentTotalAmount as subtotal, no tip, no cart services =====
      subtotalAmount = rentTotalAmount
      // The rent flow has no service duration, so the slot info line shows 0 min.
      totalDurationMin = 0

      // Clears any cart rows the adapter might show; the rent total does not come from the cart.
      checkoutAdapter.replaceAll(emptyList())
      rvCheckoutServices.visibility = View.GONE
      btnAddMoreService.visibility = View.GONE

      // Optional: rent me tip allow nahi karna
      chipGroupTip.visibility = View.GONE
      txtSelectedTip.visibility = View.GONE

      // Redraws the totals with the rent amount. calculatePayable already drops saving and tip in
      // rent mode.
      updatePaymentSummary()

    } else {
      // Existing normal cart behavior
      loadCartInfo()
      updatePaymentSummary()
    }

    // The amount to pay is drawn here as well, even though updatePaymentSummary has already called
    // updateBottomBar.
    updateBottomBar()
    // Sets the title, container visibility and Confirm label from the isSlotMode and isRentMode
    // values just read.
    applyModeUi()

    // One button, two roles: in slot mode it validates and books; in checkout mode it leads to the
    // address step.
    btnConfirm.setOnClickListener {
      if (isSlotMode) {
        onConfirmBooking()
      } else {
        // Checkout: pick a saved address, or add one if none exist
        if (hasSavedAddresses && savedAddresses.isNotEmpty()) {
          openSavedAddressesSheet()
        } else {
          // Copying the current extras passes any rent details on to the address search screen.
          startActivity(Intent(this, AddressSearchActivity::class.java).putExtras(intent))
        }
      }
    }


  }
  /**
   * The checkout-mode address sheet. Choosing an address and pressing Proceed reopens this
   * activity in slot mode with that id, while Edit turns this same screen into slot mode with the
   * form filled in.
   */
  private fun openSavedAddressesSheet() {
    val dialog = BottomSheetDialog(this)
    val view = layoutInflater.inflate(R.layout.bottomsheet_saved_addresses, null)

    val rv = view.findViewById<RecyclerView>(R.id.rvAddresses)
    val btnClose = view.findViewById<View>(R.id.btnClose)
    val btnAddAnother = view.findViewById<View>(R.id.btnAddAnother)
    val btnProceed = view.findViewById<MaterialButton>(R.id.btnProceed)

    // The sheet keeps its own pick, so closing it without Proceed leaves selectedAddressId
    // unchanged.
    var pickedId: Int? = selectedAddressId
    btnProceed.isEnabled = pickedId != null

    rv.layoutManager = LinearLayoutManager(this)

    // Declared before it is assigned so that onSelect and onDelete, which are passed into the
    // constructor, can refer to the same adapter.
    lateinit var adapter: SavedAddressAdapter
    adapter = SavedAddressAdapter(
      items = savedAddresses,
      selectedAddressId = pickedId,
      onSelect = { addr ->
        pickedId = addr.id
        btnProceed.isEnabled = true
        adapter.update(savedAddresses, pickedId)
      },
      onEdit = { addr ->
        dialog.dismiss()
        // The form and Confirm live in slot mode, so the edit switches this screen to it.
        isSlotMode = true
        initPlacesAndMap()
        setupDateClick()
        setupSlotChips()
        applyModeUi()
        startEditAddress(addr)
      },
      onDelete = { addr ->
        deleteAddress(addr) { adapter.update(savedAddresses.filter { it.id != addr.id }, pickedId) }
      }
    )
    rv.adapter = adapter

    btnProceed.setOnClickListener {
      // Proceed does nothing until an address has been picked; the button is also disabled until
      // then.
      val id = pickedId ?: return@setOnClickListener
      dialog.dismiss()

      // Checkout -> Continue -> Slot page
      val i = Intent(this, AddressSlotActivity::class.java).putExtras(intent)
      i.putExtra(AddressSlotActivity.EXTRA_MODE_SLOT, true)
      i.putExtra(AddressSlotActivity.EXTRA_ADDRESS_ID, id)
      startActivity(i)
      finish()
    }

    // Adding a new address leaves this screen in the back stack, so onResume refreshes the cart
    // when the user returns.
    btnAddAnother.setOnClickListener {
      dialog.dismiss()
      startActivity(Intent(this, AddressSearchActivity::class.java).putExtras(intent))
    }

    btnClose.setOnClickListener { dialog.dismiss() }

    dialog.setContentView(view)
    dialog.show()
  }

  /**
   * Binds every view and sets listeners that need no mode. It is called once from onCreate, before
   * any code that reads the lateinit fields.
   */
  private fun initViews() {
    findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    tvTitle = findViewById(R.id.txtTitle)

    etSearchLocation = findViewById(R.id.etSearchLocation)

    layoutNewAddress = findViewById(R.id.layoutNewAddress)
    cardSelectAddress = findViewById(R.id.cardSelectAddress)
    txtSelectedAddressTitle = findViewById(R.id.txtSelectedAddressTitle)
    txtSelectedAddressBody = findViewById(R.id.txtSelectedAddressBody)

    etHouseNo = findViewById(R.id.etHouseNo)
    etLandmark = findViewById(R.id.etLandmark)
    etAddress = findViewById(R.id.etAddress)
    etCity = findViewById(R.id.etCity)
    etPincode = findViewById(R.id.etPincode)
    spinnerLabel = findViewById(R.id.spinnerLabel)
    checkboxDefault = findViewById(R.id.checkboxDefault)

    tvSelectedDate = findViewById(R.id.tvSelectedDate)
    tvSlotInfo = findViewById(R.id.tvSlotInfo)
    chipGroupSlots = findViewById(R.id.chipGroupSlots)
    tvToPay = findViewById(R.id.tvToPay)
    btnConfirm = findViewById(R.id.btnConfirm)
    slotFlowContainer = findViewById(R.id.slotFlowContainer)

    txtSavingAmount = findViewById(R.id.txtSavingAmount)

    rvCheckoutServices = findViewById(R.id.rvCheckoutServices)
    btnAddMoreService = findViewById(R.id.btnAddMoreService)

    chipGroupTip = findViewById(R.id.chipGroupTip)
    txtSelectedTip = findViewById(R.id.txtSelectedTip)

    txtPaySubtotal = findViewById(R.id.txtPaySubtotal)
    txtPaySavings = findViewById(R.id.txtPaySavings)
    txtPayTip = findViewById(R.id.txtPayTip)
    txtPayTax = findViewById(R.id.txtPayTax)
    txtPayTotal = findViewById(R.id.txtPayTotal)

    navHome = findViewById(R.id.navHome)
    navBookings = findViewById(R.id.navBookings)
    navRent = findViewById(R.id.navRent)
    navProfile = findViewById(R.id.navProfile)
    btnNotifications = findViewById(R.id.btnNotifications)
    btnCart = findViewById(R.id.btnCart)
    txtCartBadge = findViewById(R.id.txtCartBadge)

    // Notifications
    btnNotifications.setOnClickListener {
      startActivity(Intent(this, NotificationsActivity::class.java))
    }

    // Cart
    btnCart.setOnClickListener {
      startActivity(Intent(this, CartActivity::class.java))
    }
    // The badge is set here and refreshed again in onResume.
    updateCartBadge()

    // Selected address card click -> open saved addresses list
    cardSelectAddress.setOnClickListener { openAddressBottomSheet() }

    // RecyclerView for services
    rvCheckoutServices.layoutManager = LinearLayoutManager(this)
    // Starts empty; loadCartInfo fills it with the cart items, while rent mode keeps it empty and
    // hidden.
    checkoutAdapter = CheckoutServiceAdapter(emptyList())
    rvCheckoutServices.adapter = checkoutAdapter

    btnAddMoreService.setOnClickListener {
      startActivity(Intent(this, SearchActivity::class.java))
    }

    // Each bottom-nav target closes this screen, so Back does not return to an unfinished
    // checkout.
    navHome.setOnClickListener { startActivity(Intent(this, HomeActivity::class.java)); finish() }
    navBookings.setOnClickListener { startActivity(Intent(this, BookingsActivity::class.java)); finish() }
    navRent.setOnClickListener { startActivity(Intent(this, RentActivity::class.java)); finish() }
    navProfile.setOnClickListener { startActivity(Intent(this, ProfileActivity::class.java)); finish() }

    // Runs last because checking the default tip chip calls updatePaymentSummary, which writes to
    // the payment views bound above.
    setupTipChips()
  }


  /**
   * The cart can change in CartActivity or through "add more service", so the badge, and outside
   * rent mode the services list and totals, are refreshed on every resume.
   */
  override fun onResume() {
    super.onResume()
    updateCartBadge()
    if (!isRentMode) loadCartInfo()
  }

  /**
   * Hides the badge for a quantity of zero or less; otherwise it shows the count, for example 3.
   */
  private fun updateCartBadge() {
    val qty = CartManager.getTotalQty(this)
    if (qty > 0) {
      txtCartBadge.visibility = View.VISIBLE
      txtCartBadge.text = qty.toString()
    } else {
      txtCartBadge.visibility = View.GONE
    }
  }

  /**
   * Only reads the two mode flags, so it must be called again whenever isSlotMode changes, as the
   * edit path in openSavedAddressesSheet does.
   */
  private fun applyModeUi() {
    if (isSlotMode) {
      tvTitle.text = "Select date & time"
      slotFlowContainer.visibility = View.VISIBLE
      btnConfirm.text = if (isRentMode) "Confirm rent booking" else "Confirm booking"
    } else {
      tvTitle.text = "Checkout"
      slotFlowContainer.visibility = View.GONE
      btnConfirm.text = "Add Address And Slot"
    }
  }

  // ===================== TIP =====================
  private fun setupTipChips() {
    // Simply clear old chips in XML and add programmatically
    chipGroupTip.removeAllViews()
    // Single selection means checking one chip unchecks the one checked before, so only one tip
    // applies at a time.
    chipGroupTip.isSingleSelection = true

    // Kept so that cancelling the custom dialog can fall back to the no-tip chip.
    var chipNoTip: Chip? = null

    // A local helper that builds a chip, wires its tip logic, adds it to the group and returns it.
    // The return value is used only for the no-tip chip.
    fun addTipChip(text: String, amount: Int?, isCustom: Boolean = false): Chip {
      val chip = Chip(this).apply {
        this.text = text
        isCheckable = true
        isClickable = true
      }

      // Unchecks caused by single selection are ignored; the newly checked chip's own event sets
      // the tip.
      chip.setOnCheckedChangeListener { buttonView, isChecked ->
        if (!isChecked) return@setOnCheckedChangeListener

        // The custom chip shows the dialog instead of a fixed amount. Cancelling re-checks "No
        // tip" and resets the tip to 0.
        if (isCustom) {
          showCustomTipDialog(
            onAdd = { value ->
              selectedTipAmount = value
              txtSelectedTip.text = "Tip: ₹$selectedTipAmount"
              buttonView.isChecked = true
              updatePaymentSummary()
            },
            onCancel = {
              chipNoTip?.isChecked = true
              selectedTipAmount = 0
              txtSelectedTip.text = "Tip: ₹0"
              updatePaymentSummary()
            }
          )
        } else {
          // Fixed chips pass their amount; a null amount would count as 0.
          selectedTipAmount = amount ?: 0
          txtSelectedTip.text = "Tip: ₹$selectedTipAmount"
          updatePaymentSummary()
        }
      }

      chipGroupTip.addView(chip)
      return chip
    }

    // Chips are added in display order: none, ₹50, ₹100, ₹500, then custom.
    chipNoTip = addTipChip("No tip", 0)
    addTipChip("₹50", 50)
    addTipChip("₹100", 100)
    addTipChip("₹500", 500)
    addTipChip("Custom", null, isCustom = true)

    // Checking this chip fires its listener, which sets the tip to 0 and draws the first payment
    // summary.
    chipNoTip?.isChecked = true
  }

  /**
   * Asks for a whole-number tip. Add passes the parsed amount to onAdd, and Cancel calls onCancel
   * so the caller can restore the no-tip state.
   */
  private fun showCustomTipDialog(
    onAdd: (Int) -> Unit,
    onCancel: () -> Unit
  ) {
    val input = EditText(this).apply {
      inputType = android.text.InputType.TYPE_CLASS_NUMBER
      hint = "Enter tip amount"
      setPadding(40, 24, 40, 24)
    }

    AlertDialog.Builder(this)
      .setTitle("Add tip")
      .setView(input)
      .setPositiveButton("Add") { _, _ ->
        val v = input.text?.toString()?.trim()?.toIntOrNull() ?: 0
        // Empty or unparsable text becomes 0, and any negative value is clamped to 0. For example,
        // "75" gives 75 and "" gives 0.
        onAdd(if (v >= 0) v else 0)
      }
      .setNegativeButton("Cancel") { _, _ ->
        onCancel()
      }
      .show()
  }

  // ===================== ADDRESSES =====================
  private fun loadSavedAddresses(preferredAddressId: Int = 0) {
    // Without a stored user id there is nothing to request, so the form is shown right away.
    val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
    val userId = prefs.getInt("user_id", 0)
    if (userId <= 0) {
      switchToNewAddressMode()
      return
    }

    // Runs asynchronously, so the form may be visible until the response decides between
    // saved-address and new-address mode.
    api.getUserAddresses(userId).enqueue(object : Callback<UserAddressesResponse> {
      override fun onResponse(call: Call<UserAddressesResponse>, response: Response<UserAddressesResponse>) {
        val body = response.body()
        val list = body?.addresses.orEmpty()

        // A failed response, success=false or an empty list all lead to new-address mode, which
        // also clears selectedAddressId.
        if (response.isSuccessful && body?.success == true && list.isNotEmpty()) {
          hasSavedAddresses = true
          savedAddresses = list

          // Selection order: the requested id, then the address marked is_default == 1, then the
          // first in the list. For example, with a preferred id of 0 and the second address as
          // default, the second one is selected.
          val preferred = list.firstOrNull { it.id == preferredAddressId }
          val initialAddress = preferred
            ?: list.firstOrNull { it.is_default == 1 }
            ?: list.first()

          selectSavedAddress(initialAddress)
          switchToSavedAddressMode()
        } else {
          hasSavedAddresses = false
          switchToNewAddressMode()
        }
      }

      // A network failure is handled like an empty list, so the user can still type in an address.
      override fun onFailure(call: Call<UserAddressesResponse>, t: Throwable) {
        hasSavedAddresses = false
        switchToNewAddressMode()
      }
    })
  }

  /**
   * Makes a saved address the current one: it stores the id and coordinates, fills the summary
   * card and moves the map marker when coordinates exist.
   */
  private fun selectSavedAddress(addr: UserAddressDto) {
    selectedAddressId = addr.id

    // Prefill map/coords
    selectedLat = addr.latitude
    selectedLng = addr.longitude

    // Only the first character is upper-cased, so "office" becomes "Office" and a null label
    // becomes "Home".
    val label = (addr.label ?: "home").replaceFirstChar { c ->
      if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else c.toString()
    }

    txtSelectedAddressTitle.text = label

    // Builds the card text. With house "A", line "B", city "C" and pincode "D" it reads "A, B"
    // then "C - D" on a second line; the second line is left out when city and pincode are both
    // blank.
    val sb = StringBuilder()
    if (!addr.house_no.isNullOrBlank()) {
      sb.append(addr.house_no).append(", ")
    }
    sb.append(addr.address_line)

    if (!addr.city.isNullOrBlank() || !addr.pincode.isNullOrBlank()) {
      sb.append("\n")
      if (!addr.city.isNullOrBlank()) sb.append(addr.city)
      if (!addr.pincode.isNullOrBlank()) {
        if (!addr.city.isNullOrBlank()) sb.append(" - ")
        sb.append(addr.pincode)
      }
    }

    txtSelectedAddressBody.text = sb.toString()

    // setMarker stores the coordinates again and draws only when the map is ready; before that,
    // only the coordinates are kept.
    if (selectedLat != null && selectedLng != null) {
      setMarker(LatLng(selectedLat!!, selectedLng!!))
    }
  }


  /**
   * Hides the form only when saved addresses exist; otherwise it falls back to new-address mode.
   */
  private fun switchToSavedAddressMode() {
    if (!hasSavedAddresses) {
      switchToNewAddressMode()
      return
    }
    layoutNewAddress.visibility = View.GONE
  }

  /**
   * Clearing the id is what makes onConfirmBooking validate and send the form fields.
   */
  private fun switchToNewAddressMode() {
    selectedAddressId = null
    layoutNewAddress.visibility = View.VISIBLE
  }

  /**
   * The slot-mode address sheet. Unlike openSavedAddressesSheet, Proceed selects the address on
   * this same screen, and Edit only fills the form because slot mode is already active.
   */
  private fun openAddressBottomSheet() {
    val hasAddresses = hasSavedAddresses && savedAddresses.isNotEmpty()
    if (!hasAddresses) {
      switchToNewAddressMode()
      return
    }

    val dialog = BottomSheetDialog(this)
    val view = layoutInflater.inflate(R.layout.bottomsheet_saved_addresses, null)

    val rv = view.findViewById<RecyclerView>(R.id.rvAddresses)
    val btnClose = view.findViewById<View>(R.id.btnClose)
    val btnAddAnother = view.findViewById<View>(R.id.btnAddAnother)
    val btnProceed = view.findViewById<MaterialButton>(R.id.btnProceed)

    var pickedId: Int? = selectedAddressId
    btnProceed.isEnabled = (pickedId != null)

    rv.layoutManager = LinearLayoutManager(this)

    lateinit var adapter: SavedAddressAdapter
    adapter = SavedAddressAdapter(
      items = savedAddresses,
      selectedAddressId = pickedId,
      onSelect = { addr ->
        pickedId = addr.id
        btnProceed.isEnabled = true
        adapter.update(savedAddresses, pickedId)
      },
      onEdit = { addr ->
        dialog.dismiss()
        startEditAddress(addr)
      },
      onDelete = { addr ->
        deleteAddress(addr) { adapter.update(savedAddresses.filter { it.id != addr.id }, pickedId) }
      }
    )
    rv.adapter = adapter

    // The pick is looked up again in savedAddresses, so an id that is no longer in the list is
    // ignored and the sheet just closes.
    btnProceed.setOnClickListener {
      val id = pickedId ?: return@setOnClickListener
      val picked = savedAddresses.firstOrNull { it.id == id }
      if (picked != null) {
        selectSavedAddress(picked)
        switchToSavedAddressMode()
      }
      dialog.dismiss()
    }

    // The new address is added on another screen; on return, only the cart is reloaded, not the
    // address list.
    btnAddAnother.setOnClickListener {
      dialog.dismiss()
      startActivity(Intent(this, AddressSearchActivity::class.java).putExtras(intent))
    }

    btnClose.setOnClickListener { dialog.dismiss() }

    dialog.setContentView(view)
    dialog.show()
    addressSheet = dialog
  }
  private fun startNewAddress() {
    isEditMode = false
    editingAddressId = null

    // show form
    layoutNewAddress.visibility = View.VISIBLE

    // keep screen selection off (new address)
    selectedAddressId = null
  }
  /**
   * Fills the form with the address being edited and shows it. The map marker moves only when both
   * coordinates exist, though they are copied from the address either way.
   */
  private fun startEditAddress(addr: UserAddressDto) {
    isEditMode = true
    editingAddressId = addr.id
    // The form, not the saved selection, is what Confirm sends.
    selectedAddressId = null

    // open your existing add-address UI (same screen section)
    layoutNewAddress.visibility = View.VISIBLE

    // prefill
    etHouseNo.setText(addr.house_no ?: "")
    etLandmark.setText(addr.landmark ?: "")
    etAddress.setText(addr.address_line)
    etCity.setText(addr.city ?: "")
    etPincode.setText(addr.pincode ?: "")

    selectedLat = addr.latitude
    selectedLng = addr.longitude
    if (selectedLat != null && selectedLng != null) {
      setMarker(LatLng(selectedLat!!, selectedLng!!))
    }
  }
  /**
   * Deletes on the server. onDeleted lets the open sheet drop the row right away, and the full
   * list is then reloaded.
   */
  private fun deleteAddress(addr: UserAddressDto, onDeleted: () -> Unit) {
    val userId = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
      .getInt("user_id", 0)
    // Without a user id there is no request, no callback and no message.
    if (userId <= 0) return

    api.deleteUserAddress(
      DeleteAddressRequest(user_id = userId, address_id = addr.id)
    ).enqueue(object : Callback<BaseResponse> {
      override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
        // after delete refresh the open sheet and the list, keeping the current selection if it is still there
        if (response.body()?.success == true) onDeleted()
        // The reload runs whether or not the delete succeeded, and an empty result switches the
        // screen to new-address mode.
        loadSavedAddresses(selectedAddressId ?: 0)
      }
      override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
        Toast.makeText(this@AddressSlotActivity, "Failed to delete", Toast.LENGTH_SHORT).show()
      }
    })
  }



  private fun submitBooking(finalUserId: Int, request: CreateBookingRequest) {
    btnConfirm.isEnabled = false
    btnConfirm.text = "Placing booking..."

    api.createBooking(request).enqueue(object : Callback<CreateBookingResponse> {
      override fun onResponse(call: Call<CreateBookingResponse>, response: Response<CreateBookingResponse>) {
        btnConfirm.isEnabled = true
        btnConfirm.text = "Confirm booking"

        if (!response.isSuccessful) {
          Toast.makeText(this@AddressSlotActivity, "Server error", Toast.LENGTH_LONG).show()
          return
        }

        val resp = response.body()
        if (resp != null && resp.success) {
          val finalDate = resp.scheduled_date
          val finalTime = resp.scheduled_time

          val requestedDate = request.slot.date
          val requestedTime = request.slot.time

          val slotChanged =
            (!finalDate.isNullOrBlank() && finalDate != requestedDate) ||
              (!finalTime.isNullOrBlank() && finalTime != requestedTime)

          val msg = if (slotChanged && !finalDate.isNullOrBlank() && !finalTime.isNullOrBlank()) {
            "Booking placed! ${resp.booking_code}\nSlot changed to ${formatLabelTime(finalTime)}"
          } else {
            "Booking placed! ${resp.booking_code}"
          }

          Toast.makeText(this@AddressSlotActivity, msg, Toast.LENGTH_LONG).show()

          CartManager.clear(this@AddressSlotActivity)
          finish()
        } else {
          val msg = resp?.message ?: "Booking failed"
          Toast.makeText(this@AddressSlotActivity, msg, Toast.LENGTH_LONG).show()
        }
      }

      override fun onFailure(call: Call<CreateBookingResponse>, t: Throwable) {
        btnConfirm.isEnabled = true
        btnConfirm.text = "Confirm booking"
        Toast.makeText(this@AddressSlotActivity, "Network error", Toast.LENGTH_LONG).show()
      }
    })
  }

  // ===================== MAP + SEARCH =====================
  private fun initPlacesAndMap() {
    // Places is set up only once per process and only with a non-blank key. Any error is
    // swallowed, so the map and search click are still wired; openPlaceSearch then shows its own
    // message if autocomplete fails.
    try {
      val key = getString(R.string.google_maps_key)
      if (key.isNotBlank() && !Places.isInitialized()) {
        Places.initialize(applicationContext, key)
      }
    } catch (_: Throwable) {
      // keep quiet; debug if needed
    }

    // Cast safely: if the fragment is missing or of another type, no map is requested and
    // googleMap stays null.
    val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment)
    (mapFragment as? SupportMapFragment)?.getMapAsync(this)

    etSearchLocation.setOnClickListener { openPlaceSearch() }
  }


  /**
   * Opens the Places autocomplete overlay. It asks for the id, name, address, position and address
   * components that onActivityResult reads.
   */
  private fun openPlaceSearch() {
    val fields = listOf(
      Place.Field.ID,
      Place.Field.NAME,
      Place.Field.ADDRESS,
      Place.Field.LAT_LNG,
      Place.Field.ADDRESS_COMPONENTS
    )

    try {
      val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
        .build(this)
      // The result comes back through onActivityResult with placePickerRequestCode.
      startActivityForResult(intent, placePickerRequestCode)
    } catch (e: Exception) {
      Toast.makeText(this, "Google Places not configured", Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Handles only a successful place pick. It fills the search box, address, city and pincode, and
   * moves the marker to the place.
   */
  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    if (requestCode == placePickerRequestCode && resultCode == RESULT_OK && data != null) {
      val place = Autocomplete.getPlaceFromIntent(data)

      // The search box shows the address, or the name if there is none, or stays empty.
      val output = place.address ?: place.name ?: ""
      etSearchLocation.setText(output)

      if (!place.address.isNullOrBlank()) etAddress.setText(place.address)

      try {
        val comps = place.addressComponents
        if (comps != null) {
          var city: String? = null
          var pincode: String? = null
          // City takes the first locality or sublocality_level_1 found, while a later postal_code
          // replaces an earlier one. Existing city and pincode text is kept when nothing is found.
          for (c in comps.asList()) {
            if (c.types.contains("locality") || c.types.contains("sublocality_level_1")) {
              if (city.isNullOrBlank()) city = c.name
            }
            if (c.types.contains("postal_code")) pincode = c.name
          }
          if (!city.isNullOrBlank()) etCity.setText(city)
          if (!pincode.isNullOrBlank()) etPincode.setText(pincode)
        }
      } catch (_: Throwable) { }

      // Without a position the marker and coordinates stay as they were, so a new address may
      // still need a map tap.
      val latLng = place.latLng
      if (latLng != null) setMarker(latLng)
    }
  }

  /**
   * Stores the map and starts on a fixed fallback position at zoom 12. Marker calls made before
   * this point only recorded coordinates, and the camera does not move to them here.
   */
  override fun onMapReady(map: GoogleMap) {
    this.googleMap = map
    val fallback = LatLng(28.6139, 77.2090)
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(fallback, 12f))

    map.uiSettings.isZoomControlsEnabled = true
    // Tapping the map places the marker there and overwrites any coordinates from search or a
    // saved address.
    map.setOnMapClickListener { latLng -> setMarker(latLng) }
  }

  /**
   * The coordinates are stored before the map check, so a position set before the map is ready is
   * still used at Confirm. Only one marker exists at a time.
   */
  private fun setMarker(latLng: LatLng) {
    selectedLat = latLng.latitude
    selectedLng = latLng.longitude

    val map = googleMap ?: return
    mapMarker?.remove()
    mapMarker = map.addMarker(MarkerOptions().position(latLng).title("Service location"))
    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
  }
  /**
   * Opens a date picker on today. A chosen date is stored in API form, shown in readable form, and
   * the slot chips are refreshed for that date.
   */
  private fun setupDateClick() {
    tvSelectedDate.setOnClickListener {
      val cal = Calendar.getInstance()
      val year = cal.get(Calendar.YEAR)
      val month = cal.get(Calendar.MONTH)
      val day = cal.get(Calendar.DAY_OF_MONTH)

      val dpd = DatePickerDialog(this, { _, y, m, d ->
        val selectedCal = Calendar.getInstance().apply { set(y, m, d) }
        // Locale.US keeps the API date in a fixed yyyy-MM-dd form whatever the device language.
        val apiFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        selectedDate = apiFmt.format(selectedCal.time)

        // The displayed date follows the device locale and is never sent to the server.
        val human = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        tvSelectedDate.text = human.format(selectedCal.time)

        refreshSlotChips()
      }, year, month, day)

      // Set one second in the past so that today can still be picked while earlier days are
      // disabled.
      val minDate = System.currentTimeMillis() - 1000
      dpd.datePicker.minDate = minDate
      dpd.show()
    }
  }

  // ===================== SLOTS =====================
  private fun setupSlotChips() {
    // Builds one chip per slot definition. The definitions are then rebuilt on each refresh, and
    // chips are matched to them by position.
    slotDefinitions = buildSlotDefinitions()
    chipGroupSlots.removeAllViews()

    for ((_, _, labelText) in slotDefinitions) {
      val chip = Chip(this).apply {
        text = labelText
        isCheckable = true
        isClickable = true
      }
      // A checked chip finds its start time through its label. Unchecking clears the selection
      // only if it still points at this chip's slot, so checking another chip is not undone.
      chip.setOnCheckedChangeListener { _, isChecked ->
        if (isChecked) {
          val def = slotDefinitions.firstOrNull { it.third == labelText }
          selectedSlotStart = def?.first
        } else if (selectedSlotStart == slotDefinitions.firstOrNull { it.third == labelText }?.first) {
          selectedSlotStart = null
        }
      }
      chipGroupSlots.addView(chip)
    }

    refreshSlotChips()
  }

  /**
   * Maps each allowed start time to a start, end and label. For example, "08:00:00" with 60
   * minutes gives end "09:00:00" and label "8 AM–9 AM", and "19:00:00" gives "7 PM–8 PM".
   */
  private fun buildSlotDefinitions(): List<Triple<String, String, String>> {
    val required = requiredSlotMinutes()
    return allowedSlotStartTimes.map { start ->
      val startMin = timeToMinutes(start)
      val endMin = startMin + required
      val end = minutesToTime(endMin)
      val label = "${formatLabelTime(start)}–${formatLabelTime(end)}"
      Triple(start, end, label)
    }
  }

  // Fixed one-hour slots regardless of service duration
  private fun requiredSlotMinutes(): Int {
    return 60
  }
  /**
   * Converts "HH:mm[:ss]" to minutes since midnight, ignoring seconds; "13:30:00" gives 810, and
   * missing or non-numeric parts count as 0.
   */
  private fun timeToMinutes(t: String): Int {
    val parts = t.split(":")
    val h = parts.getOrNull(0)?.toIntOrNull() ?: 0
    val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
    return h * 60 + m
  }
  /**
   * Converts minutes back to "HH:mm:00", wrapping past midnight: 1470 gives "00:30:00".
   */
  private fun minutesToTime(mins: Int): String {
    val h = (mins / 60) % 24
    val m = mins % 60
    return String.format(Locale.getDefault(), "%02d:%02d:00", h, m)
  }
  /**
   * Turns "HH:mm" into a 12-hour label. 0 becomes 12 AM, 12 becomes 12 PM, "13:00" gives "1 PM"
   * and "13:30" gives "1:30 PM".
   */
  private fun formatLabelTime(t: String): String {
    val parts = t.split(":")
    val h = parts.getOrNull(0)?.toIntOrNull() ?: 0
    val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
    val hour12 = when {
      h == 0 -> 12
      h > 12 -> h - 12
      else -> h
    }
    val ampm = if (h >= 12) "PM" else "AM"
    return if (m == 0) "$hour12 $ampm" else String.format(Locale.getDefault(), "%d:%02d %s", hour12, m, ampm)
  }

  /**
   * Shows the chips for the chosen date. Every chip is reset first, and on today's date, slots
   * that have already started are hidden and unselected.
   */
  private fun refreshSlotChips() {
    val dateValue = selectedDate
    if (dateValue == null) {
      chipGroupSlots.visibility = View.GONE
      tvSlotInfo.text = "Please select a date to see available slots."
      return
    }

    chipGroupSlots.visibility = View.VISIBLE
    // Rebuilt so the labels follow requiredSlotMinutes; the order matches the chips because both
    // come from allowedSlotStartTimes.
    slotDefinitions = buildSlotDefinitions()

    // Reset UI first (so disabled styles don't stick)
    for (i in 0 until chipGroupSlots.childCount) {
      // Every child is assumed to be a slot chip, because setupSlotChips fills the group with
      // nothing else.
      val chip = chipGroupSlots.getChildAt(i) as Chip
      val label = slotDefinitions.getOrNull(i)?.third
      // If a chip has no definition at its position, it keeps its current text.
      chip.text = label ?: chip.text
      chip.isEnabled = true
      chip.alpha = 1.0f
      chip.visibility = View.VISIBLE
    }

    // If selected date is TODAY: hide past slots
    val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    // Both strings come from the same pattern, locale and default time zone, so "today" means the
    // device's local date.
    if (selectedDate == todayStr) {
      // Compares against the current local time in minutes since midnight.
      val cal = Calendar.getInstance()
      val nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)

      for (i in 0 until chipGroupSlots.childCount) {
        val chip = chipGroupSlots.getChildAt(i) as Chip
        val start = slotDefinitions.getOrNull(i)?.first ?: continue
        val startMin = timeToMinutes(start)

        // A slot is hidden once its start has passed. At 10:15 (615), the 10:00 slot (600) is
        // hidden and the 11:00 slot stays; a slot starting at the current minute is kept.
        if (startMin < nowMin) {
          // if this slot was selected, unselect
          if (selectedSlotStart == start) {
            // Unchecking fires the chip listener, and selectedSlotStart is then cleared so Confirm
            // asks for a new slot.
            chip.isChecked = false
            selectedSlotStart = null
          }
          chip.visibility = View.GONE
        }
      }
    }

    val required = requiredSlotMinutes()
    // Shows the cart's total duration next to the fixed slot length; the duration does not change
    // how long the slots are.
    tvSlotInfo.text = "Service duration: $totalDurationMin min. Slot length: $required min."
  }

  // ===================== CART / BOTTOM =====================
  private fun loadCartInfo() {
    // Reloads the services list, subtotal and duration from CartManager, then redraws the totals.
    // onResume calls it again outside rent mode.
    val items = CartManager.getItems(this)

    // Fill adapter (services list)
    checkoutAdapter.replaceAll(items)

    // original values (no discount applied here yet)
    subtotalAmount = CartManager.getTotalAmount(this)
    // Items without a duration count as 0; for example, two items at 45 min plus one with none
    // gives 90.
    totalDurationMin = items.sumOf { (it.approxDurationMin ?: 0) * it.qty }

    updatePaymentSummary()
  }

  /**
   * Shows the amount to pay rounded to a whole rupee, for example 949.5 may show as 950.
   */
  private fun updateBottomBar() {
    val payable = calculatePayable()
    tvToPay.text = "To pay ₹" + "%.0f".format(payable)
  }

  /**
   * Payable = subtotalAmount - saving + tax + tip
   * - Saving: 10% of subtotal
   * - Tax: 0%
   */
  private fun calculatePayable(): Double {
    // With a subtotal of 1000 and a tip of 50, the result is 1000 - 100 + 0 + 50 = 950; in rent
    // mode the same subtotal gives 1000.
    val saving = if (isRentMode) 0.0 else (subtotalAmount * 0.10)
    val tax = 0.0
    val tip = if (isRentMode) 0 else selectedTipAmount

    // Clamped so that the amount can never be negative.
    return (subtotalAmount - saving + tax + tip).coerceAtLeast(0.0)
  }

  /**
   * Redraws every amount line with the same saving and tax rules as calculatePayable, then updates
   * the bottom bar so both show the same total.
   */
  private fun updatePaymentSummary() {
    val saving =  if (isRentMode) 0.0 else (subtotalAmount * 0.10)
    val tax = 0.0
    val payable = calculatePayable()

    // left small save card
    txtSavingAmount.text = "₹" + "%.0f".format(saving)

    // bottom payment details
    txtPaySubtotal.text = "₹" + "%.0f".format(subtotalAmount)
    txtPaySavings.text = "-₹" + "%.0f".format(saving)
    // Rent mode shows a tip of 0 even if a tip was chosen before.
    txtPayTip.text = "₹" + "%d".format(if (isRentMode) 0 else selectedTipAmount)
    txtPayTax.text = "₹" + "%.0f".format(tax)
    txtPayTotal.text = "₹" + "%.0f".format(payable)

    // bottom CTA
    updateBottomBar()
  }
  /**
   * Hands the booking over without creating it here: the total and the whole request go to
   * PaymentMethodActivity as Gson JSON, and this screen closes.
   */
  private fun openPaymentPage(request: CreateBookingRequest) {
    val intent = Intent(this, PaymentMethodActivity::class.java)
    intent.putExtra("EXTRA_TOTAL_AMOUNT", request.total_amount)

    // Pass booking request to next page
    intent.putExtra("EXTRA_BOOKING_REQUEST_JSON", Gson().toJson(request))

    startActivity(intent)
    finish()
  }

  /**
   * Checks the date, slot, address and login, then takes one of three paths: a direct rent
   * booking; in edit mode, an address update followed by the payment page; or the payment page
   * straight away.
   */
  private fun onConfirmBooking() {
    val dateValue = selectedDate
    val slotStart = selectedSlotStart
    if (dateValue == null || slotStart == null) {
      Toast.makeText(this, "Please select date and time slot.", Toast.LENGTH_SHORT).show()
      return
    }

    // Any positive selectedAddressId uses the saved address; null or 0 means the form is used.
    val usingSavedAddress = (selectedAddressId ?: 0) > 0

    val house = etHouseNo.text.toString().trim()
    val landmark = etLandmark.text.toString().trim()
    val addrLine = etAddress.text.toString().trim()
    val city = etCity.text.toString().trim()
    val pincode = etPincode.text.toString().trim()

    // New address manual check
    if (!usingSavedAddress) {
      // Only a new or edited address is checked here; house number and landmark are optional.
      if (addrLine.isEmpty() || city.isEmpty() || pincode.isEmpty()) {
        Toast.makeText(this, "Please fill address, city and pincode.", Toast.LENGTH_SHORT).show()
        return
      }
      if (selectedLat == null || selectedLng == null) {
        Toast.makeText(this, "Please select location on map.", Toast.LENGTH_SHORT).show()
        return
      }
    }

    val prefs = getSharedPreferences("taldatix_prefs", MODE_PRIVATE)
    val finalUserId = prefs.getInt("user_id", 0)
    if (finalUserId <= 0) {
      Toast.makeText(this, "Please login again", Toast.LENGTH_SHORT).show()
      return
    }

    // The spinner text is reduced to a fixed set; an unknown entry, or none, becomes "other",
    // while no selection starts as "Home" and so becomes "home".
    val labelRaw = spinnerLabel.selectedItem?.toString() ?: "Home"
    val label = when (labelRaw.lowercase(Locale.getDefault())) {
      "home" -> "home"
      "office" -> "office"
      "work" -> "work"
      "friend" -> "friend"
      else -> "other"
    }

    val isDefault = checkboxDefault.isChecked

    // Worked out once here, so the amount sent matches the bottom bar at the moment of confirming.
    val finalTotalAmount = calculatePayable()

    // ===== RENT MODE BOOKING =====
    if (isRentMode) {
      val itemId = rentItemId
      val start = rentStartDate
      val end = rentEndDate

      // Rent needs a positive item id and both dates from the launching intent.
      if (itemId <= 0 || start.isNullOrBlank() || end.isNullOrBlank()) {
        Toast.makeText(this, "Invalid rent details", Toast.LENGTH_SHORT).show()
        return
      }

      btnConfirm.isEnabled = false
      btnConfirm.text = "Placing booking..."

      // With a saved address, its id is sent with "-" in the text fields and null coordinates;
      // otherwise the form values and the map position are sent.
      val addr = BookingAddress(
        address_id = selectedAddressId,
        house_no = house.ifEmpty { null },
        landmark = landmark.ifEmpty { null },
        address_line = if (usingSavedAddress) "-" else addrLine,
        city = if (usingSavedAddress) "-" else city,
        pincode = if (usingSavedAddress) "-" else pincode,
        latitude = if (usingSavedAddress) null else selectedLat,
        longitude = if (usingSavedAddress) null else selectedLng,
        label = label,
        is_default = isDefault
      )

      // The slot sends only the start time; minutes is left null.
      val slot = BookingSlot(date = dateValue, time = slotStart, minutes = null)

      val req = CreateRentBookingRequest(
        user_id = finalUserId,
        rent_item_id = itemId,
        start_date = start,
        end_date = end,
        plan_type = rentPlanType,
        address = addr,
        slot = slot
      )

      // A rent booking is created directly instead of through the payment page, and a success
      // opens the bookings screen.
      api.createRentBooking(req).enqueue(object : Callback<CreateRentBookingResponse> {
        override fun onResponse(call: Call<CreateRentBookingResponse>, response: Response<CreateRentBookingResponse>) {
          btnConfirm.isEnabled = true
          btnConfirm.text = "Confirm rent booking"

          if (response.isSuccessful && response.body()?.success == true) {
            Toast.makeText(this@AddressSlotActivity, "Rent booking placed!", Toast.LENGTH_LONG).show()
            startActivity(Intent(this@AddressSlotActivity, BookingsActivity::class.java))
            finish()
          } else {
            val msg = response.body()?.message ?: "Booking failed"
            Toast.makeText(this@AddressSlotActivity, msg, Toast.LENGTH_LONG).show()
          }
        }

        override fun onFailure(call: Call<CreateRentBookingResponse>, t: Throwable) {
          btnConfirm.isEnabled = true
          btnConfirm.text = "Confirm rent booking"
          Toast.makeText(this@AddressSlotActivity, "Network error", Toast.LENGTH_LONG).show()
        }
      })

      return
    }

    // ===== NORMAL BOOKING =====
    val cartItems = CartManager.getItems(this)
    // Each cart line is copied with its service id, quantity and price.
    val bookingItems = cartItems.map { BookingItem(it.serviceId, it.qty, it.price) }

    // EDIT mode: update address first, then create booking
    if (!usingSavedAddress && isEditMode && editingAddressId != null) {
      // The button stays disabled until the update call returns either way.
      btnConfirm.isEnabled = false
      btnConfirm.text = "Saving address..."

      api.updateUserAddress(
        UpdateAddressRequest(
          user_id = finalUserId,
          address_id = editingAddressId!!,
          label = label,
          house_no = house.ifEmpty { null },
          landmark = landmark.ifEmpty { null },
          address_line = addrLine,
          city = city,
          pincode = pincode,
          latitude = selectedLat,
          longitude = selectedLng,
          is_default = checkboxDefault.isChecked
        )
      ).enqueue(object : Callback<BaseResponse> {
        // A refused update keeps the form for another try; a saved one clears the edit state and
        // opens the payment page.
        override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
          if (response.body()?.success != true) {
            // A refusal takes the same path as a network failure, so the button is restored and
            // the same message is shown.
            onFailure(call, IllegalStateException(response.body()?.message))
            return
          }
          isEditMode = false
          // The updated address becomes the selection, and the booking refers to it by id only.
          selectedAddressId = editingAddressId
          editingAddressId = null

          layoutNewAddress.visibility = View.GONE
          // Reloads with no preferred id, so the list's default or first address is selected on
          // screen.
          loadSavedAddresses()

          // Only the id, label and default flag carry meaning here; the text fields are "-"
          // placeholders, as on the saved-address path.
          val confirmAddress = BookingAddress(
            address_id = selectedAddressId,
            address_line = "-",
            city = "-",
            pincode = "-",
            label = label,
            is_default = isDefault
          )
          // Reads the current date and slot fields rather than the values captured before the
          // update call.
          val confirmSlot = BookingSlot(date = selectedDate!!, time = selectedSlotStart!!, minutes = null)
          val confirmRequest = CreateBookingRequest(
            user_id = finalUserId,
            address = confirmAddress,
            slot = confirmSlot,
            payment_method = "cash",
            items = bookingItems,
            total_amount = finalTotalAmount
          )
          openPaymentPage(confirmRequest)
        }

        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
          btnConfirm.isEnabled = true
          btnConfirm.text = "Confirm booking"
          Toast.makeText(this@AddressSlotActivity, "Failed to update", Toast.LENGTH_SHORT).show()
        }
      })
      return
    }

    // Booking address payload
    val bookingAddress = BookingAddress(
      address_id = selectedAddressId,
      house_no = house.ifEmpty { null },
      landmark = landmark.ifEmpty { null },
      address_line = if (usingSavedAddress) "-" else addrLine,
      city = if (usingSavedAddress) "-" else city,
      pincode = if (usingSavedAddress) "-" else pincode,
      latitude = if (usingSavedAddress) null else selectedLat,
      longitude = if (usingSavedAddress) null else selectedLng,
      label = label,
      is_default = isDefault
    )

    // Same slot form as the rent path: the date and start time, with minutes left null.
    val bookingSlot = BookingSlot(date = dateValue, time = slotStart, minutes = null)

    // Payment method starts as "cash"; the payment page receives the whole request and can change
    // it.
    val request = CreateBookingRequest(
      user_id = finalUserId,
      address = bookingAddress,
      slot = bookingSlot,
      payment_method = "cash",
      items = bookingItems,
      total_amount = finalTotalAmount
    )
    // The booking is placed only after the payment page; this call also closes this screen.
    openPaymentPage(request)


  }

}
