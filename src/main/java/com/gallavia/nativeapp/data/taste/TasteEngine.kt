/*
 * Builds the home screen's artist grid and track lists by mixing the user's listening history from
 * the app repository with fixed artist tables and remote trending results. Artist picks flow from
 * getRecommendedArtists through normalizeArtistName and getAvatarForArtist. The finished grid is
 * saved to shared preferences so getInitialRecommendedArtists can return it at the next start
 * without any network work, and until a grid is saved it falls back to a day-rotated slice of the
 * popular catalog. getDailyMix and getDiscoverFreshTracks dedupe tracks by a normalized
 * title-and-artist signature and drop anything already in the offline library. Repository and
 * network failures are caught and replaced with an empty list or the bundled SampleHits.
 */
package com.gallavia.nativeapp.data.taste

import android.content.Context
import com.gallavia.nativeapp.PrismApplication
import com.gallavia.nativeapp.data.network.MusicApiService
import com.gallavia.nativeapp.download.NativeExtractor
import com.gallavia.nativeapp.model.Track
import com.gallavia.nativeapp.ui.screens.ArtistItem
import com.gallavia.nativeapp.ui.screens.SampleHits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no mutable fields; the only state it touches is the shared-preferences entry named below.
 */
object TasteEngine {

    /**
     * The file and key are written only by getRecommendedArtists and read only by
     * getInitialRecommendedArtists, so renaming either orphans grids saved earlier.
     */
    private const val PREFS_TASTE = "prism_taste_cache"
    private const val KEY_CACHED_ARTISTS = "cached_home_artists"

    /**
     * Matches any single character that is neither a Unicode letter nor a digit, so spaces and
     * punctuation vanish while accented letters stay: "Blinding Lights" by "The Weeknd" gives
     * "blindinglightstheweeknd".
     */
    private val NON_LETTER_OR_DIGIT = Regex("[^\\p{L}\\p{N}]")

    /**
     * Title plus artist, lowercased, with only letters and digits of any script kept: the key that
     * matches a track against the library and the mix.
     */
    private fun signatureOf(track: Track) = "${track.title} ${track.artist}".lowercase().replace(NON_LETTER_OR_DIGIT, "")

    // Afinidades musicales por género para cruzar con el historial
    val CLUSTERS = listOf(
        GenreCluster("urban_latin", "Urbano y Reggaetón", listOf("Bad Bunny", "Feid", "Karol G", "Rauw Alejandro", "Myke Towers", "Mora", "Quevedo", "Anuel AA", "Bizarrap", "Young Miko")),
        GenreCluster("global_pop", "Pop Global", listOf("Taylor Swift", "Billie Eilish", "Sabrina Carpenter", "Dua Lipa", "Olivia Rodrigo", "Ariana Grande", "Harry Styles", "Bruno Mars")),
        GenreCluster("rnb_synth", "R&B y Synth-Pop", listOf("The Weeknd", "SZA", "Frank Ocean", "Daniel Caesar", "Giveon", "Steve Lacy", "Childish Gambino")),
        GenreCluster("hiphop_rap", "Hip-Hop y Rap", listOf("Kendrick Lamar", "Travis Scott", "Drake", "Post Malone", "Eminem", "Kanye West", "21 Savage", "Metro Boomin")),
        GenreCluster("rock_indie", "Rock y Alternativo", listOf("Coldplay", "Imagine Dragons", "Arctic Monkeys", "The Neighbourhood", "Linkin Park", "Twenty One Pilots", "Måneskin")),
        GenreCluster("edm_dance", "Electrónica y Dance", listOf("Avicii", "David Guetta", "Calvin Harris", "Martin Garrix", "Tiësto", "Marshmello", "Alok", "Swedish House Mafia")),
        GenreCluster("regional_mex", "Regional Mexicano", listOf("Peso Pluma", "Fuerza Regida", "Junior H", "Natanael Cano", "Grupo Frontera", "Carin Leon", "Christian Nodal"))
    )

    // Catálogo de artistas populares
    val POPULAR_ARTISTS_CATALOG = listOf(
        "Avicii", "Bad Bunny", "The Weeknd", "Billie Eilish", "Dua Lipa", "Taylor Swift",
        "Coldplay", "Feid", "Karol G", "Travis Scott", "Marshmello", "Imagine Dragons",
        "Kendrick Lamar", "Sabrina Carpenter", "Martin Garrix", "David Guetta", "Calvin Harris",
        "Peso Pluma", "Drake", "Post Malone", "Alan Walker", "Tiësto", "Alok", "Olivia Rodrigo",
        "Ariana Grande", "Bruno Mars", "SZA", "Frank Ocean", "Eminem", "Arctic Monkeys",
        "Linkin Park", "Måneskin", "Rauw Alejandro", "Myke Towers", "Kanye West"
    )

