package bd.risala.mrds;

public final class R {
  private R() {}

  public static final class color {
    public static int gold = 0x7f04002c;

    public static int gold_light = 0x7f04002d;

    public static int green = 0x7f04002e;

    public static int ivory = 0x7f04002f;

    public static int navy = 0x7f040030;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground_img = 0x7f060025;

    public static int ic_ql_accounts = 0x7f060026;

    public static int ic_ql_activities = 0x7f060027;

    public static int ic_ql_admissions = 0x7f060028;

    public static int ic_ql_attendance = 0x7f060029;

    public static int ic_ql_fees = 0x7f06002a;

    public static int ic_ql_intizam = 0x7f06002b;

    public static int ic_ql_notices = 0x7f06002c;

    public static int ic_ql_tasks = 0x7f06002d;

    public static int mrds_logo = 0x7f06002e;

    private drawable() {}
  }

  public static final class id {
    public static int personal_add = 0x7f07009b;

    public static int personal_sync = 0x7f07009c;

    public static int quick_add_cancel = 0x7f07009d;

    public static int quick_add_error = 0x7f07009e;

    public static int quick_add_note = 0x7f07009f;

    public static int quick_add_save = 0x7f0700a0;

    public static int quick_add_title = 0x7f0700a1;

    private id() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0b0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_full_name = 0x7f0d0001;

    public static int app_name = 0x7f0d0002;

    public static int quick_add_title = 0x7f0d000d;

    public static int settings_title = 0x7f0d000e;

    public static int shortcut_settings = 0x7f0d000f;

    public static int w_alerts = 0x7f0d0011;

    public static int w_approvals = 0x7f0d0012;

    public static int w_attendance = 0x7f0d0013;

    public static int w_awqat = 0x7f0d0014;

    public static int w_desc = 0x7f0d0015;

    public static int w_director = 0x7f0d0016;

    public static int w_finance = 0x7f0d0017;

    public static int w_kitchen = 0x7f0d0018;

    public static int w_summary = 0x7f0d0019;

    public static int w_summary_desc = 0x7f0d001a;

    public static int w_tasks = 0x7f0d001b;

    public static int w_tasks_quick = 0x7f0d001c;

    public static int w_tasks_quick_desc = 0x7f0d001d;

    private string() {}
  }

  public static final class style {
    public static int Risala = 0x7f0e0020;

    public static int Risala_Sheet = 0x7f0e0021;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f100000;

    public static int shortcuts = 0x7f100001;

    public static int widget_alerts = 0x7f100002;

    public static int widget_approvals = 0x7f100003;

    public static int widget_attendance = 0x7f100004;

    public static int widget_awqat = 0x7f100005;

    public static int widget_director = 0x7f100006;

    public static int widget_finance = 0x7f100007;

    public static int widget_kitchen = 0x7f100008;

    public static int widget_summary = 0x7f100009;

    public static int widget_tasks = 0x7f10000a;

    public static int widget_tasks_quick = 0x7f10000b;

    private xml() {}
  }
}
