package chat.anti.conversation.delegates

import android.widget.AbsListView
import android.widget.ListView

/**
 * Watches the message list's scrolling: onEnd runs when the newest row (the list's end) comes
 * into view, onLeave when the user scrolls away from it.
 */
class ScrollObserver(
    private val onEnd: () -> Unit,
    private val onLeave: () -> Unit
) : AbsListView.OnScrollListener {
    private var atEnd = true

    fun attach(listView: ListView) {
        listView.setOnScrollListener(this)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val end = totalItemCount == 0 || firstVisibleItem + visibleItemCount >= totalItemCount
        if (end == atEnd) return
        atEnd = end
        if (end) onEnd() else onLeave()
    }
}
