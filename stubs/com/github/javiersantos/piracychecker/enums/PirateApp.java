package com.github.javiersantos.piracychecker.enums;

/** Stand-in (see PiracyChecker): an installed app the check objects to (none is looked for). */
public class PirateApp {
}
