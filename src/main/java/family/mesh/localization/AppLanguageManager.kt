/*
 * Keeps the app's interface language in a private preferences file and turns Russian source
 * strings into English on request. AppLanguageManager reads the stored choice once when it is
 * built, publishes it as a StateFlow, and writes changes back. translate uses that language value:
 * it tries an exact lookup in the ENGLISH table first, then a chain of prefix, suffix and regex
 * rules for strings that carry embedded values. localized skips both the flow and the table and
 * reads the same preference file directly, so the file name, the key and the "en"/"ru" values must
 * match in both places. Russian is the default everywhere: a missing value, or any stored value
 * other than "en", means Russian.
 */
package family.mesh.localization

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persisted as "en" for ENGLISH and "ru" for RUSSIAN; no other value is ever written by
 * setLanguage.
 */
enum class AppLanguage { RUSSIAN, ENGLISH }

/** Holds the app language in the preference that `localized` reads. */
@Singleton
class AppLanguageManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * The file name "familymesh_language" and the key "language" are repeated in localized.
     * Renaming either one here alone would make localized keep reading the old, unchanged value.
     */
    private val preferences = context.getSharedPreferences("familymesh_language", Context.MODE_PRIVATE)
    /**
     * Read synchronously when the singleton is created. Only the exact string "en" selects
     * ENGLISH. An absent key falls back to "ru", and any other stored string also becomes RUSSIAN.
     */
    private val _language = MutableStateFlow(
        if (preferences.getString("language", "ru") == "en") AppLanguage.ENGLISH else AppLanguage.RUSSIAN
    )
    /**
     * Read-only view for collectors; the value changes only through setLanguage.
     */
    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    /**
     * Writes the preference first and then updates the flow. apply() updates the in-memory
     * SharedPreferences at once and saves to disk in the background, so a localized call made
     * right after this sees the new language. Setting the same language again rewrites the
     * preference, but StateFlow does not emit an equal value.
     */
    fun setLanguage(language: AppLanguage) {
        preferences.edit().putString("language", if (language == AppLanguage.ENGLISH) "en" else "ru").apply()
        _language.value = language
    }
}

/**
 * Compose falls back to RUSSIAN where no provider supplies a value. Because it is static, changing
 * the provided language recomposes the whole subtree below the provider, not only the readers.
 */
val LocalAppLanguage: ProvidableCompositionLocal<AppLanguage> = staticCompositionLocalOf { AppLanguage.RUSSIAN }

/**
 * Returns the first match in a fixed order: an exact table lookup, then each pattern rule from top
 * to bottom, and otherwise the unchanged Russian text. Order matters where two rules could both
 * match the same string, because only the earlier one runs. Each Regex is rebuilt on every call.
 */
