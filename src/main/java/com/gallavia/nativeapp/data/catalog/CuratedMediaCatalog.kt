/*
 * Serves fixed, hard-coded lists of featured albums, curated playlists and discover playlists to
 * the navigation layer, either whole or as a daily-rotated window. The two rotation methods read
 * the day of the year from the device's default calendar, turn it into a start offset into their
 * list, wrap the list around that offset and take the first entries. The result stays the same all
 * day and changes when the local date changes. No state is kept between calls, and the backing
 * lists are built once, when the object initialises, before any method can be called.
 */
package com.gallavia.nativeapp.data.catalog

import com.gallavia.nativeapp.ui.navigation.CuratedPlaylist
import com.gallavia.nativeapp.ui.navigation.FeaturedAlbum
import java.util.Calendar

object CuratedMediaCatalog {
    /**
     * Returns the backing list itself rather than a copy, so every call yields the same read-only
     * instance.
     */
    fun getAllFeaturedAlbums(): List<FeaturedAlbum> = AllFeaturedAlbums

    fun getAllCuratedPlaylists(): List<CuratedPlaylist> = AllCuratedPlaylists

    /**
     * With 16 albums and a step of 2 per day, the offset takes only even values 0 to 14, so the
     * selection repeats every 8 days. For example, day 10 gives 20 % 16 = 4, and the default count
     * of 4 returns the albums at indices 4 to 7.
     */
    fun getDailyRotatedAlbums(count: Int = 4): List<FeaturedAlbum> {
        // Using DAY_OF_YEAR to rotate daily
        val calendar = Calendar.getInstance()
        // DAY_OF_YEAR runs from 1 to 365 or 366 in the device's time zone. Between day 365 (offset
        // 730 % 16 = 10) and the next day 1 (offset 2), the window therefore jumps instead of
        // advancing by 2.
        val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
        // Rotate by 2 items per day
        val offset = (dayOfYear * 2) % AllFeaturedAlbums.size
        // Dropping the first offset items and appending them at the end turns the list into a ring
        // starting at the offset. Every album stays present exactly once, so later take calls
        // never run past the end while count is no larger than the list.
        val rotated = AllFeaturedAlbums.drop(offset) + AllFeaturedAlbums.take(offset)
        // A count larger than the list returns all 16 in rotated order, and a negative count makes
        // take throw IllegalArgumentException.
        return rotated.take(count)
    }

    /**
     * There are 12 playlists and the step is 3, so the offset is always 0, 3, 6 or 9, and the
     * cycle repeats every 4 days. Because the step equals the default count, consecutive days show
     * non-overlapping groups of three.
     */
    fun getDailyRotatedPlaylists(count: Int = 3): List<CuratedPlaylist> {
        val calendar = Calendar.getInstance()
        val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
        // For example, day 5 gives 15 % 12 = 3, so the result is Acoustic Morning, Night Drive and
        // Workout Beats.
        val offset = (dayOfYear * 3) % AllCuratedPlaylists.size
        // This uses the same wrap-around as the album rotation: every playlist appears once,
        // beginning at the offset.
        val rotated = AllCuratedPlaylists.drop(offset) + AllCuratedPlaylists.take(offset)
        return rotated.take(count)
    }

    /**
     * Unlike the other two lists, this one is never rotated, so callers get all six entries in
     * declaration order.
     */
    fun getDiscoverPlaylists(): List<CuratedPlaylist> = DiscoverPlaylists

