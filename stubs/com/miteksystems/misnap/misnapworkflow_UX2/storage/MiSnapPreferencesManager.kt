// Stand-in for MiSnap (Mitek's check capture SDK, not served): keeps, per document type, whether
// the user is still shown the first-time guide.
package com.miteksystems.misnap.misnapworkflow_UX2.storage

import android.content.Context
import com.miteksystems.misnap.params.DocType

object MiSnapPreferencesManager {
  @JvmStatic
  fun setIsFirstTimeUser(context: Context, isFirstTimeUser: Boolean, docType: DocType) {
    context.getSharedPreferences("MiSnapPreferences", Context.MODE_PRIVATE).edit()
      .putBoolean("isFirstTimeUser." + docType.name, isFirstTimeUser)
      .apply()
  }
}