    /**
     * Keys are lowercased, trimmed names, the form both lookups use; a name missing here gets the
     * default URL, which is the same string as the first entry.
     */
    val PERMANENT_AVATARS: Map<String, String> = mapOf(
        "bad bunny" to "https://cdn-images.dzcdn.net/images/artist/9867d5112c6714c935a86b98b4dd288c/500x500-000000-80-0-0.jpg",
        "the weeknd" to "https://cdn-images.dzcdn.net/images/artist/581693b4724a7fcfa754455101e13a44/500x500-000000-80-0-0.jpg",
        "billie eilish" to "https://cdn-images.dzcdn.net/images/artist/8eab1a9a644889aabaca1e193e05f984/500x500-000000-80-0-0.jpg",
        "sabrina carpenter" to "https://cdn-images.dzcdn.net/images/artist/4a9cdc7737e2a0e59b4917b47884b859/500x500-000000-80-0-0.jpg",
        "kendrick lamar" to "https://cdn-images.dzcdn.net/images/artist/be0a7c550567f4af0ed202d7235b74d6/500x500-000000-80-0-0.jpg",
        "dua lipa" to "https://cdn-images.dzcdn.net/images/artist/877872aaf75694f11d53c318700ab2b5/500x500-000000-80-0-0.jpg",
        "taylor swift" to "https://cdn-images.dzcdn.net/images/artist/cc2495870fe1a792ad0cdb05501ad5ec/500x500-000000-80-0-0.jpg",
        "post malone" to "https://cdn-images.dzcdn.net/images/artist/a5a8cca44e7eab2db7d44e039bed2574/500x500-000000-80-0-0.jpg",
        "feid" to "https://cdn-images.dzcdn.net/images/artist/e629c93e03b3c225d8d52a42bae71537/500x500-000000-80-0-0.jpg",
        "karol g" to "https://cdn-images.dzcdn.net/images/artist/5b0aab23f8d2856951a92f3a9faf70e3/500x500-000000-80-0-0.jpg",
        "coldplay" to "https://cdn-images.dzcdn.net/images/artist/3087954bca22f306324912e5ac8375c3/500x500-000000-80-0-0.jpg",
        "imagine dragons" to "https://cdn-images.dzcdn.net/images/artist/1ba025c23cae3dee14b51152990285fc/500x500-000000-80-0-0.jpg",
        "avicii" to "https://cdn-images.dzcdn.net/images/artist/82e214b0cb39316f4a12a082fded54f6/500x500-000000-80-0-0.jpg",
        "travis scott" to "https://cdn-images.dzcdn.net/images/artist/8d8316146026d7e6ce377e314536df62/500x500-000000-80-0-0.jpg",
        "peso pluma" to "https://cdn-images.dzcdn.net/images/artist/dde2bf89c1e8da0aeb94436681bc3aac/500x500-000000-80-0-0.jpg",
        "marshmello" to "https://cdn-images.dzcdn.net/images/artist/31daf06aa7034f829e2e1e7f855f2e60/500x500-000000-80-0-0.jpg",
        "martin garrix" to "https://cdn-images.dzcdn.net/images/artist/4cab1c0cbe0edc1b3d2234873abc485e/500x500-000000-80-0-0.jpg",
        "alan walker" to "https://cdn-images.dzcdn.net/images/artist/3117e89ee2aa2b06585a84d10a172728/500x500-000000-80-0-0.jpg",
        "david guetta" to "https://cdn-images.dzcdn.net/images/artist/2d527fa03e106ed82a28f161694278d3/500x500-000000-80-0-0.jpg",
        "calvin harris" to "https://cdn-images.dzcdn.net/images/artist/a53031d02dc2f8a8eb15d117c015d5eb/500x500-000000-80-0-0.jpg",
        "tiësto" to "https://cdn-images.dzcdn.net/images/artist/436da7e9e8fef8eb60533501efc9b986/500x500-000000-80-0-0.jpg",
        "alok" to "https://cdn-images.dzcdn.net/images/artist/81ce9dc9662b2fc377aeeb3ef686fc90/500x500-000000-80-0-0.jpg",
        "olivia rodrigo" to "https://cdn-images.dzcdn.net/images/artist/a7a3bc71bb765b4c6e94e414c25f4627/500x500-000000-80-0-0.jpg",
        "ariana grande" to "https://cdn-images.dzcdn.net/images/artist/05df5f1dd3c004c13db1b7ccbaec0ab7/500x500-000000-80-0-0.jpg",
        "bruno mars" to "https://cdn-images.dzcdn.net/images/artist/f1b88e174092d6e3557e0344d5a71a07/500x500-000000-80-0-0.jpg",
        "sza" to "https://cdn-images.dzcdn.net/images/artist/0b9dff21ebf583857e4e1fb7f12e88a0/500x500-000000-80-0-0.jpg",
        "drake" to "https://cdn-images.dzcdn.net/images/artist/5f9df689e4726e828065ae1dbab28f8f/500x500-000000-80-0-0.jpg",
        "eminem" to "https://cdn-images.dzcdn.net/images/artist/19bb2be4b0d061958b4f73b647d3c01c/500x500-000000-80-0-0.jpg",
        "arctic monkeys" to "https://cdn-images.dzcdn.net/images/artist/6253457a3e7b1638bc2fa03b0d42571c/500x500-000000-80-0-0.jpg",
        "linkin park" to "https://cdn-images.dzcdn.net/images/artist/7338ae0738e4a9e25e9e03d42bcad234/500x500-000000-80-0-0.jpg"
    )

