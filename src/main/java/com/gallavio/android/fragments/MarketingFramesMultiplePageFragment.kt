/*
 * Shows a four-page carousel of image-and-text slides in a ViewPager, with a dots indicator bound
 * to that pager. The Next button moves forward one page. On the last page it is swapped for a
 * gallery button, which can set the edit-picture global property and then opens the home screen
 * with the gallery widget. Back presses step backward through the pages and are left to the caller
 * only on the first page. Every page selection sends an analytics event with a 1-based slide
 * number, and sendAnalyticsForInit reports slide 1.
 */
package com.gallavio.android.fragments

import analytics.AnalyticsManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.android.activities.MarketingFramesFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.MainScreenController
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import app.factory.ServiceProvider
import tracking.AnalyticsParams

/**
 * A [Fragment] that shows a slideshow for the marketing frames activity
 */
class MarketingFramesMultiplePageFragment :
    MarketingFramesFragment(R.layout.fragment_marketing_frames_multiple_page) {

    /**
     * List order is page order. The last entry is the page that swaps Next for the gallery button,
     * because onPageSelected compares against slides.size - 1, so adding or removing entries needs
     * no other change.
     */
    private val slides = listOf(
        Slide(
            R.drawable.marketing_frames_carousel_slide1,
            R.string.marketing_frames_activity_multiple_page_slide_1
        ),
        Slide(
            R.drawable.marketing_frames_carousel_slide2,
            R.string.marketing_frames_activity_multiple_page_slide_2
        ),
        Slide(
            R.drawable.marketing_frames_carousel_slide3,
            R.string.marketing_frames_activity_multiple_page_slide_3
        ),
        Slide(
            R.drawable.marketing_frames_carousel_slide4,
            R.string.marketing_frames_activity_multiple_page_slide_4
        )
    )

    private fun shouldShowEditPicture(): Boolean =
        ServiceProvider.createEditPictureCustomization().isShowEditPictureJITTEnabled

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val slidePages = view.findViewById<ViewPager>(R.id.marketing_frames_slides)

        // Each page's key object is the inflated view itself, which is why isViewFromObject
        // compares with == and destroyItem casts the object back to View.
        slidePages.adapter = object : PagerAdapter() {
            override fun getCount(): Int = slides.size

            override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Inflated with attachToRoot false and then added by hand, so the page enters the
                // container exactly once and can be returned as its own key.
                val layout = LayoutInflater.from(requireContext()).inflate(
                    R.layout.fragment_marketing_frames_carousel_page,
                    container,
                    false
                )
                container.addView(layout)

                val item = slides[position]

                layout.findViewById<ImageView>(R.id.marketing_frames_carousel_image)
                    .setImageResource(item.imageResId)

                layout.findViewById<TextView>(R.id.marketing_frames_carousel_text)
                    .setText(item.textResId)

                return layout
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }
        }

        slidePages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}

            // Called when the pager settles on a page, whether the user swiped or a button or back
            // press moved it, so every move is tracked.
            override fun onPageSelected(position: Int) {
                sendSlideAnalytics(position)

                // With four slides, position 3 hides Next and shows the gallery button, and going
                // back to position 2 restores Next. Until the first selection, the buttons keep
                // the visibility the layout gives them.
                if (position == slides.size - 1) {
                    view.findViewById<View>(R.id.fragment_marketing_frames_next_button)
                        .visibility = View.GONE
                    view.findViewById<View>(R.id.fragment_marketing_frames_go_to_gallery_button)
                        .visibility = View.VISIBLE
                } else {
                    view.findViewById<View>(R.id.fragment_marketing_frames_next_button)
                        .visibility = View.VISIBLE
                    view.findViewById<View>(R.id.fragment_marketing_frames_go_to_gallery_button)
                        .visibility = View.GONE
                }
            }
        })

        // Bound after the adapter is assigned, so the indicator can read the page count from the
        // pager.
        view.findViewById<DotsIndicator>(R.id.marketing_frames_dots_layout)
            .setViewPager(slidePages)

        view.findViewById<Button>(R.id.fragment_marketing_frames_go_to_gallery_button).setOnClickListener {
            // open the gallery widget on the home screen
            sendAnalyticsForMainAction()

            // The property is set to "true" only when the customization is enabled, and nothing
            // here clears it.
            if (shouldShowEditPicture()) {
                Controller.getGlobalProperties()[Controller.GlobalProperty.SHOW_EDIT_PICTURE_JITT] =
                    "true"
            }

            Controller.getInstance()
                .connectionProvider
                .openScreen(
                    Controller.ScreenID.HOME_SCREEN_ID,
                    Bundle().apply {
                        // Tells the home screen to open the gallery widget.
                        putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.GALLERY_WIDGET)
                    })
        }

        view.findViewById<Button>(R.id.fragment_marketing_frames_next_button).setOnClickListener {
            // Next is visible only before the last page, so currentItem + 1 stays within the
            // slides. The smooth scroll also fires onPageSelected and with it the slide analytics.
            slidePages.setCurrentItem(slidePages.currentItem + 1, true)
        }
    }

    /**
     * Returns true when the press was used to go back one page. For example, index 2 goes to 1,
     * and at index 0 it returns false so the press is handled elsewhere.
     */
    override fun onBackPressed(): Boolean {
        val slidePages = requireView().findViewById<ViewPager>(R.id.marketing_frames_slides)

        if (slidePages.currentItem > 0) {
            slidePages.setCurrentItem(slidePages.currentItem - 1, true)

            return true
        }

        return false
    }

    override fun sendAnalyticsForInit() {
        sendSlideAnalytics(0)
    }

    private fun sendSlideAnalytics(position: Int) {
        val tracker = AnalyticsManager.monitor
        val params = AnalyticsParams()
        // Positions are 0-based but are reported 1-based, so position 0 is sent as "1".
        params.put(ExtraKey.SLIDE, (position + 1).toString())

        tracker.trackEventWithExtras(Event.MARKETING_FRAMES_CAROUSEL_SCREEN, params)
    }

    private data class Slide(
        @DrawableRes val imageResId: Int,
        @StringRes val textResId: Int
    )
}
