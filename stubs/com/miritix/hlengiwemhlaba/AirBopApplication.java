// Stand-in for the push-notification service's application class, which is not served: a plain Application.
package com.miritix.hlengiwemhlaba;

import android.app.Application;

public class AirBopApplication extends Application {
}
