/*
 * Binds the shared city list into rows that show a logo, name, region, beta marker, availability
 * stars and icons for the state of the downloaded database. Each row forwards the tapped view and
 * its current position to the ItemClickListener, which lets CitiesFragment tell a tap on the
 * details card from a tap on the row. The list is stored as given, so its owner must call
 * notifyDataSetChanged after changing it.
 */
package cities.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.ColorIds;
import app.DrawableIds;
import app.LayoutIds;
import app.ViewIds;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.model.City;

import ads.AppPreferences;
import ads.ItemClickListener;

class CityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ItemClickListener listener;
    private final List<City> cities;

    /**
     * Looks up each row's views once, so binding does not repeat findViewById.
     */
    private static class CityViewHolder extends RecyclerView.ViewHolder {
        final ImageView logoImage;
        final LinearLayout flagsLayout;
        final TextView nameText;
        final View statusView;
        final TextView regionText;
        final LinearLayout starsLayout;
        final FrameLayout cardLayout;
        final ImageView flagImage;
        final ImageView lockImage;
        final ImageView infoImage;

        CityViewHolder(View root) {
            super(root);
            this.logoImage = (ImageView) root.findViewById(ViewIds.logo);
            this.flagsLayout = (LinearLayout) root.findViewById(ViewIds.itemContent);
            this.nameText = (TextView) root.findViewById(ViewIds.name);
            this.statusView = root.findViewById(ViewIds.availability);
            this.regionText = root.findViewById(ViewIds.region);
            // This is null for a layout without a stars container, and onBindViewHolder checks for
            // that.
            this.starsLayout = (LinearLayout) root.findViewById(ViewIds.stars);
            this.cardLayout = (FrameLayout) root.findViewById(ViewIds.details);
            this.flagImage = (ImageView) root.findViewById(ViewIds.upToDate);
            this.lockImage = (ImageView) root.findViewById(ViewIds.notDownloaded);
            this.infoImage = (ImageView) root.findViewById(ViewIds.updateAvailable);
        }
    }

    CityAdapter(List<City> cities, ItemClickListener listener) {
        this.cities = cities;
        this.listener = listener;
    }

    private City getCity(int position) {
        return this.cities.get(position);
    }

    /**
     * getBindingAdapterPosition returns NO_POSITION while the item is being removed or the data is
     * waiting for a layout pass, and such clicks are dropped.
     */
    private void onItemClick(CityViewHolder holder, View view) {
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            this.listener.onItemClick(view, position);
        }
    }

    @Override
    public int getItemCount() {
        return this.cities.size();
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.cityItem, parent, false);
        CityViewHolder holder = new CityViewHolder(view);
        // One listener serves both the whole row and the card. The view passed on is the one that
        // was tapped, so its id tells the two apart.
        View.OnClickListener onClick = v -> onItemClick(holder, v);
        holder.itemView.setOnClickListener(onClick);
        holder.cardLayout.setOnClickListener(onClick);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CityViewHolder viewHolder = (CityViewHolder) holder;
        City city = getCity(position);
        viewHolder.nameText.setText(city.getName());
        // The beta marker is shown only when getBeta() returns 1.
        viewHolder.statusView.setVisibility(city.getBeta() == 1 ? View.VISIBLE : View.GONE);
        viewHolder.regionText.setText(city.getRegion());

        // Glide shows the placeholder until the logo arrives and cancels any earlier load into a
        // recycled ImageView.
        Glide
                .with(viewHolder.logoImage.getContext())
                .load(city.getLogoUrl())
                .placeholder(DrawableIds.logoPlaceholder)
                .into(viewHolder.logoImage);

        if (viewHolder.starsLayout != null) {
            // Entry 0 of availabilities is skipped, so star i reflects entry i + 1. With [a, 3, 0,
            // 2] and four stars, star 0 is high, star 1 is hidden, star 2 is medium, and star 3 is
            // hidden because 3 is not below size - 1 = 3. An empty list hides every star.
            ArrayList<Integer> availabilities = city.getAvailabilities();
            for (int i = 0; i < viewHolder.starsLayout.getChildCount(); i++) {
                ImageView starImage = (ImageView) viewHolder.starsLayout.getChildAt(i);
                if (i < availabilities.size() - 1) {
                    int availability = availabilities.get(i + 1).intValue();
                    starImage.setVisibility(availability == 0 ? View.GONE : View.VISIBLE);
                    // 3 maps to the high colour, 2 to medium, and any other non-zero value to low.
                    int colorId = availability == 3 ? ColorIds.availabilityHigh
                            : (availability == 2 ? ColorIds.availabilityMedium : ColorIds.availabilityLow);
                    starImage.setColorFilter(ContextCompat.getColor(starImage.getContext(), colorId));
                } else {
                    starImage.setVisibility(View.GONE);
                }
            }
        }

        // INVISIBLE rather than GONE keeps the icon slots reserved so that rows line up.
        viewHolder.flagImage.setVisibility(city.isDbVersionCurrent() ? View.VISIBLE : View.INVISIBLE);
        long dbVersion = AppPreferences.getDbCurrentVersion(city.getId());
        // A stored version of 0 means nothing is downloaded, which the lock icon shows. The info
        // icon appears only for a downloaded database that is not current.
        viewHolder.lockImage.setVisibility(dbVersion == 0 ? View.VISIBLE : View.INVISIBLE);
        viewHolder.infoImage.setVisibility((dbVersion <= 0 || city.isDbVersionCurrent()) ? View.INVISIBLE : View.VISIBLE);
    }
}
