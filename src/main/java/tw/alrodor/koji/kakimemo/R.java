package tw.alrodor.koji.kakimemo;

public final class R {
    public static final class anim {
        public static final int ad_push_up_in=0x7f040000;
        public static final int ad_push_up_out=0x7f040001;
        public static final int push_down_in=0x7f040002;
        public static final int push_down_out=0x7f040003;
        public static final int push_up_in=0x7f040004;
        public static final int push_up_out=0x7f040005;
    }
    public static final class array {
        public static final int direction_list_entries=0x7f060002;
        public static final int direction_list_entryvalues=0x7f060003;
        public static final int list_entries=0x7f060000;
        public static final int list_entryvalues=0x7f060001;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int keywords=0x7f010003;
        public static final int primaryTextColor=0x7f010001;
        public static final int refreshInterval=0x7f010004;
        public static final int secondaryTextColor=0x7f010002;
    }
    public static final class color {
        public static final int new_color=0x7f070000;
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int about_b1=0x7f020001;
        public static final int about_b2=0x7f020002;
        public static final int back=0x7f020003;
        public static final int back_b1=0x7f020004;
        public static final int back_b2=0x7f020005;
        public static final int backspace=0x7f020006;
        public static final int backspace_b1=0x7f020007;
        public static final int backspace_b2=0x7f020008;
        public static final int baseline=0x7f020009;
        public static final int bg=0x7f02000a;
        public static final int bottom=0x7f02000b;
        public static final int boundline=0x7f02000c;
        public static final int close=0x7f02000d;
        public static final int close_b1=0x7f02000e;
        public static final int close_b2=0x7f02000f;
        public static final int color=0x7f020010;
        public static final int color_b1=0x7f020011;
        public static final int color_b2=0x7f020012;
        public static final int delete=0x7f020013;
        public static final int delete_b1=0x7f020014;
        public static final int delete_b2=0x7f020015;
        public static final int email=0x7f020016;
        public static final int email_b1=0x7f020017;
        public static final int email_b2=0x7f020018;
        public static final int enter=0x7f020019;
        public static final int enter_b1=0x7f02001a;
        public static final int enter_b2=0x7f02001b;
        public static final int icon=0x7f02001c;
        public static final int l_line01=0x7f02001d;
        public static final int l_line02=0x7f02001e;
        public static final int l_line03=0x7f02001f;
        public static final int leave=0x7f020020;
        public static final int leave_b1=0x7f020021;
        public static final int leave_b2=0x7f020022;
        public static final int left=0x7f020023;
        public static final int left_b1=0x7f020024;
        public static final int left_b2=0x7f020025;
        public static final int line01=0x7f020026;
        public static final int line02=0x7f020027;
        public static final int line03=0x7f020028;
        public static final int list_frame=0x7f020029;
        public static final int list_frame_b1=0x7f02002a;
        public static final int list_frame_b2=0x7f02002b;
        public static final int list_selector=0x7f02002c;
        public static final int loading=0x7f02002d;
        public static final int new_b=0x7f02002e;
        public static final int new_b1=0x7f02002f;
        public static final int new_b2=0x7f020030;
        public static final int new_note=0x7f020031;
        public static final int open_kami=0x7f020032;
        public static final int open_kami_b1=0x7f020033;
        public static final int open_kami_b2=0x7f020034;
        public static final int opening=0x7f020035;
        public static final int paste=0x7f020036;
        public static final int paste_b1=0x7f020037;
        public static final int paste_b2=0x7f020038;
        public static final int pic=0x7f020039;
        public static final int pic_b1=0x7f02003a;
        public static final int pic_b2=0x7f02003b;
        public static final int redo=0x7f02003c;
        public static final int redo_b1=0x7f02003d;
        public static final int redo_b2=0x7f02003e;
        public static final int right=0x7f02003f;
        public static final int right_b1=0x7f020040;
        public static final int right_b2=0x7f020041;
        public static final int save=0x7f020042;
        public static final int save_b1=0x7f020043;
        public static final int save_b2=0x7f020044;
        public static final int tr=0x7f020045;
        public static final int undo=0x7f020046;
        public static final int undo_b1=0x7f020047;
        public static final int undo_b2=0x7f020048;
        public static final int w0=0x7f020049;
        public static final int w1=0x7f02004a;
        public static final int w2=0x7f02004b;
        public static final int w3=0x7f02004c;
        public static final int w4=0x7f02004d;
        public static final int w5=0x7f02004e;
        public static final int w6=0x7f02004f;
        public static final int w7=0x7f020050;
        public static final int w8=0x7f020051;
        public static final int w9=0x7f020052;
        public static final int wdot=0x7f020053;
        public static final int widget_bg=0x7f020054;
        public static final int widget_bg_l=0x7f020055;
        public static final int widget_fg=0x7f020056;
        public static final int widget_fg_l=0x7f020057;
        public static final int widget_next=0x7f020058;
        public static final int widget_next_b1=0x7f020059;
        public static final int widget_next_b1_l=0x7f02005a;
        public static final int widget_next_b2=0x7f02005b;
        public static final int widget_next_b2_l=0x7f02005c;
        public static final int widget_next_l=0x7f02005d;
        public static final int widget_prev=0x7f02005e;
        public static final int widget_prev_b1=0x7f02005f;
        public static final int widget_prev_b1_l=0x7f020060;
        public static final int widget_prev_b2=0x7f020061;
        public static final int widget_prev_b2_l=0x7f020062;
        public static final int widget_prev_l=0x7f020063;
    }
    public static final class id {
        public static final int aboutButton=0x7f090007;
        public static final int backButton=0x7f090010;
        public static final int backspaceButton=0x7f09001b;
        public static final int closeButton=0x7f09001d;
        public static final int colorButton=0x7f090018;
        public static final int datePicker=0x7f090002;
        public static final int dd0=0x7f090027;
        public static final int dd1=0x7f090028;
        public static final int delete=0x7f09002a;
        public static final int enterButton=0x7f09001c;
        public static final int exportPNGButton=0x7f090012;
        public static final int frame=0x7f09000c;
        public static final int frame_event=0x7f09000b;
        public static final int galleryButton=0x7f090013;
        public static final int kami=0x7f09000d;
        public static final int kuadview=0x7f090008;
        public static final int layout_root=0x7f090000;
        public static final int leaveButton=0x7f090006;
        public static final int leftButton=0x7f090015;
        public static final int memo_scroll=0x7f090009;
        public static final int mm0=0x7f090024;
        public static final int mm1=0x7f090025;
        public static final int mmdot=0x7f090026;
        public static final int newButton=0x7f090005;
        public static final int next=0x7f09002c;
        public static final int note=0x7f09000a;
        public static final int noteList=0x7f090004;
        public static final int openButton=0x7f090014;
        public static final int pasteButton=0x7f09000e;
        public static final int pickerEnable=0x7f090001;
        public static final int prev=0x7f09002b;
        public static final int redoButton=0x7f09001a;
        public static final int rightButton=0x7f090016;
        public static final int saveButton=0x7f090011;
        public static final int saveDate=0x7f09001e;
        public static final int timePicker=0x7f090003;
        public static final int title=0x7f090029;
        public static final int tool_bar_close_mode=0x7f09000f;
        public static final int tool_bar_open_mode=0x7f090017;
        public static final int undoButton=0x7f090019;
        public static final int yy0=0x7f09001f;
        public static final int yy1=0x7f090020;
        public static final int yy2=0x7f090021;
        public static final int yy3=0x7f090022;
        public static final int yydot=0x7f090023;
    }
    public static final class layout {
        public static final int datetime_picker=0x7f030000;
        public static final int list=0x7f030001;
        public static final int main=0x7f030002;
        public static final int note=0x7f030003;
        public static final int widget=0x7f030004;
    }
    public static final class string {
        public static final int about_text=0x7f080013;
        public static final int app_name=0x7f080002;
        public static final int choose_email=0x7f08000a;
        public static final int del_alert=0x7f08000d;
        public static final int del_ask=0x7f08000e;
        public static final int del_fail=0x7f080012;
        public static final int del_no=0x7f080010;
        public static final int del_success=0x7f080011;
        public static final int del_yes=0x7f08000f;
        public static final int dialog_confirm_exit_save_cancel=0x7f080019;
        public static final int dialog_confirm_exit_save_message=0x7f080016;
        public static final int dialog_confirm_exit_save_no=0x7f080018;
        public static final int dialog_confirm_exit_save_title=0x7f080015;
        public static final int dialog_confirm_exit_save_yes=0x7f080017;
        public static final int dialog_pick_color=0x7f080024;
        public static final int direction_dialogtitle=0x7f08002d;
        public static final int direction_summary=0x7f08002c;
        public static final int direction_title=0x7f08002b;
        public static final int error=0x7f080007;
        public static final int export_done=0x7f080004;
        public static final int exporting=0x7f080003;
        public static final int format_dialogtitle=0x7f080028;
        public static final int format_title=0x7f080026;
        public static final int getPicFilePathError=0x7f080023;
        public static final int last_line=0x7f08000c;
        public static final int list_summary=0x7f080027;
        public static final int new_note=0x7f080014;
        public static final int new_root_path=0x7f080001;
        public static final int ok=0x7f08000b;
        public static final int oom=0x7f080022;
        public static final int preference_list_title=0x7f08001f;
        public static final int preference_paste_enable_summary=0x7f08001c;
        public static final int preference_paste_enable_title=0x7f08001b;
        public static final int preference_paste_latency_dialog=0x7f08001e;
        public static final int preference_paste_latency_title=0x7f08001d;
        public static final int preference_paste_title=0x7f08001a;
        public static final int preference_save_title=0x7f080029;
        public static final int preference_show_date_enable_summary=0x7f080021;
        public static final int preference_show_date_enable_title=0x7f080020;
        public static final int preference_write_direction=0x7f08002a;
        public static final int restore_error=0x7f080009;
        public static final int root_path=0x7f080000;
        public static final int save_done=0x7f080006;
        public static final int save_error=0x7f080008;
        public static final int saving=0x7f080005;
        public static final int widget_title=0x7f080025;
    }
    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004
        };
        public static final int com_admob_android_ads_AdView_backgroundColor=0;
        public static final int com_admob_android_ads_AdView_keywords=3;
        public static final int com_admob_android_ads_AdView_primaryTextColor=1;
        public static final int com_admob_android_ads_AdView_refreshInterval=4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor=2;
    }
    public static final class xml {
        public static final int kakimemo_widget=0x7f050000;
        public static final int preferences=0x7f050001;
    }
}
