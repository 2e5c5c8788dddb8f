package com.pelnevan.M7.M8General;

/** Auto-generated file stores resource IDs. **/
public final class R {
    public static final class attr {}
    public static final class drawable {
        public static final int edit_icon=0x7f020000;
        public static final int m8=0x7f020001;
        public static final int tonavi=0x7f020002;
        public static final int tonavi_normal=0x7f020003;
        public static final int tonavi_pressed=0x7f020004;
        public static final int topreview=0x7f020005;
        public static final int topreview_normal=0x7f020006;
        public static final int topreview_pressed=0x7f020007;
        public static final int vp_next=0x7f020008;
        public static final int vp_next_normal=0x7f020009;
        public static final int vp_next_pressed=0x7f02000a;
        public static final int vp_pause=0x7f02000b;
        public static final int vp_pause_normal=0x7f02000c;
        public static final int vp_pause_pressed=0x7f02000d;
        public static final int vp_play=0x7f02000e;
        public static final int vp_play_normal=0x7f02000f;
        public static final int vp_play_pressed=0x7f020010;
        public static final int vp_previous=0x7f020011;
        public static final int vp_previous_normal=0x7f020012;
        public static final int vp_previous_pressed=0x7f020013;
        public static final int vp_stop=0x7f020014;
        public static final int vp_stop_normal=0x7f020015;
        public static final int vp_stop_pressed=0x7f020016;
    }
    public static final class id {
        public static final int ImageView01=0x7f050002;
        public static final int input_edit=0x7f050009;
        public static final int papago_pane=0x7f050007;
        public static final int papago_panesample=0x7f050008;
        public static final int password_edit=0x7f050006;
        public static final int password_view=0x7f050005;
        public static final int ppgbutton_pane=0x7f05000a;
        public static final int screen=0x7f050000;
        public static final int text_entry_button=0x7f050001;
        public static final int tonavi_btn=0x7f05000c;
        public static final int topreview_btn=0x7f05000b;
        public static final int username_edit=0x7f050003;
        public static final int username_view=0x7f050004;
        public static final int video_pane=0x7f05000d;
        public static final int vpbtn_back=0x7f050011;
        public static final int vpbtn_next=0x7f050010;
        public static final int vpbtn_pause=0x7f050012;
        public static final int vpbtn_play=0x7f050013;
        public static final int vpbtn_previous=0x7f05000f;
        public static final int vpbutton_pane=0x7f05000e;
    }
    public static final class layout {
        public static final int alert_dialog=0x7f030000;
        public static final int alert_dialog_ime_text=0x7f030001;
        public static final int alert_dialog_text_entry=0x7f030002;
        public static final int main=0x7f030003;
    }
    public static final class string {
        public static final int activity_alert_dialog=0x7f040001;
        public static final int alert_dialog_OverDueContext=0x7f040013;
        public static final int alert_dialog_OverDueTilte=0x7f040012;
        public static final int alert_dialog_cancel=0x7f040006;
        public static final int alert_dialog_gpssetting=0x7f04000a;
        public static final int alert_dialog_ime_text=0x7f040007;
        public static final int alert_dialog_nativemsg001=0x7f04000e;
        public static final int alert_dialog_nativemsg002=0x7f04000f;
        public static final int alert_dialog_nonsupportdev1=0x7f04000c;
        public static final int alert_dialog_nonsupportdev2=0x7f04000d;
        public static final int alert_dialog_nonsupportdev3=0x7f040014;
        public static final int alert_dialog_nonsupportproduct=0x7f040010;
        public static final int alert_dialog_nosdcard=0x7f040009;
        public static final int alert_dialog_ok=0x7f040005;
        public static final int alert_dialog_password=0x7f040004;
        public static final int alert_dialog_startrecordMessage=0x7f040015;
        public static final int alert_dialog_streetviewMessage=0x7f040011;
        public static final int alert_dialog_text_entry=0x7f040002;
        public static final int alert_dialog_tmcdlfailed=0x7f04000b;
        public static final int alert_dialog_username=0x7f040003;
        public static final int alert_dialog_usertitle=0x7f040008;
        public static final int app_name=0x7f040000;
    }
}
