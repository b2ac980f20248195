package com.example.barcodelibrary;

public final class R {
    public static final class color {
        public static final int bg_color=0x7f080003;
        public static final int contents_text=0x7f080004;
        public static final int corner=0x7f08001e;
        public static final int encode_view=0x7f080005;
        public static final int grgray=0x7f08001d;
        public static final int header=0x7f08001c;
        public static final int help_button_view=0x7f080006;
        public static final int help_view=0x7f080007;
        public static final int main_color=0x7f080020;
        public static final int orange=0x7f08001f;
        public static final int possible_result_points=0x7f080008;
        public static final int result_image_border=0x7f080009;
        public static final int result_minor_text=0x7f08000a;
        public static final int result_points=0x7f08000b;
        public static final int result_text=0x7f08000c;
        public static final int result_view=0x7f08000d;
        public static final int sbc_header_text=0x7f08000e;
        public static final int sbc_header_view=0x7f08000f;
        public static final int sbc_layout_view=0x7f080011;
        public static final int sbc_list_item=0x7f080010;
        public static final int sbc_page_number_text=0x7f080012;
        public static final int sbc_snippet_text=0x7f080013;
        public static final int share_text=0x7f080014;
        public static final int share_view=0x7f080015;
        public static final int status_text=0x7f080017;
        public static final int status_view=0x7f080016;
        public static final int transparent=0x7f080018;
        public static final int viewfinder_frame=0x7f080019;
        public static final int viewfinder_laser=0x7f08001a;
        public static final int viewfinder_mask=0x7f08001b;
    }
    public static final class drawable {
        public static final int back=0x7f02006c;
        public static final int ic_launcher=0x7f02008b;
        public static final int navbar=0x7f0200a6;
    }
    public static final class id {
        public static final int auto_focus=0x7f06001a;
        public static final int back=0x7f060049;
        public static final int btn_cancel_scan=0x7f0600ed;
        public static final int decode=0x7f06001b;
        public static final int decode_failed=0x7f06001c;
        public static final int decode_succeeded=0x7f06001d;
        public static final int encode_failed=0x7f06001e;
        public static final int encode_succeeded=0x7f06001f;
        public static final int launch_product_query=0x7f060020;
        public static final int login_top_layout=0x7f06005e;
        public static final int preview_view=0x7f0600eb;
        public static final int quit=0x7f060021;
        public static final int restart_preview=0x7f060022;
        public static final int return_scan_result=0x7f060023;
        public static final int search_book_contents_failed=0x7f060024;
        public static final int search_book_contents_succeeded=0x7f060025;
        public static final int viewfinder_view=0x7f0600ec;
    }
    public static final class layout {
        public static final int camera=0x7f03002c;
    }
    public static final class raw {
        public static final int beep=0x7f050000;
        public static final int realm_properties=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f0b000d;
        public static final int hello_world=0x7f0b000e;
        public static final int scan_text=0x7f0b000f;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0c0083;
        public static final int AppTheme=0x7f0c0084;
    }
}
