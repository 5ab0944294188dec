/*
 * Empty Binder interface that adds no methods beyond IInterface.
 */
package ads.client;

import android.os.IInterface;

public interface PlaceholderInterface extends IInterface {}
