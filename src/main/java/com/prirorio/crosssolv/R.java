package com.prirorio.crosssolv;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int disconnected=0x7f020000;
        public static final int disconnected2=0x7f020001;
        public static final int ic_delete=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int next=0x7f020004;
        public static final int next2=0x7f020005;
        public static final int nonext=0x7f020006;
    }
    public static final class id {
        public static final int Naydeno=0x7f05000e;
        public static final int button1=0x7f05000c;
        public static final int checkedTextView1=0x7f050006;
        public static final int editText1=0x7f05000d;
        public static final int image=0x7f050001;
        public static final int img=0x7f050007;
        public static final int linearLayout=0x7f05000a;
        public static final int linearLayout1=0x7f050002;
        public static final int listViewData=0x7f05000f;
        public static final int relativeLayout1=0x7f05000b;
        public static final int text1=0x7f050008;
        public static final int text2=0x7f050009;
        public static final int textView=0x7f050005;
        public static final int textView1=0x7f050003;
        public static final int textView2=0x7f050004;
        public static final int toast_layout=0x7f050000;
    }
    public static final class layout {
        public static final int custom_dialog=0x7f030000;
        public static final int list=0x7f030001;
        public static final int main=0x7f030002;
        public static final int my_list_item=0x7f030003;
    }
    public static final class string {
        public static final int admob_publisher_id=0x7f040006;
        public static final int app_name=0x7f040000;
        public static final int run_task=0x7f040001;
        public static final int task_cancelled=0x7f040004;
        public static final int task_completed=0x7f040005;
        public static final int task_starting=0x7f040003;
        public static final int task_working=0x7f040002;
    }
}
