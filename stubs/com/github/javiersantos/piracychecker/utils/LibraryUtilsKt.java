/*
 * Returns each APK signer's SHA-256 as Base64. On any error it returns what was gathered, possibly
 * nothing.
 */
package com.github.javiersantos.piracychecker.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Stand-in (see PiracyChecker): the app's signing certificates as Base64 of their SHA-256. */
public final class LibraryUtilsKt {

    public static List<String> getApkSignatures(Context context) {
        List<String> out = new ArrayList<>();
        try {
            SigningInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            if (info != null) {
                for (Signature s : info.getApkContentsSigners()) {
                    out.add(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()), Base64.NO_WRAP));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }
}
