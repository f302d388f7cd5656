/*
 * Draws a resizable crop box over a translucent dark mask and lets the user move the box or drag
 * its edges and corners. setViewSize must be called first: it fixes the measured size and centers
 * a half-size box. On each touch-down, onTouch records the box size and picks a region with
 * hitTestRegion. Every event then goes to handleDrag, which acts only on moves and keeps the box
 * inside the view and above the minimum size. getCropSize reports the result in whole pixels.
 */
package com.lanletec.watermark.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.lanletec.watermark.R

class DragView(context: Context, attrs: AttributeSet) : View(context, attrs), View.OnTouchListener {
    /**
     * These are set only by setViewSize. onMeasure reports them as the view's size, so the view
     * measures 0 by 0 until then.
     */
    private var viewWidth: Float = 0f
    private var viewHeight: Float = 0f
    /**
     * The box size is snapshotted on touch-down and used to keep that size when a whole-box move
     * is clamped at a view edge.
     */
    private var cropWidth: Float = 0f
    private var cropHeight: Float = 0f
    private var cropLeft: Float = 0f
    private var cropTop: Float = 0f
    private var cropRight: Float = 0f
    private var cropBottom: Float = 0f

    /**
     * Refreshed on touch-down, and during a drag only by whole-box moves, since edge drags use the
     * absolute finger position.
     */
    private var lastTouchX:Float = 0f
    private var lastTouchY:Float = 0f
    /**
     * The region is picked on touch-down. A value of 0 means the touch missed the box, so the
     * following moves change nothing.
     */
    private var touchRegion = 0

    private var minCropWidth = resources.getDimensionPixelSize(R.dimen.dp_50).toFloat()
    private var minCropHeight = resources.getDimensionPixelSize(R.dimen.dp_30).toFloat()
    private val REGION_TOP = 15
    private val REGION_LEFT = 16
    private val REGION_BOTTOM = 17
    private val REGION_RIGHT = 18
    private val REGION_TOP_LEFT = 11
    private val REGION_TOP_RIGHT = 12
    private val REGION_BOTTOM_LEFT = 13
    private val REGION_BOTTOM_RIGHT = 14
    private val REGION_MOVE = 19
    /**
     * How far, in pixels, a touch may be from an edge and still grab it.
     */
    private val touchSlop:Float = resources.getDimensionPixelOffset(R.dimen.dp_10).toFloat()

    private val bgPaint:Paint by lazy {
        Paint()
    }
    private val cropPaint:Paint by lazy {
        Paint()
    }

    init {
        // Black at alpha 100 of 255, so the area outside the box is darkened but still visible.
        bgPaint.setARGB(100, 0, 0, 0)
        bgPaint.style = Paint.Style.FILL
        cropPaint.color = ContextCompat.getColor(context,R.color.xui_config_color_white)
        cropPaint.style = Paint.Style.STROKE
        cropPaint.strokeWidth = 10f
        setOnTouchListener(this)
    }


    fun drawBottomMask(canvas: Canvas?) {
        canvas?.run {
            drawRect(0f, cropBottom, viewWidth, viewHeight, bgPaint)
        }
        
    }

    fun drawCropBorder(canvas: Canvas?) {
        canvas?.let {
            // A stroke is centered on its outline, so with this inset the 10 px stroke spans from
            // 2 px outside the box to 8 px inside it.
            val borderInset = 3F
            val left = cropLeft + borderInset
            val top = cropTop + borderInset
            val right = cropRight - borderInset
            val bottom = cropBottom - borderInset
            it.drawRect(left, top, right, bottom, cropPaint)
        }
    }

    fun drawLeftMask(canvas: Canvas?) {
        canvas?.run {
            drawRect(0f, cropTop, cropLeft, cropBottom, bgPaint)
        }
        
    }

    fun drawRightMask(canvas: Canvas?) {
        canvas?.run {
            drawRect(cropRight, cropTop, viewWidth, cropBottom, bgPaint)
        }
        
    }

    fun drawTopMask(canvas: Canvas?) {
        canvas?.let {
            it.drawRect(0f, 0f, viewWidth, cropTop, bgPaint)
        }
    }

    // Edges are tested first, then corners, then the inside of the crop box
    fun hitTestRegion(x: Float, y: Float): Int {

        // Edge tests accept only the span that stays touchSlop away from both ends, so a touch
        // near a corner fails them and falls through to the corner tests. Example with a slop of
        // 10 and a box of 200..600 by 150..450: the touch (205, 152) is too close to the left end
        // for the top edge and outside the left edge's span, so it returns REGION_TOP_LEFT.
        if (Math.abs(y - cropTop) < touchSlop) {
            if(x in (cropLeft + touchSlop)..(cropRight - touchSlop)) {
                return REGION_TOP
            }
        }
        if (Math.abs(y - cropBottom) < touchSlop) {
            if(x in (cropLeft + touchSlop)..(cropRight - touchSlop)){
                return REGION_BOTTOM
            }
        }
        if (Math.abs(x - cropLeft) < touchSlop) {
            if(y in (cropTop + touchSlop)..(cropBottom - touchSlop)) {
                return REGION_LEFT
            }
        }
        if (Math.abs(x - cropRight) < touchSlop) {
            if(y in (cropTop + touchSlop)..(cropBottom - touchSlop)) {
                return REGION_RIGHT
            }
        }

        if (Math.abs(x - cropLeft) < touchSlop && Math.abs(y - cropTop) < touchSlop) {
            return REGION_TOP_LEFT
        }
        if (Math.abs(x - cropRight) < touchSlop && Math.abs(y - cropTop) < touchSlop) {
            return REGION_TOP_RIGHT
        }
        if (Math.abs(x - cropLeft) < touchSlop && Math.abs(y - cropBottom) < touchSlop) {
            return REGION_BOTTOM_LEFT
        }
        if (Math.abs(x - cropRight) < touchSlop && Math.abs(y - cropBottom) < touchSlop) {
            return REGION_BOTTOM_RIGHT
        }
        if(x - cropLeft>0&& cropRight-x>0 && y - cropTop>0 && cropBottom-y>0){
            return REGION_MOVE
        }
        return 0
    }

