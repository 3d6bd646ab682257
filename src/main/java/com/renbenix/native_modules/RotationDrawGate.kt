package com.renbenix.native_modules

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.PixelUtil
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds a rotation behind a still of the previous screen until the layout matching the new size
 * has actually happened.
 *
 * Rotations arriving while a run is still held or recent are folded into that run. [SETTLED_EVENT]
 * means the run ended.
 */
internal object RotationDrawGate {
  private const val TAG = "RotationDrawGate"

  /** Grace period after the last rotation before the run is treated as ended. */
  private const val LOST_AFTER_MS = 5000L
  /**
   * Longest time a hold stays up, counted from the start of the run rather than from the last
   * rotation.
   */
  private const val HOLD_CAP_MS = 1300L

  /** Longest delay between a held answer and opening the hold. */
  private const val SETTLE_MS = 100L

  /** Tolerance between the root's size and the size JS last laid out, in dp. */
  private const val SIZE_TOLERANCE_DP = 1.5f

  /** Tolerance in px between the root (and its first child) and the expected size. */
  private const val SIZE_TOLERANCE_PX = 2

  /** A scrolled child has to be at least this many dp long along the scroll axis to anchor on. */
  private const val ANCHOR_MIN_ITEM_DP = 24f

  /** Largest share of the content's cross axis an anchor item may take. */
  private const val ANCHOR_MAX_ITEM_CROSS_SHARE = 0.75f

  /** An item shorter than this share of a scroller's cross axis is not anchored on. */
  private const val ANCHOR_MIN_ITEM_CROSS_SHARE = 0.08f

  /** How deep into a scroll view's content items are still considered. */
  private const val ANCHOR_MAX_DEPTH = 10

  /** Emitted on a rotation when scroll anchors were captured. */
  const val ANCHORING_EVENT = "dd:rotationAnchoring"

  /** Emitted when a rotation run ends. */
  const val SETTLED_EVENT = "dd:rotationSettled"

  /** The expected window size in dp, sent on a rotation when it could be read. */
  const val WINDOW_SIZE_EVENT = "dd:rotationWindowSize"

  private var reactContextRef: WeakReference<ReactApplicationContext>? = null

  /** Main-thread handler for the delayed cap and settle steps. */
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Non-null exactly while a hold is up; this doubles as the "held" test.
   */
  private var preDraw: ViewTreeObserver.OnPreDrawListener? = null
  private var decorRef: WeakReference<View>? = null

  /** The root view bound through [attachRoot]. */
  private var rootRef: WeakReference<ViewGroup>? = null

  /** Set once JS has committed a layout into the current root; nothing is held before that. */
  private var jsReady = false
  /**
   * Set when a run went unanswered within the cap, or was answered after more than 1200ms. The
   * next run then does not hold; the next answer that arrives while the hold is up clears it.
   */
  private var jsSlow = false

  /** True while a rotation waits for the matching JS layout. */
  private var awaiting = false
  private var answered = false
  private var rotatedAtMs = 0L
  /**
   * Set only when a run starts, whereas rotatedAtMs moves with every folded rotation.
   */
  private var holdStartedAtMs = 0L

  /**
   * Bumped when a run starts or is reset, so a scheduled continuation from an earlier run sees it
   * is stale and stops.
   */
  private var generation = 0

  /**
   * Bumped on every rotation, new run and reset, and when the cap ends an answered run. A
   * [postStep] timer stamps this when it is armed and no longer runs once it has moved.
   */
  private var step = 0

  /** The root size when the run began, compared against when the expected bounds are unknown. */
  private var startWidthPx = 0
  private var startHeightPx = 0

  /** The layout size JS last committed, in dp. NaN until the first commit. */
  private var lastJsWidthDp = Float.NaN
  private var lastJsHeightDp = Float.NaN

  /** Whether the window metrics bounds match the root (API 30+). */
  private var boundsReliable = true

  /** Whether the root's first child fills the root; checked in [calibrate]. */
  private var contentFillsRoot = true

  /** The window size the rotation is expected to leave, in px, or -1 where unknown. */
  private var expectedWidthPx = -1
  private var expectedHeightPx = -1

  // --- Scroll anchoring ------------------------------------------------------------------
  // Before a rotation, each scrolled ScrollView or HorizontalScrollView records a visible item
  // by id together with its offset from the scroll position. Once the new layout has landed,
  // the view is scrolled so that item sits at the same offset again. Items are re-found by id,
  // not by index.
  private class ScrollAnchor(
    val scrollView: WeakReference<ViewGroup>,
    val horizontal: Boolean,
    val anchorId: Int,
    // px from the viewport edge at rotation
    val offsetPx: Int,
  )
  private var scrollAnchors: List<ScrollAnchor> = emptyList()