fun translate(text: String, language: AppLanguage): String {
    if (language == AppLanguage.RUSSIAN) return text
    ENGLISH[text]?.let { return it }
    // Strings with embedded values are translated by pattern.
    if (text.matches(Regex("""\d+ участников"""))) return "${text.substringBefore(' ')} participants"
    if (text.matches(Regex("""\d+ участников · защищённое пространство"""))) return "${text.substringBefore(' ')} participants · protected space"
    // substringAfter(' ') keeps the parenthesised count as is. For example, "Добавить (2)" becomes
    // "Add (2)".
    if (text.matches(Regex("""Добавить \(\d+\)"""))) return "Add ${text.substringAfter(' ')}"
    if (text.matches(Regex("""Позвонить \(\d+\)"""))) return "Call ${text.substringAfter(' ')}"
    // Everything after the prefix, such as a file name or progress text, is copied unchanged.
    if (text.startsWith("Загрузка: ")) return "Downloading: ${text.removePrefix("Загрузка: ")}"
    if (text.startsWith("Экстренный запрос отправлен: ")) return "Emergency request sent: ${text.removePrefix("Экстренный запрос отправлен: ")}"
    // Only the last space-separated token is kept. For example, "Подключено устройств: 4" becomes
    // "Connected devices: 4".
    if (text.startsWith("Подключено устройств: ")) return "Connected devices: ${text.substringAfterLast(' ')}"
    // The quoted remainder after "Ответ на " is copied untranslated.
    if (text.startsWith("Ответ на ")) return "Reply to ${text.removePrefix("Ответ на ")}"
    if (text.startsWith("Ошибка: ")) return "Error: ${text.removePrefix("Ошибка: ")}"
    // The part before the suffix, typically a name, stays as given; it is not passed back through
    // translate.
    if (text.endsWith(" · профиль защищён")) return text.removeSuffix(" · профиль защищён") + " · protected profile"
    // The remainder is translated recursively before the suffix is appended, and each call works
    // on a shorter string. For example, "Контакт · защищённый обмен" becomes "Contact · encrypted
    // exchange".
    if (text.endsWith(" · защищённый обмен")) return translate(text.removeSuffix(" · защищённый обмен"), language) + " · encrypted exchange"
    // Works the same way as the rule above. For example, "Собеседник · защищённый чат" becomes
    // "Contact · encrypted chat".
    if (text.endsWith(" · защищённый чат")) return translate(text.removeSuffix(" · защищённый чат"), language) + " · encrypted chat"
    if (text.startsWith("Группа «") && text.endsWith("» и её сообщения исчезнут у всех участников.")) {
        // The group name is taken between the first « and the last », so a name that itself
        // contains » stays whole. The guillemets are replaced with curly quotes.
        return "Group “${text.substringAfter('«').substringBeforeLast('»')}” and its messages will disappear for all members."
    }
    // The version text after the prefix is copied unchanged.
    if (text.startsWith("Доступно обновление ")) return "Update available ${text.removePrefix("Доступно обновление ")}"
    // The countdown text after the prefix is copied unchanged, including any Russian unit words.
    if (text.startsWith("SOS будет отправлен через ")) return "SOS will be sent in ${text.removePrefix("SOS будет отправлен через ")}"
    // Only " онлайн" inside the remainder is replaced. For example, "Семейная конференция · 3
    // онлайн" becomes "Family conference · 3 online".
    if (text.startsWith("Семейная конференция · ")) return "Family conference · ${text.removePrefix("Семейная конференция · ").replace(" онлайн", " online")}"
    // The inviter's name before the suffix stays as given.
    if (text.endsWith(" приглашает в семейную конференцию")) return text.removeSuffix(" приглашает в семейную конференцию") + " invites you to a family conference"
    // The rest of the text after "Фотография " is kept. For example, "Фотография X" becomes "Photo
    // of X".
    if (text.startsWith("Фотография ")) return "Photo of ${text.removePrefix("Фотография ")}"
    // The last rule before the fallback. It swaps every " КБ" for " KB" and leaves any other
    // Russian words in the string as they are.
    if (text.contains(" КБ")) return text.replace(" КБ", " KB")
    // The fallback shows unmatched strings in Russian even when English is selected.
    return text
}

/**
 * Reads the preference on every call instead of using AppLanguageManager or LocalAppLanguage, so
 * it works anywhere a Context is available. The caller supplies both variants, and English is
 * chosen only when the stored value is exactly "en".
 */
fun localized(context: Context, russian: String, english: String): String =
    if (context.getSharedPreferences("familymesh_language", Context.MODE_PRIVATE).getString("language", "ru") == "en") english else russian

/**
 * Keys must match the Russian text passed to translate exactly, including «», "…", punctuation and
 * trailing spaces, or the lookup misses and the pattern rules take over. Several keys share one
 * value ("Отмена" and "Отменить" both map to "Cancel"). "Настройки" and "Ваш профиль" each appear
 * twice; mapOf keeps the last pair, and in both cases the two pairs are identical.
 */
