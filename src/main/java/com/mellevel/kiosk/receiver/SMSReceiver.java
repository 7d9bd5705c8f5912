/*
 * Turns SMS Retriever result broadcasts into calls on an optional OTPReceiveListener. Only
 * SMS_RETRIEVED_ACTION intents are handled: the status extra chooses between delivering the
 * message, reporting a timeout, or reporting one of three error strings. The listener must be set
 * through setOTPListener before the broadcast arrives, or the result is dropped.
 */
package com.mellevel.kiosk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class SMSReceiver extends BroadcastReceiver {

    private OTPReceiveListener otpListener;

    @Override
    public void onReceive(Context context, Intent intent) {

        if(SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())){
            Bundle bundle = intent.getExtras();
            Status status = (Status) bundle.get(SmsRetriever.EXTRA_STATUS);

            // Only five status codes get a callback; any other code returns without notifying the
            // listener.
            switch (status.getStatusCode()){
                case CommonStatusCodes.SUCCESS:
                    // The whole SMS message text is passed on as the "otp"; no code is extracted
                    // from it here.
                    String message = (String)bundle.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    if(otpListener !=null) otpListener.onOTPReceived(message);
                break;
                case CommonStatusCodes.TIMEOUT:
                    if(otpListener !=null) otpListener.onOTPTimeOut();
                    break;
                case CommonStatusCodes.NETWORK_ERROR:
                    if(otpListener !=null) otpListener.onOTPReceivedError("NETWORK ERROR");
                    break;
                case CommonStatusCodes.ERROR:
                    if(otpListener !=null) otpListener.onOTPReceivedError("SOME THING WENT WRONG");
                    break;
                case CommonStatusCodes.API_NOT_CONNECTED:
                    if(otpListener !=null) otpListener.onOTPReceivedError("API NOT CONNECTED");
                    break;
            }
        }
    }

    public interface OTPReceiveListener{
        void onOTPReceived(String otp);
        void onOTPTimeOut();
        void onOTPReceivedError(String error);
    }

    /**
     * Replaces any earlier listener; passing null makes later broadcasts silent.
     */
    public void setOTPListener(OTPReceiveListener otpListener){
        this.otpListener = otpListener;
    }

}
