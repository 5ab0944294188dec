/*
 * A transit route loaded from JSON, stored through ObjectBox and passed between components as a
 * Parcelable. Its raw strings (path points, stop lists, description) are parsed on first use into
 * a DistanceModel, a RouteTimetable and description lines, and cached per instance. Display state
 * such as color, color indexes, selection and count is set at runtime by callers. The parcel
 * carries the colors but not selection or count. Drawable, color and string resources are looked
 * up by names built from the route type.
 */
package ua.in.citybus.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.graphics.ColorUtils;

import io.objectbox.annotation.Entity;

import res.StringIds;

import java.util.ArrayList;
import java.util.Locale;

import ads.AppPreferences;
import ads.UiUtils;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.annotations.Expose;
import androidx.collection.LongSparseArray;

@Entity
public class Route implements Parcelable
{

	/**
	 * getDirectionAt yields only FORWARD, BACKWARD or UNKNOWN; any direction other than FORWARD is
	 * treated as backward by getStopsByDirection.
	 */
	public final static byte DIRECTION_UNKNOWN = 0;
	public final static byte DIRECTION_FORWARD = 1;
	public final static byte DIRECTION_BACKWARD = 2;
	public final static byte DIRECTION_BOTH = 3;

	@Expose
	private float priceMin = 0;
	@Expose
	private int disabled = 0;
	@Expose
	private String note = "";
	@Expose
	private String zone = "";

	@Expose
	private long id;
	@Expose
	private int trackerId;
	@Expose
	private int type;
	@Expose
	private String name;
	@Expose
	private int nameNumeric;
	@Expose
	private float price;
	@Expose
	private int intervalMin;
	@Expose
	private int intervalMax;
	/**
	 * Index into the path points where the backward direction begins, as getDirectionAt uses it.
	 */
	@Expose
	private int midpoint;
	@Expose
	private String points;
	@Expose
	private String stopsForward;
	@Expose
	private String stopsBackward;
	@Expose
	private float lengthForward;
	@Expose
	private float lengthBackward;
	@Expose
	private String workStart;
	@Expose
	private String workEnd;
	@Expose
	private String description;
	@Expose
	private float avgSpeed;

	private String[] descriptionLines;
	private String nameAlt;

	private DistanceModel path;
	private int color;
	/**
	 * -1 until a color index is assigned.
	 */
	private int colorIndex = -1;
	private int permanentColorIndex = -1;
	private PolylineOptions polylineOptions;
	private boolean selected;
	private RouteTimetable stops;
	/**
	 * Shared by every route. setPolylineWidth changes it for new polylines, and cached options
	 * pick it up on the next getPolylineOptions call.
	 */
	private static int POLYLINE_WIDTH = AppPreferences.getPolylineWidth();
	/**
	 * A non-zero count makes isDisabled return false even when the disabled flag is 1.
	 */
	private int count;

	/**
	 * Built once as the trimmed name plus "*", so " 12 " gives "12*".
	 */
	private String getNameAlt()
	{
		if (nameAlt == null)
		{
			nameAlt = name.trim().concat("*");
		}
		return nameAlt;
	}

	public static void setPolylineWidth(int value)
	{
		POLYLINE_WIDTH = value;
	}

	public String getDisplayName(boolean alt)
	{
		return alt? getNameAlt(): name.trim();
	}

	public int getNameNumeric()
	{
		return nameNumeric;
	}

	public String getNote()
	{
		return note;
	}

	public DistanceModel getPath()
	{
		if (path == null)
		{
			path = DistanceModel.parse(points);
		}
		return path;
	}

	public int getPermanentColorIndex()
	{
		return permanentColorIndex;
	}

	public String getPoints()
	{
		return points;
	}

	/**
	 * The options are built once from the path, and later calls only refresh color and width. The
	 * color's alpha is forced to 224 on every call.
	 */
	public PolylineOptions getPolylineOptions()
	{
		int color = ColorUtils.setAlphaComponent(this.color, 224);
		if (polylineOptions == null)
		{
			DistanceModel path = getPath();
			polylineOptions = new PolylineOptions()
				.width(POLYLINE_WIDTH)
				.zIndex(0.5f)
				.color(color);

			for (PathPoint pathPoint : path.getPoints())
			{
				polylineOptions.add(pathPoint
					.getLatLng());
			}
			// The first point is appended again, so a path A, B, C is drawn as A, B, C, A.
			if (path.size()>0)
			{
				// join the ends
				polylineOptions.add((path.get(0).getLatLng()));
			}
		} else
		{
			polylineOptions.color(color);
			polylineOptions.width(POLYLINE_WIDTH);
		}
		return polylineOptions;
	}

	public float getPrice()
	{
		return price;
	}

	public float getPriceMin()
	{
		return priceMin;
	}

