/*
 * Application subclass that installs MultiDex once its base context attaches, then on creation
 * stores the application resources and context in static fields and touches startup objects in a
 * fixed order.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication
		extends AirBopApplication {

	private static Context appContext;
	private static Resources resources;

	@Override
	protected void attachBaseContext(Context base) {
    	super.attachBaseContext(base);
    	// Runs after the super call, so the base context is already attached.
    	MultiDex.install(this);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
        mAppSingleton = a.a;
		resources = this.getResources();
		appContext = this.getApplicationContext();

		// touch the singletons so they are created at startup
		EagerSingleton eagerSingleton;
		eagerSingleton = EagerSingleton.Holder.INSTANCE;

		// Runs between the two singleton reads, so EagerSingleton exists before init and
		// StartupSingleton after it.
		AppInitializer.init();

		StartupSingleton startupSingleton;
		startupSingleton = StartupSingleton.Holder.INSTANCE;
	}

	private com.squareup.a.a mAppSingleton;
}
