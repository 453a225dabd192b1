package oooo00o;

import o000OoOO.d1;
import o000OoOO.i1;
import o000OoOO.k;
import o000OoOO.m;
import o000OoOO.s;
import o000OoOO.t;
import o000OoOO.x0;
import o000OoOO.z;

import o000o00o.f;

import o000o0Oo.l;

/**
 * Holds four optional tagged fields, tags 0 to 3. Any field that is absent takes the matching
 * static default.
 */
public class m0 extends m {
    public static final l OooOOo = new l(f.OooO, x0.OooOOO);
    public static final l OooOOoo = new l(l0.OooO, OooOOo);
    public static final k OooOo00 = new k(20L);
    public static final k OooOo0 = new k(1L);

    private l OooOOO;
    private l OooOOOO;
    private k OooOOOo;
    private k OooOOo0;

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
            return new m0(t.OooOOOo(obj));
        }

        return null;
    }

    /**
     * Private constructor.
     *
     * @param seq The sequence to construct the object from.
     */
    private m0(
            t  seq) {
        // The defaults are set before the loop, so any field missing from the sequence keeps its
        // default value.
        OooOOO = OooOOo;
        OooOOOO = OooOOoo;
        OooOOOo = OooOo00;
        OooOOo0 = OooOo0;

        for (int i = 0; i != seq.OooOo0O(); i++) {
            z o = (z) seq.OooOOoo(i);

            // Tags may come in any order. A repeated tag overwrites the earlier value, and any tag
            // other than 0 to 3 throws IllegalArgumentException.
            switch (o.OooO0o0()) {
                case 0:
                    OooOOO = l.OooOO0O(o, true);
                    break;

                case 1:
                    OooOOOO = l.OooOO0O(o, true);
                    break;

                case 2:
                    OooOOOo = k.OooOOo0(o, true);
                    break;

                case 3:
                    OooOOo0 = k.OooOOo0(o, true);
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
            l hashAlgorithm,
            l maskGenAlgorithm,
            k saltLen,
            k trailerField) {
        this.OooOOO = hashAlgorithm;
        this.OooOOOO = maskGenAlgorithm;
        this.OooOOOo = saltLen;
        this.OooOOo0 = trailerField;
    }

    public l OooO() {
        return OooOOO;
    }

    @Override
    public s OooO0O0() {
        o000OoOO.f v = new o000OoOO.f();

        // A field equal to its default is left out of the output, so decoding this output gives
        // back the same four values.
        if (!OooOOO.equals(OooOOo)) {
            v.OooO00o(new i1(true, 0, OooOOO));
        }

        if (!OooOOOO.equals(OooOOoo)) {
            v.OooO00o(new i1(true, 1, OooOOOO));
        }

        if (!OooOOOo.equals(OooOo00)) {
            v.OooO00o(new i1(true, 2, OooOOOo));
        }

        if (!OooOOo0.equals(OooOo0)) {
            v.OooO00o(new i1(true, 3, OooOOo0));
        }

        return new d1(v);
    }
}
