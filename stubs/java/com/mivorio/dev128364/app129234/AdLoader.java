// Stand-in for the app's ad SDK wrapper. It loads and shows no ads.
package com.mivorio.dev128364.app129234;

import android.app.Application;

public final class AdLoader {
    private AdLoader() {
    }

    public static void init(Application application) {
    }
}
