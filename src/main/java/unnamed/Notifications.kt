/*
 * Gathers what a service needs for its foreground notification: one channel id shared by the
 * channel, the channel lookup and the builder, creation of a low-importance channel, builder
 * setters grouped by the API level that added them, and the foreground start with notification id
 * 1 and the location type. The per-level objects only apply fixed values, so the calling code
 * decides which levels to use.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo

class NotificationManagerWrapper(context: Context) {
    /**
     * Throws at construction if the system returns no notification service.
     */
    val manager: NotificationManager = context.getSystemService(NotificationManager::class.java)!!
}

object NotificationChannels {
    /** Returns the id of the monitor's channel. */
    fun prepareChannel(): String = "network_service"

    /**
     * IMPORTANCE_LOW shows the notification without sound.
     */
    fun newChannel(name: String) = NotificationChannel(prepareChannel(), name, NotificationManager.IMPORTANCE_LOW)
}

object NotificationApi24 {
    fun setRemoteInputHistory(builder: Notification.Builder) {
        builder.setRemoteInputHistory(null as Array<CharSequence>?)
    }
}

object NotificationApi26 {
    fun getChannel(manager: NotificationManager): NotificationChannel? =
        manager.getNotificationChannel(NotificationChannels.prepareChannel())

    fun createChannel(manager: NotificationManager, channel: NotificationChannel) = manager.createNotificationChannel(channel)

    fun newBuilder(context: Context) = Notification.Builder(context, NotificationChannels.prepareChannel())

    fun setBadgeIconType(builder: Notification.Builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
    }

    fun setSettingsText(builder: Notification.Builder) {
        builder.setSettingsText(null)
    }

    fun setShortcutId(builder: Notification.Builder) {
        builder.setShortcutId(null)
    }

    fun setTimeoutAfter(builder: Notification.Builder) {
        // Zero leaves the notification without a timeout.
        builder.setTimeoutAfter(0)
    }

    fun setGroupAlertBehavior(builder: Notification.Builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL)
    }
}

object NotificationApi29 {
    fun setAllowSystemGeneratedContextualActions(builder: Notification.Builder) {
        builder.setAllowSystemGeneratedContextualActions(true)
    }

    fun setBubbleMetadata(builder: Notification.Builder) {
        builder.setBubbleMetadata(null)
    }
}

object NotificationApi31 {
    fun setForegroundServiceBehavior(builder: Notification.Builder) {
        // DEFAULT lets the system delay showing the notification for a short time after the
        // foreground start.
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_DEFAULT)
    }
}

object NotificationApi36 {
    /** API 36's builder options are not in the SDK 35 classes that this builds against. */
    fun applyApi36Options(builder: Notification.Builder) {}
}

object Assertions {
    /**
     * Returns Nothing, so it can stand where any value is expected.
     */
    fun fail(): Nothing = throw AssertionError()
}

object ForegroundServices {
    /**
     * The location type must be declared for the service, or the call throws; a null notification
     * throws before the call.
     */
    fun startForeground(service: Service, notification: Notification?) =
        service.startForeground(1, notification!!, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
}
