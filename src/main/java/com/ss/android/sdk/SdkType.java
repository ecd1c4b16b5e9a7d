package com.ss.android.sdk;

/**
 * Which string set the SDK shows (see LoginSdkBase.configure).
 */
public enum SdkType {
    NEWS,
    ESSAY
}
