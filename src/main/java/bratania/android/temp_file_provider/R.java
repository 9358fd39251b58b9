package bratania.android.temp_file_provider;

public final class R {
    public static final class styleable {
        public static final int Res_f869b0ab_Font_res_f869b0ab__display_name = 0;
        public static final int Res_f869b0ab_Font_res_f869b0ab__dx = 1;
        public static final int Res_f869b0ab_Font_res_f869b0ab__dy = 2;
        public static final int Res_f869b0ab_Font_res_f869b0ab__font__style = 3;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_bottom = 4;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_left = 5;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_right = 6;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_top = 7;
        public static final int Res_f869b0ab_Font_res_f869b0ab__uri = 8;
        public static final int[] Res_f869b0ab_Font = {
            0x7f010095, 0x7f010096, 0x7f010097, 0x7f010099,
            0x7f01009b, 0x7f01009c, 0x7f01009d, 0x7f01009e,
            0x7f01009f
        };
    }
    public static final class id {
        public static final int bold = 0x7f110033;
        public static final int italic = 0x7f110034;
        public static final int normal = 0x7f110031;
    }
    public static final class dimen {
        public static final int res_f869b0ab__app_widget__margin = 0x7f0c006f;
        public static final int res_f869b0ab__app_widget__min_width_1_cell = 0x7f0c013f;
        public static final int res_f869b0ab__app_widget__min_width_1p5_cells = 0x7f0c0140;
        public static final int res_f869b0ab__app_widget__min_width_2_cells = 0x7f0c0141;
        public static final int res_f869b0ab__app_widget__min_width_2p5_cells = 0x7f0c0142;
        public static final int res_f869b0ab__app_widget__min_width_3_cells = 0x7f0c0143;
        public static final int res_f869b0ab__app_widget__min_width_3p5_cells = 0x7f0c0144;
        public static final int res_f869b0ab__app_widget__min_width_4_cells = 0x7f0c0145;
        public static final int res_f869b0ab__app_widget__min_width_5_cells = 0x7f0c0146;
        public static final int res_f869b0ab__app_widget__min_width_6_cells = 0x7f0c0147;
    }
    public static final class bool {
        public static final int res_f869b0ab__apis__10_plus = 0x7f0f0002;
        public static final int res_f869b0ab__apis__11_plus = 0x7f0f0005;
        public static final int res_f869b0ab__apis__12_plus = 0x7f0f0008;
        public static final int res_f869b0ab__apis__13_plus = 0x7f0f000b;
        public static final int res_f869b0ab__apis__14_plus = 0x7f0f000d;
        public static final int res_f869b0ab__apis__15_plus = 0x7f0f000f;
        public static final int res_f869b0ab__apis__16_plus = 0x7f0f0013;
        public static final int res_f869b0ab__apis__17_plus = 0x7f0f0015;
        public static final int res_f869b0ab__apis__18_plus = 0x7f0f0017;
        public static final int res_f869b0ab__apis__19_plus = 0x7f0f0019;
        public static final int res_f869b0ab__apis__20_plus = 0x7f0f001b;
        public static final int res_f869b0ab__apis__21_plus = 0x7f0f001d;
        public static final int res_f869b0ab__apis__22_plus = 0x7f0f001f;
        public static final int res_f869b0ab__apis__23_plus = 0x7f0f0021;
        public static final int res_f869b0ab__apis__24_plus = 0x7f0f0023;
        public static final int res_f869b0ab__apis__25_plus = 0x7f0f0025;
        public static final int res_f869b0ab__apis__26_plus = 0x7f0f0027;
        public static final int res_f869b0ab__apis__27_plus = 0x7f0f0029;
        public static final int res_f869b0ab__apis__28_plus = 0x7f0f002b;
        public static final int res_f869b0ab__apis__29_plus = 0x7f0f002d;
        public static final int res_f869b0ab__apis__30_plus = 0x7f0f002f;
        public static final int res_f869b0ab__apis__4_plus = 0x7f0f0031;
        public static final int res_f869b0ab__apis__5_plus = 0x7f0f0032;
        public static final int res_f869b0ab__apis__6_plus = 0x7f0f0033;
        public static final int res_f869b0ab__apis__7_plus = 0x7f0f0034;
        public static final int res_f869b0ab__apis__8_plus = 0x7f0f0035;
        public static final int res_f869b0ab__apis__9_plus = 0x7f0f0036;
        public static final int res_f869b0ab__apis__less_than_10 = 0x7f0f0003;
        public static final int res_f869b0ab__apis__less_than_11 = 0x7f0f0006;
        public static final int res_f869b0ab__apis__less_than_12 = 0x7f0f0009;
        public static final int res_f869b0ab__apis__less_than_13 = 0x7f0f000c;
        public static final int res_f869b0ab__apis__less_than_14 = 0x7f0f000e;
        public static final int res_f869b0ab__apis__less_than_15 = 0x7f0f0010;
        public static final int res_f869b0ab__apis__less_than_16 = 0x7f0f0014;
        public static final int res_f869b0ab__apis__less_than_17 = 0x7f0f0016;
        public static final int res_f869b0ab__apis__less_than_18 = 0x7f0f0018;
        public static final int res_f869b0ab__apis__less_than_19 = 0x7f0f001a;
        public static final int res_f869b0ab__apis__less_than_20 = 0x7f0f001c;
        public static final int res_f869b0ab__apis__less_than_21 = 0x7f0f001e;
        public static final int res_f869b0ab__apis__less_than_22 = 0x7f0f0020;
        public static final int res_f869b0ab__apis__less_than_23 = 0x7f0f0022;
        public static final int res_f869b0ab__apis__less_than_24 = 0x7f0f0024;
        public static final int res_f869b0ab__apis__less_than_25 = 0x7f0f0026;
        public static final int res_f869b0ab__apis__less_than_26 = 0x7f0f0028;
        public static final int res_f869b0ab__apis__less_than_27 = 0x7f0f002a;
        public static final int res_f869b0ab__apis__less_than_28 = 0x7f0f002c;
        public static final int res_f869b0ab__apis__less_than_29 = 0x7f0f002e;
        public static final int res_f869b0ab__apis__less_than_30 = 0x7f0f0030;
        public static final int res_f869b0ab__apis__less_than_4 = 0x7f0f0037;
        public static final int res_f869b0ab__apis__less_than_5 = 0x7f0f0038;
        public static final int res_f869b0ab__apis__less_than_6 = 0x7f0f0039;
        public static final int res_f869b0ab__apis__less_than_7 = 0x7f0f003a;
        public static final int res_f869b0ab__apis__less_than_8 = 0x7f0f003b;
        public static final int res_f869b0ab__apis__less_than_9 = 0x7f0f003c;
    }
    public static final class attr {
        public static final int res_f869b0ab__display_name = 0x7f010095;
        public static final int res_f869b0ab__dx = 0x7f010096;
        public static final int res_f869b0ab__dy = 0x7f010097;
        public static final int res_f869b0ab__font = 0x7f010098;
        public static final int res_f869b0ab__font__style = 0x7f010099;
        public static final int res_f869b0ab__fonts = 0x7f01009a;
        public static final int res_f869b0ab__padding_bottom = 0x7f01009b;
        public static final int res_f869b0ab__padding_left = 0x7f01009c;
        public static final int res_f869b0ab__padding_right = 0x7f01009d;
        public static final int res_f869b0ab__padding_top = 0x7f01009e;
        public static final int res_f869b0ab__uri = 0x7f01009f;
    }
}
