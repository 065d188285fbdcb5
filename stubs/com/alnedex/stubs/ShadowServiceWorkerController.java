/*
 * Stand-in for the WebView provider's service-worker controller, which a phone has and
 * Robolectric lacks (its getInstance() throws there). It keeps the client that Capacitor's
 * bridge hands it; no service worker runs here, so nothing calls that client.
 */
package com.alnedex.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

	private static final Controller INSTANCE = new Controller();

	@Implementation
	protected static ServiceWorkerController getInstance() {
		return INSTANCE;
	}

	static final class Controller extends ServiceWorkerController {

		ServiceWorkerClient client;

		@Override
		public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
			return null;
		}

		@Override
		public void setServiceWorkerClient(ServiceWorkerClient client) {
			this.client = client;
		}
	}
}
