/*
 * Holds the user-facing texts of the rental section: one read-only map from a string key to an
 * array of three variants, and the array index picks the language. Several keys end in an
 * upper-case name, such as turo_src_ECU, turo_att_NEW_CODES or turo_ev_BRAKE. A lookup that builds
 * its key by joining a prefix to such a name finds a text only when the spelling and case match
 * exactly. Braced words such as {n}, {v} or {d} are literal text here, and nothing in this object
 * fills them in. The object is built once, when it is first accessed, and holds no other state.
 */
package com.weldera.chibicar.ui

/**
 * Тексты раздела «Для аренды»: для каждого ключа три варианта —
 * русский, английский, украинский.
 */
object TuroStrings {
    /**
     * mapOf keeps the pairs in the order they are written, and a repeated key silently keeps only
     * its last value, so check that a new key is unused before adding it. Placeholder names only
     * have meaning within their own key. For example, {s} is seconds in turo_dur_ms, the source in
     * turo_last_odo and a speed-event count in turo_trip_line. When editing a text, keep the same
     * placeholders in all three variants of that key. An array shorter than three fails only when
     * a caller reads a missing index.
     */
    val T: Map<String, Array<String>> = mapOf(
        // ── вход и общее
        "turo_menu" to arrayOf("Для аренды", "For rentals", "Для оренди"),
        "turo_menu_hint" to arrayOf(
            "Отчёты до/после, парк и ТО, поездки",
            "Before/after reports, fleet and service, trips",
            "Звіти до/після, парк і ТО, поїздки"),
        "turo_banner" to arrayOf(
            "Данные только на этом телефоне. Ничего не отправляется. Работает " +
                "только когда телефон в машине и подключён к адаптеру. Данные " +
                "OBD — вспомогательные.",
            "The data stay on this phone only. Nothing is sent. It works only " +
                "while the phone is in the car and connected to the adapter. " +
                "OBD data are supplementary.",
            "Дані лише на цьому телефоні. Нічого не надсилається. Працює лише " +
                "коли телефон у машині й підключений до адаптера. Дані OBD — " +
                "допоміжні."),
        "turo_tab_rentals" to arrayOf("Аренды", "Rentals", "Оренди"),
        "turo_tab_fleet" to arrayOf("Парк и ТО", "Fleet", "Парк і ТО"),
        "turo_tab_trips" to arrayOf("Поездки", "Trips", "Поїздки"),
        "turo_about" to arrayOf("О разделе", "About", "Про розділ"),
        "turo_about_text" to arrayOf(
            "Отчёты и контроль состояния машин, которые вы сдаёте. ChibiCar " +
                "только читает данные машины и ничего в неё не записывает. " +
                "Ошибки в этом разделе не стираются.",
            "Reports and condition checks for the cars you rent out. ChibiCar " +
                "only reads from the car and writes nothing to it. Codes are " +
                "never cleared in this section.",
            "Звіти й контроль стану машин, які ви здаєте. ChibiCar лише читає " +
                "дані машини й нічого в неї не записує. Помилки в цьому розділі " +
                "не стираються."),
        "turo_about_not" to arrayOf(
            "ChibiCar не связан с сервисами аренды.",
            "ChibiCar is not affiliated with any rental service.",
            "ChibiCar не пов'язаний із сервісами оренди."),
        "turo_about_privacy" to arrayOf(
            "Фото, координаты, заметки, VIN машин парка, отчёты и поездки " +
                "хранятся только на телефоне и не попадают в обезличенную " +
                "статистику. Статистика по машинам из парка не собирается совсем.",
            "Photos, coordinates, notes, VINs of the fleet, reports and trips " +
                "are kept on the phone only and never get into the anonymous " +
                "statistics. No statistics are collected for the cars of the " +
                "fleet at all.",
            "Фото, координати, нотатки, VIN машин парку, звіти й поїздки " +
                "зберігаються лише на телефоні й не потрапляють у знеособлену " +
                "статистику. Статистика по машинах із парку не збирається зовсім."),
        "turo_about_claim" to arrayOf(
            "Для доплат в сервисе аренды важны фото внутри машины с датой, " +
                "временем и местом, в том числе одометра до поездки. Данные " +
                "OBD не гарантируют решения в вашу пользу. Проверьте актуальные " +
                "правила сервиса.",
            "For extra charges a rental service looks at photos taken in the " +
                "car with the date, time and place, including the odometer " +
                "before the trip. OBD data do not guarantee a decision in your " +
                "favour. Check the current rental service rules.",
            "Для доплат у сервісі оренди важливі фото всередині машини з " +
                "датою, часом і місцем, зокрема одометра до поїздки. Дані OBD " +
                "не гарантують рішення на вашу користь. Перевірте актуальні " +
                "правила сервісу."),
        "turo_about_move" to arrayOf(
            "Если переставили адаптер в другую машину — отключитесь и " +
                "подключитесь снова, чтобы VIN прочитался заново.",
            "If you moved the adapter to another car, disconnect and connect " +
                "again so that the VIN is read anew.",
            "Якщо переставили адаптер в іншу машину — відключіться й " +
                "підключіться знову, щоб VIN прочитався заново."),
        "turo_demo_note" to arrayOf(
            "Демо: выдуманные машины и аренды. С вашими данными не смешиваются " +
                "и не сохраняются.",
            "Demo: invented cars and rentals. They never mix with your data " +
                "and are not saved.",
            "Демо: вигадані машини й оренди. З вашими даними не змішуються й " +
                "не зберігаються."),
        "turo_start" to arrayOf("Начало аренды", "Rental start", "Початок оренди"),
        "turo_end" to arrayOf("Конец аренды", "Rental end", "Кінець оренди"),
        "turo_need_car" to arrayOf(
            "Сначала добавьте машину в парк.", "Add a car to the fleet first.",
            "Спочатку додайте машину в парк."),
        "turo_add_car" to arrayOf("Добавить машину", "Add a car", "Додати машину"),
        "turo_pick_car" to arrayOf("Какая машина?", "Which car?", "Яка машина?"),
        "turo_car" to arrayOf("Машина", "Car", "Машина"),
        "turo_car_now" to arrayOf(
            "{n} — подключена сейчас", "{n}: connected now", "{n} — підключена зараз"),
        "turo_car_busy" to arrayOf(
            "{n} — уже в аренде", "{n}: already rented out", "{n} — уже в оренді"),
        "turo_no_open" to arrayOf(
            "Открытых аренд нет.", "No open rentals.", "Відкритих оренд немає."),
        "turo_no_rentals" to arrayOf(
            "Аренд пока нет. Нажмите «Начало аренды» перед выдачей машины.",
            "No rentals yet. Tap \"Rental start\" before you hand over the car.",
            "Оренд поки немає. Натисніть «Початок оренди» перед видачею машини."),
        "turo_open" to arrayOf("идёт", "open", "триває"),
        "turo_closed" to arrayOf("закончена", "finished", "закінчена"),
        "turo_deleted_car" to arrayOf(
            "машина удалена", "deleted car", "машину видалено"),
        "turo_guest" to arrayOf(
            "Гость (метка, необязательно)", "Guest (label, optional)",
            "Гість (мітка, необов'язково)"),
        "turo_guest_pdf" to arrayOf("Гость", "Guest", "Гість"),
        "turo_state" to arrayOf("Состояние", "Condition", "Стан"),
        "turo_draft" to arrayOf(
            "Незаконченный отчёт", "Unfinished report", "Незакінчений звіт"),
        "turo_continue" to arrayOf("Продолжить", "Continue", "Продовжити"),
        "turo_discard" to arrayOf("Удалить черновик", "Discard", "Видалити чернетку"),
        "turo_discard_ask" to arrayOf(
            "Удалить незаконченный отчёт вместе с фото?",
            "Discard the unfinished report with its photos?",
            "Видалити незакінчений звіт разом із фото?"),
        // ── диагностика
        "turo_read_car" to arrayOf(
            "Снять данные с машины", "Read from the car", "Зняти дані з машини"),
        "turo_read_hint" to arrayOf(
            "Только чтение: VIN, пробег, топливо или заряд, коды ошибок. " +
                "Зажигание должно быть включено.",
            "Read-only: VIN, mileage, fuel or charge, trouble codes. The " +
                "ignition must be on.",
            "Лише читання: VIN, пробіг, паливо або заряд, коди помилок. " +
                "Запалювання має бути увімкнене."),
        "turo_reading" to arrayOf("Читаю…", "Reading…", "Читаю…"),
        "turo_not_connected" to arrayOf(
            "Не подключено к машине. Заполните поля вручную и сделайте фото.",
            "Not connected to the car. Fill in the fields by hand and take " +
                "photos.",
            "Немає підключення до машини. Заповніть поля вручну й зробіть фото."),
        "turo_read_done" to arrayOf(
            "Ответ машины: {t}", "The car answered: {t}",
            "Відповідь машини: {t}"),
        "turo_not_given" to arrayOf(
            "Машина не отдала: {x}. Впишите вручную.",
            "The car did not give: {x}. Type it in.",
            "Машина не віддала: {x}. Впишіть вручну."),
        "turo_other_car" to arrayOf(
            "Подключена другая машина: VIN не совпадает с выбранной!",
            "Another car is connected: its VIN is not the chosen one!",
            "Підключена інша машина: VIN не збігається з обраною!"),
        "turo_vin" to arrayOf("VIN", "VIN", "VIN"),
        "turo_vin_bad" to arrayOf(
            "VIN — 17 знаков, без букв I, O, Q",
            "A VIN has 17 characters, no I, O, Q",
            "VIN — 17 знаків, без літер I, O, Q"),
        "turo_vin_used" to arrayOf(
            "Этот VIN уже есть в парке", "This VIN is already in the fleet",
            "Цей VIN уже є в парку"),
        "turo_odo_ecu" to arrayOf("Пробег из ЭБУ", "Mileage (ECU)", "Пробіг з ЕБУ"),
        "turo_odo_ecu_none" to arrayOf(
            "машина не отдаёт по OBD", "not given over OBD",
            "машина не віддає через OBD"),
        "turo_odo_dash" to arrayOf(
            "Пробег с приборки", "Mileage (dashboard)", "Пробіг з приборки"),
        "turo_odo_dash_in" to arrayOf(
            "Пробег с приборки (ввод), {u}", "Mileage from the dashboard, {u}",
            "Пробіг з приборки (введення), {u}"),
        "turo_odo_source" to arrayOf(
            "Источник пробега", "Mileage source", "Джерело пробігу"),
        "turo_src_ECU" to arrayOf("ЭБУ", "ECU", "ЕБУ"),
        "turo_src_MANUAL" to arrayOf(
            "вручную", "typed", "вручну"),
        "turo_src_PHOTO" to arrayOf(
            "фото одометра", "odometer photo", "фото одометра"),
        "turo_src_NONE" to arrayOf("нет", "none", "немає"),
        "turo_odo_bad" to arrayOf(
            "ЭБУ и приборка расходятся: {v}. Проверьте ввод и сделайте фото " +
                "одометра.",
            "The ECU and the dashboard differ: {v}. Check the number and " +
                "take a photo of the odometer.",
            "ЕБУ й приборка розходяться: {v}. Перевірте введення й зробіть фото " +
                "одометра."),
        "turo_odo_ok" to arrayOf(
            "ЭБУ и приборка совпадают (разница {v}).",
            "The ECU and the dashboard agree (difference {v}).",
            "ЕБУ й приборка збігаються (різниця {v})."),
        "turo_odo_odd" to arrayOf(
            "Пробег сильно отличается от последнего известного ({v}). Всё верно?",
            "The mileage is far from the last known one ({v}). Is it right?",
            "Пробіг сильно відрізняється від останнього відомого ({v}). Усе правильно?"),
        "turo_fuel" to arrayOf("Топливо", "Fuel", "Паливо"),
        "turo_fuel_in" to arrayOf(
            "Топливо, %", "Fuel, %", "Паливо, %"),
        "turo_soc" to arrayOf(
            "Заряд батареи", "Battery charge", "Заряд батареї"),
        "turo_soc_in" to arrayOf(
            "Заряд батареи, %", "Battery charge, %", "Заряд батареї, %"),
        "turo_codes" to arrayOf(
            "Коды ошибок", "Trouble codes", "Коди помилок"),
        "turo_codes_unread" to arrayOf(
            "не читали", "not read", "не читали"),
        "turo_codes_none" to arrayOf("нет", "none", "немає"),
        "turo_codes_unknown" to arrayOf(
            "Сравнить нельзя: в одном из отчётов коды не прочитаны.",
            "Cannot be compared: the codes were not read in one of the reports.",
            "Порівняти не можна: в одному зі звітів коди не прочитано."),
        "turo_codes_nonew" to arrayOf(
            "Новых ошибок нет.", "No new codes.", "Нових помилок немає."),
        "turo_new_codes" to arrayOf(
            "Новые ошибки", "New trouble codes", "Нові помилки"),
        "turo_gone_codes" to arrayOf(
            "Пропали", "Gone", "Зникли"),
        // ── фото
        "turo_photos" to arrayOf("Фото", "Photos", "Фото"),
        "turo_ph_odo" to arrayOf(
            "Фото одометра", "Odometer photo", "Фото одометра"),
        "turo_ph_car" to arrayOf(
            "Фото машины", "Car photo", "Фото машини"),
        "turo_photo_hint" to arrayOf(
            "На фото впечатываются дата, время и (если разрешите) координаты. " +
                "Снимайте одометр и топливо внутри машины.",
            "The date, time and (if you allow it) the coordinates are burnt " +
                "into the photo. Take the odometer and the fuel gauge inside " +
                "the car.",
            "На фото вдруковуються дата, час і (якщо дозволите) координати. " +
                "Знімайте одометр і паливо всередині машини."),
        "turo_photo_busy" to arrayOf(
            "Обрабатываю фото…", "Processing the photo…", "Обробляю фото…"),
        "turo_photo_demo" to arrayOf(
            "В демо фото не снимаются.", "No photos in the demo.",
            "У демо фото не знімаються."),
        "turo_photo_none" to arrayOf(
            "Не удалось открыть камеру.", "Could not open the camera.",
            "Не вдалося відкрити камеру."),
        "turo_geo_title" to arrayOf(
            "Координаты на фото", "Coordinates on the photo",
            "Координати на фото"),
        "turo_geo_ask" to arrayOf(
            "Добавлять на фото место съёмки? Координаты берутся один раз, в " +
                "момент фото, хранятся только на телефоне и никуда не " +
                "отправляются. Без них всё тоже работает.",
            "Add the place to the photos? The coordinates are read once, at " +
                "the moment of the photo, are kept on the phone only and are " +
                "sent nowhere. Everything works without them too.",
            "Додавати на фото місце зйомки? Координати беруться один раз, у " +
                "момент фото, зберігаються лише на телефоні й нікуди не " +
                "надсилаються. Без них усе теж працює."),
        "turo_geo_yes" to arrayOf("Добавлять", "Add", "Додавати"),
        "turo_geo_no" to arrayOf("Без координат", "Without", "Без координат"),
        "turo_geo_denied" to arrayOf(
            "Доступ к местоположению не дан: фото будут без координат.",
            "Location is not allowed: the photos will have no coordinates.",
            "Доступ до місцезнаходження не надано: фото будуть без координат."),
        // ── отчёт целиком
        "turo_note" to arrayOf("Заметка", "Note", "Нотатка"),
        "turo_save_report" to arrayOf(
            "Сохранить отчёт", "Save the report", "Зберегти звіт"),
        "turo_delete" to arrayOf("Удалить", "Delete", "Видалити"),
        "turo_edit" to arrayOf("Изменить", "Edit", "Змінити"),
        "turo_yes" to arrayOf("Да, верно", "Yes, it is right", "Так, правильно"),
        // ── сравнение
        "turo_compare" to arrayOf(
            "До и после", "Before and after", "До і після"),
        "turo_before" to arrayOf("До", "Before", "До"),
        "turo_after" to arrayOf("После", "After", "Після"),
        "turo_diff" to arrayOf("Разница", "Difference", "Різниця"),
        "turo_duration" to arrayOf("Длительность", "Duration", "Тривалість"),
        "turo_obd_at" to arrayOf(
            "Снято с машины", "Read from the car", "Знято з машини"),
        "turo_important" to arrayOf("Важно", "Important", "Важливо"),
        "turo_w_vin" to arrayOf(
            "VIN в отчётах «до» и «после» разный.",
            "The VINs before and after differ.",
            "VIN у звітах «до» і «після» різний."),
        "turo_w_back" to arrayOf(
            "Пробег стал меньше, чем был.", "The mileage went down.",
            "Пробіг став меншим, ніж був."),
        "turo_w_odo_start" to arrayOf(
            "До: ЭБУ и приборка расходятся на {v}.",
            "Before: the ECU and the dashboard differ by {v}.",
            "До: ЕБУ й приборка розходяться на {v}."),
        "turo_w_odo_end" to arrayOf(
            "После: ЭБУ и приборка расходятся на {v}.",
            "After: the ECU and the dashboard differ by {v}.",
            "Після: ЕБУ й приборка розходяться на {v}."),
        "turo_w_odo_dist" to arrayOf(
            "Пробег за аренду по ЭБУ и по приборке расходится на {v}.",
            "The distance of the rental by the ECU and by the dashboard " +
                "differs by {v}.",
            "Пробіг за оренду за ЕБУ й за приборкою розходиться на {v}."),
        "turo_72h" to arrayOf(
            "До {d} можно подать доплату в сервисе аренды (72 часа). Проверьте " +
                "актуальные правила сервиса.",
            "Until {d} you can request an extra charge with the rental service " +
                "(72 hours). Check the current rental service rules.",
            "До {d} можна подати доплату в сервісі оренди (72 години). " +
                "Перевірте актуальні правила сервісу."),
        "turo_72h_over" to arrayOf(
            "72 часа прошли ({d}). Проверьте актуальные правила сервиса.",
            "The 72 hours are over ({d}). Check the current rental service " +
                "rules.",
            "72 години минули ({d}). Перевірте актуальні правила сервісу."),
        "turo_share" to arrayOf(
            "PDF: поделиться", "Share the PDF", "PDF: поділитися"),
        "turo_share_fail" to arrayOf(
            "Не удалось создать PDF.", "Could not make the PDF.",
            "Не вдалося створити PDF."),
        "turo_guest_copy" to arrayOf(
            "Скопировать сообщение гостю", "Copy the message to the guest",
            "Скопіювати повідомлення гостю"),
        "turo_copied" to arrayOf("Скопировано", "Copied", "Скопійовано"),
        "turo_guest_msg" to arrayOf(
            "Здравствуйте! В машине стоит OBD-адаптер: он нужен для диагностики " +
                "(пробег, топливо, ошибки). До и после поездки я делаю фото " +
                "машины и одометра. Камер в салоне и записи звука нет. " +
                "Пожалуйста, не вынимайте адаптер. Хорошей поездки!",
            "Hello! There is an OBD adapter in the car for diagnostics " +
                "(mileage, fuel, trouble codes). I take photos of the car and " +
                "the odometer before and after the trip. There are no cameras " +
                "inside and no audio recording. Please do not unplug the " +
                "adapter. Have a nice trip!",
            "Вітаю! У машині стоїть OBD-адаптер: він потрібен для діагностики " +
                "(пробіг, паливо, помилки). До й після поїздки я роблю фото " +
                "машини й одометра. Камер у салоні й запису звуку немає. " +
                "Будь ласка, не виймайте адаптер. Гарної поїздки!"),
        "turo_del_rental" to arrayOf(
            "Удалить аренду с отчётами и фото? Вернуть будет нельзя.",
            "Delete the rental with its reports and photos? It cannot be " +
                "undone.",
            "Видалити оренду зі звітами й фото? Повернути буде неможливо."),
        // ── PDF
        "turo_pdf_title" to arrayOf(
            "Отчёт аренды: до и после", "Rental report: before and after",
            "Звіт оренди: до і після"),
        "turo_pdf_start" to arrayOf(
            "Отчёт: начало аренды", "Report: rental start", "Звіт: початок оренди"),
        "turo_pdf_disclaimer" to arrayOf(
            "Данные OBD-II — вспомогательные; основное доказательство для " +
                "сервиса аренды — фото с датой/временем/геометкой. ChibiCar не " +
                "связан с сервисами аренды.",
            "OBD-II data are supplementary; the main evidence for a rental " +
                "service is photos with the date, time and location. ChibiCar " +
                "is not affiliated with any rental service.",
            "Дані OBD-II — допоміжні; основний доказ для сервісу оренди — фото " +
                "з датою/часом/геометкою. ChibiCar не пов'язаний із сервісами " +
                "оренди."),
        // ── единицы и длительность
        "turo_pp" to arrayOf("п.п.", "pp", "в.п."),
        "turo_dur_dh" to arrayOf(
            "{d} д {h} ч", "{d} d {h} h", "{d} д {h} год"),
        "turo_dur_hm" to arrayOf(
            "{h} ч {m} мин", "{h} h {m} min", "{h} год {m} хв"),
        "turo_dur_ms" to arrayOf(
            "{m} мин {s} с", "{m} min {s} s", "{m} хв {s} с"),
        "turo_dur_s" to arrayOf("{s} с", "{s} s", "{s} с"),
        // ── парк и ТО
        "turo_fleet_sum" to arrayOf(
            "Машин: {n}. Требуют внимания: {a}.",
            "Cars: {n}. Need attention: {a}.",
            "Машин: {n}. Потребують уваги: {a}."),
        "turo_attention" to arrayOf(
            "требует внимания", "needs attention", "потребує уваги"),
        "turo_att_MAINT_OVERDUE" to arrayOf(
            "ТО просрочено", "service overdue", "ТО прострочено"),
        "turo_att_NEW_CODES" to arrayOf(
            "новые ошибки", "new codes", "нові помилки"),
        "turo_att_ODO_MISMATCH" to arrayOf(
            "пробег расходится", "mileage mismatch", "пробіг розходиться"),
        "turo_all_ok" to arrayOf(
            "замечаний нет", "no remarks", "зауважень немає"),
        "turo_last_odo" to arrayOf(
            "Пробег: {v} · {d} · {s}", "Mileage: {v} · {d} · {s}",
            "Пробіг: {v} · {d} · {s}"),
        "turo_last_odo_none" to arrayOf(
            "Пробег неизвестен: сделайте отчёт аренды.",
            "Mileage unknown: make a rental report.",
            "Пробіг невідомий: зробіть звіт оренди."),
        "turo_odo_src_ecu" to arrayOf(
            "из ЭБУ", "from the ECU", "з ЕБУ"),
        "turo_odo_src_dash" to arrayOf(
            "с приборки", "from the dashboard", "з приборки"),
        "turo_next" to arrayOf(
            "Ближайшее ТО: {t} — {s}", "Next service: {t}, {s}",
            "Найближче ТО: {t} — {s}"),
        "turo_next_left" to arrayOf(
            "осталось {v}", "{v} left", "залишилося {v}"),
        "turo_next_over" to arrayOf(
            "просрочено на {v}", "overdue by {v}", "прострочено на {v}"),
        "turo_next_none" to arrayOf(
            "Интервалы ТО не заданы или не отмечено, когда делали.",
            "No service intervals or no mark when it was done.",
            "Інтервали ТО не задано або не позначено, коли робили."),
        "turo_maint_hint" to arrayOf(
            "Интервалы задаёте вы: обычно они указаны в инструкции к машине. " +
                "«Сделано» ставит сегодняшнюю дату и последний известный пробег.",
            "You set the intervals: they are usually given in the car's " +
                "manual. \"Done\" puts today's date and the last known mileage.",
            "Інтервали задаєте ви: зазвичай вони вказані в інструкції до машини. " +
                "«Зроблено» ставить сьогоднішню дату й останній відомий пробіг."),
        "turo_maint" to arrayOf(
            "Обслуживание", "Service", "Обслуговування"),
        "turo_tires" to arrayOf(
            "Шины: износ и замена", "Tyres: wear and replacement",
            "Шини: знос і заміна"),
        "turo_history" to arrayOf(
            "История аренд", "Rental history", "Історія оренд"),
        "turo_name" to arrayOf(
            "Имя машины", "Car name", "Назва машини"),
        "turo_plate" to arrayOf(
            "Госномер (необязательно)", "Plate (optional)",
            "Держномер (необов'язково)"),
        "turo_profile" to arrayOf("Профиль", "Profile", "Профіль"),
        "turo_take_connected" to arrayOf(
            "Взять из подключённой машины", "Take from the connected car",
            "Взяти з підключеної машини"),
        "turo_del_car" to arrayOf(
            "Удалить машину из парка и её ТО?",
            "Delete the car and its service list?",
            "Видалити машину з парку та її ТО?"),
        "turo_del_car_reports" to arrayOf(
            "Что делать с отчётами и поездками этой машины?",
            "What about the reports and trips of this car?",
            "Що робити зі звітами й поїздками цієї машини?"),
        "turo_del_keep" to arrayOf(
            "Оставить отчёты", "Keep the reports", "Залишити звіти"),
        "turo_del_all" to arrayOf(
            "Удалить и отчёты", "Delete the reports too", "Видалити й звіти"),
        // ── поездки
        "turo_trip_big" to arrayOf(
            "Работает только когда телефон в машине и подключён к адаптеру. " +
                "Это не GPS-трекер и не слежение.",
            "Works only while the phone is in the car and connected to the " +
                "adapter. It is not a GPS tracker and not surveillance.",
            "Працює лише коли телефон у машині й підключений до адаптера. " +
                "Це не GPS-трекер і не стеження."),
        "turo_trip_rough" to arrayOf(
            "События посчитаны по скорости и оборотам OBD примерно раз в секунду: " +
                "это приблизительная картина.",
            "The events come from the OBD speed and rpm about once a second: " +
                "a rough picture.",
            "Події порахувано за швидкістю й обертами OBD приблизно раз на секунду: " +
                "це приблизна картина."),
        "turo_trip_log" to arrayOf(
            "Записывать поездки машин парка",
            "Record trips of the fleet",
            "Записувати поїздки машин парку"),
        "turo_trip_now" to arrayOf(
            "Идёт запись", "Recording", "Триває запис"),
        "turo_trip_wait" to arrayOf(
            "Поездка начнётся, когда машина поедет.",
            "The trip starts when the car moves.",
            "Поїздка почнеться, коли машина поїде."),
        "turo_trip_off" to arrayOf(
            "Сейчас не записывается: нет подключения к машине.",
            "Not recording: no connection to the car.",
            "Зараз не записується: немає підключення до машини."),
        "turo_trip_nocar" to arrayOf(
            "Чтобы записывать поездки, добавьте машину в парк.",
            "Add a car to the fleet to record trips.",
            "Щоб записувати поїздки, додайте машину в парк."),
        "turo_no_trips" to arrayOf(
            "Поездок пока нет.", "No trips yet.", "Поїздок поки немає."),
        "turo_unassigned" to arrayOf(
            "машина не определена", "unknown car", "машину не визначено"),
        "turo_limits" to arrayOf(
            "Пороги событий", "Event limits", "Пороги подій"),
        "turo_lim_speed" to arrayOf(
            "Скорость выше", "Speed above", "Швидкість вище"),
        "turo_lim_rpm" to arrayOf(
            "Обороты выше", "Rpm above", "Оберти вище"),
        "turo_lim_accel" to arrayOf(
            "Разгон резче", "Acceleration above", "Розгін різкіше"),
        "turo_lim_brake" to arrayOf(
            "Торможение резче", "Braking above", "Гальмування різкіше"),
        "turo_ms2" to arrayOf("м/с²", "m/s²", "м/с²"),
        "turo_ev_ACCEL" to arrayOf(
            "Резкий разгон", "Hard acceleration", "Різкий розгін"),
        "turo_ev_BRAKE" to arrayOf(
            "Резкое торможение", "Hard braking", "Різке гальмування"),
        "turo_ev_SPEED" to arrayOf(
            "Превышение порога скорости", "Over the speed limit set",
            "Перевищення порогу швидкості"),
        "turo_ev_RPM" to arrayOf(
            "Пик оборотов", "Rpm peak", "Пік обертів"),
        "turo_trip_line" to arrayOf(
            "{km}, макс. {max}; разгоны {a}, торможения {b}, скорость {s}, " +
                "обороты {r}",
            "{km}, max {max}; accelerations {a}, brakings {b}, speed {s}, " +
                "rpm {r}",
            "{km}, макс. {max}; розгони {a}, гальмування {b}, швидкість {s}, " +
                "оберти {r}"),
        "turo_trips_of" to arrayOf(
            "Поездки аренды", "Trips of the rental", "Поїздки оренди"),
        "turo_trip" to arrayOf(
            "Поездка", "Trip", "Поїздка"),
        "turo_path" to arrayOf(
            "Путь по скорости", "Distance by speed", "Шлях за швидкістю"),
        "turo_path_ecu" to arrayOf(
            "Путь по одометру ЭБУ", "Distance by the ECU odometer",
            "Шлях за одометром ЕБУ"),
        "turo_moving" to arrayOf(
            "В движении", "Moving", "У русі"),
        "turo_max" to arrayOf(
            "макс.", "max", "макс."),
        "turo_max_speed" to arrayOf(
            "Максимальная скорость", "Top speed", "Максимальна швидкість"),
        "turo_avg_speed" to arrayOf(
            "Средняя в движении", "Average while moving", "Середня в русі"),
        "turo_max_rpm" to arrayOf(
            "Максимум оборотов", "Highest rpm", "Максимум обертів"),
        "turo_gaps" to arrayOf(
            "Пропуски данных", "Holes in the data", "Пропуски даних"),
        "turo_gaps_note" to arrayOf(
            "Время без данных не считается: путь может быть меньше настоящего.",
            "Time without data is not counted: the real distance may be longer.",
            "Час без даних не рахується: шлях може бути меншим за справжній."),
        "turo_events" to arrayOf(
            "События", "Events", "Події"),
        "turo_no_events" to arrayOf(
            "Событий нет.", "No events.", "Подій немає."),
        "turo_trip_dash" to arrayOf(
            "Сверка с приборкой", "Check with the dashboard",
            "Звірка з приборкою"),
        "turo_trip_dash_none" to arrayOf(
            "Машина не отдаёт пробег по OBD: сравнить не с чем.",
            "The car gives no mileage over OBD: nothing to compare with.",
            "Машина не віддає пробіг через OBD: порівняти немає з чим."),
        "turo_trip_rental" to arrayOf(
            "Аренда этой поездки", "Rental of this trip",
            "Оренда цієї поїздки"),
        "turo_trip_rental_none" to arrayOf(
            "Без аренды", "No rental", "Без оренди"),
        "turo_recount" to arrayOf(
            "Пересчитать с новыми порогами", "Count again with the new limits",
            "Перерахувати з новими порогами"),
        "turo_del_trip" to arrayOf(
            "Удалить поездку?", "Delete the trip?", "Видалити поїздку?"),
        // ── общее
        "turo_save" to arrayOf("Сохранить", "Save", "Зберегти"),
    )
}
