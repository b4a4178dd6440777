// Stand-in for com.apptentive.android.sdk.module.rating.impl.GooglePlayRatingProvider (the
// feedback service's store-rating link): a plain stand-in.
package com.apptentive.android.sdk.module.rating.impl;

public class GooglePlayRatingProvider {
}
