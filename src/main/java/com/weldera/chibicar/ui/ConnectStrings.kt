/*
 * Holds the user-facing text for connecting, the troubleshooting wizard, fault-code colours,
 * command refusals and battery health as one read-only table, with no logic of its own. Keys are
 * grouped by prefix: "st_" for connection statuses, "find_" for the search buttons and adapter
 * dialog, "wz_" for wizard scenarios, "dtc_" for the fault legend, "deny_" for refusal codes and
 * "soh_" for battery health. Wizard scenarios follow a naming rule: the scenario stem plus "_t"
 * for the heading, "_d" for the explanation and "_s1" to "_s4" for the numbered steps, with one to
 * four steps per scenario.
 */
package com.weldera.chibicar.ui

/**
 * Строки экрана подключения, мастера «Почему не подключается?», легенды
 * ошибок, кодов отказа команд и SOH батареи.
 *
 * Порядок ru, en, uk.
 */
object ConnectStrings {

    /**
     * Each value is a three-element array, and a language is picked only by its position, so all
     * three slots must be filled in the same order in every entry; for example, "find_stop" at
     * index 1 is "Stop". Some texts contain braces such as {n}, {a}, {c} and {v}, which this table
     * never fills in, so every translation of an entry must keep the same tokens. With mapOf, a
     * key listed twice keeps only its last value, and a key that is absent makes a lookup return
     * null.
     */
    val T: Map<String, Array<String>> = mapOf(
        // --- Статусы подключения -------------------------------------------
        "st_SEARCHING" to arrayOf(
            "Ищу адаптер…",
            "Looking for the adapter…",
            "Шукаю адаптер…",
        ),
        "st_RETRY" to arrayOf(
            "Подключаюсь к «{n}» (попытка {a})…",
            "Connecting to “{n}” (attempt {a})…",
            "Підключаюся до «{n}» (спроба {a})…",
        ),
        "st_CAR_SILENT" to arrayOf(
            "Машина не отвечает",
            "The car does not answer",
            "Машина не відповідає",
        ),

        // --- Кнопки поиска -------------------------------------------------
        "find_connect" to arrayOf(
            "Найти и подключить", "Find and connect", "Знайти й підключити",
        ),
        "find_again" to arrayOf(
            "Искать снова", "Search again", "Шукати знову",
        ),
        "find_stop" to arrayOf(
            "Остановить", "Stop", "Зупинити",
        ),

        // --- Диалог найденных адаптеров ------------------------------------
        "find_title" to arrayOf(
            "Найденные адаптеры", "Found adapters", "Знайдені адаптери",
        ),
        "find_hint" to arrayOf(
            "Вставьте адаптер в разъём OBD и включите зажигание (на Leaf — READY). "
                + "Сначала пробуется адаптер, который работал в прошлый раз.",
            "Plug the adapter into the OBD port and switch the ignition on "
                + "(READY on a Leaf). The adapter that worked last time is tried first.",
            "Вставте адаптер у роз'єм OBD і ввімкніть запалювання (на Leaf — READY). "
                + "Спершу пробується адаптер, який працював минулого разу.",
        ),
        "find_none" to arrayOf(
            "Пока ничего похожего на OBD-адаптер.",
            "Nothing that looks like an OBD adapter yet.",
            "Поки нічого схожого на OBD-адаптер.",
        ),
        "find_last" to arrayOf(
            "последний рабочий", "worked last time", "останній робочий",
        ),
        "find_paired" to arrayOf(
            "спарен", "paired", "спарений",
        ),
        "find_others" to arrayOf(
            "Другие спаренные устройства",
            "Other paired devices",
            "Інші спарені пристрої",
        ),
        "find_risky" to arrayOf(
            "Известен проблемами с CAN: подключать не рекомендуем.",
            "Known for CAN problems: not recommended.",
            "Відомий проблемами з CAN: підключати не радимо.",
        ),
        "night_warn" to arrayOf(
            "Не оставляйте адаптер в разъёме на ночь: он может посадить аккумулятор 12 В.",
            "Do not leave the adapter in the port overnight: it can drain "
                + "the 12 V battery.",
            "Не залишайте адаптер у роз'ємі на ніч: він може посадити акумулятор 12 В.",
        ),

        // --- Сценарии мастера ----------------------------------------------
        "wz_title" to arrayOf(
            "Почему не подключается?",
            "Why does it not connect?",
            "Чому не підключається?",
        ),
        "wz_ADAPTER" to arrayOf(
            "Дело в адаптере", "It is the adapter", "Справа в адаптері",
        ),
        "wz_CAR" to arrayOf(
            "Дело в машине", "It is the car", "Справа в машині",
        ),
        "wz_APP" to arrayOf(
            "Дело в телефоне", "It is the phone", "Справа в телефоні",
        ),
        "wz_OK" to arrayOf(
            "Всё в порядке", "All is well", "Усе гаразд",
        ),
        "wz_NONE" to arrayOf(
            "Пока неясно", "Not clear yet", "Поки незрозуміло",
        ),
        "wz_WARN" to arrayOf(
            "Предупреждение об адаптере",
            "A warning about the adapter",
            "Попередження про адаптер",
        ),
        "wz_unsure_note" to arrayOf(
            "Полной уверенности нет: это самая вероятная причина. Идите по шагам по порядку.",
            "Not fully certain: this is the most likely cause. Go through the steps in order.",
            "Повної впевненості немає: це найімовірніша причина. Ідіть за кроками по черзі.",
        ),
        "wz_steps" to arrayOf(
            "Что сделать", "What to do", "Що зробити",
        ),
        "wz_retry" to arrayOf(
            "Попробовать снова", "Try again", "Спробувати знову",
        ),
        "wz_recheck" to arrayOf(
            "Проверить ещё раз", "Check again", "Перевірити ще раз",
        ),
        "wz_allow" to arrayOf(
            "Дать разрешение", "Give the permission", "Надати дозвіл",
        ),
        "wz_bt_settings" to arrayOf(
            "Настройки Bluetooth", "Bluetooth settings", "Налаштування Bluetooth",
        ),
        "wz_app_settings" to arrayOf(
            "Настройки приложения", "App settings", "Налаштування застосунку",
        ),
        "wz_loc_settings" to arrayOf(
            "Включить геолокацию", "Turn location on", "Увімкнути геолокацію",
        ),
        "wz_more" to arrayOf(
            "Что делать ›", "What to do ›", "Що робити ›",
        ),

        "wz_bt_off_t" to arrayOf(
            "Bluetooth выключен", "Bluetooth is off", "Bluetooth вимкнено",
        ),
        "wz_bt_off_d" to arrayOf(
            "Телефон не может связаться с адаптером, пока Bluetooth выключен. С машиной и адаптером это не связано.",
            "The phone cannot talk to the adapter while Bluetooth is off. "
                + "This has nothing to do with the car or the adapter.",
            "Телефон не може зв'язатися з адаптером, доки Bluetooth вимкнено. З машиною й адаптером це не пов'язано.",
        ),
        "wz_bt_off_s1" to arrayOf(
            "Включите Bluetooth на телефоне.",
            "Turn Bluetooth on.",
            "Увімкніть Bluetooth на телефоні.",
        ),
        "wz_bt_off_s2" to arrayOf(
            "Вернитесь сюда и нажмите «Попробовать снова».",
            "Come back and press “Try again”.",
            "Поверніться сюди й натисніть «Спробувати знову».",
        ),

        "wz_perm_bt_t" to arrayOf(
            "Нет разрешения «Устройства поблизости»",
            "No “Nearby devices” permission",
            "Немає дозволу «Пристрої поблизу»",
        ),
        "wz_perm_bt_d" to arrayOf(
            "Без него Android не даёт приложению видеть адаптер. Разрешение нужно только для связи с адаптером, местоположение приложение не собирает.",
            "Without it Android does not let the app see the adapter. "
                + "The permission is used only to talk to the adapter; "
                + "the app does not collect your location.",
            "Без нього Android не дає застосунку бачити адаптер. "
                + "Дозвіл потрібен лише для зв'язку з адаптером, місцезнаходження застосунок не збирає.",
        ),
        "wz_perm_bt_s1" to arrayOf(
            "Нажмите «Дать разрешение» и выберите «Разрешить».",
            "Press “Give the permission” and choose Allow.",
            "Натисніть «Надати дозвіл» і виберіть «Дозволити».",
        ),
        "wz_perm_bt_s2" to arrayOf(
            "Если окно не появляется: «Настройки приложения» → «Разрешения» → «Устройства поблизости».",
            "If no window appears: App settings → Permissions → Nearby devices.",
            "Якщо вікно не з'являється: «Налаштування застосунку» → «Дозволи» → «Пристрої поблизу».",
        ),

        "wz_perm_bt_old_t" to arrayOf(
            "Нет разрешения на геолокацию",
            "No location permission",
            "Немає дозволу на геолокацію",
        ),
        "wz_perm_bt_old_d" to arrayOf(
            "На Android 11 и старше система показывает устройства Bluetooth только приложениям с разрешением на геолокацию. Это требование Android; координаты машины приложение не собирает.",
            "On Android 11 and older the system shows Bluetooth devices "
                + "only to apps with the location permission. This is an "
                + "Android rule; the app does not collect the position of the car.",
            "На Android 11 і старіших система показує пристрої Bluetooth "
                + "лише застосункам із дозволом на геолокацію. Це вимога Android; "
                + "координати машини застосунок не збирає.",
        ),
        "wz_perm_bt_old_s1" to arrayOf(
            "Нажмите «Дать разрешение» и разрешите доступ к местоположению.",
            "Press “Give the permission” and allow location access.",
            "Натисніть «Надати дозвіл» і дозвольте доступ до місцезнаходження.",
        ),
        "wz_perm_bt_old_s2" to arrayOf(
            "Если окно не появляется: «Настройки приложения» → «Разрешения» → «Местоположение».",
            "If no window appears: App settings → Permissions → Location.",
            "Якщо вікно не з'являється: «Налаштування застосунку» → «Дозволи» → «Місцезнаходження».",
        ),

        "wz_perm_bt_loc_t" to arrayOf(
            "Геолокация выключена",
            "Location is off",
            "Геолокацію вимкнено",
        ),
        "wz_perm_bt_loc_d" to arrayOf(
            "На Android 11 и старше поиск Bluetooth не работает, пока геолокация телефона выключена. Это требование Android; координаты приложение не собирает.",
            "On Android 11 and older the Bluetooth search does not work "
                + "while the location of the phone is off. This is an Android "
                + "rule; the app does not collect coordinates.",
            "На Android 11 і старіших пошук Bluetooth не працює, доки "
                + "геолокацію телефона вимкнено. Це вимога Android; "
                + "координати застосунок не збирає.",
        ),
        "wz_perm_bt_loc_s1" to arrayOf(
            "Включите геолокацию на время поиска.",
            "Turn location on for the search.",
            "Увімкніть геолокацію на час пошуку.",
        ),
        "wz_perm_bt_loc_s2" to arrayOf(
            "Вернитесь сюда и нажмите «Попробовать снова».",
            "Come back and press “Try again”.",
            "Поверніться сюди й натисніть «Спробувати знову».",
        ),

        "wz_no_adapter_t" to arrayOf(
            "Адаптер не найден",
            "No adapter found",
            "Адаптер не знайдено",
        ),
        "wz_no_adapter_d" to arrayOf(
            "Поиск закончен, но рядом нет ничего похожего на OBD-адаптер. Скорее всего, на адаптер не подано питание, он далеко или занят другим телефоном.",
            "The search is over, but nothing nearby looks like an OBD adapter. "
                + "Most likely it has no power, is too far away or is used by "
                + "another phone.",
            "Пошук завершено, але поруч немає нічого схожого на OBD-адаптер. "
                + "Найімовірніше, на адаптер не подано живлення, він далеко або "
                + "зайнятий іншим телефоном.",
        ),
        "wz_no_adapter_s1" to arrayOf(
            "Вставьте адаптер в разъём OBD до упора и дождитесь индикатора.",
            "Push the adapter fully into the OBD port and wait for its light.",
            "Вставте адаптер у роз'єм OBD до упору й дочекайтеся індикатора.",
        ),
        "wz_no_adapter_s2" to arrayOf(
            "Поднесите телефон ближе, включите зажигание.",
            "Bring the phone closer, switch the ignition on.",
            "Піднесіть телефон ближче, увімкніть запалювання.",
        ),
        "wz_no_adapter_s3" to arrayOf(
            "Адаптер с обычным Bluetooth сначала спарьте в настройках Android (PIN — в инструкции, часто 1234 или 0000).",
            "Pair a Classic Bluetooth adapter in the Android settings first "
                + "(the PIN is in its manual, often 1234 or 0000).",
            "Адаптер зі звичайним Bluetooth спершу спаруйте в налаштуваннях "
                + "Android (PIN — в інструкції, часто 1234 або 0000).",
        ),
        "wz_no_adapter_s4" to arrayOf(
            "Закройте другие OBD-приложения. Если у адаптера необычное имя, выберите его в «Других спаренных устройствах».",
            "Close other OBD apps. If the adapter has an unusual name, "
                + "choose it in “Other paired devices”.",
            "Закрийте інші OBD-застосунки. Якщо в адаптера незвична назва, "
                + "виберіть його в «Інших спарених пристроях».",
        ),

        "wz_no_reply_t" to arrayOf(
            "Адаптер не отвечает",
            "The adapter does not answer",
            "Адаптер не відповідає",
        ),
        "wz_no_reply_d" to arrayOf(
            "Телефон не договорился с адаптером: связь не открылась или адаптер молчит. До машины дело не дошло. Дешёвые клоны часто рвут BLE.",
            "The phone and the adapter did not come to terms: the link did "
                + "not open or the adapter is silent. The car was not even "
                + "asked. Cheap clones often break BLE.",
            "Телефон не домовився з адаптером: зв'язок не відкрився або "
                + "адаптер мовчить. До машини справа не дійшла. Дешеві "
                + "клони часто рвуть BLE.",
        ),
        "wz_no_reply_s1" to arrayOf(
            "Выньте адаптер, подождите 10 секунд и вставьте снова.",
            "Unplug the adapter, wait 10 seconds and plug it in again.",
            "Вийміть адаптер, зачекайте 10 секунд і вставте знову.",
        ),
        "wz_no_reply_s2" to arrayOf(
            "Проверьте, горит ли индикатор: нет света — нет питания в разъёме.",
            "Check the light: no light means no power in the port.",
            "Перевірте, чи світиться індикатор: немає світла — немає живлення в роз'ємі.",
        ),
        "wz_no_reply_s3" to arrayOf(
            "Поднесите телефон ближе и закройте другие OBD-приложения.",
            "Bring the phone closer and close other OBD apps.",
            "Піднесіть телефон ближче й закрийте інші OBD-застосунки.",
        ),
        "wz_no_reply_s4" to arrayOf(
            "Если адаптер умеет и то и другое, выберите в списке другой вид связи: Bluetooth вместо BLE.",
            "If the adapter has both, choose the other link in the list: "
                + "Bluetooth instead of BLE.",
            "Якщо адаптер уміє і те й інше, виберіть у списку інший вид "
                + "зв'язку: Bluetooth замість BLE.",
        ),

        "wz_can_error_t" to arrayOf(
            "Ошибка шины CAN",
            "CAN bus error",
            "Помилка шини CAN",
        ),
        "wz_can_error_d" to arrayOf(
            "Адаптер включён, но не может нормально говорить с шиной машины. Часто виноват дешёвый клон с лишним терминатором (партии Konnwei KW-902): он мешает самой шине.",
            "The adapter is on, but cannot talk to the bus of the car "
                + "properly. Often it is a cheap clone with an extra "
                + "terminator (Konnwei KW-902 batches): it disturbs the "
                + "bus itself.",
            "Адаптер увімкнено, але він не може нормально говорити з шиною "
                + "машини. Часто винен дешевий клон із зайвим термінатором "
                + "(партії Konnwei KW-902): він заважає самій шині.",
        ),
        "wz_can_error_s1" to arrayOf(
            "Выньте адаптер из разъёма.",
            "Unplug the adapter.",
            "Вийміть адаптер із роз'єму.",
        ),
        "wz_can_error_s2" to arrayOf(
            "Включите зажигание (на Leaf — READY), вставьте адаптер и попробуйте один раз снова: на выключенной машине такая ошибка тоже бывает.",
            "Switch the ignition on (READY on a Leaf), plug the adapter in "
                + "and try once more: a switched-off car can give this error too.",
            "Увімкніть запалювання (на Leaf — READY), вставте адаптер і спробуйте "
                + "один раз знову: на вимкненій машині така помилка теж буває.",
        ),
        "wz_can_error_s3" to arrayOf(
            "Если другой адаптер на этой машине работает, виноват этот адаптер.",
            "If another adapter works on this car, this adapter is to blame.",
            "Якщо інший адаптер на цій машині працює, винен цей адаптер.",
        ),
        "wz_can_error_s4" to arrayOf(
            "Если на приборах загорелись ошибки, больше этот адаптер не подключайте.",
            "If warnings lit up on the dashboard, do not use this adapter any more.",
            "Якщо на приладах засвітилися помилки, більше цей адаптер не підключайте.",
        ),

        "wz_ble_drop_t" to arrayOf(
            "Связь оборвалась",
            "The link broke",
            "Зв'язок обірвався",
        ),
        "wz_ble_drop_d" to arrayOf(
            "Адаптер был подключён, но связь пропала. Приложение само переподключается, ничего нажимать не нужно.",
            "The adapter was connected, but the link was lost. The app "
                + "reconnects by itself, there is nothing to press.",
            "Адаптер був підключений, але зв'язок зник. Застосунок сам "
                + "перепідключається, нічого натискати не потрібно.",
        ),
        "wz_ble_drop_s1" to arrayOf(
            "Держите телефон ближе к адаптеру.",
            "Keep the phone closer to the adapter.",
            "Тримайте телефон ближче до адаптера.",
        ),
        "wz_ble_drop_s2" to arrayOf(
            "Проверьте, что адаптер не шатается в разъёме.",
            "Check that the adapter is not loose in the port.",
            "Перевірте, що адаптер не хитається в роз'ємі.",
        ),
        "wz_ble_drop_s3" to arrayOf(
            "Рвётся часто на BLE — попробуйте обычный Bluetooth (Classic) или другой адаптер.",
            "If BLE breaks often, try Classic Bluetooth or another adapter.",
            "Часто рветься на BLE — спробуйте звичайний Bluetooth (Classic) або інший адаптер.",
        ),

        "wz_ble_drop_off_t" to arrayOf(
            "Связь оборвалась",
            "The link broke",
            "Зв'язок обірвався",
        ),
        "wz_ble_drop_off_d" to arrayOf(
            "Адаптер был подключён, но связь пропала и не восстановилась. Попробуйте подключиться снова.",
            "The adapter was connected, but the link was lost and did not "
                + "come back. Try to connect again.",
            "Адаптер був підключений, але зв'язок зник і не відновився. "
                + "Спробуйте підключитися знову.",
        ),
        "wz_ble_drop_off_s1" to arrayOf(
            "Поднесите телефон ближе и нажмите «Попробовать снова».",
            "Bring the phone closer and press “Try again”.",
            "Піднесіть телефон ближче й натисніть «Спробувати знову».",
        ),
        "wz_ble_drop_off_s2" to arrayOf(
            "Включите «Автопереподключение» в настройках, если оно выключено.",
            "Turn “Auto-reconnect” on in the settings if it is off.",
            "Увімкніть «Автоперепідключення» в налаштуваннях, якщо його вимкнено.",
        ),
        "wz_ble_drop_off_s3" to arrayOf(
            "Рвётся часто на BLE — попробуйте обычный Bluetooth (Classic) или другой адаптер.",
            "If BLE breaks often, try Classic Bluetooth or another adapter.",
            "Часто рветься на BLE — спробуйте звичайний Bluetooth (Classic) або інший адаптер.",
        ),

        "wz_clone_t" to arrayOf(
            "Похоже на дешёвый клон ELM327",
            "Looks like a cheap ELM327 clone",
            "Схоже на дешевий клон ELM327",
        ),
        "wz_clone_d" to arrayOf(
            "Связь есть, это не ошибка. Базовые датчики могут работать, а расширенные команды и профиль Leaf — скорее всего нет.",
            "The link works, this is not an error. Basic sensors may work; "
                + "extended commands and the Leaf profile most likely will not.",
            "Зв'язок є, це не помилка. Базові датчики можуть працювати, а "
                + "розширені команди та профіль Leaf — найімовірніше ні.",
        ),
        "wz_clone_s1" to arrayOf(
            "Пользуйтесь, если показания есть и не скачут.",
            "Use it if the values are there and do not jump.",
            "Користуйтеся, якщо покази є й не стрибають.",
        ),
        "wz_clone_s2" to arrayOf(
            "Для Leaf нужен адаптер с полным набором команд ELM/STN.",
            "The Leaf needs an adapter with the full ELM/STN command set.",
            "Для Leaf потрібен адаптер із повним набором команд ELM/STN.",
        ),

        "wz_leaf_adapter_t" to arrayOf(
            "Адаптер не тянет команды Leaf",
            "The adapter lacks the Leaf commands",
            "Адаптер не тягне команди Leaf",
        ),
        "wz_leaf_adapter_d" to arrayOf(
            "Связь с адаптером есть, но он не знает команд, без которых нельзя прочитать батарею Leaf. Машина ни при чём.",
            "The adapter is connected, but it does not know the commands "
                + "needed to read the Leaf battery. The car is fine.",
            "Зв'язок з адаптером є, але він не знає команд, без яких не "
                + "прочитати батарею Leaf. Машина ні до чого.",
        ),
        "wz_leaf_adapter_s1" to arrayOf(
            "Нужен адаптер с полным ELM/STN, не клон v1.5.",
            "Use an adapter with full ELM/STN, not a v1.5 clone.",
            "Потрібен адаптер із повним ELM/STN, не клон v1.5.",
        ),
        "wz_leaf_adapter_s2" to arrayOf(
            "Если машина не Leaf, смените профиль в «Настройках».",
            "If the car is not a Leaf, change the profile in Settings.",
            "Якщо машина не Leaf, змініть профіль у «Налаштуваннях».",
        ),

        "wz_risky_t" to arrayOf(
            "Этот адаптер лучше не подключать",
            "Better not to use this adapter",
            "Цей адаптер краще не підключати",
        ),
        "wz_risky_d" to arrayOf(
            "Адаптер известен проблемами с шиной CAN: в части партий стоит лишний терминатор, который может мешать блокам машины. Подключать к машине не рекомендуем.",
            "This adapter is known for CAN bus problems: some batches have "
                + "an extra terminator that can disturb the modules of the "
                + "car. We do not recommend using it on the car.",
            "Адаптер відомий проблемами з шиною CAN: у частині партій стоїть "
                + "зайвий термінатор, який може заважати блокам машини. "
                + "Підключати до машини не радимо.",
        ),
        "wz_risky_s1" to arrayOf(
            "Выньте адаптер из разъёма.",
            "Unplug the adapter.",
            "Вийміть адаптер із роз'єму.",
        ),
        "wz_risky_s2" to arrayOf(
            "Возьмите другой адаптер (не Konnwei KW-902).",
            "Use another adapter (not a Konnwei KW-902).",
            "Візьміть інший адаптер (не Konnwei KW-902).",
        ),

        "wz_bus_init_t" to arrayOf(
            "Адаптер жив, шина машины не поднялась",
            "The adapter is fine, the car bus did not start",
            "Адаптер живий, шина машини не піднялася",
        ),
        "wz_bus_init_d" to arrayOf(
            "Адаптер отвечает телефону, но не смог начать разговор с машиной. Обычно выключено зажигание или разъём вставлен не до конца.",
            "The adapter answers the phone, but could not start talking to "
                + "the car. Usually the ignition is off or the plug is not "
                + "fully in.",
            "Адаптер відповідає телефону, але не зміг почати розмову з машиною. "
                + "Зазвичай вимкнено запалювання або роз'єм вставлено не до кінця.",
        ),
        "wz_bus_init_s1" to arrayOf(
            "Включите зажигание, не только ACC. На Leaf — режим READY.",
            "Switch the ignition on, not just ACC. On a Leaf: READY.",
            "Увімкніть запалювання, не лише ACC. На Leaf — режим READY.",
        ),
        "wz_bus_init_s2" to arrayOf(
            "Вставьте адаптер до упора.",
            "Push the adapter in fully.",
            "Вставте адаптер до упору.",
        ),
        "wz_bus_init_s3" to arrayOf(
            "Проверьте профиль машины в «Настройках»: для неизвестной машины — «Универсальный OBD-II».",
            "Check the car profile in Settings: “Generic OBD-II” for an "
                + "unknown car.",
            "Перевірте профіль машини в «Налаштуваннях»: для невідомої машини — "
                + "«Універсальний OBD-II».",
        ),
        "wz_bus_init_s4" to arrayOf(
            "Не помогло — попробуйте другой адаптер: у клонов бывают не все протоколы.",
            "Still nothing: try another adapter, clones may lack some "
                + "protocols.",
            "Не допомогло — спробуйте інший адаптер: у клонів бувають не всі протоколи.",
        ),

        "wz_no_data_t" to arrayOf(
            "Адаптер отвечает, машина — нет",
            "The adapter answers, the car does not",
            "Адаптер відповідає, машина — ні",
        ),
        "wz_no_data_d" to arrayOf(
            "С адаптером всё в порядке, питание в разъёме есть. Но на запрос данных машина не ответила: скорее всего, она выключена или спит.",
            "The adapter is fine and the port has power. But the car did "
                + "not answer the data request: most likely it is off or asleep.",
            "З адаптером усе гаразд, живлення в роз'ємі є. Але на запит даних "
                + "машина не відповіла: найімовірніше, вона вимкнена або спить.",
        ),
        "wz_no_data_s1" to arrayOf(
            "Включите зажигание или READY, не оставляйте только ACC.",
            "Switch the ignition on (or READY), not just ACC.",
            "Увімкніть запалювання або READY, не залишайте лише ACC.",
        ),
        "wz_no_data_s2" to arrayOf(
            "На части машин порт живёт только при зажигании: подождите 10 секунд и проверьте ещё раз.",
            "On some cars the port works only with the ignition on: wait "
                + "10 seconds and check again.",
            "На частині машин порт живе лише із запалюванням: зачекайте 10 секунд "
                + "і перевірте ще раз.",
        ),
        "wz_no_data_s3" to arrayOf(
            "Проверьте профиль машины в «Настройках».",
            "Check the car profile in Settings.",
            "Перевірте профіль машини в «Налаштуваннях».",
        ),

        "wz_no_data_profile_t" to arrayOf(
            "Блок батареи не ответил",
            "The battery controller did not answer",
            "Блок батареї не відповів",
        ),
        "wz_no_data_profile_d" to arrayOf(
            "Адаптер жив, но машина не отдала данные батареи. Стандартных датчиков OBD у этой машины нет, их отсутствие — не ошибка.",
            "The adapter is fine, but the car gave no battery data. This "
                + "car has no standard OBD sensors; their absence is not an error.",
            "Адаптер живий, але машина не віддала дані батареї. Стандартних "
                + "датчиків OBD у цієї машини немає, їх відсутність — не помилка.",
        ),
        "wz_no_data_profile_s1" to arrayOf(
            "Включите READY (тормоз и кнопка питания).",
            "Switch READY on (brake and the power button).",
            "Увімкніть READY (гальмо й кнопка живлення).",
        ),
        "wz_no_data_profile_s2" to arrayOf(
            "Подождите 30 секунд и обновите данные батареи ещё раз.",
            "Wait 30 seconds and refresh the battery data once more.",
            "Зачекайте 30 секунд і оновіть дані батареї ще раз.",
        ),
        "wz_no_data_profile_s3" to arrayOf(
            "Проверьте, что адаптер — не дешёвый клон.",
            "Check that the adapter is not a cheap clone.",
            "Перевірте, що адаптер — не дешевий клон.",
        ),
        "wz_no_data_profile_s4" to arrayOf(
            "Если машина другая, смените профиль в «Настройках».",
            "If it is another car, change the profile in Settings.",
            "Якщо машина інша, змініть профіль у «Налаштуваннях».",
        ),

        "wz_low_voltage_t" to arrayOf(
            "Низкое напряжение бортсети",
            "Low vehicle voltage",
            "Низька напруга бортмережі",
        ),
        "wz_low_voltage_d" to arrayOf(
            "Адаптер отвечает, машина — нет, а напряжение ниже 11,5 В. Похоже, аккумулятор 12 В разряжен или машина выключена.",
            "The adapter answers, the car does not, and the voltage is "
                + "below 11.5 V. It looks like the 12 V battery is low or "
                + "the car is off.",
            "Адаптер відповідає, машина — ні, а напруга нижча за 11,5 В. "
                + "Схоже, акумулятор 12 В розряджений або машина вимкнена.",
        ),
        "wz_low_voltage_s1" to arrayOf(
            "Включите зажигание или READY и проверьте ещё раз.",
            "Switch the ignition (or READY) on and check again.",
            "Увімкніть запалювання або READY і перевірте ще раз.",
        ),
        "wz_low_voltage_s2" to arrayOf(
            "Зарядите аккумулятор 12 В, если напряжение не растёт.",
            "Charge the 12 V battery if the voltage does not rise.",
            "Зарядіть акумулятор 12 В, якщо напруга не зростає.",
        ),
        "wz_low_voltage_s3" to arrayOf(
            "Не оставляйте адаптер в разъёме на ночь: он может посадить 12 В.",
            "Do not leave the adapter in the port overnight: it can drain "
                + "the 12 V battery.",
            "Не залишайте адаптер у роз'ємі на ніч: він може посадити 12 В.",
        ),

        "wz_ok_t" to arrayOf(
            "Подключено", "Connected", "Підключено",
        ),
        "wz_ok_d" to arrayOf(
            "Адаптер отвечает, связь работает.",
            "The adapter answers, the link works.",
            "Адаптер відповідає, зв'язок працює.",
        ),
        "wz_ok_s1" to arrayOf(
            "Делать ничего не нужно.",
            "Nothing to do.",
            "Робити нічого не потрібно.",
        ),

        "wz_unsure_t" to arrayOf(
            "Пока нельзя сказать, в чём дело",
            "Too early to tell what is wrong",
            "Поки не можна сказати, у чому справа",
        ),
        "wz_unsure_d" to arrayOf(
            "Подключение ещё не завершено или не начиналось, поэтому никого винить рано. Попробуйте по порядку.",
            "The connection has not finished or has not started, so it is "
                + "too early to blame anyone. Try in this order.",
            "Підключення ще не завершено або не починалося, тому винити когось "
                + "зарано. Спробуйте по черзі.",
        ),
        "wz_unsure_s1" to arrayOf(
            "Вставьте адаптер до упора, включите зажигание или READY.",
            "Push the adapter in fully, switch the ignition or READY on.",
            "Вставте адаптер до упору, увімкніть запалювання або READY.",
        ),
        "wz_unsure_s2" to arrayOf(
            "Нажмите «Найти и подключить» и дождитесь конца поиска.",
            "Press “Find and connect” and wait for the end of the search.",
            "Натисніть «Знайти й підключити» і дочекайтеся кінця пошуку.",
        ),
        "wz_unsure_s3" to arrayOf(
            "Выньте и вставьте адаптер, поднесите телефон ближе.",
            "Unplug and plug the adapter, bring the phone closer.",
            "Вийміть і вставте адаптер, піднесіть телефон ближче.",
        ),
        "wz_unsure_s4" to arrayOf(
            "Попробуйте другой адаптер.",
            "Try another adapter.",
            "Спробуйте інший адаптер.",
        ),

        // --- Легенда ошибок -------------------------------------------------
        "dtc_legend" to arrayOf(
            "Красный — остановись · жёлтый — в сервис сегодня · зелёный — можно ехать",
            "Red: stop · yellow: to a service today · green: OK to drive",
            "Червоний — зупинись · жовтий — у сервіс сьогодні · зелений — можна їхати",
        ),
        "dtc_summary" to arrayOf(
            "Самое срочное: {c}", "Most urgent: {c}", "Найтерміновіше: {c}",
        ),

        // --- Коды отказа команд: ключ deny_<код> ----------------------------
        "deny_NOT_CONNECTED" to arrayOf(
            "нет связи с адаптером.",
            "no adapter connection.",
            "немає зв'язку з адаптером.",
        ),
        "deny_NOT_CONFIRMED" to arrayOf(
            "нет подтверждения.",
            "not confirmed.",
            "немає підтвердження.",
        ),
        "deny_EXPIRED" to arrayOf(
            "подтверждение устарело, повторите.",
            "the confirmation has expired, repeat it.",
            "підтвердження застаріло, повторіть.",
        ),
        "deny_OTHER_SESSION" to arrayOf(
            "связь прерывалась, подтвердите ещё раз.",
            "the link was interrupted, confirm again.",
            "зв'язок переривався, підтвердьте ще раз.",
        ),
        "deny_ALREADY_USED" to arrayOf(
            "это подтверждение уже использовано.",
            "this confirmation is already used.",
            "це підтвердження вже використано.",
        ),
        "deny_PROFILE_UNSUPPORTED" to arrayOf(
            "профиль машины этого не умеет.",
            "the car profile does not support it.",
            "профіль машини цього не вміє.",
        ),

        // --- Здоровье батареи (SOH) -----------------------------------------
        "soh_title" to arrayOf(
            "Здоровье батареи (SOH)", "Battery health (SOH)", "Здоров'я батареї (SOH)",
        ),
        "soh_note" to arrayOf(
            "по данным машины, приблизительно",
            "by the car's own data, approximate",
            "за даними машини, приблизно",
        ),
        "soh_none" to arrayOf(
            "нет данных: адаптер или машина не отдали SOH",
            "no data: the adapter or the car did not give SOH",
            "немає даних: адаптер або машина не віддали SOH",
        ),
        "soh_tip" to arrayOf(
            "Включите READY, проверьте, что адаптер не дешёвый клон, и через 30 секунд нажмите «Обновить данные батареи».",
            "Switch READY on, check that the adapter is not a cheap clone "
                + "and press “Refresh battery data” in 30 seconds.",
            "Увімкніть READY, перевірте, що адаптер не дешевий клон, і через "
                + "30 секунд натисніть «Оновити дані батареї».",
        ),
        "soh_unread" to arrayOf(
            "Ещё не читалось. Нажмите «Обновить данные батареи».",
            "Not read yet. Press “Refresh battery data”.",
            "Ще не читалося. Натисніть «Оновити дані батареї».",
        ),
        "soh_cap" to arrayOf(
            "Ёмкость: {v} А·ч", "Capacity: {v} Ah", "Ємність: {v} А·год",
        ),
        "soh_short" to arrayOf(
            "SOH ≈ {v} %", "SOH ≈ {v} %", "SOH ≈ {v} %",
        ),
    )
}
