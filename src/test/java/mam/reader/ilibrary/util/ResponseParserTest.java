/*
 * Checks ResponseParser against two hand-written responses. In the first, paging fields and the
 * inner data array are read back. In the second, meta code is 400, the first of the error messages
 * is returned, and the boolean data gives an empty array. An empty object yields status 0.
 */
package mam.reader.ilibrary.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class ResponseParserTest {

    @Test
    public void readsPagingAndDefaultsMissingParts() throws Exception {
        ResponseParser page = new ResponseParser(null, new JSONObject("{\"meta\":{\"code\":200},"
                + "\"data\":{\"current_page\":2,\"num_pages\":3,\"total_result\":45,\"data\":[{},{}]}}"));
        assertEquals(200, page.getStatusCode());
        assertEquals(2, page.getCurrentPage());
        assertEquals(3, page.getNumPages());
        assertEquals(45, page.getTotalResult());
        // The response has no offset key, so 0 is the expected default.
        assertEquals(0, page.getOffset());
        assertEquals(2, page.getDataDataArray().length());

        ResponseParser refused = new ResponseParser(null, new JSONObject(
                "{\"meta\":{\"code\":400,\"error_message\":[\"No copy left\",\"x\"]},\"data\":true}"));
        assertEquals("No copy left", refused.getErrorMessageString());
        assertEquals("true", refused.getDataString());
        assertEquals(0, refused.getDataDataArray().length());
        assertEquals(0, new ResponseParser(null, new JSONObject("{}")).getStatusCode());
    }
}
