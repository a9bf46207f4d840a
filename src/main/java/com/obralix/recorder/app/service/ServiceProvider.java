package com.obralix.recorder.app.service;

import java.lang.reflect.Proxy;

/**
 * The app's remote service interface. It declares no calls, so the instance the factory builds
 * never reaches the network.
 */
public interface ServiceProvider {

    class Factory {
        private static Factory instance;

        public static synchronized Factory getInstance() {
            if (instance == null) {
                instance = new Factory();
            }
            return instance;
        }

        /**
         * An implementation of the service interface; a call on it fails, as the interface has
         * no remote end here.
         */
        @SuppressWarnings("unchecked")
        public <T> T create(Class<T> service) {
            return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                    (proxy, method, args) -> {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        throw new UnsupportedOperationException(method.getName());
                    });
        }
    }
}
