package com.obnodor.rad.server.http.rest.bean.request.api;

/**
 * Interface of options which can be set at startup. The corresponding values must be passed with
 * the prefix "option_".
 */
public interface IStartupOptions
{
    /**
     * boolean - true to convert any BigDecimal value to a string.
     */
    String BIGDECIMAL_AS_STRING = "bigdecimal_as_string";
}
