package com.taldatix.user;

public final class R {

    private R() {
    }

    public static final class array {
        public static int address_labels = 0x7f030000;

        private array() {
        }
    }

    public static final class color {
        public static int black = 0x7f060021;
        public static int mf_accent = 0x7f06036d;
        public static int mf_background = 0x7f06036e;
        public static int mf_bg = 0x7f06036f;
        public static int mf_danger = 0x7f060370;
        public static int mf_header_light_end = 0x7f060371;
        public static int mf_header_light_start = 0x7f060372;
        public static int mf_muted = 0x7f060373;
        public static int mf_primary = 0x7f060374;
        public static int mf_primary_variant = 0x7f060375;
        public static int mf_secondary = 0x7f060376;
        public static int mf_secondary_variant = 0x7f060377;
        public static int mf_success = 0x7f060378;
        public static int mf_text_dark = 0x7f060379;
        public static int purple_200 = 0x7f0603cc;
        public static int purple_500 = 0x7f0603cd;
        public static int purple_700 = 0x7f0603ce;
        public static int teal_200 = 0x7f060532;
        public static int teal_700 = 0x7f060533;
        public static int white = 0x7f060536;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_bottom_nav_modern = 0x7f08007a;
        public static int bg_btn_primary_round = 0x7f08007b;
        public static int bg_card_home_services = 0x7f08007c;
        public static int bg_card_rent = 0x7f08007d;
        public static int bg_cart_badge = 0x7f08007e;
        public static int bg_cart_summary_card = 0x7f08007f;
        public static int bg_chip_selected = 0x7f080080;
        public static int bg_chip_unselected = 0x7f080081;
        public static int bg_home_header = 0x7f080082;
        public static int bg_home_icon_chip = 0x7f080083;
        public static int bg_home_service_group_card = 0x7f080084;
        public static int bg_home_service_icon_chip = 0x7f080085;
        public static int bg_qty_pill = 0x7f080086;
        public static int bg_search = 0x7f080087;
        public static int bg_search_action_chip = 0x7f080088;
        public static int bg_search_box = 0x7f080089;
        public static int bg_service_card = 0x7f08008a;
        public static int ic_action_notifications = 0x7f0800ad;
        public static int ic_cart = 0x7f0800b5;
        public static int ic_filter = 0x7f0800ba;
        public static int ic_launcher_background = 0x7f0800bc;
        public static int ic_launcher_foreground = 0x7f0800bd;
        public static int ic_mic = 0x7f0800c1;
        public static int ic_nav_bookings = 0x7f0800c7;
        public static int ic_nav_home = 0x7f0800c8;
        public static int ic_nav_profile = 0x7f0800c9;
        public static int ic_nav_rent = 0x7f0800ca;
        public static int ic_notification = 0x7f0800cb;
        public static int mf_discount_badge_bg = 0x7f0800e3;
        public static int mf_qty_control_bg = 0x7f0800e4;
        public static int rounded_card_bg = 0x7f08011f;

        private drawable() {
        }
    }

