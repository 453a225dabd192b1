/*
 * Fields are filled from the reply and only read through getters. notificationList and
 * errorMessage stay null when the reply omits them, so check them before iterating or showing
 * them.
 */
package ir.co.quaberex.dastine.model.webservice.results;

import ir.co.quaberex.dastine.model.webservice.NotificationItem;
import java.util.List;

/**
 * The signing requests waiting for a user.
 */
public class GetSigningListResponse {
    private boolean isSuccess;
    private List<NotificationItem> notificationList;
    private String errorMessage;

    public boolean isSuccess() {
        return isSuccess;
    }

    public List<NotificationItem> getNotificationList() {
        return notificationList;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
