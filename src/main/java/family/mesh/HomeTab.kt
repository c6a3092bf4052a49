/*
 * Fixed, ordered set of home screen tabs, each with its Russian title.
 */
package family.mesh

enum class HomeTab(val title: String) {
    CHATS("Чаты"),
    FAMILY("Семья"),
    MAP("Карта"),
    NEARBY("Рядом"),
    MORE("Ещё")
}
