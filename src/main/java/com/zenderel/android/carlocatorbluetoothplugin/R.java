package com.zenderel.android.carlocatorbluetoothplugin;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int icon = 0x7f020000;
    }

    public static final class id {
        public static final int settings = 0x7f050000;
    }

    public static final class layout {
        public static final int preferences = 0x7f030000;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int bluetooth_description = 0x7f040002;
        public static final int bluetooth_name_title = 0x7f040005;
        public static final int bluetooth_required_message = 0x7f040007;
        public static final int bluetooth_required_title = 0x7f040006;
        public static final int bluetooth_title = 0x7f040001;
        public static final int cancel = 0x7f040009;
        public static final int car_dock_description = 0x7f040004;
        public static final int car_dock_title = 0x7f040003;
        public static final int ok = 0x7f040008;
    }
}
