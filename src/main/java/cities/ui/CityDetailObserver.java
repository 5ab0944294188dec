/*
 * Connects the detail page's dbUpdateTime LiveData to CityItemFragment's view refresh. It holds
 * the fragment, the city and the views captured in onViewCreated. On every change it passes them,
 * together with the new value, to applyState, which recomputes the buttons, the status rows and
 * the date.
 */
package cities.ui;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import ua.in.citybus.model.City;

public final class CityDetailObserver implements Observer {
    public final CityItemFragment fragment;
    public final City city;
    public final Button selectButton;
    public final Button updateButton;
    public final Button downloadButton;
    public final Button cancelButton;
    public final LinearLayout statusLayout;
    public final TextView statusText;
    public final LinearLayout progressLayout;
    public final TextView dateText;
    public final ImageView checkImage;
    public final ImageView warningImage;

    public CityDetailObserver(CityItemFragment fragment, City city, Button selectButton, Button updateButton,
            Button downloadButton, Button cancelButton, LinearLayout statusLayout, TextView statusText,
            LinearLayout progressLayout, TextView dateText, ImageView checkImage, ImageView warningImage) {
        this.fragment = fragment;
        this.city = city;
        this.selectButton = selectButton;
        this.updateButton = updateButton;
        this.downloadButton = downloadButton;
        this.cancelButton = cancelButton;
        this.statusLayout = statusLayout;
        this.statusText = statusText;
        this.progressLayout = progressLayout;
        this.dateText = dateText;
        this.checkImage = checkImage;
        this.warningImage = warningImage;
    }

    /**
     * Implements the raw Observer interface, so the value arrives as an Object and is cast to
     * Long; dbUpdateTime carries Long values, so the cast holds.
     */
    @Override
    public final void onChanged(Object date) {
        CityItemFragment.applyState(fragment, city, selectButton, updateButton, downloadButton, cancelButton, statusLayout, statusText, progressLayout, dateText, checkImage, warningImage, (Long) date);
    }
}
