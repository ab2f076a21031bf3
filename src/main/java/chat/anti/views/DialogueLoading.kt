/*
 * Wraps a non-cancelable AlertDialog around an inflated loading layout whose message text can be
 * changed. The view is attached in init, so show, dismiss and setMessage work on it right after
 * construction.
 */
package chat.anti.views

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import chat.anti.R

class DialogueLoading(context: Context) {

    private val dialog: AlertDialog = AlertDialog.Builder(context)
            .setCancelable(false).create()

    private val messageView: TextView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialogue_loading, null)
        messageView = view.findViewById(R.id.loading_message)

        dialog.setView(view)
    }

    fun dismiss() {
        dialog.dismiss()
    }

    fun show() {
        dialog.show()
    }

    fun setMessage(info: String) {
        messageView.text = info
    }

}
