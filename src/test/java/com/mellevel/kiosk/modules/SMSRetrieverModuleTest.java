package com.mellevel.kiosk.modules;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SMSRetrieverModuleTest extends ModuleTestBase {

    @Test
    public void retrievedSmsAndTimeoutReachJavaScript() throws Exception {
        SMSRetrieverModule sms = module("SMSRetrieverModule");
        RecordingPromise started = new RecordingPromise();
        sms.startSMSListener(started);
        // The host has no Google Play services, so the retriever does not start.
        assertEquals(false, settled(started).value);
        device("{\"device\":\"smsRetrieved\",\"message\":\"<#> Your OTP is 482913 FA+9qCX9VSu\"}");
        sms.startSMSListener(new RecordingPromise());
        device("{\"device\":\"smsRetrieved\",\"status\":\"TIMEOUT\"}");
        assertEquals("<#> Your OTP is 482913 FA+9qCX9VSu", reactContext.getEmittedEvents().get(0).data());
        assertEquals("OTP time out", reactContext.getEmittedEvents().get(1).data());
        // A listener started again after the timeout replaces the last one: the next timeout is told once.
        sms.startSMSListener(new RecordingPromise());
        device("{\"device\":\"smsRetrieved\",\"status\":\"TIMEOUT\"}");
        assertEquals(3, reactContext.getEmittedEvents().size());
    }
}
