/*
 * Queues tooltips defined in the app theme and shows them one at a time as popup windows placed
 * next to a source rectangle, remembering each shown id in settings so it is skipped until
 * clearSeenTips runs. Every scheduling path ends in the full scheduleTip, which adds the tip to
 * pendingTips and calls showNextTip. showNextTip drains the queue until one tip presents, and the
 * popup's dismiss listener clears isTipActive and calls showNextTip again, so the queue only moves
 * on after each dismissal. Screens, views and checks are held weakly, so a tip whose parent has
 * gone is dropped.
 */
package com.altero.pugpigbolt.ui.tooltips

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.altero.pugpig.util.UserDefaults
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.ui.tooltips.TooltipDrawable.ArrowDirection
import com.altero.pugpigbolt.ui.util.Display
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.StringUtils
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import org.json.JSONException

class TooltipManager {
    private val tooltipsShownKey = "com.altero.bolt.tooltips.shown"

    /**
     * All references are weak so a queued tip does not keep a screen alive; if the check has been
     * collected, get() yields null and the tip is treated as allowed.
     */
    private data class Tip(
        val id: String,
        val checkAllowed: WeakReference<Callable<Boolean>?>,
        val activity: WeakReference<Activity?>,
        val fragment: WeakReference<Fragment?>,
        val parent: WeakReference<View?>,
        val sourceRect: Rect
    )

    /**
     * Loaded from settings on first use and copied into a mutable set; an absent key gives an
     * empty set.
     */
    private val cachedShownTips: MutableSet<String> by lazy {
        (UserDefaults.settings.getStringSet(tooltipsShownKey, null) ?: emptySet()).toMutableSet()
    }

    private val pendingTips = ArrayList<Tip>()
    private var isTipActive = false

    /**
     * Only the close button sets this; it is reset before each show, so outside taps, back presses
     * and layout-triggered dismissals are reported as not explicit.
     */
    private var lastDismissWasExplicit = false

    /**
     * Resets memory and disk but leaves isTipActive alone, so a popup already on screen stays
     * until dismissed.
     */
    fun clearSeenTips() {
        cachedShownTips.clear()
        pendingTips.clear()

        UserDefaults.settings.edit().apply {
            remove(tooltipsShownKey)
            // Clear auto tooltips stored under the hints prefix
            val autoHelpHint = "com.altero.pugpigbolt.hints."
            // Removals are queued in the editor and committed together by the apply() call that
            // follows.
            UserDefaults.settings.all.keys.filter{ key -> key.startsWith(autoHelpHint) }.forEach{ key -> remove(key) }
        }.apply()
    }

    fun scheduleTip(tipJson: String, fragment: Fragment, parent: View) {
        scheduleTip(tipJson, null, fragment, parent)
    }

    /**
     * Source coordinates are scaled by screen density; x and y are floored and w and h ceiled so
     * the rect covers the source, e.g. density 2.5 turns x=3 into 7 and w=3 into 8. Missing keys
     * throw JSONException and the tip is silently dropped.
     */
    fun scheduleTip(tipJson: String, checkAllowed: Callable<Boolean>?, fragment: Fragment, parent: View) {
        try {
            val json = JSONUtils.parse(tipJson)
            val id = json.getString("id")
            val source = json.getJSONObject("source")
            val scale = App.getDevice().density()
            val x = floor(source.getInt("x") * scale).toInt()
            val y = floor(source.getInt("y") * scale).toInt()
            // Round these
            val w = ceil(source.getInt("w") * scale).toInt()
            val h = ceil(source.getInt("h") * scale).toInt()

            if (id.isEmpty()) {
                return
            }

            // No activity is passed, so presentTip takes its context from the fragment.
            scheduleTip(id, checkAllowed, null, fragment, parent, Rect(x, y, x+w, y+h))
        } catch (err : JSONException) {
            // Malformed tip JSON is ignored
        }
    }


    /**
     * left, top, right and bottom are relative to the view's parent, which is why that parent
     * becomes the anchor; a view without a View parent schedules nothing.
     */
    fun scheduleViewTip(id: String, fragment: Fragment, view: View) {
        val tips = App.getTheme().tooltips
        if (tips.containsKey(id)) {
            val parent = view.parent as? View
            parent?.let{
                scheduleTip(id, null, null, fragment, it, Rect(view.left, view.top, view.right, view.bottom))
            }
        }
    }

