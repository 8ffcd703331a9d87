package io.torbetia.scribeupsdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_arrow_back = 2131231148;
        public static int ic_close = 2131231165;
        public static int ic_refresh = 2131231199;

        private drawable() {
        }
    }

    public static final class font {
        public static int plus_jakarta_sans = 2131296277;
        public static int plus_jakarta_sans_bold = 2131296278;
        public static int plus_jakarta_sans_regular = 2131296279;

        private font() {
        }
    }

    public static final class id {
        public static int closeButton = 2131361992;
        public static int fragment_merchant_login = 2131362288;
        public static int fragment_subscription_manager = 2131362289;
        public static int header = 2131362322;
        public static int refreshButton = 2131362599;
        public static int titleTextView = 2131362770;
        public static int webView = 2131362838;

        private id() {
        }
    }

    public static final class layout {
        public static int fragment_merchant_login = 2131558498;
        public static int fragment_subscription_manager = 2131558499;

        private layout() {
        }
    }

    public static final class style {
        public static int ExitButtonStyle = 2132017625;

        private style() {
        }
    }
}
