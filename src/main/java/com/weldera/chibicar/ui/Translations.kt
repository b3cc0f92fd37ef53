/*
 * Stores every user-facing UI string as a key mapped to a row of three translations, and resolves
 * keys to text for a chosen language. BASE holds the rows defined here, and STRINGS merges it with
 * the tables from the other string objects. Lookups go through t, which picks a column by language
 * code, falls back when the language or key is unknown, and then fills {name} placeholders from
 * the caller's pairs. has, keys and row read the same merged map without substitution. The row
 * order, the IDX columns and the LANGS list must agree, because all lookups index a row by
 * position.
 */
package com.weldera.chibicar.ui

/**
 * Все строки UI с переводами: ru (база), en, uk.
 */
object L {
    /**
     * A compile-time constant, so its value is inlined at every use site and does not go through
     * the translation tables or t. Changing it means rebuilding the callers that read it.
     */
    const val BANNER_URL = "https://vendor.example/"

    /**
     * Offered languages as code-to-native-name pairs, listed in the same order as the columns of
     * every row (Russian at 0, English at 1, Ukrainian at 2). Adding a language means adding a
     * pair here, an entry in IDX, and a new column in every row of every merged table. Otherwise t
     * either falls back to Russian or indexes past the end of a shorter row.
     */
    val LANGS = listOf("ru" to "Русский", "en" to "English", "uk" to "Українська")
    /**
     * Maps a language code to its column in each row, and only t reads it. A code not listed here,
     * such as "de", gets index 0 through the elvis in t, so unknown languages silently show the
     * Russian text instead of failing.
     */
    private val IDX = mapOf("ru" to 0, "en" to 1, "uk" to 2)

