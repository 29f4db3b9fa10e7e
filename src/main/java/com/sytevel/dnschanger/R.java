package com.sytevel.dnschanger;

public final class R {
  private R() {}

  public static final class color {
    public static int backgroundColor = 2131034141;
    
    public static int backgroundDark = 2131034142;
    
    public static int backgroundLight = 2131034143;
    
    public static int black = 2131034148;
    
    public static int blue_100 = 2131034149;
    
    public static int blue_200 = 2131034150;
    
    public static int blue_300 = 2131034151;
    
    public static int blue_400 = 2131034152;
    
    public static int blue_50 = 2131034153;
    
    public static int blue_500 = 2131034154;
    
    public static int blue_600 = 2131034155;
    
    public static int blue_700 = 2131034156;
    
    public static int blue_800 = 2131034157;
    
    public static int blue_900 = 2131034158;
    
    public static int cardBackground = 2131034167;
    
    public static int cardBackgroundDark = 2131034168;
    
    public static int colorAccent = 2131034173;
    
    public static int colorPrimary = 2131034174;
    
    public static int colorPrimaryDark = 2131034175;
    
    public static int colorTextPrimary = 2131034176;
    
    public static int colorTextSecondary = 2131034177;
    
    public static int dividerColor = 2131034231;
    
    public static int dividerColorDark = 2131034232;
    
    public static int errorColor = 2131034233;
    
    public static int gray_100 = 2131034238;
    
    public static int gray_200 = 2131034239;
    
    public static int gray_300 = 2131034240;
    
    public static int gray_400 = 2131034241;
    
    public static int gray_50 = 2131034242;
    
    public static int gray_500 = 2131034243;
    
    public static int gray_600 = 2131034244;
    
    public static int gray_700 = 2131034245;
    
    public static int gray_800 = 2131034246;
    
    public static int gray_900 = 2131034247;
    
    public static int infoColor = 2131034250;
    
    public static int semiTransparent = 2131034890;
    
    public static int successColor = 2131034891;
    
    public static int switchTrackColor = 2131034892;
    
    public static int tab_text_color = 2131034899;
    
    public static int trackTintColor = 2131034902;
    
    public static int transparent = 2131034903;
    
    public static int warningColor = 2131034904;
    
    public static int white = 2131034905;
    
    private color() {}
  }
  
  public static final class drawable {
    public static int background_gradient = 2131165306;
    
    public static int button_primary = 2131165315;
    
    public static int circle_background = 2131165316;
    
    public static int edit_text_background = 2131165341;
    
    public static int ic_check = 2131165345;
    
    public static int ic_dns = 2131165348;
    
    public static int ic_dns_primary = 2131165349;
    
    public static int ic_dns_secondary = 2131165350;
    
    public static int ic_dns_server = 2131165351;
    
    public static int ic_launcher_background = 2131165353;
    
    public static int ic_launcher_foreground = 2131165354;
    
    public static int ic_link = 2131165355;
    
    public static int ic_refresh = 2131165363;
    
    public static int ic_vpn_lock = 2131165365;
    
    public static int info_panel_background = 2131165366;
    
    public static int play_store_512 = 2131165438;
    
    public static int ripple_effect = 2131165439;
    
    public static int spinner_background = 2131165440;
    
    public static int stats_background = 2131165441;
    
    public static int status_indicator_connected = 2131165442;
    
    public static int status_indicator_disconnected = 2131165443;
    
    public static int textview_background_light = 2131165445;
    
    public static int toggle_background = 2131165446;
    
    private drawable() {}
  }
  
  public static final class id {
    public static int applyDnsBtn = 2131230802;
    
    public static int connectionStatus = 2131230846;
    
    public static int connectionStatusStats = 2131230847;
    
    public static int currentDnsTextView = 2131230858;
    
    public static int dnsSpeedChart = 2131230884;
    
    public static int dohContainer = 2131230885;
    
    public static int dohUrlEdit = 2131230886;
    
    public static int dotContainer = 2131230887;
    
    public static int dotPortEdit = 2131230888;
    
    public static int primaryDnsEdit = 2131231071;
    
    public static int protocolSpinner = 2131231074;
    
    public static int refreshBtn = 2131231078;
    
    public static int requestsBlockedValue = 2131231080;
    
    public static int responseTimeValue = 2131231081;
    
    public static int secondaryDnsEdit = 2131231123;
    
    public static int spinnerContainer = 2131231144;
    
    public static int statusIndicator = 2131231161;
    
    public static int statusIndicatorStats = 2131231162;
    
    public static int tabLayout = 2131231168;
    
    public static int viewPager = 2131231221;
    
    public static int vpnStatusText = 2131231230;
    
    public static int vpnSwitch = 2131231231;
    
    private id() {}
  }
  
  public static final class layout {
    public static int activity_main = 2131427356;
    
    public static int fragment_settings = 2131427373;
    
    public static int fragment_statistics = 2131427374;
    
    private layout() {}
  }
  
  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    
    public static int ic_launcher_background = 2131558401;
    
    public static int ic_launcher_foreground = 2131558402;
    
    public static int ic_launcher_monochrome = 2131558403;
    
    public static int ic_launcher_round = 2131558404;
    
    private mipmap() {}
  }
  
  public static final class string {
    public static int app_name = 2131755037;
    
    public static int default_web_client_id = 2131755067;
    
    public static int firebase_database_url = 2131755073;
    
    public static int gcm_defaultSenderId = 2131755074;
    
    public static int google_api_key = 2131755075;
    
    public static int google_app_id = 2131755076;
    
    public static int google_crash_reporting_api_key = 2131755077;
    
    public static int google_storage_bucket = 2131755078;
    
    public static int project_id = 2131755186;
    
    private string() {}
  }
  
  public static final class style {
    public static int AppTheme = 2131820553;
    
    public static int Base_AppTheme = 2131820559;
    
    public static int CardViewCustom = 2131820830;
    
    public static int Widget_App_Switch = 2131821274;
    
    private style() {}
  }
  
  public static final class xml {
    public static int backup_rules = 2131951616;
    
    public static int data_extraction_rules = 2131951617;
    
    public static int network_security_config = 2131951619;
    
    private xml() {}
  }
}
