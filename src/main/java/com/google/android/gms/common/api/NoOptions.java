package com.google.android.gms.common.api;

/**
 * The options type for APIs that take none.
 */
public final class NoOptions implements Api$ApiOptions.NotRequiredOptions {
}
