package androidx.fragment;

/** Convenience class that holds all IDs */
public final class R {
  private R() {}

  public static final class anim {
    public static int fragment_fast_out_extra_slow_in = 2130771996;

    private anim() {}
  }

  public static final class animator {
    public static int fragment_close_enter = 2130837507;

    public static int fragment_close_exit = 2130837508;

    public static int fragment_fade_enter = 2130837509;

    public static int fragment_fade_exit = 2130837510;

    public static int fragment_open_enter = 2130837511;

    public static int fragment_open_exit = 2130837512;

    private animator() {}
  }

  public static final class attr {
    public static int alpha = 2130903085;

    public static int font = 2130903541;

    public static int fontProviderAuthority = 2130903543;

    public static int fontProviderCerts = 2130903544;

    public static int fontProviderFetchStrategy = 2130903545;

    public static int fontProviderFetchTimeout = 2130903546;

    public static int fontProviderPackage = 2130903547;

    public static int fontProviderQuery = 2130903548;

    public static int fontStyle = 2130903550;

    public static int fontVariationSettings = 2130903551;

    public static int fontWeight = 2130903552;

    public static int ttcIndex = 2130904236;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 2131034874;

    public static int notification_icon_bg_color = 2131034875;

    public static int ripple_material_light = 2131034885;

    public static int secondary_text_default_material_light = 2131034887;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131099734;

    public static int compat_button_inset_vertical_material = 2131099735;

    public static int compat_button_padding_horizontal_material = 2131099736;

    public static int compat_button_padding_vertical_material = 2131099737;

    public static int compat_control_corner_material = 2131099738;

    public static int compat_notification_large_icon_max_height = 2131099739;

    public static int compat_notification_large_icon_max_width = 2131099740;

    public static int notification_action_icon_size = 2131100400;

    public static int notification_action_text_size = 2131100401;

    public static int notification_big_circle_margin = 2131100402;

    public static int notification_content_margin_start = 2131100403;

    public static int notification_large_icon_height = 2131100404;

    public static int notification_large_icon_width = 2131100405;

    public static int notification_main_column_padding_top = 2131100406;

    public static int notification_media_narrow_margin = 2131100407;

    public static int notification_right_icon_size = 2131100408;

    public static int notification_right_side_padding_top = 2131100409;

    public static int notification_small_icon_background_padding = 2131100410;

    public static int notification_small_icon_size_as_large = 2131100411;

    public static int notification_subtext_size = 2131100412;

    public static int notification_top_pad = 2131100413;

    public static int notification_top_pad_large_text = 2131100414;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 2131165426;

    public static int notification_bg = 2131165427;

    public static int notification_bg_low = 2131165428;

    public static int notification_bg_low_normal = 2131165429;

    public static int notification_bg_low_pressed = 2131165430;

    public static int notification_bg_normal = 2131165431;

    public static int notification_bg_normal_pressed = 2131165432;

    public static int notification_icon_background = 2131165433;

    public static int notification_template_icon_bg = 2131165434;

    public static int notification_template_icon_low_bg = 2131165435;

    public static int notification_tile_bg = 2131165436;

    public static int notify_panel_notification_icon_bg = 2131165437;

    private drawable() {}
  }

  public static final class id {
    public static int accessibility_action_clickable_span = 2131230735;

    public static int accessibility_custom_action_0 = 2131230736;

    public static int accessibility_custom_action_1 = 2131230737;

    public static int accessibility_custom_action_10 = 2131230738;

    public static int accessibility_custom_action_11 = 2131230739;

    public static int accessibility_custom_action_12 = 2131230740;

    public static int accessibility_custom_action_13 = 2131230741;

    public static int accessibility_custom_action_14 = 2131230742;

    public static int accessibility_custom_action_15 = 2131230743;

    public static int accessibility_custom_action_16 = 2131230744;

    public static int accessibility_custom_action_17 = 2131230745;

    public static int accessibility_custom_action_18 = 2131230746;

    public static int accessibility_custom_action_19 = 2131230747;

    public static int accessibility_custom_action_2 = 2131230748;

    public static int accessibility_custom_action_20 = 2131230749;

    public static int accessibility_custom_action_21 = 2131230750;

    public static int accessibility_custom_action_22 = 2131230751;

    public static int accessibility_custom_action_23 = 2131230752;

    public static int accessibility_custom_action_24 = 2131230753;

    public static int accessibility_custom_action_25 = 2131230754;

    public static int accessibility_custom_action_26 = 2131230755;

    public static int accessibility_custom_action_27 = 2131230756;

