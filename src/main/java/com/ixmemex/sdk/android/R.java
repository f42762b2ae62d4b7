package com.ixmemex.sdk.android;

public final class R {

    public static final class layout {
        public static final int ixmemex_checkout_activity = 2131362025;
    }

    public static final class id {
        public static final int ixmemex_checkout_activity_progress_bar = 2131231565;
        public static final int ixmemex_checkout_activity_web_view = 2131231566;
    }
}
