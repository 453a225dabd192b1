package oooo00o;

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

/**
 * Holds four optional tagged fields, tags 0 to 3. Any field that is absent takes the matching
 * static default.
 */
public class m0 extends ASN1Object {
    public static final AlgorithmIdentifier OooOOo = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
    public static final AlgorithmIdentifier OooOOoo = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_mgf1, OooOOo);
    public static final ASN1Integer OooOo00 = new ASN1Integer(20L);
    public static final ASN1Integer OooOo0 = new ASN1Integer(1L);

    private AlgorithmIdentifier OooOOO;
    private AlgorithmIdentifier OooOOOO;
    private ASN1Integer OooOOOo;
    private ASN1Integer OooOOo0;

    /**
     * Returns obj unchanged if it is already an m0. Any other non-null value is read as a
     * sequence, and null gives null.
     */
    public static m0 OooOO0(
            Object obj) {
        if (obj instanceof m0) {
            return (m0) obj;
        }

        if (obj != null) {
            return new m0(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    /**
     * Private constructor.
     *
     * @param seq The sequence to construct the object from.
     */
    private m0(
            ASN1Sequence  seq) {
        // The defaults are set before the loop, so any field missing from the sequence keeps its
        // default value.
        OooOOO = OooOOo;
        OooOOOO = OooOOoo;
        OooOOOo = OooOo00;
        OooOOo0 = OooOo0;

        for (int i = 0; i != seq.size(); i++) {
            ASN1TaggedObject o = (ASN1TaggedObject) seq.getObjectAt(i);

            // Tags may come in any order. A repeated tag overwrites the earlier value, and any tag
            // other than 0 to 3 throws IllegalArgumentException.
            switch (o.getTagNo()) {
                case 0:
                    OooOOO = AlgorithmIdentifier.getInstance(o, true);
                    break;

                case 1:
                    OooOOOO = AlgorithmIdentifier.getInstance(o, true);
                    break;

                case 2:
                    OooOOOo = ASN1Integer.getInstance(o, true);
                    break;

                case 3:
                    OooOOo0 = ASN1Integer.getInstance(o, true);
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
    public m0(
            AlgorithmIdentifier hashAlgorithm,
            AlgorithmIdentifier maskGenAlgorithm,
            ASN1Integer saltLen,
            ASN1Integer trailerField) {
        this.OooOOO = hashAlgorithm;
        this.OooOOOO = maskGenAlgorithm;
        this.OooOOOo = saltLen;
        this.OooOOo0 = trailerField;
    }

    public AlgorithmIdentifier OooO() {
        return OooOOO;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();

        // A field equal to its default is left out of the output, so decoding this output gives
        // back the same four values.
        if (!OooOOO.equals(OooOOo)) {
            v.add(new DERTaggedObject(true, 0, OooOOO));
        }

        if (!OooOOOO.equals(OooOOoo)) {
            v.add(new DERTaggedObject(true, 1, OooOOOO));
        }

        if (!OooOOOo.equals(OooOo00)) {
            v.add(new DERTaggedObject(true, 2, OooOOOo));
        }

        if (!OooOOo0.equals(OooOo0)) {
            v.add(new DERTaggedObject(true, 3, OooOOo0));
        }

        return new DERSequence(v);
    }
}
