package family.mesh;

public final class R {
  private R() {
  }

  public static final class color {
    public static int familymesh_icon_background = 2131034127;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_family_mesh = 2131165212;

    public static int ic_launcher_foreground = 2131165213;

    public static int ic_launcher_monochrome = 2131165214;

    public static int widget_background = 2131165247;

    private drawable() {
    }
  }

  public static final class id {
    public static int widget_status = 2131230876;

    public static int widget_title = 2131230877;

    public static int widget_toggle = 2131230878;

    private id() {
    }
  }

  public static final class layout {
    public static int familymesh_widget = 2131361793;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131427328;

    public static int ic_launcher_round = 2131427329;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131558403;

    public static int location_channel = 2131558448;

    public static int messages_channel = 2131558522;

    public static int voice_channel = 2131558539;

    public static int widget_description = 2131558540;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_FamilyMesh = 2131623946;

    private style() {
    }
  }

  public static final class xml {
    public static int familymesh_widget_info = 2131755008;

    public static int file_paths = 2131755009;

    public static int locales_config = 2131755010;

    public static int network_security_config = 2131755011;

    private xml() {
    }
  }
}
