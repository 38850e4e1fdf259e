package com.pelreza.podcast;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
    public static int browser_unavailable = 2131296258;
    public static int webview_load_message = 2131296300;
    public static int webview_load_title = 2131296301;
    public static int webview_retry_action = 2131296302;
    public static int webview_update_action = 2131296303;
    public static int webview_update_message = 2131296304;
    public static int webview_update_title = 2131296305;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2130968582;
    public static int ic_launcher_monochrome = 2130968583;
    public static int ic_stat_podcast = 2130968584;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131492864;
    public static int update_paths = 2131492865;
  }

  public static final class color {
    private color() {}

    public static int launcher_background = 2130837512;
    public static int app_background = 2130837507;
    public static int app_accent = 2130837506;
    public static int app_muted = 2130837508;
    public static int app_text = 2130837509;
  }

  public static final class style {
    private style() {}

    public static int Theme_Podcast = 2131361802;
  }
}
