/*
 * Hands each widget list request to a new ElFactory built from the application context and the
 * request intent.
 */
package com.dorrevex.electrowidget

import android.content.Intent
import android.widget.RemoteViewsService

class ElService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return ElFactory(applicationContext, intent)
    }
}
