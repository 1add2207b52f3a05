/*
 * Stand-in for the push-notification service's Application base class. The push service is not
 * rebuilt here: this base registers nothing and simply lets the app's Application start.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.Application;

public class AirBopApplication extends Application {
}
