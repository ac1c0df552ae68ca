package com.bravofen.service;

/**
 * Holds the callback shared by the services.
 */
public class BaseService {

    public interface ServiceListener {
        void onSucceed(Object result);

        void onFail(String msg);
    }
}