    /**
     * The order of entries matters, because the daily rotation indexes into this list by position.
     * Inserting or removing an album shifts every day's selection and changes the modulus used for
     * the offset.
     */
    private val AllFeaturedAlbums = listOf(
        FeaturedAlbum("Stories", "Avicii", "https://is1-ssl.mzstatic.com/image/thumb/Music128/v4/c0/86/e3/c086e3f3-ecdb-446a-7d43-bb14966607e0/15UMGIM47879.rgb.jpg/600x600bb.jpg"),
        FeaturedAlbum("MOR, No Le Temas a la Oscuridad", "Feid", "https://is1-ssl.mzstatic.com/image/thumb/Music112/v4/46/b1/35/46b135cc-592e-8b51-1e91-ac955d4200a0/196925396240.jpg/600x600bb.jpg"),
        FeaturedAlbum("nadie sabe lo que va a pasar mañana", "Bad Bunny", "https://is1-ssl.mzstatic.com/image/thumb/Music112/v4/3e/04/eb/3e04ebf6-370f-f59d-ec84-2c2643db92f1/196626945068.jpg/600x600bb.jpg"),
        FeaturedAlbum("Starboy", "The Weeknd", "https://is1-ssl.mzstatic.com/image/thumb/Music115/v4/b5/92/bb/b592bb72-52e3-e756-9b26-9f56d08f47ab/16UMGIM67864.rgb.jpg/600x600bb.jpg"),
        FeaturedAlbum("HIT ME HARD AND SOFT", "Billie Eilish", "https://is1-ssl.mzstatic.com/image/thumb/Music211/v4/92/9f/69/929f69f1-9977-3a44-d674-11f70c852d1b/24UMGIM36186.rgb.jpg/600x600bb.jpg"),
        FeaturedAlbum("THE TORTURED POETS DEPARTMENT", "Taylor Swift", "https://is1-ssl.mzstatic.com/image/thumb/Music221/v4/6b/7d/61/6b7d61e4-e6f1-83bc-d645-463aa06b33c4/24UMGIM29563.rgb.jpg/600x600bb.jpg"),
        FeaturedAlbum("UTOPIA", "Travis Scott", "https://is1-ssl.mzstatic.com/image/thumb/Music126/v4/09/7d/b0/097db06f-8403-3cf7-7510-139e570ca66b/196871341882.jpg/600x600bb.jpg"),
        FeaturedAlbum("Future Nostalgia", "Dua Lipa", "https://is1-ssl.mzstatic.com/image/thumb/Music116/v4/6c/11/d6/6c11d681-aa3a-d59e-4c2e-f77e181026ab/190295092665.jpg/600x600bb.jpg"),
        FeaturedAlbum("Viva La Vida", "Coldplay", "https://is1-ssl.mzstatic.com/image/thumb/Music115/v4/52/aa/85/52aa851f-15b7-6322-f91f-df84b15b7b19/190295978044.jpg/600x600bb.jpg"),
        FeaturedAlbum("After Hours", "The Weeknd", "https://is1-ssl.mzstatic.com/image/thumb/Music125/v4/6f/bc/e6/6fbce6c4-c38c-72d8-4fd0-66cfff32f679/20UMGIM12176.rgb.jpg/600x600bb.jpg"),
        FeaturedAlbum("Un Verano Sin Ti", "Bad Bunny", "https://is1-ssl.mzstatic.com/image/thumb/Music112/v4/3e/04/eb/3e04ebf6-370f-f59d-ec84-2c2643db92f1/196626945068.jpg/600x600bb.jpg"),
        FeaturedAlbum("1989 (Taylor's Version)", "Taylor Swift", "https://is1-ssl.mzstatic.com/image/thumb/Music211/v4/11/a6/80/11a680e6-2e48-08fa-5e87-3f18e838d31f/23UM1IM11868.rgb.jpg/600x600bb.jpg"),
        FeaturedAlbum("Chromakopia", "Tyler, The Creator", "https://is1-ssl.mzstatic.com/image/thumb/Music221/v4/b6/ef/ee/b6efeefa-fc99-37d1-ad21-0d769b2a4958/196872796971.jpg/600x600bb.jpg"),
        FeaturedAlbum("Short n' Sweet", "Sabrina Carpenter", "https://is1-ssl.mzstatic.com/image/thumb/Music221/v4/f6/15/d0/f615d0ab-e0c4-575d-907e-1cc084642357/24UMGIM61704.rgb.jpg/600x600bb.jpg"),
        FeaturedAlbum("GUTS", "Olivia Rodrigo", "https://is1-ssl.mzstatic.com/image/thumb/Music126/v4/9b/d8/9c/9bd89c9e-b44d-ad25-1516-b9b30f64fd2a/23UMGIM71510.rgb.jpg/600x600bb.jpg"),
        FeaturedAlbum("SOS", "SZA", "https://is1-ssl.mzstatic.com/image/thumb/Music122/v4/62/93/13/6293132e-20ff-67ab-3d1f-96bb6797a6ba/196589564955.jpg/600x600bb.jpg")
    )

