// Stand-in for Flurry's marketing options (not served by a registry): the notification defaults and the listener.
package com.flurry.android.marketing;

import com.flurry.android.marketing.messaging.FlurryMessagingListener;

public class FlurryMarketingOptions {

    private boolean autoIntegration;
    private String channelId;
    private int iconResourceId;
    private int accentColor;
    private FlurryMessagingListener listener;

    public FlurryMessagingListener getListener() {
        return listener;
    }

    public static class Builder {
        private final FlurryMarketingOptions options = new FlurryMarketingOptions();

        public Builder setupMessagingWithAutoIntegration() {
            options.autoIntegration = true;
            return this;
        }

        public Builder withDefaultNotificationChannelId(String channelId) {
            options.channelId = channelId;
            return this;
        }

        public Builder withDefaultNotificationIconResourceId(int iconResourceId) {
            options.iconResourceId = iconResourceId;
            return this;
        }

        public Builder withDefaultNotificationIconAccentColor(int accentColor) {
            options.accentColor = accentColor;
            return this;
        }

        public Builder withFlurryMessagingListener(FlurryMessagingListener listener) {
            options.listener = listener;
            return this;
        }

        public FlurryMarketingOptions build() {
            return options;
        }
    }
}
