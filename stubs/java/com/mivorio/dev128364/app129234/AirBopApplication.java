// Stand-in for the AirBop push-service base application class, which no served package holds.
// It only lets MivorioApplication run; no push messages are registered or received.
package com.mivorio.dev128364.app129234;

import android.app.Application;

public class AirBopApplication extends Application {
}