    /**
     * The fourth argument is not always the same as the first; for example, Indie Radar is paired
     * with Indie Hits. Changing the list length changes the playlist rotation cycle, which is
     * currently 12 / 3 = 4 days.
     */
    private val AllCuratedPlaylists = listOf(
        CuratedPlaylist("Calm Piano", "Melodías suaves para relajarse y concentrarse", "https://is1-ssl.mzstatic.com/image/thumb/Music115/v4/6c/cd/12/6ccd126e-3e2b-b75a-9a89-3efbc43fc335/S_A193339045948.jpg/600x600bb.jpg", "Calm Piano"),
        CuratedPlaylist("Relaxation", "Ambiente tranquilo y paz mental", "https://is1-ssl.mzstatic.com/image/thumb/Music115/v4/8f/c0/c9/8fc0c964-efcd-f8fe-d57b-b9fc9ef672be/ultimate_relaxing_piano_music_1400.jpg/600x600bb.jpg", "Relaxation"),
        CuratedPlaylist("Chill Lofi", "Ritmos lofi para estudiar o descansar", "https://is1-ssl.mzstatic.com/image/thumb/Music221/v4/d9/66/f2/d966f24c-15ab-62db-d5e9-487ae4d1e604/4550795622759_cover.jpg/600x600bb.jpg", "Chill Lofi"),
        CuratedPlaylist("Acoustic Morning", "Guitarras acústicas y mañanas soleadas", "https://is1-ssl.mzstatic.com/image/thumb/Music113/v4/f7/df/92/f7df9227-deee-8dc6-8038-07b76a0fb355/8134130862466.jpg/600x600bb.jpg", "Acoustic Morning"),
        CuratedPlaylist("Night Drive", "Canciones perfectas para conducir de noche", "https://is1-ssl.mzstatic.com/image/thumb/Music211/v4/c1/a2/d0/c1a2d016-3aa9-ce90-c13a-710a6effbb4d/4550795622896_cover.jpg/600x600bb.jpg", "Night Drive"),
        CuratedPlaylist("Workout Beats", "Energía pura para entrenar al máximo", "https://is1-ssl.mzstatic.com/image/thumb/Music118/v4/e4/ba/26/e4ba261e-b79c-d45b-e05e-7a2abd9452a6/8176930265504.jpg/600x600bb.jpg", "Workout Beats"),
        CuratedPlaylist("Deep Focus", "Sintetizadores y electrónica instrumental", "https://is1-ssl.mzstatic.com/image/thumb/Music221/v4/33/25/d0/3325d083-89b3-901d-0ceb-217e89228972/4550795622711_cover.jpg/600x600bb.jpg", "Deep Focus"),
        CuratedPlaylist("Party Mix", "Los mejores éxitos para prender la fiesta", "https://is1-ssl.mzstatic.com/image/thumb/Music115/v4/c9/6b/3f/c96b3ff3-9cf6-4ce6-05aa-9f11474bd569/886443938373.jpg/600x600bb.jpg", "Party Mix"),
        CuratedPlaylist("Indie Radar", "Sonidos frescos del panorama independiente", "https://is1-ssl.mzstatic.com/image/thumb/Music115/v4/ba/07/5b/ba075b3c-f0c4-b519-59f3-7ae74d43246b/dj.lajxsvkg.jpg/600x600bb.jpg", "Indie Hits"),
        CuratedPlaylist("Reggaeton Classics", "Los temas urbanos que hicieron historia", "https://is1-ssl.mzstatic.com/image/thumb/Music125/v4/b6/37/e8/b637e8d8-e1bf-9b73-3e18-5c381f9af67d/00602577300943.rgb.jpg/600x600bb.jpg", "Reggaeton Classics"),
        CuratedPlaylist("Pop Sensations", "Grandes éxitos pop mundiales", "https://is1-ssl.mzstatic.com/image/thumb/Music125/v4/cc/e7/d1/cce7d167-f80b-4600-1fb8-cb586cf9a861/mzi.siscajhr.jpg/600x600bb.jpg", "Pop Hits"),
        CuratedPlaylist("Late Night Melancholy", "Baladas y letras emotivas", "https://is1-ssl.mzstatic.com/image/thumb/Music115/v4/c8/d0/71/c8d071c5-9373-fe47-9e9c-711053d947cc/00044007711125.rgb.jpg/600x600bb.jpg", "Sad Songs")
    )

    /**
     * This list is separate from the rotated playlists and has no effect on their offsets, so
     * editing it changes only what getDiscoverPlaylists returns.
     */
    private val DiscoverPlaylists = listOf(
        CuratedPlaylist("Descubrimiento Semanal", "Novedades seleccionadas para ti", "https://is1-ssl.mzstatic.com/image/thumb/Music221/v4/72/e9/e1/72e9e1f7-9765-31f6-95fe-e8ae4566dde8/990591861879.png/600x600bb.jpg", "Discover Weekly"),
        CuratedPlaylist("Nuevos Lanzamientos", "Lo más fresco que acaba de salir", "https://is1-ssl.mzstatic.com/image/thumb/Features/69/bf/48/dj.cyebdcou.tif/600x600bb.jpg", "New Releases"),
        CuratedPlaylist("Radar Indie", "Música alternativa de todo el mundo", "https://is1-ssl.mzstatic.com/image/thumb/Music115/v4/ba/07/5b/ba075b3c-f0c4-b519-59f3-7ae74d43246b/dj.lajxsvkg.jpg/600x600bb.jpg", "Indie Radar"),
        CuratedPlaylist("Fresh Electronic", "House, Techno y Beats electrónicos", "https://is1-ssl.mzstatic.com/image/thumb/Music128/v4/c0/86/e3/c086e3f3-ecdb-446a-7d43-bb14966607e0/15UMGIM47879.rgb.jpg/600x600bb.jpg", "Electronic Hits"),
        CuratedPlaylist("Urban Fuego", "Trap latino y dembow caliente", "https://is1-ssl.mzstatic.com/image/thumb/Music125/v4/df/7c/1b/df7c1b32-0fca-94f0-866b-ba89e420ca04/697691884103.jpg/600x600bb.jpg", "Trap Latino"),
        CuratedPlaylist("Lo-Fi Beats", "Para estudiar, programar o descansar", "https://is1-ssl.mzstatic.com/image/thumb/Music221/v4/d9/66/f2/d966f24c-15ab-62db-d5e9-487ae4d1e604/4550795622759_cover.jpg/600x600bb.jpg", "Lofi Study")
    )
}
