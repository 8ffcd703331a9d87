/*
 * Draws the shadow view into a 100 by 100 bitmap and probes single pixels. Outside the hole each
 * pixel equals the shadowColor as an ARGB int, and inside it each pixel is fully transparent (0).
 * One test places the hole from padding and corner radius, the other from a sibling view's bounds
 * plus a margin.
 */
package expo.modules.mitek.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import expo.modules.mitek.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomShadowMiTekTest {
  private val shade = 0x80000000.toInt()

  private fun drawn(view: View): Bitmap {
    // layout gives the view its 100 by 100 bounds before draw. drawn() lays it out again on each
    // call, so a second draw picks up a target that has moved since.
    view.layout(0, 0, 100, 100)
    return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
  }

  @Test
  fun shadesAllButTheRoundedRectangleInsideThePadding() {
    val attrs = Robolectric.buildAttributeSet()
      .addAttribute(R.attr.paddingHorizontal, "10px")
      .addAttribute(R.attr.paddingVertical, "20px")
      .addAttribute(R.attr.cornerRadius, "8px")
      .addAttribute(R.attr.shadowColor, "#80000000")
      .build()
    val bitmap = drawn(CustomShadowMiTek(RuntimeEnvironment.getApplication(), attrs))
    // Padding of 10 and 20 leaves a hole from (10,20) to (90,80), so x 5 and y 15 fall outside it.
    // (11,21) lies inside that rectangle, but its corner is rounded with radius 8 about (18,28),
    // about 9.2 away, so it stays shaded. (12,50) sits on a straight edge and is clear.
    assertEquals(shade, bitmap.getPixel(5, 50))
    assertEquals(shade, bitmap.getPixel(50, 15))
    assertEquals(shade, bitmap.getPixel(11, 21))
    assertEquals(0, bitmap.getPixel(50, 50))
    assertEquals(0, bitmap.getPixel(12, 50))
  }

  @Test
  fun holeFollowsTheTargetViewOnceItIsLaidOut() {
    val attrs = Robolectric.buildAttributeSet()
      .addAttribute(R.attr.adjustToView, "@android:id/text1")
      .addAttribute(R.attr.adjustedViewMargin, "5px")
      .addAttribute(R.attr.shadowColor, "#80000000")
      .build()
    val parent = FrameLayout(RuntimeEnvironment.getApplication())
    val target = View(parent.context).apply { id = android.R.id.text1 }
    val shadow = CustomShadowMiTek(parent.context, attrs)
    parent.addView(target)
    parent.addView(shadow)
    // Before the target is laid out, (5,5) is left unshaded.
    assertEquals(0, drawn(shadow).getPixel(5, 5))
    target.layout(40, 40, 60, 60)
    val bitmap = drawn(shadow)
    // The target at 40 to 60 plus the 5px margin gives a hole from 35 to 65, so x 30 is shaded and
    // x 36 is clear.
    assertEquals(shade, bitmap.getPixel(30, 50))
    assertEquals(0, bitmap.getPixel(36, 50))
  }
}
