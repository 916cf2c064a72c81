package com.norletor;

public final class R {
    public static final class array {
        public static final int logo=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int bg1=0x7f020001;
        public static final int button=0x7f020002;
        public static final int first=0x7f020003;
        public static final int hsnoselect=0x7f020004;
        public static final int hsselect=0x7f020005;
        public static final int icon=0x7f020006;
        public static final int next=0x7f020007;
        public static final int noselect=0x7f020008;
        public static final int order=0x7f020009;
        public static final int previous=0x7f02000a;
        public static final int select=0x7f02000b;
        public static final int sold=0x7f02000c;
        public static final int tel=0x7f02000d;
        public static final int two=0x7f02000e;
    }
    public static final class id {
        public static final int address=0x7f070017;
        public static final int back=0x7f07000a;
        public static final int content=0x7f070002;
        public static final int ders=0x7f070009;
        public static final int icon=0x7f07000e;
        public static final int jingdu=0x7f07000b;
        public static final int lay1=0x7f070011;
        public static final int mainl=0x7f070000;
        public static final int man=0x7f070014;
        public static final int mesg=0x7f070010;
        public static final int name=0x7f070012;
        public static final int next=0x7f070006;
        public static final int ok=0x7f070019;
        public static final int orderbt=0x7f070007;
        public static final int people=0x7f070004;
        public static final int phone=0x7f070016;
        public static final int previous=0x7f070005;
        public static final int progress=0x7f07000c;
        public static final int radioGroup=0x7f070013;
        public static final int size=0x7f070018;
        public static final int tabhost=0x7f07000d;
        public static final int tel=0x7f070008;
        public static final int text=0x7f07000f;
        public static final int time=0x7f070003;
        public static final int title=0x7f070001;
        public static final int woman=0x7f070015;
    }
    public static final class layout {
        public static final int firsttablayout=0x7f030000;
        public static final int login=0x7f030001;
        public static final int main=0x7f030002;
        public static final int meunitem=0x7f030003;
        public static final int order=0x7f030004;
    }
    public static final class string {
        public static final int address=0x7f04000d;
        public static final int app_name=0x7f040001;
        public static final int back=0x7f040008;
        public static final int click=0x7f040009;
        public static final int download=0x7f040011;
        public static final int hello=0x7f040000;
        public static final int jingdu=0x7f040002;
        public static final int message=0x7f04000a;
        public static final int name=0x7f04000b;
        public static final int ok=0x7f040010;
        public static final int orderUrl=0x7f040006;
        public static final int phone=0x7f04000e;
        public static final int root=0x7f040007;
        public static final int sex=0x7f04000c;
        public static final int size=0x7f04000f;
        public static final int url=0x7f040004;
        public static final int verison=0x7f040005;
        public static final int yuming=0x7f040003;
    }
}
