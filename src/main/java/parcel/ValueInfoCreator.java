/*
 * Rebuilds a ValueInfo from a parcel in the same loop form, mapping field 1 to text, 2 to type and
 * 3 to timestamp, and skipping other numbers.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import w1.b_2;

public final class ValueInfoCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel __parcel) {
		int type = 0;
		String text = null;
		// A missing timestamp field leaves -1, while type defaults to 0 and text to null.
		long timestamp = -1;
		int __metadata_end = b_2.y(__parcel);
		while (__parcel.dataPosition() < __metadata_end) {
			int __metadata_info = b_2.q(__parcel);
			switch (b_2.i(__metadata_info)) {
				case 1: text = b_2.d(__parcel, __metadata_info); break;
				case 2: type = b_2.s(__parcel, __metadata_info); break;
				case 3: timestamp = b_2.u(__parcel, __metadata_info); break;
				default:
					b_2.x(__parcel, __metadata_info);
			}
		}
		b_2.h(__parcel, __metadata_end);
		ValueInfo _instance = new ValueInfo(text, type, timestamp);
		return _instance;
	}
	@Override
	public final Object[] newArray(int size) {
		return new ValueInfo[size];
	}
}
