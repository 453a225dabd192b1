package standin;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's NFC reader for tests: Robolectric's IsoDep, with the APDUs of a tag that has an
 * {@link IdCard} on it going to that card (other tags keep ShadowIsoDep's canned answers).
 * Registered for every test in robolectric.properties. A test taps a card with {@link #tap} and
 * hands the app the intent of {@link #techDiscovered}, as the system's NFC service does.
 */
@Implements(IsoDep.class)
public class NfcCardReader extends ShadowIsoDep {
    private static final Map<String, IdCard> FIELD = new ConcurrentHashMap<>();
    private Tag tag;

    /** The Tag the NFC service makes for this card held to the phone. */
    public static Tag tap(IdCard card) {
        byte[] uid = new byte[7];
        new SecureRandom().nextBytes(uid);
        FIELD.put(key(uid), card);
        return Tag.createMockTag(uid, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
    }

    public static Intent techDiscovered(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId());
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        IdCard card = tag == null ? null : FIELD.get(key(tag.getId()));
        if (card == null) {
            return super.transceive(data);
        }
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return card.transmit(data);
    }

    private static String key(byte[] uid) {
        StringBuilder hex = new StringBuilder();
        for (byte b : uid) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
