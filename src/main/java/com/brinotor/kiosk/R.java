package com.brinotor.kiosk;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int reconnect_overlay = 2131230841;

    public static int reconnect_retry_now = 2131230842;

    public static int reconnect_subtext = 2131230843;

    public static int reconnect_title = 2131230844;

    public static int web = 2131230908;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558430;

    public static int app_type = 2131558431;

    public static int dashboard_url = 2131558457;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131755008;
  }
}
