package family.mesh

import family.mesh.localization.AppLanguage.ENGLISH
import family.mesh.localization.AppLanguage.RUSSIAN
import family.mesh.localization.translate
import org.junit.Assert.assertEquals
import org.junit.Test

class TranslateRulesTest {
    private fun en(russian: String) = translate(russian, ENGLISH)

    @Test
    fun patternsCarryTheirValuesAndUnknownTextStaysRussian() {
        assertEquals("Семья", translate("Семья", RUSSIAN))
        assertEquals("Family", en("Семья"))
        // counts and values embedded in the labels the screens build
        assertEquals("3 participants · protected space", en("3 участников · защищённое пространство"))
        assertEquals("Add (2)", en("Добавить (2)"))
        assertEquals("Call (5)", en("Позвонить (5)"))
        assertEquals("Downloading: 40%", en("Загрузка: 40%"))
        assertEquals("Connected devices: 2", en("Подключено устройств: 2"))
        assertEquals("Reply to «Ужин»", en("Ответ на «Ужин»"))
        assertEquals("Update available 2.1", en("Доступно обновление 2.1"))
        assertEquals("Family conference · 3 online", en("Семейная конференция · 3 онлайн"))
        assertEquals("Anna invites you to a family conference", en("Anna приглашает в семейную конференцию"))
        assertEquals("Group “Дача «Лес»” and its messages will disappear for all members.",
            en("Группа «Дача «Лес»» и её сообщения исчезнут у всех участников."))
        // the head before a known suffix is translated too; the last rule swaps the unit only
        assertEquals("Family · encrypted exchange", en("Семья · защищённый обмен"))
        assertEquals("Photo of Anna", en("Фотография Anna"))
        assertEquals("512 KB", en("512 КБ"))
        // no entry and no pattern: the Russian key itself, so nothing shows blank
        assertEquals("Совсем новая строка", en("Совсем новая строка"))
        assertEquals("Добавить (много)", en("Добавить (много)"))
    }
}
