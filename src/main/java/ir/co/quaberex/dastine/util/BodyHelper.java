package ir.co.quaberex.dastine.util;

import ir.co.quaberex.dastine.model.webservice.Body;

/**
 * Checks the licence body of an activation reply before the screen uses it.
 */
public class BodyHelper {

    /** A success reply must carry its body: without one this throws, and the caller's catch reports it. */
    public static void handle(Body body) {
        if (body == null) {
            throw new IllegalStateException("activation reply without a licence body");
        }
    }
}
