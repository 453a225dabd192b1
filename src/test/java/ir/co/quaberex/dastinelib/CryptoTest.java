/*
 * Tests Crypto against an IdCard presented through NfcCardReader. Before each test a new card with
 * PIN "1234" and unblock code "87654321" is tapped into the NFC reader of the shared App.crypto.
 * The tests then list the card's certificates, change the PIN, use up the wrong-PIN tries and
 * unblock with the code, and check that a second Crypto that never saw the card is refused. The
 * last test decodes one JWT segment.
 */
package ir.co.quaberex.dastinelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.nfc.NfcAdapter;

import ir.co.quaberex.dastinemodule.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import standin.IdCard;
import standin.NfcCardReader;
import vkeyone.X509Certificate2;

/** Crypto against the stand-in ID card, tapped through the host's NFC reader. */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private Crypto crypto;

    @Before
    public void tapCard() {
        // App.crypto is one object shared by every test, so a card must be tapped before each
        // test; handleTagIntent must accept the card or the test stops here.
        crypto = App.crypto;
        Intent intent = NfcCardReader.techDiscovered(NfcCardReader.tap(new IdCard("Sara Ahmadi", "1234", "87654321")));
        assertTrue(crypto.getNfcReader().handleTagIntent(intent));
    }

    @Test
    public void listsTheCardsCertificates() throws Exception {
        List<X509Certificate2> certs = crypto.listCertificates("", "");
        // An empty PIN and an empty filter return all three certificates, in card order: the
        // authentication certificate first, then the signature one.
        assertEquals(3, certs.size());
        assertTrue(certs.get(0).getCertificate().getSubjectX500Principal().getName().matches(".*OU=Authentication,CN=Sara Ahmadi.*"));
        assertTrue(certs.get(1).getCertificate().getSubjectX500Principal().getName().contains("OU=Signature"));
        // With the PIN and the "OU=Signature" filter, only the signature certificate is left.
        assertEquals(1, crypto.listCertificates("1234", "OU=Signature").size());
    }

    @Test
    public void changesThePin() throws Exception {
        // After a successful change ("0"), the old PIN gets "92" and the new PIN "5678" works.
        assertEquals("0", crypto.pinManager.changePin("1234", "5678"));
        assertEquals("92", crypto.pinManager.changePin("1234", "1111"));
        assertEquals("0", crypto.pinManager.changePin("5678", "1111"));
    }

    @Test
    public void wrongPinsBlockItAndThePukUnblocksIt() throws Exception {
        // Each wrong PIN gets a different code ("92", then "91", then "83"). Once "83" comes back,
        // even the right PIN "1234" gets "83", until unblockPin with the card's code returns "0".
        // A wrong code gets "94". The final change puts the PIN back to "1234".
        assertEquals("92", crypto.pinManager.changePin("0000", "5678"));
        assertEquals("91", crypto.pinManager.changePin("0000", "5678"));
        assertEquals("83", crypto.pinManager.changePin("0000", "5678"));
        assertEquals("83", crypto.pinManager.changePin("1234", "5678"));
        assertEquals("94", crypto.unblockPin("11111111", "5678"));
        assertEquals("0", crypto.unblockPin("87654321", "5678"));
        assertEquals("0", crypto.pinManager.changePin("5678", "1234"));
    }

    @Test
    public void aTagThatIsNotTheCardIsRefused() {
        // This Crypto gets neither the tapped card nor App.crypto's reader. It refuses an intent
        // with no tag and a mock ISO-DEP tag that is not the card, and listing certificates then
        // throws IOException.
        Crypto other = new Crypto(App.context);
        assertFalse(other.getNfcReader().handleTagIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)));
        assertFalse(other.getNfcReader().handleTagIntent(NfcCardReader.techDiscovered(android.nfc.Tag.createMockTag(
                new byte[]{1, 2, 3, 4}, new int[]{android.nfc.tech.TagTechnology.ISO_DEP}, new android.os.Bundle[]{new android.os.Bundle()}, 0L))));
        try {
            other.listCertificates("", "");
            fail("no card was accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void decodesAJwtSegment() {
        // The segment has no "=" padding and uses the URL-safe "-" and "_" characters, so
        // decodeSegment must accept both.
        assertEquals("{\"n\":\"<<??>>\"}", Crypto.decodeSegment("eyJuIjoiPDw_Pz4-In0"));
    }
}
