/*
 * Checks that LicenseParser.parse turns a stored XML reply into a Body. On a success reply, each
 * element fills the Body field of the same name. A reply that is not valid XML, or one with no
 * license, gives null.
 */
package ir.co.quaberex.dastine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import ir.co.quaberex.dastine.model.webservice.Body;

/** The licence an older version stored as the raw XML reply (AuthenticationActivity.loadLicense). */
public class LicenseParserTest {

    @Test
    public void storedReplyGivesItsLicence() {
        // The empty customertype element does not stop the elements after it from being read.
        Body body = LicenseParser.parse("<response><code>success</code><body><activekey>AK</activekey>"
                + "<customercode>10570017867</customercode><customertype></customertype><email>e@x</email>"
                + "<nationalid>0012345679</nationalid><tel>09120000000</tel><license>L-1</license>"
                + "<sysinfo>S</sysinfo></body></response>");
        assertEquals("AK", body.getActivekey());
        assertEquals("10570017867", body.getCustomercode());
        assertEquals("09120000000", body.getTel());
        assertEquals("L-1", body.getLicense());
        assertEquals("S", body.getSysinfo());
    }

    @Test
    public void errorReplyOrNoLicenceGivesNull() {
        // an error code keeps its escaped quotes, which is not XML
        assertNull(LicenseParser.parse("<response><code id=\\\"12\\\">failed</code></response>"));
        // Even with a success code, an empty body gives null: no license means no result.
        assertNull(LicenseParser.parse("<response><code>success</code><body></body></response>"));
    }
}
