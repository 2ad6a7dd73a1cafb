package com.gallavia.nativeapp

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.gallavia.nativeapp.service.PrismPlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part under Robolectric: Android binds the app's MediaSessionService when PlayerController connects;
 * here the service is created and its binder handed to the bind of the session intent.
 */
fun bindPlaybackService(app: Application): ServiceController<PrismPlaybackService> {
    val service = Robolectric.buildService(PrismPlaybackService::class.java).create()
    val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PrismPlaybackService::class.java.name)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, ComponentName(app, PrismPlaybackService::class.java), service.get().onBind(intent)
    )
    return service
}
