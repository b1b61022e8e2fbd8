/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which no registry here serves.
 * Only the members this app calls; it reports nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
	Tracker() {
	}
}