    public static int accessibility_custom_action_28 = 2131230757;

    public static int accessibility_custom_action_29 = 2131230758;

    public static int accessibility_custom_action_3 = 2131230759;

    public static int accessibility_custom_action_30 = 2131230760;

    public static int accessibility_custom_action_31 = 2131230761;

    public static int accessibility_custom_action_4 = 2131230762;

    public static int accessibility_custom_action_5 = 2131230763;

    public static int accessibility_custom_action_6 = 2131230764;

    public static int accessibility_custom_action_7 = 2131230765;

    public static int accessibility_custom_action_8 = 2131230766;

    public static int accessibility_custom_action_9 = 2131230767;

    public static int action_container = 2131230778;

    public static int action_divider = 2131230780;

    public static int action_image = 2131230781;

    public static int action_text = 2131230787;

    public static int actions = 2131230788;

    public static int async = 2131230805;

    public static int blocking = 2131230815;

    public static int chronometer = 2131230836;

    public static int dialog_button = 2131230876;

    public static int forever = 2131230926;

    public static int fragment_container_view_tag = 2131230927;

    public static int icon = 2131230944;

    public static int icon_group = 2131230945;

    public static int info = 2131230954;

    public static int italic = 2131230957;

    public static int line1 = 2131230967;

    public static int line3 = 2131230968;

    public static int normal = 2131231045;

    public static int notification_background = 2131231047;

    public static int notification_main_column = 2131231048;

    public static int notification_main_column_container = 2131231049;

    public static int right_icon = 2131231085;

    public static int right_side = 2131231086;

    public static int special_effects_controller_view_tag = 2131231143;

    public static int tag_accessibility_actions = 2131231170;

    public static int tag_accessibility_clickable_spans = 2131231171;

    public static int tag_accessibility_heading = 2131231172;

    public static int tag_accessibility_pane_title = 2131231173;

    public static int tag_screen_reader_focusable = 2131231177;

    public static int tag_transition_group = 2131231179;

    public static int tag_unhandled_key_event_manager = 2131231180;

    public static int tag_unhandled_key_listeners = 2131231181;

    public static int text = 2131231183;

    public static int text2 = 2131231184;

    public static int time = 2131231199;

    public static int title = 2131231200;

    public static int view_tree_lifecycle_owner = 2131231224;

    public static int view_tree_saved_state_registry_owner = 2131231226;

    public static int view_tree_view_model_store_owner = 2131231227;

    public static int visible_removing_fragment_view_tag = 2131231229;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 2131296323;

    private integer() {}
  }

  public static final class layout {
    public static int custom_dialog = 2131427357;

    public static int notification_action = 2131427426;

    public static int notification_action_tombstone = 2131427427;

    public static int notification_template_custom_big = 2131427428;

    public static int notification_template_icon_group = 2131427429;

    public static int notification_template_part_chronometer = 2131427430;

    public static int notification_template_part_time = 2131427431;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 2131755193;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 2131820989;

    public static int TextAppearance_Compat_Notification_Info = 2131820990;

    public static int TextAppearance_Compat_Notification_Line2 = 2131820991;

    public static int TextAppearance_Compat_Notification_Time = 2131820992;

    public static int TextAppearance_Compat_Notification_Title = 2131820993;

    public static int Widget_Compat_NotificationActionContainer = 2131821348;

    public static int Widget_Compat_NotificationActionText = 2131821349;

    private style() {}
  }

