package ir.co.quaberex.dastine.model.webservice.results;

import ir.co.quaberex.dastine.model.webservice.PaymentConfirmRequest;

import apicall.ApiCall;

import apiannotation.PostRequest;
import apiannotation.RequestHeaders;
import apiannotation.RequestPayload;

public interface PaymentApi {

    /**
     * Sends the confirm request as a UTF-8 JSON body and reads the reply as PaymentConfirmResult.
     */
    @RequestHeaders("Content-Type: application/json;charset=UTF-8")
    @PostRequest("/payment/PaymentConfirm")
    ApiCall<PaymentConfirmResult> paymentConfirmation(@RequestPayload PaymentConfirmRequest paymentConfirmRequest);
}
