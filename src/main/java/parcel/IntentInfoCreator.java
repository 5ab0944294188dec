/*
 * Rebuilds an IntentInfo from a parcel by reading field headers until the parcel position reaches
 * the end value and dispatching on each field number: 1 input id, 2 intent type, 3 PendingIntent,
 * 4 token, with other numbers skipped. Fields that are never read keep 0 or null.
 */
package parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import w1.b_2;

public final class IntentInfoCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel __parcel) {
		int intentType = 0;
		int inputId = 0;
		String token = null;
		PendingIntent res = null;
		int __metadata_end = b_2.y(__parcel);
		while (__parcel.dataPosition() < __metadata_end) {
			int __metadata_info = b_2.q(__parcel);
			switch (b_2.i(__metadata_info)) {
				case 1: inputId = b_2.s(__parcel, __metadata_info); break;
				case 2: intentType = b_2.s(__parcel, __metadata_info); break;
				case 4: token = b_2.d(__parcel, __metadata_info); break;
				case 3: res = b_2.c(__parcel, __metadata_info, PendingIntent.CREATOR); break;
				default:
					b_2.x(__parcel, __metadata_info);
			}
		}
		b_2.h(__parcel, __metadata_end);
		// The constructor order differs from the field numbers: input id, type, intent, token.
		IntentInfo _instance = new IntentInfo(inputId, intentType, res, token);
		return _instance;
	}
	@Override
	public final Object[] newArray(int size) {
		return new IntentInfo[size];
	}
}
