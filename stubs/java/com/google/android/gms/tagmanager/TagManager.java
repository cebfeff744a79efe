// Stand-in for Google Tag Manager (no registry serves it): loads the default container from the app's raw
// resource and hands it over through the same PendingResult/ResultCallback path as the real service.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.CommonStatusCodes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class TagManager {

    private static TagManager instance;

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();
    private boolean verbose;

    private TagManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context);
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public void setVerboseLoggingEnabled(boolean enable) {
        // The flag is only stored and nothing here logs, whereas Tag Manager turns on its verbose
        // logging.
        verbose = enable;
    }

    /** Reads the default container from the raw resource; success when it can be read and is not empty. */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        // The container id is only stored with the result and never used to fetch anything; Tag
        // Manager itself would also try a saved or network container before falling back to this
        // raw resource.
        ContainerHolder holder;
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            boolean loaded = out.size() > 0;
            holder = new ContainerHolder(new Container(containerId, out.toString("UTF-8")),
                    new Status(loaded ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR));
        } catch (Exception e) {
            holder = new ContainerHolder(null, new Status(CommonStatusCodes.ERROR));
        }
        return new Pending(holder);
    }

    private static class Pending extends PendingResult<ContainerHolder> {
        private final ContainerHolder result;
        private boolean canceled;

        Pending(ContainerHolder result) {
            this.result = result;
        }

        @Override
        public ContainerHolder await() {
            return result;
        }

        @Override
        public ContainerHolder await(long time, TimeUnit unit) {
            return result;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super ContainerHolder> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        callback.onResult(result);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
