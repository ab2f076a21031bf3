package chat.anti.helpers

/**
 * The pages of the main screen that the bottom menu leads to.
 */
enum class MainActivityFragment {
    MyChats,
    FeaturedChats,
    Contacts
}
