/*
 * Makes the InternetConnection that a device's host traffic goes over.
 */
package com.braberix.api;

interface InternetConnectionFactory {
	InternetConnection getInternetConnection(Device device);
}
