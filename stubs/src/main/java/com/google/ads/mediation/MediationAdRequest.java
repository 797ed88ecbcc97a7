// Stand-in for the AdMob SDK, which the host app supplies: only what the adapters call.
package com.google.ads.mediation;

/**
 * The request AdMob hands to a custom event; the adapters read nothing from it.
 */
public class MediationAdRequest {
}
