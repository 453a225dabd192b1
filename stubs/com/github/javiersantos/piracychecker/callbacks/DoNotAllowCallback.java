package com.github.javiersantos.piracychecker.callbacks;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

/** Stand-in (see PiracyChecker): told when the check fails; callers implement either name. */
public interface DoNotAllowCallback {
    default void doNotAllow(PiracyCheckerError error, PirateApp app) {
        dontAllow(error, app);
    }

    default void dontAllow(PiracyCheckerError error, PirateApp app) {
    }
}
