/*
 * Shows route-search results as a RecyclerView list with two row layouts. Journeys whose getKind()
 * is 2 get a two-route transfer row, and every other kind gets a single-route direct row.
 * getItemViewType passes that kind to onCreateViewHolder, which inflates the layout and wires the
 * click handlers. It also passes it to onBindViewHolder, which casts the holder to the matching
 * type and fills its views from the Journey at that position. The routes list is shared state:
 * setRoutes swaps it and redraws every row, and click handlers read from it at click time to hand
 * the current Journey to the RouteClickListener.
 */
package app.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import j5.LayoutIds;
import j5.StringIds;
import j5.ViewIds;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.model.Journey;
import ua.in.citybus.model.Route;

class RouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives every row, color-bar and checkbox click; it is supplied once by the constructor.
     */
    private final RouteClickListener clickListener;
    /**
     * Stored by reference, not copied; it is replaced as a whole by setRoutes.
     */
    private List<Journey> routes;

    /**
     * Reads the position when the click happens rather than at bind time, so a row that has moved
     * still reports its current Journey. NO_POSITION, for example while a full refresh is pending,
     * drops the click instead of indexing with -1.
     */
    private void onTransferClick(TransferViewHolder holder, View view) {
        int pos = holder.getBindingAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) clickListener.onRouteClick(view, pos, routes.get(pos));
    }

    /**
     * Same lookup as onTransferClick for direct rows; it is kept separate because each lambda
     * captures its own holder type.
     */
    private void onDirectClick(DirectViewHolder holder, View view) {
        int pos = holder.getBindingAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) clickListener.onRouteClick(view, pos, routes.get(pos));
    }

    RouteAdapter(List<Journey> routes, RouteClickListener listener) {
        this.routes = routes;
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The journey's kind doubles as the view type. Only the value 2 is treated specially, so
        // any other value gets the direct layout.
        return routes.get(position).getKind();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setRoutes(List<Journey> routes) {
        this.routes = routes;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Journey journey = routes.get(position);
        Context context = holder.itemView.getContext();
        // The three format strings are fetched once per bind and reused for both legs; each is
        // given one numeric argument.
        final String timeMask = context.getString(StringIds.format_walk_distance);
        final String distMask = context.getString(StringIds.format_route_distance);
        final String minMask = context.getString(StringIds.format_duration_minutes);
        // r2 is only read on the transfer branch; the direct branch uses r1 alone.
        final Route r1 = journey.getRouteA(), r2 = journey.getRouteB();

        // view type 2 is a journey with a transfer
        if (getItemViewType(position) == 2) {
            TransferViewHolder holder1 = (TransferViewHolder) holder;
            holder1.leftColor.setBackgroundResource(r1.getPaletteColorRes());
            holder1.rightColor.setBackgroundResource(r2.getPaletteColorRes());
            holder1.leftRouteName.setText(r1.getName());
            holder1.rightRouteName.setText(r2.getName());

            // INVISIBLE rather than GONE keeps the price slot's space, so rows with and without a
            // price line up; the text is still set even while hidden.
            holder1.leftDistance.setVisibility(r1.getPrice() > 0 ? View.VISIBLE : View.INVISIBLE);
            holder1.rightDistance.setVisibility(r2.getPrice() > 0 ? View
                    .VISIBLE : View.INVISIBLE);
            holder1.leftDistance.setText(r1.getPriceText(context));
            holder1.rightDistance.setText(r2.getPriceText(context));

            // The setText(int) overload is used here, so getVehicleTypeRes must return a valid
            // string resource id or Resources.NotFoundException is thrown.
            holder1.leftStopName.setText(r1.getVehicleTypeRes());
            holder1.rightStopName.setText(r2.getVehicleTypeRes());

            holder1.leftStartStop.setText(journey.getStopA().getName());
            holder1.rightStartStop.setText(journey.getStopB().getName());

            // Compares the stop where the first route is left (B) with the stop where the second
            // is boarded (C); equal ids mean there is no walk between them.
            boolean samePoint = journey.getStopB().getId() == journey.getStopC().getId();

            // When samePoint is true, the transfer block and its walk text are removed from layout
            // entirely, and the arrow turns to 225 degrees instead of 135.
            holder1.transferLayout.setVisibility(samePoint ? View.GONE : View.VISIBLE);
            holder1.transferTime.setVisibility(samePoint ? View.GONE : View.VISIBLE);
            holder1.transferStopName.setText(journey.getStopC().getName());
            holder1.transferStopAlt.setText(journey.getStopD()
                    .getName());
            holder1.arrowIcon.setRotation(samePoint ? 180f + 45f : 90f + 45f);
            // leftTime formats stop A's getDistance(), rightTime stop D's, and transferTime the
            // distanceTo between stops B and C, each with the format_walk_distance mask.
            holder1.leftTime.setText(String.format(Locale.getDefault(), timeMask, journey
                    .getStopA().getDistance()));
            holder1.rightTime.setText(String.format(Locale.getDefault(), timeMask,
                    journey.getStopD().getDistance()));
            holder1.transferTime.setText(String.format(Locale.getDefault(), timeMask, journey
                    .getStopB().distanceTo(journey.getStopC())));
            // Costs are divided by 1000 as doubles before formatting; for example, a forward cost
            // of 2500 is passed as 2.5.
            holder1.leftWaitTime.setText(String.format(Locale.getDefault(), distMask, journey
                    .getCostForward() / 1000d));
            holder1.rightWaitTime.setText(String.format(Locale.getDefault(), distMask, journey
                    .getCostBackward() / 1000d));
            // Durations are divided by 60 and truncated, so 754 becomes 12; any negative duration
            // shows "???" instead of a number.
            holder1.leftMinutes.setText(journey.getDurationForward() >= 0 ? String.format(Locale
                    .getDefault(), minMask, (int) (journey.getDurationForward() / 60)) : "???");
            holder1.rightMinutes.setText(journey.getDurationBackward() >= 0 ? String.format
                    (Locale.getDefault(), minMask, (int) (journey.getDurationBackward() / 60))
                    : "???");
            // The checkbox mirrors journey.isReversed(). Its own click toggle is not written back,
            // so the next bind restores whatever isReversed returns.
            holder1.selectedBox.setChecked(journey.isReversed());
        } else {
            // Any view type other than 2 lands here, so onCreateViewHolder must have built a
            // DirectViewHolder for that type; both methods test the same value.
            DirectViewHolder holder1 = (DirectViewHolder) holder;
            holder1.colorBar.setBackgroundResource(r1.getPaletteColorRes());
            holder1.routeName.setText(r1.getName());
            holder1.distance.setVisibility(r1.getPrice() > 0 ? View.VISIBLE : View.INVISIBLE);
            holder1.distance.setText(r1.getPriceText(context));
            holder1.stopName.setText(r1.getVehicleTypeRes());
            holder1.startStop.setText(journey.getStopA().getName());
            holder1.endStop.setText(journey.getStopB().getName());
            holder1.startTime.setText(String.format(Locale.getDefault(), timeMask, journey
                    .getStopA().getDistance()));
            holder1.endTime.setText(String.format(Locale.getDefault(), timeMask, journey
                    .getStopB().getDistance()));
            holder1.waitLeft.setText(String.format(Locale.getDefault(), distMask, journey
                    .getCostForward() / 1000d));
            holder1.waitMinutes.setText(journey.getDurationForward() >= 0 ? String.format(Locale
                    .getDefault(), minMask, (int) (journey.getDurationForward() / 60)) : "???");
            holder1.selectedBox.setChecked(journey.isReversed());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder;
        View.OnClickListener listener;
        CheckBox checkBox;
        // Must use the same test as onBindViewHolder, or the cast there fails with
        // ClassCastException.
        if (viewType == 2) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_route_transfer, parent, false);
            TransferViewHolder transferHolder = new TransferViewHolder(itemView);
            holder = transferHolder;
            // The lambda captures the holder, not a position, so one listener serves the row
            // through every recycle.
            listener = view -> onTransferClick(transferHolder, view);
            transferHolder.leftColor.setOnClickListener(listener);
            transferHolder.rightColor.setOnClickListener(listener);
            transferHolder.itemView.setOnClickListener(listener);
            checkBox = transferHolder.selectedBox;
        } else {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_route_direct, parent, false);
            DirectViewHolder directHolder = new DirectViewHolder(itemView);
            holder = directHolder;
            listener = view -> onDirectClick(directHolder, view);
            directHolder.colorBar.setOnClickListener(listener);
            directHolder.itemView.setOnClickListener(listener);
            checkBox = directHolder.selectedBox;
        }
        // Checkbox clicks go to the same listener as the row, so the RouteClickListener receives
        // the checkbox as the view and can tell it apart from a row or color-bar click.
        checkBox.setOnClickListener(listener);
        return holder;
    }

    /**
     * Caches the transfer row's child views once per inflation so binding does no lookups. What
     * each field shows is set in onBindViewHolder: leftDistance gets the price, leftStopName the
     * vehicle type, leftTime a walk figure, leftWaitTime the cost and leftMinutes the duration.
     */
    private static class TransferViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView leftDistance, rightDistance, leftStartStop, rightStartStop;
        final TextView leftStopName, rightStopName, transferStopName, transferStopAlt;
        final TextView leftWaitTime, rightWaitTime, leftMinutes, rightMinutes;
        final TextView leftTime, rightTime, transferTime, leftRouteName, rightRouteName;
        final LinearLayout leftColor, rightColor;
        final LinearLayout transferLayout;
        final ImageView arrowIcon;
        final CheckBox selectedBox;

        TransferViewHolder(View v) {
            super(v);
            itemView = v;
            leftColor = v.findViewById(ViewIds.route_color_first);
            rightColor = v.findViewById(ViewIds.route_color_second);
            leftRouteName = v.findViewById(ViewIds.route_name_first);
            rightRouteName = v.findViewById(ViewIds.route_name_second);
            leftDistance = v.findViewById(ViewIds.route_price_first);
            rightDistance = v.findViewById(ViewIds.route_price_second);
            leftStopName = v.findViewById(ViewIds.route_type_first);
            rightStopName = v.findViewById(ViewIds.route_type_second);
            // leftStartStop receives stop A, rightStartStop stop B, transferStopName stop C and
            // transferStopAlt stop D.
            leftStartStop = v.findViewById(ViewIds.stop_start);
            rightStartStop = v.findViewById(ViewIds.stop_transfer_first);

            arrowIcon = v.findViewById(ViewIds.transfer_arrow);
            transferStopName = v.findViewById(ViewIds.stop_transfer_second);
            transferLayout = v.findViewById(ViewIds.transfer_layout);
            transferStopAlt = v.findViewById(ViewIds.stop_end);

            leftTime = v.findViewById(ViewIds.walk_start);
            rightTime = v.findViewById(ViewIds.walk_end);
            transferTime = v.findViewById(ViewIds.walk_transfer);
            leftWaitTime = v.findViewById(ViewIds.distance_first);
            rightWaitTime = v.findViewById(ViewIds.distance_second);
            leftMinutes = v.findViewById(ViewIds.duration_first);
            rightMinutes = v.findViewById(ViewIds.duration_second);
            selectedBox = v.findViewById(ViewIds.checkbox);
        }
    }

    /**
     * Single-route counterpart of TransferViewHolder, holding one color bar, price, type, start
     * and end stops, two walk figures, a cost and a duration.
     */
    private static class DirectViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView distance, startStop, endStop, stopName;
        final TextView waitLeft, waitMinutes, startTime, endTime, routeName;
        final LinearLayout colorBar;
        final CheckBox selectedBox;

        DirectViewHolder(View v) {
            super(v);
            itemView = v;
            colorBar = v.findViewById(ViewIds.route_color);
            routeName = v.findViewById(ViewIds.route_name);
            stopName = v.findViewById(ViewIds.route_type);
            distance = v.findViewById(ViewIds.route_price);
            startStop = v.findViewById(ViewIds.stop_start);
            endStop = v.findViewById(ViewIds.stop_end);
            startTime = v.findViewById(ViewIds.walk_start);
            endTime = v.findViewById(ViewIds.walk_end);
            // waitLeft shows the formatted cost and waitMinutes the duration.
            waitLeft = v.findViewById(ViewIds.distance);
            waitMinutes = v.findViewById(ViewIds.duration);
            selectedBox = v.findViewById(ViewIds.checkbox);
        }
    }

    /**
     * Callback that receives the clicked view, its adapter position and the Journey there; one
     * instance handles both row types.
     */
    public interface RouteClickListener {
        void onRouteClick(View view, int position, Journey journey);
    }
}
