/*
 * Holds the ASN.1 parameters of RSA-PSS in four fields: hash algorithm, mask generation algorithm,
 * salt length and trailer field. getInstance decodes a sequence of optional, explicitly tagged
 * fields and fills any absent field with its default. toASN1Primitive writes only the fields that
 * differ from the defaults, so a decoded value re-encodes to the same set of fields.
 */
package vkeyone;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class RsaPssParams extends ASN1Object {
    /**
     * The defaults are SHA-1 with NULL parameters, MGF1 over that same SHA-1, a salt length of 20
     * and a trailer field of 1.
     */
    public static final AlgorithmIdentifier DEFAULT_HASH_ALGORITHM = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
    public static final AlgorithmIdentifier DEFAULT_MASK_GEN_FUNCTION = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, DEFAULT_HASH_ALGORITHM);
    public static final ASN1Integer DEFAULT_SALT_LENGTH = new ASN1Integer(20L);
    public static final ASN1Integer DEFAULT_TRAILER_FIELD = new ASN1Integer(1L);

    private AlgorithmIdentifier hashAlgorithm;
    private AlgorithmIdentifier maskGenAlgorithm;
    private ASN1Integer saltLength;
    private ASN1Integer trailerField;

    /**
     * Returns obj unchanged if it is already an RsaPssParams. Any other non-null value is read as a
     * sequence, and null gives null.
     */
    public static RsaPssParams getInstance(
            Object obj) {
        if (obj instanceof RsaPssParams) {
            return (RsaPssParams) obj;
        }

        if (obj != null) {
            return new RsaPssParams(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    /**
     * Private constructor.
     *
     * @param seq The sequence to construct the object from.
     */
    private RsaPssParams(
            ASN1Sequence  seq) {
        // Defaults are set first, so an empty sequence yields all four defaults and each tagged
        // element overrides exactly one field.
        hashAlgorithm = DEFAULT_HASH_ALGORITHM;
        maskGenAlgorithm = DEFAULT_MASK_GEN_FUNCTION;
        saltLength = DEFAULT_SALT_LENGTH;
        trailerField = DEFAULT_TRAILER_FIELD;

        for (int i = 0; i != seq.size(); i++) {
            // Every element must be a tagged object or this cast throws ClassCastException; when a
            // tag repeats, the last value wins.
            ASN1TaggedObject o = (ASN1TaggedObject) seq.getObjectAt(i);

            switch (o.getTagNo()) {
                case 0:
                    // true selects explicit tagging, so the value is read from inside the tag.
                    hashAlgorithm = AlgorithmIdentifier.getInstance(o, true);
                    break;

                case 1:
                    maskGenAlgorithm = AlgorithmIdentifier.getInstance(o, true);
                    break;

                case 2:
                    saltLength = ASN1Integer.getInstance(o, true);
                    break;

                case 3:
                    trailerField = ASN1Integer.getInstance(o, true);
                    break;

                default:
                    throw new IllegalArgumentException("unknown tag");
            }
        }
    }

    /**
     * Constructor.
     *
     * @param hashAlgorithm The hash algorithm to use.
     * @param maskGenAlgorithm The mask generation algorithm to use.
     * @param saltLen The 'saltLength' to use.
     * @param trailerField The 'trailerField' to use.
     */
    public RsaPssParams(
            AlgorithmIdentifier hashAlgorithm,
            AlgorithmIdentifier maskGenAlgorithm,
            ASN1Integer saltLen,
            ASN1Integer trailerField) {
        // There are no null checks; a null argument later makes toASN1Primitive throw
        // NullPointerException when it calls equals.
        this.hashAlgorithm = hashAlgorithm;
        this.maskGenAlgorithm = maskGenAlgorithm;
        this.saltLength = saltLen;
        this.trailerField = trailerField;
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();

        // Example: a salt length of 32 with all other fields at their defaults encodes as a
        // sequence holding only [2] INTEGER 32, and all defaults encode as an empty sequence.
        if (!hashAlgorithm.equals(DEFAULT_HASH_ALGORITHM)) {
            v.add(new DERTaggedObject(true, 0, hashAlgorithm));
        }

        if (!maskGenAlgorithm.equals(DEFAULT_MASK_GEN_FUNCTION)) {
            v.add(new DERTaggedObject(true, 1, maskGenAlgorithm));
        }

        if (!saltLength.equals(DEFAULT_SALT_LENGTH)) {
            v.add(new DERTaggedObject(true, 2, saltLength));
        }

        if (!trailerField.equals(DEFAULT_TRAILER_FIELD)) {
            v.add(new DERTaggedObject(true, 3, trailerField));
        }

        return new DERSequence(v);
    }
}