  /** Keeps a weak reference to the React context used to emit events. */
  fun attachContext(context: ReactApplicationContext) {
    reactContextRef = WeakReference(context)
  }

  /** Binds the root view. A new root resets the gate and waits for JS to commit into it. */
  fun attachRoot(root: ViewGroup) {
    // Rebinding the same root keeps its state.
    if (rootRef?.get() === root) return
    // Ends any run on the old root before the new one is bound.
    reset(null)
    rootRef = WeakReference(root)

    // The new root's contract is unknown until JS renders into it.
    jsReady = false
    lastJsWidthDp = Float.NaN
    lastJsHeightDp = Float.NaN
    boundsReliable = true
    contentFillsRoot = true
  }

  /**
   * Called on a configuration change. Starts a held run, or folds the rotation into the run that
   * is still going.
   */
  fun onRotate(activity: Activity, newConfig: Configuration) {
    val root = rootRef?.get() ?: return
    if (!jsReady) return // no JS layout committed yet.

    // The expected size, taken from the window metrics when they can be trusted (API 30+).
    val now = SystemClock.uptimeMillis()
    readExpectedBounds(activity)

    // A rotation while a run is still held or recent joins that run.
    val duringRun = awaiting && (preDraw != null || now - rotatedAtMs < LOST_AFTER_MS)

    // Capture while the committed layout is still current.
    if (!duringRun) captureScrollAnchors(root)

    if (scrollAnchors.isNotEmpty()) emitToJs(ANCHORING_EVENT, null)

    // Tell JS the expected window size ahead of its own size report.
    pushWindowSize(newConfig)

    Log.d(
      TAG,
      "rotation (holding=${preDraw != null} awaiting=$awaiting jsSlow=$jsSlow anchors=${scrollAnchors.size})",
    )

    if (duringRun) {
      // Keep the run going; settle timers armed before this rotation no longer fire.
      rotatedAtMs = now
      answered = false
      // The step moves but the generation does not, so a pending settle from an earlier answer is
      // dropped while the cap timer keeps running from the run's start.
      step++
      return
    }

    // A new run. Hold the current frame unless JS was slow to answer last time.
    generation++
    step++
    awaiting = true
    answered = false
    rotatedAtMs = now
    holdStartedAtMs = now
    startWidthPx = root.width
    startHeightPx = root.height
    if (!jsSlow) {
      hold(activity.window.decorView)
      // Tied to the generation only, so folded rotations never push the cap back; only a reset or
      // a new run cancels it.
      postGeneration(HOLD_CAP_MS) { onCap() }
    }
  }

  /** Called when JS has committed a layout of [widthDp] by [heightDp]. */
  fun onJsCommit(widthDp: Float, heightDp: Float) {
    val root = rootRef?.get() ?: return
    lastJsWidthDp = widthDp
    lastJsHeightDp = heightDp
    if (!awaiting) {
      // Not rotating: JS is ready, and the root's layout is checked.
      jsReady = true
      calibrate(root)
    } else {
      // A rotation is waiting for this commit.
      checkAnswered()
    }
  }

  /**
   * Ends any run and opens the hold. With an [owner], only while it is still the bound root.
   */
  fun reset(owner: ViewGroup?) {
    if (owner != null && owner !== rootRef?.get()) return
    scrollAnchors = emptyList()
    openHold()
    // SETTLED_EVENT is sent only when a run was actually active.
    if (awaiting) emitToJs(SETTLED_EVENT, null)
    awaiting = false
    answered = false
    generation++
    step++
  }

