/*
 * Mutable, chainable holder for everything needed to post one notification: request and
 * notification ids, texts, priority, channel, payload, icon, URI, silent and enabled flags, plus a
 * map of typed extras. Every setter and put method returns the same instance, so a request can be
 * built in one expression. The constructor is private, so new instances come from the nested
 * factory. The typed extra getters read back only values stored with the matching type and yield
 * null otherwise.
 */
package com.gallavio.client.controller;

import android.graphics.Bitmap;
import android.net.Uri;

import com.gallavio.domain.service.notification.ChannelIdProvider;

import java.io.Serializable;
import java.util.HashMap;

public class NotificationRequest {

    private int requestCode;

    private String tickerText;

    private ChannelIdProvider.Channel channel;

    private Object payload;

    private String title;

    private String message;

    /**
     * Defaults to true; silent starts false, and priority, id and requestCode stay 0 unless set.
     */
    private boolean enabled = true;

    private int id;

    private Uri uri = null;

    private int priority;

    private boolean silent = false;

    private Bitmap icon = null;

    /**
     * Starts as an empty map; the put methods still re-create it if it is null, so they do not
     * fail on a null map.
     */
    private HashMap<String, Object> extras = new HashMap<>();

    public NotificationRequest setRequestCode(final int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public NotificationRequest setTickerText(final String tickerText) {
        this.tickerText = tickerText;
        return this;
    }

    public NotificationRequest setPriority(final int priority) {
        this.priority = priority;
        return this;
    }

    public NotificationRequest setPayload(final Object payload) {
        this.payload = payload;
        return this;
    }

    public NotificationRequest setChannel(ChannelIdProvider.Channel channel) {
        this.channel = channel;
        return this;
    }

    /**
     * Stores the value under the key and replaces whatever was there, whatever its type; the
     * boolean, int, long and serializable variants below behave the same way.
     */
    public NotificationRequest putStringExtra(String key, String extra) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, extra);
        return this;
    }

    public NotificationRequest putBooleanExtra(String key, Boolean extra) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, extra);
        return this;
    }

    public NotificationRequest putIntExtra(String key, Integer extra) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, extra);
        return this;
    }

    public NotificationRequest putLongExtra(String key, Long extra) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, extra);
        return this;
    }

    public NotificationRequest putSerializableExtra(String key, Serializable extra) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, extra);
        return this;
    }

    /**
     * A null argument is replaced by an empty map, so nothing is added; otherwise its entries are
     * copied in and override existing keys, e.g. existing {a=1} plus {a=2, b=3} gives {a=2, b=3}.
     */
    public NotificationRequest putAllExtras(HashMap<String, Object> extras) {
        HashMap<String, Object> extrasCopy = extras != null ? extras : new HashMap<>();
        this.extras.putAll(extrasCopy);
        return this;
    }

    public NotificationRequest setTitle(final String title) {
        this.title = title;
        return this;
    }

    public NotificationRequest setMessage(final String message) {
        this.message = message;
        return this;
    }

    public NotificationRequest setIcon(final Bitmap icon) {
        this.icon = icon;
        return this;
    }

    public NotificationRequest setId(final int id) {
        this.id = id;
        return this;
    }

    public NotificationRequest setSilent(final boolean silent) {
        this.silent = silent;
        return this;
    }

    public NotificationRequest setEnabled(final boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public NotificationRequest setUri(final Uri uri) {
        this.uri = uri;
        return this;
    }

    public Class getTargetClass() {
        return targetClass;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public ChannelIdProvider.Channel getChannel() {
        return channel;
    }

    /**
     * Returns null both when the key is absent and when the stored value has another type.
     */
    public Boolean getBooleanExtra(String key) {
        if (extras != null && extras.containsKey(key) && extras.get(key) instanceof Boolean) {
            return (Boolean) extras.get(key);
        }
        return null;
    }

    public Integer getIntExtra(String key) {
        if (extras != null && extras.containsKey(key) && extras.get(key) instanceof Integer) {
            return (Integer) extras.get(key);
        }
        return null;
    }

    /**
     * E.g. after putIntExtra("n", 5), this returns null for "n" because an Integer is not a Long.
     */
    public Long getLongExtra(String key) {
        if (extras != null && extras.containsKey(key) && extras.get(key) instanceof Long) {
            return (Long) extras.get(key);
        }
        return null;
    }

    /**
     * Matches any Serializable value, so strings, booleans, integers and longs stored by the other
     * put methods are returned here as well.
     */
    public Serializable getSerializableExtra(String key) {
        if (extras != null && extras.containsKey(key) && extras.get(key) instanceof Serializable) {
            return (Serializable) extras.get(key);
        }
        return null;
    }

    public String getStringExtra(String key) {
        if (extras != null && extras.containsKey(key) && extras.get(key) instanceof String) {
            return (String) extras.get(key);
        }
        return null;
    }

    /**
     * Hands out the live map, so changes made through it show up in this request's getters.
     */
    public HashMap<String, Object> getExtras() {
        return extras;
    }

    public int getId() {
        return id;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean isSilent() {
        return silent;
    }

    public String getTickerText() {
        return tickerText;
    }

    public Uri getUri() {
        return uri;
    }

    public int getPriority() {
        return priority;
    }

    public Object getPayload() {
        return payload;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private Class targetClass;

    /**
     * Private, so code outside this class and its nested factory cannot call it.
     */
    private NotificationRequest() {

    }

    /**
     * Static entry points that build a request from its core fields; channel, icon, URI, silent
     * and enabled keep their defaults.
     */
    public static class NotificationRequestFactory {

        /**
         * Applies each argument through the chained setters; a null extras map adds no extras (see
         * putAllExtras).
         */
        public static NotificationRequest create(final int requestCode,
                                                 final int priority,
                                                 final String title,
                                                 final String message,
                                                 final String tickerText,
                                                 final int id,
                                                 final Object payload,
                                                 final HashMap<String, Object> extras) {
            return new NotificationRequest()
                    .setRequestCode(requestCode)
                    .setPriority(priority)
                    .setTitle(title)
                    .setMessage(message)
                    .setTickerText(tickerText)
                    .setId(id)
                    .setPayload(payload)
                    .putAllExtras(extras);
        }

        /**
         * The parameter order differs from create, with tickerText before title and message; it
         * forwards id 0 and null extras, so the request gets id 0 and no extras.
         */
        public static NotificationRequest createWithDefaults(final int requestCode,
                                                             final int priority,
                                                             final String tickerText,
                                                             final String title,
                                                             final String message,
                                                             final Object payload) {
            return create(requestCode, priority, title, message, tickerText, 0, payload, null);
        }
    }
}
