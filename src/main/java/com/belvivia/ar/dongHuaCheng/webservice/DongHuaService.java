/*
 * Declares an interface whose only member is a base-URL string constant.
 */
package com.belvivia.ar.dongHuaCheng.webservice;

public interface DongHuaService {
    String BASE_URL = "";
}
