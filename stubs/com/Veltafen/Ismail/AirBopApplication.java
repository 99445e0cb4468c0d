// Stand-in for the push service's application base. Push is not rebuilt, so it is a plain
// Application.
package com.Veltafen.Ismail;

import android.app.Application;

public class AirBopApplication extends Application {
}
