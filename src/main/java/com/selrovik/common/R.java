package com.selrovik.common;

/**
 * App's public resources, such as color/id/string
 */
public final class R {

    public static final class anim {
        public static final int anim_info_gone=0x7f040006;
        public static final int anim_info_show=0x7f040007;
        public static final int anim_photo_view_alpha=0x7f040008;
    }
    public static final class array {
        public static final int anim_list_preference=0x7f0e0000;
        public static final int animvalues_list_preference=0x7f0e0001;
        public static final int debug_orion_central_server_address=0x7f0e0003;
        public static final int debug_wdphoto_server_address=0x7f0e0002;
    }
    public static final class attr {
        /**  ActiveCodeEditView attributes  */
        public static final int editBackground=0x7f0100ce;
        /**  PadFrame attributes  */
        public static final int numColumns=0x7f0100cf;
        public static final int numRows=0x7f0100d0;
        public static final int leftColumnWidthRatio=0x7f0100d1;
        /**  devices_item attributes  */
        public static final int icon_height=0x7f0100d2;
        public static final int icon_width=0x7f0100d3;
        public static final int device_name_style=0x7f0100d4;
        public static final int file_count_style=0x7f0100d5;
        /**  recycled_bitmap_image_view attributes  */
        public static final int default_drawable=0x7f0100d6;
        public static final int offline_drawable=0x7f0100d7;
    }
    public static final class color {
        public static final int device_iem_background=0x7f090049;
        public static final int device_item_line=0x7f09004a;
        public static final int device_background=0x7f09004b;
        public static final int device_text_color=0x7f09004c;
        public static final int bg_gray_color=0x7f09004d;
        public static final int bg_gray_light_color=0x7f09004e;
        public static final int bg_blue_light_color=0x7f09004f;
        public static final int sub_text_color=0x7f090050;
    }
    public static final class dimen {
        public static final int list_item_size=0x7f0d002d;
        public static final int device_type_item_size=0x7f0d002e;
        public static final int device_type_icon_size=0x7f0d002f;
        public static final int title_bar_height=0x7f0d0030;
        public static final int notification_text_size=0x7f0d0031;
        public static final int local_discovery_padding=0x7f0d0032;
        public static final int progress_bar_length=0x7f0d0033;
    }
    public static final class drawable {
        public static final int device_item_text=0x7f02006d;
        public static final int device_transparent_green=0x7f02006e;
        public static final int normal_device=0x7f0200ac;
        public static final int actived_device=0x7f020033;
        public static final int local_discovery_selector=0x7f020083;
        public static final int device_item_image=0x7f02006c;
        public static final int device_border=0x7f02006b;
        public static final int my_book_live_duo=0x7f020096;
        public static final int my_book_live=0x7f020095;
        public static final int my_net_n900_central=0x7f020097;
        public static final int press_device=0x7f0200c5;
        public static final int progress_background=0x7f0200c6;
        public static final int numberpicker_down_btn=0x7f0200ae;
        public static final int numberpicker_down_disabled=0x7f0200af;
        public static final int numberpicker_down_disabled_focused=0x7f0200b0;
        public static final int numberpicker_down_normal=0x7f0200b1;
        public static final int numberpicker_down_pressed=0x7f0200b2;
        public static final int numberpicker_down_selected=0x7f0200b3;
        public static final int numberpicker_input=0x7f0200b4;
        public static final int numberpicker_input_disabled=0x7f0200b5;
        public static final int numberpicker_input_normal=0x7f0200b6;
        public static final int numberpicker_input_pressed=0x7f0200b7;
        public static final int numberpicker_input_selected=0x7f0200b8;
        public static final int numberpicker_up_btn=0x7f0200b9;
        public static final int numberpicker_up_disabled=0x7f0200ba;
        public static final int numberpicker_up_disabled_focused=0x7f0200bb;
        public static final int numberpicker_up_normal=0x7f0200bc;
        public static final int numberpicker_up_pressed=0x7f0200bd;
        public static final int numberpicker_up_selected=0x7f0200be;
        public static final int notification_bar_prinetor_logo=0x7f0200ad;
        public static final int wd_unknown_device=0x7f020114;
        public static final int wd_tv_live_hub=0x7f020113;
        public static final int wd_my_cloud=0x7f020111;
        public static final int thumb_default=0x7f02010c;
        public static final int wd_my_cloudex4=0x7f020112;
        public static final int wd_venue=0x7f020115;
    }
    public static final class id {
        public static final int panel_progress_bar=0x7f0a0130;
        public static final int panel_connection_type=0x7f0a012f;
        public static final int slideshow_setting_second_picker=0x7f0a011d;
        public static final int slideshow_setting_label=0x7f0a011e;
        public static final int dac_1=0x7f0a0068;
        public static final int dac_2=0x7f0a0069;
        public static final int dac_3=0x7f0a006a;
        public static final int progress=0x7f0a006e;
        public static final int message=0x7f0a00e4;
        public static final int progress_title=0x7f0a006d;
        public static final int progress_percent=0x7f0a006f;
        public static final int device_type_icon_progress=0x7f0a00c7;
        public static final int choose_item=0x7f0a00c6;
        public static final int device_type_icon=0x7f0a00c8;
        public static final int device_type_label=0x7f0a00ca;
        public static final int wifi_panel=0x7f0a012e;
        public static final int deviceBadgeView=0x7f0a00c9;
        public static final int upload_file_count=0x7f0a0121;
        public static final int seperateOne=0x7f0a0122;
        public static final int upload_file_total=0x7f0a0123;
        public static final int upload_kb_count=0x7f0a0124;
        public static final int seperateTwo=0x7f0a0125;
        public static final int upload_kb_total=0x7f0a0126;
        public static final int timepicker_input=0x7f0a00dd;
        public static final int decrement=0x7f0a00de;
        public static final int increment=0x7f0a00dc;
        public static final int parent=0x7f0a00a4;
        public static final int month=0x7f0a00a6;
        public static final int day=0x7f0a00a5;
        public static final int year=0x7f0a00a7;
    }
    public static final class layout {
        public static final int gallery_devices_item=0x7f030035;
        public static final int progress_dialog=0x7f030042;
        public static final int widget_wifi_state=0x7f030054;
        public static final int widget_active_code=0x7f030053;
        public static final int upload_progress=0x7f030050;
        public static final int date_picker=0x7f03002b;
        public static final int year_picker=0x7f030055;
        public static final int number_picker=0x7f03003e;
        public static final int alert_dialog_progress=0x7f03001a;
        public static final int slideshow_second_picker=0x7f03004b;
    }
    public static final class string {
        public static final int orion_app_version_name=0x7f08003c;
        public static final int deviceTypeId=0x7f08003d;
        public static final int deviceName=0x7f08003f;
		public static final int deviceUserAuth=0x7f080041;
		public static final int deviceUserId=0x7f080040;
		public static final int orionDeviceId=0x7f08003e;
		