    /**
     * Only ids present in the theme are queued, and an id already pending is ignored; ids already
     * shown are filtered later, in showNextTip.
     */
    fun scheduleTip(id: String, checkAllowed: Callable<Boolean>?, activity: Activity?, fragment: Fragment?, parent: View, sourceRect: Rect) {
        val tips = App.getTheme().tooltips

        if (tips.containsKey(id)) {
            val existingTip = pendingTips.find{ it.id == id }

            if (existingTip == null) {
                pendingTips.add(Tip(
                    id,
                    WeakReference(checkAllowed),
                    WeakReference(activity),
                    WeakReference(fragment),
                    WeakReference(parent),
                    sourceRect
                ))
                showNextTip()
            }
        }
    }

    /**
     * Tips are taken first in, first out, and any tip skipped here is removed for good.
     */
    private fun showNextTip() {
        if (isTipActive) {
            return
        }

        while (!pendingTips.isEmpty()) {
            val nextTip = pendingTips.removeAt(0)
            val activity = nextTip.activity.get()
            val fragment = nextTip.fragment.get()
            val parent = nextTip.parent.get()
            if (parent == null || !parent.isAttachedToWindow || cachedShownTips.contains(nextTip.id)) {
                continue
            }

            val checkAllowed = nextTip.checkAllowed.get()

            // A tip is dropped if its check refuses it, or if neither a visible attached fragment
            // nor a live activity remains.
            if (
                    (checkAllowed != null && !checkAllowed.call()) ||
                    ((fragment == null || fragment.isDetached || !fragment.isVisible) &&
                    (activity == null || activity.isFinishing || activity.isDestroyed))
            ) {
                continue
            }

            // presentTip returns false when the theme entry or both strings are missing, and the
            // loop then tries the next tip.
            isTipActive = presentTip(nextTip)

            // If we're about to display it, move it to shown tips in memory and on disk
            if (isTipActive) {
                cachedShownTips.add(nextTip.id)
                // Persisted as soon as the popup is shown, so a tip counts as seen even if the
                // user never interacts with it.
                UserDefaults.settings.edit().putStringSet(tooltipsShownKey, cachedShownTips).apply()
                break
            }
        }
    }