    /**
     * Synchronous, so it can run at startup outside a coroutine; it returns the last saved grid as
     * is, with no limit applied.
     */
    fun getInitialRecommendedArtists(context: Context): List<ArtistItem> {
        val prefs = context.getSharedPreferences(PREFS_TASTE, Context.MODE_PRIVATE)
        val cachedStr = prefs.getString(KEY_CACHED_ARTISTS, null)

        if (!cachedStr.isNullOrBlank()) {
            try {
                // Each element must be an object with string fields "name" and "avatarUrl", the
                // shape getRecommendedArtists writes; a missing field throws and discards the
                // whole cache.
                val jsonArray = org.json.JSONArray(cachedStr)
                val list = mutableListOf<ArtistItem>()
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    list.add(ArtistItem(obj.getString("name"), obj.getString("avatarUrl")))
                }
                // A saved empty array, written when a recommendation pass found nothing, counts as
                // no cache and falls through to the rotated catalog.
                if (list.isNotEmpty()) return list
            } catch (e: Exception) {
                // Si el cache falla, calculamos el dinámico del día
            }
        }

        // Si no hay cache, devolvemos el dinámico de inmediato
        return generateDynamicPopularArtists(10)
    }

    /**
     * The catalog has 35 names and 5 divides 35, so the offset is always a multiple of 5 from 0 to
     * 30, giving seven distinct orders; on day 10 the offset is 50 % 35 = 15.
     */
    fun generateDynamicPopularArtists(limit: Int = 10): List<ArtistItem> {
        val calendar = java.util.Calendar.getInstance()
        val dayOfYear = calendar.get(java.util.Calendar.DAY_OF_YEAR)
        val offset = (dayOfYear * 5) % POPULAR_ARTISTS_CATALOG.size
        // Dropping then re-appending the first offset names is a rotation that keeps every entry
        // once: with offset 15 the list starts at David Guetta, reaches Kanye West, then wraps to
        // Avicii.
        val shuffled = POPULAR_ARTISTS_CATALOG.drop(offset) + POPULAR_ARTISTS_CATALOG.take(offset)

        val result = mutableListOf<ArtistItem>()
        for (name in shuffled) {
            val key = name.lowercase().trim()
            // Catalog names with no entry in PERMANENT_AVATARS, such as Frank Ocean or Måneskin,
            // get the default avatar.
            val staticAvatar = PERMANENT_AVATARS[key] ?: "https://cdn-images.dzcdn.net/images/artist/9867d5112c6714c935a86b98b4dd288c/500x500-000000-80-0-0.jpg"
            result.add(ArtistItem(name, staticAvatar))
            // With only 35 catalog names, any larger limit returns all 35.
            if (result.size >= limit) break
        }
        return result
    }

    /**
     * Keeps the part before a collaboration separator, so "Feid x Karol G" becomes "Feid";
     * separators need their surrounding spaces, so "AC/DC" stays whole, and each later separator
     * cuts the already shortened string.
     */
    fun normalizeArtistName(raw: String): String {
        var clean = raw.trim()
        val separators = listOf(" feat. ", " ft. ", " & ", ", ", " vs. ", " x ", " X ", " / ")
        for (sep in separators) {
            if (clean.contains(sep, ignoreCase = true)) {
                // Regex.escape is needed because "." in the separators would otherwise match any
                // character; IGNORE_CASE lets " x " also cut at " X ".
                clean = clean.split(Regex(Regex.escape(sep), RegexOption.IGNORE_CASE)).first().trim()
            }
        }
        return clean
    }

    /**
     * Tries, in order, an exact table lookup, a substring match, a remote lookup and finally the
     * default URL, stopping at the first hit.
     */
    suspend fun getAvatarForArtist(artist: String): String {
        val normalized = normalizeArtistName(artist)
        val key = normalized.lowercase().trim()

        val norm = PERMANENT_AVATARS[key]
        if (norm != null) return norm

        // Busqueda difusa en diccionario estático
        for ((knownKey, url) in PERMANENT_AVATARS) {
            // Matches in either direction, so "dua lipa live" finds "dua lipa"; mapOf keeps
            // insertion order, so the earliest matching entry wins.
            if (key.contains(knownKey) || knownKey.contains(key)) return url
        }

        // Consulta remota si no está en el diccionario estático
        val realArtist = NativeExtractor.fetchRealArtistAvatar(key)
        if (realArtist.isNotBlank()) return realArtist

        return "https://cdn-images.dzcdn.net/images/artist/9867d5112c6714c935a86b98b4dd288c/500x500-000000-80-0-0.jpg"
    }

    // Combina afinidad + clusters de géneros + catálogo popular
    suspend fun getRecommendedArtists(limit: Int = 10): List<ArtistItem> = withContext(Dispatchers.IO) {
        // Asks for twice the limit so enough candidates remain after blank and duplicate names are
        // skipped.
        val topArtistsAffinity = try {
            PrismApplication.instance.repository.getTopAffinityArtists(limit * 2)
        } catch (e: Exception) {
            emptyList()
        }

        val result = mutableListOf<ArtistItem>()
        // Holds lowercased, normalized names across all three stages, so no artist appears twice
        // in the grid.
        val usedArtists = mutableSetOf<String>()

        // 1. Preferir artistas del historial (60%)
        val maxAffinity = maxOf((limit * 0.6).toInt(), 3)
        // For limit 10 this stage stops at max(6, 3) = 6 history artists; the floor of 3 applies
        // when limit is 5 or less.
        for (aff in topArtistsAffinity) {
            val name = normalizeArtistName(aff.artist)
            if (name.isNotBlank() && !usedArtists.contains(name.lowercase())) {
                usedArtists.add(name.lowercase())
                val avatar = getAvatarForArtist(name)
                result.add(ArtistItem(name, avatar))
                if (result.size >= maxAffinity) break
            }
        }

        // 2. Complementar con clusters de géneros relacionados si hay afinidad musical
        for (cluster in CLUSTERS) {
            // Only clusters that already share an artist with the grid are expanded, compared by
            // lowercased name.
            if (cluster.artists.any { usedArtists.contains(it.lowercase()) }) {
                for (name in cluster.artists) {
                    val clean = normalizeArtistName(name)
                    if (!usedArtists.contains(clean.lowercase())) {
                        usedArtists.add(clean.lowercase())
                        val avatar = getAvatarForArtist(clean)
                        result.add(ArtistItem(clean, avatar))
                        if (result.size >= limit - 2) break
                    }
                }
            }
            // The inner break leaves only the current cluster, so this repeat check stops the
            // outer loop; stage two fills to limit - 2, which is 8 for limit 10.
            if (result.size >= limit - 2) break
        }

        // 3. Fallback usando el catálogo dinámico para completar la grilla
        val fallbackGlobal = generateDynamicPopularArtists(limit * 2)
        for (item in fallbackGlobal) {
            val clean = normalizeArtistName(item.name)
            if (!usedArtists.contains(clean.lowercase())) {
                usedArtists.add(clean.lowercase())
                val avatar = getAvatarForArtist(clean)
                result.add(ArtistItem(clean, avatar))
                if (result.size >= limit) break
            }
        }

        // Guardar en caché para arranque instantáneo futuro
        try {
            // Every call overwrites the previous cache, even when the grid came out shorter than
            // limit.
            val prefs = PrismApplication.instance.getSharedPreferences(PREFS_TASTE, Context.MODE_PRIVATE)
            val array = org.json.JSONArray()
            for (item in result) {
                val obj = org.json.JSONObject()
                obj.put("name", item.name)
                obj.put("avatarUrl", item.avatarUrl)
                array.put(obj)
            }
            // apply writes in the background; any error while building or saving is swallowed so
            // the grid is still returned.
            prefs.edit().putString(KEY_CACHED_ARTISTS, array.toString()).apply()
        } catch (e: Exception) {}

        result
    }

    // Arma el "Mix Diario" cruzando gustos locales con hits remotos evitando duplicados de la biblioteca
    suspend fun getDailyMix(): List<Track> = withContext(Dispatchers.IO) {
        // Only the three strongest history artists seed the mix.
        val topArtists = try {
            PrismApplication.instance.repository.getTopAffinityArtists(3)
        } catch (e: Exception) {
            emptyList()
        }

        val offlineLibrary = try {
            PrismApplication.instance.repository.getOfflineTracksList()
        } catch (e: Exception) {
            emptyList()
        }

        // Normaliza los títulos descargados para cruzarlos
        val librarySignatures = offlineLibrary.map { t ->
            signatureOf(t)
        }.toSet()

        val mixList = mutableListOf<Track>()
        val mixSignatures = mutableSetOf<String>()

        // A track is kept only if its signature is non-empty, not already in the mix and not in
        // the offline library, so downloaded songs never reappear here.
        fun addTrackToMix(track: Track) {
            val sig = signatureOf(track)
            if (sig.isNotEmpty() && !mixSignatures.contains(sig) && !librarySignatures.contains(sig)) {
                mixSignatures.add(sig)
                mixList.add(track)
            }
        }

        // 1. Intentar buscar hits para los artistas más escuchados
        for (aff in topArtists) {
            try {
                val results = MusicApiService.search(aff.artist)
                // Up to four results per artist, so at most 12 history tracks plus 15 trending
                // ones, 27 in all, before filtering.
                results.take(4).forEach { addTrackToMix(it) }
            } catch (e: Exception) {
            }
        }

        // 2. Complementar con tendencias globales
        try {
            // SampleHits is used only when this call throws; an empty successful response adds
            // nothing.
            val trending = MusicApiService.fetchTrendingHits("top")
            trending.take(15).forEach { addTrackToMix(it) }
        } catch (e: Exception) {
            SampleHits.forEach { addTrackToMix(it) }
        }

        // Seeding with the day of year makes the same input list shuffle to the same order all
        // day, while a different input list still yields a different order.
        mixList.shuffled(java.util.Random(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR).toLong()))
    }

    // Descubrimiento: tracks de tendencias filtrados contra la biblioteca
    suspend fun getDiscoverFreshTracks(): List<Track> = withContext(Dispatchers.IO) {
        val freshList = mutableListOf<Track>()

        val offlineLibrary = try {
            PrismApplication.instance.repository.getOfflineTracksList()
        } catch (e: Exception) {
            emptyList()
        }

        val librarySignatures = offlineLibrary.map { t ->
            signatureOf(t)
        }.toSet()

        val addedSigs = mutableSetOf<String>()

        // All three fetches share one try, so a failure in any of them discards the others and
        // switches to SampleHits.
        try {
            val pop = MusicApiService.fetchTrendingHits("pop")
            val latin = MusicApiService.fetchTrendingHits("latin")
            val rock = MusicApiService.fetchTrendingHits("rock")
            // Unseeded, so the order changes on every call, and when a track appears under two
            // genres, which copy is kept depends on this shuffle.
            val compiled = (pop + latin + rock).shuffled()

            for (t in compiled) {
                val sig = signatureOf(t)
                if (sig.isNotEmpty() && !addedSigs.contains(sig) && !librarySignatures.contains(sig)) {
                    addedSigs.add(sig)
                    freshList.add(t)
                    // Caps the discovery list at 30 tracks.
                    if (freshList.size >= 30) break
                }
            }
        } catch (e: Exception) {
            // The fallback applies only the library check: SampleHits are added in their own
            // order, with no cap and no duplicate or empty-signature filter.
            SampleHits.forEach { t ->
                val sig = signatureOf(t)
                if (!librarySignatures.contains(sig)) {
                    freshList.add(t)
                }
            }
        }

        freshList
    }
}
