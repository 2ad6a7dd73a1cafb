package com.gallavia.nativeapp.data.settings

import android.content.Context
import androidx.compose.runtime.compositionLocalOf
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppLocaleManager {
    private const val PREFS_NAME = "prism_settings"
    private const val KEY_LANG = "app_language"

    /**
     * Spanish is the default until init runs.
     */
    private val _currentLanguage = MutableStateFlow(AppLanguage.SPANISH)
    val currentLanguage: StateFlow<AppLanguage> = _currentLanguage.asStateFlow()

    private val _strings = MutableStateFlow(spanishStrings)
    val strings: StateFlow<AppStrings> = _strings.asStateFlow()

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedCode = prefs.getString(KEY_LANG, null)
        
        val lang = if (savedCode != null) {
            // Any stored code other than "en" falls back to Spanish.
            if (savedCode == "en") AppLanguage.ENGLISH else AppLanguage.SPANISH
        } else {
            // Detect device language
            val deviceLang = Locale.getDefault().language.lowercase()
            if (deviceLang.startsWith("es")) AppLanguage.SPANISH else AppLanguage.ENGLISH
        }
        // Not persisted, so a language detected from the device is re-detected on every launch
        // until setLanguage stores an explicit choice.
        applyLanguage(context, lang, saveToPrefs = false)
    }

    fun setLanguage(context: Context, language: AppLanguage) {
        applyLanguage(context, language, saveToPrefs = true)
    }

    private fun applyLanguage(context: Context, language: AppLanguage, saveToPrefs: Boolean) {
        _currentLanguage.value = language
        // The catalog is switched together with the language so that collectors of either flow
        // stay consistent.
        _strings.value = if (language == AppLanguage.ENGLISH) englishStrings else spanishStrings
        
        if (saveToPrefs) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_LANG, language.code).apply()
        }
    }

    fun isSpanish() = _currentLanguage.value == AppLanguage.SPANISH
}

/**
 * Spanish string catalog.
 */
