package vkeyone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

/** RSASSA-PSS parameters (RFC 8017): four optional fields, each left out when it holds its default. */
public class RsaPssParamsTest {
    private static final AlgorithmIdentifier SHA256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);

    @Test
    public void encodesLikeThePkcs1StructureAndReadsItBack() throws Exception {
        AlgorithmIdentifier mgf = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, SHA256);
        RsaPssParams params = new RsaPssParams(SHA256, mgf, new ASN1Integer(32), new ASN1Integer(1));
        byte[] der = params.getEncoded();
        assertArrayEquals(new RSASSAPSSparams(SHA256, mgf, new ASN1Integer(32), new ASN1Integer(1)).getEncoded(), der);

        RsaPssParams read = RsaPssParams.getInstance(der);
        assertEquals(SHA256, read.getHashAlgorithm());
        assertArrayEquals(der, read.getEncoded());
    }

    @Test
    public void absentFieldsTakeTheirDefaults() throws Exception {
        RsaPssParams defaults = RsaPssParams.getInstance(new DERSequence());
        assertEquals(RsaPssParams.DEFAULT_HASH_ALGORITHM, defaults.getHashAlgorithm());
        assertArrayEquals(new DERSequence().getEncoded(), defaults.getEncoded());
    }

    @Test
    public void anUnknownTagIsRefused() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERTaggedObject(true, 4, new ASN1Integer(1)));
        assertThrows(IllegalArgumentException.class, () -> RsaPssParams.getInstance(new DERSequence(v)));
    }
}