  /** Ends the run once the root has reached the new size and matches what JS laid out. */
  private fun checkAnswered() {
    if (!awaiting || answered) return
    val root = rootRef?.get() ?: return
    if (lastJsWidthDp.isNaN()) return
    if (!rootReachedTarget(root) || !contentLaidOut(root)) return
    // The root must match the size JS laid out.
    if (!matchesRoot(root, lastJsWidthDp, lastJsHeightDp)) return
    // Set before posting, so the pre-draws that follow do not post the settle step again.
    answered = true
    val now = SystemClock.uptimeMillis()
    val arrivalMs = now - rotatedAtMs
    if (preDraw != null) {
      // The hold is still up: restore the anchors and open it shortly after, within the cap.
      jsSlow = false
      Log.d(TAG, "JS layout landed ${arrivalMs}ms after the rotation, held")
      // Wait at most SETTLE_MS, but never past the cap measured from the run's start. With the
      // hold up 1250ms, 1300 - 1250 leaves 50ms; past the cap the delay is 0. The timer uses the
      // step, so a rotation folded in before it fires cancels it.
      postStep(max(0L, min(SETTLE_MS, (holdStartedAtMs + HOLD_CAP_MS) - now))) {
        restoreScrollAnchors()
        openHold()
        awaiting = false
        emitToJs(SETTLED_EVENT, null)
      }
      return
    }
    // The hold had already come down or was never put up; restore the anchors on the next draw.
    jsSlow = arrivalMs > 1200
    Log.d(TAG, "JS layout landed ${arrivalMs}ms after the rotation, not held")
    awaiting = false
    emitToJs(SETTLED_EVENT, null)
    restoreScrollAnchorsBeforeNextDraw(root)
  }

  /**
   * Runs when the hold cap expires. Without a JS layout, the current layout is drawn rather than
   * blocking on it.
   */
  private fun onCap() {
    if (preDraw == null) return
    // When no answer has come, awaiting stays true, so a later commit still ends the run through
    // the branch that runs without a hold.
    if (!answered) {
      Log.w(TAG, "no JS layout within ${HOLD_CAP_MS}ms, drawing the previous layout")
      jsSlow = true
    } else {
      restoreScrollAnchors()
    }
    openHold()
    if (answered) {
      awaiting = false
      // The settle step that falls due with the cap now has nothing left to end.
      step++
      emitToJs(SETTLED_EVENT, null)
    }
  }

  /** Cancels every draw of [decor] until the hold opens, checking for the answer before each one. */
  private fun hold(decor: View) {
    // Drops any earlier listener, so at most one hold is registered.
    openHold()
    val listener =
      ViewTreeObserver.OnPreDrawListener {
        checkAnswered()
        // Returning false cancels this frame. Checking first lets the frame that carries the new
        // layout end the run.
        false
      }
    decor.viewTreeObserver.addOnPreDrawListener(listener)
    preDraw = listener
    decorRef = WeakReference(decor)
  }

  /** Removes the pre-draw hold, if any, and redraws the decor. */
  private fun openHold() {
    val listener = preDraw ?: return
    preDraw = null
    val decor = decorRef?.get()
    decorRef = null
    if (decor != null) {
      val observer = decor.viewTreeObserver
      // The listener is removed only from a live observer. Invalidating forces the frame that the
      // cancelled draws held back.
      if (observer.isAlive) observer.removeOnPreDrawListener(listener)
      decor.invalidate()
    }
  }

  /** Run [block] at [delayMs] unless the run has since changed. See [generation]. */
  private fun postGeneration(
    delayMs: Long,
    block: () -> Unit,
  ) {
    val expected = generation
    handler.postDelayed(
      {
        if (expected == generation) block()
      },
      delayMs,
    )
  }

  /** Run [block] at [delayMs] unless the run or the step has since changed. See [step]. */
  private fun postStep(
    delayMs: Long,
    block: () -> Unit,
  ) {
    val expectedGeneration = generation
    val expectedStep = step
    handler.postDelayed(
      {
        if (expectedGeneration == generation && expectedStep == step) block()
      },
      delayMs,
    )
  }

  /** Whether the root's size matches the given size in dp. */
  private fun matchesRoot(
    root: View,
    widthDp: Float,
    heightDp: Float,
  ): Boolean {
    val actualW = PixelUtil.toDIPFromPixel(root.width.toFloat())
    val actualH = PixelUtil.toDIPFromPixel(root.height.toFloat())
    return abs(actualW - widthDp) <= SIZE_TOLERANCE_DP &&
      abs(actualH - heightDp) <= SIZE_TOLERANCE_DP
  }

  /**
   * Whether the root reached the expected bounds, or, when they are unknown, changed from its size
   * at the start of the run.
   */
  private fun rootReachedTarget(root: View): Boolean =
    if (expectedWidthPx >= 0) {
      abs(root.width - expectedWidthPx) <= SIZE_TOLERANCE_PX &&
        abs(root.height - expectedHeightPx) <= SIZE_TOLERANCE_PX
    } else {
      // Without expected bounds, any change in size counts as reached.
      root.width != startWidthPx || root.height != startHeightPx
    }

  /** Whether the first child was laid out at the root's size, when it is expected to fill it. */
  private fun contentLaidOut(root: ViewGroup): Boolean {
    // After calibration found the child not filling the root, the child's size is not waited on.
    if (!contentFillsRoot || root.childCount == 0) return true
    val child = root.getChildAt(0)
    return abs(child.width - root.width) <= SIZE_TOLERANCE_PX &&
      abs(child.height - root.height) <= SIZE_TOLERANCE_PX
  }

