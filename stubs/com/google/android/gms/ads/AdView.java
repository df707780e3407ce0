/*
 * Stand-in for the ads SDK's AdView, which no registry here serves; an ad service is not rebuilt.
 * MainActivity only declares a field of this type and calls none of its members.
 */
package com.google.android.gms.ads;

public class AdView {
}
