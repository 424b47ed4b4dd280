/*
 * Holds integer resource ids grouped by resource type in nested classes, each with a private
 * constructor so it cannot be instantiated. The fields are public static and not final.
 */
package com.almenix.absmedia;

public final class AppResources {
    private AppResources() {
    }

    public static final class xml {
        /**
         * Because these fields are not final they are not compile-time constants, so readers load
         * the current value and any assignment changes what every reader later sees.
         */
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131755282;
        public static int NormalTheme = 2131755302;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165321;
        public static int ic_notification = 2131165329;
        public static int ic_notification_favorite_filled = 2131165330;
        public static int ic_notification_favorite_outline = 2131165331;
        public static int ic_pip_forward_10 = 2131165332;
        public static int ic_pip_replay_10 = 2131165333;
        public static int launch_background = 2131165334;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034207;

        private color() {
        }
    }
}