    fun handleDrag(event: MotionEvent, action: Int) {

        if(action==MotionEvent.ACTION_MOVE) {
            val distanceX = event.x - lastTouchX
            val distanceY = event.y - lastTouchY
            when (touchRegion) {
                REGION_TOP -> {
                    // A position past the view, or one that would leave less than the minimum
                    // size, is ignored, and the edge stays where it was rather than being pinned
                    // to the limit. The same rule holds in every edge and corner case.
                    cropTop = if (event.y > 0 && cropBottom - event.y > minCropHeight) event.y else cropTop
                }
                REGION_BOTTOM -> {
                    cropBottom = if (event.y < viewHeight && event.y - cropTop > minCropHeight) event.y else cropBottom
                }
                REGION_LEFT -> {
                    cropLeft = if (event.x > 0 && cropRight - event.x > minCropWidth) event.x else cropLeft
                }
                REGION_RIGHT -> {
                    cropRight = if (event.x < viewWidth && event.x - cropLeft > minCropWidth) event.x else cropRight
                }
                REGION_TOP_LEFT -> {
                    cropLeft = if (event.x > 0 && cropRight - event.x > minCropWidth) event.x else cropLeft
                    cropTop = if (event.y > 0 && cropBottom - event.y > minCropHeight) event.y else cropTop
                }
                REGION_BOTTOM_LEFT -> {
                    cropLeft = if (event.x > 0 && cropRight - event.x > minCropWidth) event.x else cropLeft
                    cropBottom = if (event.y < viewHeight && event.y - cropTop > minCropHeight) event.y else cropBottom
                }
                REGION_TOP_RIGHT -> {
                    cropRight = if (event.x < viewWidth && event.x - cropLeft > minCropWidth) event.x else cropRight
                    cropTop = if (event.y > 0 && cropBottom - event.y > minCropHeight) event.y else cropTop
                }
                REGION_BOTTOM_RIGHT -> {
                    cropRight = if (event.x < viewWidth && event.x - cropLeft > minCropWidth) event.x else cropRight
                    cropBottom = if (event.y < viewHeight && event.y - cropTop > minCropHeight) event.y else cropBottom
                }
                REGION_MOVE -> {
                    // Example: in a view 800 wide with a box at 200..600 (cropWidth 400), a step
                    // of +250 gives a right edge of 850. That is clamped to 800 with the left edge
                    // at 400, so the width stays 400.
                    var newLeft = cropLeft + distanceX
                    var newTop = cropTop + distanceY
                    var newRight = cropRight + distanceX
                    var newBottom = cropBottom + distanceY
                    if(newLeft<0) {
                        newLeft = 0f
                        newRight = 0f + cropWidth
                    }
                    if(newRight>viewWidth){
                        newRight = viewWidth
                        newLeft = viewWidth-cropWidth
                    }
                    if(newTop<0){
                        newTop = 0f
                        newBottom = 0f + cropHeight
                    }
                    if(newBottom>viewHeight){
                        newBottom = viewHeight
                        newTop = viewHeight - cropHeight
                    }
                    cropTop = newTop
                    cropLeft = newLeft
                    cropRight = newRight
                    cropBottom = newBottom
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
    }

    // left, top, width, height of the crop box
    fun getCropSize():Array<Int>{
        // Truncates each value to whole pixels and adds 1 to the left, e.g. a box of 200.7..600.2
        // gives left 201 and width 399.
        return arrayOf(cropLeft.toInt()+1,cropTop.toInt(),(cropRight-cropLeft).toInt(),(cropBottom-cropTop).toInt())
    }

    fun setViewSize(width:Float,height:Float) {
        viewWidth = width
        viewHeight = height
        // Centers a box half the view's width and height, e.g. an 800 by 600 view gives 200..600
        // by 150..450. requestLayout then makes onMeasure pick up the new size.
        cropLeft = width / 2 - width / 4
        cropTop = height / 2 - height / 4
        cropRight = width / 2 + width / 4
        cropBottom = height / 2 + height / 4
        requestLayout()
        postInvalidate()
    }

    /**
     * The four masks tile the area outside the box without overlap: top and bottom span the full
     * width, while left and right cover only the box's height, so no part is darkened twice. They
     * are drawn after the border, so they cover its outer 2 px.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawCropBorder(canvas)
        drawTopMask(canvas)
        drawBottomMask(canvas)
        drawLeftMask(canvas)
        drawRightMask(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Ignores the parent's measure specs and uses the size given to setViewSize.
        setMeasuredDimension(viewWidth.toInt(), viewHeight.toInt())
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_DOWN) {
            cropWidth = cropRight-cropLeft
            cropHeight = cropBottom-cropTop
            touchRegion = hitTestRegion(event.x, event.y)
            lastTouchX = event.x
            lastTouchY = event.y
        }
        handleDrag(event, action)
        postInvalidate()
        // Consuming every event keeps the rest of the gesture's move events coming to this view.
        return true
    }
}
