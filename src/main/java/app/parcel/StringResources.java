/*
 * Looks up string resources by name in the package that owns resource t1.q_2.a.
 */
package app.parcel;

import android.content.Context;
import android.content.res.Resources;

import app.parcel.n_2;

public class StringResources {
  private final Resources resources;
  private final String packageName;


  public StringResources(Context context) {
    n_2.l(context);
    this.resources = context.getResources();
    this.packageName = this.resources.getResourcePackageName(t1.q_2.a);
  }

  public String getStringByName(String name) {
    int indentifier = this.resources.getIdentifier(name, "string", this.packageName);
    String s = null;
    // getIdentifier returns 0 when no string of that name exists, so the result is null rather
    // than an exception.
    if (indentifier == 0) {
      return s;
    }
    return this.resources.getString(indentifier);
  }
}
