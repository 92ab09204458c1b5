package ir.melmerel.budgeting;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 2131034157;
        public static int colorBlue = 2131034158;
        public static int colorGray = 2131034159;
        public static int colorGrayLite = 2131034160;
        public static int colorGreen = 2131034161;
        public static int colorGreenDark = 2131034162;
        public static int colorPrimary = 2131034163;
        public static int colorPrimaryDark = 2131034164;
        public static int colorRed = 2131034165;
        public static int colorRedLite = 2131034166;
        public static int colorWhite = 2131034167;
        public static int ic_launcher_background = 2131034227;
    }

    public static final class drawable {
        private drawable() {}

        public static int favicon = 2131165338;
        public static int hourglass = 2131165341;
        public static int ic_launcher_background = 2131165346;
        public static int ic_launcher_foreground = 2131165347;
        public static int ic_success = 2131165356;
        public static int ic_transaction = 2131165357;
        public static int loading = 2131165358;
        public static int nowifi = 2131165431;
        public static int rating = 2131165432;
        public static int sms = 2131165433;
    }

    public static final class font {
        private font() {}

        public static int faregular400 = 2131230720;
        public static int iransans = 2131230721;
    }

    public static final class id {
        private id() {}

        public static int bottom_buttons = 2131296345;
        public static int btnAddToApp = 2131296347;
        public static int btnDisableBatterOptimization = 2131296348;
        public static int btnGetSmsPermission = 2131296349;
        public static int btnOpenAppSettings = 2131296350;
        public static int btn_select_numbers = 2131296351;
        public static int buttonSaveSelections = 2131296353;
        public static int cardViewCachedMessage = 2131296355;
        public static int cardViewSender = 2131296356;
        public static int checkBoxSelection = 2131296364;
        public static int contactsupportbutton = 2131296376;
        public static int icon = 2131296456;
        public static int loading = 2131296482;
        public static int loadingIcon = 2131296483;
        public static int loadingOverlay = 2131296484;
        public static int loadingTitle = 2131296485;
        public static int loading_progress = 2131296486;
        public static int no_number_selected_container = 2131296555;
        public static int no_number_selected_text = 2131296556;
        public static int no_number_selected_title = 2131296557;
        public static int no_sms_found_container = 2131296558;
        public static int no_sms_icon = 2131296559;
        public static int no_sms_select_numbers_button = 2131296560;
        public static int no_sms_text = 2131296561;
        public static int no_sms_title = 2131296562;
        public static int nointernet = 2131296563;
        public static int nointernetcontainer = 2131296564;
        public static int nowifi = 2131296570;
        public static int page_content = 2131296590;
        public static int page_title = 2131296591;
        public static int page_title_card = 2131296592;
        public static int progressBar = 2131296607;
        public static int rateButton = 2131296611;
        public static int rateLaterButton = 2131296612;
        public static int ratingContainer = 2131296613;
        public static int ratingIcon = 2131296614;
        public static int ratingTitle = 2131296615;
        public static int recent_messages_container = 2131296617;
        public static int recyclerViewSelection = 2131296619;
        public static int retrybutton = 2131296621;
        public static int searchEditText = 2131296639;
        public static int search_card = 2131296643;
        public static int select_numbers_button = 2131296652;
        public static int smsPermission = 2131296662;
        public static int smsPermissionContainer = 2131296663;
        public static int smsPermissionFooter = 2131296664;
        public static int smsPermissionIcon = 2131296665;
        public static int smsPermissionRestricted = 2131296666;
        public static int smsPermissionTitle = 2131296667;
        public static int splash = 2131296674;
        public static int success_icon = 2131296694;
        public static int success_message = 2131296695;
        public static int textView = 2131296717;
        public static int textViewLastMessagePreview = 2131296718;
        public static int textViewLastMessageTime = 2131296719;
        public static int textViewMessageBodyPreview = 2131296720;
        public static int textViewSenderNumber = 2131296721;
        public static int textViewTime = 2131296722;
        public static int textViewTransactionAmount = 2131296723;
        public static int textViewTransactionAmountPrice = 2131296724;
        public static int warningCard = 2131296762;
        public static int wv = 2131296769;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
        public static int activity_price_cache = 2131492893;
        public static int activity_sender_selection = 2131492894;
        public static int cached_sms_card = 2131492895;
        public static int download_success_dialog = 2131492912;
        public static int selection_card = 2131492973;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int first_fragment_label = 2131755071;
        public static int next = 2131755175;
        public static int previous = 2131755181;
        public static int second_fragment_label = 2131755186;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;
        public static int GenericProgressBackground = 2131820835;
        public static int GenericProgressIndicator = 2131820836;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int file_provider_paths = 2131951619;
    }
}