val spanishStrings = AppStrings(
    navHome = "Inicio",
    navExplore = "Explorar",
    navLibrary = "Biblioteca",
    navSettings = "Ajustes",

    homeTab = "Inicio",
    dailyMixTitle = "Tu Mix Diario",
    dailyMixSubtitle = "Basado en tus reproducciones y artistas favoritos",
    recommendedArtists = "Artistas recomendados",
    curatedPlaylistsTab = "Playlists que amarás",
    curatedPlaylistsSubtitle = "Hechas a mano por nuestros expertos en música",
    newReleasesForYou = "Nuevos lanzamientos para ti",
    recommendedPlaylists = "Playlist recomendada",

    exploreTab = "Explorar",
    exploreStaticPlaceholder = "Buscar artistas, álbumes o canciones...",
    exploreDiscoveryTitle = "Descubre algo nuevo",
    exploreDiscoverySubtitle = "50 novedades recomendadas para ti",
    exploreAlbumsTitle = "Álbumes de la semana",
    exploreAlbumsSubtitle = "Recomendados por nuestros expertos",
    exploreChartsTitle = "Top Hits & Tendencias",
    exploreChartsSubtitle = "Lo más escuchado hoy en el mundo",

    searchResultsTitle = "Resultados de búsqueda",
    searchNoResults = "No se encontraron resultados para",

    libraryTitle = "Tu Biblioteca",
    librarySongs = "Canciones",
    libraryFavorites = "Me Gusta",
    libraryPlaylists = "Playlists",
    libraryAutoDownloadFav = "Descarga automática de Me Gusta",
    libraryAutoDownloadFavOn = "Descarga automática de Me Gusta activada",
    libraryAutoDownloadFavOff = "Descarga automática desactivada",

    createPlaylistAction = "Crear nueva playlist",
    createPlaylistHeadline = "Crear Playlist",
    createPlaylistPlaceholder = "Nombre de la playlist",
    createPlaylistDescriptionPlaceholder = "Descripción (opcional)",
    createPlaylistCancel = "Cancelar",
    createPlaylistSubmit = "Crear",

    songsCountSuffix = "canciones",
    songsCountZero = "Aún no tienes canciones en esta sección",
    playAll = "Reproducir todo",
    pause = "Pausar",
    shuffleActive = "Modo aleatorio activado",
    shuffleInactive = "Modo aleatorio desactivado",
    saveToLibrarySaved = "Guardar playlist",
    saveToLibraryVerb = "Playlist guardada en tus Playlists",
    saveToLibraryActive = "Ya está guardado en tus Playlists",
    offlineDownloadOn = "Descarga automática activada",
    offlineDownloadOff = "Descarga automática desactivada",
    addToPlaylistAction = "Añadir canciones a la playlist",
    songsSearchPlaceholder = "Buscar en esta lista...",
    songsEmpty = "No se encontraron canciones",

    reviewSongsTitle = "Canciones para",
    reviewSongsSubtitle = "Artistas, canciones, playlists...",
    songsSuggestedHeading = "CANCIONES SUGERIDAS",
    songsMyLibraryHeading = "MI BIBLIOTECA",
    songAddedToPlaylist = "Canción añadida a la playlist",

    playlistRename = "Cambiar nombre",
    playlistRenameTitle = "Renombrar Playlist",
    playlistRenameNewName = "Nuevo nombre",
    playlistRenameSave = "Guardar",
    playlistOfflineEnable = "Activar auto-descarga",
    playlistOfflineDisable = "Desactivar auto-descarga",
    playlistDelete = "Eliminar playlist",
    deleteConfirm = "¿Estás seguro de que deseas eliminar esta playlist?",
    playlistDeleted = "Playlist eliminada",
    playlistRenamed = "Nombre actualizado",

    trackActionFavAdd = "Guardar en Me Gusta",
    trackActionFavRemove = "Eliminar de Me Gusta",
    savedToFavorites = "Guardada en Me Gusta",
    removedFromFavorites = "Eliminada de Me Gusta",
    trackActionAddToPlaylist = "Añadir a Playlist...",
    trackActionRemoveFromPlaylist = "Eliminar de esta playlist",
    trackActionRemoveFromLibrary = "Eliminar de la biblioteca",
    trackActionDownloadSong = "Descargar canción",
    trackActionDownloadCancel = "Cancelar descarga en curso",
    trackActionDownloadDelete = "Eliminar descarga del dispositivo",

    settingsTitle = "Ajustes",
    settingsStorage = "Almacenamiento y Caché",
    settingsOfflineSize = "Canciones descargadas offline",
    settingsCacheSize = "Carátulas temporales y búfer",
    settingsClearOffline = "Liberar descargas",
    settingsClearCache = "Limpiar caché",
    settingsOfflineCleared = "Descargas offline liberadas",
    settingsCacheCleared = "Caché de carátulas limpiada",

    settingsAudio = "Calidad de Audio",
    settingsAudioBitrate = "Tasa de bits para descarga nativa",
    settingsLanguage = "Idioma de la aplicación",
    settingsLanguageSubtitle = "Selecciona el idioma de la interfaz",

    settingsUpdates = "Actualizaciones OTA (Cloudflare R2)",
    settingsUpdateCheck = "Buscar actualizaciones",
    settingsUpdateChecking = "Buscando actualizaciones...",
    settingsUpdateNoNew = "Ya tienes la versión más reciente instalada",
    settingsUpdateAvailable = "¡Nueva versión disponible!",

    settingsCommunity = "Comunidad & Donaciones",
    settingsBmc = "Apoya el desarrollo de Prism Media",
    settingsBmcLabel = "Invitar un café (Buy Me a Coffee)",
    settingsLegal = "Legal y Términos",
    settingsTerms = "Términos y Condiciones de Uso",
    settingsPrivacy = "Política de Privacidad",
    settingsVersion = "Versión del Aplicativo",

    playerNowPlaying = "Reproduciendo ahora",
    playerUpNext = "A continuación",
    playerQueueTitle = "Cola de reproducción",
    playerSleepTitle = "Temporizador de apagado",
    playerSleepMinutes = "minutos",

    updateDialogTitle = "Actualización disponible",
    updateDialogDownloadAction = "Actualizar ahora",
    updateDialogLaterAction = "Más tarde",
    updateDialogDownloading = "Descargando actualización...",

    qualityHigh = "Alta",
    qualityMedium = "Normal",
    qualityLow = "Ahorro",
    qualityHighDesc = "Elige la fidelidad del contenedor de música en tu dispositivo.",

    searchPlaylistsHeading = "Canciones favoritas",
    addSongsAction = "Agregar canciones",
    autoPlaylistHeading = "Sugerencias para tu playlist",
    autoPlaylistSubtitle = "Basadas en el título y tus preferencias musicales",
    autoPlaylistRegenerate = "Nuevas sugerencias",
    libraryShareFav = "Compartir lista de Me Gusta",
    libraryShareFavDesc = "Éxitos y canciones recomendadas",

    settingsCommunityCh = "Comunidad y Canales Oficiales",
    settingsChannelX = "Cuenta oficial en X",
    settingsChannelTg = "Canal oficial de Telegram",
    settingsChannelMail = "Correo oficial de soporte",
    settingsChannelWeb = "Sitio web oficial",
    scannerTermsHeading = "Términos y Condiciones",
    scannerPrivacyHeading = "Política de Privacidad",
    dialogUnderstood = "Entendido",
    onboardingSub = "Software gratuito e independiente.",

    localQueryHint = "Buscar en esta lista...",
    queueSearchHint = "Buscar en tus canciones...",
    queueMoveUpAction = "Mover arriba",
    queueMoveDownAction = "Mover abajo",
    queueReorderTitle = "Reordenar canciones",

    autoPlaylistPlaceholder = "Nombre de la playlist",
    autoPlaylistGeneratedBadge = "Descarga automática activada",
    autoPlaylistTracksSection = "Canciones de tu mix",
    autoPlaylistOrganizeAction = "Playlist personal",
    autoPlaylistExploreMoreTitle = "Ver más",
    autoPlaylistExploreMoreDesc = "Playlists recomendadas",
    autoPlaylistSavedVerb = "Playlist guardada y descarga iniciada",

    lyricsTitle = "Letras",
    lyricsSyncedBadge = "Letras sincronizadas",
    lyricsSubtitle = "Letra de la canción",
    lyricsSearching = "Buscando letra...",
    lyricsUnavailable = "No se encontró la letra de esta canción",
    lyricsInstrumental = "Esta pista es instrumental",
    lyricsTapHint = "Toca una frase para saltar a ese momento",
    lyricsViewArtwork = "Ver carátula",

    resultsPopularHeading = "Populares:",
    resultsSongsHeading = "Canciones",
    resultsAlbumsHeading = "Álbumes",

    actionSeeAll = "Ver todo",
    actionCollapse = "Ver menos",
    playerRepeatAll = "Repetir lista completa",
    playerRepeatOne = "Repetir canción actual",
    playerRepeatOff = "Repetición desactivada",
    playerOutputRoute = "Salida de audio predeterminada activa",
    playerSleepOff = "Temporizador desactivado",

    libraryRemovedSuccess = "Eliminada de tu biblioteca",
    libraryAddedSuccess = "Añadida a tu biblioteca",

    downloadCancelled = "Descarga cancelada",
    downloadBrowserInitiated = "Descargando desde el navegador...",
    downloadFailedOta = "Error al descargar actualización",
    downloadOpenInBrowserFailed = "No se pudo abrir el navegador",
    downloadCreateSuccess = "Playlist creada y canción añadida",
    downloadAddSuccess = "Añadida a la playlist",
    downloadErrorDefault = "Error al descargar",

    authAccountTitle = "Cuenta Prism",
    authSignInTab = "Iniciar Sesión",
    authSignUpTab = "Crear Cuenta",
    authSignOutTab = "Cerrar Sesión",
    authEmailHint = "Correo electrónico",
    authPasswordHint = "Contraseña",
    authNameHint = "Nombre o Apodo",
    authGoogleAction = "Continuar con Google",
    authOrEmail = "o con correo electrónico",
    authForgotPassAction = "¿Olvidaste tu contraseña?",
    authResetTitle = "Recuperar Contraseña",
    authResetSubtitle = "Ingresa tu correo para recibir las instrucciones",
    authSendResetAction = "Enviar correo de recuperación",
    authResetTokenHint = "Código de 6 dígitos",
    authNewPassHint = "Nueva contraseña",
    authFinishResetAction = "Restablecer y acceder",
    authGuestAction = "Continuar como invitado",
    authSwitchToSignup = "¿No tienes cuenta? Regístrate gratis",
    authSwitchToLogin = "¿Ya tienes cuenta? Inicia sesión",

    cloudBackupCardTitle = "Respaldo en la Nube",
    cloudBackupCardSub = "Respalda tu biblioteca en la nube",
    cloudBackupCardDesc = "Guarda tus playlists y recupéralas en cualquier dispositivo",
    cloudBackupSyncAction = "Sincronizar ahora",
    cloudBackupSyncing = "Sincronizando...",
    cloudBackupSynced = "Sincronizado hace un momento",
    cloudBackupNotSynced = "No sincronizado",
    cloudBackupSuccessMsg = "Sincronización completada con éxito",

    authOfflineFallbackTitle = "Modo offline / Invitado",
    authOfflineFallbackDesc = "¿Deseas cerrar sesión? Toda tu música descargada y playlists locales se conservarán intactas en tu dispositivo.",

    settingsAccountConcept = "Administración de cuenta",
    settingsPreferences = "Preferencias",
    settingsOfflineMode = "Modo sin conexión",
    settingsOfflineModeDesc = "Ahorra tus datos sólo escuchando tus playlists, álbumes y canciones descargados.",
    settingsAudioHeading = "Audio",
    settingsDataHeading = "Datos y almacenamiento"
)

