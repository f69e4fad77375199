package com.jalderex.tvlite;

/** Resource identifiers. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 0x7f07004f;
        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005f;
        public static int neon_focus_ring = 0x7f070060;
        public static int nexus_logo = 0x7f070061;
        public static int usc_logo = 0x7f070072;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_JaldeRex = 0x7f0e010a;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100000;

        private xml() {}
    }
}
