/*
 * Checks that HttpConnection.readUrl returns a page body with its line breaks removed. It also
 * checks that readUrl returns an empty string when the server answers 404 or the address cannot be
 * parsed.
 */
package com.alnorio.cabs9211.Location;

import com.alnorio.cabs9211.AppTest;

import org.junit.Test;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;

public class HttpConnectionTest extends AppTest {

    @Test
    public void readUrlJoinsTheLinesAndGivesEmptyOnFailure() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only /page has a body, and its inner newline and trailing CRLF must be gone from
                // the joined result. Every other path gets a 404.
                return request.getPath().equals("/page")
                        ? new MockResponse().setBody("{\"status\":\n\"OK\"}\r\n")
                        : new MockResponse().setResponseCode(404);
            }
        });
        HttpConnection connection = new HttpConnection();
        assertEquals("{\"status\":\"OK\"}", connection.readUrl(server.url("/page").toString()));
        assertEquals("", connection.readUrl(server.url("/missing").toString()));
        assertEquals("", connection.readUrl("not a url"));
    }
}
