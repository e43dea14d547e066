// Stands in for the app's PHP backend: the in-memory tables behind BackendServer, read from seed.json by Gson
// (field names = JSON keys). Every property has a default so Gson builds them through the no-argument constructor.
package backend

/**
 * Plain data holders with no methods: each class is the shape of one row, and rows refer to each
 * other only through integer id fields such as category_id, service_id or user_id. Booking is the
 * exception: it carries its Item lines and its Estimate nested inside it. Seed holds one mutable
 * list per table, so any lookup or join has to be done by the code that reads these lists.
 */
class Zone(var id: Int = 0, var name: String = "", var city: String = "",
           var min_lat: Double = 0.0, var max_lat: Double = 0.0, var min_lng: Double = 0.0, var max_lng: Double = 0.0)

class Category(var id: Int = 0, var name: String = "", var icon: String? = null, var sort_order: Int = 0)

class SubCategory(var id: Int = 0, var category_id: Int = 0, var name: String = "", var icon: String? = null)

class Service(var id: Int = 0, var category_id: Int = 0, var sub_category_id: Int? = null, var name: String = "",
              var short_desc: String? = null, var base_price: Double = 0.0, var approx_duration_min: Int? = null,
              var thumb_image: String? = null, var discount_type: String? = null, var discount_value: Double? = null,
              var zone_ids: MutableList<Int> = mutableListOf(), var total_booked: Int = 0, var active: Boolean = true)

class RateCard(var id: Int = 0, var service_id: Int = 0, var title: String = "", var amount: Double? = null, var note: String? = null)

class Part(var id: Int = 0, var category_id: Int = 0, var name: String = "", var unit: String? = null, var price: Double = 0.0,
           var labour_charge: Double = 0.0, var part_category_id: Int? = null, var part_category_name: String? = null)

class Review(var id: Int = 0, var service_id: Int = 0, var booking_id: Int? = null, var user_id: Int = 0,
             var user_name: String? = null, var rating: Int = 0, var comment: String? = null, var created_at: String = "")

class HighlightGroup(var id: Int = 0, var title: String = "", var icon: String? = null, var sort_order: Int? = null,
                     var category_ids: MutableList<Int> = mutableListOf(), var service_ids: MutableList<Int> = mutableListOf(),
                     var zone_ids: MutableList<Int> = mutableListOf())

class DepositRule(var plan_type: String = "daily", var min_duration: Int = 1, var max_duration: Int? = null, var deposit_amount: Double = 0.0)

class RentItem(var id: Int = 0, var name: String = "", var description: String? = null, var daily_price: Double? = null,
               var monthly_price: Double? = null, var yearly_price: Double? = null, var one_time_price: Double? = null,
               var security_deposit: Double = 0.0, var image_url: String? = null, var status: String = "active",
               var deposit_rules: MutableList<DepositRule> = mutableListOf())

class Partner(var id: Int = 0, var name: String = "", var mobile: String? = null, var photo: String? = null, var rating: Double? = null)

class User(var id: Int = 0, var name: String? = null, var mobile: String = "", var email: String? = null,
           var wallet_balance: Double = 0.0, var token: String? = null, var fcm_token: String? = null,
           var platform: String? = null, var created_at: String = "")

class Address(var id: Int = 0, var user_id: Int = 0, var label: String = "home", var house_no: String? = null,
              var landmark: String? = null, var address_line: String = "", var city: String = "", var pincode: String = "",
              var latitude: Double? = null, var longitude: Double? = null, var is_default: Int = 0, var contact_mobile: String? = null)

class Item(var service_id: Int = 0, var qty: Int = 1, var price: Double = 0.0)

class EstimateItem(var item_type: String = "part", var service_id: Int? = null, var part_id: Int? = null,
                   var qty: Double = 1.0, var unit_price: Double? = null, var labour_charge: Double? = null)

class Estimate(var id: Int = 0, var partner_id: Int? = null, var status: String = "sent", var note: String? = null,
               var created_at: String = "", var accepted_at: String? = null, var rejected_at: String? = null,
               var rejection_reason: String? = null, var items: MutableList<EstimateItem> = mutableListOf())

class Booking(var id: Int = 0, var booking_code: String = "", var user_id: Int = 0, var status: String = "pending",
              var cancel_reason: String? = null, var payment_method: String = "cash", var payment_status: String = "pending",
              var scheduled_date: String = "", var scheduled_time: String = "", var address_id: Int? = null,
              var house_no: String? = null, var landmark: String? = null, var address_line: String = "", var city: String = "",
              var pincode: String = "", var latitude: Double? = null, var longitude: Double? = null,
              var items: MutableList<Item> = mutableListOf(), var subtotal: Double = 0.0, var discount: Double = 0.0,
              var tip: Double = 0.0, var total_amount: Double = 0.0, var partner_id: Int? = null, var job_start_otp: String? = null,
              var estimate: Estimate? = null, var invoice_id: Int? = null, var invoice_total_amount: Double? = null,
              var completed_at: String? = null, var cash_collected_at: String? = null, var rating_given: Boolean = false,
              var created_at: String = "")

class RentBooking(var id: Int = 0, var user_id: Int = 0, var rent_item_id: Int = 0, var start_date: String = "",
                  var end_date: String = "", var plan_type: String = "daily", var total_days: Int = 0, var duration: Int = 0,
                  var rent_amount: Double = 0.0, var deposit: Double = 0.0, var total_amount: Double = 0.0,
                  var status: String = "requested", var address_id: Int? = null, var address: String? = null,
                  var slot_date: String? = null, var slot_time: String? = null, var created_at: String = "")

class Notification(var id: Int = 0, var user_id: Int = 0, var title: String = "", var message: String = "",
                   var is_read: Int = 0, var created_at: String = "")

class Seed(
    var zones: MutableList<Zone> = mutableListOf(), var categories: MutableList<Category> = mutableListOf(),
    var sub_categories: MutableList<SubCategory> = mutableListOf(), var services: MutableList<Service> = mutableListOf(),
    var rate_cards: MutableList<RateCard> = mutableListOf(), var parts: MutableList<Part> = mutableListOf(),
    var reviews: MutableList<Review> = mutableListOf(), var highlight_groups: MutableList<HighlightGroup> = mutableListOf(),
    var rent_items: MutableList<RentItem> = mutableListOf(), var partners: MutableList<Partner> = mutableListOf(),
    var users: MutableList<User> = mutableListOf(), var addresses: MutableList<Address> = mutableListOf(),
    var bookings: MutableList<Booking> = mutableListOf(), var rent_bookings: MutableList<RentBooking> = mutableListOf(),
    var notifications: MutableList<Notification> = mutableListOf()
)
