package com.ralvora.filebridge;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int ic_launcher_background = 0x7f050060;

    public static int purple_200 = 0x7f0502f9;

    public static int purple_500 = 0x7f0502fa;

    public static int purple_700 = 0x7f0502fb;

    public static int teal_200 = 0x7f050308;

    public static int teal_700 = 0x7f050309;

    public static int white = 0x7f05030c;

    private color() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    public static int main_activity_title = 0x7f0f0047;

    private string() {}
  }

  public static final class style {
    public static int Theme_eum_app = 0x7f100274;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;

    private xml() {}
  }
}
