package com.weldera.chibicar.session

/** Результат диагностики: кто виноват, что делать, о чём предупредить. */
data class ConnectDiagnosis(
    val party: Party,
    /** Код причины. */
    val code: String,
    /** Ключ текстов: заголовок wz_<text>_t, описание wz_<text>_d, шаги wz_<text>_sN. */
    val text: String = code,
    val sure: Boolean = true,
    val warnings: List<String> = emptyList(),
) {
    val titleKey: String get() = "wz_${text}_t"
    val whatKey: String get() = "wz_${text}_d"
    /**
     * getValue throws if text has no STEPS entry. For example, "no_reply" yields wz_no_reply_s1
     * through wz_no_reply_s4.
     */
    val steps: List<String>
        get() = (1..ConnectWizard.STEPS.getValue(text)).map { "wz_${text}_s$it" }
    /** Клон адаптера — только предупреждение, а не проблема связи. */
    val warningOnly: Boolean get() = code == "clone"
    /**
     * Only a non-clone cause owned by ADAPTER, CAR or APP counts as a problem.
     */
    val problem: Boolean get() = party != Party.OK && party != Party.NONE && !warningOnly
}
