package ru.dranora.app;

public final class R {

    private R() {}
    public static final class drawable {
        public static int avatar_circle = 2131165308;
        public static int badge_bg = 2131165311;
        public static int btn_bg = 2131165312;
        public static int bubble_in = 2131165321;
        public static int bubble_out = 2131165322;
        public static int chip_bg = 2131165323;
        public static int circle_green = 2131165324;
        public static int circle_red = 2131165325;
        public static int circle_scrim = 2131165326;
        public static int edit_bg = 2131165351;
        public static int ic_eye = 2131165363;
        public static int ic_eye_off = 2131165364;
        public static int ic_launcher = 2131165366;
        public static int ic_notification = 2131165374;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int gcm_defaultSenderId = 2131689552;
        public static int google_api_key = 2131689553;
        public static int google_app_id = 2131689554;
        public static int google_crash_reporting_api_key = 2131689555;
        public static int google_storage_bucket = 2131689556;
        public static int project_id = 2131689665;
        private string() {}
    }

    public static final class style {
        public static int Theme_Dranora = 2131755553;
        public static int Theme_Dranora_Transparent = 2131755554;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        private xml() {}
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int bg = 2131034146;
        public static int black = 2131034147;
        public static int bubble_in = 2131034154;
        public static int bubble_out = 2131034155;
        public static int chip_text = 2131034164;
        public static int danger = 2131034176;
        public static int field_border = 2131034221;
        public static int muted = 2131034880;
        public static int online = 2131034883;
        public static int panel = 2131034884;
        public static int panel2 = 2131034885;
        public static int text = 2131034906;
        public static int white = 2131034909;
        private color() {}
    }

    public static final class id {
        public static int acceptBtn = 2131230735;
        public static int actionsLink = 2131230790;
        public static int applyAll = 2131230804;
        public static int attach = 2131230808;
        public static int attachAudio = 2131230809;
        public static int attachFile = 2131230810;
        public static int attachImage = 2131230811;
        public static int audioLabel = 2131230812;
        public static int audioPlay = 2131230813;
        public static int avaBox = 2131230818;
        public static int avaClearBtn = 2131230819;
        public static int avaColors = 2131230820;
        public static int avaGrid = 2131230821;
        public static int avaPhoto = 2131230822;
        public static int avaPhotoBtn = 2131230823;
        public static int avaText = 2131230824;
        public static int ava_base_size = 2131230825;
        public static int avatar = 2131230826;
        public static int avatarPhoto = 2131230827;
        public static int back = 2131230828;
        public static int badge = 2131230829;
        public static int bio = 2131230835;
        public static int body = 2131230837;
        public static int bubble = 2131230843;
        public static int callAudio = 2131230846;
        public static int callVideo = 2131230848;
        public static int camBtn = 2131230849;
        public static int check = 2131230860;
        public static int chipTitle = 2131230863;
        public static int chipUnread = 2131230864;
        public static int choiceExtra = 2131230865;
        public static int choiceFile = 2131230866;
        public static int choiceHint = 2131230867;
        public static int choiceRows = 2131230868;
        public static int choiceSize = 2131230869;
        public static int choiceTitle = 2131230870;
        public static int close = 2131230877;
        public static int code = 2131230879;
        public static int composerBar = 2131230881;
        public static int compressBar = 2131230883;
        public static int compressText = 2131230884;
        public static int connState = 2131230886;
        public static int continueBtn = 2131230892;
        public static int createBtn = 2131230898;
        public static int email = 2131230941;
        public static int emoji = 2131230943;
        public static int groupMenu = 2131230975;
        public static int hangupBtn = 2131230979;
        public static int image = 2131230993;
        public static int input = 2131230998;
        public static int list = 2131231015;
        public static int localView = 2131231018;
        public static int loginBtn = 2131231019;
        public static int mediaWrap = 2131231046;
        public static int menuBtn = 2131231047;
        public static int mic = 2131231049;
        public static int micBtn = 2131231050;
        public static int mutedMark = 2131231084;
        public static int name = 2131231085;
        public static int nick = 2131231096;
        public static int nickInput = 2131231097;
        public static int nickname = 2131231098;
        public static int offlineBar = 2131231108;
        public static int ogCard = 2131231109;
        public static int ogDesc = 2131231110;
        public static int ogImage = 2131231111;
        public static int ogSite = 2131231112;
        public static int ogTitle = 2131231113;
        public static int peerName = 2131231143;
        public static int peerStatus = 2131231144;
        public static int phone = 2131231146;
        public static int playIcon = 2131231148;
        public static int preview = 2131231153;
        public static int progress = 2131231154;
        public static int readinessBanner = 2131231159;
        public static int recBar = 2131231160;
        public static int recCancel = 2131231161;
        public static int recHint = 2131231162;
        public static int recSend = 2131231163;
        public static int recTime = 2131231164;
        public static int remoteView = 2131231166;
        public static int replyBar = 2131231167;
        public static int replyBarText = 2131231168;
        public static int replyCancel = 2131231169;
        public static int replyLink = 2131231170;
        public static int replyPreview = 2131231171;
        public static int replySender = 2131231172;
        public static int replyText = 2131231173;
        public static int resend = 2131231175;
        public static int row = 2131231182;
        public static int save = 2131231184;
        public static int saveBtn = 2131231185;
        public static int search = 2131231196;
        public static int searchBar = 2131231197;
        public static int searchBtn = 2131231198;
        public static int searchClose = 2131231199;
        public static int searchInput = 2131231200;
        public static int sectionBar = 2131231211;
        public static int selectedCount = 2131231214;
        public static int send = 2131231216;
        public static int senderName = 2131231217;
        public static int state = 2131231249;
        public static int subtitle = 2131231256;
        public static int swipe = 2131231258;
        public static int switchCamBtn = 2131231259;
        public static int themeAuto = 2131231290;
        public static int themeDark = 2131231291;
        public static int themeGroup = 2131231292;
        public static int themeLight = 2131231293;
        public static int time = 2131231294;
        public static int title = 2131231295;
        public static int typing = 2131231313;
        public static int updateBanner = 2131231318;
        public static int uploadBar = 2131231319;
        public static int uploadText = 2131231320;
        public static int verifyBtn = 2131231322;
        public static int video = 2131231324;
        public static int videoCam = 2131231325;
        public static int who = 2131231335;
        private id() {}
    }

    public static final class bool {
        public static int light_status_bar = 2130968578;
        private bool() {}
    }

    public static final class layout {
        public static int activity_call = 2131427356;
        public static int activity_chat = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_media_viewer = 2131427360;
        public static int activity_new_group = 2131427361;
        public static int activity_nickname = 2131427362;
        public static int activity_profile = 2131427363;
        public static int activity_splash = 2131427364;
        public static int activity_verify = 2131427365;
        public static int dialog_compress = 2131427382;
        public static int dialog_video_choice = 2131427383;
        public static int item_conversation = 2131427386;
        public static int item_message = 2131427387;
        public static int item_section_chip = 2131427388;
        public static int item_user_select = 2131427389;
        public static int item_video_choice = 2131427390;
        private layout() {}
    }

}
