package Melleren.APK.JobTone;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int load=0x7f020002;
        public static final int loader_frame_1=0x7f020003;
        public static final int loader_frame_2=0x7f020004;
        public static final int loader_frame_3=0x7f020005;
        public static final int loader_frame_4=0x7f020006;
        public static final int loader_frame_5=0x7f020007;
        public static final int loader_frame_6=0x7f020008;
    }
    public static final class id {
        public static final int jobtoneView=0x7f060000;
        public static final int main_imageview=0x7f060001;
        public static final int update_progress=0x7f060002;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int load=0x7f030001;
        public static final int softupdate_progress=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
        public static final int menu_settings=0x7f040002;
        public static final int soft_update_cancel=0x7f04000a;
        public static final int soft_update_info=0x7f040006;
        public static final int soft_update_later=0x7f040008;
        public static final int soft_update_no=0x7f040004;
        public static final int soft_update_title=0x7f040005;
        public static final int soft_update_updatebtn=0x7f040007;
        public static final int soft_updating=0x7f040009;
        public static final int title_activity_main=0x7f040003;
    }
    public static final class style {
        public static final int MyTheme=0x7f050000;
        public static final int MyWebTextView=0x7f050001;
    }
}
