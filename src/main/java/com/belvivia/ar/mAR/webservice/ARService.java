/*
 * Interface whose single constant holds the base server address for web-service calls.
 */
package com.belvivia.ar.mAR.webservice;

public interface ARService {
    String BASE_URL = "";//这里填写自己的服务器地址
}
