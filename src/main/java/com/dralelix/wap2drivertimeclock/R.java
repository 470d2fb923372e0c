package com.dralelix.wap2drivertimeclock;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int icon_gps=0x7f020001;
        public static final int icon_photo=0x7f020002;
        public static final int refresh=0x7f020003;
        public static final int refresh_button=0x7f020004;
        public static final int refresh_focused=0x7f020005;
        public static final int refresh_pressed=0x7f020006;
        public static final int settings=0x7f020007;
        public static final int settings_button=0x7f020008;
        public static final int settings_focused=0x7f020009;
        public static final int settings_pressed=0x7f02000a;
    }
    public static final class id {
        public static final int ScrollView01=0x7f05000c;
        public static final int buttonEndBreak=0x7f05000a;
        public static final int buttonPunchIn=0x7f050006;
        public static final int buttonPunchOut=0x7f050007;
        public static final int buttonRefresh=0x7f050002;
        public static final int buttonSaveSettings=0x7f050021;
        public static final int buttonSettings=0x7f050003;
        public static final int buttonStartBreak=0x7f050009;
        public static final int checkBoxSound1=0x7f050012;
        public static final int editTextDriverId=0x7f05000f;
        public static final int linearLayout1=0x7f050000;
        public static final int linearLayout2=0x7f050004;
        public static final int linearLayout3=0x7f050005;
        public static final int linearLayout4=0x7f050008;
        public static final int radioDistance0=0x7f050018;
        public static final int radioDistance1=0x7f050019;
        public static final int radioDistance2=0x7f05001a;
        public static final int radioGroupDistance=0x7f050017;
        public static final int radioGroupTime=0x7f05001d;
        public static final int radioTime0=0x7f05001e;
        public static final int radioTime1=0x7f05001f;
        public static final int radioTime2=0x7f050020;
        public static final int textSoundId=0x7f050011;
        public static final int textView1=0x7f050001;
        public static final int textView2=0x7f05000b;
        public static final int textViewDistanceInfo=0x7f050016;
        public static final int textViewDistanceTitle=0x7f050015;
        public static final int textViewDriverId=0x7f05000e;
        public static final int textViewGPSTitle=0x7f050014;
        public static final int textViewHistory=0x7f05000d;
        public static final int textViewSpace1=0x7f050010;
        public static final int textViewSpace2=0x7f050013;
        public static final int textViewTimeInfo=0x7f05001c;
        public static final int textViewTimeTitle=0x7f05001b;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int settings=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int main_txt_01=0x7f040001;
        public static final int main_txt_02=0x7f040002;
        public static final int main_txt_03=0x7f040003;
        public static final int main_txt_04=0x7f040004;
        public static final int main_txt_05=0x7f040005;
        public static final int main_txt_06=0x7f040006;
        public static final int settings_radio1_01=0x7f040010;
        public static final int settings_radio1_02=0x7f040011;
        public static final int settings_radio1_03=0x7f040012;
        public static final int settings_radio2_01=0x7f040013;
        public static final int settings_radio2_02=0x7f040014;
        public static final int settings_radio2_03=0x7f040015;
        public static final int settings_txt_01=0x7f040007;
        public static final int settings_txt_02=0x7f040008;
        public static final int settings_txt_03=0x7f040009;
        public static final int settings_txt_04=0x7f04000a;
        public static final int settings_txt_05=0x7f04000b;
        public static final int settings_txt_06=0x7f04000c;
        public static final int settings_txt_07=0x7f04000d;
        public static final int settings_txt_08=0x7f04000e;
        public static final int settings_txt_09=0x7f04000f;
        public static final int settings_txt_btn_01=0x7f040016;
        public static final int settings_txt_btn_02=0x7f040017;
    }
}
