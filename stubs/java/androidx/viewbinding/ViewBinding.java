/*
 * Stand-in for androidx.viewbinding's ViewBinding (no registry here serves that library):
 * the one member the generated binding classes implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
