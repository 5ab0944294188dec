/*
 * Shows each product as a row with its title, description, price and a buy button, and marks the
 * button active and disabled when the current purchase list holds a purchased entry for that
 * product's SKU. The product list is set once in the constructor. setPurchases swaps in a new
 * purchase list and rebinds every row so the buttons match it. A button click reaches the Listener
 * with the row's adapter position at click time, which the caller maps back to the product.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

/**
 * The subscriptions on sale; one already bought shows as active and can't be bought again.
 */
public class SubscriptionsAdapter extends RecyclerView.Adapter<SubscriptionsAdapter.ViewHolder> {
    /**
     * Read by index in onBindViewHolder and sized by getItemCount. The adapter never changes it,
     * so a caller that changes it must notify the adapter itself.
     */
    private final List<SkuDetails> products;
    private final Listener listener;
    /**
     * Not final because setPurchases replaces it. It is scanned in full for every row that is
     * bound.
     */
    private List<Purchase> purchases;

    public interface Listener {
        void onClick(View view, int position);
    }

    public SubscriptionsAdapter(List<SkuDetails> products, List<Purchase> purchases, Listener listener) {
        this.products = products;
        this.purchases = purchases;
        this.listener = listener;
    }

    public void setPurchases(List<Purchase> purchases) {
        this.purchases = purchases;
        notifyDataSetChanged();
    }

    /**
     * Only the PURCHASED state counts, so a product whose purchase is still pending keeps its
     * subscribe button.
     */
    private boolean isBought(SkuDetails product) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && purchase.getSkus().contains(product.getSku())) return true;
        }
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.subscriptionItem, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SkuDetails product = products.get(position);
        boolean bought = isBought(product);
        holder.title.setText(product.getTitle());
        holder.description.setText(product.getDescription());
        holder.price.setText(product.getPrice());
        // A bought product gets the active text and a disabled button, so it can't be bought a
        // second time.
        holder.buy.setText(bought ? StringIds.subscriptionActive : StringIds.subscribe);
        holder.buy.setEnabled(!bought);
        // The position is read when the click happens, not taken from the bind-time position,
        // because a row can move after binding. It can be NO_POSITION (-1) if the row has been
        // removed.
        holder.buy.setOnClickListener(v -> listener.onClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView price;
        final Button buy;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(ViewIds.subscriptionTitle);
            description = view.findViewById(ViewIds.subscriptionDescription);
            price = view.findViewById(ViewIds.subscriptionPrice);
            buy = view.findViewById(ViewIds.subscriptionBuy);
        }
    }
}
