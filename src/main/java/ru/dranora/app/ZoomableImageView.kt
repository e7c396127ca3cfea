package ru.dranora.app

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import kotlin.math.min

/**
 * ImageView для полноэкранного просмотра фото:
 * — вписывание в экран (fit-center) при открытии;
 * — щипковый зум до maxScale, плавное панорамирование;
 * — двойной тап: с "100%" (базовый масштаб) — увеличивает до 2.5x в точке тапа,
 *   при увеличенном — возвращает к "100%" (базовому).
 * Новый drawable всегда сбрасывает к базовому состоянию; onLayout держит базу,
 * если границы изменились.
 */
class ZoomableImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

  private val matrixArr = FloatArray(9)
  private val imgMatrix = Matrix()
  private var baseScale = 1f        // масштаб «вписать в экран»
  private val maxScale = 5f
  private var laidOut = false

  private val scaleDetector: ScaleGestureDetector
  private val gestureDetector: GestureDetector

  init {
    scaleType = ImageView.ScaleType.MATRIX

    scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
      override fun onScale(d: ScaleGestureDetector): Boolean {
        val cur = currentScale()
        var factor = d.scaleFactor
        val next = cur * factor
        // Clamps the factor so the scale never drops below the fit scale or exceeds maxScale times
        // it; at the limit the factor becomes exactly the remaining ratio.
        if (next < baseScale) factor = baseScale / cur
        if (next > baseScale * maxScale) factor = baseScale * maxScale / cur
        imgMatrix.postScale(factor, factor, d.focusX, d.focusY)
        // Must run before the matrix is applied, so a zoom-out about an off-center focus never
        // leaves a gap at an edge.
        fixTranslation()
        imageMatrix = imgMatrix
        return true
      }
    })

    gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
      override fun onDoubleTap(e: MotionEvent): Boolean {
        // The 1.1 margin treats scales just above the base, for example after float rounding, as
        // the base state and zooms in again.
        if (currentScale() > baseScale * 1.1f) resetToBase()
        else {
          val target = baseScale * 2.5f
          // Scales relative to the current scale, so the result is always 2.5x the base wherever
          // the zoom started.
          val f = target / currentScale()
          imgMatrix.postScale(f, f, e.x, e.y)
          fixTranslation()
          imageMatrix = imgMatrix
        }
        return true
      }
      override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
        // При базовом масштабе панорамирования нет — жест остаётся родителю.
        if (currentScale() <= baseScale * 1.01f) return false
        imgMatrix.postTranslate(-dx, -dy)
        fixTranslation()
        imageMatrix = imgMatrix
        // While zoomed, stops the parent from taking the drag for its own scrolling.
        parent?.requestDisallowInterceptTouchEvent(true)
        return true
      }
    })

    // Both detectors get every event, and always returning true keeps the rest of the gesture
    // coming to this view.
    setOnTouchListener { _, e ->
      scaleDetector.onTouchEvent(e)
      gestureDetector.onTouchEvent(e)
      true
    }
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    super.onLayout(changed, l, t, r, b)
    // Держим состояние «вписать»: сброс при смене размеров и при первом появлении.
    if (changed || !laidOut) resetToBase()
  }

  override fun setImageDrawable(drawable: Drawable?) {
    super.setImageDrawable(drawable)
    // Clears the flag so the next layout pass also refits, even if the bounds are unchanged.
    laidOut = false
    // Deferred because the new drawable can arrive before the view has a size; resetting right
    // away would stop at the zero-size check.
    post { resetToBase() }   // вписываем новое фото после текущего прохода
  }

  /**
   * Reads only the X scale entry; the matrix is only ever scaled uniformly here, so X and Y scale
   * are the same.
   */
  private fun currentScale(): Float { imgMatrix.getValues(matrixArr); return matrixArr[0] }

  private fun resetToBase() {
    val d = drawable ?: return
    val vw = width.toFloat(); val vh = height.toFloat()
    val dw = d.intrinsicWidth.toFloat(); val dh = d.intrinsicHeight.toFloat()
    // Before layout or with a drawable of no intrinsic size there is nothing to fit, so the matrix
    // is left unchanged.
    if (vw <= 0f || vh <= 0f || dw <= 0f || dh <= 0f) return
    // Fit-center: the smaller ratio makes the whole image fit. Example: view 1080x1920, image
    // 2160x1080 gives min(0.5, 1.78) = 0.5.
    baseScale = min(vw / dw, vh / dh)
    imgMatrix.reset()
    imgMatrix.postScale(baseScale, baseScale)
    // Centers the scaled image; with the example above, the 1080x540 result is shifted down by
    // (1920 - 540) / 2 = 690.
    imgMatrix.postTranslate((vw - dw * baseScale) / 2f, (vh - dh * baseScale) / 2f)
    imageMatrix = imgMatrix
    laidOut = true
  }

  /** Центрирует фото по стороне, которая меньше вью, и не даёт увеличенному фото отойти от краёв. */
  private fun fixTranslation() {
    val d = drawable ?: return
    val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
    imgMatrix.mapRect(rect)
    val vw = width.toFloat(); val vh = height.toFloat()
    var dx = 0f; var dy = 0f
    // Along an axis where the image fits, it is always centered; otherwise only a gap at an edge
    // is closed, so the image never pulls away from the view's edges.
    if (rect.width() <= vw) dx = (vw - rect.width()) / 2f - rect.left
    else {
      if (rect.left > 0f) dx = -rect.left
      if (rect.right < vw) dx = vw - rect.right
    }
    if (rect.height() <= vh) dy = (vh - rect.height()) / 2f - rect.top
    else {
      if (rect.top > 0f) dy = -rect.top
      if (rect.bottom < vh) dy = vh - rect.bottom
    }
    imgMatrix.postTranslate(dx, dy)
  }
}
