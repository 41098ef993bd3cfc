package plan.jiyiho.cn.daymark;

public final class R {
    private R() {}

    public static final class color {
        public static int daymark_ink = 0x7f020004;
        public static int daymark_paper = 0x7f020005;
        private color() {}
    }
    public static final class drawable {
        public static int ic_brand_mark = 0x7f04008c;
        public static int ic_launcher_background = 0x7f040093;
        public static int ic_launcher_foreground = 0x7f040094;
        public static int ic_launcher_monochrome = 0x7f040095;
        public static int ic_notification = 0x7f040096;
        public static int ic_splash_mark = 0x7f040097;
        public static int splash_background = 0x7f0400a5;
        public static int widget_chevron = 0x7f0400a6;
        public static int widget_preview_background = 0x7f0400a7;
        public static int widget_preview_background_small = 0x7f0400a8;
        public static int dm_emoji_blush = 0x7f040000;
        public static int dm_emoji_blush_d = 0x7f040001;
        public static int dm_emoji_cake = 0x7f040002;
        public static int dm_emoji_cake_d = 0x7f040003;
        public static int dm_emoji_cake_slice = 0x7f040004;
        public static int dm_emoji_cake_slice_d = 0x7f040005;
        public static int dm_emoji_cat = 0x7f040006;
        public static int dm_emoji_cat_d = 0x7f040007;
        public static int dm_emoji_cheers = 0x7f040008;
        public static int dm_emoji_cheers_d = 0x7f040009;
        public static int dm_emoji_clap = 0x7f04000a;
        public static int dm_emoji_clap_d = 0x7f04000b;
        public static int dm_emoji_coffee = 0x7f04000c;
        public static int dm_emoji_coffee_d = 0x7f04000d;
        public static int dm_emoji_cry = 0x7f04000e;
        public static int dm_emoji_cry_d = 0x7f04000f;
        public static int dm_emoji_cup = 0x7f040010;
        public static int dm_emoji_cup_d = 0x7f040011;
        public static int dm_emoji_eyes = 0x7f040012;
        public static int dm_emoji_eyes_d = 0x7f040013;
        public static int dm_emoji_fire = 0x7f040014;
        public static int dm_emoji_fire_d = 0x7f040015;
        public static int dm_emoji_fist = 0x7f040016;
        public static int dm_emoji_fist_d = 0x7f040017;
        public static int dm_emoji_flower = 0x7f040018;
        public static int dm_emoji_flower_d = 0x7f040019;
        public static int dm_emoji_flushed = 0x7f04001a;
        public static int dm_emoji_flushed_d = 0x7f04001b;
        public static int dm_emoji_freezing = 0x7f04001c;
        public static int dm_emoji_freezing_d = 0x7f04001d;
        public static int dm_emoji_gift = 0x7f04001e;
        public static int dm_emoji_gift_d = 0x7f04001f;
        public static int dm_emoji_grin_open = 0x7f040020;
        public static int dm_emoji_grin_open_d = 0x7f040021;
        public static int dm_emoji_halo = 0x7f040022;
        public static int dm_emoji_halo_d = 0x7f040023;
        public static int dm_emoji_hand_over_mouth = 0x7f040024;
        public static int dm_emoji_hand_over_mouth_d = 0x7f040025;
        public static int dm_emoji_handshake = 0x7f040026;
        public static int dm_emoji_handshake_d = 0x7f040027;
        public static int dm_emoji_heart = 0x7f040028;
        public static int dm_emoji_heart_blue = 0x7f040029;
        public static int dm_emoji_heart_blue_d = 0x7f04002a;
        public static int dm_emoji_heart_d = 0x7f04002b;
        public static int dm_emoji_heart_eyes = 0x7f04002c;
        public static int dm_emoji_heart_eyes_d = 0x7f04002d;
        public static int dm_emoji_heart_orange = 0x7f04002e;
        public static int dm_emoji_heart_orange_d = 0x7f04002f;
        public static int dm_emoji_heart_purple = 0x7f040030;
        public static int dm_emoji_heart_purple_d = 0x7f040031;
        public static int dm_emoji_heart_yellow = 0x7f040032;
        public static int dm_emoji_heart_yellow_d = 0x7f040033;
        public static int dm_emoji_heartbreak = 0x7f040034;
        public static int dm_emoji_heartbreak_d = 0x7f040035;
        public static int dm_emoji_hug = 0x7f040036;
        public static int dm_emoji_hug_d = 0x7f040037;
        public static int dm_emoji_joy = 0x7f040038;
        public static int dm_emoji_joy_d = 0x7f040039;
        public static int dm_emoji_kiss = 0x7f04003a;
        public static int dm_emoji_kiss_d = 0x7f04003b;
        public static int dm_emoji_love_face = 0x7f04003c;
        public static int dm_emoji_love_face_d = 0x7f04003d;
        public static int dm_emoji_love_letter = 0x7f04003e;
        public static int dm_emoji_love_letter_d = 0x7f04003f;
        public static int dm_emoji_melting = 0x7f040040;
        public static int dm_emoji_melting_d = 0x7f040041;
        public static int dm_emoji_moon = 0x7f040042;
        public static int dm_emoji_moon_d = 0x7f040043;
        public static int dm_emoji_muscle = 0x7f040044;
        public static int dm_emoji_muscle_d = 0x7f040045;
        public static int dm_emoji_noodle = 0x7f040046;
        public static int dm_emoji_noodle_d = 0x7f040047;
        public static int dm_emoji_ok = 0x7f040048;
        public static int dm_emoji_ok_d = 0x7f040049;
        public static int dm_emoji_party = 0x7f04004a;
        public static int dm_emoji_party_d = 0x7f04004b;
        public static int dm_emoji_party_face = 0x7f04004c;
        public static int dm_emoji_party_face_d = 0x7f04004d;
        public static int dm_emoji_plead = 0x7f04004e;
        public static int dm_emoji_plead_d = 0x7f04004f;
        public static int dm_emoji_pleading = 0x7f040050;
        public static int dm_emoji_pleading_d = 0x7f040051;
        public static int dm_emoji_point_right = 0x7f040052;
        public static int dm_emoji_point_right_d = 0x7f040053;
        public static int dm_emoji_pray = 0x7f040054;
        public static int dm_emoji_pray_d = 0x7f040055;
        public static int dm_emoji_rainbow = 0x7f040056;
        public static int dm_emoji_rainbow_d = 0x7f040057;
        public static int dm_emoji_relaxed = 0x7f040058;
        public static int dm_emoji_relaxed_d = 0x7f040059;
        public static int dm_emoji_rice = 0x7f04005a;
        public static int dm_emoji_rice_d = 0x7f04005b;
        public static int dm_emoji_salute = 0x7f04005c;
        public static int dm_emoji_salute_d = 0x7f04005d;
        public static int dm_emoji_scream = 0x7f04005e;
        public static int dm_emoji_scream_d = 0x7f04005f;
        public static int dm_emoji_shades = 0x7f040060;
        public static int dm_emoji_shades_d = 0x7f040061;
        public static int dm_emoji_sleep = 0x7f040062;
        public static int dm_emoji_sleep_d = 0x7f040063;
        public static int dm_emoji_smile = 0x7f040064;
        public static int dm_emoji_smile_d = 0x7f040065;
        public static int dm_emoji_smile_eyes = 0x7f040066;
        public static int dm_emoji_smile_eyes_d = 0x7f040067;
        public static int dm_emoji_smirk = 0x7f040068;
        public static int dm_emoji_smirk_d = 0x7f040069;
        public static int dm_emoji_spark = 0x7f04006a;
        public static int dm_emoji_spark_d = 0x7f04006b;
        public static int dm_emoji_star = 0x7f04006c;
        public static int dm_emoji_star_d = 0x7f04006d;
        public static int dm_emoji_star_eyes = 0x7f04006e;
        public static int dm_emoji_star_eyes_d = 0x7f04006f;
        public static int dm_emoji_steam = 0x7f040070;
        public static int dm_emoji_steam_d = 0x7f040071;
        public static int dm_emoji_strawberry = 0x7f040072;
        public static int dm_emoji_strawberry_d = 0x7f040073;
        public static int dm_emoji_sun = 0x7f040074;
        public static int dm_emoji_sun_d = 0x7f040075;
        public static int dm_emoji_sunflower = 0x7f040076;
        public static int dm_emoji_sunflower_d = 0x7f040077;
        public static int dm_emoji_surprise = 0x7f040078;
        public static int dm_emoji_surprise_d = 0x7f040079;
        public static int dm_emoji_sweat = 0x7f04007a;
        public static int dm_emoji_sweat_d = 0x7f04007b;
        public static int dm_emoji_tear = 0x7f04007c;
        public static int dm_emoji_tear_d = 0x7f04007d;
        public static int dm_emoji_think = 0x7f04007e;
        public static int dm_emoji_think_d = 0x7f04007f;
        public static int dm_emoji_thumb = 0x7f040080;
        public static int dm_emoji_thumb_d = 0x7f040081;
        public static int dm_emoji_thumb_down = 0x7f040082;
        public static int dm_emoji_thumb_down_d = 0x7f040083;
        public static int dm_emoji_upside_down = 0x7f040084;
        public static int dm_emoji_upside_down_d = 0x7f040085;
        public static int dm_emoji_victory = 0x7f040086;
        public static int dm_emoji_victory_d = 0x7f040087;
        public static int dm_emoji_wave = 0x7f040088;
        public static int dm_emoji_wave_d = 0x7f040089;
        public static int dm_emoji_wink = 0x7f04008a;
        public static int dm_emoji_wink_d = 0x7f04008b;
        private drawable() {}
    }
    public static final class layout {
        public static int daymark_widget = 0x7f070001;
        public static int daymark_widget_list = 0x7f070003;
        public static int daymark_widget_preview = 0x7f070004;
        public static int daymark_widget_compact = 0x7f070002;
        public static int daymark_widget_preview_small = 0x7f070006;
        public static int daymark_widget_row = 0x7f070008;
        public static int daymark_widget_preview_row = 0x7f070005;
        public static int daymark_widget_preview_square = 0x7f070007;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }
    public static final class style {
        public static int Theme_Daymark = 0x7f0a000a;
        public static int Theme_Daymark_Rear = 0x7f0a000b;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int daymark_widget_info = 0x7f0c0002;
        public static int daymark_widget_info_small = 0x7f0c0004;
        public static int file_paths = 0x7f0c0006;
        public static int daymark_widget_info_row = 0x7f0c0003;
        public static int daymark_widget_info_square = 0x7f0c0005;
        private xml() {}
    }
    public static final class id {
        public static int widget_art = 0x7f050057;
        public static int widget_hit = 0x7f050058;
        public static int widget_hit_1 = 0x7f050059;
        public static int widget_hit_2 = 0x7f05005a;
        public static int widget_hit_3 = 0x7f05005b;
        public static int widget_root = 0x7f05005c;
        private id() {}
    }
    public static final class string {
        public static int app_name = 0x7f090001;
        public static int widget_background_description = 0x7f090057;
        public static int widget_description = 0x7f090058;
        public static int widget_label_list = 0x7f09005c;
        public static int widget_label_small = 0x7f09005e;
        public static int widget_description_small = 0x7f09005a;
        public static int widget_label_row = 0x7f09005d;
        public static int widget_description_row = 0x7f090059;
        public static int widget_label_square = 0x7f09005f;
        public static int widget_description_square = 0x7f09005b;
        private string() {}
    }
}
