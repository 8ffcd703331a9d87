// Stand-in for androidx.viewbinding's ViewBinding (the view binding library, not served on this registry).
package androidx.viewbinding;

import android.view.View;

/** A generated binding: typed handles to a layout's views. */
public interface ViewBinding {
    View getRoot();
}
