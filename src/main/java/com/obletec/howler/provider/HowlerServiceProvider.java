package com.obletec.howler.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.obletec.howler.HowlerService;
import com.obletec.howler.service.SystemServiceProvider;

/**
 * Builds the one HowlerService (the binding is a singleton) and loads the bundled content the
 * service needs once it is built.
 */
public class HowlerServiceProvider implements Provider<HowlerService> {

    @Inject
    private SystemServiceProvider systemServiceProvider;

    @Override
    public HowlerService get() {
        // The app is built for production only; see HowlerApplication.
        HowlerService service = new HowlerService(systemServiceProvider, HowlerService.ProductFlavors.PRODUCTION);
        service.setUpBundleContent();
        return service;
    }
}
