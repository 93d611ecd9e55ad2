/*
 * Holds the interface preferences (theme, language, accent) as an immutable value and derives from
 * them an AppCompat night mode, a dark-appearance check, a color and translated UI strings. The
 * companion's validated turns a parsed JSON object into preferences only when it has exactly the
 * three expected keys with allowed string values. json writes those same keys back, so preferences
 * built by validated pass validated again. Both validated and json use blue for the accent
 * whatever the input says, and accentStyle and color ignore the accent field.
 */
package com.garroza.makeitmove

import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import org.json.JSONObject

data class NativePreferences(
    val theme: String = "system",
    val language: String = "ru",
    val accent: String = "blue",
) {
    /**
     * "light" maps to MODE_NIGHT_NO and "dark" or "midnight" to MODE_NIGHT_YES. Any other value,
     * including "system", follows the system setting.
     */
    val nightMode: Int get() = when (theme) { "light" -> AppCompatDelegate.MODE_NIGHT_NO; "dark", "midnight" -> AppCompatDelegate.MODE_NIGHT_YES; else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM }
    val accentStyle: Int get() = R.style.PreferenceAccent_Blue

    /**
     * Uses the same theme grouping as nightMode, so the two never disagree for explicit themes.
     * Otherwise it masks uiMode to its night bits. For example, a "system" theme on a device
     * reporting UI_MODE_NIGHT_YES gives true.
     */
    fun dark(configuration: Configuration): Boolean = when (theme) {
        "light" -> false
        "dark", "midnight" -> true
        else -> configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * The accent key is always written as "blue" rather than the accent field, so a round trip
     * through validated keeps the object valid.
     */
    fun json(): JSONObject = JSONObject().put("theme", theme).put("language", language).put("accent", "blue")
    /**
     * Russian strings are the lookup keys. "en" takes the first element of the pair and "uk" the
     * second, so text("Слои") gives "Layers" in English. Strings missing from the table, and every
     * string for "ru" or any other language, come back unchanged.
     */
    fun text(source: String): String = when (language) { "en" -> translations[source]?.first ?: source; "uk" -> translations[source]?.second ?: source; else -> source }
    /**
     * Picks one of two fixed ARGB values based only on the dark flag.
     */
    fun color(dark: Boolean): Int = if (dark) 0xFF409CFF.toInt() else 0xFF008BFF.toInt()

    companion object {
        const val STORAGE_KEY = "interface-preferences.v1"

        // Returns null for anything that is not a JSONObject, including null itself. It also
        // returns null for any failed check, so callers receive either fully valid preferences or
        // nothing.
        fun validated(value: Any?): NativePreferences? {
            val json = value as? JSONObject ?: return null
            // The key set must match exactly, so one extra or missing key rejects the whole
            // object.
            if (json.keys().asSequence().toSet() != setOf("theme", "language", "accent")) return null
            val theme = json.opt("theme") as? String ?: return null
            val language = json.opt("language") as? String ?: return null
            val accent = json.opt("accent") as? String ?: return null
            // Each field is checked against its own allowed list. Accent is validated against four
            // names even though the result always stores blue.
            if (theme !in listOf("system", "light", "dark", "midnight")) return null
            if (language !in listOf("ru", "en", "uk")) return null
            if (accent !in listOf("blue", "violet", "mint", "rose")) return null
            return NativePreferences(theme, language, "blue")
        }

        // Each entry maps Russian source text to a pair of (English, Ukrainian). Keys must match
        // the caller's string exactly, including punctuation such as the ellipsis character.
        private val translations = mapOf(
            "Настройки рабочего пространства" to Pair("Workspace settings", "Налаштування робочого простору"),
            "Главная" to Pair("Home", "Головна"), "Лента" to Pair("Feed", "Стрічка"), "Дизайн" to Pair("Design", "Дизайн"),
            "Комьюнити" to Pair("Community", "Спільнота"), "Настройки" to Pair("Settings", "Налаштування"),
            "Назад" to Pair("Back", "Назад"), "Меню" to Pair("Menu", "Меню"), "Композиции" to Pair("Compositions", "Композиції"),
            "Экспортировать" to Pair("Export", "Експортувати"), "Импортировать" to Pair("Import", "Імпортувати"),
            "Создать проект" to Pair("Create project", "Створити проєкт"), "Отменить" to Pair("Undo", "Скасувати"),
            "Повторить" to Pair("Redo", "Повторити"), "Слои" to Pair("Layers", "Шари"), "Плагины" to Pair("Plugins", "Плагіни"),
            "Действия проекта" to Pair("Project actions", "Дії проєкту"), "Фигуры" to Pair("Shapes", "Фігури"),
            "Анимация" to Pair("Animation", "Анімація"), "Импорт" to Pair("Import", "Імпорт"), "Перо" to Pair("Pen", "Перо"),
            "Эффекты" to Pair("Effects", "Ефекти"), "Обзор" to Pair("Discover", "Огляд"), "Сохранённое" to Pair("Saved", "Збережене"),
            "Ваши работы" to Pair("Yours", "Ваші роботи"), "Раздел комьюнити" to Pair("Community section", "Розділ спільноти"),
            "Войти в аккаунт" to Pair("Sign in", "Увійти в обліковий запис"), "Выбрано" to Pair("Selected", "Вибрано"),
            "Включено" to Pair("Enabled", "Увімкнено"), "Пауза" to Pair("Pause", "Пауза"), "Воспроизвести" to Pair("Play", "Відтворити"),
            "Повторять" to Pair("Loop", "Повторювати"), "Развернуть холст" to Pair("Expand canvas", "Розгорнути полотно"),
            "Обычный размер холста" to Pair("Restore canvas size", "Звичайний розмір полотна"),
            "Инструменты редактора" to Pair("Editor tools", "Інструменти редактора"), "Главная навигация" to Pair("Main navigation", "Головна навігація"),
            "Не удалось открыть файл" to Pair("Could not open file", "Не вдалося відкрити файл"),
            "Попробуйте выбрать SVG или JSON ещё раз." to Pair("Try choosing an SVG or JSON file again.", "Спробуйте вибрати SVG або JSON ще раз."),
            "ОК" to Pair("OK", "Гаразд"),
            "О Make it move" to Pair("About Make it move", "Про Make it move"),
            "Скрыть Make it move" to Pair("Hide Make it move", "Приховати Make it move"),
            "Завершить Make it move" to Pair("Quit Make it move", "Завершити Make it move"),
            "Файл" to Pair("File", "Файл"), "Правка" to Pair("Edit", "Редагування"), "Окно" to Pair("Window", "Вікно"),
            "Импортировать…" to Pair("Import…", "Імпортувати…"), "Экспортировать…" to Pair("Export…", "Експортувати…"),
            "Закрыть окно" to Pair("Close window", "Закрити вікно"), "Вырезать" to Pair("Cut", "Вирізати"),
            "Копировать" to Pair("Copy", "Копіювати"), "Вставить" to Pair("Paste", "Вставити"),
            "Выбрать всё" to Pair("Select all", "Вибрати все"), "Показать редактор" to Pair("Show editor", "Показати редактор"),
            "Свернуть" to Pair("Minimize", "Згорнути"), "Развернуть" to Pair("Zoom", "Розгорнути"),
        )
    }
}
