/*
 * Holds the translated screen texts as one map: each key leads to an array whose position selects
 * the language, with index 0 for Russian, 1 for English and 2 for Ukrainian. The keys cover the
 * update-install status messages, the about dialog with its vehicle-data attribution, and the
 * open-source licence dialog. Nothing here picks the language or fills placeholders. Callers index
 * the array themselves and replace tokens such as {v} and {c} in the version line. The object is
 * built once, on first access, as Kotlin objects are.
 */
package com.weldera.chibicar.ui

/**
 * Словарь переводимых строк экранов. Ключ → массив по языкам [ru, en, uk].
 * Ключи сгруппированы по экрану.
 */
object AboutStrings {
    /**
     * Every entry has exactly three strings in the same language order, so adding a language means
     * appending to every array, and an index of 3 or more throws ArrayIndexOutOfBoundsException.
     * An unknown key returns null from get. A repeated key in mapOf would let the later pair
     * replace the earlier one. Status keys end in upper-case words such as DOWNLOADING or
     * HASH_BAD, so a key built from such a word must match that case exactly. The long attribution
     * texts use trimIndent, which strips the shared indentation and the blank first and last
     * lines, leaving one paragraph per line.
     */
    val T: Map<String, Array<String>> = mapOf(
        // Установка обновления
        "upd_install" to arrayOf(
            "Обновить", "Update", "Оновити"),
        "upd_st_DOWNLOADING" to arrayOf(
            "Скачиваю обновление с сервера Example Works…",
            "Downloading the update from the Example Works server…",
            "Завантажую оновлення із сервера Example Works…"),
        "upd_st_DOWNLOAD_ERROR" to arrayOf(
            "Не удалось скачать обновление. Проверьте интернет и попробуйте ещё раз.",
            "The update could not be downloaded. Check the internet and try again.",
            "Не вдалося завантажити оновлення. Перевірте інтернет і спробуйте ще раз."),
        "upd_st_HASH_BAD" to arrayOf(
            "Контрольная сумма файла не совпала. Обновление не установлено, файл удалён.",
            "The checksum of the file does not match. Nothing was installed, the file was deleted.",
            "Контрольна сума файлу не збіглася. Оновлення не встановлено, файл видалено."),
        "upd_st_SIGN_BAD" to arrayOf(
            "Подпись обновления не совпала с подписью установленного приложения. Обновление не установлено, файл удалён.",
            "The signature of the update differs from the installed app. Nothing was installed, the file was deleted.",
            "Підпис оновлення не збігся з підписом встановленого застосунку. Оновлення не встановлено, файл видалено."),
        "upd_st_NEED_PERMISSION" to arrayOf(
            "Разрешите ChibiCar устанавливать приложения в открывшемся окне, вернитесь и нажмите «Обновить» ещё раз.",
            "Allow ChibiCar to install apps in the screen that opened, come back and tap Update again.",
            "Дозвольте ChibiCar встановлювати застосунки у вікні, що відкрилося, поверніться й натисніть «Оновити» ще раз."),
        "upd_st_INSTALLING" to arrayOf(
            "Файл проверен. Подтвердите установку в окне Android.",
            "The file is checked. Confirm the installation in the Android window.",
            "Файл перевірено. Підтвердьте встановлення у вікні Android."),
        "upd_note" to arrayOf(
            "Обновление скачивается только с сервера Example Works, проверяются контрольная сумма и подпись, затем открывается установщик Android. Ваши данные остаются.",
            "The update is downloaded only from the Example Works server; its checksum and signature are checked, then the Android installer opens. Your data stay.",
            "Оновлення завантажується лише із сервера Example Works, перевіряються контрольна сума й підпис, потім відкривається встановлювач Android. Ваші дані залишаються."),
        // Окно «О приложении»
        "about_title" to arrayOf(
            "О приложении", "About", "Про застосунок"),
        "about_version" to arrayOf(
            "ChibiCar {v} (сборка {c})", "ChibiCar {v} (build {c})", "ChibiCar {v} (збірка {c})"),
        "about_check" to arrayOf(
            "Проверить обновления", "Check for updates", "Перевірити оновлення"),
        "about_latest" to arrayOf(
            "Установлена последняя версия.", "You have the latest version.",
            "Встановлено останню версію."),
        "about_obdb_title" to arrayOf(
            "Данные автомобилей: OBDb", "Vehicle data: OBDb", "Дані автомобілів: OBDb"),
        "about_obdb" to arrayOf(
            """
            Профили автомобилей (PID и сигналы) взяты из открытой базы OBDb.
            Авторы: участники проекта OBDb (при поддержке Clutch Engineering).
            Источник: https://github.com/OBDb (файлы signalsets/v3/default.json и generations.yaml каждого репозитория, версия от 01.12.2026).
            Лицензия: Creative Commons «Attribution-ShareAlike 4.0 International» (CC BY-SA 4.0), https://creativecommons.org/licenses/by-sa/4.0/
            Изменения, сделанные в ChibiCar: данные переведены в компактный формат JSON, добавлен указатель марка/модель/год; оставлены только команды чтения (службы 01, 21 и 22), удалены команды со сменой диагностической сессии и длинные текстовые описания. Идентификаторы, названия сигналов, биты, масштабы и единицы не менялись.
            Адаптированная база данных распространяется на тех же условиях CC BY-SA 4.0; лицензия относится к файлам данных, а не к коду приложения. Гарантий нет: данные собраны добровольцами и не проверены на машинах ChibiCar.
            """.trimIndent(),
            """
            The vehicle profiles (PIDs and signals) come from the open OBDb database.
            Creators: the OBDb contributors (supported by Clutch Engineering).
            Source: https://github.com/OBDb (signalsets/v3/default.json and generations.yaml of each repository, taken on 01.12.2026).
            License: Creative Commons Attribution-ShareAlike 4.0 International (CC BY-SA 4.0), https://creativecommons.org/licenses/by-sa/4.0/
            Changes made by ChibiCar: the data were converted to a compact JSON format, a make/model/year index was added; only read commands (services 01, 21 and 22) were kept, commands that change the diagnostic session and long free-text descriptions were removed. Signal ids, names, bit positions, scales and units are unchanged.
            The adapted database is shared under the same terms, CC BY-SA 4.0; the licence applies to the data files, not to the application code. No warranty: the data come from volunteers and are not verified on ChibiCar's own cars.
            """.trimIndent(),
            """
            Профілі автомобілів (PID і сигнали) взято з відкритої бази OBDb.
            Автори: учасники проєкту OBDb (за підтримки Clutch Engineering).
            Джерело: https://github.com/OBDb (файли signalsets/v3/default.json і generations.yaml кожного репозиторію, версія від 01.12.2026).
            Ліцензія: Creative Commons «Attribution-ShareAlike 4.0 International» (CC BY-SA 4.0), https://creativecommons.org/licenses/by-sa/4.0/
            Зміни, зроблені в ChibiCar: дані перетворено на компактний формат JSON, додано покажчик марка/модель/рік; залишено лише команди читання (служби 01, 21 і 22), вилучено команди зі зміною діагностичної сесії та довгі текстові описи. Ідентифікатори, назви сигналів, біти, масштаби й одиниці не змінювалися.
            Адаптована база даних поширюється на тих самих умовах CC BY-SA 4.0; ліцензія стосується файлів даних, а не коду застосунку. Гарантій немає: дані зібрано волонтерами й не перевірено на машинах ChibiCar.
            """.trimIndent()),
        "about_obdb_site" to arrayOf(
            "Сайт OBDb", "OBDb site", "Сайт OBDb"),
        "about_obdb_lic" to arrayOf(
            "Лицензия CC BY-SA 4.0", "CC BY-SA 4.0 licence", "Ліцензія CC BY-SA 4.0"),
        "lic_open" to arrayOf(
            "Лицензии открытого кода", "Open-source licences", "Ліцензії відкритого коду"),
        // Окошко лицензий открытого кода
        "lic_title" to arrayOf(
            "Лицензии открытого кода", "Open-source licences", "Ліцензії відкритого коду"),
        "lic_intro" to arrayOf(
            "В ChibiCar использованы эти открытые материалы. Код из проектов Garage, kotlin-obd-api и ObdGraphs не копировался; код приложения написан в Example Works.",
            "ChibiCar uses these open materials. No code was copied from Garage, kotlin-obd-api or ObdGraphs; the app code was written at Example Works.",
            "У ChibiCar використано ці відкриті матеріали. Код із проєктів Garage, kotlin-obd-api та ObdGraphs не копіювався; код застосунку написано в Example Works."),
        "lic_text" to arrayOf(
            "Полный текст", "Full text", "Повний текст"),
        "lic_hide" to arrayOf(
            "Свернуть", "Collapse", "Згорнути"),
        "lic_project" to arrayOf(
            "Проект", "Project", "Проєкт"),
        "lic_license" to arrayOf(
            "Лицензия", "Licence", "Ліцензія"),
        "lic_close" to arrayOf(
            "Закрыть", "Close", "Закрити")
    )
}
