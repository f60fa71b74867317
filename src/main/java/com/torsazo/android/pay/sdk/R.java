package com.torsazo.android.pay.sdk;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class color {
        public static final int black=0x7f050004;
        public static final int black_tips=0x7f050008;
        public static final int black_trans=0x7f050005;
        public static final int blue=0x7f05000a;
        public static final int bluefont=0x7f05000c;
        public static final int bluetitle=0x7f05000d;
        public static final int custom_dark_gray=0x7f050000;
        public static final int goodblue=0x7f050002;
        public static final int green_ok=0x7f050009;
        public static final int help_dark=0x7f050001;
        public static final int hoariness=0x7f050006;
        public static final int lightgray=0x7f05000f;
        public static final int red=0x7f050007;
        public static final int skyblue=0x7f05000b;
        public static final int titleColor=0x7f05000e;
        public static final int white=0x7f050003;
    }
    public static final class drawable {
        public static final int black=0x7f0200a5;
        public static final int blue=0x7f0200a8;
        public static final int darkgray=0x7f0200a4;
        public static final int ic_launcher=0x7f020040;
        public static final int item_white_down=0x7f02004c;
        public static final int item_white_middle=0x7f02004d;
        public static final int item_white_up=0x7f02004e;
        public static final int red=0x7f0200a7;
        public static final int white=0x7f0200a6;
    }
    public static final class id {
        public static final int bind=0x7f0a0076;
        public static final int commodity_ids=0x7f0a0077;
        public static final int commoditytest=0x7f0a0074;
        public static final int create_order_new_person=0x7f0a008d;
        public static final int create_order_old_person=0x7f0a008f;
        public static final int et_order_new_Fund=0x7f0a008c;
        public static final int et_order_new_Fund2=0x7f0a008e;
        public static final int et_order_new_Id_Number=0x7f0a0088;
        public static final int et_order_new_Mobile=0x7f0a008a;
        public static final int et_order_new_name=0x7f0a0086;
        public static final int get_instance=0x7f0a0075;
        public static final int get_receipt=0x7f0a007b;
        public static final int pay=0x7f0a0091;
        public static final int payment=0x7f0a0090;
        public static final int payment_result=0x7f0a0092;
        public static final int purchase=0x7f0a0079;
        public static final int query_info=0x7f0a0078;
        public static final int query_info_result=0x7f0a007a;
        public static final int recover_receipt=0x7f0a007c;
        public static final int tv_order_new_Fund=0x7f0a008b;
        public static final int tv_order_new_Id_Number=0x7f0a0087;
        public static final int tv_order_new_Mobile=0x7f0a0089;
        public static final int tv_order_new_name=0x7f0a0085;
        public static final int unbind=0x7f0a007d;
    }
    public static final class layout {
        public static final int main=0x7f03001a;
        public static final int payment_manager_test=0x7f03001c;
        public static final int payment_manager_testold=0x7f03001d;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int cancelPay=0x7f060003;
        public static final int downloadAndInstall=0x7f060002;
        public static final int hello=0x7f060000;
    }
}
