/*
 * Checks DragView's crop box on a 1000 x 800 view: which part of the box a touch lands on, how
 * dragging an edge or corner resizes it, and how dragging the inside moves it. A test keeps one
 * view, so each drag starts from the box the previous drag left, and getCropSize reports that box
 * as left, top, width and height.
 */
package com.lanletec.watermark.view

import android.view.MotionEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DragViewTest {
    // 1000 x 800 gives the box 250..750 x 200..600; the touch slop is 10 px, the least box 50 x 30
    private val view = DragView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build()).apply { setViewSize(1000f, 800f) }

    private fun drag(fromX: Float, fromY: Float, vararg to: Pair<Float, Float>): Array<Int> {
        // the view takes the gesture from its start, so the moves that follow come to it
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0)))
        to.forEach { (x, y) -> view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0)) }
        return view.getCropSize()
    }

    @Test
    fun touchesHitEdgesBeforeCornersBeforeTheInside() {
        // The reported left is one above the box's left, 250 giving 251; top, width and height
        // come as they are.
        assertArrayEquals(arrayOf(251, 200, 500, 400), view.getCropSize())
        // Near one edge: 15 top, 16 left, 17 bottom, 18 right; near two edges, 11 to 14 for the
        // top-left, top-right, bottom-left and bottom-right corners; 19 inside, 0 outside.
        assertEquals(15, view.hitTestRegion(500f, 205f))
        assertEquals(17, view.hitTestRegion(500f, 595f))
        assertEquals(16, view.hitTestRegion(255f, 400f))
        assertEquals(18, view.hitTestRegion(745f, 400f))
        assertEquals(11, view.hitTestRegion(252f, 202f))
        assertEquals(12, view.hitTestRegion(748f, 202f))
        assertEquals(13, view.hitTestRegion(252f, 598f))
        assertEquals(14, view.hitTestRegion(748f, 598f))
        assertEquals(19, view.hitTestRegion(500f, 400f))
        assertEquals(0, view.hitTestRegion(100f, 100f))
    }

    @Test
    fun edgesAndCornersFollowTheFingerAboveTheLeastSize() {
        // Top edge from 200 to 100: the top follows and the height grows from 400 to 500.
        assertArrayEquals(arrayOf(251, 100, 500, 500), drag(500f, 200f, 500f to 100f))
        // Left edge from 250 to 400: the width drops from 500 to 350 and the left reads 401.
        assertArrayEquals(arrayOf(401, 100, 350, 500), drag(250f, 400f, 400f to 400f))
        // narrower than 50 px: the move is dropped
        assertArrayEquals(arrayOf(401, 100, 350, 500), drag(750f, 400f, 420f to 400f))
        // The corner at 400,100 dragged to 300,50 moves left and top together: width 450, height
        // 550.
        assertArrayEquals(arrayOf(301, 50, 450, 550), drag(400f, 100f, 300f to 50f))
    }

    @Test
    fun theWholeBoxMovesAndStopsAtTheViewsEdges() {
        // An inside drag by 100,50 moves the box without resizing it.
        assertArrayEquals(arrayOf(351, 250, 500, 400), drag(500f, 400f, 600f to 450f))
        // Another 300,250 would put the right at 1150 and the bottom at 900; the box stops at 1000
        // and 800, so left 500 and top 400.
        assertArrayEquals(arrayOf(501, 400, 500, 400), drag(600f, 450f, 900f to 700f))
        // Dragging towards 0,0 pins the box at the top-left corner, its left 0 reading as 1.
        assertArrayEquals(arrayOf(1, 0, 500, 400), drag(700f, 600f, 0f to 0f))
    }
}
