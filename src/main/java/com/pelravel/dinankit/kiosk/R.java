package com.pelravel.dinankit.kiosk;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034218;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165349;

    public static int ic_menu_hamburger = 2131165353;

    private drawable() {}
  }

  public static final class id {
    public static int buttonAction = 2131230823;

    public static int buttonCancel = 2131230824;

    public static int buttonCapture = 2131230825;

    public static int buttonCheckUpdate = 2131230826;

    public static int buttonOpenCameraCheckIn = 2131230827;

    public static int buttonSignIn = 2131230829;

    public static int drawerLayout = 2131230898;

    public static int inputLoginId = 2131230964;

    public static int inputPassword = 2131230965;

    public static int listPending = 2131230983;

    public static int nav_check_update = 2131231045;

    public static int nav_home = 2131231046;

    public static int nav_pending_faces = 2131231047;

    public static int nav_refresh = 2131231048;

    public static int nav_sign_out = 2131231049;

    public static int navigationView = 2131231050;

    public static int panelBottom = 2131231090;

    public static int panelHome = 2131231091;

    public static int panelPending = 2131231092;

    public static int previewView = 2131231109;

    public static int progress = 2131231110;

    public static int textCaptureHint = 2131231201;

    public static int textError = 2131231203;

    public static int textHomeRosterCount = 2131231204;

    public static int textHomeStatus = 2131231205;

    public static int textKioskTitle = 2131231206;

    public static int textMeta = 2131231207;

    public static int textName = 2131231208;

    public static int textPendingEmpty = 2131231209;

    public static int textVersion = 2131231214;

    public static int toolbar = 2131231229;

    private id() {}
  }

  public static final class layout {
    public static int activity_face_capture = 2131427356;

    public static int activity_kiosk = 2131427357;

    public static int activity_login = 2131427358;

    public static int item_kiosk_employee = 2131427377;

    private layout() {}
  }

  public static final class menu {
    public static int nav_kiosk = 2131558400;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    private mipmap() {}
  }

  public static final class string {
    public static int already_checked_in = 2131755035;

    public static int app_name = 2131755037;

    public static int attendance_complete_today = 2131755039;

    public static int auto_capture_hint = 2131755040;

    public static int camera_permission_required = 2131755054;

    public static int capture_face = 2131755055;

    public static int capture_for_checkin = 2131755056;

    public static int capture_photo = 2131755057;

    public static int check_in_face = 2131755061;

    public static int check_update = 2131755062;

    public static int checked_in = 2131755063;

    public static int checkin_for = 2131755064;

    public static int company_id = 2131755084;

    public static int confirm_checkin_message = 2131755085;

    public static int confirm_checkin_title = 2131755086;

    public static int confirm_checkout_message = 2131755087;

    public static int confirm_checkout_title = 2131755088;

    public static int confirm_not_me = 2131755089;

    public static int confirm_yes_checkin = 2131755090;

    public static int confirm_yes_checkout = 2131755091;

    public static int face_capture_hint = 2131755097;

    public static int face_look_straight = 2131755098;

    public static int face_one_person = 2131755099;

    public static int face_open_eyes = 2131755100;

    public static int face_too_small = 2131755101;

    public static int grant_camera = 2131755102;

    public static int home_checkin_hint = 2131755104;

    public static int kiosk_login_id = 2131755107;

    public static int kiosk_select_employee = 2131755108;

    public static int login_subtitle = 2131755109;

    public static int login_title = 2131755110;

    public static int looking_for_face = 2131755111;

    public static int nav_actions = 2131755212;

    public static int nav_home = 2131755213;

    public static int nav_pending_faces = 2131755214;

    public static int no_enrolled = 2131755215;

    public static int no_face_detected = 2131755216;

    public static int no_match_found = 2131755217;

    public static int no_pending = 2131755218;

    public static int open_camera_checkin = 2131755219;

    public static int password = 2131755220;

    public static int pending_faces_menu_hint = 2131755226;

    public static int refresh_roster = 2131755227;

    public static int roster_count_partial = 2131755228;

    public static int roster_count_ready = 2131755229;

    public static int roster_empty = 2131755230;

    public static int roster_templates_failed = 2131755231;

    public static int section_needs_face = 2131755236;

    public static int section_ready_checkin = 2131755237;

    public static int sign_in = 2131755240;

    public static int signing_out = 2131755241;

    public static int try_again = 2131755243;

    public static int update_available_body = 2131755244;

    public static int update_available_title = 2131755245;

    public static int update_checking = 2131755246;

    public static int update_current_version = 2131755247;

    public static int update_download = 2131755248;

    public static int update_download_failed = 2131755249;

    public static int update_downloading = 2131755250;

    public static int update_error_title = 2131755251;

    public static int update_install_permission_denied = 2131755252;

    public static int update_install_permission_message = 2131755253;

    public static int update_install_permission_title = 2131755254;

    public static int update_later = 2131755255;

    public static int update_open_settings = 2131755256;

    public static int update_release_notes = 2131755257;

    public static int update_required_body = 2131755258;

    public static int update_required_title = 2131755259;

    public static int update_up_to_date = 2131755260;

    private string() {}
  }

  public static final class style {
    public static int Theme_DinankitKiosk = 2131821095;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131951616;

    private xml() {}
  }
}
