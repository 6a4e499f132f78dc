package com.example.heart_lib;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200a3;
        public static final int umeng_common_gradient_green=0x7f02010e;
        public static final int umeng_common_gradient_orange=0x7f02010f;
        public static final int umeng_common_gradient_red=0x7f020110;
        public static final int umeng_update_btn_check_off_focused_holo_light=0x7f020111;
        public static final int umeng_update_btn_check_off_holo_light=0x7f020112;
        public static final int umeng_update_btn_check_off_pressed_holo_light=0x7f020113;
        public static final int umeng_update_btn_check_on_focused_holo_light=0x7f020114;
        public static final int umeng_update_btn_check_on_holo_light=0x7f020115;
        public static final int umeng_update_btn_check_on_pressed_holo_light=0x7f020116;
        public static final int umeng_update_button_cancel_bg_focused=0x7f020117;
        public static final int umeng_update_button_cancel_bg_normal=0x7f020118;
        public static final int umeng_update_button_cancel_bg_selector=0x7f020119;
        public static final int umeng_update_button_cancel_bg_tap=0x7f02011a;
        public static final int umeng_update_button_check_selector=0x7f02011b;
        public static final int umeng_update_button_close_bg_selector=0x7f02011c;
        public static final int umeng_update_button_ok_bg_focused=0x7f02011d;
        public static final int umeng_update_button_ok_bg_normal=0x7f02011e;
        public static final int umeng_update_button_ok_bg_selector=0x7f02011f;
        public static final int umeng_update_button_ok_bg_tap=0x7f020120;
        public static final int umeng_update_close_bg_normal=0x7f020121;
        public static final int umeng_update_close_bg_tap=0x7f020122;
        public static final int umeng_update_dialog_bg=0x7f020123;
        public static final int umeng_update_title_bg=0x7f020124;
        public static final int umeng_update_wifi_disable=0x7f020125;
    }
    public static final class id {
        public static final int umeng_common_icon_view=0x7f0600c6;
        public static final int umeng_common_notification=0x7f0600ca;
        public static final int umeng_common_notification_controller=0x7f0600c7;
        public static final int umeng_common_progress_bar=0x7f0600cd;
        public static final int umeng_common_progress_text=0x7f0600cc;
        public static final int umeng_common_rich_notification_cancel=0x7f0600c9;
        public static final int umeng_common_rich_notification_continue=0x7f0600c8;
        public static final int umeng_common_title=0x7f0600cb;
    }
    public static final class layout {
        public static final int umeng_common_download_notification=0x7f030031;
    }
    public static final class string {
        public static final int UMAppUpdate=0x7f080020;
        public static final int UMBreak_Network=0x7f080018;
        public static final int UMDialog_InstallAPK=0x7f080024;
        public static final int UMGprsCondition=0x7f08001e;
        public static final int UMIgnore=0x7f080022;
        public static final int UMNewVersion=0x7f08001a;
        public static final int UMNotNow=0x7f080021;
        public static final int UMTargetSize=0x7f08001d;
        public static final int UMToast_IsUpdating=0x7f080023;
        public static final int UMUpdateCheck=0x7f080025;
        public static final int UMUpdateContent=0x7f08001b;
        public static final int UMUpdateNow=0x7f08001f;
        public static final int UMUpdateSize=0x7f08001c;
        public static final int UMUpdateTitle=0x7f080019;
        public static final int umeng_common_action_cancel=0x7f08000d;
        public static final int umeng_common_action_continue=0x7f08000c;
        public static final int umeng_common_action_info_exist=0x7f080009;
        public static final int umeng_common_action_pause=0x7f08000b;
        public static final int umeng_common_download_failed=0x7f080013;
        public static final int umeng_common_download_finish=0x7f080014;
        public static final int umeng_common_download_notification_prefix=0x7f08000e;
        public static final int umeng_common_icon=0x7f080017;
        public static final int umeng_common_info_interrupt=0x7f08000a;
        public static final int umeng_common_network_break_alert=0x7f080012;
        public static final int umeng_common_patch_finish=0x7f080015;
        public static final int umeng_common_pause_notification_prefix=0x7f08000f;
        public static final int umeng_common_silent_download_finish=0x7f080016;
        public static final int umeng_common_start_download_notification=0x7f080010;
        public static final int umeng_common_start_patch_notification=0x7f080011;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
}
