package cm.sgfs.game.ld;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040003;
        public static final int font_but=0x7f040001;
        public static final int font_system=0x7f040000;
        public static final int game_color_1=0x7f040007;
        public static final int game_color_10=0x7f040010;
        public static final int game_color_11=0x7f040011;
        public static final int game_color_12=0x7f040012;
        public static final int game_color_13=0x7f040013;
        public static final int game_color_14=0x7f040014;
        public static final int game_color_2=0x7f040008;
        public static final int game_color_3=0x7f040009;
        public static final int game_color_4=0x7f04000a;
        public static final int game_color_5=0x7f04000b;
        public static final int game_color_6=0x7f04000c;
        public static final int game_color_7=0x7f04000d;
        public static final int game_color_8=0x7f04000e;
        public static final int game_color_9=0x7f04000f;
        public static final int muic_item_back=0x7f040002;
        public static final int orYe=0x7f040006;
        public static final int transparent=0x7f040005;
        public static final int white=0x7f040004;
    }
    public static final class dimen {
        public static final int font_system=0x7f050000;
    }
    public static final class drawable {
        public static final int blb2u=0x7f020000;
        public static final int but_back=0x7f020001;
        public static final int concorner_bottom=0x7f020002;
        public static final int concorner_top=0x7f020003;
        public static final int conrners_bg=0x7f020004;
        public static final int dailog_bg=0x7f020005;
        public static final int game_background=0x7f020006;
        public static final int guan=0x7f020007;
        public static final int kai=0x7f020008;
        public static final int logo=0x7f020009;
        public static final int logo_top=0x7f02000a;
        public static final int ltbg=0x7f02000b;
        public static final int pay_buton=0x7f02000c;
        public static final int pay_edit=0x7f02000d;
        public static final int progess_scr=0x7f02000e;
        public static final int progress_background=0x7f02000f;
        public static final int progress_darawable_style=0x7f020010;
        public static final int radio_style=0x7f020011;
        public static final int radio_switch_no=0x7f020012;
        public static final int radio_switch_yes=0x7f020013;
        public static final int rtbg=0x7f020014;
        public static final int seekbar_style=0x7f020015;
        public static final int selector=0x7f020016;
        public static final int server_item_new=0x7f020017;
        public static final int server_list_item=0x7f020018;
        public static final int server_list_item_onclick=0x7f020019;
        public static final int server_list_item_unavailable=0x7f02001a;
        public static final int server_title=0x7f02001b;
        public static final int server_title_background=0x7f02001c;
        public static final int titlebg=0x7f02001d;
        public static final int winbg=0x7f02001e;
    }
    public static final class id {
        public static final int auto_music_but=0x7f090017;
        public static final int back=0x7f09000b;
        public static final int back_music=0x7f090015;
        public static final int but_txet_but=0x7f090006;
        public static final int buttonCharge=0x7f090009;
        public static final int content_module=0x7f090003;
        public static final int deng_lu=0x7f09000d;
        public static final int dialog_but_no=0x7f090005;
        public static final int dialog_but_yes=0x7f090007;
        public static final int dialog_content=0x7f090004;
        public static final int dialog_title=0x7f090002;
        public static final int downloadSize=0x7f09002c;
        public static final int download_tip=0x7f09002d;
        public static final int editTextAmount=0x7f090008;
        public static final int exit_game=0x7f090010;
        public static final int gameLoginBtn=0x7f090013;
        public static final int intoServer=0x7f090024;
        public static final int item_top_title=0x7f09000a;
        public static final int loading_text=0x7f090012;
        public static final int menu_settings=0x7f09002e;
        public static final int pay_ccy_text=0x7f09001d;
        public static final int pay_edit_text=0x7f09001c;
        public static final int pay_yes=0x7f09001e;
        public static final int progressBar1=0x7f090011;
        public static final int progress_background=0x7f09002a;
        public static final int progress_image=0x7f09002b;
        public static final int radio_1=0x7f090018;
        public static final int radio_2=0x7f090019;
        public static final int radio_3=0x7f09001a;
        public static final int radio_4=0x7f09001b;
        public static final int radio_button=0x7f09001f;
        public static final int radio_text=0x7f090020;
        public static final int relativeLayout=0x7f090000;
        public static final int resourcesCount=0x7f090029;
        public static final int seekBar1=0x7f090016;
        public static final int server_item_new=0x7f090025;
        public static final int server_list=0x7f090023;
        public static final int shua_xin=0x7f09000c;
        public static final int start_game=0x7f090026;
        public static final int switch_login=0x7f090022;
        public static final int textView=0x7f090014;
        public static final int tui_chu=0x7f09000f;
        public static final int update_logs=0x7f090028;
        public static final int user_center=0x7f090021;
        public static final int version_text=0x7f090027;
        public static final int webView=0x7f090001;
        public static final int yin_yue=0x7f09000e;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int dialog_top=0x7f030001;
        public static final int dialog_warn=0x7f030002;
        public static final int game_pay=0x7f030003;
        public static final int item_bottom=0x7f030004;
        public static final int item_top=0x7f030005;
        public static final int items=0x7f030006;
        public static final int loading_item=0x7f030007;
        public static final int login=0x7f030008;
        public static final int logo_top=0x7f030009;
        public static final int msg_push=0x7f03000a;
        public static final int music_item=0x7f03000b;
        public static final int pay_item=0x7f03000c;
        public static final int pay_item_radio=0x7f03000d;
        public static final int server_items=0x7f03000e;
        public static final int server_list=0x7f03000f;
        public static final int server_list_item=0x7f030010;
        public static final int splashscreen=0x7f030011;
        public static final int update_aum=0x7f030012;
        public static final int update_load=0x7f030013;
    }
    public static final class menu {
        public static final int activity_main=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int back_music=0x7f06000a;
        public static final int battl_music=0x7f06000b;
        public static final int deng_lu=0x7f060004;
        public static final int download_tip_1=0x7f06001b;
        public static final int download_tip_10=0x7f060024;
        public static final int download_tip_2=0x7f06001c;
        public static final int download_tip_3=0x7f06001d;
        public static final int download_tip_4=0x7f06001e;
        public static final int download_tip_5=0x7f06001f;
        public static final int download_tip_6=0x7f060020;
        public static final int download_tip_7=0x7f060021;
        public static final int download_tip_8=0x7f060022;
        public static final int download_tip_9=0x7f060023;
        public static final int exit_game=0x7f060013;
        public static final int fan_hui=0x7f060006;
        public static final int hello_world=0x7f060001;
        public static final int loading=0x7f06001a;
        public static final int menu_settings=0x7f060002;
        public static final int message_push=0x7f060010;
        public static final int music_title=0x7f060008;
        public static final int no=0x7f06000d;
        public static final int pay_amount=0x7f060019;
        public static final int pay_edit_pit=0x7f060017;
        public static final int pay_switch_amount=0x7f060018;
        public static final int pay_title=0x7f060015;
        public static final int pay_yes_str=0x7f060016;
        public static final int save_auto_music=0x7f06000e;
        public static final int shua_xin=0x7f060007;
        public static final int start_game=0x7f060014;
        public static final int ststem=0x7f06000f;
        public static final int switch_login=0x7f060011;
        public static final int title_activity_main=0x7f060003;
        public static final int tui_chu=0x7f060005;
        public static final int user_center=0x7f060012;
        public static final int yes=0x7f06000c;
        public static final int yin_yue=0x7f060009;
    }
    public static final class style {
        public static final int AppTheme=0x7f070001;
        public static final int fill_fill=0x7f070003;
        public static final int fill_wrap=0x7f070004;
        public static final int horizontal_weight=0x7f07000d;
        public static final int keycode_back=0x7f070005;
        public static final int keycode_back_button=0x7f070008;
        public static final int keycode_login_but=0x7f070007;
        public static final int keycode_music_button=0x7f070009;
        public static final int keycode_server_list=0x7f070006;
        public static final int liner_text=0x7f07000e;
        public static final int loading_text=0x7f07000b;
        public static final int music_test=0x7f07000a;
        public static final int myDialogTheme=0x7f070000;
        public static final int pay_radio_button=0x7f07000c;
        public static final int wrap_wrap=0x7f070002;
    }
}
