package com.ralvorix.mobilesales;

/**
 * Resource constants used directly by the activity.
 */
public final class R {
    private R() { }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() { }
    }

    public static final class drawable {
        public static int ralvorix_logo = 0x7f040006;
        private drawable() { }
    }
}
