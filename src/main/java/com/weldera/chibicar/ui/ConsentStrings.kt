/*
 * Holds the consent screen's text as constants, keyed by string id, with each key mapped to an
 * array of exactly three variants. In every entry the three variants are in the same order:
 * Russian, English, then Ukrainian. Because of this, one index selects the same language for every
 * key. The data is static and read-only, so no call order or set-up is needed before reading it.
 * To add a language, extend every array in the same position. To add a text, give it all three
 * variants in that order.
 */
package com.weldera.chibicar.ui

/**
 * Тексты экрана согласия: для каждого ключа строки по-русски, по-английски и по-украински.
 */
object ConsentStrings {

    /**
     * The map is built once, when the object is first accessed, and it cannot be changed
     * afterwards. It keeps its keys in the order they are written. Reading an unknown key with get
     * returns null, and indexing with get(key)!! would throw. Each value is a plain array, so
     * translations["consent_accept"]!![1] yields the English "Accept", and index 3 or higher
     * throws an out-of-bounds exception. If a key were written twice, mapOf would keep only the
     * later pair.
     */
    val translations = mapOf(
        "consent_title" to arrayOf(
            "Перед тем как начать", "Before you start", "Перш ніж почати",
        ),
        "consent_locked" to arrayOf(
            "Без согласия MotorPal не работает",
            "MotorPal does not work without your consent",
            "Без згоди MotorPal не працює",
        ),
        "consent_free" to arrayOf(
            "MotorPal бесплатный.",
            "MotorPal is free.",
            "MotorPal безкоштовний.",
        ),
        "consent_data" to arrayOf(
            "Приложение отправляет на наш сервер обезличенные данные: поддерживаемые датчики (PID), коды ошибок и сводки — числа и «да/нет». GPS и координаты не собираются.",
            "The app sends anonymised data to our server: supported sensors (PIDs), trouble codes and summaries made of numbers and yes/no values. No GPS, no coordinates.",
            "Застосунок надсилає на наш сервер знеособлені дані: підтримувані датчики (PID), коди помилок і зведення — числа й «так/ні». GPS і координати не збираються.",
        ),
        "consent_also" to arrayOf(
            "Вместе с ними уходят марка, модель и год машины, первые 8 знаков VIN (без серийного номера), версия приложения и случайный номер этой установки.",
            "Sent along with them: make, model and year of the car, the first 8 characters of the VIN (no serial number), the app version and a random number of this installation.",
            "Разом із ними надсилаються марка, модель і рік машини, перші 8 знаків VIN (без серійного номера), версія застосунку й випадковий номер цього встановлення.",
        ),
        "consent_why" to arrayOf(
            "Это помогает уточнять базу датчиков и предупреждения о поломках.",
            "This helps to improve the sensor base and the breakdown warnings.",
            "Це допомагає уточнювати базу датчиків і попередження про поломки.",
        ),
        "consent_must" to arrayOf(
            "Это условие бесплатного использования: без согласия пользоваться приложением нельзя, и в сеть тогда ничего не уходит. Отключить передачу в настройках нельзя.",
            "This is the condition of free use: without consent the app cannot be used, and then nothing is sent. It cannot be switched off in the settings.",
            "Це умова безкоштовного користування: без згоди користуватися застосунком не можна, і тоді в мережу нічого не надсилається. Вимкнути передавання в налаштуваннях не можна.",
        ),
        "consent_optional" to arrayOf(
            "Необязательно", "Optional", "Необов'язково",
        ),
        "consent_vin" to arrayOf(
            "Передавать полный VIN", "Send the full VIN", "Передавати повний VIN",
        ),
        "consent_vin_hint" to arrayOf(
            "Полный номер кузова уйдёт на наш сервер, только если вы включите эту галочку.",
            "The full vehicle number goes to our server only if you turn this on.",
            "Повний номер кузова піде на наш сервер, лише якщо ви ввімкнете цю позначку.",
        ),
        "consent_vin_off" to arrayOf(
            "Если выключить: VIN больше не отправляется и стирается из хранилища телефона. Уже отправленный остаётся на сервере в зашифрованном виде.",
            "If you turn it off, the VIN is no longer sent and is erased from the phone's storage. One already sent stays on the server, encrypted.",
            "Якщо вимкнути: VIN більше не надсилається й стирається зі сховища телефона. Уже надісланий лишається на сервері в зашифрованому вигляді.",
        ),
        "consent_accept" to arrayOf(
            "Принять", "Accept", "Прийняти",
        ),
        "consent_decline" to arrayOf(
            "Не пользоваться", "Do not use", "Не користуватися",
        ),
        "consent_set" to arrayOf(
            "Данные для Acme Labs",
            "Data for Acme Labs",
            "Дані для Acme Labs",
        ),
        "consent_set_note" to arrayOf(
            "Согласие принято: это условие бесплатного использования, оно не отключается.",
            "Consent given: it is the condition of free use and cannot be switched off.",
            "Згоду надано: це умова безкоштовного користування, вона не вимикається.",
        ),
    )
}