	/**
	 * Uses the range format only when priceMin is positive. The regex then removes zero-only
	 * fractions, so "10.00" becomes "10" while "15.50" and "12.05" stay as they are.
	 */
	public String getPriceText(Context context)
	{
		String text = context.getString(
			priceMin>0? StringIds.priceRangeFormat: StringIds.priceFormat,
			context.getString(StringIds.currencySymbol), price, priceMin
		);
		return text.replaceAll("[,.]0+(?!\\d)", "");
	}

	/**
	 * Every direction except DIRECTION_FORWARD, including UNKNOWN and BOTH, gets the backward
	 * times.
	 */
	public LongSparseArray<StopTime> getStopsByDirection(byte direction)
	{
		RouteTimetable stopCollection = getStopCollection();
		return direction == DIRECTION_FORWARD
			?stopCollection.getForwardTimes()
			:stopCollection.getBackwardTimes();
	}

	/**
	 * Built once from both stop strings, the parsed path, both lengths and the missing-length
	 * flag.
	 */
	public RouteTimetable getStopCollection()
	{
		if (stops == null)
		{
			stops = new RouteTimetable(
				stopsForward,
				stopsBackward,
				getPath(),
				lengthForward, lengthBackward,
				hasMissingLength());
		}
		return stops;
	}

	public String getStopsBackward()
	{
		return stopsBackward;
	}

	public String getStopsForward()
	{
		return stopsForward;
	}

	public ArrayList<Long> getStopIds(byte direction)
	{
		return getStopCollection()
			.getIds(direction);
	}

