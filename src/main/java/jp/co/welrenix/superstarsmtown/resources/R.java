package jp.co.welrenix.superstarsmtown.resources;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int colorAccent = 0x7f030006;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ___hold___to_fix_huawei_adaptiveicon0 = 0x7f050002;

    public static final int ___hold___to_fix_huawei_adaptiveicon1 = 0x7f050003;

    public static final int app_icon = 0x7f050009;

    public static final int ic_launcher_background = 0x7f050021;

    public static final int ic_launcher_foreground = 0x7f050022;

    public static final int notification_icon_large = 0x7f05002d;

    public static final int notification_icon_small = 0x7f05002e;

    public static final int push_icon = 0x7f050033;

    public static final int push_icon2 = 0x7f050034;
  }

  public static final class id {
    private id() {}

    public static final int progressBar1 = 0x7f06004d;

    public static final int textView = 0x7f060062;
  }

  public static final class integer {
    private integer() {}

    public static final int google_play_services_version = 0x7f070000;
  }

  public static final class layout {
    private layout() {}

    public static final int loading_alert = 0x7f080003;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f090002;

    public static final int ic_launcher_background = 0x7f090003;

    public static final int ic_launcher_foreground = 0x7f090004;

    public static final int ic_launcher_round = 0x7f090005;
  }

  public static final class string {
    private string() {}

    public static final int default_web_client_id = 0x7f0b0017;

    public static final int firebase_database_url = 0x7f0b001b;

    public static final int gcm_defaultSenderId = 0x7f0b001d;

    public static final int google_api_key = 0x7f0b001e;

    public static final int google_app_id = 0x7f0b001f;

    public static final int google_crash_reporting_api_key = 0x7f0b0020;

    public static final int google_storage_bucket = 0x7f0b0021;

    public static final int project_id = 0x7f0b0029;
  }

  public static final class xml {
    private xml() {}

    public static final int network_security_config = 0x7f0e0000;
  }
}
