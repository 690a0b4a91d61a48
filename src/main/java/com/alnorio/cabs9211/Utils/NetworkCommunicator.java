/*
 * Sends one form POST to the server URL from Constants on a background thread and hands the
 * response text to a delegate on the UI thread. execute takes eight positional strings; run picks
 * a form layout by processName and maps the same slots to different form keys per request type,
 * e.g. the email slot is sent as userId for most requests. The result is "" when the server
 * returns a non-2xx status or when any exception occurs. Each instance runs once, as AsyncTask
 * allows.
 */
package com.alnorio.cabs9211.Utils;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkCommunicator extends AsyncTask<String,String,String >{

    String TAG = "Network Communicator";
    /**
     * Called from onPostExecute on the UI thread; it must be set, since a null delegate throws
     * there.
     */
    public  AsyncResponse delegate = null;
    /**
     * client and URL are set in doInBackground; calling run directly without it leaves them null.
     */
    OkHttpClient client;
    RequestBody formBody;
    String URL;

    public NetworkCommunicator(AsyncResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onPostExecute(String result) {
        delegate.processFinish(result);
    }

    @Override
    protected String doInBackground(String... args) {

        // Stays "" if run throws, so the delegate gets an empty string for both network errors and
        // failed responses.
        String result ="";

        // URL is an instance field of Constants, so an instance is needed to read it.
        Constants constants = new Constants();
        URL = constants.URL;

        Log.e("--- doInBackground ---" , "Reached Here !!!!");
        // These reads happen before the try, so an args array shorter than eight throws outside
        // the handler.
        String tokenId = args[0];
        String processName = args[1];
        String email = args[2];
        String password = args[3];
        String phoneNumber = args[4];
        String userId = args[5];
        String verificationCode = args[6];
        String taxiType = args[7];

        // Connect and write time out after 10 seconds, reads after 60; a timeout surfaces as an
        // exception caught below.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        try{
            result = run(tokenId,processName,email,password,phoneNumber,userId,verificationCode,taxiType);
        }
        catch (Exception e){
            Log.e("---doInBackground---"," Got Exception ");
        }
       return result;
    }

    public  String run(String tokenId, String processName, String email, String password, String phoneNumber, String userId, String verificationCode, String taxiType) throws Exception {

        // Only the process name is logged, the other parameters may hold credentials
        Log.e("--- Execute ---" , processName);
        // Fallback body with only "tokenID"; it is posted when processName matches none of the
        // branches below.
        formBody = new FormBody.Builder()
                .add("tokenID", tokenId)
                .build();

        // Branches use ==, which compares references, so processName must be the identical String
        // instance, such as the same literal, for a branch to match.
        if (processName == "signInV2") {

            formBody = new FormBody.Builder()
                    .add("tokenId", tokenId)
                    .add("processName", processName)
                    .add("emailId", email)
                    .add("password", password)
                    .build();
        }
        else if(processName == "fetchUserId"){

            formBody = new FormBody.Builder()
                    .add("tokenId", tokenId)
                    .add("processName", processName)
                    .add("emailId", email)
                    .build();
        }
        else if(processName == "signUpV2"){

            formBody = new FormBody.Builder()
                    .add("tokenId", tokenId)
                    .add("processName", processName)
                    .add("emailId", email)
                    .add("password",password)
                    .add("phoneNo",phoneNumber)
                    .build();
        }
        else if(processName == "signUpVerificationV2"){

            // The email slot carries userId and the password slot carries verificationCode.
            formBody = new FormBody.Builder()
                    .add("tokenId", tokenId)
                    .add("processName", processName)
                    .add("userId", email)
                    .add("verificationCode",password)
                    .build();
        }

        else if(processName == "fetchMap"){

            // Slots map as email to userId, password to userLat, phoneNumber to userLong and
            // userId to taxiType.
            formBody = new FormBody.Builder()
                    .add("tokenId", tokenId)
                    .add("processName", processName)
                    .add("userId", email)
                    .add("userLat",password)
                    .add("userLong",phoneNumber)
                    .add("taxiType",userId)
                    .build();
        }

        else if(processName == "bookingConfirm"){

            // Uses all eight slots: email to userId, password to userLat, phoneNumber to userLong,
            // userId to toLocation, verificationCode to notificationToken, taxiType to taxiType.
            formBody = new FormBody.Builder()
                    .add("tokenId", tokenId)
                    .add("processName", processName)
                    .add("userId", email)
                    .add("userLat",password)
                    .add("userLong",phoneNumber)
                    .add("toLocation",userId)
                    .add("notificationToken",verificationCode)
                    .add("taxiType",taxiType)
                    .build();

        }
        else if(processName == "sendMsgToDriver"){

            // The password slot carries tripId and the phoneNumber slot carries taxiType.
            formBody = new FormBody.Builder()
                    .add("tokenId", tokenId)
                    .add("processName", processName)
                    .add("userId", email)
                    .add("tripId",password)
                    .add("taxiType",phoneNumber)
                    .build();

        }

        else if(processName == "fetchRide"){

            formBody = new FormBody.Builder()
                    .add("tokenId", tokenId)
                    .add("processName", processName)
                    .add("userId", email)
                    .add("tripId",password)
                    .build();
        }

        else if(processName == "sosUser"){

            // Up to three emergency numbers travel in the phoneNumber, userId and verificationCode
            // slots.
            formBody = new FormBody.Builder()
                    .add("tokenId", tokenId)
                    .add("processName", processName)
                    .add("userId", email)
                    .add("tripId",password)
                    .add("mobileNumber1",phoneNumber)
                    .add("mobileNumber2",userId)
                    .add("mobileNumber3",verificationCode)
                    .build();
        }

        else if(processName == "tripCancel"){

            formBody = new FormBody.Builder()
                    .add("tokenId", tokenId)
                    .add("processName", processName)
                    .add("userId", email)
                    .add("tripId",password)
                    .build();
        }

        else if(processName == "feedback"){

            // The password slot carries ratings, phoneNumber tripId and userId the comment text.
            formBody = new FormBody.Builder()
                    .add("tokenId", tokenId)
                    .add("processName", processName)
                    .add("userId", email)
                    .add("ratings",password)
                    .add("tripId",phoneNumber)
                    .add("comment",userId)
                    .build();
        }

        else if(processName == "setProfile"){

            // The password slot carries firstName, phoneNumber lastName, userId the new password,
            // verificationCode dob and taxiType gender.
            formBody = new FormBody.Builder()
                    .add("tokenId", tokenId)
                    .add("processName", processName)
                    .add("userId", email)
                    .add("firstName",password)
                    .add("lastName",phoneNumber)
                    .add("password",userId)
                    .add("dob",verificationCode)
                    .add("gender",taxiType)
                    .build();
        }

        Request request = new Request.Builder()
                .url(URL)
                .post(formBody)
                .build();
        // execute() blocks this background thread until the response headers arrive; I/O failures
        // are thrown to doInBackground's catch.
        Response response = client.newCall(request).execute();
        String responseStr = "";
        // Non-2xx responses leave responseStr as "", so callers cannot tell a server error from an
        // empty body.
        if (response.isSuccessful()){
            responseStr += response.body().string();
            Log.e(TAG,"Response :- " +  responseStr);
        }
        // Closing releases the connection for reuse, including when the body was not read.
        response.close();

        return responseStr;
    }

    /**
     * Callback implemented by callers to receive the response text, or "" on failure.
     */
    public interface AsyncResponse {
        void processFinish(String output);
    }

}