    private fun presentTip(tip: Tip): Boolean {
        val themeTip = App.getTheme().tooltips[tip.id] ?: return false
        val title = StringUtils.getNamedLocalisableString("tooltip_"+tip.id+"_title")
        val body = StringUtils.getNamedLocalisableString("tooltip_"+tip.id+"_body")

        if (title.isEmpty() && body.isEmpty()) {
            return false
        }

        val fragment = tip.fragment.get()
        val activity = tip.activity.get()
        // showNextTip has already required a visible fragment or a live activity, with the
        // fragment's context preferred.
        val context = fragment?.context ?: activity!!

        val inView = LayoutInflater.from(context).inflate(R.layout.view_tooltip, null)
        val titleView = inView.findViewById<TextView>(R.id.tip_title)
        val bodyView = inView.findViewById<TextView>(R.id.tip_body)

        val button = inView.findViewById<ImageButton>(R.id.tip_close)
        button.setColorFilter(themeTip.title_colour)
        button.contentDescription = StringUtils.getLocalisableString(R.string.pugpig_alert_dismiss)

        titleView.text = title
        titleView.setTextColor(themeTip.title_colour)
        titleView.typeface = themeTip.titleFont()

        bodyView.text = body
        bodyView.setTextColor(themeTip.body_colour)
        bodyView.typeface = themeTip.bodyFont()

        val popup = PopupWindow(inView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popup.setBackgroundDrawable(null)
        popup.isTouchable = true
        // Focusable plus outside-touchable lets a tap outside or the back key dismiss the popup,
        // which runs the dismiss listener.
        popup.isFocusable = true
        popup.isOutsideTouchable = true
        popup.elevation = Display.dpToPixels(10).toFloat()
        // The only place isTipActive is cleared and the queue resumed.
        popup.setOnDismissListener {
            isTipActive = false
            App.getAnalytics().trackTooltipDismissed(tip.id, lastDismissWasExplicit)
            showNextTip()
        }
        button.setOnClickListener {
            lastDismissWasExplicit = true
            popup.dismiss()
        }

        val parent = tip.parent.get()
        val parentLocation = IntArray(2)
        // Screen offsets turn the parent-relative source rect into screen coordinates for every
        // position below.
        parent!!.getLocationOnScreen(parentLocation)
        val parentOffsetX = parentLocation[0]
        val parentOffsetY = parentLocation[1]

        val rect = tip.sourceRect
        val absoluteSourceTop = parentOffsetY + rect.top

        val minTouchSize = Display.dpToPixels(10)
        // The tip sits above the source when its top is in the lower half, e.g. top 1200 on a 2000
        // px screen gives DOWN.
        val arrowDirection =
                if (absoluteSourceTop > App.getDevice().getScreenHeight() / 2) ArrowDirection.DOWN else ArrowDirection.UP

        // Padding on the arrow side is the same minTouchSize passed to TooltipDrawable.
        if (arrowDirection == ArrowDirection.DOWN) {
            // Add our margin to the tooltip view's padding
            inView.setPadding(0, 0, 0, minTouchSize)
        } else {
            inView.setPadding(0, minTouchSize, 0, 0)
        }

        // UNSPECIFIED specs measure the content at its natural size, needed because offsets depend
        // on the popup's wrap-content size.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

        // Force the view to a measurement
        inView.measure(widthSpec, heightSpec)

        val margin = Display.dpToPixels(10)

        val verticalOffset: Int
        if (arrowDirection == ArrowDirection.DOWN) {
            // Above the source, clamped to the top edge, e.g. top 1200, height 300, margin 25
            // gives 875.
            verticalOffset = max(absoluteSourceTop - (inView.measuredHeight + margin), 0)
        } else {
            // Below the source; if that would run off the bottom, the tip is pinned a margin above
            // the screen bottom.
            val targetVerticalPos = rect.bottom + parentOffsetY + margin
            verticalOffset = if (targetVerticalPos + inView.measuredHeight > App.getDevice().getScreenHeight()) {
                App.getDevice().getScreenHeight() - margin - inView.measuredHeight
            } else {
                targetVerticalPos
            }
        }

        val sourceCenter = (rect.left + rect.right) / 2
        val absoluteCenter = sourceCenter + parentOffsetX

        // We have to know the arrow direction and amount to move by to pass to the drawable
        var horizontalOffset: Int
        // Starts centred on the source; rawHorizontalOffset ends as the shift TooltipDrawable
        // receives, 0 when the centred position fits.
        var rawHorizontalOffset = absoluteCenter - inView.measuredWidth/2

        // Off the left edge the tip is pinned at 0 and the negative overshoot is passed on
        // unchanged.
        if (rawHorizontalOffset < 0) {
            horizontalOffset = 0
        } else {
            if (rawHorizontalOffset+inView.measuredWidth > App.getDevice().getScreenWidth()) {
                // E.g. screen 1080, width 400, margin 25, centre 1000: raw 800 overflows, so the
                // tip moves to 655 and the drawable gets 145.
                horizontalOffset = App.getDevice().getScreenWidth() - inView.measuredWidth - margin
                // Drawable needs to know how much we've bumped
                rawHorizontalOffset -= horizontalOffset
            } else {
                horizontalOffset = rawHorizontalOffset
                rawHorizontalOffset = 0
            }
        }
        val drawable = TooltipDrawable(
            themeTip.background_colour,
            rawHorizontalOffset,
            minTouchSize,
            arrowDirection
        )
        inView.background = drawable
        inView.clipToOutline = false
        inView.outlineProvider = drawable.outlineProvider

        // Reset before showing so only a close-button press in this popup reports an explicit
        // dismissal.
        lastDismissWasExplicit = false
        // With NO_GRAVITY the offsets are screen coordinates, and the parent only supplies the
        // window.
        popup.showAtLocation(parent, Gravity.NO_GRAVITY, horizontalOffset, verticalOffset)

        // If parents move, scuttle the tooltip
        inView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            // Compares against the offsets captured when the tip was placed; the listener is
            // removed before dismissing so it cannot fire again, and the dismiss listener's
            // showNextTip then finds an empty queue.
            override fun onGlobalLayout() {
                val parent = tip.parent.get()
                val parentLocation = IntArray(2)
                parent?.getLocationOnScreen(parentLocation)
                // Any move or loss of the parent invalidates the computed position. The remaining
                // queue is dropped too, because its rects were measured in the old layout.
                if (parent == null || parentOffsetX != parentLocation[0] || parentOffsetY != parentLocation[1]) {
                    inView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    pendingTips.clear()
                    popup.dismiss()
                }
            }
        })
        // Tracked only after the popup has been shown, so false returns above record nothing.
        App.getAnalytics().trackTooltipDisplayed(tip.id)

        return true
    }
}