private val ENGLISH = mapOf(
    "Чаты" to "Chats", "Семья" to "Family", "Карта" to "Map", "Рядом" to "Nearby", "Ещё" to "More",
    "Настройки" to "Settings", "Управление" to "Management", "Язык приложения" to "App language", "Русский" to "Russian",
    "Войти" to "Sign in", "Регистрация" to "Register", "Имя" to "Name", "Email или телефон" to "Email or phone",
    "Пароль (минимум 10 символов)" to "Password (at least 10 characters)", "Создать защищённый профиль" to "Create protected profile",
    "Приватные ключи создаются на этом устройстве и защищаются Android Keystore." to "Private keys are created on this device and protected by Android Keystore.",
    "Ваши чаты" to "Your chats", "Ваши пространства" to "Your spaces", "Ваш круг" to "Your circle", "Ваш профиль" to "Your profile", "Личные чаты" to "Direct chats",
    "Личные разговоры и группы в одном месте" to "Direct conversations and groups in one place", "Сообщений пока нет" to "No messages yet",
    "Сообщение" to "Message", "Отправить" to "Send",
    "Сообщения шифруются отдельно для каждого устройства." to "Messages are encrypted separately for each device.",
    "Сообщения, звонки и файлы защищены сквозным шифрованием" to "Messages, calls, and files are protected with end-to-end encryption",
    "Ответить" to "Reply", "Изменить текст" to "Edit text", "Сохранить изменение" to "Save changes", "Удалить у участников" to "Delete for participants", "Действие с сообщением" to "Message action", "Закрыть" to "Close", "Открыть" to "Open", "Голосовое сообщение" to "Voice message", "Воспроизвести голосовое сообщение" to "Play voice message",
    "Получена геопозиция" to "Location received", "Нажмите, чтобы посмотреть место на карте" to "Tap to view this place on the map", "Открыть в картах" to "Open in maps",
    "Очистить диалог" to "Clear conversation", "Очистить диалог?" to "Clear conversation?", "Сообщения будут удалены только с этого телефона." to "Messages will be removed only from this phone.", "Очистить" to "Clear", "Отмена" to "Cancel", "Отменить" to "Cancel", "Удалить" to "Delete",
    "Новая группа" to "New group", "Название группы" to "Group name", "Название" to "Name", "Email или телефон других людей" to "Other people’s email or phone", "Можно несколько — через запятую или с новой строки" to "Add several, separated by commas or new lines", "Можно создать пустую группу и добавить людей позже." to "You can create an empty group and add people later.", "Родственники — необязательно" to "Family members — optional", "Создать" to "Create", "Добавить участников" to "Add participants", "Участники" to "Participants", "Пользователь должен быть зарегистрирован в FamilyMesh" to "The user must be registered with FamilyMesh", "Добавить" to "Add", "Удалить группу" to "Delete group", "Удалить группу?" to "Delete group?", "Участники группы" to "Group participants", "Защищённая группа" to "Protected group", "Новое пространство" to "New space", "Вы станете его владельцем" to "You will become its owner", "Создать пространство" to "Create space", "Уже есть приглашение?" to "Already have an invitation?", "Ссылка или код приглашения" to "Invitation link or code", "Присоединиться" to "Join", "Пространство не настроено" to "Space is not configured", "Первый шаг" to "First step", "Создайте пространство" to "Create a space", "Семья, друзья или команда — название выбираете вы" to "Family, friends, or a team — you choose the name", "Приватное пространство для своих" to "A private space for your people", "Добавить участника" to "Add participant", "Создайте безопасное QR-приглашение" to "Create a secure QR invitation", "Взрослый" to "Adult", "Ребёнок" to "Child", "Приглашение готово" to "Invitation ready", "Покажите код на другом телефоне" to "Show the code on the other phone", "Скопировать ссылку" to "Copy link", "Наведите камеру на QR-приглашение FamilyMesh" to "Point the camera at a FamilyMesh QR invitation", "Сканировать QR-код" to "Scan QR code", "QR-код приглашения" to "Invitation QR code", "Код совпадает — доверять" to "Code matches — trust", "Сверьте этот код голосом или при личной встрече." to "Compare this code by voice or in person.", "Нет родственников с проверенными ключами." to "No family members with verified keys.", "Здесь появятся проверенные контакты." to "Verified contacts will appear here.", "Добавьте родственника приглашением на вкладке «Семья»." to "Invite a family member from the Family tab.", "Новое устройство — нужна проверка" to "New device — verification required", "Контакт" to "Contact", "Защищённый личный чат" to "Protected direct chat", "Защищённое общение" to "Protected communication", "Рация рядом · удерживайте для передачи" to "Nearby walkie-talkie · hold to talk", "Начать видеоконференцию" to "Start video conference", "Вернуться в конференцию" to "Return to conference", "Семейная видеоконференция" to "Family video conference",
    "Вас приглашают в семейную видеоконференцию" to "You are invited to a family video conference",
    "Выберите до пяти родственников. Каждый получит приглашение и сможет подключиться." to "Select up to five family members. Each will receive an invitation and can join.",
    "Выберите новых участников активной конференции." to "Select new participants for the active conference.",
    "Добавить в конференцию" to "Add to conference",
    "Покинуть конференцию" to "Leave conference",
    "Приглашаем семью…" to "Inviting your family…",
    "Чат конференции" to "Conference chat",
    "Сообщение всем" to "Message everyone",
    "Включить всех" to "Unmute all",
    "Выключить всех" to "Mute all",
    "Говорит" to "Speaking",
    "Включить динамик" to "Enable speaker",
    "Выключить динамик" to "Disable speaker",
    "Включить микрофон" to "Enable microphone",
    "Выключить микрофон" to "Mute microphone",
    "Включить видео" to "Enable video",
    "Остановить видео" to "Stop video",
    "Камера выключена" to "Camera off",
    "Включить микрофон участника" to "Unmute participant",
    "Выключить микрофон участника" to "Mute participant",
    "Отключить участника" to "Remove participant",
    "Удалить участника" to "Remove participant",
    "Подключение видео…" to "Connecting video…",
    "Ожидаем подключения" to "Waiting for connection",
    "Собеседник" to "Contact",
    "Видеозвонок" to "Video call", "Аудиозвонок" to "Audio call", "Входящий звонок" to "Incoming call", "Исходящий звонок" to "Outgoing call",
    "Входящий видеозвонок" to "Incoming video call", "Исходящий видеозвонок" to "Outgoing video call", "Ответить на звонок" to "Answer call", "Отклонить звонок" to "Decline call", "Завершить" to "End call",
    "Проведите влево — отклонить, вправо — ответить" to "Slide left to decline, right to answer", "Ползунок ответа на звонок" to "Call answer slider",
    "Назад" to "Back", "Закрыть чат" to "Close chat", "Карта семьи" to "Family map", "Моя позиция" to "My location", "Показать меня" to "Show me", "Подробная карта" to "Detailed map", "Ваша точка готова" to "Your location is ready", "Выберите человека ниже, чтобы отправить её" to "Choose a person below to send it", "Поделиться с человеком" to "Share with a person", "Только проверенные контакты" to "Verified contacts only", "Запросить" to "Request", "Отправить точку" to "Send location",
    "Запросить геопозицию" to "Request location",
    "Отправить геопозицию" to "Send location",
    "Отправить один раз" to "Send once",
    "Или отправлять автоматически до остановки передачи (не более суток):" to "Or share automatically until stopped (up to one day):",
    "Свой интервал" to "Custom interval",
    "Минуты: от 5 до 240" to "Minutes: 5 to 240",
    "Введите число от 5 до 240" to "Enter a number from 5 to 240",
    "15 мин" to "15 min", "30 мин" to "30 min", "1 час" to "1 hour", "4 часа" to "4 hours",
    "Разрешить экстренные запросы владельцу" to "Allow owner emergency requests",
    "Отключить экстренный доступ владельцу" to "Disable owner emergency access",
    "Экстренно запросить геопозицию семьи" to "Request family location in an emergency",
    "Экстренный доступ к геопозиции отключён" to "Emergency location access disabled",
    "Владелец семьи сможет запрашивать текущую геопозицию в экстренной ситуации" to "The family owner can request your current location in an emergency",
    "Эта функция доступна владельцу семьи" to "This feature is available to the family owner",
    "Экстренный запрос отправлен: " to "Emergency request sent: ",
    "Офлайн-точки сохраняются на устройстве и отправятся после восстановления связи" to "Offline locations are stored on this device and sent after the connection is restored",
    "Остановить активную передачу" to "Stop active sharing",
    "Местоположение" to "Location",
    "Координаты отправляются только по вашему действию" to "Coordinates are sent only when you choose to", "Разрешите доступ к геопозиции, чтобы показать вас на карте" to "Allow location access to show you on the map", "Не удалось определить местоположение" to "Could not determine location", "Скрыть" to "Hide", "Связь рядом" to "Nearby connection", "Обмен между телефонами через Bluetooth и Wi‑Fi" to "Phone-to-phone exchange over Bluetooth and Wi‑Fi", "Включить поиск рядом" to "Enable nearby search", "Отключить связь рядом" to "Disable nearby connection", "Поиск Nearby не запущен" to "Nearby search is not running", "Открыть разрешения" to "Open permissions", "Разрешения активны" to "Permissions enabled",
    "Подтвердите новый телефон" to "Confirm new phone",
    "Убедитесь, что на обоих телефонах показан один код:" to "Make sure both phones show the same code:",
    "Код совпадает" to "Code matches",
    "Отклонить" to "Decline",
    "Прямое защищённое соединение" to "Direct encrypted connection",
    "Телефон рядом" to "Nearby phone",
    "Ищем телефоны рядом…" to "Searching for nearby phones…",
    "Телефон виден доверенным устройствам" to "Phone is visible to trusted devices",
    "Связь рядом выключена" to "Nearby connection is off",
    "Включайте только когда это нужно" to "Enable it only when needed",
    "Нажмите «Включить связь рядом», когда телефоны находятся недалеко друг от друга." to "Tap “Enable nearby connection” when the phones are close to each other.",
    "Откройте FamilyMesh на втором телефоне и включите там «Связь рядом»." to "Open FamilyMesh on the other phone and enable Nearby connection there.",
    "Разрешите доступ к устройствам поблизости — без него Android блокирует поиск" to "Allow nearby-device access; Android blocks discovery without it",
    "Настройки" to "Settings", "Профиль и состояние подключения" to "Profile and connection status", "Ваш профиль" to "Your profile", "Фото увидят участники ваших пространств" to "Members of your spaces will see the photo", "Фото" to "Photo", "FamilyMesh онлайн" to "FamilyMesh online", "Сервер недоступен" to "Server unavailable", "FamilyMesh готов принимать сообщения и звонки" to "FamilyMesh is ready to receive messages and calls", "Сообщения отправятся после восстановления связи" to "Messages will be sent when the connection is restored", "Обновить данные" to "Refresh data", "Выйти" to "Sign out", "Удалить аккаунт" to "Delete account", "Обновить" to "Refresh", "Открыть чат" to "Open chat", "Открыть геопозицию" to "Open location", "Зашифрованное вложение" to "Encrypted attachment", "Логотип FamilyMesh" to "FamilyMesh logo", "Удалить аккаунт?" to "Delete account?", "Удалить безвозвратно" to "Delete permanently", "Сервер удалит профиль, сессии и членство. Уже доставленные копии на устройствах родственников отозвать невозможно." to "The server will delete the profile, sessions, and memberships. Copies already delivered to other devices cannot be revoked.",
    "Удерживайте для SOS" to "Hold for SOS", "Отправить сейчас" to "Send now", "Это best-effort сообщение семье, а не вызов экстренных служб." to "This is a best-effort family message, not an emergency-services call.", "Нужна помощь. SOS отправлен вручную из FamilyMesh." to "Help needed. SOS was sent manually from FamilyMesh.",
    "Новая версия FamilyMesh готова к установке." to "A new FamilyMesh version is ready to install.", "Скачать и установить" to "Download and install", "Продолжить установку" to "Continue installation", "Позже" to "Later", "Загрузка обновления…" to "Downloading update…", "В сети" to "Online", "Не в сети" to "Offline", "Недавно в сети или рядом" to "Recently online or nearby", "Владелец" to "Owner", "Участник" to "Participant", "Вы" to "You", "Родственник" to "Family member", "в очереди" to "queued", "отправлено" to "sent", "доставлено" to "delivered", "прочитано" to "read", "срок истёк" to "expired", "ошибка, будет повтор" to "error, will retry", "Прямое соединение" to "Direct connection", "Сервер недоступен · сообщения сохраняются" to "Server unavailable · messages are stored locally",
    "Фоновый приём" to "Background receiving", "Интернет-ретранслятор" to "Internet relay", "Выключен" to "Off",
    "Проверить обновления" to "Check for updates", "Файл" to "File", "Попытки доставки" to "Delivery attempts",
    "Заполните поля; пароль — не менее 10 символов" to "Fill in the fields; the password needs at least 10 characters", "Ошибка входа" to "Sign-in error"
)