  public static final class styleable {
    /** Attributes that can be used with a ColorStateListItem. */
    public static int[] ColorStateListItem = {
      16843173, 16843551, 16844359, 2130903085, 2130903646
    };

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#alpha} attribute's value can be
     * found in the {@link #ColorStateListItem} array.
     *
     * @attr name android:alpha
     */
    public static int ColorStateListItem_android_alpha = 1;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#color} attribute's value can be
     * found in the {@link #ColorStateListItem} array.
     *
     * @attr name android:color
     */
    public static int ColorStateListItem_android_color = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#lStar} attribute's value can be
     * found in the {@link #ColorStateListItem} array.
     *
     * @attr name android:lStar
     */
    public static int ColorStateListItem_android_lStar = 2;

    /**
     * <p>This symbol is the offset where the {@link androidx.fragment.R.attr#alpha} attribute's
     * value can be found in the {@link #ColorStateListItem} array.
     *
     * @attr name androidx.fragment:alpha
     */
    public static int ColorStateListItem_alpha = 3;

    /**
     * <p>This symbol is the offset where the {@link androidx.fragment.R.attr#lStar} attribute's
     * value can be found in the {@link #ColorStateListItem} array.
     *
     * @attr name androidx.fragment:lStar
     */
    public static int ColorStateListItem_lStar = 4;

    /** Attributes that can be used with a FontFamily. */
    public static int[] FontFamily = {
      2130903543, 2130903544, 2130903545, 2130903546, 2130903547, 2130903548, 2130903549
    };

    /**
     * <p>This symbol is the offset where the {@link androidx.fragment.R.attr#fontProviderAuthority}
     * attribute's value can be found in the {@link #FontFamily} array.
     *
     * @attr name androidx.fragment:fontProviderAuthority
     */
    public static int FontFamily_fontProviderAuthority = 0;

    /**
     * <p>This symbol is the offset where the {@link androidx.fragment.R.attr#fontProviderCerts}
     * attribute's value can be found in the {@link #FontFamily} array.
     *
     * @attr name androidx.fragment:fontProviderCerts
     */
    public static int FontFamily_fontProviderCerts = 1;

    /**
     * <p>This symbol is the offset where the
     * {@link androidx.fragment.R.attr#fontProviderFetchStrategy} attribute's value can be found in
     * the {@link #FontFamily} array.
     *
     * @attr name androidx.fragment:fontProviderFetchStrategy
     */
    public static int FontFamily_fontProviderFetchStrategy = 2;

    /**
     * <p>This symbol is the offset where the
     * {@link androidx.fragment.R.attr#fontProviderFetchTimeout} attribute's value can be found in
     * the {@link #FontFamily} array.
     *
     * @attr name androidx.fragment:fontProviderFetchTimeout
     */
    public static int FontFamily_fontProviderFetchTimeout = 3;

    /**
     * <p>This symbol is the offset where the {@link androidx.fragment.R.attr#fontProviderPackage}
     * attribute's value can be found in the {@link #FontFamily} array.
     *
     * @attr name androidx.fragment:fontProviderPackage
     */
    public static int FontFamily_fontProviderPackage = 4;

    /**
     * <p>This symbol is the offset where the {@link androidx.fragment.R.attr#fontProviderQuery}
     * attribute's value can be found in the {@link #FontFamily} array.
     *
     * @attr name androidx.fragment:fontProviderQuery
     */
    public static int FontFamily_fontProviderQuery = 5;

    /**
     * <p>This symbol is the offset where the
     * {@link androidx.fragment.R.attr#fontProviderSystemFontFamily} attribute's value can be found
     * in the {@link #FontFamily} array.
     *
     * @attr name androidx.fragment:fontProviderSystemFontFamily
     */
    public static int FontFamily_fontProviderSystemFontFamily = 6;

    /** Attributes that can be used with a FontFamilyFont. */
    public static int[] FontFamilyFont = {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130903541, 2130903550, 2130903551,
      2130903552, 2130904236
    };

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#font} attribute's value can be
     * found in the {@link #FontFamilyFont} array.
     *
     * @attr name android:font
     */
    public static int FontFamilyFont_android_font = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#fontStyle} attribute's value can
     * be found in the {@link #FontFamilyFont} array.
     *
     * @attr name android:fontStyle
     */
    public static int FontFamilyFont_android_fontStyle = 2;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#fontVariationSettings}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     *
     * @attr name android:fontVariationSettings
     */
    public static int FontFamilyFont_android_fontVariationSettings = 4;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#fontWeight} attribute's value
     * can be found in the {@link #FontFamilyFont} array.
     *
     * @attr name android:fontWeight
     */
    public static int FontFamilyFont_android_fontWeight = 1;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#ttcIndex} attribute's value can
     * be found in the {@link #FontFamilyFont} array.
     *
     * @attr name android:ttcIndex
     */
    public static int FontFamilyFont_android_ttcIndex = 3;

    /**
     * <p>This symbol is the offset where the {@link androidx.fragment.R.attr#font} attribute's value
     * can be found in the {@link #FontFamilyFont} array.
     *
     * @attr name androidx.fragment:font
     */
    public static int FontFamilyFont_font = 5;

    /**
     * <p>This symbol is the offset where the {@link androidx.fragment.R.attr#fontStyle} attribute's
     * value can be found in the {@link #FontFamilyFont} array.
     *
     * @attr name androidx.fragment:fontStyle
     */
    public static int FontFamilyFont_fontStyle = 6;

    /**
     * <p>This symbol is the offset where the
     * {@link androidx.fragment.R.attr#fontVariationSettings} attribute's value can be found in the
     * {@link #FontFamilyFont} array.
     *
     * @attr name androidx.fragment:fontVariationSettings
     */
    public static int FontFamilyFont_fontVariationSettings = 7;

    /**
     * <p>This symbol is the offset where the {@link androidx.fragment.R.attr#fontWeight} attribute's
     * value can be found in the {@link #FontFamilyFont} array.
     *
     * @attr name androidx.fragment:fontWeight
     */
    public static int FontFamilyFont_fontWeight = 8;

    /**
     * <p>This symbol is the offset where the {@link androidx.fragment.R.attr#ttcIndex} attribute's
     * value can be found in the {@link #FontFamilyFont} array.
     *
     * @attr name androidx.fragment:ttcIndex
     */
    public static int FontFamilyFont_ttcIndex = 9;

    /** Attributes that can be used with a Fragment. */
    public static int[] Fragment = {16842755, 16842960, 16842961};

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#id} attribute's value can be
     * found in the {@link #Fragment} array.
     *
     * @attr name android:id
     */
    public static int Fragment_android_id = 1;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#name} attribute's value can be
     * found in the {@link #Fragment} array.
     *
     * @attr name android:name
     */
    public static int Fragment_android_name = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#tag} attribute's value can be
     * found in the {@link #Fragment} array.
     *
     * @attr name android:tag
     */
    public static int Fragment_android_tag = 2;

    /** Attributes that can be used with a FragmentContainerView. */
    public static int[] FragmentContainerView = {16842755, 16842961};

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#name} attribute's value can be
     * found in the {@link #FragmentContainerView} array.
     *
     * @attr name android:name
     */
    public static int FragmentContainerView_android_name = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#tag} attribute's value can be
     * found in the {@link #FragmentContainerView} array.
     *
     * @attr name android:tag
     */
    public static int FragmentContainerView_android_tag = 1;

    /** Attributes that can be used with a GradientColor. */
    public static int[] GradientColor = {
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
      16844048, 16844049, 16844050, 16844051
    };

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#centerColor} attribute's value
     * can be found in the {@link #GradientColor} array.
     *
     * @attr name android:centerColor
     */
    public static int GradientColor_android_centerColor = 7;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#centerX} attribute's value can be
     * found in the {@link #GradientColor} array.
     *
     * @attr name android:centerX
     */
    public static int GradientColor_android_centerX = 3;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#centerY} attribute's value can be
     * found in the {@link #GradientColor} array.
     *
     * @attr name android:centerY
     */
    public static int GradientColor_android_centerY = 4;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#endColor} attribute's value can
     * be found in the {@link #GradientColor} array.
     *
     * @attr name android:endColor
     */
    public static int GradientColor_android_endColor = 1;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#endX} attribute's value can be
     * found in the {@link #GradientColor} array.
     *
     * @attr name android:endX
     */
    public static int GradientColor_android_endX = 10;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#endY} attribute's value can be
     * found in the {@link #GradientColor} array.
     *
     * @attr name android:endY
     */
    public static int GradientColor_android_endY = 11;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#gradientRadius} attribute's
     * value can be found in the {@link #GradientColor} array.
     *
     * @attr name android:gradientRadius
     */
    public static int GradientColor_android_gradientRadius = 5;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#startColor} attribute's value can
     * be found in the {@link #GradientColor} array.
     *
     * @attr name android:startColor
     */
    public static int GradientColor_android_startColor = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#startX} attribute's value can be
     * found in the {@link #GradientColor} array.
     *
     * @attr name android:startX
     */
    public static int GradientColor_android_startX = 8;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#startY} attribute's value can be
     * found in the {@link #GradientColor} array.
     *
     * @attr name android:startY
     */
    public static int GradientColor_android_startY = 9;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#tileMode} attribute's value can
     * be found in the {@link #GradientColor} array.
     *
     * @attr name android:tileMode
     */
    public static int GradientColor_android_tileMode = 6;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#type} attribute's value can be
     * found in the {@link #GradientColor} array.
     *
     * @attr name android:type
     */
    public static int GradientColor_android_type = 2;

    /** Attributes that can be used with a GradientColorItem. */
    public static int[] GradientColorItem = {16843173, 16844052};

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#color} attribute's value can be
     * found in the {@link #GradientColorItem} array.
     *
     * @attr name android:color
     */
    public static int GradientColorItem_android_color = 0;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#offset} attribute's value can be
     * found in the {@link #GradientColorItem} array.
     *
     * @attr name android:offset
     */
    public static int GradientColorItem_android_offset = 1;

    private styleable() {}
  }
}
