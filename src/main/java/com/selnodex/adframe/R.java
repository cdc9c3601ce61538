package com.selnodex.adframe;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int image= 0x7f020090;
        public static final int text= 0x7f0200e2;
    }

    public static final class id {
        private id() {}

        public static final int imageViewFrame1= 0x7f07005b;
        public static final int mainRelativeLayout= 0x7f070062;
        public static final int videoViewFrame= 0x7f0700a6;
    }

    public static final class layout {
        private layout() {}

        public static final int custom_layout= 0x7f0a001d;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] CustomView= { 0x7f020090, 0x7f0200e2, };
        public static final int CustomView_image= 0;
        public static final int CustomView_text= 1;
    }

    public static final class xml {
        private xml() {}

        public static final int network_security_config= 0x7f0f0001;
    }
}
