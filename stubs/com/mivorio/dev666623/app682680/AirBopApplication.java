// Stand-in for the AirBop push-notification service's base Application, which can't be had
// here: a plain Application subclass, nothing more.
package com.mivorio.dev666623.app682680;

import android.app.Application;

public class AirBopApplication extends Application {
}
