package com.pririrex.libs.commons.services;

import android.content.Context;
import android.widget.RemoteViewsService;

/**
 * Base remote views service for app widgets' collections.
 *
 */
public abstract class BaseAppWidgetRemoteViewsService extends RemoteViewsService {

    /**
     * Gets the context, which is this service.
     *
     * @return this service.
     */
    protected Context getContext() {
        return this;
    }//getContext()

}//class BaseAppWidgetRemoteViewsService
