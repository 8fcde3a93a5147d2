// Stand-in for Google Play services' Result, which no registry serves: the outcome of an API call.
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
