package com.nanigans.android.sdk;

/**
 * Stand-in for the ad-tracking SDK's event parameter, which is not available here.
 */
public class NanigansEventParameter {
}
