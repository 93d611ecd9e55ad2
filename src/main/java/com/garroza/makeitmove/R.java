package com.garroza.makeitmove;

public final class R {

  private R() {}

  public static final class drawable {

    public static int chrome_add = 2131165313;

    public static int chrome_back = 2131165314;

    public static int chrome_community = 2131165315;

    public static int chrome_composition = 2131165316;

    public static int chrome_diamond = 2131165317;

    public static int chrome_effects = 2131165318;

    public static int chrome_expand = 2131165319;

    public static int chrome_export = 2131165320;

    public static int chrome_feed = 2131165321;

    public static int chrome_home = 2131165322;

    public static int chrome_import = 2131165323;

    public static int chrome_menu = 2131165324;

    public static int chrome_more = 2131165325;

    public static int chrome_next = 2131165326;

    public static int chrome_pause = 2131165327;

    public static int chrome_pen = 2131165328;

    public static int chrome_play = 2131165329;

    public static int chrome_plugins = 2131165330;

    public static int chrome_previous = 2131165331;

    public static int chrome_redo = 2131165332;

    public static int chrome_repeat = 2131165333;

    public static int chrome_settings = 2131165334;

    public static int chrome_shapes = 2131165335;

    public static int chrome_undo = 2131165336;

    public static int ic_launcher = 2131165352;

    private drawable() {}
  }

  public static final class string {

    public static int app_name = 2131623964;

    private string() {}
  }

  public static final class style {

    public static int AppTheme = 2131689483;

    public static int PreferenceAccent_Blue = 2131689797;

    private style() {}
  }

  public static final class xml {

    public static int data_extraction_rules = 2131820544;

    private xml() {}
  }
}
