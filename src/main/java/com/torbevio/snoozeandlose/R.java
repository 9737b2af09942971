package com.torbevio.snoozeandlose;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099698;

    public static int colorPrimaryDark = 2131099699;

    public static int iconBackground = 2131099766;

    public static int splashscreen_background = 2131100438;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230971;

    public static int node_modules_exporouter_assets_arrow_down = 2131231118;

    public static int node_modules_exporouter_assets_error = 2131231119;

    public static int node_modules_exporouter_assets_file = 2131231120;

    public static int node_modules_exporouter_assets_forward = 2131231121;

    public static int node_modules_exporouter_assets_pkg = 2131231122;

    public static int node_modules_exporouter_assets_sitemap = 2131231123;

    public static int node_modules_exporouter_assets_unmatched = 2131231124;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231125;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231126;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231127;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231128;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231129;

    public static int rn_edit_text_material = 2131231147;

    public static int splashscreen_logo = 2131231149;
  }
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427398;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;
  }
  public static final class raw {
    private raw() {}

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820544;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820545;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820546;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820547;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820548;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820549;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820550;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820551;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820552;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820553;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820554;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820555;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820556;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820557;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820558;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820559;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820560;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820561;

    public static int _node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820562;

    public static int _node_modules_expogooglefonts_figtree_400regular_figtree_400regular = 2131820563;

    public static int _node_modules_expogooglefonts_figtree_500medium_figtree_500medium = 2131820564;

    public static int _node_modules_expogooglefonts_figtree_600semibold_figtree_600semibold = 2131820565;

    public static int _node_modules_expogooglefonts_figtree_700bold_figtree_700bold = 2131820566;

    public static int _node_modules_expogooglefonts_figtree_800extrabold_figtree_800extrabold = 2131820567;

    public static int _node_modules_expogooglefonts_martianmono_300light_martianmono_300light = 2131820568;

    public static int _node_modules_expogooglefonts_martianmono_500medium_martianmono_500medium = 2131820569;

    public static int alarm = 2131820570;

    public static int assets_sounds_alarm = 2131820571;

    public static int assets_sounds_bells = 2131820572;

    public static int assets_sounds_dawn = 2131820573;

    public static int assets_sounds_pulse = 2131820574;

    public static int assets_sounds_rise = 2131820575;

    public static int bells = 2131820576;

    public static int dawn = 2131820577;

    public static int keep = 2131820578;

    public static int pulse = 2131820579;

    public static int rise = 2131820580;
  }
  public static final class string {
    private string() {}

    public static int app_name = 2131886109;

    public static int expo_runtime_version = 2131886252;

    public static int expo_splash_screen_resize_mode = 2131886253;

    public static int expo_splash_screen_status_bar_translucent = 2131886254;

    public static int react_native_dev_server_ip = 2131886391;
  }
  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;

    public static int Theme_App_SplashScreen = 2131952194;
  }
}
