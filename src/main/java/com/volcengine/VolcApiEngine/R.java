package com.volcengine.VolcApiEngine;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int floating_window_layout = 2131558486;

        private layout() {
        }
    }

    public static final class drawable {
        public static int button_close = 2131230928;
        public static int new_window = 2131231629;
        public static int pause = 2131231652;
        public static int pip_button_bg = 2131231655;
        public static int pip_progress_bg = 2131231656;
        public static int pip_window_bg = 2131231657;
        public static int play = 2131231658;

        private drawable() {
        }
    }

    public static final class id {
        public static int close_btn = 2131362016;
        public static int new_window_btn = 2131362610;
        public static int pause_btn = 2131362668;
        public static int play_btn = 2131362672;
        public static int progress_bar = 2131362681;
        public static int progress_container = 2131362683;
        public static int surface_container = 2131362812;
        public static int surface_view = 2131362813;

        private id() {
        }
    }
}
