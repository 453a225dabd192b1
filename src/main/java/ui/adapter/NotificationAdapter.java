/*
 * Binds NotificationItem entries to rows inflated from item_notification, showing each item's
 * owner and subject, and passes a tapped row's view, position and item to an optional listener.
 * The caller's list is kept as given, not copied, so any change the caller makes to it is shown
 * once the adapter is notified.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.co.quaberex.dastine.R;
import ir.co.quaberex.dastine.model.webservice.NotificationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the signing queue: who asks and the subject. A null list shows no rows. Taps go to the
 * ItemClickListener with the row's item.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position, NotificationItem item);
    }

    private final LayoutInflater inflater;
    private final List<NotificationItem> items;
    /**
     * Stays null until it is set; taps before then are ignored.
     */
    private ItemClickListener itemClickListener;

    public NotificationAdapter(Context context, List<NotificationItem> items) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing.
        this.items = items == null ? new ArrayList<>() : items;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new ViewHolder(inflater.inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NotificationItem item = items.get(position);
        holder.owner.setText(item.getOwner());
        holder.subject.setText(item.getSubject());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView owner;
        final TextView subject;

        ViewHolder(View itemView) {
            super(itemView);
            owner = itemView.findViewById(R.id.txtNotificationOwner);
            subject = itemView.findViewById(R.id.txtNotificationSubject);
            // Each holder is its own click listener, set once when it is created rather than on
            // every bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time because a recycled holder's bind-time position can
            // be stale; NO_POSITION (-1) during pending changes would make items.get throw, which
            // the check below prevents.
            int position = getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(view, position, items.get(position));
            }
        }
    }
}
