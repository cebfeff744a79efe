/*
 * Wraps Google Tag Manager for a given context. pushEvent pushes a one-entry map keyed "event"
 * onto the data layer of the TagManager singleton. getTagManager lazily fetches and caches that
 * singleton with verbose logging on. The container holder is kept only as given and stays null
 * until setContainerHolder is called.
 */
package net.dravafen.papertrell.analytics;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class GoogleTagManager {
    private Context mContext;
    public Tracker mTracker;
    public TagManager mTagManager;
    public ContainerHolder mContainerHolder;

    public GoogleTagManager(Context context){
        mContext = context;

    }

    public void pushEvent(String eventName){
        // pushEvent fetches the singleton directly, not through getTagManager, so verbose logging
        // is on only if getTagManager has been called.
        TagManager tagManager = TagManager.getInstance(mContext);

        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.push(DataLayer.mapOf("event", eventName));
    }

    public TagManager getTagManager(){
        if(mTagManager == null){
            mTagManager = TagManager.getInstance(mContext);
            mTagManager.setVerboseLoggingEnabled(true);
        }
        return mTagManager;
    }
    public void setContainerHolder(ContainerHolder containerHolder){
        mContainerHolder = containerHolder;
    }
    public ContainerHolder getContainerHolder(){
        return mContainerHolder;
    }
}
