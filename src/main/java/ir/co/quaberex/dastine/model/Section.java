package ir.co.quaberex.dastine.model;

import java.util.ArrayList;
import java.util.List;

import vkeyone.X509Certificate2;

/** One row of a GenericRecyclerAdapter: the kind of row and the item it shows. */
public final class Section {
    /** A certificate row (views.CertItem). */
    public static final int CERT_ITEM = 0;

    final int viewType;
    final Object item;

    private Section(int viewType, Object item) {
        this.viewType = viewType;
        this.item = item;
    }

    /** One certificate row for each certificate, in list order. */
    public static List<Section> CertItem(List<? extends X509Certificate2> certificates) {
        List<Section> sections = new ArrayList<>();
        for (X509Certificate2 certificate : certificates) {
            sections.add(new Section(CERT_ITEM, certificate));
        }
        return sections;
    }
}