    /**
     * The table defined in this object, with Russian as the base column followed by English and
     * Ukrainian; every row shown here has exactly three entries. It is declared before STRINGS
     * because the STRINGS initializer reads it, and object properties are initialized in
     * declaration order. Later tables in STRINGS may replace any of these keys, so reading BASE
     * directly can return a different row than t or row would. Some keys embed an uppercase suffix
     * (st_IDLE, demo_LEAF, dtc_STORED, th_AUTO), and a caller must spell the key exactly, because
     * a miss shows the key itself.
     */
    internal val BASE: Map<String, Array<String>> = mapOf(
        "nav_connect" to arrayOf("Подключение", "Connection", "Підключення"),
        "nav_dash" to arrayOf("Приборы", "Dashboard", "Прилади"),
        "nav_dtc" to arrayOf("Ошибки", "Codes", "Помилки"),
        "nav_car" to arrayOf("Авто", "Car", "Авто"),
        "nav_settings" to arrayOf("Настройки", "Settings", "Налаштування"),
        "nav_log" to arrayOf("Лог адаптера", "Adapter log", "Лог адаптера"),
        "unverified" to arrayOf("непроверено", "unverified", "неперевірено"),
        "demo_badge" to arrayOf("ДЕМО", "DEMO", "ДЕМО"),

        // Состояния сессии
        "st_IDLE" to arrayOf("Не подключено", "Not connected", "Не підключено"),
        "st_CONNECTING" to arrayOf("Подключаюсь к «{n}»…", "Connecting to “{n}”…", "Підключаюся до «{n}»…"),
        "st_INITIALIZING" to arrayOf("Настраиваю адаптер…", "Setting up the adapter…", "Налаштовую адаптер…"),
        "st_CONNECTED" to arrayOf("Подключено: «{n}»", "Connected: “{n}”", "Підключено: «{n}»"),
        "st_RECONNECTING" to arrayOf(
            "Связь потеряна, переподключаюсь (попытка {a})…",
            "Link lost, reconnecting (attempt {a})…", "Зв'язок втрачено, перепідключаюся (спроба {a})…"),
        "st_FAILED" to arrayOf("Не удалось подключиться", "Could not connect", "Не вдалося підключитися"),
        "car_asleep" to arrayOf(
            "Машина не отвечает (спит?). Опрос на паузе, проверка раз в 30 с.",
            "The car does not answer (asleep?). Polling paused, checking every 30 s.",
            "Машина не відповідає (спить?). Опитування на паузі, перевірка раз на 30 с."),
        "demo_title" to arrayOf("Демо-режим (без адаптера)", "Demo mode (no adapter)", "Демо-режим (без адаптера)"),
        "demo_hint" to arrayOf(
            "Виртуальный ELM327 с синтетическими данными. Машина и адаптер не нужны.",
            "A virtual ELM327 with synthetic data. No car or adapter needed.",
            "Віртуальний ELM327 із синтетичними даними. Машина й адаптер не потрібні."),
        "demo_CHEROKEE" to arrayOf("Демо: Jeep Cherokee", "Demo: Jeep Cherokee", "Демо: Jeep Cherokee"),
        "demo_LEAF" to arrayOf("Демо: Nissan Leaf", "Demo: Nissan Leaf", "Демо: Nissan Leaf"),
        "demo_GENERIC" to arrayOf(
            "Демо: машина с одометром (PID A6)", "Demo: car with odometer (PID A6)", "Демо: машина з одометром (PID A6)"),
        "demo_CLONE" to arrayOf("Демо: дешёвый клон v1.5", "Demo: cheap v1.5 clone", "Демо: дешевий клон v1.5"),
        "demo_SLEEPING" to arrayOf("Демо: машина спит", "Demo: car asleep", "Демо: машина спить"),
        "bt_title" to arrayOf("Спаренный адаптер (Bluetooth)", "Paired adapter (Bluetooth)", "Спарений адаптер (Bluetooth)"),
        "bt_hint" to arrayOf(
            "Сначала спарьте адаптер в настройках Android (PIN — см. инструкцию адаптера).",
            "Pair the adapter in Android settings first (see the adapter manual for the PIN).",
            "Спочатку спаруйте адаптер у налаштуваннях Android (PIN — див. інструкцію адаптера)."),
        "bt_perm" to arrayOf(
            "Разрешить доступ к Bluetooth", "Allow Bluetooth access", "Дозволити доступ до Bluetooth"),
        "bt_perm_denied" to arrayOf(
            "Без разрешения «Устройства поблизости» список адаптеров недоступен. " +
                "Демо-режим работает без него.",
            "Without the “Nearby devices” permission the adapter list is unavailable. " +
                "Demo mode works without it.",
            "Без дозволу «Пристрої поблизу» список адаптерів недоступний. " +
                "Демо-режим працює без нього."),
        "bt_off" to arrayOf(
            "Bluetooth выключен. Включите его в настройках телефона.",
            "Bluetooth is off. Turn it on in the phone settings.",
            "Bluetooth вимкнено. Увімкніть його в налаштуваннях телефона."),
        "bt_none" to arrayOf(
            "Bluetooth на устройстве нет.", "This device has no Bluetooth.", "На пристрої немає Bluetooth."),
        "bt_empty" to arrayOf(
            "Спаренных устройств нет.", "No paired devices.", "Спарених пристроїв немає."),
        "bt_refresh" to arrayOf(
            "Обновить список", "Refresh list", "Оновити список"),
        "bt_obd" to arrayOf(
            "похоже на OBD-адаптер", "looks like an OBD adapter", "схоже на OBD-адаптер"),
        "bt_classic" to arrayOf("Bluetooth", "Bluetooth", "Bluetooth"),
        "bt_ble" to arrayOf("BLE", "BLE", "BLE"),
        "ble_hint" to arrayOf(
            "BLE-режим для BLE-адаптеров. На нашем vLinker MC+ не проверялся.",
            "BLE mode for BLE adapters. Not tested with our vLinker MC+.",
            "BLE-режим для BLE-адаптерів. На нашому vLinker MC+ не перевірявся."),
        "connect" to arrayOf("Подключить", "Connect", "Підключити"),
        "disconnect" to arrayOf("Отключить", "Disconnect", "Відключити"),

        // Самотест адаптера
        "self_test" to arrayOf("Самотест адаптера", "Adapter self-test", "Самотест адаптера"),
        "run_self_test" to arrayOf(
            "Повторить самотест", "Run the self-test again", "Повторити самотест"),
        "adapter_ver" to arrayOf("Версия", "Version", "Версія"),
        "adapter_family" to arrayOf("Тип", "Type", "Тип"),
        "adapter_class" to arrayOf("Класс", "Class", "Клас"),
        "adapter_volt" to arrayOf("Напряжение (ATRV)", "Voltage (ATRV)", "Напруга (ATRV)"),
        "adapter_proto" to arrayOf("Протокол (ATDPN)", "Protocol (ATDPN)", "Протокол (ATDPN)"),
        "adapter_failed" to arrayOf("Не поддерживает", "Not supported", "Не підтримує"),
        "adapter_car" to arrayOf("Машина ответила на 0100", "The car answered 0100", "Машина відповіла на 0100"),
        "adapter_car_no" to arrayOf("Машина не ответила на 0100", "The car did not answer 0100", "Машина не відповіла на 0100"),
        "clone_warn" to arrayOf(
            "Похоже на дешёвый клон ELM327 (v1.5, неполный набор команд). " +
                "Возможны пропуски данных; для Leaf он, скорее всего, не подойдёт.",
            "Looks like a cheap ELM327 clone (v1.5, incomplete command set). " +
                "Data may be missing; it will probably not work for the Leaf.",
            "Схоже на дешевий клон ELM327 (v1.5, неповний набір команд). " +
                "Можливі пропуски даних; для Leaf він, найімовірніше, не підійде."),
        "risky_warn" to arrayOf(
            "Этот адаптер известен проблемами с шиной CAN (партии Konnwei KW-902). " +
                "Не рекомендуем подключать к машине.",
            "This adapter is known for CAN bus problems (Konnwei KW-902 batches). " +
                "We do not recommend using it on the car.",
            "Цей адаптер відомий проблемами з шиною CAN (партії Konnwei KW-902). " +
                "Не радимо підключати до машини."),
        "missing_warn" to arrayOf(
            "Для выбранного профиля не хватает команд: {c}",
            "Commands missing for the selected profile: {c}",
            "Для вибраного профілю бракує команд: {c}"),
        "profile_now" to arrayOf("Профиль", "Profile", "Профіль"),

        // Приборы
        "dash_empty" to arrayOf(
            "Подключитесь к адаптеру или включите демо-режим: «Ещё» → «Подключение и демо».",
            "Connect to an adapter or start demo mode: More → Connection and demo.",
            "Підключіться до адаптера або ввімкніть демо-режим: «Ще» → «Підключення й демо»."),
        "dash_formula_note" to arrayOf(
            "Формулы — по SAE J1979; на машине пока не проверено.",
            "Formulas per SAE J1979; not checked on a car yet.",
            "Формули — за SAE J1979; на машині поки не перевірено."),
        "dash_polling" to arrayOf("Опрос датчиков", "Live polling", "Опитування датчиків"),
        "no_value" to arrayOf("—", "—", "—"),
        "not_supported" to arrayOf("не поддерживается", "not supported", "не підтримується"),
        "sig_rpm" to arrayOf("Обороты", "Engine speed", "Оберти"),
        "sig_speed" to arrayOf("Скорость", "Speed", "Швидкість"),
        "sig_coolant" to arrayOf("Охлаждающая жидкость", "Coolant", "Охолоджувальна рідина"),
        "sig_load" to arrayOf("Нагрузка", "Engine load", "Навантаження"),
        "sig_ecu_v" to arrayOf("Напряжение ЭБУ", "ECU voltage", "Напруга ЕБУ"),
        "sig_iat" to arrayOf("Воздух на впуске", "Intake air", "Повітря на впуску"),
        "sig_maf" to arrayOf("Расход воздуха (MAF)", "Air flow (MAF)", "Витрата повітря (MAF)"),
        "sig_throttle" to arrayOf("Дроссель", "Throttle", "Дросель"),
        "sig_fuel" to arrayOf("Уровень топлива", "Fuel level", "Рівень пального"),
        "sig_ambient" to arrayOf("Наружный воздух", "Ambient air", "Зовнішнє повітря"),
        "sig_oil" to arrayOf("Масло", "Engine oil", "Мастило"),
        "sig_fuel_rate" to arrayOf("Расход топлива", "Fuel rate", "Витрата пального"),
        "sig_odo" to arrayOf("Одометр (PID A6)", "Odometer (PID A6)", "Одометр (PID A6)"),
        "sig_dist_mil" to arrayOf("Пробег с горящей MIL", "Distance with MIL on", "Пробіг із MIL"),
        "sig_dist_clr" to arrayOf(
            "Пробег после сброса кодов", "Distance since codes cleared", "Пробіг після скидання кодів"),
        "u_rpm" to arrayOf("об/мин", "rpm", "об/хв"),
        "u_kmh" to arrayOf("км/ч", "km/h", "км/год"),
        "u_mph" to arrayOf("миль/ч", "mph", "миль/год"),
        "u_km" to arrayOf("км", "km", "км"),
        "u_mi" to arrayOf("миль", "mi", "миль"),
        "u_v" to arrayOf("В", "V", "В"),
        "u_gs" to arrayOf("г/с", "g/s", "г/с"),
        "u_lh" to arrayOf("л/ч", "L/h", "л/год"),

        // Приборы — кнопка обновления Leaf
        "leaf_refresh" to arrayOf(
            "Обновить данные батареи", "Refresh battery data", "Оновити дані батареї"),
        "leaf_refresh_hint" to arrayOf(
            "Запрос к блоку батареи (LBC) — только по кнопке и не чаще раза в 30 с: " +
                "при выключенной машине щёлкают реле.",
            "Battery controller (LBC) request: only on this button and at most once " +
                "per 30 s, relays click when the car is off.",
            "Запит до блока батареї (LBC) — лише за кнопкою й не частіше разу на 30 с: " +
                "при вимкненій машині клацають реле."),
        "leaf_not_read" to arrayOf(
            "Данные батареи ещё не читались.", "Battery data not read yet.",
            "Дані батареї ще не читалися."),
        "leaf_soc" to arrayOf("Заряд (SOC)", "Charge (SOC)", "Заряд (SOC)"),
        "leaf_hx" to arrayOf("Здоровье батареи (Hx)", "Battery health (Hx)", "Здоров'я батареї (Hx)"),
        "leaf_ah" to arrayOf("Ёмкость", "Capacity", "Ємність"),
        "leaf_pack_v" to arrayOf("Напряжение батареи", "Pack voltage", "Напруга батареї"),
        "leaf_pack_a" to arrayOf("Ток батареи", "Pack current", "Струм батареї"),
        "leaf_cell_min" to arrayOf("Мин. ячейка", "Min cell", "Мін. комірка"),
        "leaf_cell_max" to arrayOf("Макс. ячейка", "Max cell", "Макс. комірка"),
        "leaf_cell_delta" to arrayOf("Разброс ячеек", "Cell spread", "Розкид комірок"),
        "leaf_temp1" to arrayOf("Темп. батареи 1", "Battery temp 1", "Темп. батареї 1"),
        "leaf_temp2" to arrayOf("Темп. батареи 2", "Battery temp 2", "Темп. батареї 2"),
        "leaf_temp3" to arrayOf("Темп. батареи 3", "Battery temp 3", "Темп. батареї 3"),
        "leaf_temp4" to arrayOf("Темп. батареи 4", "Battery temp 4", "Темп. батареї 4"),
        "leaf_qc" to arrayOf("Быстрых зарядок", "Quick charges", "Швидких зарядок"),
        "leaf_l1l2" to arrayOf("Обычных зарядок", "L1/L2 charges", "Звичайних зарядок"),
        "leaf_12v_a" to arrayOf(
            "Ток АКБ 12 В", "12 V battery current", "Струм АКБ 12 В"),
        "leaf_gids" to arrayOf("GIDs", "GIDs", "GIDs"),
        "leaf_no_pids" to arrayOf(
            "У Leaf нет стандартных PID OBD-II, поэтому живой опрос датчиков не ведётся.",
            "The Leaf has no standard OBD-II PIDs, so there is no live polling.",
            "У Leaf немає стандартних PID OBD-II, тому живе опитування датчиків не ведеться."),
        "value_unavailable" to arrayOf("недоступно", "unavailable", "недоступно"),

        // Ошибки (DTC)
        "dtc_read" to arrayOf("Прочитать", "Read", "Прочитати"),
        "dtc_clear" to arrayOf("Сбросить коды", "Clear codes", "Скинути коди"),
        "dtc_none" to arrayOf("Кодов неисправностей нет.", "No trouble codes.", "Кодів несправностей немає."),
        "dtc_not_read" to arrayOf(
            "Коды ещё не читались. Нажмите «Прочитать».",
            "Codes not read yet. Press Read.",
            "Коди ще не читалися. Натисніть «Прочитати»."),
        "dtc_STORED" to arrayOf("сохранённый", "stored", "збережений"),
        "dtc_PENDING" to arrayOf("ожидающий", "pending", "очікуваний"),
        "dtc_PERMANENT" to arrayOf("постоянный", "permanent", "постійний"),
        "dtc_ecu" to arrayOf("блок {e}", "ECU {e}", "блок {e}"),
        "dtc_no_desc" to arrayOf(
            "Описание недоступно, см. руководство по ремонту.",
            "No description, see the service manual.",
            "Опис недоступний, див. посібник з ремонту."),
        "dtc_tr_note" to arrayOf(
            "Бесплатно и без интернета: 522 кода из открытых источников. " +
                "Тексты общие и не проверены человеком.",
            "Free and offline: 522 codes from open sources. " +
                "The texts are general and not reviewed by a human.",
            "Безкоштовно й без інтернету: 522 коди з відкритих джерел. " +
                "Тексти загальні й не перевірені людиною."),
        "dtc_profile_off" to arrayOf(
            "Для этого профиля стандартное чтение кодов не поддерживается.",
            "Standard code reading is not supported for this profile.",
            "Для цього профілю стандартне читання кодів не підтримується."),
        "mil_on" to arrayOf(
            "Лампа MIL горит, кодов: {n}", "MIL is on, codes: {n}", "Лампа MIL горить, кодів: {n}"),
        "mil_off" to arrayOf(
            "Лампа MIL не горит", "MIL is off", "Лампа MIL не горить"),
        "clear_title" to arrayOf(
            "Сбросить коды неисправностей?",
            "Clear trouble codes?",
            "Скинути коди несправностей?"),
        "clear_text" to arrayOf(
            "Коды и стоп-кадры пропадут, лампа Check Engine может погаснуть, часть мониторов " +
                "(самопроверок машины) сбросится. Пока они снова не пройдут, машина может не " +
                "пройти техосмотр. Сброс не устраняет неисправность, и скрыть её так перед " +
                "проверкой нельзя: незавершённые мониторы видны, а код вернётся.",
            "Codes and freeze frames will disappear, the Check Engine lamp may go out, some " +
                "monitors (self-checks of the car) will be reset. Until they complete again " +
                "the car may fail an inspection. Clearing does not fix the fault and cannot " +
                "hide it before an inspection: incomplete monitors are visible and the code " +
                "will return.",
            "Коди та стоп-кадри зникнуть, лампа Check Engine може згаснути, частина " +
                "моніторів (самоперевірок машини) скинеться. Доки вони знову не пройдуть, " +
                "машина може не пройти техогляд. Скидання не усуває несправність, і " +
                "приховати її так перед перевіркою не можна: незавершені монітори видно, " +
                "а код повернеться."),
        "clear_again" to arrayOf(
            "Коды уже сбрасывались в этом подключении. Повторный сброс нужен редко.",
            "Codes were already cleared in this connection. A second clear is rarely needed.",
            "Коди вже скидалися в цьому підключенні. Повторне скидання потрібне рідко."),
        "clear_engine" to arrayOf(
            "Двигатель лучше заглушить, зажигание — включено.",
            "Engine off, ignition on is recommended.",
            "Двигун краще заглушити, запалювання — увімкнено."),
        "clear_confirm" to arrayOf("Сбросить", "Clear", "Скинути"),
        "cancel" to arrayOf("Отмена", "Cancel", "Скасувати"),
        "need_connection" to arrayOf(
            "Нужна связь с адаптером.",
            "An adapter connection is needed.",
            "Потрібен зв'язок з адаптером."),
        "locked_moving" to arrayOf(
            "Кнопки заблокированы: машина движется быстрее 5 км/ч.",
            "Buttons locked: the car is moving faster than 5 km/h.",
            "Кнопки заблоковано: машина рухається швидше за 5 км/год."),

        // Машина
        "car_vin" to arrayOf("VIN", "VIN", "VIN"),
        "car_vin_none" to arrayOf("VIN не прочитан", "VIN not read", "VIN не прочитано"),
        "car_vin_check" to arrayOf(
            "Контрольная цифра VIN не сходится (для машин не из Северной Америки это нормально).",
            "VIN check digit mismatch (normal for cars not made for North America).",
            "Контрольна цифра VIN не збігається (для машин не з Північної Америки це нормально)."),
        "car_make" to arrayOf("Марка по WMI", "Make by WMI", "Марка за WMI"),
        "car_year" to arrayOf("Модельный год", "Model year", "Модельний рік"),
        "car_suggest" to arrayOf(
            "По VIN подходит профиль «{p}». Выбрать?",
            "The VIN matches the profile “{p}”. Use it?",
            "За VIN підходить профіль «{p}». Вибрати?"),
        "use" to arrayOf("Выбрать", "Use", "Вибрати"),
        "car_read" to arrayOf(
            "Прочитать VIN и пробег", "Read VIN and mileage", "Прочитати VIN і пробіг"),
        "car_odo" to arrayOf("Пробег (одометр)", "Mileage (odometer)", "Пробіг (одометр)"),
        "car_odo_na" to arrayOf(
            "Пробег по OBD недоступен (машина не поддерживает PID A6).",
            "Mileage via OBD unavailable (the car does not support PID A6).",
            "Пробіг через OBD недоступний (машина не підтримує PID A6)."),
        "car_odo_unknown" to arrayOf(
            "Пробег ещё не читался.", "Mileage not read yet.", "Пробіг ще не читався."),
        "car_caps" to arrayOf(
            "Что умеет профиль", "Profile capabilities", "Що вміє профіль"),
        "car_notes" to arrayOf("Ограничения", "Limitations", "Обмеження"),
        "car_bus" to arrayOf("Шина", "Bus", "Шина"),
        "cap_live_std" to arrayOf("Датчики (режим 01)", "Live data (mode 01)", "Датчики (режим 01)"),
        "cap_dtc_std" to arrayOf(
            "Коды неисправностей (03/07/0A/04)", "Trouble codes (03/07/0A/04)",
            "Коди несправностей (03/07/0A/04)"),
        "cap_vin" to arrayOf("VIN (09 02)", "VIN (09 02)", "VIN (09 02)"),
        "cap_odo" to arrayOf("Пробег", "Mileage", "Пробіг"),
        "cap_leaf_lbc" to arrayOf(
            "Батарея (LBC 0x79B)", "Battery (LBC 0x79B)", "Батарея (LBC 0x79B)"),
        "cap_leaf_vcm" to arrayOf(
            "Счётчики зарядок (VCM 0x797)", "Charge counters (VCM 0x797)",
            "Лічильники зарядок (VCM 0x797)"),
        "cap_12v" to arrayOf("Ток АКБ 12 В", "12 V battery current", "Струм АКБ 12 В"),

        // Настройки
        "set_lang" to arrayOf("Язык", "Language", "Мова"),
        "set_profile" to arrayOf("Профиль машины", "Car profile", "Профіль машини"),
        "set_poll" to arrayOf("Интервал опроса", "Polling interval", "Інтервал опитування"),
        "set_timeout" to arrayOf(
            "Таймаут ответа адаптера", "Adapter reply timeout", "Тайм-аут відповіді адаптера"),
        "ms" to arrayOf("{n} мс", "{n} ms", "{n} мс"),
        "set_units" to arrayOf("Единицы", "Units", "Одиниці"),
        "set_km" to arrayOf("км", "km", "км"),
        "set_mi" to arrayOf("мили", "miles", "милі"),
        "set_c" to arrayOf("°C", "°C", "°C"),
        "set_f" to arrayOf("°F", "°F", "°F"),
        "set_theme" to arrayOf("Тема", "Theme", "Тема"),
        "th_AUTO" to arrayOf("Авто (как в системе)", "Auto (system)", "Авто (як у системі)"),
        "th_DAY" to arrayOf("День", "Day", "День"),
        "th_NIGHT" to arrayOf("Ночь", "Night", "Ніч"),
        "set_demo" to arrayOf("Демо-режим", "Demo mode", "Демо-режим"),
        "set_demo_hint" to arrayOf(
            "Сценарий демо выбирается в «Ещё» → «Подключение и демо».",
            "The demo scenario is chosen in More → Connection and demo.",
            "Сценарій демо вибирається в «Ще» → «Підключення й демо»."),
        "set_reconnect" to arrayOf(
            "Автопереподключение", "Auto-reconnect", "Автоперепідключення"),
        "set_lock" to arrayOf(
            "Блокировать кнопки при движении > 5 км/ч",
            "Lock buttons when moving > 5 km/h",
            "Блокувати кнопки під час руху > 5 км/год"),
        "set_ai" to arrayOf("ИИ-помощник", "AI assistant", "ШІ-помічник"),
        "set_ai_off" to arrayOf(
            "Выключено. Будет позже.", "Off. Coming later.", "Вимкнено. Буде пізніше."),
        "set_about" to arrayOf(
            "ChibiCar {v}. Только чтение данных; единственная запись — сброс кодов по " +
                "подтверждению. Сеть — обновления, флаги, баннер и обезличенные данные по " +
                "согласию. Шрифт Manrope (SIL OFL 1.1).",
            "ChibiCar {v}. Read-only; the only write is clearing codes after " +
                "confirmation. Network: updates, flags, banner and anonymised data by " +
                "consent. Manrope font (SIL OFL 1.1).",
            "ChibiCar {v}. Лише читання даних; єдиний запис — скидання кодів після " +
                "підтвердження. Мережа — оновлення, прапорці, банер і знеособлені дані за згодою. " +
                "Шрифт Manrope (SIL OFL 1.1)."),
        "log_hint" to arrayOf(
            "Последние команды адаптеру и ответы (только чтение).",
            "Last adapter commands and replies (read only).",
            "Останні команди адаптеру та відповіді (лише читання)."),
        "log_empty" to arrayOf("Лог пуст.", "The log is empty.", "Лог порожній."),
        "log_clear" to arrayOf("Очистить лог", "Clear log", "Очистити лог"),
        "back" to arrayOf("Назад", "Back", "Назад"),

        // Событийные сообщения сессии
        "ev_link_lost" to arrayOf(
            "Связь с адаптером потеряна. Опрос остановлен.",
            "Adapter link lost. Polling stopped.",
            "Зв'язок з адаптером втрачено. Опитування зупинено."),
        "ev_car_asleep" to arrayOf(
            "3 запроса без ответа: машина спит, опрос на паузе.",
            "3 requests without reply: the car is asleep, polling paused.",
            "3 запити без відповіді: машина спить, опитування на паузі."),
        "ev_car_awake" to arrayOf(
            "Машина снова отвечает.", "The car answers again.", "Машина знову відповідає."),
        "ev_dtc_read" to arrayOf(
            "Коды прочитаны: {a}", "Codes read: {a}", "Коди прочитано: {a}"),
        "ev_dtc_fail" to arrayOf(
            "Не удалось прочитать коды.", "Could not read the codes.", "Не вдалося прочитати коди."),
        "ev_dtc_profile" to arrayOf(
            "Для этого профиля стандартные коды не поддерживаются.",
            "Standard codes are not supported for this profile.",
            "Для цього профілю стандартні коди не підтримуються."),
        "ev_cleared" to arrayOf("Коды сброшены.", "Codes cleared.", "Коди скинуто."),
        "ev_clear_fail" to arrayOf(
            "Машина не подтвердила сброс ({a}).",
            "The car did not confirm the clear ({a}).",
            "Машина не підтвердила скидання ({a})."),
        "ev_clear_denied" to arrayOf(
            "Сброс не выполнен: {a}", "Clear not done: {a}", "Скидання не виконано: {a}"),
        "ev_wait" to arrayOf(
            "Подождите {a} с перед следующим запросом.",
            "Wait {a} s before the next request.",
            "Зачекайте {a} с перед наступним запитом."),
        "ev_extra_fail" to arrayOf(
            "Блок батареи не ответил. Подробности — в логе адаптера.",
            "The battery controller did not answer. See the adapter log.",
            "Блок батареї не відповів. Подробиці — у лозі адаптера."),
    )

