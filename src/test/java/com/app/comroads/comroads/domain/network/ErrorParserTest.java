/*
 * Checks ErrorParser.parseError on three failed Retrofit responses: a real 400 from the backend
 * carrying a message, a 502 with an HTML body, and a 500 with an empty JSON body. The last two
 * both yield an empty message rather than an exception.
 */
package com.app.comroads.comroads.domain.network;

import static org.junit.Assert.assertEquals;

import com.app.comroads.comroads.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

/** ErrorParser reads the message of a failed call (EventUploader uses it to tell "not created yet"). */
@RunWith(RobolectricTestRunner.class)
public class ErrorParserTest {

    @Test
    public void readsTheServersMessageAndGivesAnEmptyOneForABodyThatIsNotJson() throws Exception {
        standin.backend.BackendServer backend = Backend.start();
        // The next upload_title call returns 400 with this message, which parseError must pull
        // out.
        backend.failNext("api/upload_title", 1, 400, "multiple values identified");
        // execute runs the call synchronously; an error status comes back as a Response, not as an
        // exception.
        Response<Void> failed = ServiceLocator.getEventsService()
                .updateTitle(new com.app.comroads.comroads.domain.events.EventsApi.EventUploadBody(1, new java.util.Date(), "t"))
                .execute();
        assertEquals("multiple values identified", ErrorParser.parseError(failed).getMessage());

        // Built directly, without the backend: a body that is not JSON yields an empty message.
        Response<Void> gateway = Response.error(502, ResponseBody.create(MediaType.get("text/html"), "<html>Bad Gateway</html>"));
        assertEquals("", ErrorParser.parseError(gateway).getMessage());
        // An empty body declared as JSON also yields the empty message.
        Response<Void> empty = Response.error(500, ResponseBody.create(MediaType.get("application/json"), ""));
        assertEquals("", ErrorParser.parseError(empty).getMessage());
    }
}
