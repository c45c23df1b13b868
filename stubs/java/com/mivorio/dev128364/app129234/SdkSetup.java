// Stand-in for the set-up of the app's third-party SDKs; there are none to set up here.
package com.mivorio.dev128364.app129234;

public final class SdkSetup {
    private SdkSetup() {
    }

    public static void init() {
    }
}
