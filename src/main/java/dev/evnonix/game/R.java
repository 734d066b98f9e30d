package dev.evnonix.game;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_browse_previous = 0x7f010000;
        public static int ic_deck_back = 0x7f010001;
        public static int ic_deck_muted = 0x7f010002;
        public static int ic_home_library = 0x7f010003;
        public static int ic_home_scene = 0x7f010004;
        public static int ic_home_settings = 0x7f010005;
        public static int ic_panel_arrow = 0x7f010006;
        public static int ic_panel_bolt = 0x7f010007;
        public static int ic_panel_code = 0x7f010008;
        public static int ic_panel_devices = 0x7f010009;
        public static int ic_panel_guide = 0x7f01000a;
        public static int ic_panel_infinity = 0x7f01000b;
        public static int ic_panel_key = 0x7f01000c;
        public static int ic_panel_motion = 0x7f01000d;
        public static int ic_panel_offline = 0x7f01000e;
        public static int ic_panel_scene = 0x7f01000f;
        public static int ic_panel_sound = 0x7f010010;
        public static int ic_panel_spark = 0x7f010011;
        public static int ic_panel_vibration = 0x7f010012;
        public static int ic_panel_watch = 0x7f010013;
        public static int launcher_gesture = 0x7f010014;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {}
    }

    public static final class raw {
        public static int fx_charge = 0x7f030000;
        public static int fx_kame = 0x7f030001;
        public static int fx_kame_tap = 0x7f030002;
        public static int fx_star = 0x7f030003;
        public static int refill_ak47 = 0x7f030004;
        public static int refill_awm = 0x7f030005;
        public static int refill_deagle = 0x7f030006;
        public static int refill_hk416 = 0x7f030007;
        public static int refill_kar98k = 0x7f030008;
        public static int refill_m134 = 0x7f030009;
        public static int refill_m1911 = 0x7f03000a;
        public static int refill_m24 = 0x7f03000b;
        public static int refill_mp5 = 0x7f03000c;
        public static int refill_p90 = 0x7f03000d;
        public static int refill_s686 = 0x7f03000e;
        public static int refill_scar = 0x7f03000f;
        public static int refill_ump45 = 0x7f030010;
        public static int shot_ak47 = 0x7f030011;
        public static int shot_awm = 0x7f030012;
        public static int shot_deagle = 0x7f030013;
        public static int shot_hk416 = 0x7f030014;
        public static int shot_kar98k = 0x7f030015;
        public static int shot_m134 = 0x7f030016;
        public static int shot_m1911 = 0x7f030017;
        public static int shot_m24 = 0x7f030018;
        public static int shot_mp5 = 0x7f030019;
        public static int shot_p90 = 0x7f03001a;
        public static int shot_s686 = 0x7f03001b;
        public static int shot_scar = 0x7f03001c;
        public static int shot_ump45 = 0x7f03001d;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {}
    }
}
