package com.github.javiersantos.piracychecker;

import android.content.Context;

import com.github.javiersantos.piracychecker.callbacks.DoNotAllowCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.utils.LibraryUtilsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the PiracyChecker library (not served by Maven Central), with the members the app
 * calls: start() compares the app's real signing certificates (Base64 of their SHA-256, as
 * LibraryUtilsKt.getApkSignatures gives them) with the keys enabled, and calls the do-not-allow
 * callback when none matches.
 */
public class PiracyChecker {
    private final Context context;
    private final List<String> signatures = new ArrayList<>();
    private DoNotAllowCallback doNotAllowCallback;

    public PiracyChecker(Context context) {
        this.context = context;
    }

    public PiracyChecker enableSigningCertificates(String... keys) {
        signatures.addAll(Arrays.asList(keys));
        return this;
    }

    public PiracyChecker doNotAllowCallback(DoNotAllowCallback callback) {
        this.doNotAllowCallback = callback;
        return this;
    }

    public void start() {
        boolean signed = false;
        for (String actual : LibraryUtilsKt.getApkSignatures(context)) {
            signed |= signatures.contains(actual);
        }
        if (!signed && doNotAllowCallback != null) {
            doNotAllowCallback.doNotAllow(PiracyCheckerError.SIGNATURE_NOT_VALID, null);
        }
    }
}
