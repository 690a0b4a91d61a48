package com.alnorio.cabs9211.Notification;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alnorio.cabs9211.Utils.Constants;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        if (message != null && !message.isEmpty()) {
            sendNotification(message);
        }
    }

    /**
     * Broadcasts the trip status update carried by the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message) {

        Log.e("GCMListenerService - " ,"Got Message " + message );
        try{
            JSONObject jsonObj = new JSONObject(message);
            String tokenIdStr = jsonObj.getString("tokenId");
            String tripStatus = jsonObj.getString("tripStatus");

            Intent registrationComplete = new Intent(Constants.BOOKING_CONFIRMED);

            registrationComplete.putExtra("tokenIdStr",tokenIdStr);
            registrationComplete.putExtra("tripStatus",tripStatus);

            Log.e(TAG, "Got GCM Message :- TripActivity Status = " + tripStatus);

            String tripId;
            if(tripStatus.equalsIgnoreCase(Constants.rideAccept)){
                tripId = jsonObj.getString("tripId");
                String driverName = jsonObj.getString("driverName");
                String taxiType = jsonObj.getString("taxiType");
                String taxiNumber = jsonObj.getString("taxiNumber");
                String driverMobile = jsonObj.getString("driverMobile");

                registrationComplete.putExtra("tripId",tripId);
                registrationComplete.putExtra("driverName",driverName);
                registrationComplete.putExtra("taxiType",taxiType);
                registrationComplete.putExtra("taxiNumber",taxiNumber);
                registrationComplete.putExtra("driverMobile",driverMobile);
            }
            else if(tripStatus.equalsIgnoreCase(Constants.rideStart)){
                tripId = jsonObj.getString("tripId");
                registrationComplete.putExtra("tripId",tripId);
            }
            else if(tripStatus.equalsIgnoreCase(Constants.rideEnd)){
                tripId = jsonObj.getString("tripId");
                String tripTime = jsonObj.getString("tripTime");
                String tripDistance = jsonObj.getString("tripDistance");
                String dropLocationLat = jsonObj.getString("dropLocationLat");
                String dropLocationLong = jsonObj.getString("dropLocationLong");

                registrationComplete.putExtra("tripId",tripId);
                registrationComplete.putExtra("tripTime",tripTime);
                registrationComplete.putExtra("tripDistance",tripDistance);
                registrationComplete.putExtra("dropLocationLat",dropLocationLat);
                registrationComplete.putExtra("dropLocationLong",dropLocationLong);
            }
            else if(tripStatus.equalsIgnoreCase(Constants.rideReject)){

                tripId = jsonObj.getString("tripId");
                String tripRejectReason = jsonObj.getString("tripRejectReason");

                String tripRejectComment = jsonObj.getString("tripRejectComment");

                registrationComplete.putExtra("tripId",tripId);
                registrationComplete.putExtra("tripRejectReason",tripRejectReason);
                registrationComplete.putExtra("tripRejectComment",tripRejectComment);
            }
            else{
                tripId = jsonObj.getString("tripId");
                registrationComplete.putExtra("tripId",tripId);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
        catch(JSONException e){
            Log.e(TAG, "Got Exception " + e);
        }
    }
}