/**
 * English string catalog.
 */
val englishStrings = AppStrings(
    navHome = "Home",
    navExplore = "Explore",
    navLibrary = "Library",
    navSettings = "Settings",

    homeTab = "Home",
    dailyMixTitle = "Your Daily Mix",
    dailyMixSubtitle = "Based on your plays and favorite artists",
    recommendedArtists = "Recommended artists",
    curatedPlaylistsTab = "Playlists you'll love",
    curatedPlaylistsSubtitle = "Handcrafted by our music experts",
    newReleasesForYou = "New releases for you",
    recommendedPlaylists = "Recommended playlist",

    exploreTab = "Explore",
    exploreStaticPlaceholder = "Search artists, albums or songs...",
    exploreDiscoveryTitle = "Discover something new",
    exploreDiscoverySubtitle = "50 new recommendations for you",
    exploreAlbumsTitle = "Albums of the week",
    exploreAlbumsSubtitle = "Recommended by our experts",
    exploreChartsTitle = "Top Hits & Trends",
    exploreChartsSubtitle = "Most streamed in the world today",

    searchResultsTitle = "Search results",
    searchNoResults = "No results found for",

    libraryTitle = "Your Library",
    librarySongs = "Songs",
    libraryFavorites = "Favorites",
    libraryPlaylists = "Playlists",
    libraryAutoDownloadFav = "Auto-download Favorites",
    libraryAutoDownloadFavOn = "Auto-download favorites turned on",
    libraryAutoDownloadFavOff = "Auto-download turned off",

    createPlaylistAction = "Create new playlist",
    createPlaylistHeadline = "Create Playlist",
    createPlaylistPlaceholder = "Playlist name",
    createPlaylistDescriptionPlaceholder = "Description (optional)",
    createPlaylistCancel = "Cancel",
    createPlaylistSubmit = "Create",

    songsCountSuffix = "songs",
    songsCountZero = "No songs in this section yet",
    playAll = "Play all",
    pause = "Pause",
    shuffleActive = "Shuffle mode turned on",
    shuffleInactive = "Shuffle mode turned off",
    saveToLibrarySaved = "Save playlist",
    saveToLibraryVerb = "Playlist saved to Your Playlists",
    saveToLibraryActive = "Already saved to your Playlists",
    offlineDownloadOn = "Auto-download turned on",
    offlineDownloadOff = "Auto-download turned off",
    addToPlaylistAction = "Add songs to playlist",
    songsSearchPlaceholder = "Search in this list...",
    songsEmpty = "No songs found",

    reviewSongsTitle = "Songs for",
    reviewSongsSubtitle = "Artists, songs, playlists...",
    songsSuggestedHeading = "SUGGESTED SONGS",
    songsMyLibraryHeading = "MY LIBRARY",
    songAddedToPlaylist = "Song added to playlist",

    playlistRename = "Rename",
    playlistRenameTitle = "Rename Playlist",
    playlistRenameNewName = "New name",
    playlistRenameSave = "Save",
    playlistOfflineEnable = "Enable auto-download",
    playlistOfflineDisable = "Disable auto-download",
    playlistDelete = "Delete playlist",
    deleteConfirm = "Are you sure you want to delete this playlist?",
    playlistDeleted = "Playlist deleted",
    playlistRenamed = "Name updated",

    trackActionFavAdd = "Add to Favorites",
    trackActionFavRemove = "Remove from Favorites",
    savedToFavorites = "Saved to Favorites",
    removedFromFavorites = "Removed from Favorites",
    trackActionAddToPlaylist = "Add to Playlist...",
    trackActionRemoveFromPlaylist = "Remove from this playlist",
    trackActionRemoveFromLibrary = "Remove from library",
    trackActionDownloadSong = "Download song",
    trackActionDownloadCancel = "Cancel ongoing download",
    trackActionDownloadDelete = "Delete download from device",

    settingsTitle = "Settings",
    settingsStorage = "Storage & Cache",
    settingsOfflineSize = "Offline downloaded songs",
    settingsCacheSize = "Temporary covers & playback buffer",
    settingsClearOffline = "Clear downloads",
    settingsClearCache = "Clear cache",
    settingsOfflineCleared = "Offline downloads cleared",
    settingsCacheCleared = "Artwork cache cleared",

    settingsAudio = "Audio Quality",
    settingsAudioBitrate = "Bitrate for native downloads",
    settingsLanguage = "App Language",
    settingsLanguageSubtitle = "Select the interface language",

    settingsUpdates = "OTA Updates (Cloudflare R2)",
    settingsUpdateCheck = "Check for updates",
    settingsUpdateChecking = "Checking for updates...",
    settingsUpdateNoNew = "You are on the latest version",
    settingsUpdateAvailable = "New version available!",

    settingsCommunity = "Community & Donations",
    settingsBmc = "Support Prism Media development",
    settingsBmcLabel = "Buy Me a Coffee",
    settingsLegal = "Legal & Policies",
    settingsTerms = "Terms and Conditions of Use",
    settingsPrivacy = "Privacy Policy",
    settingsVersion = "App Version",

    playerNowPlaying = "Now Playing",
    playerUpNext = "Up Next",
    playerQueueTitle = "Play Queue",
    playerSleepTitle = "Sleep Timer",
    playerSleepMinutes = "minutes",

    updateDialogTitle = "Update available",
    updateDialogDownloadAction = "Update now",
    updateDialogLaterAction = "Later",
    updateDialogDownloading = "Downloading update...",

    qualityHigh = "High",
    qualityMedium = "Normal",
    qualityLow = "Data Saver",
    qualityHighDesc = "Choose the audio fidelity for offline files on your device.",

    searchPlaylistsHeading = "Favorite songs",
    addSongsAction = "Add songs",
    autoPlaylistHeading = "Suggestions for your playlist",
    autoPlaylistSubtitle = "Based on title and your music preferences",
    autoPlaylistRegenerate = "Refresh suggestions",
    libraryShareFav = "Share favorites list",
    libraryShareFavDesc = "Top hits and recommended tracks",

    settingsCommunityCh = "Community & Official Channels",
    settingsChannelX = "Official X Account",
    settingsChannelTg = "Official Telegram Channel",
    settingsChannelMail = "Official Support Email",
    settingsChannelWeb = "Official Website",
    scannerTermsHeading = "Terms and Conditions",
    scannerPrivacyHeading = "Privacy Policy",
    dialogUnderstood = "Got it",
    onboardingSub = "Free and independent software.",

    localQueryHint = "Search in this playlist...",
    queueSearchHint = "Search in your songs...",
    queueMoveUpAction = "Move up",
    queueMoveDownAction = "Move down",
    queueReorderTitle = "Reorder songs",

    autoPlaylistPlaceholder = "Playlist name",
    autoPlaylistGeneratedBadge = "Auto-download active",
    autoPlaylistTracksSection = "Songs from your mix",
    autoPlaylistOrganizeAction = "Personal playlist",
    autoPlaylistExploreMoreTitle = "See more",
    autoPlaylistExploreMoreDesc = "Featured playlists",
    autoPlaylistSavedVerb = "Playlist saved and download started",

    lyricsTitle = "Lyrics",
    lyricsSyncedBadge = "Synced lyrics",
    lyricsSubtitle = "Song lyrics",
    lyricsSearching = "Searching lyrics...",
    lyricsUnavailable = "Lyrics not found for this track",
    lyricsInstrumental = "This track is instrumental",
    lyricsTapHint = "Tap a line to jump in the song",
    lyricsViewArtwork = "Show cover",

    resultsPopularHeading = "Popular:",
    resultsSongsHeading = "Songs",
    resultsAlbumsHeading = "Albums",

    actionSeeAll = "See all",
    actionCollapse = "See less",
    playerRepeatAll = "Repeat entire playlist",
    playerRepeatOne = "Repeat current track",
    playerRepeatOff = "Repeat turned off",
    playerOutputRoute = "Default audio output active",
    playerSleepOff = "Sleep timer turned off",

    libraryRemovedSuccess = "Removed from your library",
    libraryAddedSuccess = "Added to your library",

    downloadCancelled = "Download cancelled",
    downloadBrowserInitiated = "Downloading via browser...",
    downloadFailedOta = "Error downloading update",
    downloadOpenInBrowserFailed = "Could not open web browser",
    downloadCreateSuccess = "Playlist created and song added",
    downloadAddSuccess = "Added to playlist",
    downloadErrorDefault = "Download failed",

    authAccountTitle = "Prism Account",
    authSignInTab = "Sign In",
    authSignUpTab = "Create Account",
    authSignOutTab = "Sign Out",
    authEmailHint = "Email address",
    authPasswordHint = "Password",
    authNameHint = "Name or Nickname",
    authGoogleAction = "Continue with Google",
    authOrEmail = "or with email",
    authForgotPassAction = "Forgot your password?",
    authResetTitle = "Reset Password",
    authResetSubtitle = "Enter your email to receive recovery instructions",
    authSendResetAction = "Send recovery email",
    authResetTokenHint = "6-digit verification code",
    authNewPassHint = "New password",
    authFinishResetAction = "Reset and sign in",
    authGuestAction = "Continue as guest",
    authSwitchToSignup = "Don't have an account? Sign up free",
    authSwitchToLogin = "Already have an account? Sign in",

    cloudBackupCardTitle = "Cloud Backup & Sync",
    cloudBackupCardSub = "Backup your library to the cloud",
    cloudBackupCardDesc = "Keep your playlists and recover them on any device",
    cloudBackupSyncAction = "Sync now",
    cloudBackupSyncing = "Syncing...",
    cloudBackupSynced = "Synced just now",
    cloudBackupNotSynced = "Not synced",
    cloudBackupSuccessMsg = "Sync completed successfully",

    authOfflineFallbackTitle = "Offline / Guest mode",
    authOfflineFallbackDesc = "Do you want to sign out? All your downloaded music and local playlists will remain intact on your device.",

    settingsAccountConcept = "Account management",
    settingsPreferences = "Preferences",
    settingsOfflineMode = "Offline mode",
    settingsOfflineModeDesc = "Save data by only listening to downloaded playlists, albums and tracks.",
    settingsAudioHeading = "Audio",
    settingsDataHeading = "Data & storage"
)

/**
 * Provides the localized String catalog down the composition tree.
 * Defaults to Spanish when nothing is provided.
 */
val LocalAppStrings = compositionLocalOf { spanishStrings }
