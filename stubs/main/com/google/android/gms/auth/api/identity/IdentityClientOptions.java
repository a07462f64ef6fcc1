/* Stand-in for the sign-in service's client options. */
package com.google.android.gms.auth.api.identity;

public class IdentityClientOptions {
}
