// Stand-in for Flurry's marketing (push) module, which no registry serves: carries its options into FlurryAgent.
package com.flurry.android.marketing;

import com.flurry.android.FlurryModule;

public class FlurryMarketingModule implements FlurryModule {

    private final FlurryMarketingOptions options;

    public FlurryMarketingModule(FlurryMarketingOptions options) {
        this.options = options;
    }

    public FlurryMarketingOptions getOptions() {
        return options;
    }
}
