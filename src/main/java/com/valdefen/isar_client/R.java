package com.valdefen.isar_client;

public final class R {

  private R() {
    // hide constructor
  }

  public static final class string {

    private string() {
      // hide constructor
    }

    public static int app_name = 2130968576;
  }

  public static final class mipmap {

    private mipmap() {
      // hide constructor
    }

    public static int app_icon       = 2130903040;
    public static int app_icon_round = 2130903041;
  }
}
