/*
 * Listens for push messages and turns each non-empty "message" payload into a local broadcast
 * about a trip. The payload is parsed as JSON, and its tripStatus is compared with the Constants
 * ride codes to decide which trip fields are copied into the Intent extras. Every broadcast uses
 * the action Constants.BOOKING_CONFIRMED, so receivers tell statuses apart by the tripStatus
 * extra. If JSON parsing fails or a required key is missing, the exception is logged and nothing
 * is broadcast.
 */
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

        // A missing "message" key (null) and an empty string are both dropped here, before any
        // JSON parsing.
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
            // tokenId and tripStatus are required for every status; getString throws JSONException
            // when either is absent, which aborts the whole message.
            String tokenIdStr = jsonObj.getString("tokenId");
            String tripStatus = jsonObj.getString("tripStatus");

            // The action is the same for accept, start, end, reject and every other status.
            Intent bookingUpdate = new Intent(Constants.BOOKING_CONFIRMED);

            bookingUpdate.putExtra("tokenIdStr",tokenIdStr);
            bookingUpdate.putExtra("tripStatus",tripStatus);

            Log.e(TAG, "Got GCM Message :- TripActivity Status = " + tripStatus);

            String tripId;
            // Comparison ignores case; e.g. tripStatus "1" equals Constants.rideAccept, so the
            // driver and taxi details must all be present or the broadcast is skipped.
            if(tripStatus.equalsIgnoreCase(Constants.rideAccept)){
                tripId = jsonObj.getString("tripId");
                String driverName = jsonObj.getString("driverName");
                String taxiType = jsonObj.getString("taxiType");
                String taxiNumber = jsonObj.getString("taxiNumber");
                String driverMobile = jsonObj.getString("driverMobile");

                bookingUpdate.putExtra("tripId",tripId);
                bookingUpdate.putExtra("driverName",driverName);
                bookingUpdate.putExtra("taxiType",taxiType);
                bookingUpdate.putExtra("taxiNumber",taxiNumber);
                bookingUpdate.putExtra("driverMobile",driverMobile);
            }
            else if(tripStatus.equalsIgnoreCase(Constants.rideStart)){
                tripId = jsonObj.getString("tripId");
                bookingUpdate.putExtra("tripId",tripId);
            }
            else if(tripStatus.equalsIgnoreCase(Constants.rideEnd)){
                tripId = jsonObj.getString("tripId");
                String tripTime = jsonObj.getString("tripTime");
                String tripDistance = jsonObj.getString("tripDistance");
                String dropLocationLat = jsonObj.getString("dropLocationLat");
                String dropLocationLong = jsonObj.getString("dropLocationLong");

                bookingUpdate.putExtra("tripId",tripId);
                bookingUpdate.putExtra("tripTime",tripTime);
                bookingUpdate.putExtra("tripDistance",tripDistance);
                bookingUpdate.putExtra("dropLocationLat",dropLocationLat);
                bookingUpdate.putExtra("dropLocationLong",dropLocationLong);
            }
            else if(tripStatus.equalsIgnoreCase(Constants.rideReject)){

                tripId = jsonObj.getString("tripId");
                String tripRejectReason = jsonObj.getString("tripRejectReason");

                String tripRejectComment = jsonObj.getString("tripRejectComment");

                bookingUpdate.putExtra("tripId",tripId);
                bookingUpdate.putExtra("tripRejectReason",tripRejectReason);
                bookingUpdate.putExtra("tripRejectComment",tripRejectComment);
            }
            else{
                tripId = jsonObj.getString("tripId");
                bookingUpdate.putExtra("tripId",tripId);
            }
            // Sent through LocalBroadcastManager, so only receivers registered with it inside this
            // app process get the update.
            LocalBroadcastManager.getInstance(this).sendBroadcast(bookingUpdate);
        }
        catch(JSONException e){
            // The Intent may already be partly filled, but sendBroadcast is never reached, so
            // receivers see no update for this message.
            Log.e(TAG, "Got Exception " + e);
        }
    }
}
