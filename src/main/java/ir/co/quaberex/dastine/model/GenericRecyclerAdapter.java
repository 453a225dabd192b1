package ir.co.quaberex.dastine.model;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastinemodule.views.CertItem;

import java.util.ArrayList;
import java.util.List;

import vkeyone.X509Certificate2;

/**
 * RecyclerView adapter over a list of Sections. Certificate rows are CertItem views made by the
 * certificate item provider (by default a row that is not clickable).
 */
public class GenericRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Makes the view of a certificate row. */
    public interface CertItemProvider {
        CertItem create(Context context);
    }

    private final List<Section> sections = new ArrayList<>();
    private CertItemProvider certItemProvider = CertItem::new;
    private RecyclerView recyclerView;

    /** Drops every row; the caller notifies the change. */
    public void clearData() {
        sections.clear();
    }

    public void setSections(List<Section> newSections) {
        sections.clear();
        sections.addAll(newSections);
        notifyDataSetChanged();
    }

    public void setCertItemProvider(CertItemProvider provider) {
        certItemProvider = provider;
        // rows of the old provider would call back with its data: the list makes its rows anew
        if (recyclerView != null) recyclerView.setAdapter(this);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        return sections.get(position).viewType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(certItemProvider.create(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((CertItem) holder.itemView).bind((X509Certificate2) sections.get(position).item, position, null);
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }
}
