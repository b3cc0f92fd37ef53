/*
 * Supplies the text for the OBDb make and model picker as one read-only lookup table. Each key
 * maps to three translations in the language order fixed by the object's comment. Some strings
 * hold brace placeholders such as {n}, {p}, {c} and {s}, which this table keeps as plain text.
 */
package com.weldera.chibicar.ui

/** Позиционные переводы: ru · en · uk. */
object ObdbStrings {
    /**
     * Every array has exactly three entries, so index 0 to 2 works for each key; for example
     * T["pick_back"]!![1] is "Back". A new key needs all three translations, because a shorter
     * array throws on the missing index. If a key is repeated in mapOf, the last pair wins.
     */
    val T: Map<String, Array<String>> = mapOf(
        // --- OBDb make/model selection ---
        "cap_obdb" to arrayOf("Данные марки и модели (OBDb)", "Make and model data (OBDb)", "Дані марки й моделі (OBDb)"),
        "pick_title" to arrayOf("Марка и модель (база OBDb)", "Make and model (OBDb)", "Марка й модель (база OBDb)"),
        "obdb_pick_hint" to arrayOf(
            "Открытая база OBDb, CC BY-SA 4.0. Моделей: {n}. Данные не проверены на машине.",
            "Open OBDb data, CC BY-SA 4.0. Models: {n}. Not verified on a car.",
            "Відкрита база OBDb, CC BY-SA 4.0. Моделей: {n}. Дані не перевірено на машині."),
        "pick_open" to arrayOf("Выбрать марку и модель", "Choose make and model", "Обрати марку й модель"),
        "pick_current" to arrayOf("Выбрано: {p}", "Selected: {p}", "Обрано: {p}"),
        "pick_search" to arrayOf("Поиск (например: leaf)", "Search (e.g. leaf)", "Пошук (наприклад: leaf)"),
        "pick_make" to arrayOf("Марка", "Make", "Марка"),
        "pick_model" to arrayOf("Модель", "Model", "Модель"),
        "pick_year" to arrayOf("Модельный год", "Model year", "Модельний рік"),
        "pick_any_year" to arrayOf("Любой год", "Any year", "Будь-який рік"),
        "pick_back" to arrayOf("Назад", "Back", "Назад"),
        "pick_close" to arrayOf("Закрыть", "Close", "Закрити"),
        "pick_count" to arrayOf("{c} команд, {s} сигналов", "{c} commands, {s} signals", "{c} команд, {s} сигналів"),
        "pick_reset" to arrayOf("Сбросить на универсальный OBD-II", "Reset to generic OBD-II", "Скинути на універсальний OBD-II"),
        "pick_license" to arrayOf(
            "Данные OBDb распространяются по CC BY-SA 4.0: github.com/OBDb",
            "OBDb data is licensed CC BY-SA 4.0: github.com/OBDb",
            "Дані OBDb поширюються за CC BY-SA 4.0: github.com/OBDb"),
    )
}
