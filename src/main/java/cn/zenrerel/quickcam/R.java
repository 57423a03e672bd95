package cn.zenrerel.quickcam;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int accent = 0x7f010000;
        public static final int accentDim = 0x7f010001;
        public static final int bg = 0x7f010002;
        public static final int blue = 0x7f010003;
        public static final int card = 0x7f010004;
        public static final int danger = 0x7f010005;
        public static final int inputBg = 0x7f010006;
        public static final int stroke = 0x7f010007;
        public static final int sub = 0x7f010008;
        public static final int text = 0x7f010009;

        private color() {
        }

    }

    public static final class drawable {
        public static final int bg_btn = 0x7f020000;
        public static final int bg_btn_active = 0x7f020001;
        public static final int bg_btn_primary = 0x7f020002;
        public static final int bg_card = 0x7f020003;
        public static final int bg_input = 0x7f020004;
        public static final int ic_launcher_foreground = 0x7f020005;

        private drawable() {
        }

    }

    public static final class id {
        public static final int btnApConnect = 0x7f030000;
        public static final int btnApManual = 0x7f030001;
        public static final int btnCarSiteCn = 0x7f030002;
        public static final int btnCarSiteInt = 0x7f030003;
        public static final int btnCloud = 0x7f030004;
        public static final int btnCloudBack = 0x7f030005;
        public static final int btnCtrlBack = 0x7f030006;
        public static final int btnLed = 0x7f030007;
        public static final int btnLogin = 0x7f030008;
        public static final int btnSaveWifi = 0x7f030009;
        public static final int btnSetup = 0x7f03000a;
        public static final int btnSetupBack = 0x7f03000b;
        public static final int btnSiteCn = 0x7f03000c;
        public static final int btnSiteInt = 0x7f03000d;
        public static final int btnSnap = 0x7f03000e;
        public static final int btnStop = 0x7f03000f;
        public static final int deviceList = 0x7f030010;
        public static final int etAccount = 0x7f030011;
        public static final int etPassword = 0x7f030012;
        public static final int etSsid = 0x7f030013;
        public static final int etWifiPwd = 0x7f030014;
        public static final int flipper = 0x7f030015;
        public static final int joystick = 0x7f030016;
        public static final int tvCloudMsg = 0x7f030017;
        public static final int tvConn = 0x7f030018;
        public static final int tvDevInfo = 0x7f030019;
        public static final int tvHomeMsg = 0x7f03001a;
        public static final int tvMode = 0x7f03001b;
        public static final int tvSetupMsg = 0x7f03001c;
        public static final int tvStatus = 0x7f03001d;
        public static final int tvVideoHint = 0x7f03001e;
        public static final int video = 0x7f03001f;

        private id() {
        }

    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;

        private layout() {
        }

    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;

        private mipmap() {
        }

    }

    public static final class string {
        public static final int app_name = 0x7f060000;

        private string() {
        }

    }

    public static final class style {
        public static final int AppTheme = 0x7f070000;

        private style() {
        }

    }

}
