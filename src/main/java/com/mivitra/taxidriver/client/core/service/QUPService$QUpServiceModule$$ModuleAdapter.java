/*
 * Describes QUPService.QUpServiceModule to Dagger's object graph, so the graph can inject
 * QUPService's members and build a new module instance when asked.
 */
package com.mivitra.taxidriver.client.core.service;

import dagger.internal.ModuleAdapter;

public final class QUPService$QUpServiceModule$$ModuleAdapter extends ModuleAdapter<QUPService.QUpServiceModule> {
    private static final String[] INJECTS = { "members/com.mivitra.taxidriver.client.core.service.QUPService" };
    private static final Class<?>[] STATIC_INJECTIONS = {  };
    private static final Class<?>[] INCLUDES = {  };

    public QUPService$QUpServiceModule$$ModuleAdapter() {
        // The three flags mark the module as not overriding other bindings, complete, and not a
        // library.
        super(QUPService.QUpServiceModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
    }

    @Override
    public QUPService.QUpServiceModule newModule() {
        return new QUPService.QUpServiceModule();
    }
}
