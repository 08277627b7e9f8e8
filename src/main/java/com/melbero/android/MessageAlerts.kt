/*
 * Shows and maintains message notifications, all posted under ID 2 and told apart by tag. The tag
 * is "profile/id" for a single batch or "profile/history" for a profile's grouped summary. Grouped
 * notifications store their id range in extras, so read and reconcile can recount unread messages
 * from the inbox and then rebuild or cancel the summary. post is meant to run after messages are
 * saved, read after a message is opened, and reconcile to bring every active notification back in
 * line with the inbox.
 */
package com.melbero.android

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle

class MessageAlerts(private val app: MelbeRo) {
    companion object {
        private const val ID = 2
        private const val AFTER = "com.melbero.android.BATCH_AFTER"
        private const val THROUGH = "com.melbero.android.BATCH_THROUGH"
    }

    fun post(profile: String, after: Long, through: Long, grouped: Boolean) {
        if (!app.canNotify(MelbeRo.MESSAGE_CHANNEL)) return
        // Ungrouped notifications are tagged with the batch's through id, so each batch gets its
        // own notification. Grouped ones reuse one history tag per profile and replace the earlier
        // summary.
        app.inbox.unread(profile, after, through)?.let { show(profile, if (grouped) "$profile/history" else "$profile/$through", it, after, through, grouped, false) }
    }

    fun read(profile: String, id: Long) {
        app.notifications.cancel("$profile/$id", ID)
        // The single-message notification is cancelled first. The summary is rebuilt only if its
        // stored range covers this id; a missing AFTER extra reads as -1, which makes
        // refreshSummary cancel it.
        val active = app.notifications.activeNotifications.firstOrNull { it.id == ID && it.tag == "$profile/history" } ?: return
        val after = active.notification.extras.getLong(AFTER, -1)
        val through = active.notification.extras.getLong(THROUGH)
        if (id > after && id <= through) refreshSummary(profile, active.tag, after, through)
    }

    fun reconcile() {
        app.notifications.activeNotifications.forEach { active ->
            if (active.id != ID) return@forEach
            val tag = active.tag ?: return@forEach
            val profile = tag.substringBefore('/')
            // A tag without a slash gives an empty suffix, which fails toLongOrNull and is
            // skipped.
            val suffix = tag.substringAfter('/', "")
            if (suffix == "history") refreshSummary(profile, tag, active.notification.extras.getLong(AFTER, -1), active.notification.extras.getLong(THROUGH))
            else suffix.toLongOrNull()?.takeIf { it > 0 }?.let {
                // The range (id - 1, id] covers just that id, so the notification is cancelled
                // once that message is read or gone.
                if (app.inbox.unread(profile, it - 1, it) == null) app.notifications.cancel(tag, ID)
            }
        }
    }

    private fun refreshSummary(profile: String, tag: String, after: Long, through: Long) {
        // A negative after, meaning no stored range, or an empty range cancels the summary without
        // querying.
        val unread = if (after >= 0 && through > after) app.inbox.unread(profile, after, through) else null
        if (unread == null) app.notifications.cancel(tag, ID) else show(profile, tag, unread, after, through, true, true)
    }

    private fun show(profile: String, tag: String, unread: InboxStore.Unread, after: Long, through: Long, grouped: Boolean, update: Boolean) {
        val message = unread.latest
        val singular = unread.count == 1
        // One unread message shows its body, or its source when the body is blank, cut to 360
        // characters. Several show the latest title under a count heading.
        val content = if (singular) message.body.ifBlank { message.source }.take(360) else message.title
        app.notifications.notify(tag, ID, Notification.Builder(app, MelbeRo.MESSAGE_CHANNEL)
            .setSmallIcon(R.drawable.ic_inbox)
            .setContentTitle(if (singular) message.title else "${unread.count} 条新消息")
            .setContentText(content).setStyle(Notification.BigTextStyle().bigText(content))
            .setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(if (singular) app.openInbox(profile, message.id) else app.openInbox())
            .setAutoCancel(singular).setOnlyAlertOnce(update).setWhen(message.createdAt * 1000)
            .run { if (grouped) addExtras(Bundle().apply {
                putLong(AFTER, after)
                putLong(THROUGH, through)
            }) else this }
            .build())
    }
}

/**
 * The action embeds the profile and id because intents that differ only in extras match as one
 * PendingIntent. Without it, every notification sharing request code 0 would open the same
 * message.
 */
fun MelbeRo.openInbox(profile: String? = null, id: Long = 0L): PendingIntent = PendingIntent.getActivity(this, 0,
    Intent(this, MainActivity::class.java)
        .setAction(if (profile == null) "com.melbero.android.OPEN_INBOX" else "com.melbero.android.OPEN_INBOX/$profile/$id")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra(MelbeRo.EXTRA_PROFILE, profile).putExtra(MelbeRo.EXTRA_MESSAGE, id),
    PendingIntent.FLAG_IMMUTABLE)
