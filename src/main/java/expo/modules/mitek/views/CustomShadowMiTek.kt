/*
 * Draws a dimming layer over its whole area and leaves a rounded-rectangle hole clear. The hole
 * follows a view named by the adjustToView attribute, grown by adjustedViewMargin on each side. If
 * that view is not found, the hole is the view's own bounds inset by the horizontal and vertical
 * padding. Attributes are read once in the constructor, and onDraw rebuilds the shared path on
 * every frame. If the target view has not been laid out yet, this view waits for the target's
 * layout change to trigger a redraw.
 */
package expo.modules.mitek.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import expo.modules.mitek.R

class CustomShadowMiTek : View {
    private var mTransparentPaint = Paint()
    private var mSemiBlackPaint = Paint()
    private var verticalPadding = 0f
    private var horizontalPadding = 0f
    private var cornerRadius = 0f
    private var adjustedViewMargin = 0f
    private var colorSemiTransparent = Color.parseColor("#33000000") // 20% of black
    private val mPath = Path()
    /**
     * -1 equals View.NO_ID, for which findViewById returns null, so onDraw falls back to the
     * padding-based rectangle.
     */
    private var viewToFit = -1

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initPaints()

        if (attrs != null) {
            declareAttribute(context, attrs)
        }
    }

    /** Get custom attributes  */
    private fun declareAttribute(context: Context, attrs: AttributeSet) {

        val array = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.CustomShadowView, 0, 0
        )

        // If any getter throws a RuntimeException, the fields after it keep their defaults. The
        // finally block recycles the typed array in every case.
        try {
            horizontalPadding = array.getDimension(R.styleable.CustomShadowView_paddingHorizontal, 0f)
            verticalPadding = array.getDimension(R.styleable.CustomShadowView_paddingVertical, 0f)
            colorSemiTransparent = array.getColor(R.styleable.CustomShadowView_shadowColor, colorSemiTransparent)
            cornerRadius = array.getDimension(R.styleable.CustomShadowView_cornerRadius, 0f)
            adjustedViewMargin = array.getDimension(R.styleable.CustomShadowView_adjustedViewMargin, 0f)
            viewToFit = array.getResourceId(R.styleable.CustomShadowView_adjustToView, -1)
        } catch (e: RuntimeException) {
            e.printStackTrace()
        } finally {
            array.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The path is a field reused across frames, so it must be cleared, or each draw would add
        // another rounded rectangle to it.
        mPath.reset()

        // The search runs through the parent's subtree, so the target must sit under the same
        // parent as this view.
        val adjustToView: View? = (parent as? View)?.findViewById(viewToFit)

        if (adjustToView != null) {
            // Equal left and right means the target has zero width, as it does before its first
            // layout. Nothing is drawn this frame; the listener invalidates this view once the
            // target lays out.
            if (adjustToView.left == adjustToView.right) {
                adjustToView.addOnLayoutChangeListener(layoutListener)
                return
            }

            // Removed once the bounds are real, so later layout changes of the target stop forcing
            // redraws.
            adjustToView.removeOnLayoutChangeListener(layoutListener)

            // Uses the target's parent-relative bounds. Example: a target at 100,200 to 300,400
            // with a margin of 8 gives a hole at 92,192 to 308,408.
            val overlayRect = RectF(
                adjustToView.left  - adjustedViewMargin,
                adjustToView.top  - adjustedViewMargin,
                adjustToView.right  + adjustedViewMargin,
                adjustToView.bottom  + adjustedViewMargin
            )

            drawShadowWithRectangle(canvas, overlayRect)
        } else {
            // Example: with a width of 400, a height of 800, a horizontal padding of 20 and a
            // vertical padding of 40, the hole spans 20,40 to 380,760.
            val yPad = verticalPadding
            val xPad = horizontalPadding
            val overlayRect = RectF(
                xPad,
                yPad,
                width - xPad,
                height - yPad
            )
            drawShadowWithRectangle(canvas, overlayRect)
        }
    }

    private fun drawShadowWithRectangle(canvas: Canvas, rectangle: RectF) {
        // INVERSE_EVEN_ODD makes the path cover everything outside the rounded rectangle. clipPath
        // then limits drawColor to the area around the hole. Both paints are transparent, so the
        // visible dimming comes only from drawColor.
        mPath.addRoundRect(rectangle, cornerRadius, cornerRadius, Path.Direction.CW)
        mPath.fillType = Path.FillType.INVERSE_EVEN_ODD
        canvas.drawRoundRect(rectangle, cornerRadius, cornerRadius, mTransparentPaint)
        canvas.drawPath(mPath, mSemiBlackPaint)
        canvas.clipPath(mPath)
        canvas.drawColor(colorSemiTransparent)
    }

    /**
     * Any layout change of the target only invalidates this view, so onDraw reads the target's
     * bounds again.
     */
    private val layoutListener = OnLayoutChangeListener { _: View, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int -> this.invalidate() }

    private fun initPaints() {
        mTransparentPaint.color = Color.TRANSPARENT
        mSemiBlackPaint.color = Color.TRANSPARENT
    }
}