    // Все таблицы переводов; при совпадении ключей побеждает таблица, добавленная позже.
    // {name} в строке — подстановка аргументов (t).
    private val STRINGS: Map<String, Array<String>> = BASE +
        UiStrings.T + ConnectStrings.T +
        ConsentStrings.translations + ObdbStrings.T +
        TuroStrings.T + AboutStrings.T

    /**
     * Resolves a key to display text for lang and substitutes named placeholders. It never returns
     * null and does not throw for an unknown key or language. Each pair in kv names a placeholder
     * without its braces, so "n" to value fills {n}. For example, t("en", "st_CONNECTED", "n" to
     * "OBD") yields "Connected: “OBD”", and t("uk", "ms", "n" to 500) yields "500 мс".
     */
    fun t(lang: String, key: String, vararg kv: Pair<String, Any?>): String {
        // Two fallbacks apply here. An unknown language code selects column 0 (Russian). An
        // unknown key yields the key string itself, so t("en", "no_such_key") returns
        // "no_such_key" and a typo shows up on screen instead of crashing. The column read uses
        // Array.get, not a null-safe lookup, so a row shorter than the selected index throws
        // instead of falling back. Every row in the merged tables therefore needs all three
        // columns.
        var s = STRINGS[key]?.get(IDX[lang] ?: 0) ?: key
        // Pairs are applied in argument order, and each one replaces every occurrence of its {key}
        // in the current text. A null value becomes an empty string, and other values use
        // toString, so numbers print without locale formatting. A placeholder with no matching
        // pair stays as literal text: t("en", "mil_on") returns "MIL is on, codes: {n}". A pair
        // whose placeholder is absent changes nothing. A substituted value that itself contains a
        // later pair's {key} is also replaced, because later pairs scan the already-substituted
        // string.
        for ((k, v) in kv) s = s.replace("{$k}", v?.toString() ?: "")
        // The result is a new string built from the table text; the stored rows are not modified
        // by substitution.
        return s
    }

    /**
     * True only when some merged table defines the key. Because t returns the key itself on a
     * miss, this is the way to tell a real translation from the fallback, for example before
     * composing a key from a state or scenario name.
     */
    fun has(key: String) = STRINGS.containsKey(key)
    /**
     * Returns the key set of the merged map, so a key defined in several tables appears once.
     * Because the merge uses Map plus over insertion-ordered maps, BASE keys come first in
     * declaration order. Keys that appear only in later tables follow, and a replaced key keeps
     * its original position.
     */
    fun keys() = STRINGS.keys
    /**
     * Returns the whole stored row for a key, or null if no table defines it, with no language
     * selection or placeholder substitution. The array returned is the same instance t reads.
     * Writing into it would change what t returns for that key afterwards.
     */
    fun row(key: String): Array<String>? = STRINGS[key]
}
