/*
 * Builds the shared Hapi instance: prepares the Android connection manager with the context,
 * installs it into Hapi, then registers the required-event listener.
 */
package com.braberix.api;

import android.content.Context;

final public class HapiFactory
{
	public static Hapi getAsyncInterface(Events.Required requiredEventHandler, Context context)
	{
		AndroidConnectionManager connectionManager = AndroidConnectionManager.getInstance();
		connectionManager.setupConnectionManager(context);
		Hapi hapi = Hapi.getInstance();
		hapi.setup(connectionManager);
		hapi.addRequiredEventHandler(requiredEventHandler);
	    return hapi;
	}
}
