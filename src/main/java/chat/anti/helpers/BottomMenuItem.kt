package chat.anti.helpers

/**
 * The tabs of the bottom menu (BottomMenuController).
 */
enum class BottomMenuItem {
    Chat,
    Featured,
    Contacts,
    Settings,
    Profile
}
