// Stand-in for androidx viewbinding's ViewBindings, which no registry here serves: only the
// lookup that the generated ActivityMainBinding calls.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Lookups used by generated bindings. */
public final class ViewBindings {
  private ViewBindings() {}

  /** The view with this id below one of rootView's children, or null; rootView itself is not matched. */
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) return null;
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      View found = group.getChildAt(i).findViewById(id);
      if (found != null) return (T) found;
    }
    return null;
  }
}
