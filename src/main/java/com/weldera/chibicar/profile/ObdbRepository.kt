package com.weldera.chibicar.profile

import org.json.JSONException

/**
 * Доступ к OBDb-базе: индекс моделей ([catalog]) и разбор конкретной записи
 * по требованию (`profileFor`). Файлы читаются лениво и по одному.
 */
class ObdbRepository(
    private val assets: AssetText,
    private val dir: String = "obdb",
) {
    val catalog: ObdbCatalog by lazy {
        ObdbCatalog.parse(assets.read("$dir/catalog.json")!!)
    }

    // Небольшой кэш разобранных профилей (не больше 6 записей).
    // null кэшируем тоже (битый файл или нет записи в каталоге).
    private val cache = HashMap<String, ObdbProfile?>()

    /** Профиль по `id` вида `obdb:<repo>` или `obdb:<repo>@<год>`. */
    fun profileFor(id: String): ObdbProfile? {
        // Ids without the prefix return here and are never cached.
        if (!id.startsWith(ObdbProfile.ID_PREFIX)) return null
        return synchronized(cache) {
            // Unknown repos and parse errors both cache null, so a bad entry is not read again.
            // Past 6 entries one other key is dropped, and HashMap order decides which.
            cache.getOrPut(id) {
                runCatching {
                    val rest = id.removePrefix(ObdbProfile.ID_PREFIX)
                    val repo = rest.substringBefore('@')
                    // With no '@' or a non-numeric year, the profile has no year.
                    val year = rest.substringAfter('@', "").toIntOrNull()
                    val entry = catalog.find(repo) ?: return@getOrPut null
                    ObdbProfile(load(entry), modelYear = year)
                }.getOrNull()
            }.also { if (cache.size > 6) cache.keys.firstOrNull { k -> k != id }?.let(cache::remove) }
        }
    }

    @Throws(JSONException::class)
    fun load(entry: ObdbEntry): ObdbModel =
        ObdbModel.parse(assets.read("$dir/${entry.file}")!!)
}
