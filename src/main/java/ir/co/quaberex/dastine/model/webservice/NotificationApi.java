/*
 * Two Retrofit POST calls on the signing queue. getSigningList fetches the waiting items and
 * deleteNotifFromQueue drops one of them. Both send the device id and an encrypted signature as
 * headers and the request object as the body.
 */
package ir.co.quaberex.dastine.model.webservice;

import ir.co.quaberex.dastine.model.webservice.results.GetSigningListResponse;
import ir.co.quaberex.dastine.model.webservice.results.RemoveFromQueueResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** The signing queue of a user. */
public interface NotificationApi {

    /**
     * Each NotificationItem in the reply carries the signingToken that a later remove call takes.
     */
    @POST("notification/list")
    Call<GetSigningListResponse> getSigningList(@Header("deviceId") String deviceId, @Header("signature") String encrypted,
                                                @Body GetSigningListRequest request);

    @POST("notification/remove")
    Call<RemoveFromQueueResponse> deleteNotifFromQueue(@Header("deviceId") String deviceId, @Header("signature") String encrypted,
                                                       @Body RemoveFromQueueRequest request);
}
