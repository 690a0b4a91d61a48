/*
 * Runs NetworkCommunicator against the base class's stubbed server. It checks that each process
 * posts exactly its form fields and passes the reply to the callback. answers supplies a reply
 * body per process name, and sent holds the fields posted under that name. A failed request must
 * give an empty string, and it must travel as a CONNECT tunnel followed by a POST over TLS.
 */
package com.alnorio.cabs9211.Utils;

import com.alnorio.cabs9211.AppTest;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class NetworkCommunicatorTest extends AppTest {

    /**
     * Written by the callback; post resets it to null first, so a run whose callback never fires
     * returns null instead of the previous answer.
     */
    private String output;

    private String post(String... args) {
        output = null;
        new NetworkCommunicator(new NetworkCommunicator.AsyncResponse() {
            @Override
            public void processFinish(String result) {
                output = result;
            }
        }).execute(args);
        // Draining the looper lets the background work and onPostExecute finish, so processFinish
        // has run before output is read.
        idle();
        return output;
    }

    /** Each process posts the token and its name, then its own fields from the slots named. */
    @Test
    public void eachProcessPostsItsFormFields() {
        String[][] processes = {
                {"signInV2", "emailId:2", "password:3"},
                {"fetchUserId", "emailId:2"},
                {"signUpV2", "emailId:2", "password:3", "phoneNo:4"},
                {"signUpVerificationV2", "userId:2", "verificationCode:3"},
                {"fetchMap", "userId:2", "userLat:3", "userLong:4", "taxiType:5"},
                {"bookingConfirm", "userId:2", "userLat:3", "userLong:4", "toLocation:5", "notificationToken:6", "taxiType:7"},
                {"sendMsgToDriver", "userId:2", "tripId:3", "taxiType:4"},
                {"fetchRide", "userId:2", "tripId:3"},
                {"sosUser", "userId:2", "tripId:3", "mobileNumber1:4", "mobileNumber2:5", "mobileNumber3:6"},
                {"tripCancel", "userId:2", "tripId:3"},
                {"feedback", "userId:2", "ratings:3", "tripId:4", "comment:5"},
                {"setProfile", "userId:2", "firstName:3", "lastName:4", "password:5", "dob:6", "gender:7"}};
        for (String[] process : processes) {
            answers.put(process[0], "{\"error\":\"false\",\"process\":\"" + process[0] + "\"}");
            // Slot 0 is the token and slot 1 the process name. Slot n holds "a" followed by n, so
            // the field emailId:2 expects a2.
            String[] args = {"tok", process[0], "a2", "a3", "a4", "a5", "a6", "a7"};
            assertEquals(answers.get(process[0]), post(args));

            Map<String, String> expected = new HashMap<>();
            expected.put("tokenId", "tok");
            expected.put("processName", process[0]);
            for (int i = 1; i < process.length; i++) {
                String[] field = process[i].split(":");
                expected.put(field[0], args[Integer.parseInt(field[1])]);
            }
            // The whole map must match, so an extra or missing field fails, with the process name
            // as the message.
            assertEquals(process[0], expected, sent.get(process[0]));
        }
    }

    @Test
    public void aFailedOrUnknownRequestGivesAnEmptyAnswer() throws InterruptedException {
        // This post must give an empty result, yet the secure server still records two requests
        // for it: the tunnel and then the POST.
        assertEquals("", post("tok", "signInV2", "a2", "a3", "", "", "", ""));
        HttpUrl url = HttpUrl.get(new Constants().URL);
        assertEquals("a tunnel, then the post", 2, secure.getRequestCount());
        assertEquals("CONNECT " + url.host() + ":443 HTTP/1.1", secure.takeRequest().getRequestLine());
        RecordedRequest request = secure.takeRequest();
        assertEquals("POST " + url.encodedPath() + " HTTP/1.1", request.getRequestLine());
        assertNotNull("over TLS", request.getHandshake());

        // An unknown process name is recorded under the key null and sends a single field,
        // tokenID, holding the token.
        answers.put("null", "{}");
        assertEquals("{}", post("tok", "unknownProcess", "a2", "a3", "", "", "", ""));
        assertEquals("tok", sent.get("null").get("tokenID"));
        assertEquals(1, sent.get("null").size());
    }
}
