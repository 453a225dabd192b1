package com.github.javiersantos.piracychecker.enums;

/** Stand-in (see PiracyChecker): why the check failed. */
public enum PiracyCheckerError {
    SIGNATURE_NOT_VALID
}
