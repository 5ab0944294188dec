/*
 * Base RecyclerView adapter for a list of Arrival rows: it holds the list, the click listener and
 * the highlight state, and subclasses bind the rows. Rows are identified by vehicle id, both for
 * item ids and in ArrivalDiffCallback. A caller runs that callback against the old and new lists
 * before handing the new list to setItems and dispatching the result.
 */
package app.stops;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.in.citybus.model.Arrival;
import ua.in.citybus.model.RouteArrival;

import ads.RouteClickListener;

public abstract class ArrivalsAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
	protected final RouteClickListener clickListener;
	protected List<Arrival> items;
	protected RouteArrival selectedArrival;
	protected boolean highlightAll;

	public ArrivalsAdapter(List<Arrival> items, RouteClickListener clickListener, boolean highlightAll) {
		this.clickListener = clickListener;
		this.items = items;
		this.highlightAll = highlightAll;
	}

	public List<Arrival> getItems() {
		return items;
	}

	public Arrival getItem(int i) {
		return items.get(i);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getVehicle().getId();
	}

	/**
	 * Replaces the list without notifying the view, so the caller must dispatch changes itself,
	 * for example with a DiffUtil result computed against the old list before this call.
	 */
	public void setItems(List<Arrival> items) {
		this.items = items;
	}

	/**
	 * Notifies only the rows whose vehicle equals the previous or the new selection; a null side
	 * matches nothing. The non-null payload makes RecyclerView deliver a partial update to
	 * onBindViewHolder with payloads.
	 */
	public void setSelectedArrival(RouteArrival selectedArrival) {
		RouteArrival previous = this.selectedArrival;
		this.selectedArrival = selectedArrival;

		for (int i = 0; i < items.size(); i++) {
			RouteArrival vehicle = items.get(i).getVehicle();
			if (vehicle.equals(previous) || vehicle.equals(this.selectedArrival)) {
				notifyItemChanged(i, new Object());
			}
		}
	}

	public void setHighlightAll(boolean show) {
		this.highlightAll = show;
	}

	public static class ArrivalDiffCallback extends DiffUtil.Callback {
		private final List<Arrival> oldItems;
		private final List<Arrival> newItems;

		public ArrivalDiffCallback(List<Arrival> old, List<Arrival> update) {
			this.oldItems = old;
			this.newItems = update;
		}

		@Override
		public int getOldListSize() {
			return oldItems.size();
		}

		@Override
		public int getNewListSize() {
			return newItems.size();
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			// The same vehicle id means the same row, so a vehicle whose time changes is updated
			// in place rather than removed and re-added.
			return oldItems.get(oldItemPosition).getVehicle().getId() ==
					newItems.get(newItemPosition).getVehicle().getId();
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			final Arrival oldItem = oldItems.get(oldItemPosition);
			final Arrival newItem = newItems.get(newItemPosition);

			// getMinutes() counts seconds, so whole minutes are compared, as the rows show them.
			// Integer division maps -30 through 59 seconds to 0.
			return oldItem.getMinutes() / 60 == newItem.getMinutes() / 60 &&
					oldItem.getLabel().equals(newItem.getLabel()) &&
					oldItem.getOffset() == newItem.getOffset() &&
					oldItem.isEstimated() == newItem.isEstimated() &&
					oldItem.isJustDeparted() == newItem.isJustDeparted();
		}

	}

}