  /**
   * Where the rotation will put the window, in px, or -1 where the answer cannot be trusted.
   */
  private fun readExpectedBounds(activity: Activity) {
    expectedWidthPx = -1
    expectedHeightPx = -1
    // Once calibration finds the metrics differing from the root, they are not used for the rest
    // of this root.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && boundsReliable) {
      val bounds = activity.windowManager.currentWindowMetrics.bounds
      expectedWidthPx = bounds.width()
      expectedHeightPx = bounds.height()
    }
  }

  /** Record an anchor for every scrolled view inside [root]. */
  private fun captureScrollAnchors(root: ViewGroup) {
    val out = mutableListOf<ScrollAnchor>()
    collectScrollAnchors(root, out)
    scrollAnchors = out
  }

  private fun collectScrollAnchors(
    view: View,
    out: MutableList<ScrollAnchor>,
  ) {
    if (view.visibility != View.VISIBLE || view.width == 0 || view.height == 0) return
    when (view) {
      is ScrollView -> anchorFor(view, horizontal = false)?.let(out::add)
      is HorizontalScrollView -> anchorFor(view, horizontal = true)?.let(out::add)
    }
    // The walk continues into scroll views, so nested ones get their own anchors.
    if (view is ViewGroup) for (i in 0 until view.childCount) collectScrollAnchors(view.getChildAt(i), out)
  }

  /**
   * Finds a visible item to anchor [scrollView] on, with its offset from the scroll position.
   * Prefers the nearest item of anchor size; otherwise the nearest top-level child with an id.
   */
  private fun anchorFor(
    scrollView: ViewGroup,
    horizontal: Boolean,
  ): ScrollAnchor? {
    val content = scrollView.getChildAt(0) as? ViewGroup ?: return null
    val scrollPos =
      if (horizontal) scrollView.scrollX else scrollView.scrollY
    // At the start of the range there is nothing to restore; the view stays at 0.
    if (scrollPos <= 0) return null
    val viewEnd =
      scrollPos + (if (horizontal) scrollView.width else scrollView.height)
    val crossExtent =
      if (horizontal) content.height else content.width
    val minMainPx = PixelUtil.toPixelFromDIP(ANCHOR_MIN_ITEM_DP)

    // Item offsets, and the cross offset with them, accumulate against the content's own start.
    var bestItem: View? = null
    var bestPos = Int.MAX_VALUE
    var bestCross = Int.MAX_VALUE
    // The nearest visible top-level child with an id, whatever its size.
    var fallbackItem: View? = null
    var fallbackPos = Int.MAX_VALUE

    fun visit(
      group: ViewGroup,
      depth: Int,
      mainBase: Int,
      crossBase: Int,
    ) {
      for (i in 0 until group.childCount) {
        val child = group.getChildAt(i)
        if (child.visibility != View.VISIBLE || child.width == 0 || child.height == 0) continue
        // Offsets add up through the parents. A child at top 40 inside a group at 300 sits at 340.
        val mainPos = mainBase + if (horizontal) child.left else child.top
        val crossPos = crossBase + if (horizontal) child.top else child.left
        val mainSize = if (horizontal) child.width else child.height
        val crossSize = if (horizontal) child.height else child.width
        // Only items that overlap the viewport.
        if (mainPos + mainSize <= scrollPos || mainPos >= viewEnd) continue
        // The fallback considers only direct children of the content.
        if (depth == 0 && mainPos < fallbackPos && child.id != View.NO_ID) {
          fallbackItem = child
          fallbackPos = mainPos
        }
        // With a cross extent of 1000px, the item must be 80 to 750px across and at least 24dp
        // long.
        if (crossSize.toFloat() <= ANCHOR_MAX_ITEM_CROSS_SHARE * crossExtent &&
          crossSize.toFloat() >= crossExtent * ANCHOR_MIN_ITEM_CROSS_SHARE &&
          mainSize >= minMainPx &&
          child.id != View.NO_ID &&
          (mainPos < bestPos || (mainPos == bestPos && crossPos < bestCross))
        ) {
          bestItem = child
          bestPos = mainPos
          bestCross = crossPos
        }
        // A nested scroll view is anchored on its own.
        if (child is ViewGroup &&
          child !is ScrollView &&
          child !is HorizontalScrollView &&
          depth < ANCHOR_MAX_DEPTH
        ) {
          visit(child, depth + 1, mainPos, crossPos)
        }
      }
    }

    visit(content, 0, 0, 0)

    // The offset is negative when the item starts before the viewport. An item at 180 with
    // scrollPos 200 gives -20.
    val item = bestItem ?: fallbackItem ?: return null
    val itemPos = if (item === bestItem) bestPos else fallbackPos
    return ScrollAnchor(
      WeakReference(scrollView),
      horizontal,
      item.id,
      itemPos - scrollPos,
    )
  }

  /** Scrolls each view so its anchor is back at its captured offset, then clears the anchors. */
  private fun restoreScrollAnchors() {
    val anchors = scrollAnchors
    scrollAnchors = emptyList()
    for (anchor in anchors) {
      val scrollView = anchor.scrollView.get() ?: continue
      val content = scrollView.getChildAt(0) as? ViewGroup ?: continue
      // Lookup is by id, so with duplicate ids the first match in the tree is used.
      val item = content.findViewById<View>(anchor.anchorId) ?: continue
      val itemPos = positionInContent(item, content, anchor.horizontal) ?: continue
      val viewportMain = if (anchor.horizontal) scrollView.width else scrollView.height
      val contentMain = if (anchor.horizontal) content.width else content.height
      // The item's new position minus the captured offset. An item now at 900 with offset -20
      // gives 920.
      val raw = itemPos - anchor.offsetPx
      // Clamp to the scroll range.
      val target = raw.coerceIn(0, max(0, contentMain - viewportMain))
      if (anchor.horizontal) {
        if (target != scrollView.scrollX) scrollView.scrollTo(target, scrollView.scrollY)
      } else {
        if (target != scrollView.scrollY) scrollView.scrollTo(scrollView.scrollX, target)
      }
    }
  }

  /** Restores the remaining anchors once, on the next pre-draw of [root]. */
  private fun restoreScrollAnchorsBeforeNextDraw(root: View) {
    if (scrollAnchors.isEmpty()) return
    root.viewTreeObserver.addOnPreDrawListener(
      object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
          val observer = root.viewTreeObserver
          // Removes itself so that it runs only once; returning true lets this draw go ahead.
          if (observer.isAlive) observer.removeOnPreDrawListener(this)
          restoreScrollAnchors()
          return true
        }
      },
    )
  }

  /** [view]'s offset within [content] along the scroll axis, or null if it is not inside it. */
  private fun positionInContent(
    view: View,
    content: View,
    horizontal: Boolean,
  ): Int? {
    var pos = 0
    var current: View = view
    while (current !== content) {
      pos += if (horizontal) current.left else current.top
      // Null when the chain ends before content is reached, for example after the view is
      // detached.
      current = current.parent as? View ?: return null
    }
    return pos
  }

  /** Emits an event to JS while the React instance is active. */
  private fun emitToJs(
    eventName: String,
    payload: Any?,
  ) {
    val ctx = reactContextRef?.get() ?: return
    if (!ctx.hasActiveReactInstance()) return
    ctx
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, payload)
  }

  /** Sends the expected window size in dp to JS, when it is known. */
  private fun pushWindowSize(newConfig: Configuration) {
    if (expectedWidthPx < 0) return // nothing valid to predict from
    val density = newConfig.densityDpi
    if (density <= 0) return // cannot predict a size it cannot convert
    val ctx = reactContextRef?.get() ?: return
    if (!ctx.hasActiveReactInstance()) return
    // Converts px to dp. At 420dpi the scale is 2.625, so 1080px becomes about 411.4dp.
    val densityScale = density / DisplayMetrics.DENSITY_DEFAULT.toFloat()
    val payload =
      Arguments.createMap().apply {
        putDouble("width", (expectedWidthPx / densityScale).toDouble())
        putDouble("height", (expectedHeightPx / densityScale).toDouble())
      }
    ctx
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(WINDOW_SIZE_EVENT, payload)
  }

  /**
   * Checks whether the window metrics match the root (API 30+) and whether the root's first child
   * fills it.
   */
  private fun calibrate(root: ViewGroup) {
    // Skipped until the root has a width.
    if (root.width <= 0) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val activity = root.context as? Activity
      if (activity != null) {
        val bounds = activity.windowManager.currentWindowMetrics.bounds
        boundsReliable = bounds.width() == root.width && bounds.height() == root.height
      }
    }
    if (root.childCount > 0) {
      val child = root.getChildAt(0)
      // A false result here turns off the contentLaidOut check.
      contentFillsRoot = child.width == root.width && child.height == root.height
    }
  }
}
