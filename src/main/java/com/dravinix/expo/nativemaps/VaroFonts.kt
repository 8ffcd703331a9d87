/*
 * Builds one Compose FontFamily from six bundled font resources, covering Normal, Medium and Bold
 * weights, each upright and italic. Text can then choose a face by weight and style alone, from a
 * single shared instance.
 */
package com.dravinix.expo.nativemaps

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

object VaroFonts {
    val nhaasGroteskDsPro = FontFamily(
        Font(R.font.nhaasgroteskdspro_55rg, FontWeight.Normal, FontStyle.Normal),
        Font(R.font.nhaasgroteskdspro_56it, FontWeight.Normal, FontStyle.Italic),
        Font(R.font.nhaasgroteskdspro_65md, FontWeight.Medium, FontStyle.Normal),
        Font(R.font.nhaasgroteskdspro_66mdit, FontWeight.Medium, FontStyle.Italic),
        Font(R.font.nhaasgroteskdspro_75bd, FontWeight.Bold, FontStyle.Normal),
        Font(R.font.nhaasgroteskdspro_76bdit, FontWeight.Bold, FontStyle.Italic),
    )
}
