// Stand-in for Google Play services' GooglePlayServicesRepairableException (declared by the
// stand-ins' methods as the real ones do; never thrown).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