	public int getTrackerId()
	{
		return trackerId;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * Disabled routes get the gray variant; otherwise the type is appended to the name, so type 2
	 * gives "bg_rounded_all_2". The name is resolved through UiUtils.getIdentifier.
	 */
	public int getBackgroundRes()
	{
		return UiUtils.getIdentifier(
			null,
			isDisabled()
				?"bg_rounded_all_gray"
				:String
				.format(Locale.US, "bg_rounded_all_%d", type),
			"drawable");
	}
	
	public int getMarkerColorRes()
	{
		return UiUtils.getIdentifier(
			null,
			isDisabled()
				?"markerColor"
				:String
				.format(Locale.US, "markerColor%d", type),
			"color");
	}
	
	public int getPaletteColorRes()
	{
		return UiUtils.getIdentifier(
			null,
			isDisabled()
				?"palette"
				:String
				.format(Locale.US, "palette_%d", type),
			"color");
	}
	
	public int getVehicleIconRes()
	{
		return UiUtils.getIdentifier(
			null,
			String.format(Locale.US, "ic_vehicle_type_%d", type),
			"drawable"
		);
	}

	public int getVehicleTypeShortRes()
	{
		return UiUtils.getIdentifier(
			null,
			String.format(Locale.US, "vehicle_type_short_%d", type),
			"string"
		);
	}
	
	public int getVehicleTypeRes()
	{
		return UiUtils.getIdentifier(
			null,
			String.format(Locale.US, "vehicle_type_%d", type),
			"string"
		);
	}

	public String getWorkEnd()
	{
		return workEnd;
	}
	
	public String getWorkStart()
	{
		return workStart;
	}
	
	public float getAvgSpeed()
	{
		return avgSpeed;
	}
	
	public String getZone()
	{
		return zone;
	}
	
	public int getColor()
	{
		return color;
	}
	
	/**
	 * True if either direction's length is exactly 0.
	 */
	public boolean hasMissingLength()
	{
		return lengthBackward==0 || lengthForward==0;
	}

	public int getColorIndex()
	{
		return colorIndex;
	}
	
	public boolean isDisabled()
	{
		return disabled==1 && count==0;
	}
	
	public boolean isSelected()
	{
		return selected;
	}

	public int getCount()
	{
		return count;
	}

	public void setColors(int color, int colorIndex)
	{
		this.color = color;
		this.colorIndex = colorIndex;
	}

	public String getDescription()
	{
		return description;
	}
	
	public void setCount(int count)
	{
		this.count = count;
	}

	/**
	 * Splits on a hyphen surrounded by whitespace and wraps bracketed parts in italic tags, so "A
	 * - [via B] - C" gives ["A", "<i>via B</i>", "C"]. The cached array itself is returned, so
	 * changes made by callers persist.
	 */
	public String[] getDescriptionLines()
	{
		if (descriptionLines == null)
		{
			descriptionLines = getDescription().split("\\s-\\s");
			for (int i = 0; i<descriptionLines.length; i++)
			{
				String line = descriptionLines[i];
				if (line.startsWith("[") && line.endsWith("]"))
				{
					// noinspection HtmlUnknownTag
					descriptionLines[i] = "<i>".concat(line.substring(1, line.length()-1)).concat("</i>");
				}
			}
		}
		return descriptionLines;
	}

	public void setDisabled(int disabled)
	{
		this.disabled = disabled;
	}
	
	public void setId(long newId)
	{
		id = newId;
	}
	
	/**
	 * For example, with 10 path points and midpoint 6, index 3 is forward, index 6 is backward,
	 * and index 10 or -1 is unknown.
	 */
	public int getDirectionAt(int index)
	{
		return index >= 0 && index < getPath().size()
			?index < midpoint
			?DIRECTION_FORWARD
			:DIRECTION_BACKWARD
			:DIRECTION_UNKNOWN;
	}
	
	public void setPermanentColorIndex(int permanentColor)
	{
		this.permanentColorIndex = permanentColor;
	}
	
	public int getDisabled()
	{
		return disabled;
	}
	
	public void setSelected(boolean flag)
	{
		selected = flag;
	}
	
	public void toggleSelected()
	{
		selected = !selected;
	}

	/**
	 * Returns "" when a length is missing. Forward takes the last description line and any other
	 * direction takes the first. If that line is italic and there are more than two lines, the
	 * neighbouring line is put in front, so ["A", "B", "<i>x</i>"] forward gives "B / <i>x</i>".
	 */
	public String getStopName(int direction)
	{
		if (hasMissingLength())
		{
			return "";
		}
		String[] descriptionLines = getDescriptionLines();
		int index = descriptionLines.length;
		String stopName = direction==DIRECTION_FORWARD
			?descriptionLines[index-1]
			:descriptionLines[0];
		if (stopName.startsWith("<i>") && index>2)
		{
			String nextStopName = direction==DIRECTION_FORWARD
				?descriptionLines[index-2]
				:descriptionLines[1];
			stopName = nextStopName.concat(" / ").concat(stopName);
		}
		return stopName;
	}

	public long getId()
	{
		return id;
	}
	
	public int getIntervalMax()
	{
		return intervalMax;
	}
	
	public int getIntervalMin()
	{
		return intervalMin;
	}

	public float getLength(int direction)
	{
		return direction==DIRECTION_FORWARD?lengthForward:lengthBackward;
	}

	public float getLengthBackward()
	{
		return lengthBackward;
	}
	
	public float getLengthForward()
	{
		return lengthForward;
	}
	
	public int getMidpoint()
	{
		return midpoint;
	}
	
	public String getName()
	{
		return name.trim();
	}
	
/* misc */

	public Route()
	{
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so both methods must change
	 * together. selected, count and the parsed caches are not in the parcel and start at their
	 * defaults.
	 */
	protected Route(Parcel in)
	{
		id = in.readLong();
		trackerId = in.readInt();
		type = in.readInt();
		name = in.readString();
		nameNumeric = in.readInt();
		price = in.readFloat();
		priceMin = in.readFloat();
		intervalMin = in.readInt();
		intervalMax = in.readInt();
		midpoint = in.readInt();
		points = in.readString();
		stopsForward = in.readString();
		stopsBackward = in.readString();
		lengthForward = in.readFloat();
		lengthBackward = in.readFloat();
		workStart = in.readString();
		workEnd = in.readString();
		description = in.readString();
		note = in.readString();
		zone = in.readString();
		disabled = in.readInt();
		avgSpeed = in.readFloat();
		color = in.readInt();
		colorIndex = in.readInt();
		permanentColorIndex = in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(id);
		dest.writeInt(trackerId);
		dest.writeInt(type);
		dest.writeString(name);
		dest.writeInt(nameNumeric);
		dest.writeFloat(price);
		dest.writeFloat(priceMin);
		dest.writeInt(intervalMin);
		dest.writeInt(intervalMax);
		dest.writeInt(midpoint);
		dest.writeString(points);
		dest.writeString(stopsForward);
		dest.writeString(stopsBackward);
		dest.writeFloat(lengthForward);
		dest.writeFloat(lengthBackward);
		dest.writeString(workStart);
		dest.writeString(workEnd);
		dest.writeString(description);
		dest.writeString(note);
		dest.writeString(zone);
		dest.writeInt(disabled);
		dest.writeFloat(avgSpeed);
		dest.writeInt(color);
		dest.writeInt(colorIndex);
		dest.writeInt(permanentColorIndex);
	}

	@Override
	public String toString()
	{
		return String.format(Locale.US, "Route %s; id:%d; type:%d", name, id, type);
	}

	/**
	 * Required by the Parcelable contract; rebuilds a Route through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>()
	{
		@Override
		public Route createFromParcel(Parcel in)
		{
			return new Route(in);
		}

		@Override
		public Route[] newArray(int size)
		{
			return new Route[size];
		}
	};
}
