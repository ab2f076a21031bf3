/*
 * Bottom-sheet dialog offering to rate the app, with a rate button and a later button. Each tap
 * first calls the matching listener callback and then dismisses the sheet. It never calls
 * setCancelable, so closing it by back press or an outside tap calls neither callback.
 */
package chat.anti.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import chat.anti.R

import com.google.android.material.bottomsheet.BottomSheetDialog

class RateAppBottomSheetDialog(
        context: Context,
        private val listener: RateAppBottomSheetDialog.OnClickListener
) : BottomSheetDialog(context, R.style.Base_Theme_AppCompat) {

    init {
        setContentView(R.layout.layout_bottom_sheet_rate)

        // If a button is missing from the layout, the safe call leaves it without a handler.
        val rateButton = findViewById<LinearLayout>(R.id.rate_button)
        rateButton?.setOnClickListener {
            onRateButtonClick(it)
        }

        val laterButton = findViewById<TextView>(R.id.later_button)
        laterButton?.setOnClickListener {
            onLaterButtonClick(it)
        }
    }

    private fun onRateButtonClick(view: View) {
        listener.onRateClicked()
        dismiss()
    }

    private fun onLaterButtonClick(view: View) {
        listener.onLaterClicked()
        dismiss()
    }

    interface OnClickListener {
        fun onRateClicked()
        fun onLaterClicked()
    }

}