    public static final class id {
        public static int addressesProgress = 0x7f090047;
        public static int bar1 = 0x7f09005e;
        public static int bar2 = 0x7f09005f;
        public static int bar3 = 0x7f090060;
        public static int bar4 = 0x7f090061;
        public static int bar5 = 0x7f090062;
        public static int bookingsProgress = 0x7f090069;
        public static int bottomBarRoot = 0x7f09006b;
        public static int bottomNavRoot = 0x7f09006c;
        public static int btnAccept = 0x7f090071;
        public static int btnActiveBookingView = 0x7f090072;
        public static int btnAdd = 0x7f090073;
        public static int btnAddAnother = 0x7f090074;
        public static int btnAddMoreService = 0x7f090075;
        public static int btnAddNew = 0x7f090076;
        public static int btnAddToCart = 0x7f090077;
        public static int btnAllowLocation = 0x7f090078;
        public static int btnBack = 0x7f090079;
        public static int btnBrowseServices = 0x7f09007a;
        public static int btnCallPartner = 0x7f09007b;
        public static int btnCart = 0x7f09007c;
        public static int btnClose = 0x7f09007d;
        public static int btnConfirm = 0x7f09007e;
        public static int btnDelete = 0x7f09007f;
        public static int btnDownloadInvoice = 0x7f090080;
        public static int btnEdit = 0x7f090081;
        public static int btnLogout = 0x7f090082;
        public static int btnMinus = 0x7f090083;
        public static int btnNotifications = 0x7f090084;
        public static int btnPayNow = 0x7f090085;
        public static int btnPlus = 0x7f090086;
        public static int btnProceed = 0x7f090087;
        public static int btnProceedBooking = 0x7f090088;
        public static int btnQtyMinus = 0x7f090089;
        public static int btnQtyPlus = 0x7f09008a;
        public static int btnRebook = 0x7f09008b;
        public static int btnReject = 0x7f09008c;
        public static int btnRentNow = 0x7f09008d;
        public static int btnSaveProceed = 0x7f09008e;
        public static int btnSearchFilter = 0x7f09008f;
        public static int btnSearchIcon = 0x7f090090;
        public static int btnSearchMic = 0x7f090091;
        public static int btnSendOtp = 0x7f090092;
        public static int btnSheetClose = 0x7f090093;
        public static int btnSubmitRating = 0x7f090094;
        public static int btnUseCurrent = 0x7f090095;
        public static int btnVerifyOtp = 0x7f090096;
        public static int btnView = 0x7f090097;
        public static int btnViewCart = 0x7f090098;
        public static int btnViewDetails = 0x7f090099;
        public static int btnViewEstimate = 0x7f09009a;
        public static int btnViewRateCard = 0x7f09009b;
        public static int cardActiveBooking = 0x7f09009f;
        public static int cardContent = 0x7f0900a0;
        public static int cardDepositHighlight = 0x7f0900a1;
        public static int cardEstimate = 0x7f0900a2;
        public static int cardInlineSearch = 0x7f0900a3;
        public static int cardPartner = 0x7f0900a4;
        public static int cardPaymentSummary = 0x7f0900a5;
        public static int cardRebooking = 0x7f0900a6;
        public static int cardRentPreview = 0x7f0900a7;
        public static int cardSavings = 0x7f0900a8;
        public static int cardSelectAddress = 0x7f0900a9;
        public static int checkboxDefault = 0x7f0900b3;
        public static int chipAmount = 0x7f0900b5;
        public static int chipGroupSlots = 0x7f0900b6;
        public static int chipGroupTip = 0x7f0900b7;
        public static int chipRentAmount = 0x7f0900b8;
        public static int chipRentStatus = 0x7f0900b9;
        public static int chipStatus = 0x7f0900ba;
        public static int edtMobile = 0x7f0900f8;
        public static int edtOtp = 0x7f0900f9;
        public static int edtSearch = 0x7f0900fa;
        public static int etAddress = 0x7f090103;
        public static int etCity = 0x7f090104;
        public static int etComment = 0x7f090105;
        public static int etContact = 0x7f090106;
        public static int etHouseFlat = 0x7f090107;
        public static int etHouseNo = 0x7f090108;
        public static int etLandmark = 0x7f090109;
        public static int etPincode = 0x7f09010a;
        public static int etSearch = 0x7f09010b;
        public static int etSearchLocation = 0x7f09010c;
        public static int etSearchQuery = 0x7f09010d;
        public static int homeProgress = 0x7f090131;
        public static int imgBanner = 0x7f09013c;
        public static int imgCategoryIcon = 0x7f09013d;
        public static int imgCover = 0x7f09013e;
        public static int imgLogo = 0x7f09013f;
        public static int imgOffer = 0x7f090140;
        public static int imgPin = 0x7f090141;
        public static int imgRebookService = 0x7f090142;
        public static int imgRentPreview = 0x7f090143;
        public static int imgRentThumb = 0x7f090144;
        public static int imgSearchIcon = 0x7f090145;
        public static int imgSearchRent = 0x7f090146;
        public static int imgSearchService = 0x7f090147;
        public static int imgService = 0x7f090148;
        public static int imgSuggestion = 0x7f090149;
        public static int imgSvc = 0x7f09014a;
        public static int imgVoiceMic = 0x7f09014b;
        public static int itemsContainer = 0x7f090154;
        public static int ivPartnerPhoto = 0x7f090155;
        public static int layoutCartBar = 0x7f09015a;
        public static int layoutLocation = 0x7f09015b;
        public static int layoutNewAddress = 0x7f09015c;
        public static int layoutOtpBox = 0x7f09015d;
        public static int layoutQty = 0x7f09015e;
        public static int layoutQtyControl = 0x7f09015f;
        public static int layoutSearchActions = 0x7f090160;
        public static int layoutSpecialOffersHeader = 0x7f090161;
        public static int layoutSummary = 0x7f090162;
        public static int layoutText = 0x7f090163;
        public static int mapFragment = 0x7f09016e;
        public static int menuManageAddresses = 0x7f090188;
        public static int menuMyBooking = 0x7f090189;
        public static int menuMyRating = 0x7f09018a;
        public static int menuSettings = 0x7f09018b;
        public static int menuSupport = 0x7f09018c;
        public static int menuWallet = 0x7f09018d;
        public static int navBookings = 0x7f0901af;
        public static int navHome = 0x7f0901b0;
        public static int navProfile = 0x7f0901b1;
        public static int navRent = 0x7f0901b2;
        public static int progress = 0x7f0901ff;
        public static int progressBar = 0x7f090200;
        public static int progressSearching = 0x7f090201;
        public static int ratingBar = 0x7f090205;
        public static int rbCash = 0x7f090207;
        public static int rbFriend = 0x7f090208;
        public static int rbHome = 0x7f090209;
        public static int rbOther = 0x7f09020a;
        public static int rbSelect = 0x7f09020b;
        public static int rbWallet = 0x7f09020c;
        public static int rbWork = 0x7f09020d;
        public static int rentBookingsProgress = 0x7f09020f;
        public static int rentProgress = 0x7f090210;
        public static int rgLabel = 0x7f090214;
        public static int rowDepositSavings = 0x7f09021a;
        public static int rvAddresses = 0x7f09021c;
        public static int rvBookings = 0x7f09021d;
        public static int rvCartItems = 0x7f09021e;
        public static int rvCheckoutServices = 0x7f09021f;
        public static int rvGroupCategories = 0x7f090220;
        public static int rvHomeServiceGroup = 0x7f090221;
        public static int rvNotifications = 0x7f090222;
        public static int rvOtherHighlightGroups = 0x7f090223;
        public static int rvParts = 0x7f090224;
        public static int rvRateCards = 0x7f090225;
        public static int rvRentBookings = 0x7f090226;
        public static int rvRentItems = 0x7f090227;
        public static int rvRentPreview = 0x7f090228;
        public static int rvReviews = 0x7f090229;
        public static int rvSearchResults = 0x7f09022a;
        public static int rvServices = 0x7f09022b;
        public static int rvSheetServices = 0x7f09022c;
        public static int rvSpecialOffers = 0x7f09022d;
        public static int rvSubCategories = 0x7f09022e;
        public static int scrollContent = 0x7f090236;
        public static int searchProgress = 0x7f09023b;
        public static int slotFlowContainer = 0x7f090253;
        public static int spinnerLabel = 0x7f09025b;
        public static int spinnerPlanType = 0x7f09025c;
        public static int swipeRefresh = 0x7f090273;
        public static int swipeRefreshServices = 0x7f090274;
        public static int tabRent = 0x7f090276;
        public static int tabService = 0x7f090277;
        public static int topBg = 0x7f09029e;
        public static int tvActiveBookingCode = 0x7f0902ad;
        public static int tvActiveBookingEstimate = 0x7f0902ae;
        public static int tvActiveBookingServiceName = 0x7f0902af;
        public static int tvActiveBookingStatus = 0x7f0902b0;
        public static int tvActiveBookingTime = 0x7f0902b1;
        public static int tvAmount = 0x7f0902b2;
        public static int tvBookingAddress = 0x7f0902b3;
        public static int tvBookingCode = 0x7f0902b4;
        public static int tvBookingItemCode = 0x7f0902b5;
        public static int tvBookingItemReason = 0x7f0902b6;
        public static int tvBookingItemTime = 0x7f0902b7;
        public static int tvBookingSchedule = 0x7f0902b8;
        public static int tvBookingTotal = 0x7f0902b9;
        public static int tvCompletedAt = 0x7f0902ba;
        public static int tvEmpty = 0x7f0902bb;
        public static int tvEmptyAddresses = 0x7f0902bc;
        public static int tvEmptyBookings = 0x7f0902bd;
        public static int tvEmptyRent = 0x7f0902be;
        public static int tvEmptyRentBookings = 0x7f0902bf;
        public static int tvEndDate = 0x7f0902c0;
        public static int tvEstimateAmount = 0x7f0902c1;
        public static int tvEstimateNote = 0x7f0902c2;
        public static int tvEstimateStatus = 0x7f0902c3;
        public static int tvEstimateTotal = 0x7f0902c4;
        public static int tvHint = 0x7f0902c5;
        public static int tvInvoicePending = 0x7f0902c6;
        public static int tvItemMeta = 0x7f0902c7;
        public static int tvItemName = 0x7f0902c8;
        public static int tvItemTotal = 0x7f0902c9;
        public static int tvMenuTitle = 0x7f0902ca;
        public static int tvNotifDate = 0x7f0902cb;
        public static int tvNotifMessage = 0x7f0902cc;
        public static int tvNotifTitle = 0x7f0902cd;
        public static int tvOtpLabel = 0x7f0902ce;
        public static int tvOtpValue = 0x7f0902cf;
        public static int tvPartner = 0x7f0902d0;
        public static int tvPartnerName = 0x7f0902d1;
        public static int tvPartnerRating = 0x7f0902d2;
        public static int tvPayableAmount = 0x7f0902d3;
        public static int tvPaymentInfo = 0x7f0902d4;
        public static int tvPickedAddress = 0x7f0902d5;
        public static int tvPickedTitle = 0x7f0902d6;
        public static int tvProfileUser = 0x7f0902d7;
        public static int tvRatingSubtitle = 0x7f0902d8;
        public static int tvRatingTitle = 0x7f0902d9;
        public static int tvRebookServiceName = 0x7f0902da;
        public static int tvRentBookingCode = 0x7f0902db;
        public static int tvRentBookingDates = 0x7f0902dc;
        public static int tvRentBookingTitle = 0x7f0902dd;
        public static int tvRentCreatedAt = 0x7f0902de;
        public static int tvRentDates = 0x7f0902df;
        public static int tvRentItemName = 0x7f0902e0;
        public static int tvRentViewAll = 0x7f0902e1;
        public static int tvSearchEmpty = 0x7f0902e2;
        public static int tvSelectedDate = 0x7f0902e3;
        public static int tvSettingsHint = 0x7f0902e4;
        public static int tvSheetTitle = 0x7f0902e5;
        public static int tvSlotInfo = 0x7f0902e6;
        public static int tvStartDate = 0x7f0902e7;
        public static int tvStatus = 0x7f0902e8;
        public static int tvStatusBadge = 0x7f0902e9;
        public static int tvSubHeader = 0x7f0902ea;
        public static int tvTitle = 0x7f0902eb;
        public static int tvToPay = 0x7f0902ec;
        public static int tvWalletBalance = 0x7f0902ed;
        public static int tvWalletMessage = 0x7f0902ee;
        public static int tvWorkDetails = 0x7f0902ef;
        public static int txtAddress = 0x7f0902f0;
        public static int txtBannerSubtitle = 0x7f0902f1;
        public static int txtBannerTitle = 0x7f0902f2;
        public static int txtCartBadge = 0x7f0902f3;
        public static int txtCartSavings = 0x7f0902f4;
        public static int txtCartSummary = 0x7f0902f5;
        public static int txtCartTax = 0x7f0902f6;
        public static int txtCartTotal = 0x7f0902f7;
        public static int txtCategoryName = 0x7f0902f8;
        public static int txtChipName = 0x7f0902f9;
        public static int txtDeposit = 0x7f0902fa;
        public static int txtDepositHighlight = 0x7f0902fb;
        public static int txtDepositRuleInfo = 0x7f0902fc;
        public static int txtDepositSavings = 0x7f0902fd;
        public static int txtDiscountBadge = 0x7f0902fe;
        public static int txtEmptyCart = 0x7f0902ff;
        public static int txtGroupSeeAll = 0x7f090300;
        public static int txtGroupTitle = 0x7f090301;
        public static int txtHeaderTitle = 0x7f090302;
        public static int txtItemDeposit = 0x7f090303;
        public static int txtItemName = 0x7f090304;
        public static int txtItemPrices = 0x7f090305;
        public static int txtLabel = 0x7f090306;
        public static int txtLocationCity = 0x7f090307;
        public static int txtLocationName = 0x7f090308;
        public static int txtOfferCta = 0x7f090309;
        public static int txtOfferTitle = 0x7f09030a;
        public static int txtPartCategory = 0x7f09030b;
        public static int txtPartLabour = 0x7f09030c;
        public static int txtPartMeta = 0x7f09030d;
        public static int txtPartName = 0x7f09030e;
        public static int txtPartPrice = 0x7f09030f;
        public static int txtPaySavings = 0x7f090310;
        public static int txtPaySubtotal = 0x7f090311;
        public static int txtPayTax = 0x7f090312;
        public static int txtPayTip = 0x7f090313;
        public static int txtPayTotal = 0x7f090314;
        public static int txtPrice = 0x7f090315;
        public static int txtQty = 0x7f090316;
        public static int txtRateAmount = 0x7f090317;
        public static int txtRateNote = 0x7f090318;
        public static int txtRateTitle = 0x7f090319;
        public static int txtRatingSummary = 0x7f09031a;
        public static int txtRentAmount = 0x7f09031b;
        public static int txtRentDescription = 0x7f09031c;
        public static int txtRentName = 0x7f09031d;
        public static int txtRentPreviewName = 0x7f09031e;
        public static int txtRentPreviewPrice = 0x7f09031f;
        public static int txtRentPrices = 0x7f090320;
        public static int txtRentSubtitle = 0x7f090321;
        public static int txtRentTitle = 0x7f090322;
        public static int txtSavingAmount = 0x7f090323;
        public static int txtSavingsBar = 0x7f090324;
        public static int txtSearchCategoryName = 0x7f090325;
        public static int txtSearchRentName = 0x7f090326;
        public static int txtSearchRentPrice = 0x7f090327;
        public static int txtSearchSectionTitle = 0x7f090328;
        public static int txtSearchServiceName = 0x7f090329;
        public static int txtSearchServicePrice = 0x7f09032a;
        public static int txtSelectedAddressBody = 0x7f09032b;
        public static int txtSelectedAddressTitle = 0x7f09032c;
        public static int txtSelectedTip = 0x7f09032d;
        public static int txtServiceDesc = 0x7f09032e;
        public static int txtServiceDescription = 0x7f09032f;
        public static int txtServiceDuration = 0x7f090330;
        public static int txtServiceName = 0x7f090331;
        public static int txtServiceOriginalPrice = 0x7f090332;
        public static int txtServicePrice = 0x7f090333;
        public static int txtServiceQty = 0x7f090334;
        public static int txtServiceRating = 0x7f090335;
        public static int txtSheetTitle = 0x7f090336;
        public static int txtStar1 = 0x7f090337;
        public static int txtStar2 = 0x7f090338;
        public static int txtStar3 = 0x7f090339;
        public static int txtStar4 = 0x7f09033a;
        public static int txtStar5 = 0x7f09033b;
        public static int txtSubtitle = 0x7f09033c;
        public static int txtSubtotal = 0x7f09033d;
        public static int txtSuggestionTitle = 0x7f09033e;
        public static int txtSuggestionType = 0x7f09033f;
        public static int txtSvcName = 0x7f090340;
        public static int txtTitle = 0x7f090341;
        public static int txtTotalAmount = 0x7f090342;
        public static int txtTotalDays = 0x7f090343;
        public static int txtUserComment = 0x7f090344;
        public static int txtUserDate = 0x7f090345;
        public static int txtUserName = 0x7f090346;
        public static int txtUserRating = 0x7f090347;
        public static int vpActiveBookings = 0x7f090357;
        public static int walletProgress = 0x7f090358;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_address_details = 0x7f0c001c;
        public static int activity_address_search = 0x7f0c001d;
        public static int activity_address_slot = 0x7f0c001e;
        public static int activity_booking_status = 0x7f0c001f;
        public static int activity_bookings = 0x7f0c0020;
        public static int activity_cart = 0x7f0c0021;
        public static int activity_fetch_location = 0x7f0c0022;
        public static int activity_home = 0x7f0c0023;
        public static int activity_manage_addresses = 0x7f0c0024;
        public static int activity_my_rating = 0x7f0c0025;
        public static int activity_notifications = 0x7f0c0026;
        public static int activity_otp_login = 0x7f0c0027;
        public static int activity_payment_method = 0x7f0c0028;
        public static int activity_profile = 0x7f0c0029;
        public static int activity_rent = 0x7f0c002a;
        public static int activity_rent_booking_details = 0x7f0c002b;
        public static int activity_rent_bookings = 0x7f0c002c;
        public static int activity_rent_checkout = 0x7f0c002d;
        public static int activity_search = 0x7f0c002e;
        public static int activity_service_details = 0x7f0c002f;
        public static int activity_service_list = 0x7f0c0030;
        public static int activity_settings = 0x7f0c0031;
        public static int activity_splash = 0x7f0c0032;
        public static int activity_support = 0x7f0c0033;
        public static int activity_wallet = 0x7f0c0034;
        public static int bottomsheet_address_picker = 0x7f0c0035;
        public static int bottomsheet_estimate_details = 0x7f0c0036;
        public static int bottomsheet_saved_addresses = 0x7f0c0037;
        public static int bottomsheet_service_rate_card = 0x7f0c0038;
        public static int bottomsheet_special_offer_services = 0x7f0c0039;
        public static int item_banner = 0x7f0c004c;
        public static int item_booking = 0x7f0c004d;
        public static int item_cart = 0x7f0c004e;
        public static int item_category = 0x7f0c004f;
        public static int item_checkout_service = 0x7f0c0050;
        public static int item_estimate_line = 0x7f0c0051;
        public static int item_home_active_booking = 0x7f0c0052;
        public static int item_home_highlight_category = 0x7f0c0053;
        public static int item_home_highlight_group = 0x7f0c0054;
        public static int item_notification = 0x7f0c0055;
        public static int item_part = 0x7f0c0056;
        public static int item_popular_service = 0x7f0c0057;
        public static int item_profile_menu = 0x7f0c0058;
        public static int item_rate_card = 0x7f0c0059;
        public static int item_rent = 0x7f0c005a;
        public static int item_rent_booking = 0x7f0c005b;
        public static int item_rent_preview = 0x7f0c005c;
        public static int item_review = 0x7f0c005d;
        public static int item_saved_address = 0x7f0c005e;
        public static int item_search_category_row = 0x7f0c005f;
        public static int item_search_rent_row = 0x7f0c0060;
        public static int item_search_section_header = 0x7f0c0061;
        public static int item_search_service = 0x7f0c0062;
        public static int item_search_suggestion = 0x7f0c0063;
        public static int item_service = 0x7f0c0064;
        public static int item_special_offer = 0x7f0c0065;
        public static int item_special_offer_service = 0x7f0c0066;
        public static int item_subcategory_chip = 0x7f0c0067;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int notify_user = 0x7f100001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int gcm_defaultSenderId = 0x7f110046;
        public static int google_api_key = 0x7f110047;
        public static int google_app_id = 0x7f110048;
        public static int google_crash_reporting_api_key = 0x7f110049;
        public static int google_maps_key = 0x7f11004a;
        public static int google_storage_bucket = 0x7f11004b;
        public static int project_id = 0x7f1100c7;

        private string() {
        }
    }

    public static final class style {
        public static int MfButton_Danger = 0x7f120139;
        public static int MfButton_Outline = 0x7f12013a;
        public static int MfButton_Primary = 0x7f12013b;
        public static int MfButton_Secondary = 0x7f12013c;
        public static int MfCard = 0x7f12013d;
        public static int ShapeAppearanceOverlay = 0x7f1201b0;
        public static int ShapeAppearanceOverlay_MaterialComponents = 0x7f1201bc;
        public static int ShapeAppearanceOverlay_MaterialComponents_Circular = 0x7f1201bf;
        public static int ShapeAppearanceOverlay_MfTopRounded = 0x7f1201c6;
        public static int Theme_TaldaTix = 0x7f1202c6;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;

        private xml() {
        }
    }
}