		public static final int Stage8_deviceName=0x7f08004b;
		public static final int Stage8_deviceUserAuth=0x7f08004d;
		public static final int Stage8_deviceUserId=0x7f08004c;
		public static final int Stage8_orionDeviceId=0x7f08004a;
		
		public static final int Stage9_deviceName=0x7f08004f;
		public static final int Stage9_deviceUserAuth=0x7f080051;
		public static final int Stage9_deviceUserId=0x7f080050;
		public static final int Stage9_orionDeviceId=0x7f08004e;
		
		public static final int Stage10_deviceName=0x7f080053;
		public static final int Stage10_deviceUserAuth=0x7f080055;
		public static final int Stage10_deviceUserId=0x7f080054;
		public static final int Stage10_orionDeviceId=0x7f080052;
		
		public static final int Stage6_deviceName=0x7f080043;
		public static final int Stage6_deviceUserAuth=0x7f080045;
		public static final int Stage6_deviceUserId=0x7f080044;
		public static final int Stage6_orionDeviceId=0x7f080042;
		
		public static final int Stage7_deviceName=0x7f080047;
		public static final int Stage7_deviceUserAuth=0x7f080049;
		public static final int Stage7_deviceUserId=0x7f080048;
		public static final int Stage7_orionDeviceId=0x7f080046;
		
		public static final int Beta_deviceName=0x7f080057;
		public static final int Beta_deviceUserAuth=0x7f080059;
		public static final int Beta_deviceUserId=0x7f080058;
		public static final int Beta_orionDeviceId=0x7f080056;
    }
    public static final class style {
        public static final int DialogWindowTitle=0x7f0700f7;
        public static final int DialogText=0x7f0700f5;
        public static final int Title=0x7f0700f6;
        public static final int ButtonSingleImageNav=0x7f0700fa;
        public static final int Theme_Dialog_Alert;
        public static final int load_dialog;

        static {
            load_dialog=0x7f0700f9;
            Theme_Dialog_Alert=0x7f0700f8;

        }
    }
    public static final class styleable {
        /**  ActiveCodeEditView attributes
         * @attr name="editBackground"
         */
        public static final int[] ActiveCodeEditView={
            0x7f0100ce
        };
        public static final int ActiveCodeEditView_editBackground=0;
        /**  PadFrame attributes
         * @attr name="numColumns"
         * @attr name="numRows"
         * @attr name="leftColumnWidthRatio"
         */
        public static final int[] PadFrame={
            0x7f0100cf, 0x7f0100d0, 0x7f0100d1
        };
        public static final int PadFrame_numColumns=0;
        public static final int PadFrame_numRows=1;
        public static final int PadFrame_leftColumnWidthRatio=2;
        /**  devices_item attributes
         * @attr name="icon_height"
         * @attr name="icon_width"
         * @attr name="device_name_style"
         * @attr name="file_count_style"
         */
        public static final int[] devices_item={
            0x7f0100d2, 0x7f0100d3, 0x7f0100d4, 0x7f0100d5
        };
        public static final int devices_item_icon_height=0;
        public static final int devices_item_icon_width=1;
        public static final int devices_item_device_name_style=2;
        public static final int devices_item_file_count_style=3;
        /**  recycled_bitmap_image_view attributes
         * @attr name="default_drawable"
         * @attr name="offline_drawable"
         */
        public static final int[] recycled_bitmap_image_view={
            0x7f0100d6, 0x7f0100d7
        };
        public static final int recycled_bitmap_image_view_default_drawable=0;
        public static final int recycled_bitmap_image_view_offline_drawable=1;
    };
}
