package io.boxcar.push.ui;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import io.boxcar.push.model.BXCNotification;

/**
 * ActionBuilder is an interface that describes means to build an action for a
 * notification. Each {@link NotificationCategoryMapping} can have associated
 * different ActionBuilders that will generate a
 * {@link NotificationCompat.Action} for each of them.
 * 
 */
public interface ActionBuilder {

    /**
     * Must not return null. The base strategies read icon, title and actionIntent from the result,
     * adding one action per builder.
     */
    NotificationCompat.Action build(Context context, BXCNotification notification);

}
