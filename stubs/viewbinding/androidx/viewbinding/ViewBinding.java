// Stand-in for androidx viewbinding's ViewBinding, which no registry here serves: only the
// member that the generated ActivityMainBinding implements.
package androidx.viewbinding;

import android.view.View;

/** A binding of one inflated layout. */
public interface ViewBinding {
  /** The root view of the bound layout. */
  View getRoot();
}
